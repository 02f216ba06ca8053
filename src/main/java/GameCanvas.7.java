import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	public Image bgImage;

	public static final byte[] byteTable;

	public static final String[] levelFileNames;

	public static DialogBox[] levels;

	public static DialogBox currentScene;

	public static ActorDef[] sprites;

	public static byte[] fileBuffer;

	public static int[] intTable;

	public static int lastKeyEdge;

	public static boolean paused;

	public static boolean levelLoaded;

	public static short[] cacheShorts;

	public static byte[] cacheBytes;

	public static short[][] ids;

	public static byte[][][] data;

	public static int activeGroup;

	public static int groupStep;

	public static int lastSubState;

	public static Actor activeActor;

	public static boolean active;

	public static int baseValue;

	public static int roundCount;

	public static short[] indexTable;

	public static boolean dirty;

	public static int[] flags2;

	public static short[] spriteIndex;

	public static String[] textLines;

	public static int currentStage;

	public static short[] frameIndex;

	public static long[] flagMasks;

	public static short[] defaultStats;

	public static short[] yTable;

	public static int frameCount2;

	public static boolean finished;

	public int bodyY;

	public static int activeSlot;

	public static int activeLevel;

	public static int levelIndex;

	public static int drawEndX;

	public static boolean bossReady;

	public static int[] randomPicks;

	public static int gameStatus;

	public static Graphics screenGraphics;

	public static int tickCounter;

	public static byte difficulty;

	public static int gearLevel;

	public static final Font menuFont;

	public static int animTick;

	public static byte[] indexData;

	public Image menuBackground;

	public short posX0;

	public short posY0;

	public short posX1;

	public short posY1;

	public Image barImage;

	public Actor heroActor;

	public Actor secondActor;

	public static Actor[] actorList;

	public static byte menuSeed;

	public static boolean isFading;

	public static boolean isWaiting;

	public static boolean fadingOut;

	public static int animTick2;

	public Image commandImage;

	public Image commandBack;

	public byte commandWidth;

	public byte commandHeight;

	public static Image flashImage;

	public static Image num01Image;

	public Image slotImage;

	public byte voiceCellWidth;

	public byte voiceCellHeight;

	public byte dir;

	public Image buffer;

	public int bgTileWidth;

	public int bgTileHeight;

	public Image menuStrImage;

	public Image paiziImage;

	public boolean isLocked;

	public static byte[] fadeLevels;

	public static boolean[] slotReady;

	public static boolean[] slotActive;

	public static boolean[] slotDone;

	public static boolean[] flags;

	public static byte fadeCounter;

	public static byte fadeTarget;

	public static byte pendingCommand;

	public static boolean flagA;

	public static int choiceTicks;

	public static int phase;

	public static int currentIndex;

	public static boolean flagJ;

	public static int randomIndex;

	public static int fillCount;

	public Image titleImage;

	public Image loginImage;

	public Image leftArrowImage;

	public Image heartImage;

	public Image bottomImage;

	public static int fillX;

	public final int sceneWidth;

	public static int fillY;

	public static Actor gearActor;

	public Image gridImage;

	public Image arrowImage;

	public Image[] cursorImages;

	public Image bodyImage;

	public Image cursorImage;

	public static int barSrcWidth;

	public static int barSrcHeight;

	public static int blurLevel;

	public Image eventBoxImage;

	public static boolean isLoaded;

	public static short flashCount;

	public boolean isActiveNow;

	public boolean wasActive;

	public Image fadeImage;

	public static byte idleTicks;

	public final byte[] menuWidths;

	public static byte dirFlag;

	public Image panelImage;

	public Image itemImage;

	public Image iconImage;

	public Image aboutImage;

	public Image infoImage;

	public Image menuBackImage;

	public Image selectedStrImage;

	public Image normalStrImage;

	public Image finishImage;

	public Image normalTextImage;

	public static int menuScrollX;

	public int moveDelay;

	public int pendingMove;

	public Image numberSheet;

	public Image loadingSheet;

	public Image duquImage;

	public MenuController hud;

	public MenuController loadingAnimCopy;

	public Image jqBackImage;

	public Image baseImage;

	public Image[] buttonImages;

	public byte cursorMode;

	public static int lapCount;

	public static int maxRows;

	public static int rowOffset;

	public static int hpPosY;

	public Image pageImage;

	public int scrollValue;

	public static boolean flagB;

	public static int pendingCount;

	public static byte musicId;

	// Draws a 12x12 one-bit glyph pixel by pixel.
	public static void drawBitmapPixels(byte[] bitmap, Graphics graphics, int x, int y, int color) {
		// Glyphs starting at or past the 240x320 screen edge are skipped, but glyphs partly off
		// screen are still drawn.
		if (x >= 240)
			return;
		if (y >= 320)
			return;

		graphics.setColor(color);

		int bitIndex = 7;

		int byteIndex = 0;
		int i = x;
		int j = y;
		for (byte b1 = 0; b1 < 12; b1++) {
			for (byte b2 = 0; b2 < 12; b2++) {

				// Glyph bits are read most significant bit first and run on across row ends,
				// because 12 bits per row do not fill whole bytes. One 12x12 glyph uses 144 bits,
				// so the bitmap needs at least 18 bytes.
				int k = bitmap[byteIndex] & 0xFF & 1 << bitIndex;
				bitIndex--;
				if (bitIndex < 0) {
					bitIndex = 7;

					byteIndex++;
				}
				// A line with equal end points plots a single pixel.
				if (k != 0)
					graphics.drawLine(i, j, i, j);
				i++;
			}
			j++;
			i = x;
		}
	}

	public static void clearPending() {
	}

	public static void releaseResources(boolean releaseAll) {
		flags2 = null;
		spriteIndex = null;
		frameIndex = null;
		flagMasks = null;
		defaultStats = null;
		yTable = null;
		cacheShorts = null;
		cacheBytes = null;
		ids = null;
		data = null;
		activeGroup = -1;
		groupStep = -1;
		lastSubState = -1;
		active = false;
		textLines = null;
		Actor.player1 = null;
		Actor.player2 = null;
		clearKeys();
		resetKeyState();
		levelLoaded = true;
		resetPool();
		frameCount2 = 0;
		activeGroup = -1;
		groupStep = -1;
		lastSubState = -1;
		activeActor = null;
		active = false;
		Actor.onInit();
		resetCounters();
		finished = false;
		// indexTable must already hold at least four entries.
		indexTable[0] = 0;
		indexTable[1] = 0;
		indexTable[2] = 0;
		indexTable[3] = 0;
		if (Actor.firstQueue != null)
			Actor.firstQueue.removeAllElements();
		Actor.firstQueue = null;
		if (Actor.items != null)
			Actor.items.removeAllElements();
		Actor.items = null;
		System.gc();

		// A full release also needs levels and sprites to be non-null. Sprite 19 keeps its
		// resources.
		if (releaseAll) {
			clearPending();

			for (int b1 = 0; b1 < levels.length; b1++)
				levels[b1] = null;
			for (int b2 = 0; b2 < sprites.length; b2++) {
				if (b2 != 19)
					sprites[b2].resources = null;
			}
			currentScene = null;
			fileBuffer = null;
		}
		dirty = false;
		System.gc();
	}

	public static void loadLevel(int levelId, boolean force) throws Exception {
		// The stage map picks the bit to test unless flag 1024 is set, in which case currentStage
		// is used directly.
		int i = GameData.stageMap[currentStage];
		if (hasFlags(1024))
			i = currentStage;
		if (force) {

			// A forced load returns early for a valid slot that is neither the active slot nor the
			// active level.
			if (isValidSlot(levelId) && (activeSlot != levelId) && activeLevel != levelId)
				return;
			if (levels[levelId] == null) {

				// Loaded levels stay cached in levels until releaseResources(true) clears them.
				levels[levelId] = new DialogBox();

				levels[levelId].load(levelFileNames[levelId]);
				levels[levelId].setPosition(0, 0);
				levels[levelId].prepare();
			}
		} else if (((ActorDef.stageMasks[levelId] & 1L << i) != 0L) && levels[levelId] == null) {

			levels[levelId] = new DialogBox();

			levels[levelId].load(levelFileNames[levelId]);
			levels[levelId].setPosition(0, 0);
			levels[levelId].prepare();
		}
	}

	public static int readBigEndian(byte[] bytes, int offset, int length, boolean unused) {
		int i = 0;
		// Bytes are taken most significant first. For example, 0x01 0x02 gives 258. A length above
		// 4 pushes the first bytes out of the int. The last parameter is never read.
		for (int b = 0; b < length; b++)
			i = i << 8 | bytes[offset + b] & 0xFF;
		return i;
	}

	public static short makeShort(byte high, byte low) {
		// The low byte is masked so its sign does not spread into the high bits. For example, high
		// 0x01 and low (byte) 0xFF give 0x01FF = 511; without the mask the result would be -1.
		return (short) (high << 8 | low & 0xFF);
	}

	// Length of an entry, taken from two consecutive offsets in the index table.
	public static int getOffsetLength(int index) {
		int i = 0;
		if (index > 0)
			i = readBigEndian(indexData, (index - 1) * 4, 4, true);
		// Each 4-byte entry in indexData holds an end offset, and entry 0 starts at 0. For
		// example, stored ends 10 and 25 give entry 1 a length of 15.
		return readBigEndian(indexData, index * 4, 4, true) - i;
	}

	public void drawRightArrows(Graphics graphics) {
		screenGraphics.drawImage(this.leftArrowImage, -130 + fillX, 302, 36);
		screenGraphics.drawImage(this.heartImage, 240 - fillX, 302, 36);
		screenGraphics.drawImage(this.bottomImage, 124, -180 + fillY, 17);
	}

	private void loadImages() {
		GameData.init();
		loadFontData();
		this.eventBoxImage = loadImage("/eventbox.img");
		this.menuBackground = loadImage("/menubackground.img");
		this.barImage = loadImage("/Loginbar.img");

		this.hud = new MenuController("/loding.sprite", "/loding.img");

		this.loadingAnimCopy = new MenuController(hud);

		this.posX0 = 0;
		this.posY0 = 79;
		this.posX1 = 240;
		this.posY1 = 245;

		this.commandImage = loadImage("/CommdStr.img");
		this.commandBack = loadImage("/CommdBack.img");
		// Image sizes above 127 wrap negative in these byte fields.
		this.commandWidth = (byte) this.commandBack.getWidth();
		this.commandHeight = (byte) this.commandBack.getHeight();

		flashImage = loadImage("/PropsCommd.img");
		this.pageImage = loadImage("/numpage.img");

		this.numberSheet = loadImage("/loadNum.img");
		this.loadingSheet = loadImage("/loadCommon.img");
		this.duquImage = loadImage("/duquzhong.img");

		// slotImage and titleImage are loaded only when absent, so repeated calls reuse them.
		if (slotImage == null)
			slotImage = loadImage("/optionvoice.img");

		// The voice sheet is split into 8 equal cells. The byte casts turn any size above 127
		// negative.
		this.voiceCellWidth = (byte) (slotImage.getWidth() / 8);
		this.voiceCellHeight = (byte) slotImage.getHeight();

		if (titleImage == null)
			titleImage = loadImage("/title.img");
	}

	public void clearOverlay() {

	}

	public void releaseImages2() {
		if (actorList != null) {
			for (byte b = 0; b < actorList.length; b++)
				release(actorList[b].ownerId2);
		}
		actorList = null;
		if (secondActor != null)
			release(secondActor.ownerId2);
		secondActor = null;

		// gearActor and sprites must be non-null here. Actors are released by owner before their
		// references are dropped.
		sprites[43].resources = null;
		jqBackImage = null;
		baseImage = null;
		buttonImages = null;

		bgImage = null;
		release(gearActor.ownerId2);

		sprites[35].resources = null;
		gridImage = null;

		if (cursorImages != null) {
			cursorImages[0] = null;

			cursorImages[1] = null;
			cursorImages[2] = null;
			cursorImages[3] = null;
			cursorImages[4] = null;
		}
		cursorImages = null;
		arrowImage = null;
		bodyImage = null;

		itemImage = null;

		iconImage = null;
		aboutImage = null;
		buffer = null;
		menuStrImage = null;
		clearCache();
		if (heroActor != null)
			release(heroActor.ownerId2);
		titleImage = null;
		cursorImage = null;

		leftArrowImage = null;
		heartImage = null;
		bottomImage = null;
		loginImage = null;
		fadeImage = null;
		num01Image = null;
		System.gc();
	}

	public static void beginFadeIn() {
		isFading = true;
		isWaiting = false;

	}

	public static void beginFadeOut() {
		isFading = false;
		isWaiting = true;

	}

	public static void clearStates() {
		isFading = false;
		isWaiting = false;

		fadingOut = false;
	}

	public static void setNextState(int state) {

		animTick2 = state;
		fadingOut = true;
	}

	private boolean isIdle() {

		// True only when no fade, wait or pending switch is in progress.
		return (isFading || isWaiting || fadingOut) ? false : true;
	}

	// Advances the shake and the fade; returns true once the scene has been switched.
	private boolean checkTransition(int arg) {
		if (phase > 0) {

			// The shake alternates direction each tick, so an even starting phase leaves hpPosY
			// where it began, e.g. phase 4 gives +1, -1, +1, -1.
			hpPosY += (phase % 2 == 0 ? 1 : -1);
			phase--;
		}
		// isWaiting is checked before isFading, and isFading before fadingOut. A waiting state
		// lasts one tick and clears all three flags.
		if (isWaiting) {

			rowOffset = maxRows;
			clearStates();
		} else if (isFading) {
			// Status 96 skips the fade-in steps and goes straight to waiting.
			if (gameStatus == 96) {
				beginFadeOut();
			} else {
				rowOffset = maxRows;
				hpPosY = lapCount;

				GameData.tick();
				GameData.fadeStep++;
				// The fade-in counts fadeStep up to 20. The fade-out started by setNextState
				// counts it back down, and the scene changes at 0.
				if (GameData.fadeStep >= 20) {
					beginFadeOut();
				}
			}
		} else if (fadingOut) {

			GameData.tick();
			GameData.fadeStep--;
			if (GameData.fadeStep <= 0) {
				setScene(arg);
				return true;
			}
		}
		return false;
	}

	public int getScrollOffset() {
		// Both the slot and timer drawing subtract this offset, so the shake moves them together.
		return lapCount - hpPosY;
	}

	private void drawEmptyPanel(Graphics g, int y, int a) {
	}

	private void drawMenuPanel(Graphics g, int x, int y, int frame) {
		g.drawImage(fadeImage, 120, 270, 17);

		drawBarFrame(g, frame);
		if (isIdle()) {

			isActiveNow = true;
			// flashCount restarts only on the first idle frame after a transition, because
			// wasActive holds the previous frame's state.
			if (wasActive != isActiveNow) {

				flashCount = 55;
			}
			wasActive = isActiveNow;
			// idleTicks is a byte and wraps past 127.
			idleTicks++;
		} else {

			isActiveNow = false;
			wasActive = false;
		}
	}

	private void drawBarFrame(Graphics g, int frame) {
		drawImageRegion(cursorImage, 0, frame * barSrcHeight, barSrcWidth, barSrcHeight, 0, 120, 281, 17);
	}

	private static void resetInputState() {
		idleTicks = 0;
		isLoaded = true;
		flashCount = 0;
	}

	private void resetAfterChoice(boolean arg) {
		dirFlag = (byte) 0;
		isLoaded = true;
		flashCount = 0;
	}

	private void drawChoicePanel(Graphics g, int x, int y, byte textId) {
		if (isIdle()) {
			isActiveNow = true;
			if (wasActive != isActiveNow) {

				flashCount = 55;
			}
			wasActive = isActiveNow;
			drawChoiceText(g, textId);
			if (gameStatus != 71 && gameStatus != 13 && gameStatus != 11)
				drawEmptyPanel(g, 63, textId);
		} else {

			isActiveNow = false;
			wasActive = false;
		}
	}

	private void drawChoiceText(Graphics g, byte b) {

		// The clip centres the selected entry's width on the widest slot: x = 83 + last/2 -
		// selected/2. For example, 80 and 60 give x = 93.
		g.setClip(83 + (menuWidths[menuWidths.length - 1] >> 1) - (menuWidths[dirFlag] >> 1), 229,
				menuWidths[dirFlag], GameData.textRects[b][3]);
		drawSpriteRegion(g, b, 83, 229, 0, true);

		// The full 240x320 clip is restored so later drawing is not cut off.
		g.setClip(0, 0, 240, 320);
	}

	private void drawOptionList(Graphics g, byte[] b, int selected) {
		g.drawImage(panelImage, 10, 15, 0);
		for (byte a = 0; a < b.length; a++) {

			g.drawImage(itemImage, 61, 80 + a * 61, 0);
			if (selected == a) {

				drawSpriteRegion(g, b[a], 79, 91 + a * 61, 0, false);
			} else {

				drawSpriteRegion(g, b[a], 79, 91 + a * 61, 0, true);
			}
		}
	}

	private void drawPanelItem(Graphics g) {
		g.drawImage(panelImage, 10, 15, 0);
		g.drawImage(aboutImage, 91, 19, 0);
	}

	private void drawInfoPanel(Graphics g) {
		g.drawImage(panelImage, 10, 15, 0);
		g.drawImage(infoImage, 91, 19, 0);
	}

	private void drawMenuItems(Graphics g, int[] b, int selected) {
		int i = 120 - menuScrollX;
		int j = 68;

		g.drawImage(menuBackImage, i + 10, j, 17);
		for (byte b3 = 0; b3 < b.length; b3++) {
			if (selected == b3) {
				g.drawImage(selectedStrImage, i, j + 50 + b3 * 38, 17);
				drawImageRegion(finishImage, 0, 0 + b3 * 20, 75, 20, 0, i + 1, j + 50 + b3 * 38 + 9, 17);
			} else {

				g.drawImage(normalStrImage, i, j + 50 + b3 * 38, 17);
				drawImageRegion(normalTextImage, 0, 0 + b3 * 19, 69, 19, 0, i + 1, j + 50 + b3 * 38 + 9, 17);
			}
		}
	}

	private void loadMenuImages() {
		menuBackImage = loadImage("/gamemenuback.img");
		selectedStrImage = loadImage("/gamemenuStrback.img");
		normalStrImage = loadImage("/gamemenuStrback_1.img");
		finishImage = loadImage("/gamemenuStr1.img");
		normalTextImage = loadImage("/gamemenuStr2.img");
	}

	private void releaseMenuImages() {
		menuBackImage = null;
		selectedStrImage = null;
		normalStrImage = null;
		finishImage = null;
		normalTextImage = null;
	}

	private void drawEmptyLayer(Graphics g) {

	}

	private void drawActorSlot(Graphics g, int index, boolean isBuffer, boolean isBuffer2, boolean actorADrawn,
			boolean actorBDrawn) {
		// Actor positions are 8.8 fixed point, hence the shift by 8.
		this.heroActor.posX = ((GameData.slotPositions[index][0] + 5) << 8);
		this.heroActor.posY = ((GameData.slotPositions[index][1] - getScrollOffset() - 22) << 8);
		this.heroActor.setAnimation(GameData.slotValues[0 + index]);
		this.heroActor.paint(g);

		// The first selection uses the left tile of buffer, and the second uses the tile one
		// bgTileWidth to its right.
		if (isBuffer)
			drawImageRegion(this.buffer, 0, 0, this.bgTileWidth, this.bgTileHeight, 0,
					GameData.slotPositions[index][0], GameData.slotPositions[index][1] - getScrollOffset(), 3);
		if (isBuffer2)
			drawImageRegion(this.buffer, this.bgTileWidth, 0, this.bgTileWidth, this.bgTileHeight, 0,
					GameData.slotPositions[index][0], GameData.slotPositions[index][1] - getScrollOffset(), 3);
	}

	private void updateSlot(int i, boolean flag, boolean flag2) {

	}

	public static void tickActors() {

		if (actorList != null) {
			for (byte b = 0; b < actorList.length; b++)
				actorList[b].setPose(1, true);
			return;
		}

	}

	private void drawActorAt(Graphics g, int i) {
		this.actorList[i].posX = 120 << 8;
		// The actor is centred horizontally and follows the shake through lapCount - hpPosY.
		this.actorList[i].posY = (239 + lapCount - hpPosY) << 8;
		this.actorList[i].paint(screenGraphics);
		if (this.actorList[i].mode == 0) {

			this.actorList[i].advanceFrameTime();
		}

		if (flagA && this.actorList[i].animDone) {
			choiceTicks++;
			// The state changes only after the finished animation has held for more than 20 ticks.
			if (choiceTicks > 20) {
				if (gameStatus == 80) {
					setFlagsExclusive(1);
					setNextState(9);
				} else if (gameStatus == 70) {
					setFlagsExclusive(4);
					setNextState(9);
				}

			}
		}

	}

	private void drawTimerBarAt(Graphics g, int index) {
		g.drawImage(paiziImage, 120, 297 - getScrollOffset(), 3);
		drawImageRegion(menuStrImage, GameData.labelRects[index][0], GameData.labelRects[index][1],
				GameData.labelRects[index][2], GameData.labelRects[index][3], 0, 120, 297 - getScrollOffset(), 3);
	}

	public void drawFrame(Graphics g, int x, int y) {

		// 30720 and 32512 are 120 and 127 in 8.8 fixed point.
		this.gearActor.posX = 30720;
		this.gearActor.posY = 32512;
		this.gearActor.paint(g);
		this.gearActor.advanceFrameTime();
		this.moveDelay--;
		if (this.moveDelay < 0)
			this.moveDelay = 0;
		this.pendingMove--;
		if (this.pendingMove < 0)
			this.pendingMove = 0;

		// Shown once both side arrows have finished sliding in.
		if (this.moveDelay == 0 && this.pendingMove == 0) {
			g.drawImage(this.buffer, 89, 54, 0);
		}

		// The arrows slide in as moveDelay and pendingMove count down to 0. The left one moves
		// right from 7 - moveDelay, and the right one moves left to 212.
		g.drawImage(this.arrowImage, 7 - this.moveDelay, 95, 0);

		drawImageRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2,
				212 + this.pendingMove, 95, 0);
	}

	public void advanceActor(boolean z) {
		// With z false the pose always ends in 6..11, and with z true in 0..5. Modes 0..5 pair
		// with poses 7, 6, 11, 10, 9, 8, and the same pairs are used in reverse.
		if (!z) {
			if (this.gearActor.mode == 0) {

				this.gearActor.setPose(7, true);
			} else if (this.gearActor.mode == 1) {

				this.gearActor.setPose(6, true);
			} else if (this.gearActor.mode == 2) {

				this.gearActor.setPose(11, true);
			} else if (this.gearActor.mode == 3) {

				this.gearActor.setPose(10, true);
			} else if (this.gearActor.mode == 4) {

				this.gearActor.setPose(9, true);
			} else if (this.gearActor.mode == 5) {

				this.gearActor.setPose(8, true);
			} else if (this.gearActor.mode < 11) {

				this.gearActor.setPose(this.gearActor.mode + 1, true);
			} else {

				this.gearActor.setPose(6, true);
			}
		} else if (this.gearActor.mode == 6) {

			this.gearActor.setPose(1, true);
		} else if (this.gearActor.mode == 7) {

			this.gearActor.setPose(0, true);
		} else if (this.gearActor.mode == 8) {

			this.gearActor.setPose(5, true);
		} else if (this.gearActor.mode == 9) {

			this.gearActor.setPose(4, true);
		} else if (this.gearActor.mode == 10) {

			this.gearActor.setPose(3, true);
		} else if (this.gearActor.mode == 11) {

			this.gearActor.setPose(2, true);
		} else if (this.gearActor.mode < 5) {

			this.gearActor.setPose(this.gearActor.mode + 1, true);
		} else {

			this.gearActor.setPose(0, true);
		}
	}

	public void drawScene(Graphics g, int i, int j, int selectedIndex, int secondSelected, int cmd) {
		for (byte b = 0; b < fadeLevels.length; b++) {
			if (selectedIndex == b || secondSelected == b) {

				// Highlight levels move 6 per tick and are clamped to 0..20, so a full fade takes
				// four ticks (0, 6, 12, 18, 20).
				fadeLevels[b] += 6;
				if (fadeLevels[b] >= 20) {

					fadeLevels[b] = 20;
				}
			} else {

				fadeLevels[b] -= 6;
				if (fadeLevels[b] <= 0) {

					fadeLevels[b] = 0;
				}
			}
		}

		if (fadeCounter > 0) {

			// While the counter runs, the slot flips visible and hidden on each tick. It ends
			// visible, because the last tick sees a count of 1.
			slotReady[selectedIndex] = (fadeCounter % 2 != 0);

			fadeCounter = (byte) (fadeCounter - 1);
			if (fadeCounter == 0) {

				slotDone[selectedIndex] = true;
				// Only these commands start a state change here. Any other command is deferred
				// through pendingCommand.
				if (cmd == 13 || cmd == 9 || cmd == 86 || cmd == 87) {

					setNextState(cmd);
					flagA = false;
				} else {

					pendingCommand = (byte) 20;
				}
			}
		}

		if (fadeTarget > 0) {

			slotActive[secondSelected] = (fadeTarget % 2 != 0);

			fadeTarget = (byte) (fadeTarget - 1);
			if (fadeTarget == 0) {

				randomPicks[0] = GameData.slotValues[secondSelected];
				byte[] arrayOfByte = GameData.slotValues;
				Vector vector = new Vector();
				for (int j2 = 0; j2 < arrayOfByte.length; j2++) {

					if (arrayOfByte[j2] != GameData.slotValues[randomPicks[0]]) {

						// Candidate slot indices are stored as strings and parsed back when
						// picked.
						vector.addElement(new StringBuffer(String.valueOf(j2)).toString());
					}
				}
				// Fill the remaining picks with distinct random slots.
				for (int b = 1; b < 6; b++) {

					byte b2 = (byte) GameData.random(0, vector.size() - 1);
					String str = (String) vector.elementAt(b2);
					randomPicks[b] = Integer.parseInt(str);
					vector.removeElementAt(b2);
				}

				setNextState(cmd);
				flagA = false;

				flags[secondSelected] = true;
			}
		}

		// The backdrop is drawn first, and all visible slots are drawn before any is updated.
		drawBackdrop(g, i, j, selectedIndex);
		if (this.slotReady[0] && this.slotActive[0])
			drawActorSlot(g, 0, (selectedIndex == 0), (secondSelected == 0), this.slotDone[0], this.flags[0]);
		if (this.slotReady[1] && this.slotActive[1])
			drawActorSlot(g, 1, (selectedIndex == 1), (secondSelected == 1), this.slotDone[1], this.flags[1]);
		if (this.slotReady[2] && this.slotActive[2])
			drawActorSlot(g, 2, (selectedIndex == 2), (secondSelected == 2), this.slotDone[2], this.flags[2]);
		if (this.slotReady[3] && this.slotActive[3])
			drawActorSlot(g, 3, (selectedIndex == 3), (secondSelected == 3), this.slotDone[3], this.flags[3]);
		if (this.slotReady[4] && this.slotActive[4])
			drawActorSlot(g, 4, (selectedIndex == 4), (secondSelected == 4), this.slotDone[4], this.flags[4]);
		if (this.slotReady[5] && this.slotActive[5])
			drawActorSlot(g, 5, (selectedIndex == 5), (secondSelected == 5), this.slotDone[5], this.flags[5]);
		if (this.slotReady[0] && this.slotActive[0])
			updateSlot(0, selectedIndex == 0, secondSelected == 0);
		if (this.slotReady[1] && this.slotActive[1])
			updateSlot(1, selectedIndex == 1, secondSelected == 1);
		if (this.slotReady[2] && this.slotActive[2])
			updateSlot(2, selectedIndex == 2, secondSelected == 2);
		if (this.slotReady[3] && this.slotActive[3])
			updateSlot(3, selectedIndex == 3, secondSelected == 3);
		if (this.slotReady[4] && this.slotActive[4])
			updateSlot(4, selectedIndex == 4, secondSelected == 4);
		if (this.slotReady[5] && this.slotActive[5]) {
			updateSlot(5, selectedIndex == 5, secondSelected == 5);
		}
	}

	private void drawBackdrop(Graphics g, int i, int j, int selected) {

	}

	public void drawHud(Graphics g, int i, int i2, int i3, boolean z) {
		drawProgressBar(g, 263, 160, i3);
	}

	public void drawProgressBar(Graphics g, int y, int width, int percentage) {

		int k;
		int barLeft = 25;
		int leftX = 120 - (width >> 1);

		int totalSlots = width / 3 + 1;
		// The unit is a thousandth of a percent, which keeps the integer division precise. For
		// example, width 160 gives 54 slots and a unit of 1851, so 50 percent fills 50000 / 1851 =
		// 27 slots, or 81 pixels.
		int unitPct = 100000 / totalSlots;

		int filledSlots;
		if (percentage == 0) {
			filledSlots = 0;
		} else {
			filledSlots = (percentage * 1000) / unitPct;
		}

		int y2 = 213;

		// At 99 percent and above the moving marker is hidden and the hud switches to animation 1.
		if (percentage < 99) {

			// The clip covers only the unfilled part, starting 3 pixels per filled slot from
			// barLeft. The tiled bar therefore shows only to the right of the fill.
			g.setClip(barLeft + filledSlots * 3, y2, width - filledSlots * 3, this.barImage.getHeight());
			for (k = 0; k < width / this.barImage.getWidth(); k++) {
				g.drawImage(this.barImage, barLeft + k * this.barImage.getWidth(), y2, 0);
			}

			// The clip is reset before the marker is drawn, so the marker is not cut off by the
			// bar clip.
			g.setClip(0, 0, 240, 320);

			this.loadingAnimCopy.draw(g, barLeft + filledSlots * 3, y2);
			this.loadingAnimCopy.nextFrame();

			if (this.hud.getAnimation() != 2)
				this.hud.setAnimation(2);
		} else if (this.hud.getAnimation() != 1) {

			this.hud.setAnimation(1);
		}
		this.hud.draw(g, 178, y2);
		// The hud stops advancing once its animation reports that it has finished.
		if (!this.hud.isFinished())
			this.hud.nextFrame();

		int color = 0xADFF00;

		int numX = 100;
		// This shifts the number left for three digits and right for one digit, so the value stays
		// centred near x 100.
		if (percentage > 99) {
			numX = numX - 10;
		} else if (percentage < 10) {
			numX += 10;
		}

		drawImageRegion(this.loadingSheet, 15, 11, 18, 5, 0, numX - 20, y + 27 + 5, 0);
		drawNumber(this.numberSheet, percentage, numX, y + 27, 0, 0, g);

		drawImageRegion(this.loadingSheet, 0, 0, 15, 16, 0, drawEndX, y + 27, 0);
		drawImageRegion(this.loadingSheet, 15, 11, 18, 5, 0, drawEndX + 15, y + 27 + 5, 0);

		g.drawImage(this.duquImage, 39, 0, 0);
	}
}
