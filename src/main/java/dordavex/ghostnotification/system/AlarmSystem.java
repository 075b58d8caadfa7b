/*
 * Broadcast receiver and static helpers that schedule notification alarms with AlarmManager and
 * show the resulting notifications. Each reservation from ReservedNotificationKeeper becomes a
 * broadcast alarm carrying its description in extras. When it fires, onReceive rebuilds the
 * description, drops the reservation and posts the notification. A separate update alarm, whose
 * next time is kept in SharedPreferences, periodically purges, regenerates and re-registers
 * reservations. Unlocking the device re-registers everything.
 */
package dordavex.ghostnotification.system;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.Calendar;

import dordavex.util.ConsoleWrap;

public class AlarmSystem extends BroadcastReceiver {

  public static final String SEND_NOTIFICATION_ACTION =
      "GHOST_NOTIFICATION_NOTIFICATION";
  public static final String UPDATE_NOTIFICATION_ACTION =
      "GHOST_NOTIFICATION_UPDATE";

  /**
   * SharedPreferences file and key holding the epoch-millisecond time that SetUpdaterIntent reads
   * as the next update time.
   */
  private final static String ALARM_PREFERNCE =
      "GHOST_NOTIFICATION_ALARM_SYSTEM_NEXT";
  private final static String NEXT_TIME_MILLLI_SECOND =
      "NEXT_TIME_MILLI_SECOND";

  public static void Test(Context context) {
    AlarmManager manager =
        (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    Calendar cal = Calendar.getInstance();
    // Ten seconds from now; the one-shot RTC alarm does not wake the device.
    cal.setTimeInMillis(System.currentTimeMillis() + 10000);

    Intent intent = new Intent(context, AlarmSystem.class);
    intent.setData(null);
    intent.setAction(SEND_NOTIFICATION_ACTION);
    intent.setType("");

    PendingIntent pending_intent =
        PendingIntent.getService(context, 1 << 30, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    manager.set(AlarmManager.RTC, cal.getTimeInMillis(), pending_intent);

    ConsoleWrap.Output("アラームセット！");
  }

  /**
   * Re-registers every kept reservation. FLAG_CANCEL_CURRENT in SetNotificationAlarm replaces an
   * existing alarm for the same instance id instead of adding a second one.
   */
  public static void RefreshNotificationAlarm(Context context) {
    NotificationDescription[] n =
        ReservedNotificationKeeper.GetNotifications(context);

    // alarm再設定
    for (NotificationDescription desc : n) {
      SetNotificationAlarm(desc, context);
    }

  }

  public static void CancelAllNotificationAlarm(Context context) {
    NotificationDescription[] n =
        ReservedNotificationKeeper.GetNotifications(context);

    for (NotificationDescription desc : n) {
      CancelNotificationAlarm(desc, context);
    }

  }

  public static void SetNotificationAlarm(NotificationDescription desc,
                                          Context context) {
    // When notifications are turned off, nothing is scheduled at all, not just hidden later.
    if (!(Boolean)SaveData.Load(context).Get(SaveData.KEY_IS_USE_NOTIFICATION)) {
      return;
    }

    AlarmManager manager =
        (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    Intent intent = new Intent(context, AlarmSystem.class);
    intent.setAction(SEND_NOTIFICATION_ACTION); // 必須
    intent.setData(null);
    intent.setType(null);
    // Intent equality ignores extras but compares categories, so the instance id as a category
    // gives each reservation its own PendingIntent. Without it, all of them would share request
    // code 0 and overwrite one another.
    intent.addCategory(Long.toString(desc.GetInstanceId()));
    // The extras carry the whole description so CallNotification can rebuild it when the alarm
    // fires.
    desc.PutIntentExtra(intent);
    PendingIntent pending_intent =
        PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT);

    manager.set(AlarmManager.RTC_WAKEUP, desc.GetTime(), pending_intent);

    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(desc.GetTime());
    ConsoleWrap.Output("アラーム設定しました:" +
        ToStringUtil.CalendarToFullString(cal));
  }

  public static void CancelNotificationAlarm(NotificationDescription desc,
                                             Context context) {
    AlarmManager manager =
        (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    // Rebuilds an intent equal to the one in SetNotificationAlarm (same action and category) so
    // the cancel matches that alarm; extras are not needed for the match.
    Intent intent = new Intent(context, AlarmSystem.class);
    intent.setAction(SEND_NOTIFICATION_ACTION); // 必須
    intent.setData(null);
    intent.setType(null);
    intent.addCategory(Long.toString(desc.GetInstanceId()));
    PendingIntent pending_intent =
        PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT);

    manager.cancel(pending_intent);

  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts without an action are ignored, and this check must come before equals() is called
    // on the action.
    if (intent.getAction() == null) {
      return;
    }
    ConsoleWrap.Output("アラーム発動！");
    String receive_action = intent.getAction();
    if (receive_action.equals(SEND_NOTIFICATION_ACTION)) {
      CallNotification(context, intent);
    } else if (receive_action.equals(Intent.ACTION_USER_PRESENT)) {
      ConsoleWrap.Output("タスキル対策起動で再予約。");

      // 安全の為再設定
      RefreshNotificationAlarm(context);
      // 設定
      SetUpdaterIntent(context, false);
    } else if (receive_action.equals(UPDATE_NOTIFICATION_ACTION)) {
      // 掃除、再設定
      ReservedNotificationKeeper.CleanUpReservedNotifications(context);

      NotificationDescription[] notifications =
          NotificationReserver.ProcessNotificationReserve(0, context);
      ReservedNotificationKeeper.AddNotifications(notifications, context);

      SetUpdaterIntent(context, true);

      RefreshNotificationAlarm(context);
    }
  }

  // 1時間後に
  synchronized public static void SetUpdaterIntent(Context context,
                                                   boolean force_timernext) {

    // The alarm is set for the previously stored time, and only afterwards may the stored time be
    // moved. With stored 10:00, now 10:30 and no force, the alarm targets 10:00 and 11:30 is
    // stored. With nothing stored, the alarm is one minute out, and nothing is saved unless
    // forced. Static synchronized serialises callers on the class.
    AlarmManager manager =
        (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    Calendar cal = Calendar.getInstance();

    SharedPreferences p =
        context.getSharedPreferences(ALARM_PREFERNCE, Context.MODE_PRIVATE);
    long next = p.getLong(NEXT_TIME_MILLLI_SECOND, -1);
    if (next == -1)
      next = cal.getTimeInMillis() + 60 * 1000;

    Intent intent = new Intent(context, AlarmSystem.class);
    intent.setAction(UPDATE_NOTIFICATION_ACTION); // 必須
    intent.setData(null);
    intent.setType(null);
    PendingIntent pending_intent =
        PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
    manager.set(AlarmManager.RTC_WAKEUP, next, pending_intent);
    ConsoleWrap.Output("更新用アラーム設定しました");

    // Advances only when the stored time has passed or the caller forces it, so repeated unforced
    // calls keep the same target.
    if ((cal.getTimeInMillis() > next) || force_timernext) {
      next = cal.getTimeInMillis() + 60 * 60 * 1000;
      SharedPreferences.Editor editor = p.edit();
      editor.putLong(NEXT_TIME_MILLLI_SECOND, next);
      editor.commit();
    }
  }

  public void CallNotification(Context context, Intent intent) {
    NotificationDescription desc =
        NotificationDescription.CreateFromIntentExtra(intent);
    // The reservation is removed before the on/off check, so a fired reservation is dropped even
    // when notifications are off.
    ReservedNotificationKeeper.RemoveNotificationReserve(desc, context);

    synchronized (SaveData.getSyncObject()) {
      if (!(Boolean)SaveData.Load(context).Get(SaveData.KEY_IS_USE_NOTIFICATION)) {
        return;
      }
    }

    PlayNotification(desc, context);
  }

  public static void PlayNotification(NotificationDescription desc,
                                      Context context) {
    ConsoleWrap.Output("通知タイミングです。");

    // An empty message posts nothing.
    if ("".equals(desc.GetMessage())) {
      return;
    }

    NotificationManager nm =
        (NotificationManager)context.getSystemService(
            Context.NOTIFICATION_SERVICE);
    Intent push = new Intent();

    Bitmap bitmap = null;
    // Any exception while decoding or scaling is swallowed, leaving bitmap as whatever was
    // assigned last, possibly null, and the notification still goes out.
    try {
      if (!desc.IsInternal()) {
        bitmap = BitmapFactory.decodeFile(desc.GetLargeIcon().getPath());
      } else {
        bitmap = BitmapFactory.decodeResource(context.getResources(),
            desc.GetInternalLargeIcon());
      }

      // 64 density-independent pixels in physical pixels; at density 2.0 this is a 128×128 icon.
      int size = (int)(64.0f * context.getResources().getDisplayMetrics().density);
      bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
    } catch (Exception e) {

    }
    try {
      Notification nt;
      // API 16 and up use the builder with big-text style so long messages expand; older devices
      // fill the legacy Notification fields.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(desc.GetSender());
        builder.setSmallIcon(android.R.drawable.ic_dialog_email);
        builder.setLargeIcon(bitmap);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentText(desc.GetMessage());
        builder.setFullScreenIntent(PendingIntent.getActivity(
            context, 0, push, 0), true);
        builder.setOngoing(false);
        builder.setTicker(desc.GetMessage());
        builder.setPriority(Notification.PRIORITY_DEFAULT);

        Notification.BigTextStyle bt =
            new Notification.BigTextStyle(builder);
        bt.bigText(desc.GetMessage());
        bt.setSummaryText("新着メッセージ");
        nt = bt.build();
      } else {
        nt = new Notification();
        nt.tickerText = desc.GetMessage();
        nt.icon = android.R.drawable.ic_dialog_email;
        nt.largeIcon = bitmap;
        nt.defaults = Notification.DEFAULT_ALL;

        nt.setLatestEventInfo(context, desc.GetSender(), desc.GetMessage(),
            PendingIntent.getActivity(context, 0, push, 0));
      }

      // Every notification uses id 0, so a new one replaces the one still showing.
      nm.notify(0, nt);
    } catch (Exception e) {
      // 一応
    }
  }

  /**
   * Posts a fresh description with only the message set, bypassing reservations and the on/off
   * setting.
   */
  public static void DebugNotification(String message, Context context) {
    NotificationDescription desc = new NotificationDescription(context);
    desc.SetMessage(message);
    PlayNotification(desc, context);
  }

}
