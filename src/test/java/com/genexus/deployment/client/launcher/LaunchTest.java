/*
 * These tests drive SunMainLauncher through start() the way a browser would: a proxy answers the
 * AppletStub and AppletContext calls from a map of name=value params and records each showStatus
 * message in statuses. setUp points user.home at a temporary folder and builds a jar holding the
 * compiled GXWS class. Each launching test serves that jar, either over a local HttpServer or from
 * a file: folder, starts the launcher, and then checks two things: the jar copied into the client
 * folder, and the arguments the client wrote to GXWS.log, which awaitLog reads. The refusal tests
 * check the last status instead.
 */
package com.genexus.deployment.client.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.genexus.deployment.client.GXWS;
import com.sun.net.httpserver.HttpServer;

/**
 * The launcher started as a browser starts it, launching the stand-in GXWS client.
 */
class LaunchTest
{
    /**
     * JUnit injects a fresh folder for each test before setUp runs, and setUp makes it the user
     * home.
     */
    @TempDir
    Path home;

    /**
     * Holds every status shown by any launcher made in the current test, in order; the assertions
     * read the last entry.
     */
    private final List<String> statuses = new ArrayList<>();
    private byte[] gxwsJar;

    @BeforeEach
    void setUp() throws IOException
    {
        // This setting is JVM-wide and is never restored, so the client folder resolves under this
        // test's temporary home.
        System.setProperty("user.home", home.toString());
        // getResourceAsStream resolves "GXWS.class" relative to the GXWS package, so the jar's
        // single entry holds those same bytes under its package path.
        gxwsJar = SunMainLauncherTest.jarOf("com/genexus/deployment/client/GXWS.class", GXWS.class.getResourceAsStream("GXWS.class").readAllBytes());
    }

    // The launcher with the page's <param> values, as a browser's plug-in gives them
    private SunMainLauncher launcher(String... params)
    {
        // Keys stay in their given case, so a lookup in any other case gets null, as if the param
        // were absent.
        Map<String, String> values = new HashMap<>();
        // Each param is split at its first '=', so a value may itself contain '='; a param without
        // '=' throws, because substring(0, -1) is invalid.
        for (String param : params)
            values.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        // One proxy serves as both stub and context, and getAppletContext returns the proxy
        // itself, so showStatus calls on the context land in statuses.
        Object browser = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AppletStub.class, AppletContext.class },
            (proxy, method, args) -> switch (method.getName())
            {
                case "getParameter" -> values.get(args[0]);
                case "getAppletContext" -> proxy;
                case "showStatus" ->
                {
                    statuses.add((String) args[0]);
                    yield null;
                }
                case "isActive" -> true;
                // Any other call, such as getDocumentBase, answers null.
                default -> null;
            });
        SunMainLauncher launcher = new SunMainLauncher();
        // The stub is set before start(), so getParameter has the map to answer from.
        launcher.setStub((AppletStub) browser);
        return launcher;
    }

    // A shared folder holding GXWS.jar, as a file: serverName with a space written %20
    private String sharedFolder() throws IOException
    {
        // createDirectories accepts an existing folder, so a test can call this helper twice; the
        // jar is rewritten each time.
        Path folder = Files.createDirectories(home.resolve("shared folder"));
        Files.write(folder.resolve("GXWS.jar"), gxwsJar);
        return "file:///" + folder.toString().replace(" ", "%20");
    }

    private Path clientFolder()
    {
        // This is the install folder the tests expect when no GXWSLocation is given;
        // SunMainLauncherTest checks that getClientDir gives the same path.
        return home.resolve("GXWS/GeneXus Web Start");
    }

    // The client runs on its own: wait for what it writes
    private static List<String> awaitLog(Path folder) throws Exception
    {
        Path log = folder.resolve("GXWS.log");
        // The loop polls up to 300 times, 100 ms apart, so about 30 s; it requires a non-empty
        // file because the log can exist before it is written. If the file never appears,
        // readAllLines throws and the test fails.
        for (int i = 0; i < 300 && !(Files.isRegularFile(log) && Files.size(log) > 0); i++)
            Thread.sleep(100);
        List<String> lines = Files.readAllLines(log);
        // Deleting the log lets a second launch in the same test wait for a fresh file instead of
        // reading the old one.
        Files.delete(log);
        return lines;
    }

    @Test
    void launchesTheClientOverHttp() throws Exception
    {
        // Port 0 takes any free port, which is read back below; a backlog of 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/GXWS.jar", exchange ->
        {
            // The Content-Length header is set to the exact jar size.
            exchange.sendResponseHeaders(200, gxwsJar.length);
            exchange.getResponseBody().write(gxwsJar);
            exchange.close();
        });
        server.start();
        try
        {
            String serverName = "http://127.0.0.1:" + server.getAddress().getPort();
            launcher("appName=Demo", "serverName=" + serverName, "mainName=demo.Main", "mainDesc=Sales report",
                "GXWSArgs1=-debug", "GXWSArgs2=-trace", "applicationArgs1=hello", "applicationArgs2=world").start();

            assertArrayEquals(gxwsJar, Files.readAllBytes(clientFolder().resolve("GXWS.jar")));
            // The expected line order is serverName, appName, mainName, mainDesc, then the
            // GXWSArgs values, then each applicationArgs value prefixed with /A:.
            assertEquals(List.of(serverName, "Demo", "demo.Main", "Sales report", "-debug", "-trace", "/A:hello", "/A:world"), awaitLog(clientFolder()));
        }
        finally
        {
            // stop(0) shuts the server down without waiting for exchanges still open.
            server.stop(0);
        }
    }

    @Test
    void refusesToLaunchWithoutWhatItNeeds()
    {
        // mainName is absent here, so the launch is refused.
        launcher("appName=Demo", "serverName=http://127.0.0.1:1").start();
        assertEquals("Cannot launch GeneXus Web Start: Missing parameters", statuses.get(statuses.size() - 1));

        launcher("appName=Demo", "serverName=http://127.0.0.1:1", "mainName=demo.Main", "VM=microsoft").start();
        // The VM name is shown uppercased, and the message names Unix as the platform these tests
        // run on.
        assertEquals("Cannot launch MICROSOFT applications on Unix", statuses.get(statuses.size() - 1));
        // Neither refused launch may create the client folder.
        assertFalse(Files.exists(home.resolve("GXWS")));
    }

    @Test
    void autoCloseClosesTheBrowserWindow() throws Exception
    {
        SunMainLauncher launcher = launcher("appName=Demo", "serverName=" + sharedFolder(), "mainName=demo.Main", "AutoClose=TRUE");
        Frame window = new Frame();
        window.add(launcher);
        // pack makes the window displayable without showing it; the launcher needs an enclosing
        // window for JSObject.getWindow to find and dispose.
        window.pack();
        launcher.start();

        assertFalse(window.isDisplayable());
        // The test still waits for the log so the client finishes before the temporary folder is
        // removed.
        awaitLog(clientFolder());
    }

    @Test
    void launchesFromASharedFolder() throws Exception
    {
        launcher("appName=Demo", "serverName=" + sharedFolder(), "mainName=demo.Main", "GXWSArgs1=-debug").start();

        assertArrayEquals(gxwsJar, Files.readAllBytes(clientFolder().resolve("GXWS.jar")));
        // The folder's space stays in its argument, and a missing description keeps its place
        assertEquals(List.of("Demo", "demo.Main", "", "-debug"), awaitLog(clientFolder()).subList(1, 5));
    }

    @Test
    void clientFolderFollowsGXWSLocation() throws Exception
    {
        Path location = home.resolve("location");
        // GXWSLocation both names the install folder and reaches the client as a system property,
        // which GXWS writes to its log.
        launcher("appName=Demo", "serverName=" + sharedFolder(), "mainName=demo.Main", "GXWSLocation=" + location).start();
        assertTrue(Files.isRegularFile(location.resolve("GXWS.jar")));
        assertTrue(awaitLog(location).contains("GXWSLocation=" + location));

        // AUTO reads the registry, which Unix has not: the default folder
        launcher("appName=Demo", "serverName=" + sharedFolder(), "mainName=demo.Main", "GXWSLocation=AUTO").start();
        assertTrue(Files.isRegularFile(clientFolder().resolve("GXWS.jar")));
        assertTrue(awaitLog(clientFolder()).contains("demo.Main"));
    }

    @Test
    void keepsTheInstalledGXWSJarSound() throws Exception
    {
        Path installed = Files.createDirectories(clientFolder()).resolve("GXWS.jar");
        Path ini = clientFolder().resolve("APPLICATIONS.INI");

        // An older sound GXWS.jar that the FILE protocol cannot use
        Files.write(installed, SunMainLauncherTest.jarOf("old.txt", "old".getBytes()));
        // The jar written above is a well-formed zip with a different entry; the assertion below
        // expects the served GXWS.jar to overwrite it.
        Files.write(ini, List.of("[GXWS]", "IniVersion=1.0.0.1"));
        launcher("appName=Demo", "serverName=" + sharedFolder(), "mainName=demo.Main").start();
        assertArrayEquals(gxwsJar, Files.readAllBytes(installed));
        awaitLog(clientFolder());

        // A corrupted one
        Files.delete(ini);
        // With the INI gone, these four bytes are not a zip at all, and the launch is still
        // expected to replace them.
        Files.write(installed, "junk".getBytes());
        launcher("appName=Demo", "serverName=" + sharedFolder(), "mainName=demo.Main").start();
        assertArrayEquals(gxwsJar, Files.readAllBytes(installed));
        awaitLog(clientFolder());

        // A build below 179 cannot use HTTPS: gone before the fetch, which finds no server here
        Files.write(ini, List.of("[GXWS]", "GXWSCurrentVersion=1.0.0.178"));
        // Port 1 on loopback normally refuses connections, so this fetch fails; the old jar is
        // expected to be removed even so, and the status to start with "ERROR: ".
        launcher("appName=Demo", "serverName=https://127.0.0.1:1", "mainName=demo.Main").start();
        assertFalse(Files.exists(installed));
        assertTrue(statuses.get(statuses.size() - 1).startsWith("ERROR: "));
    }
}
