/*
 * Builds the notifications for the active character. These are three preset notifications
 * (morning, well done, night) for today and three for tomorrow, at the hour and minute stored in
 * SaveData, plus, for a non-internal character, extra ones from its Lua "notification" table.
 * UpdateNotifications passes the result to ReservedNotificationKeeper, which stores the entries
 * and sets their alarms. Preset text comes from GetNotifyString: a random built-in line for an
 * internal character, or the character's event talk with optional sender and icon overrides from
 * the Lua "preset_notification" table. A single NotificationDescription is changed between
 * presets, and each one is added to the list as a Clone before the next preset overwrites its
 * message and time.
 */
package dordavex.ghostnotification.system;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import dordavex.ghostnotification.R;
import dordavex.util.ConsoleWrap;
import dordavex.util.LuaEnv;
import dordavex.util.LuaSaveData;
import dordavex.util.LuaScript;
import dordavex.util.LuaStatic;
import dordavex.util.LuaVariable;

/**
 * 通知予約クラス
 */
public class NotificationReserver implements Serializable
{
	/**
	 * デフォルトの送信元ID
	 */
	public static final String	DEFAULT_SENDER_ID			= "default";

	/**
	 * デフォルトの通知タグ
	 */
	public static final String	DEFAULT_TAG					= "default";

	/**
	 * Luaのpreset_notification用変数名
	 */
	private static final LuaVariable	PRESET_KEY					= LuaEnv
																			.ToLuaVariable("preset_notification", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのpreset_notification用の送信元キー
	 */
	private static final LuaVariable	PRESET_SENDER_KEY			= LuaEnv.ToLuaVariable("sender", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのpreset_notification用の大アイコンキー
	 */
	private static final LuaVariable	PRESET_LARGE_ICON_KEY		= LuaEnv.ToLuaVariable("large_icon", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのnotification用変数名
	 */
	private static final LuaVariable	NOTIFICATION_KEY			= LuaEnv.ToLuaVariable("notification", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのnotification用の年キー
	 */
	private static final LuaVariable	NOTIFICATION_YEAR_KEY		= LuaEnv.ToLuaVariable("year", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのnotification用の日キー
	 */
	private static final LuaVariable	NOTIFICATION_DAY_KEY		= LuaEnv.ToLuaVariable("day", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのnotification用の月キー
	 */
	private static final LuaVariable	NOTIFICATION_MONTH_KEY		= LuaEnv.ToLuaVariable("month", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのnotification用の時キー
	 */
	private static final LuaVariable	NOTIFICATION_HOUR_KEY		= LuaEnv.ToLuaVariable("hour", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのnotification用の分キー
	 */
	private static final LuaVariable	NOTIFICATION_MINUTE_KEY		= LuaEnv.ToLuaVariable("minute", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのnotification用の秒キー
	 */
	private static final LuaVariable	NOTIFICATION_SECOND_KEY		= LuaEnv.ToLuaVariable("second", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのnotification用のメッセージキー
	 */
	private static final LuaVariable	NOTIFICATION_MESSAGE_KEY	= LuaEnv.ToLuaVariable("message", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのnotification用の大アイコンキー
	 */
	private static final LuaVariable	NOTIFICATION_LARGE_ICON_KEY	= LuaEnv.ToLuaVariable("large_icon", LuaStatic.LUA_TYPE_STRING);

	/**
	 * Luaのnotification用の送信元キー
	 */
	private static final LuaVariable	NOTIFICATION_SENDER_KEY		= LuaEnv.ToLuaVariable("sender", LuaStatic.LUA_TYPE_STRING);

	/**
	 * サービスなどから通知を更新します。
	 * 
	 * @param context
	 */
	public static void UpdateNotifications(Context context)
	{
		NotificationDescription[] notifications = ProcessNotificationReserve(0, context);
		// AddNotifications skips entries whose time is already past. So a preset whose time has
		// gone by today is not stored, and tomorrow's copy of it takes its place.
		ReservedNotificationKeeper.AddNotifications(notifications, context);
	}

	/**
	 * 現在のゴーストの通知内容を一つのみ出力します。
	 * 
	 * @param type
	 *            指定したい通知の種類
	 * @return 作成された通知一つ
	 */
	public static NotificationDescription GetNotification(NotificationType type, Context context)
	{
		NotificationDescription ret = null;
		// The character list is reloaded before the lookup. When no character is active, null is
		// returned.
		CharacterManager.LoadCharacters(null);
		NotificationCharacterData chara = CharacterManager.FindActiveCHaracter(context);
		if (chara != null) {
			// ここから、予約生成
			ret = new NotificationDescription(context);

			ret.SetSenderId(NotificationReserver.DEFAULT_SENDER_ID);
			ret.SetTag(NotificationReserver.DEFAULT_TAG);
			ret.SetSender(chara.GetName());
			if (!chara.IsInternal()) {
				// large_icon.png in the character directory is the default, and
				// SetupPresetNotification replaces it only when the Lua preset gives a large_icon.
				ret.SetLargeIcon(new File(chara.GetDir() + "/large_icon.png"));
			} else {
				ret.SetInternalLargeIcon(R.drawable.icon5);
			}
			// No time is set here, so the caller has to set one before the description is
			// scheduled.
			SetupPresetNotification(chara, ret, GetNotifyString(type, chara, context));
		}
		return ret;
	}

	/**
	 * ゴーストの通知予約を処理し、今日と明日の予約情報を作成します。
	 * 
	 * @param next_call
	 *            未使用
	 * @param context
	 * @return 作成された通知一覧
	 */
	public static NotificationDescription[] ProcessNotificationReserve(long next_call, Context context)
	{
		// 生成する情報
		ArrayList<NotificationDescription> list = new ArrayList<NotificationDescription>();

		// Earlier reservations under the default sender ID, and their alarms, are cancelled first
		// so that repeated runs do not pile up duplicates. This happens even when no character is
		// active and an empty array is returned. Lua-made notifications also use this ID, so they
		// are cancelled and rebuilt too.
		ReservedNotificationKeeper.CancelNotificationReserveFromSenderId(NotificationReserver.DEFAULT_SENDER_ID,
				context);
		Calendar cal = Calendar.getInstance();
		ConsoleWrap.Output("作成日時: " + ToStringUtil.CalendarToFullString(cal));

		// Seconds are set to 0 so that preset times fall on the minute; milliseconds keep their
		// current value.
		cal.set(Calendar.SECOND, 0); // 秒は0

		// データの読み込み
		SaveData sav;
		synchronized (SaveData.getSyncObject()) {
			sav = SaveData.Load(context);
		}

		CharacterManager.LoadCharacters(null);
		NotificationCharacterData chara = CharacterManager.FindActiveCHaracter(context);
		if (chara == null) {
			return new NotificationDescription[0];
		}
		NotificationDescription nd = new NotificationDescription(context);

		nd.SetSenderId(NotificationReserver.DEFAULT_SENDER_ID);
		nd.SetTag(NotificationReserver.DEFAULT_TAG);
		nd.SetSender(chara.GetName());
		if (!chara.IsInternal()) {
			nd.SetLargeIcon(new File(chara.GetDir() + "/large_icon.png"));
			// Lua notifications go into the list before the presets, so they come first in the
			// returned array.
			UpdateNotificationLua(chara, list, context);
		} else {
			nd.SetInternalLargeIcon(R.drawable.icon5);
		}

		// ここから、予約生成
		Calendar sav_cal = (Calendar) sav.Get(SaveData.KEY_MORNING_NOTIFICATION_TIME);
		// Only the hour and minute come from the saved Calendar, and the date stays today. For
		// example, with a saved time of 07:30 at 10:15 on day D, the result is D 07:30:00, which
		// is already past and is dropped by AddNotifications.
		cal.set(Calendar.MINUTE, sav_cal.get(Calendar.MINUTE));
		cal.set(Calendar.HOUR_OF_DAY, sav_cal.get(Calendar.HOUR_OF_DAY));
		SetupPresetNotification(chara, nd, GetNotifyString(NotificationType.MORNING, chara, context));
		nd.SetTime(cal);
		// The list holds a clone, because nd is changed again for the next preset.
		list.add(nd.Clone(context));

		sav_cal = (Calendar) sav.Get(SaveData.KEY_WELL_DONE_NOTIFICATION_TIME);
		cal.set(Calendar.MINUTE, sav_cal.get(Calendar.MINUTE));
		cal.set(Calendar.HOUR_OF_DAY, sav_cal.get(Calendar.HOUR_OF_DAY));
		SetupPresetNotification(chara, nd, GetNotifyString(NotificationType.WELL_DONE, chara, context));
		nd.SetTime(cal);
		list.add(nd.Clone(context));

		sav_cal = (Calendar) sav.Get(SaveData.KEY_NIGHT_NOTIFICATION_TIME);
		cal.set(Calendar.MINUTE, sav_cal.get(Calendar.MINUTE));
		cal.set(Calendar.HOUR_OF_DAY, sav_cal.get(Calendar.HOUR_OF_DAY));
		SetupPresetNotification(chara, nd, GetNotifyString(NotificationType.NIGHT, chara, context));
		nd.SetTime(cal);
		list.add(nd.Clone(context));

		// 次の日
		cal.add(Calendar.DAY_OF_MONTH, 1);
		sav_cal = (Calendar) sav.Get(SaveData.KEY_MORNING_NOTIFICATION_TIME);
		cal.set(Calendar.MINUTE, sav_cal.get(Calendar.MINUTE));
		cal.set(Calendar.HOUR_OF_DAY, sav_cal.get(Calendar.HOUR_OF_DAY));
		SetupPresetNotification(chara, nd, GetNotifyString(NotificationType.MORNING, chara, context));
		nd.SetTime(cal);
		list.add(nd.Clone(context));

		sav_cal = (Calendar) sav.Get(SaveData.KEY_WELL_DONE_NOTIFICATION_TIME);
		cal.set(Calendar.MINUTE, sav_cal.get(Calendar.MINUTE));
		cal.set(Calendar.HOUR_OF_DAY, sav_cal.get(Calendar.HOUR_OF_DAY));
		SetupPresetNotification(chara, nd, GetNotifyString(NotificationType.WELL_DONE, chara, context));
		nd.SetTime(cal);
		list.add(nd.Clone(context));

		sav_cal = (Calendar) sav.Get(SaveData.KEY_NIGHT_NOTIFICATION_TIME);
		cal.set(Calendar.MINUTE, sav_cal.get(Calendar.MINUTE));
		cal.set(Calendar.HOUR_OF_DAY, sav_cal.get(Calendar.HOUR_OF_DAY));
		SetupPresetNotification(chara, nd, GetNotifyString(NotificationType.NIGHT, chara, context));
		nd.SetTime(cal);
		list.add(nd.Clone(context));

		return list.toArray(new NotificationDescription[0]);
	}

	/**
	 * The message is always replaced. Sender and icon change only when the preset supplies them;
	 * otherwise nd keeps its previous values, so an override set by one call stays in effect for
	 * later presets on the same nd. The icon path is relative to the character directory.
	 */
	private static void SetupPresetNotification(NotificationCharacterData data, NotificationDescription nd,
			PresetNotificationInfo info)
	{
		nd.SetMessage(info.Message);
		if (info.Sender != null) {
			nd.SetSender(info.Sender);
		}
		if (info.LargeIcon != null) {
			nd.SetLargeIcon(new File(data.GetDir() + "/" + info.LargeIcon));
		}
	}

	/**
	 * For a non-internal character, the type maps to the event name "morning", "welldone" or
	 * "night". The character's talk for that event becomes the message, and null becomes an empty
	 * string. Sender and LargeIcon are filled only from a preset_notification value of table type;
	 * for an internal character they stay null.
	 */
	private static PresetNotificationInfo GetNotifyString(NotificationType type, NotificationCharacterData chara,
			Context context)
	{
		PresetNotificationInfo info = new PresetNotificationInfo();
		if (chara.IsInternal()) {
			info.Message = GetInternalNotificationTalk(type);
		} else {
			String eventname = "";
			switch (type) {
			case MORNING:
				eventname = "morning";
				break;
			case WELL_DONE:
				eventname = "welldone";
				break;
			case NIGHT:
				eventname = "night";
				break;
			}
			String talk = chara.GetEventTalk(eventname, context);

			// The character directory's name is the key for its Lua save data.
			LuaSaveData save = LuaScript.LoadLuaSaveData(chara.GetDir().getName(), context);
			LuaVariable preset_data = save.system_variable_.get(PRESET_KEY);
			if ((preset_data != null) && (preset_data.type == LuaStatic.LUA_TYPE_TABLE)) {
				LuaVariable sender = preset_data.table.get(PRESET_SENDER_KEY);
				if (sender != null) {
					info.Sender = sender.toString();
				}
				LuaVariable large_icon = preset_data.table.get(PRESET_LARGE_ICON_KEY);
				if (large_icon != null) {
					info.LargeIcon = large_icon.toString();
				}
			}
			if (talk == null) {
				talk = "";
			}
			info.Message = talk;
		}
		return info;
	}

	/**
	 * 内部トークを取得します
	 * 
	 * @param type
	 * @return
	 */
	public static String GetInternalNotificationTalk(NotificationType type)
	{
		// Returns one line at random from the fixed set for the given type.
		String[] message_items = null;
		switch (type) {
		case MORNING:
			message_items = new String[] {
					"おはようございます、だんなさま。", 
					"おはようございます！\nもふもふしてください！", 
					"だんなさま、あさですよ！\nおはようございます！",
					"おはようございます！もふもふです！", 
					"おはようございます。きょうもだんなさまといっしょで嬉しいです。" };
			break;
		case WELL_DONE:
			message_items = new String[] {
					"だんなさま、きょうもおつかれさまでした。", 
					"だんなさまおつかれさまです！\nいっしょにお風呂にはいってください！",
					"きょうもいちにちおつかれさまでした。あとでもふもふしましょうね。",
					"いちにちおつかれさまでした！あとでたっぷり甘えさせてくださいね。",
					"きょうもおつかれさまでした！ぎゅーってしてください！",
					"きょうもおつかれさまでした。あとは私といてもらえますよね？" };
			break;
		case NIGHT:
			message_items = new String[] {
					"おやすみなさいませ。だんなさま。",
					"おやすみなさいませ。おふとんごいっしょしてもいいですか？",
					"もうおやすみのじかんですね。おやすみなさいませ、だんなさま。",
					"そろそろおやすみのじかんですね。またあした、おやすみなさいませ。",
					"おやすみのじかんですよ。いっしょにおやすみしましょうね。",
					"そろそろおやすみですか？いっしょにおやすみしましょうね。" };
			break;
		}
		// A new Random is seeded with the current time in milliseconds on each call.
		Random r = new Random(Calendar.getInstance().getTimeInMillis());
		int index = r.nextInt(message_items.length);
		return message_items[index];
	}

	/**
	 * Luaのnotificationテーブルをもとに、追加の通知を作成します。
	 * 
	 * @param data
	 *            対象のキャラクター
	 * @param target_list
	 *            変換結果を格納する配列
	 * @param context
	 */
	public static void UpdateNotificationLua(NotificationCharacterData data, ArrayList<NotificationDescription> target_list,
			Context context)
	{
		// The Lua function UpdateNotification is called first, so the script can rewrite its table
		// before the saved data is read. Each entry that is a table with a message becomes one
		// description. A missing second or minute defaults to 0. A missing hour, day, month or
		// year keeps the current value, and that unit is then moved forward by one if the time so
		// far is earlier than now. For example, at 14:20 an entry with only minute=10 gives
		// 14:10:00; that is earlier than now, so the hour moves on to 15:10:00, and the day, month
		// and year stay as they are.
		data.CallFunction("UpdateNotification", context);
		LuaSaveData save = LuaScript.LoadLuaSaveData(data.GetDir().getName(), context);
		LuaVariable target = save.system_variable_.get(NOTIFICATION_KEY);
		// Without a notification table nothing is saved back.
		if ((target == null) || (target.type != LuaStatic.LUA_TYPE_TABLE)) {
			return;
		}
		ArrayList<LuaVariable> remove_key_list = new ArrayList<LuaVariable>();
		for (Map.Entry<LuaVariable, LuaVariable> e : target.table.entrySet()) {
			// 作成日時を取得
			Calendar now_cal = Calendar.getInstance();
			LuaVariable val = e.getValue();
			if ((val == null) || (val.type != LuaStatic.LUA_TYPE_TABLE)) {
				continue;
			}
			LuaVariable message = val.table.get(NOTIFICATION_MESSAGE_KEY);
			if (message == null) {
				continue;
			}
			// The time starts from now, so milliseconds keep their current value.
			Calendar notification_cal = Calendar.getInstance();

			LuaVariable second = val.table.get(NOTIFICATION_SECOND_KEY);
			if (second != null) {
				notification_cal.set(Calendar.SECOND, LuaStatic.ToInt(second));
			} else {
				notification_cal.set(Calendar.SECOND, 0);
			}

			LuaVariable minute = val.table.get(NOTIFICATION_MINUTE_KEY);
			if (minute != null) {
				notification_cal.set(Calendar.MINUTE, LuaStatic.ToInt(minute));
			} else {
				notification_cal.set(Calendar.MINUTE, 0);
			}

			LuaVariable hour = val.table.get(NOTIFICATION_HOUR_KEY);
			if (hour != null) {
				notification_cal.set(Calendar.HOUR_OF_DAY, LuaStatic.ToInt(hour));
			} else {
				long now_m = now_cal.getTimeInMillis();
				if (now_m > notification_cal.getTimeInMillis()) {
					notification_cal.add(Calendar.HOUR_OF_DAY, 1);
				}
			}

			LuaVariable day = val.table.get(NOTIFICATION_DAY_KEY);
			if (day != null) {
				notification_cal.set(Calendar.DAY_OF_MONTH, LuaStatic.ToInt(day));
			} else {
				long now_m = now_cal.getTimeInMillis();
				if (now_m > notification_cal.getTimeInMillis()) {
					notification_cal.add(Calendar.DAY_OF_MONTH, 1);
				}
			}

			LuaVariable month = val.table.get(NOTIFICATION_MONTH_KEY);
			if (month != null) {
				// Lua months count from 1 and Calendar months from 0, so month=3 becomes 2
				// (March). A value of 0 or less is used unchanged.
				int month_i = LuaStatic.ToInt(month);
				if (month_i > 0) {
					month_i--;
				}
				notification_cal.set(Calendar.MONTH, month_i);
			} else {
				long now_m = now_cal.getTimeInMillis();
				if (now_m > notification_cal.getTimeInMillis()) {
					notification_cal.add(Calendar.MONTH, 1);
				}
			}

			LuaVariable year = val.table.get(NOTIFICATION_YEAR_KEY);
			if (year != null) {
				notification_cal.set(Calendar.YEAR, LuaStatic.ToInt(year));
			} else {
				long now_m = now_cal.getTimeInMillis();
				if (now_m > notification_cal.getTimeInMillis()) {
					notification_cal.add(Calendar.YEAR, 1);
				}
			}

			// 日時が10分以上前なら削除する
			if (now_cal.getTimeInMillis() > (notification_cal.getTimeInMillis() + 10 * 60 * 1000)) {
				// Entries more than 10 minutes in the past are marked for removal from the Lua
				// table. Later ones are still returned, although AddNotifications skips any whose
				// time has already passed.
				remove_key_list.add(e.getKey());
				continue;
			}

			LuaVariable large_icon = val.table.get(NOTIFICATION_LARGE_ICON_KEY);
			String large_icon_filename = "large_icon.png";
			if (large_icon != null) {
				large_icon_filename = large_icon.toString();
			}

			LuaVariable sender_val = val.table.get(NOTIFICATION_SENDER_KEY);
			// The character's name is the sender unless the entry gives one.
			String sender = data.GetName();
			if (sender_val != null) {
				sender = sender_val.toString();
			}

			// No tag is set here, unlike on the preset notifications.
			NotificationDescription desc = new NotificationDescription(context);
			desc.SetTime(notification_cal);
			desc.SetSenderId(NotificationReserver.DEFAULT_SENDER_ID);
			desc.SetLargeIcon(new File(data.GetDir() + "/" + large_icon_filename));
			desc.SetMessage(message.toString());
			desc.SetSender(sender);

			target_list.add(desc);
		}

		// 更新
		for (LuaVariable r : remove_key_list) {
			target.table.remove(r);
		}

		// The save data is written back, which stores the removals and whatever UpdateNotification
		// changed.
		LuaScript.SaveLuaSaveData(save, data.GetDir().getName(), context);
	}

	/**
	 * A null Sender or LargeIcon means the description keeps its current value.
	 */
	private static class PresetNotificationInfo
	{
		public String	Message		= null;

		public String	Sender		= null;

		public String	LargeIcon	= null;
	}
}
