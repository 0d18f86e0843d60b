/*
 * Drives the login screen against the local web service. entrar builds a fresh screen, fills it
 * and taps the button, and usuario reads back the stored logged-in user. The tests check which
 * home starts for each profile and which message each kind of failure shows. When a test stops web
 * it starts a new WebService in a new folder afterwards, so desligar always has one to stop.
 */
package br.com.zalvotia.bloco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import br.com.zalvotia.bloco.activity.LoginActivity;
import br.com.zalvotia.bloco.activity.MainFotografoActivity;
import br.com.zalvotia.bloco.activity.MainRecepcionistaActivity;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Usuario;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.ServerSocket;

import stubs.WebService;

public class LoginActivityTest extends Host {

    /**
     * A new activity on each call lets one test submit several times; the caller then waits with
     * mensagem or iniciada, since the request finishes asynchronously.
     */
    static LoginActivity entrar(String email, String senha) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtLogin)).setText(email);
        ((EditText) login.findViewById(R.id.edtSenha)).setText(senha);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /**
     * Returns null when no user is stored, which the wrong-password case checks.
     */
    static Usuario usuario(Context context) {
        DBGeral db = new DBGeral(context);
        Usuario u = db.getUsuarioLogado();
        db.close();
        return u;
    }

    @Test
    public void recepcionistaEntraEOUsuarioFicaGuardado() throws Exception {
        LoginActivity login = entrar("recepcao@bloco.example", "recepcao123");
        // Profile 1 goes to the receptionist's home.
        iniciada(login, MainRecepcionistaActivity.class);
        assertEquals("Renata Recepção", usuario(login).getNome());
        assertEquals(1, usuario(login).getCodPerfil());

        // a stored user skips the form
        iniciada(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainRecepcionistaActivity.class);
    }

    @Test
    public void fotografoVaiParaASuaHome() throws Exception {
        iniciada(entrar("foto@bloco.example", "foto123"), MainFotografoActivity.class);
    }

    @Test
    public void errosDoFormularioDaConexaoEDoServidor() throws Exception {
        // An empty password produces the form message.
        LoginActivity login = entrar("recepcao@bloco.example", "");
        assertEquals("Preencha os campos necessários!", mensagem());

        login = entrar("recepcao@bloco.example", "errada");
        assertEquals("E-mail ou senha inválidos", mensagem());
        assertEquals(null, usuario(login));

        // With the service stopped the connection fails and the generic retry message shows.
        web.parar();
        entrar("recepcao@bloco.example", "recepcao123");
        assertEquals("Tente novamente mais tarde.", mensagem());
        web = new WebService(pasta.newFolder("servidor2"));

        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app reports that it is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        entrar("recepcao@bloco.example", "recepcao123");
        assertEquals("Conecte a internet!", mensagem());
    }

    @Test
    public void semRespostaOferecerTentarDeNovoQueEntra() throws Exception {
        web.parar();
        LoginActivity login;
        try (ServerSocket mudo = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            login = entrar("foto@bloco.example", "foto123");
            // Blocks until the app connects, so the timeout starts from a live but silent
            // connection.
            mudo.accept();
            assertEquals("A conexão demorou demais para responder.", mensagem());
        }
        web = new WebService(pasta.newFolder("servidor2"));
        // The silent socket is closed and a working service is running, so retrying signs in.
        clicar("Tentar novamente");
        iniciada(login, MainFotografoActivity.class);
    }
}
