// Placeholder: the members GameCanvas uses, no behaviour yet.
import java.io.DataInputStream;
public class ActorDef { public Animation animation; public static long[] stamps, stageMasks; public static int[] values; public int index;
 public void load(DataInputStream in, int i) {} public void drawFrame(int a,int f,int x,int y,boolean fx,boolean fy) {} public void draw(int a,int f,int x,int y,boolean fx,boolean fy) {} }
