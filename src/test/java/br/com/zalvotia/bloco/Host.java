package br.com.zalvotia.bloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Foto;
import br.com.zalvotia.bloco.model.Participante;
import br.com.zalvotia.bloco.model.Sessao;
import br.com.zalvotia.bloco.model.Usuario;
import br.com.zalvotia.bloco.util.ZalvotiaUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import stubs.FlashAirCard;
import stubs.WebService;

/**
 * Plays the phone around the app: starts the web service and the FlashAir card stand-ins, creates
 * Picasso's provider as the phone would, and runs the main looper while the app waits on them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    protected WebService web;
    protected FlashAirCard card;
    /** The card's root, with an empty /DCIM/100__TSB folder. */
    protected File cartao;

    @Before
    public void ligar() throws Exception {
        web = new WebService(pasta.newFolder("servidor"));
        cartao = pasta.newFolder("cartao");
        new File(cartao, "DCIM/100__TSB").mkdirs();
        card = new FlashAirCard(cartao);
        Robolectric.setupContentProvider(PicassoProvider.class, "br.com.zalvotia.bloco.com.squareup.picasso");
    }

    @After
    public void desligar() {
        web.parar();
        card.parar();
    }

    /** Stores a logged-in user of this profile, as LoginActivity does. */
    public static void logado(int perfil) {
        Usuario u = new Usuario();
        u.setCodUsuario(perfil == 2 ? "12" : "11");
        u.setCodPerfil(perfil);
        u.setCodEvento("7");
        u.setCodAtividade(perfil == 2 ? "4" : "3");
        u.setNome(perfil == 2 ? "Fábio Fotógrafo" : "Renata Recepção");
        u.setEmail("x@bloco.example");
        DBGeral db = new DBGeral(RuntimeEnvironment.getApplication());
        db.insertUsuario(u);
        db.close();
    }

    /** Stores a participant not yet synced, as CadastrarActivity does. */
    public static void pendente(String nome, String pulseira) {
        Participante p = new Participante();
        p.setCodEvento("7");
        p.setCodUsuario("11");
        p.setNome(nome);
        p.setCpf("123.456.789-01");
        p.setCelular("(11) 98765-4321");
        p.setEmail("participante@exemplo.com");
        p.setPulseira(pulseira);
        p.setSincronizado(0);
        p.setCreated("2026-12-17 10:00:00");
        DBGeral db = new DBGeral(RuntimeEnvironment.getApplication());
        db.insertParticipante(p);
        db.close();
    }

    public static List<Participante> participantes() {
        DBGeral db = new DBGeral(RuntimeEnvironment.getApplication());
        List<Participante> lista = db.getParticipantes();
        db.close();
        return lista;
    }

    public static List<Participante> pendentes() {
        DBGeral db = new DBGeral(RuntimeEnvironment.getApplication());
        List<Participante> lista = db.getParticipantesSincronizar();
        db.close();
        return lista;
    }

    /** Stores a session of the photographer with this status, as MainFotografoActivity does. */
    public static Sessao sessao(int status) {
        Sessao s = new Sessao();
        s.setCodUsuario("12");
        s.setCodEvento("7");
        s.setCodAtividade("4");
        s.setHash(ZalvotiaUtil.getHash("12_7_4"));
        s.setCodStatus(status);
        s.setCreated("2026-12-17 10:00:00");
        DBGeral db = new DBGeral(RuntimeEnvironment.getApplication());
        db.insertSessao(s);
        List<Sessao> sessoes = db.getSessoes();
        db.close();
        return sessoes.get(sessoes.size() - 1);
    }

    /** Stores a photo (type 1) or video (type 2) of the session from the card's /DCIM/100__TSB. */
    public static void foto(Sessao s, String nome, int type, int status, long tamanho) {
        Foto f = new Foto();
        f.setCodSessao(s.getCodSessao());
        f.setCodEvento("7");
        f.setCodAtividade("4");
        f.setType(type);
        f.setDirectory("/DCIM/100__TSB");
        f.setFilename(nome);
        f.setSize(String.valueOf(tamanho));
        f.setDatetime("2026-12-17 10:05:00");
        f.setHash(ZalvotiaUtil.getHash("12_7_4_" + nome));
        f.setCodStatus(status);
        f.setCreated("2026-12-17 10:05:00");
        DBGeral db = new DBGeral(RuntimeEnvironment.getApplication());
        db.insertFoto(f);
        db.close();
    }

    public static List<Foto> fotos() {
        DBGeral db = new DBGeral(RuntimeEnvironment.getApplication());
        List<Foto> lista = db.getFotos();
        db.close();
        return lista;
    }

    public static List<Sessao> sessoes() {
        DBGeral db = new DBGeral(RuntimeEnvironment.getApplication());
        List<Sessao> lista = db.getSessoes();
        db.close();
        return lista;
    }

    /** The app's bloco/ folder on external storage. */
    public static File bloco(String nome) {
        return new File(Environment.getExternalStorageDirectory(), "bloco/" + nome);
    }

    /** Picks the item with this text from the list of the dialog showing last. */
    public static void escolher(String item) {
        ListView lista = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (lista.getAdapter().getItem(i).toString().equals(item)) {
                lista.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("sem item " + item);
    }

    /** Plays the phone's permission dialog: the user allows what the activity asked for last. */
    public static void permitir(Activity activity, String permissao) {
        String[] pedidas = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(permissao, pedidas[0]);
        shadowOf(activity.getApplication()).grantPermissions(pedidas);
        Intent resposta = new Intent();
        resposta.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedidas);
        resposta.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[pedidas.length]);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(pedidas), Activity.RESULT_OK, resposta);
    }

    /** Runs the main looper, its clock too, until the condition holds: 30 s at most. */
    public static void esperar(Callable<Boolean> condicao) throws Exception {
        for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; ) {
            if (condicao.call()) {
                return;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("a espera passou de 30 s");
    }

    /** Runs the main looper, not its clock, for this many ms: time for what must not happen. */
    public static void rodar(long ms) throws Exception {
        for (long fim = System.currentTimeMillis() + ms; System.currentTimeMillis() < fim; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The message of the dialog showing last, once one that is no progress dialog shows. */
    public static String mensagem() throws Exception {
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the button of the dialog showing last that bears this text. */
    public static void clicar(String texto) {
        Dialog d = ShadowDialog.getLatestDialog();
        View botao = procurar(d.getWindow().getDecorView(), texto);
        if (botao == null) {
            fail("sem botão " + texto);
        }
        botao.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View procurar(View v, String texto) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(texto)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View achado = procurar(((ViewGroup) v).getChildAt(i), texto);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    /** Writes a JPEG picture of this size, as a camera would. */
    public static File jpeg(File arquivo, int largura, int altura) throws Exception {
        BufferedImage imagem = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < largura; x++) {
            for (int y = 0; y < altura; y++) {
                imagem.setRGB(x, y, (x * 255 / largura) << 16 | (y * 255 / altura) << 8 | 0x80);
            }
        }
        ImageIO.write(imagem, "jpg", arquivo);
        return arquivo;
    }

    /** Plays the camera: hands the scanner's camera a preview frame that shows this QR code (none: a blank frame). */
    public static void lerQr(ZXingScannerView scanner, String codigo) throws Exception {
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size tamanho = camera.getParameters().getPreviewSize();
        BitMatrix qr = codigo == null ? new BitMatrix(1) : new QRCodeWriter().encode(codigo, BarcodeFormat.QR_CODE, tamanho.height / 2, tamanho.height / 2);
        byte[] nv21 = new byte[tamanho.width * tamanho.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xEB);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    nv21[(y + tamanho.height / 4) * tamanho.width + x + tamanho.width / 4] = 0x10;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, of this class (null: any). */
    public static Intent iniciada(Activity activity, Class<?> classe) throws Exception {
        Intent[] intent = new Intent[1];
        // the permission requests that the phone answers are passed over
        esperar(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent[0].getAction()));
        if (classe != null && !intent[0].getComponent().getClassName().equals(classe.getName())) {
            fail("abriu " + intent[0].getComponent() + " em vez de " + classe.getName());
        }
        return intent[0];
    }
}
