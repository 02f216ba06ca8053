import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.class)
public class IntroScreenTest {
    // The game's run loop ends the intro by itself; then the prompt of state 110 answers "yes"
    // on the left soft key and hands on to the game's own sound question, state 100.
    @Test
    public void introEndsAndPromptLeadsToSoundQuestion() throws Exception {
        for (int i = 0; i < 100 && !IntroScreen.finished; i++) {
            Thread.sleep(50);
        }
        assertTrue("intro finished", IntroScreen.finished);
        assertEquals(110, GameCanvas.gameStatus);
        GameHarness.tap(-6);
        assertEquals(100, GameCanvas.gameStatus);
        assertTrue(GameCanvas.soundOn);
    }
}
