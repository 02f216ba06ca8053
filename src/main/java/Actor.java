// Placeholder: the members GameCanvas uses, no behaviour yet.
import java.util.Vector;
import javax.microedition.lcdui.*;
public class Actor {
  public static Actor player1, player2;
  public static short[] stats = new short[23];
  public static int maxHp, count, speedCap, stage, lockLevel, cmdCursor, hits, defaultStats, effectCount, keyStates;
  public static Vector firstQueue, items, bulletList, effectList;
  public static short[][] attackZones, bossTable, comboTableC, sceneTable, gateTable, switchTable, spriteFrames, platformTable, ladderTable, waterTable;
  public static boolean roundActive, raceDone, hidden, playersActive;
  public static short[] tempRect = new short[4];
  public static Actor create(int type, int pose, int x, int y, boolean flip) { return null; }
  public static Image createTintedImage(int[] argb, int w, int h, int strength) { return null; }
  public static void prepare() {} public static void setupVersus() {} public static void resetAll() {} public static void resetLevel() {}
  public static void updateAll() {} public static void loadStageData() {} public static void onClear() {} public static void onReset() {}
  public static void onResume() {} public static void onPause() {} public static void onInit() {}
  public static boolean isExitState(Actor a) { return false; } public static boolean isDeathState(Actor a) { return false; }
  public static void forceState(Actor a, int s) {} public static void playDirectionSound(Actor a) {}
  // instance
  public int id, sceneIndex, timer, savedState, state, handle, posX, posY, depth, type, flags2, mode;
  public boolean animDone, facingLeft;
  public void reset() {} public boolean init(short slot, int id) { return true; } public void load(int id) {} public boolean release() { return true; }
  public void activate() {} public int getFlags(int m) { return 0; } public void setAnimation(int a) {} public void updateScripted() {} public void update() {}
  public void draw(Graphics g) {} public void paint(Graphics g) {} public void initAsPlayerOne() {} public void initAsPlayerTwo() {}
  public void setPose(int p, boolean restart) {} public void advanceFrameTime() {}
}
