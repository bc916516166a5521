/*
 * Asks for an apiary identifier. It closes with RESULT_OK and the text in the "id" extra, while an
 * empty field shows an error through IoC's message service and keeps the screen open.
 */
package code43w.rafa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Pide el identificador del apiario y lo devuelve en el extra "id".
 */
public class ApiarioActivity extends AppCompatActivity {

    /**
     * Kept so the anonymous click listener can reach the activity, since inside the listener this
     * means the listener itself.
     */
    ApiarioActivity context = null;
    EditText apiario = null;
    Button aceptar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apiario);
        this.context = this;
        this.apiario = this.findViewById(R.id.apiario);
        this.aceptar = this.findViewById(R.id.aceptar);
        this.aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = apiario.getText().toString();
                // Only an empty string is refused. The text is not trimmed, so a field holding
                // only spaces is returned as the id.
                if (id.isEmpty()) {
                    IoC.getMessageService(context).showError("Debe definir el apiario.");
                } else {
                    Intent data = new Intent();
                    data.putExtra("id", id);
                    context.setResult(RESULT_OK, data);
                    context.finish();
                }
            }
        });
    }
}
