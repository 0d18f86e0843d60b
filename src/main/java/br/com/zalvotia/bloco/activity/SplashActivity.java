/*
 * Shows the splash layout, then opens the login screen after a short timer.
 */
package br.com.zalvotia.bloco.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import br.com.zalvotia.bloco.R;
import br.com.zalvotia.bloco.model.Usuario;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity{

    private Timer timer;
    private Activity activity;
    private int page = 0;
    private int qtdPages = 2;
    private Usuario usuario;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Applied only from API 19, the level where the translucent navigation flag exists.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        activity = this;

        pageSwitcher(2);
    }

    private void pageSwitcher(int seconds) {
        timer = new Timer();
        // The period is seconds * 300 ms, so pageSwitcher(2) ticks every 600 ms, starting at once.
        timer.scheduleAtFixedRate(new RemindTaks(), 0, seconds * 300);
    }

    class RemindTaks extends TimerTask {
        @Override
        public void run() {
            // The ticks at 0 and 600 ms raise page to 1 and 2. The tick at 1200 ms finds page
            // equal to qtdPages, cancels the timer and starts the login screen. This runs on the
            // timer's thread, not the UI thread.
            if (page >= qtdPages) {
                timer.cancel();
                Intent tela = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(tela);
            } else page++;
        }
    }

    /**
     * Back is ignored while the splash is showing.
     */
    @Override
    public void onBackPressed() {

    }
}
