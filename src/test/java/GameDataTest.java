import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.class)
public class GameDataTest {
    // What the menus save in one run (the record store) is back after init() in the next start.
    @Test
    public void savedRecordIsReadOnNextStart() {
        GameCanvas.musicVolume = 3;
        GameCanvas.soundOn = false;
        GameCanvas.heroStars[2] = 4;
        GameData.storeState(true);
        GameData.writeRecord();
        // The pause menu saves only the hero in play: hero 1's unsaved change stays out.
        GameCanvas.heroStars[1] = 2;
        GameCanvas.heroExp[2] = 700;
        GameData.storeStateFor(true, 2);
        GameData.writeRecord();
        GameCanvas.musicVolume = 5;
        GameCanvas.soundOn = true;
        GameCanvas.heroStars[1] = 0;
        GameCanvas.heroStars[2] = 0;
        GameCanvas.heroExp[2] = 0;
        GameData.init();
        assertEquals(3, GameCanvas.musicVolume);
        assertFalse(GameCanvas.soundOn);
        assertEquals(0, GameCanvas.heroStars[1]);
        assertEquals(4, GameCanvas.heroStars[2]);
        assertEquals(700, GameCanvas.heroExp[2]);
    }

    // Every round start (61) opens its shutter for 20 frames, also after an earlier one left the
    // counter at its end.
    @Test
    public void roundStartLastsTwentyFrames() {
        GameHarness.toTitle();
        GameData.roundStartStep = 20;
        GameCanvas.setFlagsExclusive(4);
        GameCanvas.firstHero = 0;
        GameCanvas.secondHero = 1;
        GameCanvas.setScene(9);
        GameHarness.waitState(61, 400);
        assertEquals(20, GameHarness.waitState(62, 100));
    }
}
