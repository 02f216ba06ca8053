// Placeholder: the members GameCanvas uses, no behaviour yet.
public class GameData { public static short[][] layouts, rects, slotPositions, labelRects, textRects, spriteRects, commandRects, itemInfo; public static byte[][] levelTable; public static byte[] heroIds, slotValues, stageIds, stageMap, levelBackgrounds;
 public static Object pending; public static int frameTicks, fadeStep, transitionStep, frameCount, timeout;
 public static int random(int a,int b){return 0;} public static int randomRange(int a,int b){return 0;} public static void selectSlot(boolean b,int s){} public static void applySlot(){}
 public static boolean intersects(short[] a, short[] b){return false;}
 public static void advance(){} public static void tick(){} public static void advanceTransition(){} public static void storeState(boolean b){} public static void storeStateFor(boolean b,int s){} public static void writeRecord(){} public static void init(){} }
