/*
 * Home screen for a logged-in receptionist. It shows how many participants are stored locally,
 * opens registration, pushes unsynchronized participants to the server, and exports the event's
 * participant list as a shareable spreadsheet. Network work runs on background threads, which
 * report back through the handler with a code: 0 for error, 1 for sync done, 2 for export data
 * ready. Dialogs and files are therefore touched only on the UI thread. Each thread sets
 * mensagemErro or participantesExportar before posting its code, and error() or exportarSuccess()
 * reads them afterwards.
 */
package br.com.zalvotia.bloco.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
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
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Participante;
import br.com.zalvotia.bloco.model.Usuario;
import br.com.zalvotia.bloco.util.ZalvotiaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainRecepcionistaActivity extends AppCompatActivity {

    Button btnCadastro;
    Button btnExportar;
    Button btnSincronizar;
    TextView txtSair;
    TextView txtCadastros;
    TextView txtNome;
    Usuario usuario;
    List<Participante> participantes;
    /**
     * Filled by the export thread from the server response and read by exportarSuccess once code 2
     * arrives. Each successful export replaces it with a new list.
     */
    List<Participante> participantesExportar;

    /**
     * Both permissions are requested together on API 23 and up. The code 100 is what
     * onRequestPermissionsResult matches on.
     */
    String[] permsStorage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    int permsCodeStorage = 100;

    /**
     * exportar or sincronizar creates this dialog, and the handler's callbacks dismiss it.
     */
    private ProgressDialog dialog = null;
    /**
     * Worker threads write this just before posting code 0, so error() shows the text of the most
     * recent failure.
     */
    String mensagemErro;


    /**
     * The handler is created on the UI thread with the activity, so handleMessage runs there even
     * though the messages come from worker threads. Codes other than 0, 1 and 2 are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                error();
            } else if (msg.what == 1) {
                success();
            } else if (msg.what == 2) {
                exportarSuccess();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_recepcionista);

        DBGeral banco = new DBGeral(this);
        // The logged-in user supplies the greeting name and the event code sent when exporting.
        usuario = banco.getUsuarioLogado();
        banco.close();

        final Animation animAlpha = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);

        txtNome = (TextView) findViewById(R.id.txtNome);
        txtCadastros = (TextView) findViewById(R.id.txtCadastros);
        txtSair = (TextView) findViewById(R.id.txtSair);
        btnCadastro = (Button) findViewById(R.id.btnCadastro);
        btnExportar = (Button) findViewById(R.id.btnExportar);
        btnSincronizar = (Button) findViewById(R.id.btnSincronizar);

        txtNome.setText("Bem vindo(a), " + usuario.getNome());

        btnCadastro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animAlpha);
                Intent tela = new Intent(getApplicationContext(), CadastrarActivity.class);
                // Request code 1 is not checked. onActivityResult refreshes the count after any
                // return from the registration screen.
                startActivityForResult(tela, 1);
            }
        });

        btnExportar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(animAlpha);
                // Export goes through the storage permission check first, because the spreadsheet
                // is written to external storage.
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

        txtSair.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus acts as a tap, so moving focus onto the logout text starts the
                // logout flow.
                if (b) {
                    view.callOnClick();
                }
            }
        });

        atualizarCadastros();

        // Makes sure the bloco folder exists for the spreadsheets. Failures here are only logged,
        // and onRequestPermissionsResult tries to create the folder again.
        try {
            File fileDir = new File(Environment.getExternalStorageDirectory(), "bloco");
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 23 and up, exportar runs at once only if both storage permissions are already
     * granted. Otherwise the system prompt is shown and the answer arrives in
     * onRequestPermissionsResult. On older versions export starts directly.
     */
    public void permissionStorage() {
        Log.e("home", "permissionStorage");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permsStorage, permsCodeStorage);
            } else {
                exportar();
            }
        } else {
            exportar();
        }
    }

    /**
     * Counts every participant in the local database, synchronized or not, and writes the count to
     * the screen.
     */
    public void atualizarCadastros() {
        DBGeral banco = new DBGeral(this);
        participantes = banco.getParticipantes();
        banco.close();
        // The singular is used only for exactly 1. With 2 records the text reads "Você possui 2
        // cadastros".
        String palavra = (participantes.size() == 1) ? "cadastro" : "cadastros";
        txtCadastros.setText("Você possui " + String.valueOf(participantes.size()) + " " + palavra);
    }

    /**
     * Runs in two phases on one background thread. Phase one posts each pending record to the sync
     * endpoint and marks it synchronized when the server accepts it. Phase two runs only if phase
     * one had no failure: it asks the server for the event's participants and stores them before
     * posting code 2. With no pending records, phase one is skipped and the export request goes
     * out directly.
     */
    public void exportar() {

        if (!ZalvotiaUtil.isConexaoInternet(this)) {
            ZalvotiaUtil.showError(this, "Sem Conexão", "Conecte a internet!");
        } else {

            DBGeral banco = new DBGeral(this);
            // The list is read on the UI thread before the thread starts, and it is final so the
            // Runnable can use it.
            final List<Participante> participantesSinc = banco.getParticipantesSincronizar();
            banco.close();

            dialog = new ProgressDialog(this);
            dialog.setMessage("Exportando...");
            dialog.setIndeterminate(false);
            // The dialog is not cancelable, so the user waits until a handler callback dismisses
            // it.
            dialog.setCancelable(false);
            dialog.show();

            new Thread(new Runnable() {
                public void run() {
                    boolean erro = false;

                    if (participantesSinc.size() > 0) {
                        try {
                            for (int i = 0; i < participantesSinc.size(); i++) {
                                Participante participante = participantesSinc.get(i);

                                // A new uploader is built for each record. Unlike in sincronizar,
                                // no cod_usuario field is sent here.
                                FileUploader uploader = new FileUploader("https://api.example/ws/sincronizar.php", "UTF-8");

                                uploader.addFormField("nome", participante.getNome().trim());
                                uploader.addFormField("cod_evento", participante.getCodEvento().trim());
                                uploader.addFormField("cpf", participante.getCpf().trim());
                                uploader.addFormField("email", participante.getEmail().trim());
                                uploader.addFormField("celular", participante.getCelular().trim());
                                uploader.addFormField("pulseira", participante.getPulseira().trim());
                                uploader.addFormField("created", participante.getCreated().trim());

                                String response = uploader.execute();

                                Log.e("response", response);

                                try {
                                    JSONObject object = new JSONObject(response);
                                    // getBoolean throws JSONException when success is missing or
                                    // not a boolean. That case lands in the catch below, the same
                                    // as unparsable text.
                                    boolean success = object.getBoolean("success");
                                    if (success) {
                                        // Only the record just accepted is marked, so a later run
                                        // resends only the records still flagged as
                                        // unsynchronized.
                                        DBGeral banco = new DBGeral(getApplicationContext());
                                        ContentValues cv = new ContentValues();
                                        cv.put("cod_participante", participante.getCodParticipante());
                                        cv.put("sincronizado", 1);
                                        banco.updateParticipante(cv, participante.getCodParticipante());
                                        banco.close();
                                    } else {
                                        // A rejection sets the flag and posts an error but does
                                        // not stop the loop, so the remaining records are still
                                        // sent.
                                        erro = true;
                                        mensagemErro = object.getString("erro");
                                        handler.sendEmptyMessage(0);
                                    }
                                } catch (JSONException e) {
                                    erro = true;
                                    e.printStackTrace();
                                    mensagemErro = "Erro ao tentar exportar! Tente novamente.";
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        } catch (Exception e) {
                            // Any exception other than JSONException ends the loop at the record
                            // where it happened.
                            erro = true;
                            System.err.println(e);
                            mensagemErro = "Erro ao tentar exportar! Tente novamente.";
                            handler.sendEmptyMessage(0);
                        }
                    }

                    // Only export once every pending record was synchronized
                    if (!erro) {
                        try {
                            FileUploader uploader = new FileUploader("https://api.example/ws/exportar.php", "UTF-8");
                            // The export is requested for the logged-in user's event, whatever
                            // events the synchronized records belong to.
                            uploader.addFormField("cod_evento", usuario.getCodEvento().trim());
                            String response = uploader.execute();

                            Log.e("response", response);

                            try {
                                JSONObject object = new JSONObject(response);
                                boolean success = object.getBoolean("success");
                                if (success) {
                                    // If the participantes key is missing, the array is null and
                                    // the loop throws. The outer catch then reports the generic
                                    // error. Each entry must also carry all five string fields, or
                                    // getString throws.
                                    JSONArray arrayParticipantes = object.optJSONArray("participantes");
                                    participantesExportar = new ArrayList<>();
                                    for (int i = 0; i < arrayParticipantes.length(); i++) {
                                        JSONObject json = arrayParticipantes.optJSONObject(i);
                                        Participante part = new Participante();
                                        part.setNome(json.getString("nome"));
                                        part.setCpf(json.getString("cpf"));
                                        part.setEmail(json.getString("email"));
                                        part.setCelular(json.getString("celular"));
                                        part.setPulseira(json.getString("pulseira"));

                                        participantesExportar.add(part);
                                    }
                                    // Code 2 is posted only after the whole list is built, so
                                    // exportarSuccess sees it complete.
                                    handler.sendEmptyMessage(2);
                                } else {
                                    mensagemErro = object.getString("erro");
                                    handler.sendEmptyMessage(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mensagemErro = "Erro ao tentar exportar! Tente novamente.";
                                handler.sendEmptyMessage(0);
                            }
                        } catch (Exception e) {
                            System.err.println(e);
                            mensagemErro = "Erro ao tentar exportar! Tente novamente.";
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the UI thread after code 2. It writes one sheet with a header in row 0 and one
     * participant per row below it, then offers the file through the system share chooser. Any
     * failure while writing or sharing shows a generic error instead.
     */
    public void exportarSuccess() {
        dialog.dismiss();
        try {

            // The millisecond timestamp gives each export its own file name, so files from earlier
            // exports stay in the folder.
            File file = new File(Environment.getExternalStorageDirectory(), "bloco/cadastros_" + String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".xls");
            Log.e("file", file.getAbsolutePath());
            if (file.exists()) {
                file.delete();
            }
            WorkbookSettings ws = new WorkbookSettings();
            ws.setLocale(new Locale("pt", "BR"));

            WritableWorkbook workbook = Workbook.createWorkbook(file, ws);
            WritableSheet s = workbook.createSheet("userList", 0);

            // Columns run Nome, Celular, CPF, E-mail, Pulseira, and every data row below follows
            // the same order.
            Label labelNome = new Label(0, 0, "Nome");
            s.addCell(labelNome);

            labelNome = new Label(1, 0, "Celular");
            s.addCell(labelNome);

            labelNome = new Label(2, 0, "CPF");
            s.addCell(labelNome);

            labelNome = new Label(3, 0, "E-mail");
            s.addCell(labelNome);

            labelNome = new Label(4, 0, "Pulseira");
            s.addCell(labelNome);

            // Participant i goes in row i + 1 because row 0 holds the header. With 3 participants,
            // rows 1 to 3 are filled.
            for (int i = 0; i < participantesExportar.size(); i++) {
                Participante p = participantesExportar.get(i);

                Label labelParticipante = new Label(0, i + 1, p.getNome());
                s.addCell(labelParticipante);

                labelParticipante = new Label(1, i + 1, p.getCelular());
                s.addCell(labelParticipante);

                labelParticipante = new Label(2, i + 1, p.getCpf());
                s.addCell(labelParticipante);

                labelParticipante = new Label(3, i + 1, p.getEmail());
                s.addCell(labelParticipante);

                labelParticipante = new Label(4, i + 1, p.getPulseira());
                s.addCell(labelParticipante);
            }

            // write must come before close for the cells to be saved to the file.
            workbook.write();
            workbook.close();

            Toast.makeText(getApplication(), "Arquivo gerado com sucesso!", Toast.LENGTH_SHORT).show();

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            // The share chooser opens only if the file was actually created.
            if (file.exists()) {
                // The authority has to match a FileProvider declared for this app, or
                // getUriForFile throws. The catch below then shows an error and no share sheet
                // appears.
                Uri contentUri = FileProvider.getUriForFile(this, "br.com.zalvotia.bloco.provider", file);
                share.setType("application/xls");
                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                share.putExtra(Intent.EXTRA_SUBJECT, "Arquivo de cadastros");
                share.putExtra(Intent.EXTRA_TEXT, "Arquivo com todos os usuários cadastrados");
                startActivity(Intent.createChooser(share, "Compartilhar"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZalvotiaUtil.showError(this, "Exportar", "Erro ao tentar exportar! Tente novamente.");
        }
    }


    /**
     * Sends each pending record, including cod_usuario, to the sync endpoint on a background
     * thread and marks accepted ones as synchronized. A rejected record or a JSON error sets the
     * flag without stopping the loop, while any other exception ends it. Only one code is posted
     * at the end, 1 if everything succeeded and 0 otherwise, so only the last error text is shown.
     */
    public void sincronizar() {
        if (!ZalvotiaUtil.isConexaoInternet(this)) {
            ZalvotiaUtil.showError(this, "Sem Conexão", "Conecte a internet!");
        } else {

            DBGeral banco = new DBGeral(this);
            final List<Participante> participantesSinc = banco.getParticipantesSincronizar();
            banco.close();

            // When nothing is pending, the message is shown through the error dialog and no thread
            // or progress dialog is started.
            if (participantesSinc.size() == 0) {
                ZalvotiaUtil.showError(this, "Sincronizar", "Todos os dados foram sincronizados!");
            } else {

                dialog = new ProgressDialog(this);
                dialog.setMessage("Sincronizando...");
                dialog.setIndeterminate(false);
                dialog.setCancelable(false);
                dialog.show();

                new Thread(new Runnable() {
                    public void run() {
                        boolean erro = false;
                        try {
                            for (int i = 0; i < participantesSinc.size(); i++) {
                                Participante participante = participantesSinc.get(i);
                                Log.e("nome", participante.getNome().trim());

                                FileUploader uploader = new FileUploader("https://api.example/ws/sincronizar.php", "UTF-8");
                                uploader.addFormField("nome", participante.getNome().trim());
                                uploader.addFormField("cod_usuario", participante.getCodUsuario());
                                uploader.addFormField("cod_evento", participante.getCodEvento().trim());
                                uploader.addFormField("cpf", participante.getCpf().trim());
                                uploader.addFormField("email", participante.getEmail().trim());
                                uploader.addFormField("celular", participante.getCelular().trim());
                                uploader.addFormField("pulseira", participante.getPulseira().trim());
                                uploader.addFormField("created", participante.getCreated().trim());
                                String response = uploader.execute();

                                Log.e("response", response);

                                try {
                                    JSONObject object = new JSONObject(response);
                                    boolean success = object.getBoolean("success");
                                    if (success) {
                                        DBGeral banco = new DBGeral(getApplicationContext());
                                        ContentValues cv = new ContentValues();
                                        cv.put("cod_participante", participante.getCodParticipante());
                                        cv.put("sincronizado", 1);
                                        banco.updateParticipante(cv, participante.getCodParticipante());
                                        banco.close();
                                    } else {
                                        erro = true;
                                        mensagemErro = object.getString("erro");
                                    }
                                } catch (JSONException e) {
                                    erro = true;
                                    e.printStackTrace();
                                    mensagemErro = "Erro ao tentar sincronizar json";
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            erro = true;
                            mensagemErro = "Erro ao tentar sincronizar";
                        }

                        if (!erro)
                            handler.sendEmptyMessage(1);
                        else
                            handler.sendEmptyMessage(0);
                    }
                }).start();
            }
        }
    }

    /**
     * Handles code 1: closes the progress dialog and confirms. The Ok button only closes the
     * alert.
     */
    public void success() {
        dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sincronização");
        builder.setMessage("Cadastros sincronizados com sucesso!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Handles code 0 from both sync and export, showing whatever mensagemErro holds at that
     * moment.
     */
    public void error() {
        dialog.dismiss();
        ZalvotiaUtil.showError(this, "Erro na sincronização", mensagemErro);
    }

    /**
     * Checks for pending records before offering logout. Confirming clears the logged-in user in
     * the database and opens the login screen.
     */
    public void sair() {
        DBGeral banco = new DBGeral(this);
        List<Participante> participantesSincronizar = banco.getParticipantesSincronizar();
        banco.close();

        // Logout is only allowed when there is nothing left to synchronize
        if (participantesSincronizar.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Sair do sistema");
            builder.setMessage("Deseja realmente fazer logout?");
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DBGeral banco = new DBGeral(getApplicationContext());
                    banco.logoutUsuario();
                    banco.close();
                    Intent tela = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(tela);
                }
            });
            builder.show();
        } else {
            ZalvotiaUtil.showError(this, "Sair do Sistema", "Você precisa sincronizar os dados antes de sair!");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == permsCodeStorage) {
            File fileDir = new File(Environment.getExternalStorageDirectory(), "bloco");
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportar();
            } else {
                ZalvotiaUtil.showError(this, "Exportar", "Permita o acesso ao armazenamento para exportar!");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        atualizarCadastros();
    }

    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory( Intent.CATEGORY_HOME );
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }
}
