import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// The menu jobs of the game as a player runs them by keys, one test each, in one game: the start
// runs first and the quit, which ends the MIDlet, last.
@RunWith(GameHarness.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LS = -6, RS = -7;

    // Frames until the screen's fade is over and it reads keys again.
    static void settle() {
        for (int i = 0; i < 100 && (GameCanvas.isFading || GameCanvas.isWaiting || GameCanvas.fadingOut); i++) {
            GameHarness.frame(1);
        }
    }

    // On the main menu, right until the cursor is on row.
    static void row(int row) {
        GameHarness.waitState(7, 100);
        settle();
        for (int i = 0; i < 6 && GameCanvas.mainMenuIndex != row; i++) {
            GameHarness.tap(RIGHT);
        }
    }

    // Opens the main menu's row and waits for its screen.
    static void open(int row, int state) {
        row(row);
        GameHarness.tap(FIRE);
        GameHarness.waitState(state, 100);
        settle();
    }

    static void back() {
        GameHarness.tap(RS);
        GameHarness.waitState(7, 100);
    }

    static void touch(int x, int y) {
        GameHarness.canvas().pointerPressed(x, y);
        GameHarness.frame(1);
        GameHarness.canvas().pointerReleased(x, y);
        GameHarness.frame(1);
    }

    // Waits until the display shows the game (or, with false, another page).
    static void waitShown(boolean game) throws Exception {
        Display display = Display.getDisplay(Main.instance);
        for (int i = 0; i < 100 && (display.getCurrent() == GameHarness.canvas()) != game; i++) {
            Thread.sleep(20);
        }
        assertEquals(game, display.getCurrent() == GameHarness.canvas());
    }

    // The intro ends, the prompt (110) and the game's sound question (100) are answered
    // with the left soft key, the loader (96) leads to the title (98), which takes no key while
    // its pictures slide in, and then any key opens the main menu with the menu track.
    @Test
    public void t1StartReachesMainMenu() throws Exception {
        GameHarness.waitIntro();
        GameHarness.tap(LS);
        GameHarness.tap(LS);
        assertEquals(96, GameCanvas.gameStatus);
        assertEquals(5, GameCanvas.musicVolume);
        GameHarness.waitState(98, 1000);
        GameHarness.tap(FIRE);
        assertEquals(98, GameCanvas.gameStatus);
        GameHarness.frame(30);
        GameHarness.tap(FIRE);
        assertEquals(7, GameCanvas.gameStatus);
        assertEquals(1, GameCanvas.currentMusic);
    }

    // The volume row goes 5 -> 4 and stops at 5; the on/off row turns the sound off, and
    // the music stays off on the main menu, whose set-up plays the menu track, until the row
    // turns it on again.
    @Test
    public void t2SettingsVolumeAndSound() {
        open(2, 18);
        GameHarness.tap(LEFT);
        assertEquals(4, GameCanvas.musicVolume);
        GameHarness.tap(RIGHT);
        GameHarness.tap(RIGHT);
        assertEquals(5, GameCanvas.musicVolume);
        GameHarness.tap(DOWN);
        GameHarness.tap(LEFT);
        assertFalse(GameCanvas.soundOn);
        assertEquals(-1, GameCanvas.currentMusic);
        back();
        assertEquals(-1, GameCanvas.currentMusic);
        open(2, 18);
        GameHarness.tap(RIGHT);
        assertTrue(GameCanvas.soundOn);
        assertEquals(1, GameCanvas.currentMusic);
        GameHarness.tap(UP);
        assertTrue(GameCanvas.volumeRowSelected);
        back();
    }

    // Help scrolls, right shows page 2 from its top and stays there, left goes back.
    @Test
    public void t3HelpTwoPages() {
        open(3, 22);
        GameHarness.tap(DOWN);
        assertEquals(15, GameCanvas.scrollPos);
        GameHarness.tap(RIGHT);
        GameHarness.tap(RIGHT);
        assertEquals(1, GameCanvas.helpPage);
        assertEquals(0, GameCanvas.scrollPos);
        GameHarness.tap(LEFT);
        assertEquals(0, GameCanvas.helpPage);
        back();
    }

    // About scrolls in 15-pixel steps down to the end of its text and stops there, and
    // up stops at the top.
    @Test
    public void t4AboutScrolls() {
        open(4, 6);
        GameHarness.tap(UP);
        assertEquals(0, GameCanvas.scrollPos);
        int last = -1;
        for (int i = 0; i < 50 && GameCanvas.scrollPos != last; i++) {
            last = GameCanvas.scrollPos;
            GameHarness.tap(DOWN);
        }
        assertTrue(last > 15);
        assertEquals(GameCanvas.scrollLimit - GameCanvas.listY - GameCanvas.listHeight, last);
        back();
    }

    // "More games" shows the SDK page over the game; its left soft key brings the game
    // back, which was hidden meanwhile and shows the '#' prompt until '#' (no other key) is
    // pressed.
    @Test
    public void t5MoreGamesAndBack() throws Exception {
        row(1);
        GameHarness.tap(FIRE);
        waitShown(false);
        // The page's left soft key ("back"), delivered to the page as the device does.
        Method key = Canvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        key.setAccessible(true);
        key.invoke(Display.getDisplay(Main.instance).getCurrent(), new Object[] {Integer.valueOf(LS)});
        waitShown(true);
        assertTrue(GameCanvas.pausedFlag);
        GameHarness.tap(FIRE);
        assertTrue(GameCanvas.pausedFlag);
        assertEquals(-1, GameCanvas.currentMusic);
        GameHarness.tap(35);
        assertFalse(GameCanvas.pausedFlag);
        assertEquals(7, GameCanvas.gameStatus);
        assertEquals(1, GameCanvas.currentMusic);
    }

    // What the menus save is read back by the next start's GameCanvas (GameData.init);
    // then its sound prompt sets volume and sound again (here "no": 0, off), so only the heroes'
    // progress is kept from the last run.
    @Test
    public void t6SavedAndReadAtNextStart() {
        GameCanvas.heroStars[4] = 3;
        open(2, 18);
        GameHarness.tap(LEFT);
        back();
        open(3, 22);
        back();
        GameCanvas.heroStars[4] = 0;
        GameCanvas.musicVolume = 0;
        Main.instance.canvas = new GameCanvas();
        assertEquals(110, GameCanvas.gameStatus);
        assertEquals(4, GameCanvas.musicVolume);
        assertEquals(3, GameCanvas.heroStars[4]);
        GameHarness.tap(RS);
        GameHarness.tap(RS);
        GameHarness.waitState(98, 1000);
        assertEquals(0, GameCanvas.musicVolume);
        assertFalse(GameCanvas.soundOn);
        GameHarness.frame(30);
        GameHarness.tap(FIRE);
    }

    // Touch alone plays a training fight: the fire area of the main menu, the left soft
    // corner as OK in mode and hero select, then fight button '1' lands a light attack and the
    // right soft button pauses.
    @Test
    public void t7TouchMenuAndFightButtons() {
        row(0);
        touch(120, 290);
        GameHarness.waitState(67, 100);
        settle();
        touch(20, 310);
        GameHarness.waitState(80, 100);
        GameHarness.frame(30);
        touch(20, 310);
        GameHarness.waitState(10, 600);
        FightTest.quietOpponentInReach();
        touch(36, 278);
        GameHarness.frame(12);
        assertTrue(Actor.stats[1] < Actor.maxHp);
        touch(215, 305);
        assertEquals(11, GameCanvas.gameStatus);
    }

    // Screens that no job opens: the choice panels 13 and 71 move to their second entry and go on
    // reading keys; the device list 59 (six names, four a page) keeps its row cursor on the page.
    @Test
    public void t8KeysStayReadOnChoicePanelsAndDeviceList() {
        GameCanvas.setFlagsExclusive(0);
        GameCanvas.setScene(81);
        GameHarness.waitState(7, 1000);
        int[][] panels = {{13, 69}, {71, 70}};
        for (int i = 0; i < panels.length; i++) {
            GameCanvas.choiceIndex = 0;
            GameCanvas.setScene(panels[i][0]);
            settle();
            GameHarness.tap(RIGHT);
            GameHarness.tap(RS);
            GameHarness.waitState(panels[i][1], 100);
        }
        GameCanvas.itemNames = new java.util.Vector();
        for (int i = 0; i < 6; i++) {
            GameCanvas.itemNames.addElement("phone " + i);
        }
        GameCanvas.setScene(59);
        settle();
        for (int i = 0; i < 5; i++) {
            GameHarness.tap(DOWN);
        }
        assertEquals(3, GameCanvas.nameRow);
        GameHarness.tap(35);
        assertEquals(1, GameCanvas.namePage);
        for (int i = 0; i < 3; i++) {
            GameHarness.tap(DOWN);
        }
        assertEquals(1, GameCanvas.nameRow);
    }

    // Last, as it ends the MIDlet: left from the first row wraps to the exit row, whose OK
    // asks, as right soft does; right soft cancels, fire confirms; the exit page's right soft
    // ends the run loop, which destroys the MIDlet.
    @Test
    public void t9QuitEndsMidlet() throws Exception {
        // Back to the menus as after a fight: the loader 81 reloads the menu's images.
        GameCanvas.setFlagsExclusive(0);
        GameCanvas.setScene(81);
        GameHarness.waitState(7, 1000);
        row(0);
        GameHarness.tap(LEFT);
        assertEquals(5, GameCanvas.mainMenuIndex);
        GameHarness.tap(FIRE);
        assertTrue(GameCanvas.quitConfirmShown);
        GameHarness.tap(RS);
        assertFalse(GameCanvas.quitConfirmShown);
        GameHarness.tap(RS);
        GameHarness.tap(FIRE);
        GameHarness.waitState(3, 100);
        GameHarness.tap(RS);
        for (int i = 0; i < 100 && Main.instance.running; i++) {
            Thread.sleep(20);
        }
        assertFalse(Main.instance.running);
    }
}
