import javax.microedition.lcdui.Image;

/**
 * One loaded animation sheet (a PNG named in GameCanvas.imageNames). The three steps are
 * load/setVariant/prepare, also called setup(String)/setup(int, int)/begin.
 */
public class Animation {
    public Image image;
    private int variant;

    // Loads the sheet; names without a leading "/" are taken from the resource root.
    public void load(String fileName) throws Exception {
        if (!fileName.startsWith("/"))
            fileName = "/" + fileName;
        image = Image.createImage(fileName);
    }

    public void setup(String fileName) throws Exception {
        load(fileName);
    }

    // variant 1 is the mirror-match copy of a hero sheet, drawn in other colours.
    public void setVariant(int variant, int unused) {
        this.variant = variant;
    }

    public void setup(int variant, int unused) {
        setVariant(variant, unused);
    }

    // Makes the variant image: variant 1 swaps the red and blue channels.
    public void prepare() {
        if (variant != 1 || image == null)
            return;
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            rgb[i] = (p & 0xFF00FF00) | (p >> 16 & 0xFF) | (p & 0xFF) << 16;
        }
        image = Image.createRGBImage(rgb, w, h, true);
    }

    public void begin() {
        prepare();
    }
}
