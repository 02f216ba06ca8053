// A per-frame flag: GameCanvas.paint clears it at the start of every frame.
public class PaintState {
    public static boolean dirty;
}
