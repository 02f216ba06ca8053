// Usage: put @RunWith(GameHarness.class) on a JUnit 4 test class. The runner starts the MIDlet Main
// the way MicroEmulator starts it (its device, Display, Image/Graphics, --resizableDevice 240 320) and
// loads the test class through MicroEmulator's instrumenting MIDletClassLoader, so test code uses the
// game's own classes and statics (GameCanvas.setScene(7), GameCanvas.gameStatus, Actor.stats) and
// "".getClass().getResourceAsStream("/x") finds the resources. Each test class gets its own JVM and a
// fresh game (pom: reuseForks=false); its test methods share that game. Helpers: canvas(); frame(n)
// runs n frames = canvas.paint on one offscreen 240x320 Graphics, no 80 ms wait (the real run loop
// runs on, its repaints are dropped); press(key)/release(key); tap(key) = press, frame, release, frame
// (keys: arrows -1..-4, fire -5, soft -6/-7, digits 48..57); waitState(state, maxFrames) runs frames
// until gameStatus == state, fails past the cap; screen() the Image; waitIntro() waits for the intro
// to end; toTitle() runs the start-up loader (96) to the title (98) unless the game has left 110.
// paint catches its own exceptions.
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.Assert;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class GameHarness extends BlockJUnit4ClassRunner {
    private static ClassLoader midletLoader;
    private static Image screen;
    private static Graphics graphics;

    public GameHarness(Class test) throws Exception {
        super(boot().loadClass(test.getName()));
    }

    // Starts Main as org.microemu.app.Headless does, with a display component that drops repaints.
    private static synchronized ClassLoader boot() throws Exception {
        if (midletLoader == null) {
            System.setProperty("java.awt.headless", "true");
            String classes = new File(GameHarness.class.getResource("/Main.class").toURI()).getParent();
            String tests = new File(GameHarness.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            List args = new ArrayList();
            String[] a = {"--rms", "memory", "--appclasspath", classes + File.pathSeparator + tests,
                    "--appclassloader", "delegating", "--resizableDevice", "240", "320", "Main"};
            for (int i = 0; i < a.length; i++) {
                args.add(a[i]);
            }
            Common common = new Common(new Context());
            common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            common.initMIDlet(true);
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (!midlet.getClass().getName().equals("Main")) {
                throw new IllegalStateException("the MIDlet Main did not start, see the log above");
            }
            for (int i = 0; i < 500 && Display.getDisplay(midlet).getCurrent() == null; i++) {
                Thread.sleep(20);
            }
            MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
            // JUnit stays in the system class loader, so the runner sees the test's own annotations.
            Class[] libraries = {Assert.class, org.hamcrest.Matcher.class};
            for (int i = 0; i < libraries.length; i++) {
                ZipFile jar = new ZipFile(new File(libraries[i].getProtectionDomain().getCodeSource().getLocation().toURI()));
                for (Enumeration e = jar.entries(); e.hasMoreElements();) {
                    String name = ((ZipEntry) e.nextElement()).getName();
                    if (name.endsWith(".class")) {
                        loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
                jar.close();
            }
            midletLoader = loader;
        }
        return midletLoader;
    }

    // The EmulatorContext of Headless, with NoUiDisplayComponent's repaint (which paints) dropped.
    static class Context implements org.microemu.EmulatorContext {
        private final NoUiDisplayComponent component = new NoUiDisplayComponent() {
            public void repaintRequest(int x, int y, int w, int h) {
            }
        };
        private final org.microemu.device.InputMethod input = new org.microemu.device.j2se.J2SEInputMethod();
        private final org.microemu.device.DeviceDisplay display = new org.microemu.device.j2se.J2SEDeviceDisplay(this);
        private final org.microemu.device.FontManager fonts = new org.microemu.device.j2se.J2SEFontManager();

        public org.microemu.DisplayComponent getDisplayComponent() { return component; }
        public org.microemu.device.InputMethod getDeviceInputMethod() { return input; }
        public org.microemu.device.DeviceDisplay getDeviceDisplay() { return display; }
        public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
        public java.io.InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    }

    // The helpers below run in the test class's loader, where GameCanvas is the game's class.
    public static GameCanvas canvas() {
        return Main.instance.canvas;
    }

    public static Image screen() {
        if (screen == null) {
            screen = Image.createImage(240, 320);
            graphics = screen.getGraphics();
        }
        return screen;
    }

    public static void frame(int n) {
        screen();
        for (int i = 0; i < n; i++) {
            canvas().paint(graphics);
        }
    }

    public static void press(int key) {
        canvas().keyPressed(key);
    }

    public static void release(int key) {
        canvas().keyReleased(key);
    }

    public static void tap(int key) {
        press(key);
        frame(1);
        release(key);
        frame(1);
    }

    public static int waitState(int state, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (GameCanvas.gameStatus == state) {
                return i;
            }
            frame(1);
        }
        Assert.assertEquals("state after " + maxFrames + " frames", state, GameCanvas.gameStatus);
        return maxFrames;
    }

    public static void waitIntro() throws InterruptedException {
        for (int i = 0; i < 100 && !IntroScreen.finished; i++) {
            Thread.sleep(50);
        }
    }

    public static void toTitle() {
        if (GameCanvas.gameStatus == 110) {
            GameCanvas.setScene(96);
            waitState(98, 1000);
        }
    }
}
