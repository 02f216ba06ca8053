// Placeholder for the SDK screen: the members GameCanvas uses, no behaviour yet.
import javax.microedition.lcdui.*;
public class IntroScreen { public static boolean finished; public boolean closeRequested; public IntroScreen(Main m,int w,int h){}
 public void init(){} public void setMode(byte m){} public void setSoftKeys(int l,int r){} public void tick(){} public void begin(){} public void update(){}
 public void paint(Graphics g){} public void paintPrompt(Graphics g){} public void selectKey(int k){} public void handleKey(int k){} public void setActive(boolean b){} }
