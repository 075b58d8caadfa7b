/*
 * Displays the string passed in the "text" extra in a single text view.
 */
package dordavex.ghostnotification;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SimpleTextActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple_text);

    String s = getIntent().getStringExtra("text");

    TextView text = (TextView)findViewById(R.id.simple_test);
    text.setText(s);
  }

}
