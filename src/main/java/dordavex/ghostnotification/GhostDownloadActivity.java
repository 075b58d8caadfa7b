/*
 * Shows the download screen by inflating its layout; no other state, listeners or behaviour are
 * set up here.
 */
package dordavex.ghostnotification;

import android.app.Activity;
import android.os.Bundle;

public class GhostDownloadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghost_download);

    } // void onCreate(Bundle)

} // class GhostDownloadActivity
