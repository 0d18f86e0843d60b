/*
 * Covers the photographer's home: what it does with stored sessions when it opens, the flow that
 * starts a session, syncing participants, photos and wristbands to the web service, stopping that
 * sync, and logout. Each test stores a photographer first, writes sessions, photos and wristbands
 * straight into the database and files into bloco/, then builds the home so that its start sees
 * them. In these tests session status 0 is open, 1 closed and waiting, and 2 sent; photos move
 * from 1 to 2 once sent.
 */
package br.com.zalvotia.bloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import br.com.zalvotia.bloco.activity.AdicionarMidiaActivity;
import br.com.zalvotia.bloco.activity.AdicionarPulseiraActivity;
import br.com.zalvotia.bloco.activity.IniciarSessaoActivity;
import br.com.zalvotia.bloco.activity.LoginActivity;
import br.com.zalvotia.bloco.activity.MainFotografoActivity;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Sessao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MainFotografoActivityTest extends Host {

    @Before
    public void fotografo() {
        logado(2);
    }

    /**
     * The counter line, whose wording switches between singular and plural.
     */
    static String contagem(MainFotografoActivity home) {
        return ((TextView) home.findViewById(R.id.txtCadastros)).getText().toString();
    }

    /**
     * Null when no session is open, as the assertions expect.
     */
    static Sessao aberta() {
        DBGeral db = new DBGeral(org.robolectric.RuntimeEnvironment.getApplication());
        Sessao s = db.getSessaoAberta();
        db.close();
        return s;
    }

    @Test
    public void homeFechaASessaoAbertaComFotosEEntraNoWifiDoCartao() throws Exception {
        Sessao s = sessao(0);
        foto(s, "IMG_0001.JPG", 1, 1, 10);
        // Opening the home closes an open session that has photos, moving it to status 1.
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        assertEquals("Bem vindo(a), Fábio Fotógrafo", ((TextView) home.findViewById(R.id.txtNome)).getText().toString());
        assertEquals("Você possui 1 sessão e 1 foto", contagem(home));
        assertEquals(1, sessoes().get(0).getCodStatus());

        WifiManager wifi = (WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration cartao = null;
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            // Android stores SSIDs in quotes; if no network matches, cartao stays null and the
            // next assertion throws.
            if (c.SSID.equals("\"flashair_ec21e5cb95c2\"")) {
                cartao = c;
            }
        }
        // The network the home last enabled must be the card's.
        assertEquals(Integer.valueOf(cartao.networkId), shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void sessaoAbertaSemFotosEApagadaEContagemNoPlural() throws Exception {
        sessao(1);
        // The second closed session gets the photo, so the count reads two sessions and one photo.
        foto(sessao(1), "IMG_0001.JPG", 1, 1, 10);
        sessao(0);
        // The open session has no photos, so opening the home deletes it.
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        assertEquals("Você possui 2 sessões e 1 foto", contagem(home));
        assertNull(aberta());
    }

    @Test
    public void iniciarSessaoPedePermissoesEEscolheOCaminho() throws Exception {
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        home.findViewById(R.id.btnIniciarSessao).performClick();
        // Storage permission is requested first and camera second; permitir fails if the order
        // differs.
        permitir(home, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permitir(home, Manifest.permission.CAMERA);
        assertNotNull(aberta());

        // with the camera: wristbands first, then the camera session
        escolher("Sincronizar com a Câmera");
        Intent pulseiras = iniciada(home, AdicionarPulseiraActivity.class);
        assertTrue(pulseiras.getBooleanExtra("inicio", false));
        AdicionarPulseiraActivity leitor = Robolectric.buildActivity(AdicionarPulseiraActivity.class, pulseiras).setup().get();
        leitor.findViewById(R.id.btnIniciar).performClick();
        // Tapping Iniciar finishes the wristband screen with result 66, which is fed back to the
        // home so it moves on.
        assertEquals(66, shadowOf(leitor).getResultCode());
        shadowOf(home).receiveResult(pulseiras, 66, shadowOf(leitor).getResultIntent());
        Intent sessao = iniciada(home, IniciarSessaoActivity.class);
        // Result 0 from the session screen makes the home refresh, and the empty open session is
        // deleted.
        shadowOf(home).receiveResult(sessao, 0, null);
        assertNull(aberta());

        // by hand: the same wristbands screen, then the gallery session
        home.findViewById(R.id.btnIniciarSessao).performClick();
        escolher("Adicionar Manualmente");
        pulseiras = iniciada(home, AdicionarPulseiraActivity.class);
        assertTrue(pulseiras.getBooleanExtra("inicio", false));
        // The same result code with an empty intent is enough to move on to the gallery session.
        shadowOf(home).receiveResult(pulseiras, 66, new Intent());
        sessao = iniciada(home, AdicionarMidiaActivity.class);
        shadowOf(home).receiveResult(sessao, 0, null);

        // cancelled: the empty session goes on the next refresh
        home.findViewById(R.id.btnIniciarSessao).performClick();
        escolher("Cancelar");
        assertNotNull(aberta());
        // Delivering any result triggers the refresh that deletes the still-empty session.
        shadowOf(home).receiveResult(pulseiras, 0, null);
        assertNull(aberta());
        assertEquals(0, sessoes().size());
    }

    /** A closed session with two wristbands and these photos in bloco/ (size: as stored). */
    static Sessao fechadaComFotos(long[] tamanhos, long[] guardados) throws Exception {
        // Both photos and the session use default values.
        return fechadaComFotos("2026-12-17 10:00:00", 0, tamanhos, guardados, "P-1", "P-2");
    }

    /** The same, created then, its photos numbered from primeira, with these wristbands. */
    static Sessao fechadaComFotos(String created, int primeira, long[] tamanhos, long[] guardados, String... pulseiras) throws Exception {
        // The home is built first so bloco/ exists before files are written into it.
        Robolectric.buildActivity(MainFotografoActivity.class).setup();
        Sessao s = sessao(1);
        for (int i = 0; i < tamanhos.length; i++) {
            byte[] bytes = new byte[(int) tamanhos[i]];
            // Seeding with the index gives each file different but repeatable bytes to compare
            // after upload.
            new java.util.Random(i).nextBytes(bytes);
            Files.write(bloco("IMG_000" + (primeira + i) + ".JPG").toPath(), bytes);
            // The stored size comes from guardados, so it can differ from the real file length.
            foto(s, "IMG_000" + (primeira + i) + ".JPG", 1, 1, guardados[i]);
        }
        DBGeral db = new DBGeral(org.robolectric.RuntimeEnvironment.getApplication());
        ContentValues criada = new ContentValues();
        criada.put("created", created);
        // The server files uploads by hash and created time, so both the row and the returned
        // object get the new time.
        db.updateSessao(criada, s.getCodSessao());
        s.setCreated(created);
        for (String codigo : pulseiras) {
            br.com.zalvotia.bloco.model.SessaoQrcode q = new br.com.zalvotia.bloco.model.SessaoQrcode();
            q.setCodSessao(s.getCodSessao());
            q.setQrcode(codigo);
            db.insertSessaoQrcode(q);
        }
        db.close();
        return s;
    }

    /**
     * Scans every shown dialog rather than the latest one, because the result message opens on top
     * of the progress dialog.
     */
    static ProgressDialog progresso() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                return (ProgressDialog) d;
            }
        }
        return null;
    }

    @Test
    public void sincronizaParticipantesEFotosComAsPulseirasDeCadaSessao() throws Exception {
        pendente("Ana", "P-9");
        Sessao s = fechadaComFotos(new long[]{30000, 50000}, new long[]{30000, 50000});
        // the same photographer's next session has the same hash
        Sessao outra = fechadaComFotos("2026-12-17 11:00:00", 2, new long[]{20000}, new long[]{20000}, "P-3");
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        home.findViewById(R.id.btnSincronizar).performClick();
        assertEquals("Dados sincronizados com sucesso!", mensagem());

        assertEquals(0, pendentes().size());
        assertEquals("Ana", web.participantes("7").get(0).get("nome"));
        // Photos 0 and 1 belong to the first session and photo 2 to the second; each upload must
        // match its bloco/ file.
        for (int i = 0; i < 3; i++) {
            assertEquals(2, fotos().get(i).getCodStatus());
            Sessao dela = i < 2 ? s : outra;
            File enviada = web.foto(dela.getHash(), dela.getCreated(), "IMG_000" + i + ".JPG");
            assertTrue(Arrays.equals(Files.readAllBytes(bloco("IMG_000" + i + ".JPG").toPath()), Files.readAllBytes(enviada.toPath())));
        }
        assertEquals(2, sessoes().get(0).getCodStatus());
        assertEquals(2, sessoes().get(1).getCodStatus());
        String primeiras = web.qrcodes(s.getHash(), s.getCreated()), ultimas = web.qrcodes(outra.getHash(), outra.getCreated());
        // Each session's wristbands reach only that session on the server.
        assertTrue(primeiras.contains("\"P-1\"") && primeiras.contains("\"P-2\"") && !primeiras.contains("\"P-3\""));
        assertTrue(ultimas.contains("\"P-3\"") && !ultimas.contains("\"P-1\""));
        assertEquals(100, progresso().getProgress());
        // The progress dialog ends at 100 and still shows the last file name.
        assertNotNull(procurar(progresso().getWindow().getDecorView(), "IMG_0002.JPG"));

        clicar("Ok");
        home.findViewById(R.id.btnSincronizar).performClick();
        // A second sync with nothing pending gives a different message.
        assertEquals("Todos os dados foram sincronizados!", mensagem());
    }

    @Test
    public void fotoRecusadaMostraOErroEASessaoFicaPendente() throws Exception {
        // The stored size is one byte short of the file, so the server rejects it and both photo
        // and session stay at status 1.
        fechadaComFotos(new long[]{30000}, new long[]{29999});
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        home.findViewById(R.id.btnSincronizar).performClick();
        assertEquals("Arquivo incompleto", mensagem());
        assertEquals(1, fotos().get(0).getCodStatus());
        assertEquals(1, sessoes().get(0).getCodStatus());
    }

    @Test
    public void pararInterrompeOEnvioSemDarSucesso() throws Exception {
        fechadaComFotos(new long[]{30000}, new long[]{30000});
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        // The returned latch opens when an upload reaches the server, which holds it until
        // liberarFoto.
        CountDownLatch chegou = web.segurarFoto();
        home.findViewById(R.id.btnSincronizar).performClick();
        // Parar is tapped only once the upload is in flight.
        assertTrue(chegou.await(20, TimeUnit.SECONDS));
        clicar("Parar");
        assertEquals("Você pode continuar novamente quando desejar!", mensagem());
        web.liberarFoto();

        Dialog cancelada = ShadowDialog.getLatestDialog();
        // After the held upload is released, a second of looper time must not replace the stop
        // message with a success dialog.
        rodar(1000);
        assertEquals(cancelada, ShadowDialog.getLatestDialog());
        assertEquals(1, fotos().get(0).getCodStatus());
        assertEquals(1, sessoes().get(0).getCodStatus());
    }

    @Test
    public void pararDuranteOsParticipantesNaoEnviaAsFotos() throws Exception {
        pendente("Ana", "P-9");
        fechadaComFotos(new long[]{30000}, new long[]{30000});
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        home.findViewById(R.id.btnSincronizar).performClick();
        // Tapped at once, while participants are still being sent.
        clicar("Parar");
        assertEquals("Você pode continuar novamente quando desejar!", mensagem());

        Dialog cancelada = ShadowDialog.getLatestDialog();
        // A longer quiet run gives any photo upload time to happen; the photo must stay at status
        // 1.
        rodar(3000);
        assertEquals(cancelada, ShadowDialog.getLatestDialog());
        assertEquals(1, fotos().get(0).getCodStatus());
    }

    @Test
    public void sairRecusadoComSessaoPendenteESimLimpaTudo() throws Exception {
        Sessao s = sessao(1);
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        home.findViewById(R.id.txtSair).performClick();
        assertEquals("Você precisa sincronizar os dados antes de sair!", mensagem());

        ContentValues enviada = new ContentValues();
        enviada.put("cod_status", 2);
        DBGeral db = new DBGeral(home);
        // Marks the session as sent, which is what allows logout.
        db.updateSessao(enviada, s.getCodSessao());
        db.close();
        home.findViewById(R.id.txtSair).performClick();
        assertEquals("Deseja realmente fazer logout?", mensagem());
        clicar("Sim");
        iniciada(home, LoginActivity.class);
        // Logout deletes the sessions and the stored user.
        assertEquals(0, sessoes().size());
        assertNull(LoginActivityTest.usuario(home));
    }
}
