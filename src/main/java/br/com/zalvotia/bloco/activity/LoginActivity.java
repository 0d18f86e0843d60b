/*
 * Runs the login screen. On creation it reads a stored logged-in user from the local database and,
 * if one exists, goes straight to a home screen chosen by profile. Otherwise the button checks
 * connectivity and the fields, shows a blocking progress dialog, and posts email and password as
 * form fields from a background thread. The worker parses the JSON reply, fills usuario or
 * strError, and signals the main thread through handler (0 error, 1 success) or, on a timeout,
 * through handlerConnection. Those handlers dismiss the dialog, so it must be shown before the
 * thread starts, and a successful user is saved locally before navigating.
 */
package br.com.zalvotia.bloco.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.conection.FileUploader;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Usuario;
import br.com.zalvotia.bloco.util.ZalvotiaUtil;

import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Activity activity;
    private ProgressDialog dialog;

    private EditText edtLogin;
    private EditText edtSenha;
    private Button btnLogin;
    private TextView lkbEsqueceuSenha;

    /**
     * Holds either the stored user or the one built from the server reply; the worker thread fills
     * it before sending message 1, and success() and home() read it afterwards.
     */
    private Usuario usuario;

    /**
     * Set by the worker thread just before message 0 is sent, so error() always shows the latest
     * failure text.
     */
    private String strError;

    // Connection
    private int connMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Verifica usuario ja logado
        DBGeral dbGeral = new DBGeral(this);
        // A null result means no stored login, and the form stays on screen.
        usuario = dbGeral.getUsuarioLogado();
        dbGeral.close();

        // Must be set before home() at the end of onCreate and before any handler runs, since both
        // use it as the context.
        activity = this;

        // Find Elements
        edtLogin = (EditText) findViewById(R.id.edtLogin);
        edtSenha = (EditText) findViewById(R.id.edtSenha);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        lkbEsqueceuSenha = (TextView) findViewById(R.id.txtEsqueceuSenha);

        // Action
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        if (usuario != null) { home(); }
    }

    private void home() {
        Intent i;
        // Profile code 2 opens the photographer screen; any other value opens the receptionist
        // screen.
        if (usuario.getCodPerfil() == 2) {
            i = new Intent(activity, MainFotografoActivity.class);
        } else {
            i = new Intent(activity, MainRecepcionistaActivity.class);
        }

        startActivity(i);
    }

    private void login() {
        // Validacao
        if (!ZalvotiaUtil.isConexaoInternet(this)) {
            ZalvotiaUtil.showError(this, "Sem Conexão", "Conecte a internet!");
            return;
        }

        final String strLogin = edtLogin.getText().toString();
        final String strSenha = edtSenha.getText().toString();
        // Only empty text is rejected; nothing is trimmed, so a field of spaces is sent as is.
        if (strLogin.isEmpty() || strSenha.isEmpty()) {
            ZalvotiaUtil.showError(activity, "Erro no login", "Preencha os campos necessários!");
        } else {
            dialog = new ProgressDialog(activity);
            dialog.setMessage("Efetuando login...");
            dialog.setIndeterminate(false);
            // Cannot be cancelled, so it stays up until one of the handlers dismisses it.
            dialog.setCancelable(false);
            dialog.show();

            // The request runs off the main thread, and results come back through the handlers,
            // which were created on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        String requestURL = "https://app.example/ws/login.php";
                        FileUploader multipart = new FileUploader(requestURL, "UTF-8");

                        multipart.addFormField("email", strLogin);
                        multipart.addFormField("senha", strSenha);

                        String strResponse = multipart.execute();

                        try {
                            JSONObject json = new JSONObject(strResponse);
                            // A missing or non-boolean "success" throws JSONException and falls
                            // into the generic retry message below.
                            boolean success = json.getBoolean("success");
                            if (success) {

                                // Cria usuario
                                usuario = new Usuario();

                                JSONObject jsonUsuario = json.getJSONObject("usuario");

                                usuario.setCodUsuario(jsonUsuario.getString("cod_usuario"));
                                // This integer decides which home screen home() opens.
                                usuario.setCodPerfil(jsonUsuario.getInt("cod_perfil"));
                                usuario.setCodEvento(jsonUsuario.getString("cod_evento"));
                                usuario.setCodAtividade(jsonUsuario.getString("cod_atividade"));
                                usuario.setNome(jsonUsuario.getString("nome"));
                                usuario.setEmail(jsonUsuario.getString("email"));
                                // Sent only after every user field is set, so success() gets a
                                // complete user.
                                handler.sendEmptyMessage(1);
                            } else {
                                strError = json.getString("error");
                                handler.sendEmptyMessage(0);
                            }
                        } catch (JSONException je) {
                            // Malformed or incomplete JSON is shown to the user as the generic
                            // retry message.
                            je.printStackTrace();
                            strError = "Tente novamente mais tarde.";
                            handler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        // Only an exact SocketTimeoutException leads to the timeout prompt, so
                        // subclasses do not match; connMethod is stored before the message because
                        // the handler reads it on the main thread. Any other failure is shown as
                        // an error.
                        if (e.getClass() == SocketTimeoutException.class) {
                            connMethod = 2;
                            handlerConnection.sendEmptyMessage(0);
                        } else {
                            strError = "Tente novamente mais tarde.";
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
            }).start(); // Final Thread
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes other than 0 and 1 are ignored.
            if (msg.what == 0) { error(); } else if (msg.what == 1) { success(); }
        }
    };

    private void success() {
        dialog.dismiss();

        DBGeral db = new DBGeral(activity);

        // The user is saved locally first, so on the next launch onCreate can skip the form; if
        // saving fails, the screen stays on login.
        if (db.insertUsuario(usuario)) {
            db.close();
            home();
        } else {
            db.close();
            ZalvotiaUtil.showError(activity, "Erro no login", "Tente novamente mais tarde.");
        }
    }

    private void error() {
        dialog.dismiss();
        ZalvotiaUtil.showError(activity, "Erro no login", strError);
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the launcher instead of returning to an earlier screen, and this
        // activity is not finished.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Handler Connection
    private Handler handlerConnection = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed before the timeout prompt, and before login() runs again, which creates a
            // new dialog.
            dialog.dismiss();

            if (msg.what == 0) {
                // Receives this handler and connMethod; a message with what 2 sent here re-runs
                // login(), which re-reads the fields.
                ZalvotiaUtil.ConnectionTimeout(activity, handlerConnection, connMethod);
            } else if (msg.what == 2) {
                login();
            }
        }
    };
}
