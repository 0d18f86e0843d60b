/*
 * Registers a participant from the name, CPF, phone and email fields, but saves only after a
 * wristband has been scanned. The button checks the camera permission and opens
 * LerPulseiraActivity. When that screen returns result code 145 with a "codigo" extra, the code is
 * kept in pulseira and cadastrar checks the fields and inserts a Participante through DBGeral. The
 * logged-in usuario, loaded in onCreate, supplies the event and user codes.
 */
package br.com.zalvotia.bloco.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Participante;
import br.com.zalvotia.bloco.model.Usuario;
import br.com.zalvotia.bloco.util.ZalvotiaUtil;
import br.com.zalvotia.bloco.util.MaskWatcher;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CadastrarActivity extends AppCompatActivity {

    Toolbar mToolbar;
    Button btnCadastrar;
    AppCompatEditText edtNome, edtCpf, edtCelular, edtEmail;
    Participante participante;
    Usuario usuario;
    /**
     * Permission list and request code 300. onRequestPermissionsResult uses the same code to
     * recognise its answer.
     */
    String[] permsCamera = {Manifest.permission.CAMERA};
    int permsCodeCamera = 300;
    /**
     * Set only in onActivityResult, right before cadastrar runs.
     */
    String pulseira;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastrar);

        DBGeral dbGeral = new DBGeral(CadastrarActivity.this);
        usuario = dbGeral.getUsuarioLogado();
        dbGeral.close();

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Novo Cadastro");

        edtNome = findViewById(R.id.edtNome);
        edtCpf = findViewById(R.id.edtCpf);
        edtCelular = findViewById(R.id.edtCelular);
        edtEmail = findViewById(R.id.edtEmail);

        btnCadastrar = findViewById(R.id.btnCadastrar);

        // cadastrar saves the field text as it stands after these watchers have run.
        edtCpf.addTextChangedListener(new MaskWatcher("###.###.###-##"));
        edtCelular.addTextChangedListener(new MaskWatcher("(##) #####-####"));

        btnCadastrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field checks happen only after the scan returns, so a missing name is reported
                // after the wristband has been read.
                ZalvotiaUtil.hideKeyboard(getApplicationContext(), getCurrentFocus());
                permissionCamera();
            }
        });

    }

    public void permissionCamera() {
        Log.e("home", "permissionCamera");

        // Runtime permission is checked only above API 22; at or below it the permission is taken
        // as granted when the app is installed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int permissionCheckCamera = ContextCompat.checkSelfPermission(CadastrarActivity.this, Manifest.permission.CAMERA);
            if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives later, in onRequestPermissionsResult, which opens the scanner
                // if permission was granted.
                requestPermissions(permsCamera, permsCodeCamera);
            } else {
                lerPulseira();
            }
        } else {
            lerPulseira();
        }
    }

    public void lerPulseira() {
        Intent intent = new Intent(getApplicationContext(), LerPulseiraActivity.class);

        // Request code 1 is not checked on return; only the result code matters.
        startActivityForResult(intent, 1);
    }

    public void cadastrar() {
        // Only name and CPF are required; phone and email may be empty.
        if(!edtNome.getText().toString().isEmpty() && !edtCpf.getText().toString().isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            // The creation time uses the device's local clock in "yyyy-MM-dd HH:mm:ss" form.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String created = simpleDateFormat.format(calendar.getTime());

            participante = new Participante();
            participante.setCodEvento(usuario.getCodEvento());
            participante.setCodUsuario(usuario.getCodUsuario());
            participante.setNome(edtNome.getText().toString());
            participante.setCelular(edtCelular.getText().toString());
            participante.setCpf(edtCpf.getText().toString());
            participante.setEmail(edtEmail.getText().toString());
            participante.setPulseira(pulseira);
            // New participants are stored with sincronizado 0.
            participante.setSincronizado(0);
            participante.setCreated(created);

            DBGeral dbGeral = new DBGeral(CadastrarActivity.this);
            boolean inserido = dbGeral.insertParticipante(participante);
            dbGeral.close();

            if(inserido) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CadastrarActivity.this);
                builder.setTitle("Novo Cadastro");
                builder.setMessage("O cadastro foi realizado com sucesso!");
                builder.setPositiveButton("Obrigado", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The screen closes only after the user acknowledges the message.
                        finish();
                    }
                });
                builder.show();
            } else {
                // The screen stays open with the typed values. Pressing the button again starts a
                // new scan before the next attempt.
                ZalvotiaUtil.showError(CadastrarActivity.this, "Erro no cadastro", "Tente novamente...");
            }
        } else {
            ZalvotiaUtil.showError(CadastrarActivity.this, "Erro no cadastro", "Preencha os campos necessários!");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 145 is read as a scanned code. Any other result, such as backing out of
        // the scanner, saves nothing and leaves the form as it was.
        if (resultCode == 145) {
            pulseira = data.getExtras().getString("codigo");
            Log.e("pulseira", pulseira);
            cadastrar();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == permsCodeCamera) {
            // An empty grantResults array, which a cancelled request returns, counts as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lerPulseira();
            } else {
                ZalvotiaUtil.showError(CadastrarActivity.this, "Erro no cadastro", "Permita o uso da câmera para ler a pulseira!");
            }
        }
    }

}
