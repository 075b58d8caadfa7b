/*
 * Drives the app end to end against a Lua ghost script that each test writes to external storage,
 * then walks through screens, dialogs, alarms and notifications. writeGhost puts a script where
 * the character list finds it. openCharacterList and openSettings walk from the main screen to a
 * character's settings the way a user taps. activate writes the chosen folder and the notification
 * switch straight into SaveData. Assertions read back what a script stored through
 * LuaScript.LoadLuaSaveData: calls made with save target 0 land in save_variable_ and those made
 * with target 1 in system_variable_, keyed by LuaVariable wrappers made by str.
 */
package dordavex.ghostnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import dordavex.ghostnotification.system.AlarmSystem;
import dordavex.ghostnotification.system.NotificationDescription;
import dordavex.ghostnotification.system.ReservedNotificationKeeper;
import dordavex.ghostnotification.system.SaveData;
import dordavex.util.LuaEnv;
import dordavex.util.LuaScript;
import dordavex.util.LuaVariable;

/**
 * Jobs of a Lua ghost, written as GhostNotification/aoi/ghost.lua in external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class GhostTest {
  /**
   * GetProperty records each key it is asked for. OnLoad publishes a preset sender and seven
   * settings rows, whose order fields set the row order. GetNotificationTalk appends a suffix to
   * the event name. UpdateSettings copies the chosen call name into target 0. UpdateNotification
   * adds one entry at minute 30 and one dated in the past.
   */
  private static final String AOI = String.join("\n",
      "function GetProperty(key)",
      "  SetSaveTarget(0)",
      "  SetSaveData('asked', key)",
      "  if key == 'Name' then return 'あおい' end",
      "end",
      "function OnLoad()",
      "  SetSaveTarget(1)",
      "  SetSaveData('preset_notification', {sender = 'あおいさん'})",
      "  SetSaveData('settings_request', {",
      "    birthday = {type = 'date', label = '誕生日', order = 1, hint = '月と日',",
      "      default = {month = 3, day = 14}},",
      "    wake = {type = 'time', label = '起きる時間', order = 2},",
      "    call = {type = 'string', label = '呼び名', order = 3, default = 'だんなさま'},",
      "    mode = {type = 'toggle', label = 'モード', order = 4, list = {'ふつう', 'あまえ'}},",
      "    food = {type = 'checklist', label = '好きなもの', order = 5, list = {'おにぎり', 'おだんご'},",
      "      default = {true}},",
      "    color = {type = 'selectlist', label = '色', order = 6, list = {'あか', 'あお', 'きいろ'},",
      "      default = 2},",
      "    size = {type = 'selectlist', label = '大きさ', order = 7, list = {'ちいさい', 'おおきい'},",
      "      default = 0},",
      "  })",
      "end",
      "function GetNotificationTalk(event) return event .. 'ですよ' end",
      "function UpdateSettings()",
      "  SetSaveTarget(1)",
      "  local call = GetSaveData('settings_value').call",
      "  SetSaveTarget(0)",
      "  SetSaveData('seen', call)",
      "end",
      "function UpdateNotification()",
      "  SetSaveTarget(1)",
      "  SetSaveData('notification', {lunch = {minute = 30, message = 'お昼です'},",
      "    old = {year = 2000, message = 'むかし'}})",
      "end");

  private final Context context = RuntimeEnvironment.getApplication();

  private File writeGhost(String folder, String script) throws Exception {
    File dir = new File(Environment.getExternalStorageDirectory(), "GhostNotification/" + folder);
    // Creates the whole folder chain, and a folder that already exists is fine; the result is not
    // checked.
    dir.mkdirs();
    // The bytes are Shift_JIS, so the Japanese names and labels must be decoded with that charset
    // for rows such as あおい to be found.
    Files.write(new File(dir, "ghost.lua").toPath(), script.getBytes(Charset.forName("Shift_JIS")));
    return dir;
  }

  private ListView openCharacterList() {
    // Robolectric only records the Intent a tap starts, so each next screen is built by hand from
    // getNextStartedActivity.
    SettingsActivity main = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    Rows.tap((ListView)main.findViewById(R.id.settings_list), "キャラクター選択");
    GhostListActivity ghosts = Robolectric.buildActivity(
        GhostListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    return (ListView)ghosts.findViewById(R.id.ghost_list);
  }

  private ListView openSettings(ListView ghosts, String name) {
    int row = Rows.find(ghosts, name);
    // A long press opens a character's settings, while a plain tap makes the character active
    // instead.
    ghosts.getOnItemLongClickListener().onItemLongClick(ghosts, null, row, row);
    GhostSettingsActivity settings = Robolectric.buildActivity(GhostSettingsActivity.class,
        shadowOf((GhostListActivity)ghosts.getContext()).getNextStartedActivity()).setup().get();
    return (ListView)settings.findViewById(R.id.list_view);
  }

  private void activate(File dir) {
    // Chooses the ghost and turns notifications on without going through the UI, so a test can
    // start from a ghost already active.
    SaveData save = SaveData.Load(context);
    save.Set(SaveData.KEY_ACTIVE_NOTIFICATION_DIRNAME, dir.getPath());
    save.Set(SaveData.KEY_IS_USE_NOTIFICATION, true);
    SaveData.Save(save, context);
  }

  /**
   * Builds the LuaVariable keys used to look up entries in the saved tables.
   */
  private static LuaVariable str(String s) {
    return LuaEnv.ToLuaVariable(s, 1);
  }

  @Test
  public void characterListShowsTheGhostAndATapMakesItActive() throws Exception {
    File dir = writeGhost("aoi", AOI);
    ListView list = openCharacterList();
    // Before any tap, the built-in すすき row carries this label; after the tap it moves to the
    // tapped row and the old row's label becomes empty.
    assertEquals("\u30a2\u30af\u30c6\u30a3\u30d6", Rows.sub(list, "すすき"));

    Rows.tap(list, "あおい");
    assertEquals("\u30a2\u30af\u30c6\u30a3\u30d6", Rows.sub(list, "あおい"));
    assertEquals("", Rows.sub(list, "すすき"));
    assertEquals(dir.getPath(), SaveData.Load(context).Get(SaveData.KEY_ACTIVE_NOTIFICATION_DIRNAME));
    // Listing the ghost calls GetProperty, and each call overwrites asked, so the stored value is
    // the last key requested, Sender.
    assertEquals("Sender", LuaScript.LoadLuaSaveData("aoi", context).save_variable_.get(str("asked")).toString());
  }

  @Test
  public void notificationTestPostsTheGhostsTalkWithItsSender() throws Exception {
    activate(writeGhost("aoi", AOI));
    Robolectric.buildActivity(SettingsActivity.class).setup();
    NotificationTestActivity test =
        Robolectric.buildActivity(NotificationTestActivity.class).setup().get();
    Rows.tap((ListView)test.findViewById(R.id.notification_list), "おはようの通知");

    // The おはよう row passes morning to GetNotificationTalk, so the text is morning plus ですよ. The
    // title is the preset sender set by OnLoad, not the Name property.
    Notification posted = shadowOf((NotificationManager)context.getSystemService(
        Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    assertEquals("あおいさん", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("morningですよ", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void updateAlarmReservesTheScriptsNotifications() throws Exception {
    activate(writeGhost("aoi", AOI));
    Robolectric.buildActivity(SettingsActivity.class).setup();
    ShadowAlarmManager alarms =
        shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
    // Fires only the update alarm, picked out by the action of its saved Intent, from the alarms
    // present once the main screen was built.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if (AlarmSystem.UPDATE_NOTIFICATION_ACTION.equals(
          shadowOf(alarm.operation).getSavedIntent().getAction())) {
        alarms.fireAlarm(alarm);
      }
    }
    // Idling runs the work that the alarm's broadcast posted to the main looper, so it finishes
    // before the reservations are read.
    shadowOf(Looper.getMainLooper()).idle();

    // Keying by message and sender together lets one map check both. The value is the trigger
    // time, which is matched against the alarms below.
    Map<String, Long> reserved = new HashMap<String, Long>();
    for (NotificationDescription desc : ReservedNotificationKeeper.GetNotifications(context)) {
      reserved.put(desc.GetMessage() + "/" + desc.GetSender(), desc.GetTime());
    }
    // The built-in night talk goes out under the preset sender, while entries from the script's
    // notification table carry the Name property, あおい.
    assertTrue(reserved.toString(), reserved.containsKey("nightですよ/あおいさん"));
    // The entry dated in the past is neither reserved nor left in the script's notification table.
    assertFalse(reserved.toString(), reserved.containsKey("むかし/あおい"));
    assertFalse(LuaScript.LoadLuaSaveData("aoi", context).system_variable_
        .get(str("notification")).table.containsKey(str("old")));
    // The lunch entry must be reserved (unboxing a missing entry throws), and its time must equal
    // some scheduled alarm's trigger time.
    long lunch = reserved.get("お昼です/あおい");
    boolean alarmed = false;
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      alarmed |= alarm.getTriggerAtMs() == lunch;
    }
    assertTrue(alarmed);
  }

  @Test
  public void settingsRowsAreEditedThroughTheirDialogsAndKept() throws Exception {
    writeGhost("aoi", AOI);
    ListView ghosts = openCharacterList();
    Rows.tap(ghosts, "あおい");
    ListView list = openSettings(ghosts, "あおい");
    // Defaults from settings_request: month 3 and day 14 show as 3月 14日. Selectlist default 2
    // shows the second item, あお, and default 0 shows the first item. Checklist {true} checks only
    // the first item.
    assertEquals("3月 14日", Rows.sub(list, "誕生日"));
    assertEquals("あお", Rows.sub(list, "色"));
    assertEquals("おにぎり", Rows.sub(list, "好きなもの"));
    assertEquals("ちいさい", Rows.sub(list, "大きさ"));

    Rows.tap(list, "誕生日");
    DatePickerDialog date = (DatePickerDialog)ShadowDialog.getLatestDialog();
    // The picker's month counts from 0, so 4 means May: the row shows 5月 5日 and month 5 is stored.
    // The year is not shown.
    date.updateDate(2020, 4, 5);
    Rows.ok(date);
    Rows.tap(list, "起きる時間");
    TimePickerDialog time = (TimePickerDialog)ShadowDialog.getLatestDialog();
    time.updateTime(7, 15);
    Rows.ok(time);
    // A toggle row opens no dialog; a single tap moves it from ふつう to あまえ, as asserted below.
    Rows.tap(list, "モード");
    Rows.tap(list, "好きなもの");
    // Item 1 is the second entry. With the default first entry still checked, OK leaves both
    // checked, and each is stored under its item name as true.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Rows.ok(ShadowAlertDialog.getLatestAlertDialog());
    Rows.tap(list, "色");
    // A selectlist answers on the tap itself, with no OK. Position 2 is the third item, and it is
    // stored as its text.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    Rows.tap(list, "呼び名");
    AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText)shadowOf(input).getView()).setText("ごしゅじん");
    Rows.ok(input);

    assertEquals("5月 5日", Rows.sub(list, "誕生日"));
    assertEquals("7時 15分", Rows.sub(list, "起きる時間"));
    assertEquals("あまえ", Rows.sub(list, "モード"));
    assertEquals("おにぎり, おだんご", Rows.sub(list, "好きなもの"));
    assertEquals("きいろ", Rows.sub(list, "色"));
    assertEquals("ごしゅじん", Rows.sub(list, "呼び名"));

    HashMap<LuaVariable, LuaVariable> kept = LuaScript.LoadLuaSaveData("aoi", context)
        .system_variable_.get(str("settings_value")).table;
    assertEquals("5", kept.get(str("birthday")).table.get(str("month")).toString());
    assertEquals("15", kept.get(str("wake")).table.get(str("minute")).toString());
    assertEquals("true", kept.get(str("food")).table.get(str("おだんご")).toString());
    assertEquals("きいろ", kept.get(str("color")).toString());
    // Saving the settings runs the script's UpdateSettings, which copies the new call name into
    // target 0 as seen.
    assertEquals("ごしゅじん", LuaScript.LoadLuaSaveData("aoi", context)
        .save_variable_.get(str("seen")).toString());

    // Row 0 holds the lowest order, the birthday. A long press on it shows its hint as the dialog
    // message.
    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
    assertEquals("月と日", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void aCharacterWithoutValidSettingsShowsTheInfoRow() throws Exception {
    // Every request here is malformed: an unknown type, a missing label, an empty toggle list, and
    // a selectlist with no list. The test expects none of them to become a row.
    writeGhost("odd", String.join("\n",
        "function GetProperty(key) return 'へん' end",
        "function OnLoad()",
        "  SetSaveTarget(1)",
        "  SetSaveData('settings_request', {",
        "    a = {type = 'colour', label = '色'}, b = {type = 'string'},",
        "    c = {type = 'toggle', label = 'から', list = {}}, d = {type = 'selectlist', label = 'なし'}})",
        "end"));
    ListView ghosts = openCharacterList();
    // The built-in character has no settings at all and must show the same single info row.
    for (String name : new String[] {"すすき", "へん"}) {
      ListView list = openSettings(ghosts, name);
      assertEquals(1, list.getAdapter().getCount());
      Rows.tap(list, "\u3053\u306e\u30ad\u30e3\u30e9\u30af\u30bf\u30fc\u306b\u306f\u8a2d\u5b9a\u304c\u3042\u308a\u307e\u305b\u3093\u3002");
      // Tapping the info row must open no dialog, for either character.
      assertNull(ShadowDialog.getLatestDialog());
    }
  }

  @Test
  public void missingFunctionsFailQuietlyWhileScriptErrorsAreLogged() {
    LuaScript lua = new LuaScript();
    lua.Create("quiet", context);
    int logged = LuaScript.GetErrorLogs().length;
    // A function the script never defined returns false without adding anything to the shared
    // error log.
    assertFalse(lua.CallFunction("UpdateSettings"));
    assertEquals(logged, LuaScript.GetErrorLogs().length);

    // A runtime error returns false, keeps the Lua message as the last error and logs it. Here a
    // table passed as argument 1 is rejected.
    assertFalse(lua.DoString("SetSaveData({}, 1)"));
    assertTrue(lua.GetLastError(), lua.GetLastError().contains("bad argument #1 to 'SetSaveData'"));
    // Calling error with a string makes that string the exact last error. The two failures
    // together add two log entries.
    assertFalse(lua.CallFunction("error", "だめです"));
    assertEquals("だめです", lua.GetLastError());
    assertEquals(logged + 2, LuaScript.GetErrorLogs().length);
    // The rejected SetSaveData call stored nothing.
    assertTrue(lua.GetSaveData().save_variable_.isEmpty());
    lua.Release();
  }

  @Test
  public void aScriptsSyntaxErrorShowsInTheLuaErrorLog() throws Exception {
    // The parameter list lacks its closing parenthesis, so Lua reports the error at the second
    // script line, and the log screen must show that message.
    writeGhost("broken", "function GetProperty(key\n  return 'こわれた'\nend");
    SettingsActivity main = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    Rows.tap((ListView)main.findViewById(R.id.settings_list), "[開発用]Lua エラーログ");
    SimpleTextActivity log = Robolectric.buildActivity(
        SimpleTextActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

    String shown = ((TextView)log.findViewById(R.id.simple_test)).getText().toString();
    assertTrue(shown, shown.contains(":2: ')' expected"));
  }

  @Test
  public void savedDataIsReadBackInALaterRun() {
    // On run 0 there is no visits entry, so it returns 0 after saving a count of 1; run 1 reads
    // that back and returns 1.
    String script = "local n = GetSaveData('visits') or {count = 0}\n"
        + "SetSaveData('visits', {count = n.count + 1, last = {ok = true}})\n"
        + "SetSaveTarget(1) SetSaveData('gone', 1) SetSaveData('gone', nil) SetSaveTarget(0)\n"
        + "return n.count";
    // Each run uses a fresh LuaScript and releases it afterwards, so the count can only come from
    // saved data.
    for (int run = 0; run < 2; run++) {
      LuaScript lua = new LuaScript();
      lua.Create("counter", context);
      assertTrue(lua.GetLastError(), lua.DoString(script));
      assertEquals(Integer.toString(run), lua.GetLastResult());
      lua.Release();
    }
    // Setting gone to nil removes the key, so target 1 ends up empty.
    assertTrue(LuaScript.LoadLuaSaveData("counter", context).system_variable_.isEmpty());
  }
}
