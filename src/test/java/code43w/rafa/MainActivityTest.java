/*
 * Robolectric tests of MainActivity: filling and storing the point from the GPS or from the map
 * screen, checking the quantity field, sending a query by SMS from the dialog, and the options
 * menu. The point lives in the "data" preferences under "latitud" and "longitud", which the screen
 * reads on setup and writes when the point changes.
 */
package code43w.rafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadowed LocationManager, used to switch the GPS provider on and off and to simulate fixes.
     */
    private final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final SharedPreferences data = app.getSharedPreferences("data", Context.MODE_PRIVATE);

    @Before
    public void runTasksInPlace() {
        // AsyncTask work runs at once on the calling thread, but its results still wait until the
        // main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private MainActivity withStoredPoint() {
        // With a point stored before setup, bEnviar goes on to check the quantity instead of
        // opening the map.
        data.edit().putString("latitud", "21.5").putString("longitud", "-79.5").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void gpsFixFillsAndStoresThePointAndGpsOffIsReported() {
        // Only location is granted, and the first opening with the GPS provider off must show a
        // warning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Debe habilitar su GPS.", ShadowToast.getTextOfLatestToast());

        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.25);
        fix.setLongitude(-79.75);
        shadowOf(gps).simulateLocation(fix);
        // The simulated fix is delivered through the main looper.
        ShadowLooper.idleMainLooper();

        // Coordinates are shown and stored as plain decimal strings, here 21.25 and -79.75.
        assertEquals("21.25 -79.75", main.etLatitude.getText() + " " + main.etLongitude.getText());
        assertEquals("21.25 -79.75", data.getString("latitud", "") + " " + data.getString("longitud", ""));
    }

    @Test
    public void enviarWithNoPointOpensTheMapAndShowsAndStoresThePointItHandsBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no stored point, the screen asks for ACCESS_FINE_LOCATION during setup.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Drops the splash started during setup, so the next recorded start is the one from
        // bEnviar.
        shadowOf(main).clearNextStartedActivities();
        main.bEnviar.performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MapaDinamicoActivity.class.getName(), started.getComponent().getClassName());

        MapaDinamicoActivity map = MapaDinamicoActivityTest.open("t", true);
        MapaDinamicoActivityTest.longPress(map, 22.1234567891, -79.1234567891);
        map.finish();
        // The map's own result code and intent are delivered to main for the intent that main
        // started.
        shadowOf(main).receiveResult(started, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        // All ten decimals are kept here, unlike the eight shown on the map's own labels.
        assertEquals("22.1234567891 -79.1234567891", main.etLatitude.getText() + " " + main.etLongitude.getText());
        assertEquals("22.1234567891", data.getString("latitud", ""));
    }

    @Test
    public void enviarWithAnEmptyQuantityMarksTheField() {
        MainActivity main = withStoredPoint();
        main.bEnviar.performClick();
        // The error is set on etCant itself rather than shown as a toast.
        assertEquals("Debe rellenar este campo.", main.etCant.getError().toString());
    }

    @Test
    public void withTheServerDownTheDialogSendsTheQueryBySms() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        MainActivity main = withStoredPoint();
        main.etCant.setText("2");
        main.bEnviar.performClick();
        ShadowLooper.idleMainLooper();
        // The negative button of the dialog shown after the API call is the SMS option.
        MapaDinamicoActivityTest.clickSms();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(app.getString(R.string.sourceaddress), sms.getDestinationAddress());
        assertEquals("*apicultor*21.5,-79.5*todo***#", sms.getText());
        assertEquals("Las consultas han sido enviadas.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensEachScreenAndLogoutClearsTheToken() {
        app.getSharedPreferences("token", Context.MODE_PRIVATE).edit().putString("token", "t").commit();
        MainActivity main = withStoredPoint();
        // menuOpens clicks consultas, numero, perfil and logout in turn, and logout empties the
        // stored token.
        MapaDinamicoActivityTest.menuOpens(main);
        assertEquals("", app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "x"));
        shadowOf(main).clickMenuItem(R.id.salir);
        assertTrue(main.isFinishing());
    }
}
