/*
 * Lets the user pick a date and closes with RESULT_OK, returning the year, month and day as int
 * extras.
 */
package code43w.rafa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

/**
 * Selector de fecha: devuelve los extras "year", "month" (1 a 12) y "day".
 */
public class DateActivity extends AppCompatActivity {

    /**
     * Lets the anonymous listener reach the activity for setResult and finish.
     */
    DateActivity context = null;
    DatePicker fecha = null;
    Button aceptar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date);
        this.context = this;
        this.fecha = this.findViewById(R.id.fecha);
        this.aceptar = this.findViewById(R.id.aceptar);
        this.aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("year", fecha.getYear());
                // DatePicker cuenta los meses de 0 a 11
                data.putExtra("month", fecha.getMonth() + 1);
                data.putExtra("day", fecha.getDayOfMonth());
                context.setResult(RESULT_OK, data);
                context.finish();
            }
        });
    }
}
