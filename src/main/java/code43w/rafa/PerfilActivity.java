/*
 * Profile form that fills its fields from the private "perfil" preferences, lets the user pick
 * coordinates on a map screen, and writes everything back on save. onCreate binds the views,
 * checks the default radio buttons and then calls cargarDatos, so stored choices override the
 * defaults. salvar saves only when chequearCampos finds every text field filled, then leaves the
 * screen. localizacion and onActivityResult form a round trip through request code
 * REQUEST_MAPA_LATLONG that refills the latitude and longitude fields.
 */
package code43w.rafa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class PerfilActivity extends AppCompatActivity {
    EditText nombre,nombreEntidad,numLic,etLat,etLon,etPlan,etReal,etProduccion;
    RadioGroup formasProductivas,entidad;
    RadioButton rbCcs,rbUbpc,rbCpa,rbConvencional,rbEcologico;

    /**
     * Request code that links the map launch in localizacion to the reply handled in
     * onActivityResult; both must use the same value.
     */
    private final int REQUEST_MAPA_LATLONG = 6000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        nombre = findViewById(R.id.nombre);

        nombreEntidad = findViewById(R.id.nombreEntidad);
        numLic = findViewById(R.id.numLic);
        etLat = findViewById(R.id.etLat);
        etLon = findViewById(R.id.etLon);
        etPlan = findViewById(R.id.etPlan);
        etReal = findViewById(R.id.etReal);
        etProduccion = findViewById(R.id.etProduccion);
        formasProductivas = findViewById(R.id.formasProductivas);
        entidad = findViewById(R.id.entidad);

        rbCcs = findViewById(R.id.ccs);
        rbUbpc = findViewById(R.id.ubpc);
        rbCpa = findViewById(R.id.cpa);
        rbConvencional = findViewById(R.id.convencional);
        rbEcologico = findViewById(R.id.ecologico);


        // Defaults applied before cargarDatos: when nothing was stored, getInt returns -1, no
        // switch case matches, and CCS and convencional stay checked.
        rbCcs.setChecked(true);

        rbConvencional.setChecked(true);

        cargarDatos();



    }


    /**
     * Copies the eight stored strings into their fields, using an empty string for any key never
     * saved, then checks the radio buttons from the stored indexes.
     */
    private void cargarDatos(){
        SharedPreferences preferencias = getSharedPreferences("perfil", MODE_PRIVATE);
        nombre.setText(preferencias.getString("nombre", ""));
        nombreEntidad.setText(preferencias.getString("nombreEntidad", ""));
        numLic.setText(preferencias.getString("licencia", ""));
        etProduccion.setText(preferencias.getString("produccion", ""));
        etReal.setText(preferencias.getString("real", ""));
        etPlan.setText(preferencias.getString("plan", ""));
        etLon.setText(preferencias.getString("lon", ""));
        etLat.setText(preferencias.getString("lat", ""));

        // The stored values are the radio buttons' places in their groups, which stay the same
        // when the generated resource ids change.
        switch (preferencias.getInt("forma",-1))
        {
            case 0:
                rbConvencional.setChecked(true);
                break;
            case 1:
                rbEcologico.setChecked(true);
                break;
        }
        switch (preferencias.getInt("entidad",-1))
        {
            case 0:
                rbCcs.setChecked(true);
                break;
            case 1:
                rbUbpc.setChecked(true);
                break;
            case 2:
                rbCpa.setChecked(true);
                break;
        }
    }


    /**
     * True only when all eight text fields hold at least one character; a field holding only
     * spaces counts as filled, and no number format is checked.
     */
    private boolean chequearCampos(){

        if (nombre.getText().length() == 0 || nombreEntidad.getText().length() == 0 || numLic.getText().length() == 0
                || etPlan.getText().length() == 0 || etReal.getText().length() == 0 || etProduccion.getText().length() == 0
                || etLat.getText().length() == 0 || etLon.getText().length() == 0)
            return false;
        else
            return true;
    }

    /**
     * On a complete form, writes the text fields and the two radio choices under the keys
     * cargarDatos reads, then closes via onBackPressed whether or not the write succeeded; an
     * incomplete form only shows a toast and the screen stays open.
     */
    public void salvar(View v) {
        if (!chequearCampos()) {
            Toast.makeText(this, "Debe completar todos los campos.", Toast.LENGTH_SHORT).show();
        } else {
            try {
                SharedPreferences preferencias = getSharedPreferences("perfil", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencias.edit();


                editor.putString("nombre", nombre.getText().toString());
                editor.putString("nombreEntidad", nombreEntidad.getText().toString());
                editor.putString("licencia", numLic.getText().toString());
                editor.putString("real", etReal.getText().toString());
                editor.putString("plan", etPlan.getText().toString());
                editor.putString("produccion", etProduccion.getText().toString());
                editor.putString("lat", etLat.getText().toString());
                editor.putString("lon", etLon.getText().toString());

                // Any group state other than convencional, including none checked, is stored as 1,
                // which cargarDatos restores as ecologico.
                if (formasProductivas.getCheckedRadioButtonId() == R.id.convencional) {
                    editor.putInt("forma", 0);
                } else {
                    editor.putInt("forma", 1);
                }

                // CCS maps to 0, UBPC to 1 and everything else to 2, matching the cases in
                // cargarDatos.
                if (entidad.getCheckedRadioButtonId() == R.id.ccs) {
                    editor.putInt("entidad", 0);
                } else if (entidad.getCheckedRadioButtonId() == R.id.ubpc) {
                    editor.putInt("entidad", 1);
                } else
                    editor.putInt("entidad", 2);


                // apply queues the write and returns at once, so the success toast does not wait
                // for the disk write.
                editor.apply();
                Toast.makeText(this, "Datos salvados.", Toast.LENGTH_SHORT).show();
            }
            catch (Exception ex) {
                Toast.makeText(this, "No se pudieron salvar los datos", Toast.LENGTH_SHORT).show();
            }

        onBackPressed();
    }
    }


    public void localizacion(View view) {
        Intent mapadinamico = new Intent(this,MapaDinamicoActivity.class);
        startActivityForResult(mapadinamico,REQUEST_MAPA_LATLONG);
    }

    /**
     * Only results for the map request that come back with RESULT_OK and data are used; the
     * coordinates arrive as the string extras latitude and longitude.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MAPA_LATLONG) {
            if (resultCode == RESULT_OK && data != null) {
                String latitude = data.getStringExtra("latitude");
                String longitude = data.getStringExtra("longitude");
                // Both strings must be non-empty; otherwise the fields keep their earlier values.
                if(latitude.length()>0 && longitude.length()>0)
                {
                    etLat.setText(latitude);
                    etLon.setText(longitude);
                }
            }
        }
    }

    private void saveLocationData()
    {
        SharedPreferences localdata = getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor editor = localdata.edit();
        editor.putString("latitud",String.valueOf(etLat.getText()));
        editor.putString("longitud",String.valueOf(etLon.getText()));
        editor.apply();
    }
}
