/*
 * Shows every reserved notification in a list, one row per reservation. Each row gives the message
 * and the scheduled hour and minute, both read from ReservedNotificationKeeper when the screen is
 * created.
 */
package dordavex.ghostnotification;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.Calendar;

import dordavex.ghostnotification.system.NotificationDescription;
import dordavex.ghostnotification.system.ReservedNotificationKeeper;
import dordavex.ghostnotification.system.SimpleListAdapter;

public class ReservedNotificationList extends Activity {

  private SimpleListAdapter list_adapter_;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reserved_notification_list);

    NotificationDescription[] reserved =
        ReservedNotificationKeeper.GetNotifications(this);

    list_adapter_ = new SimpleListAdapter(this);

    for (NotificationDescription desc : reserved) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(desc.GetTime());

      // Hour and minute are taken from the device's local calendar with no zero padding, so a
      // reservation at 9:05 gives "9時 5分".
      String subtext = "" + cal.get(Calendar.HOUR_OF_DAY) + "時 " +
          cal.get(Calendar.MINUTE) + "分";
      list_adapter_.AddItem(desc.GetMessage(), subtext);
    }
    ListView list_view = (ListView)findViewById(R.id.notifications_list);
    list_view.setAdapter(list_adapter_.GetAdapter());
  }
}
