import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.class)
public class StoryTest {
    // Chapter `row` of GameData.levelTable from its loader to its dialogue (state 102), as the
    // story intro (108) starts the first one.
    static void startChapter(int row) {
        GameHarness.toTitle();
        GameCanvas.setFlagsExclusive(3072);
        GameCanvas.levelNumber = row;
        GameCanvas.setScene(9);
        GameHarness.waitState(102, 600);
    }

    // Plays the chapter's cutscene, then confirms each of its two lines.
    static void playDialogue() {
        GameHarness.frame(60);
        assertEquals("the dialogue waits for its lines", 102, GameCanvas.gameStatus);
        GameHarness.tap(-5);
        assertEquals(102, GameCanvas.gameStatus);
        GameHarness.tap(-5);
    }

    @Test
    public void dialogueEndsAndFightStarts() {
        startChapter(0);
        assertEquals(GameData.levelTable[0][1], GameCanvas.secondHero);
        playDialogue();
        GameHarness.waitState(104, 5);
        GameHarness.waitState(10, 600);
        assertTrue(Actor.roundActive);
        assertTrue(GameCanvas.hasFlags(1024) && GameCanvas.hasFlags(32768));
        assertFalse(GameCanvas.hasFlags(2048));
    }

    @Test
    public void lastChapterLeadsToEnding() {
        startChapter(GameData.levelTable.length - 1);
        playDialogue();
        GameHarness.waitState(101, 100);
        GameHarness.waitState(111, 600);
        GameHarness.waitState(7, 1500);
    }
}
