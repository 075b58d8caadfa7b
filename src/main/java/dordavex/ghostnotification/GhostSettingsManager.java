/*
 * Turns a ghost's Lua save data into a sorted list of editable settings and keeps their current
 * values in the save data. SetGhostData must run first: it reads each entry of the
 * settings_request system table, drops entries with an unknown type or a bad label or list, and
 * fills each kept setting from its stored value under settings_value, else its default, else a
 * fixed fallback. Each filled value is written back in normalised form, the save data is
 * persisted, and the list is sorted by order and numbered. Later edits go through
 * SaveGhostSetting, which rewrites one value and persists again.
 */
package dordavex.ghostnotification;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import dordavex.util.LuaEnv;
import dordavex.util.LuaSaveData;
import dordavex.util.LuaScript;
import dordavex.util.LuaStatic;
import dordavex.util.LuaVariable;

//Lua変数の型: 1=文字列, 2=テーブル, 3=整数, 5=真偽値
//設定の型: 1=date, 2=time, 3=string, 4=toggle, 5=checklist, 6=selectlist
public class GhostSettingsManager 
{
	public static final String INTENT_EXTRA_KEY = "settings";
	public static final String INTENT_EXTRA_ID_KEY = "ghost_id";
	/**
	 * Request fields that must both be present as Lua strings; an entry missing either is skipped
	 * in SetGhostData.
	 */
	public static final String SETTINGS_TYPE_KEY = "type";
	public static final String SETTINGS_LABEL_KEY = "label";
	/**
	 * Keys for optional request fields, prebuilt as Lua string values because request tables are
	 * maps keyed by LuaVariable, not by Java String.
	 */
	public static final LuaVariable SETTINGS_HINT_KEY = LuaEnv.ToLuaVariable("hint", LuaStatic.LUA_TYPE_STRING);
	public static final LuaVariable SETTINGS_ORDER_KEY = LuaEnv.ToLuaVariable("order", LuaStatic.LUA_TYPE_STRING);
	public static final LuaVariable SETTINGS_DEFAULT_KEY = LuaEnv.ToLuaVariable("default", LuaStatic.LUA_TYPE_STRING);
	public static final LuaVariable SETTINGS_LIST_LIST = LuaEnv.ToLuaVariable("list", LuaStatic.LUA_TYPE_STRING);
	/*request start*/
	public static final String SETTINGS_REQUEST_KEY = "settings_request";
		/**
		 * Accepted type names, compared exactly by GetType; dates are stored as tables with month
		 * and day, times as tables with hour and minute.
		 */
		public static final String SETTINGS_TYPE_DATE = "date";
			public static final String SETTINGS_DATE_MONTH_KEY = "month";
			public static final String SETTINGS_DATE_DAY_KEY = "day";
		public static final String SETTINGS_TYPE_TIME = "time";
			public static final String SETTINGS_TIME_HOUR_KEY = "hour";
			public static final String SETTINGS_TIME_MINUTE_KEY = "minute";
		public static final String SETTINGS_TYPE_STRING = "string";
		public static final String SETTINGS_TYPE_TOGGLE = "toggle";
		public static final String SETTINGS_TYPE_CHECKLIST = "checklist";
		public static final String SETTINGS_TYPE_SELECTLIST = "selectlist";
	/*request end*/
	public static final String SETTINGS_VALUE_KEY = "settings_value";
	
	/**
	 * Save data, save id and context are set by SetGhostData and passed to
	 * LuaScript.SaveLuaSaveData by the save methods, so SetGhostData must be called before any
	 * save.
	 */
	private LuaSaveData ghost_data_;
	private String save_id_;
	private Context context_;
	/**
	 * Table of stored current values keyed by setting key; it is the same object kept under
	 * settings_value, so writes to it land in the save data.
	 */
	private LuaVariable values_;
	
	/**
	 * Settings that passed validation, sorted by order once SetGhostData finishes; GetSettings
	 * returns this list itself, so callers share it.
	 */
	private ArrayList<GhostSetting> settings_ = new ArrayList<GhostSetting>();
	
	public ArrayList<GhostSetting> GetSettings()
	{
		return settings_;
	}
	
	/**
	 * Loads the value and request tables and builds settings_. With no usable request table it
	 * returns right after preparing values_, adding no settings and saving nothing.
	 */
	public void SetGhostData(LuaSaveData data,String save_id,Context context)
	{
		ghost_data_ = data;
		save_id_ = save_id;
		context_ = context;
		// The stored value table is reused only if it is a table with a map; a missing or wrongly
		// typed entry is replaced by a fresh empty table, so values_ is always usable below.
		LuaVariable value_val = ghost_data_.system_variable_.get(LuaEnv.ToLuaVariable(SETTINGS_VALUE_KEY, LuaStatic.LUA_TYPE_STRING));
		if(value_val == null)
		{
			values_ = LuaEnv.ToLuaVariable(new HashMap<LuaVariable,LuaVariable>(), LuaStatic.LUA_TYPE_TABLE);
			ghost_data_.system_variable_.put(LuaEnv.ToLuaVariable(SETTINGS_VALUE_KEY, LuaStatic.LUA_TYPE_STRING), values_);
		}
		else if(value_val.type == LuaStatic.LUA_TYPE_TABLE&&value_val.table != null)
		{
			values_ = value_val;
		}
		else
		{
			values_ = LuaEnv.ToLuaVariable(new HashMap<LuaVariable,LuaVariable>(), LuaStatic.LUA_TYPE_TABLE);
			ghost_data_.system_variable_.put(LuaEnv.ToLuaVariable(SETTINGS_VALUE_KEY, LuaStatic.LUA_TYPE_STRING), values_);
		}
		LuaVariable val = ghost_data_.system_variable_.get(LuaEnv.ToLuaVariable(SETTINGS_REQUEST_KEY, LuaStatic.LUA_TYPE_STRING));
		if(val==null||val.type != LuaStatic.LUA_TYPE_TABLE||val.table==null){return;}
		for(Map.Entry<LuaVariable,LuaVariable> e: val.table.entrySet())
		{
			LuaVariable value = e.getValue();
			if(value.type != LuaStatic.LUA_TYPE_TABLE||val.table==null){continue;}
			LuaVariable type = value.table.get(LuaEnv.ToLuaVariable(SETTINGS_TYPE_KEY, LuaStatic.LUA_TYPE_STRING));
			LuaVariable label = value.table.get(LuaEnv.ToLuaVariable(SETTINGS_LABEL_KEY, LuaStatic.LUA_TYPE_STRING));
			// An entry is kept only if type and label are both present, both Lua strings with
			// non-null text, and the type name is known; anything else is skipped without notice.
			if(type==null||label==null){continue;}
			if(type.type != LuaStatic.LUA_TYPE_STRING||label.type != LuaStatic.LUA_TYPE_STRING){continue;}
			if(label.str==null||type.str==null){continue;}
			int t = GetType(type.str);
			if(t == GhostSetting.TYPE_INVALID){continue;}
			GhostSetting s = new GhostSetting();
			LuaVariable order = value.table.get(SETTINGS_ORDER_KEY);
			if(order != null)
			{
				s.order = LuaStatic.ToInt(order);
			}
			else
			{
				//順番の指定がなければ末尾へ
				s.order = Integer.MAX_VALUE;
			}
			s.label = label.str;
			// The request entry's key becomes the setting key, so the current value is stored
			// under that same Lua key in settings_value.
			s.key = e.getKey();
			s.type = t;
			s.setting_value = value;
			LuaVariable hint = value.table.get(SETTINGS_HINT_KEY);
			if(hint != null)
			{
				// The hint is converted with toString whatever its Lua type.
				s.hint = hint.toString();
			}
			else
			{
				s.hint = null;
			}
			// Setup fails only for list types with a missing or empty list; those entries are
			// dropped before any value is read or written.
			if(SetupSettingData(s,value))
			{
				SetupSettingNowData(s,value);
				settings_.add(s);
			}
		}
		// Persists once after every value has been normalised; the sort that follows changes only
		// the Java list, not the saved data.
		SaveAllGhostSetting();
		// Collections.sort is stable, but entries arrive in HashMap iteration order, so settings
		// with equal order, including all unordered ones, end up in no defined sequence.
		Collections.sort(settings_, new Comparator<GhostSetting>(){
				@Override
				public int compare(GhostSetting first, GhostSetting second) 
				{
					// Unordered entries hold MAX_VALUE and so sort last.
					return Integer.compare(first.order, second.order);
				}
		});
		for(int i=0;i<settings_.size();i++)
		{
			settings_.get(i).index = i;
		}
	}
	/**
	 * Maps a request type name to a GhostSetting type constant; null or any unknown name gives
	 * TYPE_INVALID, which makes SetGhostData skip the entry.
	 */
	private static int GetType(String type)
	{
		if(type == null){return GhostSetting.TYPE_INVALID;}
		if(type.equals(SETTINGS_TYPE_DATE))
		{
			return GhostSetting.TYPE_DATE;
		}
		if(type.equals(SETTINGS_TYPE_TIME))
		{
			return GhostSetting.TYPE_TIME;
		}
		if(type.equals(SETTINGS_TYPE_STRING))
		{
			return GhostSetting.TYPE_STRING;
		}
		if(type.equals(SETTINGS_TYPE_TOGGLE))
		{
			return GhostSetting.TYPE_TOGGLE;
		}
		if(type.equals(SETTINGS_TYPE_CHECKLIST))
		{
			return GhostSetting.TYPE_CHECKLIST;
		}
		if(type.equals(SETTINGS_TYPE_SELECTLIST))
		{
			return GhostSetting.TYPE_SELECTLIST;
		}
		return GhostSetting.TYPE_INVALID;
	}
	//リストをつくったりtypeのチェック
	private boolean SetupSettingData(GhostSetting setting,LuaVariable request)
	{
		// Selectlist, toggle and checklist collect the list table's values in ascending
		// integer-key order; other types need no list and pass. Example: list
		// {[2]="b",[1]="a",x="y"} gives list [a, b] and checked [false, false]. Returns false when
		// the list is missing, not a table, or has no integer keys.
		switch(setting.type)
		{
		case GhostSetting.TYPE_SELECTLIST:
		case GhostSetting.TYPE_TOGGLE:
		case GhostSetting.TYPE_CHECKLIST:
			LuaVariable list = request.table.get(SETTINGS_LIST_LIST);
			setting.list = new ArrayList<String>();
			ArrayList<Integer> keylist = new ArrayList<Integer>();
			if(list == null||list.type != LuaStatic.LUA_TYPE_TABLE)
			{
				return false;
			}
			for(Map.Entry<LuaVariable,LuaVariable> e :  list.table.entrySet())
			{
				LuaVariable key = e.getKey();
				if(key.type != LuaStatic.LUA_TYPE_INT)
				{
					continue;
				}
				keylist.add(key.integer);
			}
			// Map iteration order is undefined, so the integer keys are sorted to keep Lua array
			// order; gaps such as keys 1 and 5 are closed up.
			Collections.sort(keylist);
			for(Integer i : keylist)
			{
				setting.list.add(list.table.get(LuaEnv.ToLuaVariable(i, LuaStatic.LUA_TYPE_INT)).toString());
			}
			setting.checked = new boolean[setting.list.size()];
			for(int i=0;i<setting.checked.length;i++)
			{
				setting.checked[i] = false;
			}
			// Rejecting empty lists here lets SetupSettingNowData read list.get(0) as a fallback
			// default without a bounds check.
			if(setting.list.size() <= 0)
			{
				return false;
			}
			break;
		}
		return true;
	}
	/**
	 * Fills the current value from values_ first, then the request's default, then a fixed
	 * fallback per type, and ends by writing the result back through PutGhostSetting.
	 */
	private void SetupSettingNowData(GhostSetting setting,LuaVariable request)
	{
		LuaVariable val = values_.table.get(setting.key);
		switch(setting.type)
		{
		// String settings take the stored or default value converted with toString, and become the
		// empty string when neither exists.
		case GhostSetting.TYPE_STRING:
			if(val == null)
			{
				val = setting.setting_value.table.get(SETTINGS_DEFAULT_KEY);
			}
			if(val != null)
			{
				setting.str = val.toString();
			}
			if(setting.str == null)
			{
				setting.str = "";
			}
			break;
		case GhostSetting.TYPE_DATE:
			// The calendar starts at the current moment, so only month and day come from data;
			// year and time of day stay today's.
			setting.calendar = Calendar.getInstance();
			if(val == null||val.type != LuaStatic.LUA_TYPE_TABLE)
			{
				// A missing or non-table stored value is replaced by an empty table in values_, so
				// the lookups below fall through to the default.
				val = LuaEnv.ToLuaVariable(new HashMap<LuaVariable,LuaVariable>(), LuaStatic.LUA_TYPE_TABLE);
				values_.table.put(setting.key, val);
			}
			LuaVariable day_key = LuaEnv.ToLuaVariable(SETTINGS_DATE_DAY_KEY, LuaStatic.LUA_TYPE_STRING);
			LuaVariable month_key = LuaEnv.ToLuaVariable(SETTINGS_DATE_MONTH_KEY, LuaStatic.LUA_TYPE_STRING);
			LuaVariable day = val.table.get(day_key);
			LuaVariable month = val.table.get(month_key);
			LuaVariable def = setting.setting_value.table.get(SETTINGS_DEFAULT_KEY);
			// Day and month fall back to the default table separately, so a stored day can pair
			// with a default month.
			if(day == null&&def != null && def.type == LuaStatic.LUA_TYPE_TABLE)
			{
				day = def.table.get(day_key);
			}
			if(month == null&&def != null && def.type == LuaStatic.LUA_TYPE_TABLE)
			{
				month = def.table.get(month_key);
			}
			// A missing day becomes 1 and a missing month January, but a present value of zero or
			// below leaves today's day or month. Example: stored {month=3, day=14} sets MONTH 2
			// and DATE 14. Larger values are not clamped; the lenient Calendar rolls them over
			// when read, so month 2 day 30 reads back in March.
			if(day != null)
			{
				int day_i = LuaStatic.ToInt(day);
				if(day_i > 0)
				{
					setting.calendar.set(Calendar.DATE, day_i);
				}
			}
			else
			{
				setting.calendar.set(Calendar.DATE, 1);
			}
			if(month != null)
			{
				int month_i = LuaStatic.ToInt(month);
				if(month_i > 0)
				{
					// Lua months run 1 to 12 while Calendar.MONTH counts from 0; PutGhostSetting
					// adds the 1 back.
					setting.calendar.set(Calendar.MONTH, month_i - 1);
				}
			}
			else
			{
				setting.calendar.set(Calendar.MONTH, 0);
			}
			break;
		case GhostSetting.TYPE_TIME:
			// Time settings use the same lookup as dates, but a missing or negative hour or minute
			// becomes 0; the date part stays today.
			setting.calendar = Calendar.getInstance();
			if(val == null||val.type != LuaStatic.LUA_TYPE_TABLE)
			{
				val = LuaEnv.ToLuaVariable(new HashMap<LuaVariable,LuaVariable>(), LuaStatic.LUA_TYPE_TABLE);
				values_.table.put(setting.key, val);
			}
			LuaVariable hour_key = LuaEnv.ToLuaVariable(SETTINGS_TIME_HOUR_KEY, LuaStatic.LUA_TYPE_STRING);
			LuaVariable min_key = LuaEnv.ToLuaVariable(SETTINGS_TIME_MINUTE_KEY, LuaStatic.LUA_TYPE_STRING);
			LuaVariable hour = val.table.get(hour_key);
			LuaVariable min = val.table.get(min_key);
			LuaVariable def2 = setting.setting_value.table.get(SETTINGS_DEFAULT_KEY);
			if(hour == null&&def2 != null && def2.type == LuaStatic.LUA_TYPE_TABLE)
			{
				hour = def2.table.get(hour_key);
			}
			if(min == null&&def2 != null && def2.type == LuaStatic.LUA_TYPE_TABLE)
			{
				min = def2.table.get(min_key);
			}
			if(hour != null)
			{
				int hour_i = LuaStatic.ToInt(hour);
				if(hour_i >= 0)
				{
					setting.calendar.set(Calendar.HOUR_OF_DAY, hour_i);
				}
				else
				{
					setting.calendar.set(Calendar.HOUR_OF_DAY, 0);
				}
			}
			else
			{
				setting.calendar.set(Calendar.HOUR_OF_DAY, 0);
			}
			if(min != null)
			{
				int min_i = LuaStatic.ToInt(min);
				if(min_i >= 0)
				{
					setting.calendar.set(Calendar.MINUTE, min_i);
				}
				else
				{
					setting.calendar.set(Calendar.MINUTE, 0);
				}
			}
			else
			{
				setting.calendar.set(Calendar.MINUTE, 0);
			}
			break;
		case GhostSetting.TYPE_TOGGLE:
		case GhostSetting.TYPE_SELECTLIST:
			LuaVariable def3 = setting.setting_value.table.get(SETTINGS_DEFAULT_KEY);
			int default_index=0;
			if(def3 != null && def3.type == LuaStatic.LUA_TYPE_INT)
			{
				// The default index is 1-based on the Lua side, so default 2 picks list entry 1;
				// values outside the list fall back to the first entry.
				default_index = def3.integer-1;
				if(setting.list.size() <= default_index || default_index < 0)
				{
					default_index = 0;
				}
			}
			// A stored value is taken as its string without checking that it appears in the list.
			if(val==null)
			{
				setting.str = setting.list.get(default_index);
			}
			else
			{
				setting.str = val.toString();
			}
			break;
		case GhostSetting.TYPE_CHECKLIST:
			// Each item is looked up in the stored table by its text, then in the default table by
			// its 1-based position; only a Lua boolean true checks it. Example: list [a, b],
			// stored {a=true}, default {false, true} gives checked [true, true].
			LuaVariable def4 = setting.setting_value.table.get(SETTINGS_DEFAULT_KEY);
			if(def4 != null &&def4.type != LuaStatic.LUA_TYPE_TABLE){def4 = null;}
			if(val == null||val.type != LuaStatic.LUA_TYPE_TABLE)
			{
				val = LuaEnv.ToLuaVariable(new HashMap<LuaVariable,LuaVariable>(), LuaStatic.LUA_TYPE_TABLE);
				values_.table.put(setting.key, val);
			}
			for(int i=0;i<setting.list.size();i++)
			{
				LuaVariable key = LuaEnv.ToLuaVariable(setting.list.get(i), LuaStatic.LUA_TYPE_STRING);
				LuaVariable value = val.table.get(key);
				if(value == null&&def4 != null)
				{
					LuaVariable def_key = LuaEnv.ToLuaVariable(i+1, LuaStatic.LUA_TYPE_INT);
					value = def4.table.get(def_key);
				}
				if(value != null&&value.type == LuaStatic.LUA_TYPE_BOOL&&value.bool == true)
				{
					setting.checked[i] = true;
				}
				else
				{
					setting.checked[i] = false;
				}
			}
			break;
		}
		// Writing back at once makes settings_value hold the normalised form even for values that
		// came only from defaults.
		PutGhostSetting(setting);
	}
	//設定の現在値を保存用テーブルに書き込む
	private void PutGhostSetting(GhostSetting setting)
	{
		// Builds a fresh value that replaces whatever was stored under the setting key: date as
		// {month, day} with a 1-based month, time as {hour, minute}, checklist as item text to
		// boolean, and string, toggle and selectlist as a plain string. The target is the
		// settings_value table, the same one held in values_ unless that entry was replaced.
		LuaVariable save_table = GetSaveTarget();
		LuaVariable table = LuaEnv.ToLuaVariable(new HashMap<LuaVariable,LuaVariable>(), LuaStatic.LUA_TYPE_TABLE);
		switch(setting.type)
		{
		case GhostSetting.TYPE_DATE:
			LuaVariable month_key = LuaEnv.ToLuaVariable(SETTINGS_DATE_MONTH_KEY, LuaStatic.LUA_TYPE_STRING);
			LuaVariable day_key = LuaEnv.ToLuaVariable(SETTINGS_DATE_DAY_KEY, LuaStatic.LUA_TYPE_STRING);
			LuaVariable month_value = LuaEnv.ToLuaVariable(setting.calendar.get(Calendar.MONTH)+1, LuaStatic.LUA_TYPE_INT);
			LuaVariable day_value = LuaEnv.ToLuaVariable(setting.calendar.get(Calendar.DATE), LuaStatic.LUA_TYPE_INT);
			table.table.put(month_key, month_value);
			table.table.put(day_key, day_value);
			break;
		case GhostSetting.TYPE_TIME:
			LuaVariable hour_key = LuaEnv.ToLuaVariable(SETTINGS_TIME_HOUR_KEY, LuaStatic.LUA_TYPE_STRING);
			LuaVariable min_key = LuaEnv.ToLuaVariable(SETTINGS_TIME_MINUTE_KEY, LuaStatic.LUA_TYPE_STRING);
			LuaVariable hour = LuaEnv.ToLuaVariable(setting.calendar.get(Calendar.HOUR_OF_DAY), LuaStatic.LUA_TYPE_INT);
			LuaVariable min = LuaEnv.ToLuaVariable(setting.calendar.get(Calendar.MINUTE), LuaStatic.LUA_TYPE_INT);
			table.table.put(hour_key, hour);
			table.table.put(min_key, min);
			break;
		case GhostSetting.TYPE_CHECKLIST:
			for(int i=0;i<setting.list.size();i++)
			{
				LuaVariable key = LuaEnv.ToLuaVariable(setting.list.get(i), LuaStatic.LUA_TYPE_STRING);
				LuaVariable value = LuaEnv.ToLuaVariable(setting.checked[i], LuaStatic.LUA_TYPE_BOOL);
				table.table.put(key, value);
			}
			break;
		case GhostSetting.TYPE_STRING:
		case GhostSetting.TYPE_TOGGLE:
		case GhostSetting.TYPE_SELECTLIST:
			LuaVariable value = LuaEnv.ToLuaVariable(setting.str, LuaStatic.LUA_TYPE_STRING);
			// For these types the prepared table is discarded and the plain string is stored
			// instead.
			table = value;
			break;
		}
		save_table.table.put(setting.key, table);
	}

	/**
	 * Call after changing a setting's fields: writes its value into the table, then persists the
	 * whole save data.
	 */
	public void SaveGhostSetting(GhostSetting setting)
	{
		PutGhostSetting(setting);
		LuaScript.SaveLuaSaveData(ghost_data_, save_id_, context_);
	}
	/**
	 * Persists without rewriting any value, relying on values already placed in the table by
	 * PutGhostSetting.
	 */
	public void SaveAllGhostSetting()
	{
		LuaScript.SaveLuaSaveData(ghost_data_, save_id_, context_);
	}
	//保存先のテーブルを取得、なければ作る
	private LuaVariable GetSaveTarget()
	{
		// Reads settings_value afresh; an entry of the wrong type or without a map is overwritten
		// by a new empty table.
		LuaVariable val = ghost_data_.system_variable_.get(LuaEnv.ToLuaVariable(SETTINGS_VALUE_KEY, LuaStatic.LUA_TYPE_STRING));
		if(val != null&&(val.type != LuaStatic.LUA_TYPE_TABLE || val.table == null))
		{
			val = null;
		}
		if(val == null)
		{
			val = LuaEnv.ToLuaVariable(new HashMap<LuaVariable,LuaVariable>(), LuaStatic.LUA_TYPE_TABLE);
			ghost_data_.system_variable_.put(LuaEnv.ToLuaVariable(SETTINGS_VALUE_KEY, LuaStatic.LUA_TYPE_STRING), val);
		}
		return val;
	}
}
