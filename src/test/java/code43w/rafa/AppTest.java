/*
 * Robolectric tests that drive single screens and SMSModel inside the test application. They fill
 * views and click, then check toasts, preferences, finishing state and result intents. Together
 * they pin down contracts that other code relies on: the extras that DateActivity and
 * ApiarioActivity return, the preference file each screen writes, and which inbox messages
 * SMSModel keeps.
 */
package code43w.rafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The Robolectric application whose preferences and database the screens under test read and
     * write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startOpensTheSplashOnTopAndShowsTheStoredPoint() {
        // commit writes synchronously, so the point is in place before MainActivity reads it
        // during setup.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("latitud", "21.5").putString("longitud", "-79.5").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // On setup MainActivity starts SplashActivity and fills its two fields with the stored
        // "latitud" and "longitud" strings unchanged.
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("21.5", main.etLatitude.getText().toString());
        assertEquals("-79.5", main.etLongitude.getText().toString());
    }

    @Test
    public void splashClosesOnATapAndAfterFourSeconds() {
        SplashActivity tapped = Robolectric.buildActivity(SplashActivity.class).setup().get();
        tapped.findViewById(R.id.mainlayout).performClick();
        assertTrue(tapped.isFinishing());

        SplashActivity waited = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The paused main looper is advanced by hand. At 3900 ms the screen is still open, and the
        // next 100 ms, reaching 4000 ms, finishes it.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertFalse(waited.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(waited.isFinishing());
    }

    @Test
    public void profileRefusesAnEmptyFieldAndShowsTheSavedDataWhenReopened() {
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        perfil.nombre.setText("Ana");
        perfil.nombreEntidad.setText("CCS Flores");
        perfil.numLic.setText("L-12");
        perfil.etLat.setText("21.5");
        perfil.etLon.setText("-79.5");
        perfil.etPlan.setText("100");
        perfil.etReal.setText("90");
        perfil.rbEcologico.setChecked(true);
        perfil.rbUbpc.setChecked(true);

        // salvar is given null as the clicked view. With etProduccion still empty it must refuse
        // with a toast and stay open.
        perfil.salvar(null);
        assertEquals("Debe completar todos los campos.", ShadowToast.getTextOfLatestToast());
        assertFalse(perfil.isFinishing());

        perfil.etProduccion.setText("80");
        perfil.salvar(null);
        assertEquals("Datos salvados.", ShadowToast.getTextOfLatestToast());
        assertTrue(perfil.isFinishing());

        // A new instance reads the saved "perfil" preferences back into every text field and radio
        // button.
        PerfilActivity reopened = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        assertEquals("Ana CCS Flores L-12 21.5 -79.5 100 90 80", reopened.nombre.getText() + " " + reopened.nombreEntidad.getText()
                + " " + reopened.numLic.getText() + " " + reopened.etLat.getText() + " " + reopened.etLon.getText()
                + " " + reopened.etPlan.getText() + " " + reopened.etReal.getText() + " " + reopened.etProduccion.getText());
        assertTrue(reopened.rbEcologico.isChecked());
        assertTrue(reopened.rbUbpc.isChecked());
        // Stored as places in the groups, so new resource ids after an update still match
        SharedPreferences stored = app.getSharedPreferences("perfil", Context.MODE_PRIVATE);
        assertEquals("1 1", stored.getInt("forma", -1) + " " + stored.getInt("entidad", -1));
    }

    @Test
    public void numberScreenRefusesAnEmptyNumberAndStoresOne() {
        NumbActivity numb = Robolectric.buildActivity(NumbActivity.class).setup().get();
        // With the number field empty, save shows the error and the screen stays open.
        numb.save.performClick();
        assertEquals("Debe definir un numero.", ShadowToast.getTextOfLatestToast());
        assertFalse(numb.isFinishing());

        numb.numb.setText("5351234567");
        numb.save.performClick();
        // The number is kept under "numero" in the "numero" preferences file.
        assertEquals("5351234567", app.getSharedPreferences("numero", Context.MODE_PRIVATE).getString("numero", ""));
        assertTrue(numb.isFinishing());
    }

    @Test
    public void dateScreenReturnsYearMonthFromOneAndDay() {
        DateActivity date = Robolectric.buildActivity(DateActivity.class).setup().get();
        // updateDate takes a 0-based month (Calendar.DECEMBER), while the result carries 12.
        date.fecha.updateDate(2024, Calendar.DECEMBER, 31);
        date.aceptar.performClick();

        Intent result = shadowOf(date).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(date).getResultCode());
        assertEquals("2024-12-31", result.getIntExtra("year", 0) + "-" + result.getIntExtra("month", 0) + "-" + result.getIntExtra("day", 0));
    }

    @Test
    public void apiaryScreenRefusesAnEmptyIdAndReturnsOne() {
        ApiarioActivity apiario = Robolectric.buildActivity(ApiarioActivity.class).setup().get();
        apiario.aceptar.performClick();
        assertEquals("Debe definir el apiario.", ShadowToast.getTextOfLatestToast());
        assertFalse(apiario.isFinishing());

        apiario.apiario.setText("A7");
        apiario.aceptar.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(apiario).getResultCode());
        assertEquals("A7", shadowOf(apiario).getResultIntent().getStringExtra("id"));
    }

    @Test
    public void smsModelStoresOnlyNewApicultorAnswersWithoutTheirFirstLine() {
        // The first row's date is built from a Calendar, so its millisecond value matches the
        // Spanish date asserted at the end.
        Calendar march1 = Calendar.getInstance();
        march1.set(2024, Calendar.MARCH, 1, 15, 30, 5);
        MatrixCursor inbox = new MatrixCursor(new String[]{"body", "address", "date"});
        // Rows carry only body, address and date columns, and the first body mixes \r\n and \n
        // line breaks.
        inbox.addRow(new Object[]{"Consulta: Apicultor\r\nlinea 2\nlinea 3", "5350000000", String.valueOf(march1.getTimeInMillis())});
        inbox.addRow(new Object[]{"Consulta: Otro\nlinea 2", "5350000001", "1709300000000"});
        inbox.addRow(new Object[]{"Consulta: Apicultor", "5350000002", "1709300000000"});

        inbox.moveToFirst();
        SMSModel stored = new SMSModel(app, inbox);
        // getId reads 0 after a store and -1 when SMSModel skips the row. The same row read a
        // second time is skipped as a duplicate.
        assertEquals(0, stored.getId());
        assertEquals(-1, new SMSModel(app, inbox).getId());
        inbox.moveToNext();
        // A token other than Apicultor is not kept.
        assertEquals(-1, new SMSModel(app, inbox).getId());
        // A token line alone is kept with an empty body, from an SMS or from the web
        inbox.moveToNext();
        assertEquals("", new SMSModel(app, inbox).getBody());
        assertEquals("", new SMSModel(app, "Consulta: Apicultor").getBody());

        // Three rows were kept: the first inbox row, the token-only SMS and the web string.
        ArrayList<SMSModel> messages = new SMSModel(app).loadFromDataBase();
        assertEquals(3, messages.size());
        // Index 2 is the first inbox row. Only its token line is dropped, and the \n between the
        // remaining two lines is kept.
        assertEquals("linea 2\nlinea 3", messages.get(2).getBody());
        assertEquals("1ro de Marzo del 2024", messages.get(2).getDate());
        assertEquals("Apicultor", messages.get(2).getTokenInNaturalLanguage());
    }

    @Test
    public void loginWithNoAnswerFromTheServerShowsAnErrorAndStays() {
        // Runs the AsyncTask background work at once on the calling thread. onPostExecute is still
        // posted to the main looper, which is why the looper is idled below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.usuario.setText("ana");
        login.password.setText("clave");
        login.entrar.performClick();
        ShadowLooper.idleMainLooper();

        // No token comes back in the test environment, so the failure toast shows and the login
        // screen stays open.
        assertEquals("No se pudo iniciar sesión. Verifique sus datos y su conexión de red.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
