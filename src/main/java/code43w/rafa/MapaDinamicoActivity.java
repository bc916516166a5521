/*
 * Shows an offline street map copied from the app's assets and lets the user pick a point, either
 * by long-pressing the map or from the GPS last-known fix. It then sends a reservation for that
 * point, two dates and a chosen id. Point, dates and id come in through the latitude/longitude
 * fields, the tvIni/tvEnd labels and the apiario field, all filled via onActivityResult or map and
 * GPS callbacks. sendSms validates these and posts them through IDEApi on a background task. When
 * no usable reply comes back, a dialog offers a retry or an SMS fallback that uses the number
 * saved by NumbActivity.
 */
package code43w.rafa;

import android.annotation.SuppressLint;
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
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class MapaDinamicoActivity extends AppCompatActivity {

    /**
     * Codes that tell permission callbacks apart in onRequestPermissionsResult. 5000 is also the
     * startActivityForResult code for ApiarioActivity, but those replies arrive in
     * onActivityResult, so they don't collide.
     */
    private final int REQUEST_PERMISSION_DYNAMICMAP = 5000;
    private final int REQUEST_PERMISSION_SENDSMS = 3000;
    private final int REQUEST_PERMISSION_LOCATION = 1000;

    MapView mapView = null;

    /**
     * Full-precision decimal text of the chosen point, set by a long press or by bManager; empty
     * until then. These feed the API call, the SMS body and the result of finish().
     */
    String latitude = "";
    String longitude = "";

    ImageButton bSend = null;
    ImageButton bLocation = null;
    TextView tvLatitude = null;
    TextView tvLongitude = null;
    LinearLayout lInfo = null;
    TextView tvIni = null;
    TextView tvEnd = null;
    /**
     * Empty means no id has been picked yet, which makes sendSms open ApiarioActivity. It is set
     * from that screen's result and cleared after an SMS is handed off, so the next request asks
     * again.
     */
    String apiario = "";
    /**
     * Kept so the next bManager press and onDestroy can unregister it from the LocationManager.
     */
    LocationListener gpsLis = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permissions are requested while storage, which the map copy needs, is not granted.
        if (!hasMapPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    REQUEST_PERMISSION_DYNAMICMAP);
        }

        // Must run before setContentView, because inflating the layout creates the MapView, which
        // needs the mapsforge graphic factory.
        AndroidGraphicFactory.createInstance(getApplication());
        setContentView(R.layout.activity_mapa_dinamico);

        // Checked again because the request above is asynchronous: on a first run this is false,
        // and renderMap runs later from onRequestPermissionsResult instead.
        if (hasMapPermission()) {
            renderMap();
        }

        //hay token?
        SharedPreferences token_file = getSharedPreferences("token", Context.MODE_PRIVATE);
        // An empty default stands for "no session"; logout stores the same empty string.
        String token = token_file.getString("token", "");

        //login?
        if (token.length() == 0) {
            // Either screen is started on top of this one, which stays underneath and has its
            // views bound below.
            Intent login = new Intent(MapaDinamicoActivity.this, LoginActivity.class);
            startActivity(login);
        } else {
            Intent splash = new Intent(MapaDinamicoActivity.this, SplashActivity.class);
            startActivity(splash);
        }

        bSend = findViewById(R.id.bSend);
        bLocation = findViewById(R.id.bLocation);
        tvLatitude = findViewById(R.id.tvLatitude);
        tvLongitude = findViewById(R.id.tvLongitude);

        lInfo = findViewById(R.id.lInfo);

        tvIni = findViewById(R.id.tvIni);
        tvEnd = findViewById(R.id.tvEnd);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.consultas:
                Intent cons = new Intent(MapaDinamicoActivity.this, ConsultasActivity.class);
                startActivity(cons);
                break;

            case R.id.numero:
                Intent num = new Intent(MapaDinamicoActivity.this, NumbActivity.class);
                startActivity(num);
                break;

            // There is no break after this case, so logout falls into the salir case and this
            // activity also finishes after the login screen is started.
            case R.id.logout:
                SharedPreferences token_file = getSharedPreferences("token", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = token_file.edit();
                edit.putString("token", "");
                edit.apply();

                Intent login = new Intent(MapaDinamicoActivity.this, LoginActivity.class);
                startActivity(login);

            case R.id.salir:
                finish();
                break;

            case R.id.perfil:
                Intent perfil = new Intent(MapaDinamicoActivity.this, PerfilActivity.class);
                startActivity(perfil);
                break;
        }

        // Reached for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Always reports RESULT_OK with the current point, so a caller gets empty strings when
        // nothing was chosen. Both the salir menu item and up navigation end here.
        Intent data = new Intent();
        data.putExtra("latitude", latitude);
        data.putExtra("longitude", longitude);
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Stops location updates so the manager no longer calls a listener that belongs to a
        // destroyed activity.
        if (gpsLis != null) ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(gpsLis);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    /**
     * Storage is what rendering needs, since the map is copied there first; location is asked for
     * with it but is not required.
     */
    private boolean hasMapPermission() {
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_DYNAMICMAP) {
            // Only the first entry of grantResults is looked at, which follows the order of the
            // permissions requested in onCreate.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                renderMap();
            } else {
                IoC.getMessageService(this).showWarning("Lo sentimos, se han denegado los permisos para mostrar el mapa.");
            }
        } else if (requestCode == REQUEST_PERMISSION_LOCATION) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

            }
        }
    }

    //for map
    private String getMapFileName() {
        // Fixed target path under external storage; the file keeps the same name as the asset it
        // is copied from.
        return Environment.getExternalStorageDirectory().getPath() + "/osmdroid/" + "cuba.map";
    }

    /**
     * Copies the bundled map out of assets only when the target file is missing; an existing file
     * is reused as is, and a failed copy is deleted so that the next launch copies it again.
     */
    private boolean copyMapToSDK() {
        boolean result = true;

        String outFileName = getMapFileName();
        File mapFile = new File(outFileName);

        if (!mapFile.exists()) {
            // Creates the osmdroid folder on first use; the boolean it returns is ignored and any
            // failure surfaces as an IOException when the file is opened.
            mapFile.getParentFile().mkdirs();

            try (InputStream mInput = getAssets().open("cuba.map");
                 OutputStream mOutput = new FileOutputStream(outFileName, true)) {
                byte[] mBuffer = new byte[1024];

                int mLength;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((mLength = mInput.read(mBuffer)) > 0) {
                    mOutput.write(mBuffer, 0, mLength);
                }

                mOutput.flush();
            } catch (IOException e) {
                mapFile.delete();
                result = false;
            }
        }

        return result;
    }

    /**
     * Runs only after storage permission is known to be granted, since the map must first be
     * copied to external storage.
     */
    private void renderMap() {
        if (!copyMapToSDK()) {
            IoC.getMessageService(this).showWarning("No se pudo crear una copia local del mapa de cuba.");
        } else {
            mapView = this.findViewById(R.id.map);
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mapView.setClickable(true);
            mapView.getModel().displayModel.setBackgroundColor(getResources().getColor(R.color.ocean));
            // Disk and memory tile cache named "mapcache", sized from the view's tile size and
            // overdraw factor.
            TileCache tileCache = AndroidUtil.createTileCache(this, "mapcache",
                    mapView.getModel().displayModel.getTileSize(), 1f,
                    mapView.getModel().frameBufferModel.getOverdrawFactor());
            // This zoom is overridden at the end of the method. There the position becomes zoom 6
            // at (0,0) and is then re-centred on 21.574135, -79.595947, so the map opens at zoom 6
            // over that point.
            mapView.getModel().mapViewPosition.setZoomLevel((byte) 12);

            // Users can zoom only between levels 5 and 20.
            mapView.getMapZoomControls().setZoomLevelMin((byte) 5);
            mapView.getMapZoomControls().setZoomLevelMax((byte) 20);


            final MapDataStore mapFile = new MapFile(new File(getMapFileName()));

            final MapaDinamicoActivity activity = this;
            // The renderer is subclassed only to capture long presses; returning true consumes the
            // press.
            TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapFile, mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                    // The fields keep full precision; only the labels below are cut short.
                    activity.latitude = String.valueOf(tapLatLong.latitude);
                    activity.longitude = String.valueOf(tapLatLong.longitude);
                    // Index 1 drops the first character, which is the minus sign for western
                    // longitudes: "-79.5959470" shows as "O: 79.5959470". Shorter texts show whole.
                    tvLongitude.setText("O: " + longitude.substring(1, Math.min(12, longitude.length())));
                    // Latitude keeps its sign and up to 11 characters, so "21.5741350" shows
                    // whole.
                    tvLatitude.setText("N: " + latitude.substring(0, Math.min(11, latitude.length())));

                    return true;
                }
            };

            try {
                // Uses the theme bundled in assets, and falls back to the library's built-in
                // OSMARENDER theme if that file cannot be read.
                tileRendererLayer.setXmlRenderTheme(new AssetsRenderTheme(getApplicationContext(), "renderthemes/", "osmarender.xml"));
            } catch (IOException e) {
                tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
            }

            mapView.getLayerManager().getLayers().add(tileRendererLayer);
            mapView.setBuiltInZoomControls(true);
            mapView.getMapScaleBar().setVisible(false);
            mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(0, 0), (byte) 6));
            mapView.getModel().mapViewPosition.setCenter(new LatLong(21.574135, -79.595947));

        }
    }

    public void sendSms(View view) {
        // Checks the label text, not the fields. "N: " plus at least four characters reaches 7,
        // for example "N: 21.5". The bare "N:" and "O:" left by a failed GPS read are only 2
        // characters long and are rejected.
        if ((tvLatitude.getText().toString().length() < 7) || (tvLongitude.getText().toString().length() < 7)) {
            IoC.getMessageService(this).showWarning("Debe definir los datos de latitud y longitud.");
        } else if ((tvEnd.getText().toString().length() == 0) || (tvIni.getText().toString().length() == 0)) {
            IoC.getMessageService(this).showWarning("Debe definir la fecha de inicio o fin de su reservacion.");
        } else if (apiario.length() == 0) {
            // After the id is picked, onActivityResult with code 5000 stores it and calls this
            // method again, which then gets past this branch.
            Intent i = new Intent(MapaDinamicoActivity.this, ApiarioActivity.class);
            startActivityForResult(i, 5000);
        } else {
            saveLocationData();
            callApiEngine();
        }

    }

    /**
     * Stores the label texts, prefixes included (for example "N: 21.5741350"), not the raw
     * coordinates, under "data" preferences.
     */
    private void saveLocationData() {
        SharedPreferences localdata = getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = localdata.edit();
        editor.putString("latitud", String.valueOf(tvLatitude.getText()));
        editor.putString("longitud", String.valueOf(tvLongitude.getText()));
        editor.apply();
    }

    @SuppressLint("StaticFieldLeak")
    private void callApiEngine() {
        // The dates are read here on the UI thread, because views must not be touched from
        // doInBackground; latitude and longitude are read from the fields when the task runs.
        final String inicio = tvIni.getText().toString();
        final String fin = tvEnd.getText().toString();

        final MapaDinamicoActivity activity = this;

        AsyncTask<Void, Void, ArrayList<SMSModel>> task = new AsyncTask<Void, Void, ArrayList<SMSModel>>() {
            @Override
            protected ArrayList<SMSModel> doInBackground(Void... params) {
                IDEApi api = new IDEApi(activity);
                // Holds at most one model. It stays empty when there is no connection, which
                // onPostExecute treats as no reply.
                ArrayList<SMSModel> models = new ArrayList<>();

                if (api.isConnected()) {
                    models.add(api.get(apiario, latitude, longitude, inicio, fin));
                    Log.d("model", models.toString());
                }
                return models;
            }

            @Override
            protected void onPostExecute(ArrayList<SMSModel> models) {
                int count_responses = 0;
                // A reply counts only when it is non-null and its id is not -1. With the
                // single-model list above, the count is 0 or 1.
                for (SMSModel x : models) {
                    if ((x != null) && (x.getId() != -1))
                        count_responses += 1;

                }
                if (count_responses == 0) {
                    // Zero usable replies, including the offline case, leads to the retry/SMS
                    // dialog.
                    activity.confirmSmsEngine();
                } else if (count_responses == 1) {
                    IoC.getMessageService(activity).showNotification("Se ha recibido una respuesta sobre su reservación.");
                }else{
                    IoC.getMessageService(activity).showNotification("Se recjbieron " + String.valueOf(count_responses) + " respuestas sobre sus reservaciones.");
                    
                }
            }
        };

        task.execute();

    }

    private void confirmSmsEngine() {
        final MapaDinamicoActivity activity = this;
        // Retry starts a new background task, SMS goes to callSmsEngine, and Cerrar only cancels
        // the dialog.
        new AlertDialog.Builder(this).setIcon(R.mipmap.abeja_icon).setTitle("Confirmación")
                .setMessage("No se obtuvo ninguna respuesta del servicio web. Por favor, verifique su conexión de red o seleccione otra forma de coneccion.")
                .setCancelable(true).setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.callApiEngine();
                dialog.dismiss();

            }
        }).setNegativeButton("SMS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.callSmsEngine();
                dialog.dismiss();
            }
        }).setNeutralButton("Cerrar", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }

        }).show();
    }

    private void callSmsEngine() {

        boolean has_permission = hasSendSMSPermission();
        // When either permission is missing, only the request is made and nothing is sent on this
        // call.
        if (!has_permission) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.SEND_SMS, android.Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION_SENDSMS);
        } else {
            if (sendSMS())
                IoC.getMessageService(this).showNotification("Su peticion ha sido enviada.");

        }
    }

    private boolean hasSendSMSPermission() {
        // Both permissions are required.
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean sendSMS() {
        boolean result = false;
        try {
            // Fields are joined with "*" markers: "*apicultor*" + lat,lon + "*reservar*" + start +
            // "*" + end + "*" + id + "***#". The fields hold the unrounded coordinates, not the
            // shortened labels.
            String strMessage = "*apicultor*" + latitude + "," + longitude + "*reservar*" + tvIni.getText().toString() + "*" + tvEnd.getText().toString() + "*" + apiario + "***#";
            SmsManager sms   = SmsManager.getDefault();
            SharedPreferences file_number = getSharedPreferences("numero", Context.MODE_PRIVATE);
            // The number is written by NumbActivity; an empty string means it was never set.
            String numb = file_number.getString("numero", "");
            Log.d("numb", numb);
            if (numb.equals("")){
                IoC.getMessageService(this).showError("Debe definir un numero de telefono");
                result = false;
            } else {
                // No sent or delivery intents are passed, so success here only means the message
                // was handed to SmsManager.
                sms.sendTextMessage(numb, null, strMessage, null, null);
                apiario = "";
                result = true;
            }


        } catch (Exception e) {
            IoC.getMessageService(this).showError("Lo sentimos, no hemos podido enviar las consultas." + e.toString());
            result = false;
        }
        return result;
    }

    public void bManager(View view) {

        LocationManager gpsMan = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The previous press's listener is replaced, not added to.
        if (gpsLis != null) gpsMan.removeUpdates(gpsLis);
        // The callbacks are empty. Registering the listener only keeps the GPS provider active so
        // that its last-known fix can be refreshed; the point itself is read from
        // getLastKnownLocation when the button is pressed.
        gpsLis = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Permission is treated as missing only when both fine and coarse location are denied.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            tvLongitude.setText("Permission Error");
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        } else {
            // Asks for updates at most every 1000 ms or every 1 metre of movement.
            gpsMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1f, gpsLis);
            if (gpsMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                try {
                    // getLastKnownLocation can return null, and the resulting exception is caught
                    // below and reported as a GPS load failure.
                    Location location = gpsMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    tvLatitude.setText("N: " + latitude.substring(0, Math.min(11, latitude.length())));
                    // Same formatting as a long press: latitude up to 11 characters, and longitude
                    // without its first character up to index 12.
                    tvLongitude.setText("O: " + longitude.substring(1, Math.min(12, longitude.length())));
                } catch (Exception e) {
                    // These labels fail the length check in sendSms, but the latitude and
                    // longitude fields keep any earlier point.
                    tvLatitude.setText("N:");
                    tvLongitude.setText("O:");
                    IoC.getMessageService(this).showError("No se ha podido cargar la ubicacion de su GPS, intentelo luego.");
                }


            } else {
                tvLatitude.setText("N:");
                tvLongitude.setText("O:");
                IoC.getMessageService(this).showError("Debe encender su GPS.");
            }


        }

    }

    public void getTextBegin(View view) {
        Intent i = new Intent(MapaDinamicoActivity.this, DateActivity.class);
        // 4001 and 4002 tell onActivityResult which label the picked date fills.
        startActivityForResult(i, 4001);
    }

    public void getTextEnd(View view) {
        Intent i = new Intent(MapaDinamicoActivity.this, DateActivity.class);
        startActivityForResult(i, 4002);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 4001) && (resultCode == RESULT_OK) && (data != null)) {
            // Written as year-month-day without zero padding, so month 3 and day 7 end in "-3-7".
            // A missing extra uses the default given in the call.
            tvIni.setText(data.getIntExtra("year", 2000) + "-" + data.getIntExtra("month", 1) + "-" + data.getIntExtra("day", 1));
        }
        if ((requestCode == 4002) && (resultCode == RESULT_OK) && (data != null)) {
            tvEnd.setText(data.getIntExtra("year", 2000) + "-" + data.getIntExtra("month", 1) + "-" + data.getIntExtra("day", 1));
        }
        if ((requestCode == 5000) && (resultCode == RESULT_OK) && (data != null)) {
            // A missing "id" extra becomes the text "null", which is not empty, so the sendSms
            // call below proceeds to the API request.
            apiario = String.valueOf(data.getStringExtra("id"));
            sendSms(bSend);
        }
    }
}
