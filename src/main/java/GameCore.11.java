/*
 * Runs per-frame logic and drawing for a horizontally scrolling scene in which an actor and a car
 * move against a camera position. Obstacles, markers and cues are packed ints: the top byte picks
 * a behavior and the low 24 bits hold a world x, which each routine compares with cameraX2 or with
 * the actor's x in musicTempo. updateSequence drives the actor through numbered states held in
 * musicVolume and calls the cue and action helpers. Key presses in keyStates2 drive the car's
 * marker triggers and a timed key sequence. Everything is shared through static fields and drawn
 * into backBuffer, which updateSequence can briefly swap for screenGraphics.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
    static int level;
    static int runnerIndex;
    static byte[][] randomTable = new byte[2][5];
    static SpriteSheet[] spriteSheets;
    static Graphics screenGraphics;
    static int dirtyFlags;
    static int prevSceneState;
    static int ammo;
    static int blinkCounter;
    static int currentMap;
    static int aimX;
    static int aimY;
    static int bonusTier;
    static int clockMillisLeft;
    static int bossHealth;
    static int bossPhase;
    static Graphics backBuffer;
    static byte[] keyStates2;
    /**
     * Subtracted from boostTimer2 on each state 1 tick, so it is in the same units as the 500 that
     * state 6 loads.
     */
    static long frameDelta;
    static SpriteNode leftCar;
    static SpriteNode goalSprite;
    static int sceneState;
    static int blinkPhase;
    static int hudAlpha;
    static int hitTimer;
    static int[] eventQueue;
    static int eventIndex2;
    static int eventCount;
    static int eventInterval;
    static int[] hudValues;
    static int hudIndex;
    static Graphics overlayGraphics;
    static boolean overlayVisible;
    static int enemyHits;
    static int markerIndex;
    /**
     * World x at the left screen edge; a world x minus this gives the screen offset used for
     * drawing and for trigger ranges.
     */
    static int cameraX2;
    static int goalDistance;
    static int currentSlot;
    static SpriteNode actor;
    static int[] cueList;
    /**
     * State code of the actor's state machine in updateSequence; each value from 1 to 14 selects
     * one case there.
     */
    static int musicVolume;
    static int boostTimer2;
    /**
     * Actor's world x; its screen x is 40 + musicTempo - cameraX2.
     */
    static int musicTempo;
    static int cueIndex;
    static int musicBar;
    static int jumpCounter;
    static int cueStartIndex;
    static int nearThreshold;
    static int farThreshold;

    // Each entry packs its type in the top byte and its position in the low 24 bits.
    private static void drawObstacles(int[] sideObstacles, int position, int topOffset, int height, int cameraRX) {
        int index;
        for (index = enemyHits; index < hudIndex; index++) {
            int posX = position + ((sideObstacles[index] & 0xffffff) - cameraX2);
            int coordX2 = position + ((sideObstacles[index] & 0xffffff) - cameraRX);
            if (posX > 240) {
                return;
            }
            int frame;
            switch ((sideObstacles[index] & ~0xffffff) >> 24) {
                case 1:
                    frame = 2;
                    break;
                case 9:
                    frame = (coordX2 > position) ? 20 : 20 + (height < 5 ? height : 5);
                    break;
                default:
                    continue;
            }
            spriteSheets[50].drawFrame(backBuffer, frame, posX, topOffset, 0, 0, 0);
        }
    }


    /**
     * Tests only the marker at markerIndex, and a key counts as pressed only when its keyStates2
     * entry equals 1. Type 1 fires on key 5 or 2 once the marker is at most 40 pixels right of the
     * camera, then sets animation 210, scene state 7 and a goal 66 past the marker. Type 4 fires
     * on key 5 or 1 at any distance and picks state 5 when the marker's offset lies in 13 to 49,
     * otherwise state 6.
     */
    private static void checkMarkerTrigger() {
        int rx = (hudValues[markerIndex] & 0xffffff) - cameraX2;
        switch ((hudValues[markerIndex] & ~0xffffff) >> 24) {
            case 1:
                if (keyStates2[5] != 1 && keyStates2[2] != 1 || rx > 40) {
                    break;
                }
                leftCar.changeAnim(210);
                sceneState = 7;
                goalDistance = (hudValues[markerIndex] & 0xffffff) + 66;
                break;
            case 4:
                if (keyStates2[5] != 1 && keyStates2[1] != 1) {
                    break;
                }
                leftCar.changeAnim(206);
                if (rx >= 13 && rx <= 49) {
                    sceneState = 5;
                    return;
                }
                sceneState = 6;
                return;
            default:
                break;
        }
    }


    private static void updateEventCountdown() {
        if (eventIndex2 < eventCount) {
            // hudAlpha is the time left for the current key; at zero or below the sequence fails
            // into scene state 11, with the car put at y 62208 and animation 229.
            if (hudAlpha <= 0) {
                sceneState = 11;
                hitTimer = 0;
                leftCar.y = 62208;
                leftCar.changeAnim(229);
            } else if (keyStates2[eventQueue[eventIndex2]] == 1) {
                eventIndex2++;
                hudAlpha = eventInterval;
            }
        }
    }

    private static void drawEventHud() {
        if (eventIndex2 < eventCount) {
            // This value is passed as the x argument of drawFrame, with y fixed at 160, so the bar
            // sits 132 pixels left of the slot's screen offset from the camera.
            int barY = 90 - (cameraX2 - (hudValues[currentSlot] & 0xffffff)) + 42;
            spriteSheets[51].drawFrame(backBuffer, 0, barY, 160, 0, 0, 0);
            // The fill frame grows from 10 to 23 as hudAlpha drops from eventInterval to zero;
            // with interval 30 and hudAlpha 15 it is 10 + 15*13/30 = 16.
            int fill = 10 + (((eventInterval - hudAlpha) * 13) / eventInterval);
            spriteSheets[51].drawFrame(backBuffer, fill, barY, 160, 0, 0, 0);
            int kind;
            // Maps the expected key code to its icon frame, for example key 7 to frame 1 and key 2
            // to frame 8; any other code shows frame 9.
            if (eventQueue[eventIndex2] == 7) {
                kind = 1;
            } else if (eventQueue[eventIndex2] == 1) {
                kind = 2;
            } else if (eventQueue[eventIndex2] == 8) {
                kind = 3;
            } else if (eventQueue[eventIndex2] == 3) {
                kind = 4;
            } else if (eventQueue[eventIndex2] == 5) {
                kind = 5;
            } else if (eventQueue[eventIndex2] == 4) {
                kind = 6;
            } else if (eventQueue[eventIndex2] == 9) {
                kind = 7;
            } else if (eventQueue[eventIndex2] == 2) {
                kind = 8;
            } else {
                kind = 9;
            }
            spriteSheets[51].drawFrame(backBuffer, kind, barY, 160, 0, 0, 0);
        }
    }


    private static void updateCueApproach() {
        // dist is how far the cue lies ahead of the actor; at zero or below the cue has been
        // reached.
        int dist = (cueList[cueIndex] & 0xffffff) - musicTempo;
        if (dist <= 0) {
            // On arrival, type 6 starts the rise in state 8 and stores the cue in cueStartIndex so
            // later states can rewrite its type. Type 9 enters state 14 and returns before
            // cueIndex advances, so that cue stays current.
            switch ((cueList[cueIndex] & ~0xffffff) >> 24) {
                case 6:
                    musicVolume = 8;
                    actor.changeAnim(7);
                    cueStartIndex = cueIndex;
                    musicBar = 0;
                    break;
                case 9:
                    musicVolume = 14;
                    musicBar = 0;
                    actor.changeAnim(7);
                    return;
                default:
                    break;
            }
            cueIndex++;
            return;
        }
        // Before arrival, type 1 switches to state 4 within 10 pixels and type 4 switches to state
        // 3 within 46 pixels; those states call tryActionC and tryActionB.
        switch ((cueList[cueIndex] & ~0xffffff) >> 24) {
            case 1:
                if (dist <= 10) {
                    musicVolume = 4;
                }
                return;
            case 4:
                if (dist <= 46) {
                    musicVolume = 3;
                    return;
                }
                return;
            default:
                return;
        }
    }


    /**
     * Rolls for success. When the actor is ahead of the camera the roll uses farThreshold, when it
     * trails by less than 90 it uses nearThreshold, and when it trails by 90 or more it always
     * succeeds. Only a result of zero fails, sending the actor to state 5 to wait for the cue;
     * success plays animation 205 and enters state 6.
     */
    private static void tryActionA() {
        int distX;
        if ((distX = cameraX2 - musicTempo) < 0) {
            distX = randomRange(0, farThreshold);
        } else {
            distX = distX < 90 ? randomRange(0, nearThreshold) : 1;
        }
        if (distX != 0) {
            actor.changeAnim(205);
            musicVolume = 6;
            return;
        }
        musicVolume = 5;
    }

    /**
     * Same roll as tryActionA, but success plays animation 206.
     */
    private static void tryActionB() {
        int distX;
        if ((distX = cameraX2 - musicTempo) < 0) {
            distX = randomRange(0, farThreshold);
        } else {
            distX = distX < 90 ? randomRange(0, nearThreshold) : 1;
        }
        if (distX != 0) {
            actor.changeAnim(206);
            musicVolume = 6;
            return;
        }
        musicVolume = 5;
    }

    /**
     * Same roll again; success plays animation 210 and enters jump state 7, which ends 76 pixels
     * past the current x.
     */
    private static void tryActionC() {
        int distX;
        if ((distX = cameraX2 - musicTempo) < 0) {
            distX = randomRange(0, farThreshold);
        } else {
            distX = distX < 90 ? randomRange(0, nearThreshold) : 1;
        }
        if (distX != 0) {
            actor.changeAnim(210);
            jumpCounter = musicTempo + 10 + 66;
            musicVolume = 7;
            return;
        }
        musicVolume = 5;
    }


    /**
     * Entered after a failed roll and does nothing until the actor reaches the cue. Then type 1
     * goes to state 12, and type 4 is rewritten in place to type 5, so the approach logic no
     * longer matches it, before entering state 11.
     */
    private static void waitAtCue() {
        int distX = (cueList[cueIndex] & 0xffffff) - musicTempo;
        if (distX <= 0) {
            actor.changeAnim(121);
            musicBar = 0;
            switch ((cueList[cueIndex] & ~0xffffff) >> 24) {
                case 1:
                    musicVolume = 12;
                    return;
                case 4:
                    cueList[cueIndex] = 0x5000000 | (cueList[cueIndex] & 0xffffff);
                    musicVolume = 11;
                    return;
                default:
                    return;
            }
        }
    }

    private static void updateSequence() {
        int screenPos = 40 + (musicTempo - cameraX2);
        // Scene state 15 freezes the actor completely, including its animation advance.
        if (sceneState != 15) {
            switch (musicVolume) {
                case 1:
                    updateCueApproach();
                    // With no boost pending, the actor speeds up to 5 per tick when it trails the
                    // camera by more than 90. While boostTimer2 is positive, the speed stays 4 and
                    // the timer counts down by frameDelta.
                    if (boostTimer2 <= 0) {
                        if (cameraX2 - musicTempo > 90) {
                            musicTempo += 5;
                            break;
                        } else {
                            musicTempo += 4;
                        }
                    } else {
                        musicTempo += 4;
                        boostTimer2 = (int) (boostTimer2 - frameDelta);
                        break;
                    }
                    break;
                case 2:
                    tryActionA();
                    musicTempo += 4;
                    break;
                case 3:
                    tryActionB();
                    musicTempo += 4;
                    break;
                case 4:
                    tryActionC();
                    musicTempo += 4;
                    break;
                case 5:
                    waitAtCue();
                    musicTempo += 4;
                    break;
                case 6:
                    if (actor.isAtEnd()) {
                        boostTimer2 = 500;
                        actor.changeAnim(20);
                        musicVolume = 1;
                    }
                    musicTempo += 6;
                    break;
                case 7:
                    // The jump lasts until the actor's x reaches jumpCounter.
                    if (jumpCounter <= musicTempo) {
                        actor.changeAnim(20);
                        musicVolume = 1;
                    }
                    musicTempo += 3;
                    break;
                case 8:
                    actor.changeAnim(243);
                    // drawActor stores x shifted left by 8, and on that scale 256 is one pixel, so
                    // the actor rises 20 pixels over the 40 ticks.
                    if (musicBar % 2 == 0) {
                        actor.y -= 256;
                    }
                    musicBar++;
                    if (musicBar >= 40) {
                        // The stored cue becomes type 7, so it no longer triggers as type 6.
                        cueList[cueStartIndex] = 0x7000000 | (cueList[cueStartIndex] & 0xffffff);
                        musicVolume = 9;
                    }
                    musicTempo++;
                    break;
                case 9:
                    musicBar = 0;
                    actor.changeAnim(7);
                    // dice stays 1 when the actor is at or left of the screen edge, so the roll
                    // always succeeds there.
                    int dice = 1;
                    if (screenPos <= 90) {
                        if (screenPos > 0) {
                            dice = randomRange(0, nearThreshold);
                        }
                    } else {
                        dice = randomRange(0, farThreshold);
                    }
                    // Success marks the cue as type 8 and enters the fall in state 10. Failure
                    // places the actor at y 48384 with animation 229 and enters state 13.
                    if (dice != 0) {
                        cueList[cueStartIndex] = 0x8000000 | (cueList[cueStartIndex] & 0xffffff);
                        musicVolume = 10;
                    } else {
                        actor.y = 48384;
                        actor.changeAnim(229);
                        musicVolume = 13;
                    }
                    break;
                case 10:
                    // musicBar rises by 3 per tick, so the fall ends on the 14th tick at 42; y
                    // grows 3 pixels only on ticks where blinkPhase is even.
                    musicBar += 3;
                    actor.changeAnim(244);
                    if (blinkPhase % 2 == 0) {
                        actor.y += 768;
                    }
                    if (musicBar >= 40) {
                        musicBar = 0;
                        actor.y = 48384;
                        actor.changeAnim(20);
                        musicVolume = 1;
                    }
                    musicTempo += 3;
                    break;
                case 11:
                    musicBar++;
                    if (actor.isAtEnd()) {
                        actor.changeAnim(7);
                    }
                    // Returns to running after 20 ticks.
                    if (musicBar >= 20) {
                        musicVolume = 1;
                    }
                    musicTempo++;
                    break;
                case 12:
                    if (actor.isAtEnd()) {
                        // Once the animation ends, a jump to 66 pixels past the current x starts.
                        jumpCounter = musicTempo + 66;
                        actor.changeAnim(210);
                        musicVolume = 7;
                        break;
                    }
                    break;
                case 13:
                    if (actor.isAtEnd()) {
                        actor.changeAnim(11);
                    }
                    // The check runs before the increment, so this state lasts 21 ticks starting
                    // from musicBar 0.
                    if (musicBar >= 20) {
                        actor.changeAnim(20);
                        musicVolume = 1;
                    }
                    musicBar++;
                    break;
                case 14:
                    // On the first tick the back buffer is cleared to white and kept in
                    // overlayGraphics, and drawing goes straight to screenGraphics shifted right
                    // by 40 + cameraX2 - musicTempo, capped at 55. This happens when the actor is
                    // less than 145 pixels ahead of the camera, or at any point behind it when no
                    // overlay is up.
                    if (musicBar == 0) {
                        if ((musicTempo > cameraX2 || musicTempo <= cameraX2 && !overlayVisible) && musicTempo - cameraX2 < 145) {
                            backBuffer.setColor(16777215);
                            backBuffer.fillRect(0, 0, 240, 320);
                            overlayGraphics = backBuffer;
                            backBuffer = screenGraphics;
                            backBuffer.translate(40 + cameraX2 - musicTempo < 55 ? 40 + cameraX2 - musicTempo : 55, 0);
                            overlayVisible = true;
                        }
                    } else if (musicBar == 1) {
                        screenGraphics.translate(-1 * screenGraphics.getTranslateX(), -1 * screenGraphics.getTranslateY());
                        if (musicTempo > cameraX2 && overlayVisible) {
                            backBuffer = overlayGraphics;
                        }
                        dirtyFlags |= 0x7f;
                    }
                    musicBar++;
                    musicTempo += 4;
                    break;
                default:
                    break;
            }
            actor.advance();
        }
    }

    private static void drawActor() {
        // The actor is drawn only when its screen x lies strictly between 0 and 240.
        int posX = 40 + (musicTempo - cameraX2);
        if (posX > 0 && posX < 240) {
            // In scene state 2 the actor's stored x is left unchanged.
            if (sceneState != 2) {
                actor.x = posX << 8;
            }
            actor.paint(backBuffer);
            // States 11, 12 and 13 also paint goalSprite at the actor's x and at y 48384.
            if (musicVolume == 11
                || musicVolume == 13
                || musicVolume == 12) {
                goalSprite.x = actor.x;
                goalSprite.y = 48384;
                goalSprite.paint(backBuffer);
            }
        }
    }
}
