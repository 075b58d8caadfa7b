/*
 * Builds the shared list of notification characters. It runs each subfolder's ghost.lua under
 * GhostNotification on external storage, then appends one built-in character. For each script it
 * calls OnLoad and applies ghost settings to the Lua save data. It then reads the Name and Sender
 * properties. Other code looks characters up in this static list by directory path, including the
 * active one stored in SaveData.
 */
package dordavex.ghostnotification.system;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import dordavex.ghostnotification.GhostSettingsManager;
import dordavex.util.LuaSaveData;
import dordavex.util.LuaScript;

/**
 * キャラクターのファイルなどを読んだり書いたりする
 */
public class CharacterManager {

  /**
   * Directory value of the built-in character; FindCharacterByDir matches it against
   * GetDir().getPath() like a real folder path.
   */
  public static final String INTERNAL_SUSUKI_DIRNAME = "internal:SUSUKI";

  /**
   * Always grants; callers still branch on the result.
   */
  public static boolean RequestPermission(Activity activity) {
    return true;
  }

  public static ArrayList<NotificationCharacterData> chara_list_ =
      new ArrayList<NotificationCharacterData>();

  // nullだとリクエストしない。
  public static void LoadCharacters(Activity activity) {
    if (activity != null) {
      RequestPermission(activity);
    }

    // Cleared first so each load rebuilds the list instead of appending duplicates.
    chara_list_.clear();
    File ghost_dir =
        new File(Environment.getExternalStorageDirectory() +
            "/GhostNotification/");

    File[] dirs = ghost_dir.listFiles();
    // listFiles gives null when the folder is missing or unreadable, which skips straight to the
    // built-in character.
    if (dirs != null) {
      for (File d : dirs) {
        if (!d.isDirectory())
          continue;

        File ghost_file = new File(d + "/ghost.lua");
        if (ghost_file.exists() && ghost_file.isFile()) {
          LuaScript ls = new LuaScript();
          ls.Create(d.getName(), activity);

          boolean loaded = ls.DoFile(ghost_file);
          // A script that fails to load is released and skipped; it never reaches OnLoad.
          if (!loaded) {
            ls.Release();
            continue;
          }

          ls.CallFunction("OnLoad");
          String dir = d.getName();

          LuaSaveData save = ls.GetSaveData();
          if (null == save) {
            save = new LuaSaveData();
          }
          GhostSettingsManager man = new GhostSettingsManager();
          man.SetGhostData(save, dir, activity);
          ls.ReloadSaveData(); // セーブを更新

          NotificationCharacterData data = null;
          // A character is added only if GetProperty("Name") returns a value. The name also serves
          // as the sender until a Sender property overrides it.
          if (ls.CallFunction("GetProperty", "Name") &&
              null != ls.GetLastResult()) {
            data = new NotificationCharacterData();
            data.SetName(ls.GetLastResult());
            data.SetSender(ls.GetLastResult());
            data.SetDir(d.getPath());
            chara_list_.add(data);
          }

          if (null != data &&
              ls.CallFunction("GetProperty", "Sender") &&
              null != ls.GetLastResult()) {
            data.SetSender(ls.GetLastResult());
          }

          // Each script is released after its properties are read; the stored data keeps only the
          // strings and the path.
          ls.Release();
        }
      }
    }
  // 内蔵のキャラクタをここに入れよう。

    LoadInternalNotificationCharacters();
  }

  private static void LoadInternalNotificationCharacters() {
    NotificationCharacterData data =
        new NotificationCharacterData();
    data.SetName("すすき");
    data.SetDir(INTERNAL_SUSUKI_DIRNAME);
    data.SetInternal(true);
    chara_list_.add(data);
  }

  public static NotificationCharacterData[] GetCharacters() {
    return chara_list_.toArray(new NotificationCharacterData[0]);
  }

  public static NotificationCharacterData FindCharacterByDir(String dir) {
    // Returns the first entry whose path equals dir exactly, or null when none matches.
    for (NotificationCharacterData data : chara_list_) {
      if (dir.equals(data.GetDir().getPath()))
        return data;
    }
    return null;
  }

  public static NotificationCharacterData FindActiveCHaracter(Context context) {
    // Holds the SaveData lock only while the active directory name is read and matched.
    synchronized (SaveData.getSyncObject()) {
      return FindCharacterByDir((String)SaveData.Load(context).
          Get(SaveData.KEY_ACTIVE_NOTIFICATION_DIRNAME));
    }
  }

}
