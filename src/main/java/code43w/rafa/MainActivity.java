/*
 * Lets the user fix a latitude/longitude point and submit it as queries, first to a web API and,
 * failing that, by text message. The point comes from shared preferences, from a single GPS fix
 * bounded by a five-minute timer, or from a map screen returned through onActivityResult, and is
 * always kept in the two text fields plus the "data" preferences file. The send button triggers
 * callApiEngine; an AsyncTask calls IDEApi for each token and, if no stored response comes back, a
 * dialog offers a retry or the SMS path. The button and progress bar are swapped while a GPS
 * request or an API call is in flight.
 */
package code43w.rafa;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate so the anonymous listener and handler below can reach the activity's
     * fields and methods.
     */
    MainActivity context = null;
    TextView etLatitude = null;
    TextView etLongitude = null;
    Button bEnviar = null;
    ProgressBar pbLoader = null;
    EditText etCant = null;
    /**
     * Request codes for the permission prompts and the map screen; each result callback matches on
     * these to decide what to resume.
     */
    private final int REQUEST_PERMISSION_LOCATION = 1000;
    private final int REQUEST_PERMISSION_SENDSMS = 3000;
    private final int REQUEST_MAPA_LATLONG = 6000;
    /**
     * Created fresh by each requestLocation call and cancelled by closeLocationProviders,
     * whichever of the GPS fix or the timeout comes first.
     */
    Timer timer = null;
    LocationManager gps = null;
    Location location = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.etLatitude = findViewById(R.id.etLatitude);
        this.etLongitude = findViewById(R.id.etLongitude);
        this.bEnviar = findViewById(R.id.bEnviar);
        this.pbLoader = findViewById(R.id.pbLoader);
        this.etCant = findViewById(R.id.etCant);

        // The splash screen is launched on top of this activity, so the setup below still runs
        // while it is visible.
        Intent splash = new Intent(this, SplashActivity.class);
        startActivity(splash);

        this.context = this;
        this.gps = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Saved coordinates are restored before the check below, so a point kept from an earlier
        // session skips the GPS request.
        this.loadLocationData();

        // Sin un punto guardado se busca la ubicación actual por GPS
        if (this.etLatitude.getText().length() == 0 || this.etLongitude.getText().length() == 0) {
            // If neither location permission is held yet, the prompt's answer arrives in
            // onRequestPermissionsResult, which starts requestLocation on grant.
            if (this.hasLocationPermission())
                this.requestLocation();
            else
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, REQUEST_PERMISSION_LOCATION);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.mainmenu, menu);

        return true;
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location is enough here, unlike the SMS check below which needs
        // both of its permissions.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasSendSMSPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // Only the first result is read, which is the first permission in the request: fine
            // location here and SEND_SMS in the branch below.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                this.requestLocation();
            else
                IoC.getMessageService(this).showWarning("Lo sentimos, se ha denegado el acceso al GPS.");
        } else if (requestCode == REQUEST_PERMISSION_SENDSMS) {
            // On grant, callSmsEngine runs again; this time its permission check passes and the
            // messages go out.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                this.callSmsEngine();
            else
                IoC.getMessageService(this).showWarning("Lo sentimos, se ha denegado el acceso para enviar mensajes.");
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Stops the timeout and further GPS updates first, so the timer can no longer report a
            // failure after a fix has arrived.
            context.closeLocationProviders();

            // Guardamos una referencia del mejor punto alcanzado
            context.location = location;

            // Propagamos los datos en los controles y en las preferencias compartidas
            context.fillLocationData();
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    // Timer Handler
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message means the five-minute wait expired without a fix; the GPS request is
            // stopped and the form restored.
            context.closeLocationProviders();
            IoC.getMessageService(context).showWarning("Lo sentimos, no se ha podido obtener su ubicación actual.");
        }
    };

    /**
     * Expects timer to have been set by requestLocation, since it cancels it before doing anything
     * else.
     */
    private void closeLocationProviders() {
        // Cancelamos la tarea de recuperar la última localización recibida o enviada por el GPS
        this.timer.cancel();

        // Paramos el GPS para ahorrar energía
        this.gps.removeUpdates(locationListener);

        // Mostramos el botón de envío de SMS
        this.bEnviar.setVisibility(View.VISIBLE);

        // Ocultamos el contenedor del progress bar
        this.pbLoader.setVisibility(View.GONE);
    }

    private void fillLocationData() {
        // Coordinates are stored as their decimal text, for example 4.6 becomes "4.6", and
        // saveLocationData then copies that same text into preferences.
        this.etLatitude.setText(String.valueOf(this.location.getLatitude()));
        this.etLongitude.setText(String.valueOf(this.location.getLongitude()));

        // Guardamos los datos en las preferencias compartidas
        this.saveLocationData();
    }

    private void loadLocationData() {
        SharedPreferences localdata = getSharedPreferences("data", Activity.MODE_PRIVATE);
        // Missing keys load as empty strings, which onCreate and sendSms treat as having no point
        // yet.
        this.etLatitude.setText(localdata.getString("latitud", ""));
        this.etLongitude.setText(localdata.getString("longitud", ""));
    }

    private void saveLocationData() {
        SharedPreferences localdata = getSharedPreferences("data", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = localdata.edit();
        editor.putString("latitud", String.valueOf(this.etLatitude.getText()));
        editor.putString("longitud", String.valueOf(this.etLongitude.getText()));
        // apply writes asynchronously; the fields already hold the values, so nothing here waits
        // for the write.
        editor.apply();
    }

    private void removeLocationData() {
        SharedPreferences localdata = getSharedPreferences("data", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = localdata.edit();
        editor.remove("latitud");
        editor.remove("longitud");
        editor.apply();
    }

    private void requestLocation() {
        try {
            // Iniciando el recuperado de datos
            this.etLatitude.setText("");
            this.etLongitude.setText("");
            this.removeLocationData();
            this.location = null;

            // Verificamos que tenemos habilitado el GPS
            boolean gps_enabled = this.gps.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // With GPS off, only a warning is shown and the fields stay empty, so pressing send
            // then opens the map screen instead.
            if (!gps_enabled) {
                // Si no tenemos habilitado el GPS pues cancelar el proceso
                IoC.getMessageService(this).showWarning("Debe habilitar su GPS.");
            } else {
                // Ocultamos el botón de envío de SMS
                this.bEnviar.setVisibility(View.GONE);

                // Mostramos el contenedor del progress bar
                this.pbLoader.setVisibility(View.VISIBLE);

                // Definimos un timer para la captura del último punto GPS
                this.timer = new Timer();
                // 300000 ms is five minutes; if no fix arrives by then, lastLocationTask triggers
                // the timeout path.
                this.timer.schedule(new lastLocationTask(), 300000);

                // Caso contrario iniciamos el servicio de escucha del GPS
                this.gps.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
            }
        } catch (SecurityException e) {
            IoC.getMessageService(this).showWarning("Lo sentimos, no se ha podido obtener su ubicación actual.");
        }
    }

    /**
     * Runs on the Timer's thread, so it only posts a message to timerHandler and leaves all view
     * work to the main thread.
     */
    private class lastLocationTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Para este momento se han terminado los 5 minutos y no hay nueva señal del GPS
                timerHandler.obtainMessage(1).sendToTarget();
            } catch (SecurityException e) {
                timerHandler.obtainMessage(1).sendToTarget();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.perfil:
                Intent perfil = new Intent(this, PerfilActivity.class);
                // Uses request code 0, which onActivityResult does not act on; only the map result
                // with REQUEST_MAPA_LATLONG is handled there.
                startActivityForResult(perfil, 0);
                break;
            case R.id.consultas:
                Intent consultas = new Intent(this, ConsultasActivity.class);
                startActivity(consultas);
                break;
            case R.id.numero:
                Intent numero = new Intent(this, NumbActivity.class);
                startActivity(numero);
                break;
            case R.id.logout:
                SharedPreferences token_file = getSharedPreferences("token", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = token_file.edit();
                // Logging out stores an empty token rather than removing the key, then opens the
                // login screen without finishing this activity.
                editor.putString("token", "");
                editor.apply();

                Intent login = new Intent(this, LoginActivity.class);
                startActivity(login);
                break;
            case R.id.salir:
                this.finish();
                break;
            default:
        }

        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode , int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an accepted map result that carries data is used; a cancelled map screen leaves the
        // fields unchanged.
        if (requestCode == this.REQUEST_MAPA_LATLONG && resultCode == Activity.RESULT_OK && data != null) {
            String latitude = data.getStringExtra("latitude");
            String longitude = data.getStringExtra("longitude");

            // Both coordinates must be non-empty before anything is written, so a partial result
            // never overwrites the stored point.
            if (latitude.length() > 0 && longitude.length() > 0) {
                this.etLatitude.setText(latitude);
                this.etLongitude.setText(longitude);

                this.saveLocationData();
            }
        }
    }

    // Tokens de las consultas: "apicultor" es el único que SMSModel almacena
    private ArrayList<String> getTokens() {
        // The same list drives both the API calls and the SMS loop, so each token yields one
        // request on either path.
        ArrayList<String> tokens = new ArrayList<String>();
        tokens.add("apicultor");
        return tokens;
    }

    // Método genérico para el motor de enviado de SMS
    private void sendSMS(String token) {
        try {
            String strMessage = "*" + token + "*" + this.etLatitude.getText().toString() + "," + this.etLongitude.getText().toString() + "*todo***#";
            SmsManager sms = SmsManager.getDefault();

            // The destination number comes from the sourceaddress string resource; no sent or
            // delivery intents are passed.
            sms.sendTextMessage(this.getResources().getString(R.string.sourceaddress), null, strMessage, null, null);
        } catch (Exception e) {
            IoC.getMessageService(this).showError("Lo sentimos, no hemos podido enviar las consultas.");
        }
    }

    // Motor de llamada al backend
    private void callApiEngine() {
        ArrayList<String> tokens = this.getTokens();

        //Habilitamos el progress bar y ocultamos el botón de enviar
        this.bEnviar.setVisibility(View.GONE);
        this.pbLoader.setVisibility(View.VISIBLE);

        // Field text is read on the UI thread before the task starts, because doInBackground must
        // not touch views.
        final String latitude = this.etLatitude.getText().toString();
        final String longitude = this.etLongitude.getText().toString();
        final MainActivity activity = this;

        new AsyncTask<Void, Void, ArrayList<SMSModel>>() {
            @Override
            protected ArrayList<SMSModel> doInBackground(Void... params) {
                IDEApi api = new IDEApi(activity);
                ArrayList<SMSModel> models = new ArrayList<SMSModel>();

                // When there is no connection the list stays empty, so onPostExecute counts zero
                // and offers the retry or SMS dialog.
                if (api.isConnected()) {
                    for (String token : tokens) {
                        models.add(api.get(token, latitude, longitude));
                    }
                }

                return models;
            }

            @Override
            protected void onPostExecute(ArrayList<SMSModel> models) {
                int count_responses = 0;

                // A response counts only when it is non-null and its id is not -1; for example,
                // one token answered with id -1 gives a count of 0 and opens the dialog.
                for (SMSModel x : models)
                    if (x != null && x.getId() != -1)
                        count_responses++;

                // Mostramos el botón de acción y ocultamos el contenedor de progress bar
                bEnviar.setVisibility(View.VISIBLE);
                pbLoader.setVisibility(View.GONE);

                // Notificamos el evento de finalizado
                if (count_responses == 0)
                    activity.confirmSmsEngine();
                else if (count_responses == 1)
                    IoC.getMessageService(activity).showNotification("Se adicionó 1 nuevo mensaje a la base de datos.");
                else
                    IoC.getMessageService(activity).showNotification("Se adicionaron " + String.valueOf(count_responses) + " nuevos mensajes a la base de datos.");
            }
        }.execute();
    }

    // Confirmando la conexion de red del Backend
    private void confirmSmsEngine() {
        final MainActivity activity = this;

        // Shown only when the API path stored nothing; each button routes back into one of the two
        // send engines.
        new AlertDialog.Builder(this)
        .setIcon(R.mipmap.icon)
        .setTitle("Confirmación")
        .setMessage("No se obtuvo ninguna respuesta del servicio web. Por favor, verifique su conexión de red.")
        .setCancelable(true)
        .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Retrying starts a fresh AsyncTask with the current field values.
                activity.callApiEngine();
                dialog.dismiss();
            }
        })
        .setNegativeButton("SMS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The SMS choice may first prompt for permissions, in which case sending resumes
                // from onRequestPermissionsResult.
                activity.callSmsEngine();
                dialog.dismiss();
            }
        })
        .setNeutralButton("Cerrar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        })
        .show();
    }

    // Motor de envío de mensajes de texto
    private void callSmsEngine() {
        // Solicitamos los permisos necesarios si aún no se tienen
        if (!hasSendSMSPermission())
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.READ_PHONE_STATE
            }, REQUEST_PERMISSION_SENDSMS);
        else {
            // Ocultamos el botón de acción y mostramos el contenedor del progress bar
            this.bEnviar.setVisibility(View.GONE);
            // The loop below runs on the UI thread, so the progress bar is only shown briefly
            // between these two visibility changes.
            this.pbLoader.setVisibility(View.VISIBLE);

            for (String token : this.getTokens())
                this.sendSMS(token);

            // Notificamos el evento de finalizado
            IoC.getMessageService(this).showNotification("Las consultas han sido enviadas.");

            // Mostramos el botón de acción y ocultamos el contenedor de progress bar
            this.bEnviar.setVisibility(View.VISIBLE);
            this.pbLoader.setVisibility(View.GONE);
        }
    }

    public void sendSms(View view) {
        // Antes de enviar debemos verificar que están los datos de longitud y latitud
        if (this.etLatitude.getText().toString().length() == 0 || this.etLongitude.getText().toString().length() == 0) {
            Intent mapadinamico = new Intent(this, MapaDinamicoActivity.class);
            startActivityForResult(mapadinamico, this.REQUEST_MAPA_LATLONG);
        } else {
            // The quantity field must be non-empty before the API is called, although its value is
            // not included in the request built here.
            if (etCant.getText().length() == 0) {
                etCant.setError("Debe rellenar este campo.");
            } else {
                // Llamando al motor de la API
                this.callApiEngine();
            }
        }
    }
}
