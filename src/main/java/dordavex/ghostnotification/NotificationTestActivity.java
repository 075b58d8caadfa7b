/*
 * Test screen listing three notification kinds; tapping a row fetches the matching notification
 * from NotificationReserver and plays it at once through AlarmSystem.
 */
package dordavex.ghostnotification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import dordavex.ghostnotification.system.AlarmSystem;
import dordavex.ghostnotification.system.NotificationDescription;
import dordavex.ghostnotification.system.NotificationReserver;
import dordavex.ghostnotification.system.NotificationType;
import dordavex.ghostnotification.system.SimpleListAdapter;

public class NotificationTestActivity extends Activity
	implements ListView.OnItemClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_notification_test);
        // Rows are added through the helper before its adapter is attached, and their order fixes
        // the positions handled in onItemClick.
        adapter_ = new SimpleListAdapter(this);
        ListView list = (ListView)this.findViewById(R.id.notification_list);
        list.setOnItemClickListener(this);
        adapter_.AddItem("おはようの通知", "通知テスト");
        adapter_.AddItem("おつかれさまの通知", "通知テスト");
        adapter_.AddItem("おやすみの通知", "通知テスト");
        list.setAdapter(adapter_.GetAdapter());
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
        NotificationDescription desc = null;
        NotificationType type = NotificationType.MORNING;
        // Positions 0, 1 and 2 follow the rows added in onCreate; any other position returns
        // without playing anything.
        switch (position)
        {
            case 0:
                type = NotificationType.MORNING;
                break;
            case 1:
                type = NotificationType.WELL_DONE;
                break;
            case 2:
                type = NotificationType.NIGHT;
                break;
            default:
                return;
        }
        // The description comes from NotificationReserver for the chosen type and is played
        // immediately rather than reserved for later.
        desc = NotificationReserver.GetNotification(type, this);
        AlarmSystem.PlayNotification(desc, this);
	}

    private SimpleListAdapter adapter_;
}
