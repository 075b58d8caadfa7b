/*
 * Shows and edits the settings of one character, received through the intent as a LuaSaveData plus
 * its directory name. GhostSettingsManager turns that data into GhostSetting entries, each shown
 * as a row of label and value text. A tap stores the entry in edit_setting_ and opens an editor
 * matching its type. Each editor callback writes the new value into that entry and calls
 * UpdateEditSetting, which refreshes the row, saves, runs the active character's script and
 * reschedules notifications. The callbacks rely on a tap having set edit_setting_ first.
 */
package dordavex.ghostnotification;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

import dordavex.ghostnotification.system.CharacterManager;
import dordavex.ghostnotification.system.NotificationCharacterData;
import dordavex.ghostnotification.system.NotificationReserver;
import dordavex.ghostnotification.system.SimpleListAdapter;
import dordavex.ghostnotification.system.ToStringUtil;
import dordavex.util.DialogUtil;
import dordavex.util.LuaSaveData;

public class GhostSettingsActivity extends ActionBarActivity
	implements AdapterView.OnItemClickListener,
			DialogUtil.OnInputTextListener,
			DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogUtil.OnCheckListListener,
			DialogUtil.OnSelectButtonListener, AdapterView.OnItemLongClickListener {

	public static final String INTENT_EXTRA_KEY = "settings";
	public static final String INTENT_EXTRA_ID_KEY = "ghost_id";

    private ListView list_view_;
	private SimpleListAdapter adapter_;

	private GhostSetting edit_setting_;
	private GhostSettingsManager settings_manager_ = new GhostSettingsManager();
	/**
	 * True while the list shows only the placeholder row, so taps and long presses must not index
	 * the settings list.
	 */
	private boolean is_empty = true;
	/**
	 * Directory name from the intent; it must be set before SetGhostData, which passes it to the
	 * manager.
	 */
	private String save_id_;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghost_settings);

        list_view_ = (ListView)findViewById(R.id.list_view);

		adapter_ = new SimpleListAdapter(this);
		list_view_.setAdapter(adapter_.GetAdapter());

		Intent intent = getIntent();

		// The do-while(false) lets a missing intent break out, leaving the list without rows and
		// without click listeners.
		do {
			if(intent == null) break;
			save_id_ = intent.getStringExtra(INTENT_EXTRA_ID_KEY);
			LuaSaveData lsd = (LuaSaveData)
					intent.getSerializableExtra(INTENT_EXTRA_KEY);
			SetGhostData(lsd);
			list_view_.setOnItemClickListener(this);
			list_view_.setOnItemLongClickListener(this);
		} while(false);
    }

	public void SetGhostData(LuaSaveData lsd) {
		settings_manager_.SetGhostData(lsd, save_id_, this);

		ArrayList<GhostSetting> settings = settings_manager_.GetSettings();
		// Rows are added in settings order, so a row position is also an index into GetSettings(),
		// which the click handlers rely on.
		if(0 < settings.size())
		{
			is_empty = false;
			for (GhostSetting setting: settings)
			{
				adapter_.AddItem(GetMainLabel(setting), GetSubLabel(setting));
			}
		}
		else
		{
			is_empty = true;
			SetEmptyInfo();
		}
	}

	private static String GetSubLabel(GhostSetting setting) {
		String ret;
		switch (setting.type) {
			// Joins the labels of checked entries with commas: list [A, B, C] with checked [true,
			// false, true] gives "A, C"; nothing checked gives an empty string.
			case GhostSetting.TYPE_CHECKLIST: {
				boolean is_first = true;
				ret = "";
				for(int index = 0; index < setting.list.size(); index++)
				{
					if(setting.checked[index])
					{
						if(!is_first) ret += ", ";
						is_first = false;
						ret += setting.list.get(index);
					}
				}
				break;
			}
			case GhostSetting.TYPE_DATE: {
				ret = ToStringUtil.CalendarToDateString(setting.calendar);
				break;
			}
			// These three types keep their current value as a string in str.
			case GhostSetting.TYPE_SELECTLIST:
			case GhostSetting.TYPE_TOGGLE:
			case GhostSetting.TYPE_STRING: {
				ret = setting.str;
				break;
			}
			case GhostSetting.TYPE_TIME: {
				ret = ToStringUtil.CalendarToHourMintueString(setting.calendar);
				break;
			}
			default:
				ret = "";
				break;
		}
		return ret;
	}

	private static String GetMainLabel(GhostSetting setting)
	{
		return setting.label;
	}

	private void SetEmptyInfo() {
		adapter_.AddItem("\u3053\u306e\u30ad\u30e3\u30e9\u30af\u30bf\u30fc\u306b\u306f\u8a2d\u5b9a\u304c\u3042\u308a\u307e\u305b\u3093\u3002", "");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// When empty, the only row is the placeholder, which has no setting behind it.
		if(is_empty) return;

		edit_setting_ = settings_manager_.GetSettings().get(position);

		switch(edit_setting_.type)
		{
			// The picker's month is zero-based like Calendar.MONTH, so values pass through
			// unchanged in both directions.
			case GhostSetting.TYPE_DATE: {
				DatePickerDialog dialog
						= new DatePickerDialog(
						this,
						this,
						edit_setting_.calendar.get(Calendar.YEAR),
						edit_setting_.calendar.get(Calendar.MONTH),
						edit_setting_.calendar.get(Calendar.DAY_OF_MONTH));
				// hide the year field so only month and day can be picked
				int year_picker_id = Resources.getSystem().getIdentifier("year", "id", "android");
				dialog.getDatePicker().findViewById(year_picker_id).setVisibility(View.GONE);
				dialog.show();
				break;
			}
			case GhostSetting.TYPE_TIME: {
				// The final true selects a 24-hour clock.
				TimePickerDialog dialog
						= new TimePickerDialog(
								this,
								this,
								edit_setting_.calendar.get(Calendar.HOUR_OF_DAY),
								edit_setting_.calendar.get(Calendar.MINUTE),
								true);
				dialog.show();
				break;
			}
			case GhostSetting.TYPE_STRING: {
				DialogUtil.ShowTextinputDialog(edit_setting_.label, edit_setting_.str,this, this);
				break;
			}
			case GhostSetting.TYPE_CHECKLIST: {
				DialogUtil.ShowCheckList(
						edit_setting_.label,
						edit_setting_.list.toArray(new String[0]),
						edit_setting_.checked,
						this,
						this);
				break;
			}
			case GhostSetting.TYPE_SELECTLIST: {
				DialogUtil.ShowSelectButtons(
						edit_setting_.label,
						edit_setting_.list.toArray(new String[0]),
						this,
						this);
				break;
			}
			case GhostSetting.TYPE_TOGGLE: {
				// Toggle cycles through list without a dialog: it finds the position of the
				// current str (the last match if repeated), advances one and wraps. With list
				// [off, on] and str "on", index goes 1 → 2 → 0, giving "off"; a str not in the
				// list gives -1 → 0, the first entry.
				int index = -1;
				for(int loop = 0; loop < edit_setting_.list.size(); loop++)
				{
					String value = edit_setting_.list.get(loop);
					if(value.equals(edit_setting_.str))
					{
						index = loop;
					}
				}

				index++;
				index = index % edit_setting_.list.size();
				edit_setting_.str = edit_setting_.list.get(index);
				UpdateEditSetting();
				break;
			}
			default:
				break;
		} // switch(type)
	} // void onItemClick( AdapterView<?>, View, int, long )


	private void UpdateEditSetting()
	{
		// The row is located by the setting's own index field, not by the tapped position.
		adapter_.SetMainString(edit_setting_.index, GetMainLabel(edit_setting_));
		adapter_.SetSubString(edit_setting_.index, GetSubLabel(edit_setting_));
		// The manager saves first; the script function UpdateSettings is then called only for an
		// active, non-internal character, and notifications are rescheduled in every case.
		settings_manager_.SaveGhostSetting(edit_setting_);

		NotificationCharacterData data = CharacterManager.FindActiveCHaracter(this);
		if(data != null && !data.IsInternal())
		{
			data.CallFunction("UpdateSettings", this);
		}
		NotificationReserver.UpdateNotifications(this);
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Only the date fields change; the time-of-day fields of the same calendar keep their
        // values.
        edit_setting_.calendar.set(Calendar.YEAR, year);
        edit_setting_.calendar.set(Calendar.MONTH, month);
        edit_setting_.calendar.set(Calendar.DAY_OF_MONTH, day);
		UpdateEditSetting();
	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hour, int min) {
        // Only hour and minute change; the date part of the calendar is left as it was.
        edit_setting_.calendar.set(Calendar.HOUR_OF_DAY, hour);
        edit_setting_.calendar.set(Calendar.MINUTE, min);
		UpdateEditSetting();
	}

	@Override
	public void OnInputText(String text) {
		edit_setting_.str = text;
		UpdateEditSetting();
	}

	@Override
	public void OnCheckList(Integer[] checked_indices) {
		// Clears every flag and then sets those reported, so the result matches the dialog's
		// selection exactly; the indices are positions in list.
		for(int loop = 0; loop < edit_setting_.checked.length; loop++)
		{
			edit_setting_.checked[loop] = false;
		}
		for(Integer index : checked_indices)
		{
			edit_setting_.checked[index] = true;
		}
		UpdateEditSetting();
	}

	@Override
	public void OnSelectButton(int index) {
		// The index is the pressed button's position, matching the list order passed to
		// ShowSelectButtons.
		edit_setting_.str = edit_setting_.list.get(index);
		UpdateEditSetting();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns true even on the placeholder row, so the long press is always consumed.
		if(!is_empty)
		{
			ArrayList<GhostSetting> settings = settings_manager_.GetSettings();
			String description = settings.get(position).hint;
			// A null hint falls back to a fixed message string.
			if(description == null)
				description = "\u9805\u76ee\u306e\u8aac\u660e\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002";
			DialogUtil.ShowMessageDialog(settings.get(position).label, description, this);
		}
		return true;
	}

} // class GhostSettingsActivity
