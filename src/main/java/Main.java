import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game canvas once, shows it and starts its frame loop.
public class Main extends MIDlet {
    public static Main instance;
    public boolean running;
    GameCanvas canvas;

    public Main() {
        instance = this;
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
        running = true;
    }

    public void pauseApp() {
        running = false;
    }

    public void destroyApp(boolean unconditional) {
        running = false;
        GameCanvas.stopMusic();
        notifyDestroyed();
    }

    // Called by the settings screen after the sound on/off toggle: the music follows soundOn, also
    // on the screens that start a track later (playMusic plays only while musicEnabled).
    public static void applySettings() {
        GameCanvas.musicEnabled = GameCanvas.soundOn;
        if (GameCanvas.soundOn) {
            GameCanvas.resumeMusic();
        } else {
            GameCanvas.stopMusic();
        }
    }
}
