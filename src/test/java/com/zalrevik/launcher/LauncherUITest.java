package com.zalrevik.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class LauncherUITest {

    // The update server: serves what the test puts here, a 404 for the rest
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Base URL with a trailing slash, known only once the server has been given its port; settings
     * copies it into launcher.url.
     */
    static String url;

    /**
     * JUnit gives each test a new folder, so an installed client or script never carries over from
     * one test to the next.
     */
    @TempDir
    Path home;

    @BeforeAll
    static void startUpdateServer() throws Exception {
        // Port 0 has the OS pick a free port.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Drops the leading slash, so a request for /client.jar looks up the key "client.jar".
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            // A length of -1 sends the 404 with no body; a 200 declares the exact byte count
            // before writing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @BeforeEach
    void settings() {
        // Each test must put its own files, or those served to an earlier test would leak into it.
        files.clear();
        System.setProperty("user.home", home.toString());
        System.setProperty("launcher.url", url);
        System.setProperty("launcher.server", "127.0.0.1");
    }

    @AfterEach
    void closeWindows() {
        // Disposes every open window, including those from earlier open calls.
        for (Window window : Window.getWindows()) window.dispose();
    }

    @Test
    void opensWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            LauncherUI ui = new LauncherUI();
            ui.setVisible(true);
            assertEquals(new Dimension(620, 420), ui.getSize());
            assertTrue(ui.isUndecorated() && ui.isShowing());
            // The first label found holds the icon and the last is the server status.
            BackgroundPanel panel = (BackgroundPanel) ui.getContentPane();
            assertNotNull(all(panel, JLabel.class).get(0).getIcon());
            assertEquals("Checking server...", last(panel, JLabel.class).getText());
            assertNotNull(last(panel, JTextArea.class));
            assertNotNull(last(panel, JProgressBar.class));
            assertEquals("▶ Play Now", last(panel, JButton.class).getText());
            assertFalse(last(panel, JButton.class).isEnabled());
        });
    }

    @Test
    void dragMovesWindow() throws Exception {
        LauncherUI ui = open();
        SwingUtilities.invokeAndWait(() -> {
            Point start = ui.getLocation();
            Component panel = ui.getContentPane();
            // The press at (10,10) and the drag to (40,30) differ by (30,20), which is the move
            // the window is expected to make.
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false, MouseEvent.BUTTON1));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 40, 30, 0, false));
            assertEquals(new Point(start.x + 30, start.y + 20), ui.getLocation());
        });
    }

    @Test
    void showsServerOnlineOrOffline() throws Exception {
        // Port 43594 is bound on loopback only inside this block; once it closes, the second
        // window finds nothing listening and turns red. If that port is already taken, the
        // constructor throws.
        try (ServerSocket game = new ServerSocket(43594, 50, InetAddress.getByName("127.0.0.1"))) {
            JLabel status = last(open(), JLabel.class);
            waitFor(() -> status.getText().equals("🟢 Server Online"));
            assertEquals(Color.GREEN, status.getForeground());
        }
        JLabel status = last(open(), JLabel.class);
        waitFor(() -> status.getForeground().equals(Color.RED));
        assertEquals("🔴 Server Offline", status.getText());
    }

    @Test
    void installsAndUpdatesClientByVersion() throws Exception {
        Path jar = home.resolve("ElderClient/client.jar");
        Path version = home.resolve("ElderClient/client_version.txt");
        files.put("client_version.txt", "1".getBytes());
        files.put("client.jar", "jar 1".getBytes());
        openReady();
        assertEquals("jar 1", Files.readString(jar));
        assertEquals("1", Files.readString(version));

        files.put("client.jar", "jar 2".getBytes());
        openReady();
        // jar 2 is served, but the version is still 1, so the installed jar stays the same: only a
        // new version triggers a download.
        assertEquals("jar 1", Files.readString(jar));

        files.put("client_version.txt", "2".getBytes());
        openReady();
        assertEquals("jar 2", Files.readString(jar));
        assertEquals("2", Files.readString(version));

        // No version to be had: a present client.jar is kept, a missing one is downloaded
        files.remove("client_version.txt");
        files.put("client.jar", "jar 3".getBytes());
        openReady();
        assertEquals("jar 2", Files.readString(jar));
        Files.delete(jar);
        openReady();
        assertEquals("jar 3", Files.readString(jar));
    }

    @Test
    void writesLaunchScriptAndAnnouncesReady() throws Exception {
        files.put("client_version.txt", "1".getBytes());
        files.put("client.jar", "jar".getBytes());
        LauncherUI ui = openReady();
        Path script = home.resolve("ElderClient/launch.sh");
        // The script is a bash shebang, then the quoted java command and jar path, with no
        // trailing newline.
        assertEquals("#!/bin/bash\n\"java\" -jar \"" + home.resolve("ElderClient/client.jar") + "\"", Files.readString(script));
        assertTrue(Files.isExecutable(script));
        assertEquals(100, last(ui, JProgressBar.class).getValue());
        assertTrue(last(ui, JTextArea.class).getText().endsWith("✅ Ready to play!\n"));
        assertTrue(last(ui, JButton.class).isEnabled());
    }

    @Test
    void playStartsClientAndClosesLauncher() throws Exception {
        // The class file path of Client is read from the test classpath and zipped with a manifest
        // naming Client as Main-Class, so running the served jar calls Client.main.
        String main = Client.class.getName().replace('.', '/') + ".class";
        files.put("client_version.txt", "1".getBytes());
        files.put("client.jar", zip(Map.of("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\nMain-Class: " + Client.class.getName() + "\n").getBytes(),
                main, Client.class.getResourceAsStream("/" + main).readAllBytes())));
        LauncherUI ui = openReady();
        SwingUtilities.invokeAndWait(() -> last(ui, JButton.class).doClick());
        waitFor(() -> Files.exists(home.resolve("ElderClient/started")));
        // Once the started marker appears beside the downloaded jar, the launcher window must
        // already be disposed.
        assertFalse(ui.isDisplayable());
    }

    @Test
    void showsErrorWhenUpdateServerDownAndNoClient() throws Exception {
        // Nothing is expected to listen on port 1, so with no client installed every download
        // fails and Play must stay disabled.
        System.setProperty("launcher.url", "http://127.0.0.1:1/");
        LauncherUI ui = open();
        waitFor(() -> last(ui, JTextArea.class).getText().contains("❌ Error: "));
        assertFalse(last(ui, JButton.class).isEnabled());
    }

    @Test
    void providesJavaWhenNoneOnPath() throws Exception {
        // The child launcher must unpack bin/java under ElderRSPS/jdk11, make it executable and
        // delete jdk11.zip from its working folder.
        files.put("jdk11.zip", zip(Map.of("bin/java", "java".getBytes())));
        Process launcher = startWithoutJava(home);
        waitFor(() -> Files.isExecutable(home.resolve("ElderRSPS/jdk11/bin/java")) && !Files.exists(home.resolve("jdk11.zip")));
        launcher.destroy();

        // An entry that would leave the jdk11 folder is refused
        Path other = Files.createDirectory(home.resolve("other"));
        files.put("jdk11.zip", zip(Map.of("../x", "x".getBytes())));
        launcher = startWithoutJava(other);
        waitFor(() -> Files.readString(other.resolve("out.txt")).contains("Invalid zip entry: ../x"));
        launcher.destroy();
        // This is where ../x would land if the entry were extracted from the jdk11 folder.
        assertFalse(Files.exists(other.resolve("ElderRSPS/x")));
    }

    // The game client served to Play: it shows that it started beside its jar
    public static class Client {
        /**
         * The code source is the jar when run from client.jar, so the marker lands beside it;
         * createFile throws if it already exists.
         */
        public static void main(String[] args) throws Exception {
            Files.createFile(Path.of(Client.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("started"));
        }
    }

    // Runs main in a child JVM whose PATH holds chmod but no java
    Process startWithoutJava(Path userHome) throws Exception {
        Path bin = Files.createDirectories(userHome.resolve("bin"));
        // With only this link on PATH, a lookup of java fails while chmod still works; this relies
        // on /bin/chmod existing.
        Files.createSymbolicLink(bin.resolve("chmod"), Path.of("/bin/chmod"));
        // The child is started by the absolute path of this JVM's own java, so it starts without
        // PATH. The properties are passed as -D flags because setProperty in this JVM does not
        // reach the child.
        ProcessBuilder builder = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + userHome, "-Dlauncher.url=" + url, "-Dlauncher.server=127.0.0.1", LauncherUI.class.getName());
        builder.environment().put("PATH", bin.toString());
        // Output and errors go together into out.txt, which the zip-entry refusal check reads.
        return builder.directory(userHome.toFile()).redirectErrorStream(true).redirectOutput(userHome.resolve("out.txt").toFile()).start();
    }

    static LauncherUI open() throws Exception {
        // The one-element array lets the event-thread lambda hand back the window, and
        // invokeAndWait makes sure it is set before the return.
        LauncherUI[] ui = new LauncherUI[1];
        SwingUtilities.invokeAndWait(() -> {
            ui[0] = new LauncherUI();
            ui[0].setVisible(true);
        });
        return ui[0];
    }

    static LauncherUI openReady() throws Exception {
        LauncherUI ui = open();
        // Ready means both the message and an enabled Play button, since either alone may appear
        // first.
        waitFor(() -> last(ui, JTextArea.class).getText().contains("Ready to play!") && last(ui, JButton.class).isEnabled());
        return ui;
    }

    static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        // Read only after the try block has closed the stream, because closing writes the zip's
        // central directory.
        return bytes.toByteArray();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 100 ms, about 20 seconds, then checks once more so that a
        // success during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(100);
        if (!condition.call()) fail("timed out");
    }

    static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Each child is added before its own descendants, so last returns the final match in that
        // order.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }

    static <T> T last(Container root, Class<T> type) {
        List<T> found = all(root, type);
        // Throws IndexOutOfBoundsException when no component of the type exists.
        return found.get(found.size() - 1);
    }
}
