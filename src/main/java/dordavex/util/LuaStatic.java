/*
 * Defines the type codes stored in LuaVariable.type and converts a LuaVariable to an int.
 */
package dordavex.util;

public class LuaStatic {
	public static final int LUA_TYPE_NULL = 0;
	public static final int LUA_TYPE_STRING = 1;
	public static final int LUA_TYPE_TABLE = 2;
	public static final int LUA_TYPE_INT = 3;
	public static final int LUA_TYPE_NUM = 4;
	public static final int LUA_TYPE_BOOL = 5;
	
	/**
	 * Booleans give 1 or 0, numbers truncate toward zero (3.9 gives 3, -3.9 gives -3), and strings
	 * parse as decimal integers ("42" gives 42, "4.2" gives 0); null input, tables and nulls give
	 * 0.
	 */
	public static int ToInt(LuaVariable val){
		int ret_val = 0;
		if (val != null){
			switch(val.type){
				case LUA_TYPE_BOOL: {ret_val = (val.bool ? 1 : 0);}break;
				case LUA_TYPE_INT: {ret_val = val.integer;}break;
				case LUA_TYPE_NUM: {ret_val = (int)((float)val.number);}break;
				case LUA_TYPE_STRING: {
					try{
						ret_val = Integer.parseInt(val.str);
					}catch(Exception ex){
						ret_val = 0;
					}
				}break;
			}
		}
		return ret_val;
	}
}
