package br.com.zalvotia.bloco;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.zalvotia.bloco.activity.LoginActivity;
import br.com.zalvotia.bloco.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/**
 * The app's start (mvn -q test -Dtest=StartApp): plays the phone's launcher with the web service
 * and a card holding two pictures, opens SplashActivity, lets its timer open the next screen and
 * prints what each screen shows.
 */
public class StartApp extends Host {

    @Test
    public void start() throws Exception {
        jpeg(new File(cartao, "DCIM/100__TSB/IMG_0001.JPG"), 640, 480);
        jpeg(new File(cartao, "DCIM/100__TSB/IMG_0002.JPG"), 640, 480);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        mostrar(splash);
        mostrar(Robolectric.buildActivity(LoginActivity.class, iniciada(splash, LoginActivity.class)).setup().get());
    }

    private static void mostrar(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        textos(activity.getWindow().getDecorView());
    }

    private static void textos(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                System.out.println("   " + t.getText());
            } else if (t.getHint() != null) {
                System.out.println("   [" + t.getHint() + "]");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textos(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
