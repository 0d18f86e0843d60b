package br.com.zalvotia.bloco.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helpers shared by the screens: connection check, dialogs, keyboard, hashes and dates. Dates are
 * stored as yyyy-MM-dd HH:mm:ss, the pattern CadastrarActivity also uses.
 */
public class ZalvotiaUtil {

    private static final String PADRAO_DATA = "yyyy-MM-dd HH:mm:ss";

    public static boolean isConexaoInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showError(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Tells that the connection timed out. "Tentar novamente" sends what to the handler, which
     * repeats the request that timed out.
     */
    public static void ConnectionTimeout(Activity activity, final Handler handler, final int what) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Tempo esgotado");
        builder.setMessage("A conexão demorou demais para responder.");
        builder.setNegativeButton("Cancelar", null);
        builder.setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(what);
            }
        });
        builder.show();
    }

    public static void hideKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The MD5 digest of the text in lower-case hex; the same text always gives the same hash.
     */
    public static String getHash(String texto) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder hash = new StringBuilder();
            for (byte b : md.digest(texto.getBytes("UTF-8"))) {
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getCreated() {
        return new SimpleDateFormat(PADRAO_DATA).format(Calendar.getInstance().getTime());
    }

    /**
     * Null when the text does not follow yyyy-MM-dd HH:mm:ss.
     */
    public static Date StrToDate(String data) {
        try {
            return new SimpleDateFormat(PADRAO_DATA).parse(data);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String DateToString(Date data) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(data);
    }
}
