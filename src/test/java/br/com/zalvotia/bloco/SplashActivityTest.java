/*
 * Builds the splash screen, presses back and expects it to stay open, then expects it to have
 * started LoginActivity.
 */
package br.com.zalvotia.bloco;

import static org.junit.Assert.assertTrue;

import br.com.zalvotia.bloco.activity.LoginActivity;
import br.com.zalvotia.bloco.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends Host {

    @Test
    public void abreOLoginDepoisDoTempoEBackNaoSai() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        // By default, back would finish the activity, so an activity that is not finishing shows
        // back is handled without closing it.
        assertTrue(!splash.get().isFinishing());
        iniciada(splash.get(), LoginActivity.class);
    }
}
