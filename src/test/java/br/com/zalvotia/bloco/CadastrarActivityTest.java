/*
 * Robolectric tests for registering a participant. The helper types the form, presses Cadastrar,
 * grants the camera if asked, scans a wristband in LerPulseiraActivity and passes the result back.
 * One test checks that the masks shape CPF and phone and that the row is saved as pending; the
 * other checks that an empty name or CPF saves nothing.
 */
package br.com.zalvotia.bloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import br.com.zalvotia.bloco.activity.CadastrarActivity;
import br.com.zalvotia.bloco.activity.LerPulseiraActivity;
import br.com.zalvotia.bloco.model.Participante;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CadastrarActivityTest extends Host {

    /** Fills the form as a user types, presses Cadastrar, grants the camera and scans the code. */
    static CadastrarActivity cadastrar(String nome, String cpf, String celular, String pulseira) throws Exception {
        CadastrarActivity cadastro = Robolectric.buildActivity(CadastrarActivity.class).setup().get();
        ((EditText) cadastro.findViewById(R.id.edtNome)).setText(nome);
        ((EditText) cadastro.findViewById(R.id.edtCpf)).setText(cpf);
        ((EditText) cadastro.findViewById(R.id.edtCelular)).setText(celular);
        ((EditText) cadastro.findViewById(R.id.edtEmail)).setText("ana@exemplo.com");
        cadastro.findViewById(R.id.btnCadastrar).performClick();

        ShadowActivity sombra = shadowOf(cadastro);
        // The prompt is answered only when one was requested, so the helper works whether or not
        // the camera was granted already.
        if (sombra.getLastRequestedPermission() != null) {
            permitir(cadastro, Manifest.permission.CAMERA);
        }

        // The reader opens after Cadastrar even with an empty name or CPF; the check shows only
        // once its result comes back.
        Intent intent = iniciada(cadastro, LerPulseiraActivity.class);
        LerPulseiraActivity leitor = Robolectric.buildActivity(LerPulseiraActivity.class, intent).setup().get();
        lerQr((ZXingScannerView) leitor.findViewById(R.id.scannerView), pulseira);
        assertTrue(leitor.isFinishing());
        // The message and the saved row are checked only after this result is passed back.
        sombra.receiveResult(intent, shadowOf(leitor).getResultCode(), shadowOf(leitor).getResultIntent());
        return cadastro;
    }

    @Before
    public void recepcionista() {
        logado(1);
    }

    @Test
    public void cadastraComMascarasEPulseiraLida() throws Exception {
        CadastrarActivity cadastro = cadastrar("Ana Souza", "12345678901", "11987654321", "PULSEIRA-0042");
        assertEquals("O cadastro foi realizado com sucesso!", mensagem());

        Participante p = participantes().get(0);
        assertEquals("Ana Souza", p.getNome());
        // The digits typed come out masked: 12345678901 as 123.456.789-01 and 11987654321 as (11)
        // 98765-4321.
        assertEquals("123.456.789-01", p.getCpf());
        assertEquals("(11) 98765-4321", p.getCelular());
        assertEquals("PULSEIRA-0042", p.getPulseira());
        assertEquals("7", p.getCodEvento());
        // New rows start unsynced.
        assertEquals(0, p.getSincronizado());

        clicar("Obrigado");
        // The Obrigado button closes the screen.
        assertTrue(cadastro.isFinishing());
    }

    @Test
    public void nomeOuCpfVazioNaoSalva() throws Exception {
        cadastrar("", "12345678901", "", "P1");
        assertEquals("Preencha os campos necessários!", mensagem());
        cadastrar("Ana", "", "", "P2");
        assertEquals("Preencha os campos necessários!", mensagem());
        // Neither attempt wrote a row.
        assertEquals(0, participantes().size());
    }
}
