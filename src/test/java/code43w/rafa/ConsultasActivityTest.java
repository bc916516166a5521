/*
 * Robolectric tests of the answers list, reading an SMS inbox served by a ContentProvider declared
 * in the test. One test opens the screen with READ_SMS granted and checks that inbox answers are
 * listed once each, newest first, and that a tap toggles the body. The other opens it without the
 * permission and checks the request, the list of already stored rows, and the inbox read after a
 * grant.
 */
package code43w.rafa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsultasActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // The phone's SMS inbox, oldest first
    public static class Inbox extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor inbox = new MatrixCursor(new String[]{"body", "address", "date"});
            inbox.addRow(new Object[]{"Consulta: Apicultor\nPrimera respuesta", "5350000000", "1709300000000"});
            inbox.addRow(new Object[]{"Hola", "5350000001", "1709400000000"});
            inbox.addRow(new Object[]{"Consulta: Apicultor\nSegunda respuesta", "5350000000", "1709500000000"});
            return inbox;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Before
    public void registerInbox() {
        Robolectric.setupContentProvider(Inbox.class, "sms");
    }

    private TextView row(ConsultasActivity consultas, int position, int view) {
        ListAdapter adapter = consultas.lista.getAdapter();
        // convertView is null on every call, so each call inflates a fresh row built from the
        // model's current state.
        return adapter.getView(position, null, consultas.lista).findViewById(view);
    }

    @Test
    public void listsTheInboxAnswersOnceEachNewestFirstAndATapTogglesTheBody() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // The first opening reads the inbox and stores its answers. The second reads it again, so
        // the count of 2 shows that no answer is stored twice.
        Robolectric.buildActivity(ConsultasActivity.class).setup();
        ConsultasActivity consultas = Robolectric.buildActivity(ConsultasActivity.class).setup().get();

        assertEquals(2, consultas.lista.getAdapter().getCount());
        assertEquals("Apicultor", row(consultas, 0, R.id.tvToken).getText().toString());
        // Row 0 is the third inbox row, the newest answer, and its body has the token line
        // removed.
        assertEquals("Segunda respuesta", row(consultas, 0, R.id.tvCuerpo).getText().toString());
        assertEquals("Primera respuesta", row(consultas, 1, R.id.tvCuerpo).getText().toString());
        SMSModel newest = (SMSModel) consultas.lista.getAdapter().getItem(0);
        // The date label is the model's date and its time joined by one space.
        assertEquals(newest.getDate() + " " + newest.getTime(), row(consultas, 0, R.id.tvFecha).getText().toString());

        assertEquals(View.GONE, row(consultas, 0, R.id.tvCuerpo).getVisibility());
        // performItemClick at position 0 runs the list's item listener, which flips the expanded
        // flag on each call.
        consultas.lista.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, row(consultas, 0, R.id.tvCuerpo).getVisibility());
        consultas.lista.performItemClick(null, 0, 0);
        assertEquals(View.GONE, row(consultas, 0, R.id.tvCuerpo).getVisibility());
    }

    @Test
    public void withoutReadSmsItAsksForItListsWhatIsStoredAndReadsTheInboxOnceGranted() {
        // An answer stored from a web string before the screen opens is the only row the list can
        // show without READ_SMS.
        new SMSModel(app, "Consulta: Apicultor\nRespuesta web");
        ConsultasActivity consultas = Robolectric.buildActivity(ConsultasActivity.class).setup().get();

        assertEquals(Manifest.permission.READ_SMS, shadowOf(consultas).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, consultas.lista.getAdapter().getCount());
        assertEquals("Respuesta web", row(consultas, 0, R.id.tvCuerpo).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // The request code is taken from the recorded request, so it matches the activity's own
        // constant.
        consultas.onRequestPermissionsResult(shadowOf(consultas).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The 3 rows are the web answer plus the two inbox answers read after the grant.
        assertEquals(3, consultas.lista.getAdapter().getCount());
    }
}
