/*
 * Robolectric tests of MapaDinamicoActivity, plus static helpers that MainActivityTest also calls.
 * The helpers open the map with a given session token and permissions, set a point by a long press
 * on the tile layer, hand a started screen's result back, and walk a full reservation through
 * point, start date, end date and apiary. The tests cover the splash or login start, rendering,
 * permission and GPS handling, the checks before sending, returning the point to the caller, the
 * menu, and sending a reservation by SMS.
 */
package code43w.rafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapaDinamicoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Stores the token before building, because the screen chooses splash or login from it during
     * setup.
     */
    static MapaDinamicoActivity open(String token, boolean permissions) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("token", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        // Without WRITE_EXTERNAL_STORAGE, mapView stays null, as a test below shows, so it is
        // checked for null before use.
        if (permissions)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MapaDinamicoActivity map = Robolectric.buildActivity(MapaDinamicoActivity.class).setup().get();
        if (map.mapView != null)
            map.mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(21.57, -79.59), (byte) 12), false);
        return map;
    }

    static void longPress(MapaDinamicoActivity map, double latitude, double longitude) {
        // The tile renderer is the first layer and, per the render test, the only one. Its
        // onLongPress is called directly with no view and no tap point.
        TileRendererLayer layer = (TileRendererLayer) map.mapView.getLayerManager().getLayers().get(0);
        layer.onLongPress(new LatLong(latitude, longitude), null, null);
    }

    // Hands the started screen's own result back to the map, as Android does
    static void answer(MapaDinamicoActivity map, Activity screen) {
        // Fails unless the next screen started for a result has the same class as the given
        // screen.
        Intent started = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(screen.getClass().getName(), started.getComponent().getClassName());
        shadowOf(map).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static DateActivity date(int year, int month, int day) {
        DateActivity date = Robolectric.buildActivity(DateActivity.class).setup().get();
        // month is 0-based, matching the Calendar constants the callers pass.
        date.fecha.updateDate(year, month, day);
        date.aceptar.performClick();
        return date;
    }

    static void menuOpens(Activity screen) {
        shadowOf(screen).clearNextStartedActivities();
        // Items and screens are paired by index, and logout opens LoginActivity.
        int[] items = {R.id.consultas, R.id.numero, R.id.perfil, R.id.logout};
        Class<?>[] screens = {ConsultasActivity.class, NumbActivity.class, PerfilActivity.class, LoginActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each click must start exactly the paired screen, read as the next recorded start.
            shadowOf(screen).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    static void clickSms() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // A point, two dates and an apiary, picked as the screen asks for them; the last one sends
    static MapaDinamicoActivity reserve(String token) {
        // Clears the splash start so that answer finds the date screens and the apiary screen in
        // order.
        MapaDinamicoActivity map = open(token, true);
        shadowOf(map).clearNextStartedActivities();
        longPress(map, 22.1234567891, -79.1234567891);
        map.tvIni.performClick();
        answer(map, date(2024, Calendar.MARCH, 1));
        map.tvEnd.performClick();
        answer(map, date(2024, Calendar.MARCH, 10));
        // With the point and dates set, bSend starts the apiary screen. After its answer and an
        // idle, the dialog is showing, which the callers then press with clickSms.
        map.bSend.performClick();
        ApiarioActivity apiario = Robolectric.buildActivity(ApiarioActivity.class).setup().get();
        apiario.apiario.setText("A7");
        apiario.aceptar.performClick();
        answer(map, apiario);
        ShadowLooper.idleMainLooper();
        return map;
    }

    @Test
    public void opensTheSplashWithATokenAndTheLoginWithout() {
        MapaDinamicoActivity withToken = open("t", false);
        // A non-empty token starts SplashActivity, and an empty one starts LoginActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(withToken).getNextStartedActivity().getComponent().getClassName());
        MapaDinamicoActivity without = open("", false);
        assertEquals(LoginActivity.class.getName(), shadowOf(without).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rendersTheCopiedMapAndALongPressSetsThePoint() {
        MapaDinamicoActivity map = open("t", true);
        // The map file is copied to osmdroid/cuba.map under external storage before rendering.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "osmdroid/cuba.map").length() > 0);
        assertEquals(1, map.mapView.getLayerManager().getLayers().size());

        longPress(map, 22.1234567891, -79.1234567891);
        // Labels are cut at eight decimals: 22.1234567891 shows as 22.12345678, not the rounded
        // 22.12345679. The west longitude drops its sign after "O: ".
        assertEquals("N: 22.12345678", map.tvLatitude.getText().toString());
        assertEquals("O: 79.12345678", map.tvLongitude.getText().toString());
        longPress(map, 21.5, -79.5);
        // Shorter values are not padded, so 21.5 stays 21.5.
        assertEquals("N: 21.5 O: 79.5", map.tvLatitude.getText() + " " + map.tvLongitude.getText());
    }

    @Test
    public void withLocationButNoStorageTheMapAsksAgainAndDoesNotRender() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapaDinamicoActivity map = open("t", false);
        // The request lists storage again, and with storage refused the map is never built.
        assertTrue(Arrays.asList(shadowOf(map).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertNull(map.mapView);
    }

    @Test
    public void gpsButtonSetsThePointFromTheLastFixOrSaysWhyNot() {
        MapaDinamicoActivity map = open("t", true);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        map.bLocation.performClick();
        // The button is pressed with the GPS off, then on with no last known fix, then with two
        // fixes; each press uses the latest last known location.
        assertEquals("Debe encender su GPS.", ShadowToast.getTextOfLatestToast());

        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.bLocation.performClick();
        assertEquals("No se ha podido cargar la ubicacion de su GPS, intentelo luego.", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.9876543219);
        fix.setLongitude(-78.9876543219);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        map.bLocation.performClick();
        // The same eight-decimal cut as a long press applies: 21.9876543219 shows as 21.98765432.
        assertEquals("N: 21.98765432 O: 78.98765432", map.tvLatitude.getText() + " " + map.tvLongitude.getText());
        fix.setLatitude(21.5);
        fix.setLongitude(-79.5);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        map.bLocation.performClick();
        assertEquals("N: 21.5 O: 79.5", map.tvLatitude.getText() + " " + map.tvLongitude.getText());
    }

    @Test
    public void sendingAsksForThePointThenTheDatesWhichFillTheirLabels() {
        MapaDinamicoActivity map = open("t", true);
        map.bSend.performClick();
        // The point is checked before the dates.
        assertEquals("Debe definir los datos de latitud y longitud.", ShadowToast.getTextOfLatestToast());

        longPress(map, 22.1234567891, -79.1234567891);
        map.bSend.performClick();
        assertEquals("Debe definir la fecha de inicio o fin de su reservacion.", ShadowToast.getTextOfLatestToast());

        shadowOf(map).clearNextStartedActivities();
        map.tvIni.performClick();
        answer(map, date(2024, Calendar.MARCH, 1));
        map.tvEnd.performClick();
        answer(map, date(2024, Calendar.DECEMBER, 31));
        // Dates read year-month-day, with the month counted from 1 and no zero padding.
        assertEquals("2024-3-1 2024-12-31", map.tvIni.getText() + " " + map.tvEnd.getText());
    }

    @Test
    public void leavingHandsThePointBackToTheProfile() {
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        // localizacion, called with a null view, starts the map for a result.
        perfil.localizacion(null);
        Intent started = shadowOf(perfil).getNextStartedActivityForResult().intent;

        MapaDinamicoActivity map = open("t", true);
        longPress(map, 22.1234567891, -79.1234567891);
        shadowOf(map).clickMenuItem(R.id.salir);
        assertTrue(map.isFinishing());
        // The salir item finishes the map with the point, which reaches the profile's fields with
        // all ten decimals.
        shadowOf(perfil).receiveResult(started, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("22.1234567891 -79.1234567891", perfil.etLat.getText() + " " + perfil.etLon.getText());

        MapaDinamicoActivity up = open("t", true);
        longPress(up, 21.5000000001, -79.5000000001);
        // Up navigation is handled and also returns the point, with the full latitude string in
        // the "latitude" extra.
        assertTrue(up.onSupportNavigateUp());
        assertEquals("21.5000000001", shadowOf(up).getResultIntent().getStringExtra("latitude"));
    }

    @Test
    public void menuOpensEachScreenAndLogoutClearsTheToken() {
        // The menu works without any permissions, and logout leaves an empty token rather than
        // removing it.
        menuOpens(open("t", false));
        assertEquals("", app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "x"));
    }

    @Test
    public void withTheServerDownTheDialogSendsTheReservationBySmsToTheStoredNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        MapaDinamicoActivity map = reserve("t");
        clickSms();
        // With no number stored yet, choosing SMS shows this toast.
        assertEquals("Debe definir un numero de telefono", ShadowToast.getTextOfLatestToast());

        NumbActivity numb = Robolectric.buildActivity(NumbActivity.class).setup().get();
        numb.numb.setText("5351234567");
        numb.save.performClick();
        // The second bSend goes straight to the dialog without a new apiary screen, and the SMS
        // still carries A7.
        map.bSend.performClick();
        ShadowLooper.idleMainLooper();
        clickSms();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5351234567", sms.getDestinationAddress());
        // Fields are joined by *: the point as latitude,longitude with full decimals, "reservar",
        // the two dates in year-month-day form, and the apiary, ending in "***#".
        assertEquals("*apicultor*22.1234567891,-79.1234567891*reservar*2024-3-1*2024-3-10*A7***#", sms.getText());
        assertEquals("Su peticion ha sido enviada.", ShadowToast.getTextOfLatestToast());
    }
}
