/*
 * STAND-IN for the event's web service (https://app.example/ws/ and https://api.example/ws/), which
 * cannot be had here. It is not that service: a small HTTPS server on 127.0.0.1:443 (stubs/hosts
 * points both names here) that takes the app's multipart posts and does the work itself: users
 * from stubs/usuarios.json, participants kept per event, uploaded photos saved per session. The app
 * gives all sessions of a user one hashSessao, so a session is its hashSessao and createdSessao.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebService {

    private final Gson gson = new Gson();
    private final HttpsServer server;
    private final List<Map<String, String>> usuarios;
    private final Map<String, List<Map<String, String>>> participantes = new HashMap<>();
    private final Map<File, String> qrcodesSessao = new HashMap<>();
    private final File pastaFotos;
    /** While set, salvarFoto.php counts the request down and holds its answer until released. */
    private volatile CountDownLatch fotoRecebida, liberarFoto;

    /** Starts the service; uploaded photos are saved under pastaFotos/&lt;hashSessao&gt;/&lt;createdSessao's digits&gt;/. */
    public WebService(File pastaFotos) throws Exception {
        this.pastaFotos = pastaFotos;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/usuarios.json"), StandardCharsets.UTF_8)) {
            usuarios = gson.fromJson(in, new TypeToken<List<Map<String, String>>>() { }.getType());
        }
        char[] senha = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            ks.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/ws/", this::atender);
        server.start();
    }

    public void parar() {
        server.stop(0);
    }

    /** The participants kept for an event, in the order they arrived. */
    public synchronized List<Map<String, String>> participantes(String codEvento) {
        return new ArrayList<>(participantes.getOrDefault(codEvento, new ArrayList<>()));
    }

    /** A session's folder. */
    private File pasta(String hashSessao, String createdSessao) {
        return new File(new File(pastaFotos, new File(hashSessao).getName()), createdSessao.replaceAll("\\D", ""));
    }

    /** A photo saved by salvarFoto.php. */
    public File foto(String hashSessao, String createdSessao, String nome) {
        return new File(pasta(hashSessao, createdSessao), nome);
    }

    /** The wristbands (JSON) last sent with a session's photos. */
    public synchronized String qrcodes(String hashSessao, String createdSessao) {
        return qrcodesSessao.get(pasta(hashSessao, createdSessao));
    }

    /** The next salvarFoto.php request is held after it arrives: the latch tells its arrival. */
    public CountDownLatch segurarFoto() {
        liberarFoto = new CountDownLatch(1);
        return fotoRecebida = new CountDownLatch(1);
    }

    public void liberarFoto() {
        liberarFoto.countDown();
    }

    private void atender(HttpExchange troca) {
        Map<String, Object> resposta = new LinkedHashMap<>();
        try {
            Map<String, FileItem> campos = campos(troca);
            String pagina = troca.getRequestURI().getPath().substring("/ws/".length());
            String erro;
            if (pagina.equals("login.php")) {
                erro = login(campos, resposta);
            } else if (pagina.equals("sincronizar.php")) {
                erro = sincronizar(campos);
            } else if (pagina.equals("exportar.php")) {
                erro = exportar(campos, resposta);
            } else if (pagina.equals("salvarFoto.php")) {
                erro = salvarFoto(campos);
            } else {
                erro = "Página não encontrada";
            }
            resposta.put("success", erro == null);
            if (erro != null) {
                // login.php tells its failure in "error", the other pages in "erro"
                resposta.put(pagina.equals("login.php") ? "error" : "erro", erro);
            }
            byte[] corpo = gson.toJson(resposta).getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            troca.sendResponseHeaders(200, corpo.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(corpo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            troca.close();
        }
    }

    private Map<String, FileItem> campos(final HttpExchange troca) throws Exception {
        final String tipo = troca.getRequestHeaders().getFirst("Content-Type");
        Map<String, FileItem> campos = new HashMap<>();
        if (tipo == null || !tipo.startsWith("multipart/form-data")) {
            return campos;
        }
        Map<String, List<FileItem>> partes = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public int getContentLength() {
                String tamanho = troca.getRequestHeaders().getFirst("Content-Length");
                return tamanho == null ? -1 : Integer.parseInt(tamanho);
            }

            public String getContentType() {
                return tipo;
            }

            public InputStream getInputStream() {
                return troca.getRequestBody();
            }
        });
        for (Map.Entry<String, List<FileItem>> parte : partes.entrySet()) {
            campos.put(parte.getKey(), parte.getValue().get(0));
        }
        return campos;
    }

    private static String texto(Map<String, FileItem> campos, String nome) throws Exception {
        FileItem item = campos.get(nome);
        return item == null ? null : item.getString("UTF-8").trim();
    }

    private static String faltando(Map<String, FileItem> campos, String... nomes) throws Exception {
        for (String nome : nomes) {
            String valor = texto(campos, nome);
            if (valor == null || valor.isEmpty()) {
                return "Campo obrigatório não informado: " + nome;
            }
        }
        return null;
    }

    private String login(Map<String, FileItem> campos, Map<String, Object> resposta) throws Exception {
        String email = texto(campos, "email");
        for (Map<String, String> u : usuarios) {
            if (u.get("email").equals(email) && u.get("senha").equals(texto(campos, "senha"))) {
                Map<String, String> usuario = new LinkedHashMap<>(u);
                usuario.remove("senha");
                resposta.put("usuario", usuario);
                return null;
            }
        }
        return "E-mail ou senha inválidos";
    }

    private synchronized String sincronizar(Map<String, FileItem> campos) throws Exception {
        String erro = faltando(campos, "nome", "cod_evento", "cpf", "pulseira", "created");
        if (erro != null) {
            return erro;
        }
        Map<String, String> p = new LinkedHashMap<>();
        for (String nome : new String[]{"nome", "cod_usuario", "cpf", "email", "celular", "pulseira", "created"}) {
            p.put(nome, texto(campos, nome));
        }
        participantes.computeIfAbsent(texto(campos, "cod_evento"), k -> new ArrayList<>()).add(p);
        return null;
    }

    private String exportar(Map<String, FileItem> campos, Map<String, Object> resposta) throws Exception {
        String erro = faltando(campos, "cod_evento");
        if (erro == null) {
            resposta.put("participantes", participantes(texto(campos, "cod_evento")));
        }
        return erro;
    }

    private String salvarFoto(Map<String, FileItem> campos) throws Exception {
        if (fotoRecebida != null) {
            CountDownLatch liberar = liberarFoto;
            fotoRecebida.countDown();
            fotoRecebida = null;
            liberar.await();
        }
        String erro = faltando(campos, "cod_usuario", "cod_evento", "type", "hash", "nome", "tamanho", "hashSessao", "createdSessao", "qrcodes");
        FileItem imagem = campos.get("image");
        if (erro != null) {
            return erro;
        } else if (imagem == null || imagem.isFormField()) {
            return "Arquivo não enviado";
        } else if (imagem.getSize() != Long.parseLong(texto(campos, "tamanho"))) {
            return "Arquivo incompleto";
        }
        File pasta = pasta(texto(campos, "hashSessao"), texto(campos, "createdSessao"));
        pasta.mkdirs();
        imagem.write(new File(pasta, new File(texto(campos, "nome")).getName()));
        synchronized (this) {
            qrcodesSessao.put(pasta, texto(campos, "qrcodes"));
        }
        return null;
    }
}
