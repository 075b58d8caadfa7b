/*
 * Stores app settings as a map from string keys to Serializable values and persists the whole
 * object as one Base64 string of Java serialization in a private SharedPreferences file. Load
 * reads that string back, or starts empty, and then fills any key still missing with a default, so
 * older saves gain new keys. Save overwrites the stored string synchronously. Callers that read,
 * change and save can share the lock returned by getSyncObject; the class itself never takes it.
 */
package dordavex.ghostnotification.system;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;

import dordavex.util.ObjectEncoder;

public class SaveData implements Serializable{
	private static Object SYNC_OBJECT = new Object();

	private static final String SAVEDATA_KEY = "GHOSTNOTIFICATION_SAVEDATA_000";
	private static final String SAVEDATA_DATA_KEY = "SAVEDATA_SERIALIZE_KEY";
	
	public static final String KEY_IS_USE_NOTIFICATION = "IS_USE_NOTIFICATION";  
	public static final String KEY_MORNING_NOTIFICATION_TIME = "MORNING_NOTIFICATION_TIME";
	public static final String KEY_WELL_DONE_NOTIFICATION_TIME = "WELL_DONE_NOTIFICATION_TIME";
	public static final String KEY_NIGHT_NOTIFICATION_TIME = "NIGHT_NOTIFICATION_TIME";
	public static final String KEY_ACTIVE_NOTIFICATION_DIRNAME = "ACTIVE_NOTIFICATION_DIRNAME";  
	public static final String KEY_DIRECTORY_EXT_STORAGE = "DIRECTORY_EXT_STORAGE";
	
	/**
	 * Values are kept as given; a key stored with a null value still counts as existing.
	 */
	private HashMap<String, Serializable> savedata_map_;
	
	public SaveData(){
		savedata_map_ = new HashMap<String, Serializable>();
	}

	public static void Save(SaveData dat, Context context){
		SharedPreferences sp = context.getSharedPreferences(SAVEDATA_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		String serialized = ObjectEncoder.ObjectToString(dat); 
		ed.putString(SAVEDATA_DATA_KEY, serialized);
		ed.commit();
	}
	
	/**
	 * Both branches end in SetDefaults, so the returned object holds every key SetDefaults covers;
	 * KEY_DIRECTORY_EXT_STORAGE gets no default and stays absent until set.
	 */
	public static SaveData Load(Context context){
		SaveData ret_val = null;
		SharedPreferences sp = context.getSharedPreferences(SAVEDATA_KEY, Context.MODE_PRIVATE);
		String serialized = sp.getString(SAVEDATA_DATA_KEY, "");
		if ("".equals(serialized)){
			ret_val = new SaveData();
			ret_val.SetDefaults();
		}
		else{
			// StringToObject yields null when the bytes fail to deserialize, and that case falls
			// back to a fresh object.
			ret_val = (SaveData)ObjectEncoder.StringToObject(serialized);
			if (ret_val == null){
				ret_val = new SaveData();
				ret_val.SetDefaults();
			}
			ret_val.SetDefaults();
		}
		return ret_val;
	}
	
	public static Object getSyncObject() {
		return SYNC_OBJECT;
	}

	public boolean Exists(String key){
		return savedata_map_.containsKey(key);
	}

	public void Set(String key, Serializable data){
		savedata_map_.put(key, data);
	}
	
	public Serializable Get(String key){
		return savedata_map_.get(key);
	}

	/**
	 * The default is returned only when the key is absent; a key stored with null returns null.
	 */
	public Serializable Get(String key, Serializable default_object){
		return (Exists(key) ? Get(key) : default_object);
	}
	
	/**
	 * Only absent keys are written, so saved choices survive. Each time default comes from
	 * Calendar.getInstance(), so it keeps the current date, seconds and milliseconds and replaces
	 * only hour and minute, giving 8:00, 18:30 and 23:50.
	 */
	private void SetDefaults(){
		if (!Exists(KEY_IS_USE_NOTIFICATION)){
			Set(KEY_IS_USE_NOTIFICATION, false);
		}
			
		if (!Exists(KEY_MORNING_NOTIFICATION_TIME)){
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 8);
			cal.set(Calendar.MINUTE, 0);
			Set(KEY_MORNING_NOTIFICATION_TIME, cal);
		}
		
		if (!Exists(KEY_WELL_DONE_NOTIFICATION_TIME)){
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 18);
			cal.set(Calendar.MINUTE, 30);
			Set(KEY_WELL_DONE_NOTIFICATION_TIME, cal);
		}
		
		if (!Exists(KEY_NIGHT_NOTIFICATION_TIME)){
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 50);
			Set(KEY_NIGHT_NOTIFICATION_TIME, cal);
		}
		
		if (!Exists(KEY_ACTIVE_NOTIFICATION_DIRNAME)){
			Set(KEY_ACTIVE_NOTIFICATION_DIRNAME, CharacterManager.INTERNAL_SUSUKI_DIRNAME);
		}
	}
}
