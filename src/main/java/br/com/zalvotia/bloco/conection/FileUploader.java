/*
 * Builds a multipart/form-data body in memory from text fields and sends it in one POST.
 * addFormField appends each field's part to campos. execute then adds the closing boundary,
 * encodes the whole body in charset, sends it with a fixed length and reads the reply through
 * lerResposta and ler. The static helpers abrir, campo, ler and lerResposta, with TIMEOUT and
 * LINHA, are also used by MultipartUtility and FlashAirRequest. Every field must be added before
 * execute, since the body is built only there.
 */
package br.com.zalvotia.bloco.conection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts form fields as multipart/form-data and returns the response body. A server that does not
 * answer within the time-outs ends in java.net.SocketTimeoutException.
 */
public class FileUploader {

    /**
     * Milliseconds, used for both the connect and the read time-out.
     */
    static final int TIMEOUT = 15000;
    static final String LINHA = "\r\n";

    private final String requestURL;
    private final String charset;
    /**
     * Taken from the creation time, so it is fixed per instance; the same value goes into the
     * Content-Type header set by abrir and into every part.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final StringBuilder campos = new StringBuilder();

    public FileUploader(String requestURL, String charset) {
        this.requestURL = requestURL;
        this.charset = charset;
    }

    public void addFormField(String name, String value) {
        campos.append(campo(boundary, name, value, charset));
    }

    /**
     * One form field's part of a multipart/form-data body.
     */
    static String campo(String boundary, String name, String value, String charset) {
        // For name a, value 1, boundary B and charset UTF-8 this gives --B, the disposition line,
        // the type line, an empty line and 1, each ended by CRLF.
        return "--" + boundary + LINHA
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINHA
                + "Content-Type: text/plain; charset=" + charset + LINHA
                + LINHA + value + LINHA;
    }

    public String execute() throws IOException {
        HttpURLConnection conn = abrir(requestURL, boundary);
        byte[] corpo = (campos + "--" + boundary + "--" + LINHA).getBytes(charset);
        // Must come before getOutputStream; it sends a Content-Length equal to the encoded byte
        // count, not the character count.
        conn.setFixedLengthStreamingMode(corpo.length);
        OutputStream out = conn.getOutputStream();
        out.write(corpo);
        out.close();
        return lerResposta(conn, charset);
    }

    static HttpURLConnection abrir(String requestURL, String boundary) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        return conn;
    }

    static String lerResposta(HttpURLConnection conn, String charset) throws IOException {
        return new String(ler(conn), charset);
    }

    /**
     * The whole response body; the connection is closed afterwards.
     */
    static byte[] ler(HttpURLConnection conn) throws IOException {
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            // In finally so the connection is released also when getInputStream or read throws, as
            // getInputStream does for an error status.
            conn.disconnect();
        }
    }
}
