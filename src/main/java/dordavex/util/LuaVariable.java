/*
 * Holds one Lua value, with type selecting which single field is meaningful, and defines value
 * equality so variables can serve as HashMap keys in save data and tables.
 */
package dordavex.util;

import java.io.Serializable;
import java.util.HashMap;

public class LuaVariable implements Serializable {
	public int type = LuaStatic.LUA_TYPE_NULL;
	public HashMap<LuaVariable, LuaVariable> table;
	public String str;
	public Integer integer;
	public Float number;
	public Boolean bool;
	
	/**
	 * Compares only the field chosen by this object's type; a variable of another type has that
	 * field null, so integer 1 and number 1.0 differ. Tables and nulls are never equal, not even
	 * to themselves, so they cannot be found again as map keys.
	 */
	@Override
	public boolean equals(Object o) {
		boolean res;
		LuaVariable ov = (LuaVariable)o;
		switch(type){
			case LuaStatic.LUA_TYPE_INT: res = integer.equals(ov.integer); break;
			case LuaStatic.LUA_TYPE_NUM: res = number.equals(ov.number); break;
			case LuaStatic.LUA_TYPE_STRING: res = str.equals(ov.str); break;
			case LuaStatic.LUA_TYPE_BOOL: res = bool.equals(ov.bool); break;
			default: res = false; break;
		}
		return res;
	}
	@Override
	public int hashCode() {
		int hash;
		switch(type){
			case LuaStatic.LUA_TYPE_INT: hash = integer.hashCode(); break;
			case LuaStatic.LUA_TYPE_NUM: hash = number.hashCode(); break;
			case LuaStatic.LUA_TYPE_STRING: hash = str.hashCode(); break;
			case LuaStatic.LUA_TYPE_BOOL: hash = bool.hashCode(); break;
			default: hash = 0; break;
		}
		return hash;
	}
	@Override
	public String toString() {
		String res;
		switch(type){
			case LuaStatic.LUA_TYPE_INT: res = integer.toString(); break;
			case LuaStatic.LUA_TYPE_NUM: res = number.toString(); break;
			case LuaStatic.LUA_TYPE_STRING: res = str.toString(); break;
			case LuaStatic.LUA_TYPE_BOOL: res = bool.toString(); break;
			default: res = ""; break;
		}
		return res;
	}
}
