/*
 * Shows one media item full screen through Picasso. The local copy in the "bloco" folder under
 * external storage is used when it exists; otherwise a thumbnail is fetched from a network address
 * built from the directory and filename extras.
 */
package br.com.zalvotia.bloco.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import br.com.zalvotia.bloco.R;

import com.squareup.picasso.Picasso;

import java.io.File;

public class DetalheFotoActivity extends AppCompatActivity {

    String filename, directory;
    ImageView imgFoto;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_detalhe_foto);

        Bundle extras = getIntent().getExtras();
        filename = extras.getString("filename");
        // Both extras are required; directory is used only to build the network thumbnail address.
        directory = extras.getString("directory");

        imgFoto = findViewById(R.id.imgFoto);

        File imgFile = new File(android.os.Environment.getExternalStorageDirectory(), "bloco/" + filename);
        // The local file wins whenever it exists. Both paths show the launcher icon while loading
        // and when the load fails.
        if (!imgFile.exists()) {
            String url_thumb = "http://flashair/thumbnail.cgi?" + directory + "/" + filename;
            Log.e("url_thumb", url_thumb);
            Picasso.get().load(url_thumb)
                    .placeholder(R.mipmap.launcher)
                    .error(R.mipmap.launcher)
                    .into(imgFoto);
        } else {
            Picasso.get().load(imgFile)
                    .placeholder(R.mipmap.launcher)
                    .error(R.mipmap.launcher)
                    .into(imgFoto);
        }

    }

}
