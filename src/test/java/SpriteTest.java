import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.class)
public class SpriteTest {
    // /a.bin through loadResources' stages 5 and 10: one definition per slot, slot 50 never loaded
    // by stage mask, and every frame of every definition inside its sheet.
    @Test
    public void aBinLoadsEveryDefinitionWithItsFramesInsideTheSheets() throws Exception {
        GameCanvas canvas = GameHarness.canvas();
        GameCanvas.loadStage = 5;
        canvas.loadResources();
        GameCanvas.loadStage = 10;
        canvas.loadResources();
        GameCanvas.input.close();
        GameCanvas.input = null;

        assertEquals(GameCanvas.imageNames.length + 1, GameCanvas.sprites.length);
        assertEquals(0L, ActorDef.stageMasks[50]);
        assertEquals(3, GameCanvas.sprites[17].getFrameCount(0));
        assertEquals(6, GameCanvas.sprites[20].getFrameCount(0));
        assertFalse(GameCanvas.sprites[36].isLooping(0));
        int[] box = new int[4];
        // The light attack's middle frame hits in front: to the left of a hero facing left.
        assertTrue(GameCanvas.sprites[0].getBox(5, 1, 1, 100, 200, true, false, box));
        assertTrue(box[0] + box[2] <= 100);
        for (int i = 0; i < GameCanvas.imageNames.length; i++) {
            ActorDef def = GameCanvas.sprites[i];
            assertEquals(i, ActorDef.entryIndexes[i]);
            Animation sheet = new Animation();
            sheet.load(GameCanvas.imageNames[i]);
            for (int a = 0; a < def.getAnimationCount(); a++) {
                for (int f = 0; f < def.getFrameCount(a); f++) {
                    // Drawn at its anchor on an image of its own size, a frame inside the sheet
                    // covers the corner; a rectangle outside the sheet draws nothing.
                    Image probe = Image.createImage(def.getFrameWidth(a, f), def.getFrameHeight(a, f));
                    def.paint(probe.getGraphics(), sheet, a, f, def.getAnchorX(a, f), def.getAnchorY(a, f), false, false);
                    int[] corner = new int[1];
                    probe.getRGB(corner, 0, 1, 0, 0, 1, 1);
                    assertTrue("sprite " + i + " anim " + a + " frame " + f, (corner[0] & 0xFFFFFF) != 0xFFFFFF);
                }
            }
        }
    }

    // A 4x2 frame (left column red, the rest blue) with its anchor at (1, 2) drawn at (10, 10):
    // the frame covers x 9..12, y 8..9; mirrored, the anchor mirrors too (x 7..10, red at 10).
    // drawFrame ignores a clip left behind by the caller.
    @Test
    public void drawFramePlacesTheAnchorAndMirrors() throws Exception {
        int[] rgb = {0xFFFF0000, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFFFF0000, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF};
        byte[] body = {0, 0, 0, 7, 1, 1, 1, 0, 0, 0, 0, 0, 4, 0, 2, 0, 1, 0, 2, 1, 0};
        ActorDef def = new ActorDef();
        def.load(new DataInputStream(new ByteArrayInputStream(body)), 7);
        def.animation = new Animation();
        def.animation.image = Image.createRGBImage(rgb, 4, 2, true);

        Image screen = Image.createImage(240, 320);
        Graphics saved = GameCanvas.screenGraphics;
        GameCanvas.screenGraphics = screen.getGraphics();
        try {
            GameCanvas.screenGraphics.setClip(100, 100, 1, 1);
            def.drawFrame(0, 0, 10, 10, false, false);
            def.drawFrame(5, 9, 10, 20, true, false);
        } finally {
            GameCanvas.screenGraphics = saved;
        }
        assertEquals(7, def.index);
        int[] row = new int[7];
        screen.getRGB(row, 0, 7, 8, 9, 7, 1);
        assertRow(new int[]{0xFFFFFF, 0xFF0000, 0x0000FF, 0x0000FF, 0x0000FF, 0xFFFFFF, 0xFFFFFF}, row);
        screen.getRGB(row, 0, 7, 6, 18, 7, 1);
        assertRow(new int[]{0xFFFFFF, 0x0000FF, 0x0000FF, 0x0000FF, 0xFF0000, 0xFFFFFF, 0xFFFFFF}, row);
        screen.getRGB(row, 0, 7, 6, 17, 7, 1);
        assertRow(new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF}, row);
    }

    // Every loading screen waits until the loading animation's animation 1 has ended, while the
    // looping animation 2 never ends.
    @Test
    public void loadingAnimationOneEndsAndTwoLoops() {
        MenuController hud = new MenuController("/loding.sprite", "/loding.img");
        hud.setAnimation(2);
        for (int i = 0; i < 200; i++)
            hud.nextFrame();
        assertFalse(hud.isDone());
        hud.setAnimation(1);
        int ticks = 0;
        while (!hud.isReady() && ticks < 200) {
            hud.nextFrame();
            ticks++;
        }
        assertTrue(hud.isFinished());
        assertTrue(ticks < 200);
    }

    private static void assertRow(int[] expected, int[] row) {
        for (int i = 0; i < row.length; i++)
            assertEquals("pixel " + i, expected[i], row[i] & 0xFFFFFF);
    }
}
