/*
 * Builds query records from incoming SMS rows or web messages and keeps them in the sms table
 * reached through SQLite.connect. Both parsing constructors lowercase the first line and strip
 * "consulta: " to get the token, and store the message only when the token is "apicultor" and no
 * row has the same code, the sender joined to the timestamp with a hyphen. loadFromDataBase reads
 * rows back, newest id first, and each record formats its millisecond timestamp into a Spanish
 * date and a 12-hour time.
 */
package code43w.rafa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;

public class SMSModel {
    private int id = 0;
    private String code = "";
    private String token = "";
    private String address = "";
    private String datetime = "";
    private String date = "";
    private String time = "";
    private String body = "";
    private boolean is_expanded = false;
    private Context context = null;

    public SMSModel(Context context){
        this.context = context;
    }

    /**
     * Parses an SMS cursor row from its body, address and date columns, saving it as a side
     * effect. id ends as -1 when the body is empty, the token is invalid or the code is already
     * stored, and as 0 when the row was inserted; the database id is not read back.
     */
    public SMSModel(Context context, Cursor sms){

        this.context = context;
        this.id = -1;

        this.body = sms.getString(sms.getColumnIndex("body"));

        if(!this.body.equals("")){
            String[] bodylines = this.body.split("\\r?\\n");

            // For example, a first line "Consulta: Apicultor" becomes "apicultor" and is accepted,
            // while "Consulta:Apicultor" stays "consulta:apicultor" and is rejected.
            this.token = bodylines[0].toLowerCase().replace("consulta: ","");

            if(this.isValidToken()) {
                this.code =  sms.getString(sms.getColumnIndex("address")) + "-" +  sms.getString(sms.getColumnIndex("date"));
                if(!this.existsInDataBase()) {

                    this.id = 0;
                    this.address = sms.getString(sms.getColumnIndex("address"));
                    this.datetime = sms.getString(sms.getColumnIndex("date"));
                    this.processDateTime();

                    // The token line is dropped and the rest are rejoined with "\n", so "\r\n"
                    // endings become "\n". A message with only the token line keeps an empty body.
                    this.body = bodylines.length > 1 ? bodylines[1] : "";
                    for (int i = 2; i < bodylines.length; i++) {
                        this.body += "\n" + bodylines[i];
                    }

                    this.save();
                }
            }
        }
    }

    /**
     * Same parsing as the cursor constructor for a message typed outside SMS: the address is "web"
     * and the timestamp is the current time in milliseconds, so two messages in the same
     * millisecond share a code and only the first is stored.
     */
    public SMSModel(Context context, String message){

        this.context = context;
        this.id = -1;

        this.body = message;

        if(!this.body.equals("")){

            String[] bodylines = this.body.split("\\r?\\n");

            this.token = bodylines[0].toLowerCase().replace("consulta: ","");

            if(this.isValidToken()) {
                this.address = "web";

                Long tsLong = System.currentTimeMillis();
                this.datetime = tsLong.toString();

                this.code =  this.address + "-" +  this.datetime;
                if(!this.existsInDataBase()) {

                    this.id = 0;

                    this.processDateTime();

                    this.body = bodylines.length > 1 ? bodylines[1] : "";

                    for (int i = 2; i < bodylines.length; i++) {
                        this.body += "\n" + bodylines[i];
                    }

                    this.save();
                }
            }
        }
    }

    /**
     * Counts rows whose code matches, using a bound parameter, and opens and closes its own
     * connection on each call.
     */
    private boolean existsInDataBase(){

        boolean result = false;

        SQLite dbconnection = new SQLite(this.context);
        SQLiteDatabase database = dbconnection.connect();

        Cursor record = database.rawQuery("select count(*) AS cantidad from sms where code=?", new String[]{this.code}, null);

        if(record.moveToFirst()){
            int cantidad = record.getInt(record.getColumnIndex("cantidad"));
            result = cantidad>0;
        }
        record.close();
        database.close();
        dbconnection.close();

        return result;

    }

    /**
     * Inserts the five text fields; id is left out here and is read back from the id column by
     * loadFromDataBase.
     */
    private void save(){

        SQLite dbconnection = new SQLite(this.context);
        SQLiteDatabase database = dbconnection.connect();

        ContentValues row = new ContentValues();
        row.put("code",this.code);
        row.put("token",this.token);
        row.put("address",this.address);
        row.put("datetime",this.datetime);
        row.put("body",this.body);

        database.insert("sms", "", row);

        database.close();
        dbconnection.close();
    }

    /**
     * The instance is used only for its context; each row becomes a new record filled straight
     * from the columns, bypassing the parsing constructors, so nothing is re-validated or saved
     * again. datetime must hold a millisecond number for processDateTime.
     */
    public ArrayList<SMSModel> loadFromDataBase(){

        ArrayList<SMSModel> messages = new ArrayList<>();

        SQLite dbconnection = new SQLite(this.context);
        SQLiteDatabase database = dbconnection.connect();

        Cursor record = database.rawQuery("select * from sms order by id desc",null,null);
        if(record.moveToFirst()){

            do {
                SMSModel x = new SMSModel(this.context);

                x.id = record.getInt(record.getColumnIndex("id"));
                x.code = record.getString(record.getColumnIndex("code"));
                x.token = record.getString(record.getColumnIndex("token"));
                x.address = record.getString(record.getColumnIndex("address"));
                x.datetime = record.getString(record.getColumnIndex("datetime"));
                x.body = record.getString(record.getColumnIndex("body"));

                x.processDateTime();

                messages.add(x);

            }while(record.moveToNext());
        }
        record.close();
        database.close();
        dbconnection.close();

        return messages;
    }

    public int getId(){
        return this.id;
    }

    public String getCode(){
        return this.code;
    }

    /**
     * The token is kept lowercase; callers get it in upper case.
     */
    public String getToken(){
        return this.token.toUpperCase();
    }

    public String getAddress(){
        return this.address;
    }

    public String getDate(){ return this.date; }

    public String getTime(){ return this.time; }

    public String getBody(){
        return this.body;
    }

    public boolean is_expanded(){
        return this.is_expanded;
    }

    /**
     * Fluent setter for the display flag; the flag is never written to the database.
     */
    public SMSModel is_expanded(boolean is_expanded){
        this.is_expanded = is_expanded;
        return this;
    }

    /**
     * Turns datetime, epoch milliseconds as a string, into display text: day 1 becomes "1ro", and
     * the 5th of March gives "5 de Marzo del" followed by the year; time uses "hh:mm:ss a", a
     * 12-hour clock with an AM/PM marker. A non-numeric datetime makes Long.valueOf throw.
     */
    private void processDateTime(){
        Date tempdate = new Date(Long.valueOf(this.datetime));

        int day = Integer.valueOf(DateFormat.format("d",tempdate).toString());
        int month = Integer.valueOf(DateFormat.format("M",tempdate).toString());
        int year = Integer.valueOf(DateFormat.format("yyyy",tempdate).toString());

        this.date = "";
        if(day==1){
            this.date = "1ro";
        }else{
            this.date = String.valueOf(day);
        }

        String[] month_names = {"Enero","Febrero","Marzo","Abril","Mayo","Junio","Julio","Agosto","Septiembre","Octubre","Noviembre","Diciembre"};

        // The "M" pattern yields 1 to 12, so month-1 indexes the array from 0.
        this.date += " de " + month_names[month-1] + " del " + String.valueOf(year);

        this.time = DateFormat.format("hh:mm:ss a",tempdate).toString();

    }

    private boolean isValidToken(){
        boolean result = false;

        if(this.token.equals("apicultor")) result = true;

        return result;
    }

    /**
     * Returns "Apicultor" for the only valid token and an empty string otherwise.
     */
    public String getTokenInNaturalLanguage(){
        String result = "";

        if(this.token.equals("apicultor")) result = "Apicultor";

        return result;
    }

}
