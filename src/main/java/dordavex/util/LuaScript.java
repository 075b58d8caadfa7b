/*
 * Runs Lua code in one native state per instance and keeps that script's variables in a
 * LuaSaveData stored in SharedPreferences under save_id. Create must come first: it loads or
 * creates the save data, opens the native state and hands both to the LuaEnv that every DoString
 * and CallFunction passes to native code. Each run records its result and error strings, and
 * errors also go to a static log shared by all instances and trimmed to the newest 100. Release
 * saves the data and frees the native state, so it belongs last.
 */
package dordavex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LuaScript {
	public static final String SAVE_PREFERENCE_KEY = "LUA_SCRIPT_SAVEDATA";
	/**
	 * Upper bound on the size of error_list_; the oldest entries are dropped first.
	 */
	private static final int LOG_COUNT = 100;
	private static ArrayList<String> error_list_ = new ArrayList<String>();
	public static String[] GetErrorLogs(){
		return error_list_.toArray(new String[0]);
	}
	
	private long handle_ = 0; 
	private LuaSaveData save_;
	private String save_id_;
	private Context context_;
	private String last_error_ = null;
	private String last_result_ = null;
	private LuaEnv env_ = new LuaEnv();
	
	public void Create(String save_id, Context context){
		context_ = context;
		save_id_ = save_id;
		
		// Null here covers both a missing entry and any read failure that LoadLuaSaveData catches.
		save_ = LoadLuaSaveData(save_id, context);
		if (save_ == null){
			save_ = new LuaSaveData();
		}
		
		// CreateState returns an int, which is widened into the long handle.
		handle_ = LuaNativeWrapper.CreateState();
		env_.SetHandle(handle_);
		env_.SetSave(save_);
	}
	
	/**
	 * Replaces save_ and hands it to env_, so scripts run after this change the reloaded data.
	 */
	public void ReloadSaveData(){
		save_ = LoadLuaSaveData(save_id_, context_);
		
		if (save_ == null){
			save_ = new LuaSaveData();
		}
		env_.SetSave(save_);
	}
	
	public void Save(){
		SaveLuaSaveData(save_, save_id_, context_);
	}
	
	public LuaSaveData GetSaveData(){
		return save_;
	}
	
	/**
	 * Saving comes before releasing, so data changed by the last scripts is persisted.
	 */
	public void Release(){
		SaveLuaSaveData(save_, save_id_, context_);
		LuaNativeWrapper.ReleaseState(handle_);
	}
	
    public static LuaSaveData LoadLuaSaveData(String save_id, Context context) {
    	try{
	        SharedPreferences preference = context.getSharedPreferences(
	        		SAVE_PREFERENCE_KEY,
	                Context.MODE_PRIVATE);
	 
	        // Any exception while reading or decoding, including a stored object that is not a
	        // LuaSaveData, is logged and turns into a null return.
	        String s = preference.getString(save_id, null);
	        return (LuaSaveData)ObjectEncoder.StringToObject(s);
    	}catch(Exception ex){
    		ConsoleWrap.Output(ex.toString());
    		return null;
    	}
    }
    
    /**
     * Writes synchronously with commit; any exception is ignored, and nothing reports the failure
     * to the caller.
     */
    public static void SaveLuaSaveData(LuaSaveData dat, String save_id, Context context) {
    	try{
	        SharedPreferences preference = context.getSharedPreferences(
	        		SAVE_PREFERENCE_KEY,
	                Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preference.edit();
	        String s = ObjectEncoder.ObjectToString(dat);
	        editor.putString(save_id, s);
	        editor.commit();
    	}catch(Exception ex){
    		
    	}
    }
    
    /**
     * Example: adding a 101st message removes index 0, the oldest, so 100 remain.
     */
    public static void AddErrorLogMessage(String message){
    	error_list_.add(message);
    	while(error_list_.size() > LOG_COUNT){
    		error_list_.remove(0);
    	}
    }
    
    /**
     * Returns true only when the native error slot is null; an empty error string is not logged
     * but still makes the result false.
     */
    public boolean DoString(String script){
    	String[] ret = LuaNativeWrapper.DoString(handle_, env_, script);
    	last_error_ = ret[LuaNativeWrapper.INDEX_ERROR];
    	last_result_ = ret[LuaNativeWrapper.INDEX_RESULT];
    	if (last_error_ != null && !"".equals(last_error_)){
    		error_list_.add(last_error_);
    		while(error_list_.size() > LOG_COUNT){
    			error_list_.remove(0);
    		}
    	}
    	return last_error_ == null;
    }
    
    public boolean DoFile(File file){
    	try (InputStream stream = new FileInputStream(file)) {
			// Reads the file as Shift_JIS and joins lines with \r\n, adding one after the last
			// line too, whatever the platform.
			InputStreamReader reader = new InputStreamReader(stream, "SJIS");
			BufferedReader buffered = new BufferedReader(reader);
			String data = "";
			do {
				String line = buffered.readLine();
				if (line == null)break;
				
				data += line + "\r\n"; //たとえ Win でも \r\n
				
			} while (true);

			buffered.close();
			return DoString(data);
			
		} catch (IOException e) {
			// This error is not added to the shared log, and last_result_ keeps its previous
			// value.
			last_error_ = "IOException";
			return false;
		}
    }
    
    /**
     * Throws LuaException on any failure; GetLastError then holds the message.
     */
    public void DoFileE(File file) throws LuaException{
    	if (!DoFile(file)) throw new LuaException();
    }
    
    public void DoStringE(String script) throws LuaException{
    	if (!DoString(script)) throw new LuaException();
    }
    
    /**
     * Follows the same result and logging rules as DoString; args reach native code as a String
     * array, which is empty when no arguments are given.
     */
    public boolean CallFunction(String funcname, String... args){
    	String[] ret = LuaNativeWrapper.CallFunction(handle_, env_, funcname, args);
    	last_error_ = ret[LuaNativeWrapper.INDEX_ERROR];
    	last_result_ = ret[LuaNativeWrapper.INDEX_RESULT];
    	if (last_error_ != null && !"".equals(last_error_)){
    		error_list_.add(last_error_);
    		while(error_list_.size() > LOG_COUNT){
    			error_list_.remove(0);
    		}
    	}
    	return last_error_ == null;
    }
    
    public void CallFunctionE(String funcname, String[] args) throws LuaException{
    	if (!CallFunction(funcname, args)) throw new LuaException();
    }
    
    public String GetLastError(){
    	return last_error_;
    }
    
    public String GetLastResult(){
    	return last_result_;
    }
    
    /**
     * An inner non-static class, so each instance is tied to the LuaScript that threw it; it
     * carries no message.
     */
    public class LuaException extends Exception{};
}
