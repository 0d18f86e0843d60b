/*
 * STAND-IN for the FlashAir Wi-Fi SD card (a device), reached as http://flashair. It is not the
 * card: a small HTTP server on 127.0.0.1:80 (stubs/hosts points the name here) that serves a folder
 * standing for the card's root: command.cgi?op=100&DIR= lists a folder in the card's format,
 * thumbnail.cgi?<path> answers the picture itself, and any other path gives the file's bytes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

public class FlashAirCard {

    private final File raiz;
    private final HttpServer server;

    public FlashAirCard(File raiz) throws Exception {
        this.raiz = raiz;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::atender);
        server.start();
    }

    public void parar() {
        server.stop(0);
    }

    private void atender(HttpExchange troca) {
        try {
            String caminho = troca.getRequestURI().getPath();
            String consulta = troca.getRequestURI().getQuery();
            byte[] corpo;
            if (caminho.equals("/command.cgi") && consulta != null && consulta.startsWith("op=100&DIR=")) {
                corpo = listar(consulta.substring("op=100&DIR=".length())).getBytes(StandardCharsets.UTF_8);
            } else {
                File arquivo = arquivo(caminho.equals("/thumbnail.cgi") ? consulta : caminho);
                corpo = arquivo == null || !arquivo.isFile() ? null : Files.readAllBytes(arquivo.toPath());
            }
            if (corpo == null) {
                troca.sendResponseHeaders(404, -1);
            } else {
                troca.sendResponseHeaders(200, corpo.length);
                try (OutputStream out = troca.getResponseBody()) {
                    out.write(corpo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            troca.close();
        }
    }

    /** The card's file, or null for a path that leaves the card. */
    private File arquivo(String caminho) throws Exception {
        File arquivo = new File(raiz, caminho == null ? "" : caminho);
        return arquivo.getCanonicalPath().startsWith(raiz.getCanonicalPath()) ? arquivo : null;
    }

    /**
     * WLANSD_FILELIST, then a line an entry: dir,name,size,attribute,date,time, with attribute 16
     * for a folder and 32 for a file, and the FAT date and time of the last change.
     */
    private String listar(String dir) throws Exception {
        StringBuilder lista = new StringBuilder("WLANSD_FILELIST\r\n");
        File pasta = arquivo(dir);
        File[] entradas = pasta == null ? null : pasta.listFiles();
        if (entradas != null) {
            Arrays.sort(entradas);
            for (File f : entradas) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(f.lastModified());
                int data = ((c.get(Calendar.YEAR) - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5) | c.get(Calendar.DAY_OF_MONTH);
                int hora = (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
                lista.append(dir).append(',').append(f.getName()).append(',').append(f.isDirectory() ? 0 : f.length())
                        .append(',').append(f.isDirectory() ? 16 : 32).append(',').append(data).append(',').append(hora).append("\r\n");
            }
        }
        return lista.toString();
    }
}
