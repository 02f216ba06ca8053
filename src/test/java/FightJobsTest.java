import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// The fight jobs as a player runs them by keys, in one game and in this order: the training fight
// from the start, the fight itself, continue and restart, pause, then the arcade ladder.
@RunWith(GameHarness.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightJobsTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, RS = -7;

    // Waits for state, then for its fade or sliding menu to end.
    static void reach(int state) {
        GameHarness.waitState(state, 1000);
        GameHarness.frame(30);
    }

    // Player 1 wins a round by a knock-out, or loses it on time with less HP.
    static void round(boolean win) {
        GameHarness.waitState(10, 600);
        FightTest.quietOpponentInReach();
        if (win) {
            Actor.stats[1] = 1;
            FightTest.attack();
        } else {
            Actor.stats[0] = 100;
            Actor.stats[8] = 2;
        }
        GameHarness.waitState(65, 100);
    }

    // Sound prompts, title, main menu, mode select row 0 (training), hero wheel, fight.
    @Test
    public void t1TrainingFromStart() throws Exception {
        GameHarness.waitIntro();
        GameHarness.tap(-6);
        GameHarness.tap(-6);
        reach(98);
        GameHarness.tap(FIRE);
        reach(7);
        GameHarness.tap(FIRE);
        reach(67);
        GameHarness.tap(FIRE);
        reach(80);
        GameHarness.tap(FIRE);
        GameHarness.waitState(107, 600);
        GameHarness.waitState(10, 100);
        assertTrue(GameCanvas.hasFlags(1));
        assertEquals((GameCanvas.firstHero + 1) % 6, GameCanvas.secondHero);
    }

    // Walking (its key's release is seen once let go), the round clock, a heavy attack, a
    // full gauge giving a power stock and the special attack spending it.
    @Test
    public void t2MovesGaugesTimer() {
        Actor.player2.cpuTimer = 100000;
        // The CPU guards an attack it sees by chance: a seeded generator lets these attacks land.
        Actor.random = new java.util.Random(7);
        int x = Actor.player1.posX, time = Actor.stats[8];
        GameHarness.press(RIGHT);
        GameHarness.frame(5);
        assertFalse(GameCanvas.isKeyReleased(Actor.player1, Actor.K_RIGHT));
        GameHarness.release(RIGHT);
        GameHarness.frame(1);
        assertTrue(GameCanvas.isKeyReleased(Actor.player1, Actor.K_RIGHT));
        assertTrue(Actor.player1.posX > x);
        assertTrue(Actor.stats[8] < time);
        FightTest.quietOpponentInReach();
        GameHarness.tap(51);
        GameHarness.frame(12);
        assertEquals(Actor.maxHp - 14, Actor.stats[1]);
        assertEquals(13, Actor.stats[6]);
        Actor.stats[6] = (short) (Actor.gaugeSteps - 3);
        GameHarness.frame(10);
        FightTest.quietOpponentInReach();
        FightTest.attack();
        assertEquals(1, Actor.stats[4]);
        assertEquals(Actor.maxHp - 22, Actor.stats[1]);
        GameHarness.tap(48);
        GameHarness.frame(20);
        assertEquals(0, Actor.stats[4]);
        assertEquals(Actor.maxHp - 62, Actor.stats[1]);
    }

    // A match lost asks to continue (66) and OK plays it again from no wins; a match won in
    // training asks to restart (82) and the right soft key goes back to the hero wheel.
    @Test
    public void t3ContinueAndRestart() {
        GameCanvas.endRound();
        round(false);
        GameHarness.waitState(61, 100);
        round(false);
        GameHarness.waitState(66, 100);
        GameHarness.frame(30);
        assertEquals(66, GameCanvas.gameStatus);
        GameHarness.tap(FIRE);
        assertEquals(61, GameCanvas.gameStatus);
        assertEquals(0, Actor.stats[16]);
        round(true);
        GameHarness.waitState(61, 100);
        round(true);
        GameHarness.waitState(82, 100);
        GameHarness.tap(RS);
        reach(80);
    }

    // The right soft key pauses and resumes; an interruption pauses behind the '#' prompt;
    // settings and help are opened and left; the last row confirmed goes to the menus (81).
    @Test
    public void t4PauseAndResume() {
        GameHarness.tap(FIRE);
        GameHarness.waitState(10, 600);
        GameHarness.tap(RS);
        reach(11);
        GameHarness.tap(RS);
        assertEquals(10, GameCanvas.gameStatus);
        GameHarness.canvas().hideNotify();
        assertEquals(11, GameCanvas.gameStatus);
        GameHarness.tap(35);
        assertFalse(GameCanvas.pausedFlag);
        GameHarness.frame(30);
        GameHarness.tap(DOWN);
        GameHarness.tap(FIRE);
        reach(88);
        GameHarness.tap(RS);
        reach(11);
        GameHarness.tap(DOWN);
        GameHarness.tap(DOWN);
        GameHarness.tap(FIRE);
        reach(89);
        GameHarness.tap(RS);
        reach(11);
        GameHarness.tap(UP);
        GameHarness.tap(FIRE);
        GameHarness.tap(FIRE);
        GameHarness.waitState(81, 100);
        reach(80);
    }

    // Mode select row 2 (arcade), the hero wheel, five opponents in the shuffled order
    // with the results after each and the CPU level rising by pairs, then the rating and back to
    // the wheel.
    @Test
    public void t5ArcadeLadder() {
        GameHarness.tap(RS);
        reach(67);
        GameHarness.tap(UP);
        GameHarness.tap(FIRE);
        reach(70);
        GameHarness.tap(FIRE);
        for (int i = 0; i < 5; i++) {
            GameHarness.waitState(61, 600);
            assertEquals(GameCanvas.randomPicks[i], GameCanvas.secondHero);
            assertEquals("the CPU gets harder by pairs", i / 2, Actor.cpuLevel);
            round(true);
            GameHarness.waitState(61, 100);
            round(true);
            reach(76);
            GameHarness.tap(FIRE);
        }
        reach(91);
        GameHarness.tap(FIRE);
        GameHarness.waitState(81, 100);
        reach(70);
    }

    // A guard facing the attacker takes a fifth of the heavy attack, plus one, and does not flinch.
    @Test
    public void t6GuardTakesAFifth() {
        FightTest.startFight(0);
        FightTest.quietOpponentInReach();
        GameHarness.press(DOWN);
        GameHarness.frame(2);
        Actor.random = new java.util.Random() {
            public int nextInt(int n) {
                return 0;
            }
        };
        Actor.player2.cpuTimer = 1;
        GameHarness.frame(12);
        GameHarness.release(DOWN);
        assertEquals(Actor.maxHp - 3, Actor.stats[0]);
        assertEquals(Actor.GUARD, Actor.player1.state);
    }

    // Both fighters down in the same frame: a draw, no win counted, and the next round follows.
    @Test
    public void t7DoubleKnockOutIsDraw() {
        FightTest.startFight(0);
        Actor.stats[0] = 0;
        Actor.stats[1] = 0;
        GameHarness.frame(1);
        assertEquals(2, GameCanvas.roundResult);
        GameHarness.waitState(61, 200);
        assertEquals(0, Actor.stats[15] + Actor.stats[16]);
        assertEquals(1, Actor.stats[10]);
    }
}
