/*
 * Opens the local database rafa.db at version 1 and creates its sms table when the file is first
 * made. connect hands out the writable database.
 */
package code43w.rafa;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base de datos local con la tabla sms, donde SMSModel guarda las respuestas recibidas.
 */
public class SQLite extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "rafa.db";
    private static final int DATABASE_VERSION = 1;

    public SQLite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public SQLiteDatabase connect() {
        return this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when rafa.db does not exist yet, so a change to this statement does not reach
        // databases already on a device.
        db.execSQL("create table sms (id integer primary key autoincrement, code text, token text, address text, datetime text, body text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
