/*
 * Runs a canvas-based race mini-game from shared static state, with small helpers for item slots
 * and key polling. runRaceFrame is called once per frame and is a state machine keyed on
 * racePhase. It first advances the current phase using frameDelta and the key states. Unless the
 * phase draws its own panel and returns, it then draws the rival lane, the player lane, hints, the
 * bonus popup, banners and the HUD into graphics. Fields such as phaseFrame, phaseTimer and
 * bonusFrame are reused by several phases, so each phase change resets the counters that the next
 * phase reads.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
    static int gameMode;
    static boolean slot7Active;
    static boolean slot8Active;
    static boolean slot9Active;
    static int tickCount;
    static int scrollX;
    static int scrollY;
    static boolean soundEnabled;
    static int viewX;
    static int viewY;
    static boolean vibrationEnabled;
    /**
     * Two short byte texts; the start banner draws the one chosen by nameIndex.
     */
    static byte[][] nameTexts = new byte[2][5];
    static int selectedItem;
    static int nextScreen;
    static boolean paused;
    /**
     * Sprite and font sheets addressed by fixed slot; the race uses slots 50 and 52.
     */
    static SpriteSheet[] sheets;
    /**
     * Off-screen image that snapshotGraphics draws into; the finish-line frame is captured here
     * and shown again on the result screen.
     */
    static Image snapshotImage;
    static Graphics snapshotGraphics;
    static int loadStep;
    static int loadTotal;
    static SpriteSheet textFont;
    /**
     * Bit mask of areas that need repainting; the race sets the low seven bits (0x7f) whenever the
     * score or HUD changes.
     */
    static int redrawFlags;
    static int cursorIndex;
    static int stageId;
    static int stageIndex;
    static int areaIndex;
    static int eventId;
    static int eventStep;
    static int eventTimer;
    static int cameraX;
    static int cameraY;
    static int raceOutcome;
    static int playerX;
    static int playerY;
    static int playerDirection;
    static int playerSpeed;
    static int money;
    static int itemCount;
    static int menuScroll;
    static int menuSelection;
    static int nameIndex;
    static Graphics graphics;
    /**
     * Per-key state bytes; runRaceFrame treats a negative entry as a fresh press, while
     * isAnyKeyDown looks for positive entries.
     */
    static byte[] keyStates;
    /**
     * Time since the previous frame; the countdown thresholds of 1000, 2000 and 3500 are measured
     * in these units.
     */
    static long frameDelta;
    static byte[] itemStates;
    static int returnMode;
    static int difficulty;
    static boolean newRecord;
    static int lastScore;
    static byte[] unlockedPrizes;
    static boolean lastRaceWon;
    static int winCount;
    static SpriteNode playerNode;
    static SpriteNode effectNode;
    static SpriteNode hintNode;
    /**
     * Current race state; 0 sets up, 1 shows the intro, 2 is the walk-in, 3 the countdown, 4
     * normal running, 5 to 13 timed moves, 14 the finish, 15 the result pause, and 16 or 17 the
     * score or record panel.
     */
    static int racePhase;
    static int elapsedTime;
    static int boostTimer;
    static int score;
    static int phaseTimer;
    static int phaseFrame;
    static int chargeLevel;
    static int chargeTarget;
    static int phaseTimerReset;
    /**
     * Track events packed as one int each, with the position in the low 24 bits and the event type
     * in the bits above them (value >> 24).
     */
    static int[] trackEvents;
    static int trackLength;
    static byte[] bannerText;
    /**
     * Holds the real screen Graphics while graphics points at the snapshot during the finish
     * frame.
     */
    static Graphics savedGraphics;
    static boolean snapshotTaken;
    static boolean playerLost;
    static int trackProgress;
    static int nextEventIndex;
    static int trackPosition;
    static int targetPosition;
    static int hitCount;
    static int missCount;
    static boolean showPlayerMarker;
    static int currentEventIndex;
    static SpriteNode rivalNode;
    static int[] rivalEvents;
    static int rivalState;
    static int rivalTimer;
    static int rivalPosition;
    static int rivalEventIndex;
    static int rivalPhaseFrame;
    static int rivalBoostTimer;
    static int rivalProgress;
    /**
     * Amount shown by the rising popup; setting bonusFrame to 0 restarts the popup for eight
     * frames.
     */
    static int bonusValue;
    static int bonusFrame;
    static byte[] messageText;
    static int tempoSetting;
    static int spacingSetting;
    /**
     * When set, the next arrival in phase 7 skips the 30-point bonus and clears this flag.
     */
    static boolean skipBonus;
    static boolean refreshPending;
    private static Hashtable textCache;

    /**
     * Advances and draws one frame of the race. The labelled blocks steer control: break intro
     * jumps to the intro panel, which returns without drawing the race. A plain break leaves the
     * switch, runs postUpdate and then uses break draw to reach the drawing code. While paused,
     * the whole update is skipped and only drawing runs. Phases 16 and 17 draw their own panels
     * and return early.
     */
    private static void runRaceFrame() {
        // Taken before any phase adds frameDelta, so the code after the switch can tell whether
        // this frame crossed a 1024-unit boundary.
        long previousElapsed = elapsedTime;
        draw: {
            if (!paused) {
                intro: {
                    switch (racePhase) {
                        case 0:
                            {
                                // Phase 0 resets every per-race counter for both runners. It then
                                // falls into the intro panel in the same frame with racePhase
                                // already 1. Because phaseFrame is 0 here, the intro resets keys
                                // and plays its sound exactly once.
                                cursorIndex = -1;
                                phaseTimer = 0;
                                phaseFrame = 0;
                                hitCount = 0;
                                missCount = 0;
                                trackProgress = 0;
                                nextEventIndex = 0;
                                trackPosition = 0;
                                elapsedTime = 0;
                                score = 0;
                                boostTimer = 0;
                                resetTrack();
                                playerNode.setAnimation(3);
                                racePhase = 1;
                                showPlayerMarker = true;
                                refreshPending = true;
                                rivalState = 0;
                                rivalPosition = 0;
                                rivalEventIndex = 0;
                                rivalTimer = 0;
                                rivalPhaseFrame = 0;
                                rivalBoostTimer = 0;
                                rivalProgress = 0;
                                rivalNode.setAnimation(3);
                                sheets[50].style = 0;
                                sheets[50].select(1);
                                messageText = null;
                                snapshotTaken = false;
                                // A race counts as lost until the finish line proves otherwise.
                                playerLost = true;
                                // Higher difficulty raises both tempoSetting and spacingSetting,
                                // for example 8 and 6 on difficulty 0 against 12 and 8 on
                                // difficulty 2 or above.
                                switch (difficulty) {
                                    case 0:
                                        tempoSetting = 8;
                                        spacingSetting = 6;
                                        break;
                                    case 1:
                                        tempoSetting = 10;
                                        spacingSetting = 7;
                                        break;
                                    default:
                                        tempoSetting = 12;
                                        spacingSetting = 8;
                                        break;
                                }
                                break intro;
                            }
                        case 1:
                            break intro;
                        case 2:
                            // runners walk in to the start line
                            if (phaseFrame == 0) {
                                // Positions are 8-bit fixed point (drawing shifts them right by
                                // 8). The player starts at 0 and the rival 50 pixels further back,
                                // at -12800.
                                playerNode.x = 0;
                                playerNode.setAnimation(7);
                                rivalNode.x = -12800;
                                rivalNode.setAnimation(7);
                                bannerText = getText(pickIndex(157, 162));
                            }
                            phaseFrame++;
                            // The check needs an exact match. Stepping by 512 from 0 reaches 23040
                            // (90 pixels) after exactly 45 frames, so any new step size must
                            // divide 23040 or the runners never stop.
                            if (playerNode.x == 23040) {
                                playerNode.setAnimation(3);
                                rivalNode.setAnimation(3);
                                phaseTimer = 0;
                                phaseFrame = 0;
                                racePhase = 3;
                                break;
                            }
                            // Both runners move 2 pixels per frame, so the rival stays 50 pixels
                            // behind the player.
                            playerNode.x += 512;
                            rivalNode.x += 512;
                            break;
                        case 3:
                            // countdown before the start
                            if (phaseTimer < 1000) {
                                messageText = getText(142);
                            } else if (phaseTimer < 2000) {
                                messageText = getText(143);
                            } else if (phaseTimer < 3500) {
                                messageText = getText(144);
                                playerNode.setAnimation(61);
                                rivalNode.setAnimation(61);
                            } else {
                                messageText = null;
                                playerNode.setAnimation(20);
                                rivalNode.setAnimation(20);
                                // Setting rivalState to 1 lets the rival begin racing in the same
                                // frame the player does.
                                rivalState = 1;
                                racePhase = 4;
                                redrawFlags |= 0x7f;
                                playSound(0, 10, 0, 100, 0);
                            }
                            phaseTimer = (int) (phaseTimer + frameDelta);
                            break;
                        case 4:
                            // Normal running checks input and track events, then moves both
                            // runners. They move at speed 6 while boostTimer is positive and 4
                            // otherwise. boostTimer may go below zero, which only ends the boost.
                            elapsedTime = (int) (elapsedTime + frameDelta);
                            handleRunInput();
                            checkTrackEvents();
                            if (boostTimer > 0) {
                                movePlayer(6);
                                moveRival(6);
                                boostTimer = (int) (boostTimer - frameDelta);
                                break;
                            }
                            movePlayer(4);
                            moveRival(4);
                            break;
                        case 5:
                        case 6:
                            // Phases 5 and 6 run until the player's animation ends. Only phase 6
                            // keeps checking track events meanwhile.
                            elapsedTime = (int) (elapsedTime + frameDelta);
                            if (racePhase == 6) {
                                checkTrackEvents();
                            }
                            movePlayer(6);
                            moveRival(6);
                            if (playerNode.isAnimationDone()) {
                                // Only phase 5 grants a boost of 500 and a bonus chosen by the
                                // finished animation: 205 gives 40 and 206 gives 50. Any other
                                // animation gives the boost with no points.
                                if (racePhase == 5) {
                                    boostTimer = 500;
                                    if (playerNode.animationId == 205) {
                                        bonusValue = 40;
                                        bonusFrame = 0;
                                        score += 40;
                                        redrawFlags |= 0x7f;
                                    } else if (playerNode.animationId == 206) {
                                        bonusValue = 50;
                                        bonusFrame = 0;
                                        score += 50;
                                        redrawFlags |= 0x7f;
                                    }
                                }
                                playerNode.setAnimation(20);
                                racePhase = 4;
                            }
                            break;
                        case 7:
                            // Runs at speed 3 until trackPosition reaches targetPosition, which
                            // phase 13 sets to 66 past the current position.
                            elapsedTime = (int) (elapsedTime + frameDelta);
                            movePlayer(3);
                            moveRival(3);
                            if (trackPosition >= targetPosition) {
                                if (!skipBonus) {
                                    score += 30;
                                    redrawFlags |= 0x7f;
                                    bonusValue = 30;
                                    bonusFrame = 0;
                                } else {
                                    skipBonus = false;
                                }
                                playerNode.setAnimation(20);
                                racePhase = 4;
                            }
                            break;
                        case 8:
                            {
                                elapsedTime = (int) (elapsedTime + frameDelta);
                                // phaseTimer counts down in phases 8 to 10, and phase 10 restores
                                // it from phaseTimerReset on landing.
                                phaseTimer = (int) (phaseTimer - frameDelta);
                                playerNode.setAnimation(243);
                                movePlayer(1);
                                moveRival(1);
                                // Lifts the player 1 pixel (256 in fixed point) on every even
                                // frame. Over the 40 frames of this phase that is a 20-pixel rise.
                                if (phaseFrame % 2 == 0) {
                                    playerNode.y -= 256;
                                }
                                if (++phaseFrame >= 40) {
                                    // Keeps the event's 24-bit position and replaces its type with
                                    // 7, marking the current event as used for the rise.
                                    trackEvents[currentEventIndex] = 0x7000000 | trackEvents[currentEventIndex] & 0xffffff & 0xffffff;
                                    phaseFrame = 0;
                                    racePhase = 9;
                                }
                                updateSpecialMove();
                                break;
                            }
                        case 9:
                            {
                                playerNode.setAnimation(7);
                                elapsedTime = (int) (elapsedTime + frameDelta);
                                phaseTimer = (int) (phaseTimer - frameDelta);
                                // Phase 9 lasts a single frame. It re-tags the event as type 8 and
                                // switches straight to the descent.
                                trackEvents[currentEventIndex] = 0x8000000 | trackEvents[currentEventIndex] & 0xffffff & 0xffffff;
                                racePhase = 10;
                                phaseFrame = 0;
                                updateSpecialMove();
                                break;
                            }
                        case 10:
                            {
                                elapsedTime = (int) (elapsedTime + frameDelta);
                                phaseTimer = (int) (phaseTimer - frameDelta);
                                playerNode.setAnimation(244);
                                // If chargeLevel has reached chargeTarget, the descent is faster:
                                // phaseFrame grows by 3, so it reaches 40 after 14 frames instead
                                // of 40. The drop is also 3 pixels per even elapsedTime.
                                if (chargeLevel >= chargeTarget) {
                                    movePlayer(3);
                                    moveRival(3);
                                    if (elapsedTime % 2 == 0) {
                                        playerNode.y += 768;
                                    }
                                    phaseFrame += 3;
                                } else {
                                    movePlayer(1);
                                    moveRival(1);
                                    if (elapsedTime % 2 == 0) {
                                        playerNode.y += 256;
                                    }
                                    phaseFrame++;
                                }
                                if (phaseFrame >= 40) {
                                    phaseTimer = phaseTimerReset;
                                    phaseFrame = 0;
                                    boostTimer = 500;
                                    // Snaps the runner back to the lane's ground line of 243
                                    // pixels, whatever the per-frame drops added up to.
                                    playerNode.y = 62208;
                                    score += 60;
                                    redrawFlags |= 0x7f;
                                    bonusValue = 60;
                                    bonusFrame = 0;
                                    playerNode.setAnimation(20);
                                    racePhase = 4;
                                }
                                updateSpecialMove();
                                break;
                            }
                        case 11:
                        case 12:
                            {
                                elapsedTime = (int) (elapsedTime + frameDelta);
                                movePlayer(1);
                                moveRival(1);
                                if (playerNode.isAnimationDone()) {
                                    playerNode.setAnimation(7);
                                }
                                boolean done = false;
                                phaseFrame++;
                                // Recovery lasts 20 frames. Phase 11 on difficulty 2 is the
                                // exception and lasts 34.
                                if (difficulty == 2 && racePhase == 11) {
                                    if (phaseFrame >= 34) {
                                        done = true;
                                    }
                                } else if (phaseFrame >= 20) {
                                    done = true;
                                }
                                if (done) {
                                    playerNode.setAnimation(20);
                                    racePhase = 4;
                                }
                                break;
                            }
                        case 13:
                            elapsedTime = (int) (elapsedTime + frameDelta);
                            if (playerNode.isAnimationDone()) {
                                playerNode.setAnimation(210);
                                racePhase = 7;
                                targetPosition = trackPosition + 66;
                            }
                            break;
                        case 14:
                            {
                                // finish line: decide the outcome and capture the screen once
                                if (phaseFrame == 0) {
                                    // Decided only on the first finish frame. Being strictly ahead
                                    // of the rival gives outcome 2 and a 300 bonus, and anything
                                    // else gives outcome 1.
                                    if (trackPosition > rivalPosition) {
                                        raceOutcome = 2;
                                        bonusValue = 300;
                                        bonusFrame = 0;
                                        score += 300;
                                        redrawFlags |= 0x7f;
                                    } else {
                                        raceOutcome = 1;
                                    }
                                    // A tie is not a loss. When the player is not behind, the
                                    // screen is cleared to white and graphics is redirected to
                                    // snapshotGraphics, so this frame's drawing lands in
                                    // snapshotImage. The bonus popup is suppressed in that frame.
                                    if (trackPosition >= rivalPosition) {
                                        graphics.setColor(16777215);
                                        graphics.fillRect(0, 0, 240, 320);
                                        savedGraphics = graphics;
                                        graphics = snapshotGraphics;
                                        snapshotTaken = true;
                                        playerLost = false;
                                    }
                                } else if (phaseFrame == 1 && trackPosition >= rivalPosition) {
                                    graphics = savedGraphics;
                                    redrawFlags |= 0x7f;
                                }
                                phaseFrame++;
                                movePlayer(4);
                                moveRival(4);
                                playerNode.setAnimation(7);
                                // Runners keep moving until 16 finish frames pass or trackProgress
                                // reaches trackLength, whichever comes first.
                                if (phaseFrame < 16 && trackProgress < trackLength) {
                                    break;
                                }
                                playerNode.setAnimation(3);
                                // phaseFrame starts at 5 so phase 15 can detect its own first
                                // frame with phaseFrame == 5.
                                phaseFrame = 5;
                                racePhase = 15;
                                break;
                            }
                        case 15:
                            if (phaseFrame == 5) {
                                sheets[50].style = 1;
                                resetKeys();
                                refreshPending = true;
                            }
                            redrawFlags |= 0x7f;
                            phaseFrame++;
                            // The result stays on screen until key 5 or 15 is pressed, or until
                            // phaseFrame reaches 64, which is 59 frames after entry.
                            if (keyStates[5] >= 0 && keyStates[15] >= 0 && phaseFrame < 64) {
                                break;
                            }
                            lastScore = score;
                            phaseFrame = 0;
                            // On ordinary stages any non-losing race goes to the record panel,
                            // with score raised to the stored best. On stages 75 and 121 the
                            // record panel also needs the score to at least equal getHighScore(0).
                            if (stageId != 75 && stageId != 121) {
                                if (!playerLost) {
                                    score = score > getHighScore(0) ? score : getHighScore(0);
                                    newRecord = true;
                                    racePhase = 17;
                                    break;
                                }
                                racePhase = 16;
                                break;
                            }
                            if (!playerLost && score >= getHighScore(0)) {
                                newRecord = true;
                                racePhase = 17;
                                break;
                            }
                            racePhase = 16;
                            break;
                        case 16:
                            if (phaseFrame == 0) {
                                resetKeys();
                                playSound(1, 9, 1, 100, 0);
                            }
                            drawScorePanel(0, score, 15, 16, 6467839, phaseFrame++);
                            // While neither 5 nor 15 is pressed, key 14 leaves the game and
                            // anything else waits. Stages 75 and 121 leave for screen 51, and
                            // other stages for 72 with a loss recorded. Pressing 5 or 15 goes back
                            // to phase 0 for a retry.
                            if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                                if (keyStates[14] < 0) {
                                    exitMiniGame();
                                    if (stageId == 75 || stageId == 121) {
                                        nextScreen = 51;
                                        return;
                                    }
                                    lastRaceWon = false;
                                    returnMode = 3;
                                    nextScreen = 72;
                                }
                                return;
                            }
                            racePhase = 0;
                            return;
                        case 17:
                            if (phaseFrame == 0) {
                                resetKeys();
                                playSound(1, 8, 1, 100, 0);
                            }
                            if (stageId != 75 && stageId != 121) {
                                drawRecordPanel(0, score, 75, -1, 6467839, phaseFrame++);
                            } else {
                                drawRecordPanel(0, score, 15, 16, 6467839, phaseFrame++);
                            }
                            // While waiting, key 14 only acts on stages 75 and 121, where it
                            // unlocks prize 0 or 1 and opens screen 34. Pressing 5 or 15 leaves
                            // instead. Ordinary stages record a win and go to 72, and stages 75
                            // and 121 go to 51.
                            if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                                if (keyStates[14] < 0) {
                                    if (stageId == 75) {
                                        exitMiniGame();
                                        unlockedPrizes[0] = 1;
                                        menuSelection = -1;
                                        menuScroll = 0;
                                        nextScreen = 34;
                                        return;
                                    }
                                    if (stageId == 121) {
                                        exitMiniGame();
                                        unlockedPrizes[1] = 1;
                                        menuSelection = -1;
                                        menuScroll = 0;
                                        nextScreen = 34;
                                    }
                                }
                                return;
                            }
                            exitMiniGame();
                            if (stageId != 75 && stageId != 121) {
                                lastRaceWon = true;
                                winCount++;
                                returnMode = 3;
                                nextScreen = 72;
                                return;
                            }
                            nextScreen = 51;
                            return;
                        default:
                            break;
                    }
                    postUpdate();
                    // Bit 0x400 flips each time elapsedTime crosses a multiple of 1024. For
                    // example, going from 1020 to 1036 forces a full redraw so the HUD clock
                    // refreshes.
                    if ((previousElapsed & 0x400L) != (elapsedTime & 0x400)) {
                        redrawFlags |= 0x7f;
                    }
                    break draw;
                }
                // intro panel shown until a confirm key is pressed
                if (phaseFrame == 0) {
                    resetKeys();
                    playSound(0, 6, 1, 100, 0);
                }
                cursorIndex = -1;
                // winCount % 1 is always 0, so on ordinary stages with fewer than two wins the
                // panel gets 1, and it gets -1 otherwise.
                if (stageId != 75 && stageId != 121 && winCount / 1 < 2) {
                    drawIntroPanel(0, 1 - winCount % 1, 75, -1, 6467839, phaseFrame++);
                } else {
                    drawIntroPanel(0, -1, 75, -1, 6467839, phaseFrame++);
                }
                // Either confirm key starts the walk-in with a fresh phaseFrame and a full redraw.
                if (keyStates[5] < 0 || keyStates[15] < 0) {
                    phaseFrame = 0;
                    racePhase = 2;
                    resetKeys();
                    playSound(1, 7, 1, 100, 0);
                    redrawFlags |= 0x7f;
                }
                return;
            }
        }
        // Key 15 pauses mid-race. Once paused, the update above is skipped, so later frames only
        // redraw.
        if (keyStates[15] < 0 && !paused && racePhase < 15) {
            setPaused(true);
        }
        drawBackground();
        drawTrackArea(160);
        // The rival lane is drawn first, at its own row, so the player's lane and sprites paint
        // over it.
        drawTrack(rivalEvents, 40, 197, rivalPosition);
        drawDivider();
        drawRunner(rivalEvents, 40, 197, rivalPhaseFrame, rivalPosition);
        drawTrack(trackEvents, 90, 251, trackPosition);
        if (showPlayerMarker) {
            // Marker above the player, converted from fixed point to pixels and lifted 25 pixels
            // above the runner.
            sheets[50].drawFrame(graphics, 14, playerNode.x >> 8, (playerNode.y >> 8) - 25, 0, 0, 0);
        }
        playerNode.update();
        playerNode.draw(graphics);
        effectNode.update();
        // The effect sprite is updated every frame but drawn only during phases 11 to 13, pinned
        // at 90 by 243 pixels.
        if (racePhase == 12 || racePhase == 13 || racePhase == 11) {
            effectNode.x = 23040;
            effectNode.y = 62208;
            effectNode.draw(graphics);
        }
        drawRunner(trackEvents, 90, 251, phaseFrame, trackPosition);
        // on the easiest difficulty, show a hint before the next track event
        if (difficulty == 0 && nextEventIndex < trackEvents.length - 1) {
            int distance = (trackEvents[nextEventIndex] & 0xffffff) - trackPosition;
            boolean showHint = false;
            boolean animateHint = false;
            boolean alternateHint = false;
            // Clearing the low 24 bits and shifting by 24 yields the event type, for example
            // 0x1000032 gives type 1 at position 50.
            switch ((trackEvents[nextEventIndex] & ~0xffffff) >> 24) {
                case 1:
                    if (distance <= 40) {
                        animateHint = true;
                        showHint = true;
                        break;
                    }
                    if (distance <= 60) {
                        showHint = true;
                    }
                    break;
                case 4:
                    if (distance >= 13) {
                        if (distance <= 49) {
                            showHint = true;
                            animateHint = true;
                        } else if (distance <= 69) {
                            showHint = true;
                        }
                    }
                    alternateHint = true;
                    break;
                default:
                    break;
            }
            if (showHint) {
                drawPanel(73, 40, 95, 33);
                textFont.style = 3;
                int hintTextId;
                if (alternateHint) {
                    hintTextId = 237;
                } else {
                    hintTextId = 238;
                }
                textFont.drawWrappedText(graphics, getText(hintTextId), 130, 56, 3, 71, 0, -1);
                hintNode.draw(graphics);
                if (animateHint) {
                    hintNode.update();
                }
            }
        }
        // rising bonus popup: '+' followed by the bonus digits
        if (++bonusFrame <= 8 && graphics != snapshotGraphics) {
            // ASCII text: '+', a digit, '0' and a terminating zero, so 40 becomes "+40". Any value
            // not listed, such as the 300 finish bonus, fills all four bytes as "+300".
            byte[] bonusText = new byte[4];
            bonusText[0] = 43;
            bonusText[2] = 48;
            switch (bonusValue) {
                case 30:
                    bonusText[1] = 51;
                    bonusText[3] = 0;
                    break;
                case 40:
                    bonusText[1] = 52;
                    bonusText[3] = 0;
                    break;
                case 50:
                    bonusText[1] = 53;
                    bonusText[3] = 0;
                    break;
                case 60:
                    bonusText[1] = 54;
                    bonusText[3] = 0;
                    break;
                default:
                    bonusText[1] = 51;
                    bonusText[3] = 48;
                    break;
            }
            graphics.setColor(16777215);
            graphics.fillRoundRect(70, 213 - bonusFrame, 40, 20, 5, 5);
            textFont.style = 2;
            // Anchor 3 centres the text horizontally and vertically on the rounded box.
            textFont.drawText(graphics, bonusText, 90, 223 - bonusFrame, 3);
        }
        if (racePhase == 8 || racePhase == 9 || racePhase == 10) {
            drawSpecialMove();
        }
        drawHud();
        if (racePhase == 15) {
            if (snapshotTaken) {
                // Shows the captured finish frame in a framed window with a caption strip across
                // its top. The region is centred at 120 by 160 through anchor 3.
                prepareSnapshot();
                drawFrameRect(48, 88, 145, 145, 16777215);
                graphics.drawRegion(snapshotImage, 40, 130, 145, 145, 0, 120, 160, 3);
                graphics.setColor(16777215);
                graphics.fillRect(48, 88, 145, 11);
                textFont.style = 3;
                textFont.drawText(graphics, getText(235), 120, 88, 17);
            }
            // The result message is reassigned every frame of phase 15 and drawn later, through
            // the shared messageText check.
            if (!playerLost) {
                messageText = getText(39);
            } else {
                messageText = getText(38);
            }
        }
        if (racePhase == 2) {
            // two banners slide in from opposite sides
            int topEdge = 210;
            int bottomEdge = 30;
            // Over the first 16 frames the top banner's tip moves right 13 pixels per frame and
            // the lower one moves left. By frame 15 they reach 195 and 45, and after that they
            // hold at 210 and 30.
            if (phaseFrame < 16) {
                topEdge = phaseFrame * 13;
                bottomEdge = 240 - phaseFrame * 13;
            }
            graphics.setColor(11087920);
            graphics.fillRect(0, 115, topEdge - 15, 22);
            graphics.fillTriangle(topEdge - 15, 115, topEdge, 115, topEdge - 15, 137);
            graphics.setColor(4227576);
            graphics.fillRect(bottomEdge + 15, 185, 240 - bottomEdge, 22);
            graphics.fillTriangle(bottomEdge, 185, bottomEdge + 15, 185, bottomEdge + 15, 207);
            graphics.setColor(0);
            graphics.drawLine(0, 115, topEdge, 115);
            graphics.drawLine(topEdge, 115, topEdge - 15, 137);
            graphics.drawLine(0, 137, topEdge - 15, 137);
            graphics.drawLine(bottomEdge, 185, 240, 185);
            graphics.drawLine(bottomEdge, 185, bottomEdge + 15, 207);
            graphics.drawLine(240, 207, bottomEdge + 15, 207);
            // Text appears only once the banners have stopped. The top text is right-anchored (24)
            // at the banner tip, and the name is left-anchored (20) after the lower tip.
            if (phaseFrame >= 16) {
                textFont.style = 1;
                textFont.drawText(graphics, bannerText, topEdge - 15, 117, 24);
                textFont.drawText(graphics, nameTexts[nameIndex], bottomEdge + 15, 187, 20);
                sheets[52].drawText(graphics, getText(254), 120, 160, 3);
            }
        }
        if (messageText != null) {
            sheets[52].drawText(graphics, messageText, 120, 160, 3);
        }
        if (racePhase == 3) {
            drawCountdown();
        }
        drawOverlay();
    }

    /**
     * Only mode 2 does anything. It claims the first item in state 2, moves it to state 3 and
     * returns its index. Every other mode, or no item in state 2, returns -1.
     */
    private static int takeReadyItem(int mode) {
        int result = -1;
        if (mode == 2) {
            for (int index = 0; index < itemStates.length; index++) {
                if (itemStates[index] == 2) {
                    itemStates[index] = 3;
                    return index;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Runs only when stageId is at least 128, for slots 9, 7 and 8 in that order. An active slot
     * is reset to 0 unless it is in state 4, and an inactive slot counts up by one per call. As
     * bytes, the counts wrap from 127 to -128.
     */
    private static void updateItemTimers() {
        if (stageId >= 128) {
            if (slot9Active) {
                if (itemStates[9] != 4) {
                    itemStates[9] = 0;
                }
            } else {
                itemStates[9]++;
            }
            if (slot7Active) {
                if (itemStates[7] != 4) {
                    itemStates[7] = 0;
                }
            } else {
                itemStates[7]++;
            }
            if (slot8Active) {
                if (itemStates[8] != 4) {
                    itemStates[8] = 0;
                    return;
                }
            } else {
                itemStates[8]++;
            }
        }
    }

    /**
     * Returns true when any of key states 1 to 15 is positive. Index 0 is never checked, and
     * listing an index twice does not change the result.
     */
    private static boolean isAnyKeyDown() {
        if (keyStates[1] <= 0 && keyStates[2] <= 0 && keyStates[3] <= 0 && keyStates[4] <= 0 && keyStates[5] <= 0 && keyStates[6] <= 0 && keyStates[7] <= 0
                && keyStates[1] <= 0 && keyStates[8] <= 0 && keyStates[3] <= 0 && keyStates[5] <= 0 && keyStates[4] <= 0 && keyStates[9] <= 0 && keyStates[2] <= 0
                && keyStates[10] <= 0 && keyStates[11] <= 0 && keyStates[12] <= 0 && keyStates[13] <= 0 && keyStates[14] <= 0 && keyStates[15] <= 0) {
            return false;
        }
        return true;
    }
}
