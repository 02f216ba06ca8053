import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.class)
public class StartTest {
    // The MIDlet shows its GameCanvas, which starts in state 110 and runs its frames there.
    @Test
    public void startsInFirstState() {
        assertSame(GameHarness.canvas(), Display.getDisplay(Main.instance).getCurrent());
        assertEquals(110, GameCanvas.gameStatus);
        GameHarness.frame(3);
        assertEquals(110, GameCanvas.gameStatus);
        assertEquals(3, GameCanvas.tickCounter);
    }
}
