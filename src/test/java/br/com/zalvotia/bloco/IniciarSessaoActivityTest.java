/*
 * Exercises the photographer's session screen against a card folder kept in the temporary
 * directory. Setup stores a photographer and an open session, opens the home, writes one picture
 * to the card and waits until the screen has listed that picture as its baseline. The tests then
 * add files to the card and poll the main looper until new pictures are stored as photos and
 * copied into bloco/, or they finish the session and check what stays stored. Every test depends
 * on that baseline being read before any file is added.
 */
package br.com.zalvotia.bloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.zalvotia.bloco.activity.IniciarSessaoActivity;
import br.com.zalvotia.bloco.activity.MainFotografoActivity;
import br.com.zalvotia.bloco.model.Foto;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class IniciarSessaoActivityTest extends Host {

    IniciarSessaoActivity sessao;

    /**
     * From the photographer's home, which makes bloco/, a session starts while the card holds
     * IMG_0001.JPG; the screen takes it as its baseline.
     */
    @Before
    public void sessaoComCartao() throws Exception {
        // Profile 2 is the photographer; the user must be stored before any activity that reads it
        // is built.
        logado(2);
        Robolectric.buildActivity(MainFotografoActivity.class).setup();
        // Status 0 is the open session that the screen attaches new photos to.
        sessao(0);
        jpeg(new File(cartao, "DCIM/100__TSB/IMG_0001.JPG"), 320, 240);
        sessao = Robolectric.buildActivity(IniciarSessaoActivity.class).setup().get();
        // Reads the private field by reflection; adding files before this size reaches 1 could
        // fold them into the baseline.
        esperar(() -> ((List<?>) ReflectionHelpers.getField(sessao, "fotosInicial")).size() == 1);
    }

    @Test
    public void asFotosNovasDoCartaoEntramNaSessaoEVemParaOBloco() throws Exception {
        File nova = jpeg(new File(cartao, "DCIM/100__TSB/IMG_0002.JPG"), 640, 480);
        // A zero-byte file with a picture name; the single stored photo expected below shows that
        // it is skipped.
        new File(cartao, "DCIM/100__TSB/VAZIA.JPG").createNewFile();
        // Waits for exactly one photo at status 1, so the pre-existing IMG_0001.JPG and the empty
        // file are both absent.
        esperar(() -> fotos().size() == 1 && fotos().get(0).getCodStatus() == 1);

        Foto foto = fotos().get(0);
        assertEquals("IMG_0002.JPG", foto.getFilename());
        assertEquals("/DCIM/100__TSB", foto.getDirectory());
        assertEquals(1, foto.getType());
        // The copy in bloco/ must match the card file's length byte for byte.
        assertEquals(nova.length(), bloco("IMG_0002.JPG").length());

        ListView lista = sessao.findViewById(R.id.listaFotos);
        esperar(() -> lista.getAdapter().getCount() == 1);
        View linha = lista.getAdapter().getView(0, null, lista);
        assertEquals("IMG_0002.JPG", ((TextView) linha.findViewById(R.id.txtFilename)).getText().toString());
        assertEquals(String.valueOf(nova.length()), ((TextView) linha.findViewById(R.id.txtSize)).getText().toString());
        assertEquals(foto.getDatetime(), ((TextView) linha.findViewById(R.id.txtDatetime)).getText().toString());
        ImageView miniatura = linha.findViewById(R.id.imgFoto);
        // The thumbnail loads asynchronously, so this polls until the bitmap is 640 pixels wide,
        // the width of the new picture.
        esperar(() -> ((BitmapDrawable) miniatura.getDrawable()).getBitmap().getWidth() == 640);

        sessao.findViewById(R.id.btnFinalizarSessao).performClick();
        assertEquals("Deseja realmente encerrar sessão de fotos?", mensagem());
        clicar("Sim");
        // A session that holds a photo is kept at status 1 when it ends; compare
        // finalizarSemFotoApagaASessao.
        assertEquals(1, sessoes().get(0).getCodStatus());
        assertTrue(sessao.isFinishing());
    }

    @Test
    public void cartaoSemPastaDeFotosAindaAcompanhaAQueSurgir() throws Exception {
        // The first session ends without photos, so it is deleted before a fresh one is stored.
        sessao.findViewById(R.id.btnFinalizarSessao).performClick();
        clicar("Sim");
        new File(cartao, "DCIM/100__TSB/IMG_0001.JPG").delete();
        new File(cartao, "DCIM/100__TSB").delete();
        sessao(0);
        Robolectric.buildActivity(IniciarSessaoActivity.class).setup();
        // Runs the looper for one real second while the card has no picture folder, so the screen
        // must poll with nothing to find.
        rodar(1000);
        // A differently named folder; the stored directory must follow it.
        new File(cartao, "DCIM/101__TSB").mkdirs();
        jpeg(new File(cartao, "DCIM/101__TSB/IMG_0005.JPG"), 64, 48);
        esperar(() -> fotos().size() == 1 && fotos().get(0).getCodStatus() == 1);
        assertEquals("/DCIM/101__TSB", fotos().get(0).getDirectory());
    }

    @Test
    public void finalizarSemFotoApagaASessao() throws Exception {
        sessao.findViewById(R.id.btnFinalizarSessao).performClick();
        clicar("Sim");
        assertEquals(0, sessoes().size());
        assertTrue(sessao.isFinishing());
    }
}
