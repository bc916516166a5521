/*
 * Sends form-encoded POST requests to the web API, whose base URL is the api_url string resource
 * with one path per call. The get overloads post a reservation or a query with the stored session
 * token and wrap any answer body in an SMSModel. login posts the credentials and reads the token
 * from the answer. A non-200 status or an IOException makes post return null, which every caller
 * passes on as null.
 */
package code43w.rafa;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Cliente de la API web. Cada llamada envía el token de sesión guardado en las preferencias
 * "token"; una respuesta rechazada o ausente se devuelve como null.
 */
public class IDEApi {

    private Context context = null;

    public IDEApi(Context context) {
        this.context = context;
    }

    /**
     * Returns false when there is no active network at all, because getActiveNetworkInfo then
     * returns null.
     */
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // Reservación de un punto para un apiario entre dos fechas
    public SMSModel get(String apiario, String latitude, String longitude, String inicio, String fin) {
        return this.toModel(this.post("reservar", "token", this.getToken(), "apiario", apiario,
                "latitud", latitude, "longitud", longitude, "inicio", inicio, "fin", fin));
    }

    // Respuestas de una consulta (token de consulta, p. ej. "apicultor") en un punto
    public SMSModel get(String token, String latitude, String longitude) {
        return this.toModel(this.post("consultar", "token", this.getToken(), "consulta", token,
                "latitud", latitude, "longitud", longitude));
    }

    // Cambia el usuario y la contraseña por un token de sesión, o null si no se obtiene
    public String login(String usuario, String password) {
        // Login is the one call that sends no session token.
        String answer = this.post("login", "usuario", usuario, "password", password);
        if (answer == null)
            return null;

        // The token is the second line, trimmed. For an answer "OK\nabc \n" this returns "abc",
        // and a one-line answer gives null.
        String[] lines = answer.split("\\r?\\n");
        return lines.length > 1 ? lines[1].trim() : null;
    }

    private SMSModel toModel(String answer) {
        return answer == null ? null : new SMSModel(this.context, answer);
    }

    private String getToken() {
        SharedPreferences token_file = this.context.getSharedPreferences("token", Context.MODE_PRIVATE);
        // Returns an empty string when no session has been saved, and that empty value is still
        // sent as the token field.
        return token_file.getString("token", "");
    }

    private String post(String path, String... params) {
        try {
            StringBuilder form = new StringBuilder();
            // params must alternate name and value. Each pair is URL-encoded as UTF-8 and the
            // pairs are joined with &, so ("a", "x y", "b", "1") gives a=x+y&b=1.
            for (int i = 0; i < params.length; i += 2) {
                if (i > 0)
                    form.append('&');
                form.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }

            URL url = new URL(this.context.getResources().getString(R.string.api_url) + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Waits up to 10 s to connect and 20 s for each read; a timeout raises an IOException,
            // which ends the call with null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            OutputStream output = connection.getOutputStream();
            output.write(form.toString().getBytes("UTF-8"));
            output.close();

            // Only status 200 counts as an answer, and any other code returns null without reading
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop, so the whole body is
            // collected before it is decoded.
            while ((length = input.read(buffer)) > 0) {
                answer.write(buffer, 0, length);
            }
            input.close();
            connection.disconnect();

            return answer.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
