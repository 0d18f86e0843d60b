package br.com.zalvotia.bloco.conection;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GETs to the FlashAir card: its command.cgi lists and the files themselves.
 */
public class FlashAirRequest {

    /**
     * The body as text, or "" when the card cannot be reached.
     */
    public String getString(String url) {
        byte[] bytes = getBytes(url);
        return bytes == null ? "" : new String(bytes);
    }

    /**
     * The body, or null when the card cannot be reached.
     */
    public byte[] getBytes(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(FileUploader.TIMEOUT);
            conn.setReadTimeout(FileUploader.TIMEOUT);
            return FileUploader.ler(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
