import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static boolean[] flags;
    public static boolean helpEnabled;
    public static boolean buttonLeft;
    public static boolean isLocked;
    public static int selectedOption;
    public static boolean musicAvailable;

    private static Player music;
	public static byte[][][] menuFrames;
	public static byte[][][] fontFrames;
	public Image menuBackground;
	public Image titleImage;
	public Image commandImage;
	public Image commandBack;
	public byte commandHeight;
	public static Image extraImage;
	public static Image flashImage;
	public Image slotImage;
	public Image jqBackImage;

    public int bodyY;

    public Image[] buttonImages;

    public Image modeChooseImage;
    public Image cursorImage2;
    public Image baseImage;
    
    public static byte pageIndex;
    public static byte animFrame;
    public static int animTick2;
    public static final byte[] byteTable;

    public static int[] counters;
    public static int tickCounter;
    public static short[] indexTable;
    public static int baseValue;

    public static Image dialogBoxImage;

    public Image pageImage;
    public Image centerImage;
    public Image messageImage;
    public Image hudImage;
    public Image buttonImage;
    public Image headerImage;
    public Image settingsImage;
    public Image lowerMenuImage;
    public byte headerShift;
    public byte bombs;

    public static String[] labels2;

    public static int countdown;
    public static int lives;
    public static int currentMusic;
    public static int gameStep;
    public static byte difficulty;
    /**
     * Scroll offset of the text box in 1/16 pixel units. drawTitleScene and drawMenuScene both use
     * it and reset it to 0 at each page change.
     */
    public static int posX;
    public static ActorDef[] sprites;
    public static boolean finished;

    public boolean dialogShown;
    public int moveDelay;
    public int pendingMove;
    public byte cursorMode;
    public byte actionMode;

	public void drawTitleScene(Graphics gc) {
		int i;
		// One tile more than the integer quotient covers 240 px even when the width does not
		// divide it. For example, 100 px tiles give 3 tiles.
		for (i = 0; i < 240 / jqBackImage.getWidth() + 1; i++) {
			gc.drawImage(jqBackImage, 0 + i * jqBackImage.getWidth(), 0, 0);
		}
		int x0 = 240 / 2;
		int y0 = 320 / 2 - 20;
		int w = 120 + 32 + 32;
		int h = 141;
		gc.setClip(x0 - 104, y0 - 81, w, h);
		 {
			int j;
			if (animFrame == 0) {
				drawImageRegion(buttonImages[0], 0, 0, buttonImages[0].getWidth(), buttonImages[0].getHeight(), 0, x0 - 104, y0 - 81, 0);
			} else if (animFrame == 1) {
				drawImageRegion(buttonImages[1], 0, 0, buttonImages[1].getWidth(), buttonImages[1].getHeight(), 0, x0 - 104, y0 - 81, 0);
			} else if (animFrame == 2) {
				for (i = 0; i < w / buttonImages[2].getWidth() + 1; i++) {
					for (j = 0; j < h / buttonImages[2].getHeight() + 1; j++) {
						drawImageRegion(buttonImages[2], 0, 0, buttonImages[2].getWidth(), buttonImages[2].getHeight(), 0, x0 - 104 + i * buttonImages[2].getWidth(), y0 - 81 + j * buttonImages[2].getHeight(), 0);
					}
				}
			}
		}
		// The clip is restored before drawing the sprite and frame, because they extend beyond the
		// box.
		gc.setClip(0, 0, 240, 320);
		 {
			sprites[43].draw(0, 0, x0, y0, false, false);
		}
		int x1 = 240 / 2 - 200 / 2;
		int y1 = 211;
		int w1 = 200;
		int h1 = 100 + 5;
		int i1 = 0;
		if (animFrame < 2) {
			// measured off-screen; the scroll limit is kept in 1/16 pixel units
			i = drawWrappedRows(menuFrames[67 + animFrame], screenGraphics, x1 + 240, y1 + h1, 200, 30, 0, 0) - y1;
			// The scroll limit is the measured end relative to y1 plus 40 px, times 16. For
			// example, an end at y1 + 300 gives (300 + 40) << 4 = 5440, which at 20 per idle tick
			// takes 272 ticks (1.25 px per tick).
			i1 = (i + 40) << 4;
		}
		if (isIdle()) {
			if (animFrame == 0) {
				// Each step of this state machine runs only while isIdle() holds, so the scroll
				// pauses during transitions. Reaching the limit moves to the next text page and
				// restarts the scroll from 0.
				posX += 20;
				if (posX >= i1) {
					posX = i1;
					animFrame = 1;
					posX = 0;
				}
			} else if (animFrame == 1) {
				posX += 20;
				if (posX >= i1) {
					posX = i1;
					animFrame = 2;
					posX = 0;
				}
			} else if (animFrame == 2) {
				posX += 20;
				// The last stage stops at 96, or 6 px, which is reached on the fifth tick because
				// the sum is clamped. It then sets the flags and requests state 9.
				if (posX >= 96) {
					posX = 96;
					setFlagsExclusive(3072);
					setNextState(9);
				}
			}
		}
		gc.setClip(x1, y1, w1, h1);
		if (animFrame < 2) {
			drawWrappedRows(menuFrames[67 + animFrame], screenGraphics, x1, (y1 + h1) - (posX >> 4), 200, 30, 0, 0);
		}
		gc.setClip(0, 0, 240, 320);
		gc.drawImage(baseImage, 0, y1, 0);
		// Transform 3 rotates the same image by 180 degrees to close the bottom of the text box.
		drawImageRegion(baseImage, 0, 0, baseImage.getWidth(), baseImage.getHeight(), 3, 0, (y1 + h1) - baseImage.getHeight(), 0);
		if (isIdle()) {
			if (animFrame == 0) {
			}
		}
		// Mirrored with a right-top anchor at x = 240, so it sits in the bottom-right corner.
		drawImageRegion(headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 2, 240, 320 - headerImage.getHeight(), 24);
		checkTransition(tickCounter);
		if (isIdle()) {
			if (isNewKey(131072)) {
				setFlagsExclusive(3072);
				setNextState(9);
			}
		}
	}

	public void drawMenuScene(Graphics gc) {
		int i;
		for (i = 0; i < 240 / jqBackImage.getWidth() + 1; i++) {
			gc.drawImage(jqBackImage, 0 + i * jqBackImage.getWidth(), 0, 0);
		}
		int x0 = 240 / 2;
		int y0 = 320 / 2 - 20;
		gc.setClip(x0 - 104, y0 - 81, 120 + 32 + 32, 141);
		drawImageRegion(buttonImages[1], 0, 0, buttonImages[1].getWidth(), buttonImages[1].getHeight(), 0, x0 - 104, y0 - 81, 0);
		gc.setClip(0, 0, 240, 320);
		sprites[43].draw(0, 0, x0, y0, false, false);

		int x2 = 240 / 2 - 200 / 2;
		int y2 = 211;
		int w2 = 200;
		int h2 = 100 + 5;
		int i2 = 0;
		i = drawWrappedRows(fontFrames[85], screenGraphics, x2 + 240, y2 + h2, 200, 30, 0, 0) - y2;
		i2 = (i + 40) << 4;
		dialogShown = true;
		if (isIdle()) {
			if (animFrame == 0) {
				posX += 20;
				if (posX >= i2) {
					posX = i2;
					setNextState(81);
					resetKeyState();
				}
			} else if (animFrame == 1) {
				posX += 20;
				if (posX >= i2) {
					posX = i2;
					animFrame = 2;
					posX = 0;
				}
			} else if (animFrame == 2) {
				posX += 20;
				if (posX >= 96) {
					posX = 96;
				}
			}
		}
		gc.setClip(x2, y2, w2, h2);
		drawWrappedRows(fontFrames[85], screenGraphics, x2, (y2 + h2) - (posX >> 4), 200, 30, 0, 0);
		gc.setClip(0, 0, 240, 320);
		gc.drawImage(baseImage, 0, y2, 0);
		drawImageRegion(baseImage, 0, 0, baseImage.getWidth(), baseImage.getHeight(), 3, 0, (y2 + h2) - baseImage.getHeight(), 0);
		drawImageRegion(headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 2, 240, 320 - headerImage.getHeight(), 24);

		// Once checkTransition reports true, sprite 43's image and buttonImages are dropped. Both
		// scenes dereference them, so neither scene may be drawn again until they are reloaded.
		if (checkTransition(tickCounter)) {
			sprites[43].image = null;
			buttonImages = null;
		}
		if (isIdle()) {
			if (isNewKey(131072)) {
				setNextState(81);
			}
		}
    }

    private void drawCenterImage(Graphics graphics) {
        graphics.drawImage(centerImage, 120, 160, 3);
    }

    private void drawFullBackground(Graphics graphics) {
        drawMenuBackground(graphics);
    }

    private void drawMenuBackground(Graphics graphics) {
        graphics.drawImage(menuBackground, 0, 0, 0);
    }

    private void resetState() {
	}

    private void drawFramedPanel(Graphics g, int x, int y, int w, int h, int i, boolean bl2) {
        drawSlot(g, x + 2, y + 3, w - 3, h - 5);
        drawRectFrame(g, x + 4, y + 4, w - 7, h - 7);
        // The outline is drawn after the frame so that it lies on top.
        if (bl2) {
            g.setColor(0);
            g.drawRect(x, y, w, h);
            g.setColor(11045423);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(0);
            g.drawLine(x, y + h - 2, x + w, y + h - 2);
            int n = 0;
        }
    }

    private void drawItemRow(Graphics graphics, byte kind, int y) {
        if (kind != -1) {
            // actionMode is left set to the last kind drawn. A kind of -1 draws nothing and leaves
            // it unchanged.
            actionMode = kind;
            drawItemSlot(graphics, kind, 240 / 2, 23 + y, MenuData.itemInfo[actionMode][2]);
            drawEntry(graphics, actionMode, 240 / 2, 23 + y, 17);
        }
    }

    private void drawItemSlot(Graphics graphics, byte kind, int x, int y, int size) {
    }

    public void drawSpriteRegion(Graphics graphics, byte kind, int x, int y, int layer, boolean mirrored) {
        // When mirrored is false, the source moves right by the rect's width, to the region next
        // to it.
        drawImageRegion(lowerMenuImage, MenuData.spriteRects[kind][0] + (mirrored ? 0 : MenuData.spriteRects[kind][2]), MenuData.spriteRects[kind][1], MenuData.spriteRects[kind][2], MenuData.spriteRects[kind][3], 0, x, y, layer);
    }

    public void drawEntry(Graphics graphics, byte kind, int x, int y, int width) {
    }

    private void drawCommandBars(Graphics graphics, byte leftKind, byte rightKind, int yOffset) {
        drawEdgeBars(graphics, leftKind, rightKind, yOffset, 0);
    }

    /**
     * Draws 43 rows from menuFrames 0 to 42 with a 20 px gap after each, and returns the y below
     * the last gap.
     */
    public int drawEntryList(Graphics graphics, int x, int y, int width) {
        int y2 = y;
        for (byte i = 0; i < 43; i = (byte)(i + 1)) {
            y2 = drawWrappedRow(menuFrames[0 + i], screenGraphics, x, y2, width, 2, 0);
            y2 += 20;
        }
        return y2;
    }

    /**
     * Kind 0 draws 16 rows from fontFrames 44 to 59, with rows 12 and 14 using the other last
     * argument. Kind 100 draws one row and kind 1 draws rows 60 to 67, alternating that argument.
     * Kind 101 and any other kind draw nothing and return y unchanged.
     */
    public int drawTypedList(Graphics graphics, int x, int y, int kind, int width) {
        int y2 = y;
        if (kind == 0) {
            for (byte i = 0; i < 16; i = (byte)(i + 1)) {
                if (i == 12 || i == 14) {
                    y2 = drawWrappedRow(fontFrames[44 + i], screenGraphics, x, y2, width, 0, 852148);
                } else {
                    y2 = drawWrappedRow(fontFrames[44 + i], screenGraphics, x, y2, width, 0, 0);
                }
                y2 += 15;
            }
        } else if (kind != 101) {
            if (kind == 100) {
                y2 = drawWrappedRow(fontFrames[55], screenGraphics, x, y2, width, 0, 0);
                y2 += 15;
            } else if (kind == 1) {
                int y3 = this.drawWrappedRow(this.fontFrames[60], screenGraphics, x, y2, width, 0, 852148);
                y3 += 15;
                y3 = this.drawWrappedRow(this.fontFrames[61], screenGraphics, x, y3, width, 0, 0);
                y3 += 15;
                y3 = this.drawWrappedRow(this.fontFrames[62], screenGraphics, x, y3, width, 0, 852148);
                y3 += 15;
                y3 = this.drawWrappedRow(this.fontFrames[63], screenGraphics, x, y3, width, 0, 0);
                y3 += 15;
                y3 = this.drawWrappedRow(this.fontFrames[64], screenGraphics, x, y3, width, 0, 852148);
                y3 += 15;
                y3 = this.drawWrappedRow(this.fontFrames[65], screenGraphics, x, y3, width, 0, 0);
                y3 += 15;
                y3 = this.drawWrappedRow(this.fontFrames[66], screenGraphics, x, y3, width, 0, 852148);
                y3 += 15;
                y2 = this.drawWrappedRow(this.fontFrames[67], screenGraphics, x, y3, width, 0, 0);
                y2 += 12;
            }
        }
        return y2;
    }

    /**
     * A kind of -1 means no command on that side.
     */
    private void drawEdgeBar(int kind, boolean leftSide, int yOffset, int xOffset) {
        if (kind == -1) {
            return;
        }
        // The left and right bars use the left and right halves of commandBack. Half the width
        // must fit in a byte, so it must not exceed 127.
        byte halfW = (byte)(commandBack.getWidth() / 2);
        byte h2 = commandHeight;
        drawImageRegion(commandBack, leftSide ? 0 : halfW, 0, halfW, h2, 2, leftSide ? xOffset : 240 - halfW - xOffset, 320 - h2 + yOffset, 0);
        // The icon on the left side ignores xOffset, while the right one is offset from the screen
        // edge.
        drawImageRegion(commandImage, MenuData.commandRects[kind][0], MenuData.commandRects[kind][1], MenuData.commandRects[kind][2], MenuData.commandRects[kind][3], 0, leftSide ? halfW >> 2 : 240 - (halfW >> 2) - xOffset, 317 - (h2 >> 2) + yOffset, 3);
    }

    private void drawEdgeBars(Graphics graphics, byte leftKind, byte rightKind, int yOffset, int xOffset) {
        drawEdgeBar(leftKind, true, yOffset, xOffset);
        drawEdgeBar(rightKind, false, yOffset, xOffset);
    }

    private void drawHud(Graphics graphics, int n) {
        byte i;
        graphics.drawImage(titleImage, 10, 15, 0);
        graphics.drawImage(settingsImage, 88, 19, 0);
        graphics.drawImage(modeChooseImage, 120, 70, 17);
        for (i = 0; i < 5; i = (byte)(i + 1)) {
            drawImageRegion(slotImage, 0 + i * 14, 0, 14, 40, 0, 88 + i * 18, 143, 3);
        }
        // The first n of the five slots are drawn filled over the empty ones, so n is expected to
        // be 0 to 5.
        for (i = 0; i < n; i = (byte)(i + 1)) {
            drawImageRegion(slotImage, 0 + i * 14, 40, 14, 40, 0, 88 + i * 18, 143, 3);
        }
        if (isLocked) {
            // Both offsets drop by 1 each frame and stop at 0, sliding the two header images into
            // place.
            --moveDelay;
            --pendingMove;
            if (moveDelay < 0) {
                moveDelay = 0;
            }
            if (pendingMove < 0) {
                pendingMove = 0;
            }
            graphics.drawImage(headerImage, 48 + moveDelay, 134, 0);
            drawImageRegion(headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 2, 175 - pendingMove, 134, 0);
        }
        if (helpEnabled) {
            graphics.drawImage(messageImage, 240 / 2, 170, 17);
            drawImageRegion(hudImage, 0, 0, 38, 42, 0, 68, 211, 0);
            drawImageRegion(hudImage, 38, 0, 21, 42, 0, 146, 211, 0);
            if (buttonLeft) {
                graphics.drawImage(buttonImage, 62, 207, 0);
            } else {
                graphics.drawImage(buttonImage, 131, 207, 0);
            }
        }
    }

    /**
     * Writes to screenGraphics, so it must be set before any failure is logged.
     */
    public static void logException(String message, Exception err) {
        screenGraphics.setColor(16711680);
        screenGraphics.drawString(message, 10, 10, 20);
        screenGraphics.drawString(err.toString(), 0, 50, 20);
        System.out.println(new StringBuffer("Catch Exception in: ").append(message).toString());
        err.printStackTrace();
    }

    public void drawPlaceholder(Graphics graphics, int x, int y, int height) {
    }

    public void drawCursor(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawImage(cursorImage2, x - 18, y, 20);
    }

    /**
     * x2 is the width between the two corner pieces, and y2 is the height less one corner. Both go
     * negative if w is less than twice the corner width or h is less than the corner height. The
     * corners are then drawn with transforms 0, 2, 3 and 6 so that a single image serves all four.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        int x2 = w - (dialogBoxImage.getWidth() << 1);
        int y2 = h - dialogBoxImage.getHeight();
        graphics.setColor(4963071);
        graphics.fillRect(x, y, x2, y2);
        graphics.setColor(1995775);
        graphics.fillRect(x, y, x2, 2);
        graphics.setColor(16777215);
        graphics.fillRect(x, y + 2, x2, 2);
        graphics.setColor(1995775);
        graphics.fillRect(x - dialogBoxImage.getWidth(), y + dialogBoxImage.getHeight(), 2, y2 - dialogBoxImage.getHeight());
        graphics.setColor(16777215);
        graphics.fillRect(x - dialogBoxImage.getWidth() + 2, y + dialogBoxImage.getHeight(), 2, y2 - dialogBoxImage.getHeight());
        graphics.setColor(4963071);
        graphics.fillRect(x - dialogBoxImage.getWidth() + 2 + 2, y + dialogBoxImage.getHeight(), 16, y2 - dialogBoxImage.getHeight());
        graphics.setColor(1995775);
        graphics.fillRect(x + x2 + dialogBoxImage.getWidth() - 2, y + dialogBoxImage.getHeight(), 2, y2 - dialogBoxImage.getHeight());
        graphics.setColor(16777215);
        graphics.fillRect(x + x2 + dialogBoxImage.getWidth() - 4, y + dialogBoxImage.getHeight(), 2, y2 - dialogBoxImage.getHeight());
        graphics.setColor(4963071);
        graphics.fillRect(x + x2 + dialogBoxImage.getWidth() - 4 - 16, y + dialogBoxImage.getHeight(), 16, y2 - dialogBoxImage.getHeight());
        graphics.setColor(1995775);
        graphics.fillRect(x, y + y2 + dialogBoxImage.getHeight() - 1 - 1, x2, 2);
        graphics.setColor(16777215);
        graphics.fillRect(x, y + y2 + dialogBoxImage.getHeight() - 3 - 1, x2, 2);
        graphics.setColor(4963071);
        graphics.fillRect(x, y + y2, x2, 16);
        drawImageRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 0, x, y, 24);
        drawImageRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 2, x + x2, y, 20);
        drawImageRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 3, x + x2, y + y2, 20);
        drawImageRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 6, x, y + y2, 24);
        graphics.drawImage(extraImage, x + x2 + 11, y + y2 + 13, 40);
    }

    public void drawSelector(Graphics graphics, int x, int y, int alignment, int layer, int position) {
        graphics.drawImage(cursorImage2, x - 18, y, 20);
    }

    public void drawSlot(Graphics graphics, int x, int y, int width, int height) {
    }

    public void drawProgressBar(Graphics graphics, int x, int y, int width, int value, int maxValue) {
        // The increment splits the bar into maxValue + 1 segments, one for each value from 0 to
        // maxValue. A maxValue of -1 would divide by zero.
        maxValue++;
        graphics.setColor(6842472);
        graphics.drawLine(x, y, x, y + width);
        graphics.drawLine(x + 2, y, x + 2 - 1, y + width);
        graphics.setColor(7171704);
        graphics.drawLine(x + 1, y, x + 1, y + width);
        graphics.drawLine(x + 1 + 1, y, x + 1 + 1, y + width);
        // segment start in 1/1000 pixel units
        int n = value * (width * 1000 / maxValue);
        int cutLen = width;
        int remLen = width;
        int totalLen = 1000;
        int finalLen = n / totalLen;
        // The top value is drawn to the full width, so integer rounding never leaves a gap at the
        // end.
        finalLen = value == maxValue - 1 ? cutLen : finalLen + remLen * totalLen / maxValue / totalLen;
        graphics.setColor(14923525);
        graphics.drawLine(x, y + n / totalLen, x, y + finalLen);
        graphics.drawLine(x + 2, y + n / totalLen, x + 2, y + finalLen);
        graphics.setColor(16768078);
        graphics.drawLine(x + 1, y + n / totalLen, x + 1, y + finalLen);
        graphics.drawLine(x + 1 + 1, y + n / totalLen, x + 1 + 1, y + finalLen);
    }

    public void drawHeader(Graphics graphics, int x, int y, int width, int currentIdx, int total, boolean display) {
        // headerShift and bombs count down by one each call and stop at 0, sliding the header
        // pieces inward.
        headerShift = (byte)(headerShift - 1);
        if (headerShift < 0) {
            headerShift = 0;
        }
        graphics.drawImage(headerImage, x - headerShift, y, 0);
        bombs = (byte)(bombs - 1);
        if (bombs < 0) {
            bombs = 0;
        }
        drawImageRegion(headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 2, x + width + bombs, y, 24);
        // The page is shown 1-based and the total as given.
        drawNumber(pageImage, currentIdx + 1, x + (width >> 1) - 3 - 2, y, 0, 1, graphics);
        drawImageRegion(flashImage, 0, 0, flashImage.getWidth(), flashImage.getHeight(), 0, x + (width >> 1) - 8, y, 0);
        drawNumber(pageImage, total, x + (width >> 1) + 5 + 2, y, 0, 0, graphics);
    }

    public void drawBorderedBox(Graphics graphics, int x, int y, int w, int h) {
        drawRectFrame(graphics, x, y, w, h);
    }

    public void drawRectFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(1776411);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(9868694);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    public static void resetClip() {
        screenGraphics.setClip(0, 0, 240, 320);
    }

    private static void applyFlag(boolean on) {
    }

    public static void clearCache() {
    }

    /**
     * Levels go up in steps of 20 on the 0..100 scale of VolumeControl, so volumes 0 to 5 cover
     * it. An exception, for example when no player exists, is logged instead of thrown.
     */
    public static void setVolume(int volume) {
        int level = volume * 20;
        try {
            ((VolumeControl)((Controllable)music).getControl("VolumeControl")).setLevel(level);
        }
        catch (Exception err) {
			logException(new StringBuffer("setVolume=").append(level).toString(), err);
        }
    }

    /**
     * The same index is not restarted while it is current. currentMusic is set before the player
     * is built, so a failed load for that index is not retried until stopMusic resets it to -1.
     */
    public static void playMusic(int index, int loopCount) {
        if (!musicAvailable) {
            return;
        }
        if (index >= 0) {
            try {
                if (currentMusic != index) {
                    stopMusic();
					String fileName = "";
                    currentMusic = index;
                    fileName = new StringBuffer(String.valueOf(labels2[index])).append(".mid").toString();
                    music = Manager.createPlayer("".getClass().getResourceAsStream(fileName), "audio/midi");
                    music.realize();
                    currentMusic = index;
                    // The volume is set after realize() so that the VolumeControl is available.
                    setVolume(selectedOption);
                    music.setLoopCount(loopCount);
                    music.start();
                }
            }
            catch (Exception err) {
                logException(new StringBuffer("PlayerEXception=").append(index).toString(), err);
            }
        }
    }

    /**
     * currentMusic is reset first, so even a failed stop lets the next playMusic call load a
     * track. The player is stopped before it is closed, and the reference is dropped so a fresh
     * one is built next time.
     */
    public static void stopMusic() {
        currentMusic = -1;
        try {
            if (music != null) {
                music.stop();
                music.close();
                music = null;
                System.gc();
            }
        }
        catch (Exception err) {
            logException(new StringBuffer("PlayerEXception=").append(currentMusic).toString(), err);
        }
    }

    public static void applyByte(byte val, int cnt) {
    }

    public static byte readSignedByte(DataInputStream in) throws Exception {
        byte retValue = 0;
        retValue = (byte)in.readByte();
        return retValue;
    }

    public static byte readUnsignedByte(DataInputStream in) throws Exception {
        int retValue = 0;
        // The byte is masked and then cast back to byte, so the result has the same bits as
        // readSignedByte. Callers need & 255 to get 0..255; for example, 0xF0 is returned as -16.
        retValue = (byte)in.readByte();
        retValue &= 255;
        return (byte)retValue;
    }

    public static int readUnsignedShort(DataInputStream in) throws Exception {
        int retValue = 0;
        // Big-endian, range 0..65535. For example, 0x01 0x02 reads as 258.
        retValue = (retValue |= (in.readByte() & 255) << 8) | in.readByte() & 255;
        return retValue;
    }

    public static short readShort(DataInputStream in) throws Exception {
        int retValue = 0;
        // Only the low byte is masked, so the sign comes from the high byte. For example, 0xFF
        // 0x80 reads as -128.
        retValue = (retValue |= in.readByte() << 8) | in.readByte() & 255;
        return (short)retValue;
    }

    /**
     * Big-endian 32-bit read, four bytes, high byte first.
     */
    public static int readInt(DataInputStream in) throws Exception {
        int retValue = 0;
        retValue = (retValue |= (in.readByte() & 255) << 24) | (in.readByte() & 255) << 16;
        retValue |= (in.readByte() & 255) << 8;
        return retValue |= in.readByte() & 255;
    }

    /**
     * Reads arg bytes into readBuffer starting at index length. It returns -1 when the buffer is
     * null, the range overflows the buffer, or a read fails; in the last case the bytes already
     * read stay written. If arg is 0 or less, it returns 0.
     */
    public static int readFully(DataInputStream in, byte[] readBuffer, int length, int arg) throws Exception {
        if (readBuffer == null) {
            return -1;
        }
        if (length + arg > readBuffer.length) {
            return -1;
        }
        int i = 0;
        while (i < arg) {
            try {
                readBuffer[length + i] = (byte)in.readByte();
                ++i;
                continue;
            }
            catch (Exception err) {
                return -1;
            }
        }
        return i;
    }

    /**
     * Every exception from drawRegion is swallowed. A null image, or a source region outside the
     * image, just draws nothing.
     */
    public static void drawImageRegion(Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        try {
            screenGraphics.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
        }
        catch (Exception e) {
            byte b = 0;
        }
    }

    /**
     * Returns null if loading fails, after logging the failure, so callers must allow for null.
     */
    public static Image loadImage(String fileName) {
        Image image = null;
        try {
            image = Image.createImage(fileName);
        }
        catch (Exception err) {
            logException(new StringBuffer("CGame createImage=").append(fileName).toString(), err);
        }
        return image;
    }

}
