/*
 * Test screen that sends one asynchronous REST request each time its text view is tapped, then
 * shows "OK" or "FAIL" in that view. RESTConnection.count is shared static state: it goes up when
 * a request is sent and down when its callback runs.
 */
package cz.dalrivan.skladovyterminal;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.dalrivan.skladovyterminal.base.RESTConnection;
import cz.dalrivan.skladovyterminal.models.Models;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IdlingResourceTestActivity extends AppCompatActivity {
    TextView textView;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_idling_resource_test);
        textView = (TextView) findViewById(R.id.text);

        // The listener is set on the text view, so tapping the text itself sends the request.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test();
            }
        });
    }

    public void test() {
        Call<Models.PlainResponse> call = RESTConnection.getService().idlingResourceTest(15);
        // The counter goes up before enqueue and down exactly once in either callback, so it stays
        // raised for the whole time the request is in flight and returns to its previous value
        // afterwards.
        RESTConnection.count++;
        call.enqueue(new Callback<Models.PlainResponse>() {
            @Override
            public void onFailure(Call<Models.PlainResponse> call, Throwable t) {
                textView.setText("FAIL");
                RESTConnection.count--;
            }

            @Override
            public void onResponse(Call<Models.PlainResponse> call, Response<Models.PlainResponse> response) {
                textView.setText("OK");
                RESTConnection.count--;
            }
        });
    }
}
