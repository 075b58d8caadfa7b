/*
 * Checks the alarm side of reservations. A reserved NotificationDescription gets a send alarm, and
 * firing it posts the notification and removes the reservation. The update alarm, or a
 * user-present broadcast, rebuilds the reservations along with their alarms. Notifications are
 * turned on before each test through SaveData, and one test turns them off again. fire finds an
 * alarm by the action of its saved Intent, fires it, and idles the main looper so the broadcast's
 * work runs before the checks.
 */
package dordavex.ghostnotification.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmSystemTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms =
      shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));

  @Before
  public void notificationsOn() {
    useNotifications(true);
  }

  private void useNotifications(boolean on) {
    SaveData save = SaveData.Load(context);
    save.Set(SaveData.KEY_IS_USE_NOTIFICATION, on);
    SaveData.Save(save, context);
  }

  private NotificationDescription reserveLunch() {
    // Due one minute ahead, with the default sender id and tag, so it is still pending when its
    // alarm is fired.
    NotificationDescription desc = new NotificationDescription(
        "お昼ですよ", "すすき", System.currentTimeMillis() + 60000,
        NotificationReserver.DEFAULT_SENDER_ID, NotificationReserver.DEFAULT_TAG, context);
    ReservedNotificationKeeper.AddNotification(desc, context);
    return desc;
  }

  private ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      // The first alarm whose saved Intent has the given action wins; if none matches, the test
      // fails.
      if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
    }
    throw new AssertionError("no alarm for " + action);
  }

  private void fire(String action) {
    alarms.fireAlarm(alarmFor(action));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<Notification> posted() {
    return shadowOf((NotificationManager)context.getSystemService(
        Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  @Test
  public void reservedNotificationsAlarmPostsItAndDropsTheReservation() {
    reserveLunch();
    assertEquals(1, ReservedNotificationKeeper.GetNotifications(context).length);

    fire(AlarmSystem.SEND_NOTIFICATION_ACTION);
    assertEquals("お昼ですよ", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(0, ReservedNotificationKeeper.GetNotifications(context).length);
  }

  @Test
  public void undecodableStoredReservationsAreReplacedWhenOneIsAdded() {
    // Writes a stored list that does not decode. Adding a reservation then replaces it, leaving
    // exactly one.
    context.getSharedPreferences("ReservedNotificationKeeper.Notifications", Context.MODE_PRIVATE)
        .edit().putString("List", "AAAA").commit();
    reserveLunch();
    assertEquals(1, ReservedNotificationKeeper.GetNotifications(context).length);
  }

  @Test
  public void alarmWhileNotificationsAreOffDropsTheReservationWithoutPosting() {
    NotificationDescription desc = reserveLunch();
    // Notifications are turned off after reserving. Firing the send alarm then posts nothing but
    // still drops the reservation.
    useNotifications(false);

    fire(AlarmSystem.SEND_NOTIFICATION_ACTION);
    assertEquals(0, posted().size());
    assertEquals(0, ReservedNotificationKeeper.GetNotifications(context).length);
    // A clone added while notifications are off leaves no alarm scheduled at all.
    ReservedNotificationKeeper.AddNotification(desc.Clone(context), context);
    assertEquals(0, alarms.getScheduledAlarms().size());
  }

  private void assertEachReservationHasItsAlarm() {
    // Expects at least three reservations, all from the built-in sender, each with a matching
    // alarm, and the update alarm set again.
    NotificationDescription[] reserved = ReservedNotificationKeeper.GetNotifications(context);
    assertTrue(reserved.length >= 3);
    for (NotificationDescription desc : reserved) {
      assertEquals("すすき", desc.GetSender());
      boolean alarmed = false;
      for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
        alarmed |= alarm.getTriggerAtMs() == desc.GetTime();
      }
      assertTrue(alarmed);
    }
    alarmFor(AlarmSystem.UPDATE_NOTIFICATION_ACTION);
  }

  @Test
  public void updateAlarmMakesTheNextReservationsWithAlarms() {
    // Schedules the update alarm, which fire then finds by its action.
    AlarmSystem.SetUpdaterIntent(context, false);
    fire(AlarmSystem.UPDATE_NOTIFICATION_ACTION);
    assertEachReservationHasItsAlarm();
  }

  @Test
  public void userPresentSetsTheAlarmsAgain() {
    // Reserves first and then cancels every alarm, so only the broadcast can set them again.
    NotificationReserver.UpdateNotifications(context);
    AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      manager.cancel(alarm.operation);
    }
    context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    shadowOf(Looper.getMainLooper()).idle();
    assertEachReservationHasItsAlarm();
  }
}
