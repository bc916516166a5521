/*
 * Checks that both fields are filled, then posts them through IDEApi in a background AsyncTask.
 * Back on the UI thread it stores the returned token under "token" in the "token" preferences and
 * closes. A null or empty token shows an error and leaves the screen open.
 */
package code43w.rafa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Inicio de sesión: cambia el usuario y la contraseña por un token de la API web y lo guarda en
 * las preferencias "token".
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Holds the activity for the anonymous listener and task, since inside them this refers to
     * themselves.
     */
    LoginActivity context = null;
    EditText usuario = null;
    EditText password = null;
    Button entrar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.context = this;
        this.usuario = this.findViewById(R.id.usuario);
        this.password = this.findViewById(R.id.password);
        this.entrar = this.findViewById(R.id.entrar);
        this.entrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.login();
            }
        });
    }

    private void login() {
        // Read on the UI thread and captured as final so the background task can use them.
        final String user = this.usuario.getText().toString();
        final String pass = this.password.getText().toString();

        if (user.isEmpty() || pass.isEmpty()) {
            IoC.getMessageService(this).showError("Debe definir el usuario y la contraseña.");
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                IDEApi api = new IDEApi(context);
                // Network calls may not run on the main thread, so both run here. With no
                // connection the request is skipped and the result is null.
                return api.isConnected() ? api.login(user, pass) : null;
            }

            @Override
            protected void onPostExecute(String token) {
                if (token == null || token.isEmpty()) {
                    IoC.getMessageService(context).showError("No se pudo iniciar sesión. Verifique sus datos y su conexión de red.");
                } else {
                    SharedPreferences token_file = getSharedPreferences("token", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = token_file.edit();
                    editor.putString("token", token);
                    // apply writes the file asynchronously, but later reads in this process
                    // already see the new token.
                    editor.apply();

                    context.finish();
                }
            }
        }.execute();
    }
}
