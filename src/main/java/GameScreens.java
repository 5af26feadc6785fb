/*
 * Runs the front-end flow: boot splash, language, sound and vibration setup, options, record
 * tables, a scrolling info panel, a typed-out text sequence, a random tip screen, a page browser
 * and several yes/no dialogs. Each state is built once in enterState, driven each tick by
 * updateState and drawn by paintState, and states chain to each other through GameClock.setState.
 * The static fields carry each screen's cursor, page and scroll state between those three phases.
 * loadResources fills fonts and text blocks and must run before anything draws text, which is why
 * state 70 calls it before its first splash frame. ensureMusic keeps a background track playing
 * for each group of states, and isMoreGamesEnabled checks application properties.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static-only screen controller for the front-end states. enterState, updateState and paintState
 * each switch on GameClock.gameState, so a state number handled in one of them usually needs
 * matching cases in the other two.
 */
public final class GameScreens
{
    /**
     * Copied from Arkanoid.app in state 70 before loadResources runs; readResource looks up
     * resources through this object's class, so it must be set before any resource is read.
     */
    private static Arkanoid app;
    /**
     * Fonts built by loadResources, indexed like images: 0 small, 1 big, 2 big pink numbers, 3
     * small pink numbers, 4 small font and 5 its highlight variant. Slots 6 to 8 stay null, and
     * the array is replaced on every reload.
     */
    static Object[] fonts;
    /**
     * Font source images loaded from PNG resources, at the same index as the font each one feeds
     * in fonts.
     */
    private static Image[] images;
    /**
     * Three single-entry rows for the state 72 menu. updateState maps row 0 to state 88, row 1 to
     * 90 and row 2 to 89.
     */
    private static short[][] recordsRows;
    /**
     * Two-row menu shared by state 73 (when a saved score exists) and state 74.
     */
    private static short[][] pairRows;
    /**
     * One-row menu used by state 73 when GameLogic.savedScore is zero, so any confirm there starts
     * a new game.
     */
    private static short[][] singleRow;
    /**
     * Source rows for the options screen. Row 0 holds four volume choices and row 2 is
     * GameClock.vibrationRow. enterState case 75 picks rows from here by index, not in array
     * order.
     */
    private static short[][] optionRows;
    /**
     * Options rows actually shown, rebuilt on every entry to state 75 so the list matches whether
     * vibration is available.
     */
    private static short[][] activeRows;
    /**
     * Six language rows. The chosen row index is stored directly in GameClock.language, so the
     * order must match the language order that CharCodec.setLanguage expects.
     */
    private static short[][] localeRows;
    /**
     * Twelve single text ids, the same 113 to 124 range the record pages use as rank labels.
     */
    static final short[][] rankRows;
    /**
     * Four choices for the state 83 sound screen: column 0 switches music off, and columns 1 to 3
     * become MusicPlayer.maxVolumeIndex.
     */
    private static short[][] soundRows;
    /**
     * Two choices for state 84: column 0 turns vibration off, and any other column turns it on.
     */
    private static short[][] toggleRows;
    /**
     * Target state for state 110, whose update switches to it on its first tick.
     */
    static short pendingScreen;
    /**
     * Set to 1 for a fresh start or new game and to 4 when continuing a saved game in state 73.
     */
    static int stage;
    /**
     * Vertical anchor of the language menu: 208 at startup, menuBaseY when the screen is opened
     * from options.
     */
    static int menuY;
    /**
     * Computed once in the static block from the height of sprite 497 and the first line height.
     * It lowers the language menu to leave room for the flag icon.
     */
    private static int menuBaseY;
    private static int[] iconIds;
    /**
     * Each row is one browser page, a list of text ids drawn as a single block by drawLevelPage.
     */
    private static short[][] pageTable;
    /**
     * Fixed at 15, the row count of pageTable. It bounds page turning in updatePage and the right
     * arrow in drawLevelPage.
     */
    private static int pageCount;
    /**
     * Index of the page shown by states 80's update and paint. showPage resets it to 0.
     */
    private static int currentPage;
    /**
     * Y position passed to drawTextBlock for every browser page.
     */
    private static int pageSpacing;
    /**
     * One row of texts per record page. The static block fills it with five placeholder rows
     * holding null, and states 88 and 89 replace it with 14-entry rows before anything reads the
     * labels.
     */
    private static CompactText[][] menuLabels;
    /**
     * Fixed at five by the static block and never recomputed. paintState only uses it to size the
     * "n/total" indicator.
     */
    private static int menuCount;
    /**
     * Record page shown in states 88 and 89, kept within 0 to menuLabels.length - 1 by
     * updateState.
     */
    private static int selectedIndex;
    /**
     * Top of the record table, recomputed from the selected page's label count whenever the page
     * changes.
     */
    private static int selectorY;
    /**
     * Splash frames shown in order, each for 50 units of GameClock.stateKey. With four entries,
     * state 70 moves on once stateKey reaches 200.
     */
    private static int[] backgroundIds;
    /**
     * Fill colour drawn behind each splash frame, one per entry of backgroundIds. 16777215 is
     * 0xFFFFFF, white.
     */
    private static int[] backgroundColors;
    /**
     * True when the language screen is reached from options (state 75). It decides whether state
     * 76 returns to 75 or goes on to the sound screen (83), and whether back is allowed there.
     */
    private static boolean localeChanging;
    static boolean menuOpened;
    /**
     * The language screen draws nothing until this is set. At startup it stays false when a
     * language is resolved automatically, because the screen is skipped.
     */
    private static boolean blackScreen;
    /**
     * Line being typed out in state 86, rebuilt from a prefix of the current text every fifth
     * tick.
     */
    private static CompactText scrollText;
    /**
     * Number of characters of the current line shown so far. It reaches the line length when
     * typing finishes or a key skips ahead.
     */
    private static int scrollIndex;
    /**
     * Offset from the bottom of the screen for the info text; with 260 the block's y is 416 - 260
     * = 156.
     */
    private static short footerY;
    /**
     * A single long row of text ids for the info panel, shown three at a time starting at
     * infoOffset.
     */
    private static short[][] infoRows;
    /**
     * First info row shown, kept in 0 to length - 3 by updateState case 79.
     */
    private static int infoOffset;
    private static byte scrollState;
    /**
     * Set to 88 on entering state 86. paintState draws the text at 234 - 88 = 146, and while it is
     * below 312 only a key press advances the typed sequence.
     */
    private static short textOffset;
    /**
     * Index into creditsRows[0] of the line being typed, wrapping back to 0 after the last of its
     * seven entries.
     */
    private static short textIndex;
    /**
     * Seven text ids typed out one after another in state 86.
     */
    private static short[][] creditsRows;
    /**
     * Shared scratch buffer for readResource. A resource larger than 10000 bytes comes back cut to
     * its first 10000 bytes, because the read length drops to zero.
     */
    private static final byte[] readBuffer;
    /**
     * Screen object run by state 91; loadResources feeds it its configuration and fonts.
     */
    public static final MoreGamesBase moreGames;
    /**
     * Text id chosen at random from itemIds on entering state 87. It decides both the text shown
     * and which animated sprite is drawn under it.
     */
    private static int currentItem;
    /**
     * 28 candidate ids: 214 to 219, 227 to 243, and 245 to 249. paintState draws a sprite only for
     * ids 227 and above.
     */
    private static int[] itemIds;
    /**
     * Animation counter for the state 87 sprite, advanced in paintState every sixth gameTick.
     */
    private static int animFrame;

    static {
        recordsRows = new short[][] { { 83 }, { 84 }, { 85 } };
        pairRows = new short[][] { { 106 }, { 105 } };
        singleRow = new short[][] { { 105 } };
        // optionRows[2] reuses GameClock.vibrationRow as its entry, so the options screen shares
        // that row with GameClock.
        optionRows = new short[][] { { 98, 99, 100, 101 }, { 104 }, GameClock.vibrationRow, { 125 } };
        localeRows = new short[][] { { 107 }, { 108 }, { 109 }, { 110 }, { 111 }, { 112 } };
        rankRows = new short[][] { { 113 }, { 114 }, { 115 }, { 116 }, { 117 }, { 118 }, { 119 }, { 120 }, { 121 }, { 122 }, { 123 }, { 124 } };
        soundRows = new short[][] { { 98 }, { 99 }, { 100 }, { 101 } };
        toggleRows = new short[][] { { 103 }, { 102 } };
        // The menu sits at the screen centre (208), raised by half of sprite 497's height (column
        // 4 of its ShortTable row) and lowered by one small line height.
        menuBaseY = 208 - (ShortTable.rows[497][4] >> 1) + SpriteManager.lineHeights[0];
        // Indexed by MenuHandler.currentColumn on the language screen, so this array needs at least as
        // many entries as localeRows has rows (six).
        iconIds = new int[] { 497, 498, 499, 503, 501, 504, 500, 502 };
        // Builds the page table and records its length (15) in pageCount in a single statement.
        pageCount = (pageTable = new short[][] { { 83, 162, 214, 215, 216 }, { 83, 162, 217, 218, 219 }, { 84, 162, 220 }, { 85, 162, 221, 222 }, { 82, 162, 223 }, { 224, 162, 225 }, { 226, 162, 227, 228, 229, 230 }, { 226, 162, 231, 232, 233, 234, 235 }, { 226, 162, 236, 237 }, { 226, 162, 238, 239 }, { 226, 162, 240, 241, 242, 243 }, { 244, 162, 245, 246, 247, 248, 249 }, { 250, 162, 251, 252, 253, 254, 255, 262 }, { 250, 162, 256, 257, 258 }, { 250, 162, 260 } }).length;
        pageSpacing = 22;
        // Placeholder rows so menuLabels.length and menuCount are 5 before states 88 and 89 fill
        // in real labels.
        menuCount = (menuLabels = new CompactText[][] { { null }, { null }, { null }, { null }, { null } }).length;
        GameScreens.backgroundIds = new int[] { 37, 204, 570, 570 };
        GameScreens.backgroundColors = new int[] { 16777215, 16777215, 16777215, 16777215 };
        GameScreens.localeChanging = false;
        GameScreens.menuOpened = false;
        GameScreens.blackScreen = false;
        GameScreens.scrollIndex = 0;
        // The info row repeats id 162 between groups of ids; the panel scrolls through this row
        // one id at a time.
        infoRows = new short[][] { { 163, 164, 165, 166, 167, 162, 168, 169, 162, 170, 171, 162, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 162, 188, 189, 162, 190, 191, 192, 162, 193, 194, 162, 195, 162, 196, 197, 198, 162, 199, 200, 201, 162, 202, 203, 162, 204, 205, 162, 206, 207, 208, 162, 209, 210, 162, 211, 212, 213 } };
        GameScreens.infoOffset = 0;
        GameScreens.textOffset = 0;
        GameScreens.textIndex = 0;
        creditsRows = new short[][] { { 147, 148, 149, 150, 151, 152, 153 } };
        readBuffer = new byte[10000];
        // moreGames is created here, so it exists before loadResources configures it.
        moreGames = new ImageScene();
        itemIds = new int[] { 214, 215, 216, 217, 218, 219, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 245, 246, 247, 248, 249 };
        GameScreens.animFrame = 0;
    }
    
    /**
     * Runs the one-time setup for GameClock.gameState. It usually loads sprite groups, builds
     * menus or resets scroll state that updateState and paintState then rely on. States not listed
     * need no setup.
     */
    static void enterState() throws IOException {
        switch (GameClock.gameState) {
            // Boot state: probes vibration, loads level and save data, then text and fonts, and
            // queues the splash sprites.
            case 70: {
                try {
                    // vibrationAvailable becomes true only if both the Display class lookup and a
                    // zero-length vibrate call return without throwing.
                    GameView.vibrationAvailable = false;
                    Class.forName("javax.microedition.lcdui.Display");
                    GameClock.display.vibrate(0);
                    GameView.vibrationAvailable = true;
                }
                catch (Exception ex) {
                    if (!GameView.vibrationAvailable) {
                        // If probing fails, vibration is also switched off so the options screen
                        // never starts with it on.
                        GameView.vibrationOn = false;
                    }
                }
                // Level data and both save slots are loaded before loadResources, because
                // loadResources uses GameClock.language to choose the text language.
                GameLogic.loadLevels("ArkanoidLevels.bin");
                GameClock.loadGameData(1);
                GameClock.loadGameData(0);
                GameScreens.app = Arkanoid.app;
                // CharCodec must be initialised with the text source before loadResources reads
                // the header and text blocks.
                CharCodec.init(SpriteManager.textSource);
                loadResources(GameScreens.app);
                // Splash sprite groups are queued between beginLoad and loadRequested. State 70's
                // update later waits for GameClock.operatorMode to reach loadSteps.
                GameScreens.stage = 1;
                SpriteManager.beginLoad();
                SpriteManager.request(17);
                SpriteManager.request(2);
                SpriteManager.request(30);
                SpriteManager.loadRequested();
                break;
            }
            case 72: {
                setupCenteredMenu(GameScreens.recordsRows, -1);
                break;
            }
            case 73: {
                // With no saved score only a single choice is shown; updateState case 73 treats
                // any confirm as a new game.
                if (GameLogic.savedScore == 0) {
                    setupCenteredMenu(GameScreens.singleRow, -1);
                    break;
                }
                setupCenteredMenu(GameScreens.pairRows, -1);
                break;
            }
            case 74: {
                // Same two rows as state 73, with a different second argument.
                setupCenteredMenu(GameScreens.pairRows, 58);
                break;
            }
            case 76: {
                // Language screen. Menu sprites are loaded first because MenuHandler.render and
                // the flag icons draw from them.
                GameLogic.loadMenuSprites();
                // The index returned by resolveLocale refers to this order, which the code then
                // stores as GameClock.language.
                final String[] languageCodes = { "en", "fr", "it", "de", "es", "pt" };
                int languageIndex = -1;
                final String[] forcedLocales = { null, "", "menu", "en", "fr", "it", "de", "es", "pt", "auto-en", "auto-fr", "auto-it", "auto-de", "auto-es", "auto-pt" };
                final String[] systemLocales = { null, "", "en", "fr", "it", "de", "es", "pt", "en-en", "fr-fr", "it-it", "de-de", "pt-pt" };
                // Prints the resolved language for every forced-locale / OS-language pair
                System.out.println("forceLocale, langOS");
                for (int i = 0; i < forcedLocales.length; ++i) {
                    for (int j = 0; j < systemLocales.length; ++j) {
                        final String forcedLocale = forcedLocales[i];
                        final String systemLocale = systemLocales[j];
                        // The loop variables forcedLocale and systemLocale only appear in the printed
                        // line; every iteration resolves the same list. languageIndex keeps the last
                        // result and is used below as the chosen language index.
                        languageIndex = LocaleResolver.resolveLocale(languageCodes, -1);
                        System.out.println(forcedLocale + ", " + systemLocale + " = " + languageIndex);
                    }
                }
                System.out.println("Unit test complete");
                if (!GameScreens.localeChanging) {
                    GameScreens.menuOpened = true;
                    // At startup with a resolved language, the picker is skipped. The language is
                    // stored only when none was saved (-1), texts and fonts are reloaded in it,
                    // and the flow continues to the sound screen (83).
                    if (languageIndex >= 0) {
                        if (GameClock.language == -1) {
                            GameClock.language = (byte)languageIndex;
                        }
                        loadResources(GameScreens.app);
                        MenuHandler.confirmed = false;
                        if (GameScreens.localeChanging) {
                            GameClock.setState(75);
                        }
                        else {
                            GameClock.setState(83);
                        }
                    }
                    else {
                        // No language could be resolved, so the picker is shown and the player
                        // chooses.
                        GameScreens.blackScreen = true;
                    }
                }
                else {
                    GameScreens.blackScreen = true;
                }
                // At startup the menu hangs from the screen centre with flags 1. From options it
                // starts at menuBaseY with flags 5, and its top is one big line height below
                // menuY.
                GameScreens.menuY = 208;
                int menuFlags = 1;
                if (GameScreens.localeChanging) {
                    GameScreens.menuY = GameScreens.menuBaseY;
                    menuFlags = 5;
                }
                MenuHandler.setup(GameScreens.localeRows, (short)176, (short)(GameScreens.menuY + SpriteManager.lineHeights[1]), 0, GameScreens.localeRows.length, 17, 1, menuFlags);
                break;
            }
            case 75: {
                int rowCount = 0;
                // The option list is built in order: vibration (only when supported), then the
                // option rows 0, 1 and 3. The vibration row is optionRows[2]. Each row's position
                // must match the cursor numbers used in updateState case 75.
                if (GameView.vibrationAvailable) {
                    ++rowCount;
                }
                ++rowCount;
                ++rowCount;
                ++rowCount;
                GameScreens.activeRows = new short[rowCount][];
                int row = 0;
                if (GameView.vibrationAvailable) {
                    GameScreens.activeRows[row++] = GameScreens.optionRows[2];
                }
                GameScreens.activeRows[row++] = GameScreens.optionRows[0];
                GameScreens.activeRows[row++] = GameScreens.optionRows[1];
                GameScreens.activeRows[row] = GameScreens.optionRows[3];
                setupCenteredMenu(GameScreens.activeRows, 52);
                // Column of the volume row in activeRows: 1 when vibration takes row 0, otherwise
                // 0.
                int volumeRow = 1;
                if (!GameView.vibrationAvailable) {
                    volumeRow = 0;
                }
                // A disabled player shows volume 0, otherwise the stored maxVolumeIndex, so the
                // row matches what updateState case 75 writes back.
                int volume;
                if (!MusicPlayer.enabled) {
                    volume = 0;
                }
                else {
                    volume = MusicPlayer.maxVolumeIndex;
                }
                MenuHandler.setSelectedIndex(volumeRow, volume);
                // The vibration row's choice mirrors vibrationOn: 1 for on, 0 for off.
                if (GameView.vibrationAvailable) {
                    if (GameView.vibrationOn) {
                        MenuHandler.setSelectedIndex(0, 1);
                        break;
                    }
                    MenuHandler.setSelectedIndex(0, 0);
                    break;
                }
                break;
            }
            case 77: {
                break;
            }
            case 82: {
                // Two-choice dialog in menuMode 2; in updateState, column 0 returns to state 307
                // and the other column destroys the MIDlet.
                GameLogic.menuMode = 2;
                GameLogic.openDialog(133, 208);
                break;
            }
            case 79: {
                // Info screen: loads its sprite groups, restarts the particle background and
                // scrolls back to the first row.
                SpriteManager.beginLoad();
                SpriteManager.request(0);
                SpriteManager.request(4);
                SpriteManager.request(29);
                SpriteManager.request(18);
                SpriteManager.loadRequested();
                StageScreen.initParticles();
                StageScreen.resetBackground();
                GameScreens.infoOffset = 0;
                GameScreens.footerY = 260;
                break;
            }
            case 83: {
                // Startup sound screen, followed by state 84 for vibration.
                setupMenu(GameScreens.soundRows);
                break;
            }
            case 84: {
                setupMenu(GameScreens.toggleRows);
                break;
            }
            case 85: {
                // State 85 only forwards to state 34, so it adds no screen of its own.
                GameClock.setState(34);
                break;
            }
            case 80: {
                // Browser pages open on page 0, wrapped by showPage.
                showPage();
                break;
            }
            case 86: {
                // Typed-text screen: loads sprites, resets both counters to the first line, and
                // switches the music to track 10 looping.
                SpriteManager.beginLoad();
                SpriteManager.request(0);
                SpriteManager.request(4);
                SpriteManager.request(18);
                SpriteManager.loadRequested();
                StageScreen.initParticles();
                StageScreen.resetBackground();
                GameScreens.scrollIndex = 0;
                // Starts from an empty buffer with room for 400 characters in the same encoding as
                // text 162, so appended substrings keep that encoding.
                GameScreens.scrollText = new CompactText(400, CharCodec.getText(162, null).getEncoding());
                GameScreens.scrollState = 0;
                GameScreens.textOffset = 88;
                GameScreens.textIndex = 0;
                // Track 0 is stopped first so track 10 replaces it instead of overlapping.
                if (MusicPlayer.players[0] != null) {
                    MusicPlayer.stopTrack();
                }
                MusicPlayer.schedulePlay((byte)10, true, 0);
                break;
            }
            case 87: {
                SpriteManager.beginLoad();
                SpriteManager.request(29);
                SpriteManager.request(18);
                SpriteManager.request(10);
                SpriteManager.request(39);
                SpriteManager.request(9);
                SpriteManager.loadRequested();
                StageScreen.initParticles();
                StageScreen.resetBackground();
                // randomBelow(28) picks one index into itemIds, so each entry can be chosen.
                GameScreens.currentItem = GameScreens.itemIds[GameView.randomBelow(GameScreens.itemIds.length)];
                if (MusicPlayer.players[0] != null) {
                    MusicPlayer.stopTrack();
                }
                MusicPlayer.schedulePlay((byte)10, true, 0);
                break;
            }
            case 88:
            case 89: {
                StageScreen.initParticles();
                StageScreen.resetBackground();
                // Five record pages. Each has its own heading id, then id 162, then the twelve
                // rank labels 113 to 124, for 14 entries per page.
                GameScreens.menuLabels = new CompactText[][] { { CharCodec.getText(138, null), CharCodec.getText(162, null), CharCodec.getText(113, null), CharCodec.getText(114, null), CharCodec.getText(115, null), CharCodec.getText(116, null), CharCodec.getText(117, null), CharCodec.getText(118, null), CharCodec.getText(119, null), CharCodec.getText(120, null), CharCodec.getText(121, null), CharCodec.getText(122, null), CharCodec.getText(123, null), CharCodec.getText(124, null) }, { CharCodec.getText(139, null), CharCodec.getText(162, null), CharCodec.getText(113, null), CharCodec.getText(114, null), CharCodec.getText(115, null), CharCodec.getText(116, null), CharCodec.getText(117, null), CharCodec.getText(118, null), CharCodec.getText(119, null), CharCodec.getText(120, null), CharCodec.getText(121, null), CharCodec.getText(122, null), CharCodec.getText(123, null), CharCodec.getText(124, null) }, { CharCodec.getText(141, null), CharCodec.getText(162, null), CharCodec.getText(113, null), CharCodec.getText(114, null), CharCodec.getText(115, null), CharCodec.getText(116, null), CharCodec.getText(117, null), CharCodec.getText(118, null), CharCodec.getText(119, null), CharCodec.getText(120, null), CharCodec.getText(121, null), CharCodec.getText(122, null), CharCodec.getText(123, null), CharCodec.getText(124, null) }, { CharCodec.getText(142, null), CharCodec.getText(162, null), CharCodec.getText(113, null), CharCodec.getText(114, null), CharCodec.getText(115, null), CharCodec.getText(116, null), CharCodec.getText(117, null), CharCodec.getText(118, null), CharCodec.getText(119, null), CharCodec.getText(120, null), CharCodec.getText(121, null), CharCodec.getText(122, null), CharCodec.getText(123, null), CharCodec.getText(124, null) }, { CharCodec.getText(140, null), CharCodec.getText(162, null), CharCodec.getText(113, null), CharCodec.getText(114, null), CharCodec.getText(115, null), CharCodec.getText(116, null), CharCodec.getText(117, null), CharCodec.getText(118, null), CharCodec.getText(119, null), CharCodec.getText(120, null), CharCodec.getText(121, null), CharCodec.getText(122, null), CharCodec.getText(123, null), CharCodec.getText(124, null) } };
                GameScreens.selectedIndex = 0;
                // Centres the table vertically. With line heights of 20 (big) and 16 (small): (416
                // - (20 + 14 * 14) + 2) >> 1 = (416 - 216 + 2) >> 1 = 101. The shift binds last,
                // so the +2 is added before halving.
                GameScreens.selectorY = 416 - (SpriteManager.lineHeights[1] + GameScreens.menuLabels[GameScreens.selectedIndex].length * (SpriteManager.lineHeights[0] - 2)) + 2 >> 1;
                break;
            }
            case 90: {
                StageScreen.initParticles();
                StageScreen.resetBackground();
                break;
            }
            case 91: {
                break;
            }
            case 92: {
                // Confirmation dialog used by state 73 when a saved game would be replaced;
                // updateState case 92 handles both answers.
                GameLogic.menuMode = 1;
                GameLogic.openDialog(135, 208);
                break;
            }
            case 93: {
                // Dialog in menuMode 6, drawn over the playfield by paintState case 93. Column 1
                // leaves, and the other column retries the level through state 21.
                GameLogic.menuMode = 6;
                GameLogic.openDialog(37, 208);
                break;
            }
            case 94: {
                GameLogic.menuMode = 1;
                // Dialog reached from options. Back or column 0 returns to state 75, and the other
                // column first calls GameLogic.startGame.
                GameLogic.openDialog(125, 208);
                break;
            }
            case 97: {
                // State 97 only runs whatever GameClock has queued as its pending action.
                GameClock.runPendingAction();
                break;
            }
            case 98: {
                break;
            }
            case 100: {
                StageScreen.initParticles();
                StageScreen.resetBackground();
                GameLogic.menuMode = 9;
                // Dialog in menuMode 9 over the particle background. Column 1 goes to state 307,
                // and the other column goes to state 435.
                GameLogic.openDialog(38, 213);
                break;
            }
            case 110: {
                MusicPlayer.stopTrack();
                // Stops the music and queues three sprite groups for asynchronous loading. The
                // update for state 110 switches to pendingScreen without waiting for them.
                SpriteManager.requestAll(new short[] { 18, 71, 11 });
                SpriteManager.loadAsync = true;
                SpriteManager.loadRequested();
                break;
            }
        }
    }
    
    /**
     * Plain menu centred at (176, 208) with flags 2, used by the startup sound and vibration
     * screens.
     */
    private static void setupMenu(final short[][] rows) {
        MenuHandler.setup(rows, (short)176, (short)208, 0, rows.length, 1, 0, 2);
    }
    
    /**
     * Centres the menu block on the screen. For 3 rows and a small line height of 16: halfHeight =
     * (15 * 3) >> 1 = 22, so the top row is at 8 + 208 - 22 = 194. The second argument plays no
     * part in the layout.
     */
    private static void setupCenteredMenu(final short[][] rows, final int n) {
        final int halfHeight = (SpriteManager.lineHeights[0] - 1) * rows.length >> 1;
        MenuHandler.setup(rows, (short)176, (short)((SpriteManager.lineHeights[0] >> 1) + 208 - halfHeight), 0, rows.length, 1, 0, 6);
    }
    
    /**
     * Per-tick logic for the current state: reads keys or MenuHandler results and moves to the
     * next state. Several cases call setState without returning, so the rest of that case still
     * runs on the same tick.
     */
    static void updateState() {
        switch (GameClock.gameState) {
            case 79: {
                StageScreen.updateParticles();
                StageScreen.updateBackgroundOffset();
                // Key code 6 leaves to state 307. Scrolling is still checked on the same tick.
                if (GameView.consumeKey((byte)6, true)) {
                    GameClock.setState(307);
                }
                if (GameView.consumeKey((byte)1, false)) {
                    // infoOffset stops where offset + 3 stays at or below the row count, so the
                    // visible three end on the last row. The arrows in paintState 79 use the same
                    // bound.
                    if (++GameScreens.infoOffset + 3 > GameScreens.infoRows[0].length) {
                        --GameScreens.infoOffset;
                    }
                }
                else if (GameView.consumeKey((byte)0, false) && --GameScreens.infoOffset < 0) {
                    GameScreens.infoOffset = 0;
                }
                break;
            }
            case 70: {
                // Ends the splash once every frame has had its 50 units. In operator mode three it
                // goes to state 96, which waits for a key, and otherwise straight to state 110.
                if (GameClock.stateKey >= 50 * GameScreens.backgroundIds.length) {
                    if (GameClock.operatorMode == GameClock.operatorModeThree) {
                        GameClock.setState(96);
                        break;
                    }
                    GameClock.setState(110);
                    break;
                }
                break;
            }
            case 83: {
                MenuHandler.update();
                if (MenuHandler.confirmed) {
                    // Column 0 switches music off with volume 0; columns 1 to 3 switch it on and
                    // become the volume index.
                    if (MenuHandler.currentColumn == 0) {
                        MusicPlayer.enabled = false;
                        MusicPlayer.maxVolumeIndex = 0;
                    }
                    else {
                        MusicPlayer.enabled = true;
                        MusicPlayer.maxVolumeIndex = MenuHandler.currentColumn;
                    }
                    GameClock.setState(84);
                    break;
                }
                break;
            }
            case 84: {
                MenuHandler.update();
                if (MenuHandler.confirmed) {
                    if (MenuHandler.currentColumn == 0) {
                        GameView.vibrationOn = false;
                    }
                    else {
                        GameView.vibrationOn = true;
                    }
                    // Startup setup ends here, and the flow continues at state 307.
                    GameClock.setState(307);
                    break;
                }
                break;
            }
            case 94: {
                // Back and column 0 both return to options with menuMode cleared; the other column
                // starts a game first.
                if (GameView.consumeKey((byte)6, true)) {
                    GameLogic.menuMode = 0;
                    GameClock.setState(75);
                }
                MenuHandler.update();
                if (MenuHandler.confirmed) {
                    if (MenuHandler.currentColumn == 0) {
                        GameLogic.menuMode = 0;
                        GameClock.setState(75);
                    }
                    else {
                        GameLogic.startGame();
                        GameLogic.menuMode = 0;
                        GameClock.setState(75);
                    }
                    break;
                }
                break;
            }
            case 95: {
                // Both outcomes break, so a key 6 press here is consumed with no other effect.
                if (GameView.consumeKey((byte)6, true) && GameClock.operatorMode != GameClock.operatorModeThree) {
                    break;
                }
                break;
            }
            case 72: {
                // Back to 307 is set before MenuHandler.update, so a confirm on the same tick
                // overrides it with a records state.
                GameScreens.stage = 1;
                if (GameView.consumeKey((byte)6, true)) {
                    GameClock.setState(307);
                }
                MenuHandler.update();
                if (MenuHandler.confirmed) {
                    // Row order: 0 opens the score tables (88), 1 the best rounds screen (90), and
                    // 2 the time tables (89).
                    switch (MenuHandler.currentColumn) {
                        case 0: {
                            GameClock.setState(88);
                            return;
                        }
                        case 1: {
                            GameClock.setState(90);
                            return;
                        }
                        case 2: {
                            GameClock.setState(89);
                            return;
                        }
                    }
                    break;
                }
                break;
            }
            case 73: {
                if (GameView.consumeKey((byte)6, true)) {
                    GameClock.setState(307);
                }
                MenuHandler.update();
                if (MenuHandler.confirmed) {
                    // With a saved score, column 0 continues it (stage 4, state 34), and column 1
                    // asks for confirmation in state 92 before overwriting. confirmed is cleared
                    // so that dialog starts without an answer.
                    if (GameLogic.savedScore != 0) {
                        if (MenuHandler.currentColumn == 0) {
                            GameScreens.stage = 4;
                            GameClock.setState(34);
                        }
                        else {
                            MenuHandler.confirmed = false;
                            GameClock.setState(92);
                        }
                    }
                    else {
                        // With no saved game, progress is reset and play starts through state 85,
                        // which forwards to 34.
                        GameLogic.resetProgress();
                        GameScreens.stage = 1;
                        GameClock.setState(85);
                    }
                    break;
                }
                break;
            }
            case 82: {
                if (GameView.consumeKey((byte)6, true)) {
                    GameClock.setState(307);
                    GameLogic.menuMode = 0;
                }
                MenuHandler.update();
                if (MenuHandler.confirmed) {
                    if (MenuHandler.currentColumn == 0) {
                        GameClock.setState(307);
                        GameLogic.menuMode = 0;
                    }
                    else {
                        // Second choice ends the application: destroyApp is called before
                        // notifyDestroyed.
                        Arkanoid.app.destroyApp(true);
                        Arkanoid.app.notifyDestroyed();
                    }
                    break;
                }
                break;
            }
            case 92: {
                if (GameView.consumeKey((byte)6, true)) {
                    GameClock.setState(307);
                    GameLogic.menuMode = 0;
                }
                MenuHandler.update();
                if (MenuHandler.confirmed) {
                    if (MenuHandler.currentColumn == 0) {
                        GameClock.setState(307);
                        GameLogic.menuMode = 0;
                    }
                    else {
                        // Replacing the saved game: progress is reset and a new game starts at
                        // stage 1 via state 85.
                        GameLogic.resetProgress();
                        GameScreens.stage = 1;
                        GameLogic.menuMode = 0;
                        GameClock.setState(85);
                    }
                    break;
                }
                break;
            }
            case 75: {
                // Back saves slot 0 so option changes survive.
                if (GameView.consumeKey((byte)6, true)) {
                    GameClock.setState(307);
                    GameClock.saveGameData(0);
                    break;
                }
                MenuHandler.update();
                // Rows are numbered as when vibration is listed; without it the cursor is one
                // lower, so one is added.
                final int row = MenuHandler.currentColumn + (GameView.vibrationAvailable ? 0 : 1);
                if (MenuHandler.confirmed) {
                    switch (row) {
                        case 2: {
                            GameScreens.localeChanging = true;
                            GameClock.setState(76);
                            break;
                        }
                        case 3: {
                            GameScreens.localeChanging = true;
                            GameClock.setState(94);
                            break;
                        }
                        default: {
                            MenuHandler.confirmed = false;
                            break;
                        }
                    }
                }
                // Changes take effect while the cursor moves, without a confirm, and slot 0 is
                // saved after each one.
                if (MenuHandler.selectionChanged) {
                    if (row == 1) {
                        if (MenuHandler.selectedIndices[MenuHandler.currentColumn] == 0) {
                            MusicPlayer.enabled = false;
                            MusicPlayer.maxVolumeIndex = MenuHandler.selectedIndices[MenuHandler.currentColumn];
                        }
                        else {
                            MusicPlayer.enabled = true;
                            MusicPlayer.maxVolumeIndex = MenuHandler.selectedIndices[MenuHandler.currentColumn];
                        }
                        // The menu track is restarted 1500 ms later so the new volume can be
                        // heard.
                        MusicPlayer.stopTrack();
                        MusicPlayer.schedulePlay((byte)0, true, 1500);
                    }
                    else if (row == 0) {
                        GameView.vibrationOn = (MenuHandler.selectedIndices[MenuHandler.currentColumn] != 0);
                        if (GameView.vibrationOn) {
                            // A 100 ms pulse confirms that vibration was switched on.
                            GameView.vibrate(100);
                        }
                    }
                    GameClock.saveGameData(0);
                    break;
                }
                break;
            }
            case 76: {
                // Back is honoured only when the screen was opened from options; at startup a
                // language must be chosen.
                if (GameScreens.localeChanging && GameView.consumeKey((byte)6, true)) {
                    GameClock.setState(75);
                    break;
                }
                MenuHandler.update();
                if (MenuHandler.confirmed) {
                    // The cursor row is stored as the language, saved, and texts and fonts are
                    // reloaded so the next screen already shows the new language.
                    GameClock.language = MenuHandler.currentColumn;
                    GameClock.saveGameData(0);
                    loadResources(GameScreens.app);
                    MenuHandler.confirmed = false;
                    if (GameScreens.localeChanging) {
                        GameClock.setState(75);
                    }
                    else {
                        GameClock.setState(83);
                    }
                    break;
                }
                break;
            }
            case 78: {
                break;
            }
            case 80: {
                updatePage();
                break;
            }
            case 85: {
                break;
            }
            case 86: {
                // The current line's text is fetched every tick, so lineLength always matches
                // creditsRows[0][textIndex].
                final CompactText line = CharCodec.getText(GameScreens.creditsRows[0][GameScreens.textIndex], null);
                final int lineLength = line.getLength();
                StageScreen.updateParticles();
                StageScreen.updateBackgroundOffset();
                // Every fifth tick the visible text is rebuilt from the first scrollIndex
                // characters and one more character is revealed. Since 5 and 3 share no factor,
                // the "_" cursor appears only on ticks that are multiples of 15, for example 15
                // and 30.
                if (GameClock.stateTimer % 5 == 0) {
                    GameScreens.scrollText = new CompactText(400, CharCodec.getText(162, null).getEncoding());
                    GameScreens.scrollText.append(line.substring(0, GameScreens.scrollIndex));
                    if (GameScreens.scrollIndex < lineLength) {
                        ++GameScreens.scrollIndex;
                        if (GameClock.stateTimer % 3 == 0) {
                            GameScreens.scrollText.append("_");
                        }
                    }
                }
                // Both keys are read before testing, so a tick consumes both even if only one is
                // used.
                final boolean firePressed = GameView.consumeKey((byte)4, true);
                final boolean softKeyPressed = GameView.consumeKey((byte)5, true);
                if (firePressed || softKeyPressed) {
                    // The sequence ends at state 34 only when the last of the seven lines is fully
                    // typed and a key is pressed.
                    if (GameScreens.textIndex == GameScreens.creditsRows[0].length - 1 && GameScreens.scrollIndex == lineLength) {
                        GameClock.setState(34);
                        break;
                    }
                }
                if (GameScreens.textOffset < 312 && !firePressed && !softKeyPressed) {
                    break;
                }
                // A press while a line is still typing completes it at once. A press on a finished
                // line starts the next one from zero, wrapping after the last.
                if (GameScreens.scrollIndex < lineLength) {
                    GameScreens.scrollIndex = lineLength;
                    break;
                }
                GameScreens.scrollIndex = 0;
                GameScreens.textIndex = (byte)((GameScreens.textIndex + 1) % GameScreens.creditsRows[0].length);
                break;
            }
            case 87: {
                StageScreen.updateParticles();
                StageScreen.updateBackgroundOffset();
                final boolean firePressed = GameView.consumeKey((byte)4, true);
                final boolean softKeyPressed = GameView.consumeKey((byte)5, true);
                if (firePressed || softKeyPressed) {
                    // Either key 4 or key 5 closes the tip screen and goes to state 33.
                    GameClock.setState(33);
                    break;
                }
                break;
            }
            case 91: {
                // moreGames runs until it reports itself inactive, then control returns to state
                // 307.
                if (GameScreens.moreGames.isActive()) {
                    GameScreens.moreGames.update();
                    break;
                }
                GameClock.setState(307);
                break;
            }
            case 100: {
                StageScreen.updateParticles();
                StageScreen.updateBackgroundOffset();
                MenuHandler.update();
                if (MenuHandler.confirmed) {
                    if (MenuHandler.currentColumn == 1) {
                        // Column 1 leaves to state 307, and a gameMode of 200 is changed to 100 on
                        // the way out.
                        if (GameLogic.gameMode == 200) {
                            GameLogic.gameMode = 100;
                        }
                        GameClock.setState(307);
                        GameLogic.menuMode = 0;
                    }
                    else {
                        GameClock.setState(435);
                        GameLogic.menuMode = 0;
                    }
                    break;
                }
                break;
            }
            case 93: {
                MenuHandler.update();
                if (MenuHandler.confirmed) {
                    if (MenuHandler.currentColumn == 1) {
                        if (GameLogic.gameMode == 200) {
                            GameLogic.gameMode = 100;
                        }
                        GameClock.setState(307);
                        GameLogic.menuMode = 0;
                    }
                    else {
                        // The other column sets the retry flag and restarts play through state 21.
                        GameLogic.retryLevel = true;
                        GameClock.setState(21);
                    }
                    break;
                }
                break;
            }
            case 88:
            case 89: {
                StageScreen.updateParticles();
                StageScreen.updateBackgroundOffset();
                if (GameView.consumeKey((byte)6, true)) {
                    GameClock.setState(72);
                    break;
                }
                // Key code 3 moves to the next record page and key code 2 to the previous one; at
                // either end the key is consumed and nothing changes.
                if (GameView.consumeKey((byte)3, true)) {
                    if (GameScreens.selectedIndex + 1 < GameScreens.menuLabels.length) {
                        ++GameScreens.selectedIndex;
                        GameScreens.selectorY = 416 - (SpriteManager.lineHeights[1] + GameScreens.menuLabels[GameScreens.selectedIndex].length * (SpriteManager.lineHeights[0] - 2)) + 2 >> 1;
                        break;
                    }
                    break;
                }
                else {
                    if (!GameView.consumeKey((byte)2, true) || GameScreens.selectedIndex - 1 < 0) {
                        break;
                    }
                    --GameScreens.selectedIndex;
                    GameScreens.selectorY = 416 - (SpriteManager.lineHeights[1] + GameScreens.menuLabels[GameScreens.selectedIndex].length * (SpriteManager.lineHeights[0] - 2)) + 2 >> 1;
                    break;
                }
            }
            case 90: {
                StageScreen.updateParticles();
                StageScreen.updateBackgroundOffset();
                if (GameView.consumeKey((byte)6, true)) {
                    GameClock.setState(72);
                    break;
                }
                break;
            }
            case 97: {
                break;
            }
            case 110: {
                // Switches on the first tick, whether or not the asynchronous sprite load has
                // finished.
                GameClock.setState(GameScreens.pendingScreen);
                break;
            }
            case 96: {
                // State 96 waits for key 4 or 5 before the same hand-off to state 110 that the
                // splash uses.
                if (GameView.consumeKey((byte)4, true) || GameView.consumeKey((byte)5, true)) {
                    GameClock.setState(110);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Draws the current state. Cases that end with break (83, 84, 87, 93 and 100) fall to the
     * shared last line, which draws soft-key sprite 205 only. Cases that return draw their own
     * soft keys or none.
     */
    static void paintState(final Graphics graphics) {
        switch (GameClock.gameState) {
            case 70: {
                int step;
                // Frame index is stateKey / 50, clamped to the last frame. stateKey 120 gives
                // frame 2, and 260 gives 5, clamped to 3.
                if ((step = GameClock.stateKey / 50) >= GameScreens.backgroundColors.length) {
                    step = GameScreens.backgroundColors.length - 1;
                }
                graphics.setColor(GameScreens.backgroundColors[step]);
                graphics.fillRect(0, 0, 352, 416);
                SpriteManager.drawSprite(GameScreens.backgroundIds[step], 176, 208, 0, 0);
                return;
            }
            case 72:
            case 73:
            case 74: {
                StageScreen.paintSelector(graphics);
                MenuHandler.render(graphics);
                GameClock.drawSprites(205, 206);
                return;
            }
            case 75: {
                StageScreen.paintSelector(graphics);
                MenuHandler.render(graphics);
                return;
            }
            case 76: {
                // Nothing is drawn until blackScreen is set, so a skipped picker never flashes on
                // screen.
                if (GameScreens.blackScreen) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 352, 416);
                    MenuHandler.render(graphics);
                    // The language flag for the cursor row is centred at x = 176, using columns 3
                    // and 4 of its ShortTable row as horizontal and vertical extents.
                    final int iconId = GameScreens.iconIds[MenuHandler.currentColumn];
                    final int iconRowY = 208 + SpriteManager.lineHeights[0];
                    SpriteManager.drawSprite(iconId, 176 - (ShortTable.rows[iconId][3] >> 1), iconRowY - (ShortTable.rows[iconId][4] >> 1) - (SpriteManager.bandSizes[0] >> 1), 0, 0);
                    // Sprite 206 is drawn only when the screen came from options, the only case
                    // where back is accepted.
                    if (GameScreens.localeChanging) {
                        GameClock.drawSprites(205, 206);
                    }
                    else {
                        GameClock.drawSprites(205, -1);
                    }
                    return;
                }
                return;
            }
            case 79: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 352, 416);
                drawBackground(graphics);
                SpriteManager.drawBox(graphics, 34, 130, 284, 134, 15198183, 32);
                SpriteManager.drawBox(graphics, 39, 135, 274, 124, 15198183, 32);
                // The MIDlet version is appended after text id 164. Both line buffers are sized
                // for the text plus the version plus 2 characters.
                final String appProperty = Arkanoid.app.getAppProperty("MIDlet-Version");
                final CompactText firstText = CharCodec.getText(GameScreens.infoRows[0][GameScreens.infoOffset], null);
                final CompactText secondText = CharCodec.getText(GameScreens.infoRows[0][GameScreens.infoOffset + 1], null);
                final CompactText firstLine = new CompactText(firstText.getLength() + appProperty.length() + 2, firstText.getEncoding());
                final CompactText secondLine = new CompactText(secondText.getLength() + appProperty.length() + 2, secondText.getEncoding());
                firstLine.append(firstText);
                secondLine.append(secondText);
                final CompactText thirdText = CharCodec.getText(GameScreens.infoRows[0][GameScreens.infoOffset + 2], null);
                // Text id 164 is followed by the MIDlet version
                if (GameScreens.infoRows[0][GameScreens.infoOffset] == 164) {
                    firstLine.append(appProperty);
                }
                else if (GameScreens.infoRows[0][GameScreens.infoOffset + 1] == 164) {
                    secondLine.append(appProperty);
                }
                SpriteManager.drawTextBlock(graphics, new short[] { 0, 1, 2 }, new CompactText[] { firstLine, secondLine, thirdText }, 176, 416 - GameScreens.footerY, 264, 0, 1);
                CharCodec.setFont(GameScreens.fonts[0]);
                SpriteManager.drawText(CharCodec.getText(90, null), 40, 137, 20);
                // Arrows blink 10 ticks on and 10 off. The lower one shows while rows remain below
                // the three shown, and the upper one while infoOffset is above 0.
                if (GameScreens.infoOffset + 3 != GameScreens.infoRows[0].length && GameClock.gameTick % 20 < 10) {
                    SpriteManager.drawSprite(209, 263, 249, 0, 0);
                }
                if (GameScreens.infoOffset != 0 && GameClock.gameTick % 20 < 10) {
                    SpriteManager.drawSprite(209, 263, 135, 0, 1);
                }
                drawCursor();
                GameClock.drawSprites(-1, 206);
                return;
            }
            case 80: {
                drawLevelPage(graphics);
                return;
            }
            case 82: {
                StageScreen.paintSelector(graphics);
                GameLogic.drawMenuOverlay(graphics);
                GameClock.drawSprites(205, 206);
                return;
            }
            case 83:
            case 84: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 352, 416);
                MenuHandler.render(graphics);
                break;
            }
            case 85: {
                return;
            }
            case 86: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 352, 416);
                drawBackground(graphics);
                SpriteManager.drawBox(graphics, 61, 140, 230, 114, 15198183, 32);
                SpriteManager.drawBox(graphics, 66, 145, 220, 104, 15198183, 32);
                // The typed line is drawn at x 88, y 234 - textOffset, which is 146 for the value
                // set on entry.
                SpriteManager.drawTextBlock(graphics, new short[] { 0 }, new CompactText[] { GameScreens.scrollText }, 88, 234 - GameScreens.textOffset, 176, 0, 4);
                drawCursor();
                GameClock.drawSprites(208, -1);
                return;
            }
            case 87: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 352, 416);
                drawBackground(graphics);
                CharCodec.setFont(GameScreens.fonts[1]);
                SpriteManager.drawText(CharCodec.getText(31, null), 176, 52, 1);
                SpriteManager.drawTextBlock(graphics, new short[] { 0 }, new CompactText[] { CharCodec.getText(GameScreens.currentItem, null) }, 22, 156, 308, 0, 0);
                // animFrame advances in the paint path, every sixth gameTick, so the animation
                // speed follows the drawing rate.
                if (GameClock.gameTick % 6 == 0) {
                    ++GameScreens.animFrame;
                }
                // Ids below 227 get no sprite. Ids 227 to 243 draw over pulseFrames, and 245 and
                // above draw over pulseFramesAlt, both stepping one frame every 4 stateTimer
                // ticks.
                if (GameScreens.currentItem >= 227) {
                    if (GameScreens.currentItem < 245) {
                        SpriteManager.drawSprite(BattleScreen.pulseFrames[(GameClock.stateTimer >> 2) % BattleScreen.pulseFrames.length], 176, 312, 0, 0);
                    }
                    else {
                        SpriteManager.drawSprite(BattleScreen.pulseFramesAlt[(GameClock.stateTimer >> 2) % BattleScreen.pulseFramesAlt.length], 176, 312, 0, 0);
                    }
                    // Each id has a base sprite plus animFrame modulo its frame count; for example
                    // id 241 with animFrame 7 draws 168 + 7 % 5 = 170.
                    switch (GameScreens.currentItem) {
                        case 227: {
                            SpriteManager.drawSprite(135 + GameScreens.animFrame % 2, 176, 312, 0, 0);
                            break;
                        }
                        case 228: {
                            SpriteManager.drawSprite(145 + GameScreens.animFrame % 3, 176, 312, 0, 0);
                            break;
                        }
                        case 229: {
                            SpriteManager.drawSprite(137 + GameScreens.animFrame % 2, 176, 312, 0, 0);
                            break;
                        }
                        case 230: {
                            SpriteManager.drawSprite(157 + GameScreens.animFrame % 2, 176, 312, 0, 0);
                            break;
                        }
                        case 231: {
                            SpriteManager.drawSprite(159, 176, 312, 0, 0);
                            break;
                        }
                        case 232: {
                            SpriteManager.drawSprite(152 + GameScreens.animFrame % 3, 176, 312, 0, 0);
                            break;
                        }
                        case 233: {
                            SpriteManager.drawSprite(161, 176, 312, 0, 0);
                            break;
                        }
                        case 234: {
                            SpriteManager.drawSprite(179 + GameScreens.animFrame % 2, 176, 312, 0, 0);
                            break;
                        }
                        case 235: {
                            SpriteManager.drawSprite(162 + GameScreens.animFrame % 3, 176, 312, 0, 0);
                            break;
                        }
                        case 236: {
                            SpriteManager.drawSprite(175 + GameScreens.animFrame % 4, 176, 312, 0, 0);
                            break;
                        }
                        case 237: {
                            SpriteManager.drawSprite(139 + GameScreens.animFrame % 3, 176, 312, 0, 0);
                            break;
                        }
                        case 238: {
                            SpriteManager.drawSprite(181 + GameScreens.animFrame % 4, 176, 312, 0, 0);
                            break;
                        }
                        case 239: {
                            SpriteManager.drawSprite(173 + GameScreens.animFrame % 2, 176, 312, 0, 0);
                            break;
                        }
                        case 240: {
                            SpriteManager.drawSprite(148 + GameScreens.animFrame % 4, 176, 312, 0, 0);
                            break;
                        }
                        case 241: {
                            SpriteManager.drawSprite(168 + GameScreens.animFrame % 5, 176, 312, 0, 0);
                            break;
                        }
                        case 242: {
                            SpriteManager.drawSprite(165 + GameScreens.animFrame % 3, 176, 312, 0, 0);
                            break;
                        }
                        case 243: {
                            SpriteManager.drawSprite(160, 176, 312, 0, 0);
                            break;
                        }
                        case 245: {
                            SpriteManager.drawSprite(130 + GameScreens.animFrame % 2, 176, 312, 0, 0);
                            break;
                        }
                        case 246: {
                            SpriteManager.drawSprite(128 + GameScreens.animFrame % 2, 176, 312, 0, 0);
                            break;
                        }
                        case 247: {
                            SpriteManager.drawSprite(142 + GameScreens.animFrame % 3, 176, 312, 0, 0);
                            break;
                        }
                        case 248: {
                            SpriteManager.drawSprite(125 + GameScreens.animFrame % 3, 176, 312, 0, 0);
                            break;
                        }
                        case 249: {
                            SpriteManager.drawSprite(123 + GameScreens.animFrame % 2, 176, 312, 0, 0);
                            break;
                        }
                    }
                }
                break;
            }
            case 88:
            case 89: {
                drawBackground(graphics);
                final int top = GameScreens.selectorY;
                if (GameClock.gameState == 88) {
                    CharCodec.setFont(GameScreens.fonts[1]);
                    SpriteManager.drawText(CharCodec.getText(83, null), 176, top - 12, 17);
                }
                else if (GameClock.gameState == 89) {
                    CharCodec.setFont(GameScreens.fonts[1]);
                    SpriteManager.drawText(CharCodec.getText(85, null), 176, top - 12, 17);
                }
                // First rank row starts one big line height (less 2) below the table top. Each
                // following row adds a small line height less 2, the same step used to centre the
                // table in selectorY.
                int rowY = top + (SpriteManager.lineHeights[1] - 2);
                final int length = GameScreens.menuLabels[GameScreens.selectedIndex].length;
                int tableRow = 0;
                // Maps the displayed page to a row of the score and time tables. Pages 0 and 1
                // match, and pages 2, 3 and 4 read rows 3, 4 and 2.
                switch (GameScreens.selectedIndex) {
                    case 0: {
                        tableRow = 0;
                        break;
                    }
                    case 1: {
                        tableRow = 1;
                        break;
                    }
                    case 2: {
                        tableRow = 3;
                        break;
                    }
                    case 3: {
                        tableRow = 4;
                        break;
                    }
                    case 4: {
                        tableRow = 2;
                        break;
                    }
                }
                for (int i = 0; i < length; ++i) {
                    final int rank = i - 1;
                    // Rows 0 and 1 are the heading and separator, drawn centred. Rank row i reads
                    // table column i-2. State 89 lists only the first three ranks (i <= 4).
                    if (i >= 2 && i <= length && (GameClock.gameState == 88 || rank <= 3)) {
                        CharCodec.setFont(GameScreens.fonts[0]);
                        SpriteManager.drawText(GameScreens.menuLabels[GameScreens.selectedIndex][i], 44, rowY, 20);
                        if (GameClock.gameState == 88) {
                            CharCodec.setFont(GameScreens.fonts[0]);
                            SpriteManager.drawText(new CompactText(String.valueOf(GameLogic.bestScores[tableRow][rank - 1])), 308, rowY, 24);
                        }
                        else if (GameClock.gameState == 89) {
                            CharCodec.setFont(GameScreens.fonts[0]);
                            SpriteManager.drawText(new CompactText(String.valueOf(GameLogic.bestTimes[tableRow][rank - 1])), 308, rowY, 24);
                        }
                    }
                    else if (i < 2) {
                        CharCodec.setFont(GameScreens.fonts[0]);
                        SpriteManager.drawText(GameScreens.menuLabels[GameScreens.selectedIndex][i], 176, rowY, 17);
                    }
                    rowY += SpriteManager.lineHeights[0] - 2;
                }
                // "n/total" page label from menuLabels.length, drawn at y 421 in the page-number
                // font.
                final CompactText pageNumber = new CompactText(String.valueOf(GameScreens.selectedIndex + 1).length() + 1 + String.valueOf(GameScreens.menuLabels.length).length(), CharCodec.getText(162, null).getEncoding());
                pageNumber.append(String.valueOf(GameScreens.selectedIndex + 1)).append("/").append(String.valueOf(GameScreens.menuLabels.length));
                CharCodec.setFont(GameScreens.fonts[0]);
                SpriteManager.drawText(pageNumber, 176, 421, 65);
                // The arrow spacing assumes 9 pixels per character of the label. "3/5" gives 27,
                // so the left arrow sits at 176 - 13 minus twice sprite 211's width.
                final int indicatorWidth = 9 * new StringBuffer().append(GameScreens.selectedIndex + 1).append("/").append(GameScreens.menuCount).toString().length();
                if (GameScreens.selectedIndex > 0 && GameClock.gameTick % 20 < 10) {
                    SpriteManager.drawSprite(211, 176 - indicatorWidth / 2 - (ShortTable.rows[211][3] << 1), 416 - ShortTable.rows[211][4], 0, 0);
                }
                // The right arrow shows only while a later page exists, blinking on the same
                // 20-tick cycle as the left arrow.
                if (GameScreens.selectedIndex < GameScreens.menuLabels.length - 1 && GameClock.gameTick % 20 < 10) {
                    SpriteManager.drawSprite(212, 176 + indicatorWidth / 2 + ShortTable.rows[212][3], 416 - ShortTable.rows[212][4], 0, 0);
                }
                GameClock.drawSprites(-1, 206);
                return;
            }
            case 90: {
                drawBackground(graphics);
                CharCodec.setFont(GameScreens.fonts[1]);
                SpriteManager.drawText(CharCodec.getText(84, null), 176, 104, 17);
                CharCodec.setFont(GameScreens.fonts[0]);
                final CompactText roundsLabel = CharCodec.getText(33, null);
                final CompactText roundsValue = new CompactText(String.valueOf(GameLogic.bestRounds));
                // The rounds line joins its label and value directly. The score line below
                // allocates one extra character for the space between them.
                final CompactText roundsLine = new CompactText(roundsLabel.getLength() + roundsValue.getLength(), roundsLabel.getEncoding());
                roundsLine.append(roundsLabel).append(roundsValue);
                SpriteManager.drawText(roundsLine, 88, 208, 20);
                final CompactText scoreLabel = CharCodec.getText(130, null);
                final CompactText scoreValue = new CompactText(String.valueOf(GameLogic.bestMinigameScore));
                final CompactText scoreLine = new CompactText(scoreLabel.getLength() + scoreValue.getLength() + 1, scoreLabel.getEncoding());
                scoreLine.append(scoreLabel).append(" ").append(scoreValue);
                SpriteManager.drawText(scoreLine, 88, 260, 20);
                GameClock.drawSprites(-1, 206);
                return;
            }
            case 91: {
                // CharCodec is given the current Graphics before moreGames paints, because its
                // fonts draw through CharCodec.
                CharCodec.setGraphics(graphics);
                GameScreens.moreGames.paint(graphics);
                return;
            }
            case 92:
            case 94: {
                StageScreen.paintSelector(graphics);
                GameLogic.drawDialog(graphics, true);
                GameClock.drawSprites(205, 206);
                return;
            }
            case 93: {
                // The playfield is drawn first so the dialog overlay appears on top of the game.
                GameLogic.drawPlayfield(graphics, true, true, true);
                GameLogic.drawMenuOverlay(graphics);
                break;
            }
            case 100: {
                drawBackground(graphics);
                GameLogic.drawMenuOverlay(graphics);
                break;
            }
            default: {
                return;
            }
        }
        GameClock.drawSprites(205, -1);
    }
    
    /**
     * The same initialisation pair that the background screens call inline on entry.
     */
    static void startBackground() {
        StageScreen.initParticles();
        StageScreen.resetBackground();
    }
    
    /**
     * The per-tick pair the background screens call inline: particle motion, then background
     * scroll.
     */
    static void updateBackground() {
        StageScreen.updateParticles();
        StageScreen.updateBackgroundOffset();
    }
    
    /**
     * Clears to black, then draws particles before the background sprite, so the sprite is painted
     * over them.
     */
    static void drawBackground(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        StageScreen.drawParticles(graphics);
        StageScreen.drawBackgroundSprite(graphics);
    }
    
    /**
     * Sprite 29 is drawn at the origin every frame. Sprites 32 and 33 show for 3 of every 6 ticks,
     * so they blink.
     */
    private static void drawCursor() {
        SpriteManager.drawSprite(29, 0, 0, 0, 0);
        if (GameClock.gameTick % 6 < 3) {
            SpriteManager.drawSprite(32, 181, 53, 0, 0);
            SpriteManager.drawSprite(33, 90, 262, 0, 0);
        }
    }
    
    /**
     * Returns the resource's bytes, or null when it is missing or a read throws. The loop
     * accumulates into readBuffer until read returns 0 or -1, then copies exactly length bytes
     * into a new array.
     */
    private static byte[] readResource(final String path) {
        byte[] data = null;
        try {
            final InputStream inputStream;
            if ((inputStream = GameScreens.app.getClass().getResourceAsStream(path)) != null) {
                int read = inputStream.read(GameScreens.readBuffer);
                int length = 0;
                int remaining = 10000;
                for (; read > 0; read = inputStream.read(GameScreens.readBuffer, length, remaining)) {
                    length += read;
                    remaining -= read;
                }
                data = new byte[length];
                System.arraycopy(GameScreens.readBuffer, 0, data, 0, length);
                inputStream.close();
            }
        }
        catch (IOException ex) {}
        return data;
    }
    
    /**
     * Loads, in order: text header and language, text blocks 1 to 4 (each only if not already
     * loaded), font images, fonts, and the moreGames configuration, then initialises
     * SpriteManager. Any exception ends loading silently, leaving later steps undone.
     */
    private static void loadResources(final Arkanoid arkanoid) {
        try {
            CharCodec.setMidlet(arkanoid);
            CharCodec.setMidlet(GameScreens.app);
            CharCodec.loadHeader(readResource("/hdr"));
            // Language is set from GameClock.language after the header, so the blocks loaded next
            // come from that language.
            CharCodec.setLanguage(GameClock.language);
            if (!CharCodec.isLoaded(2)) {
                CharCodec.loadBlock(2);
            }
            if (!CharCodec.isLoaded(1)) {
                CharCodec.loadBlock(1);
            }
            if (!CharCodec.isLoaded(3)) {
                CharCodec.loadBlock(3);
            }
            if (!CharCodec.isLoaded(4)) {
                CharCodec.loadBlock(4);
            }
            GameScreens.images = new Image[9];
            // A missing image stops the remaining image loads, leaving those slots null when the
            // fonts are created below.
            try {
                GameScreens.images[4] = Image.createImage("/smallfont.png");
                GameScreens.images[5] = Image.createImage("/smallfont_highlight.png");
                GameScreens.images[0] = Image.createImage("/fnt_ark_small.png");
                GameScreens.images[1] = Image.createImage("/fnt_ark_big.png");
                GameScreens.images[3] = Image.createImage("/fnt_ark_smallpinknumbers.png");
                GameScreens.images[2] = Image.createImage("/fnt_ark_bigpinknumbers.png");
            }
            catch (IOException ex) {}
            GameScreens.fonts = new Object[9];
            GameScreens.fonts[4] = CharCodec.createFont(GameScreens.images[4], readResource("/smallfont.rff"));
            // Font 4 is made current before the highlight font is built from image 5.
            CharCodec.setFont(GameScreens.fonts[4]);
            GameScreens.fonts[5] = CharCodec.createHighlightFont(GameScreens.images[5]);
            GameScreens.fonts[0] = CharCodec.createFont(GameScreens.images[0], readResource("/fnt_ark_small.rff"));
            GameScreens.fonts[1] = CharCodec.createFont(GameScreens.images[1], readResource("/fnt_ark_big.rff"));
            GameScreens.fonts[3] = CharCodec.createFont(GameScreens.images[3], readResource("/fnt_ark_smallpinknumbers.rff"));
            GameScreens.fonts[2] = CharCodec.createFont(GameScreens.images[2], readResource("/fnt_ark_bigpinknumbers.rff"));
            GameScreens.moreGames.loadConfig(readResource("/moregames"));
            // moreGames gets the highlight font in slot 2 and the small font in every other slot.
            final Object[] moreGamesFonts = new Object[5];
            moreGamesFonts[0] = GameScreens.fonts[4];
            moreGamesFonts[2] = GameScreens.fonts[5];
            moreGamesFonts[3] = GameScreens.fonts[4];
            moreGamesFonts[4] = GameScreens.fonts[4];
            moreGamesFonts[1] = GameScreens.fonts[4];
            GameScreens.moreGames.setFonts(moreGamesFonts);
            SpriteManager.init();
            GameScreens.moreGames.prepare();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Starts the browser on page 0: it sets the small font, restarts the background, and passes
     * page 0's entries, each followed by "|", to CharCodec.wrapText in a 400-character buffer at
     * width 341.
     */
    static void showPage() {
        CharCodec.setFont(GameScreens.fonts[0]);
        StageScreen.initParticles();
        StageScreen.resetBackground();
        GameScreens.currentPage = 0;
        final CompactText pageText = new CompactText(400, CharCodec.getText(162, null).getEncoding());
        for (int i = 0; i < GameScreens.pageTable[GameScreens.currentPage].length; ++i) {
            pageText.append(GameScreens.pageTable[GameScreens.currentPage][i]).append("|");
        }
        CharCodec.wrapText(pageText, new short[40], 341, (short)124);
    }
    
    static void drawLevelPage(final Graphics graphics) {
        drawBackground(graphics);
        // The draw order is the identity 0..n-1, and texts are fetched by id on every frame, so a
        // language change shows on the next paint.
        final short[] order = new short[GameScreens.pageTable[GameScreens.currentPage].length];
        final CompactText[] texts = new CompactText[GameScreens.pageTable[GameScreens.currentPage].length];
        for (short n = 0; n < GameScreens.pageTable[GameScreens.currentPage].length; ++n) {
            order[n] = n;
            texts[n] = CharCodec.getText(GameScreens.pageTable[GameScreens.currentPage][n], null);
        }
        SpriteManager.drawTextBlock(graphics, order, texts, 5, GameScreens.pageSpacing, 341, 0, 20);
        final CompactText pageNumber = new CompactText(String.valueOf(GameScreens.currentPage + 1).length() + 1 + String.valueOf(GameScreens.pageTable.length).length(), CharCodec.getText(162, null).getEncoding());
        pageNumber.append(String.valueOf(GameScreens.currentPage + 1)).append("/").append(String.valueOf(GameScreens.pageTable.length));
        CharCodec.setFont(GameScreens.fonts[0]);
        SpriteManager.drawText(pageNumber, 176, 421, 65);
        final int indicatorWidth = 9 * new StringBuffer().append(GameScreens.currentPage + 1).append("/").append(GameScreens.pageTable.length).toString().length();
        if (GameScreens.currentPage > 0 && GameClock.gameTick % 20 < 10) {
            SpriteManager.drawSprite(211, 176 - indicatorWidth / 2 - (ShortTable.rows[211][3] << 1), 416 - ShortTable.rows[211][4], 0, 0);
        }
        // The right arrow uses pageCount and the left arrow uses currentPage > 0; both blink on a
        // 20-tick cycle.
        if (GameScreens.currentPage < GameScreens.pageCount - 1 && GameClock.gameTick % 20 < 10) {
            SpriteManager.drawSprite(212, 176 + indicatorWidth / 2 + ShortTable.rows[212][3], 416 - ShortTable.rows[212][4], 0, 0);
        }
        GameClock.drawSprites(-1, 206);
    }
    
    static void updatePage() {
        StageScreen.updateParticles();
        StageScreen.updateBackgroundOffset();
        // Back goes to state 307, unless the browser was opened with menuMode 5. In that case the
        // time spent here is added to totalPauseTime and the pause menu reopens.
        if (GameView.consumeKey((byte)6, true)) {
            if (GameLogic.menuMode != 5) {
                GameClock.setState(307);
            }
            else {
                GameLogic.menuMode = 0;
                GameClock.totalPauseTime += System.currentTimeMillis() - GameLogic.pauseStart;
                GameLogic.openPauseMenu();
            }
        }
        else if (GameView.consumeKey((byte)3, true)) {
            if (GameScreens.currentPage + 1 < GameScreens.pageCount) {
                ++GameScreens.currentPage;
                final CompactText pageText = new CompactText(400, CharCodec.getText(162, null).getEncoding());
                for (int i = 0; i < GameScreens.pageTable[GameScreens.currentPage].length; ++i) {
                    pageText.append(GameScreens.pageTable[GameScreens.currentPage][i]).append("|");
                }
                CharCodec.wrapText(pageText, new short[40], 341, (short)124);
            }
        }
        else if (GameView.consumeKey((byte)2, true) && GameScreens.currentPage - 1 >= 0) {
            --GameScreens.currentPage;
            final CompactText pageText = new CompactText(400, CharCodec.getText(162, null).getEncoding());
            for (int j = 0; j < GameScreens.pageTable[GameScreens.currentPage].length; ++j) {
                pageText.append(GameScreens.pageTable[GameScreens.currentPage][j]).append("|");
            }
            CharCodec.wrapText(pageText, new short[40], 341, (short)124);
        }
    }
    
    /**
     * Picks the track for the current state: 0 for menus, 10 for the play-start and text screens,
     * 9 for state 25. A track is restarted only when its player slot is null, so music already
     * playing continues.
     */
    static void ensureMusic() {
        switch (GameClock.gameState) {
            case 72:
            case 73:
            case 75:
            case 76:
            case 79:
            case 80:
            case 82:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 94:
            case 99:
            case 307: {
                if (MusicPlayer.players[0] == null) {
                    MusicPlayer.stopTrack();
                    MusicPlayer.schedulePlay((byte)0, true, 0);
                    break;
                }
                break;
            }
            case 33:
            case 34:
            case 85:
            case 86:
            case 87:
            case 134:
            case 435: {
                if (MusicPlayer.players[10] == null) {
                    MusicPlayer.stopTrack();
                    MusicPlayer.schedulePlay((byte)10, true, 0);
                    break;
                }
                break;
            }
            case 25: {
                if (MusicPlayer.players[9] == null) {
                    MusicPlayer.stopTrack();
                    MusicPlayer.schedulePlay((byte)9, true, 0);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * True only when both MG_Impl and MG_PRODUCTS are set, MG_Impl (ignoring case) is "wap",
     * "static" or "wapstatic", and MG_PRODUCTS is not empty. For example "WAP" lowercases to "wap"
     * and passes.
     */
    static boolean isMoreGamesEnabled() {
        if (Arkanoid.app.getAppProperty("MG_Impl") == null || Arkanoid.app.getAppProperty("MG_PRODUCTS") == null) {
            return false;
        }
        final String mode = Arkanoid.app.getAppProperty("MG_Impl").toLowerCase();
        if (mode.compareTo("off") == 0) {
            return false;
        }
        if (mode.compareTo("wap") != 0 && mode.compareTo("static") != 0 && mode.compareTo("wapstatic") != 0) {
            return false;
        }
        if (Arkanoid.app.getAppProperty("MG_PRODUCTS").compareTo("") == 0) {
            return false;
        }
        return true;
    }
}
