/*
 * Shows the stored query answers in a list whose rows reveal their body on a tap. With READ_SMS,
 * every inbox SMS is first handed to SMSModel and the list is then filled from the database.
 * Without it, the permission is requested and the list shows only what was already stored; a later
 * grant runs the same read and reload. The adapter and the messages field share one ArrayList, so
 * each reload refills it in place and then notifies the adapter.
 */
package code43w.rafa;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lista de las respuestas recibidas, las más nuevas primero. Al abrirse lee el buzón de SMS y
 * guarda los mensajes de respuesta que aún no están en la base de datos.
 */
public class ConsultasActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise this READ_SMS request.
     */
    private final int REQUEST_PERMISSION_READSMS = 2000;

    ListView lista = null;
    ArrayList<SMSModel> messages = new ArrayList<>();
    ArrayAdapter<SMSModel> adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultas);

        this.lista = this.findViewById(R.id.lista);
        this.adapter = new ArrayAdapter<SMSModel>(this, R.layout.item_consulta, this.messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one and inflates a new row only when
                // convertView is null.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_consulta, parent, false);
                SMSModel message = getItem(position);

                ((TextView) row.findViewById(R.id.tvToken)).setText(message.getTokenInNaturalLanguage());
                ((TextView) row.findViewById(R.id.tvFecha)).setText(message.getDate() + " " + message.getTime());
                TextView cuerpo = row.findViewById(R.id.tvCuerpo);
                cuerpo.setText(message.getBody());
                // Visibility is set from the model's expanded flag every time, so a recycled row
                // never keeps another message's state.
                cuerpo.setVisibility(message.is_expanded() ? View.VISIBLE : View.GONE);

                return row;
            }
        };
        this.lista.setAdapter(this.adapter);

        // Un toque muestra u oculta el cuerpo del mensaje
        this.lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SMSModel message = messages.get(position);
                // The flag lives on the model, not on the view, and notifyDataSetChanged makes
                // getView apply it on the redraw.
                message.is_expanded(!message.is_expanded());
                adapter.notifyDataSetChanged();
            }
        });

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
            this.readInbox();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, REQUEST_PERMISSION_READSMS);

        // Runs whether or not the permission was granted, so stored answers show while the request
        // is pending.
        this.loadMessages();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refusal, or an empty result from a cancelled request, leaves the list as onCreate
        // loaded it.
        if (requestCode == REQUEST_PERMISSION_READSMS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.readInbox();
            this.loadMessages();
        }
    }

    // Cada SMS del buzón pasa por SMSModel, que guarda los nuevos válidos y descarta el resto
    private void readInbox() {
        Cursor sms = getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
        if (sms != null) {
            while (sms.moveToNext()) {
                new SMSModel(this, sms);
            }
            sms.close();
        }
    }

    private void loadMessages() {
        // Clearing first keeps each reload from adding the stored rows twice.
        this.messages.clear();
        this.messages.addAll(new SMSModel(this).loadFromDataBase());
        this.adapter.notifyDataSetChanged();
    }
}
