/*
 * Settings screen with a tappable menu built from SaveData. Rows toggle notifications on or off,
 * or edit the morning, work-done and night times through a time picker. Other rows open the
 * character list, the test screens or the Lua error log. A picked time is saved and then
 * NotificationReserver recomputes the reservations. Every SaveData load and save happens inside
 * the SaveData sync lock so the whole read-modify-write is one step.
 */
package dordavex.ghostnotification;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.Calendar;

import dordavex.ghostnotification.system.AlarmSystem;
import dordavex.ghostnotification.system.CharacterManager;
import dordavex.ghostnotification.system.NotificationReserver;
import dordavex.ghostnotification.system.NotificationType;
import dordavex.ghostnotification.system.SaveData;
import dordavex.ghostnotification.system.SimpleListAdapter;
import dordavex.ghostnotification.system.ToStringUtil;
import dordavex.util.LuaScript;

public class SettingsActivity extends Activity implements
    AdapterView.OnItemClickListener,
    TimePickerDialog.OnTimeSetListener {

  /**
   * These label strings are both the displayed row titles and the keys that onItemClick matches
   * against, so changing one changes both.
   */
  private String SETTINGS_STR_NOTIFICATION = "通知";
  private String SETTINGS_STR_MORNING = "おはようの時間";
  private String SETTINGS_STR_DOWORK = "おつかれさまの時間";
  private String SETTINGS_STR_NIGHT = "おやすみの時間";

  private String TO_GHOST_LIST = "キャラクター選択";

  private String NOTIFICATION_TEST = "[開発用]通知テスト";
  private String LUA_ERROR_LOG = "[開発用]Lua エラーログ";
  private String TEST = "てーすっと";

  private SimpleListAdapter menu_list_;

  /**
   * Remembers which time InputTime opened the picker for, so onTimeSet knows which SaveData key to
   * write.
   */
  private NotificationType settings_notify_type_;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_settings);

    CharacterManager.LoadCharacters(this);
    ListView list_view = (ListView)findViewById(R.id.settings_list);
    menu_list_ = new SimpleListAdapter(this);

    list_view.setAdapter(menu_list_.GetAdapter());
    list_view.setOnItemClickListener(this);

    UpdateMenuList();

    // Passing false makes SetUpdaterIntent schedule the hourly update alarm from the stored next
    // time without pushing that time forward.
    AlarmSystem.SetUpdaterIntent(this, false);
  }

  private void UpdateMenuList() {
    synchronized (SaveData.getSyncObject()) {
      SaveData save = SaveData.Load(this);
      // Clearing first lets this be called after every change without duplicating rows.
      menu_list_.Clear();

      menu_list_.AddItem(SETTINGS_STR_NOTIFICATION,
          (Boolean)save.Get(SaveData.KEY_IS_USE_NOTIFICATION) ? "オン" : "オフ");
      menu_list_.AddItem(SETTINGS_STR_MORNING,
          ToStringUtil.CalendarToHourMintueString(
              (Calendar)save.Get(SaveData.KEY_MORNING_NOTIFICATION_TIME)));
      menu_list_.AddItem(SETTINGS_STR_DOWORK,
          ToStringUtil.CalendarToHourMintueString(
              (Calendar)save.Get(SaveData.KEY_WELL_DONE_NOTIFICATION_TIME)));
      menu_list_.AddItem(SETTINGS_STR_NIGHT,
          ToStringUtil.CalendarToHourMintueString(
              (Calendar)save.Get(SaveData.KEY_NIGHT_NOTIFICATION_TIME)));

      menu_list_.AddItem(TO_GHOST_LIST, "通知をくれるキャラクターを選びます");

      menu_list_.AddItem(NOTIFICATION_TEST, "開発用");

      menu_list_.AddItem(LUA_ERROR_LOG, "このアプリは LuaScriptを使用しています");

      menu_list_.AddItem(TEST, "開発用");
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view,
                          int position, long id) {
    // Rows are found by their title text, not by position, so reordering AddItem calls in
    // UpdateMenuList does not break dispatch.
    String main_str = menu_list_.GetMainString(position);
    if (main_str != null) {
      if (main_str.equals(SETTINGS_STR_NOTIFICATION)) {
        synchronized (SaveData.getSyncObject()) {
          SaveData save = SaveData.Load(this);

          // Falls back to false when no value is stored, so the first tap turns notifications on.
          Boolean is_notify =
              (Boolean)save.Get(SaveData.KEY_IS_USE_NOTIFICATION, false);
          is_notify = !is_notify;

          save.Set(SaveData.KEY_IS_USE_NOTIFICATION, is_notify);
          SaveData.Save(save, this);
        }
        // Runs after the lock block because UpdateMenuList takes the same lock and reloads
        // SaveData, so the row shows the value just saved.
        UpdateMenuList();
      } else if (main_str.equals(SETTINGS_STR_MORNING)) {
        InputTime(NotificationType.MORNING);
      } else if (main_str.equals(SETTINGS_STR_DOWORK)) {
        InputTime(NotificationType.WELL_DONE);
      } else if (main_str.equals(SETTINGS_STR_NIGHT)) {
        InputTime(NotificationType.NIGHT);
      } else if (main_str.equals(TO_GHOST_LIST)) {
        if (CharacterManager.RequestPermission(this)) {
          Intent i = new Intent(this, GhostListActivity.class);
          startActivity(i);
        }
      } else if (main_str.equals(NOTIFICATION_TEST)) {
        Intent i = new Intent(this, NotificationTestActivity.class);
        startActivity(i);
      } else if (main_str.equals(LUA_ERROR_LOG)) {
        // Joins the log lines, each followed by CRLF; lines "a" and "b" give "a\r\nb\r\n".
        String data = "";
        for (String line : LuaScript.GetErrorLogs()) {
          data += line + "\r\n";
        }
        Intent i = new Intent(this, SimpleTextActivity.class);
        i.putExtra("text", data);
        startActivity(i);
      } else if (main_str.equals(TEST)) {
        Intent i = new Intent(this, NotifyItemActivity.class);
        startActivity(i);
      }
    }
  }

  private void InputTime(NotificationType type) {
    // The current time stays the picker's default only if the type matches none of the three
    // cases.
    Calendar cal = Calendar.getInstance();
    synchronized (SaveData.getSyncObject()) {
      SaveData save = SaveData.Load(this);
      switch (type) {
        case MORNING:
          cal = (Calendar)save.Get(SaveData.KEY_MORNING_NOTIFICATION_TIME);
          break;
        case WELL_DONE:
          cal = (Calendar)save.Get(SaveData.KEY_WELL_DONE_NOTIFICATION_TIME);
          break;
        case NIGHT:
          cal = (Calendar)save.Get(SaveData.KEY_NIGHT_NOTIFICATION_TIME);
          break;
        default:
      }
    }

    // Must be set before show(), because the dialog calls back into onTimeSet, which reads this
    // field.
    settings_notify_type_ = type;
    TimePickerDialog dialog = new TimePickerDialog(
        this, this, cal.get(Calendar.HOUR_OF_DAY),
        cal.get(Calendar.MINUTE), true);
    dialog.show();
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    synchronized (SaveData.getSyncObject()) {
      SaveData save = SaveData.Load(this);
      // Only hour and minute are overwritten, so the date, seconds and milliseconds come from the
      // moment the picker was confirmed.
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
      cal.set(Calendar.MINUTE, minute);

      switch (settings_notify_type_) {
        case MORNING:
          save.Set(SaveData.KEY_MORNING_NOTIFICATION_TIME, cal);
          break;
        case WELL_DONE:
          save.Set(SaveData.KEY_WELL_DONE_NOTIFICATION_TIME, cal);
          break;
        case NIGHT:
          save.Set(SaveData.KEY_NIGHT_NOTIFICATION_TIME, cal);
          break;
        default:
      }
      SaveData.Save(save, this);
    }

    // Reservations are rebuilt after the lock is released, so they are computed from the time just
    // saved.
    NotificationReserver.UpdateNotifications(this);
    UpdateMenuList();
  }

}
