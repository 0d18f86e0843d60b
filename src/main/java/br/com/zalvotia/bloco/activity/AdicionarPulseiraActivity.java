/*
 * Scans wristband QR codes with the camera and records each new code against the open session.
 * ZXingScannerView passes every decoded code to handleResult, which checks DBGeral for that code
 * in the session, inserts it if it is missing, and then asks whether to scan another or leave.
 * Scanning restarts only through iniciarScanner, which runs from onResume or from the "Adicionar
 * Outro" button. The "inicio" extra decides whether the screen starts a session or goes back to
 * one, and iniciarSessao leaves with result code 66.
 */
package br.com.zalvotia.bloco.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.db.DBGeral;
import br.com.zalvotia.bloco.model.Sessao;
import br.com.zalvotia.bloco.model.SessaoQrcode;
import br.com.zalvotia.bloco.util.ZalvotiaUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class AdicionarPulseiraActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    Toolbar mToolbar;
    Sessao sessao;
    ZXingScannerView scannerView;
    Button btnIniciar;
    /**
     * True when this screen opens a new session; false when it is opened from an existing one.
     */
    boolean inicio;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_adicionar_pulseira);

        DBGeral dbGeral = new DBGeral(AdicionarPulseiraActivity.this);
        sessao = dbGeral.getSessaoAberta();
        dbGeral.close();

        mToolbar = findViewById(R.id.toolbar);
        // The caller must put at least one extra, because getExtras() is dereferenced here. A
        // missing "inicio" key reads as false.
        inicio = getIntent().getExtras().getBoolean("inicio");

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ler Pulseira");

        scannerView = findViewById(R.id.scannerView);
        btnIniciar = findViewById(R.id.btnIniciar);

        if(!inicio) {
            // Mid-session there is no start button; the user leaves through the dialog buttons or
            // the up arrow.
            btnIniciar.setVisibility(View.GONE);
        }

        List<BarcodeFormat> formats = new ArrayList<>();
        // Restricts decoding to QR codes, so other barcode formats are ignored.
        formats.add(BarcodeFormat.QR_CODE);
        scannerView.setFormats(formats);

        btnIniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iniciarSessao();
            }
        });

    }

    // The camera is held only while the screen shows: it opens on resume and is let go on pause.
    @Override
    protected void onResume() {
        super.onResume();
        iniciarScanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the camera here is what matches the start in onResume.
        scannerView.stopCamera();
    }

    public void iniciarScanner() {
        Log.e("qrcode", "iniciarScanner");
        // The handler is set before the camera starts, so the first decode already reaches
        // handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    public void iniciarSessao() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Result code 66 goes back with a CLEAR_TOP flag; the caller decides what to do with it.
        setResult(66, intent);
        finish();
    }

    @Override
    public void handleResult(Result rawResult) {
        // After each decode, the next code is read only once iniciarScanner runs again, from one
        // of the dialog buttons below.
        String qrcode = rawResult.getText();

        DBGeral dbGeral = new DBGeral(this);
        // A non-null row means this code is already in the session, so it is not inserted a second
        // time.
        SessaoQrcode sessaoQrcode = dbGeral.getSessaoQrcode(sessao.getCodSessao(), qrcode);
        dbGeral.close();

        if(sessaoQrcode != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AdicionarPulseiraActivity.this);
            builder.setTitle("Erro na pulseira");
            builder.setMessage("Pulseira já adicionada na sessão!");
            builder.setNegativeButton("Adicionar Outro", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    iniciarScanner();
                }
            });
            builder.setPositiveButton("Voltar pra Sessão", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    iniciarSessao();
                }
            });
            builder.show();
        } else {
            SessaoQrcode sessaoQrcode_new = new SessaoQrcode();
            sessaoQrcode_new.setCodSessao(sessao.getCodSessao());
            sessaoQrcode_new.setQrcode(qrcode);

            DBGeral dbGeral2 = new DBGeral(this);
            boolean inserido = dbGeral2.insertSessaoQrcode(sessaoQrcode_new);
            dbGeral2.close();

            if(inserido) {
                // The exit label follows inicio: "Iniciar Sessão" when starting, "Voltar pra
                // Sessão" when returning.
                String text = "Iniciar Sessão";
                if(!inicio) {
                    text = "Voltar pra Sessão";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(AdicionarPulseiraActivity.this);
                builder.setTitle("Adicionar pulseira");
                builder.setMessage("Pulseira adicionada na sessão!");
                builder.setNegativeButton("Adicionar Outro", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        iniciarScanner();
                    }
                });
                builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        iniciarSessao();
                    }
                });
                builder.show();
            } else {
                // After a failed insert the error is shown and scanning restarts at once, without
                // asking.
                ZalvotiaUtil.showError(AdicionarPulseiraActivity.this, "Erro na pulseira", "Não foi possível adicionar pulseira!");
                iniciarScanner();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes the screen without setting a result.
        finish();
        return true;
    }

}
