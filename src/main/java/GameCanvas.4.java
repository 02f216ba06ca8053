import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the race HUD, round results and black wipe transitions. Most fields are
 * static, so every instance shares the same round state.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static int gameTimer;
    public static int bonusSum;
    public static int mapState;
    public static final byte[] byteTable;
    public static final int maxSlots;
    public static DialogBox[] levels;
    public static ActorDef[] sprites;
    public static boolean ready;
    public static int frameCount;
    public static int laneOffset;
    public static boolean paused;
    public static int frameStep;
    public Image barFillImage;
    public Image barBackImage;
    public int barWidth;
    public Image leftGaugeImage;
    public int gaugeWidth;
    public static Image[] lightImages;
    public static Image digitImage;
    public static Image needleImage;
    public Image counterImage;
    public Image rightGaugeImage;
    public static int barPos;
    public Image cellImage;
    public static short cellWidth;
    public static short cellHeight;
    public Image stripImage;
    public static int stripCellWidth;
    public static boolean drawing;
    public static int activeSlot;
    public static int activeLevel;
    public static boolean[] lightOn;
    public static int waitTimer;
    public static int countdown;
    public static int resultMode;
    public static int lastCount;
    public static int bestStreak;
    public static int totalBonus;
    public static int bonusBase;
    public static int bonusLevel;
    public static int bonusExtra;
    public static int raceTicks;
    public static boolean idle;
    public static int damageTaken;
    public static boolean[] readyFlags;
    public static int fadeR;
    public static int fadeG;
    public static int fadeB;
    public static boolean fading;
    public static boolean animating;
    public static short[][] segments;
    public static short[][] segmentColors;
    public static int segmentIndex;
    public static int segmentStep;
    public static int segmentTime;
    public static boolean stepDone;
    public static int drawEndX;
    public static int elapsedTicks;
    public static boolean bossReady;
    public static boolean[] buttonStates;
    public static int wipeHeight;
    public static int wipeSpeed;
    public static int lives;
    public static int wipeMode;
    public static short leftScore;
    public static short rightScore;
    public static boolean lockedEnd;
    public static int stageIndex;
    public static int[] randomPicks;
    public static int gameStatus;
    public static int scrollSpeed;
    public static Graphics screenGraphics;
    public static int gameStep;
    public static int nextScreen;
    public static byte difficulty;
    public static int gridIndex;
    public static int dialogIndex;
    public static String statusText;
    public static int combo;
    public short dragOffset;
    public Actor heroActor;
    public static Image flashImage;
    public static boolean[] flags;
    public static byte fadeCounter;
    public static int speedLevel;
    public static boolean dialogOpen;
    public static int gearLevel;
    public static int lapCount;
    public Image heartImage;
    public Image finishImage;
    public MenuController hud;
    public Image[] buttonImages;
    public static int animCount;
    public byte cursorMode;
    public byte actionMode;
    public static int elapsedTime;
    public static int phase;
    public int cursorIndex;
    public static String[] labels;

    public void paintHud() {
        // drawing stays true for the whole HUD pass and is cleared only at the end of this method.
        drawing = true;
        if (!hasFlags(8) && !hasFlags(32)) {
            sprites[17].drawFrame(0, 0, 120, 28, false, false);
            // Each health bar covers half of maxHp. At or below half, only the back image shows,
            // clipped to the remaining share. maxHp must be at least 2 or the divisor is zero.
            if (Actor.stats[0] <= Actor.maxHp >> 1) {
                int fillWidth = Actor.stats[0] * barWidth / (Actor.maxHp >> 1);
                // The left bar's clip is anchored on its right end, so it shrinks toward the
                // centre. With barWidth 60 and a fill of 45, the clip starts at 42 + 15 = 57.
                int fillX = 42 + (barWidth - fillWidth);
                screenGraphics.setClip(fillX, 13, fillWidth, barFillImage.getHeight());
                screenGraphics.drawImage(barBackImage, 42, 13, 0);
            } else {
                // Above half health, the full back image is drawn first. The fill image then shows
                // only the part above half: with maxHp 200 and stats[0] 150, the fill is (150 -
                // 100) * barWidth / 100, half the bar.
                screenGraphics.drawImage(barBackImage, 42, 13, 0);
                int fillWidth = (Actor.stats[0] - (Actor.maxHp >> 1)) * barWidth / (Actor.maxHp >> 1);
                int fillX = 42 + (barWidth - fillWidth);
                screenGraphics.setClip(fillX, 13, fillWidth, barFillImage.getHeight());
                screenGraphics.drawImage(barFillImage, 42, 13, 0);
            }
            int rightBarX = 131;
            // The right bar mirrors the left one. Transform 2 flips the image horizontally, and
            // the clip starts at x 131, so the bar grows away from the centre.
            if (Actor.stats[1] <= Actor.maxHp >> 1) {
                int fillWidth = Actor.stats[1] * barWidth / (Actor.maxHp >> 1);
                screenGraphics.setClip(rightBarX, 13, fillWidth, barFillImage.getHeight());
                drawRegion(barBackImage, 0, 0, barBackImage.getWidth(), barBackImage.getHeight(), 2, 131, 13, 0);
            } else {
                screenGraphics.setClip(rightBarX, 13, barBackImage.getWidth(), barBackImage.getHeight());
                drawRegion(barBackImage, 0, 0, barBackImage.getWidth(), barBackImage.getHeight(), 2, 131, 13, 0);
                int fillWidth = (Actor.stats[1] - (Actor.maxHp >> 1)) * barWidth / (Actor.maxHp >> 1);
                screenGraphics.setClip(rightBarX, 13, fillWidth, barFillImage.getHeight());
                drawRegion(barFillImage, 0, 0, barFillImage.getWidth(), barFillImage.getHeight(), 2, 131, 13, 0);
            }
            sprites[20].drawFrame(0, 0 + activeSlot, 0, 0, false, false);
            sprites[20].drawFrame(0, 0 + activeLevel, 240, 0, true, false);
        }

        drawNumber(needleImage, Actor.stats[8] / 12, 121, 29, -3, 2, screenGraphics);
        sprites[17].drawFrame(0, 1, 120, 320, false, false);
        // Gauge fills scale stats[6] and stats[7] to gaugeWidth. The left divisor is Actor.count -
        // 1 and the right is Actor.count - 2, so Actor.count must be above 2.
        int leftFill = Actor.stats[6] * gaugeWidth / (Actor.count - 1);
        int leftShown = leftFill;
        // As with the health bar, the left gauge clip is right-anchored so it empties toward the
        // centre.
        screenGraphics.setClip(21 + gaugeWidth - leftFill, 291, leftFill, leftGaugeImage.getHeight());
        screenGraphics.drawImage(leftGaugeImage, 21, 291, 0);
        int rightFill = Actor.stats[7] * gaugeWidth / (Actor.count - 2);
        int rightShown = rightFill;
        screenGraphics.setClip(143, 291, rightFill, leftGaugeImage.getHeight());
        screenGraphics.drawImage(rightGaugeImage, 143, 291, 0);
        // Clips must be restored to the full 240x320 screen before later drawing, or it would be
        // cut to the last gauge.
        screenGraphics.setClip(0, 0, 240, 320);
        // barPos climbs by one pixel per frame toward the left gauge width and never moves down
        // here.
        if (barPos < leftShown) {
            ++barPos;
        }

        paintOverlay(screenGraphics);
        if (hasFlags(512)) {
            // Destination x works out to 69 + 0 - 2 = 67.
            drawRegion(flashImage, 19, 2, 5, 5, 0, 69 + (0 >> 1) - 2, 37, 0);
        }

        // One strip cell per round won: stats[15] marks go rightward from x 1 for the left side.
        // The right side's stats[16] marks below are mirrored and start at x 194.
        for (int mark = 0; mark < Actor.stats[15]; ++mark) {
            drawRegion(stripImage, 0 + activeSlot * stripCellWidth, 0, stripCellWidth, stripImage.getHeight(), 0, 1 + mark * stripCellWidth, 60, 0);
        }

        for (int mark = 0; mark < Actor.stats[16]; ++mark) {
            drawRegion(stripImage, 0 + activeLevel * stripCellWidth, 0, stripCellWidth, stripImage.getHeight(), 2, 194 + (mark * stripCellWidth + 1), 60, 0);
        }

        Image lightImage;
        // A lit digit colour lasts one frame because the flag is cleared as soon as it is used.
        if (lightOn[0]) {
            lightImage = lightImages[1];
            lightOn[0] = false;
        } else {
            lightImage = lightImages[0];
        }

        drawNumber(lightImage, Actor.stats[4], 32, 296, 0, 2, screenGraphics);
        if (lightOn[1]) {
            lightImage = lightImages[1];
            lightOn[1] = false;
        } else {
            lightImage = lightImages[0];
        }

        drawNumber(lightImage, Actor.stats[5], 208, 296, 0, 2, screenGraphics);

        byte slot;
        String entry;
        // Queue entries are numeric strings that pick a column of cellImage. A non-numeric entry
        // makes Integer.parseInt throw NumberFormatException.
        for (slot = 0; slot < Actor.firstQueue.size(); ++slot) {
            entry = (String)Actor.firstQueue.elementAt(slot);
            drawRegion(cellImage, 0 + Integer.parseInt(entry) * cellWidth, 0, cellWidth, cellHeight, 0, Actor.attackZones[slot][0], Actor.attackZones[slot][1], 0);
        }

        for (slot = 0; slot < Actor.items.size(); ++slot) {
            entry = (String)Actor.items.elementAt(slot);
            // Items use attackZones from index 2 onward, so attackZones needs items.size() + 2
            // rows.
            drawRegion(cellImage, 0 + Integer.parseInt(entry) * cellWidth, 0, cellWidth, cellHeight, 0, Actor.attackZones[slot + 2][0], Actor.attackZones[slot + 2][1], 0);
        }

        drawCounter();
        drawing = false;
    }

    public void paintOverlay(Graphics graphics) {
    }

    public static void endRound() {
        // The streak counter is cleared at round end. When the opponent side (countdown 2) held
        // the last streak, it adds the triangular number of its length: lastCount 4 adds 5 * 4 / 2
        // = 10.
        Actor.stats[22] = 0;
        resultMode = 2;
        if (countdown == 2) {
            bonusBase += (lastCount + 1) * lastCount / 2;
        }

        lastCount = 0;
        countdown = 0;
    }

    // Counts consecutive hits by the same side; countdown remembers which side hit last.
    public static void recordLane(Actor actor) {
        // The first hit of a round starts the streak at 1. A change of side only switches
        // countdown, and stats[22] is neither increased nor cleared.
        if (countdown == 0) {
            ++Actor.stats[22];
            // Any actor other than player1 is recorded as side 2, but the same-side test below
            // matches player2 exactly.
            if (actor == Actor.player1) {
                countdown = 1;
            } else {
                countdown = 2;
            }
        } else if ((countdown != 1 || actor != Actor.player1) && (countdown != 2 || actor != Actor.player2)) {
            if (actor == Actor.player1) {
                countdown = 1;
            } else {
                countdown = 2;
            }
        } else {
            ++Actor.stats[22];
        }

        // Only player2's streaks can raise bestStreak.
        if (actor == Actor.player2 && Actor.stats[22] > bestStreak) {
            bestStreak = Actor.stats[22];
        }

    }

    public void drawCounter() {
        // The counter appears only for streaks of two or more. drawEndX from drawNumber places the
        // label sprite one pixel past the last digit.
        if (Actor.stats[22] > 1) {
            drawNumber(counterImage, Actor.stats[22], 10, 81, 0, 0, screenGraphics);
            sprites[17].drawFrame(0, resultMode, drawEndX + 1, 79, false, false);
            if (lastCount != Actor.stats[22]) {
                // Every branch leaves resultMode at 2.
                if (resultMode == 2) {
                    resultMode = 2;
                } else {
                    resultMode = 2;
                }
            } else {
                resultMode = 2;
            }

            lastCount = Actor.stats[22];
        }

    }

    public static void resetScores() {
        bonusBase = 0;
        bonusLevel = 0;
        bonusExtra = 0;
        bonusSum = 0;
        gameTimer = 0;
        mapState = 0;
    }

    public void updateRaceState() {
        renderScene(screenGraphics);
        paintHud();
        sprites[18].dialogBox = levels[18];
        sprites[18].drawFrame(0, 0, 120, 180, false, false);
        drawNumber(digitImage, bestStreak, 120, 131, 1, 2, screenGraphics);
        drawNumber(digitImage, bonusLevel, 120, 179, 1, 2, screenGraphics);
        drawNumber(digitImage, bonusExtra, 120, 227, 1, 2, screenGraphics);
        drawNumber(digitImage, totalBonus, 167, 258, 1, 1, screenGraphics);
        drawItemPair(screenGraphics, (byte) 0, (byte) -1, 0);
        // Any of the three key codes confirms the results screen.
        if (isNewKey(65536) || isNewKey(1048576) || isNewKey(512)) {
            if (hasFlags(32768)) {
                if (animCount != 3 && animCount != 6 && animCount != 7 && animCount != 8) {
                    if (animCount == 9) {
                        setScene(101);
                    } else {
                        setScene(105);
                    }
                } else {
                    setFlagsExclusive(3072);
                    setScene(9);
                }
            } else if (stageIndex == 4) {
                if (hasFlags(4)) {
                }

                setScene(101);
            } else {
                ++stageIndex;
                releaseImages();
                activeLevel = randomPicks[stageIndex];
                setScene(9);
            }

            resetKeyState();
        }

    }

    public void updateRound() {
        tickCountdown();
        // The round ends only after both sides are ready and any segment animation has finished.
        if (readyFlags[0] && readyFlags[1] && !animating) {
            endRound();
            setScene(65);
            nextScreen = 0;
        }

        if (animating) {
            advanceSegment();
        }

    }

    public void handleRaceMode() {
        switch(damageTaken) {
            case 0:
                if (Actor.isExitState(Actor.player1) && Actor.player1.animDone) {
                    // Positions are 8.8 fixed point: (120 + laneOffset) << 8 is the lane centre,
                    // and 38400 is 150 << 8. The shift applies to the whole sum because + binds
                    // tighter than <<.
                    Actor.create(15, 1, 120 + laneOffset << 8, 38400, false);
                    Actor.roundActive = false;
                    // stats[8] counts 12 ticks per shown unit. Truncation happens before the
                    // multiply by 5: a gap of 245 gives 20 * 5, so 400 is added.
                    bonusLevel += 500 - (Actor.speedCap - Actor.stats[8]) / 12 * 5;
                    bonusExtra += Actor.stats[0];
                    playMusic(2, 1);
                    bonusSum += (Actor.speedCap - Actor.stats[8]) / 12;
                    gameTimer += bestStreak;
                    mapState += bonusExtra;
                }
                break;
            case 1:
                if (Actor.isExitState(Actor.player2) && Actor.player2.animDone) {
                    Actor.create(15, 2, 120 + laneOffset << 8, 38400, false);
                    Actor.roundActive = false;
                    playMusic(3, 1);
                }
                break;
            // damageTaken 2 is a draw; its result actor appears only after both players have
            // finished their death animation.
            case 2:
                if (Actor.isDeathState(Actor.player2) && Actor.player2.animDone && Actor.isDeathState(Actor.player1) && Actor.player1.animDone) {
                    Actor.create(15, 3, 120 + laneOffset << 8, 38400, false);
                    Actor.roundActive = false;
                }
                break;
            case 3:
                if (Actor.isExitState(Actor.player1) && Actor.player1.animDone) {
                    Actor.create(15, 1, 120 + laneOffset << 8, 38400, false);
                    Actor.roundActive = false;
                }
                break;
            case 4:
                if (Actor.isDeathState(Actor.player1) && Actor.player1.animDone) {
                    Actor.create(15, 2, 120 + laneOffset << 8, 38400, false);
                    Actor.roundActive = false;
                }
        }

    }

    public void tickCountdown() {
        if (hasFlags(8)) {
            // In the modes for flags 8 and 32, the timer follows raceTicks in 12-tick units
            // instead of counting down.
            waitTimer = raceTicks * 12;
            Actor.onClear();
            if (raceTicks <= 0) {
                Actor.onReset();
            }

        } else if (hasFlags(32)) {
            waitTimer = raceTicks * 12;
            Actor.onResume();
            if (raceTicks <= 0) {
                Actor.onPause();
            }

        } else if (!hasFlags(2) && !idle && !hasFlags(64) && gameStatus == 10) {
            --waitTimer;
            if (waitTimer <= 0) {
                waitTimer = 0;
                // At time-out the higher health wins the round and gets a win mark. Equal health
                // is a draw with no mark and sets bossReady.
                if (Actor.stats[0] == Actor.stats[1]) {
                    bossReady = true;
                    damageTaken = 2;
                } else if (Actor.stats[0] >= Actor.stats[1]) {
                    damageTaken = 0;
                    ++Actor.stats[15];
                } else if (Actor.stats[0] < Actor.stats[1]) {
                    damageTaken = 1;
                    ++Actor.stats[16];
                }

                animating = false;
                // idle stops further countdown, so the result is decided once.
                idle = true;
            }

        }
    }

    public static void beginAnimation() {
        // The countdown is held while segments play; the animation starts from the first segment.
        idle = true;
        animating = true;
        resetSegments();
    }

    public void clearFade() {
        // The full-screen fill happens once per advanceSegment call that sets fading, and never
        // while stats[19] is -1.
        if (Actor.stats[19] != -1 && fading) {
            screenGraphics.setColor(fadeR, fadeG, fadeB);
            screenGraphics.fillRect(0, 0, 240, 320);
            fading = false;
        }

    }

    public static void resetSegments() {
        segmentIndex = 0;
        segmentStep = 0;
        segmentTime = 0;
        stepDone = true;
    }

    public static boolean isStepDone() {
        // With no animation running, callers are never held waiting on a step.
        if (animating) {
            return stepDone;
        } else {
            return true;
        }
    }

    /**
     * Per segment, column 0 is calls per time unit minus one and column 1 is the number of units.
     * For {2, 3}, stepDone turns true every third call, and after 9 calls one more call moves to
     * the next segment.
     */
    public static void advanceSegment() {
        if (segmentIndex < segments.length) {
            if (segmentTime < segments[segmentIndex][1]) {
                if (segmentStep < segments[segmentIndex][0]) {
                    ++segmentStep;
                    stepDone = false;
                } else {
                    stepDone = true;
                    segmentStep = 0;
                    ++segmentTime;
                }
            } else {
                ++segmentIndex;
                segmentStep = 0;
                segmentTime = 0;
                if (segmentIndex >= segments.length) {
                    animating = false;
                    stepDone = true;
                }
            }
        }

        // This check also keeps segmentColors from being read at index segments.length once the
        // last segment ends. segmentColors needs one row per segment.
        if (animating) {
            fading = true;
            fadeR = segmentColors[segmentIndex][0];
            fadeG = segmentColors[segmentIndex][1];
            fadeB = segmentColors[segmentIndex][2];
        }

    }

    // Draws the digits of value from a strip of ten glyphs; align 0 = left, 1 = right, 2 = centered.
    public static void drawNumber(Image digits, int value, int x, int y, int spacing, int align, Graphics graphics) {
        // The image holds ten equally wide glyphs, 0 to 9. Each glyph is shown by clipping to one
        // cell and shifting the image left by digit * glyphWidth. Every character is treated as a
        // digit, so value is expected to be non-negative.
        int glyphWidth = digits.getWidth() / 10;
        int glyphHeight = digits.getHeight();
        String text = Integer.toString(value);
        int pos;
        int digit;
        if (align == 0) {
            for(pos = 0; pos < text.length(); ++pos) {
                digit = text.charAt(pos) - 48;
                graphics.setClip(x, y, glyphWidth, glyphHeight);
                graphics.drawImage(digits, x + -digit * glyphWidth, y, 0);
                x += glyphWidth + spacing;
            }
        } else {
            int glyphX;
            if (align == 1) {
                // For right alignment, x is the right edge, and digits are drawn from last to
                // first.
                for(pos = text.length() - 1; pos >= 0; --pos) {
                    glyphX = x - glyphWidth;
                    digit = text.charAt(pos) - 48;
                    graphics.setClip(glyphX, y, glyphWidth, glyphHeight);
                    graphics.drawImage(digits, glyphX + -digit * glyphWidth, y, 0);
                    x = glyphX - spacing;
                }
            } else if (align == 2) {
                // Centring uses width without spacing: 3 digits of 8 px start 12 px left of x.
                x -= text.length() * glyphWidth / 2;

                for(pos = 0; pos < text.length(); ++pos) {
                    digit = text.charAt(pos) - 48;
                    graphics.setClip(x, y, glyphWidth, glyphHeight);
                    graphics.drawImage(digits, x + -digit * glyphWidth, y, 0);
                    x += glyphWidth + spacing;
                }
            }
        }

        // drawEndX is the pen position after the last glyph, and for right alignment the left edge
        // minus spacing. An unknown align draws nothing but still sets it to x.
        drawEndX = x;
        graphics.setClip(0, 0, 240, 320);
    }

    public void initFinish() {
        // 160 is half of the 320-pixel screen height, so drawShutter's two bands start out
        // covering the whole screen.
        elapsedTicks = 160;
        buttonStates = new boolean[2];
    }

    public void updateCountdownBar() {
        if (elapsedTicks > 0) {
            // The shutter opens faster at higher scrollSpeed. It may go below zero, and MIDP
            // fillRect then draws nothing.
            elapsedTicks -= 15 + scrollSpeed * 2;
        }

        ++GameData.frameTicks;
        // The scene switches once GameData.frameTicks reaches 20. This method never resets it, so
        // the switch repeats on later calls.
        if (GameData.frameTicks >= 20) {
            if (hasFlags(1024)) {
                setScene(109);
            } else {
                setScene(62);
            }
        }

    }

    public void tickClock() {
        GameData.advance();
    }

    public boolean updateWipe() {
        boolean finished = false;
        // Mode 0 closes the bands down to 0, and mode 1 opens them up to the limit held in lives.
        // On finishing, wipeMode becomes -1, so every later call returns true at once.
        if (wipeMode == 0) {
            wipeHeight -= wipeSpeed;
            if (wipeHeight <= 0) {
                wipeHeight = 0;
                finished = true;
                wipeMode = -1;
            }
        } else {
            if (wipeMode != 1) {
                return true;
            }

            wipeHeight += wipeSpeed;
            if (wipeHeight >= lives) {
                wipeHeight = lives;
                finished = true;
                wipeMode = -1;
            }
        }

        return finished;
    }

    public static void setWipe(int mode, int start, int limit, int speed) {
        wipeMode = mode;
        // Modes other than 0 and 1 set only the mode and speed, leaving height and limit as they
        // were.
        if (mode == 0) {
            lives = limit;
            wipeHeight = limit;
        } else if (mode == 1) {
            wipeHeight = start;
            lives = limit;
        }

        wipeSpeed = speed;
    }

    public void drawWipe() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, wipeHeight);
        // The bottom band starts at 320 - wipeHeight but is lives tall, so any part past the
        // screen edge is clipped off.
        screenGraphics.fillRect(0, 320 - wipeHeight, 240, lives);
    }

    public boolean canContinue() {
        if (hasFlags(8)) {
            return true;
        } else if (hasFlags(32)) {
            return true;
        } else if (Actor.stats[15] < 2 && Actor.stats[16] < 2) {
            return true;
        } else if (hasFlags(16)) {
            return true;
        } else {
            short leftWins = Actor.stats[15];
            if (Actor.stats[16] >= 2) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void checkFinish() {
        // elapsedTicks grows by 15 per call until it reaches 320, and only then is the round
        // result handled.
        if (elapsedTicks >= 320) {
            if (!hasFlags(8) && !hasFlags(32)) {
                if (!bossReady) {
                    ++Actor.stats[10];
                }

                // With no side at 2 wins, the next round is built in place. The scores are
                // restored after resetMatch and reloadStage, so stats[4] and stats[5] always equal
                // leftScore and rightScore before initRound.
                if (Actor.stats[15] < 2 && Actor.stats[16] < 2) {
                    short shownHealth = Actor.stats[0] < 0 ? 0 : Actor.stats[0];
                    int[] results = new int[]{99 - Actor.stats[8] / 12, shownHealth, bestStreak, 0};
                    if (hasFlags(32768)) {
                        // lockedEnd is true only while the reset calls below run.
                        lockedEnd = true;
                    }

                    resetKeyState();
                    resetMatch();
                    reloadStage();
                    Actor.stats[4] = leftScore;
                    Actor.stats[5] = rightScore;
                    initRound();
                    initFinish();
                    setScene(61);
                    lockedEnd = false;
                } else {
                    endMatch();
                    if (hasFlags(16)) {
                        if (Actor.stats[15] < 2) {
                            short rightWins = Actor.stats[16];
                        }
                    } else {
                        if (Actor.stats[15] >= 2) {
                        }

                        short rightWins = Actor.stats[16];
                    }
                }
            } else {
                if (damageTaken == 3) {
                    setScene(92);
                } else {
                    setScene(93);
                }

                endMatch();
            }
        } else {
            elapsedTicks += 15;
        }

    }

    public void drawShutter() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, elapsedTicks);
        screenGraphics.fillRect(0, 320 - elapsedTicks, 240, elapsedTicks);
    }

    public static void placePlayerCar() {
        Actor.player1.state = 39;
        switch(Actor.player1.kind) {
            case 0:
                Actor.player1.facingLeft = false;
                break;
            case 1:
                // Kinds 1, 2 and 5 start 110 px left of the view, in 8.8 fixed point; other kinds
                // keep their position.
                Actor.player1.posX = laneOffset - 110 << 8;
                Actor.player1.facingLeft = false;
                break;
            case 2:
                Actor.player1.posX = laneOffset - 110 << 8;
                Actor.player1.facingLeft = false;
                break;
            case 3:
                Actor.player1.facingLeft = false;
                break;
            case 4:
                Actor.player1.facingLeft = false;
                break;
            case 5:
                Actor.player1.posX = laneOffset - 110 << 8;
                Actor.player1.facingLeft = false;
        }

        Actor.playDirectionSound(Actor.player1);
    }

    public static void placeOpponentCar() {
        Actor.player2.state = 39;
        switch(Actor.player2.kind) {
            case 0:
                Actor.player2.facingLeft = true;
                break;
            case 1:
                // The opponent's off-screen start is 110 px beyond the right edge of the 240-pixel
                // view.
                Actor.player2.posX = laneOffset + 240 + 110 << 8;
                Actor.player2.facingLeft = true;
                break;
            case 2:
                Actor.player2.posX = laneOffset + 240 + 110 << 8;
                Actor.player2.facingLeft = true;
                break;
            case 3:
                Actor.player2.facingLeft = true;
                break;
            case 4:
                Actor.player2.facingLeft = true;
                break;
            case 5:
                Actor.player2.posX = laneOffset + 240 + 110 << 8;
                Actor.player2.facingLeft = true;
        }

        Actor.playDirectionSound(Actor.player2);
    }

    public static void setupPlayerCar() {
        Actor.player1.state = 73;
        // Start data comes from row 0 of a table chosen by animCount, with bossTable as the
        // default. Player 1 reads columns 0, 1 and 4 for x, y and state; player 2 reads columns 6,
        // 7 and 10.
        short startX = Actor.bossTable[0][0];
        short startY = Actor.bossTable[0][1];
        short startState = Actor.bossTable[0][4];
        if (animCount == 2) {
            startX = Actor.comboTableC[0][0];
            startY = Actor.comboTableC[0][1];
            startState = Actor.comboTableC[0][4];
        } else if (animCount == 3) {
            startX = Actor.sceneTable[0][0];
            startY = Actor.sceneTable[0][1];
            startState = Actor.sceneTable[0][4];
        } else if (animCount == 4) {
            startX = Actor.gateTable[0][0];
            startY = Actor.gateTable[0][1];
            startState = Actor.gateTable[0][4];
        } else if (animCount == 5) {
            startX = Actor.switchTable[0][0];
            startY = Actor.switchTable[0][1];
            startState = Actor.switchTable[0][4];
        } else if (animCount == 6) {
            startX = Actor.spriteFrames[0][0];
            startY = Actor.spriteFrames[0][1];
            startState = Actor.spriteFrames[0][4];
        } else if (animCount == 7) {
            startX = Actor.platformTable[0][0];
            startY = Actor.platformTable[0][1];
            startState = Actor.platformTable[0][4];
        } else if (animCount == 8) {
            startX = Actor.ladderTable[0][0];
            startY = Actor.ladderTable[0][1];
            startState = Actor.ladderTable[0][4];
        } else if (animCount == 9) {
            startX = Actor.waterTable[0][0];
            startY = Actor.waterTable[0][1];
            startState = Actor.waterTable[0][4];
        }

        // Table x is relative to laneOffset, and both coordinates become 8.8 fixed point.
        Actor.player1.posX = laneOffset + startX + 0 << 8;
        Actor.player1.posY = startY << 8;
        switch(Actor.player1.kind) {
            case 0:
                // Kind 0 faces opposite to every other kind, and the opponent's facing below is
                // the reverse of this.
                Actor.player1.facingLeft = true;
                break;
            case 1:
                Actor.player1.facingLeft = false;
                break;
            case 2:
                Actor.player1.facingLeft = false;
                break;
            case 3:
                Actor.player1.facingLeft = false;
                break;
            case 4:
                Actor.player1.facingLeft = false;
                break;
            case 5:
                Actor.player1.facingLeft = false;
        }

        // The table state goes through forceState after state 73 has been set directly above.
        Actor.forceState(Actor.player1, startState);
    }

    public static void setupOpponentCar() {
        Actor.player2.state = 73;
        short startX = Actor.bossTable[0][6];
        short startY = Actor.bossTable[0][7];
        short startState = Actor.bossTable[0][10];
        if (animCount == 2) {
            startX = Actor.comboTableC[0][6];
            startY = Actor.comboTableC[0][7];
            startState = Actor.comboTableC[0][10];
        } else if (animCount == 3) {
            startX = Actor.sceneTable[0][6];
            startY = Actor.sceneTable[0][7];
            startState = Actor.sceneTable[0][10];
        } else if (animCount == 4) {
            startX = Actor.gateTable[0][6];
            startY = Actor.gateTable[0][7];
            startState = Actor.gateTable[0][10];
        } else if (animCount == 5) {
            startX = Actor.switchTable[0][6];
            startY = Actor.switchTable[0][7];
            startState = Actor.switchTable[0][10];
        } else if (animCount == 6) {
            startX = Actor.spriteFrames[0][6];
            startY = Actor.spriteFrames[0][7];
            startState = Actor.spriteFrames[0][10];
        } else if (animCount == 7) {
            startX = Actor.platformTable[0][6];
            startY = Actor.platformTable[0][7];
            startState = Actor.platformTable[0][10];
        } else if (animCount == 8) {
            startX = Actor.ladderTable[0][6];
            startY = Actor.ladderTable[0][7];
            startState = Actor.ladderTable[0][10];
        } else if (animCount == 9) {
            startX = Actor.waterTable[0][6];
            startY = Actor.waterTable[0][7];
            startState = Actor.waterTable[0][10];
        }

        Actor.player2.posX = laneOffset + startX + 0 << 8;
        Actor.player2.posY = startY << 8;
        switch(Actor.player2.kind) {
            case 0:
                Actor.player2.facingLeft = false;
                break;
            case 1:
                Actor.player2.facingLeft = true;
                break;
            case 2:
                Actor.player2.facingLeft = true;
                break;
            case 3:
                Actor.player2.facingLeft = true;
                break;
            case 4:
                Actor.player2.facingLeft = true;
                break;
            case 5:
                Actor.player2.facingLeft = true;
        }

        Actor.forceState(Actor.player2, startState);
    }
}
