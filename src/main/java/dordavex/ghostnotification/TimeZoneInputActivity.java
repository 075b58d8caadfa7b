/*
 * Shows the time-zone input layout; no logic beyond inflating it.
 */
package dordavex.ghostnotification;

import android.app.Activity;
import android.os.Bundle;

public class TimeZoneInputActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_time_zone_input);
  }

}
