/*
 * Holds one notification's message, sender, sender id, tag, time and large icon, and carries it
 * between components inside an Intent. Every construction takes a sequential instance id from a
 * counter kept in private SharedPreferences. PutIntentExtra and CreateFromIntentExtra must run on
 * the same platform level. From API 24 (N) the object travels as a string made by ObjectEncoder,
 * and below that as a Serializable extra. Clone copies the fields into a new object, so the copy
 * gets a new instance id.
 */
package dordavex.ghostnotification.system;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;

import dordavex.util.ObjectEncoder;

/**
 * @class NotificationDescription
 * @brief 通知
 * 
 * 通知のデータを格納する。
*/
public class NotificationDescription implements Serializable {
    private static final String INTENT_EXTRA_KEY="GHOST_NOTIFICATION_NOTIFICATION_DESCRIPTION";

    private static final String KEY_INSTANCE_ID = "GHOST_NOTIFICATION_DESC";
    private static final String KEY_ID = "INSTANCE_ID";
    /**
     * This is set once, by the constructor, from the stored counter. On fresh preferences the
     * first object gets 0 and the next gets 1.
     */
    private long instance_id_;
    private String sender_id_;

    private String message_;
    private String tag_;
    private String sender_;
    private long rtc_time_;

    private File large_icon_;

    private int large_icon_internal_;

    /**
     * This is true only after SetInternalLargeIcon. Then large_icon_internal_ holds a resource id
     * in place of the icon file.
     */
    private boolean is_internal_ = false;

    public NotificationDescription(Context applicationcontext){
        // The lock is on the class, so constructions on different threads take turns. Each reads
        // the counter and stores it plus one.
        synchronized(NotificationDescription.class) { //インスタンスIDを連番にして通知の区別をする
            SharedPreferences p = applicationcontext.getSharedPreferences(KEY_INSTANCE_ID, Context.MODE_PRIVATE);
            instance_id_ = p.getLong(KEY_ID, 0);
            SharedPreferences.Editor e = p.edit();
            e.putLong(KEY_ID, instance_id_ + 1);
            // commit writes synchronously, so the next construction that enters the lock reads the
            // incremented value.
            e.commit();
        }
    }

    /**
     * Delegates to the first constructor, so even a fully specified description uses up one
     * counter value.
     */
    public NotificationDescription(String message, String sender, long rtc_time, String sender_id, String tag, Context context){
        this(context);

        sender_ = sender;
        message_ = message;
        rtc_time_ = rtc_time;
        sender_id_ = sender_id;
        tag_ = tag;
    }

    static public NotificationDescription CreateFromIntentExtra(Intent intent){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only the string form that PutIntentExtra writes on this platform level is read here.
            return (NotificationDescription) ObjectEncoder.StringToObject(intent.getStringExtra(INTENT_EXTRA_KEY));
        }
        return (NotificationDescription)intent.getSerializableExtra(INTENT_EXTRA_KEY);
    }

    public void PutIntentExtra(Intent i) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String s = ObjectEncoder.ObjectToString(this);
            i.putExtra(INTENT_EXTRA_KEY, s);
        }else{
            i.putExtra(INTENT_EXTRA_KEY, this);
        }
    }

    public void SetSender(String sender){
        sender_ = sender;
    }

    public String GetSender(){
        return sender_;
    }

    public void SetMessage(String message){
        message_ = message;
    }

    public String GetMessage(){
        return message_;
    }

    public void SetTime(long ms){
        rtc_time_ = ms;
    }
    public void SetTime(Calendar c){
        rtc_time_ = c.getTimeInMillis();
    }

    public long GetTime(){
        return rtc_time_;
    }

    public String GetSenderID(){
        return sender_id_;
    }

    public void SetSenderId(String sender_id){
        sender_id_ = sender_id;
    }

    public String GetTag(){
        return tag_;
    }

    public void SetTag(String tag){
        tag_ = tag;
    }

    public long GetInstanceId(){
        return instance_id_;
    }

    public File GetLargeIcon(){
        return large_icon_;
    }

    public void SetLargeIcon(File icon){
        large_icon_ = icon;
    }

    public boolean IsInternal(){
        return is_internal_;
    }

    /**
     * Sets the internal flag along with the resource id; there is no way here to clear it again.
     */
    public void SetInternalLargeIcon(int resource_id){
        is_internal_ = true;
        large_icon_internal_ = resource_id;
    }

    public int GetInternalLargeIcon(){
        return large_icon_internal_;
    }

    @Override
    public boolean equals(Object o){
        // A null argument, a wrong type or a null message or sender id throws inside the try and
        // gives false. Only message, sender id and time are compared, so two descriptions with
        // different instance ids or tags can be equal.
        try{
            NotificationDescription d = (NotificationDescription)o;
            return (
                    message_.equals(d.message_) &&
                    sender_id_.equals(d.sender_id_) &&
                    rtc_time_ == d.rtc_time_
            );
        }
        catch(Exception e){
            return false;
        }
    }

    public NotificationDescription Clone(Context context){
        NotificationDescription dup = new NotificationDescription(
                message_, sender_, rtc_time_, sender_id_, tag_, context
        );
        dup.SetLargeIcon(large_icon_);
        // The flag and resource id are copied directly. SetInternalLargeIcon would force the flag
        // to true even when it is false here.
        dup.is_internal_ = is_internal_;
        dup.large_icon_internal_ = large_icon_internal_;
        return dup;
    }
}
