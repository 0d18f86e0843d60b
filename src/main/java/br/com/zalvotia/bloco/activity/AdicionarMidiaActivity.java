/*
 * Lets the user add gallery photos and videos and wristband QR codes to the currently open
 * session, then close that session. onCreate loads the open session and its stored media from
 * DBGeral and shows the media in a list through MidiaAdapter, which is backed by fotosGaleria.
 * Picking media runs through adicionarMidia, the system picker and onActivityResult, which turns
 * the result into a file path and a new file name and hands both to addMidia. addMidia copies the
 * file, inserts a Foto row and reloads the list. Wristbands are scanned in
 * AdicionarPulseiraActivity, and every result that comes back refreshes the wristband count. Every
 * handler reads sessao, so it must be set in onCreate before anything else runs.
 */
package br.com.zalvotia.bloco.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.adapter.MidiaAdapter;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Foto;
import br.com.zalvotia.bloco.model.Sessao;
import br.com.zalvotia.bloco.model.SessaoQrcode;
import br.com.zalvotia.bloco.util.ZalvotiaUtil;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdicionarMidiaActivity extends AppCompatActivity {

    Toolbar mToolbar;
    Sessao sessao;
    /**
     * Request codes for the picker results. They are assigned 2 and 3 in onCreate, which keeps
     * them apart from the 1 used for the wristband scanner, so a video pick comes back with
     * requestCode 2 and takes the VIDEO_GALERIA branch.
     */
    int VIDEO_GALERIA, FOTO_GALERIA;
    Button btnPulseiras, btnAdicionar, btnFinalizarSessao, btnAddMidia;
    ListView listaFotos;
    MidiaAdapter adapter = null;
    /**
     * The adapter holds this exact list instance. addMidia clears and refills it in place instead
     * of replacing it, so notifyDataSetChanged is enough to show new rows.
     */
    List<Foto> fotosGaleria;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_adicionar_midia);

        DBGeral dbGeral = new DBGeral(AdicionarMidiaActivity.this);
        // An open session must exist before this screen starts, because sessao is dereferenced on
        // the next line and again in every handler.
        sessao = dbGeral.getSessaoAberta();
        // What the session already holds, e.g. when the screen is made anew on a rotation.
        List<Foto> fotosSessao = dbGeral.getFotosSessao(sessao.getCodSessao());
        // Each method opens its own DBGeral and closes it as soon as its reads or writes are done;
        // no connection is kept across calls.
        dbGeral.close();

        VIDEO_GALERIA = 2;
        FOTO_GALERIA = 3;

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The up arrow is hidden. Together with the empty onBackPressed, this leaves "Finalizar
        // sessão" as the only way out.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Nova Sessão");

        listaFotos = findViewById(R.id.listaFotos);
        btnPulseiras = findViewById(R.id.btnPulseiras);
        btnAdicionar = findViewById(R.id.btnAdicionar);
        btnFinalizarSessao = findViewById(R.id.btnFinalizarSessao);
        btnAddMidia = findViewById(R.id.btnAddMidia);

        btnPulseiras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verPulseiras();
            }
        });

        btnAdicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adicionarPulseira();
            }
        });

        btnFinalizarSessao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizarSessao();
            }
        });

        btnAddMidia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adicionarMidia();
            }
        });

        // Needs sessao, which is already set above, and the button, which was just bound.
        atualizarPulseiras();

        // Copied into an ArrayList so that clear and add in addMidia work whatever list type
        // DBGeral returns.
        fotosGaleria = new ArrayList<>(fotosSessao);
        adapter = new MidiaAdapter(AdicionarMidiaActivity.this, fotosGaleria);
        listaFotos.setAdapter(adapter);

    }

    // Back navigation is disabled; the session must be closed via "Finalizar sessão"
    @Override
    public void onBackPressed() {}

    public void adicionarMidia() {
        // The click listener tells the items apart by their text. Renaming a label here means
        // changing the matching equals check below as well.
        final CharSequence[] items = {"Foto", "Vídeo", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(AdicionarMidiaActivity.this);
        builder.setTitle("Adicionar Mídia");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Foto")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    // The chooser wraps the picker, and the pick comes back to onActivityResult
                    // tagged with FOTO_GALERIA.
                    startActivityForResult(Intent.createChooser(intent, "Select File"), FOTO_GALERIA);
                } else if (items[item].equals("Vídeo")) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), VIDEO_GALERIA);
                } else if (items[item].equals("Cancelar")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Re-reads the session's wristband rows and puts their count in the button label; three rows
     * give "(3)". The list is also logged as JSON through Gson.
     */
    public void atualizarPulseiras() {
        DBGeral dbGeral = new DBGeral(AdicionarMidiaActivity.this);
        List<SessaoQrcode> sessaoQrcodes = dbGeral.getSessaoQrcodes(sessao.getCodSessao());
        dbGeral.close();

        btnPulseiras.setText("Ver Pulserias (" + String.valueOf(sessaoQrcodes.size()) + ")");

        Gson gson = new Gson();
        String jsonQrcodes = gson.toJson(sessaoQrcodes);
        Log.e("jsonQrcodes", jsonQrcodes);
    }

    public void verPulseiras() {
        DBGeral dbGeral = new DBGeral(AdicionarMidiaActivity.this);
        List<SessaoQrcode> sessaoQrcodes = dbGeral.getSessaoQrcodes(sessao.getCodSessao());
        dbGeral.close();

        // Builds one code per line. With no wristbands the dialog message is empty.
        String text_qrcodes = "";
        for (int i = 0; i < sessaoQrcodes.size(); i++) {
            text_qrcodes += sessaoQrcodes.get(i).getQrcode() + "\n";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(AdicionarMidiaActivity.this);
        builder.setTitle("Pulseiras na sessão");
        builder.setMessage(text_qrcodes);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void adicionarPulseira() {
        Intent intent = new Intent(AdicionarMidiaActivity.this, AdicionarPulseiraActivity.class);
        // A false "inicio" tells the scanner screen it was opened in the middle of a session: it
        // hides its start button and labels the exit "Voltar pra Sessão".
        intent.putExtra("inicio", false);
        startActivityForResult(intent, 1);
    }

    public void finalizarSessao() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AdicionarMidiaActivity.this);
        builder.setTitle("Finalizar sessão");
        builder.setMessage("Deseja realmente encerrar sessão de fotos?");
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DBGeral dbGeral = new DBGeral(AdicionarMidiaActivity.this.getApplicationContext());
                // The stored media count decides the outcome. With one or more rows the session
                // gets cod_status 1; with zero rows the whole session is deleted.
                List<Foto> fotos = dbGeral.getFotosSessao(sessao.getCodSessao());
                if(fotos.size() > 0) {
                    ContentValues cvSessao = new ContentValues();
                    cvSessao.put("cod_sessao", sessao.getCodSessao());
                    cvSessao.put("cod_status", 1);
                    dbGeral.updateSessao(cvSessao, sessao.getCodSessao());
                } else {
                    dbGeral.deleteSessao(sessao.getCodSessao());
                }
                dbGeral.close();
                // The screen closes in both branches, after the database is closed.
                finish();
            }
        });
        builder.show();
    }

    /**
     * Copies the picked file into the app folder, records it as a Foto of the open session, then
     * rebuilds the list from the database. tipoMidia is 1 for photos and 2 for videos, as the
     * callers pass it.
     */
    private void addMidia(String filename, File fileOriginal, File fileDestination, int tipoMidia) {
        // The file is copied a buffer at a time, so a long video does not have to fit in memory.
        long file_size = fileOriginal.length();
        // Only lidos bytes are written on each pass, so a short last read, for example 100 bytes,
        // does not write stale buffer contents.
        byte[] buffer = new byte[8192];

        try {
            // Try-with-resources closes both streams even when a read or write throws. The
            // IOException then skips the database insert and reaches the catch below.
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(fileOriginal));
                 FileOutputStream fileOutputStream = new FileOutputStream(fileDestination)) {
                for (int lidos; (lidos = bufferedInputStream.read(buffer)) != -1; ) {
                    fileOutputStream.write(buffer, 0, lidos);
                }
            }

            // The row is inserted only after the copy has finished without error.
            DBGeral dbGeral = new DBGeral(AdicionarMidiaActivity.this);
            Foto foto = new Foto();
            foto.setCodSessao(sessao.getCodSessao());
            foto.setCodEvento(sessao.getCodEvento());
            foto.setCodAtividade(sessao.getCodAtividade());
            foto.setType(tipoMidia);
            // "bloco" matches the folder under external storage that onActivityResult uses for the
            // destination and that DetalheFotoActivity reads from.
            foto.setDirectory("bloco");
            foto.setFilename(filename);
            // The size is measured on the original file before copying and stored as a string.
            foto.setSize(String.valueOf(file_size));
            foto.setDatetime(ZalvotiaUtil.getCreated());
            // The hash input joins the user, event and activity codes with the generated file
            // name, using underscores. The name carries a millisecond timestamp, so each addition
            // gives a different input.
            foto.setHash(ZalvotiaUtil.getHash(sessao.getCodUsuario() + "_" + sessao.getCodEvento() + "_" + sessao.getCodAtividade() + "_" + filename));
            foto.setCodStatus(1);
            foto.setCreated(ZalvotiaUtil.getCreated());
            // A failed insert is only logged. The copied file stays on disk, and the reload below
            // will not list it.
            if(dbGeral.insertFoto(foto)) {
                Log.e("salvo foto", filename);
            } else {
                Log.e("erro foto", filename);
            }

            // The list is rebuilt from stored rows rather than by appending foto, so each entry
            // carries the codFoto the database assigned.
            List<Foto> fotos = dbGeral.getFotosSessao(sessao.getCodSessao());
            dbGeral.close();

            fotosGaleria.clear();

            // Each stored row is copied field by field into a new Foto before it goes into the
            // adapter's list.
            for(int f=0;f<fotos.size();f++) {
                Foto foto2 = new Foto();
                foto2.setCodFoto(fotos.get(f).getCodFoto());
                foto2.setCodSessao(fotos.get(f).getCodSessao());
                foto2.setCodEvento(fotos.get(f).getCodEvento());
                foto2.setCodAtividade(fotos.get(f).getCodAtividade());
                foto2.setType(fotos.get(f).getType());
                foto2.setDirectory(fotos.get(f).getDirectory());
                foto2.setFilename(fotos.get(f).getFilename());
                foto2.setSize(fotos.get(f).getSize());
                foto2.setDatetime(fotos.get(f).getDatetime());
                foto2.setHash(fotos.get(f).getHash());
                foto2.setCodStatus(fotos.get(f).getCodStatus());
                foto2.setCreated(fotos.get(f).getCreated());

                fotosGaleria.add(foto2);
            }

            // The list was refilled in place, so this notification is all the adapter needs to
            // redraw.
            adapter.notifyDataSetChanged();
        } catch (IOException e) {
            e.printStackTrace();
            ZalvotiaUtil.showError(AdicionarMidiaActivity.this, "Erro na mídia", "Não foi possível adicionar mídia!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("resultCode", String.valueOf(resultCode));

        // Runs for every returning activity, including cancelled picks, because the wristband
        // scanner's result is not handled anywhere else.
        atualizarPulseiras();

        // Cancelled picks end here, after the count refresh.
        if (resultCode == RESULT_OK) {
            if (requestCode == FOTO_GALERIA) {
                if (data != null) {
                    try {
                        Uri selectedImageURI = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // Asks the content provider for the DATA column to get a file system path,
                        // and reads the first row.
                        Cursor cursor = getContentResolver().query(selectedImageURI, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        String imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                        cursor.close();

                        File fileOriginal = new File(imagePath);

                        // The extension is taken from the last dot and keeps the dot, so
                        // "/x/IMG_1.jpg" gives ".jpg" and the new name is "midia_<millis>.jpg". A
                        // path without a dot makes substring(-1) throw, and the catch below
                        // absorbs that.
                        String extensao = fileOriginal.getAbsolutePath().substring(fileOriginal.getAbsolutePath().lastIndexOf("."));
                        String filename = "midia_" + String.valueOf(System.currentTimeMillis()) + extensao;
                        // The destination is the "bloco" folder under external storage, with the
                        // generated name.
                        File fileDestination = new File(android.os.Environment.getExternalStorageDirectory(), "bloco/" + filename);

                        addMidia(filename, fileOriginal, fileDestination, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // An OK result without data is reported with a short toast.
                    Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == VIDEO_GALERIA) {
                // Same steps as the photo branch; only the variable name and the media type passed
                // to addMidia differ.
                if (data != null) {
                    try {
                        Uri selectedImageURI = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImageURI, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        String videoPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                        cursor.close();

                        File fileOriginal = new File(videoPath);

                        String extensao = fileOriginal.getAbsolutePath().substring(fileOriginal.getAbsolutePath().lastIndexOf("."));
                        String filename = "midia_" + String.valueOf(System.currentTimeMillis()) + extensao;
                        File fileDestination = new File(android.os.Environment.getExternalStorageDirectory(), "bloco/" + filename);

                        // Type 2 marks the new row as a video.
                        addMidia(filename, fileOriginal, fileDestination, 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
