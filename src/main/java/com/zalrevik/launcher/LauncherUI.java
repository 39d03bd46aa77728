/*
 * Builds a borderless, draggable launcher window and, on a background thread, makes sure a Java
 * runtime and the client jar exist under the user's home directory before the user can start the
 * game. The constructor lays out the log area, progress bar, server status label and a disabled
 * play button, then starts two threads. One probes the game server with a TCP connect. The other
 * picks or installs a runtime, updates the client when the remote version text differs from the
 * stored one, and writes a launch script for the current OS. Worker threads touch the UI only
 * through log, updateProgress and invokeLater, and the play button is enabled last, so
 * launchClient reads javaExec only after the worker has set it.
 */
package com.zalrevik.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class LauncherUI extends JFrame {

    private JTextArea logArea;
    private JProgressBar progressBar;
    private JButton playButton;
    private JLabel serverStatusLabel;

    /**
     * Each URL is the launcher.url system property, or the default base, with a file name
     * appended, so the base must end with a slash.
     */
    private final String JDK_URL = System.getProperty("launcher.url", "https://game-launcher.example/") + "jdk11.zip";
    private final String CLIENT_URL = System.getProperty("launcher.url", "https://game-launcher.example/") + "client.jar";
    private final String CLIENT_VERSION_URL = System.getProperty("launcher.url", "https://game-launcher.example/") + "client_version.txt";
    /**
     * Host and port probed by checkServerStatus; the host can be overridden with the
     * launcher.server system property.
     */
    private final String SERVER_PING_IP = System.getProperty("launcher.server", "203.0.113.10");
    private final int SERVER_PORT = 43594;

    /**
     * jdkPath is the folder a downloaded runtime is extracted into; javaExec is the command used
     * to run the client, either the bare java on the PATH or a full path into that folder. Both
     * are written by the download thread.
     */
    private String jdkPath;
    private String javaExec;

    public LauncherUI() {
        setUndecorated(true); // Remove title bar
        setSize(620, 420);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        BackgroundPanel panel = new BackgroundPanel("/background.png");
        panel.setLayout(new BorderLayout());
        setContentPane(panel);

        // With no title bar, dragging the background panel moves the window: offset is where the
        // press landed inside the panel, and each drag shifts the frame by the pointer's movement
        // from that point. For example, a press at (40,10) and then a drag event at (55,12) moves
        // the window 15 px right and 2 px down.
        MouseAdapter ma = new MouseAdapter() {
            Point offset;
            @Override
            public void mousePressed(MouseEvent e) { offset = e.getPoint(); }
            @Override
            public void mouseDragged(MouseEvent e) {
                setLocation(getLocation().x + e.getX() - offset.x, getLocation().y + e.getY() - offset.y);
            }
        };
        panel.addMouseListener(ma);
        panel.addMouseMotionListener(ma);

        // ✅ Logo
        try {
            // Any exception while loading the logo only skips it; the rest of the window is still
            // built.
            ImageIcon logoIcon = new ImageIcon(getClass().getResource("/elder_logo.png"));
            JLabel logo = new JLabel(logoIcon);
            logo.setHorizontalAlignment(SwingConstants.CENTER);
            panel.add(logo, BorderLayout.NORTH);
        } catch (Exception e) {
            System.out.println("⚠️ Logo not found.");
        }

        // ✅ Transparent log area (centered)
        logArea = new JTextArea();
        // Making the text area, the scroll pane and its viewport non-opaque lets the background
        // image show through the log.
        logArea.setOpaque(false);
        logArea.setEditable(false);
        logArea.setForeground(new Color(107, 73, 21));
        logArea.setFont(new Font("Consolas", Font.PLAIN, 13));
        logArea.setBorder(new EmptyBorder(10, 10, 10, 10));

        JScrollPane scrollPane = new JScrollPane(logArea);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);
        panel.add(scrollPane, BorderLayout.CENTER);

        // ✅ Bottom panel
        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));

        progressBar = new JProgressBar(0, 100);
        progressBar.setForeground(new Color(107, 73, 21));
        progressBar.setStringPainted(true);
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        bottom.add(progressBar);

        serverStatusLabel = new JLabel("Checking server...");
        serverStatusLabel.setForeground(Color.WHITE);
        serverStatusLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        serverStatusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        bottom.add(serverStatusLabel);

        bottom.add(Box.createRigidArea(new Dimension(0, 10)));

        // ✅ Stylized Play Button
        playButton = new JButton("▶ Play Now");
        playButton.setFont(new Font("Arial", Font.BOLD, 14));
        playButton.setPreferredSize(new Dimension(160, 40));
        playButton.setMaximumSize(new Dimension(160, 40));
        playButton.setBackground(new Color(107, 73, 21));
        playButton.setForeground(Color.BLACK);
        playButton.setFocusPainted(false);
        // Stays disabled until startDownload finishes, so a click cannot launch before javaExec
        // and client.jar are ready.
        playButton.setEnabled(false);
        playButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        playButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        playButton.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));

        playButton.addActionListener(e -> launchClient());
        bottom.add(playButton);

        bottom.add(Box.createRigidArea(new Dimension(0, 10)));

        panel.add(bottom, BorderLayout.SOUTH);

        // Both calls return at once because each starts its own thread, so the constructor, run on
        // the event thread from main, does not wait on the network.
        checkServerStatus();
        startDownload();
    }

    // Helper to get remote version from server
    private String getRemoteVersion() throws IOException {
        // Only the first line of the remote file is used, trimmed so trailing spaces or line
        // endings don't make it differ from the stored version.
        URL url = new URL(CLIENT_VERSION_URL);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            return reader.readLine().trim();
        }
    }

    private void startDownload() {
        new Thread(() -> {
            try {
                Path jdkFolder = Paths.get(System.getProperty("user.home"), "ElderRSPS", "jdk11");
                Path clientFolder = Paths.get(System.getProperty("user.home"), "ElderClient");
                Path clientJarPath = clientFolder.resolve("client.jar");
                jdkPath = jdkFolder.toString();

                // ✅ JDK check
                if (checkSystemJava()) {
                    javaExec = "java";
                    log("✅ Using system-installed Java.");
                } else if (Files.exists(jdkFolder.resolve("bin").resolve(getJavaExecutable()))) {
                    javaExec = jdkFolder.resolve("bin").resolve(getJavaExecutable()).toString();
                    log("✅ Using downloaded JDK.");
                } else {
                    log("📦 Downloading JDK...");
                    // The archive is saved under a relative name, so it lands in the process's
                    // current working directory, and it is deleted once extraction is done.
                    downloadFile(JDK_URL, "jdk11.zip");
                    log("📂 Extracting JDK...");
                    unzip("jdk11.zip", jdkPath);
                    Files.deleteIfExists(Paths.get("jdk11.zip"));
                    javaExec = jdkFolder.resolve("bin").resolve(getJavaExecutable()).toString();
                    // Files written by unzip are created without the execute bit, so on systems
                    // other than Windows chmod +x is run on the binary before it is used.
                    makeExecutable(javaExec);
                    log("✅ JDK ready.");
                }
                // The runtime step counts as half the bar; the client step supplies the rest at
                // the end, with no values in between.
                updateProgress(50);

                // ✅ Version-aware client update
                if (!Files.exists(clientFolder)) Files.createDirectories(clientFolder);

                Path clientVersionFile = clientFolder.resolve("client_version.txt");
                try {
                    String remoteVersion = getRemoteVersion();
                    String localVersion = null;
                    if (Files.exists(clientVersionFile)) {
                        localVersion = new String(Files.readAllBytes(clientVersionFile), StandardCharsets.UTF_8).trim();
                    }

                    // Versions are compared as plain strings, so any difference triggers a
                    // download, including local 1.3 against remote 1.2. The version file is
                    // written only after the jar download returns, so a failed download leaves the
                    // old version recorded and the next run tries again.
                    if (localVersion == null || !localVersion.equals(remoteVersion)) {
                        if (localVersion == null)
                            log("No local client version found. Downloading client...");
                        else
                            log("New client version available (remote: " + remoteVersion + ", local: " + localVersion + "). Downloading update...");

                        downloadFile(CLIENT_URL, clientJarPath.toString());
                        Files.write(clientVersionFile, remoteVersion.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                        log("✅ client.jar updated to version " + remoteVersion + ".");
                    } else {
                        log("✅ client.jar already at the latest version: " + localVersion + ".");
                    }
                } catch (Exception e) {
                    // If can't check version, fall back to download only if missing
                    if (!Files.exists(clientJarPath)) {
                        // Any failure in the version path lands here, including a failed jar
                        // download after a successful version read; then the jar is fetched again
                        // only if no file exists at its path.
                        log("📦 Downloading client...");
                        downloadFile(CLIENT_URL, clientJarPath.toString());
                        log("✅ client.jar ready.");
                    } else {
                        log("✅ client.jar already present.");
                    }
                    e.printStackTrace();
                }

                // ✅ Generate launch script before enabling play
                generateLaunchScript(clientJarPath.toString());

                updateProgress(100);
                log("✅ Ready to play!");
                // Reached only when nothing threw into the outer catch, so the button never turns
                // on after a failed runtime setup.
                SwingUtilities.invokeLater(() -> playButton.setEnabled(true));
                // showNotification sleeps for two seconds, which blocks only this worker thread,
                // not the event thread.
                showNotification("ElderRSPS Launcher", "✅ Game is ready!");
            } catch (Exception e) {
                // A failure in the runtime download, extraction or folder creation leaves the play
                // button disabled; this log line is the only visible sign.
                log("❌ Error: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Treats java on the PATH as usable when it starts and exits with 0; a missing command makes
     * start throw, which maps to false.
     */
    private boolean checkSystemJava() {
        try {
            Process proc = new ProcessBuilder("java", "-version").start();
            return proc.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any os.name containing win, such as Windows 10, gets java.exe; every other system gets java.
     */
    private String getJavaExecutable() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("win") ? "java.exe" : "java";
    }

    /**
     * On Windows nothing runs; elsewhere any failure, including chmod not being found, is ignored.
     */
    private void makeExecutable(String path) {
        try {
            if (!System.getProperty("os.name").toLowerCase().contains("win")) {
                new ProcessBuilder("chmod", "+x", path).start().waitFor();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes a script in the client folder that runs javaExec on the jar, both quoted so paths
     * with spaces work, overwriting any earlier script. A failure is only logged, so the play
     * button is still enabled afterwards.
     */
    private void generateLaunchScript(String jarPath) {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            Path scriptsDir = Paths.get(System.getProperty("user.home"), "ElderClient");
            Files.createDirectories(scriptsDir);

            if (os.contains("win")) {
                Path batFile = scriptsDir.resolve("launch.bat");
                String content = "\"" + javaExec + "\" -jar \"" + jarPath + "\"";
                Files.write(batFile, content.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                log("✅ launch.bat created for Windows.");
            } else if (os.contains("mac")) {
                Path commandFile = scriptsDir.resolve("launch.command");
                String content = "#!/bin/bash\n\"" + javaExec + "\" -jar \"" + jarPath + "\"";
                Files.write(commandFile, content.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                makeExecutable(commandFile.toString());
                log("✅ launch.command created for macOS.");
            } else {
                Path shFile = scriptsDir.resolve("launch.sh");
                String content = "#!/bin/bash\n\"" + javaExec + "\" -jar \"" + jarPath + "\"";
                Files.write(shFile, content.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                makeExecutable(shFile.toString());
                log("✅ launch.sh created for Linux.");
            }
        } catch (Exception e) {
            log("⚠️ Could not generate launch script: " + e.getMessage());
        }
    }

    /**
     * Runs the jar at the fixed home path with the javaExec chosen earlier. inheritIO sends the
     * child's output to the launcher's console, and dispose closes the window only after start
     * returns, so a failed start keeps it open with the error logged.
     */
    private void launchClient() {
        try {
            Path clientJar = Paths.get(System.getProperty("user.home"), "ElderClient", "client.jar");
            log("▶ Launching...");
            new ProcessBuilder(javaExec, "-jar", clientJar.toString()).inheritIO().start();
            dispose();
        } catch (IOException e) {
            log("❌ Failed to launch client: " + e.getMessage());
        }
    }

    /**
     * A plain TCP connect with a 3000 ms timeout decides the status; no data is exchanged, and
     * try-with-resources closes the socket either way. Label changes go through invokeLater
     * because this runs off the event thread.
     */
    private void checkServerStatus() {
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(SERVER_PING_IP, SERVER_PORT), 3000);
                SwingUtilities.invokeLater(() -> {
                    serverStatusLabel.setText("🟢 Server Online");
                    serverStatusLabel.setForeground(Color.GREEN);
                });
            } catch (IOException e) {
                SwingUtilities.invokeLater(() -> {
                    serverStatusLabel.setText("🔴 Server Offline");
                    serverStatusLabel.setForeground(Color.RED);
                });
            }
        }).start();
    }

    /**
     * Callable from any thread: each append is queued on the event thread, so messages appear in
     * the order they were logged.
     */
    private void log(String msg) {
        SwingUtilities.invokeLater(() -> logArea.append(msg + "\n"));
    }

    /**
     * val is expected in 0 to 100, the bar's range set in the constructor.
     */
    private void updateProgress(int val) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(val));
    }

    /**
     * Copies the stream in 4096-byte chunks into targetPath, creating or overwriting it; a read
     * returning -1 marks the end of the stream.
     */
    private void downloadFile(String url, String targetPath) throws IOException {
        try (BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
             FileOutputStream out = new FileOutputStream(targetPath)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
    }

    /**
     * Extracts every entry under outDir, creating parent folders as needed and overwriting
     * existing files; directory entries only create folders.
     */
    private void unzip(String zipPath, String outDir) throws IOException {
        Path dest = Paths.get(outDir);
        Files.createDirectories(dest);
        byte[] buf = new byte[8192];
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path filePath = dest.resolve(entry.getName()).normalize();
                // Reject entries that would land outside the target directory
                if (!filePath.startsWith(dest.normalize())) {
                    // For example, with outDir jdk11 an entry named ../x.txt normalizes to a
                    // sibling of jdk11, fails startsWith, and stops extraction, leaving any files
                    // already written in place.
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(filePath);
                } else {
                    Files.createDirectories(filePath.getParent());
                    // zis.read returns data only for the current entry and signals its end, so
                    // this loop copies exactly one file before getNextEntry moves on.
                    try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(filePath))) {
                        int len;
                        while ((len = zis.read(buf)) > 0) bos.write(buf, 0, len);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Shows a tray balloon, waits about two seconds, then removes the icon. The sleep blocks the
     * calling thread, and on a platform without tray support, or on any failure, the notification
     * is skipped.
     */
    private void showNotification(String title, String message) {
        if (SystemTray.isSupported()) {
            try {
                SystemTray tray = SystemTray.getSystemTray();
                Image image = Toolkit.getDefaultToolkit().createImage(getClass().getResource("/elder_logo.png"));
                TrayIcon trayIcon = new TrayIcon(image, title);
                trayIcon.setImageAutoSize(true);
                trayIcon.setToolTip("ElderRSPS Launcher");
                tray.add(trayIcon);
                trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
                Thread.sleep(2000);
                tray.remove(trayIcon);
            } catch (Exception ignored) {}
        }
    }

    /**
     * The window is created and shown on the event thread, as Swing requires.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            LauncherUI launcher = new LauncherUI();
            launcher.setVisible(true);
        });
    }
}
