/*
 * Declares the JNI entry points into the native "lua" library, which the static block loads when
 * the class is first used. If loading fails, the error is printed and the class still loads, and
 * each native method then throws UnsatisfiedLinkError when called.
 */
package dordavex.util;

public class LuaNativeWrapper {
	static{
		try{
			System.loadLibrary("lua");
		}catch(Exception | UnsatisfiedLinkError ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Positions within the String array that DoString and CallFunction return, as LuaScript reads
	 * them.
	 */
	public static final int INDEX_RESULT = 0;
	public static final int INDEX_ERROR = 1;

	public static String TestFunc(String str){
		return str + "aa";
	}
	
	public static native int CreateState();
	public static native void ReleaseState(long handle);
	public static native String[] DoString(long handle, Object object, String str);
	public static native String[] CallFunction(long handle, Object object, String funcname, String[] args);
	public static native void PushVariableString(long hanle, String value);
	public static native void PushVariableInteger(long hanle, int value);
	public static native void PushVariableNumber(long hanle, float value);
	public static native void PushVariableBoolean(long hanle, boolean value);
	public static native void PushNil(long hanle);
	public static native void PushNewTable(long hanle);
	public static native void PushTableSet(long hanle);
}
