/*
 * Debug menu screen: on creation it records the external storage directory in the shared SaveData,
 * then shows test actions in a two-line list. Each tap is dispatched by list position to an action
 * such as editing the notification text, showing a notification as one of two characters, running
 * alarm and reservation tests, opening other screens or starting a download. Text edited in
 * TextInputActivity comes back through onActivityResult, is kept in notify_text_ for later
 * notifications and is shown as the first row's subtitle.
 */
package dordavex.ghostnotification;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import dordavex.ghostnotification.system.AlarmSystem;
import dordavex.ghostnotification.system.FileDownloader;
import dordavex.ghostnotification.system.NotificationDescription;
import dordavex.ghostnotification.system.NotificationReserver;
import dordavex.ghostnotification.system.ReservedNotificationKeeper;
import dordavex.ghostnotification.system.SaveData;

public class NotifyItemActivity extends Activity implements ListView.OnItemClickListener,TimePickerDialog.OnTimeSetListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_notify_item);
    	/*同時にデータの書き込みが起きないようにsyncObjectでロックを掛ける
    	 * */
        synchronized(SaveData.getSyncObject())
    	{
    		// Load, set and save all run under one lock; without it another writer's save between
    		// Load and Save here would be overwritten.
    		SaveData save = SaveData.Load(this);
			save.Set(SaveData.KEY_DIRECTORY_EXT_STORAGE, Environment.getExternalStorageDirectory());
    		SaveData.Save(save,this);
    	}
        items_list_ = (ListView)this.findViewById(R.id.items_list);
        // Each row map's Main and Sub values go to the two text lines of simple_list_item_2.
        final String[] from = {"Main","Sub"};
        final int[] to = {android.R.id.text1,android.R.id.text2};
        ArrayList<HashMap<String,String>> items = 
        		new ArrayList<HashMap<String,String>>();
        HashMap<String,String> hm= new HashMap<String,String>();
        hm.put("Main","内容を編集");
        hm.put("Sub","もふもふ");
        items.add(hm);
        // The first row's map is kept so onActivityResult can change its subtitle in place and
        // refresh the adapter.
        message_map_ = hm;
        
        hm = new HashMap<String,String>();
        hm.put("Main", "通知を表示");
        hm.put("Sub", "すすきさん");
        items.add(hm);
        
        hm = new HashMap<String,String>();
        hm.put("Main", "通知を表示");
        hm.put("Sub", "あおいさん");
        items.add(hm);
        
        hm = new HashMap<String,String>();
        hm.put("Main", "アラームテスト");
        hm.put("Sub", "てすてす");
        items.add(hm);
        
        hm = new HashMap<String,String>();
        hm.put("Main", "データセットテスト");
        hm.put("Sub", "てすてす");
        items.add(hm);
        
        hm = new HashMap<String,String>();
        hm.put("Main", "時間入力テスト");
        hm.put("Sub", "てすてす");
        items.add(hm);
        
        hm = new HashMap<String,String>();
        hm.put("Main", "予約通知表示");
        hm.put("Sub", "てすてす");
        items.add(hm);
        
        hm = new HashMap<String,String>();
        hm.put("Main", "メイン画面へ");
        hm.put("Sub", "もふもふ");
        items.add(hm);
        
        hm = new HashMap<String,String>();
        hm.put("Main","Test LuaNativeWrapper");
        hm.put("Sub", "もふもふ");
        items.add(hm);
        
        hm = new HashMap<String,String>();
        hm.put("Main","Test Http");
        hm.put("Sub", "もふもふ");
        items.add(hm);
        
        hm = new HashMap<String,String>();
        hm.put("Main", "Test Text");
        hm.put("Sub", "もふもふ");
        items.add(hm);
        
        adapter_ = 
                new SimpleAdapter(this, items,android.R.layout.simple_list_item_2,
                                  from, to);
        
        items_list_.setAdapter(adapter_);
        items_list_.setOnItemClickListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
    	// Cases follow the order rows were added in onCreate, so rows and cases must be reordered
    	// together; positions without a case do nothing.
    	switch(position)
    	{
        case 0:
        	//内容を編集
        	Intent to_textinput_intent = new Intent(this,TextInputActivity.class);
        	// The current text goes out under the key text, and onActivityResult reads the edited
        	// text back under the same key.
        	to_textinput_intent.putExtra("text", notify_text_);
        	startActivityForResult(to_textinput_intent,REQUEST_CODE_TEXT_INPUT);
        	break;
    	case 1:
    		//すすきさんの通知を表示
    		SendNotification(CharaKind.Susuki);
    		break;
    	case 2:
    		//あおいさんの通知を表示
    		SendNotification(CharaKind.Aoi);
    		break;
    	case 3:
    		AlarmSystem.Test(this);
    		break;
    	case 4:
    		ReservedNotificationKeeper.AddNotifications(
    				NotificationReserver.ProcessNotificationReserve(0, this), this);
    		break;
    	case 5:
    		TimeInputTest();
    		break;
    	case 6:
    		Intent to_notifylist = new Intent(this,ReservedNotificationList.class);
    		startActivity(to_notifylist);
    		break;
    	case 7:
    		Intent to_main =new Intent(this,SettingsActivity.class);
    		startActivity(to_main);
    		break;
    	case 8:
    		Intent i = new Intent(this,GhostListActivity.class);
    		startActivity(i);
    		break;
    	case 9:
    		FileDownloader d = new FileDownloader(this);
    		// THREAD_POOL_EXECUTOR lets the download run in parallel instead of queuing behind
    		// other AsyncTasks on the default serial executor.
    		d.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    		break;
    	default:
    		break;
    	}
    }
    
    private void LuaTestJ()
    {

    }
    private void TimeInputTest()
    {
    	Calendar cal = Calendar.getInstance();
    	// The picker opens at the current hour and minute in 24-hour mode and reports back to
    	// onTimeSet on this activity.
    	TimePickerDialog dialog = new TimePickerDialog(this,this,cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),true);
    	dialog.show();
    }

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
	{
		// The reservation is for today at the picked time with seconds zeroed, so a time already
		// past stays on today's date.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		NotificationDescription desc = new NotificationDescription(this);
		desc.SetSender("てすと");
		desc.SetMessage("あーあーてすてす");
		desc.SetTime(cal);
		ReservedNotificationKeeper.AddNotification(desc,this);
	}
	/**
	 * Both kinds reach the same branch through the default label; only the sender name differs,
	 * picked by the ternary, and the message is the current notify_text_.
	 */
	private void SendNotification(CharaKind chara)
	{
		switch(chara)
		{
		case Susuki:
		default:
			NotificationDescription desc = new NotificationDescription(this);
			desc.SetSender(chara == CharaKind.Aoi ? "あおい" : "すすき");
			desc.SetMessage(notify_text_);
			AlarmSystem.PlayNotification(desc, this);
			break;
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a successful result is read; the row update is skipped if the first row's map was
    	// never kept.
    	if(resultCode==RESULT_OK)
    	{
    		Bundle b = data.getExtras();
    		if(b.containsKey("text"))
    		{
    			notify_text_ = b.getString("text");
    			if(message_map_!=null)
    			{
    				message_map_.put("Sub", notify_text_);
    				adapter_.notifyDataSetChanged();
    			}
    		}
    	}
    }
    
    
    private static final int REQUEST_CODE_TEXT_INPUT = 1;
    
    private ListView items_list_;
    private SimpleAdapter adapter_;
    /**
     * Starts empty, so notifications sent before any edit carry an empty message.
     */
    private String notify_text_ = "";
    private HashMap<String,String> message_map_ = null;
    
    private enum CharaKind
    {
        Susuki,
        Aoi
    }
}
