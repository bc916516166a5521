/*
 * Lets the user enter the phone number that the map screen's SMS fallback sends to, and stores it
 * in the "numero" preferences under the key "numero". On save, an empty entry is rejected with an
 * error; otherwise the number is written and the screen closes.
 */
package code43w.rafa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class NumbActivity extends AppCompatActivity {

    /**
     * Holds the activity itself so the click listener can show messages and call finish.
     */
    NumbActivity context = null;
    String number = "";
    Button save = null;
    EditText numb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numb);
        this.context = this;
        this.numb = this.findViewById(R.id.numb);
        this.save = this.findViewById(R.id.save);
        this.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number = numb.getText().toString();
                // Only emptiness is checked; any other text is stored as typed.
                if (number.isEmpty()){
                    IoC.getMessageService(context).showError("Debe definir un numero.");
                }else{
                    //save number to shared preferences
                    SharedPreferences file_number = getSharedPreferences("numero", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = file_number.edit();
                    editor.putString("numero", number);
                    // apply writes in the background, and sendSMS reads the value back from the
                    // same preference file and key.
                    editor.apply();

                    context.finish();
                }
            }
        });
    }
}
