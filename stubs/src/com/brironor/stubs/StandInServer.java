package com.brironor.stubs;

import com.google.gson.Gson;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's servers: one HTTPS socket on 127.0.0.1:443 serving server.example
 * (NoteServer), chat-server.example and notes-sync.example (ChatServer) by the Host header; the app's
 * JVM finds it through -Djdk.net.hosts.file=stubs/hosts. On the first start the JDK's keytool makes
 * its certificate (server.p12, also for share-host.example) beside the truststore
 * -Djavax.net.ssl.trustStore (default <data>/truststore.p12, password default "brironor").
 *
 * <p>start() serves from a child JVM, because the Conscrypt provider that Robolectric puts first
 * breaks the JDK's TLS server in the JVM it runs in. It sets the truststore properties and
 * brironor.stub.data (the data folder) here, so this JVM trusts the server if its first TLS connection
 * comes afterwards. The child ends with stop() or with the JVM that started it.
 *
 * <p>Alone: java -cp target/test-classes:<zxing core jar>:<gson jar> com.brironor.stubs.StandInServer <data folder>
 */
public final class StandInServer {
  private static final String READY = "Stand-in server ready on https://127.0.0.1:443";
  private static Process child;

  /** Serves in this JVM. Args: the data folder, optionally the pid of a process whose end stops it. */
  public static void main(String[] args) throws Exception {
    Path data = settings(Path.of(args.length > 0 ? args[0] : "target/stubs/data"));
    serve(data);
    System.out.println(READY + ", data in " + data);
    if (args.length > 1) {
      ProcessHandle.of(Long.parseLong(args[1])).ifPresent(p -> p.onExit().join());
      System.exit(0);
    }
  }

  /** Starts the server in a child JVM and returns once it listens. */
  public static synchronized void start(Path dataDir) throws Exception {
    if (child != null) return;
    Path data = settings(dataDir);
    String classpath = String.join(File.pathSeparator,
        codeSource(StandInServer.class), codeSource(QRCodeWriter.class), codeSource(MatrixToImageWriter.class),
        codeSource(Gson.class));
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
        "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
        "-cp", classpath, StandInServer.class.getName(), data.toString(), "" + ProcessHandle.current().pid())
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    for (String line; (line = out.readLine()) != null && !line.startsWith(READY); ) System.out.println(line);
    if (!p.isAlive()) throw new IOException("The stand-in server did not start (exit code " + p.waitFor() + ")");
    Thread echo = new Thread(() -> out.lines().forEach(System.out::println));
    echo.setDaemon(true);
    echo.start();
    child = p;
  }

  public static synchronized void stop() throws InterruptedException {
    if (child == null) return;
    child.destroy();
    child.waitFor();
    child = null;
  }

  /** Sets the truststore properties (where not given) and brironor.stub.data; returns the data folder. */
  private static Path settings(Path dataDir) {
    Path data = dataDir.toAbsolutePath();
    String trust = System.getProperty("javax.net.ssl.trustStore", data.resolve("truststore.p12").toString());
    System.setProperty("javax.net.ssl.trustStore", trust);
    System.setProperty("javax.net.ssl.trustStorePassword", System.getProperty("javax.net.ssl.trustStorePassword", "brironor"));
    System.setProperty("brironor.stub.data", data.toString());
    return data;
  }

  private static String codeSource(Class<?> c) throws Exception {
    return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
  }

  private static void serve(Path data) throws Exception {
    Files.createDirectories(data);
    Path trust = Path.of(System.getProperty("javax.net.ssl.trustStore")).toAbsolutePath();
    String pass = System.getProperty("javax.net.ssl.trustStorePassword");
    Path keys = trust.resolveSibling("server.p12");
    if (!Files.exists(keys) || !Files.exists(trust)) makeCertificate(keys, trust, pass);
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keys)) {
      ks.load(in, pass.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    HttpsServer s = HttpsServer.create();
    // Another checkout's test run may hold the port: wait for it rather than fail.
    for (int waited = 0; ; waited++) {
      try {
        s.bind(new InetSocketAddress("127.0.0.1", 443), 0);
        break;
      } catch (BindException e) {
        if (waited == 300) throw e;
        if (waited == 0) System.out.println("Stand-in server: 127.0.0.1:443 is in use, waiting for it ...");
        Thread.sleep(1000);
      }
    }
    s.setHttpsConfigurator(new HttpsConfigurator(tls));
    NoteServer notes = new NoteServer(data);
    ChatServer chat = new ChatServer(data);
    s.createContext("/", ex -> dispatch(ex, notes, chat));
    s.setExecutor(Executors.newCachedThreadPool());
    s.start();
  }

  private static void dispatch(HttpExchange ex, NoteServer notes, ChatServer chat) {
    Call c = new Call(ex);
    try {
      switch (c.host) {
        case "server.example" -> notes.handle(c);
        case "chat-server.example" -> chat.chat(c);
        case "notes-sync.example" -> chat.sync(c);
        default -> throw new Call.Fail(404, "Unbekannter Host: " + c.host);
      }
    } catch (Call.Fail f) {
      answer(c, f.code, f.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      answer(c, 500, "Serverfehler: " + e);
    } finally {
      ex.close();
    }
  }

  private static void answer(Call c, int code, String text) {
    try {
      c.text(code, text);
    } catch (IOException e) {
      // the answer had already begun, or the client has gone
    }
  }

  private static void makeCertificate(Path keys, Path trust, String pass) throws Exception {
    Files.createDirectories(keys.getParent());
    Files.deleteIfExists(keys);
    Files.deleteIfExists(trust);
    String k = keys.toString(), cer = keys.resolveSibling("server.cer").toString();
    keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=server.example", "-ext",
        "SAN=dns:server.example,dns:chat-server.example,dns:notes-sync.example,dns:share-host.example",
        "-storetype", "PKCS12", "-keystore", k, "-storepass", pass);
    keytool("-exportcert", "-alias", "stand-in", "-keystore", k, "-storepass", pass, "-file", cer);
    keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cer,
        "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", pass);
  }

  private static void keytool(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(args));
    cmd.add(0, Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IOException("keytool failed: " + cmd);
  }
}
