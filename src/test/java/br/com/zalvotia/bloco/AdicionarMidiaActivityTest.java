/*
 * Robolectric tests for adding gallery media to an open session and for closing it. A photographer
 * is logged in and a session with status 0 is created through the Host helpers. Galeria answers
 * content Uri queries, so a picked item resolves to a file under a temporary folder. The tests
 * then check the foto rows, the copies in bloco/, the list on screen and what finishing does to
 * the session.
 */
package br.com.zalvotia.bloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import br.com.zalvotia.bloco.activity.AdicionarMidiaActivity;
import br.com.zalvotia.bloco.activity.MainFotografoActivity;
import br.com.zalvotia.bloco.model.Foto;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class AdicionarMidiaActivityTest extends Host {

    /** Plays the phone's gallery: each content Uri's DATA column names the file picked. */
    public static class Galeria extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; each test sets it
         * before registering the provider.
         */
        static File pasta;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] colunas, String selecao, String[] args, String ordem) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{new File(pasta, uri.getLastPathSegment()).getAbsolutePath()});
            return cursor;
        }

        /**
         * The remaining provider methods do nothing; only query is used.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues valores) {
            return null;
        }

        public int delete(Uri uri, String selecao, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues valores, String selecao, String[] args) {
            return 0;
        }
    }

    /** Picks the item, then answers the gallery's chooser with the file of that name. */
    static void escolherDaGaleria(Activity activity, String item, String arquivo) throws Exception {
        activity.findViewById(R.id.btnAddMidia).performClick();
        escolher(item);
        // The started intent is read as a chooser whose EXTRA_INTENT is the pick intent.
        Intent escolha = iniciada(activity, null);
        Intent pick = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeds RESULT_OK back with a Uri under the media authority, which Galeria resolves.
        shadowOf(activity).receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/" + arquivo)));
    }

    @Test
    public void fotoEVideoDaGaleriaEntramNaSessao() throws Exception {
        logado(2);
        Robolectric.buildActivity(MainFotografoActivity.class).setup();
        sessao(0);
        // Set before registering the provider, since query reads it.
        Galeria.pasta = pasta.newFolder("galeria");
        File foto = jpeg(new File(Galeria.pasta, "IMG_20261217.jpg"), 200, 100);
        // Five bytes; the video's copy must keep that length.
        Files.write(new File(Galeria.pasta, "VID_1.mp4").toPath(), new byte[]{1, 2, 3, 4, 5});
        Robolectric.setupContentProvider(Galeria.class, "media");

        AdicionarMidiaActivity midia = Robolectric.buildActivity(AdicionarMidiaActivity.class).setup().get();
        escolherDaGaleria(midia, "Foto", "IMG_20261217.jpg");
        escolherDaGaleria(midia, "Vídeo", "VID_1.mp4");

        // Rows are expected in the order added: the photo first, then the video.
        Foto f = fotos().get(0);
        assertTrue(f.getFilename().matches("midia_\\d+\\.jpg"));
        assertEquals(1, f.getType());
        // 1 means the file now sits in bloco/.
        assertEquals(1, f.getCodStatus());
        assertEquals(String.valueOf(foto.length()), f.getSize());
        // The copy in bloco/ must equal the picked file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(foto.toPath()), Files.readAllBytes(bloco(f.getFilename()).toPath())));
        Foto v = fotos().get(1);
        assertTrue(v.getFilename().matches("midia_\\d+\\.mp4"));
        assertEquals(2, v.getType());
        assertEquals(5, bloco(v.getFilename()).length());

        ListView lista = midia.findViewById(R.id.listaFotos);
        assertEquals(2, lista.getAdapter().getCount());
        // Row 1 of the list shows the video's file name.
        assertEquals(v.getFilename(), ((TextView) lista.getAdapter().getView(1, null, lista).findViewById(R.id.txtFilename)).getText().toString());
        // made anew, as on a rotation, the screen lists what the session holds
        ListView deNovo = Robolectric.buildActivity(AdicionarMidiaActivity.class).setup().get().findViewById(R.id.listaFotos);
        assertEquals(2, deNovo.getAdapter().getCount());

        midia.findViewById(R.id.btnFinalizarSessao).performClick();
        clicar("Sim");
        // Finishing with media keeps the session and sets its status to 1, closed.
        assertEquals(1, sessoes().get(0).getCodStatus());
        assertTrue(midia.isFinishing());
    }

    @Test
    public void finalizarSemMidiaApagaASessao() throws Exception {
        logado(2);
        sessao(0);
        AdicionarMidiaActivity midia = Robolectric.buildActivity(AdicionarMidiaActivity.class).setup().get();
        midia.findViewById(R.id.btnFinalizarSessao).performClick();
        clicar("Sim");
        // With no media the session row is removed instead of closed.
        assertEquals(0, sessoes().size());
        assertTrue(midia.isFinishing());
    }
}
