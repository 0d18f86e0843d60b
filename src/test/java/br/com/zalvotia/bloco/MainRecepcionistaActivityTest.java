/*
 * Covers the receptionist's home: the greeting and participant count, syncing pending participants
 * to the web service, exporting participants to an .xls sheet shared through a chooser, and
 * logout. Setup stores a receptionist, profile 1, and builds the home once per test. pendente
 * stores participants with sync flag 0, and the tests read back what the server holds, what is
 * still pending and what is written to external storage. A sync with nothing pending shows its own
 * message, and logout is refused while anything is pending.
 */
package br.com.zalvotia.bloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import br.com.zalvotia.bloco.activity.CadastrarActivity;
import br.com.zalvotia.bloco.activity.LoginActivity;
import br.com.zalvotia.bloco.activity.MainRecepcionistaActivity;
import br.com.zalvotia.bloco.db.DBGeral;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

public class MainRecepcionistaActivityTest extends Host {

    MainRecepcionistaActivity home;

    @Before
    public void recepcionistaNaHome() {
        logado(1);
        home = Robolectric.buildActivity(MainRecepcionistaActivity.class).setup().get();
    }

    /**
     * Text of the TextView with this id on the home.
     */
    String texto(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void saudacaoEContagemAtualizadaNaVolta() throws Exception {
        assertEquals("Bem vindo(a), Renata Recepção", texto(R.id.txtNome));
        assertEquals("Você possui 0 cadastros", texto(R.id.txtCadastros));

        home.findViewById(R.id.btnCadastro).performClick();
        Intent cadastro = iniciada(home, CadastrarActivity.class);
        // Registers one participant before the home gets its result back.
        CadastrarActivityTest.cadastrar("Ana", "12345678901", "11987654321", "P-1");
        // Delivering the result makes the home recount, and the line switches to the singular.
        shadowOf(home).receiveResult(cadastro, 0, null);
        assertEquals("Você possui 1 cadastro", texto(R.id.txtCadastros));
    }

    @Test
    public void sincronizaOsPendentesEDepoisNadaFalta() throws Exception {
        pendente("Ana", "P-1");
        pendente("Bruno", "P-2");
        home.findViewById(R.id.btnSincronizar).performClick();
        assertEquals("Cadastros sincronizados com sucesso!", mensagem());

        // The server keeps the order of sending, so Bruno, stored second, comes second.
        List<Map<String, String>> noServidor = web.participantes("7");
        assertEquals(2, noServidor.size());
        assertEquals("Bruno", noServidor.get(1).get("nome"));
        assertEquals("P-2", noServidor.get(1).get("pulseira"));
        // The user code is the one pendente stores.
        assertEquals("11", noServidor.get(1).get("cod_usuario"));
        // A successful sync clears the sync flag of both participants.
        assertEquals(0, pendentes().size());

        clicar("Ok");
        home.findViewById(R.id.btnSincronizar).performClick();
        assertEquals("Todos os dados foram sincronizados!", mensagem());
    }

    @Test
    public void recusaDoServidorMostraOErroEFicaPendente() throws Exception {
        // An empty name makes the server reply with its own error, shown as is, and the
        // participant stays pending.
        pendente("", "P-1");
        home.findViewById(R.id.btnSincronizar).performClick();
        assertEquals("Campo obrigatório não informado: nome", mensagem());
        assertEquals(1, pendentes().size());
    }

    @Test
    public void exportaParaPlanilhaECompartilha() throws Exception {
        pendente("Ana", "P-1");
        pendente("Bruno", "P-2");
        home.findViewById(R.id.btnExportar).performClick();
        // The export asks for storage permission before writing the sheet.
        permitir(home, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Null because a chooser intent names no activity class.
        Intent escolha = iniciada(home, null);
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI under the app's provider authority, not a file
        // path.
        assertEquals("br.com.zalvotia.bloco.provider", uri.getAuthority());
        // Exporting also marks the participants as synced.
        assertEquals(0, pendentes().size());

        File[] planilhas = new File(Environment.getExternalStorageDirectory(), "bloco").listFiles();
        assertEquals(1, planilhas.length);
        // Exactly one sheet, named cadastros_ followed by digits and .xls, and the shared URI
        // points at it.
        assertTrue(planilhas[0].getName().matches("cadastros_\\d+\\.xls"));
        assertTrue(uri.getPath().endsWith(planilhas[0].getName()));
        Sheet folha = Workbook.getWorkbook(planilhas[0]).getSheet(0);
        // One header row plus one row per participant, in insertion order.
        assertEquals(3, folha.getRows());
        String[] cabecalho = {"Nome", "Celular", "CPF", "E-mail", "Pulseira"};
        String[] bruno = {"Bruno", "(11) 98765-4321", "123.456.789-01", "participante@exemplo.com", "P-2"};
        for (int c = 0; c < 5; c++) {
            // jxl indexes cells by column first, then row.
            assertEquals(cabecalho[c], folha.getCell(c, 0).getContents());
            assertEquals(bruno[c], folha.getCell(c, 2).getContents());
        }
    }

    @Test
    public void sairRecusadoComPendenteESimLimpaTudo() throws Exception {
        pendente("Ana", "P-1");
        home.findViewById(R.id.txtSair).performClick();
        assertEquals("Você precisa sincronizar os dados antes de sair!", mensagem());

        // Syncing first clears what blocks logout.
        home.findViewById(R.id.btnSincronizar).performClick();
        assertEquals("Cadastros sincronizados com sucesso!", mensagem());
        home.findViewById(R.id.txtSair).performClick();
        assertEquals("Deseja realmente fazer logout?", mensagem());
        clicar("Sim");
        iniciada(home, LoginActivity.class);
        DBGeral db = new DBGeral(home);
        // Logout removes the stored user and the participants.
        assertEquals(null, db.getUsuarioLogado());
        assertEquals(0, db.getParticipantes().size());
        db.close();
    }
}
