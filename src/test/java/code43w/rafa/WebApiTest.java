/*
 * Robolectric tests that drive the login, reservation and main-screen screens against the
 * ApiServer from stubs/, which runs as a separate process for the whole class. The token that
 * login() stores is what the later web calls send. The server keeps its tokens and reservations in
 * memory between the tests of one run.
 */
package code43w.rafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that go through the web API, with the server from stubs/ running on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The server is started once per class, not once per test, so it has to be up before the first
     * Robolectric activity is built.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.stop();
    }

    @Before
    public void runTasksInPlace() {
        // With Runnable::run as the executor, each AsyncTask's background work runs at once on the
        // calling thread, so a click's HTTP call has finished before the test checks its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private String login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.usuario.setText("ana");
        login.entrar.performClick();
        // Only the user name is set, so this first click is expected to be refused with this
        // toast, and the screen stays open.
        assertEquals("Debe definir el usuario y la contraseña.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        login.password.setText("clave");
        login.entrar.performClick();
        // Runs what the finished task posted to the main thread, such as the toast and the call
        // that finishes the activity.
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        return app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "");
    }

    @Test
    public void loginStoresTheServersToken() {
        // A token is 36 characters long, the length of UUID.randomUUID().toString() in ApiServer:
        // 32 hex digits plus 4 hyphens.
        assertEquals(36, login().length());
    }

    @Test
    public void reservationIsStoredAsAnAnswerAndNotified() {
        MapaDinamicoActivityTest.reserve(login());

        assertEquals("Se ha recibido una respuesta sobre su reservación.", ShadowToast.getTextOfLatestToast());
        ArrayList<SMSModel> answers = new SMSModel(app).loadFromDataBase();
        assertEquals("Reservación aceptada: apiario A7 en 22.1234567891,-79.1234567891 del 2024-3-1 al 2024-3-10.",
                answers.get(0).getBody());
    }

    @Test
    public void mainScreenQueryStoresTheAnswerAndNotifiesIt() {
        String token = login();
        new IDEApi(app).get("B2", "21.5", "-79.5", "2025-1-1", "2025-1-31");
        // Because commit writes synchronously, the point is already stored when MainActivity is
        // built below. 21.501 is about 0.11 km north of the 21.5 used above, well inside
        // ApiServer's RADIUS_KM of 1.0.
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("latitud", "21.501").putString("longitud", "-79.5").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.etCant.setText("2");
        main.bEnviar.performClick();
        ShadowLooper.idleMainLooper();

        // The query's answer has to arrive as exactly one new stored message.
        assertEquals("Se adicionó 1 nuevo mensaje a la base de datos.", ShadowToast.getTextOfLatestToast());
        assertTrue(new SMSModel(app).loadFromDataBase().get(0).getBody().contains("Apiario B2: del 2025-1-1 al 2025-1-31"));
    }
}
