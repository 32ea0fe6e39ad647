/*
 * Stand-in for the app's API server, which can't be had here: a small working HTTPS server on the
 * JDK's com.sun.net.httpserver that answers every request_* path of res/values/api.xml from the
 * in-memory ApiState. It runs in the JVM that runs the app (tests and the start call
 * ApiServer.start with the port of R.string.live_server, 18443), or alone through main. Its
 * self-signed certificate for localhost is made with the JDK's keytool when it starts, and this
 * JVM is made to trust it.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ApiServer {

    /** The port of R.string.live_server, https://localhost:18443. */
    public static final int DEFAULT_PORT = 18443;

    // The request paths, as in src/main/res/values/api.xml.
    private static final String SIGN_UP = "/api/traveller/sign_up";
    private static final String LOG_IN = "/api/traveller/log_in";
    private static final String SOCIAL = "/api/traveller/social_connect";
    private static final String REMIND_PASSWORD = "/api/traveller/remind_password";
    private static final String REFRESH_USER = "/api/traveller/refresh/";
    private static final String ADD_DEVICE = "/api/device/add";
    private static final String TOGGLE_NOTIFICATIONS = "/api/device/notifications";
    private static final String SERVER_CONFIG = "/api/config";
    private static final String ALL_MEETS = "/api/meets";
    private static final String FIND_MEETS = "/api/meets/find";
    private static final String MEET = "/api/meet";
    private static final String ADD_MEET = "/api/meet/add";
    private static final String SUBSCRIBE_MEET = "/api/meet/subscribe";
    private static final String ALL_COMMENTS = "/api/comments";
    private static final String ADD_COMMENT = "/api/comments/add";
    private static final String ALL_OPERATORS = "/api/operators";
    private static final String OPERATOR_INFO = "/api/operator";
    private static final String TOURS = "/api/tours";
    private static final String DEPARTURE_DATES = "/api/tour/departure_dates";
    private static final String TOUR_INFO = "/api/tour";
    // Pictures and pages: R.string.tour_image_prefix is live_server + TOUR_IMAGES.
    private static final String TOUR_IMAGES = "/images/tours/";
    static final String USER_IMAGES = "/images/users/";
    static final String COMMENT_IMAGES = "/images/comments/";
    static final String OPERATOR_PAGES = "/operators/";

    private static final String STORE_PASSWORD = "stubserver";
    private static final String CERT_ALIAS = "localhost";
    /** Marks, JVM-wide, the port a stub server of this JVM listens on. */
    private static final String RUNNING_PROPERTY = "stubs.server.ApiServer.port";
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private static ApiServer sRunning;

    private final int mPort;
    private final HttpsServer mServer;
    private final ExecutorService mExecutor;
    private final ApiState mState;
    private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private ApiServer(final int port, final HttpsServer server, final ExecutorService executor,
            final ApiState state) {
        mPort = port;
        mServer = server;
        mExecutor = executor;
        mState = state;
    }

    /**
     * Starts the server on the port, once per JVM: while one runs, it is returned again. Before it
     * returns, this JVM trusts the server's certificate, so the app's HttpsURLConnection requests
     * to https://localhost:port succeed.
     */
    public static synchronized ApiServer start(final int port) {
        if (sRunning != null && sRunning.mPort == port) {
            return sRunning;
        }
        if (String.valueOf(port).equals(System.getProperty(RUNNING_PROPERTY))) {
            // Started through another class loader of this JVM (e.g. outside and inside a
            // Robolectric sandbox): that server and the trust made for it keep serving, this
            // handle only names it.
            sRunning = new ApiServer(port, null, null, null);
            return sRunning;
        }
        System.setProperty("java.awt.headless", "true");
        try {
            final SSLContext serverContext = makeCertificateAndTrustIt();
            final HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
                final Thread thread = new Thread(runnable, "stub-api-server");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            final ApiServer apiServer = new ApiServer(port, server, executor,
                    new ApiState("https://localhost:" + port));
            server.createContext("/", apiServer::handle);
            server.start();
            System.setProperty(RUNNING_PROPERTY, String.valueOf(port));
            sRunning = apiServer;
            System.out.println("Stub API server listening on https://localhost:" + port);
            return apiServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("Could not start the stub API server", e);
        }
    }

    /** Stops the server this class started; the trust set up for it stays. */
    public static synchronized void stop() {
        if (sRunning != null && sRunning.mServer != null) {
            sRunning.mServer.stop(0);
            sRunning.mExecutor.shutdownNow();
            System.clearProperty(RUNNING_PROPERTY);
        }
        sRunning = null;
    }

    /** Whether the running server has notifications on for a device (the app's "udi"). */
    public static synchronized boolean notificationsOn(final String udi) {
        return sRunning.mState.notificationsOn(udi);
    }

    /** The port of a server address such as R.string.live_server, "https://localhost:18443". */
    public static int portOf(final String liveServerUrl) {
        final URI uri = URI.create(liveServerUrl);
        return uri.getPort() != -1 ? uri.getPort() : 443;
    }

    public static void main(final String[] args) throws InterruptedException {
        start(DEFAULT_PORT);
        Thread.currentThread().join();
    }

    // -------------------------------------------------------------------------------------------
    // Requests
    // -------------------------------------------------------------------------------------------

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> params = new HashMap<>();
            readUrlEncoded(exchange.getRequestURI().getRawQuery(), params);
            final byte[] body = readAll(exchange.getRequestBody());
            final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] image = null;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                final Map<String, byte[]> files = new HashMap<>();
                readMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, files);
                image = files.get("image");
            } else if (body.length > 0) {
                readUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
            }

            if (path.startsWith(TOUR_IMAGES) && path.endsWith(".jpg")) {
                final String id = path.substring(TOUR_IMAGES.length(), path.length() - 4);
                sendImage(exchange, id.matches("\\d+") ? mState.tourCover(Long.parseLong(id)) : null);
            } else if (path.startsWith(USER_IMAGES) && path.endsWith(".jpg")) {
                sendImage(exchange, mState.userPicture(path.substring(USER_IMAGES.length(), path.length() - 4)));
            } else if (path.startsWith(COMMENT_IMAGES) && path.indexOf('/', COMMENT_IMAGES.length()) > 0) {
                final String rest = path.substring(COMMENT_IMAGES.length());
                sendImage(exchange, mState.commentImage(rest.substring(0, rest.indexOf('/')),
                        rest.substring(rest.indexOf('/') + 1)));
            } else if (path.startsWith(OPERATOR_PAGES)) {
                final String id = path.substring(OPERATOR_PAGES.length());
                final String page = id.matches("\\d+") ? mState.operatorPage(Long.parseLong(id)) : null;
                send(exchange, page != null ? 200 : 404, "text/html; charset=utf-8",
                        (page != null ? page : "<html><body>Not found</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(REFRESH_USER)) {
                sendJson(exchange, 200, mState.refreshUser(path.substring(REFRESH_USER.length())));
            } else {
                final Map<String, Object> reply = answer(path, params, image);
                sendJson(exchange, reply != null ? 200 : 404,
                        reply != null ? reply : ApiState.refuse("No such request: " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, ApiState.refuse(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> answer(final String path, final Map<String, String> params, final byte[] image) {
        switch (path) {
            case SIGN_UP:
                return mState.signUp(params);
            case LOG_IN:
                return mState.logIn(params);
            case SOCIAL:
                return mState.socialConnect(params);
            case REMIND_PASSWORD:
                return mState.remindPassword(params);
            case ADD_DEVICE:
                return mState.addDevice(params);
            case TOGGLE_NOTIFICATIONS:
                return mState.toggleNotifications(params);
            case SERVER_CONFIG:
                return mState.serverConfig();
            case ALL_MEETS:
                return mState.allMeets(params);
            case FIND_MEETS:
                return mState.findMeets(params);
            case MEET:
                return mState.meet(params);
            case ADD_MEET:
                return mState.addMeet(params);
            case SUBSCRIBE_MEET:
                return mState.subscribe(params);
            case ALL_COMMENTS:
                return mState.comments(params);
            case ADD_COMMENT:
                return mState.addComment(params, image);
            case ALL_OPERATORS:
                return mState.operators();
            case OPERATOR_INFO:
                return mState.operatorInfo(params);
            case TOURS:
                return mState.tours(params);
            case DEPARTURE_DATES:
                return mState.departureDates(params);
            case TOUR_INFO:
                return mState.tourInfo(params);
            default:
                return null;
        }
    }

    private static void readUrlEncoded(final String text, final Map<String, String> params)
            throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            final int equals = pair.indexOf('=');
            final String name = equals >= 0 ? pair.substring(0, equals) : pair;
            final String value = equals >= 0 ? pair.substring(equals + 1) : "";
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /**
     * Reads the parts between "--boundary" lines up to the closing "--boundary--"; without one,
     * the last part may run to the end of the body. A part with a filename goes to files.
     */
    private static void readMultipart(final byte[] body, final String boundary,
            final Map<String, String> params, final Map<String, byte[]> files) {
        final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            if (partStart + 1 < body.length && body[partStart] == '\r' && body[partStart + 1] == '\n') {
                partStart += 2;
            }
            final int next = indexOf(body, delimiter, partStart);
            int partEnd = next >= 0 ? next : body.length;
            if (partEnd - 2 >= partStart && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
                partEnd -= 2;
            }
            final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd >= 0 && headersEnd <= partEnd) {
                final String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                final Matcher name = PART_NAME.matcher(headers);
                final int contentStart = headersEnd + 4;
                final byte[] content = new byte[Math.max(0, partEnd - contentStart)];
                System.arraycopy(body, contentStart, content, 0, content.length);
                if (name.find()) {
                    if (headers.contains("filename=")) {
                        files.put(name.group(1), content);
                    } else {
                        params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            start = next;
        }
    }

    private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private void sendJson(final HttpExchange exchange, final int code, final Map<String, Object> reply)
            throws IOException {
        send(exchange, code, "application/json; charset=utf-8", mGson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void sendImage(final HttpExchange exchange, final byte[] image) throws IOException {
        if (image != null) {
            send(exchange, 200, "image/jpeg", image);
        } else {
            sendJson(exchange, 404, ApiState.refuse("No such picture"));
        }
    }

    private static void send(final HttpExchange exchange, final int code, final String contentType,
            final byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Certificate and trust
    // -------------------------------------------------------------------------------------------

    /**
     * Has keytool make a key pair with a self-signed certificate for localhost (SAN dns:localhost,
     * ip:127.0.0.1) in a PKCS12 keystore in a temporary folder. This JVM then trusts it: a trust
     * store holding the JDK's own CA certificates plus this one is set as javax.net.ssl.trustStore
     * and, as the default SSL context may already be made, also installed as SSLContext default
     * and HttpsURLConnection default socket factory.
     *
     * @return the server's SSL context
     */
    private static SSLContext makeCertificateAndTrustIt()
            throws IOException, GeneralSecurityException, InterruptedException {
        final File folder = Files.createTempDirectory("stub-api-server").toFile();
        final File keyFile = new File(folder, "server.p12");
        final File trustFile = new File(folder, "trust.p12");
        final String javaHome = System.getProperty("java.home");
        final Process keytool = new ProcessBuilder(
                new File(javaHome, "bin" + File.separator + "keytool").getPath(),
                "-genkeypair", "-alias", CERT_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyFile.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        final String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }

        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        final KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        final File cacerts = new File(javaHome, "lib" + File.separator + "security" + File.separator + "cacerts");
        if (cacerts.isFile()) {
            final KeyStore jdkCerts = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(cacerts)) {
                jdkCerts.load(in, null);
            }
            for (Enumeration<String> aliases = jdkCerts.aliases(); aliases.hasMoreElements(); ) {
                final String alias = aliases.nextElement();
                if (jdkCerts.isCertificateEntry(alias)) {
                    trust.setCertificateEntry(alias, jdkCerts.getCertificate(alias));
                }
            }
        }
        trust.setCertificateEntry("stub-api-server", keys.getCertificate(CERT_ALIAS));
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        folder.deleteOnExit();
        keyFile.deleteOnExit();
        trustFile.deleteOnExit();

        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trust);
        final SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        final SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        return serverContext;
    }
}
