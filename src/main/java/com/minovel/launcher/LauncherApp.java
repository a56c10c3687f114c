/*
 * Runs a game launcher as one undecorated Swing window that downloads a client, installs
 * per-language files, checks for a newer launcher and starts the game. main hands off to start on
 * the event thread, which loads config and settings, settles the install folder and builds the top
 * bar, the tabbed info pages and the bottom controls. Each long job (download, repair, language
 * install, launch, launcher self-update) goes through beginPatchWork, which runs a PatchWork on a
 * SwingWorker and reports status and progress back through UiPatchListener. The flags
 * commonInstalled, languageReady, working and gameLaunched are shared by every handler, and
 * setWorking rebuilds each control's enabled state from them.
 */
package com.minovel.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Fields are read and written on the Swing event thread. The exceptions are each PatchWork body
 * and the launcher-update lookup, which run on SwingWorker threads, read config, patchService and
 * selectedLanguage from there, and send UI changes back through SwingUtilities.invokeLater.
 */
public final class LauncherApp {
    private static final Color GOLD = new Color(255, 184, 28);
    private static final Color GOLD_HOVER = new Color(255, 213, 92);
    private static final Color ACCENT_GOLD = new Color(255, 204, 49);
    private static final Color DARK = new Color(3, 4, 5);
    private static final Color PANEL = new Color(8, 9, 12);
    /**
     * Every font size passes through scaledSize with this factor and is rounded, so a requested 11
     * becomes 13, 9 becomes 11 and 14 becomes 17.
     */
    private static final double FONT_SCALE = 1.20;
    /**
     * Name of the folder created inside the chosen install folder to hold INSTALL_MARKER;
     * installMarker joins the two names onto the install path.
     */
    static final String INSTALL_STATE_DIR = ".l2einhovant-launcher";
    private static final String INSTALL_MARKER = "client-installed.properties";

    private LauncherConfig config;
    private LauncherSettings settings;
    private PatchService patchService;

    private JFrame frame;
    private JLabel statusLabel;
    private JLabel fileLabel;
    private JProgressBar progressBar;
    private JButton folderButton;
    private JButton checkButton;
    private JButton cancelButton;
    private JButton startButton;
    private JButton updaterUpdateButton;
    private JPanel languagePanel;
    private String selectedLanguage;
    /**
     * Filled by languageSelector in the key order of config.languageExecutables, so the flag
     * buttons appear in that order. refreshLanguageSelection walks this map to restyle every
     * button, and an empty map makes that a no-op.
     */
    private final Map<String, JButton> languageButtons = new LinkedHashMap<>();

    /**
     * The job started by the latest beginPatchWork call. cancelWork and requestClose cancel it,
     * and done() clears it only once the job's thread has really stopped.
     */
    private SwingWorker<?, ?> worker;
    /**
     * Held so the exit callback in markGameStarted can tell whether the process that ended is
     * still the current one.
     */
    private Process launchedGameProcess;
    /**
     * Stays null until findLauncherUpdateInBackground finds a release; setWorking shows the UPDATE
     * button only while it is non-null.
     */
    private LauncherUpdateService.Release availableLauncherUpdate;
    /**
     * commonInstalled is true once the install folder has the marker file or any game executable;
     * languageReady is true once the selected language's executable was found on disk. Both are
     * recomputed after each job and after a folder change.
     */
    private boolean commonInstalled;
    private boolean languageReady;
    /**
     * True from beginPatchWork until its job ends; while true the language, folder, check and
     * start controls are disabled and only CANCEL is enabled.
     */
    private boolean working;
    /**
     * Set while a launched game process is alive; it blocks a second launch and the launcher
     * self-update.
     */
    private boolean gameLaunched;

    public static void main(String[] args) {
        // Setting the environment variable to exactly "1" skips the window entirely and runs only
        // the checks below, then ends the JVM with an exit status.
        if ("1".equals(System.getenv("L2E_LAUNCHER_SELF_TEST"))) {
            runPackagedSelfTest();
            return;
        }
        SwingUtilities.invokeLater(() -> new LauncherApp().start());
    }

    private static void runPackagedSelfTest() {
        try {
            LauncherConfig testConfig = LauncherConfig.load();
            LauncherSettings.load();
            // Exit status 2 when the config has no patch base URL or no languages, the background
            // image is missing under the working directory, or the bundled fonts did not load. Any
            // exception while loading goes to status 1, and success to 0.
            if (testConfig.patchBaseUrl.isBlank()
                    || testConfig.languageExecutables.isEmpty()
                    || !Files.isRegularFile(Path.of("assets", "bg_home.png"))
                    || !LauncherFonts.bundledFontsLoaded()) {
                System.exit(2);
            }
            // Building a PatchService is part of the check: if its constructor throws, the catch
            // below exits with 1.
            new PatchService(testConfig);
            System.exit(0);
        } catch (Exception e) {
            System.exit(1);
        }
    }

    /**
     * Install folder priority: a saved folder always wins. Otherwise the configured folder is kept
     * only if it already holds a game executable or the install marker. Failing both,
     * Desktop/L2Minovel under the user's home is used.
     */
    private void start() {
        try {
            config = LauncherConfig.load();
            settings = LauncherSettings.load();
            if (settings.installDir() != null) {
                config.setInstallDir(settings.installDir());
            } else if (!hasAnyGameExecutable(config.installDir)
                    && !hasInstallMarker(config.installDir)) {
                config.setInstallDir(Path.of(System.getProperty("user.home"), "Desktop", "L2Minovel"));
            }
            // A saved language is kept only if it is still a configured key. Otherwise the
            // selection starts empty and the user is sent to the language step.
            selectedLanguage = config.languageExecutables.containsKey(settings.language()) ? settings.language() : null;
            patchService = new PatchService(config);
            // Both flags are computed before buildUi, because bottomBar picks the main button's
            // label and the enabled states from them.
            commonInstalled = isClientInstalled();
            languageReady = selectedGameExecutableExists();
            buildUi();
            // Started after buildUi so that done() finds updaterUpdateButton already created;
            // done() still returns early if the button is null.
            findLauncherUpdateInBackground();
        } catch (Exception e) {
            // The frame may not exist yet when loading fails, so the message uses a null parent
            // and the launcher window never opens.
            JOptionPane.showMessageDialog(null, e.getMessage(), "Launcher error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void buildUi() {
        frame = new JFrame(config.windowTitle);
        try {
            // A missing or unreadable icon file only leaves the default window icon, since the
            // exception is ignored.
            Image icon = ImageIO.read(Path.of("assets", "launcher_icon_source.png").toFile());
            frame.setIconImage(icon);
        } catch (Exception ignored) {
        }
        // Closing is routed through requestClose, which asks for confirmation while a job is
        // running and otherwise exits the JVM.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                requestClose();
            }
        });
        // With no native title bar, the top bar supplies dragging and the minimize and close
        // buttons.
        frame.setUndecorated(true);
        frame.setResizable(false);

        BackgroundPanel content = new BackgroundPanel();
        content.setLayout(new BorderLayout());
        // pack sizes the frame to this preferred size, and the frame cannot be resized afterwards.
        content.setPreferredSize(new Dimension(1120, 650));
        content.add(topBar(), BorderLayout.NORTH);
        content.add(centerPanel(), BorderLayout.CENTER);
        content.add(bottomBar(), BorderLayout.SOUTH);

        frame.setContentPane(content);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private JPanel topBar() {
        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setOpaque(true);
        topBar.setBackground(new Color(17, 14, 22));
        topBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 3, 0, GOLD),
                BorderFactory.createEmptyBorder(14, 18, 8, 18)));

        // Holds the press point inside the top bar. The bar sits at the frame's top-left corner,
        // so this is also the offset inside the frame.
        int[] drag = new int[2];
        topBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                drag[0] = e.getX();
                drag[1] = e.getY();
            }
        });
        topBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // For example, a press at (40, 10) followed by a drag to screen point (500, 300)
                // puts the frame's corner at (460, 290), so the grabbed point stays under the
                // cursor.
                frame.setLocation(e.getXOnScreen() - drag[0], e.getYOnScreen() - drag[1]);
            }
        });

        JButton logo = new JButton();
        try {
            Image img = ImageIO.read(Path.of("assets", "logo_small.png").toFile());
            // Scaled to 270x60 inside a 285x70 button. If the image cannot be read, the catch
            // shows the text logo in the display font instead.
            Image scaled = img.getScaledInstance(270, 60, Image.SCALE_SMOOTH);
            logo.setIcon(new ImageIcon(scaled));
        } catch (Exception e) {
            logo.setText("PROJECT MINOVEL");
            logo.setFont(displayFont(Font.BOLD, 28));
            logo.setForeground(Color.WHITE);
        }
        logo.setFocusPainted(false);
        logo.setContentAreaFilled(false);
        logo.setBorderPainted(false);
        logo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        logo.setPreferredSize(new Dimension(285, 70));
        logo.addActionListener(e -> openUrl(config.websiteUrl));
        topBar.add(logo, BorderLayout.WEST);

        JPanel socialBar = new JPanel();
        socialBar.setOpaque(false);
        socialBar.add(socialButton("web", "WEBSITE", config.websiteUrl));
        socialBar.add(socialButton("discord", "DISCORD", config.discordUrl));
        socialBar.add(socialButton("tiktok", "TIKTOK", config.tiktokUrl));
        socialBar.add(socialButton("youtube", "YOUTUBE", config.youtubeUrl));

        // The social links and the window controls share one group on the right, 12 px apart.
        JPanel right = new JPanel(new BorderLayout(12, 0));
        right.setOpaque(false);
        right.add(socialBar, BorderLayout.CENTER);
        right.add(windowControls(), BorderLayout.EAST);
        topBar.add(right, BorderLayout.EAST);

        return topBar;
    }

    private JPanel windowControls() {
        JPanel controls = new JPanel();
        controls.setOpaque(false);
        // A one-column grid stacks the version label over the UPDATE button, both centred.
        JPanel controlsContent = new JPanel(new GridBagLayout());
        controlsContent.setOpaque(false);
        GridBagConstraints versionConstraints = new GridBagConstraints();
        versionConstraints.gridx = 0;
        versionConstraints.anchor = GridBagConstraints.CENTER;

        JLabel versionLabel = new JLabel("v" + config.launcherVersion);
        versionLabel.setFont(uiFont(Font.BOLD, 10));
        versionLabel.setForeground(new Color(190, 181, 160));
        versionLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
        versionConstraints.gridy = 0;
        controlsContent.add(versionLabel, versionConstraints);

        updaterUpdateButton = updaterUpdateButton();
        // Hidden until the background lookup finds a release; until then only the version text
        // shows.
        updaterUpdateButton.setVisible(false);
        versionConstraints.gridy = 1;
        controlsContent.add(updaterUpdateButton, versionConstraints);

        JButton minimize = windowButton("-");
        minimize.addActionListener(e -> frame.setState(Frame.ICONIFIED));
        JButton close = windowButton("X");
        close.addActionListener(e -> requestClose());
        controls.add(controlsContent);
        controls.add(minimize);
        controls.add(close);
        return controls;
    }

    private JButton updaterUpdateButton() {
        JButton button = new JButton("UPDATE");
        button.setUI(new BasicButtonUI());
        button.setFocusable(false);
        button.setFocusPainted(false);
        button.setForeground(GOLD);
        button.setBackground(new Color(24, 21, 31));
        button.setFont(uiFont(Font.BOLD, 9));
        button.setBorder(new RoundedButtonBorder(GOLD, 1, 8, new Insets(1, 5, 1, 5)));
        button.setPreferredSize(new Dimension(58, 18));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setToolTipText("A newer updater will appear here.");
        button.addActionListener(e -> installAvailableLauncherUpdate());
        // Hover brightens the button only when it is enabled. On exit the state is worked out
        // again from the flags rather than simply restored, because the hover replaced the border.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (button.isEnabled()) {
                    button.setForeground(GOLD_HOVER);
                    button.setBorder(new RoundedButtonBorder(GOLD_HOVER, 1, 8, new Insets(1, 5, 1, 5)));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                applyUpdaterUpdateButtonState(!working && !gameLaunched && availableLauncherUpdate != null);
            }
        });
        return button;
    }

    /**
     * Styles the UPDATE button as enabled or disabled in one place. It returns quietly if the
     * button has not been built yet.
     */
    private void applyUpdaterUpdateButtonState(boolean enabled) {
        if (updaterUpdateButton == null) {
            return;
        }
        updaterUpdateButton.setEnabled(enabled);
        updaterUpdateButton.setForeground(enabled ? GOLD : new Color(128, 123, 112));
        updaterUpdateButton.setBackground(enabled ? new Color(24, 21, 31) : new Color(32, 29, 24));
        updaterUpdateButton.setBorder(new RoundedButtonBorder(enabled ? GOLD : new Color(76, 64, 42), 1, 8, new Insets(1, 5, 1, 5)));
        updaterUpdateButton.setCursor(enabled ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
    }

    private JButton windowButton(String text) {
        JButton button = new JButton(text);
        button.setUI(new BasicButtonUI());
        button.setFocusable(false);
        button.setFocusPainted(false);
        button.setForeground(Color.WHITE);
        button.setBackground(new Color(24, 21, 31));
        button.setFont(uiFont(Font.BOLD, 12));
        button.setBorder(new RoundedButtonBorder(GOLD, 1, 18, new Insets(5, 9, 5, 9)));
        button.setPreferredSize(new Dimension(34, 34));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The plain BasicButtonUI lets these colours and the rounded border show; hover swaps in
        // the accent colours and mouse exit puts back the exact normal set.
        button.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                button.setForeground(ACCENT_GOLD);
                button.setBackground(new Color(36, 30, 44));
                button.setBorder(new RoundedButtonBorder(GOLD_HOVER, 1, 18, new Insets(5, 9, 5, 9)));
            }
            @Override public void mouseExited(MouseEvent e) {
                button.setForeground(Color.WHITE);
                button.setBackground(new Color(24, 21, 31));
                button.setBorder(new RoundedButtonBorder(GOLD, 1, 18, new Insets(5, 9, 5, 9)));
            }
        });
        return button;
    }

    /**
     * Builds the middle area: a badge row, a section header with four tab buttons, and a
     * CardLayout of pages inside a translucent ContentPanel. It is padded by 38 px top and bottom
     * and 70 px on each side.
     */
    private JPanel centerPanel() {
        JPanel center = new JPanel(new GridBagLayout());
        center.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(38, 70, 38, 70);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setOpaque(false);

        JPanel openingRow = new JPanel(new BorderLayout());
        openingRow.setOpaque(false);
        openingRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));

        // OpeningBadgePanel paints its own gradient frame and the panel is non-opaque, so the two
        // ShadowLabels sit on that painted background.
        JPanel openingBadge = new OpeningBadgePanel();
        openingBadge.setLayout(new BorderLayout());
        openingBadge.setOpaque(false);
        openingBadge.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        JLabel openingTitle = new ShadowLabel("OPENING JULY 10TH, 2026");
        openingTitle.setFont(uiFont(Font.BOLD, 11));
        openingTitle.setForeground(new Color(226, 218, 198));
        JLabel openingTime = new ShadowLabel("20:00 GMT +3 LIVE");
        openingTime.setFont(uiFont(Font.BOLD, 14));
        openingTime.setForeground(new Color(226, 218, 198));
        openingBadge.add(openingTitle, BorderLayout.NORTH);
        openingBadge.add(openingTime, BorderLayout.SOUTH);
        openingBadge.setPreferredSize(new Dimension(232, 54));
        openingRow.add(openingBadge, BorderLayout.EAST);

        JPanel headerGroup = new JPanel(new BorderLayout());
        headerGroup.setOpaque(false);
        headerGroup.add(openingRow, BorderLayout.NORTH);

        // The card names given here must match the tab labels in the loop below exactly, because
        // cards.show looks each card up by the button's own text.
        CardLayout cards = new CardLayout();
        JPanel pages = new JPanel(cards);
        pages.setOpaque(false);
        pages.add(infoPage(), "Info");
        pages.add(richPage("""
                <p>One year after the original launch and the forced shutdown caused by severe DDoS attacks, the project is being rebuilt from scratch with stronger infrastructure and better protection.</p>
                <p>All previous modifications are being reworked, bugs are being fixed along the way, and the goal is to bring the main project back online around October.</p>
                <p><span class='gold'>The BETA server is now online.</span> Use it to test, report issues, and help us polish the server before the main launch.</p>
                <p>For the latest updates and changelogs, follow the <a href='https://community.example/updates'>Discord updates channel</a>.</p>
                <p>Players who supported the first launch have not been forgotten; the old database is preserved and rewards are being discussed for the new launch.</p>
                """), "News");
        // The last two arguments are the key column width in pixels and the header text over that
        // column; commands get a narrower key column than rules.
        pages.add(rowsPage(new String[][]{
                {"1) No Dual Boxing", "Using multiple accounts at the same time is not allowed."},
                {"2) No Bots", "Automated programs are strictly forbidden and will be penalized."},
                {"3) Toxic Behavior", "Toxic conduct in-game or on Discord may lead to chat bans without warning."},
                {"4) Account Security", "Avoid sharing your account details; if you do, use .pin to lock your items."},
                {"5) Bug Reports", "Reporting bugs helps the project and may be rewarded with in-game Coins."},
                {"6) AFK Farming", "Toggle macros are allowed only when not abused; GMs may check suspicious activity."},
                {"7) RMT", "Black market trading is illegal and can result in severe penalties."}
        }, 215, "Rule"), "Rules");
        pages.add(rowsPage(new String[][]{
                {"Shift+Left Click", "Check a monster's drop and spoil."},
                {".wiki", "Opens the in-game wiki."},
                {".fix", "Fixes a stuck character position."},
                {".offline", "Opens your store and takes your character offline."},
                {".vitality", "Checks your Vitality points."},
                {".expbonus", "Shows your active EXP bonus and final EXP rate."},
                {".instancezone", "Shows your instance zone reuse times."},
                {".expoff", "Turns XP gain off."},
                {".expon", "Turns XP gain on."},
                {".menu", "Fast access to the rest of the commands."},
                {".time", "Check Server's Time and Game's Time."},
                {".pin", "Locks your character with a code and blocks trade, sell, buy, mail and warehouse actions."},
                {".sellbuffs", "Open a private buff shop and sell your buffs to other players."},
                {".crystallize", "Open a crystallization shop so other players can crystallize items through you."}
        }, 170, "Command"), "Useful Commands");

        JPanel tabHeaderGroup = new JPanel(new BorderLayout());
        tabHeaderGroup.setOpaque(false);
        tabHeaderGroup.add(new SectionHeaderPanel("SERVER INFO"), BorderLayout.NORTH);

        JPanel tabs = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        tabs.setOpaque(false);
        tabs.setBorder(BorderFactory.createEmptyBorder(6, 0, 10, 0));
        List<JButton> tabButtons = new ArrayList<>();
        // Each pass creates its own tab and tabButton variables, so every listener shows its own
        // card and highlights its own button.
        for (String tab : List.of("Info", "News", "Rules", "Useful Commands")) {
            JButton tabButton = tabButton(tab);
            tabButtons.add(tabButton);
            tabButton.addActionListener(e -> {
                cards.show(pages, tab);
                setActiveTab(tabButtons, tabButton);
            });
            tabs.add(tabButton);
        }
        // CardLayout shows the first card added ("Info") at first, so the first tab button is
        // marked active to match.
        setActiveTab(tabButtons, tabButtons.get(0));
        tabHeaderGroup.add(tabs, BorderLayout.SOUTH);
        headerGroup.add(tabHeaderGroup, BorderLayout.SOUTH);

        // ContentPanel paints a rounded translucent backdrop behind whichever page is showing.
        JPanel pageHolder = new ContentPanel();
        pageHolder.setLayout(new BorderLayout());
        pageHolder.setOpaque(false);
        pageHolder.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        pageHolder.add(pages, BorderLayout.CENTER);

        mainPanel.add(headerGroup, BorderLayout.NORTH);
        mainPanel.add(pageHolder, BorderLayout.CENTER);
        center.add(mainPanel, c);
        return center;
    }

    /**
     * Builds the status lines, the button row and the progress bar. The ending calls need every
     * button here and the UPDATE button from topBar, so buildUi must add the top bar before this
     * panel.
     */
    private JPanel bottomBar() {
        JPanel bottom = new BottomPanel();
        bottom.setLayout(new BorderLayout(0, 8));
        bottom.setBorder(BorderFactory.createEmptyBorder(10, 18, 12, 18));

        statusLabel = new ShadowLabel("Ready");
        statusLabel.setForeground(new Color(226, 218, 198));
        statusLabel.setFont(uiFont(Font.BOLD, 13));

        fileLabel = new ShadowLabel(" ");
        fileLabel.setForeground(new Color(188, 181, 164));
        fileLabel.setFont(uiFont(Font.PLAIN, 12));

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setFont(uiFont(Font.BOLD, 10));
        progressBar.setForeground(new Color(96, 126, 226));
        progressBar.setBackground(new Color(20, 22, 27));
        progressBar.setBorder(new LineageButtonBorder(new Color(135, 112, 67), new Color(10, 9, 7)));
        // The width of 1 is irrelevant because BorderLayout.SOUTH stretches the bar across the
        // panel; only the 14 px height matters.
        progressBar.setPreferredSize(new Dimension(1, 14));
        progressBar.setUI(new GoldProgressBarUI());

        folderButton = actionButton("CHANGE FOLDER");
        folderButton.addActionListener(e -> changeInstallDirectory());

        // The label is set again in setWorking, so it switches to CHECK / REPAIR once a download
        // succeeds.
        checkButton = actionButton(commonInstalled ? "CHECK / REPAIR" : "DOWNLOAD GAME");
        checkButton.addActionListener(e -> primaryAction());

        cancelButton = actionButton("CANCEL");
        // CANCEL starts disabled and is enabled only by setWorking while a job runs.
        cancelButton.setEnabled(false);
        applyActionButtonState(cancelButton, false);
        cancelButton.addActionListener(e -> cancelWork());

        startButton = actionButton("START GAME");
        startButton.addActionListener(e -> startGame());

        // Null when no languages are configured, in which case no flag row is added.
        languagePanel = languageSelector();

        JPanel info = new JPanel(new GridBagLayout());
        info.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 2, 0);
        info.add(statusLabel, c);
        c.gridy++;
        info.add(fileLabel, c);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttons.setOpaque(false);
        if (languagePanel != null) {
            buttons.add(languagePanel);
        }
        buttons.add(folderButton);
        buttons.add(checkButton);
        buttons.add(cancelButton);
        buttons.add(startButton);

        bottom.add(info, BorderLayout.NORTH);
        bottom.add(buttons, BorderLayout.CENTER);
        bottom.add(progressBar, BorderLayout.SOUTH);
        // These three calls run after all controls exist: they set the flag styles, every button's
        // enabled state, and the first status text.
        refreshLanguageSelection();
        setWorking(false);
        updateIdleStatus();
        return bottom;
    }

    private JPanel languageSelector() {
        // With no configured languages there is nothing to choose, and callers treat the null as
        // "no selector".
        if (config.languageExecutables.isEmpty()) {
            return null;
        }
        JPanel selector = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        selector.setOpaque(false);
        // Cleared first so that building the selector again would not leave stale entries in the
        // map.
        languageButtons.clear();
        for (String code : config.languageExecutables.keySet()) {
            JButton button = languageButton(code);
            languageButtons.put(code, button);
            selector.add(button);
        }
        return selector;
    }

    private JButton languageButton(String code) {
        // When loadLanguageIcon returns null the button shows only its code text.
        JButton button = new JButton(code, loadLanguageIcon(code));
        button.setUI(new BasicButtonUI());
        button.setFocusable(false);
        button.setFocusPainted(false);
        // The code text is drawn centred below the flag image, 1 px away.
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setIconTextGap(1);
        button.setForeground(Color.WHITE);
        button.setBackground(new Color(10, 12, 16));
        button.setFont(uiFont(Font.BOLD, 9));
        button.setBorder(actionBorder(new Color(122, 94, 36)));
        button.setPreferredSize(new Dimension(58, 52));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setToolTipText("Language: " + code);
        button.addActionListener(e -> selectLanguage(code));
        installLanguageHover(button, code);
        return button;
    }

    private Icon loadLanguageIcon(String code) {
        // Both "EN" and "ENG" map to the same asset; any other code is just lowercased, so a code
        // "DE" would look for lang_de.png in the assets folder.
        String fileCode = switch (code.toUpperCase(Locale.ROOT)) {
            case "EN" -> "eng";
            case "ENG" -> "eng";
            case "PL" -> "pl";
            case "PT" -> "pt";
            case "RU" -> "ru";
            default -> code.toLowerCase(Locale.ROOT);
        };
        Path path = Path.of("assets", "lang_" + fileCode + ".png");
        if (!Files.exists(path)) {
            return null;
        }
        try {
            // ImageIO.read returns null for a format it cannot decode, and the resulting exception
            // is caught here, so the button falls back to text.
            Image image = ImageIO.read(path.toFile()).getScaledInstance(42, 26, Image.SCALE_SMOOTH);
            return new ImageIcon(image);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Language buttons are opaque so their background colour shows. The hover only restyles a flag
     * that is not the selected one.
     */
    private void installLanguageHover(JButton button, String code) {
        button.setOpaque(true);
        button.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                if (!code.equals(selectedLanguage)) {
                    button.setBackground(new Color(36, 30, 44));
                    button.setBorder(actionBorder(GOLD_HOVER));
                }
            }

            @Override public void mouseExited(MouseEvent e) {
                // Instead of restoring one button, the whole selection is restyled, which also
                // reapplies the enabled state.
                refreshLanguageSelection();
            }
        });
    }

    /**
     * Language choice only works after the common files exist and while no job runs. The new
     * selection is saved and the controls are refreshed before prepareSelectedLanguage starts its
     * job.
     */
    private void selectLanguage(String code) {
        if (!commonInstalled || working) {
            return;
        }
        selectedLanguage = code;
        languageReady = selectedGameExecutableExists();
        saveSelectedLanguage(code);
        refreshLanguageSelection();
        // Recomputes every control's state for the new selection before the language job disables
        // them again.
        setWorking(false);
        updateIdleStatus();
        // Runs even if the executable already exists: prepareSelectedLanguage always checks that
        // language's files in full.
        prepareSelectedLanguage();
    }

    /**
     * Marks the selected code in gold and every other flag in the normal colours; selectedLanguage
     * null leaves all of them unmarked.
     */
    private void refreshLanguageSelection() {
        for (var entry : languageButtons.entrySet()) {
            boolean selected = entry.getKey().equals(selectedLanguage);
            JButton button = entry.getValue();
            button.setForeground(selected ? ACCENT_GOLD : Color.WHITE);
            button.setBackground(selected ? new Color(45, 35, 20) : new Color(10, 12, 16));
            button.setBorder(actionBorder(selected ? ACCENT_GOLD : new Color(122, 94, 36)));
            // Flags are clickable only after the common install and while no job runs, matching
            // the guard in selectLanguage.
            button.setEnabled(commonInstalled && !working);
        }
    }

    /**
     * A failed save is ignored: the choice still applies for this session but may not be
     * remembered next time.
     */
    private void saveSelectedLanguage(String code) {
        try {
            settings.setLanguage(code);
        } catch (Exception ignored) {
        }
    }

    /**
     * The button does not fill its content area, so ActionButtonUI paints the gradient from the
     * background colour set here.
     */
    private JButton actionButton(String text) {
        JButton button = new JButton(text);
        button.setUI(new ActionButtonUI());
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        button.setFocusPainted(false);
        button.setFont(uiFont(Font.BOLD, 11));
        button.setForeground(new Color(226, 218, 198));
        button.setBackground(new Color(47, 39, 28));
        button.setBorder(actionBorder(new Color(117, 93, 55)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Hover switches between the two background shades given here, with matching text and
        // border colours.
        installHover(button, new Color(47, 39, 28), new Color(82, 67, 45));
        return button;
    }

    /**
     * Disabled buttons get a greyer background, text and border, and lose the hand cursor, so they
     * look inactive under ActionButtonUI.
     */
    private void applyActionButtonState(JButton button, boolean enabled) {
        button.setEnabled(enabled);
        if (enabled) {
            button.setForeground(new Color(226, 218, 198));
            button.setBackground(new Color(47, 39, 28));
            button.setBorder(actionBorder(new Color(117, 93, 55)));
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            button.setForeground(new Color(128, 123, 112));
            button.setBackground(new Color(32, 29, 24));
            button.setBorder(actionBorder(new Color(76, 64, 42)));
            button.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * LineageButtonBorder adds 2 px on each side, and the empty border adds 8 px vertically and 18
     * px horizontally, so text sits 10 px from the top and bottom and 20 px from each side.
     */
    private Border actionBorder(Color color) {
        return BorderFactory.createCompoundBorder(new LineageButtonBorder(color, new Color(26, 22, 17)),
                BorderFactory.createEmptyBorder(8, 18, 8, 18));
    }

    private JButton linkButton(String text, String url) {
        JButton button = actionButton(text);
        button.setFont(uiFont(Font.BOLD, 11));
        button.addActionListener(e -> openUrl(url));
        return button;
    }

    /**
     * Labels longer than 8 characters get a 220 px button, so "Useful Commands" (15 characters) is
     * 220 px and "Info", "News" and "Rules" are 130 px each.
     */
    private JButton tabButton(String text) {
        JButton button = new JButton(text);
        button.setUI(new ActionButtonUI());
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        button.setFocusPainted(false);
        button.setForeground(new Color(226, 218, 198));
        button.setBackground(new Color(47, 39, 28));
        button.setFont(uiFont(Font.BOLD, 11));
        button.setPreferredSize(new Dimension(text.length() > 8 ? 220 : 130, 34));
        button.setBorder(new ModernTabBorder(new Color(86, 70, 42), false, new Insets(6, 18, 6, 18)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        installRoundedHover(button, new Color(47, 39, 28), new Color(82, 67, 45),
                0, new Insets(6, 18, 6, 18));
        return button;
    }

    /**
     * Stores each tab's active flag as a client property, which the hover listener reads back so a
     * hover never loses the active style.
     */
    private void setActiveTab(List<JButton> tabs, JButton activeTab) {
        for (JButton tab : tabs) {
            boolean active = tab == activeTab;
            tab.putClientProperty("activeTab", active);
            applyTabStyle(tab, active, false);
        }
    }

    /**
     * The active style ignores hover, and only the active border draws the underline; inactive
     * tabs change text, fill and border colour on hover.
     */
    private void applyTabStyle(JButton tab, boolean active, boolean hover) {
        Insets padding = new Insets(6, 18, 6, 18);
        if (active) {
            tab.setForeground(new Color(238, 226, 186));
            tab.setBackground(new Color(64, 51, 33));
            tab.setBorder(new ModernTabBorder(new Color(128, 101, 56), true, padding));
        } else {
            tab.setForeground(hover ? new Color(245, 232, 192) : new Color(226, 218, 198));
            tab.setBackground(hover ? new Color(82, 67, 45) : new Color(47, 39, 28));
            tab.setBorder(new ModernTabBorder(hover ? new Color(151, 116, 55) : new Color(86, 70, 42),
                    false, padding));
        }
    }

    /**
     * Buttons carrying the "activeTab" property go through applyTabStyle; any other button uses
     * the plain hover colours passed in. The hover change applies only to enabled buttons, while
     * mouse exit always restores.
     */
    private void installRoundedHover(JButton button, Color normal, Color hover,
                                     int arc, Insets padding) {
        button.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                if (button.isEnabled()) {
                    if (button.getClientProperty("activeTab") instanceof Boolean) {
                        applyTabStyle(button, Boolean.TRUE.equals(button.getClientProperty("activeTab")), true);
                    } else {
                        button.setBackground(hover);
                        button.setBorder(new ModernTabBorder(new Color(148, 117, 44), false, padding));
                    }
                }
            }

            @Override public void mouseExited(MouseEvent e) {
                if (button.getClientProperty("activeTab") instanceof Boolean) {
                    applyTabStyle(button, Boolean.TRUE.equals(button.getClientProperty("activeTab")), false);
                } else {
                    button.setBackground(normal);
                    button.setBorder(new ModernTabBorder(new Color(70, 57, 28), false, padding));
                }
            }
        });
    }

    /**
     * Shows read-only HTML wrapped by htmlShell. Activated links with a resolvable URL open in the
     * system browser.
     */
    private JScrollPane richPage(String html) {
        JEditorPane body = new JEditorPane("text/html", htmlShell(html));
        body.setEditable(false);
        body.setOpaque(false);
        body.setForeground(new Color(218, 216, 208));
        body.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
        // Makes the editor honour its own font and foreground settings where the style sheet does
        // not override them.
        body.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        body.setFont(uiFont(Font.PLAIN, 14));
        body.addHyperlinkListener(event -> {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getURL() != null) {
                openUrl(event.getURL().toString());
            }
        });
        // Moving the caret to the start keeps the page scrolled to the top when it first appears.
        body.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(body);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setPreferredSize(new Dimension(860, 330));
        styleScrollPane(scroll);
        return scroll;
    }

    private JScrollPane rowsPage(String[][] rows, int keyWidth) {
        return rowsPage(rows, keyWidth, "Name");
    }

    /**
     * Wraps a two-column table with a "Description" value header in a transparent scroll pane that
     * has the same size and scroll bars as the other pages.
     */
    private JScrollPane rowsPage(String[][] rows, int keyWidth, String keyHeader) {
        JPanel table = listTable(rows, keyWidth, keyHeader, "Description");
        table.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        JScrollPane scroll = new JScrollPane(table);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setPreferredSize(new Dimension(860, 330));
        styleScrollPane(scroll);
        return scroll;
    }

    private JPanel listTable(String[][] rows, int keyWidth, String keyHeader, String valueHeader) {
        return listTable(rows, keyWidth, keyHeader, valueHeader, false);
    }

    private JPanel listTable(String[][] rows, int keyWidth, String keyHeader,
                             String valueHeader, boolean centeredHeader) {
        return listTable(rows, keyWidth, keyHeader, valueHeader, centeredHeader, false);
    }

    /**
     * Stacks a header row, one row per entry and a filler in a grid. The header is a centred title
     * when centeredHeader is set, and largeTextPage enlarges the value text.
     */
    private JPanel listTable(String[][] rows, int keyWidth, String keyHeader,
                             String valueHeader, boolean centeredHeader, boolean largeTextPage) {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);

        JPanel table = new JPanel(new GridBagLayout());
        table.setOpaque(false);
        table.setBorder(new LineageListBorder());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 0);

        // A row index of -1 marks the header, which makes listRow and ListRowPanel use the header
        // height, fonts and gradient.
        table.add(centeredHeader ? titleRow(keyHeader) : listRow(new String[]{keyHeader, valueHeader}, keyWidth, -1), c);
        for (int i = 0; i < rows.length; i++) {
            c.gridy++;
            table.add(listRow(rows[i], keyWidth, i, largeTextPage), c);
        }
        // The filler takes all spare height, so the rows stay packed at the top.
        c.gridy++;
        c.weighty = 1;
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        table.add(filler, c);

        // Placing the table at NORTH keeps it at its preferred height inside the scroll pane
        // instead of stretching.
        wrapper.add(table, BorderLayout.NORTH);
        return wrapper;
    }

    /**
     * A centred 32 px header row. It uses ListRowPanel with index -1, so it gets the header
     * gradient.
     */
    private JPanel titleRow(String title) {
        JPanel row = new ListRowPanel(-1);
        row.setLayout(new BorderLayout());
        row.setOpaque(false);
        row.setPreferredSize(new Dimension(1, 32));
        JLabel label = new ShadowLabel(title, SwingConstants.CENTER);
        label.setFont(displayFont(Font.BOLD, 13));
        label.setForeground(new Color(226, 218, 198));
        row.add(label, BorderLayout.CENTER);
        return row;
    }

    private JPanel listRow(String[] row, int keyWidth, int index) {
        return listRow(row, keyWidth, index, false);
    }

    /**
     * Builds one row with a fixed-width key label and a value label that takes the remaining
     * width. For example, row index 3 is odd and gets the lighter row shade, while index -1 is a
     * header 24 px high with smaller fonts.
     */
    private JPanel listRow(String[] row, int keyWidth, int index, boolean largeValue) {
        boolean header = index < 0;
        JPanel rowPanel = new ListRowPanel(index);
        rowPanel.setLayout(new GridBagLayout());
        rowPanel.setOpaque(false);
        // The 1 px width is only a placeholder; the grid's horizontal fill stretches the row to
        // the table width.
        rowPanel.setPreferredSize(new Dimension(1, header ? 24 : 38));

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 14, 0, 10);

        // The key label is given keyWidth so that every value column starts at the same x position
        // across rows.
        JLabel key = new ShadowLabel(row[0]);
        key.setFont(uiFont(Font.BOLD, header ? 10 : 12));
        key.setForeground(new Color(226, 218, 198));
        key.setPreferredSize(new Dimension(keyWidth, header ? 22 : 34));
        c.gridx = 0;
        c.weightx = 0;
        rowPanel.add(key, c);

        JLabel value = new ShadowLabel(row[1]);
        value.setFont(uiFont(Font.PLAIN, header ? 10 : largeValue ? 13 : 12));
        value.setForeground(new Color(226, 218, 198));
        c.gridx = 1;
        c.weightx = 1;
        c.insets = new Insets(0, 10, 0, 14);
        rowPanel.add(value, c);
        return rowPanel;
    }

    /**
     * Wraps an HTML fragment in a document whose style sheet sets the UI font, colours and
     * paragraph spacing.
     */
    private String htmlShell(String body) {
        // Single quotes are removed because the family name is placed inside single-quoted CSS
        // strings below.
        String family = LauncherFonts.uiFamily().replace("'", "");
        // The format call covers only the head, which is why the CSS writes 100%%; the body is
        // appended afterwards, so a % sign in the page text is not treated as a format code.
        return """
                <html>
                <head>
                <style>
                body { font-family: '%s', 'Segoe UI', Arial, sans-serif; font-size: 13px; color: #cac7be; margin: 0; }
                p { margin: 0 0 28px 0; line-height: 1.6; }
                table { width: 100%%; }
                td { font-family: '%s', 'Segoe UI', Arial, sans-serif; font-size: 13px; color: #cac7be; padding-bottom: 28px; vertical-align: top; }
                .gold { color: #e5b84a; font-weight: bold; }
                a { color: #ffcc31; font-weight: bold; text-decoration: none; }
                .key { color: #e5b84a; font-weight: bold; white-space: nowrap; }
                </style>
                </head>
                <body>
                """.formatted(family, family) + body + "</body>\n</html>\n";
    }

    private static String tableRows(String[][] rows, int keyWidth) {
        StringBuilder html = new StringBuilder("<table cellspacing='0' cellpadding='0'>");
        for (String[] row : rows) {
            html.append("<tr>")
                    .append("<td class='key' width='").append(keyWidth).append("'>")
                    .append(row[0]).append("</td>")
                    .append("<td>").append(row[1]).append("</td>")
                    .append("</tr>");
        }
        html.append("</table>");
        return html.toString();
    }

    private JScrollPane textPage(String text) {
        JTextArea body = new JTextArea();
        body.setEditable(false);
        body.setLineWrap(true);
        body.setWrapStyleWord(true);
        body.setOpaque(false);
        body.setForeground(new Color(235, 235, 235));
        body.setFont(uiFont(Font.PLAIN, 14));
        body.setMargin(new Insets(10, 14, 10, 14));
        body.setText(text.strip());
        body.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(body);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setPreferredSize(new Dimension(860, 330));
        styleScrollPane(scroll);
        return scroll;
    }

    /**
     * Applies the dark scroll bars to both directions; one wheel or arrow step moves 22 px and one
     * track click moves 90 px.
     */
    private void styleScrollPane(JScrollPane scroll) {
        scroll.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        scroll.getHorizontalScrollBar().setUI(new DarkScrollBarUI());
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(14, 0));
        scroll.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 14));
        scroll.getVerticalScrollBar().setUnitIncrement(22);
        scroll.getVerticalScrollBar().setBlockIncrement(90);
        scroll.getHorizontalScrollBar().setUnitIncrement(22);
        scroll.getHorizontalScrollBar().setBlockIncrement(90);
    }

    /**
     * The rates page uses a centred title header, a 360 px key column and the larger value font.
     */
    private JScrollPane infoPage() {
        String[][] rows = {
                {"XP", "x3"},
                {"SP", "x3"},
                {"Adena", "x3"},
                {"Quest Reward Adena", "x3"},
                {"Quest Reward Item", "x1"},
                {"Drop", "x1"},
                {"Spoil Chance", "x2"}
        };
        // The value header is empty because, with the centred title, only the key header text is
        // shown.
        JPanel table = listTable(rows, 360,
                "Experience the ultimate hardcore Classic gameplay with enhanced mechanics. It is time to dive in!",
                "", true, true);
        table.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        JScrollPane scroll = new JScrollPane(table);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setPreferredSize(new Dimension(860, 330));
        styleScrollPane(scroll);
        return scroll;
    }

    private static Font displayFont(int style, int size) {
        return LauncherFonts.display(style, scaledSize(size));
    }

    private static Font uiFont(int style, int size) {
        return LauncherFonts.ui(style, scaledSize(size));
    }

    /**
     * Rounds rather than truncates, so 12 * 1.20 = 14.4 gives 14 and 13 * 1.20 = 15.6 gives 16.
     */
    private static int scaledSize(int size) {
        return (int) Math.round(size * FONT_SCALE);
    }

    private JButton iconButton(String icon, String url, String tooltip) {
        JButton button = new JButton(loadIcon(icon));
        button.setUI(new BasicButtonUI());
        button.setFocusable(false);
        button.setFocusPainted(false);
        button.setBackground(new Color(10, 12, 16));
        button.setBorder(BorderFactory.createLineBorder(GOLD));
        button.setPreferredSize(new Dimension(48, 38));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addActionListener(e -> openUrl(url));
        installHover(button, new Color(10, 12, 16), new Color(54, 44, 22));
        return button;
    }

    /**
     * The icon sits to the left of the label, 8 px apart. A click opens the given URL, and a blank
     * URL does nothing in openUrl.
     */
    private JButton socialButton(String icon, String label, String url) {
        // The -3 offset draws the icon 3 px higher without changing its reported size, so the
        // layout is unchanged.
        JButton button = new JButton(label, offsetIcon(loadIcon(icon), -3));
        button.setUI(new BasicButtonUI());
        button.setFocusable(false);
        button.setFocusPainted(false);
        button.setForeground(Color.WHITE);
        button.setBackground(new Color(24, 21, 31));
        button.setFont(uiFont(Font.BOLD, 11));
        button.setHorizontalTextPosition(SwingConstants.RIGHT);
        button.setIconTextGap(8);
        // The border's insets are the padding plus its 1 px line, giving 10, 12, 5 and 13 px for
        // top, left, bottom and right.
        button.setBorder(new RoundedButtonBorder(GOLD, 1, 12, new Insets(9, 11, 4, 12)));
        button.setPreferredSize(new Dimension(146, 38));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addActionListener(e -> openUrl(url));
        installSocialHover(button);
        return button;
    }

    /**
     * Wraps an icon so it paints shifted by yOffset while reporting the wrapped icon's width and
     * height.
     */
    private Icon offsetIcon(Icon source, int yOffset) {
        return new Icon() {
            @Override
            public int getIconWidth() {
                return source.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return source.getIconHeight();
            }

            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                source.paintIcon(c, g, x, y + yOffset);
            }
        };
    }

    /**
     * Hover shows accent text and a brighter border only on enabled buttons; mouse exit always
     * restores the normal look.
     */
    private void installSocialHover(JButton button) {
        Color normalBg = new Color(24, 21, 31);
        Color hoverBg = new Color(36, 30, 44);
        button.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                if (button.isEnabled()) {
                    button.setForeground(ACCENT_GOLD);
                    button.setBackground(hoverBg);
                    button.setBorder(new RoundedButtonBorder(GOLD_HOVER, 1, 12, new Insets(9, 11, 4, 12)));
                }
            }
            @Override public void mouseExited(MouseEvent e) {
                button.setForeground(Color.WHITE);
                button.setBackground(normalBg);
                button.setBorder(new RoundedButtonBorder(GOLD, 1, 12, new Insets(9, 11, 4, 12)));
            }
        });
    }

    /**
     * Makes the button opaque and switches the background, text and border together on hover.
     */
    private void installHover(JButton button, Color normal, Color hover) {
        button.setOpaque(true);
        Consumer<Boolean> updateStyle = active -> {
            button.setBackground(active ? hover : normal);
            button.setForeground(active ? new Color(245, 232, 192) : new Color(226, 218, 198));
            button.setBorder(actionBorder(active ? new Color(183, 139, 57) : new Color(117, 93, 55)));
        };
        button.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                if (button.isEnabled()) {
                    updateStyle.accept(true);
                }
            }

            @Override public void mouseExited(MouseEvent e) {
                // For a disabled button, exit reapplies the same disabled colours that
                // applyActionButtonState uses, so a mouse pass does not leave it looking enabled.
                if (button.isEnabled()) {
                    updateStyle.accept(false);
                } else {
                    button.setForeground(new Color(128, 123, 112));
                    button.setBackground(new Color(32, 29, 24));
                    button.setBorder(actionBorder(new Color(76, 64, 42)));
                }
            }
        });
    }

    /**
     * Falls back to a drawn SocialIcon when the image file is missing or cannot be read.
     */
    private Icon loadIcon(String name) {
        Path path = Path.of("assets", name + ".png");
        if (!Files.exists(path)) {
            return new SocialIcon(name);
        }
        try {
            // Per-icon pixel sizes balance the images visually: 38 for web, 28 for tiktok, 25 for
            // youtube and 22 for any other name.
            int size = switch (name) {
                case "web" -> 38;
                case "tiktok" -> 28;
                case "youtube" -> 25;
                default -> 22;
            };
            Image image = ImageIO.read(path.toFile())
                    .getScaledInstance(size, size, Image.SCALE_SMOOTH);
            return new ImageIcon(image);
        } catch (Exception e) {
            return new SocialIcon(name);
        }
    }

    /**
     * One button covers both first install and repair; which one runs depends on whether the
     * common client was already detected.
     */
    private void primaryAction() {
        if (working) {
            return;
        }
        if (commonInstalled) {
            repairGame();
        } else {
            downloadGame();
        }
    }

    /**
     * Installs the common client into a folder the user picks. A cancelled or failed choice
     * returns after resetting the status text.
     */
    private void downloadGame() {
        Path installDir = chooseInstallDirectory();
        if (installDir == null) {
            updateIdleStatus();
            return;
        }
        // Points config, settings and a new PatchService at the new folder and clears the
        // language, so the job and all later checks use that folder.
        try {
            Files.createDirectories(installDir);
            config.setInstallDir(installDir);
            settings.setInstallDir(installDir);
            settings.setLanguage(null);
            selectedLanguage = null;
            commonInstalled = false;
            languageReady = false;
            patchService = new PatchService(config);
            refreshLanguageSelection();
        } catch (Exception e) {
            showError("Install folder error", e.getMessage());
            return;
        }
        // Runs on the worker thread: load the manifest, keep the common files, download those
        // reported as outdated, then check them all again in full.
        beginPatchWork(listener -> {
            listener.status("Step 1 of 3: Loading the game file list...");
            List<PatchFile> manifest = patchService.loadManifest();
            List<PatchFile> commonFiles = patchService.filterCommon(manifest);
            // An empty common list is treated as a server-side problem and ends the job with an
            // error instead of marking an empty install.
            if (commonFiles.isEmpty()) {
                throw new IOException("No common client files were found on the download server.");
            }
            patchService.validateFullClientManifest(commonFiles);
            listener.status("Checking existing game files...");
            List<PatchFile> outdated = patchService.findOutdated(commonFiles, PatchService.CheckMode.FULL, listener);
            if (!outdated.isEmpty()) {
                listener.status("Downloading the game (" + outdated.size() + " files)...");
                patchService.update(outdated, listener);
            }
            listener.status("Verifying the game installation...");
            // The second full check guards against a download that finished without error but left
            // files still reported as outdated; the first such path is named in the error.
            List<PatchFile> stillOutdated = patchService.findOutdated(commonFiles, PatchService.CheckMode.FULL, listener);
            if (!stillOutdated.isEmpty()) {
                throw new IOException("Installation could not be completed. First problem: "
                        + stillOutdated.get(0).path());
            }
            // The marker is written last, so a job that throws at any earlier step never marks the
            // folder as installed.
            patchService.recordManifest(commonFiles);
            markClientInstalled();
        }, () -> {
            commonInstalled = true;
            languageReady = false;
            progressBar.setValue(100);
            progressBar.setString("100%");
            fileLabel.setText(config.installDir.toString());
            statusLabel.setText("Step 2 of 3: Choose your language.");
            refreshLanguageSelection();
        });
    }

    /**
     * Repair needs a language because it checks the common and language files together in full.
     */
    private void repairGame() {
        if (!hasSelectedLanguage()) {
            requireLanguage();
            return;
        }
        beginPatchWork(listener -> {
            listener.status("Loading the game file list...");
            List<PatchFile> commonAndLanguage = patchService.filterForLanguage(
                    patchService.loadManifest(), selectedLanguage);
            listener.status("Checking every game file...");
            List<PatchFile> outdated = patchService.findOutdated(commonAndLanguage,
                    PatchService.CheckMode.FULL, listener);
            if (!outdated.isEmpty()) {
                listener.status("Repairing " + outdated.size() + " files...");
                patchService.update(outdated, listener);
                listener.status("Verifying repaired files...");
                // Only the files that needed repair are checked again, not the whole list.
                List<PatchFile> stillOutdated = patchService.findOutdated(outdated,
                        PatchService.CheckMode.FULL, listener);
                if (!stillOutdated.isEmpty()) {
                    throw new IOException("Repair could not be completed. First problem: "
                            + stillOutdated.get(0).path());
                }
            }
            // Records the full common-plus-language list and refreshes the marker once every file
            // checks out.
            patchService.recordManifest(commonAndLanguage);
            markClientInstalled();
        }, () -> {
            commonInstalled = true;
            languageReady = selectedGameExecutableExists();
            progressBar.setValue(100);
            progressBar.setString("100%");
            if (languageReady) {
                showReadyToPlay();
            } else {
                statusLabel.setText("Choose your language again.");
            }
        });
    }

    /**
     * Installs or verifies one language's files. It returns quietly before the common install,
     * without a valid language, or while another job runs.
     */
    private void prepareSelectedLanguage() {
        if (!commonInstalled || !hasSelectedLanguage() || working) {
            return;
        }
        // The code is copied into a local so the job's messages and file filter all use the
        // language that was clicked.
        final String language = selectedLanguage;
        // Cleared before the job starts, so the start button stays disabled until the job confirms
        // the executable.
        languageReady = false;
        beginPatchWork(listener -> {
            listener.status("Installing the " + language + " language files...");
            List<PatchFile> languageFiles = patchService.filterLanguageOnly(patchService.loadManifest(), language);
            if (languageFiles.isEmpty()) {
                throw new IOException("No files were found for language " + language + ".");
            }
            List<PatchFile> outdated = patchService.findOutdated(languageFiles, PatchService.CheckMode.FULL, listener);
            if (!outdated.isEmpty()) {
                patchService.update(outdated, listener);
                listener.status("Verifying language files...");
                List<PatchFile> stillOutdated = patchService.findOutdated(languageFiles, PatchService.CheckMode.FULL, listener);
                if (!stillOutdated.isEmpty()) {
                    throw new IOException("Language installation could not be completed. First problem: "
                            + stillOutdated.get(0).path());
                }
            }
            // Even after the files verify, the job fails if none of this language's executable
            // candidates exists in the install folder.
            if (!selectedGameExecutableExists()) {
                throw new IOException("The game executable for " + language + " is missing from the patch.");
            }
            patchService.recordManifest(languageFiles);
        }, () -> {
            languageReady = selectedGameExecutableExists();
            progressBar.setValue(100);
            progressBar.setString("100%");
            showReadyToPlay();
        });
    }

    /**
     * Each check in order either reports a problem, asks for a language, or installs the language;
     * only when all pass does the update-then-launch job start.
     */
    private void startGame() {
        if (gameLaunched) {
            statusLabel.setText("Game is already running.");
            return;
        }
        if (!commonInstalled) {
            statusLabel.setText("Download the game first.");
            showError("Game not installed", "Click DOWNLOAD GAME first.");
            return;
        }
        if (!hasSelectedLanguage()) {
            requireLanguage();
            return;
        }
        // Checked again on disk here, since the executable may have been removed while the
        // launcher stayed open.
        languageReady = selectedGameExecutableExists();
        if (!languageReady) {
            prepareSelectedLanguage();
            return;
        }
        // The job runs on the worker thread and the success callback on the event thread; this
        // holder carries the started Process from one to the other.
        AtomicReference<Process> launchedProcess = new AtomicReference<>();
        beginPatchWork(listener -> {
            // With a recorded manifest the quicker check mode is used; the first launch without
            // one runs a full check.
            PatchService.CheckMode mode = patchService.hasRecordedManifest()
                    ? PatchService.CheckMode.QUICK
                    : PatchService.CheckMode.FULL;
            listener.status(mode == PatchService.CheckMode.QUICK
                    ? "Checking for quick updates..."
                    : "Running a one-time game verification...");
            List<PatchFile> commonAndLanguage = patchService.filterForLanguage(
                    patchService.loadManifest(), selectedLanguage);
            List<PatchFile> outdated = patchService.findOutdated(commonAndLanguage, mode, listener);
            if (!outdated.isEmpty()) {
                listener.status("Installing " + outdated.size() + " updates...");
                patchService.update(outdated, listener);
                List<PatchFile> stillOutdated = patchService.findOutdated(outdated,
                        PatchService.CheckMode.FULL, listener);
                if (!stillOutdated.isEmpty()) {
                    throw new IOException("Update could not be completed. First problem: "
                            + stillOutdated.get(0).path());
                }
            }
            patchService.recordManifest(commonAndLanguage);
            listener.status("Starting the game...");
            // The process starts only after the update step succeeded, using the candidate
            // executable names for the selected language.
            launchedProcess.set(patchService.startGame(config.gameExecutableCandidatesFor(selectedLanguage)));
        }, () -> markGameStarted(launchedProcess.get()));
    }

    /**
     * Looks for a newer launcher on a background thread without blocking the window; if the lookup
     * fails or finds nothing, the UPDATE button stays hidden.
     */
    private void findLauncherUpdateInBackground() {
        new SwingWorker<LauncherUpdateService.Release, Void>() {
            @Override
            protected LauncherUpdateService.Release doInBackground() {
                return LauncherUpdateService.findAvailableUpdate(config);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure of the lookup, and the catch below ignores it.
                    LauncherUpdateService.Release release = get();
                    if (release == null || updaterUpdateButton == null) {
                        return;
                    }
                    availableLauncherUpdate = release;
                    updaterUpdateButton.setToolTipText("Update launcher to v" + release.version() + ".");
                    updaterUpdateButton.setVisible(true);
                    applyUpdaterUpdateButtonState(!working && !gameLaunched);
                    // Revalidate is needed because showing a button that was hidden changes the
                    // grid layout of the version stack.
                    updaterUpdateButton.getParent().revalidate();
                    updaterUpdateButton.getParent().repaint();
                } catch (Exception ignored) {
                }
            }
        }.execute();
    }

    /**
     * Downloads and stages the newer launcher as a normal job, so CANCEL and the progress bar work
     * for it too.
     */
    private void installAvailableLauncherUpdate() {
        // Copied into a local so the job uses the release that was present when the button was
        // pressed.
        LauncherUpdateService.Release release = availableLauncherUpdate;
        if (working || gameLaunched || release == null) {
            return;
        }
        beginPatchWork(listener -> {
            listener.status("Updating launcher to v" + release.version() + "...");
            LauncherUpdateService.downloadAndStage(config, release, listener);
        }, () -> {
            statusLabel.setText("Restarting launcher...");
            frame.dispose();
            // The process ends with the update service's APPLY_UPDATE_EXIT_CODE rather than the 0
            // that requestClose uses.
            System.exit(LauncherUpdateService.APPLY_UPDATE_EXIT_CODE);
        });
    }

    /**
     * A null process only shows the ready text. Otherwise the start button reads GAME RUNNING
     * until the process exits.
     */
    private void markGameStarted(Process process) {
        if (process == null) {
            showReadyToPlay();
            return;
        }
        launchedGameProcess = process;
        gameLaunched = true;
        startButton.setText("GAME RUNNING");
        showReadyToPlay();
        // onExit completes on a non-UI thread, so the reset is posted back to the event thread.
        process.onExit().thenRun(() -> SwingUtilities.invokeLater(() -> {
            // If another process has been recorded since, this exit belongs to an older launch and
            // changes nothing.
            if (launchedGameProcess != process) {
                return;
            }
            launchedGameProcess = null;
            gameLaunched = false;
            startButton.setText("START GAME");
            setWorking(false);
            showReadyToPlay();
        }));
    }

    /**
     * Locks the controls, runs the work on a SwingWorker and calls onSuccess on the event thread
     * only if the work finished without exception. The stage counter ensures a job cancelled while
     * running releases the controls only after its thread has stopped.
     */
    private void beginPatchWork(PatchWork work, Runnable onSuccess) {
        setWorking(true);
        // Clears an earlier cancel request so the new job is not stopped at its first check.
        patchService.resetCancel();
        // 0: not started, 1: running, 2: cancelled while running, 3: stopped or never to start.
        AtomicInteger stage = new AtomicInteger();
        worker = new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                // This fails only when done() already set stage 3 because cancel came before the
                // thread started; the work is then skipped.
                if (!stage.compareAndSet(0, 1)) {
                    return null;
                }
                try {
                    work.run(new UiPatchListener());
                } finally {
                    // A job cancelled while running ends its UI state only now that its thread
                    // has stopped, after every update it posted.
                    if (stage.getAndSet(3) == 2) {
                        // Posting done() again lets the branch below see stage 3, show the paused
                        // text and unlock the controls.
                        SwingUtilities.invokeLater(this::done);
                    }
                }
                return null;
            }

            @Override protected void done() {
                // cancel(true) calls done() at once. While the thread still runs, the controls
                // stay locked, so no new job writes the same files beside it.
                boolean stopping = false;
                // Trace for a cancel during a download: the first done() sees
                // CancellationException, moves the stage from 1 to 2 and keeps the controls
                // locked; the worker's finally moves it to 3 and posts done() again; that call
                // finds neither 0 nor 1, shows the paused text and runs setWorking(false).
                try {
                    get();
                    onSuccess.run();
                } catch (CancellationException e) {
                    // A cancel before the thread began: mark it never-to-start and fall through to
                    // the paused text at once.
                    stage.compareAndSet(0, 3);
                    stopping = stage.compareAndSet(1, 2);
                    if (!stopping) {
                        statusLabel.setText("Download paused. Click the action button to continue.");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    statusLabel.setText("Operation interrupted.");
                } catch (ExecutionException e) {
                    // The job's own exception arrives wrapped, and only its cause is shown.
                    handlePatchFailure(e.getCause());
                } finally {
                    // The controls stay locked only in the one case where the worker thread is
                    // still running after a cancel.
                    if (!stopping) {
                        worker = null;
                        setWorking(false);
                    }
                }
            }
        };
        worker.execute();
    }

    /**
     * A CancellationException thrown inside the work counts as a pause, not an error, so no dialog
     * appears.
     */
    private void handlePatchFailure(Throwable error) {
        if (error instanceof CancellationException) {
            statusLabel.setText("Download paused. Click the action button to continue.");
            return;
        }
        // Exceptions without a message fall back to a generic text, so the label and the dialog
        // are never blank.
        String message = error != null && error.getMessage() != null
                ? error.getMessage()
                : "An unexpected launcher error occurred.";
        statusLabel.setText(message);
        showError("Launcher error", message);
    }

    /**
     * The PatchService flag is set first so work can stop between files. cancel(true) then
     * interrupts the worker thread. The status text is set before it, and done() sets the final
     * text once the worker thread has stopped.
     */
    private void cancelWork() {
        statusLabel.setText("Pausing download safely...");
        patchService.cancel();
        if (worker != null) {
            worker.cancel(true);
        }
    }

    /**
     * With no job running the launcher exits at once. During a job it asks first and, after YES,
     * requests a stop and exits without waiting for the worker.
     */
    private void requestClose() {
        if (working) {
            int answer = JOptionPane.showConfirmDialog(
                    frame,
                    "A download is in progress. Exit now?\nYour progress is saved and will resume next time.",
                    "Exit launcher",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
            patchService.cancel();
            if (worker != null) {
                worker.cancel(true);
            }
        }
        frame.dispose();
        System.exit(0);
    }

    /**
     * Returns the folder chosen in the dialog, created on disk, or null on cancel or error. The
     * configured folder is created first; if that fails the dialog is not shown.
     */
    private Path chooseInstallDirectory() {
        try {
            Files.createDirectories(config.installDir);
        } catch (IOException e) {
            showError("Install folder error", e.getMessage());
            return null;
        }
        // The dialog is modal, so this call blocks until it is closed.
        Path selectedDirectory = new InstallLocationDialog(config.installDir).showDialog();
        if (selectedDirectory == null) {
            return null;
        }
        try {
            Files.createDirectories(selectedDirectory);
            return selectedDirectory;
        } catch (IOException e) {
            showError("Install folder error", "The selected folder cannot be used: " + e.getMessage());
            return null;
        }
    }

    /**
     * Switching folders reads the install state from the new location; a language is kept only if
     * that folder already holds the client.
     */
    private void changeInstallDirectory() {
        if (working) {
            return;
        }
        Path installDir = chooseInstallDirectory();
        if (installDir == null || installDir.equals(config.installDir)) {
            return;
        }
        try {
            config.setInstallDir(installDir);
            settings.setInstallDir(installDir);
            patchService = new PatchService(config);
            // The marker or any language's executable in the new folder counts as an installed
            // client.
            commonInstalled = isClientInstalled();
            if (!commonInstalled) {
                selectedLanguage = null;
                settings.setLanguage(null);
            }
            languageReady = selectedGameExecutableExists();
            progressBar.setValue(0);
            progressBar.setString("0%");
            fileLabel.setText(config.installDir.toString());
            setWorking(false);
            updateIdleStatus();
        } catch (Exception e) {
            showError("Install folder error", e.getMessage());
        }
    }

    /**
     * Any entry counts, including subfolders and hidden files; try-with-resources closes the
     * directory stream.
     */
    private static boolean directoryHasFiles(Path directory) throws IOException {
        try (Stream<Path> stream = Files.list(directory)) {
            return stream.findAny().isPresent();
        }
    }

    /**
     * A modal folder picker styled like the launcher. It lists subfolders, accepts a typed path,
     * and needs a second click before installing into a non-empty folder that holds no game.
     */
    private final class InstallLocationDialog {
        private static final int DIALOG_WIDTH = 780;
        private static final int DIALOG_HEIGHT = 560;

        private final JDialog dialog;
        /**
         * Used by nearestExistingDirectory when it is given no path.
         */
        private final Path defaultDirectory = Path.of(System.getProperty("user.home"), "Desktop", "L2Minovel")
                .normalize()
                .toAbsolutePath();
        private final DefaultListModel<Path> folderModel = new DefaultListModel<>();
        private final JList<Path> folderList = new JList<>(folderModel);
        private final JTextField pathField = new JTextField();
        private final JLabel hintLabel = new ShadowLabel(" ");
        private final JButton installButton;

        private Path currentDirectory;
        private Path chosenDirectory;
        /**
         * The non-empty folder the user was warned about; a second INSTALL press on the same path
         * goes through. Any navigation or new selection clears it.
         */
        private Path pendingNonEmptyConfirmation;

        InstallLocationDialog(Path initialDirectory) {
            stylePathField();
            styleFolderList();
            installButton = dialogButton("INSTALL HERE", 165);
            installButton.addActionListener(event -> acceptSelection());

            // Modal on the launcher frame, so showDialog does not return until the dialog is
            // disposed.
            dialog = new JDialog(frame, true);
            dialog.setUndecorated(true);
            dialog.setResizable(false);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setContentPane(dialogContent());
            dialog.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
            dialog.setLocationRelativeTo(frame);
            // Enter activates INSTALL HERE unless the focused component binds Enter itself.
            dialog.getRootPane().setDefaultButton(installButton);
            // Escape closes the dialog without setting chosenDirectory, so the result is null like
            // a cancel.
            dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeInstallDialog");
            dialog.getRootPane().getActionMap().put("closeInstallDialog", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    dialog.dispose();
                }
            });

            // Lists the nearest folder that exists, then puts the requested path back in the
            // field. A missing target such as .../Desktop/L2Minovel is shown in the field while
            // Desktop is listed.
            showDirectory(nearestExistingDirectory(initialDirectory));
            pathField.setText(initialDirectory.normalize().toAbsolutePath().toString());
        }

        /**
         * Returns null unless acceptSelection set a folder before disposing the dialog.
         */
        Path showDialog() {
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
            return chosenDirectory;
        }

        private JPanel dialogContent() {
            JPanel content = new InstallDialogPanel();
            content.setLayout(new BorderLayout());
            content.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(161, 123, 47), 2),
                    BorderFactory.createLineBorder(new Color(34, 27, 17), 1)));
            content.add(dialogHeader(), BorderLayout.NORTH);
            content.add(dialogBody(), BorderLayout.CENTER);
            content.add(dialogFooter(), BorderLayout.SOUTH);
            return content;
        }

        private JPanel dialogHeader() {
            JPanel header = new JPanel(new BorderLayout(14, 0));
            header.setOpaque(true);
            header.setBackground(new Color(12, 10, 16));
            header.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 2, 0, new Color(190, 142, 43)),
                    BorderFactory.createEmptyBorder(12, 18, 10, 12)));

            JPanel title = new JPanel(new BorderLayout(0, 1));
            title.setOpaque(false);
            JLabel heading = new ShadowLabel("INSTALL L2MINOVEL");
            heading.setForeground(new Color(242, 215, 151));
            heading.setFont(displayFont(Font.BOLD, 18));
            JLabel subtitle = new ShadowLabel("CHOOSE THE GAME LOCATION");
            subtitle.setForeground(new Color(166, 155, 135));
            subtitle.setFont(uiFont(Font.BOLD, 9));
            title.add(heading, BorderLayout.CENTER);
            title.add(subtitle, BorderLayout.SOUTH);

            JButton close = windowButton("X");
            close.setToolTipText("Cancel installation");
            close.addActionListener(event -> dialog.dispose());

            header.add(title, BorderLayout.WEST);
            header.add(close, BorderLayout.EAST);
            installDialogDrag(header);
            return header;
        }

        private JPanel dialogBody() {
            JPanel body = new JPanel(new GridBagLayout());
            body.setOpaque(false);
            body.setBorder(BorderFactory.createEmptyBorder(14, 20, 10, 20));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;

            JLabel description = new ShadowLabel(
                    "The game will be installed here. Use BROWSE only if you want another location.");
            description.setForeground(new Color(211, 205, 190));
            description.setFont(uiFont(Font.PLAIN, 11));
            c.insets = new Insets(0, 2, 10, 2);
            body.add(description, c);

            JLabel pathLabel = dialogSectionLabel("INSTALL PATH");
            c.gridy++;
            c.insets = new Insets(0, 2, 5, 2);
            body.add(pathLabel, c);

            JPanel pathRow = new JPanel(new BorderLayout(8, 0));
            pathRow.setOpaque(false);
            JButton browse = dialogButton("BROWSE...", 104);
            browse.addActionListener(event -> browseForDirectory());
            pathRow.add(pathField, BorderLayout.CENTER);
            pathRow.add(browse, BorderLayout.EAST);
            c.gridy++;
            c.insets = new Insets(0, 0, 12, 0);
            body.add(pathRow, c);

            JLabel folderLabel = dialogSectionLabel("FOLDERS  -  DOUBLE CLICK TO OPEN");
            c.gridy++;
            c.insets = new Insets(0, 2, 5, 2);
            body.add(folderLabel, c);

            JScrollPane folderScroll = new JScrollPane(folderList);
            folderScroll.setOpaque(false);
            // The viewport is opaque with the list's colour, so an empty list shows dark instead
            // of the painted panel.
            folderScroll.getViewport().setOpaque(true);
            folderScroll.getViewport().setBackground(new Color(6, 7, 8));
            folderScroll.setBorder(BorderFactory.createCompoundBorder(
                    new LineageButtonBorder(new Color(124, 98, 48), new Color(19, 15, 10)),
                    BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            folderScroll.setPreferredSize(new Dimension(1, 190));
            styleScrollPane(folderScroll);
            c.gridy++;
            // The folder list alone takes spare height; the constraints are then reset so the hint
            // stays one line.
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(0, 0, 7, 0);
            body.add(folderScroll, c);

            hintLabel.setForeground(new Color(176, 168, 149));
            hintLabel.setFont(uiFont(Font.PLAIN, 10));
            c.gridy++;
            c.weighty = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 2, 0, 2);
            body.add(hintLabel, c);
            return body;
        }

        private JPanel dialogFooter() {
            JPanel footer = new JPanel(new BorderLayout());
            footer.setOpaque(true);
            footer.setBackground(new Color(9, 8, 11, 245));
            footer.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(101, 78, 36)),
                    BorderFactory.createEmptyBorder(10, 18, 12, 18)));

            // CANCEL disposes without a result, the same as Escape and the header close button.
            JButton cancel = dialogButton("CANCEL", 100);
            cancel.addActionListener(event -> dialog.dispose());

            footer.add(installButton, BorderLayout.WEST);
            footer.add(cancel, BorderLayout.EAST);
            return footer;
        }

        private JLabel dialogSectionLabel(String text) {
            JLabel label = new ShadowLabel(text);
            label.setForeground(new Color(211, 174, 91));
            label.setFont(uiFont(Font.BOLD, 9));
            return label;
        }

        /**
         * Reuses the action-button look with a smaller font and a fixed width at 34 px height.
         */
        private JButton dialogButton(String text, int width) {
            JButton button = actionButton(text);
            button.setFont(uiFont(Font.BOLD, 9));
            button.setPreferredSize(new Dimension(width, 34));
            return button;
        }

        private void stylePathField() {
            pathField.setBackground(new Color(5, 7, 9));
            pathField.setForeground(new Color(232, 224, 205));
            pathField.setCaretColor(ACCENT_GOLD);
            pathField.setSelectionColor(new Color(116, 84, 27));
            pathField.setSelectedTextColor(Color.WHITE);
            pathField.setFont(uiFont(Font.PLAIN, 11));
            pathField.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(122, 94, 39), 1),
                    BorderFactory.createEmptyBorder(7, 9, 7, 9)));
            // Enter in the path field opens the typed folder if it exists; otherwise it only shows
            // a hint.
            pathField.addActionListener(event -> openTypedPath());
        }

        private void styleFolderList() {
            folderList.setBackground(new Color(6, 7, 8));
            folderList.setForeground(new Color(222, 216, 201));
            folderList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            folderList.setFixedCellHeight(34);
            folderList.setCellRenderer(new FolderCellRenderer());
            // Adjusting events are skipped so one click fills the path field once. Selecting
            // copies the full path and clears any pending confirmation.
            folderList.addListSelectionListener(event -> {
                if (event.getValueIsAdjusting()) {
                    return;
                }
                Path selected = folderList.getSelectedValue();
                if (selected != null) {
                    pathField.setText(selected.toString());
                    resetConfirmation();
                    setHint("Click INSTALL HERE to select this folder, or double click to open it.", false);
                }
            });
            // A double click opens the selected folder and lists its subfolders.
            folderList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    if (event.getClickCount() == 2 && folderList.getSelectedValue() != null) {
                        showDirectory(folderList.getSelectedValue());
                    }
                }
            });
            // Bindings of the focused component are looked up before window-wide ones, so in the
            // list Enter opens the folder instead of pressing INSTALL HERE.
            folderList.getInputMap(JComponent.WHEN_FOCUSED)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openSelectedFolder");
            folderList.getActionMap().put("openSelectedFolder", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    if (folderList.getSelectedValue() != null) {
                        showDirectory(folderList.getSelectedValue());
                    }
                }
            });
        }

        /**
         * Same press-offset dragging as the main top bar, but it moves the dialog.
         */
        private void installDialogDrag(JPanel header) {
            int[] delta = new int[2];
            header.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    delta[0] = event.getX();
                    delta[1] = event.getY();
                }
            });
            header.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent event) {
                    dialog.setLocation(event.getXOnScreen() - delta[0], event.getYOnScreen() - delta[1]);
                }
            });
        }

        /**
         * Lists the subfolders of a folder that exists and makes it current. A missing folder is
         * only put in the path field with a hint, leaving the list unchanged.
         */
        private void showDirectory(Path requestedDirectory) {
            Path directory = requestedDirectory.normalize().toAbsolutePath();
            if (!Files.isDirectory(directory)) {
                setHint("This folder does not exist yet. INSTALL HERE will create it.", false);
                pathField.setText(directory.toString());
                return;
            }
            // Only directories are listed, sorted by lowercase name, so "Games" and "games" sort
            // together. If reading fails, the error hint shows before the model is cleared, so the
            // old list stays.
            try (Stream<Path> stream = Files.list(directory)) {
                List<Path> subdirectories = stream
                        .filter(Files::isDirectory)
                        .sorted(Comparator.comparing(path -> folderDisplayName(path).toLowerCase(Locale.ROOT)))
                        .toList();
                folderModel.clear();
                for (Path folder : subdirectories) {
                    folderModel.addElement(folder);
                }
                currentDirectory = directory;
                folderList.clearSelection();
                pathField.setText(directory.toString());
                resetConfirmation();
                setHint(subdirectories.isEmpty()
                        ? "This folder is empty and ready for the game."
                        : "Select a folder, double click to open it, or install in the current location.", false);
            } catch (Exception e) {
                setHint("Cannot open this folder: " + e.getMessage(), true);
            }
        }

        /**
         * pathFromField has already shown a hint when it returns null.
         */
        private void openTypedPath() {
            Path typed = pathFromField();
            if (typed == null) {
                return;
            }
            if (Files.isDirectory(typed)) {
                showDirectory(typed);
            } else {
                resetConfirmation();
                setHint("This folder does not exist yet. INSTALL HERE will create it.", false);
            }
        }

        /**
         * The chooser opens at the nearest existing parent of the typed path, shows hidden
         * folders, and lists the picked folder on approval.
         */
        private void browseForDirectory() {
            Path startDirectory = nearestExistingDirectory(pathFromField());
            JFileChooser chooser = new JFileChooser(startDirectory.toFile());
            chooser.setDialogTitle("Choose where to install L2Minovel");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileHidingEnabled(false);
            if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION
                    && chooser.getSelectedFile() != null) {
                showDirectory(chooser.getSelectedFile().toPath().normalize().toAbsolutePath());
            }
        }

        /**
         * Checks the typed path against the rules below in order and disposes the dialog with it
         * only when all pass.
         */
        private void acceptSelection() {
            Path selected = pathFromField();
            if (selected == null) {
                return;
            }
            Path launcherRuntime = Path.of(System.getProperty("user.dir")).normalize().toAbsolutePath();
            // A path without a parent is a root such as "/" or "C:\", which is refused.
            if (selected.getParent() == null) {
                setHint("Choose a game folder inside the drive, not the entire drive.", true);
                return;
            }
            // startsWith compares whole name parts, so with a working directory of /opt/app it
            // refuses /opt/app/game but allows /opt/app2.
            if (selected.startsWith(launcherRuntime)) {
                setHint("Choose another folder. This location is reserved for the launcher runtime.", true);
                return;
            }
            if (Files.exists(selected) && !Files.isDirectory(selected)) {
                setHint("The selected path is a file, not a folder.", true);
                return;
            }
            try {
                // Only a folder with entries but no marker and no game executable counts as
                // foreign; a folder that already has the game goes through without the prompt.
                boolean existingNonEmpty = Files.isDirectory(selected)
                        && directoryHasFiles(selected)
                        && !hasInstallMarker(selected)
                        && !hasAnyGameExecutable(selected);
                // The first press on such a folder only arms the confirmation and relabels the
                // button; a second press on the same path continues.
                if (existingNonEmpty && !selected.equals(pendingNonEmptyConfirmation)) {
                    pendingNonEmptyConfirmation = selected;
                    installButton.setText("INSTALL ANYWAY");
                    setHint("This folder is not empty. Click INSTALL ANYWAY to confirm.", true);
                    return;
                }
            } catch (IOException e) {
                setHint("Cannot inspect this folder: " + e.getMessage(), true);
                return;
            }
            chosenDirectory = selected;
            dialog.dispose();
        }

        /**
         * Returns the trimmed field text as a normalized absolute path, or null with an error hint
         * when it is blank or not a valid path.
         */
        private Path pathFromField() {
            String typed = pathField.getText() == null ? "" : pathField.getText().trim();
            if (typed.isEmpty()) {
                setHint("Choose or type an installation folder.", true);
                return null;
            }
            try {
                return Path.of(typed).normalize().toAbsolutePath();
            } catch (Exception e) {
                setHint("The folder path is not valid.", true);
                return null;
            }
        }

        /**
         * Walks up parent folders until one exists: a missing /home/u/Desktop/Game gives
         * /home/u/Desktop. If even the root is missing, the user's home folder is used.
         */
        private Path nearestExistingDirectory(Path preferred) {
            Path candidate = preferred == null ? defaultDirectory : preferred.normalize().toAbsolutePath();
            while (candidate != null && !Files.isDirectory(candidate)) {
                candidate = candidate.getParent();
            }
            return candidate == null ? Path.of(System.getProperty("user.home")).toAbsolutePath() : candidate;
        }

        private void resetConfirmation() {
            pendingNonEmptyConfirmation = null;
            if (installButton != null) {
                installButton.setText("INSTALL HERE");
            }
        }

        /**
         * A blank text becomes one space so the label keeps its line height.
         */
        private void setHint(String text, boolean error) {
            hintLabel.setText(text == null || text.isBlank() ? " " : text);
            hintLabel.setForeground(error ? new Color(235, 122, 91) : new Color(176, 168, 149));
        }

        /**
         * A root path has no file name, so its full text is shown instead.
         */
        private String folderDisplayName(Path path) {
            Path name = path.getFileName();
            return name == null ? path.toString() : name.toString();
        }

        /**
         * One label is reused for every cell, so each call must set the text, colours and border
         * again or the previous cell's style would carry over.
         */
        private final class FolderCellRenderer extends JLabel implements ListCellRenderer<Path> {
            private final Icon folderIcon = new FolderGlyphIcon();

            FolderCellRenderer() {
                setOpaque(true);
                setIcon(folderIcon);
                setIconTextGap(10);
                setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 10));
                setFont(uiFont(Font.PLAIN, 11));
            }

            @Override
            public Component getListCellRendererComponent(JList<? extends Path> list, Path value,
                    int index, boolean selected, boolean cellHasFocus) {
                setText(folderDisplayName(value));
                if (selected) {
                    setBackground(new Color(67, 49, 22));
                    setForeground(new Color(255, 218, 126));
                    // The 3 px gold bar plus 9 px padding equal the 12 px left padding of
                    // unselected rows, so the text does not shift on selection.
                    setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createMatteBorder(0, 3, 0, 0, ACCENT_GOLD),
                            BorderFactory.createEmptyBorder(0, 9, 0, 10)));
                } else {
                    setBackground(index % 2 == 0 ? new Color(8, 9, 10) : new Color(12, 13, 14));
                    setForeground(new Color(218, 212, 198));
                    setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 10));
                }
                return this;
            }
        }

        /**
         * A 22x17 folder glyph drawn with shapes: the back and tab, a gradient front and a light
         * outline.
         */
        private final class FolderGlyphIcon implements Icon {
            @Override
            public int getIconWidth() {
                return 22;
            }

            @Override
            public int getIconHeight() {
                return 17;
            }

            @Override
            public void paintIcon(Component component, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(new Color(112, 82, 31));
                g.fillRoundRect(x + 1, y + 5, 20, 11, 2, 2);
                g.fillRoundRect(x + 2, y + 2, 9, 6, 2, 2);
                g.setPaint(new GradientPaint(x, y + 5, new Color(218, 169, 62),
                        x, y + 16, new Color(89, 61, 20)));
                g.fillRoundRect(x + 1, y + 6, 20, 10, 2, 2);
                g.setColor(new Color(244, 210, 122, 170));
                g.drawRoundRect(x + 1, y + 6, 19, 9, 2, 2);
                g.dispose();
            }
        }

        /**
         * Non-opaque, so super.paintComponent does not fill over the gradient, faint lines and
         * corner marks painted first.
         */
        private final class InstallDialogPanel extends JPanel {
            InstallDialogPanel() {
                setOpaque(false);
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setPaint(new GradientPaint(0, 0, new Color(24, 20, 18),
                        getWidth(), getHeight(), new Color(4, 5, 7)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(new Color(255, 205, 92, 12));
                // Faint horizontal lines every 24 px below the header area, starting at y 88.
                for (int y = 88; y < getHeight(); y += 24) {
                    g.drawLine(0, y, getWidth(), y);
                }
                g.setColor(new Color(172, 128, 44, 105));
                g.drawLine(12, 9, 80, 9);
                g.drawLine(getWidth() - 81, 9, getWidth() - 13, 9);
                g.drawLine(12, getHeight() - 10, 80, getHeight() - 10);
                g.drawLine(getWidth() - 81, getHeight() - 10, getWidth() - 13, getHeight() - 10);
                Polygon leftArrow = new Polygon(
                        new int[]{7, 12, 17, 12},
                        new int[]{getHeight() / 2, getHeight() / 2 - 5, getHeight() / 2, getHeight() / 2 + 5},
                        4);
                Polygon rightArrow = new Polygon(
                        new int[]{getWidth() - 18, getWidth() - 13, getWidth() - 8, getWidth() - 13},
                        new int[]{getHeight() / 2, getHeight() / 2 - 5, getHeight() / 2, getHeight() / 2 + 5},
                        4);
                g.fillPolygon(leftArrow);
                g.fillPolygon(rightArrow);
                g.dispose();
                super.paintComponent(graphics);
            }
        }
    }

    /**
     * A code counts only if it is still a configured key, so a stale saved code reads as no
     * language.
     */
    private boolean hasSelectedLanguage() {
        return selectedLanguage != null && config.languageExecutables.containsKey(selectedLanguage);
    }

    /**
     * With languages configured but none selected this is false. With no languages configured, the
     * candidates for a null language are checked.
     */
    private boolean selectedGameExecutableExists() {
        if (!hasSelectedLanguage() && !config.languageExecutables.isEmpty()) {
            return false;
        }
        for (String gameExe : config.gameExecutableCandidatesFor(selectedLanguage)) {
            if (Files.isRegularFile(config.installDir.resolve(gameExe).normalize())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any configured language's executable counts, so a folder with any language installed is
     * treated as holding the client.
     */
    private boolean hasAnyGameExecutable(Path installDir) {
        if (installDir == null) {
            return false;
        }
        if (config.languageExecutables.isEmpty()) {
            for (String gameExe : config.gameExecutableCandidatesFor(null)) {
                if (Files.isRegularFile(installDir.resolve(gameExe).normalize())) {
                    return true;
                }
            }
            return false;
        }
        for (String language : config.languageExecutables.keySet()) {
            for (String gameExe : config.gameExecutableCandidatesFor(language)) {
                if (Files.isRegularFile(installDir.resolve(gameExe).normalize())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Either the marker or an executable marks the folder as installed, so a copied game without
     * the marker still counts.
     */
    private boolean isClientInstalled() {
        return hasInstallMarker(config.installDir) || hasAnyGameExecutable(config.installDir);
    }

    private static boolean hasInstallMarker(Path installDir) {
        return installDir != null && Files.isRegularFile(installMarker(installDir));
    }

    /**
     * Creates the state folder if needed and overwrites the marker, so repeated installs leave one
     * small file.
     */
    private void markClientInstalled() throws IOException {
        Path marker = installMarker(config.installDir);
        Files.createDirectories(marker.getParent());
        Files.writeString(marker,
                "installed=true" + System.lineSeparator(),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
    }

    /**
     * Normalized so that marker checks compare the same path however the folder was entered.
     */
    private static Path installMarker(Path installDir) {
        return installDir.resolve(INSTALL_STATE_DIR).resolve(INSTALL_MARKER).normalize();
    }

    /**
     * Does nothing while a job runs, since the job owns the status text. Otherwise it names the
     * next of the three steps.
     */
    private void updateIdleStatus() {
        if (working) {
            return;
        }
        if (!commonInstalled) {
            statusLabel.setText("Step 1 of 3: Click DOWNLOAD GAME.");
        } else if (!hasSelectedLanguage()) {
            statusLabel.setText("Step 2 of 3: Choose your language.");
        } else if (languageReady && selectedGameExecutableExists()) {
            showReadyToPlay();
        } else {
            statusLabel.setText("Click your language to install its files.");
        }
    }

    private void showReadyToPlay() {
        statusLabel.setText("Ready to play.");
        fileLabel.setText(" ");
    }

    private void requireLanguage() {
        statusLabel.setText("Choose your language first.");
        JOptionPane.showMessageDialog(frame, "Choose your language by clicking one of the flags.",
                "Language required", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Recomputes every control from the shared flags, so it is called after any change to them and
     * not only when a job starts or ends.
     */
    private void setWorking(boolean value) {
        working = value;
        folderButton.setVisible(commonInstalled);
        applyActionButtonState(folderButton, !working && commonInstalled);
        checkButton.setText(commonInstalled ? "CHECK / REPAIR" : "DOWNLOAD GAME");
        applyActionButtonState(checkButton, !working);
        // START GAME needs all six conditions, including an executable check on disk each time
        // this runs.
        applyActionButtonState(startButton, !working && !gameLaunched
                && commonInstalled && hasSelectedLanguage() && languageReady && selectedGameExecutableExists());
        applyActionButtonState(cancelButton, working);
        boolean hasLauncherUpdate = availableLauncherUpdate != null;
        updaterUpdateButton.setVisible(hasLauncherUpdate);
        applyUpdaterUpdateButtonState(!working && !gameLaunched && hasLauncherUpdate);
        refreshLanguageSelection();
        // Progress resets only when a job starts; at the end the 100% set by the success callback
        // stays visible.
        if (working) {
            progressBar.setValue(0);
            progressBar.setString("0%");
            fileLabel.setText(" ");
        }
    }

    private void showError(String title, String message) {
        JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Blank URLs are ignored. A malformed URL or a platform without browser support throws, and
     * that is ignored too.
     */
    private void openUrl(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike Runnable, a job body may throw checked exceptions; SwingWorker passes them to done()
     * wrapped in an ExecutionException.
     */
    @FunctionalInterface
    private interface PatchWork {
        void run(PatchListener listener) throws Exception;
    }

    /**
     * Called from the worker thread; each update is posted to the event thread because Swing
     * components must not be changed elsewhere.
     */
    private final class UiPatchListener implements PatchListener {
        @Override
        public void status(String message) {
            SwingUtilities.invokeLater(() -> statusLabel.setText(message));
        }

        @Override
        public void progress(long current, long total, String fileName) {
            SwingUtilities.invokeLater(() -> {
                // A total of zero or less shows 0% instead of dividing by zero. For 3,145,728 of
                // 12,582,912 bytes, 314,572,800 / 12,582,912 gives 25.
                int value = total <= 0 ? 0 : (int) Math.min(100, current * 100 / total);
                progressBar.setValue(value);
                progressBar.setString(value + "%");
                String detail = fileName == null ? " " : fileName;
                // Sizes appear only for totals of at least 1 MiB; the example above reads "name
                // 3.0 MB / 12.0 MB".
                if (total >= 1024L * 1024L) {
                    detail += "   " + formatDownloadSize(current) + " / " + formatDownloadSize(total);
                }
                fileLabel.setText(detail);
            });
        }
    }

    /**
     * Divides by powers of 1024 with a dot as the decimal mark: 1,610,612,736 bytes gives "1.50
     * GB" and 524,288 gives "0.5 MB".
     */
    private static String formatDownloadSize(long bytes) {
        final long gibibyte = 1024L * 1024L * 1024L;
        final long mebibyte = 1024L * 1024L;
        if (bytes >= gibibyte) {
            return String.format(Locale.US, "%.2f GB", (double) bytes / gibibyte);
        }
        return String.format(Locale.US, "%.1f MB", (double) bytes / mebibyte);
    }

    /**
     * Draws the background image again under the bottom controls, darkens it, and adds three thin
     * lines along the top edge.
     */
    private static final class BottomPanel extends JPanel {
        private Image image;

        BottomPanel() {
            try {
                image = ImageIO.read(PathUtil.backgroundPath().toFile());
            } catch (Exception ignored) {
            }
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            if (image != null) {
                // The image is drawn at the parent's full size, shifted up. With a 650 px parent
                // and a 120 px panel the offset is -502, so the panel shows the image 28 px lower
                // than the background behind it.
                int yOffset = -getParent().getHeight() + getHeight() + 28;
                g.drawImage(image, 0, yOffset, getParent().getWidth(), getParent().getHeight(), this);
            } else {
                g.setColor(PANEL);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            g.setColor(new Color(0, 0, 0, 122));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(new Color(10, 9, 7, 220));
            g.drawLine(0, 0, getWidth(), 0);
            g.setColor(new Color(135, 112, 67, 150));
            g.drawLine(0, 1, getWidth(), 1);
            g.setColor(new Color(255, 235, 172, 45));
            g.drawLine(0, 2, getWidth(), 2);
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Draws the background image stretched over the whole window, or a dark fill if it cannot be
     * read, then a light dark overlay and a 2 px gold line at the top.
     */
    private static final class BackgroundPanel extends JPanel {
        private Image image;

        BackgroundPanel() {
            try {
                image = ImageIO.read(PathUtil.backgroundPath().toFile());
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Called first because this panel is opaque; the default fill is then covered by the
            // image.
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            if (image != null) {
                g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
            } else {
                g.setColor(DARK);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            g.setColor(new Color(0, 0, 0, 52));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(GOLD);
            g.setStroke(new BasicStroke(2f));
            g.drawLine(0, 0, getWidth(), 0);
            g.dispose();
        }
    }

    /**
     * A 1 px rectangle in the given colour; active tabs add a 2 px underline just above the bottom
     * edge.
     */
    private static final class ModernTabBorder extends AbstractBorder {
        private final Color line;
        private final boolean active;
        private final Insets padding;

        ModernTabBorder(Color line, boolean active, Insets padding) {
            this.line = line;
            this.active = active;
            this.padding = padding;
        }

        @Override
        public void paintBorder(Component component, Graphics graphics,
                                int x, int y, int width, int height) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(line);
            g.drawRect(x, y, width - 1, height - 1);
            if (active) {
                g.setColor(new Color(184, 139, 64));
                g.fillRect(x + 1, y + height - 3, width - 2, 2);
            }
            g.dispose();
        }

        @Override
        public Insets getBorderInsets(Component component) {
            return new Insets(padding.top + 1, padding.left + 1,
                    padding.bottom + 1, padding.right + 1);
        }

        @Override
        public Insets getBorderInsets(Component component, Insets insets) {
            Insets computed = getBorderInsets(component);
            insets.top = computed.top;
            insets.left = computed.left;
            insets.bottom = computed.bottom;
            insets.right = computed.right;
            return insets;
        }
    }

    /**
     * An antialiased rounded outline whose insets are the padding plus the line thickness.
     */
    private static final class RoundedButtonBorder extends AbstractBorder {
        private final Color line;
        private final int thickness;
        private final int arc;
        private final Insets padding;

        RoundedButtonBorder(Color line, int thickness, int arc, Insets padding) {
            this.line = line;
            this.thickness = thickness;
            this.arc = arc;
            this.padding = padding;
        }

        @Override
        public void paintBorder(Component component, Graphics graphics,
                                int x, int y, int width, int height) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(line);
            g.setStroke(new BasicStroke(thickness));
            // For a thickness of 1, thickness / 2 is 0 and the offset is raised to 1, so the line
            // is not clipped at the edge.
            int offset = Math.max(1, thickness / 2);
            g.drawRoundRect(x + offset, y + offset,
                    width - thickness - 1, height - thickness - 1, arc, arc);
            g.dispose();
        }

        @Override
        public Insets getBorderInsets(Component component) {
            return new Insets(padding.top + thickness, padding.left + thickness,
                    padding.bottom + thickness, padding.right + thickness);
        }

        @Override
        public Insets getBorderInsets(Component component, Insets insets) {
            Insets computed = getBorderInsets(component);
            insets.top = computed.top;
            insets.left = computed.left;
            insets.bottom = computed.bottom;
            insets.right = computed.right;
            return insets;
        }
    }

    /**
     * A 24x24 white fallback drawing for a missing image; any type other than the three named ones
     * gets a circle crossed by a line and two arcs.
     */
    private static final class SocialIcon implements Icon {
        private final String type;

        SocialIcon(String type) {
            this.type = type;
        }

        @Override
        public int getIconWidth() {
            return 24;
        }

        @Override
        public int getIconHeight() {
            return 24;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            if ("youtube".equals(type)) {
                g.fillRoundRect(x + 2, y + 5, 20, 14, 5, 5);
                g.setColor(new Color(10, 12, 16));
                g.fillPolygon(new int[]{x + 10, x + 10, x + 16}, new int[]{y + 8, y + 16, y + 12}, 3);
            } else if ("tiktok".equals(type)) {
                g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawLine(x + 13, y + 5, x + 13, y + 16);
                g.drawLine(x + 13, y + 5, x + 18, y + 8);
                g.drawOval(x + 5, y + 14, 9, 7);
            } else if ("discord".equals(type)) {
                g.setFont(uiFont(Font.BOLD, 18));
                g.drawString("D", x + 5, y + 20);
                g.fillOval(x + 9, y + 11, 3, 3);
                g.fillOval(x + 15, y + 11, 3, 3);
            } else {
                g.drawOval(x + 3, y + 3, 18, 18);
                g.drawLine(x + 3, y + 12, x + 21, y + 12);
                g.drawArc(x + 7, y + 3, 10, 18, 90, 180);
                g.drawArc(x + 7, y + 3, 10, 18, -90, 180);
            }
            g.dispose();
        }
    }

    /**
     * Paints a two-band gradient from the button's background colour and draws text with a soft
     * shadow; disabled buttons use a fixed dark base and grey text.
     */
    private static final class ActionButtonUI extends BasicButtonUI {
        private static final Color DISABLED_TEXT = new Color(128, 123, 112);

        @Override
        public void paint(Graphics graphics, JComponent component) {
            AbstractButton button = (AbstractButton) component;
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = button.getWidth();
            int height = button.getHeight();
            Color base = button.getBackground();
            if (!button.isEnabled()) {
                base = new Color(32, 29, 24);
            }
            // For the normal base (47, 39, 28) the top becomes (81, 73, 62) and the bottom (25,
            // 17, 6); the disabled base (32, 29, 24) gives (46, 43, 38) and (22, 19, 14).
            Color top = brighten(base, button.isEnabled() ? 34 : 14);
            Color bottom = darken(base, button.isEnabled() ? 22 : 10);
            g.setPaint(new GradientPaint(0, 1, top, 0, Math.max(2, height / 2), base));
            g.fillRect(2, 2, Math.max(0, width - 4), Math.max(0, height / 2 - 1));
            g.setPaint(new GradientPaint(0, Math.max(2, height / 2), base, 0, height - 2, bottom));
            g.fillRect(2, Math.max(2, height / 2), Math.max(0, width - 4), Math.max(0, height / 2 - 2));
            g.setColor(new Color(255, 244, 198, button.isEnabled() ? 72 : 28));
            g.drawLine(4, 3, width - 5, 3);
            g.setColor(new Color(0, 0, 0, 110));
            g.drawLine(4, height - 4, width - 5, height - 4);
            g.dispose();
            super.paint(graphics, component);
        }

        /**
         * Draws a 1 px offset shadow first and then the text. A disabled button uses DISABLED_TEXT
         * instead of its foreground colour.
         */
        @Override
        protected void paintText(Graphics graphics, AbstractButton button, Rectangle rectangle, String text) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setFont(button.getFont());
            FontMetrics fm = g.getFontMetrics();
            int mnemonic = button.getDisplayedMnemonicIndex();
            g.setColor(new Color(0, 0, 0, button.isEnabled() ? 51 : 32));
            BasicGraphicsUtils.drawStringUnderlineCharAt(
                    g, text, mnemonic, rectangle.x + 1, rectangle.y + fm.getAscent() + 1);
            g.setColor(button.isEnabled() ? button.getForeground() : DISABLED_TEXT);
            BasicGraphicsUtils.drawStringUnderlineCharAt(
                    g, text, mnemonic, rectangle.x, rectangle.y + fm.getAscent());
            g.dispose();
        }

        private static Color brighten(Color color, int amount) {
            return new Color(Math.min(255, color.getRed() + amount),
                    Math.min(255, color.getGreen() + amount),
                    Math.min(255, color.getBlue() + amount));
        }

        private static Color darken(Color color, int amount) {
            return new Color(Math.max(0, color.getRed() - amount),
                    Math.max(0, color.getGreen() - amount),
                    Math.max(0, color.getBlue() - amount));
        }
    }

    /**
     * Two nested 1 px rectangles, the shadow colour outside and the light colour inside, plus a
     * faint highlight line and a dark line within. The insets are 2 px, matching the two
     * rectangles.
     */
    private static final class LineageButtonBorder extends AbstractBorder {
        private final Color light;
        private final Color shadow;

        LineageButtonBorder(Color light, Color shadow) {
            this.light = light;
            this.shadow = shadow;
        }

        @Override
        public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setColor(shadow);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(light);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            g.setColor(new Color(255, 235, 164, 70));
            g.drawLine(x + 3, y + 2, x + width - 4, y + 2);
            g.setColor(new Color(0, 0, 0, 120));
            g.drawLine(x + 3, y + height - 3, x + width - 4, y + height - 3);
            g.dispose();
        }

        @Override
        public Insets getBorderInsets(Component component) {
            return new Insets(2, 2, 2, 2);
        }

        @Override
        public Insets getBorderInsets(Component component, Insets insets) {
            insets.top = 2;
            insets.left = 2;
            insets.bottom = 2;
            insets.right = 2;
            return insets;
        }
    }

    /**
     * Dark track and thumb drawn by hand, with text arrow buttons using the same border as the
     * action buttons.
     */
    private static final class DarkScrollBarUI extends BasicScrollBarUI {
        @Override
        protected void configureScrollBarColors() {
            trackColor = new Color(10, 10, 9, 230);
            thumbColor = new Color(78, 66, 40);
            thumbDarkShadowColor = new Color(12, 10, 8);
            thumbHighlightColor = new Color(151, 124, 70);
            thumbLightShadowColor = new Color(42, 34, 22);
        }

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return scrollButton(orientation, true);
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return scrollButton(orientation, false);
        }

        /**
         * Vertical bars get "^" and "v", horizontal bars get "<" and ">".
         */
        private JButton scrollButton(int orientation, boolean decrease) {
            String label = orientation == SwingConstants.VERTICAL
                    ? (decrease ? "^" : "v")
                    : (decrease ? "<" : ">");
            JButton button = new JButton(label) {
                @Override
                protected void paintComponent(Graphics graphics) {
                    Graphics2D g = (Graphics2D) graphics.create();
                    g.setPaint(new GradientPaint(0, 0, new Color(75, 66, 44), 0, getHeight(),
                            new Color(18, 17, 14)));
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(new Color(255, 236, 176, 75));
                    g.drawLine(1, 1, getWidth() - 2, 1);
                    g.dispose();
                    super.paintComponent(graphics);
                }
            };
            button.setContentAreaFilled(false);
            button.setOpaque(false);
            button.setFocusPainted(false);
            button.setBorder(new LineageButtonBorder(new Color(135, 112, 67), new Color(10, 9, 7)));
            button.setForeground(new Color(215, 200, 155));
            button.setFont(uiFont(Font.BOLD, 10));
            button.setMargin(new Insets(0, 0, 0, 0));
            return button;
        }

        @Override
        protected void paintTrack(Graphics graphics, JComponent component, Rectangle bounds) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(new Color(6, 7, 7, 235));
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            g.setColor(new Color(36, 35, 28, 210));
            if (scrollbar.getOrientation() == SwingConstants.VERTICAL) {
                g.fillRect(bounds.x + bounds.width / 2 - 3, bounds.y, 6, bounds.height);
                g.setColor(new Color(139, 112, 55, 115));
                g.drawLine(bounds.x + 1, bounds.y, bounds.x + 1, bounds.y + bounds.height);
                g.drawLine(bounds.x + bounds.width - 2, bounds.y, bounds.x + bounds.width - 2, bounds.y + bounds.height);
            } else {
                g.fillRect(bounds.x, bounds.y + bounds.height / 2 - 3, bounds.width, 6);
                g.setColor(new Color(139, 112, 55, 115));
                g.drawLine(bounds.x, bounds.y + 1, bounds.x + bounds.width, bounds.y + 1);
                g.drawLine(bounds.x, bounds.y + bounds.height - 2, bounds.x + bounds.width, bounds.y + bounds.height - 2);
            }
            g.dispose();
        }

        @Override
        protected void paintThumb(Graphics graphics, JComponent component, Rectangle bounds) {
            // Nothing is drawn when the thumb has no area or the content fits, which is when
            // BasicScrollBarUI disables the bar.
            if (bounds.isEmpty() || !scrollbar.isEnabled()) {
                return;
            }
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            int x = bounds.x + 3;
            int y = bounds.y + 3;
            int w = Math.max(4, bounds.width - 6);
            int h = Math.max(4, bounds.height - 6);
            g.setPaint(new GradientPaint(x, y, new Color(110, 91, 51), x + w, y + h,
                    new Color(42, 35, 23)));
            g.fillRect(x, y, w, h);
            g.setColor(new Color(184, 146, 70, 150));
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(new Color(255, 230, 164, 70));
            if (scrollbar.getOrientation() == SwingConstants.VERTICAL) {
                g.drawLine(x + 1, y + 3, x + w - 2, y + 3);
                g.drawLine(x + 1, y + h - 4, x + w - 2, y + h - 4);
            } else {
                g.drawLine(x + 3, y + 1, x + 3, y + h - 2);
                g.drawLine(x + w - 4, y + 1, x + w - 4, y + h - 2);
            }
            g.dispose();
        }
    }

    /**
     * The outer frame of the list tables: a dark outer rectangle, a gold inner one and a faint top
     * highlight, within 2 px insets.
     */
    private static final class LineageListBorder extends AbstractBorder {
        @Override
        public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(new Color(8, 7, 5, 210));
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(new Color(112, 87, 36, 150));
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            g.setColor(new Color(255, 216, 118, 55));
            g.drawLine(x + 2, y + 2, x + width - 3, y + 2);
            g.dispose();
        }

        @Override
        public Insets getBorderInsets(Component component) {
            return new Insets(2, 2, 2, 2);
        }

        @Override
        public Insets getBorderInsets(Component component, Insets insets) {
            insets.top = 2;
            insets.left = 2;
            insets.bottom = 2;
            insets.right = 2;
            return insets;
        }
    }

    /**
     * A negative index paints the header gradient; row indexes alternate between two translucent
     * shades, even rows darker.
     */
    private static final class ListRowPanel extends JPanel {
        private final int index;

        ListRowPanel(int index) {
            this.index = index;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            int width = getWidth();
            int height = getHeight();
            if (index < 0) {
                g.setPaint(new GradientPaint(0, 0, new Color(76, 65, 43, 230),
                        0, height, new Color(22, 20, 16, 235)));
                g.fillRect(0, 0, width, height);
                g.setColor(new Color(255, 238, 180, 80));
                g.drawLine(1, 1, width - 2, 1);
                g.setColor(new Color(0, 0, 0, 150));
                g.drawLine(1, height - 1, width - 2, height - 1);
            } else {
                g.setColor(index % 2 == 0 ? new Color(18, 20, 19, 178) : new Color(39, 42, 39, 150));
                g.fillRect(0, 0, width, height);
                g.setColor(new Color(255, 255, 255, index % 2 == 0 ? 10 : 16));
                g.drawLine(1, 0, width - 2, 0);
                g.setColor(new Color(0, 0, 0, 80));
                g.drawLine(1, height - 1, width - 2, height - 1);
            }
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    private static final class OpeningBadgePanel extends JPanel {
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            int width = getWidth();
            int height = getHeight();
            g.setPaint(new GradientPaint(0, 0, new Color(76, 65, 43, 220),
                    0, height, new Color(18, 17, 14, 210)));
            g.fillRect(0, 0, width, height);
            g.setColor(new Color(10, 9, 7, 220));
            g.drawRect(0, 0, width - 1, height - 1);
            g.setColor(new Color(135, 112, 67, 165));
            g.drawRect(1, 1, width - 3, height - 3);
            g.setColor(new Color(255, 235, 172, 55));
            g.drawLine(2, 2, width - 3, 2);
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Draws a translucent shadow 1 px down and right, then lets JLabel draw the text on top. The
     * label is non-opaque, so super does not cover the shadow.
     */
    private static final class ShadowLabel extends JLabel {
        ShadowLabel(String text) {
            super(text);
        }

        ShadowLabel(String text, int horizontalAlignment) {
            super(text, horizontalAlignment);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            Insets insets = getInsets();
            // Centres the text vertically inside the insets: with a 20 px inner height and a 16 px
            // font height the top lands 2 px down, and the ascent moves it to the baseline.
            int y = insets.top + (getHeight() - insets.top - insets.bottom - fm.getHeight()) / 2 + fm.getAscent();
            int textWidth = fm.stringWidth(getText());
            int x;
            if (getHorizontalAlignment() == SwingConstants.CENTER) {
                x = (getWidth() - textWidth) / 2;
            } else if (getHorizontalAlignment() == SwingConstants.RIGHT) {
                x = getWidth() - insets.right - textWidth;
            } else {
                x = insets.left;
            }
            g.setColor(new Color(0, 0, 0, 51));
            g.drawString(getText(), x + 1, y + 1);
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Draws the whole determinate bar by hand: dark track, divider ticks, a blue fill for the
     * current fraction, a frame and the centred percentage text.
     */
    private static final class GoldProgressBarUI extends BasicProgressBarUI {
        @Override
        protected void paintDeterminate(Graphics graphics, JComponent component) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            int width = component.getWidth();
            int height = component.getHeight();
            int min = progressBar.getMinimum();
            int max = progressBar.getMaximum();
            int range = max - min;
            // The fraction is clamped to 0..1; with min 0, max 100 and value 40 on a 1000 px bar
            // the fill is 400 px.
            double fraction = range <= 0 ? 0 : (double) (progressBar.getValue() - min) / range;
            fraction = Math.max(0, Math.min(1, fraction));
            int fillWidth = (int) Math.round(width * fraction);

            g.setColor(new Color(5, 6, 8));
            g.fillRect(0, 0, width, height);
            g.setPaint(new GradientPaint(0, 1, new Color(35, 32, 27),
                    0, height - 2, new Color(11, 12, 13)));
            g.fillRect(1, 1, width - 2, height - 2);

            // Ticks are at least 120 px apart: a 1000 px bar gives 125 px steps at 125, 250 and so
            // on up to 875. The fill is drawn after them and covers them.
            int step = Math.max(120, width / 8);
            g.setColor(new Color(112, 91, 50, 95));
            for (int x = step; x < width - 2; x += step) {
                g.drawLine(x, 1, x, height - 2);
                g.setColor(new Color(0, 0, 0, 95));
                g.drawLine(x + 1, 1, x + 1, height - 2);
                g.setColor(new Color(112, 91, 50, 95));
            }

            if (fillWidth > 0) {
                g.setPaint(new GradientPaint(0, 2, new Color(126, 166, 255),
                        0, height - 3, new Color(34, 74, 184)));
                // The fill is inset 2 px on each side, so 400 px of progress draws 396 px of
                // colour.
                g.fillRect(2, 3, Math.max(0, fillWidth - 4), Math.max(1, height - 6));
                g.setColor(new Color(220, 236, 255, 130));
                g.drawLine(3, 3, Math.max(3, fillWidth - 5), 3);
                g.setColor(new Color(18, 40, 118, 150));
                g.drawLine(3, height - 4, Math.max(3, fillWidth - 5), height - 4);
            }
            g.setColor(new Color(10, 9, 7, 220));
            g.drawRect(0, 0, width - 1, height - 1);
            g.setColor(new Color(135, 112, 67, 165));
            g.drawRect(1, 1, width - 3, height - 3);
            g.setColor(new Color(255, 235, 172, 55));
            g.drawLine(2, 2, width - 3, 2);

            if (progressBar.isStringPainted()) {
                String label = progressBar.getString();
                if (label == null) {
                    label = "";
                }
                FontMetrics fm = g.getFontMetrics(progressBar.getFont());
                int textX = (width - fm.stringWidth(label)) / 2;
                int textY = (height - fm.getHeight()) / 2 + fm.getAscent();
                g.setFont(progressBar.getFont());
                g.setColor(new Color(0, 0, 0, 120));
                g.drawString(label, textX + 1, textY + 1);
                g.setColor(new Color(226, 218, 198));
                g.drawString(label, textX, textY);
            }
            g.dispose();
        }

        @Override
        protected Color getSelectionForeground() {
            return ACCENT_GOLD;
        }

        @Override
        protected Color getSelectionBackground() {
            return ACCENT_GOLD;
        }
    }

    /**
     * Paints the title with a shadow, a rule line from 18 px after the text to 18 px before the
     * right edge, and a small diamond near the right end.
     */
    private static final class SectionHeaderPanel extends JPanel {
        private final String title;

        SectionHeaderPanel(String title) {
            this.title = title;
            setOpaque(false);
            setPreferredSize(new Dimension(860, 30));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int y = 16;
            g.setFont(displayFont(Font.BOLD, 12));
            FontMetrics fm = g.getFontMetrics();
            int textWidth = fm.stringWidth(title);
            g.setColor(new Color(0, 0, 0, 51));
            g.drawString(title, 1, y + 1);
            g.setColor(new Color(226, 218, 198));
            g.drawString(title, 0, y);

            int lineX = textWidth + 18;
            int lineY = y - 4;
            g.setColor(new Color(135, 112, 67, 125));
            g.drawLine(lineX, lineY, getWidth() - 18, lineY);
            g.setColor(new Color(255, 235, 172, 45));
            g.drawLine(lineX, lineY + 1, getWidth() - 18, lineY + 1);

            // On an 860 px wide header the diamond sits at x 836, unless the title is so long that
            // this would fall within 12 px of where the line starts.
            int diamondX = Math.max(lineX + 12, getWidth() - 24);
            Polygon diamond = new Polygon();
            diamond.addPoint(diamondX, lineY - 4);
            diamond.addPoint(diamondX + 4, lineY);
            diamond.addPoint(diamondX, lineY + 4);
            diamond.addPoint(diamondX - 4, lineY);
            g.setColor(new Color(135, 112, 67, 150));
            g.fillPolygon(diamond);
            g.dispose();
        }
    }

    /**
     * A translucent rounded backdrop, darker toward the bottom, with a faint gold outline and a
     * top highlight; the panel is made non-opaque so super does not cover it.
     */
    private static final class ContentPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            g.setPaint(new GradientPaint(0, 0, new Color(5, 6, 8, 82),
                    0, height, new Color(5, 6, 8, 118)));
            g.fillRoundRect(0, 0, width, height, 6, 6);
            g.setColor(new Color(255, 184, 28, 26));
            g.drawRoundRect(0, 0, width - 1, height - 1, 6, 6);
            g.setColor(new Color(255, 255, 255, 12));
            g.drawLine(8, 1, width - 9, 1);
            g.dispose();
            super.paintComponent(graphics);
        }
    }
}
