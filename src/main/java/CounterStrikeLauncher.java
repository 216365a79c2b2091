/*
 * Runs a borderless Swing launcher for three Counter-Strike editions, drawing each page over a
 * fixed 1280x720 artwork image with absolutely positioned controls on top. main loads and crops
 * the artwork. The constructor then restores the server list, chosen edition and game folders from
 * preferences before show builds the frame. Every change of page, edition, server, filter or
 * language goes through render, which builds a fresh Screen from the current fields. Ping probes,
 * sponsored-server fetches, pack downloads, sign-in and opening links run in SwingWorkers whose
 * done methods update fields on the event thread and render only while the frame is still
 * displayable.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * All UI state lives in this object's fields; each Screen is a throwaway view built from them, so
 * a change must update a field and then call render to become visible.
 */
public final class CounterStrikeLauncher {
    /**
     * Design canvas size: every rectangle passed to place is in this coordinate space, and main
     * rejects artwork that is not exactly this wide or is shorter than this tall.
     */
    private static final int ART_WIDTH = 1280;
    private static final int ART_HEIGHT = 720;

    /**
     * Palette: PANEL is the default fill, ROW an unselected list row, ACTIVE a selected or
     * highlighted item, GOLD the focus outline and emphasis text, MUTED secondary text.
     */
    private static final Color PANEL = new Color(29, 43, 54);
    private static final Color ROW = new Color(40, 58, 71);
    private static final Color ACTIVE = new Color(37, 78, 90);
    private static final Color GOLD = new Color(255, 202, 115);
    private static final Color TEXT = new Color(232, 242, 248);
    private static final Color MUTED = new Color(173, 200, 211);
    /**
     * Default store and forum links; when a project is configured they are passed to project.store
     * and project.forum, which decide what is actually opened.
     */
    private static final URI STORE = URI.create("https://arclight.example/store/");
    private static final URI FORUM = URI.create(
            "https://arclight.example/forum/51-launcher/");
    private static final URI MARKET = URI.create(
            "https://steamcommunity.com/market/search?appid=730");
    /**
     * Keyed by the English text that t receives, so editing an English string at a call site makes
     * the lookup miss and t falls back to DesktopGameLanguage.text with the inline pair.
     */
    private static final Map<String,String[]> LOCALES = LauncherLanguage.load("/locales/cs.tsv", 9);

    enum Edition {
        CS2("CS2", 730, "cs2"), GOLDSRC("CS 1.6", 10, "cs16"), SOURCE("CS:Source", 240, "css");
        final String label; final int app; final String promotionGame;
        Edition(String label, int app, String promotionGame) {
            this.label = label; this.app = app; this.promotionGame = promotionGame;
        }
        /**
         * A category belongs to an edition by enum name, and the extra DM category also counts as
         * CS2: CS2.accepts("DM") is true, GOLDSRC.accepts("DM") is false.
         */
        boolean accepts(String category) {
            return name().equals(category) || this == CS2 && "DM".equals(category);
        }
    }

    /**
     * Each page has its Ukrainian and English tab text, the suffix of its /cs-<art>.jpg
     * background, and the tab's x and width on the design canvas at y 85; NEWS names the home art
     * and main copies the HOME image for it instead of loading a file.
     */
    private enum Page {
        HOME("Огляд", "Overview", "home", 409, 63), SERVERS("Сервери", "Servers", "servers", 474, 65),
        PACKS("Збірки та скіни", "Packs and skins", "packs", 541, 106),
        TOURNAMENTS("Турніри", "Tournaments", "tournaments", 648, 65),
        STORE("Магазин IC5", "IC5 store", "store", 714, 86),
        NEWS("Новини", "News", "home", 801, 70);
        final String uk, en, art; final int x, width;
        Page(String uk,String en,String art,int x,int width){this.uk=uk;this.en=en;this.art=art;this.x=x;this.width=width;}
    }

    /**
     * Category is one of CS2, GOLDSRC, SOURCE or DM; demo marks the built-in examples, which are
     * excluded from saving, show demo text as status and launch without a connect argument.
     */
    private record Server(String name, String address, String category, boolean demo) {
        Edition edition() {
            // Any category other than GOLDSRC or SOURCE, DM included, maps to CS2.
            return switch (category) { case "GOLDSRC"->Edition.GOLDSRC; case "SOURCE"->Edition.SOURCE; default->Edition.CS2; };
        }
        /**
         * Tab-separated form written to the "servers" preference, one server per line; the demo
         * flag is not stored, and the constructor reads every row back with demo false.
         */
        String saved() {return name+"\t"+address+"\t"+category;}
        /**
         * Filter indices follow the SERVER_FILTERS buttons: 0 all, 1 to 3 by edition, 4 and above
         * only category DM. A DM server therefore appears under filters 0, 1 and 4, because its
         * edition is CS2.
         */
        boolean matches(int filter) {
            return switch (filter) { case 0->true; case 1->edition()==Edition.CS2; case 2->edition()==Edition.GOLDSRC;
                case 3->edition()==Edition.SOURCE; default->category.equals("DM"); };
        }
    }

    /**
     * Added only when no project is configured and no saved server has the same address; the
     * Servers page compares the list against this one to decide whether the artwork's painted rows
     * can be used.
     */
    private static final List<Server> DEMO = List.of(
            new Server("ARCLIGHT · CS2 Public #1", "cs.arclight.example:27015", "CS2", true),
            new Server("ARCLIGHT · CS 1.6 Класика UA #2", "cs16.arclight.example:27016", "GOLDSRC", true),
            new Server("ARCLIGHT · CS:Source Mix #3", "css.arclight.example:27017", "SOURCE", true));

    /**
     * Index 0 is unused text because the "All servers" button builds its own translated label with
     * a count.
     */
    private static final String[] SERVER_FILTERS = {"", "CS2 Community", "CS 1.6 HD", "CS:Source v93", "DM / AWP"};
    /**
     * Each pair is Ukrainian then English; the index also selects the label used by tournament
     * when the View button is pressed.
     */
    private static final String[][] TOURNAMENT_FILTERS = {{"Активні турніри", "Active tournaments"},
        {"5×5 Mix", "5×5 Mix"}, {"1×1 Aim / AWP", "1×1 Aim / AWP"}, {"Топ гравців ELO", "ELO rankings"}};
    private static final String[][] STORE_FILTERS = {{"Усі пропозиції", "All offers"},
        {"VIP та привілеї", "VIP and perks"}, {"Скіни та ножі", "Skins and knives"},
        {"Моделі гравців", "Player models"}};
    /**
     * Each row holds Ukrainian name, English name and price text; offer and the store filter lists
     * refer to rows by index (0 and 1 are VIP, 2 is knives).
     */
    private static final String[][] OFFERS = {
        {"Колекція «Кібер-Страж» + VIP (30 днів)", "Cyber Guard collection + 30-day VIP", "390 PG"},
        {"VIP-статус (30 днів)", "VIP status (30 days)", "150 PG"},
        {"Набір ножів «Азімов & Градієнт»", "Asiimov & Fade knife set", "220 PG"}};

    private final DesktopProject project = new DesktopProject(CounterStrikeLauncher.class);
    /**
     * Preference keys used here: "servers", "edition", "server.<EDITION>", "folder.<EDITION>" and
     * "last-cfg.<EDITION>"; the language setting is read and written through DesktopGameLanguage.
     */
    private final java.util.prefs.Preferences settings = project.preferences(CounterStrikeLauncher.class, "counter-strike");
    private final JFrame frame = new JFrame(project.configured() ? project.title() : "ARCLIGHT · Counter-Strike");
    private final Map<Page,BufferedImage> art;
    private final List<Server> servers = new ArrayList<>();
    /**
     * Last successful probe result per address, replaced only by a later successful probe of the
     * same address.
     */
    private final Map<String,RustQuery.Status> statuses = new LinkedHashMap<>();
    /**
     * Sponsored rows per edition from the last successful fetch; a failed fetch removes the entry,
     * which also hides the "No active promotions" note.
     */
    private final Map<Edition,List<CsPromotions.Ad>>promotions=new EnumMap<>(Edition.class);
    /**
     * Time of the last completed fetch per edition, successful or not, used by refreshPromotions
     * to space requests.
     */
    private final Map<Edition,Long>fetchedPromotions=new EnumMap<>(Edition.class);
    /**
     * Editions with a fetch in flight, so a second request for the same edition is not started
     * while one runs.
     */
    private final Set<Edition>loadingPromotions=new HashSet<>();
    /**
     * Impression keys already reported in this run, so each sponsored entry is counted once
     * however often the page is rebuilt.
     */
    private final Set<String>countedPromotions=new HashSet<>();
    /**
     * Holds only paths that were directories when loaded or that the user picked in folder.
     */
    private final Map<Edition,Path> folders = new EnumMap<>(Edition.class);
    private LauncherLanguage language = DesktopGameLanguage.read(settings, "");
    private Page page = Page.HOME; private Edition edition = Edition.CS2; private Server server;
    /**
     * packDownload is non-null while a pack download runs, which disables every Download button;
     * downloadNotice, once set, replaces the last-CFG line on the packs page.
     */
    private ForumIdentity account; private final List<DesktopProject.Pack>downloads; private SwingWorker<ForumIdentity,Void>signingIn; private SwingWorker<Path,Integer>packDownload; private String downloadNotice;
    /**
     * Address of the probe in flight and of the last failed probe; the empty string means none,
     * and probe refuses to start while checking is non-empty.
     */
    private String checking = "", failed = "";
    /**
     * serverOffset is the index of the first listed row and moves in steps of three, one page of
     * rows.
     */
    private int serverFilter, serverOffset, tournamentFilter, storeFilter;

    /**
     * Packs from the project take precedence; the defaults passed in by main are used only when
     * the project supplies none.
     */
    private CounterStrikeLauncher(Map<Page,BufferedImage> art, List<DesktopProject.Pack> downloads) {
        this.art=art;List<DesktopProject.Pack>configured=project.packs();this.downloads=configured.isEmpty()?downloads:configured;
        // A configured project's servers are handed to DesktopProject.updateServers in saved form
        // before the saved list is read, so the loop below sees whatever that call writes.
        if(project.configured())DesktopProject.updateServers(settings,project.servers().stream().map(s->new Server(s.name(),s.address(),s.category(),false).saved()).toList(),1);
        // An empty preference splits into one empty row of one field, which the length check
        // skips; the -1 limit keeps trailing empty fields, so "name\taddr\t" still yields three
        // parts.
        for (String row : settings.get("servers", "").split("\n")) {
            String[] p = row.split("\t", -1); if (p.length == 3) servers.add(new Server(p[0], p[1], p[2], false));
        }
        // Demo rows go after the saved ones and are dropped for any address the user already
        // saved.
        if(!project.configured())for (Server demo : DEMO) if (servers.stream().noneMatch(s -> s.address().equals(demo.address()))) servers.add(demo);
        String saved = settings.get("edition", "");
        // An unknown or missing saved edition leaves the CS2 default.
        for (Edition item : Edition.values()) {
            if (item.name().equals(saved)) edition = item;
            // A saved folder that no longer exists, is not a directory, or is not a valid path is
            // silently dropped for this run.
            try {
                String path = settings.get("folder." + item.name(), "");
                if (!path.isBlank() && Files.isDirectory(Path.of(path))) folders.put(item, Path.of(path));
            } catch (java.nio.file.InvalidPathException ignored) {}
        }
        // Runs last because selectedFor needs both the finished server list and the restored
        // edition.
        server = selectedFor(edition);
    }

    public static void main(String[] args) throws IOException {
        EnumMap<Page,BufferedImage> art=new EnumMap<>(Page.class);
        // Loads one image per page except NEWS; a missing, unreadable, wrongly sized or too-short
        // image throws and ends startup. An image 1280x800 is cropped to its top 1280x720, while
        // 1280x720 is used as is.
        for(Page page:Page.values())if(page!=Page.NEWS)try(var input=CounterStrikeLauncher.class.getResourceAsStream("/cs-"+page.art+".jpg")){var image=input==null?null:javax.imageio.ImageIO.read(input);if(image==null||image.getWidth()!=ART_WIDTH||image.getHeight()<ART_HEIGHT)throw new IOException("Counter-Strike artwork: "+page.art);art.put(page,image.getHeight()==ART_HEIGHT?image:image.getSubimage(0,0,ART_WIDTH,ART_HEIGHT));}
        // NEWS has no image of its own and shows the home artwork.
        art.put(Page.NEWS,art.get(Page.HOME));
        // With the single argument --check the artwork is still validated, a summary line is
        // printed and no window is opened.
        if(args.length==1&&args[0].equals("--check")){System.out.println("ARCLIGHT · Counter-Strike · CS2 / CS 1.6 / Source · "+LauncherLanguage.values().length+" languages");return;}
        List<DesktopProject.Pack> packs=CsPacks.defaults();
        // The launcher is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> new CounterStrikeLauncher(art,packs).show());
    }

    // The locale table supplies every language except Ukrainian and English, which come from the call site.
    private String t(String uk, String en) { var values = LOCALES.get(en); return values == null || language == LauncherLanguage.UK || language == LauncherLanguage.EN ? DesktopGameLanguage.text(language, uk, en) : language.translation(values); }

    private void show() {
        // The window has no system title bar; Screen's drag strip and its minimize, maximize and
        // close buttons take its place. The language is applied before the first Screen is built.
        language.applyToSwing(); frame.setUndecorated(true); frame.setSize(ART_WIDTH, ART_HEIGHT);
        // The minimum size keeps the same 16:9 ratio as the artwork, three quarters of the design
        // size in each direction.
        frame.setMinimumSize(new Dimension(960, 540)); frame.setLocationRelativeTo(null);
        // DISPOSE_ON_CLOSE lets windowClosed fire; the state listener rebuilds the screen on
        // maximize, restore and minimize.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); frame.addWindowStateListener(event -> render());
        // Every 15 seconds, while the Servers page is open and the window is not minimized, asks
        // for new promotions; refreshPromotions' own time gate keeps actual fetches to one per
        // edition per minute.
        javax.swing.Timer promotionRefresh=new javax.swing.Timer(15_000,e->{if(page==Page.SERVERS&&(frame.getExtendedState()&JFrame.ICONIFIED)==0)refreshPromotions();});
        // Closing stops the timer and cancels a pending sign-in; other workers return early in
        // done once the frame is no longer displayable.
        frame.addWindowListener(new WindowAdapter(){public void windowClosed(WindowEvent event){promotionRefresh.stop();if(signingIn!=null)signingIn.cancel(true);}});
        // The timer starts before the first render so the Servers page, if shown, is refreshed
        // from the start.
        promotionRefresh.start(); render(); frame.setVisible(true);
    }

    /**
     * Every component is recreated, so anything set on old components, such as focus or an open
     * popup, is lost on each render.
     */
    private void render() { frame.setContentPane(new Screen()); frame.revalidate(); frame.repaint(); }
    /**
     * Entering the Servers page asks for promotions before drawing, so cached rows show at once
     * and fresh ones arrive by a later render.
     */
    private void go(Page target) { page = target; if(page==Page.SERVERS)refreshPromotions(); render(); }

    /**
     * Filters 1 and 4 fetch CS2 ads, 2 GOLDSRC, 3 SOURCE, and filter 0 follows the current
     * edition; with SOURCE chosen, filter 0 fetches SOURCE ads and filter 4 switches to CS2.
     */
    private Edition promotionEdition(){return switch(serverFilter){case 1,4->Edition.CS2;case 2->Edition.GOLDSRC;case 3->Edition.SOURCE;default->edition;};}
    // Fetches sponsored servers at most once a minute per edition.
    private void refreshPromotions(){Edition target=promotionEdition();long last=fetchedPromotions.getOrDefault(target,0L);if(System.currentTimeMillis()-last<60_000||!loadingPromotions.add(target))return;
        // The timestamp is stored even on failure, so a failing request is retried no sooner than
        // a minute later. The page is redrawn only if it is still Servers and the filter still
        // targets the same edition, so a late result for another edition does not redraw.
        new SwingWorker<List<CsPromotions.Ad>,Void>(){protected List<CsPromotions.Ad>doInBackground()throws Exception{return CsPromotions.fetch(target);}protected void done(){loadingPromotions.remove(target);fetchedPromotions.put(target,System.currentTimeMillis());if(!frame.isDisplayable())return;try{promotions.put(target,get());}catch(Exception error){promotions.remove(target);}if(page==Page.SERVERS&&target==promotionEdition())render();}}.execute();}

    /**
     * ad is null for saved and demo rows and set for sponsored ones.
     */
    private record ServerRow(Server server,CsPromotions.Ad ad){}
    /**
     * Active ads come first in fetched order, filtered by serverFilter and de-duplicated by
     * address; then local servers, skipping any whose address is already shown as an ad of the
     * promotion edition. A saved CS2 server at the same address as a CS2 ad therefore appears only
     * once, as the sponsored row.
     */
    private List<ServerRow>serverRows(){List<ServerRow>rows=new ArrayList<>();Set<String>active=new HashSet<>();for(CsPromotions.Ad ad:promotions.getOrDefault(promotionEdition(),List.of())){if(!ad.active())continue;Server server=new Server(ad.name(),ad.address(),ad.category(),false);if(server.matches(serverFilter)&&active.add(server.address()))rows.add(new ServerRow(server,ad));}for(Server server:servers)if(server.matches(serverFilter)&&(server.edition()!=promotionEdition()||!active.contains(server.address())))rows.add(new ServerRow(server,null));return rows;}

    /**
     * Lays out components in design coordinates through place; doLayout scales them to the panel
     * and paintComponent draws the current page's artwork behind them.
     */
    private final class Screen extends JPanel {
        Screen() {
            // Null layout, because doLayout sets every bound; the transparent strip along the top
            // acts as the title bar for dragging.
            super(null); var drag = new JPanel(); drag.setOpaque(false); var mouse = new MouseAdapter() {
                private Point pointer, origin;
                // Remembers the pointer on screen and the window's position at press time, so
                // dragging moves by the offset from that point.
                public void mousePressed(MouseEvent event) { pointer = event.getLocationOnScreen(); origin = frame.getLocation(); }
                // Example: pressed at (500, 40) with the frame at (100, 100), dragged to (520, 60)
                // moves the frame to (120, 120); nothing moves while maximized.
                public void mouseDragged(MouseEvent event) { if (pointer == null || (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) return; Point p = event.getLocationOnScreen(); frame.setLocation(origin.x + p.x - pointer.x, origin.y + p.y - pointer.y); }
            };
            drag.addMouseListener(mouse); drag.addMouseMotionListener(mouse); place(drag, 66, 37, 1073, 22);
            hit(t("Згорнути", "Minimize"), () -> frame.setState(Frame.ICONIFIED), 1143, 37, 28, 23);
            // Toggles between fully maximized and normal; the window state listener then renders
            // again.
            hit(t("Розгорнути", "Maximize"), () -> frame.setExtendedState((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0 ? Frame.MAXIMIZED_BOTH : Frame.NORMAL), 1172, 37, 29, 23);
            // dispose fires windowClosed, which stops the promotion timer and cancels sign-in.
            hit(t("Закрити", "Close"), frame::dispose, 1202, 37, 29, 23);
            for (Page item : Page.values()) {
                String text = t(item.uk, item.en);
                // In Ukrainian the tab text is already in the artwork, so only transparent hit
                // areas are placed; in other languages, or on News, drawn buttons are used and the
                // current page's tab is highlighted.
                if (language == LauncherLanguage.UK && page != Page.NEWS) hit(text, () -> go(item), item.x, 85, item.width, 30);
                else control(text, () -> go(item), item == page ? ACTIVE : PANEL, item.x, 85, item.width, 30);
            }
            // A configured project's title is drawn over the title area of the artwork.
            if(project.configured())label(project.title(),PANEL,TEXT,134,84,246,32,16);
            var langButton = control(DesktopGameLanguage.code(language), null, PANEL, 987, 85, 52, 28);
            langButton.setToolTipText(language.menuLabel());langButton.getAccessibleContext().setAccessibleName(language.menuLabel());
            // Picking a language saves it, applies it to Swing and renders, so every t call runs
            // again in the new language.
            langButton.addActionListener(event -> language.showMenu(langButton, selected -> {language = selected; DesktopGameLanguage.save(settings,language); selected.applyToSwing(); render();}, true));
            // Shows the signed-in name or a sign-in prompt; profile handles both cases.
            control(account == null ? t("Вхід · IC5", "Sign in · IC5") : account.name(), CounterStrikeLauncher.this::profile, PANEL, 1044, 83, page == Page.HOME ? 157 : 140, 36);
            // Only the page body differs; everything placed after this switch is shared by all
            // pages.
            switch (page) { case HOME -> home(); case SERVERS -> servers(); case PACKS -> packs();
                case TOURNAMENTS -> tournaments(); case STORE -> shop(); case NEWS -> news(); }
            label(t("Інвентар і скіни", "Inventory and skins"), PANEL, TEXT, 875, 470, 204, 46, 13);
            control(t("Скіни Steam", "Steam skins"), () -> open(MARKET), PANEL, 817, 528, 91, 25);
            control(t("Конфіги CFG", "CFG profiles"), CounterStrikeLauncher.this::configs, PANEL, 914, 528, 98, 25);
            control(t("Магазин IC5", "IC5 store"), () -> go(Page.STORE), PANEL, 1018, 528, 111, 25);
            int editionY = page == Page.HOME ? 574 : 568, serverX = 308;
            control(edition.label + " ▾", CounterStrikeLauncher.this::editionPicker, PANEL, 106, editionY, 194, 25);
            // The selected server's address doubles as a link to the Servers page.
            control(server == null ? t("Сервер не вибрано", "No server selected") : server.address(), () -> go(Page.SERVERS), PANEL, serverX, editionY, 197, 25);
            label(t("Запуск і перевірка через Steam", "Launch and verify through Steam"), PANEL, MUTED, 105, editionY + 29, 398, 25, 12);
            control(t("Папка гри", "Game folder"), CounterStrikeLauncher.this::folder, PANEL, 106, editionY + 60, 78, 23);
            control(t("Перевірити файли", "Verify files"), () -> open(verifyUri(edition)), PANEL, 190, editionY + 60, 111, 23);
            control(t("Додати сервер", "Add server"), CounterStrikeLauncher.this::addServer, PANEL, serverX - 2, editionY + 60, 108, 23);
            int actionX = page == Page.HOME ? 527 : 520;
            // In Ukrainian the play button is part of the artwork, so a label plus a transparent
            // hit area is used; other languages get a drawn button.
            if (language == LauncherLanguage.UK) {
                label("Steam · " + edition.label, new Color(245, 169, 44), new Color(71, 42, 12), actionX + 20, editionY + 47, 128, 19, 12);
                hit(t("ГРАТИ", "PLAY"), CounterStrikeLauncher.this::play, actionX, editionY, 165, 80);
            } else control(t("▷ ГРАТИ", "▷ PLAY"), CounterStrikeLauncher.this::play, new Color(151, 101, 31), actionX, editionY, 165, 80);
        }

        private void home() {
            // Without a configured project the header reads as a demo launcher.
            if(project.configured())label(project.title(),PANEL,GOLD,95,188,553,29,18);
            else label(t("ЛАУНЧЕР СПІЛЬНОТИ · ДЕМО", "COMMUNITY LAUNCHER · DEMO"), PANEL, MUTED, 95, 187, 272, 24, 13);
            label(t("Запуск через Steam", "Launch with Steam"), PANEL, TEXT, 95, 354, 439, 34, 13);
            label(server == null ? t("Сервер ще не вибрано", "No server selected") : server.address(), PANEL, TEXT, 107, 421, 218, 28, 16);
            // Status text for the selected server comes from status, which reflects demo data, an
            // in-flight probe, a failure or the last result.
            label(status(server), PANEL, MUTED, 106, 450, 247, 39, 12);
            var copy = control("IP", CounterStrikeLauncher.this::copyAddress, PANEL, 323, 426, 38, 24);
            copy.setToolTipText(t("Копіювати адресу", "Copy address"));copy.getAccessibleContext().setAccessibleName(copy.getToolTipText());
            // These hit areas over the artwork's edition tabs switch edition without leaving the
            // home page.
            hit("CS2 Community", () -> changeEdition(Edition.CS2), 94, 318, 111, 29); hit("CS 1.6 HD", () -> changeEdition(Edition.GOLDSRC), 211, 318, 77, 29);
            hit("CS:Source", () -> changeEdition(Edition.SOURCE), 293, 318, 106, 29);
        }

        private void servers() {
            control(t("Просувати сервер", "Promote a server"), () -> open(CsPromotions.PLANS), PANEL, 446, 175, 137, 28);
            control(t("Додати IP", "Add address"), CounterStrikeLauncher.this::addServer, PANEL, 586, 175, 92, 28);
            int[] filterX = {108, 214, 322, 399, 502}, filterW = {100, 103, 72, 99, 72};
            // Button 0 shows the size of the whole list, not of the filtered rows; choosing a
            // filter returns to the first page and may fetch promotions for the edition that
            // filter targets.
            for (int i = 0; i < filterX.length; i++) { final int value = i; control(i == 0 ? t("Усі сервери", "All servers") + " (" + servers.size() + ")" : SERVER_FILTERS[i], () -> {serverFilter = value; serverOffset = 0; refreshPromotions(); render(); }, serverFilter == i ? ACTIVE : PANEL, filterX[i], 241, filterW[i], 29); }
            List<ServerRow> visible=serverRows(); Edition sponsorEdition=promotionEdition();
            // The note appears only after a fetch for this edition has succeeded and none of its
            // ads are active for the current filter.
            if(promotions.containsKey(sponsorEdition)&&visible.stream().noneMatch(row->row.ad()!=null))label(t("Немає активної реклами","No active promotions") + " · " + sponsorEdition.label,PANEL,MUTED,108,215,310,21,11);
            // With the untouched demo list the server rows are painted into the artwork, so only hit areas are added.
            boolean demoList = !project.configured() && language == LauncherLanguage.UK && servers.equals(DEMO) && server == DEMO.get(0) && serverFilter == 0 && visible.stream().noneMatch(row->row.ad()!=null);
            // Uses the artwork's painted rows only when no project is configured, the language is
            // Ukrainian, the list is exactly the demo list in order, the first demo is selected,
            // filter 0 is on and no ads are shown; anything else falls back to drawn rows.
            if (demoList) for (int i = 0; i < DEMO.size(); i++) { Server demo = DEMO.get(i); int y = new int[]{286,372,438}[i], h = new int[]{77,56,57}[i]; hit(t("Обрати", "Select") + " · " + demo.name(), () -> selectServer(demo), 110, y, 568, h); }
            else {
                box(PANEL, 104, 276, 578, 224);
                if (visible.isEmpty()) label(t("Серверів у цій категорії ще немає", "No servers in this category"), PANEL, MUTED, 116, 291, 535, 45, 14);
                // Pulls the offset back to the start of the last page, e.g. 4 rows with offset 6
                // give min(6, 3) = 3, and an empty list gives 0.
                serverOffset = Math.min(serverOffset, visible.isEmpty() ? 0 : ((visible.size() - 1) / 3) * 3);
                // At most three rows per page, stopping early on the last page.
                for (int row = 0; row < 3 && serverOffset + row < visible.size(); row++) {
                    // Rows are 68 units apart; the selected server and every sponsored row get the
                    // ACTIVE fill.
                    ServerRow entry=visible.get(serverOffset+row); Server item=entry.server();CsPromotions.Ad ad=entry.ad(); int y = 287 + row * 68; Color fill = item.equals(server)||ad!=null ? ACTIVE : ROW; box(fill, 111, y, 567, 60);
                    // Sponsored rows carry a label prefix, gold text and narrower labels to leave
                    // room for the About button.
                    label(ad==null?item.name():t("Реклама","Sponsored")+" · "+item.name(), fill, ad==null?TEXT:GOLD, 117, y + 5, ad==null?446:360, 24, 14); label(item.address() + " · " + status(item), fill, MUTED, 117, y + 30, ad==null?446:360, 23, 11);
                    var choose=control(item.equals(server) ? t("Обрано", "Selected") : t("Обрати", "Select"), () -> selectServer(item), fill, 581, y + 14, 87, 32);
                    // The impression is recorded on a later event so the new Screen is installed
                    // and laid out, letting recordImpression's isShowing check succeed.
                    if(ad!=null){var about=control(t("Про сервер","About server"),()->open(ad.project()),fill,480,y+14,91,32);SwingUtilities.invokeLater(()->recordImpression(ad,about));}
                    else if(!item.demo()){var menu=new JPopupMenu();var remove=new JMenuItem(t("Прибрати сервер","Remove server"));remove.addActionListener(event->removeServer(item));menu.add(remove);choose.setComponentPopupMenu(menu);}
                }
            }
            // Under the list the status always refers to the selected server, not to a row.
            label(status(server), PANEL, MUTED, 106, 503, 225, 29, 11);
            // Paging moves by three rows; the buttons appear only when an earlier or later page
            // exists.
            if (serverOffset > 0) control("‹", () -> { serverOffset -= 3; render(); }, PANEL, 333, 505, 32, 24);
            if (serverOffset + 3 < visible.size()) control("›", () -> { serverOffset += 3; render(); }, PANEL, 368, 505, 32, 24);
            control(t("Копіювати IP","Copy address"), CounterStrikeLauncher.this::copyAddress, PANEL, 438, 505, 106, 24); control(t("Оновити пінг","Refresh ping"), CounterStrikeLauncher.this::probe, ACTIVE, 550, 505, 127, 24);
        }

        // Counts an impression only once per key and only while the sponsored row is actually visible.
        private void recordImpression(CsPromotions.Ad ad,JButton anchor){if(page==Page.SERVERS&&(frame.getExtendedState()&JFrame.ICONIFIED)==0&&anchor.isShowing()&&ad.active()){String url=ad.impression().toString();if(countedPromotions.add(LauncherFeed.impressionKey(url)))LauncherFeed.impression(url);}}

        private void packs() {
            control(t("Імпорт CFG","Import CFG"), CounterStrikeLauncher.this::importConfig, PANEL, 580, 191, 98, 27);
            // A download status, once set, stays in place of the last imported CFG line.
            label(downloadNotice==null?lastConfig():downloadNotice,PANEL,MUTED,108,246,559,31,12);
            for (int i = 0; i < 3; i++) {
                // The first three editions in declaration order each get a row; packs match by the
                // pack's edition string equal to the enum name.
                final Edition item=Edition.values()[i];final List<DesktopProject.Pack>offers=downloads.stream().filter(entry->entry.edition().equals(item.name())).toList();final int y = new int[]{291,362,435}[i], actionX=562,actionY=y+17; Color fill = item == edition ? ACTIVE : ROW;
                // Only the first matching pack's name is shown; choosePack asks which one when
                // there are several.
                box(fill, 151, y, 525, 60); label(offers.isEmpty()?item.label:offers.get(0).name(),fill,TEXT,164,y+3,381,26,14); label(offers.isEmpty()?t("Пакет не налаштовано","No pack configured"):t("ZIP · CFG-пакет · перевірка SHA-256","ZIP · CFG pack · SHA-256 verification"),fill,MUTED,164,y+31,378,22,11);
                // Without a pack the button opens Steam's file check for that edition; with packs
                // it is disabled while any download runs.
                var action=control(offers.isEmpty()?t("Steam","Steam"):t("Завантажити","Download"),()->{if(offers.isEmpty())open(verifyUri(item));else choosePack(item,offers);},fill,actionX,actionY,107,27);if(!offers.isEmpty()){action.getAccessibleContext().setAccessibleName(t("Завантажити","Download")+" · "+item.label);action.setEnabled(packDownload==null);}
            }
        }

        private void tournaments() {
            control(t("Створити команду", "Create a team"), () -> tournament(0), PANEL, 547, 169, 132, 28);
            int[] x = {109, 214, 274, 370}, w = {98, 55, 89, 97};
            // The chosen filter index is also the index passed to tournament by the View button.
            for (int i = 0; i < x.length; i++) { final int value = i; control(t(TOURNAMENT_FILTERS[i][0], TOURNAMENT_FILTERS[i][1]), () -> { tournamentFilter = value; render(); }, i == tournamentFilter ? ACTIVE : PANEL, x[i], 229, w[i], 25); }
            // Filter 0 lays buttons over the tournament card painted in the artwork; other filters
            // draw an empty panel with a single View button.
            if (tournamentFilter == 0) {
                label(t("ДЕМО-ТУРНІР · 5×5", "DEMO TOURNAMENT · 5×5"), ACTIVE, GOLD, 123, 319, 161, 21, 11);
                label(t("Турнірна картка для прикладу", "Sample tournament card"), ROW, MUTED, 120, 361, 427, 31, 12); control(t("Детальніше", "Details"), () -> tournament(1), ACTIVE, 568, 360, 99, 31);
                // Indices 2 and 3 open the cup and rankings entries of the label list in
                // tournament.
                control(t("Детальніше", "Details"), () -> tournament(2), PANEL, 301, 469, 77, 22); control(t("Рейтинг", "Rankings"), () -> tournament(3), PANEL, 579, 469, 85, 22);
            } else {
                box(PANEL, 107, 259, 574, 243); label(t(TOURNAMENT_FILTERS[tournamentFilter][0], TOURNAMENT_FILTERS[tournamentFilter][1]), ROW, GOLD, 120, 278, 546, 40, 18);
                control(t("Переглянути", "View"), () -> tournament(tournamentFilter), ACTIVE, 120, 333, 137, 33);
            }
            label(t("Реєстрація команд і рейтинг потребують інтеграції", "Team registration and rankings require integration"), PANEL, MUTED, 106, 502, 566, 27, 11);
        }

        private void shop() {
            // A configured project replaces the whole store body with the panel from
            // project.entries.
            if(project.configured())place(project.entries(true,language,project.store(STORE),CounterStrikeLauncher.this::open),94,150,600,384);
            else {
                label(t("ДЕМО-КАТАЛОГ", "DEMO CATALOG"), PANEL, GOLD, 483, 165, 116, 32, 12);
                control(t("Поповнення", "Top up"), () -> open(STORE), ACTIVE, 606, 170, 75, 27);
                int[] x = {106, 202, 301, 392}, w = {90, 91, 85, 97};
                for (int i = 0; i < x.length; i++) { final int value = i; control(t(STORE_FILTERS[i][0], STORE_FILTERS[i][1]), () -> { storeFilter = value; render(); }, storeFilter == i ? ACTIVE : PANEL, x[i], 224, w[i], 27); }
                // Filter 0 relies on offers painted in the artwork and only adds buttons over
                // them.
                if (storeFilter == 0) {
                    control(t("Переглянути", "View offer"), () -> offer(0), ACTIVE, 191, 359, 87, 26);
                    control(t("Переглянути", "View offer"), () -> offer(1), ACTIVE, 310, 470, 76, 25); control(t("Переглянути", "View offer"), () -> offer(2), ACTIVE, 604, 470, 76, 25);
                } else {
                    // Filter 1 shows offers 0 and 1, filter 2 offer 2, and filter 3 nothing, which
                    // shows the empty message.
                    box(PANEL, 105, 255, 579, 250); List<Integer> visible = storeFilter == 1 ? List.of(0, 1) : storeFilter == 2 ? List.of(2) : List.of();
                    if (visible.isEmpty()) label(t("У цій категорії ще немає пропозицій", "No offers in this category"), PANEL, MUTED, 117, 275, 536, 38, 15);
                    // Each offer becomes one full-width button, rows 59 units apart, with its
                    // price appended.
                    for (int row = 0; row < visible.size(); row++) { int offerIndex = visible.get(row); control(t(OFFERS[offerIndex][0], OFFERS[offerIndex][1]) + " · " + OFFERS[offerIndex][2], () -> offer(offerIndex), ACTIVE, 114, 270 + row * 59, 553, 49); }
                }
                label(t("Демонстраційні пропозиції", "Demo offers"), PANEL, MUTED, 108, 509, 423, 25, 11); control(t("Веб-магазин ↗", "Web store ↗"), () -> open(STORE), PANEL, 551, 508, 130, 27);
            }
        }

        private void news() {
            // A configured project replaces the body with its forum entries; otherwise a static
            // panel links to the default forum.
            if(project.configured())place(project.entries(false,language,project.forum(FORUM),CounterStrikeLauncher.this::open),94,150,600,384);
            else { box(PANEL, 94, 151, 601, 385); label(t("Новини · Counter-Strike", "News · Counter-Strike"), PANEL, TEXT, 111, 179, 560, 44, 23);
            label(t("Оголошення спільноти Arclight", "Arclight community announcements"), PANEL, MUTED, 111, 230, 560, 34, 14);
            control(t("Відкрити форум ↗", "Open forum ↗"), () -> open(FORUM), ACTIVE, 111, 281, 163, 32); }
        }

        /**
         * Plain coloured rectangle used as a background behind rows and lists.
         */
        private void box(Color color, int x, int y, int width, int height) { var panel = new JPanel(); panel.setBackground(color); place(panel, x, y, width, height); }
        private void label(String text, Color background, Color foreground, int x, int y, int width, int height, int size) {
            // html.disable stops Swing from treating server, ad or project text as HTML; the
            // tooltip repeats the text so cut-off labels can still be read.
            var component = new JLabel(); component.putClientProperty("html.disable", true); component.setText(text); component.setToolTipText(text); component.setFont(new Font("SansSerif", Font.PLAIN, size)); component.setForeground(foreground);
            // The label must be opaque for its background colour to cover the artwork.
            component.setBackground(background); component.setOpaque(true); component.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 3)); place(component, x, y, width, height);
        }
        private JButton control(String text, Runnable action, Color fill, int x, int y, int width, int height) {
            var button = new JButton() {
                // Draws a rounded fill and border itself, since content-area filling and the
                // default border are turned off below.
                protected void paintComponent(Graphics graphics) {
                    var g2 = (Graphics2D) graphics.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // Rollover shows a brighter fill.
                    g2.setColor(getModel().isRollover() ? fill.brighter() : fill); g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                    // The focused button gets a gold outline; the graphics copy is disposed before
                    // super draws the text and icon.
                    g2.setColor(isFocusOwner() ? GOLD : new Color(98, 130, 148)); g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10); g2.dispose(); super.paintComponent(graphics);
                }
            };
            // action may be null; the language button does this and adds its own listener.
            button.putClientProperty("html.disable", true); button.setText(text); button.setToolTipText(text); button.setContentAreaFilled(false); button.setBorderPainted(false); button.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4)); button.setForeground(TEXT); button.setFont(new Font("SansSerif", Font.PLAIN, 12)); button.setMargin(new Insets(0, 3, 0, 3)); button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); if (action != null) button.addActionListener(event -> action.run()); place(button, x, y, width, height); return button;
        }
        // Transparent button over a control that is already painted into the artwork.
        private void hit(String name, Runnable action, int x, int y, int width, int height) {
            // Paints only a gold outline on rollover or focus and never calls super, so neither
            // text nor background is drawn over the artwork.
            var button = new JButton() { protected void paintComponent(Graphics graphics) { if (getModel().isRollover() || isFocusOwner()) { graphics.setColor(GOLD); graphics.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 9, 9); } } };
            button.setContentAreaFilled(false); button.setBorderPainted(false); button.getAccessibleContext().setAccessibleName(name); button.setToolTipText(name); button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); button.addActionListener(event -> action.run()); place(button, x, y, width, height);
        }
        private void place(JComponent component, int x, int y, int width, int height) {
            // Design bounds are stored on the component for doLayout to scale on every layout
            // pass.
            component.putClientProperty("position", new Rectangle(x, y, width, height));
            // The design font size is recorded once so scaling always starts from it rather than
            // from an already scaled size.
            if(component instanceof JLabel||component instanceof JButton)component.putClientProperty("baseFont",component.getFont().getSize2D());
            // Moving each new component to index 0 puts it in front, so components placed later,
            // such as rows after their box, sit above earlier ones.
            add(component); setComponentZOrder(component, 0);
        }
        // Scales the 1280x720 design bounds and fonts to the current panel size.
        public void doLayout() { for (var child : getComponents()) { var component = (JComponent) child; Rectangle r = (Rectangle) component.getClientProperty("position"); component.setBounds(r.x * getWidth() / ART_WIDTH, r.y * getHeight() / ART_HEIGHT, r.width * getWidth() / ART_WIDTH, r.height * getHeight() / ART_HEIGHT); if(component.getClientProperty("baseFont") instanceof Float font){float adaptive=Math.max(9f,font*getWidth()/ART_WIDTH);if(component.getFont().getSize2D()!=adaptive)component.setFont(component.getFont().deriveFont(adaptive));} } }
        /**
         * The artwork is stretched to the panel's size, so its aspect ratio follows the window's.
         */
        protected void paintComponent(Graphics graphics) { super.paintComponent(graphics); graphics.drawImage(art.get(page), 0, 0, getWidth(), getHeight(), this); }
    }

    /**
     * The dialog returns the chosen index, which maps straight to Edition.values(); closing it
     * returns -1 and changes nothing.
     */
    private void editionPicker() { var labels = Arrays.stream(Edition.values()).map(value -> value.label).toArray(String[]::new); int chosen = JOptionPane.showOptionDialog(frame, t("Оберіть версію гри", "Choose a game edition"), "Counter-Strike", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, labels, edition.label); if (chosen >= 0) changeEdition(Edition.values()[chosen]); }
    /**
     * Prefers the server whose address was saved for this edition, then the first server of the
     * edition in list order, and returns null when the edition has none.
     */
    private Server selectedFor(Edition target) { String address = settings.get("server." + target.name(), ""); return servers.stream().filter(item -> item.edition() == target && item.address().equals(address)).findFirst().orElseGet(() -> servers.stream().filter(item -> item.edition() == target).findFirst().orElse(null)); }
    /**
     * The edition is saved and its server restored; on the Servers page paging resets and
     * promotions may be fetched for the new edition.
     */
    private void changeEdition(Edition next) { edition = next; settings.put("edition", edition.name()); server = selectedFor(edition); if (page == Page.SERVERS) { serverOffset = 0; refreshPromotions(); } render(); }
    /**
     * Picking a server also switches to its edition and saves it as that edition's server, so it
     * is restored the next time that edition is chosen.
     */
    private void selectServer(Server item) { server = item; edition = item.edition(); settings.put("edition", edition.name()); settings.put("server." + edition.name(), item.address()); if(page==Page.SERVERS)refreshPromotions(); render(); }
    /**
     * At most 20 saved servers, demos not counted. The combo box opens at edition.ordinal(), which
     * matches because its first three entries follow the Edition order; values maps the chosen
     * label back to a category.
     */
    private void addServer() { if (servers.stream().filter(item -> !item.demo()).count() >= 20) { notice(t("Можна зберегти до 20 власних серверів.", "You can save up to 20 custom servers.")); return; } var name = new javax.swing.JTextField(24); var address = new javax.swing.JTextField(24); var labels = new String[]{"CS2", "CS 1.6", "CS:Source", "CS2 DM / AWP"}; var values = new String[]{"CS2", "GOLDSRC", "SOURCE", "DM"}; var category = new javax.swing.JComboBox<>(labels); category.setSelectedIndex(edition.ordinal()); var panel = new JPanel(new GridLayout(0, 1, 0, 4)); panel.add(new JLabel(t("Назва", "Server name"))); panel.add(name); panel.add(new JLabel(t("Адреса host:port", "Address host:port"))); panel.add(address); panel.add(category);
        // The loop shows the same fields again after a rejected entry, so input is kept. A missing
        // port gets :27015 and a blank name uses the endpoint; RustServer's
        // IllegalArgumentException marks bad input. A duplicate saved address is refused, a demo
        // with that address is replaced, and the new server goes first and is selected.
        while (JOptionPane.showConfirmDialog(frame, panel, t("Додати сервер", "Add server"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) { Server saved; try { String endpoint = address.getText().strip(); if (!endpoint.contains(":")) endpoint += ":27015"; String rawName = name.getText().strip(); var parsed = new RustServer(rawName.isBlank() ? endpoint : rawName, endpoint, null); saved = new Server(parsed.name(), parsed.endpoint(), values[category.getSelectedIndex()], false); } catch (IllegalArgumentException error) { notice(t("Вкажіть коректну адресу host:port і назву до 60 символів.", "Enter a valid host:port and a name up to 60 characters.")); continue; } if (servers.stream().anyMatch(item -> !item.demo() && item.address().equals(saved.address()))) { notice(t("Цю адресу вже додано.", "This address already exists.")); continue; } servers.removeIf(item -> item.demo() && item.address().equals(saved.address())); servers.add(0, saved); saveServers(); serverOffset = 0; serverFilter = 0; selectServer(saved); return; } }
    /**
     * If the removed server was selected, its saved choice is dropped and selectedFor picks the
     * next server of the same edition.
     */
    private void removeServer(Server item) { servers.remove(item); saveServers(); if (item.equals(server)) { settings.remove("server." + edition.name()); server = selectedFor(edition); } serverOffset = 0; render(); }
    /**
     * Demo rows are left out; an empty list is stored as an empty string, which the constructor
     * skips.
     */
    private void saveServers() { settings.put("servers", servers.stream().filter(item -> !item.demo()).map(Server::saved).collect(Collectors.joining("\n"))); }
    static URI verifyUri(Edition edition) { return URI.create("steam://validate/" + edition.app); }
    static URI launchUri(Edition edition, String address) { if (address == null) return URI.create("steam://run/" + edition.app); String endpoint = new RustServer("Counter-Strike", address, null).endpoint(); return URI.create("steam://run/" + edition.app + "//%2Bconnect%20" + endpoint + "/"); }
    /**
     * Demo servers and no selection both launch without a connect argument.
     */
    private void play() { open(launchUri(edition, server == null || server.demo() ? null : server.address())); }

    /**
     * Order matters: no server, then demo, then probe in flight, then last failure, then the
     * cached result shown as players / capacity · ping ms.
     */
    private String status(Server item) { if (item == null) return t("Сервер не вибрано", "No server selected"); if (item.demo()) return t("Демонстраційні дані", "Demo data"); if (checking.equals(item.address())) return t("Оновлюємо пінг…", "Checking ping…"); if (failed.equals(item.address())) return t("Немає відповіді від сервера", "No server reply"); RustQuery.Status info = statuses.get(item.address()); return info == null ? t("Пінг ще не перевірено", "Ping not checked") : info.players() + " / " + info.capacity() + " · " + info.ping() + " ms"; }
    /**
     * Only one probe runs at a time; host and port are split at the last colon. done clears
     * checking even when the window has closed, then stores the result or marks the address as
     * failed and renders.
     */
    private void probe() { Server item = server; if (item == null || item.demo()) { notice(t("Додайте адресу свого сервера для перевірки пінгу.", "Add your server address to check ping.")); return; } if (!checking.isEmpty()) return; checking = item.address(); failed = ""; render(); new SwingWorker<RustQuery.Status, Void>() { protected RustQuery.Status doInBackground() throws IOException { int port = Integer.parseInt(item.address().substring(item.address().lastIndexOf(':') + 1)); return RustQuery.read(item.address().substring(0, item.address().lastIndexOf(':')), port); } protected void done() { checking = ""; if (!frame.isDisplayable()) return; try { statuses.put(item.address(), get()); } catch (Exception error) { failed = item.address(); } render(); } }.execute(); }
    /**
     * Does nothing without a selected server; an unavailable clipboard shows a notice.
     */
    private void copyAddress() { if (server == null) return; try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(server.address()), null); } catch (IllegalStateException error) { notice(t("Буфер обміну недоступний.", "Clipboard unavailable.")); } }

    /**
     * With a saved folder the user may open it or pick a new one, and closing that dialog cancels.
     * A picked folder is resolved with toRealPath before it is saved for the current edition, and
     * a failure there shows a notice.
     */
    private void folder() { String[] options = {t("Відкрити збережену папку", "Open saved folder"), t("Вибрати папку гри", "Select game folder")}; Path folder = folders.get(edition); if (folder != null && Files.isDirectory(folder)) { int chosen = JOptionPane.showOptionDialog(frame, folder.toString(), edition.label, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]); if (chosen == 0) { action(() -> SystemOpen.folder(folder)); return; } if (chosen != 1) return; } javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(); chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY); chooser.setDialogTitle(t("Виберіть папку гри", "Select game folder")); if (chooser.showOpenDialog(frame) != javax.swing.JFileChooser.APPROVE_OPTION) return; try { Path selected = chooser.getSelectedFile().toPath().toRealPath(); folders.put(edition, selected); settings.put("folder." + edition.name(), selected.toString()); notice(t("Папку для вибраної версії збережено.", "The folder for this edition has been saved.")); } catch (IOException error) { notice(t("Не вдалося відкрити папку.", "Could not open the folder.")); } }
    /**
     * Shows the current edition's last imported CFG file name, or a placeholder when none was
     * imported.
     */
    private String lastConfig() { String saved = settings.get("last-cfg." + edition.name(), ""); return edition.label + " · " + (saved.isBlank() ? t("Немає імпортованого CFG", "No imported CFG") : saved); }
    /**
     * One folder per edition under the user's home directory, named by the lower-case enum name
     * and created if missing.
     */
    private Path configDirectory(Edition target) throws IOException { return Files.createDirectories(Path.of(System.getProperty("user.home"),"Arclight","Counter-Strike","cfg",target.name().toLowerCase(java.util.Locale.ROOT))); }
    // Copies through a temporary file so an existing profile file is never overwritten.
    static Path saveConfig(Path source,Path directory)throws IOException{String name=source.getFileName().toString();if(!name.toLowerCase(java.util.Locale.ROOT).endsWith(".cfg")||!Files.isRegularFile(source)||Files.size(source)>1_048_576L)throw new IOException("Invalid CFG file");Path target=directory.resolve(name);Path temporary=Files.createTempFile(directory,".cfg-import-",".tmp");try{Files.copy(source,temporary,StandardCopyOption.REPLACE_EXISTING);return Files.move(temporary,target);}finally{Files.deleteIfExists(temporary);}}
    /**
     * A name clash, reported by saveConfig as FileAlreadyExistsException, gets its own notice; any
     * other I/O error, including a file that is not .cfg or is over 1 MB, gets the general one.
     */
    private void importConfig(){javax.swing.JFileChooser chooser=new javax.swing.JFileChooser();chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("CFG","cfg"));chooser.setDialogTitle(t("Імпортувати CFG до локального профілю","Import CFG to the local profile"));if(chooser.showOpenDialog(frame)!=javax.swing.JFileChooser.APPROVE_OPTION)return;try{Path saved=saveConfig(chooser.getSelectedFile().toPath(),configDirectory(edition));settings.put("last-cfg."+edition.name(),saved.getFileName().toString());render();}catch(java.nio.file.FileAlreadyExistsException duplicate){notice(t("CFG з такою назвою вже є в профілі.","A CFG with that name is already in the profile."));}catch(IOException error){notice(t("Виберіть доступний файл .cfg до 1 МБ.","Select a readable .cfg file up to 1 MB."));}}
    /**
     * A single pack downloads at once; with several the user picks by name, the first pack with
     * that name wins, and cancelling does nothing.
     */
    private void choosePack(Edition target,List<DesktopProject.Pack>options){DesktopProject.Pack pack=options.get(0);if(options.size()>1){String[]labels=options.stream().map(DesktopProject.Pack::name).toArray(String[]::new);String selected=(String)JOptionPane.showInputDialog(frame,t("Оберіть CFG-пакет","Choose a CFG pack"),target.label,JOptionPane.PLAIN_MESSAGE,null,labels,labels[0]);if(selected==null)return;for(int i=0;i<labels.length;i++)if(labels[i].equals(selected)){pack=options.get(i);break;}}downloadPack(target,pack);}
    /**
     * Progress batches show only their newest value, with a negative value shown as an ellipsis.
     * done clears packDownload before the displayable check, so a new download can start; on
     * success the user may open the archive's folder, Close being the default.
     */
    private void downloadPack(Edition target,DesktopProject.Pack pack){if(packDownload!=null)return;downloadNotice=t("Завантажуємо","Downloading")+" · "+pack.name();packDownload=new SwingWorker<Path,Integer>(){protected Path doInBackground()throws Exception{Path directory=Path.of(System.getProperty("user.home"),"Arclight","Counter-Strike","downloads",target.name().toLowerCase(java.util.Locale.ROOT));return CsPacks.download(pack,directory,progress->publish(progress));}protected void process(List<Integer>values){int value=values.get(values.size()-1);downloadNotice=pack.name()+(value<0?" · …":" · "+value+"%");if(page==Page.PACKS)render();}protected void done(){packDownload=null;if(!frame.isDisplayable())return;try{Path archive=get();downloadNotice=t("ZIP завантажено · SHA-256 збігається","ZIP downloaded · SHA-256 matches");render();String[]buttons={t("Відкрити папку ZIP","Open ZIP folder"),t("Закрити","Close")};if(JOptionPane.showOptionDialog(frame,t("Архів збережено й перевірено.","The archive was saved and verified.")+"\n"+archive.getFileName(),pack.name(),JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE,null,buttons,buttons[1])==0)action(()->SystemOpen.folder(archive.getParent()));}catch(Exception error){downloadNotice=t("Помилка завантаження ZIP","ZIP download failed");render();notice(t("Не вдалося завантажити або перевірити ZIP. Перевірте доступ до файла й дані пакета.","Could not download or verify the ZIP. Check file access and package details."));}}};render();packDownload.execute();}
    /**
     * The edition is captured before the background action, so the folder opened is the one shown
     * even if the edition changes meanwhile.
     */
    private void configs() { String[] actions = {t("Імпортувати CFG", "Import CFG"), t("Відкрити папку CFG", "Open CFG folder")}; int chosen = JOptionPane.showOptionDialog(frame, lastConfig() + "\n" + t("Файли зберігаються окремо від гри.", "Files are stored separately from the game."), t("Конфіги CFG", "CFG profiles"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, actions, actions[0]); if (chosen == 0) importConfig(); if(chosen==1){Edition target=edition;action(()->SystemOpen.folder(configDirectory(target)));} }
    /**
     * choice indexes labels: 0 creates a team, 1 and 2 are the sample cups, 3 the rankings; each
     * opens the project's forum or the default one.
     */
    private void tournament(int choice) { String[] labels = {t("Створити команду", "Create a team"), "ARCLIGHT Autumn Cup · 5×5", "AWP / Aim FastCup #48", t("Рейтинг сезону ELO", "Season ELO rankings")}; webDialog(labels[choice], t("Картки турнірів демонстраційні. Реєстрацію та рейтинг підключає організатор.", "Tournament cards are examples. Registration and rankings are configured by the organizer."), project.forum(FORUM)); }
    /**
     * Index refers to OFFERS; the dialog links to the default store.
     */
    private void offer(int index) { String[] item = OFFERS[index]; webDialog(t(item[0], item[1]), t("Демонстраційна пропозиція", "Demo offer") + " · " + item[2], STORE); }

    /**
     * Close is the default button, so the browser opens only on an explicit choice.
     */
    private void webDialog(String title, String body, URI target) { String[] actions = {t("Відкрити в браузері ↗", "Open in browser ↗"), t("Закрити", "Close")}; if (JOptionPane.showOptionDialog(frame, body, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, actions, actions[1]) == 0) open(target); }
    private void profile() {
        if (account != null) {
            // The account is cleared and the screen redrawn before signOut runs in the background,
            // so the UI shows signed out even if that call fails.
            if (JOptionPane.showConfirmDialog(frame, account.name() + "\n" + t("Вийти з профілю?", "Sign out of the profile?"), "IC5", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) { ForumIdentity live = account; account = null; render(); action(live::signOut); }
            return;
        }
        // Only one sign-in at a time; a second click just reminds the user to approve in the
        // browser.
        if (signingIn != null) { notice(t("Очікуємо підтвердження в браузері.", "Waiting for browser approval.")); return; }
        // The user must confirm the displayed code before the browser is opened; a failure to
        // create the request shows a notice.
        try { var request = ForumIdentity.request(); if (JOptionPane.showConfirmDialog(frame, t("Звірте код на сторінці входу:", "Check this code on the sign-in page:") + "\n\n" + request.displayCode(), t("Вхід через форум", "Forum sign-in"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            // The worker opens the sign-in page and then blocks in await; done clears signingIn,
            // and a failure or cancellation leaves the user signed out.
            signingIn = new SwingWorker<>() { protected ForumIdentity doInBackground() throws Exception { SystemOpen.browse(request.browserUrl()); return request.await(); } protected void done() { signingIn = null; if (!frame.isDisplayable()) return; try { account = get(); } catch (Exception error) { notice(t("Вхід не підтверджено.", "Sign-in was not confirmed.")); } render(); } };
            signingIn.execute();
        } catch (Exception error) { notice(t("Не вдалося підготувати вхід.", "Could not prepare sign-in.")); }
    }

    /**
     * Lets actions that throw IOException run inside action's worker.
     */
    private interface OpenAction { void run() throws IOException; }
    private void open(URI destination) { action(() -> SystemOpen.browse(destination)); }
    /**
     * Runs the command off the event thread; any failure gets one generic notice, and none appears
     * once the window is closed.
     */
    private void action(OpenAction command) { new SwingWorker<Void, Void>() { protected Void doInBackground() throws IOException { command.run(); return null; } protected void done() { if (!frame.isDisplayable()) return; try { get(); } catch (Exception error) { notice(t("Не вдалося відкрити. Перевірте, чи встановлено потрібну програму.", "Could not open. Check whether the required application is installed.")); } } }.execute(); }
    /**
     * Modal message over the frame, used for every validation and failure notice.
     */
    private void notice(String text) { JOptionPane.showMessageDialog(frame, text, "Counter-Strike · Arclight", JOptionPane.INFORMATION_MESSAGE); }
}
