// Stand-in for the messenger server that NotifierService connects to: a TLS server on loopback with a
// self-signed certificate it makes at start (with the JDK's keytool). It prints the certificate's pin
// (hex SHA-256 of its DER encoding), takes each client whose first line is the token, and sends every
// event line typed on its standard input ("message", "message 3", "call", "call-end") to them.
// usage: java -cp target/test-classes unnamed.MessengerServer [port] [token]
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class MessengerServer implements AutoCloseable {
    private final SSLServerSocket server;
    private final String token;
    private final String pin;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public MessengerServer(int port, String token) throws Exception {
        this.token = token;
        char[] password = "standin".toCharArray();
        File store = File.createTempFile("server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        store.delete();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("server").getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        pin = hex.toString();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "messenger-server");
        accept.setDaemon(true);
        accept.start();
    }

    public String pin() {
        return pin;
    }

    /** "host:port", as the app's startNotifier takes it. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    public int clients() {
        return clients.size();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> greet(client), "messenger-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void greet(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            if (token.equals(in.readLine())) {
                clients.add(client);
                return;
            }
        } catch (IOException e) {
            // a client that fails the handshake is dropped
        }
        try {
            client.close();
        } catch (IOException e) {
            // already gone
        }
    }

    /** Sends one event line to every client; a client that is gone is dropped. */
    public void send(String event) {
        for (Socket client : clients) {
            try {
                OutputStream out = client.getOutputStream();
                out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                clients.remove(client);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
        clients.clear();
    }

    public static void main(String[] args) throws Exception {
        MessengerServer server = new MessengerServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "token");
        System.out.println("server " + server.address());
        System.out.println("pin " + server.pin());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            server.send(line.trim());
            System.out.println("sent to " + server.clients() + ": " + line.trim());
        }
        server.close();
    }
}
