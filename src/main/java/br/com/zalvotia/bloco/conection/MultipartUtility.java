/*
 * Streams a multipart/form-data POST part by part instead of building it in memory. The
 * constructor opens the connection and its output stream at once, so fields and files go out in
 * call order as addFormField and addFilePart run. execute then writes the closing boundary and
 * reads the reply. Both escrever and the file loop check abortado, so after abort() the next write
 * throws IOException. enviado counts file bytes across every addFilePart call of one instance.
 */
package br.com.zalvotia.bloco.conection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Uploads form fields and files as multipart/form-data, reporting the percent of totalSize
 * written. abort() stops the request in progress: execute() then throws.
 */
public class MultipartUtility {

    /**
     * isCanceled() is never asked during an upload: only abort() stops one.
     */
    public interface FileUploadListener {
        void onUpdateProgress(int percentage, long total);

        boolean isCanceled();
    }

    private final String charset;
    private final long totalSize;
    private final FileUploadListener listener;
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final HttpURLConnection conn;
    private final OutputStream out;
    private long enviado = 0;
    /**
     * volatile so a flag set by abort() from another thread is seen by the writing loop.
     */
    private volatile boolean abortado = false;

    public MultipartUtility(String requestURL, String charset, long totalSize, FileUploadListener listener) throws IOException {
        this.charset = charset;
        this.totalSize = totalSize;
        this.listener = listener;
        conn = FileUploader.abrir(requestURL, boundary);
        // Chunks of 4096 bytes let the body go out without a known length and without
        // HttpURLConnection holding it all.
        conn.setChunkedStreamingMode(4096);
        out = conn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        escrever(FileUploader.campo(boundary, name, value, charset));
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        escrever("--" + boundary + FileUploader.LINHA
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + FileUploader.LINHA
                + "Content-Type: application/octet-stream" + FileUploader.LINHA
                + FileUploader.LINHA);
        InputStream in = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int n;
            // Local per file, so the first chunk of each file reports, even if the percent equals
            // the last one heard.
            int percentual = -1;
            while ((n = in.read(buffer)) != -1) {
                if (abortado) {
                    throw new IOException("Envio interrompido");
                }
                out.write(buffer, 0, n);
                enviado += n;
                // Percent of totalSize, which must be above zero: 2048 bytes sent of 8192 give 25.
                // It reaches 100 only if totalSize equals the bytes of all files.
                int atual = (int) (enviado * 100 / totalSize);
                // The listener hears once per percent, not once per chunk.
                if (atual != percentual) {
                    percentual = atual;
                    listener.onUpdateProgress(atual, totalSize);
                }
            }
        } finally {
            in.close();
        }
        // Ends the file's content before the next boundary.
        escrever(FileUploader.LINHA);
    }

    public String execute() throws IOException {
        escrever("--" + boundary + "--" + FileUploader.LINHA);
        // Closing the stream ends the chunked body; only then is the response read.
        out.close();
        return FileUploader.lerResposta(conn, charset);
    }

    public void abort() {
        abortado = true;
        // Disconnecting closes the connection, so a write or read already under way fails with an
        // IOException.
        conn.disconnect();
    }

    private void escrever(String texto) throws IOException {
        if (abortado) {
            throw new IOException("Envio interrompido");
        }
        out.write(texto.getBytes(charset));
    }
}
