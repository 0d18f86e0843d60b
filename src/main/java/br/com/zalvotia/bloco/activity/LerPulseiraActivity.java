/*
 * Reads one QR code from the camera and hands it back to the calling screen. The scanner view
 * accepts only the QR format. The first decoded code is returned as the "codigo" extra with result
 * code 145, and the screen then closes.
 */
package br.com.zalvotia.bloco.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import br.com.zalvotia.bloco.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class LerPulseiraActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    Toolbar mToolbar;

    ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ler_pulseira);


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ler Pulseira");

        scannerView = (ZXingScannerView) findViewById(R.id.scannerView);

        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        // Limiting the formats to QR_CODE means other barcode types are not reported.
        scannerView.setFormats(formats);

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
        scannerView.stopCamera();
    }

    public void iniciarScanner() {

        Log.e("qrcode", "iniciarScanner");

        // The result handler is set again before each camera start, so every resume can deliver a
        // result.
        scannerView.setResultHandler(this);
        scannerView.startCamera();

    }

    @Override
    public void handleResult(Result result) {

        String barcode = result.getText();

        Log.e("codigo", barcode);

        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("codigo", barcode);
        // The caller has to test for 145 rather than RESULT_OK to receive the code.
        setResult(145, i);
        // Finishing right after the first result means only one code is returned per scan.
        finish();

    }

    /**
     * Closing through any menu item sets no result, so the caller receives RESULT_CANCELED and no
     * code.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        finish();

        return true;

    }

}
