import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.class)
public class ResourcesTest {
    // Every /c.bin entry the stage tables can name (the story chapters' column 2, the other modes'
    // stageIds) loads as advanceLoad phase 71 loads it and parses as phase 99 parses it.
    @Test
    public void everyStageTheTablesNameLoadsAndParses() throws Exception {
        Method load = GameCanvas.class.getDeclaredMethod("loadLevelData", new Class[]{int.class});
        load.setAccessible(true);
        int count = GameData.levelTable.length + GameData.stageIds.length;
        for (int i = 0; i < count; i++) {
            int entry = i < GameData.levelTable.length ? GameData.levelTable[i][2] : GameData.stageIds[i - GameData.levelTable.length];
            load.invoke(null, new Object[]{Integer.valueOf(entry)});
            GameCanvas.parseLevelTable();
            assertEquals("entry " + entry, GameCanvas.spawnCount * 4, GameCanvas.spawnRects.length);
            for (int j = 0; j < GameCanvas.cutsceneCount; j++) {
                for (int k = 0; k < GameCanvas.cutsceneActorCounts[j]; k++) {
                    assertTrue("entry " + entry, GameCanvas.cutsceneActorIds[j][k] < GameCanvas.spawnCount);
                }
            }
        }
    }

    // The last text each glyph file is read at, drawn centred by drawText: its glyphs are boxes
    // with a 1 px margin, four of them centred on x 120.
    @Test
    public void lastTextOfEachGlyphFileDraws() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        GameCanvas.loadFontData();
        GameCanvas.drawText(GameCanvas.fontFrames[85], g, 120, 10, 240, 2, 0xFF0000);
        GameCanvas.loadMenuFrames("/menufont.bin");
        GameCanvas.drawText(GameCanvas.menuFrames[68], g, 120, 30, 240, 2, 0xFF0000);
        GameCanvas.loadMenuFrames("/gamefont.bin");
        GameCanvas.drawText(GameCanvas.menuFrames[120], g, 120, 50, 240, 2, 0xFF0000);
        int[] px = new int[2];
        for (int y = 10; y <= 50; y += 20) {
            image.getRGB(px, 0, 2, 96, y, 2, 1);
            assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
            image.getRGB(px, 0, 2, 96, y + 1, 2, 1);
            assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
            assertEquals(0xFF0000, px[1] & 0xFFFFFF);
        }
    }
}
