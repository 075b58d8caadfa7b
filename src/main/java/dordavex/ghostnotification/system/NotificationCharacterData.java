/*
 * Holds one ghost's name, sender and directory, and runs the ghost's Lua script from that
 * directory on request. Both script calls build a fresh LuaScript, create it with the directory's
 * last name segment, load ghost.lua from that directory, call one function and release the
 * LuaScript in finally. Internal ghosts skip all of this.
 */
package dordavex.ghostnotification.system;

import android.content.Context;

import java.io.File;

import dordavex.util.LuaScript;

/**
 * ゴーストのデータを扱うクラス
*/
public class NotificationCharacterData {
    //内部ゴーストの場合はスクリプトを実行しない
    private boolean is_internal_ = false;

    private String name_;
    //送信元
    private String sender_;
    private String id_;

    //ゴーストのあるディレクトリ
    private String dir_;

    private String craftman_;
    private String zip_url_;

    public void SetName(String name) {
        name_ = name;
    }

    public String GetName() {
        return name_;
    }

    public void SetSender(String sender) {
        sender_ = sender;
    }

    public String GetSender() {
        return sender_;
    }

    public void SetDir(String dir) {
        dir_ = dir;
    }

    public File GetDir() {
        return new File(dir_);
    }

    public boolean IsInternal(){
        return is_internal_;
    }

    public void SetInternal(boolean is_internal){
        is_internal_ = is_internal;
    }

    /*
    ゴーストにイベントしゃべってもらう
     */
    public String GetEventTalk(String event, Context activity){
        // An internal ghost has no script, so its event talk is null.
        if(is_internal_) {
            return null;
        }
        else{
            LuaScript ls = new LuaScript();
            try {
                ls.Create(this.GetDir().getName(), activity);
                // The File is joined with its path string, so a dir of "a/b" loads
                // "a/b/ghost.lua".
                ls.DoFileE(new File(this.GetDir() + "/ghost.lua"));

                String args[] = new String[1];
                args[0] = event;

                ls.CallFunctionE("GetNotificationTalk", args);
            }
            catch (LuaScript.LuaException e) {
            }
            finally {
                ls.Release();
            }

            // This is read after Release and also after a swallowed LuaException. What it returns
            // then depends on what LuaScript keeps as its last result.
            return ls.GetLastResult();
        }
    }

    /*
    ゴーストのスクリプトの関数を呼び出す
     */
    public void CallFunction(String funcname, Context activity){
        // For internal ghosts the call does nothing.
        if(is_internal_) {

        }
        else{
            LuaScript ls = new LuaScript();
            try {
                ls.Create(this.GetDir().getName(), activity);
                ls.DoFileE(new File(this.GetDir() + "/ghost.lua"));

                String args[] = new String[0];
                ls.CallFunctionE(funcname, args);
            }
            catch (LuaScript.LuaException e) {
            }
            finally {
                ls.Release();
            }
        }
    }
}
