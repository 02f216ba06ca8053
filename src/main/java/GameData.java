import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's tables and the helpers around them: screen layouts, hero and stage tables, the story
 * chapters, random numbers, the transition counters and the save record.
 */
public class GameData {
    /**
     * One row per menu layout, copied by GameCanvas.setScene into twelve fields in this order:
     * 0 barLeftX, 1 barRightX, 2 barY, 3 barHeight (x, x, y and height of the two side placeholders,
     * which drawPlaceholder leaves empty), 4 cardX, 5 cardY, 6 cardWidth, 7 cardHeight (the box:
     * x, y, width, height), 8 listX, 9 listY, 10 listWidth, 11 listHeight (the list area: x, y,
     * width, height). Columns no screen of the row reads, or only hands to a method that draws
     * nothing, are 0.
     */
    public static short[][] layouts = {
        // 0: 74 text page (drawTextPage draws nothing)
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 1: 75 (never entered)
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 2: 18/88 settings (drawn at fixed places)
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 3: 73/86: three framed rows of 180x40 at x 30, y 80, 140, 200 (rows are h + 20 apart);
        // 86 puts its two choices at x + 80 and x + 110
        {0, 0, 0, 0, 30, 80, 180, 40, 0, 0, 0, 0},
        // 4: default (59 device list): the box at the top, the list frame below it; the list's
        // four rows start 19 below its top and the page header sits 9 below its bottom
        {0, 0, 0, 0, 40, 40, 160, 60, 30, 110, 180, 110},
        // 5: 68 (the box goes to drawScene, whose backdrop draws nothing)
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 6: 7 main menu: cardX is also the slide distance (slideDistance); the menu bar is drawn
        // at (120, 270)
        {0, 0, 0, 0, 120, 270, 0, 0, 0, 0, 0, 0},
        // 7: 13/71 choice panel (its text is drawn at (83, 229))
        {0, 0, 0, 0, 83, 229, 0, 0, 0, 0, 0, 0},
        // 8: 6/22/89 about and help: the text area inside /modechoose.img at (10, 15), below
        // the title; listWidth 200 (see the help header), the page header at y 275
        {0, 0, 0, 0, 0, 0, 0, 0, 20, 50, 200, 220},
        // 9: 54-57/60/79 and rects[9], the message box of 7, 11, 58, 66, 77, 78, 82, 95:
        // /eventbox.img at (x - 18, y), text centred on x + w / 2 = 120 and wrapped to w
        {0, 0, 0, 0, 40, 130, 160, 60, 0, 0, 0, 0},
        // 10: 11 pause, 67 mode select, 77/78 (drawn at fixed places)
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 11: 83 (no paint case)
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 12: 94 (no paint case)
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 13: 91 rating (drawn at fixed places)
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        // 14: 97 (never entered)
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };
    // The same table under the name the paint cases use (rects[9][4..7] = the message box).
    public static short[][] rects = layouts;

    /** Hero-select cursor position -> hero id; the wheel and the grid show the six heroes in order. */
    public static byte[] heroIds = {0, 1, 2, 3, 4, 5};
    /** Select-grid slot -> hero id, also the face animation of the slot. */
    public static byte[] slotValues = {0, 1, 2, 3, 4, 5};
    /**
     * Centre (x, y) of each select-grid slot: the 31x31 player tile is centred there and the
     * 40x48 face drawn from (x + 5, y - 22).
     */
    public static short[][] slotPositions = {{40, 100}, {110, 100}, {180, 100}, {40, 190}, {110, 190}, {180, 190}};
    /** Hero id -> its name (x, y, w, h) in /chooseplayname.img: 80x16 rows, on the plate at (120, 297). */
    public static short[][] labelRects = {{0, 0, 80, 16}, {0, 16, 80, 16}, {0, 32, 80, 16}, {0, 48, 80, 16}, {0, 64, 80, 16}, {0, 80, 80, 16}};
    /**
     * Caption (x, y, w, h) in /LowerMenuStr.img: 0 training, 1 story, 2 arcade, each drawn at
     * (79, 91 + 61 row) inside its 118x45 cloud; the highlighted copy is the 80x20 region at x + w.
     */
    public static short[][] spriteRects = {{0, 0, 80, 20}, {0, 20, 80, 20}, {0, 40, 80, 20}};
    // The same captions under the name drawChoiceText uses.
    public static short[][] textRects = spriteRects;
    /**
     * Soft-key label (x, y, w, h) in /CommdStr.img, centred on its bar: (15, 311) on the left,
     * (225, 311) on the right.
     */
    public static short[][] commandRects = {{0, 0, 30, 16}, {0, 16, 30, 16}, {0, 32, 30, 16}, {0, 48, 30, 16}};
    // Per title kind of drawItemRow (kinds up to 19); column 2 goes to drawItemSlot, which draws
    // nothing.
    public static short[][] itemInfo = new short[20][3];

    /**
     * Stage s is /c.bin entry s, /bg_(s+1).img (with its /level0(s+1)back layers) and bit s of
     * ActorDef.stageMasks. The story's chapters name their stages 0..8 directly (flag 1024). Every
     * other fight is mapped from currentStage (the opponent, or the player in the mini-games):
     * hero h fights before background h, loads the sheets of bit h and reads the plain arena
     * of /c.bin entry 9 + h, which holds none of the story's entities.
     */
    public static byte[] stageIds = {9, 10, 11, 12, 13, 14};
    public static byte[] stageMap = {0, 1, 2, 3, 4, 5};
    public static byte[] levelBackgrounds = stageMap;

    /**
     * The nine story chapters, one row per load: 0 player hero, 1 opponent hero, 2 stage (the
     * opponent's; loadBackground and loadAnimation index levelBackgrounds and stageMap with it too, so
     * it is one of the six), 3 CPU level, 4 = 1 to load the next chapter straight after the
     * dialogue (none does). The ninth is played only up to its dialogue: state 104 ends the story
     * there.
     */
    public static byte[][] levelTable = {
        {0, 1, 1, 0, 0},
        {0, 2, 2, 0, 0},
        {0, 3, 3, 1, 0},
        {0, 4, 4, 1, 0},
        {0, 5, 5, 1, 0},
        {0, 1, 1, 2, 0},
        {0, 2, 2, 2, 0},
        {0, 3, 3, 2, 0},
        {0, 5, 5, 0, 0},
    };

    /** Menu fade: counts 0 -> 20 while a scene fades in and 20 -> 0 while it fades out. */
    public static int fadeStep;
    /** Story and training transitions (104-107): 0 -> 20 opening, 20 -> 0 closing (105). */
    public static int transitionStep;
    /** Round start (61): counts 0 -> 20, then the round goes on. */
    public static int roundStartStep;
    public static int frameCount;
    // Set when the pause menu opens.
    public static int timeout;
    /** The save record built by storeState/storeStateFor and not yet written by writeRecord. */
    public static byte[] pending;

    private static Random rng = new Random();
    private static int transitionStart;
    // The record as last read or written, for the parts a store leaves as they were.
    private static byte[] saved;
    private static final String STORE = "save";

    /** A random number from lo to hi, both included. */
    public static int random(int lo, int hi) {
        return lo + rng.nextInt(hi - lo + 1);
    }

    public static int randomRange(int lo, int hi) {
        return random(lo, hi);
    }

    /** True when the rectangles (x, y, w, h) overlap. */
    public static boolean intersects(short[] a, short[] b) {
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * Chooses where the transition of the scene being entered starts: closing (105) starts open,
     * at 20, and counts down; the others start closed, at 0. The hero does not change it.
     */
    public static void selectTransition(boolean reverse, int heroId) {
        transitionStart = reverse ? 20 : 0;
    }

    /** Starts the chosen transition: the story/training counter and the round-start counter. */
    public static void startTransition() {
        transitionStep = transitionStart;
        roundStartStep = transitionStart;
    }

    /** One step of a menu fade: black bands over the scene, closed at fadeStep 0, gone at 20. */
    public static void drawFade() {
        drawBands((20 - fadeStep) * 8);
    }

    /** One step of a story or training transition, drawn like the menu fade. */
    public static void drawTransition() {
        drawBands((20 - transitionStep) * 8);
    }

    /**
     * One step of the round start: the shutter that initRoundStart closes (GameCanvas.shutterHeight 160
     * covers the screen) and updateRoundStart opens.
     */
    public static void drawRoundShutter() {
        drawBands(GameCanvas.shutterHeight);
    }

    // A black band of height h from the top and one from the bottom; 160 covers the screen.
    private static void drawBands(int h) {
        if (h <= 0) {
            return;
        }
        if (h > 160) {
            h = 160;
        }
        Graphics g = GameCanvas.screenGraphics;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, h);
        g.fillRect(0, 320 - h, 240, h);
    }

    /**
     * Builds the save record from the game: every hero's progress (GameCanvas.heroStars and
     * heroExp), and with settings also the volume (musicVolume) and soundOn.
     */
    public static void storeState(boolean settings) {
        pending = build(settings, -1);
    }

    /** The same, with only the progress of hero heroId. */
    public static void storeStateFor(boolean settings, int heroId) {
        pending = build(settings, heroId);
    }

    /** Writes the record built by the last store into the record store. */
    public static void writeRecord() {
        if (pending == null) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(pending, 0, pending.length);
            } else {
                store.setRecord(1, pending, 0, pending.length);
            }
            saved = pending;
        } catch (Exception e) {
            e.printStackTrace();
        }
        close(store);
        pending = null;
    }

    /** Reads the save record back into the game, if one was written before. */
    public static void init() {
        pending = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                saved = store.getRecord(1);
                GameCanvas.musicVolume = saved[0];
                GameCanvas.soundOn = saved[1] != 0;
                for (int i = 0; i < 6; i++) {
                    GameCanvas.heroStars[i] = saved[2 + i];
                    GameCanvas.heroExp[i] = (saved[8 + 4 * i] & 0xFF) << 24 | (saved[9 + 4 * i] & 0xFF) << 16
                            | (saved[10 + 4 * i] & 0xFF) << 8 | saved[11 + 4 * i] & 0xFF;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close(store);
    }

    // Record (32 bytes): 0 volume, 1 soundOn, 2..7 each hero's stars, 8..31 each hero's experience
    // (s32, big-endian). What a store leaves out stays as last read or written.
    private static byte[] build(boolean settings, int heroId) {
        byte[] record = new byte[32];
        if (saved != null) {
            System.arraycopy(saved, 0, record, 0, 32);
        }
        if (settings || saved == null) {
            record[0] = (byte) GameCanvas.musicVolume;
            record[1] = (byte) (GameCanvas.soundOn ? 1 : 0);
        }
        for (int i = 0; i < 6; i++) {
            if (heroId < 0 || heroId == i || saved == null) {
                int exp = GameCanvas.heroExp[i];
                record[2 + i] = GameCanvas.heroStars[i];
                record[8 + 4 * i] = (byte) (exp >> 24);
                record[9 + 4 * i] = (byte) (exp >> 16);
                record[10 + 4 * i] = (byte) (exp >> 8);
                record[11 + 4 * i] = (byte) exp;
            }
        }
        return record;
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
