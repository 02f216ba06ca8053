import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite definition: an own entry of /a.bin (or /loding.sprite), that is the animations of an
 * actor type with their frames, plus the Animation (sheet) it draws from. Animation and frame
 * indexes out of range are clamped, so a short placeholder never throws.
 */
public class ActorDef {
    // Per type, from the /a.bin header: the stage mask (loadAnimation tests bit stageMap[stage]).
    public static long[] stageMasks;
    // Per type: the int of a shared entry, or the index of an own one.
    public static int[] entryIndexes;

    public int index;
    public Animation animation;

    // Per animation: bit 0 set = loops.
    private byte[] animFlags;
    // Per animation, per frame: srcX, srcY, w, h, anchorX, anchorY, ticks.
    private short[][][] frames;
    // Per animation, per frame: kind, x, y, w, h for each box (relative to the anchor).
    private short[][][] boxes;

    public void load(DataInputStream in, int typeIndex) throws Exception {
        index = GameCanvas.readInt(in);
        int animCount = GameCanvas.readUnsignedByte(in) & 255;
        animFlags = new byte[animCount];
        frames = new short[animCount][][];
        boxes = new short[animCount][][];
        for (int a = 0; a < animCount; a++) {
            animFlags[a] = GameCanvas.readUnsignedByte(in);
            int frameCount = GameCanvas.readUnsignedByte(in) & 255;
            frames[a] = new short[frameCount][7];
            boxes[a] = new short[frameCount][];
            for (int f = 0; f < frameCount; f++) {
                short[] fr = frames[a][f];
                for (int k = 0; k < 6; k++)
                    fr[k] = GameCanvas.readShort(in);
                fr[6] = (short) (GameCanvas.readUnsignedByte(in) & 255);
                int boxCount = GameCanvas.readUnsignedByte(in) & 255;
                short[] bx = new short[boxCount * 5];
                for (int b = 0; b < bx.length; b += 5) {
                    bx[b] = (short) (GameCanvas.readUnsignedByte(in) & 255);
                    for (int k = 1; k < 5; k++)
                        bx[b + k] = GameCanvas.readShort(in);
                }
                boxes[a][f] = bx;
            }
        }
    }

    public void drawFrame(int anim, int frame, int x, int y, boolean flipX, boolean flipY) {
        // Callers may leave a narrow clip behind (the health bars), so the full screen is restored.
        GameCanvas.resetClip();
        paint(GameCanvas.screenGraphics, animation, anim, frame, x, y, flipX, flipY);
    }

    public void draw(int anim, int frame, int x, int y, boolean flipX, boolean flipY) {
        drawFrame(anim, frame, x, y, flipX, flipY);
    }

    /**
     * Draws a frame of this definition from the given sheet on g, the anchor at (x, y). A flip
     * mirrors the anchor as well. A missing sheet draws nothing.
     */
    public void paint(Graphics g, Animation sheet, int anim, int frame, int x, int y, boolean flipX, boolean flipY) {
        short[] f = frame(anim, frame);
        if (sheet == null || sheet.image == null || f == null)
            return;
        int left = flipX ? x - (f[2] - f[4]) : x - f[4];
        int top = flipY ? y - (f[3] - f[5]) : y - f[5];
        int transform = Sprite.TRANS_NONE;
        if (flipX && flipY)
            transform = Sprite.TRANS_ROT180;
        else if (flipX)
            transform = Sprite.TRANS_MIRROR;
        else if (flipY)
            transform = Sprite.TRANS_MIRROR_ROT180;
        try {
            g.drawRegion(sheet.image, f[0], f[1], f[2], f[3], transform, left, top, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            // A rectangle outside the sheet draws nothing, as in GameCanvas.drawImageRegion.
        }
    }

    public int getAnimationCount() {
        return frames == null ? 0 : frames.length;
    }

    public boolean isLooping(int anim) {
        int a = clampAnim(anim);
        return a >= 0 && (animFlags[a] & 1) != 0;
    }

    public int getFrameCount(int anim) {
        int a = clampAnim(anim);
        return a < 0 ? 0 : frames[a].length;
    }

    public int getFrameTicks(int anim, int frame) {
        short[] f = frame(anim, frame);
        return f == null || f[6] < 1 ? 1 : f[6];
    }

    public int getFrameWidth(int anim, int frame) {
        short[] f = frame(anim, frame);
        return f == null ? 0 : f[2];
    }

    public int getFrameHeight(int anim, int frame) {
        short[] f = frame(anim, frame);
        return f == null ? 0 : f[3];
    }

    public int getAnchorX(int anim, int frame) {
        short[] f = frame(anim, frame);
        return f == null ? 0 : f[4];
    }

    public int getAnchorY(int anim, int frame) {
        short[] f = frame(anim, frame);
        return f == null ? 0 : f[5];
    }

    /**
     * Places the first box of the given kind (0 body, 1 attack) of a frame for an actor standing at
     * (x, y) with the given flips: out = {left, top, w, h}. Returns false when the frame has none.
     */
    public boolean getBox(int anim, int frame, int kind, int x, int y, boolean flipX, boolean flipY, int[] out) {
        int a = clampAnim(anim);
        if (a < 0 || frames[a].length == 0)
            return false;
        short[] bx = boxes[a][clamp(frame, frames[a].length)];
        for (int b = 0; b < bx.length; b += 5) {
            if (bx[b] == kind) {
                out[0] = flipX ? x - bx[b + 1] - bx[b + 3] : x + bx[b + 1];
                out[1] = flipY ? y - bx[b + 2] - bx[b + 4] : y + bx[b + 2];
                out[2] = bx[b + 3];
                out[3] = bx[b + 4];
                return true;
            }
        }
        return false;
    }

    private int clampAnim(int anim) {
        if (frames == null || frames.length == 0)
            return -1;
        return clamp(anim, frames.length);
    }

    private static int clamp(int i, int count) {
        return i < 0 ? 0 : (i >= count ? count - 1 : i);
    }

    private short[] frame(int anim, int frame) {
        int a = clampAnim(anim);
        if (a < 0 || frames[a].length == 0)
            return null;
        return frames[a][clamp(frame, frames[a].length)];
    }
}
