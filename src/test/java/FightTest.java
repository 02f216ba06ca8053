import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.class)
public class FightTest {
    // A fresh training fight (loader 9 -> 107 -> 10) of hero 0 against hero 1, the CPU at level.
    static void startFight(int level) {
        GameHarness.toTitle();
        Actor.trainingCpuLevel = level;
        GameCanvas.setFlagsExclusive(1);
        GameCanvas.firstHero = 0;
        GameCanvas.secondHero = 1;
        GameCanvas.setScene(9);
        GameHarness.waitState(10, 400);
        // As at the end of a round: a fight left by a test before its end leaves no streak behind.
        GameCanvas.endRound();
        Actor.random = new Random(7);
    }

    // The CPU waits (no decision due) and stands in reach of player 1's attacks.
    static void quietOpponentInReach() {
        Actor.player2.cpuTimer = 100000;
        Actor.player2.posX = Actor.player1.posX + (40 << 8);
        GameHarness.frame(1);
    }

    static void attack() {
        GameHarness.tap(-5);
        GameHarness.frame(12);
    }

    @Test
    public void hitTakesHpAndCountsCombo() {
        startFight(0);
        quietOpponentInReach();
        attack();
        assertEquals(Actor.maxHp - 8, Actor.stats[1]);
        assertEquals(1, Actor.stats[22]);
        attack();
        assertEquals(Actor.maxHp - 16, Actor.stats[1]);
        assertEquals(2, Actor.stats[22]);
        assertEquals(Actor.maxHp, Actor.stats[0]);
    }

    @Test
    public void knockOutEndsRoundAndCountsWin() {
        startFight(0);
        quietOpponentInReach();
        Actor.stats[1] = 5;
        attack();
        assertTrue(Actor.roundDecided);
        assertEquals(0, GameCanvas.roundResult);
        assertEquals(1, Actor.stats[15]);
        assertTrue(Actor.isKoState(Actor.player2));
        assertTrue(Actor.isWinState(Actor.player1));
        // Both end poses finish, the round ends and the win word follows; then the next round.
        GameHarness.waitState(65, 100);
        GameHarness.waitState(66, 100);
        GameHarness.waitState(61, 100);
        assertEquals(1, Actor.stats[15]);
        assertEquals(1, Actor.stats[10]);
    }

    @Test
    public void timeOutDecidesByHp() {
        startFight(0);
        Actor.player2.cpuTimer = 100000;
        Actor.stats[0] = 120;
        Actor.stats[1] = 150;
        Actor.stats[8] = 2;
        GameHarness.waitState(65, 100);
        assertEquals(1, GameCanvas.roundResult);
        assertEquals(0, Actor.stats[15]);
        assertEquals(1, Actor.stats[16]);
        assertTrue(Actor.isWinState(Actor.player2));
        assertTrue(Actor.isKoState(Actor.player1));
    }

    // Every actor of a full pool (200 slots) is found again by its id, slots past 63 too.
    @Test
    public void poolFindsEveryActorByItsId() {
        startFight(0);
        java.util.Vector made = new java.util.Vector();
        for (Actor a; (a = Actor.create(15, 1, 0, 0, false)) != null;) {
            made.addElement(a);
        }
        for (int i = 0; i < made.size(); i++) {
            Actor a = (Actor) made.elementAt(i);
            assertEquals("slot " + a.handle, a, GameCanvas.getActor(a.id));
            GameCanvas.free(a.handle);
        }
    }

    @Test
    public void cpuFightsOnItsOwnAtLevelZeroAndTwo() {
        for (int level = 0; level <= 2; level += 2) {
            startFight(level);
            int start = Actor.player2.posX;
            GameHarness.frame(250);
            assertTrue("level " + level + " approaches", Actor.player2.posX < start - (40 << 8));
            assertTrue("level " + level + " hits", Actor.stats[0] < Actor.maxHp);
        }
    }
}
