/*
 * Keeps a list of two-string rows and exposes it through an Android SimpleAdapter bound to the
 * platform's two-line list item, with the "Main" value shown in text1 and "Sub" in text2. The
 * adapter holds the same list object, so each method that changes rows edits that list in place
 * and then calls notifyDataSetChanged so attached views refresh.
 */
package dordavex.ghostnotification.system;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleListAdapter {
	private static final String ADAPTER_MAIN_STRING = "Main";
	private static final String ADAPTER_SUB_STRING = "Sub";
	
	private ArrayList<HashMap<String, String>> adapter_list_;
	private SimpleAdapter adapter_;

	public SimpleListAdapter(Context context){
		// The adapter keeps this exact list; assigning a new list to the field later would detach
		// it from the views.
		adapter_list_ = new ArrayList<HashMap<String,String>>();
		adapter_ = new SimpleAdapter(
				context,
				adapter_list_,
				android.R.layout.simple_list_item_2,
				new String[]{ADAPTER_MAIN_STRING, ADAPTER_SUB_STRING},
				new int[]{
						android.R.id.text1,
						android.R.id.text2
				});
	}
	
	public void AddItem(String main, String sub){
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(ADAPTER_MAIN_STRING, main);
		hm.put(ADAPTER_SUB_STRING, sub);
		
		adapter_list_.add(hm);
		adapter_.notifyDataSetChanged();
	}
	
	public void Clear(){
		adapter_list_.clear();
		adapter_.notifyDataSetChanged();
	}
	
	public SimpleAdapter GetAdapter(){
		return adapter_;
	}
	
	/**
	 * pos must be within 0..size-1; otherwise ArrayList.get throws IndexOutOfBoundsException.
	 */
	public String GetMainString(int pos){
		HashMap<String, String> dat = adapter_list_.get(pos);
		return (dat == null ? null : dat.get(ADAPTER_MAIN_STRING));
	}
	
	public String GetSubString(int pos){
		HashMap<String, String> dat = adapter_list_.get(pos);
		return (dat == null ? null : dat.get(ADAPTER_SUB_STRING));
	}
	
	/**
	 * Edits the row map in place, so the adapter sees the change without the row being re-added.
	 */
	public void SetMainString(int pos, String main){
		HashMap<String, String> dat = adapter_list_.get(pos);
		if (dat != null){
			dat.put(ADAPTER_MAIN_STRING, main);
			adapter_.notifyDataSetChanged();
		}
	}
	
	public void SetSubString(int pos, String sub){
		HashMap<String, String> dat = adapter_list_.get(pos);
		if (dat != null){
			dat.put(ADAPTER_SUB_STRING, sub);
			adapter_.notifyDataSetChanged();
		}
	}
	
}
