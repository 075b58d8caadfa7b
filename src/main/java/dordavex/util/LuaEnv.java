/*
 * Moves data between Java-side save maps and a native Lua state identified by handle_. Values to
 * be stored arrive through the PushVariable* calls onto table_stack, a Java list used as a stack.
 * PushTableSet then folds key/value pairs either into the table beneath them or into the current
 * save map. GetVariable works the other way: it pops a key and pushes the saved value onto the
 * native stack through LuaNativeWrapper, expanding tables recursively. SetHandle and SetSave must
 * be called before any push or lookup, and SetSaveTarget chooses which LuaSaveData map both
 * directions use.
 */
package dordavex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LuaEnv {
	private LuaSaveData save_;
	private ArrayList<LuaVariable> table_stack = new ArrayList<LuaVariable>(); 
	private long handle_ = 0;
	/**
	 * 0 selects save_variable_; any other value selects system_variable_.
	 */
	private int save_target_ = 0;

	public void SetHandle(long handle){
		handle_ = handle;
	}
	
	public void SetSave(LuaSaveData save){
		save_ = save;
	}
	
	private HashMap<LuaVariable, LuaVariable> GetSaveTarget(){
		return (save_target_ == 0 ? save_.save_variable_ : save_.system_variable_);
	}
	private void PushLuaVariable(LuaVariable key_v){
		if (GetSaveTarget().containsKey(key_v)){
			LuaVariable val = GetSaveTarget().get(key_v);
			PushLuaValue(val);
		}
		else{
			LuaNativeWrapper.PushNil(handle_);
		}
	}
	
	private void PushLuaValue(LuaVariable val){
		if (val == null){
			LuaNativeWrapper.PushNil(handle_);
		}
		else if (val.type == LuaStatic.LUA_TYPE_TABLE){
			PushTableExpand(val);
		}
		else{
			switch(val.type){
				case LuaStatic.LUA_TYPE_NULL: {LuaNativeWrapper.PushNil(handle_);} break;
				case LuaStatic.LUA_TYPE_BOOL: {LuaNativeWrapper.PushVariableBoolean(handle_, val.bool);} break;
				case LuaStatic.LUA_TYPE_NUM: {LuaNativeWrapper.PushVariableNumber(handle_, val.number);} break;
				case LuaStatic.LUA_TYPE_INT: {LuaNativeWrapper.PushVariableInteger(handle_, val.integer);} break;
				case LuaStatic.LUA_TYPE_STRING: {LuaNativeWrapper.PushVariableString(handle_, val.str);} break;
			}
		}
	}
	/**
	 * Builds a fresh native table, then for each entry pushes the key and value and calls native
	 * PushTableSet; nested tables recurse through PushLuaValue, so the whole tree is copied.
	 */
	private void PushTableExpand(LuaVariable val){
		LuaNativeWrapper.PushNewTable(handle_);
		for(Map.Entry<LuaVariable, LuaVariable> e : val.table.entrySet()){
			PushLuaValue(e.getKey());
			PushLuaValue(e.getValue());
			LuaNativeWrapper.PushTableSet(handle_);
		}
	}

	/**
	 * The key must be the top entry of table_stack, and an empty stack makes get(-1) throw. An
	 * absent key gives null from the map, which pushes nil.
	 */
	public void GetVariable(){
		LuaVariable v = table_stack.get(table_stack.size() - 1);
		LuaVariable val = GetSaveTarget().get(v);
		table_stack.remove(table_stack.size() - 1);
		
		PushLuaValue(val);
	}
	
	public void PushVariableInteger(int value){
		table_stack.add(ToLuaVariable(value, LuaStatic.LUA_TYPE_INT));
	}
	
	public void PushVariableNumber(float value){
		table_stack.add(ToLuaVariable(value, LuaStatic.LUA_TYPE_NUM));
	}
	
	public void PushVariableBoolean(boolean value){
		table_stack.add(ToLuaVariable(value, LuaStatic.LUA_TYPE_BOOL));
	}
	
	public void PushVariableString(String value){
		table_stack.add(ToLuaVariable(value, LuaStatic.LUA_TYPE_STRING));
	}
	
	public void PushVariableNull(){
		table_stack.add(new LuaVariable());
	}
		
	/**
	 * Later PushTableSet calls fill this map in place through the entry left beneath each
	 * key/value pair.
	 */
	public void PushNewTable(){
		table_stack.add(ToLuaVariable(new HashMap<LuaVariable, LuaVariable>(), LuaStatic.LUA_TYPE_TABLE));
	}
	
	public void SetSaveTarget(int target){
		save_target_ = target;
	}
	
	
	/**
	 * With three or more entries, the top two are a key and value for the entry three from the
	 * top, which must be a table. Example: [k, T, k2, v2] stores T[k2]=v2 and leaves [k, T]; a
	 * second call, now with two entries, stores save[k]=T and empties the stack. A null-type value
	 * removes the key instead of storing it, and fewer than two entries throws.
	 */
	public void PushTableSet(){
		int s = table_stack.size();
		if (table_stack.size() >= 3){
			if (table_stack.get(s - 1).type == LuaStatic.LUA_TYPE_NULL){//NullならInsert対象から除去
				table_stack.get(s - 3).table.remove(table_stack.get(s - 2));
			}
			else{
				table_stack.get(s - 3).table.put(table_stack.get(s - 2), table_stack.get(s - 1));
			}
			table_stack.remove(table_stack.size() - 1);
			table_stack.remove(table_stack.size() - 1);
		}
		else if (table_stack.size() >= 2){
			if (table_stack.get(s - 1).type == LuaStatic.LUA_TYPE_NULL){ //NullならNullをセットすると何もない状態になるのでRemoveと置き換え
				GetSaveTarget().remove(table_stack.get(s - 2));
			}
			else{
				GetSaveTarget().put(table_stack.get(s - 2), table_stack.get(s - 1));
			}
			table_stack.remove(table_stack.size() - 1);
			table_stack.remove(table_stack.size() - 1);
		}
		else{
			throw new RuntimeException("テーブル不足");
		}
	}
	
	/**
	 * Pops the top entry without storing it anywhere; an empty stack throws
	 * IndexOutOfBoundsException.
	 */
	public void SetSaveDataEndTable(){
		table_stack.remove(table_stack.size() - 1);
	}
	
	/**
	 * obj must box to the class matching type (Integer, Float, String, Boolean or HashMap), or the
	 * cast throws ClassCastException; any other type code, such as LUA_TYPE_NULL, leaves every
	 * value field null.
	 */
	public static LuaVariable ToLuaVariable(Object obj, int type){
		LuaVariable ret = new LuaVariable();
		ret.type = type;
		
		switch (type){
			case LuaStatic.LUA_TYPE_INT: ret.integer = (Integer)obj; break;
			case LuaStatic.LUA_TYPE_NUM: ret.number = (Float)obj; break;
			case LuaStatic.LUA_TYPE_STRING: ret.str = (String)obj; break;
			case LuaStatic.LUA_TYPE_BOOL: ret.bool = (Boolean)obj; break;
			case LuaStatic.LUA_TYPE_TABLE: ret.table = (HashMap<LuaVariable, LuaVariable>)obj; break;
		}
		
		return ret;
	}
	
	public void AddErrorLog(String message){
		LuaScript.AddErrorLogMessage(message);
	}
}
