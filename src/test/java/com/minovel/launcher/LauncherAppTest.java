/*
 * End-to-end tests that start the real launcher against a local PatchServer and operate its Swing
 * window as a player would. prepare points user.dir at a launcher folder and user.home at a
 * temporary home, so settings and the default game folder land in the test's temp directory; close
 * disposes every window and restores both properties. Helpers find buttons, labels and text fields
 * by their text, run every Swing call through onEdt, and poll with waitFor for the status label
 * that a job ends on. The server can hold one file mid-download and counts requests, which lets
 * tests act during a download and prove that finished files are not fetched again.
 */
package com.minovel.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real launcher window, one test a job. Needs a display (xvfb-run on a server).
 */
class LauncherAppTest {
    /**
     * The status label shown once the common client is installed and a language is still to be
     * chosen.
     */
    private static final String CHOOSE_LANGUAGE = "Step 2 of 3: Choose your language.";
    /**
     * Manifest paths with backslashes, as the server lists them; assertInstalled turns them into
     * folder paths.
     */
    private static final List<String> COMMON = List.of("Animations\\data.bin", "Maps\\data.bin", "Sounds\\data.bin",
        "StaticMeshes\\data.bin", "SysTextures\\data.bin", "Textures\\data.bin", "system\\l2.ini", "system\\option.ini");

    @TempDir
    Path temp;
    private PatchServer server;
    private Path home;
    private Path launcherDir;
    private Path install;
    private String projectDir;
    private String userHome;
    private JFrame frame;

    @BeforeEach
    void prepare() throws Exception {
        // A fresh server for each test, so request counts and held downloads never carry over.
        server = new PatchServer();
        home = temp.resolve("home");
        launcherDir = temp.resolve("launcher");
        install = home.resolve("Games").resolve("L2Minovel");
        server.config(launcherDir);
        // The originals are kept so close() can put them back; other test classes in the same JVM
        // read these properties too.
        projectDir = System.getProperty("user.dir");
        userHome = System.getProperty("user.home");
        System.setProperty("user.dir", launcherDir.toString());
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void close() throws Exception {
        // Disposes every window, dialogs included, on the event dispatch thread, so nothing from
        // this test stays on screen.
        onEdt(() -> {
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
            return null;
        });
        System.setProperty("user.dir", projectDir);
        System.setProperty("user.home", userHome);
        server.close();
    }

    @Test
    void downloadGameInstallsTheCommonClientOnly() throws Exception {
        launch();
        JDialog dialog = openDialog("DOWNLOAD GAME");
        // With no saved folder, the dialog suggests Desktop/L2Minovel under user.home.
        assertEquals(home.resolve("Desktop").resolve("L2Minovel").toString(),
            onEdt(() -> find(dialog, JTextField.class, field -> true).getText()));
        choose(dialog, install, "INSTALL HERE");
        waitForText(CHOOSE_LANGUAGE);
        assertInstalled(COMMON);
        // The marker for an installed common client is kept in the state folder inside the install
        // folder.
        assertTrue(Files.isRegularFile(install.resolve(".l2einhovant-launcher/client-installed.properties")));
        // No language folder is fetched before a language is picked.
        assertFalse(Files.exists(install.resolve("system-en")));
    }

    @Test
    void choosingALanguageInstallsItAndSurvivesARestart() throws Exception {
        launch();
        install(install);
        // Clicks the EN language button and waits until that job ends.
        run("EN");
        waitForText("Ready to play.");
        assertInstalled(List.of("system-en\\l2.exe", "system-en\\text.dat"));
        assertFalse(Files.exists(install.resolve("system-pl")));
        assertEquals("EN", settings().getProperty("language"));

        // Only the frame is closed; the settings on disk remain for the second launch.
        onEdt(() -> {
            frame.dispose();
            return null;
        });
        launch();
        // After the restart, the saved folder and language bring the launcher to Ready without any
        // click.
        waitForText("Ready to play.");
        assertTrue(onEdt(() -> button(frame, "START GAME").isEnabled()));
        assertEquals(install.toString(), settings().getProperty("installDir"));
    }

    @Test
    void checkRepairRestoresDamagedFilesAndKeepsProtectedOnes() throws Exception {
        launch();
        install(install);
        run("EN");
        // Breaks one common file, removes one language file and edits the protected option.ini,
        // which must survive the repair because it still exists.
        Files.writeString(install.resolve("Maps/data.bin"), "damaged");
        Files.delete(install.resolve("system-en/text.dat"));
        Files.writeString(install.resolve("system/option.ini"), "player's settings");
        run("CHECK / REPAIR");
        waitForText("Ready to play.");
        assertInstalled(List.of("Maps\\data.bin", "system-en\\text.dat"));
        assertEquals("player's settings", Files.readString(install.resolve("system/option.ini")));
    }

    @Test
    void startGameRunsTheClientFromItsFolderUntilItExits() throws Exception {
        launch();
        install(install);
        run("EN");
        Path executable = install.resolve("system-en/l2.exe");
        // The downloaded client file carries no execute permission, so it is granted before START
        // GAME.
        assertTrue(executable.toFile().setExecutable(true));
        run("START GAME");
        // While the game process runs, the start button reads GAME RUNNING.
        assertTrue(onEdt(() -> find(frame, AbstractButton.class, b -> "GAME RUNNING".equals(b.getText())) != null));
        Path started = executable.resolveSibling("started.txt");
        waitFor(() -> Files.exists(started) && Files.size(started) > 0);
        // started.txt is read next to the executable and must name that file's folder by its real
        // path, the working directory that startGame sets.
        assertEquals(executable.getParent().toRealPath().toString(), Files.readString(started).trim());
        // Once the process exits, the START GAME button comes back enabled.
        waitFor(() -> find(frame, AbstractButton.class, b -> "START GAME".equals(b.getText()) && b.isEnabled()) != null);
    }

    @Test
    void cancelPausesTheDownloadAndTheNextDownloadFinishesIt() throws Exception {
        startHeldDownload();
        // The .part file shows that the worker is inside the held Maps download.
        waitFor(() -> Files.exists(install.resolve("Maps/data.bin.part")));
        click(frame, "CANCEL");
        // The worker sees the cancel at its next chunk, so until the server goes on sending, no
        // new job may start beside it.
        assertFalse(onEdt(() -> button(frame, "DOWNLOAD GAME").isEnabled()));
        // Lets the server send more data so the worker reaches its next chunk and sees the cancel.
        server.release.countDown();
        waitForText("Download paused. Click the action button to continue.");
        // The cancelled file's .part is deleted and its target is never created.
        waitFor(() -> {
            try (Stream<Path> files = Files.walk(install)) {
                return files.noneMatch(path -> path.toString().endsWith(".part"));
            }
        });
        assertFalse(Files.exists(install.resolve("Maps/data.bin")));

        JDialog dialog = openDialog("DOWNLOAD GAME");
        // The folder now holds the files finished before the cancel, so INSTALL ANYWAY must
        // confirm it.
        choose(dialog, install, "INSTALL HERE");
        choose(dialog, install, "INSTALL ANYWAY");
        waitForText(CHOOSE_LANGUAGE);
        assertInstalled(COMMON);
        // A file finished before the cancel is not requested a second time.
        assertEquals(1, server.requests.get("Animations/data.bin.bz2"));
    }

    @Test
    void changeFolderToAnEmptyFolderStartsOverAndTheOldFolderIsRecognised() throws Exception {
        launch();
        install(install);
        run("EN");
        // Choosing an empty folder resets the launcher to step 1 and clears the saved language.
        choose(openDialog("CHANGE FOLDER"), home.resolve("Empty"), "INSTALL HERE");
        waitForText("Step 1 of 3: Click DOWNLOAD GAME.");
        assertNull(settings().getProperty("language"));

        // An installed folder is taken without the INSTALL ANYWAY step, and nothing is fetched again.
        choose(openDialog("DOWNLOAD GAME"), install, "INSTALL HERE");
        waitForText(CHOOSE_LANGUAGE);
        assertTrue(onEdt(() -> button(frame, "CHECK / REPAIR").isEnabled()));
        // One request in total shows that the old folder's files were kept, not fetched again.
        assertEquals(1, server.requests.get("Maps/data.bin.bz2"));
    }

    @Test
    void installDialogRefusesUnsafeFoldersAndConfirmsANonEmptyOne() throws Exception {
        launch();
        // A folder holding a user's file, to reach the not-empty confirmation.
        Path other = Files.createDirectories(home.resolve("Other"));
        Files.writeString(other.resolve("notes.txt"), "mine");
        JDialog dialog = openDialog("DOWNLOAD GAME");
        // Files.writeString returns the path it wrote, so a plain file is offered as the folder.
        choose(dialog, Files.writeString(home.resolve("file.txt"), "x"), "INSTALL HERE");
        assertHint(dialog, "The selected path is a file, not a folder.");
        // The root of the file system counts as a whole drive.
        choose(dialog, Path.of("/"), "INSTALL HERE");
        assertHint(dialog, "Choose a game folder inside the drive, not the entire drive.");
        // A folder inside the launcher's own folder is refused.
        choose(dialog, launcherDir.resolve("game"), "INSTALL HERE");
        assertHint(dialog, "Choose another folder. This location is reserved for the launcher runtime.");
        choose(dialog, other, "INSTALL HERE");
        assertHint(dialog, "This folder is not empty. Click INSTALL ANYWAY to confirm.");
        choose(dialog, other, "INSTALL ANYWAY");
        waitForText(CHOOSE_LANGUAGE);
        // Installing into a non-empty folder leaves the files already in it untouched.
        assertEquals("mine", Files.readString(other.resolve("notes.txt")));
    }

    @Test
    void eachInfoTabShowsOnlyItsOwnPage() throws Exception {
        launch();
        // Each tab with a text that only its page holds; Info is shown first.
        String[][] tabs = {{"Info", "Spoil Chance"}, {"News", "DDoS"}, {"Rules", "2) No Bots"},
            {"Useful Commands", ".wiki"}, {"Info", "Spoil Chance"}};
        assertTrue(onEdt(() -> showing(tabs[0][1])));
        for (int i = 1; i < tabs.length; i++) {
            String[] tab = tabs[i];
            String previous = tabs[i - 1][1];
            click(frame, tab[0]);
            assertTrue(onEdt(() -> showing(tab[1])), tab[0]);
            // The page shown before must now be hidden, so pages do not stack.
            assertFalse(onEdt(() -> showing(previous)), tab[0]);
        }
    }

    @Test
    void topBarAsksBeforeClosingADownloadAndMovesAndMinimizesTheWindow() throws Exception {
        startHeldDownload();
        // The window's X button opens a confirm dialog while the download is held.
        JDialog confirm = openDialog("X");
        assertHint(confirm, "A download is in progress. Exit now?");
        // Answering No keeps the launcher open and lets the download run to its end.
        click(confirm, "No");
        server.release.countDown();
        waitForText(CHOOSE_LANGUAGE);
        assertTrue(onEdt(frame::isShowing));

        Point start = onEdt(frame::getLocation);
        onEdt(() -> {
            // The top bar is the component in the NORTH slot of the content pane.
            Component bar = ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH);
            // Press at (40, 10) and drag to (65, 25) in bar coordinates, a move of 25 across and
            // 15 down, so the window must shift by the same amount.
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                40, 10, start.x + 40, start.y + 10, 1, false, MouseEvent.BUTTON1));
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                65, 25, start.x + 65, start.y + 25, 0, false, MouseEvent.NOBUTTON));
            return null;
        });
        assertEquals(new Point(start.x + 25, start.y + 15), onEdt(frame::getLocation));
        // The - button minimizes the window.
        click(frame, "-");
        assertEquals(Frame.ICONIFIED, onEdt(frame::getState));
    }

    @Test
    void packagedSelfTestPassesOnlyWhereTheAssetsAre() throws Exception {
        // Exit code 0 from the project folder, where the assets are, and 2 from an empty temporary
        // folder.
        assertEquals(0, selfTest(Path.of(projectDir)));
        assertEquals(2, selfTest(temp));
    }

    private int selfTest(Path workingDir) throws Exception {
        // A separate JVM with the test classpath, so the self-test's exit does not end this test
        // run.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), LauncherApp.class.getName())
            .directory(workingDir.toFile())
            .inheritIO();
        // This variable makes LauncherApp.main run its self-test.
        builder.environment().put("L2E_LAUNCHER_SELF_TEST", "1");
        return builder.start().waitFor();
    }

    private void launch() throws Exception {
        // Frames that already exist are excluded, so the frame found is the one this launch
        // opened.
        List<Frame> before = List.of(Frame.getFrames());
        LauncherApp.main(new String[0]);
        // The frame is polled for, since it may appear after main returns.
        frame = (JFrame) waitFor(() -> Arrays.stream(Frame.getFrames())
            .filter(window -> window.isShowing() && !before.contains(window)).findFirst().orElse(null));
    }

    /**
     * Starts the game download and returns once the test server holds the Maps file.
     */
    private void startHeldDownload() throws Exception {
        launch();
        // Set before the download starts, so the server holds this file when the worker requests
        // it.
        server.stallPath = "Maps/data.bin.bz2";
        choose(openDialog("DOWNLOAD GAME"), install, "INSTALL HERE");
        // Waits at most 20 seconds for the server to report that it is holding the file.
        assertTrue(server.stalled.await(20, TimeUnit.SECONDS));
    }

    private void install(Path folder) throws Exception {
        choose(openDialog("DOWNLOAD GAME"), folder, "INSTALL HERE");
        waitForText(CHOOSE_LANGUAGE);
    }

    /**
     * Clicks a main-window button that starts a job, and waits until the job has ended.
     */
    private void run(String text) throws Exception {
        click(frame, text);
        // CANCEL is enabled only while a job runs, so its turning disabled marks the end of the
        // job.
        waitFor(() -> !button(frame, "CANCEL").isEnabled());
    }

    /**
     * The install dialog is modal, so the click that opens it is queued rather than awaited.
     */
    private JDialog openDialog(String text) throws Exception {
        AbstractButton opener = onEdt(() -> button(frame, text));
        SwingUtilities.invokeLater(opener::doClick);
        // Returns the first showing JDialog, so only one dialog should be open at a time.
        return (JDialog) waitFor(() -> Arrays.stream(Window.getWindows())
            .filter(window -> window instanceof JDialog && window.isShowing()).findFirst().orElse(null));
    }

    private static void click(Container root, String text) throws Exception {
        onEdt(() -> {
            // doClick runs on the event dispatch thread and returns once the listeners have run.
            button(root, text).doClick();
            return null;
        });
    }

    private void choose(JDialog dialog, Path folder, String buttonText) throws Exception {
        onEdt(() -> {
            // The first text field in the dialog is taken as the folder field; the text and the
            // click go in one task, so nothing runs between them.
            find(dialog, JTextField.class, field -> true).setText(folder.toString());
            button(dialog, buttonText).doClick();
            return null;
        });
    }

    private void waitForText(String text) throws Exception {
        // The text must match the label exactly, not as a substring.
        waitFor(() -> find(frame, JLabel.class, label -> text.equals(label.getText())) != null);
    }

    private void assertHint(JDialog dialog, String hint) throws Exception {
        assertTrue(onEdt(() -> find(dialog, JLabel.class, label -> hint.equals(label.getText())) != null), hint);
    }

    private void assertInstalled(List<String> paths) throws Exception {
        for (String path : paths) {
            // Each installed file must equal the server's content for that manifest path.
            assertEquals(server.content(path), Files.readString(install.resolve(path.replace('\\', '/'))), path);
        }
    }

    private Properties settings() throws Exception {
        Properties props = new Properties();
        // Settings are stored under the test's user.home; a missing file fails the test here.
        try (InputStream in = Files.newInputStream(home.resolve(".l2einhovant-launcher/settings.properties"))) {
            props.load(in);
        }
        return props;
    }

    /**
     * Whether a label with this text, or a page holding it, is on screen.
     */
    private boolean showing(String text) {
        // Labels match by exact text and editor pages by containing it. The first match in the
        // component tree decides, and isShowing is false for a hidden page.
        return find(frame, JComponent.class, c -> c instanceof JLabel label ? text.equals(label.getText())
            : c instanceof JEditorPane page && page.getText().contains(text)).isShowing();
    }

    private static AbstractButton button(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class, candidate -> text.equals(candidate.getText()));
        if (button == null) {
            throw new AssertionError("No button " + text);
        }
        return button;
    }

    /**
     * Depth-first search in child order. The first match wins, and null means no match anywhere
     * below root.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            T found = child instanceof Container container ? find(container, type, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Polls on the event dispatch thread until the probe gives something other than null or false.
     */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        // Gives up after 20 seconds, probing every 50 ms; an exception thrown by the probe ends
        // the wait at once.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < end) {
            T value = onEdt(probe);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        // On timeout, the message lists the label texts of each showing window, to show where the
        // launcher stopped.
        throw new AssertionError("Timed out. Showing: " + onEdt(() -> Arrays.stream(Window.getWindows())
            .filter(Window::isShowing).map(window -> labels(window, new StringBuilder())).toList()));
    }

    private static StringBuilder labels(Container root, StringBuilder texts) {
        for (Component child : root.getComponents()) {
            if (child instanceof JLabel label) {
                texts.append('[').append(label.getText()).append(']');
            }
            if (child instanceof Container container) {
                labels(container, texts);
            }
        }
        return texts;
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        // A FutureTask carries the task's result or exception back to the calling thread.
        // invokeAndWait cannot be called on the event dispatch thread itself, so these helpers run
        // only from the test thread.
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(future);
        return future.get();
    }
}
