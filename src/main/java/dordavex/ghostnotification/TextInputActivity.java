/*
 * Text editor screen that starts with any "text" extra it was given. It hands the edited text back
 * to the caller as its result.
 */
package dordavex.ghostnotification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

public class TextInputActivity extends Activity {

  private EditText textbox_;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_text_input);

    textbox_ = (EditText)findViewById(R.id.message_input);

    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    if (bundle.containsKey("text"))
      textbox_.setText(bundle.getString("text"));
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key is the only way to return: it stores the current text under "text" with
    // RESULT_OK before finishing.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Intent data = new Intent();
      data.putExtra("text", textbox_.getText().toString());
      setResult(RESULT_OK, data);
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

}
