/*
 * Serves as the photographer's home screen. It loads the logged-in user from the local database,
 * wires the buttons to registration, session listing, starting a session and syncing, and joins a
 * fixed wifi network at startup. Starting a session runs a chain in order: storage permission,
 * then camera permission, then inserting an open session and asking how to fill it;
 * onActivityResult later picks the next screen from tipoSessao. Syncing runs on a worker thread
 * that posts participants, then uploads each session's photos, and reports back through handler
 * messages 0 (error), 1 (success) or 2 (cancel), sharing dialog, multipartRequest, canceled and
 * mensagemErro with the main thread.
 */
package br.com.zalvotia.bloco.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.conection.FileUploader;
import br.com.zalvotia.bloco.conection.MultipartUtility;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Foto;
import br.com.zalvotia.bloco.model.Participante;
import br.com.zalvotia.bloco.model.Sessao;
import br.com.zalvotia.bloco.model.SessaoQrcode;
import br.com.zalvotia.bloco.model.Usuario;
import br.com.zalvotia.bloco.util.ZalvotiaUtil;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFotografoActivity extends AppCompatActivity {

    TextView txtNome, txtCadastros, txtSair;
    Button btnCadastro, btnSessoes, btnIniciarSessao, btnSincronizar;

    /**
     * Set by the choice dialog in iniciarSessao: 1 for syncing with the camera, 2 for adding
     * manually. It is read in onActivityResult only when a screen returns code 66; 1 leads to
     * IniciarSessaoActivity and any other value, including the default 0, leads to
     * AdicionarMidiaActivity.
     */
    int tipoSessao;

    /**
     * Loaded once in onCreate and used for the greeting, the new session's codes and the
     * cod_usuario of each photo upload; onCreate dereferences it at once, so a logged-in user must
     * exist when this screen opens.
     */
    Usuario usuario;

    /**
     * Holds the photo upload in flight so cancel() on the main thread can abort it; the worker
     * sets it back to null after each execute returns, so cancel() never aborts a finished
     * request.
     */
    MultipartUtility multipartRequest = null;
    /**
     * Cleared when a sync starts, set by cancel() on the main thread and read by the worker before
     * each upload and when it finishes. While it is true, the worker sends nothing more and posts
     * no result message.
     */
    volatile boolean canceled = false;
    /**
     * Written by the worker on each failure, so a later failure overwrites an earlier one and
     * error() shows only the last message.
     */
    String mensagemErro;

    /**
     * Request codes 100 and 300 tell the two permission requests apart in
     * onRequestPermissionsResult.
     */
    String permsStorage[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    int permsCodeStorage = 100;

    String permsCamera[] = {Manifest.permission.CAMERA};
    int permsCodeCamera = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_fotografo);

        // The database is opened, read once and closed straight away; every other method here
        // follows the same open, use, close pattern.
        DBGeral db = new DBGeral(this);
        usuario = db.getUsuarioLogado();
        db.close();

        // One Animation instance is shared by all four buttons.
        Animation animAlpha = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);

        txtNome = (TextView) findViewById(R.id.txtNome);
        txtCadastros = (TextView) findViewById(R.id.txtCadastros);
        txtSair = (TextView) findViewById(R.id.txtSair);

        btnCadastro = (Button) findViewById(R.id.btnCadastro);
        btnSessoes = (Button) findViewById(R.id.btnSessoes);
        btnIniciarSessao = (Button) findViewById(R.id.btnIniciarSessao);
        btnSincronizar = (Button) findViewById(R.id.btnSincronizar);

        txtNome.setText("Bem vindo(a), " + usuario.getNome());

        btnCadastro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.startAnimation(animAlpha);

                Intent intent = new Intent(getApplicationContext(), CadastrarActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        btnSessoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.startAnimation(animAlpha);

                Intent intent = new Intent(MainFotografoActivity.this, SessoesActivity.class);
                startActivity(intent);
            }
        });

        btnIniciarSessao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.startAnimation(animAlpha);

                permissionStorage();
            }
        });

        btnSincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.startAnimation(animAlpha);

                sincronizar();
            }
        });

        txtSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sair();
            }
        });

        // Giving focus to the logout text fires its click, so moving focus onto it (with a keypad,
        // for example) opens the logout flow as if it had been tapped.
        txtSair.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.callOnClick();
                }
            }
        });

        // Runs on every creation, so a session left open by an earlier run is closed or removed
        // before the counts are shown.
        atualizarSessoes();

        // Creates the "bloco" folder in external storage, where the upload later looks for photo
        // files; any exception is only printed, and onRequestPermissionsResult makes the same
        // attempt after the storage request.
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "bloco");
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        wifiConnect();
    }

    /**
     * Builds an open network configuration (no key management) for a fixed SSID, turns wifi on if
     * it is off, adds the configuration and then switches the device to the first saved entry
     * whose SSID matches.
     */
    public void wifiConnect() {

        WifiConfiguration conf = new WifiConfiguration();

        String wifi_SSID = "flashair_ec21e5cb95c2";

        // WifiConfiguration expects a plain-text SSID wrapped in double quotes, and the lookup
        // below compares against the same quoted form.
        conf.SSID = "\"" + wifi_SSID + "\"";

        conf.status = WifiConfiguration.Status.ENABLED;
        conf.priority = 40;
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        conf.allowedAuthAlgorithms.clear();
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);

        // Wifi is switched on before adding the network because the configured list is only
        // available once wifi is on.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        wifiManager.addNetwork(conf);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

        // The list is null while the wifi being enabled above is not on yet.
        if (list == null) {
            return;
        }

        // For the first match, disconnect, enableNetwork with disableOthers set to true, then
        // reconnect moves the device onto this network; break stops after that entry.
        for (WifiConfiguration i : list) {
            if (i.SSID != null && i.SSID.equals("\"" + wifi_SSID + "\"")) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(i.networkId, true);
                wifiManager.reconnect();
                break;
            }
        }
    }

    /**
     * First step of the start-session chain. From Android 6.0 (SDK above 22) both storage
     * permissions are checked at runtime: if either is missing both are requested and the chain
     * resumes in onRequestPermissionsResult, otherwise it goes straight to permissionCamera. Older
     * versions grant permissions at install, so the check is skipped.
     */
    public void permissionStorage() {
        Log.e("home", "permissionStorage");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) // Android 6.0 Marshmallow
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permsStorage, permsCodeStorage);
            } else {
                permissionCamera();
            }
        } else {
            permissionCamera();
        }
    }

    /**
     * Second step of the chain, same pattern for the camera permission, ending in iniciarSessao
     * either directly or through onRequestPermissionsResult.
     */
    public void permissionCamera() {
        Log.e("home", "permissionCamera");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) // Android 6.0 Marshmallow
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permsCamera, permsCodeCamera);
            } else {
                iniciarSessao();
            }
        } else {
            iniciarSessao();
        }
    }

    /**
     * Handles the single open session returned by getSessaoAberta, if any, then writes the totals
     * of all sessions and photos in the database into txtCadastros.
     */
    public void atualizarSessoes() {
        DBGeral db = new DBGeral(this);

        Sessao sessao = db.getSessaoAberta();
        if (sessao != null) {
            // Se a sessão atual aberta possuir fotos, muda o status para fechado
            // Caso não, exclui do banco pois nada foi salvo
            List<Foto> fotos = db.getFotosSessao(sessao.getCodSessao());
            if (fotos.size() > 0) {
                ContentValues values = new ContentValues();
                values.put("cod_sessao", sessao.getCodSessao());
                values.put("cod_status", 1);
                db.updateSessao(values, sessao.getCodSessao());
            } else {
                db.deleteSessao(sessao.getCodSessao());
            }
        }

        // The counts are read after the open session is handled, so an empty session deleted above
        // is not counted.
        List<Sessao> sessoes = db.getSessoes();
        List<Foto> fotos = db.getFotos();

        db.close();

        // Only exactly 1 takes the singular: 1 session and 4 photos gives "Você possui 1 sessão e
        // 4 fotos", while 0 sessions gives "0 sessões".
        String textSessao = sessoes.size() == 1 ? "sessão" : "sessões";
        String textFoto = fotos.size() == 1 ? "foto" : "fotos";

        txtCadastros.setText("Você possui " + String.valueOf(sessoes.size()) + " " + textSessao + " e " + String.valueOf(fotos.size()) + " " + textFoto);
    }

    /**
     * Inserts a new open session (status 0) for the user's event and activity, with a hash of
     * "codUsuario_codEvento_codAtividade"; for user 5, event 12 and activity 3 the hashed text is
     * "5_12_3". Only if the insert succeeds is the choice dialog shown; otherwise a toast is the
     * only result.
     */
    public void iniciarSessao() {
        Sessao sessao = new Sessao();
        sessao.setCodUsuario(usuario.getCodUsuario());
        sessao.setCodEvento(usuario.getCodEvento());
        sessao.setCodAtividade(usuario.getCodAtividade());
        sessao.setHash(ZalvotiaUtil.getHash(sessao.getCodUsuario() + "_" + sessao.getCodEvento() + "_" + sessao.getCodAtividade()));
        sessao.setCodStatus(0);
        sessao.setCreated(ZalvotiaUtil.getCreated());

        DBGeral db = new DBGeral(this);
        boolean result = db.insertSessao(sessao);
        db.close();

        // The session stays open in the database while the child screens run; "Cancelar" only
        // closes the dialog and leaves it open until the next atualizarSessoes, which runs on the
        // next onCreate or on any result other than 66.
        if (result) {
            final CharSequence[] items = {"Sincronizar com a Câmera", "Adicionar Manualmente", "Cancelar"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Iniciar Sessão");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Both choices open the same screen with "inicio" set and request code 1; only
                    // tipoSessao differs, and it decides the screen that follows in
                    // onActivityResult.
                    if (items[item].equals("Sincronizar com a Câmera")) {
                        tipoSessao = 1;
                        Intent intent = new Intent(MainFotografoActivity.this, AdicionarPulseiraActivity.class);
                        intent.putExtra("inicio", true);
                        startActivityForResult(intent, 1);
                    } else if (items[item].equals("Adicionar Manualmente")) {
                        tipoSessao = 2;
                        Intent intent = new Intent(MainFotografoActivity.this, AdicionarPulseiraActivity.class);
                        intent.putExtra("inicio", true);
                        startActivityForResult(intent, 1);
                    } else if (items[item].equals("Cancelar")) {
                        dialog.dismiss();
                    }
                }
            });

            builder.show();
        } else {
            Toast.makeText(this, "Não foi possível iniciar sessão!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Progress dialog of the current sync, created in sincronizar; success, error and cancel all
     * dismiss it and so rely on a sync having started.
     */
    private ProgressDialog dialog = null;
    /**
     * Created with the activity on the main thread, so handleMessage runs there and can touch the
     * UI; the worker and the "Parar" button use it to hand off 0 for error, 1 for success and 2
     * for cancel.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                error();
            } else if (msg.what == 1) {
                success();
            } else if (msg.what == 2) {
                cancel();
            }
        }
    };

    /**
     * Requires an internet connection and something pending: with no unsynced participants and no
     * unsynced sessions it only shows a message. Otherwise it shows a progress dialog and starts a
     * worker that sends participants first and sessions only if every participant went through.
     */
    public void sincronizar() {

        if (!ZalvotiaUtil.isConexaoInternet(this)) {
            ZalvotiaUtil.showError(this, "Sem Conexão", "Conecte a internet!");
            return;
        }

        DBGeral db = new DBGeral(this);
        final List<Participante> participantesSinc = db.getParticipantesSincronizar();
        final List<Sessao> sessoesSinc = db.getSessoesSincronizar();
        db.close();

        if (participantesSinc.size() == 0 && sessoesSinc.size() == 0) {
            ZalvotiaUtil.showError(this, "Sincronizar", "Todos os dados foram sincronizados!");
        } else {
            dialog = new ProgressDialog(this);
            dialog.setTitle("Sincronizando...");
            dialog.setMessage("");
            dialog.setIndeterminate(false);
            // The dialog cannot be dismissed with back or a touch outside; the "Parar" button is
            // the only way out, and it routes through message 2 to cancel().
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setProgress(0);
            dialog.setButton("Parar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dio, int whichButton) {
                    handler.sendEmptyMessage(2);
                }
            });
            dialog.show();
            // Reset after the dialog is shown and before the worker starts, so a cancel from an
            // earlier run does not stop this one.
            canceled = false;

            new Thread(new Runnable() {
                public void run() {
                    // Any failure sets this flag, but the participant loop keeps going with the
                    // next one; the flag only skips the session phase and picks the final message.
                    boolean hasError = false;

                    try {
                        for (int i = 0; i < participantesSinc.size() && !canceled; i++) {
                            Participante participante = participantesSinc.get(i);

                            Log.e("nome", participante.getNome().trim());

                            String charset = "UTF-8";
                            String requestURL = "https://api.example/ws/sincronizar.php";

                            // Each participant goes out as a form post with trimmed fields; a null
                            // field makes trim throw, which ends the whole run in the outer catch.
                            // The reply is read as JSON with a boolean "success" and, on failure,
                            // an "erro" text.
                            FileUploader http = new FileUploader(requestURL, charset);
                            http.addFormField("nome", participante.getNome().trim());
                            http.addFormField("cod_usuario", participante.getCodUsuario());
                            http.addFormField("cod_evento", participante.getCodEvento().trim());
                            http.addFormField("cpf", participante.getCpf().trim());
                            http.addFormField("email", participante.getEmail().trim());
                            http.addFormField("celular", participante.getCelular().trim());
                            http.addFormField("pulseira", participante.getPulseira().trim());
                            http.addFormField("created", participante.getCreated().trim());
                            String response = http.execute();

                            Log.e("response", response);

                            try {
                                JSONObject json = new JSONObject(response);
                                // On success the participant row gets sincronizado = 1; a failed
                                // one keeps its flag and is not changed.
                                if (json.getBoolean("success")) {
                                    DBGeral db = new DBGeral(getApplicationContext());

                                    ContentValues values = new ContentValues();
                                    values.put("cod_participante", participante.getCodParticipante());
                                    values.put("sincronizado", 1);
                                    db.updateParticipante(values, participante.getCodParticipante());

                                    db.close();
                                } else {
                                    mensagemErro = json.getString("erro");
                                    hasError = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mensagemErro = "Erro ao tentar sincronizar json";
                                hasError = true;
                            }
                        }

                        // Sessions are uploaded only when every participant call succeeded.
                        if (!hasError) {
                            for (int i = 0; i < sessoesSinc.size() && !canceled; i++) {
                                Sessao sessao = sessoesSinc.get(i);

                                // The session's QR codes are serialized to JSON and sent along
                                // with each of its photos.
                                final List<SessaoQrcode> qrcodes = sessao.getQrcodes();

                                List<Foto> fotos = sessao.getFotos();
                                // A session with no photos is left untouched, so its status is not
                                // changed here.
                                if (fotos.size() > 0) {
                                    // Counts the photos that are done, either uploaded now or
                                    // already at status 2; the session is marked status 2 only
                                    // when this equals the number of photos. With 4 photos, 1
                                    // already at status 2, 2 uploaded now and 1 with a missing
                                    // file, item ends at 3 and the session stays pending.
                                    int item = 0;
                                    for (int j = 0; j < fotos.size() && !canceled; j++) {
                                        final Foto foto = fotos.get(j);
                                        // Status 2 marks a photo uploaded in an earlier run; it is
                                        // not sent again but still counts toward completing the
                                        // session.
                                        if (foto.getCodStatus() != 2) {
                                            File file = new File(Environment.getExternalStorageDirectory(), "bloco/" + foto.getFilename());
                                            // A photo whose file is missing from the "bloco"
                                            // folder is skipped without flagging an error and is
                                            // not counted, which keeps its session pending.
                                            if (file.exists()) {
                                                long totalSize = file.length();
                                                Log.e("totalSize", String.valueOf(totalSize));

                                                String requestURL = "https://api.example/ws/salvarFoto.php";

                                                String charset = "UTF-8";
                                                // The file size is passed so the upload can report a
                                                // percentage; progress is applied through
                                                // runOnUiThread because the dialog belongs to the
                                                // main thread.
                                                multipartRequest = new MultipartUtility(requestURL, charset, totalSize, new MultipartUtility.FileUploadListener() {
                                                    @Override
                                                    public void onUpdateProgress(final int percentage, long total) {
                                                        MainFotografoActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Log.e("percentage", String.valueOf(percentage));
                                                                // Errors while updating the dialog are only printed,
                                                                // so a progress tick cannot end the upload.
                                                                try {
                                                                    dialog.setMessage(foto.getFilename());
                                                                    dialog.setProgress(percentage);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public boolean isCanceled() {
                                                        Log.e("isCanceled", "isCanceled");
                                                        handler.sendEmptyMessage(2);
                                                        return true;
                                                    }
                                                });

                                                // The same JSON of the session's QR codes is built
                                                // again for each photo.
                                                Gson gson = new Gson();
                                                String json = gson.toJson(qrcodes);

                                                multipartRequest.addFormField("cod_usuario", usuario.getCodUsuario());
                                                multipartRequest.addFormField("cod_evento", foto.getCodEvento());
                                                multipartRequest.addFormField("cod_atividade", foto.getCodAtividade());
                                                multipartRequest.addFormField("type", String.valueOf(foto.getType()));
                                                multipartRequest.addFormField("hash", foto.getHash().trim());
                                                multipartRequest.addFormField("nome", foto.getFilename().trim());
                                                multipartRequest.addFormField("tamanho", foto.getSize().trim());
                                                multipartRequest.addFormField("created", foto.getCreated().trim());
                                                multipartRequest.addFormField("hashSessao", sessao.getHash().trim());
                                                multipartRequest.addFormField("createdSessao", sessao.getCreated().trim());
                                                multipartRequest.addFormField("qrcodes", json);
                                                multipartRequest.addFilePart("image", file);

                                                String response = multipartRequest.execute();

                                                Log.e("response_foto", response);

                                                // Cleared as soon as execute returns, so cancel()
                                                // only aborts an upload that is still running.
                                                multipartRequest = null;

                                                // An empty reply flags no error, but the photo is
                                                // not counted, so its session stays pending for a
                                                // later sync.
                                                if (!response.isEmpty()) {
                                                    try {
                                                        JSONObject json2 = new JSONObject(response);
                                                        // On success the photo row moves to status 2, so a
                                                        // later sync skips it and still counts it.
                                                        if (json2.getBoolean("success")) {
                                                            DBGeral db = new DBGeral(getApplicationContext());

                                                            ContentValues values = new ContentValues();
                                                            values.put("cod_foto", foto.getCodFoto());
                                                            values.put("cod_status", 2);
                                                            db.updateFoto(values, foto.getCodFoto());

                                                            db.close();

                                                            item++;
                                                        } else {
                                                            mensagemErro = json2.getString("erro");
                                                            hasError = true;
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        mensagemErro = "Erro ao tentar sincronizar json";
                                                        hasError = true;
                                                    }
                                                }
                                            }
                                        } else {
                                            item++;
                                        }
                                    }

                                    if (item == fotos.size()) {
                                        DBGeral db = new DBGeral(getApplicationContext());

                                        ContentValues values = new ContentValues();
                                        values.put("cod_sessao", sessao.getCodSessao());
                                        values.put("cod_status", 2);
                                        db.updateSessao(values, sessao.getCodSessao());

                                        db.close();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mensagemErro = "Erro ao tentar sincronizar";
                        hasError = true;
                    }

                    // cancel() has already dismissed the dialog and shown its own notice, so
                    // posting a result here would try to dismiss the dialog a second time.
                    if (!canceled) {
                        if (!hasError) {
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
            }).start();
        }
    }

    public void success() {
        dialog.dismiss();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Sincronização");
        dialog.setMessage("Dados sincronizados com sucesso!");
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.show();
    }

    /**
     * Shows whichever message the worker stored last in mensagemErro.
     */
    public void error() {
        dialog.dismiss();
        ZalvotiaUtil.showError(this, "Erro na sincronização", mensagemErro);
    }

    /**
     * Called through message 2 from the "Parar" button. Setting the flag stops the worker at its
     * next loop check, and abort ends the photo upload in flight, if there is one.
     */
    public void cancel() {
        Log.e("cancel", "cancel");
        canceled = true;
        dialog.dismiss();
        if (multipartRequest != null) {
            multipartRequest.abort();
        }
        ZalvotiaUtil.showError(this, "Sincronização cancelada", "Você pode continuar novamente quando desejar!");
    }

    /**
     * Logout is refused while any participant or session is still unsynced; otherwise it asks for
     * confirmation, and "Sim" clears the logged-in user and opens LoginActivity.
     */
    public void sair() {
        DBGeral db = new DBGeral(this);
        final List<Participante> participantesSincronizar = db.getParticipantesSincronizar();
        final List<Sessao> sessoesSincronizar = db.getSessoesSincronizar();
        db.close();

        if (participantesSincronizar.size() > 0 || sessoesSincronizar.size() > 0) {
            ZalvotiaUtil.showError(this, "Sair do Sistema", "Você precisa sincronizar os dados antes de sair!");
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Sair do sistema");
            dialog.setMessage("Deseja realmente fazer logout?");
            dialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DBGeral db = new DBGeral(getApplicationContext());
                    db.logoutUsuario();
                    db.close();

                    Intent intent2 = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent2);
                }
            });
            dialog.show();
        }
    }

    /**
     * The first parameter carries the request code. The storage answer leads on to the camera step
     * and the camera answer to iniciarSessao; the folder from onCreate is tried again here because
     * storage may only now be writable.
     */
    @Override
    public void onRequestPermissionsResult(int resultCode, String[] permissions, int[] grantResults) {
        if (resultCode == permsCodeStorage) {
            File dir = new File(Environment.getExternalStorageDirectory(), "bloco");
            if (!dir.exists()) {
                dir.mkdir();
            }
            permissionCamera();
        } else if (resultCode == permsCodeCamera) {
            iniciarSessao();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultado 66: segue para a próxima tela conforme o tipo de sessão escolhido
        if (resultCode == 66) {
            // Both next screens use request code 1, so their return comes back here, and a result
            // other than 66 then refreshes the session counts.
            if (tipoSessao == 1) {
                Intent intent = new Intent(this, IniciarSessaoActivity.class);
                startActivityForResult(intent, 1);
            } else {
                Intent intent = new Intent(this, AdicionarMidiaActivity.class);
                startActivityForResult(intent, 1);
            }
        } else {
            atualizarSessoes();
        }
    }

    /**
     * Back opens the home screen instead of finishing this activity, so the main screen stays in
     * its task and is not closed.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
