import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Stand-in for a third-party SDK screen that cannot be had here: its intro, its carrier prompt
// (state 110), its exit page (state 3) and its "more games" page. It only has the members
// GameCanvas uses, draws plain words on a black screen and uses no network.
public class IntroScreen {
    // How long the intro runs. run() ticks with no frame wait, so the intro ends by time.
    static final long INTRO_MILLIS = 1500L;

    public static boolean finished;
    // Set when the stand-in's own page is told to quit; GameCanvas then quits on its next paint.
    public boolean closeRequested;

    Main midlet;
    int width;
    int height;
    int leftSoft;
    int rightSoft;
    long introStart;
    boolean moreGamesPicked;
    Canvas page;
    Displayable back;

    public IntroScreen(Main midlet, int width, int height) {
        this.midlet = midlet;
        this.width = width;
        this.height = height;
    }

    // Starts a fresh intro: its clock starts on the first tick.
    public void init() {
        finished = false;
        introStart = 0L;
    }

    // The SDK's configuration; the stand-in behaves the same in every mode.
    public void setMode(byte mode) {
    }

    public void setSoftKeys(int left, int right) {
        leftSoft = left;
        rightSoft = right;
    }

    // One intro step. It draws nothing (the game canvas stays blank) and ends by time.
    public void tick() {
        long now = System.currentTimeMillis();
        if (introStart == 0L) {
            introStart = now;
        }
        if (now - introStart >= INTRO_MILLIS) {
            finished = true;
        }
        try {
            Thread.sleep(10L);
        } catch (InterruptedException ex) {}
    }

    // Called at the top of every game paint; the stand-in has nothing to advance.
    public void update() {
    }

    // State 110: the carrier's sound question.
    public void paintPrompt(Graphics g) {
        drawPage(g, "Sound?", "Yes", "No");
    }

    // The prompt's answer (GameCanvas has already set soundOn): the game asks on its own screens.
    public void handleKey(int key) {
        if (key == leftSoft || key == rightSoft) {
            GameCanvas.setScene(100);
        }
    }

    // State 3 starts: no link is picked yet.
    public void begin() {
        moreGamesPicked = false;
    }

    // State 3's exit page. GameCanvas quits on the right soft key itself.
    public void paint(Graphics g) {
        drawPage(g, "Thanks for playing", "More games", "Exit");
    }

    // The left soft key picks the "more games" link; setActive(true) opens it.
    public void selectKey(int key) {
        moreGamesPicked = key == leftSoft;
    }

    // true shows the picked page over the game; false brings back what was shown before it.
    public void setActive(boolean active) {
        Display display = Display.getDisplay(midlet);
        if (active && moreGamesPicked) {
            if (page == null) {
                page = new Canvas() {
                    protected void paint(Graphics g) {
                        drawPage(g, "More games", "Back", "Quit");
                    }

                    protected void keyPressed(int key) {
                        if (key == rightSoft) {
                            closeRequested = true;
                            setActive(false);
                        } else if (key == leftSoft) {
                            setActive(false);
                        }
                    }
                };
                page.setFullScreenMode(true);
            }
            if (display.getCurrent() != page) {
                back = display.getCurrent();
            }
            display.setCurrent(page);
        } else if (!active && back != null) {
            display.setCurrent(back);
            back = null;
        }
    }

    // A black page with a title in the middle and the two soft-key labels at the bottom corners.
    void drawPage(Graphics g, String title, String left, String right) {
        Font font = Font.getDefaultFont();
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(16777215);
        g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(left, 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(right, width - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
