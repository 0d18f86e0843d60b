/*
 * Robolectric tests for the wristband readers. Each test starts with a photographer logged in and
 * an open session; codes reach the ZXingScannerView through lerQr, and rows are read back through
 * DBGeral. The tests check that a code joins a session only once, that both readers release the
 * camera on pause and read again on resume, and that the session screens count, add and list
 * codes.
 */
package br.com.zalvotia.bloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import br.com.zalvotia.bloco.activity.AdicionarMidiaActivity;
import br.com.zalvotia.bloco.activity.AdicionarPulseiraActivity;
import br.com.zalvotia.bloco.activity.IniciarSessaoActivity;
import br.com.zalvotia.bloco.activity.LerPulseiraActivity;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Sessao;
import br.com.zalvotia.bloco.model.SessaoQrcode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class AdicionarPulseiraActivityTest extends Host {

    /**
     * Replaced by the last test for each screen, so pulseiras() reads the current session.
     */
    Sessao sessao;

    @Before
    public void sessaoAberta() {
        logado(2);
        sessao = sessao(0);
    }

    static AdicionarPulseiraActivity leitor(Intent intent) {
        return Robolectric.buildActivity(AdicionarPulseiraActivity.class, intent).setup().get();
    }

    static void ler(AdicionarPulseiraActivity leitor, String codigo) throws Exception {
        lerQr((ZXingScannerView) leitor.findViewById(R.id.scannerView), codigo);
    }

    List<SessaoQrcode> pulseiras() {
        // A new DBGeral over the test application, closed once the list is read.
        DBGeral db = new DBGeral(org.robolectric.RuntimeEnvironment.getApplication());
        List<SessaoQrcode> lista = db.getSessaoQrcodes(sessao.getCodSessao());
        db.close();
        return lista;
    }

    @Test
    public void cadaPulseiraEntraUmaVezNaSessao() throws Exception {
        // inicio true is the start-of-session flow, which offers Iniciar Sessão.
        AdicionarPulseiraActivity leitor = leitor(new Intent().putExtra("inicio", true));
        ler(leitor, "P-1");
        assertEquals("Pulseira adicionada na sessão!", mensagem());
        clicar("Adicionar Outro");
        // The same code again gets another message, and no second row is written.
        ler(leitor, "P-1");
        assertEquals("Pulseira já adicionada na sessão!", mensagem());
        clicar("Adicionar Outro");
        ler(leitor, "P-2");
        assertEquals("Pulseira adicionada na sessão!", mensagem());
        clicar("Iniciar Sessão");
        assertEquals(66, shadowOf(leitor).getResultCode());
        assertTrue(leitor.isFinishing());

        // P-1 once and P-2, in the order read.
        assertEquals(2, pulseiras().size());
        assertEquals("P-2", pulseiras().get(1).getQrcode());
    }

    @Test
    public void osLeitoresSoltamACameraAoSairEAReabremAoVoltar() throws Exception {
        // Runs the same checks on both readers.
        for (Class<? extends Activity> tela : new Class[]{LerPulseiraActivity.class, AdicionarPulseiraActivity.class}) {
            ActivityController<? extends Activity> leitor = Robolectric.buildActivity(tela, new Intent().putExtra("inicio", true)).setup();
            ZXingScannerView scanner = leitor.get().findViewById(R.id.scannerView);
            leitor.pause();
            // After pause the scanner's private camera field is null, so the camera was released.
            assertNull(ReflectionHelpers.getField(scanner, "camera"));
            leitor.resume();
            lerQr(scanner, "P-5");
            // LerPulseiraActivity finishes on a read, while AdicionarPulseiraActivity shows its
            // message; either proves that scanning works again.
            assertTrue(leitor.get().isFinishing() || mensagem().equals("Pulseira adicionada na sessão!"));
        }
    }

    @Test
    public void asTelasDaSessaoContamListamEAdicionamPulseiras() throws Exception {
        for (Class<? extends Activity> tela : new Class[]{IniciarSessaoActivity.class, AdicionarMidiaActivity.class}) {
            // A fresh session per screen, so the second screen's count does not carry codes from
            // the first.
            sessao = sessao(0);
            ler(leitor(new Intent().putExtra("inicio", true)), "P-1");
            Activity activity = Robolectric.buildActivity(tela).setup().get();
            Button ver = activity.findViewById(R.id.btnPulseiras);
            // The label is matched exactly as the screen writes it.
            assertEquals("Ver Pulserias (1)", ver.getText().toString());

            activity.findViewById(R.id.btnAdicionar).performClick();
            Intent intent = iniciada(activity, AdicionarPulseiraActivity.class);
            // Opened from a session screen, inicio is false, so the Iniciar button is hidden.
            assertEquals(false, intent.getBooleanExtra("inicio", true));
            AdicionarPulseiraActivity leitor = leitor(intent);
            assertEquals(View.GONE, leitor.findViewById(R.id.btnIniciar).getVisibility());
            ler(leitor, "P-7");
            clicar("Voltar pra Sessão");
            // Hands the reader's result back, after which the screen's count reads 2.
            shadowOf(activity).receiveResult(intent, shadowOf(leitor).getResultCode(), shadowOf(leitor).getResultIntent());
            assertEquals("Ver Pulserias (2)", ver.getText().toString());

            ver.performClick();
            // Ver lists the codes, each followed by a newline.
            assertEquals("P-1\nP-7\n", mensagem());
        }
    }
}
