import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Plays one sprite definition on its own (the loading animation): a sprite file holding one
 * definition body after its u16 length, and its sheet. Copies share the definition and keep their
 * own animation, frame and tick.
 */
public class MenuController {
    private ActorDef def;
    private int anim;
    private int frame;
    private int tick;
    private boolean finished;

    public MenuController(String spriteFile, String imageFile) {
        try {
            DataInputStream in = new DataInputStream(spriteFile.getClass().getResourceAsStream(spriteFile));
            GameCanvas.readUnsignedShort(in);
            ActorDef d = new ActorDef();
            d.load(in, 0);
            in.close();
            d.animation = new Animation();
            d.animation.load(imageFile);
            def = d;
        } catch (Exception e) {
            GameCanvas.logException(spriteFile, e);
        }
    }

    public MenuController(MenuController other) {
        def = other.def;
    }

    public int getAnimation() {
        return anim;
    }

    public void setAnimation(int a) {
        anim = a;
        frame = 0;
        tick = 0;
        finished = false;
    }

    public void draw(Graphics g, int x, int y) {
        if (def != null)
            def.paint(g, def.animation, anim, frame, x, y, false, false);
    }

    // One game tick: a looping animation wraps, a one-shot one stops on its last frame.
    public void nextFrame() {
        if (def == null || ++tick < def.getFrameTicks(anim, frame))
            return;
        tick = 0;
        if (frame + 1 < def.getFrameCount(anim))
            frame++;
        else if (def.isLooping(anim))
            frame = 0;
        else
            finished = true;
    }

    // A controller whose files failed to load has nothing to play, so it counts as finished.
    public boolean isFinished() {
        return finished || def == null;
    }

    public boolean isDone() {
        return isFinished();
    }

    public boolean isReady() {
        return isFinished();
    }
}
