// Placeholder: the members GameCanvas uses, no behaviour yet.
public class PaintState { public static boolean dirty; }
