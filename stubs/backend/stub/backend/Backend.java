package stub.backend;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The stand-in backend of the messenger, on loopback, its state in memory: a stand-in for the maker's servers
 * (REST API, XMPP, object store) and Google's Translate v2 and Cloud Speech v1, which cannot be had here.
 * <ul>
 * <li>HTTP on PORT: the REST API, YouGiver, Translate v2, Xirsys ICE, generate_204, the object store ({@link HttpApi});</li>
 * <li>XMPP on PORT + 1: Apache Vysper, domain localhost, no TLS, SASL PLAIN with the access token ({@link XmppBridge});</li>
 * <li>gRPC on PORT + 2: the Cloud Speech v1 stand-in ({@link SpeechService}).</li>
 * </ul>
 * From the command line: {@code mvn -B -q test-compile exec:java@backend} (port 8089, or the port of the
 * {@code drotr.backend} system property, or the first argument). In a test: {@code Backend.start(port)} and
 * {@code System.setProperty("drotr.backend", backend.baseUrl())} before the app's classes build their clients.
 * Confirmation codes and the ports are printed to standard output.
 */
public class Backend {
    public final State state = new State();
    private final int port;
    private final XmppBridge xmpp = new XmppBridge(state);
    private final HttpApi http = new HttpApi(state, xmpp);
    private final SpeechService speech = new SpeechService();

    private Backend(int port) {
        this.port = port;
    }

    public static Backend start(int port) throws Exception {
        // Vysper and Netty log through slf4j-simple: warnings and errors only, unless set otherwise
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        Backend b = new Backend(port);
        b.xmpp.start(port + 1);
        b.http.start(port);
        b.speech.start(port + 2);
        log("HTTP (REST, YouGiver, Translate v2, ICE, generate_204, S3 objects) on " + b.baseUrl());
        log("XMPP (domain " + State.DOMAIN + ", no TLS, SASL PLAIN, password = access token) on 127.0.0.1:" + (port + 1));
        log("Cloud Speech v1 stand-in (gRPC, plaintext) on 127.0.0.1:" + (port + 2));
        return b;
    }

    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    public int httpPort() {
        return port;
    }

    public int xmppPort() {
        return port + 1;
    }

    public int speechPort() {
        return port + 2;
    }

    public void stop() {
        speech.stop();
        http.stop();
        xmpp.stop();
        log("stopped");
    }

    static void log(String line) {
        System.out.println("[backend " + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "] " + line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = 8089;
        String setting = System.getProperty("drotr.backend");
        if (args.length > 0) port = Integer.parseInt(args[0]);
        else if (setting != null && !setting.isEmpty()) port = URI.create(setting).getPort();
        final Backend backend;
        try {
            backend = start(port);
        } catch (Exception e) {
            e.printStackTrace();
            log("could not start: " + e);
            System.exit(1);
            return;
        }
        log("running; point the app at it with -Ddrotr.backend=" + backend.baseUrl() + " (Ctrl-C stops it)");
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        Thread.currentThread().join();
    }
}
