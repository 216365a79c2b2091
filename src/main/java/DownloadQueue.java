/*
 * Tracks downloads across the process and lets only one run at a time. begin records a Job in a
 * shared list, then blocks on a fair single-permit semaphore until the job may transfer. The
 * downloading thread reports progress into its Job, polls a shared pause flag and parks in
 * awaitResume, and closing the Job records the outcome and frees the slot for the next waiter. A
 * Swing dialog rebuilds its list from the shared jobs every 400 ms and toggles the pause flag,
 * which applies to every job at once. The same popup menu also offers links that open a web page
 * for the detected game in the desktop browser.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

final class DownloadQueue {
    /**
     * One fair permit, so downloads run strictly one at a time and waiting callers get the slot in
     * the order they asked for it.
     */
    private static final Semaphore SLOT = new Semaphore(1, true);
    /**
     * Monitor for the pause flag: threads in awaitResume sleep on it, and the dialog's Resume
     * click wakes them with notifyAll.
     */
    private static final Object PAUSE = new Object();
    /**
     * Guarded by synchronizing on the list itself, both when begin adds or prunes jobs and when
     * the dialog reads them.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * Global rather than per job, so one Pause click halts every active transfer; volatile so
     * download threads see a change without taking the lock.
     */
    private static volatile boolean paused;
    /**
     * Keys are class names looked up at the classpath root; the first key found decides which game
     * page openLibrary opens.
     */
    private static final Map<String, String> GAMES = Map.ofEntries(Map.entry("GtaLauncher", "gta"),
            Map.entry("DayzLauncher", "dayz"), Map.entry("WowLauncher", "wow"),
            Map.entry("RustLauncher", "rust"), Map.entry("ZoneLauncher", "stalker"),
            Map.entry("L2Launcher", "lineage2"), Map.entry("CounterStrikeLauncher", "cs"),
            Map.entry("ArmaLauncher", "arma3"), Map.entry("ValheimLauncher", "valheim"),
            Map.entry("ZomboidLauncher", "zomboid"), Map.entry("TerrariaLauncher", "terraria"),
            Map.entry("ArkLauncher", "ark"));

    private DownloadQueue() {}

    /**
     * Registers a job for uri and blocks until the download slot is free; the caller must close
     * the returned job, which releases the slot. An interrupt during the wait closes the job as
     * failed and rethrows.
     */
    static Job begin(URI uri) throws InterruptedException {
        String path = uri.getPath();
        // Labels the job with the last path segment, e.g. "/files/pack.zip" gives "pack.zip"; a
        // blank name or one longer than 120 characters falls back to the host, which may itself be
        // null.
        String label = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        if (label.isBlank() || label.length() > 120) label = uri.getHost();
        Job job = new Job(label == null ? "" : label);
        synchronized (JOBS) {
            // ArrayList.removeIf tests every element before removing any, so the size stays fixed
            // during the test: once the list holds more than 20 jobs, all finished ones go at
            // once; otherwise none do.
            JOBS.removeIf(value -> value.finished && JOBS.size() > 20);
            // Added before acquiring, so the dialog lists the job as Waiting (phase 0) while it
            // queues.
            JOBS.add(job);
        }
        try {
            SLOT.acquire();
            // Set only once the permit is held, so close never releases a permit that an
            // interrupted wait never got.
            job.acquired = true;
            job.phase = 1;
            return job;
        } catch (InterruptedException exception) {
            job.close();
            throw exception;
        }
    }

    static final class Job implements AutoCloseable {
        private final String label;
        private volatile long bytes;
        private volatile long total = -1;
        private volatile int phase; // 0 queue, 1 download, 2 pause, 3 done, 4 error
        private volatile boolean finished;
        private boolean acquired;

        private Job(String label) { this.label = label; }

        /**
         * Called by the downloader after each chunk; a size of -1 means unknown and hides the
         * total and the percentage in the dialog.
         */
        void update(long current, long size) { bytes = current; total = size; }
        boolean pauseRequested() { return paused; }

        /**
         * Blocks the calling download thread while the global flag is set and shows the job as
         * Paused; the while loop re-checks the flag after each wakeup, so a spurious wakeup
         * doesn't resume early.
         */
        void awaitResume() throws InterruptedException {
            synchronized (PAUSE) {
                while (paused) {
                    phase = 2;
                    PAUSE.wait();
                }
                phase = 1;
            }
        }

        void complete() { phase = 3; }

        /**
         * A job closed without complete() shows as failed, whether it was interrupted in the queue
         * or threw mid-transfer; finished makes it eligible for pruning in begin.
         */
        @Override public void close() {
            if (phase != 3) phase = 4;
            finished = true;
            if (acquired) SLOT.release();
        }

        private String line(LauncherLanguage language) {
            String status = switch (phase) {
                case 0 -> language.text("Очікує", "Waiting");
                case 1 -> language.text("Завантажується", "Downloading");
                case 2 -> language.text("На паузі", "Paused");
                case 3 -> language.text("Завантажено", "Downloaded");
                default -> language.text("Помилка", "Failed");
            };
            // Example: 524288 of 1048576 bytes shows "512 KiB / 1.0 MiB · 50%". Math.min caps the
            // percentage at 100, and a waiting job shows no amount at all.
            String amount = phase == 0 ? "" : "  " + units(bytes)
                    + (total > 0 ? " / " + units(total) + " · " + Math.min(100, bytes * 100 / total) + "%" : "");
            return "• " + label + " — " + status + amount;
        }
    }

    /**
     * Binary units: 1536 gives "1 KiB" by integer division, and 1572864 gives "1.5 MiB".
     * Locale.ROOT keeps the decimal point the same whatever the user's locale.
     */
    private static String units(long value) {
        if (value < 1024) return value + " B";
        if (value < 1024 * 1024) return value / 1024 + " KiB";
        return String.format(Locale.ROOT, "%.1f MiB", value / 1_048_576D);
    }

    /**
     * Appends the two library links and the queue dialog entry to a popup menu; owner anchors the
     * dialog and is the parent for any fallback message.
     */
    static void addMenu(JPopupMenu menu, Component owner, LauncherLanguage language) {
        menu.addSeparator();
        JMenuItem collections = new JMenuItem(language.text("Добірки файлів",
                "File collections"));
        collections.addActionListener(event -> openLibrary(owner, language, "collections"));
        menu.add(collections);
        JMenuItem playing = new JMenuItem(language.text("Граємо сьогодні", "Playing today"));
        playing.addActionListener(event -> openLibrary(owner, language, "events"));
        menu.add(playing);
        JMenuItem item = new JMenuItem(language.text("Черга завантажень", "Download queue"));
        item.addActionListener(event -> show(owner, language));
        menu.add(item);
    }

    /**
     * Opens a section of a web page for the game whose marker class is on the classpath, using a
     * default game when none of the marker classes is present.
     */
    static void openLibrary(Component parent, LauncherLanguage language, String section) {
        String game = "minecraft";
        for (var candidate : GAMES.entrySet()) {
            if (DownloadQueue.class.getResource("/" + candidate.getKey() + ".class") != null) {
                game = candidate.getValue();
                break;
            }
        }
        // The tag is lower-cased, e.g. zh-CN becomes "zh-cn"; Ukrainian is the page's default
        // language and adds no lang parameter.
        String languageTag = language.locale().toLanguageTag().toLowerCase(Locale.ROOT);
        URI uri = URI.create("https://launcher-site.example/launcher-builder/games/" + game
                + "/?library=1" + (languageTag.equals("uk") ? "" : "&lang=" + languageTag)
                + "#" + section);
        try {
            Desktop.getDesktop().browse(uri);
        } catch (Exception exception) {
            JTextField link = new JTextField(uri.toString());
            link.setEditable(false);
            JOptionPane.showMessageDialog(parent, link, "Launcher-Site.example",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Opens a modeless queue window and returns at once; closing it disposes the window and stops
     * the refresh timer, so polling ends with it.
     */
    static void show(Component owner, LauncherLanguage language) {
        // owner may be the window itself or any component inside one.
        Window window = owner instanceof Window value ? value : SwingUtilities.getWindowAncestor(owner);
        JDialog dialog = new JDialog(window, language.text("Черга завантажень", "Download queue"));
        DefaultListModel<String> model = new DefaultListModel<>();
        JList<String> list = new JList<>(model);
        JButton pause = new JButton();
        // Rebuilds the whole list on each tick; it reads under the JOBS lock so that begin cannot
        // change the list mid-iteration.
        Runnable refresh = () -> {
            model.clear();
            synchronized (JOBS) {
                if (JOBS.isEmpty()) model.addElement(language.text("Активних завантажень немає.",
                        "No downloads yet."));
                else JOBS.forEach(job -> model.addElement(job.line(language)));
            }
            pause.setText(paused ? language.text("Продовжити", "Resume") : language.text("Призупинити", "Pause"));
        };
        pause.addActionListener(event -> {
            synchronized (PAUSE) {
                // Flipped under the PAUSE lock so that notifyAll is called while holding the
                // monitor it signals; threads in awaitResume then see paused as false and carry
                // on.
                paused = !paused;
                if (!paused) PAUSE.notifyAll();
            }
            refresh.run();
        });
        // Swing Timer fires on the event thread, so refresh may touch the list model and button
        // directly.
        Timer timer = new Timer(400, event -> refresh.run());
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) { timer.stop(); }
        });
        dialog.add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel bottom = new JPanel();
        bottom.add(pause);
        dialog.add(bottom, BorderLayout.SOUTH);
        dialog.setMinimumSize(new Dimension(410, 210));
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        // Fills the list once before showing, so the window never opens empty for the first 400
        // ms.
        refresh.run();
        timer.start();
        dialog.setVisible(true);
    }
}
