package br.com.zalvotia.bloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import br.com.zalvotia.bloco.activity.AdicionarMidiaActivity;
import br.com.zalvotia.bloco.activity.AdicionarPulseiraActivity;
import br.com.zalvotia.bloco.activity.IniciarSessaoActivity;
import br.com.zalvotia.bloco.activity.MainFotografoActivity;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Sessao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainFotografoActivityTest extends Host {

    @Before
    public void fotografo() {
        logado(2);
    }

    static String contagem(MainFotografoActivity home) {
        return ((TextView) home.findViewById(R.id.txtCadastros)).getText().toString();
    }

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
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        assertEquals("Bem vindo(a), Fábio Fotógrafo", ((TextView) home.findViewById(R.id.txtNome)).getText().toString());
        assertEquals("Você possui 1 sessão e 1 foto", contagem(home));
        assertEquals(1, sessoes().get(0).getCodStatus());

        WifiManager wifi = (WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration cartao = null;
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.SSID.equals("\"flashair_ec21e5cb95c2\"")) {
                cartao = c;
            }
        }
        assertEquals(Integer.valueOf(cartao.networkId), shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void sessaoAbertaSemFotosEApagadaEContagemNoPlural() throws Exception {
        sessao(1);
        foto(sessao(1), "IMG_0001.JPG", 1, 1, 10);
        sessao(0);
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        assertEquals("Você possui 2 sessões e 1 foto", contagem(home));
        assertNull(aberta());
    }

    @Test
    public void iniciarSessaoPedePermissoesEEscolheOCaminho() throws Exception {
        MainFotografoActivity home = Robolectric.buildActivity(MainFotografoActivity.class).setup().get();
        home.findViewById(R.id.btnIniciarSessao).performClick();
        permitir(home, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permitir(home, Manifest.permission.CAMERA);
        assertNotNull(aberta());

        // with the camera: wristbands first, then the camera session
        escolher("Sincronizar com a Câmera");
        Intent pulseiras = iniciada(home, AdicionarPulseiraActivity.class);
        assertTrue(pulseiras.getBooleanExtra("inicio", false));
        AdicionarPulseiraActivity leitor = Robolectric.buildActivity(AdicionarPulseiraActivity.class, pulseiras).setup().get();
        leitor.findViewById(R.id.btnIniciar).performClick();
        assertEquals(66, shadowOf(leitor).getResultCode());
        shadowOf(home).receiveResult(pulseiras, 66, shadowOf(leitor).getResultIntent());
        Intent sessao = iniciada(home, IniciarSessaoActivity.class);
        shadowOf(home).receiveResult(sessao, 0, null);
        assertNull(aberta());

        // by hand: the same wristbands screen, then the gallery session
        home.findViewById(R.id.btnIniciarSessao).performClick();
        escolher("Adicionar Manualmente");
        pulseiras = iniciada(home, AdicionarPulseiraActivity.class);
        assertTrue(pulseiras.getBooleanExtra("inicio", false));
        shadowOf(home).receiveResult(pulseiras, 66, new Intent());
        sessao = iniciada(home, AdicionarMidiaActivity.class);
        shadowOf(home).receiveResult(sessao, 0, null);

        // cancelled: the empty session goes on the next refresh
        home.findViewById(R.id.btnIniciarSessao).performClick();
        escolher("Cancelar");
        assertNotNull(aberta());
        shadowOf(home).receiveResult(pulseiras, 0, null);
        assertNull(aberta());
        assertEquals(0, sessoes().size());
    }
}
