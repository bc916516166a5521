/*
 * Shows the splash layout and finishes the activity on the first of two events: a tap anywhere on
 * mainlayout or a 4000 ms delay posted to a Handler on the thread running onCreate, the main
 * thread.
 */
package code43w.rafa;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

public class SplashActivity extends AppCompatActivity {

    private LinearLayout mainlayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        this.mainlayout = findViewById(R.id.mainlayout);

        // The final local lets both anonymous classes reach the activity.
        final SplashActivity activity = this;
        this.mainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                activity.finish();
            }
        }, 4000);

    }


}
