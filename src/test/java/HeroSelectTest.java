import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.class)
public class HeroSelectTest {
    // Arcade's hero wheel (70): left turns the wheel on to the next hero and it settles on that face,
    // right steps it back; fire plays the chosen figure's pose, and when it has ended the loader
    // follows with that hero and the other five in random order as the opponents.
    @Test
    public void wheelTurnsAndLocksHeroForArcade() {
        GameHarness.toTitle();
        GameCanvas.setFlagsExclusive(4);
        GameCanvas.setScene(81);
        GameHarness.waitState(70, 1000);
        GameHarness.frame(30);
        assertEquals(0, GameCanvas.gearActor.currentPose);

        GameHarness.tap(-3);
        assertEquals(1, GameCanvas.heroIndex);
        assertEquals(7, GameCanvas.gearActor.currentPose);
        GameHarness.frame(40);
        assertEquals(5, GameCanvas.gearActor.currentPose);
        GameHarness.tap(-3);
        GameHarness.frame(40);
        assertEquals(4, GameCanvas.gearActor.currentPose);
        GameHarness.tap(-4);
        assertEquals(1, GameCanvas.heroIndex);
        assertEquals(5, GameCanvas.gearActor.currentPose);

        GameHarness.tap(-5);
        Actor chosen = GameCanvas.actorList[GameData.heroIds[1]];
        assertEquals(0, chosen.currentPose);
        assertFalse(chosen.animDone);
        GameHarness.waitState(9, 200);
        assertEquals(GameData.heroIds[1], GameCanvas.firstHero);
        boolean[] seen = new boolean[6];
        seen[GameCanvas.firstHero] = true;
        for (int i = 0; i < 5; i++) {
            assertFalse("pick " + i, seen[GameCanvas.randomPicks[i]]);
            seen[GameCanvas.randomPicks[i]] = true;
        }
        assertEquals(GameCanvas.randomPicks[0], GameCanvas.secondHero);
    }
}
