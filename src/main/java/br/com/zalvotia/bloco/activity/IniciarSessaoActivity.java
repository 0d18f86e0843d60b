/*
 * Runs an open photo session against a FlashAir card reached over HTTP. It first lists the /DCIM
 * folders and records the files already on the card, so those are never added. It then polls every
 * 3 seconds: it rescans the folders and lists each one. New files go into DBGeral as photos of the
 * session, and pending photos are downloaded into the "bloco" folder. The gallery is then
 * refreshed. The async tasks report back through handler message codes and share diretorios,
 * qtdDiretorios and buscando. The order is getFotosInicial, then successFotosInicial, then the
 * timer, then getDiretorios, getFotos and successFotos.
 */
package br.com.zalvotia.bloco.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.adapter.FotoAdapter;
import br.com.zalvotia.bloco.conection.FlashAirRequest;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Foto;
import br.com.zalvotia.bloco.model.Sessao;
import br.com.zalvotia.bloco.model.SessaoQrcode;
import br.com.zalvotia.bloco.util.ZalvotiaUtil;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class IniciarSessaoActivity extends AppCompatActivity {

    ListView listaFotos;

    Toolbar mToolbar;

    Button btnPulseiras;
    Button btnAdicionar;
    Button btnFinalizarSessao;

    /**
     * The open session loaded in onCreate; every query, inserted photo and hash uses its codes.
     */
    Sessao sessao;

    FotoAdapter adapter = null;

    /**
     * Backs the list adapter and only grows; atualizarLista appends the rows past its current
     * size.
     */
    List<Foto> fotosGaleria;

    /**
     * Folder names found under /DCIM, kept without duplicates. The list is never cleared, so later
     * polls only append folders.
     */
    List<String> diretorios;
    /**
     * Files present on the card when the screen opened; getFotos skips any listed file with the
     * same directory and filename.
     */
    List<Foto> fotosInicial;

    /**
     * Counts folder listings finished in the current round. The handler compares it with
     * diretorios.size() to detect the last one.
     */
    int qtdDiretorios;

    // True from the start of a poll until its directories are all scanned.
    boolean buscando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iniciar_sessao);

        DBGeral geral = new DBGeral(this);
        sessao = geral.getSessaoAberta();
        geral.close();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Nova Sessão");

        listaFotos = (ListView)findViewById(R.id.listaFotos);

        btnPulseiras = (Button) findViewById(R.id.btnPulseiras);
        btnAdicionar = (Button) findViewById(R.id.btnAdicionar);
        btnFinalizarSessao = (Button) findViewById(R.id.btnFinalizarSessao);

        btnPulseiras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                verPulseiras();

            }
        });

        btnAdicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                adicionarPulseira();

            }
        });

        btnFinalizarSessao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finalizarSessao();

            }
        });

        atualizarPulseiras();

        fotosGaleria = new ArrayList<>();

        adapter = new FotoAdapter(IniciarSessaoActivity.this, fotosGaleria);

        listaFotos.setAdapter(adapter);

        diretorios = new ArrayList<>();
        fotosInicial = new ArrayList<>();

        // Polling does not start here; it starts only after this snapshot finishes, through
        // message 4 or message 1.
        getFotosInicial();

    }

    /**
     * Whatever the request or result code, returning from another screen recounts the wristbands,
     * for example after AdicionarPulseiraActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        atualizarPulseiras();

    }

    /**
     * Shows the number of QR codes linked to the session on the button and logs them as JSON.
     */
    public void atualizarPulseiras(){

        DBGeral geral = new DBGeral(this);
        List<SessaoQrcode> sessaoQrcodes = geral.getSessaoQrcodes(sessao.getCodSessao());
        geral.close();

        btnPulseiras.setText("Ver Pulserias (" + String.valueOf(sessaoQrcodes.size()) + ")");

        Gson gson = new Gson();
        String jsonQrcodes = gson.toJson(sessaoQrcodes);
        Log.e("jsonQrcodes", jsonQrcodes);

    }

    /**
     * Lists one QR code per line; a session with no codes shows an empty message.
     */
    public void verPulseiras(){

        DBGeral geral = new DBGeral(this);
        List<SessaoQrcode> sessaoQrcodes = geral.getSessaoQrcodes(sessao.getCodSessao());
        geral.close();

        String pulseiras = "";

        for(int i=0; i<sessaoQrcodes.size(); i++){

            pulseiras = pulseiras + sessaoQrcodes.get(i).getQrcode() + "\n";

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pulseiras na sessão");
        builder.setMessage(pulseiras);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();

    }

    public void adicionarPulseira(){

        Intent intent = new Intent(this, AdicionarPulseiraActivity.class);
        // The "inicio" extra is false and request code 1 is used, but onActivityResult refreshes
        // regardless of the code.
        intent.putExtra("inicio", false);
        startActivityForResult(intent, 1);

    }

    public void finalizarSessao(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Finalizar sessão");
        builder.setMessage("Deseja realmente encerrar sessão de fotos?");
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Polling is stopped before the session row changes, so no new cycle starts on a
                // closed or deleted session.
                handlerTimer.removeCallbacks(runnableCode);

                DBGeral geral = new DBGeral(getApplicationContext());

                List<Foto> fotosSessao = geral.getFotosSessao(sessao.getCodSessao());

                // A session with at least one photo is kept with status 1. A session with none is
                // deleted.
                if(fotosSessao.size() > 0){

                    ContentValues values = new ContentValues();
                    values.put("cod_sessao", sessao.getCodSessao());
                    values.put("cod_status", 1);
                    geral.updateSessao(values, sessao.getCodSessao());

                } else {

                    geral.deleteSessao(sessao.getCodSessao());

                }

                geral.close();

                finish();

            }
        });

        builder.show();

    }

    /**
     * Back does nothing, so the screen can be left only through the finish-session dialog.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Builds the initial snapshot: one request lists /DCIM, then one request per folder records
     * every file row into fotosInicial.
     */
    public void getFotosInicial(){

        // Reset because each message 4 counts up toward diretorios.size().
        qtdDiretorios = 0;

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {

                FlashAirRequest request = new FlashAirRequest();

                return request.getString(strings[0]);

            }

            protected void onPostExecute(String result){

                Log.e("texto_inicial", result);

                // The first line of the response is skipped, and so is any row with fewer than 6
                // comma fields. In a /DCIM row, field 1 is the folder name, so
                // "/DCIM,100ABC,0,16,0,0" yields "100ABC".
                String[] linhas = result.split("\n");

                for(int i=1; i<linhas.length; i++){

                    String[] colunas = linhas[i].split(",");

                    if(colunas.length < 6){
                        continue;
                    }

                    String diretorio = colunas[1].trim();
                    Log.e("diretorio_inicial", diretorio);

                    boolean exist = false;

                    // A linear search keeps diretorios free of duplicates.
                    for(int j=0; j<diretorios.size(); j++){
                        if(diretorio.equals(diretorios.get(j))){
                            exist = true;
                            break;
                        }
                    }

                    if(!exist){
                        diretorios.add(diretorio);
                    }

                }

                // Each folder gets its own request, and every response sends message 4. Polling
                // begins when the count reaches the number of folders.
                for(int l=0; l<diretorios.size(); l++){

                    String directory = diretorios.get(l);

                    new AsyncTask<String, Void, String>() {

                        @Override
                        protected String doInBackground(String... strings) {

                            FlashAirRequest request = new FlashAirRequest();

                            return request.getString(strings[0]);

                        }

                        protected void onPostExecute(String result){

                            Log.e("textFiles", result);

                            String[] linhas = result.split("\n");

                            for(int i=1; i<linhas.length; i++){

                                String[] colunas = linhas[i].split(",");

                                if(colunas.length < 6){
                                    continue;
                                }

                                String diretorio = colunas[0].trim();
                                String filename = colunas[1].trim();
                                String size = colunas[2].trim();
                                String attr = colunas[3].trim();
                                String date = colunas[4].trim();
                                String time= colunas[5].trim();

                                Log.e("filename_inicial", filename);

                                // Only directory, filename, size and date are kept, since these
                                // entries serve just for matching in getFotos.
                                Foto foto = new Foto();
                                foto.setDirectory(diretorio);
                                foto.setFilename(filename);
                                foto.setSize(size);
                                foto.setDatetime(date + time);
                                fotosInicial.add(foto);

                            }

                            // Sent even when the folder had no usable rows, so the count still
                            // reaches the total.
                            handler.sendEmptyMessage(4);

                        }

                    }.execute("http://flashair/command.cgi?op=100&DIR=/DCIM/" + directory);

                }

                // With no folder yet there is no message 4 to wait for, and polling starts now.
                if(diretorios.size() == 0){

                    handler.sendEmptyMessage(1);

                }

            }

        }.execute("http://flashair/command.cgi?op=100&DIR=/DCIM");

    }

    public void error(){

    }

    /**
     * Dispatches the async results on the thread that created the activity. Code 0 calls error, 1
     * starts polling and 3 refreshes the list. Codes 2 and 4 count finished folder listings for a
     * poll and for the snapshot respectively. Code 5 runs getFotos.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            if(msg.what == 0){

                error();

            } else if(msg.what == 1){

                successFotosInicial();

            } else if(msg.what == 2){

                qtdDiretorios++;

                Log.e("qtdDiretorios", String.valueOf(qtdDiretorios));

                // With 3 folders, the third message 2 makes the count 3 and triggers successFotos
                // once for this round.
                if(qtdDiretorios == diretorios.size()){

                    successFotos();

                }

            } else if(msg.what == 3){

                atualizarLista();

            } else if(msg.what == 4){

                qtdDiretorios++;

                Log.e("qtdDiretorios", String.valueOf(qtdDiretorios));

                if(qtdDiretorios == diretorios.size()){

                    successFotosInicial();

                }

            } else if(msg.what == 5){

                getFotos();

            }

        }
    };

    /**
     * Drives the 3-second poll loop and is the handler that finalizarSessao clears.
     */
    Handler handlerTimer = new Handler();

    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {

            // A cycle is skipped while the last poll's requests are still pending, so two polls
            // never share qtdDiretorios.
            if(!buscando){
                buscando = true;
                getDiretorios();
            }
            // The runnable reposts itself every 3000 ms whether or not a poll started, until
            // finalizarSessao removes it.
            handlerTimer.postDelayed(this, 3000);

        }

    };

    public void successFotosInicial(){

        Log.e("successFotosInicial", "successFotosInicial");

        // post runs the first poll cycle right away instead of after 3 seconds.
        handlerTimer.post(runnableCode);

    }

    /**
     * Rescans /DCIM with the same parsing as the snapshot, so folders created since then are added
     * before getFotos runs.
     */
    public void getDiretorios(){

        Log.e("getDiretorios", "getDiretorios");

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {

                FlashAirRequest request = new FlashAirRequest();

                return request.getString(strings[0]);

            }

            protected void onPostExecute(String result){

                Log.e("texto_inicial", result);

                String[] linhas = result.split("\n");

                for(int i=1; i<linhas.length; i++){

                    String[] colunas = linhas[i].split(",");

                    if(colunas.length < 6){
                        continue;
                    }

                    String diretorio = colunas[1].trim();
                    Log.e("diretorio_inicial", diretorio);

                    boolean exist = false;

                    for(int j=0; j<diretorios.size(); j++){
                        if(diretorio.equals(diretorios.get(j))){
                            exist = true;
                            break;
                        }
                    }

                    if(!exist){
                        diretorios.add(diretorio);
                    }

                }

                // Message 5 makes getFotos run on the handler once diretorios is up to date.
                handler.sendEmptyMessage(5);

            }

        }.execute("http://flashair/command.cgi?op=100&DIR=/DCIM");

    }

    /**
     * Lists every known folder and inserts new files as photos of the session. Each folder's
     * response sends message 2 so successFotos runs after the last one.
     */
    public void getFotos(){

        Log.e("getFotos", "getFotos");

        // Safe to reset here because every onPostExecute runs on the main thread, after this
        // method has returned.
        qtdDiretorios = 0;

        for(int l=0; l<diretorios.size(); l++){

            String directory = diretorios.get(l);

            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... strings) {

                    FlashAirRequest request = new FlashAirRequest();

                    return request.getString(strings[0]);

                }

                protected void onPostExecute(String result){

                    Log.e("texto_fotos", result);

                    // The session may have been closed or deleted while this request was pending.
                    if(isFinishing()){
                        return;
                    }

                    DBGeral geral = new DBGeral(IniciarSessaoActivity.this);

                    String[] linhas = result.split("\n");

                    for(int i=1; i<linhas.length; i++){

                        String[] colunas = linhas[i].split(",");

                        if(colunas.length < 6){
                            continue;
                        }

                        String diretorio = colunas[0].trim();
                        String filename = colunas[1].trim();
                        String size = colunas[2].trim();
                        String attr = colunas[3].trim();
                        String date = colunas[4].trim();
                        String time= colunas[5].trim();

                        Log.e("filename", filename);

                        // Entries whose reported size is 0 or less are not inserted.
                        if(Long.parseLong(size) <= 0){
                            continue;
                        }

                        Foto foto = new Foto();
                        foto.setCodSessao(sessao.getCodSessao());
                        foto.setCodEvento(sessao.getCodEvento());
                        foto.setCodAtividade(sessao.getCodAtividade());
                        foto.setType(1);
                        foto.setDirectory(diretorio);
                        foto.setFilename(filename);
                        foto.setSize(size);
                        foto.setDatetime(date + time);
                        // The hash covers the user, event and activity codes and the filename, but
                        // not the directory.
                        foto.setHash(ZalvotiaUtil.getHash(sessao.getCodUsuario() + "_" + sessao.getCodEvento() + "_" + sessao.getCodAtividade() + "_" + filename));
                        foto.setCodStatus(0);
                        foto.setCreated(ZalvotiaUtil.getCreated());

                        // Only files from the opening snapshot are filtered here. A file inserted
                        // in an earlier poll reaches insertFoto again on each cycle, and its
                        // result is only logged.
                        boolean exist = false;

                        for(int j=0; j<fotosInicial.size(); j++){
                            if (foto.getFilename().equals(fotosInicial.get(j).getFilename()) && foto.getDirectory().equals(fotosInicial.get(j).getDirectory())) {
                                exist = true;
                                break;
                            }
                        }

                        if(!exist){

                            if(geral.insertFoto(foto)){

                                Log.e("salvo foto", filename);

                            } else {

                                Log.e("erro foto", filename);

                            }

                        } else {

                            Log.e("ja existe foto", filename);

                        }

                    }

                    geral.close();

                    // Sent after every folder listing, even when no row qualified, so the round's
                    // count still completes.
                    handler.sendEmptyMessage(2);

                }

            }.execute("http://flashair/command.cgi?op=100&DIR=/DCIM/" + directory);

        }

        // With no folders no message 2 will come, so the flag is cleared here or no later tick
        // would start a poll.
        if(diretorios.size() == 0){

            buscando = false;

        }

    }

    /**
     * Ends a poll round. The flag is cleared first so the next timer tick can poll again. Then a
     * download starts for each photo returned by getFotosDownload, and the gallery refreshes at
     * once without waiting for those downloads.
     */
    public void successFotos(){

        Log.e("successFotos", "successFotos");

        buscando = false;

        DBGeral geral = new DBGeral(this);
        List<Foto> fotos = geral.getFotosDownload(sessao.getCodSessao());
        geral.close();

        Log.e("fotos", String.valueOf(fotos.size()));

        for(int i=0; i<fotos.size(); i++){

            Foto foto = fotos.get(i);
            downloadImage(foto);

        }

        atualizarLista();

    }

    /**
     * Appends copies of the session's photos past the current gallery size. With 5 shown and 7
     * returned, rows 5 and 6 are added. It relies on getFotosSessao keeping earlier rows in the
     * same positions.
     */
    public void atualizarLista(){

        DBGeral geral = new DBGeral(this);
        List<Foto> fotos = geral.getFotosSessao(sessao.getCodSessao());
        geral.close();

        for(int i=fotosGaleria.size(); i<fotos.size(); i++){

            Foto foto = new Foto();
            foto.setCodFoto(fotos.get(i).getCodFoto());
            foto.setCodSessao(fotos.get(i).getCodSessao());
            foto.setCodEvento(fotos.get(i).getCodEvento());
            foto.setCodAtividade(fotos.get(i).getCodAtividade());
            foto.setDirectory(fotos.get(i).getDirectory());
            foto.setFilename(fotos.get(i).getFilename());
            foto.setSize(fotos.get(i).getSize());
            foto.setDatetime(fotos.get(i).getDatetime());
            foto.setHash(fotos.get(i).getHash());
            foto.setCodStatus(fotos.get(i).getCodStatus());
            foto.setCreated(fotos.get(i).getCreated());

            fotosGaleria.add(foto);

        }

        adapter.notifyDataSetChanged();

    }

    public void downloadImage(final Foto foto){

        String url = "http://flashair" + foto.getDirectory() + "/" + foto.getFilename();

        Log.e("url_download", url);

        new AsyncTask<String, Void, byte[]>() {

            @Override
            protected byte[] doInBackground(String... strings) {

                FlashAirRequest request = new FlashAirRequest();

                return request.getBytes(strings[0]);

            }

            protected void onPostExecute(byte[] bytes){

                try {

                    File pasta = new File(Environment.getExternalStorageDirectory(), "bloco");
                    File foto_download = new File(Environment.getExternalStorageDirectory(), "bloco/" + foto.getFilename());

                    // The canonical target must lie inside the "bloco" folder. A name such as
                    // "../x" resolves outside it, so it is logged and not written.
                    if(!foto_download.getCanonicalPath().startsWith(pasta.getCanonicalPath() + File.separator)){

                        Log.e("download", "invalid filename");
                        return;

                    }

                    // Only a download whose byte count equals the listed size is written and
                    // marked status 1. Otherwise the photo keeps its status as it was.
                    if(bytes.length == Integer.parseInt(foto.getSize())){

                        try (FileOutputStream fos = new FileOutputStream(foto_download)) {
                            fos.write(bytes);
                        }

                        ContentValues foto_values = new ContentValues();

                        foto_values.put("cod_foto", foto.getCodFoto());
                        foto_values.put("cod_status", 1);

                        DBGeral geral = new DBGeral(IniciarSessaoActivity.this);

                        long result = geral.updateFoto(foto_values, foto.getCodFoto());

                        if(result > 0){

                            Log.e("atualizar foto", "success");

                        } else {

                            Log.e("atualizar foto", "error");

                        }

                        geral.close();

                        Log.e("flashair", "pronto");

                    } else {

                        Log.e("download", "not complete");

                    }

                } catch (Exception e){

                    // Any exception while checking, writing or updating is printed, and the
                    // photo's row is left unchanged.
                    e.printStackTrace();

                }

            }

        }.execute(url);

    }

}
