package dordavex.ghostnotification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: Robolectric (the Android host) opens the activity that the manifest names
 * MAIN/LAUNCHER, and this prints the title and the rows its screen shows. README's start command
 * runs it; the plain test run does not, as its name is no test's.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    // Uses the first MAIN/LAUNCHER match; get(0) throws if the manifest names none.
    ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
    // The launcher intent is passed so the activity starts as if launched from home.
    Activity activity = Robolectric.buildActivity(
        Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

    System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
    ListView list = (ListView)activity.findViewById(R.id.settings_list);
    for (int position = 0; position < list.getAdapter().getCount(); position++) {
      View row = list.getAdapter().getView(position, null, list);
      // text1 and text2 are the row's two labels, its main and sub text.
      System.out.println(((TextView)row.findViewById(android.R.id.text1)).getText() + "  |  "
          + ((TextView)row.findViewById(android.R.id.text2)).getText());
    }
  }
}
