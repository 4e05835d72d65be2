// Stands in for the app's backend (ApiClient.BASE_URL), data in memory. The app reaches it as its
// HTTP proxy, and for HTTPS through the CONNECT tunnels of a second proxy port, so routing is on the path only.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import es.beltelor.mural.model.Comment;
import es.beltelor.mural.model.CommentsResponse;
import es.beltelor.mural.model.Site;
import es.beltelor.mural.model.SiteDetailsResponse;
import es.beltelor.mural.model.SitesResponse;
import es.beltelor.mural.model.StatusResponse;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MuralServer {
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create();

    // A form field or multipart part, with the part's Content-Type.
    record Part(String type, byte[] data) {
    }

    static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    final Map<String, String[]> users = new HashMap<>(); // username -> {password, email}
    final Map<String, String> sessions = new HashMap<>(); // sessionid -> username
    final Map<Long, Site> sites = new LinkedHashMap<>();
    final Map<Long, List<Comment>> comments = new HashMap<>(); // site id -> its comments
    final Map<String, Part> photos = new HashMap<>(); // image_path -> photo
    long commentCount;
    Map<String, Part> fields; // of the request being handled

    // Its key and certificate for mural-server.example, made once with the JDK's keytool; the app's JVM takes the
    // same file as its trust store (javax.net.ssl.trustStore and trustStorePassword).
    public static final String KEYSTORE = "target/mural-server.p12";
    public static final String PASSWORD = "stand-in";

    /** Plain HTTP for the photos' hosts, HTTPS for the API, and the proxy port whose tunnels lead to the HTTPS one. */
    public record Servers(HttpServer http, HttpsServer https, ServerSocket tunnel) {
        public void stop() throws IOException {
            http.stop(0);
            https.stop(0);
            tunnel.close();
        }
    }

    public static Servers start(int httpPort, int tunnelPort) throws IOException, GeneralSecurityException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        MuralServer mural = new MuralServer();
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", mural::handle);
            server.start();
        }
        return new Servers(http, https, tunnel(new ServerSocket(tunnelPort, 50, loopback), https.getAddress().getPort()));
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        Servers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(servers.http().getAddress().getPort() + " " + servers.tunnel().getLocalPort());
    }

    static SSLContext sslContext() throws IOException, GeneralSecurityException {
        if (!Files.exists(Path.of(KEYSTORE))) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "RSA", "-alias", "mural-server", "-dname", "CN=mural-server.example",
                    "-ext", "san=dns:mural-server.example", "-validity", "3650",
                    "-keystore", KEYSTORE, "-storepass", PASSWORD).inheritIO().start();
            try {
                keytool.waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    // Answers each CONNECT on the proxy port and pipes the tunnel's bytes both ways to the HTTPS server.
    static ServerSocket tunnel(ServerSocket proxy, int httpsPort) {
        Thread accepting = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket app = proxy.accept();
                    InputStream in = app.getInputStream();
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) {
                            throw new EOFException();
                        }
                        head.append((char) c);
                    }
                    app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                    Socket https = new Socket(proxy.getInetAddress(), httpsPort);
                    pipe(in, https.getOutputStream());
                    pipe(https.getInputStream(), app.getOutputStream());
                } catch (IOException e) {
                    // the proxy port closed, or a tunnel that never opened
                }
            }
        });
        accepting.setDaemon(true);
        accepting.start();
        return proxy;
    }

    static void pipe(InputStream from, OutputStream to) {
        Thread piping = new Thread(() -> {
            try (from; to) {
                from.transferTo(to);
            } catch (IOException e) {
                // the other end closed
            }
        });
        piping.setDaemon(true);
        piping.start();
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Part photo = photos.get(path.replaceFirst("^/(mural|uploads)/", ""));
            if (photo != null) {
                send(ex, 200, photo.type(), photo.data());
                return;
            }
            Object reply;
            try {
                fields = parse(ex);
                reply = ex instanceof HttpsExchange // the API answers over HTTPS only
                        ? reply(ex, path.replaceFirst("^/mural/", "").replaceFirst("/$", "")) : null;
            } catch (Refused e) {
                reply = status(e.getMessage());
            } catch (RuntimeException e) {
                reply = status("Datos incorrectos");
            }
            String json = GSON.toJson(reply != null ? reply : status("No encontrado"));
            send(ex, reply != null ? 200 : 404, "application/json; charset=utf-8", json.getBytes(UTF_8));
        }
    }

    Object reply(HttpExchange ex, String route) {
        Matcher cookie = Pattern.compile("(?:^|;)\\s*sessionid=([^;]*)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        String session = cookie.find() ? cookie.group(1) : "";
        String user = sessions.get(session);
        Site site = fields.containsKey("site_id") ? sites.get(Long.valueOf(field("site_id"))) : null;
        switch (route) {
            case "register" -> {
                String name = field("username");
                check(!empty(name) && !empty(field("password")) && !empty(field("email")), "Rellene todos los campos");
                check(!users.containsKey(name), "El nombre de usuario ya existe");
                check(userWithEmail(field("email")) == null, "El email ya está registrado");
                users.put(name, new String[] {field("password"), field("email")});
            }
            case "login" -> {
                String name = users.containsKey(field("email")) ? field("email") : userWithEmail(field("email"));
                check(name != null && users.get(name)[0].equals(field("password")),
                        "Usuario o contraseña incorrectos");
                session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, name);
                ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Max-Age=1209600; Path=/");
            }
            case "logout" -> {
                sessions.remove(session);
                ex.getResponseHeaders().add("Set-Cookie", "sessionid=; Max-Age=0; Path=/");
            }
            case "restore_password" -> {
                check(userWithEmail(field("email")) != null, "No hay ningún usuario con ese email");
                System.out.println("MuralServer: no mail sent to " + field("email") + " (stand-in server)");
            }
            case "change_password" -> {
                check(user != null, "Debe iniciar sesión");
                check(!empty(field("password")), "La contraseña no puede estar vacía");
                users.get(user)[0] = field("password");
            }
            case "save_new_site" -> {
                check(user != null, "Debe iniciar sesión");
                check(!empty(field("site_name")), "El nombre del mural es obligatorio");
                site = new Site();
                site.id = sites.size() + 1;
                site.username = user;
                site.name = field("site_name");
                site.description = empty(field("site_description")) ? "" : field("site_description");
                site.lat = Float.valueOf(field("site_lat"));
                site.lng = Float.valueOf(field("site_lng"));
                site.pub_date = new Date();
                String date = field("creation_date");
                site.creation_date = empty(date) ? null
                        : Date.from(LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
                site.artist = field("artist");
                site.image_path = savePhoto();
                sites.put(site.id, site);
                comments.put(site.id, new ArrayList<>());
            }
            case "save_new_comment" -> {
                check(user != null, "Debe iniciar sesión");
                check(site != null, "El mural no existe");
                check(!empty(field("text")), "El comentario está vacío");
                Comment comment = new Comment();
                comment.id = ++commentCount;
                comment.username = user;
                comment.pub_date = new Date();
                comment.text = field("text");
                comment.image_path = savePhoto();
                comments.get(site.id).add(comment);
                site.comments++;
            }
            case "get_sites" -> {
                SitesResponse response = new SitesResponse();
                response.status = "OK";
                response.results = new ArrayList<>(sites.values());
                return response;
            }
            case "get_site_details" -> {
                check(site != null, "El mural no existe");
                SiteDetailsResponse response = new SiteDetailsResponse();
                response.status = "OK";
                response.result = site;
                return response;
            }
            case "get_comments" -> {
                check(site != null, "El mural no existe");
                CommentsResponse response = new CommentsResponse();
                response.status = "OK";
                response.results = comments.get(site.id);
                return response;
            }
            default -> {
                return null;
            }
        }
        return status(null);
    }

    static StatusResponse status(String error) {
        StatusResponse response = new StatusResponse();
        response.status = error == null ? "OK" : "ERROR";
        response.error = error;
        return response;
    }

    static void check(boolean ok, String error) {
        if (!ok) {
            throw new Refused(error);
        }
    }

    static boolean empty(String s) {
        return s == null || s.isBlank();
    }

    String field(String name) {
        Part part = fields.get(name);
        return part == null ? null : new String(part.data(), UTF_8);
    }

    String userWithEmail(String email) {
        return users.keySet().stream().filter(name -> users.get(name)[1].equalsIgnoreCase(email))
                .findFirst().orElse(null);
    }

    // Keeps the "image" part, if one came; gives its image_path.
    String savePhoto() {
        Part image = fields.get("image");
        if (image == null || image.data().length == 0) {
            return null;
        }
        String path = "photos/" + (photos.size() + 1) + ".jpg";
        photos.put(path, image);
        return path;
    }

    // The query parameters plus the url-encoded or multipart form in the body.
    static Map<String, Part> parse(HttpExchange ex) throws IOException {
        Map<String, Part> fields = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && boundary.find()) {
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int end = part.indexOf("\r\n\r\n");
                String headers = end < 0 ? "" : part.substring(0, end);
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
                Matcher partType = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(headers);
                if (name.find() && part.length() >= end + 6) {
                    fields.put(name.group(1), new Part(partType.find() ? partType.group(1) : "application/octet-stream",
                            part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1)));
                }
            }
        } else {
            decode(new String(body.getBytes(ISO_8859_1), UTF_8), fields);
        }
        decode(ex.getRequestURI().getRawQuery(), fields);
        return fields;
    }

    static void decode(String form, Map<String, Part> fields) {
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], UTF_8),
                    new Part(null, URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8).getBytes(UTF_8)));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
