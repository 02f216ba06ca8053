import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose paint method is a per-frame state machine on gameStatus. Every screen, menu and
 * loading sequence is one case of its switch.
 */
public class GameCanvas extends Canvas implements Runnable {
   public static Display display = null;
   public static int gameTimer;
   public static int bonusSum;
   public static int mapState;
   public Image bgImage;
   public static final byte[] byteTable;
   public static final byte[] dataBlock;
   public static final int maxSlots;
   public static DialogBox[] levels;
   public static ActorDef[] sprites;
   public static int[] counters;
   public static int loopCount;
   public static boolean paused;
   public static int tickCounter;
   public static int laneOffset;
   public static short[] indexTable;
   public static int currentStage;
   public static boolean finished;
   public int storedValue;
   /**
    * Starts true. State 104 clears it after one level reset and sets it again on frames where the
    * wipe is still running.
    */
   public boolean firstRun = true;
   public static boolean optionShown;
   public static boolean pausedFlag;
   public static Image needleImage;
   public static int wipeCounter;
   public static short[][] shortTables;
   public static int activeSlot;
   public static int activeLevel;
   public static int scoreValue;
   public static boolean frameDrawn;
   public static int lineCount;
   public static int bonusTotal;
   public static int bonusBase;
   public static int bonusLevel;
   public static int bonusExtra;
   public static int extraTime;
   public static int elapsedTicks;
   public static boolean bossReady;
   public static boolean[] buttonStates;
   public static int stageIndex;
   public static int[] randomPicks;
   public static short[][] tileRows;
   public static final short[] shortConstants;
   public static int loadPhase;
   public static int gameStatus;
   public static int cursorX;
   public static byte settingByte;
   public static Graphics screenGraphics;
   public static int resultCode;
   /**
    * Starts at -99, a value no case handles, so the very first frame counts as a state change.
    */
   public int lastGameStatus = -99;
   public static int animCount;
   public static int returnScreen;
   public static byte effectType;
   public static byte stageSub;
   public static int gameStep;
   public static DialogBox[] enemySprites;
   public static String statusText;
   public static final Font menuFont;
   public static String[] labelTexts;
   public static int elapsedTime;
   public static int lastKeyEdge;
   public static String[] strings;
   public static byte[][][] menuFrames;
   public static byte[][][] fontFrames;
   public Image lowerMenuImage;
   public Actor heroActor;
   public static Actor[] actorList;
   public static Vector itemNames;
   public static int[] itemWidths;
   public static int[] itemHeights;
   public static byte musicId;
   public static boolean[] keyPressed;
   public static boolean fadingOut;
   public static int animTick2;
   public static int itemIndex;
   public static Image num01Image;
   public static byte choiceIndex;
   public byte optionCursor;
   public Image buffer;
   public int bgTileWidth;
   public int bgTileHeight;
   public Image menuStrImage;
   public Image paiziImage;
   public static Image cutsceneImage;
   public boolean isBusy;
   public static boolean[] flags;
   public static byte fadeCounter;
   public static byte fadeTarget;
   public static byte pendingCommand;
   public static byte heroIndex;
   public static byte choiceIndex2;
   public static boolean flagA;
   public static int choiceTicks;
   public static int gridIndex;
   public static boolean dialogOpen;
   public static int shakeCount;
   public static int hitFlash;
   public static int phase;
   public static boolean flagI;
   public static int scrollLimit;
   public static int auxCounter;
   public static int cursorA;
   public static int cursorB;
   public static int cursorC;
   public static int menuIndexA;
   public static boolean flagJ;
   public static int optionLevel;
   public static int scrollPos;
   public static boolean flagK;
   public static int loadStage;
   public static int loadProgress;
   public static int baseY;
   public static int baseValue;
   public static int fadeOffset;
   public static int dialogIndex;
   public static byte pageIndex;
   public static Image dialogImage;
   public Image pingfenImage;
   public Image pingfenxxImage;
   public Image pingfenziImage;
   public Actor scoreActor;
   public Image titleImage;
   public static int frameStep;
   public static int titleHeight;
   public Image loginImage;
   public Image title01Image;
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
   public Image mainMenuTextImage;
   public static int barSrcWidth;
   public static int barSrcHeight;
   public Image blurImage;
   public static int blurLevel;
   public static Image cachedImage;
   public static byte glowPhase;
   public Image fadeImage;
   public static byte dirFlag;
   public Image modeChooseImage;
   public Image itemImage;
   public Image iconImage;
   public Image aboutImage;
   public Image helpImage;
   public static int menuScrollX;
   public int moveDelay;
   public int pendingMove;
   public MenuController hud;
   public Image jqBackImage;
   public Image baseImage;
   public Image[] buttonImages;
   public static int levelNumber;
   public boolean dialogShown;
   public byte cursorMode;
   public byte actionMode;
   public static int lapCount;
   public static int maxRows;
   public static int rowOffset;
   public static int hpPosY;
   public static int leftBarX;
   public static int rectY;
   public static int barY;
   public static int barHeight;
   public static int cardX;
   public static int cardY;
   public static int cardOffsetX;
   public static int cardOffsetY;
   public static int cardGapX;
   public static int hpPosX;
   public static int listWidth;
   public static int cardGapY;
   public byte headerShift;
   public byte bombs;
   public int cursorIndex;
   public Image centerImage;
   public Image messageImage;
   public Image hudImage;
   public Image buttonImage;
   public Image headerImage;
   public Image settingsImage;
   public static boolean helpEnabled;
   public static boolean soundOn;
   public static boolean isLocked;
   public static int selectedOption;

   /**
    * Runs one frame: timers and shake, key edges, the handler for gameStatus, then key forwarding
    * and paintLayer. The switch reads gameStatus once, so a state set inside a handler is acted on
    * from the next frame.
    */
   public void paint(Graphics graphics) {
      // The first Graphics passed to paint is kept in screenGraphics and used for every later
      // frame. Translations from the shake therefore carry over between frames, while some states
      // draw on the fresh graphics parameter instead.
      if(screenGraphics == null) {
         screenGraphics = graphics;
      }

      // The display is updated and a close request acted on before anything is drawn.
      display.update();
      if(display.closeRequested) {
         quitGame();
      }

      PaintState.dirty = false;

      try {
         if(hitFlash > 0) {
            --hitFlash;
         }

         // screen shake
         if(shakeCount > 0) {
            // Each shake step moves the origin from where the previous step left it, because the
            // same Graphics is reused. A run started at 8 applies (-2,-2), (2,2), (-2,-2), (2,2),
            // (1,-1), (-1,1), (1,-1), (-1,1). These sum to (0,0), so the view ends where it began.
            // A run started at 7 ends offset by (2,2). Values above 8 move nothing until the count
            // drops to 8.
            switch(shakeCount) {
            case 1:
               screenGraphics.translate(-1, 1);
               break;
            case 2:
               screenGraphics.translate(1, -1);
               break;
            case 3:
               screenGraphics.translate(-1, 1);
               break;
            case 4:
               screenGraphics.translate(1, -1);
               break;
            case 5:
               screenGraphics.translate(2, 2);
               break;
            case 6:
               screenGraphics.translate(-2, -2);
               break;
            case 7:
               screenGraphics.translate(2, 2);
               break;
            case 8:
               screenGraphics.translate(-2, -2);
               break;
            default:
               break;
            }

            --shakeCount;
         } else {
            screenGraphics.translate(0, 0);
         }

         // baseY counts down one per frame to 0. The menus reload it from baseValue when the
         // cursor moves without wrapping.
         if(baseY > 0) {
            --baseY;
         }

         // Key edges are updated here, before any isNewKey test in this frame.
         updateKeyEdges();
         frameDrawn = true;
         // While pausedFlag is set, only a black screen and a prompt are drawn, and only a new
         // 32768 press clears the flag. The branch returns early, so it forwards the 65536 and
         // 131072 edges itself, and cursorX and GameData.frameCount stand still.
         if(pausedFlag) {
            graphics.setColor(0);
            // The screen is drawn as a fixed 240 x 320 area, and centred text uses x 120, y 160
            // with anchor 17 (HCENTER | TOP).
            graphics.fillRect(0, 0, 240, 320);
            // 65535 is 0x00FFFF in the 0xRRGGBB form Graphics.setColor takes.
            graphics.setColor(65535);
            graphics.drawString("按#号键继续", 120, 160, 17);
            if(isNewKey(32768)) {
               handleSoftKey();
               pausedFlag = false;
            }

            if(isNewKey(65536)) {
               keyReleased(-6);
            } else if(isNewKey(131072)) {
               keyReleased(-7);
            }

            paintLayer(screenGraphics);
            return;
         }

         hasFlags(16);
         // Leaving 78, 77 or 11 for any state other than 88, 89 or 81 restarts track 5 +
         // activeLevel; for example activeLevel 2 plays track 7.
         if(lastGameStatus != gameStatus) {
            if(lastGameStatus == 78 || lastGameStatus == 77 || lastGameStatus == 11) {
               if(gameStatus != 88 && gameStatus != 89 && gameStatus != 81) {
                  playMusic(5 + activeLevel, -1);
               }

               if(lastGameStatus == 88 || gameStatus == 89) {
                  stopMusic();
               }
            }

            System.out.println("s_gameStatus=" + gameStatus);
         }

         lastGameStatus = gameStatus;
         switch(gameStatus) {
         case -1000:
            drawCharSelect();
            break;
         case 0:
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.drawString("CPLOGO", 120, 160, 17);
            // The splash moves on once cursorX, the frame counter bumped at the end of the try
            // block, passes 40.
            if(cursorX > 40) {
               setScene(1);
            }
            break;
         case 1:
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.drawString("任意键开始", 120, 160, 17);
            if(anyKeyNew()) {
               setScene(7);
            }
            break;
         case 3:
            display.paint(screenGraphics);
            if(isNewKey(131072)) {
               quitGame();
               break;
            }

            if(isNewKey(65536)) {
               display.selectKey(-6);
               display.setActive(true);
            }
            break;
         case 5:
            if(isNewKey(1048576)) {
               stopMusic();
               quitGame();
            }
            break;
         case 6: {
            drawLogo(screenGraphics);
            drawPanelItem(screenGraphics);
            screenGraphics.setClip(cardGapX, hpPosX - lapCount + hpPosY, listWidth, cardGapY);
            // On a flagI frame the list is drawn at x 364, right of the 240-wide screen, only to
            // measure its height into scrollLimit. Later frames draw it in view at the current
            // scroll.
            if(flagI) {
               scrollLimit = drawEntryList(screenGraphics, 364, hpPosX + 2 - scrollPos, listWidth - 8 - 8);
               flagI = false;
            } else {
               drawEntryList(screenGraphics, 120, hpPosX + 2 - scrollPos - lapCount + hpPosY, listWidth - 8 - 8);
            }

            screenGraphics.setClip(0, 0, 240, 320);
            // pageCount is overflow / 15, plus one whenever that quotient is non-zero. Overflow 40
            // gives 2 + 1 = 3 and overflow 10 gives 0. The list scrolls by these 15-pixel steps.
            int pageCount = 0;
            if(scrollLimit - hpPosX - cardGapY > 0) {
               int overflow = scrollLimit - hpPosX - cardGapY;
               int extraPage = 0;
               if(overflow / 15 != 0) {
                  extraPage = 1;
               }

               pageCount = overflow / 15 + extraPage;
               drawProgressBar(screenGraphics, cardGapX + listWidth - 6, hpPosX - lapCount + hpPosY, cardGapY, pageIndex, pageCount);
            }

            drawItemPair(screenGraphics, (byte)-1, (byte)1, maxRows - rowOffset);
            checkTransition(animTick2);
            if(isIdle()) {
               if(isNewKey(131072)) {
                  setNextState(7);
                  break;
               }

               if(!isNewKey(1) && !isNewKey(64)) {
                  if(!isNewKey(2) && !isNewKey(4096)) {
                     break;
                  }

                  // Each step scrolls 15 pixels. scrollPos is held within the overflow so the last
                  // page sits flush, and pageIndex stays within 0..pageCount.
                  scrollPos += 15;
                  ++pageIndex;
                  if(scrollLimit - hpPosX - cardGapY > 0) {
                     if(scrollPos > scrollLimit - hpPosX - cardGapY) {
                        scrollPos = scrollLimit - hpPosX - cardGapY;
                     }
                  } else {
                     scrollPos = 0;
                  }

                  if(pageIndex > pageCount) {
                     pageIndex = (byte)pageCount;
                  }
                  break;
               }

               scrollPos -= 15;
               --pageIndex;
               if(scrollPos < 0) {
                  scrollPos = 0;
               }

               if(pageIndex < 0) {
                  pageIndex = 0;
               }
            }
            break;
         }
         case 7: {
            screenGraphics.drawImage(loginImage, 120, 160, 3);
            drawRightArrows(screenGraphics);
            drawMenuPanel(screenGraphics, cardX - getScrollOffset(), cardY, menuIndexA);
            int[] unusedItems = (int[])null;
            // Each menu row maps to the state it opens. 800 and 801 are not states: 800 raises the
            // exit confirmation through flagJ, and 801 passes the press to display.
            int[] menuStates = new int[]{67, 801, 18, 22, 6, 800};
            drawImageRegion(bgImage, 0, 0, bgImage.getWidth(), bgImage.getHeight(), 2, 53, 285, 24);
            screenGraphics.drawImage(bgImage, 190, 285, 20);
            // While the confirmation is up, resetKeyState runs after the dialog has read the keys
            // and before the menu tests below read them.
            if(flagJ) {
               drawCursor(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7]);
               drawWrappedRow(fontFrames[70], screenGraphics, 120, GameData.rects[9][5] + 19, GameData.rects[9][6], 2, 33535);
               drawItemPair(screenGraphics, (byte)2, (byte)3, 0);
               if(isNewKey(131072)) {
                  flagJ = false;
               } else if(isNewKey(1048576) || isNewKey(512) || isNewKey(65536)) {
                  stopMusic();
                  setNextState(3);
               }

               resetKeyState();
            }

            checkTransition(animTick2);
            if(isIdle()) {
               if(!isNewKey(4) && !isNewKey(256)) {
                  if(!isNewKey(8) && !isNewKey(1024)) {
                     if(!isNewKey(1048576) && !isNewKey(65536) && !isNewKey(512)) {
                        if(isNewKey(131072)) {
                           flagJ = true;
                        }
                     } else if(menuStates[menuIndexA] == 800) {
                        flagJ = true;
                     } else if(menuStates[menuIndexA] == 801) {
                        display.selectKey(-6);
                        display.setActive(true);
                     } else {
                        // The game state is stored and the record written before leaving for the
                        // chosen screen.
                        GameData.storeState(true);
                        GameData.writeRecord();
                        setNextState(menuStates[menuIndexA]);
                        applyByte((byte)1, 1);
                     }
                  } else {
                     // The cursor wraps around both ends of menuStates.
                     ++menuIndexA;
                     if(menuIndexA > menuStates.length - 1) {
                        menuIndexA = 0;
                     }

                     resetInputState();
                     applyByte((byte)0, 1);
                  }
               } else {
                  --menuIndexA;
                  if(menuIndexA < 0) {
                     menuIndexA = menuStates.length - 1;
                  }

                  resetInputState();
                  applyByte((byte)0, 1);
               }
            }

            int[] clearedItems = (int[])null;
            break;
         }
         case 9:
            // On the first loading frame (loadPhase 0) images are released and music is stopped
            // before advanceLoad runs.
            if(loadPhase == 0) {
               releaseImages2();
               stopMusic();
            }

            advanceLoad();
            drawSplash(screenGraphics);
            drawHud(screenGraphics, 85, 232, loadPhase, true);
            hasFlags(4);
            resetState();
            break;
         case 10:
            // Input is read first, and the world is stepped only while isActive(). It is drawn
            // either way, so an inactive world still shows its last state.
            updateInput();
            if(isActive()) {
               if(isStepDone()) {
                  updateFrame();
               }

               Actor.updateAll();
            }

            renderScene(graphics);
            updateRound();
            paintHud();
            drawBlinkingIcon();
            handlePause();
            break;
         case 11: {
            renderScene(graphics);
            paintHud();
            drawBlinkingIcon();
            // The first entry resumes returnScreen, and 800 raises the quit confirmation. The
            // other entries save the game for activeSlot and switch through setNextState.
            int[] pauseItems = new int[]{returnScreen, 88, 89, 800};
            // The menu slides in 40 pixels per frame. Keys are reset on each sliding frame, so a
            // choice is only taken once menuScrollX has reached 0.
            if(menuScrollX > 0) {
               menuScrollX -= 40;
               resetKeyState();
            } else {
               menuScrollX = 0;
            }

            drawMenuItems(screenGraphics, pauseItems, itemIndex);
            byte[] emptyItems = new byte[0];
            drawItemPair(screenGraphics, (byte)0, (byte)1, maxRows - rowOffset);
            if(flagJ) {
               drawCursor(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7]);
               drawWrappedRow(fontFrames[71], screenGraphics, 120, GameData.rects[9][5] + 19, GameData.rects[9][6], 2, 33535);
               if(isNewKey(131072)) {
                  flagJ = false;
               } else if(isNewKey(1048576) || isNewKey(512) || isNewKey(65536)) {
                  stopMusic();
                  flagJ = false;
                  if(hasFlags(4)) {
                  }

                  GameData.storeStateFor(true, activeSlot);
                  GameData.writeRecord();
                  setNextState(81);
               }

               resetKeyState();
            }

            checkTransition(animTick2);
            if(isIdle()) {
               // Music restarts only when one of flags 4, 1, 32 or 8 is set. The game screen then
               // returns directly through setScene.
               if(isNewKey(131072)) {
                  if(hasFlags(4)) {
                     playMusic(5 + activeLevel, -1);
                  } else if(hasFlags(1) || hasFlags(32) || hasFlags(8)) {
                     playMusic(5 + activeLevel, -1);
                  }

                  setScene(returnScreen);
                  break;
               }

               if(!isNewKey(1) && !isNewKey(64)) {
                  if(!isNewKey(2) && !isNewKey(4096)) {
                     if(!isNewKey(1048576) && !isNewKey(65536) && !isNewKey(512)) {
                        break;
                     }

                     if(pauseItems[itemIndex] != 800) {
                        if(pauseItems[itemIndex] == returnScreen) {
                           if(hasFlags(4)) {
                              playMusic(5 + activeLevel, -1);
                           } else if(hasFlags(1) || hasFlags(32) || hasFlags(8)) {
                              playMusic(5 + activeLevel, -1);
                           }

                           setScene(pauseItems[itemIndex]);
                           break;
                        }

                        GameData.storeStateFor(true, activeSlot);
                        GameData.writeRecord();
                        setNextState(pauseItems[itemIndex]);
                        break;
                     }

                     flagJ = true;
                     break;
                  }

                  // Both directions wrap across pauseItems. baseY restarts only when the move did
                  // not wrap.
                  ++itemIndex;
                  if(itemIndex > pauseItems.length - 1) {
                     itemIndex = 0;
                  } else {
                     baseY = baseValue;
                  }

                  resetAfterChoice(false);
                  break;
               }

               --itemIndex;
               if(itemIndex < 0) {
                  itemIndex = pauseItems.length - 1;
               } else {
                  baseY = baseValue;
               }

               resetAfterChoice(true);
            }
            break;
         }
         case 13: {
            drawLogo(screenGraphics);
            // choiceIndex picks between targets 9 and 74. This state leaves isBusy false, and
            // state 71 sets it true before the same targets.
            int[] targets = new int[]{9, 74};
            byte[] panelIds = new byte[1];
            drawChoicePanel(screenGraphics, cardX, cardY - getScrollOffset(), panelIds[choiceIndex]);
            drawItemRow(screenGraphics, (byte)2, -maxRows + rowOffset);
            drawItemPair(screenGraphics, (byte)0, (byte)1, maxRows - rowOffset);
            checkTransition(animTick2);
            if(isIdle()) {
               if(!isNewKey(4) && !isNewKey(256)) {
                  if(!isNewKey(8) && !isNewKey(1024)) {
                     if(!isNewKey(65536) && !isNewKey(1048576) && !isNewKey(512)) {
                        if(isNewKey(131072)) {
                           setNextState(69);
                        }
                        break;
                     }

                     isBusy = false;
                     setNextState(targets[choiceIndex]);
                     applyByte((byte)1, 1);
                     break;
                  }

                  ++choiceIndex;
                  if(choiceIndex > targets.length - 1) {
                     choiceIndex = 0;
                  } else {
                     baseY = baseValue;
                  }

                  resetAfterChoice(false);
                  applyByte((byte)0, 1);
                  break;
               }

               --choiceIndex;
               if(choiceIndex < 0) {
                  choiceIndex = (byte)(targets.length - 1);
               } else {
                  baseY = baseValue;
               }

               resetAfterChoice(true);
               applyByte((byte)0, 1);
            }
            break;
         }
         case 18:
         case 88:
            if(gameStatus == 88) {
               drawBackground(screenGraphics);
            } else {
               drawLogo(screenGraphics);
            }

            drawSoundOptions(screenGraphics, selectedOption);
            drawItemPair(screenGraphics, (byte)-1, (byte)1, maxRows - rowOffset);
            checkTransition(animTick2);
            if(gameStatus == 88) {
               handlePause();
            }

            if(isIdle()) {
               if(isNewKey(131072)) {
                  if(gameStatus == 88) {
                     setNextState(11);
                     resetKeyState();
                     break;
                  }

                  setNextState(7);
                  break;
               }

               // Keys 2/4096 and 1/64 toggle isLocked when helpEnabled, and otherwise set it.
               // While locked, 4/256 lowers and 8/1024 raises selectedOption within 0..5, applied
               // at once except in 88. While unlocked, either key flips soundOn and applies the
               // settings.
               if(!isNewKey(2) && !isNewKey(4096)) {
                  if(!isNewKey(1) && !isNewKey(64)) {
                     if(!isNewKey(4) && !isNewKey(256)) {
                        if(!isNewKey(8) && !isNewKey(1024)) {
                           break;
                        }

                        if(isLocked) {
                           ++selectedOption;
                           if(selectedOption > 5) {
                              selectedOption = 5;
                           }

                           pendingMove = 2;
                           if(gameStatus != 88) {
                              setVolume(selectedOption);
                           }
                           break;
                        }

                        soundOn = !soundOn;
                        Main.applySettings();
                        break;
                     }

                     if(isLocked) {
                        --selectedOption;
                        if(selectedOption < 0) {
                           selectedOption = 0;
                        }

                        moveDelay = 2;
                        if(gameStatus != 88) {
                           setVolume(selectedOption);
                        }
                        break;
                     }

                     soundOn = !soundOn;
                     Main.applySettings();
                     break;
                  }

                  if(helpEnabled) {
                     isLocked = !isLocked;
                     break;
                  }

                  isLocked = true;
                  break;
               }

               if(helpEnabled) {
                  isLocked = !isLocked;
                  break;
               }

               isLocked = true;
            }
            break;
         case 22:
         case 89: {
            if(gameStatus == 89) {
               drawBackground(screenGraphics);
            } else {
               drawLogo(screenGraphics);
            }

            drawInfoPanel(screenGraphics);
            screenGraphics.setClip(cardGapX, hpPosX - lapCount + hpPosY, listWidth, cardGapY);
            if(flagI) {
               // As in case 6, a flagI frame draws the list 240 pixels to the right, off screen,
               // only to measure scrollLimit for the new page.
               scrollLimit = drawTypedList(screenGraphics, cardGapX + 4 + 240, hpPosX + 2 - scrollPos, optionLevel, listWidth - 8 - 8);
               flagI = false;
            } else {
               drawTypedList(screenGraphics, cardGapX + 4, hpPosX + 2 - scrollPos - lapCount + hpPosY, optionLevel, listWidth - 8 - 8);
            }

            screenGraphics.setClip(0, 0, 240, 320);
            int pageCount = 0;
            if(scrollLimit - hpPosX - cardGapY > 0) {
               int overflow = scrollLimit - hpPosX - cardGapY;
               int extraPage = 0;
               if(overflow / 15 != 0) {
                  extraPage = 1;
               }

               pageCount = overflow / 15 + extraPage;
               drawProgressBar(screenGraphics, cardGapX + listWidth - 6, hpPosX - lapCount + hpPosY, cardGapY, pageIndex, pageCount);
            }

            // Shift binds looser than minus, so listWidth - 30 >> 1 is (listWidth - 30) / 2. With
            // listWidth 200 the header starts at cardGapX + 100 - 85 + 9 = cardGapX + 24.
            drawHeader(screenGraphics, cardGapX + (listWidth >> 1) - (listWidth - 30 >> 1) + 9, hpPosX + cardGapY + 5 - lapCount + hpPosY, listWidth - 30 - 20, optionLevel, 2, false);
            drawItemPair(screenGraphics, (byte)-1, (byte)1, maxRows - rowOffset);
            if(gameStatus == 89) {
               handlePause();
            }

            checkTransition(animTick2);
            if(isIdle()) {
               if(isNewKey(131072)) {
                  if(gameStatus == 89) {
                     setNextState(11);
                     resetKeyState();
                     break;
                  }

                  setNextState(7);
                  break;
               }

               if(!isNewKey(1) && !isNewKey(64)) {
                  if(!isNewKey(2) && !isNewKey(4096)) {
                     if(!isNewKey(4) && !isNewKey(256)) {
                        if(!isNewKey(8) && !isNewKey(1024)) {
                           break;
                        }

                        // optionLevel selects page 0 or 1. A page change resets scroll and page
                        // index and sets flagI to re-measure. It also sets bombs (forward) or
                        // headerShift (back) to 2.
                        ++optionLevel;
                        if(optionLevel > 1) {
                           optionLevel = 1;
                           break;
                        }

                        flagI = true;
                        scrollPos = 0;
                        pageIndex = 0;
                        bombs = 2;
                        break;
                     }

                     --optionLevel;
                     if(optionLevel < 0) {
                        optionLevel = 0;
                        break;
                     }

                     flagI = true;
                     scrollPos = 0;
                     pageIndex = 0;
                     headerShift = 2;
                     break;
                  }

                  scrollPos += 15;
                  ++pageIndex;
                  if(scrollLimit - hpPosX - cardGapY > 0) {
                     if(scrollPos > scrollLimit - hpPosX - cardGapY) {
                        scrollPos = scrollLimit - hpPosX - cardGapY;
                     }
                  } else {
                     scrollPos = 0;
                  }

                  if(pageIndex > pageCount) {
                     pageIndex = (byte)pageCount;
                  }
                  break;
               }

               scrollPos -= 15;
               --pageIndex;
               if(scrollPos < 0) {
                  scrollPos = 0;
               }

               if(pageIndex < 0) {
                  pageIndex = 0;
               }
            }
            break;
         }
         case 46:
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.drawString("移动LOGO", 120, 160, 17);
            if(cursorX > 40) {
               setScene(0);
            }
            break;
         case 52:
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            return;
         case 53:
            // debug menu
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("1.服务器", 0, 0, 0);
            graphics.drawString("3.客户端", 0, 20, 0);
            graphics.drawString("7.单机", 0, 40, 0);
            graphics.drawString("9.无敌", 0, 60, 0);
            graphics.drawString("按左右调整ai难度0-2", 0, 80, 0);
            graphics.drawString("ai级别" + Actor.stage, 0, 100, 0);
            graphics.drawString("0.教学模式", 0, 120, 0);
            graphics.drawString("2.木桶关", 0, 140, 0);
            graphics.drawString("8.黄金贼关", 0, 160, 0);
            graphics.drawString("返回", 0, 300, 0);
            if(hasFlags(2)) {
               graphics.drawString("GOD mod", 80, 300, 0);
            }

            // Debug keys: 32 and 128 enter 54 and 56 with flag 16, and 2048 starts through 9. 8192
            // toggles flag 2. 16, 64 and 4096 start with flag 1, 8 or 32, the last two with
            // activeLevel -1.
            if(isNewKey(32)) {
               setFlagsExclusive(16);
               setScene(54);
               return;
            }

            if(isNewKey(128)) {
               setFlagsExclusive(16);
               setScene(56);
               return;
            }

            if(isNewKey(2048)) {
               setScene(9);
               return;
            }

            if(isNewKey(8192)) {
               if(hasFlags(2)) {
                  clearFlags(2);
                  return;
               }

               setFlagsExclusive(2);
               return;
            }

            if(isNewKey(65536)) {
               setScene(52);
               return;
            }

            // Keys 4 and 8 cycle Actor.stage through 0, 1 and 2, wrapping both ways.
            if(isNewKey(4)) {
               Actor.stage--;
               if(Actor.stage < 0) {
                  Actor.stage = 2;
               }
               return;
            }

            if(isNewKey(8)) {
               Actor.stage++;
               if(Actor.stage == 3) {
                  Actor.stage = 0;
               }
               return;
            }

            if(isNewKey(16)) {
               setFlagsExclusive(1);
               setScene(9);
               return;
            }

            if(isNewKey(64)) {
               activeLevel = -1;
               setFlagsExclusive(8);
               setScene(9);
               return;
            }

            if(isNewKey(4096)) {
               activeLevel = -1;
               setFlagsExclusive(32);
               setScene(9);
            }
            return;
         case 54:
            drawLogo(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardOffsetX, cardOffsetY, 0);
            drawWrappedRow(menuFrames[43], screenGraphics, cardX + (cardOffsetX >> 1), cardY + (cardOffsetY >> 1) - 6, cardOffsetX, 2, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawItemPair(screenGraphics, (byte)0, (byte)-1, 0);
            if(anyKeyNew()) {
               setScene(55);
            }
            break;
         case 55:
            drawLogo(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardOffsetX, cardOffsetY, 0);
            // The frame index 44 + cursorX % 3 changes every frame, cycling through 44, 45 and 46.
            drawWrappedRow(menuFrames[44 + cursorX % 3], screenGraphics, cardX + (cardOffsetX >> 1) - 24, cardY + (cardOffsetY >> 1) - 6, cardOffsetX, 0, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawItemPair(screenGraphics, (byte)-1, (byte)1, 0);
            if(isNewKey(131072)) {
               setScene(73);
            }
            break;
         case 56:
            drawLogo(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardOffsetX, cardOffsetY, 0);
            drawWrappedRow(menuFrames[44 + cursorX % 3], screenGraphics, cardX + (cardOffsetX >> 1) - 24, cardY + (cardOffsetY >> 1) - 6, cardOffsetX, 0, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawItemPair(screenGraphics, (byte)-1, (byte)1, 0);
            if(isNewKey(131072)) {
               setScene(73);
            }
            break;
         case 57:
            drawLogo(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardOffsetX, cardOffsetY, 0);
            drawWrappedRow(menuFrames[43], screenGraphics, cardX + (cardOffsetX >> 1), cardY + (cardOffsetY >> 1) - 6, cardOffsetX, 2, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawItemPair(screenGraphics, (byte)1, (byte)1, 0);
            if(anyKeyNew()) {
               setScene(60);
            }
            break;
         case 58:
            drawLogo(screenGraphics);
            drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7], 0);
            drawWrappedRow(fontFrames[16], screenGraphics, 120, GameData.rects[9][5] + 14, GameData.rects[9][6], 2, 16777215);
            drawItemRow(screenGraphics, (byte)15, 0);
            drawItemPair(screenGraphics, (byte)0, (byte)0, 0);
            if(anyKeyNew()) {
               setScene(73);
            }
            break;
         case 59: {
            drawLogo(screenGraphics);
            drawPlaceholder(screenGraphics, leftBarX, barY - lapCount + hpPosY, barHeight);
            drawPlaceholder(screenGraphics, rectY, barY - lapCount + hpPosY, barHeight);
            drawSelector(screenGraphics, cardX, cardY - lapCount + hpPosY, cardOffsetX, cardOffsetY, 0);
            drawRectFrame(screenGraphics, cardGapX, hpPosX - lapCount + hpPosY, listWidth, cardGapY);
            // There are four names per page and pageTotal rounds up, so 10 names give 3 pages with
            // 2 on the last.
            int pageTotal = itemNames.size() / 4;
            int rowsPerPage = 4;
            if(itemNames.size() % 4 != 0) {
               ++pageTotal;
               int lastPageRows = itemNames.size() % 4;
            }

            // cursorA is the absolute index of the highlighted name: row cursorC on page cursorB.
            // For example row 2 of page 1 is 6.
            cursorA = cursorC + cursorB * 4;
            int rowHeight = Font.getDefaultFont().getHeight() + 2;
            for(int row = 0; row < 4; ++row) {
               if(row == cursorC) {
                  drawBorderedBox(screenGraphics, cardGapX + 4, hpPosX + 19 + row * rowHeight - lapCount + hpPosY, listWidth - 8, rowHeight);
                  // Names wider than the box scroll as a marquee. itemHeights[row] is the leftward
                  // offset and grows 3 per frame. Once it passes the text width it becomes
                  // -listWidth - 12, which puts the text start right of the clip so it re-enters
                  // from the right edge.
                  if(itemWidths[row] > listWidth - 8 - 4) {
                     itemHeights[row] += 3;
                     if(itemHeights[row] > itemWidths[row]) {
                        itemHeights[row] = -listWidth - 8 - 4;
                     }
                  }
               }

               graphics.setColor(12572160);
               if(row + cursorB * 4 < itemNames.size()) {
                  screenGraphics.setClip(cardGapX + 4 + 2, hpPosX + 2 + 19 + row * rowHeight - lapCount + hpPosY, listWidth - 8 - 4, rowHeight - 4);
                  screenGraphics.drawString((String)itemNames.elementAt(row + cursorB * 4), cardGapX + 3 + 4 - itemHeights[row], hpPosX + 3 + 19 + row * rowHeight - lapCount + hpPosY, 0);
                  screenGraphics.setClip(0, 0, 240, 320);
               }
            }

            drawHeader(screenGraphics, cardGapX - 2, hpPosX + cardGapY + 9 - lapCount + hpPosY, 158, cursorB, pageTotal, true);
            drawItemRow(screenGraphics, (byte)16, 0);
            drawItemPair(screenGraphics, (byte)0, (byte)1, 0);
            checkTransition(animTick2);
            if(isIdle()) {
               if(isNewKey(131072)) {
                  setScene(73);
                  break;
               }

               if(!isNewKey(1048576) && !isNewKey(512) && !isNewKey(65536)) {
                  if(!isNewKey(1) && !isNewKey(64)) {
                     if(!isNewKey(2) && !isNewKey(4096)) {
                        if(isNewKey(16384)) {
                           --cursorB;
                           if(cursorB < 0) {
                              cursorB = 0;
                           } else {
                              headerShift = 2;
                           }

                           // Every row or page move clears all marquee offsets and then primes
                           // only the newly selected name.
                           for(int row = 0; row < itemWidths.length; ++row) {
                              itemHeights[row] = 0;
                           }

                           cursorA = cursorC + cursorB * 4;
                           if(itemWidths[cursorA] > listWidth - 8 - 4) {
                              itemHeights[cursorA] = -listWidth - 8 - 4;
                           }
                           break;
                        }

                        if(isNewKey(32768)) {
                           ++cursorB;
                           // Reaching the last page puts the row cursor on 0, a row that page has
                           // even when it holds fewer than four names.
                           if(cursorB == pageTotal - 1) {
                              cursorC = 0;
                           }

                           if(cursorB > pageTotal - 1) {
                              cursorB = pageTotal - 1;
                           } else {
                              bombs = 2;
                           }

                           for(int row = 0; row < itemWidths.length; ++row) {
                              itemHeights[row] = 0;
                           }

                           cursorA = cursorC + cursorB * 4;
                           if(itemWidths[cursorA] > listWidth - 8 - 4) {
                              itemHeights[cursorA] = -listWidth - 8 - 4;
                           }
                        }
                        break;
                     }

                     ++cursorC;
                     if(cursorC > itemNames.size() - 1) {
                        cursorC = (byte)(itemNames.size() - 1);
                     }

                     for(int row = 0; row < itemWidths.length; ++row) {
                        itemHeights[row] = 0;
                     }

                     cursorA = cursorC + cursorB * 4;
                     if(itemWidths[cursorA] > listWidth - 8 - 4) {
                        itemHeights[cursorA] = -listWidth - 8 - 4;
                     }
                     break;
                  }

                  --cursorC;
                  if(cursorC < 0) {
                     cursorC = 0;
                  }

                  for(int row = 0; row < itemWidths.length; ++row) {
                     itemHeights[row] = 0;
                  }

                  cursorA = cursorC + cursorB * 4;
                  if(itemWidths[cursorA] > listWidth - 8 - 4) {
                     itemHeights[cursorA] = -listWidth - 8 - 4;
                  }
                  break;
               }

               setScene(57);
            }
            break;
         }
         case 60:
            drawLogo(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardOffsetX, cardOffsetY, 0);
            drawWrappedRow(menuFrames[44 + cursorX % 3], screenGraphics, cardX + (cardOffsetX >> 1) - 24, cardY + (cardOffsetY >> 1) - 6, cardOffsetX, 0, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawItemPair(screenGraphics, (byte)-1, (byte)-1, 0);
            break;
         case 61:
            playMusic(5 + activeLevel, -1);
            renderScene(graphics);
            if(isActive()) {
               updateWorld();
            }

            updateCamera();
            Actor.updateAll();
            handlePause();
            break;
         case 62:
            updateInput();
            renderScene(graphics);
            if(isActive()) {
               updateFrame();
            }

            if(!hasFlags(1024)) {
               paintHud();
            }

            drawBlinkingIcon();
            // Both buttonStates must be set. With Actor.stats[10] at 0 and no boss pending, flag 4
            // diverts to 63 and flags 1024 plus 2048 divert to 102. Otherwise two type-15 actors
            // are spawned and play moves to 64.
            if(buttonStates[0] && buttonStates[1]) {
               if(hasFlags(4) && Actor.stats[10] == 0 && !bossReady) {
                  setScene(63);
               } else if(hasFlags(1024) && hasFlags(2048) && Actor.stats[10] == 0 && !bossReady) {
                  setScene(102);
               } else {
                  // The first actor's type index is 5 + Actor.stats[10], for example 7 when
                  // stats[10] is 2.
                  int stageNo = 5 + Actor.stats[10];
                  if(bossReady) {
                     bossReady = false;
                  }

                  // Shift binds looser than plus, so the whole sum is scaled by 256. x is
                  // (laneOffset + 542) << 8 and y 38400 is 150 << 8. The second actor sits 219
                  // units to the left, at laneOffset + 323.
                  Actor.create(15, stageNo, laneOffset + 240 + 83 + 125 + 94 << 8, 38400, false);
                  Actor.create(15, 4, laneOffset + 240 + 83 << 8, 38400, false);
                  setScene(64);
               }
            }

            Actor.updateAll();
            drawWipe();
            handlePause();
            break;
         case 63:
            renderScene(graphics);
            updateFrame();
            paintHud();
            if(buttonStates[0] && buttonStates[1]) {
               // Flag 8192 is added by state 104 once its transition passes 20, and is cleared
               // here before the actors spawn.
               if(hasFlags(8192)) {
                  clearFlags(8192);
               }

               Actor.create(15, 5 + Actor.stats[10], laneOffset + 240 + 83 + 125 + 94 << 8, 38400, false);
               Actor.create(15, 4, laneOffset + 240 + 83 << 8, 38400, false);
               setScene(64);
            }
            break;
         case 64:
            updateInput();
            renderScene(graphics);
            if(isActive()) {
               updateFrame();
            }

            paintHud();
            tickCountdown();
            drawBlinkingIcon();
            if(hasFlags(8)) {
               pauseGame();
            }

            Actor.updateAll();
            handlePause();
            break;
         case 65:
            updateInput();
            if(isActive()) {
               updateFrame();
            }

            renderScene(graphics);
            paintHud();
            if(isActive()) {
               ++animCount;
               if(Actor.raceDone) {
                  handleRaceMode();
               }

               // After 60 active frames the round ends. Without flags 4 and 32768 it goes to 66.
               // With either flag, Actor.stats[15] of 2 or more adds the three bonus parts to
               // bonusTotal and goes to 76, and anything less goes to 66.
               if(animCount / 60 > 0) {
                  elapsedTicks = 0;
                  if(!hasFlags(4) && !hasFlags(32768)) {
                     setScene(66);
                  } else if(Actor.stats[15] >= 2) {
                     bonusTotal += bonusBase + bonusLevel + bonusExtra;
                     setScene(76);
                  } else {
                     setScene(66);
                  }
               }
            }

            Actor.updateAll();
            handlePause();
            break;
         case 66:
            updateInput();
            if(isActive()) {
               updateFrame();
            }

            renderScene(graphics);
            paintHud();
            if(isActive()) {
               // If canContinue() holds, checkFinish runs. Otherwise flagK raises the retry prompt
               // below, which stays until it is answered.
               if(canContinue()) {
                  checkFinish();
               } else {
                  flagK = true;
               }
            }

            if(flagK) {
               drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7] + 15, 0);
               if(hasFlags(32768)) {
                  drawWrappedRow(menuFrames[119], screenGraphics, 120, GameData.rects[9][5] + 12, GameData.rects[9][6], 2, 33535);
                  drawWrappedRow(menuFrames[120], screenGraphics, 120, GameData.rects[9][5] + 12 + 15, GameData.rects[9][6], 2, 33535);
               } else {
                  drawWrappedRow(menuFrames[115], screenGraphics, 120, GameData.rects[9][5] + 12, GameData.rects[9][6], 2, 33535);
                  drawWrappedRow(menuFrames[116], screenGraphics, 120, GameData.rects[9][5] + 12 + 15, GameData.rects[9][6], 2, 33535);
               }

               drawItemPair(screenGraphics, (byte)0, (byte)1, 0);
               if(!isNewKey(65536) && !isNewKey(1048576) && !isNewKey(512)) {
                  if(isNewKey(131072)) {
                     if(hasFlags(4)) {
                     }

                     setScene(81);
                  }
               } else {
                  // Retry resets level, actors, pause, sprite data and finish in the same order as
                  // states 82 and 104 before play restarts in 61.
                  if(hasFlags(32768)) {
                     addFlags(65536);
                  }

                  resetLevel();
                  Actor.resetAll();
                  pauseGame2();
                  initSpriteData();
                  initFinish();
                  bonusTotal = 0;
                  setScene(61);
               }
            }

            drawShutter();
            Actor.updateAll();
            handlePause();
            break;
         case 67: {
            drawLogo(screenGraphics);
            byte[] modes = new byte[]{0, 1, 2};
            drawOptionList(screenGraphics, modes, choiceIndex);
            screenGraphics.drawImage(iconImage, 79, 22, 0);
            drawItemPair(screenGraphics, (byte)0, (byte)1, maxRows - rowOffset);
            checkTransition(animTick2);
            if(isIdle()) {
               if(!isNewKey(1) && !isNewKey(64)) {
                  if(!isNewKey(2) && !isNewKey(4096)) {
                     if(!isNewKey(1048576) && !isNewKey(65536) && !isNewKey(512)) {
                        if(isNewKey(131072)) {
                           setNextState(7);
                        }
                        break;
                     }

                     if(modes[choiceIndex] == 2) {
                        setNextState(70);
                     } else if(modes[choiceIndex] == 0) {
                        setNextState(80);
                     } else if(modes[choiceIndex] == 1) {
                        setNextState(108);
                     }

                     applyByte((byte)1, 1);
                     break;
                  }

                  ++choiceIndex;
                  if(choiceIndex > modes.length - 1) {
                     choiceIndex = 0;
                  } else {
                     baseY = baseValue;
                  }

                  applyByte((byte)0, 1);
                  resetAfterChoice(false);
                  break;
               }

               --choiceIndex;
               if(choiceIndex < 0) {
                  choiceIndex = (byte)(modes.length - 1);
               } else {
                  baseY = baseValue;
               }

               applyByte((byte)0, 1);
               resetAfterChoice(true);
            }
            break;
         }
         case 68:
         case 69:
         case 80:
         case 84:
         case 85:
            drawLogo(screenGraphics);
            choiceIndex2 = -1;
            if(heroIndex != -1) {
               activeSlot = GameData.heroIds[heroIndex];
            }

            if(gameStatus == 80) {
               setFlagsExclusive(1);
               // In state 80 the level follows the hero: activeSlot + 1, with 6 wrapping back to
               // 0.
               activeLevel = activeSlot + 1;
               if(activeLevel > 5) {
                  activeLevel = 0;
               }

               screenGraphics.drawImage(gridImage, 5, 180, 0);
               drawFrame(screenGraphics, heroIndex, choiceIndex2);
               screenGraphics.drawImage(cursorImages[0], 92, 92, 0);
               screenGraphics.drawImage(cursorImages[1], 19, 89, 0);
               screenGraphics.drawRegion(cursorImages[1], 0, 0, cursorImages[1].getWidth(), cursorImages[1].getHeight(), 2, 144, 89, 0);
               // The light overlays are drawn on every frame while choiceTicks is above 8. From 8
               // down they are drawn only on even values, and never at 0.
               if(flagA && choiceTicks > 0 && (choiceTicks % 2 == 0 || choiceTicks > 8)) {
                  screenGraphics.drawImage(cursorImages[2], 68, 150, 0);
                  screenGraphics.drawImage(cursorImages[3], 21, 132, 0);
                  screenGraphics.drawRegion(cursorImages[3], 0, 0, cursorImages[3].getWidth(), cursorImages[3].getHeight(), 2, 42, 132, 0);
                  screenGraphics.drawImage(cursorImages[4], 78, 118, 0);
               }

               drawActorAt(screenGraphics, GameData.heroIds[heroIndex]);
            } else if(gameStatus == 84) {
               drawScene(screenGraphics, cardX, cardY - getScrollOffset(), heroIndex, choiceIndex2, 86);
            } else if(gameStatus == 85) {
               activeLevel = GameData.heroIds[heroIndex];
               drawScene(screenGraphics, cardX, cardY - getScrollOffset(), heroIndex, choiceIndex2, 87);
            } else {
               if(hasFlags(512)) {
                  activeLevel = GameData.random(0, 5);
               }

               drawScene(screenGraphics, cardX, cardY - getScrollOffset(), heroIndex, choiceIndex2, 13);
            }

            drawTimerBar(screenGraphics, GameData.heroIds[heroIndex]);
            screenGraphics.drawImage(bodyImage, 39, 3, 0);
            drawItemPair(screenGraphics, (byte)0, (byte)1, maxRows - rowOffset);
            // After confirming, pendingCommand drops by one each frame and a new random index is
            // drawn on every even value. Reaching 0 sets fadeTarget to 8.
            if(flagA && pendingCommand > 0) {
               if(pendingCommand % 2 == 0) {
                  choiceIndex2 = (byte)GameData.random(0, 5);
               }

               --pendingCommand;
               if(pendingCommand == 0) {
                  fadeTarget = 8;
               }
            }

            checkTransition(animTick2);
            // Selection keys are ignored once flagA is set. The hero index wraps over 0..5 in both
            // directions.
            if(isIdle() && !flagA) {
               if(!isNewKey(1048576) && !isNewKey(65536) && !isNewKey(512)) {
                  if(!isNewKey(1) && !isNewKey(64) && !isNewKey(4) && !isNewKey(256)) {
                     if(!isNewKey(2) && !isNewKey(4096) && !isNewKey(8) && !isNewKey(1024)) {
                        if(isNewKey(131072)) {
                           if(gameStatus == 80) {
                              setNextState(67);
                              break;
                           }

                           if(gameStatus == 84) {
                              setNextState(73);
                              break;
                           }

                           if(gameStatus == 85) {
                              setNextState(73);
                              break;
                           }

                           setNextState(8);
                        }
                        break;
                     }

                     --heroIndex;
                     if(heroIndex < 0) {
                        heroIndex = 5;
                     }

                     advanceActor(true);
                     pendingMove = 3;
                     break;
                  }

                  ++heroIndex;
                  if(heroIndex > 5) {
                     heroIndex = 0;
                  }

                  advanceActor(false);
                  moveDelay = 3;
                  break;
               }

               // On confirm the fade starts and the chosen actor is posed before flagA locks
               // input.
               fadeCounter = 8;
               actorList[GameData.heroIds[heroIndex]].setPose(0, true);
               flagA = true;
            }
            break;
         case 70: {
            drawLogo(screenGraphics);
            screenGraphics.drawImage(gridImage, 5, 180, 0);
            drawFrame(screenGraphics, heroIndex, choiceIndex2);
            screenGraphics.drawImage(cursorImages[0], 92, 92, 0);
            screenGraphics.drawImage(cursorImages[1], 19, 89, 0);
            screenGraphics.drawRegion(cursorImages[1], 0, 0, cursorImages[1].getWidth(), cursorImages[1].getHeight(), 2, 144, 89, 0);
            if(flagA && choiceTicks > 0 && (choiceTicks % 2 == 0 || choiceTicks > 6)) {
               screenGraphics.drawImage(cursorImages[2], 68, 150, 0);
               screenGraphics.drawImage(cursorImages[3], 21, 132, 0);
               screenGraphics.drawRegion(cursorImages[3], 0, 0, cursorImages[3].getWidth(), cursorImages[3].getHeight(), 2, 42, 132, 0);
               screenGraphics.drawImage(cursorImages[4], 78, 118, 0);
            }

            drawActorAt(screenGraphics, GameData.heroIds[heroIndex]);
            if(heroIndex != -1) {
               activeSlot = GameData.heroIds[heroIndex];
            }

            if(choiceIndex2 != -1) {
               // Once a random index exists, the first random pick becomes the level.
               activeLevel = randomPicks[0];
            }

            drawTimerBar(screenGraphics, GameData.heroIds[heroIndex]);
            screenGraphics.drawImage(bodyImage, 39, 3, 0);
            drawItemPair(screenGraphics, (byte)0, (byte)1, maxRows - rowOffset);
            if(flagA && pendingCommand > 0) {
               if(pendingCommand % 2 == 0) {
                  choiceIndex2 = (byte)GameData.random(0, 5);
                  // A random pick equal to the player's index is moved to 3 only when that index
                  // is 0 or 5. Other equal values are kept.
                  if(choiceIndex2 == heroIndex && (choiceIndex2 == 0 || choiceIndex2 == 5)) {
                     choiceIndex2 = 3;
                  }
               }

               --pendingCommand;
               if(pendingCommand == 0) {
                  fadeTarget = 8;
               }
            }

            checkTransition(animTick2);
            if(isIdle() && !flagA) {
               if(!isNewKey(65536) && !isNewKey(1048576) && !isNewKey(512)) {
                  if(!isNewKey(1) && !isNewKey(64) && !isNewKey(4) && !isNewKey(256)) {
                     if(!isNewKey(2) && !isNewKey(4096) && !isNewKey(8) && !isNewKey(1024)) {
                        if(isNewKey(131072)) {
                           setNextState(67);
                        }
                        break;
                     }

                     --heroIndex;
                     if(heroIndex < 0) {
                        heroIndex = 5;
                     }

                     advanceActor(true);
                     pendingMove = 3;
                     break;
                  }

                  ++heroIndex;
                  if(heroIndex > 5) {
                     heroIndex = 0;
                  }

                  advanceActor(false);
                  moveDelay = 3;
                  break;
               }

               fadeCounter = 8;
               flagA = true;
               actorList[GameData.heroIds[heroIndex]].setPose(0, true);
               choiceIndex2 = (byte)GameData.random(0, 5);
               if(choiceIndex2 == heroIndex && (choiceIndex2 == 0 || choiceIndex2 == 5)) {
                  choiceIndex2 = 3;
               }

               // pick the other heroes in random order
               byte[] heroIds = GameData.heroIds;
               Vector vector = new Vector();
               for(int id = 0; id < heroIds.length; ++id) {
                  if(id != GameData.heroIds[heroIndex]) {
                     vector.addElement(new StringBuffer(String.valueOf(id)).toString());
                  }
               }

               for(int pick = 0; pick < 5; ++pick) {
                  byte slot = (byte)GameData.random(0, vector.size() - 1);
                  String value = (String)vector.elementAt(slot);
                  randomPicks[pick] = Integer.parseInt(value);
                  vector.removeElementAt(slot);
               }

               for(byte pick = 0; pick < randomPicks.length; ++pick) {
               }
            }
            break;
         }
         case 71: {
            drawLogo(screenGraphics);
            // Same choice as state 13, except isBusy is set true and back returns to 70.
            int[] targets = new int[]{9, 74};
            byte[] panelIds = new byte[1];
            drawChoicePanel(screenGraphics, cardX, cardY - getScrollOffset(), panelIds[choiceIndex]);
            drawItemRow(screenGraphics, (byte)2, -maxRows + rowOffset);
            drawItemPair(screenGraphics, (byte)0, (byte)1, maxRows - rowOffset);
            checkTransition(animTick2);
            if(isIdle()) {
               if(!isNewKey(4) && !isNewKey(256)) {
                  if(!isNewKey(8) && !isNewKey(1024)) {
                     if(!isNewKey(65536) && !isNewKey(1048576) && !isNewKey(512)) {
                        if(isNewKey(131072)) {
                           setNextState(70);
                        }
                        break;
                     }

                     isBusy = true;
                     setNextState(targets[choiceIndex]);
                     applyByte((byte)1, 1);
                     break;
                  }

                  ++choiceIndex;
                  if(choiceIndex > targets.length - 1) {
                     choiceIndex = 0;
                  } else {
                     baseY = baseValue;
                  }

                  resetAfterChoice(false);
                  applyByte((byte)0, 1);
                  break;
               }

               --choiceIndex;
               if(choiceIndex < 0) {
                  choiceIndex = (byte)(targets.length - 1);
               } else {
                  baseY = baseValue;
               }

               resetAfterChoice(true);
               applyByte((byte)0, 1);
            }
            break;
         }
         case 73: {
            drawLogo(screenGraphics);
            drawPlaceholder(screenGraphics, leftBarX, barY - lapCount + hpPosY, barHeight);
            drawPlaceholder(screenGraphics, rectY, barY - lapCount + hpPosY, barHeight);
            byte[] modes = new byte[]{0, 1, 2};
            for(byte row = 0; row < modes.length; ++row) {
               // Rows are spaced cardOffsetY + 20 apart. The cursor stops at both ends without
               // wrapping.
               drawFramedPanel(screenGraphics, cardX, cardY + row * (cardOffsetY + 20) - lapCount + hpPosY, cardOffsetX, cardOffsetY, baseY, optionCursor == row);
               drawModeLabel(screenGraphics, modes[row], cardX + (cardOffsetX >> 1), cardY + (cardOffsetY >> 1) - 9 + row * (cardOffsetY + 20) - lapCount + hpPosY, 17, optionCursor == row);
            }

            drawItemRow(screenGraphics, (byte)11, -maxRows + rowOffset);
            drawItemPair(screenGraphics, (byte)0, (byte)1, maxRows - rowOffset);
            checkTransition(animTick2);
            if(isIdle()) {
               if(!isNewKey(1048576) && !isNewKey(512) && !isNewKey(65536)) {
                  if(!isNewKey(1) && !isNewKey(64)) {
                     if(!isNewKey(2) && !isNewKey(4096)) {
                        if(isNewKey(131072)) {
                           setNextState(67);
                        }
                        break;
                     }

                     ++optionCursor;
                     if(optionCursor > modes.length - 1) {
                        optionCursor = (byte)(modes.length - 1);
                        break;
                     }

                     baseY = baseValue;
                     break;
                  }

                  --optionCursor;
                  if(optionCursor < 0) {
                     optionCursor = 0;
                     break;
                  }

                  baseY = baseValue;
                  break;
               }

               // Rows 0, 1 and 2 open 84, 85 and 83.
               if(optionCursor == 0) {
                  setNextState(84);
                  break;
               }

               if(optionCursor == 1) {
                  setNextState(85);
                  break;
               }

               if(optionCursor == 2) {
                  setNextState(83);
               }
            }
            break;
         }
         case 74:
            drawLogo(screenGraphics);
            drawTextPage(graphics);
            break;
         case 76:
            updateRaceState();
            break;
         case 77:
            drawLogo(screenGraphics);
            drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7], 0);
            drawWrappedRow(fontFrames[14], screenGraphics, 120, GameData.rects[9][5] + 19, GameData.rects[9][6], 2, 16777215);
            handlePause();
            break;
         case 78:
            drawLogo(screenGraphics);
            drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7], 0);
            drawWrappedRow(fontFrames[14], screenGraphics, 120, GameData.rects[9][5] + 19, GameData.rects[9][6], 2, 16777215);
            // This state tests Actor.keyStates directly rather than a new-key edge, and returns to
            // returnScreen on 131072.
            if(isKeyIn(Actor.keyStates, 131072)) {
               setScene(returnScreen);
            }

            handlePause();
            break;
         case 79:
            drawLogo(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardOffsetX, cardOffsetY, 0);
            drawWrappedRow(menuFrames[47], screenGraphics, cardX + (cardOffsetX >> 1), cardY + (cardOffsetY >> 1) - 6, cardOffsetX, 2, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawItemPair(screenGraphics, (byte)-1, (byte)-1, 0);
            updateWaiting();
            break;
         case 81:
         case 92:
         case 93:
         case 96:
            drawSplash(screenGraphics);
            drawHud(screenGraphics, 85, 232, loadStage, true);
            resetState();
            if(dialogShown) {
               screenGraphics.drawImage(dialogImage, 120, 110, 3);
            }

            checkTransition(animTick2);
            if(isIdle()) {
               // Loading advances one step per idle frame and stops at 100. Each numbered step
               // runs once, when loadStage reaches it. Step 100 repeats every frame until
               // hud.isDone(). Most images load only when null, so images already held survive a
               // second pass.
               ++loadStage;
               if(loadStage > 100) {
                  loadStage = 100;
               }

               // resources are loaded a few at a time, one step per frame
               switch(loadStage) {
               // Step 18 zeroes the rating counters and stageIndex before the menus are loaded.
               case 18:
                  stageIndex = 0;
                  bonusTotal = 0;
                  gameTimer = 0;
                  bonusSum = 0;
                  mapState = 0;
                  break;
               case 19:
                  releaseImages();
                  break;
               case 20:
                  if(titleImage == null) {
                     titleImage = loadImage("/title.img");
                  }

                  frameStep = titleImage.getWidth();
                  titleHeight = titleImage.getHeight();
                  if(mainMenuTextImage == null) {
                     mainMenuTextImage = loadImage("/mainmenustr.img");
                  }

                  barSrcWidth = mainMenuTextImage.getWidth();
                  // The main menu text image holds six rows stacked vertically, so each row is one
                  // sixth of its height.
                  barSrcHeight = mainMenuTextImage.getHeight() / 6;
                  break;
               case 21:
                  if(menuFrames == null) {
                     loadMenuFrames("/menufont.bin");
                  }
                  break;
               case 22:
                  applyFlag(true);
                  break;
               case 23:
                  if(num01Image == null) {
                     num01Image = loadImage("/Num01.img");
                  }
                  break;
               case 27:
                  gridImage = loadImage("/heroface_wutai.img");
                  cursorImages = new Image[5];
                  cursorImages[0] = loadImage("/Light_back.img");
                  cursorImages[1] = loadImage("/Light_back_lift.img");
                  cursorImages[2] = loadImage("/Light_Front.img");
                  cursorImages[3] = loadImage("/Light_Front_lift.img");
                  cursorImages[4] = loadImage("/Light_Main.img");
                  arrowImage = loadImage("/choosejiantou.img");
                  bodyImage = loadImage("/headtop_herochoosebar.img");
                  if(modeChooseImage == null) {
                     modeChooseImage = loadImage("/modechoose.img");
                  }

                  itemImage = loadImage("/modechoose_cloud.img");
                  iconImage = loadImage("/modechoose_str.img");
                  if(centerImage == null) {
                     centerImage = loadImage("/option_music.img");
                  }

                  if(messageImage == null) {
                     messageImage = loadImage("/optionVibration.img");
                  }

                  if(hudImage == null) {
                     hudImage = loadImage("/optionVibration_icon.img");
                  }

                  if(buttonImage == null) {
                     buttonImage = loadImage("/kuangzi.img");
                  }

                  if(headerImage == null) {
                     headerImage = loadImage("/optionjiantou.img");
                  }

                  if(settingsImage == null) {
                     settingsImage = loadImage("/option_shezhi.img");
                  }

                  if(helpImage == null) {
                     helpImage = loadImage("/Top_help.img");
                  }

                  aboutImage = loadImage("/top_about.img");
                  break;
               case 32:
                  if(buffer == null) {
                     buffer = loadImage("/chooseusericon.img");
                  }

                  // The user icon image holds two tiles side by side, so half the width is one
                  // tile.
                  bgTileWidth = buffer.getWidth() >> 1;
                  bgTileHeight = buffer.getHeight();
                  if(menuStrImage == null) {
                     menuStrImage = loadImage("/chooseplayname.img");
                  }

                  if(paiziImage == null) {
                     paiziImage = loadImage("/paizi.img");
                  }
                  break;
               case 33:
                  if(fadeImage == null) {
                     fadeImage = loadImage("/mainmodeback.img");
                  }
                  break;
               case 34:
                  if(lowerMenuImage == null) {
                     lowerMenuImage = loadImage("/LowerMenuStr.img");
                  }
                  break;
               case 35:
                  // A failing loadLevel is printed and the rest of this list is skipped. Loading
                  // still goes on to step 36, which reads levels[20], levels[35] and levels[43].
                  try {
                     loadLevel(17, true);
                     loadLevel(20, true);
                     loadLevel(35, true);
                     loadLevel(36, true);
                     loadLevel(37, true);
                     loadLevel(38, true);
                     loadLevel(39, true);
                     loadLevel(40, true);
                     loadLevel(41, true);
                     loadLevel(43, true);
                     break;
                  } catch (Exception exception) {
                     exception.printStackTrace();
                     break;
                  }
               case 36:
                  // The level data from step 35 is attached to the sprite definitions before
                  // actors of those types are created.
                  sprites[20].level = levels[20];
                  sprites[35].level = levels[35];
                  sprites[43].level = levels[43];
                  gearActor = Actor.create(35, 0, 0, 0, false);
                  heroActor = Actor.create(20, 0, 0, 0, false);
                  break;
               case 37:
                  actorList = new Actor[6];
                  // One actor per slot, types 36 to 41, all in pose 1.
                  for(byte slot = 0; slot < actorList.length; ++slot) {
                     actorList[slot] = Actor.create(36 + slot, 1, 0, 0, false);
                  }
                  break;
               case 38:
                  clearOverlay();
                  GameData.storeState(true);
                  GameData.writeRecord();
                  break;
               case 40:
                  title01Image = loadImage("/title_01.img");
                  heartImage = loadImage("/title_02.img");
                  bottomImage = loadImage("/LOGO.img");
                  break;
               case 60:
                  if(loginImage == null) {
                     loginImage = loadImage("/titlemenu.img");
                  }

                  frameStep = loginImage.getWidth();
                  titleHeight = loginImage.getHeight();
                  jqBackImage = loadImage("/jqback.img");
                  baseImage = loadImage("/touming.img");
                  buttonImages = new Image[3];
                  buttonImages[0] = loadImage("/jqds_01.img");
                  buttonImages[1] = loadImage("/jqds_02.img");
                  buttonImages[2] = loadImage("/jqds_03.img");
                  bgImage = loadImage("/sj.img");
                  break;
               case 100:
                  if(hud.isDone()) {
                     if(gameStatus == 92) {
                        setNextState(94);
                     } else if(gameStatus == 93) {
                        setNextState(95);
                     } else if(gameStatus == 96) {
                        setNextState(98);
                     } else if(hasFlags(4)) {
                        setNextState(70);
                     } else if(hasFlags(1)) {
                        setNextState(80);
                     } else {
                        setNextState(7);
                     }

                     dialogShown = false;
                     dialogImage = null;
                  }
                  break;
               default:
                  break;
               }

               // State 96 calls loadResources on every step. At step 17 it also prepares the pool
               // and the any-key image, and reads loadProgress from strings[391]. That string must
               // hold a decimal integer or parseInt throws NumberFormatException.
               if(gameStatus == 96) {
                  loadResources();
                  if(loadStage == 17) {
                     initPool();
                     cachedImage = loadImage("/renyijian.img");
                     loadProgress = Integer.parseInt(strings[391]);
                  }
               }
            }
            break;
         case 82:
            if(isActive()) {
               updateFrame();
            }

            renderScene(graphics);
            paintHud();
            graphics.setColor(0);
            drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7], 0);
            drawWrappedRow(menuFrames[118], screenGraphics, 120, GameData.rects[9][5] + 19, GameData.rects[9][6], 2, 33535);
            drawItemPair(screenGraphics, (byte)0, (byte)1, 0);
            if(!isNewKey(65536) && !isNewKey(1048576) && !isNewKey(512)) {
               if(isNewKey(131072)) {
                  setScene(81);
               }
            } else {
               resetLevel();
               Actor.resetAll();
               pauseGame2();
               initSpriteData();
               initFinish();
               setScene(61);
            }

            Actor.updateAll();
            handlePause();
            break;
         case 86: {
            drawLogo(screenGraphics);
            drawPlaceholder(screenGraphics, leftBarX, barY - lapCount + hpPosY, barHeight);
            drawPlaceholder(screenGraphics, rectY, barY - lapCount + hpPosY, barHeight);
            int[] labelIds = new int[]{53, 54, 55};
            for(byte row = 0; row < labelIds.length; ++row) {
               // Each row shows two choices coloured by keyPressed[row]. Frame 56 is 0xFF0000 when
               // it is true and frame 57 is 0xFF0000 when it is false, and the other is white.
               drawFramedPanel(screenGraphics, cardX, cardY + row * (cardOffsetY + 20) - lapCount + hpPosY, cardOffsetX, cardOffsetY, baseY, musicId == row);
               drawWrappedRow(menuFrames[labelIds[row]], screenGraphics, cardX + 12, cardY + row * (cardOffsetY + 20) - lapCount + hpPosY + 14, cardOffsetX, 0, 16777215);
               drawWrappedRow(menuFrames[56], screenGraphics, cardX + 12 + 68, cardY + row * (cardOffsetY + 20) - lapCount + hpPosY + 14, cardOffsetX, 0, keyPressed[row] ? 16711680 : 16777215);
               drawWrappedRow(menuFrames[57], screenGraphics, cardX + 12 + 98, cardY + row * (cardOffsetY + 20) - lapCount + hpPosY + 14, cardOffsetX, 0, keyPressed[row] ? 16777215 : 16711680);
            }

            drawItemRow(screenGraphics, (byte)13, -maxRows + rowOffset);
            drawItemPair(screenGraphics, (byte)0, (byte)1, maxRows - rowOffset);
            checkTransition(animTick2);
            if(isIdle()) {
               if(!isNewKey(1048576) && !isNewKey(65536) && !isNewKey(512)) {
                  if(!isNewKey(4) && !isNewKey(256)) {
                     // Key 8 clears and 4/256 sets keyPressed for the current row. Keys 1 and
                     // 2/1024 move the row within 0..2.
                     if(isNewKey(8)) {
                        keyPressed[musicId] = false;
                        break;
                     }

                     if(isNewKey(1)) {
                        --musicId;
                        if(musicId < 0) {
                           musicId = 0;
                           break;
                        }

                        baseY = baseValue;
                        break;
                     }

                     if(!isNewKey(2) && !isNewKey(1024)) {
                        if(isNewKey(131072)) {
                           setNextState(84);
                        }
                        break;
                     }

                     ++musicId;
                     if(musicId > labelIds.length - 1) {
                        musicId = (byte)(labelIds.length - 1);
                        break;
                     }

                     baseY = baseValue;
                     break;
                  }

                  keyPressed[musicId] = true;
                  break;
               }

               // On confirm the flags are rebuilt from 16, adding 128, 256 and 64 for rows 0, 1
               // and 2.
               setFlagsExclusive(16);
               if(keyPressed[0]) {
                  addFlags(128);
               }

               if(keyPressed[1]) {
                  addFlags(256);
               }

               if(keyPressed[2]) {
                  addFlags(64);
               }

               setNextState(54);
            }
            break;
         }
         case 87:
            setFlagsExclusive(16);
            setScene(56);
            break;
         case 90:
            drawSplash(screenGraphics);
            drawHud(screenGraphics, 85, 232, loadStage, true);
            checkTransition(animTick2);
            if(isIdle()) {
               ++loadStage;
               switch(loadStage) {
               case 5:
                  initPool();
                  break;
               case 70:
                  if(loginImage == null) {
                     loginImage = loadImage("/titlemenu.img");
                  }

                  frameStep = loginImage.getWidth();
                  titleHeight = loginImage.getHeight();
                  break;
               case 80:
                  cachedImage = loadImage("/renyijian.img");
                  break;
               case 90:
                  loadStage = 99;
                  break;
               case 100:
                  // strings[391] must parse as a decimal integer here as well. Step 90 jumps to
                  // 99, so this step follows on the next idle frame.
                  loadProgress = Integer.parseInt(strings[391]);
                  setNextState(52);
                  break;
               default:
                  break;
               }

               loadResources();
            }
            break;
         case 91: {
            hpPosY = 200;
            drawLogo(screenGraphics);
            screenGraphics.drawImage(modeChooseImage, 10, 15, 0);
            screenGraphics.drawImage(pingfenImage, 91, 20, 0);
            int left = 54;
            int top = 74;
            int rowGap = 48;
            // The rating label image is cut into three equal horizontal strips, one per row,
            // spaced rowGap apart.
            drawImageRegion(pingfenziImage, 0, 0, pingfenziImage.getWidth(), pingfenziImage.getHeight() / 3, 0, left, top, 0);
            drawImageRegion(pingfenziImage, 0, pingfenziImage.getHeight() / 3, pingfenziImage.getWidth(), pingfenziImage.getHeight() / 3, 0, left, top + rowGap, 0);
            drawImageRegion(pingfenziImage, 0, pingfenziImage.getHeight() / 3 * 2, pingfenziImage.getWidth(), pingfenziImage.getHeight() / 3, 0, left, top + rowGap * 2, 0);
            int spareX = 0;
            int spareY = 0;
            int spareZ = 0;
            int time = gameTimer;
            int timeStars;
            // Time rating thresholds are above 60, 45, 30 and 15 for 5 down to 2 stars, and 1 star
            // otherwise.
            if(time > 60) {
               timeStars = 5;
            } else if(time > 45) {
               timeStars = 4;
            } else if(time > 30) {
               timeStars = 3;
            } else if(time > 15) {
               timeStars = 2;
            } else {
               timeStars = 1;
            }

            for(byte star = 0; star < 5; ++star) {
               if(star < timeStars) {
                  // The star image is a grid of 25 x 25 cells: x 0 is filled and x 25 empty. Row y
                  // 25 serves time and map and row y 0 serves bonus.
                  drawImageRegion(pingfenxxImage, 0, 25, 25, 25, 0, left + 7 + star * 25, top + 21, 0);
               } else {
                  drawImageRegion(pingfenxxImage, 25, 25, 25, 25, 0, left + 7 + star * 25, top + 21, 0);
               }
            }

            // bonusSum is rated after dividing by 5, with thresholds above 60, 50, 40 and 30.
            int bonusScore = bonusSum / 5;
            int bonusStars;
            if(bonusScore > 60) {
               bonusStars = 5;
            } else if(bonusScore > 50) {
               bonusStars = 4;
            } else if(bonusScore > 40) {
               bonusStars = 3;
            } else if(bonusScore > 30) {
               bonusStars = 2;
            } else {
               bonusStars = 1;
            }

            for(byte star = 0; star < 5; ++star) {
               if(star < bonusStars) {
                  drawImageRegion(pingfenxxImage, 0, 0, 25, 25, 0, left + 7 + star * 25, top + 21 + rowGap, 0);
               } else {
                  drawImageRegion(pingfenxxImage, 25, 0, 25, 25, 0, left + 7 + star * 25, top + 21 + rowGap, 0);
               }
            }

            // mapState is rated after dividing by 5, with thresholds above 200, 150, 100 and 50.
            int mapScore = mapState / 5;
            int mapStars;
            if(mapScore > 200) {
               mapStars = 5;
            } else if(mapScore > 150) {
               mapStars = 4;
            } else if(mapScore > 100) {
               mapStars = 3;
            } else if(mapScore > 50) {
               mapStars = 2;
            } else {
               mapStars = 1;
            }

            for(byte star = 0; star < 5; ++star) {
               if(star < mapStars) {
                  drawImageRegion(pingfenxxImage, 0, 25, 25, 25, 0, left + 7 + star * 25, top + 21 + rowGap * 2, 0);
               } else {
                  drawImageRegion(pingfenxxImage, 25, 25, 25, 25, 0, left + 7 + star * 25, top + 21 + rowGap * 2, 0);
               }
            }

            // Each rating is 1..5, so the sum is 3..15, rank runs 0..8, and the pose 8 - rank runs
            // 8 down to 0. For example 3 + 4 + 2 = 9 gives 18 / 3 - 2 = 4, which is pose 4.
            int rank = (timeStars + mapStars + bonusStars) * 2 / 3 - 2;
            scoreActor.setPose(8 - rank, false);
            // 29952 is 117 << 8 and 62208 is 243 << 8, the same 256 scale used with Actor.create.
            scoreActor.posX = 29952;
            scoreActor.posY = 62208;
            scoreActor.paint(screenGraphics);
            drawItemPair(screenGraphics, (byte)0, (byte)-1, 0);
            if(isNewKey(65536) || isNewKey(1048576) || isNewKey(512)) {
               setScene(81);
            }
            break;
         }
         case 95:
            drawLogo(screenGraphics);
            drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7], 0);
            drawItemRow(screenGraphics, (byte)19, 0);
            drawItemPair(screenGraphics, (byte)-1, (byte)1, 0);
            if(isNewKey(1048576) || isNewKey(131072) || isNewKey(512)) {
               setScene(8);
            }
            break;
         case 98: {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            int[] pixels = new int[frameStep * titleHeight];
            // For blurLevel 0..4 the title is tinted again with strength 20, 40, 60, 80 and 100,
            // making a new image each frame. From 5 on the last image is kept. Arrows and fill
            // start at blurLevel 6, the seventh frame of this state.
            if(blurLevel == 0) {
               blurImage = null;
               loginImage.getRGB(pixels, 0, frameStep, 0, 0, frameStep, titleHeight);
               blurImage = Actor.createTintedImage(pixels, frameStep, titleHeight, 20);
               System.gc();
            } else if(blurLevel == 1) {
               blurImage = null;
               loginImage.getRGB(pixels, 0, frameStep, 0, 0, frameStep, titleHeight);
               blurImage = Actor.createTintedImage(pixels, frameStep, titleHeight, 40);
               System.gc();
            } else if(blurLevel == 2) {
               blurImage = null;
               loginImage.getRGB(pixels, 0, frameStep, 0, 0, frameStep, titleHeight);
               blurImage = Actor.createTintedImage(pixels, frameStep, titleHeight, 60);
               System.gc();
            } else if(blurLevel == 3) {
               blurImage = null;
               loginImage.getRGB(pixels, 0, frameStep, 0, 0, frameStep, titleHeight);
               blurImage = Actor.createTintedImage(pixels, frameStep, titleHeight, 80);
               System.gc();
            } else if(blurLevel == 4) {
               blurImage = null;
               loginImage.getRGB(pixels, 0, frameStep, 0, 0, frameStep, titleHeight);
               blurImage = Actor.createTintedImage(pixels, frameStep, titleHeight, 100);
               System.gc();
            }

            screenGraphics.drawImage(blurImage, 120, 160, 3);
            if(blurLevel > 5) {
               drawRightArrows(screenGraphics);
               // fillX grows as 2 * fillX + 1 (0, 1, 3, 7, ..., 127, 255, held at 240), which
               // takes about eight frames. Only after that does fillY grow the same way until it
               // is held at 200. From then on the prompt blinks and any key leaves for 7.
               fillX += fillX + 1;
               if(fillX > 240) {
                  fillX = 240;
                  fillY += fillY + 1;
               }

               if(fillY >= 200) {
                  fillY = 200;
                  // After the increment glowPhase runs 1..7. The any-key image is drawn at 4, 5, 6
                  // and 7, then the phase restarts, so it shows on four frames out of seven.
                  ++glowPhase;
                  if(glowPhase > 3) {
                     drawImageRegion(cachedImage, 0, 0, cachedImage.getWidth(), cachedImage.getHeight(), 0, 120, 280, 17);
                  }

                  if(glowPhase > 6) {
                     glowPhase = 0;
                  }

                  if(anyKeyNew()) {
                     blurImage = null;
                     setScene(7);
                  }
               }
            }

            // blurLevel is held at 100 so it cannot keep growing while the screen waits for a key.
            ++blurLevel;
            if(blurLevel > 100) {
               blurLevel = 100;
            }
            break;
         }
         case 99:
            drawBackground(screenGraphics);
            hasFlags(4);
            if(fadingOut) {
               graphics.setColor(0);
               // Two black bars close toward y 160. The top bar is 160 - fadeOffset tall and the
               // bottom one starts at 160 + fadeOffset, and fadeOffset shrinks 15 per frame. For
               // example fadeOffset 150 leaves two 10-pixel bars, and 0 covers the screen.
               fadeOffset -= 15;
               if(fadeOffset < 0) {
                  fadeOffset = 0;
               }

               graphics.fillRect(0, 0, 240, 160 - fadeOffset);
               graphics.fillRect(0, 160 + fadeOffset, 240, 160);
            }

            checkTransition(animTick2);
            // dialogIndex counts down only on idle frames with phase 0. At 0 it is held there and
            // play moves to 61.
            if(isIdle() && phase == 0) {
               --dialogIndex;
               if(dialogIndex <= 0) {
                  dialogIndex = 0;
                  setNextState(61);
               }
            }
            break;
         case 100:
            drawLogo(screenGraphics);
            screenGraphics.drawImage(cutsceneImage, 120, 160, 3);
            drawWrappedRow(fontFrames[84], screenGraphics, 120, 235, 240, 2, 13723391);
            drawItemPair(screenGraphics, (byte)2, (byte)3, 0);
            // 65536 continues with selectedOption 5 and 131072 with 0. The cutscene image is
            // dropped either way.
            if(isNewKey(65536)) {
               selectedOption = 5;
               setScene(96);
               cutsceneImage = null;
               break;
            }

            if(isNewKey(131072)) {
               selectedOption = 0;
               setScene(96);
               cutsceneImage = null;
            }
            break;
         case 101:
            drawSplash(screenGraphics);
            drawHud(screenGraphics, 85, 232, loadStage, true);
            if(!hasFlags(32768)) {
               screenGraphics.drawImage(dialogImage, 120, 110, 3);
            }

            // State 101 steps on every frame, not only idle ones. The jumps 6 to 30, 31 to 60 and
            // 61 to 90 skip the empty steps. Step 100 waits for hud.isDone() and then picks 111 or
            // 91 by flag 32768.
            ++loadStage;
            if(loadStage > 100) {
               loadStage = 100;
            }

            switch(loadStage) {
            case 2:
               releaseImages();
               System.gc();
               break;
            case 3:
               needleImage = loadImage("/Num03.img");
               break;
            case 6:
               loadStage = 30;
               break;
            case 31:
               if(hasFlags(32768)) {
                  loadLevel(43, true);
                  sprites[43].level = levels[43];
                  buttonImages = new Image[3];
                  buttonImages[1] = loadImage("/jqds_02.img");
                  bgImage = loadImage("/sj.img");
                  jqBackImage = loadImage("/jqback.img");
                  baseImage = loadImage("/touming.img");
               } else {
                  if(titleImage == null) {
                     titleImage = loadImage("/title.img");
                  }

                  if(pingfenImage == null) {
                     pingfenImage = loadImage("/pingfen.img");
                  }

                  if(pingfenxxImage == null) {
                     pingfenxxImage = loadImage("/pingfenxx.img");
                  }

                  if(pingfenziImage == null) {
                     pingfenziImage = loadImage("/pingfenzi.img");
                  }

                  loadLevel(44, true);
                  sprites[44].level = levels[44];
                  scoreActor = Actor.create(44, 8, 0, 0, false);
                  scoreActor.flags2 |= 0x10;
               }

               loadStage = 60;
               break;
            case 61:
               loadStage = 90;
               break;
            case 100:
               if(hud.isDone()) {
                  if(hasFlags(32768)) {
                     setScene(111);
                  } else {
                     setScene(91);
                  }
               }
               break;
            default:
               break;
            }
            break;
         case 102:
            renderScene(graphics);
            updateFrame();
            if(Actor.hidden) {
               Actor.hidden = false;
               setScene(104);
            }

            drawWipe();
            break;
         case 104:
            renderScene(graphics);
            paintHud();
            if(updateWipe()) {
               // Past the last entry of levelTable the run ends in 101 with flag 32768 alone. A
               // level whose column 4 is 1 reloads through 9 with flags 1024 and 2048 (3072).
               // levelNumber must be at least 1 here for levelNumber - 1 to index.
               if(levelNumber >= GameData.levelTable.length) {
                  drawWipe();
                  setFlagsExclusive(32768);
                  setScene(101);
                  break;
               }

               if(GameData.levelTable[levelNumber - 1][4] == 1) {
                  drawWipe();
                  setFlagsExclusive(3072);
                  setScene(9);
                  break;
               }

               // Each finished-wipe frame advances the transition. Once transitionStep passes 20,
               // flag 8192 is added and 63 takes over.
               GameData.advanceTransition();
               GameData.transitionStep++;
               if(GameData.transitionStep > 20) {
                  addFlags(8192);
                  setScene(63);
               }

               // firstRun limits the level reset to once per finished wipe. It is set true again
               // on every frame the wipe is still running.
               if(firstRun) {
                  clearFlags(2048);
                  resetLevel();
                  Actor.resetAll();
                  pauseGame2();
                  initSpriteData();
                  initFinish();
                  firstRun = false;
               }
               break;
            }

            firstRun = true;
            drawWipe();
            break;
         case 105:
            renderScene(graphics);
            GameData.advanceTransition();
            // 105 counts transitionStep down to 0, resets the level there with flags 1024 and
            // 2048, and hands over to 106, which counts it back up.
            GameData.transitionStep--;
            if(GameData.transitionStep <= 0) {
               resetLevel();
               Actor.resetAll();
               pauseGame2();
               initSpriteData();
               initFinish();
               setFlagsExclusive(3072);
               setScene(106);
            }
            break;
         case 106:
            renderScene(graphics);
            updateFrame();
            GameData.advanceTransition();
            GameData.transitionStep++;
            if(GameData.transitionStep >= 20) {
               // transitionStep is held at 40 so the test stays true on later frames until
               // Actor.hidden is set. Stage 4 then ends in 101, and other stages release images
               // and reload through 9.
               GameData.transitionStep = 40;
               if(Actor.hidden) {
                  Actor.hidden = false;
                  if(stageIndex == 4) {
                     if(hasFlags(4)) {
                     }

                     setScene(101);
                     break;
                  }

                  releaseImages();
                  setScene(9);
               }
            }
            break;
         case 107:
            renderScene(graphics);
            paintHud();
            GameData.advanceTransition();
            GameData.transitionStep++;
            if(GameData.transitionStep >= 20) {
               setScene(10);
            }
            break;
         case 108:
            drawTitleScene(screenGraphics);
            break;
         case 109:
            renderScene(graphics);
            drawWipe();
            if(updateWipe()) {
               setScene(62);
            }
            break;
         case 110:
            // Besides the volume, the answer sets soundOn before display.handleKey receives -6 or
            // -7.
            display.paintPrompt(screenGraphics);
            if(isNewKey(65536)) {
               selectedOption = 5;
               soundOn = true;
               display.handleKey(-6);
               break;
            }

            if(isNewKey(131072)) {
               selectedOption = 0;
               soundOn = false;
               display.handleKey(-7);
            }
            break;
         case 111:
            drawMenuScene(screenGraphics);
            break;
         default:
            break;
         }

         // cursorX counts finished frames and is not advanced when a handler returns early or
         // throws.
         cursorX++;
      } catch (Exception exception) {
         exception.printStackTrace();
      }

      // After the frame, at most one new key edge is passed to keyReleased, in this order: 65536
      // as -6, 131072 as -7, then 32, 128 and 2048 as 49, 51 and 55 (Canvas.KEY_NUM1, KEY_NUM3,
      // KEY_NUM7). States that return early (paused, 52, 53) skip this, paintLayer and the frame
      // counter.
      if(isNewKey(65536)) {
         keyReleased(-6);
      } else if(isNewKey(131072)) {
         keyReleased(-7);
      } else if(isNewKey(32)) {
         keyReleased(49);
      } else if(isNewKey(128)) {
         keyReleased(51);
      } else if(isNewKey(2048)) {
         keyReleased(55);
      }

      screenGraphics.setColor(16777215);
      paintLayer(screenGraphics);
      GameData.frameCount++;
   }
}
