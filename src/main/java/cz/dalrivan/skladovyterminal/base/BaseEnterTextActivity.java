/*
 * Simple text editor screen that reads its starting text from the shared Globals.IntentParams map
 * and shows it in an edit box. On Save it replaces the map's contents with the edited text and
 * returns RESULT_OK. A caller must put the text into IntentParams before starting it and read the
 * result back from the same map afterwards.
 */
package cz.dalrivan.skladovyterminal.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cz.dalrivan.skladovyterminal.R;

public class BaseEnterTextActivity extends BaseScreenActivity {
    String text;
    EditText edText;
    Button btnSave;

    @Override
    protected int getContentAreaLayoutId() { return R.layout.standard_content_edit_text; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        edText = (EditText) findViewById(R.id.edText);
        btnSave = (Button) findViewById(R.id.btnSave);

        text = (String) Globals.IntentParams.get(Globals.INTENT_PARAMS_KEY_TEXT);
        // finish() only schedules closing, so the lines below still run during this onCreate.
        if(text == null) finish();
        edText.setText(text);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first leaves the caller with only the edited text under
                // INTENT_PARAMS_KEY_TEXT.
                Globals.IntentParams.clear();
                Globals.IntentParams.put(Globals.INTENT_PARAMS_KEY_TEXT, edText.getText().toString());
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
