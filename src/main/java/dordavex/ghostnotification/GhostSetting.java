/*
 * Holds one editable character setting: type decides which value fields (str, calendar, or checked
 * with list) are meaningful, and index is its row in the settings list.
 */
package dordavex.ghostnotification;

import java.util.ArrayList;
import java.util.Calendar;

import dordavex.util.LuaVariable;

public class GhostSetting
{
	public static final int TYPE_INVALID = -1;

	public static final int TYPE_DATE = 1;
	public static final int TYPE_TIME = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_TOGGLE = 4;
	public static final int TYPE_CHECKLIST = 5;
	public static final int TYPE_SELECTLIST = 6;

	public int type;
	public int index;
	public int order;
	public String label;
	public String hint;
	public String str;
	public Calendar calendar;
	/**
	 * One flag per entry of list, at the same positions.
	 */
	public boolean[] checked;
	public ArrayList<String> list;
	public LuaVariable key;
	public LuaVariable setting_value;
} // class GhostSetting
