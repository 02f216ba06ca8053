// Placeholder: the members GameCanvas uses, no behaviour yet.
import javax.microedition.lcdui.*;
public class MenuController { public MenuController(String sprite, String img){} public MenuController(MenuController o){} public boolean isDone(){return false;} public boolean isReady(){return false;} public boolean isFinished(){return false;}
 public int getAnimation(){return 0;} public void setAnimation(int a){} public void draw(Graphics g,int x,int y){} public void nextFrame(){} }
