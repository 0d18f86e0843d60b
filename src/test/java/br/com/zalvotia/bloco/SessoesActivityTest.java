/*
 * Drives one session through the photographer's screens under Robolectric: the list row, its grid,
 * a photo view and a video player. The session gets two picture rows and one mp4 row. One picture
 * file exists only on the card, and the mp4 is written into bloco/. Robolectric opens no activity
 * itself, so each one is built by hand from the intent the previous one started. Results that
 * arrive later are waited for with esperar.
 */
package br.com.zalvotia.bloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import br.com.zalvotia.bloco.activity.DetalheFotoActivity;
import br.com.zalvotia.bloco.activity.DetalheSessaoActivity;
import br.com.zalvotia.bloco.activity.DetalheVideoActivity;
import br.com.zalvotia.bloco.activity.MainFotografoActivity;
import br.com.zalvotia.bloco.activity.SessoesActivity;
import br.com.zalvotia.bloco.model.Sessao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

public class SessoesActivityTest extends Host {

    @Test
    public void listaAbreAGradeBuscaDoCartaoEMostraFotoEVideo() throws Exception {
        logado(2);
        Robolectric.buildActivity(MainFotografoActivity.class).setup();
        File noCartao = jpeg(new File(cartao, "DCIM/100__TSB/IMG_0001.JPG"), 320, 240);
        Sessao s = sessao(1);
        // The row's size is the card file's length, which is what the wait below compares the
        // copied file against.
        foto(s, "IMG_0001.JPG", 1, 0, noCartao.length());
        foto(s, "IMG_0000.JPG", 1, 2, 10);
        foto(s, "midia_1.mp4", 2, 1, 4);
        // Four bytes is the size given to the mp4 row above, so the video is already in bloco/
        // before the player opens it.
        Files.write(bloco("midia_1.mp4").toPath(), new byte[4]);

        SessoesActivity sessoes = Robolectric.buildActivity(SessoesActivity.class).setup().get();
        ListView lista = sessoes.findViewById(R.id.listaSessoes);
        View linha = lista.getAdapter().getView(0, null, lista);
        assertEquals("17/12/2026 10:00", ((TextView) linha.findViewById(R.id.txtCreated)).getText().toString());
        // Three rows were registered for the session, and the sync label is expected to read 1 of
        // those 3.
        assertEquals("3 fotos", ((TextView) linha.findViewById(R.id.txtFotos)).getText().toString());
        assertEquals("1/3", ((TextView) linha.findViewById(R.id.txtQtdSinc)).getText().toString());

        lista.performItemClick(linha, 0, 0);
        Intent detalhe = iniciada(sessoes, DetalheSessaoActivity.class);
        DetalheSessaoActivity grade = Robolectric.buildActivity(DetalheSessaoActivity.class, detalhe).setup().get();
        GridView fotos = grade.findViewById(R.id.gridFotos);
        assertEquals(3, fotos.getAdapter().getCount());
        // Position 2 is expected to be the mp4, whose cell shows the play overlay.
        View video = fotos.getAdapter().getView(2, null, fotos);
        assertEquals(View.VISIBLE, video.findViewById(R.id.imgPlay).getVisibility());

        // the photo missing from bloco/ comes from the card
        fotos.getAdapter().getView(0, null, fotos);
        // Both conditions must hold: the copy in bloco/ reaches the card file's full length, and
        // the first grid row's status becomes 1.
        esperar(() -> bloco("IMG_0001.JPG").length() == noCartao.length() && fotos().get(0).getCodStatus() == 1);

        fotos.performItemClick(null, 0, 0);
        DetalheFotoActivity foto = Robolectric.buildActivity(DetalheFotoActivity.class, iniciada(grade, DetalheFotoActivity.class)).setup().get();
        ImageView imagem = foto.findViewById(R.id.imgFoto);
        // Width 320 matches the JPEG written on the card at the start.
        esperar(() -> imagem.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) imagem.getDrawable()).getBitmap().getWidth() == 320);

        fotos.performItemClick(null, 2, 2);
        DetalheVideoActivity player = Robolectric.buildActivity(DetalheVideoActivity.class, iniciada(grade, DetalheVideoActivity.class)).setup().get();
        VideoView videoView = player.findViewById(R.id.videoView);
        ShadowVideoView sombra = shadowOf(videoView);
        assertEquals(bloco("midia_1.mp4").getAbsolutePath(), sombra.getVideoURIString());
        MediaPlayer mp = new MediaPlayer();
        // Calling the player's prepared listener by hand with a new MediaPlayer checks that the
        // listener turns looping on and starts the video.
        sombra.getOnPreparedListener().onPrepared(mp);
        assertTrue(mp.isLooping());
        assertEquals(ShadowVideoView.START, sombra.getCurrentVideoState());

        // a photo that is only on the card shows the card's thumbnail
        jpeg(new File(cartao, "DCIM/100__TSB/IMG_0002.JPG"), 160, 120);
        Intent soNoCartao = new Intent().putExtra("filename", "IMG_0002.JPG").putExtra("directory", "/DCIM/100__TSB");
        ImageView miniatura = Robolectric.buildActivity(DetalheFotoActivity.class, soNoCartao).setup().get().findViewById(R.id.imgFoto);
        // Width 160, the card picture's width, tells this image apart from the 320-wide photo
        // above.
        esperar(() -> miniatura.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) miniatura.getDrawable()).getBitmap().getWidth() == 160);
    }
}
