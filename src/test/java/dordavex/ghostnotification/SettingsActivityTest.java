/*
 * Taps rows of the main settings list through Rows and checks the outcome in three places. Those
 * are the row's sub label, what SaveData reloads, and the notifications, alarms or error text that
 * follow. The activity and its list are built anew for each test by field initialisers.
 * Notifications start off, since the first tap turns them on. The time test therefore turns them
 * on before checking reservations.
 */
package dordavex.ghostnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import dordavex.ghostnotification.system.NotificationDescription;
import dordavex.ghostnotification.system.ReservedNotificationKeeper;
import dordavex.ghostnotification.system.SaveData;
import dordavex.util.LuaScript;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  private final SettingsActivity activity =
      Robolectric.buildActivity(SettingsActivity.class).setup().get();
  private final ListView list = (ListView)activity.findViewById(R.id.settings_list);

  @Test
  public void notificationRowTurnsNotificationsOnAndOffAndKeepsTheChoice() {
    Rows.tap(list, "通知");
    assertEquals("オン", Rows.sub(list, "通知"));
    // The choice is read back through SaveData.Load rather than from the screen.
    assertTrue((Boolean)SaveData.Load(activity).Get(SaveData.KEY_IS_USE_NOTIFICATION));

    Rows.tap(list, "通知");
    assertEquals("オフ", Rows.sub(list, "通知"));
    assertFalse((Boolean)SaveData.Load(activity).Get(SaveData.KEY_IS_USE_NOTIFICATION));
  }

  @Test
  public void pickedTimeIsKeptShownAndReservedWithAlarms() {
    // Turned on first, because the reservation and alarm checks below expect notifications on.
    Rows.tap(list, "通知");
    Rows.tap(list, "おはようの時間");
    TimePickerDialog dialog = (TimePickerDialog)ShadowDialog.getLatestDialog();
    // A time of 6:45 shows as 6時 45分 and is kept as a Calendar with hour 6.
    dialog.updateTime(6, 45);
    Rows.ok(dialog);

    assertEquals("6時 45分", Rows.sub(list, "おはようの時間"));
    Calendar kept = (Calendar)SaveData.Load(activity).Get(SaveData.KEY_MORNING_NOTIFICATION_TIME);
    assertEquals(6, kept.get(Calendar.HOUR_OF_DAY));

    ShadowAlarmManager alarms =
        shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
    int morning = 0;
    // Every reservation, not just the morning one, must have an alarm with the same trigger time,
    // and at least one reservation must fall at 6:45.
    for (NotificationDescription desc : ReservedNotificationKeeper.GetNotifications(activity)) {
      Calendar at = Calendar.getInstance();
      at.setTimeInMillis(desc.GetTime());
      if (at.get(Calendar.HOUR_OF_DAY) == 6 && at.get(Calendar.MINUTE) == 45) morning++;
      boolean alarmed = false;
      for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
        alarmed |= alarm.getTriggerAtMs() == desc.GetTime();
      }
      assertTrue("no alarm for " + desc.GetMessage(), alarmed);
    }
    assertTrue(morning >= 1);
  }

  @Test
  public void notificationTestRowPostsSusukisNotification() {
    // With no ghost chosen, the test screen posts as the built-in character すすき.
    Rows.tap(list, "[開発用]通知テスト");
    Intent next = shadowOf(activity).getNextStartedActivity();
    NotificationTestActivity test =
        Robolectric.buildActivity(NotificationTestActivity.class, next).setup().get();
    Rows.tap((ListView)test.findViewById(R.id.notification_list), "おやすみの通知");

    Notification posted = shadowOf((NotificationManager)test.getSystemService(
        Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    assertEquals("すすき", posted.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("おやすみ"));
  }

  @Test
  public void errorLogRowShowsTheLoggedLuaErrors() {
    // The error log belongs to LuaScript rather than to an activity, so a message added before the
    // tap is what the screen shows.
    LuaScript.AddErrorLogMessage("ghost.lua:3: unexpected symbol");
    Rows.tap(list, "[開発用]Lua エラーログ");
    Intent next = shadowOf(activity).getNextStartedActivity();
    SimpleTextActivity log =
        Robolectric.buildActivity(SimpleTextActivity.class, next).setup().get();

    String shown = ((TextView)log.findViewById(R.id.simple_test)).getText().toString();
    assertTrue(shown, shown.contains("ghost.lua:3: unexpected symbol"));
  }
}
