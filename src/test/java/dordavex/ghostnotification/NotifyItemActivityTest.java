/*
 * Exercises each row of the developer menu by position, tapping it and checking what it leaves
 * behind: a started Intent, a posted notification, a scheduled alarm, stored reservations or a
 * dialog. Every test starts from a menu reached through the main screen. The field initialisers
 * that build it run in declaration order, so main must exist before openMenu reads it. Results of
 * started screens are fed back by hand with receiveResult, and system services are read through
 * Robolectric shadows.
 */
package dordavex.ghostnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dordavex.ghostnotification.system.AlarmSystem;
import dordavex.ghostnotification.system.ReservedNotificationKeeper;

/**
 * The developer menu, opened from the main screen's てーすっと row as a user opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyItemActivityTest {
  private final SettingsActivity main = Robolectric.buildActivity(SettingsActivity.class).setup().get();
  private final NotifyItemActivity menu = openMenu();
  private final ListView items = (ListView)menu.findViewById(R.id.items_list);

  private NotifyItemActivity openMenu() {
    Rows.tap((ListView)main.findViewById(R.id.settings_list), "てーすっと");
    Intent next = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(NotifyItemActivity.class, next).setup().get();
  }

  private void tap(int row) {
    // Taps by position rather than by label, unlike Rows.tap, so the tests depend on the menu's
    // row order.
    items.performItemClick(items.getAdapter().getView(row, null, items), row, row);
  }

  private List<Notification> posted() {
    return shadowOf((NotificationManager)menu.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
  }

  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager)menu.getSystemService(Context.ALARM_SERVICE));
  }

  @Test
  public void mainScreenRowOpensTheDeveloperMenu() {
    // There are eleven rows; the tests below use positions 0 to 9.
    assertEquals(11, items.getAdapter().getCount());
  }

  @Test
  public void editedTextComesBackOnBackAndIsPosted() {
    tap(0);
    Intent edit = shadowOf(menu).getNextStartedActivity();
    TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, edit).setup().get();
    ((EditText)input.findViewById(R.id.message_input)).setText("もふもふさせて");
    // The back key, not a button, finishes the editor and sets its result.
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(input.isFinishing());
    // Robolectric does not deliver results on its own, so the editor's result code and Intent are
    // handed back to the menu here.
    shadowOf(menu).receiveResult(edit, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    assertEquals("もふもふさせて", Rows.sub(items, "内容を編集"));

    // Row 2 posts the edited text under the title あおい.
    tap(2);
    Notification notification = posted().get(0);
    assertEquals("あおい", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("もふもふさせて", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void alarmTestSetsAnAlarmTenSecondsAhead() {
    long now = System.currentTimeMillis();
    int before = alarms().getScheduledAlarms().size();
    tap(3);
    assertEquals(before + 1, alarms().getScheduledAlarms().size());
    // The 10 to 12 second window allows for time that passes between reading now and the tap.
    long ahead = alarms().peekNextScheduledAlarm().getTriggerAtMs() - now;
    assertTrue(ahead >= 10000 && ahead < 12000);
  }

  @Test
  public void dataSetTestAddsReservations() {
    tap(4);
    // The data-set row stores reservations directly, and at least three must be present.
    assertTrue(ReservedNotificationKeeper.GetNotifications(menu).length >= 3);
  }

  @Test
  public void timeInputReservesATestNotificationThatTheListShows() {
    tap(5);
    // Row 5 shows a time picker. OK at 23:59 reserves the test message, and row 6 then opens the
    // reservations list.
    TimePickerDialog dialog = (TimePickerDialog)ShadowDialog.getLatestDialog();
    dialog.updateTime(23, 59);
    Rows.ok(dialog);
    tap(6);
    ReservedNotificationList list = Robolectric.buildActivity(
        ReservedNotificationList.class, shadowOf(menu).getNextStartedActivity()).setup().get();

    assertEquals("23時 59分", Rows.sub((ListView)list.findViewById(R.id.notifications_list), "あーあーてすてす"));
  }

  @Test
  public void rowsOpenTheMainScreenAndTheCharacterList() {
    tap(7);
    assertEquals(SettingsActivity.class.getName(),
        shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    tap(8);
    assertEquals(GhostListActivity.class.getName(),
        shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void httpTestDownloadsBehindASpinner() throws Exception {
    List<String> requested = new CopyOnWriteArrayList<String>();
    // Port 0 picks a free port. The server answers any path with 5000 zero bytes and records each
    // request URI.
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", exchange -> {
      requested.add(exchange.getRequestURI().toString());
      byte[] body = new byte[5000];
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    proxy.start();
    // Setting the HTTP proxy to the local server makes the download reach it. A request sent
    // through a proxy carries the full URL, so the recorded URI ends with the file name.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(proxy.getAddress().getPort()));
    try {
      tap(9);
      Dialog spinner = ShadowDialog.getLatestDialog();
      assertTrue(spinner.isShowing());
      // Polls up to 200 times at 50 ms, about 10 seconds in all, idling the main looper each time
      // so the finished download can close the spinner.
      for (int wait = 0; wait < 200 && spinner.isShowing(); wait++) {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
      }
      assertFalse(spinner.isShowing());
      // Exactly one request must have been made.
      assertEquals(1, requested.size());
      assertTrue(requested.get(0), requested.get(0).endsWith("/ghost_notification.apk"));
    } finally {
      // Clearing the properties keeps later tests in the same JVM from going through the proxy.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      proxy.stop(0);
    }
  }

  @Test
  public void debugNotificationPostsItsMessage() {
    // The posted text is exactly the message passed in.
    AlarmSystem.DebugNotification("デバッグです", menu);
    assertEquals("デバッグです",
        posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void downloadAndTimeZoneScreensOpenWithTheirLayouts() {
    Activity download = Robolectric.buildActivity(GhostDownloadActivity.class).setup().get();
    Activity zone = Robolectric.buildActivity(TimeZoneInputActivity.class).setup().get();
    // Each screen's content view holds a single root, which shows that its layout was set.
    assertEquals(1, ((ViewGroup)download.findViewById(android.R.id.content)).getChildCount());
    assertEquals(1, ((ViewGroup)zone.findViewById(android.R.id.content)).getChildCount());
  }
}
