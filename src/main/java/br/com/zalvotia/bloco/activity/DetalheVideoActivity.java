/*
 * Plays one video from the "bloco" folder on external storage, named by the "filename" extra, with
 * the standard media controls. The video loops and starts on its own once the player is prepared.
 */
package br.com.zalvotia.bloco.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import br.com.zalvotia.bloco.R;

import java.io.File;

public class DetalheVideoActivity extends AppCompatActivity {

    VideoView videoView;

    String filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhe_video);

        filename = this.getIntent().getExtras().getString("filename");

        videoView = (VideoView)findViewById(R.id.videoView);

        // The file is looked for only in the "bloco" folder, where IniciarSessaoActivity writes
        // its downloads.
        File videoFile = new File(Environment.getExternalStorageDirectory(), "bloco/" + filename);

        MediaController mediaController = new MediaController(this);

        videoView.setMediaController(mediaController);

        // The absolute file path is passed as the URI string, so it carries no scheme.
        videoView.setVideoURI(Uri.parse(videoFile.getAbsolutePath()));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set on the prepared player, so playback restarts from the beginning
                // each time it ends.
                mp.setLooping(true);
                videoView.start();
            }
        });

    }
}
