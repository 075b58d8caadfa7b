/*
 * Holds the maps that LuaEnv selects by save target: save_variable_ for 0, system_variable_
 * otherwise.
 */
package dordavex.util;

import java.io.Serializable;
import java.util.HashMap;

public class LuaSaveData implements Serializable{
	public HashMap<LuaVariable, LuaVariable> system_variable_ = new HashMap<LuaVariable, LuaVariable>();
	public HashMap<LuaVariable, LuaVariable> save_variable_ = new HashMap<LuaVariable, LuaVariable>(); 
}
