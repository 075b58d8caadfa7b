package dordavex.ghostnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import java.util.Map;

/**
 * Finds and taps a screen's rows by their main label, and answers dialogs, as a user does.
 */
final class Rows {
  /**
   * Rows are Maps with "Main" and "Sub" keys, and the first match wins. No match throws
   * AssertionError naming the label.
   */
  static int find(ListView list, String main) {
    for (int position = 0; position < list.getAdapter().getCount(); position++) {
      if (main.equals(((Map<?, ?>)list.getAdapter().getItem(position)).get("Main"))) {
        return position;
      }
    }
    throw new AssertionError("no row " + main);
  }

  static String sub(ListView list, String main) {
    return (String)((Map<?, ?>)list.getAdapter().getItem(find(list, main))).get("Sub");
  }

  static void tap(ListView list, String main) {
    int position = find(list, main);
    // getView builds a new row view. The position is passed as the id.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
  }

  /** Taps the dialog's OK and runs what the tap posts. */
  static void ok(AlertDialog dialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Without idle, work that the click posts to the main thread would not have run yet.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
