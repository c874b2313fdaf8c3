/*
 * tests the embedded Tomcat launcher through its command line and through its instance methods,
 * each test on a port chosen by freePort. main is run on a background thread and polled until it
 * answers HTTP, or run in a child JVM for help, which ends the process. Other tests build an
 * instance with started, register folders as contexts and check the responses through get.
 * enableSymlinks is static, so the test that changes it sets it back in its finally block.
 */
package com.belvenix.embedded_tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.connector.Connector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmbeddedTomcatTest {

    /**
     * resolved against the working directory when the class loads, so every test passes the same
     * absolute path
     */
    static final String CATALINA_HOME = new File("stubs/catalina-home").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static int freePort() throws Exception {
        // port 0 lets the OS pick an unused port; the socket is closed before returning so the
        // server can bind it
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // a folder holding one file of the given name and content
    String dir(String name, String file, String content) throws Exception {
        File d = tmp.newFolder(name);
        Files.write(new File(d, file).toPath(), content.getBytes(StandardCharsets.UTF_8));
        return d.getPath();
    }

    static String read(InputStream in) throws Exception {
        // "\\A" matches only at the start of input, so next() returns the whole stream; an empty
        // stream gives ""
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    // "200 <body>", or the status alone when it is not 200
    static String get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // getResponseCode sends the request, and a refused connection throws IOException, which
        // the polling loop in mainServesEachWarFolder relies on; for a status such as 404,
        // getInputStream would throw, so only the code is returned
        if (c.getResponseCode() != 200)
            return String.valueOf(c.getResponseCode());
        return "200 " + read(c.getInputStream()).trim();
    }

    static EmbeddedTomcat started(int port) throws Exception {
        EmbeddedTomcat tomcat = new EmbeddedTomcat(CATALINA_HOME, "localhost");
        // a plain connector with no algorithm; 1048576 is 1024 * 1024
        tomcat.addHttpListener(port, 1048576, 10, false, null);
        // the caller owns the started container and must stop it
        tomcat.container.start();
        return tomcat;
    }

    @Test
    public void mainServesEachWarFolder() throws Exception {
        int port = freePort();
        // "=dir" has an empty context path, which serves the folder at the root, as the
        // /index.html check shows
        String[] args = { "-c", CATALINA_HOME, "-p", String.valueOf(port),
                "-w", "/app=" + dir("app", "index.html", "app page"), "-w", "=" + dir("site", "index.html", "root page") };
        // main keeps running while it serves, so it runs on a daemon thread that cannot keep the
        // JVM alive
        Thread server = new Thread(() -> {
            try {
                EmbeddedTomcat.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        try {
            // retries every 100 ms and gives up after 300 retries or as soon as main's thread
            // dies; only a successful connection matters, not the status of "/"
            for (int i = 0; ; i++) {
                try {
                    get(port, "/");
                    break;
                } catch (IOException e) {
                    if (i == 300 || !server.isAlive())
                        throw e;
                    Thread.sleep(100);
                }
            }
            assertEquals("200 app page", get(port, "/app/index.html"));
            assertEquals("200 root page", get(port, "/index.html"));
        } finally {
            // main keeps its container to itself: stop it through its connector's JMX bean
            MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
            // the pattern matches any domain, so the connector is found without knowing the
            // server's JMX domain name
            for (ObjectName connector : jmx.queryNames(new ObjectName("*:type=Connector,port=" + port), null))
                jmx.invoke(connector, "stop", null, null);
        }
    }

    @Test
    public void mainRejectsBadArgumentsBeforeStarting() throws Exception {
        // without --catalinaHome, the working directory is the catalina home
        System.clearProperty("catalina.home");
        try {
            // "/app" has no "=", so main throws before serving
            EmbeddedTomcat.main(new String[] { "-p", String.valueOf(freePort()), "-w", "/app" });
            fail("no exception");
        } catch (Exception e) {
            assertEquals("format for --war is: contextPath=baseDir", e.getMessage());
        }
        // catalina.home is set even though main failed, so it is set before --war is checked
        assertEquals(System.getProperty("user.dir"), System.getProperty("catalina.home"));
        try {
            // "http" is not a number, so parsing the port throws
            EmbeddedTomcat.main(new String[] { "-c", CATALINA_HOME, "--port", "http" });
            fail("no exception");
        } catch (NumberFormatException e) {
            // expected
        }
    }

    @Test
    public void helpPrintsUsageAndExits() throws Exception {
        // --help ends the process, so it runs in a separate JVM; stderr is merged and read fully
        // before waitFor
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                EmbeddedTomcat.class.getName(), "--help").redirectErrorStream(true).start();
        String usage = read(p.getInputStream());
        assertEquals(0, p.waitFor());
        // the trailing space makes sure each option is matched as a whole name
        for (String option : new String[] { "help", "catalinaHome", "war", "port", "securePort", "secureAlgorithm", "hostname",
                "maxThreads", "maxPostSize", "enableSymlinks" })
            assertTrue(option + " in " + usage, usage.contains("--" + option + " "));
    }

    @Test
    public void registerAndUnregisterContexts() throws Exception {
        int port = freePort();
        EmbeddedTomcat tomcat = started(port);
        try {
            // "ROOT" is served at "/" and "app" at "/app"; unregistering takes the path with its
            // leading slash
            tomcat.registerContext("ROOT", dir("root", "index.html", "root page"));
            tomcat.registerContext("app", dir("app", "index.html", "app page"));
            assertEquals("200 app page", get(port, "/app/"));
            assertEquals("200 root page", get(port, "/"));

            tomcat.unregisterContext("/app");
            assertEquals("404", get(port, "/app/index.html"));
            assertEquals("200 root page", get(port, "/index.html"));
        } finally {
            tomcat.container.stop();
        }
    }

    @Test
    public void algorithmIsAppliedOnlyToSecureConnectors() throws Exception {
        EmbeddedTomcat tomcat = new EmbeddedTomcat(CATALINA_HOME, "localhost");
        tomcat.addHttpListener(freePort(), 1048576, 10, true, "SunX509");
        tomcat.addHttpListener(freePort(), 1048576, 10, false, "SunX509");
        // findConnectors returns the connectors in the order they were added
        Connector secure = tomcat.container.findConnectors()[0];
        assertEquals("https", secure.getScheme());
        assertTrue(secure.getSecure());
        assertEquals("SunX509", secure.getAttribute("algorithm"));
        // the algorithm passed with a non-secure connector is not set
        assertNull(tomcat.container.findConnectors()[1].getAttribute("algorithm"));
    }

    @Test
    public void symlinksAreServedOnlyWhenEnabled() throws Exception {
        // the target lies outside both context folders
        File secret = new File(dir("outside", "secret.txt", "linked file"), "secret.txt");
        String on = tmp.newFolder("on").getPath(), off = tmp.newFolder("off").getPath();
        Files.createSymbolicLink(new File(on, "link.txt").toPath(), secret.toPath());
        Files.createSymbolicLink(new File(off, "link.txt").toPath(), secret.toPath());
        int port = freePort();
        EmbeddedTomcat tomcat = started(port);
        try {
            // the flag takes effect when a context is registered, so switching it between the two
            // calls gives each context its own setting
            EmbeddedTomcat.enableSymlinks = true;
            tomcat.registerContext("/on", on);
            EmbeddedTomcat.enableSymlinks = false;
            tomcat.registerContext("/off", off);
            assertEquals("200 linked file", get(port, "/on/link.txt"));
            assertEquals("404", get(port, "/off/link.txt"));
        } finally {
            EmbeddedTomcat.enableSymlinks = false;
            tomcat.container.stop();
        }
    }
}
