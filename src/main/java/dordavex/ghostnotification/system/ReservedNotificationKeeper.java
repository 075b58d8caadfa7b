/*
 * Keeps the reserved NotificationDescription objects as one encoded string in private
 * SharedPreferences and keeps alarms in step through AlarmSystem. Each public method loads the
 * whole list, changes it and saves it back while holding LOCK_OBJECT, so these read-modify-write
 * steps do not interleave. Adding sets alarms only for entries whose time is now or later. The two
 * Cancel methods also cancel alarms; RemoveNotificationReserve and CleanUpReservedNotifications
 * change only the stored list.
 */
package dordavex.ghostnotification.system;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;

import dordavex.util.ConsoleWrap;
import dordavex.util.ObjectEncoder;

/**
 * 通知予約情報の保持クラス
 */
public class ReservedNotificationKeeper
{
	/**
	 * 予約情報を格納するためのプリファレンス名
	 */
	private static final String PREFERENCE_NAME = "ReservedNotificationKeeper.Notifications";
	
	/**
	 * リストの名前
	 */
	private static final String LIST_NAME = "List";
	
	/**
	 * 操作用同期オブジェクト
	 */
	private static Object LOCK_OBJECT = new Object();
	
	/**
	 * 予約情報を追加・登録します。
	 * @param desc 追加する予約情報
	 * @param context
	 */
	public static void AddNotification(NotificationDescription desc, Context context)
	{
		// A single description is wrapped in an array so that it shares the load, filter and save
		// path of AddNotifications.
		NotificationDescription[] n = {desc};
		AddNotifications(n, context);
	}
	
	/**
	 * 予約情報を追加・登録します。
	 * @param notifications 追加する予約情報
	 * @param context
	 */
	public static void AddNotifications(NotificationDescription[] notifications, Context context)
	{
		// 同期するよ
		synchronized (LOCK_OBJECT) {
			// データのロード
			// Nothing stored yet, or undecodable data, gives a fresh list.
			ArrayList<NotificationDescription> notification_list = LoadNotificationData(context);
			
			// 現在時刻
			Calendar cal = Calendar.getInstance();
			
			// 追加する
			for (NotificationDescription desc : notifications) {
				// 過去の情報じゃなければ
				if (desc.GetTime() >= cal.getTimeInMillis()) {
					// 追加
					notification_list.add(desc);
					// 新しいアラームを追加
					AlarmSystem.SetNotificationAlarm(desc, context);
				}
			}
			
			// 保存
			// SaveNotificationData commits synchronously, so the list is stored before the lock is
			// released.
			SaveNotificationData(notification_list, context);
		}
	}
	
	/**
	 * 登録されている情報を全て出力します。
	 * @param context
	 * @return
	 */
	public static NotificationDescription[] GetNotifications(Context context)
	{
		// 同期をするよ
		synchronized (LOCK_OBJECT) {
			ArrayList<NotificationDescription> notification_list = LoadNotificationData(context);
			return notification_list.toArray(new NotificationDescription[0]);
		}
	}
	
	/**
	 * 予約した通知を削除します。
	 * @param desc
	 * @param context
	 */
	public static void RemoveNotificationReserve(NotificationDescription desc, Context context)
	{
		// 同期をするよ
		synchronized (LOCK_OBJECT) {
			ArrayList<NotificationDescription> notification_list = LoadNotificationData(context);
			// ArrayList.remove matches by equals and removes only the first match; any alarm for
			// it is left in place.
			notification_list.remove(desc);
			SaveNotificationData(notification_list, context);
		}
	}
	
	/**
	 * 予約した通知を削除します。
	 * @param desc
	 * @param context
	 */
	public static void CancelNotificationReserve(NotificationDescription desc, Context context)
	{
		// 同期をするよ
		synchronized (LOCK_OBJECT) {
			ArrayList<NotificationDescription> notification_list = LoadNotificationData(context);
			notification_list.remove(desc);
			SaveNotificationData(notification_list, context);
			// アラームから削除
			AlarmSystem.CancelNotificationAlarm(desc, context);
		}
	}
	
	/**
	 * 指定したIDから予約した通知を削除します。
	 * @param sender_id
	 * @param context
	 */
	public static void CancelNotificationReserveFromSenderId(String sender_id, Context context)
	{
		// 同期をするよ
		synchronized (LOCK_OBJECT) {
			ArrayList<NotificationDescription> notification_list = LoadNotificationData(context);
			// コピー
			NotificationDescription[] arr = notification_list.toArray(new NotificationDescription[0]);
			for (NotificationDescription desc : arr) {
				// 同じIDなら削除
				if (sender_id.equals(desc.GetSenderID())) {
					notification_list.remove(desc);
					// アラームから削除
					AlarmSystem.CancelNotificationAlarm(desc, context);
				}
			}
			SaveNotificationData(notification_list, context);
		}
	}
	
	/**
	 * 不要になった通知予約を削除します。
	 * @param context
	 */
	public static void CleanUpReservedNotifications(Context context)
	{
		// 同期をするよ
		synchronized (LOCK_OBJECT) {
			ArrayList<NotificationDescription> notification_list = LoadNotificationData(context);
			// コピー
			NotificationDescription[] arr = notification_list.toArray(new NotificationDescription[0]);
			Calendar current = Calendar.getInstance();
			for (NotificationDescription desc : arr) {
				// 現在日時と1時間以上の差があれば削除
				if ((current.getTimeInMillis() - desc.GetTime()) > (1 * 60 * 60 * 1000)) {
					notification_list.remove(desc);
				}
			}
			SaveNotificationData(notification_list, context);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList<NotificationDescription> LoadNotificationData(Context context)
	{
		SharedPreferences p = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// An empty string means nothing has been stored yet.
		String se_str = p.getString(LIST_NAME, "");
		ArrayList<NotificationDescription> notification_list;
		if ("".equals(se_str)) {
			notification_list = new ArrayList<NotificationDescription>();
		} else {
			notification_list = (ArrayList<NotificationDescription>)ObjectEncoder.StringToObject(se_str);
		}
		if (notification_list == null) {
			// The stored string is left as it is until a changing method next saves and overwrites
			// it with the fresh list.
			ConsoleWrap.Output("予約情報のデシリアライズに失敗したため、初期化します。");
			notification_list = new ArrayList<NotificationDescription>();
		}
		return notification_list;
	}
	
	private static void SaveNotificationData(ArrayList<NotificationDescription> list, Context context)
	{
		SharedPreferences p = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// The whole list is encoded again on every save, replacing the previous string.
		String se_str = ObjectEncoder.ObjectToString(list);
		SharedPreferences.Editor e = p.edit();
		e.putString(LIST_NAME, se_str).commit();
	}
}
