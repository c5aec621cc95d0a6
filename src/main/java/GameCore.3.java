/*
 * Runs a table-driven story script and a fixed pool of 40 sprite effects, with all state held in
 * static fields shared by every method. runScript finds the entry list for a trigger in
 * scriptData. It takes the first 16-byte entry that matches the current scriptState or a claimed
 * event slot, applies that state's side effects to the shared actors, shows its text, starts its
 * action and sets wait and fade counts. It then writes the resulting state back. applyStateEffects
 * reacts to nextScriptState in chapter 0, and startLevel places actors[18] at a spawn point from
 * Actor.spawnTable. initEffects must build the effect arrays before spawnSprite claims a slot or
 * updateEffects advances, repositions and frees slots.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCore extends Canvas implements Runnable {

    static int gameState;

    static byte[] saveData;

    static int eventSlot;

    static boolean paused;

    static Actor playerActor;

    static boolean dragging;

    static int elapsedTicks;
    static int holdTicks;

    static Actor followedActor;

    static SpriteNode cursorNode;

    static SpriteSheet fontSheet;

    static int introTimer;
    static int scrollDistance;
    static int scrollSpeed;

    static short[][] paletteTable;

    static boolean inputLocked;

    static int sceneMode;

    /**
     * Fixed at 54 entries; runScript sets bit 2 of entry 7 in state 6 and bit 1 of entry 7 in
     * state 10.
     */
    static int[] storyFlags = new int[54];

    static Actor triggerActor;

    static int tutorialStep;
    static int partnerMode;
    static int vibrationTime;

    static boolean interrupted;
    static boolean escortActive;

    static byte[][] slotTable = new byte[2][5];

    /**
     * 54 actor slots indexed directly by script bytes (speaker index, action target) and by fixed
     * numbers in the state cases; actors[5] and actors[1] are null-checked before use in
     * runScript, the rest are dereferenced directly.
     */
    static Actor[] actors = new Actor[54];

    static int fieldWidth;
    static int fieldHeight;

    static SpriteSheet[] spriteSheets;

    static int hudX;
    static int hudY;
    static int scrollX;
    static int scrollY;
    static int redrawFlags;

    static SpriteNode effectNode;
    static SpriteNode markerNode;

    /**
     * Bits are ORed in by runScript states: 0x200 in state 6, 0x100 in state 10 and 4 in state 33.
     */
    static int progressFlags;

    /**
     * Bit 2 of entry 0 is set by state 91, cleared by applyStateEffects whenever nextScriptState
     * is below 91, and at state 88 turns trigger 2 into trigger 6; bit 1 of entry 0 is set by
     * state 33.
     */
    static byte[] itemFlags = new byte[5];
    static byte[] questState = new byte[6];

    static int sceneEndFlag;

    /**
     * A plain message whose entry has repeat mode 1 stores its text id, style and a timer of 320
     * here; repeat mode 2 resets the id to -1 and the timer to 0.
     */
    static int repeatTextId;
    static int repeatTextTimer;
    static int repeatTextStyle;

    static int textParam;
    static int lastTextId;

    static boolean textShown;

    /**
     * Position in the script that entries are matched against; runScript writes it back only when
     * findTriggerSlot returned -1 for the trigger.
     */
    static int scriptState;
    /**
     * Read by applyStateEffects; runScript sets it when a deferred entry passes without text, and
     * when the partner route jumps from 82 to 83.
     */
    static int nextScriptState;
    static int stateDelay;

    static int resumeFlag;
    static int selection;

    static boolean advanceAfterText;
    static boolean holdAfterText;
    static boolean deferredAdvance;

    /**
     * Each handled entry sets this to 16 times its wait byte, or to 1 when that byte is -1;
     * applyStateEffects resets it to 80 before its own cases.
     */
    static int waitFrames;
    static int fadeFrames;
    static int scriptChapter;

    static boolean altRouteArmed;

    /**
     * Indexed by trigger minus 1; each value is the offset in scriptData of a count byte followed
     * by that many 16-byte entries.
     */
    static short[] scriptOffsets;
    static byte[] scriptData;

    static int textCursor;
    static int savedTextCursor;
    static int textMode;

    static Actor interactingActor;

    /**
     * Parallel arrays over 40 effect slots, all indexed by the slot number spawnSprite returns; a
     * slot is free when its effectTypes value is 0.
     */
    static SpriteNode[] effectNodes;
    static int[] effectTypes;
    static int[] effectX;
    static int[] effectY;
    static int[] effectTimers;
    static byte[] effectFlags;

    static int effectCount;

    static int viewX;
    static int viewY;

    static int chapter;

    static Actor lockedActor;

    static int environmentMode;

    /**
     * Either count above zero makes state 81 show text 206, arms the 81-to-82 alternate route, and
     * at state 85 chooses action argument 1 or 2.
     */
    static byte partnerOneCount;
    static byte partnerTwoCount;

    static int pendingMusic;
    static int currentMusic;

    static int paletteIndex;

    static int collectedCount;

    /**
     * Returns false when no script is loaded or the trigger has no offset entry; otherwise scans
     * that trigger's entries and handles at most one, returning true if one matched. States 3, 5
     * and 8 can return true early without running the entry's text, action or timing.
     */
    static final boolean runScript(int trigger, int param) {
        if (scriptData == null) {
            return false;
        }
        if (trigger > scriptOffsets.length) {
            return false;
        }
        // At state 88, with bit 2 of itemFlags[0] set by state 91, trigger 2 is treated as trigger
        // 6 so a different entry matches.
        if (scriptState == 88 && trigger == 2 && (itemFlags[0] & 2) != 0) {
            trigger = 6;
        }
        // Reaching 81 with a partner arms the route; on the next call at 82 the state is bumped to
        // 83, mirrored into nextScriptState, and the trigger forced to 2.
        if (scriptState == 81 && (partnerOneCount > 0 || partnerTwoCount > 0)) {
            altRouteArmed = true;
        }
        if (altRouteArmed && scriptState == 82 && (partnerOneCount > 0 || partnerTwoCount > 0)) {
            nextScriptState = ++scriptState;
            trigger = 2;
            altRouteArmed = false;
        }
        // A trigger 6 from actors[0] while in state 40 is rewritten as trigger 34 and moves the
        // script to 41 before matching, so the state-41 entries are searched.
        if (trigger == 6 && scriptState == 40 && interactingActor == actors[0]) {
            trigger = 34;
            scriptState = 41;
        }
        if (trigger == 34 && scriptState == 40) {
            scriptState = 41;
        }
        // If findTriggerSlot claims the trigger, matching switches to the slot's own state 129 +
        // slot (slot 4 gives 133) and state becomes -1, so no numbered case runs and scriptState
        // is left unchanged at the end.
        int state = scriptState;
        int slotState = -1;
        eventSlot = findTriggerSlot(trigger);
        if (eventSlot > -1) {
            slotState = 129 + eventSlot;
            state = -1;
        }
        // The offset table is indexed by trigger - 1.
        int offset = scriptOffsets[trigger - 1];
        byte entryCount = scriptData[offset++];
        boolean handled = false;
        int entry = 0;
        // Each entry is 16 bytes; its first byte is the state it applies to (255 matches any state).
        while (entry < entryCount) {
            int entryState;
            // An entry matches on the slot state, the current state, or the wildcard 255;
            // non-matching entries are skipped 16 bytes at a time.
            if ((entryState = scriptData[offset + 0] & 0xff) != slotState && entryState != state && entryState != 255) {
                entry++;
                offset += 16;
                continue;
            }
            byte options;
            // Option bits: bit 0 advances the state, bit 2 defers the advance, bits 4-5 give the
            // repeat mode, bit 7 holds after text. For example 0x15 gives advance 1, deferred on,
            // repeat mode 1, hold 0.
            int advance = (options = scriptData[offset + 1]) & 1;
            int hold = options >> 7 & 1;
            int environment;
            // The new environment value is taken unless it is 1 while the mode is already 2, so
            // mode 2 persists through a reported 1; actors[5] then gets animation 11 in mode 2 and
            // 10 otherwise.
            if ((environment = currentEnvironment()) != 1 || environmentMode != 2) {
                environmentMode = environment;
            }
            if (actors[5] != null) {
                if (environmentMode == 2) {
                    actors[5].setAnimation(0, 11);
                } else {
                    actors[5].setAnimation(0, 10);
                }
            }
            // A deferred entry takes its state delay from byte 15; the flag is consumed only in
            // the no-text branch below.
            if ((options >> 2 & 1) != 0) {
                deferredAdvance = true;
                stateDelay = scriptData[offset + 15];
            }
            int repeatMode;
            if ((repeatMode = options >> 4 & 3) == 2) {
                repeatTextTimer = 0;
                repeatTextId = -1;
            }
            // Low byte unsigned, high byte signed: bytes 0x2C, 0x01 give 300, while 0xFF, 0xFF
            // give -1, which means the entry shows no text.
            int textId = scriptData[offset + 2] & 0xff | scriptData[offset + 3] << 8;
            byte textArg = scriptData[offset + 6];
            byte layout;
            // Layout byte: the low 3 bits are the text style and the remaining signed bits are the
            // speech kind, where 0 means a plain message.
            int textStyle = (layout = scriptData[offset + 7]) & 7;
            int speechKind = layout >> 3;
            byte speakerIndex = scriptData[offset + 8];
            SpriteSheet portrait = null;
            // When the slot state 133 matched and actors[1] exists, the next text id is shown
            // instead.
            if (actors[1] != null && entryState == slotState && slotState == 133) {
                textId++;
            }
            if (state == 81 && (partnerOneCount > 0 || partnerTwoCount > 0)) {
                textId = 206;
            }
            // A negative speaker byte leaves the portrait null; otherwise the speaker actor's
            // first part supplies the sheet.
            if (speakerIndex >= 0) {
                portrait = actors[speakerIndex].parts[0].sheet;
            }
            // Per-state side effects; cases may also rewrite state, advance, or the text fields
            // before those are used below.
            switch (state) {
                case 0:
                    sceneMode = 0;
                    break;
                case 1:
                    {
                        dragging = true;
                        actors[6].parts[0].setFrame(0);
                        actors[7].parts[0].setFrame(0);
                        actors[0].active = false;
                        actors[0].stateFlags |= 1;
                        removeFromList(actors[0].parts[0]);
                        actors[4].delay = 20;
                        actors[4].followIndex = -1;
                        selectTarget(-1);
                        break;
                    }
                case 2:
                    if (actors[0].stats[5] > 5000) {
                        actors[0].stats[5] = 5000;
                    }
                    break;
                case 3:
                case 5:
                    // Unless the triggering actor's actionId is 6, the call reports handled but
                    // skips everything else, including the scriptState write-back.
                    if (triggerActor.actionId != 6) {
                        return true;
                    }
                    break;
                case 6:
                    actors[0].stats[5] = 10000;
                    progressFlags |= 0x200;
                    storyFlags[7] |= 2;
                    actors[0].pose = 5;
                    break;
                case 7:
                    actors[0].pose = 5;
                    break;
                case 8:
                    if (triggerActor.actionId != 7) {
                        return true;
                    }
                    sceneEndFlag = 1;
                    actors[0].pose = 5;
                    break;
                case 9:
                    actors[0].pose = 5;
                    break;
                case 10:
                    progressFlags |= 0x100;
                    storyFlags[7] |= 1;
                    break;
                case 11:
                    openChoiceMenu(256, 1, 1, 70, 3, -1, true);
                    break;
                case 13:
                case 106:
                    // startLevel runs before scriptState is written back, so case 13 sees
                    // scriptState 13 there and only sets dragging, while case 106 goes on to
                    // resetFocus.
                    startLevel(-1);
                    break;
                case 14:
                    // The follow target and escort delay change only when this entry does not
                    // advance the state.
                    if (advance == 0) {
                        followedActor = actors[0];
                        actors[4].delay = 0;
                    }
                    break;
                case 15:
                    if (actors[0].stats[5] > 8000) {
                        actors[0].stats[5] = 8000;
                    }
                    finishEvent();
                    break;
                case 16:
                    partnerMode = 0;
                    break;
                case 17:
                    {
                        sceneEndFlag = 1;
                        actors[0].nextAction = 41;
                        actors[2].setAnimation(2, 6);
                        break;
                    }
                case 18:
                    {
                        actors[0].stats[5] = 10000;
                        actors[0].pose = 2;
                        actors[0].setAnimation(1, -1);
                        actors[2].setAnimation(2, -1);
                        break;
                    }
                case 19:
                    actors[0].targetIndex = -1;
                    actors[0].pose = -1;
                    break;
                case 22:
                    actors[0].pose = 8;
                    break;
                case 23:
                    sceneEndFlag = 1;
                    escortActive = true;
                    actors[4].worldX = actors[0].worldX;
                    actors[4].worldY = actors[0].worldY;
                    break;
                case 24:
                    partnerMode = 1;
                    break;
                case 26:
                    actors[0].active = true;
                    break;
                case 28:
                case 50:
                    selection = 0;
                    showSelection(false);
                    resumeFlag = 1;
                    break;
                case 29:
                    actors[0].stateFlags |= 1;
                    actors[0].halt();
                    removeFromList(actors[0].parts[0]);
                    actors[4].worldX = actors[24].worldX;
                    actors[4].worldY = actors[24].worldY;
                    openChoiceMenu(175, 1, 3, 70, 2, 7, true);
                    break;
                case 30:
                    openChoiceMenu(176, 1, 2, 97, 0, 8, false);
                    showSpeech(-1, lastTextId, 1, null, -1);
                    break;
                case 31:
                    {
                        // Param 1 comes from applyStateEffects calling runScript(10, 1) at state
                        // 31: it sets introTimer instead of starting the scroll and leaves
                        // effectNode untouched.
                        if (param != 1) {
                            scrollDistance = 1608;
                            scrollSpeed = 16;
                        } else {
                            introTimer = 38400;
                        }
                        actors[33].worldX = actors[24].worldX;
                        actors[33].worldY = actors[24].worldY;
                        actors[33].setAnimation(0, 1);
                        attachNode(actors[33].parts[0], actors[6].parts[0]);
                        if (param != 1) {
                            effectNode.setFrame(0);
                        }
                        break;
                    }
                case 33:
                    progressFlags |= 4;
                    itemFlags[0] |= 1;
                    break;
                case 41:
                    finishEvent();
                    break;
                case 43:
                    actors[0].pose = 10;
                    break;
                case 44:
                    if (trigger == 35) {
                        releaseActor(actors[0]);
                        finishEvent();
                    }
                    break;
                case 46:
                    pendingMusic = 0;
                    currentMusic = 0;
                    break;
                case 48:
                    pendingMusic = -1;
                    currentMusic = -1;
                    break;
                case 49:
                    actors[0].pose = 10;
                    break;
                case 51:
                    {
                        actors[5].setAnimation(1, 2);
                        actors[5].setAnimation(4, 3);
                        break;
                    }
                case 52:
                    if (actors[0].stats[5] > 2000) {
                        actors[0].stats[5] = 2000;
                    }
                    actors[0].pose = 14;
                    break;
                case 54:
                    actors[0].pose = 0;
                    break;
                case 55:
                    actors[0].targetIndex = -1;
                    finishEvent();
                    // The state moves on here directly, and advance is cleared so the no-text
                    // branch does not add a second step.
                    state++;
                    advance = 0;
                    break;
                case 56:
                    actors[0].targetIndex = -1;
                    actors[0].pose = 14;
                    break;
                case 59:
                    actors[0].pose = 4;
                    break;
                case 60:
                    // Raises stats[5] to at least 6000; if it is already 6000 or more, addStat
                    // adds 2000 instead.
                    if (actors[0].stats[5] < 6000) {
                        actors[0].stats[5] = 6000;
                        break;
                    }
                    actors[0].addStat(5, 2000);
                    break;
                case 61:
                    if (trigger == 63) {
                        actors[0].pose = 0;
                    }
                    break;
                case 66:
                    openChoiceMenu(193, 2, 4, 117, 1, 6, true);
                    break;
                case 69:
                    advance = 0;
                    state++;
                    actors[0].pose = 9;
                    break;
                case 74:
                    SpriteSheet.setPalette(paletteTable[0][0], 0);
                    SpriteSheet.setPalette(paletteTable[0][1], 1);
                    paletteIndex = 0;
                    break;
                case 75:
                    // With other than 4 collected, the entry is turned into text 213 and the state
                    // drops back to 74, so the check repeats later; with exactly 4, the state
                    // moves to 76. Stats 6 and 7 are capped at 2000 either way.
                    advance = 0;
                    if (countCollected() != 4) {
                        textId = 213;
                        textStyle = 1;
                        speechKind = 0;
                        textArg = 64;
                        state = 74;
                    } else {
                        state++;
                        actors[0].pose = 5;
                    }
                    if (actors[0].stats[7] > 2000) {
                        actors[0].stats[7] = 2000;
                    }
                    if (actors[0].stats[6] > 2000) {
                        actors[0].stats[6] = 2000;
                    }
                    break;
                case 77:
                    finishEvent();
                    actors[0].pose = 0;
                    break;
                case 80:
                    actors[0].pose = 4;
                    break;
                case 81:
                    pendingMusic = 2;
                    currentMusic = 2;
                    break;
                case 83:
                    actors[0].stats[7] = 5500;
                    break;
                case 87:
                    pendingMusic = -1;
                    currentMusic = -1;
                    break;
                case 88:
                    actors[0].pose = 0;
                    break;
                case 89:
                    actors[0].pose = 0;
                    break;
                case 90:
                    actors[0].pose = 9;
                    lockedActor = actors[0];
                    break;
                case 91:
                    // Falls through so state 91 also sets sceneEndFlag, like 92 and 101.
                    itemFlags[0] |= 2;
                case 92:
                case 101:
                    sceneEndFlag = 1;
                    break;
                case 96:
                    openChoiceMenu(211, 1, 1, 70, 3, -1, true);
                    break;
                case 97:
                    actors[0].targetIndex = -1;
                    actors[0].pose = 0;
                    break;
                case 98:
                    {
                        actors[42].stateFlags &= ~1;
                        actors[42].setAnimation(0, 8);
                        actors[42].parts[0].visible = true;
                        actors[42].parts[0].flags |= 0x80;
                        actors[0].delay = 80;
                        actors[0].active = false;
                        break;
                    }
                case 100:
                    if (actors[0].stats[5] > 2000) {
                        actors[0].stats[5] = 2000;
                    }
                    actors[0].targetIndex = -1;
                    actors[0].pose = 0;
                    state++;
                    advance = 0;
                    break;
                case 102:
                    if (trigger == 6) {
                        finishEvent();
                        sceneEndFlag = 1;
                    }
                    if (trigger == 19) {
                        actors[46].setAnimation(0, 1);
                    }
                    break;
                case 107:
                    finishEvent();
                    break;
                case 110:
                    openChoiceMenu(215, 1, 4, 117, 1, 6, true);
                    break;
                case 111:
                    actors[0].targetIndex = -1;
                    actors[0].pose = 0;
                    break;
                case 112:
                    // Fewer than 6 collected swaps in text 294.
                    if (collectedCount < 6) {
                        textId = 294;
                    }
                    break;
                case 114:
                    actors[0].stats[5] = 10000;
                    break;
                case 115:
                    openChoiceMenu(242, 1, 2, 97, 0, 8, true);
                    break;
                case 120:
                    SpriteSheet.setPalette(paletteTable[1][0], 0);
                    SpriteSheet.setPalette(paletteTable[1][1], 1);
                    paletteIndex = 2;
                    break;
                case 121:
                    // Same check as state 75: unless 4 are collected, the entry shows text 213 and
                    // the state drops back to 120.
                    if (countCollected() != 4) {
                        textId = 213;
                        textStyle = 1;
                        speechKind = 0;
                        textArg = 64;
                        advance = 0;
                        state = 120;
                    }
                    break;
                case 122:
                    sceneMode = 10;
                    break;
                case 124:
                    sceneMode = 2;
                    break;
                case 125:
                    {
                        actors[0].active = false;
                        actors[0].worldY = actors[1].worldY + 22528;
                        actors[0].setAnimation(0, 8);
                        actors[0].delay = 83;
                        actors[1].active = false;
                        actors[1].stateFlags |= 1;
                        removeFromList(actors[1].parts[0]);
                        actors[4].delay = 20;
                        actors[4].followIndex = -1;
                        selectTarget(-1);
                        resetFocus();
                        break;
                    }
                case 126:
                    finishEvent();
                    break;
                default:
                    break;
            }
            // Speech kinds above 0 go to showSpeech with type 257 + kind - 2 (kind 2 gives 257,
            // kind 3 gives 258); advance and hold are recorded as flags to act on after the text
            // rather than stepping the state now.
            if (speechKind > 0 && textId >= 0) {
                textParam = textArg;
                textMode = 1;
                int speechType = 257 + (speechKind - 2);
                if (advance == 1) {
                    advanceAfterText = true;
                }
                if (hold == 1) {
                    holdAfterText = true;
                }
                showSpeech(speechType, textId, textStyle, portrait, 0);
                textShown = true;
            } else if (textId >= 0) {
                if (advance == 1) {
                    advanceAfterText = true;
                }
                if (hold == 1) {
                    holdAfterText = true;
                }
                showMessage(0, textId, -1, 0, textArg, textStyle, portrait, 0);
                // Only plain messages are remembered for repeating, with a 320 timer.
                if (repeatMode == 1) {
                    repeatTextId = textId;
                    repeatTextTimer = 320;
                    repeatTextStyle = textStyle;
                }
                textShown = true;
            } else {
                // With no text the advance bit steps the state at once, and a deferred entry
                // copies the resulting state into nextScriptState.
                if (advance == 1) {
                    state++;
                }
                if (deferredAdvance) {
                    nextScriptState = state;
                    deferredAdvance = false;
                }
            }
            byte actionByte;
            // Action byte: the low 3 bits are the action type (0 means none), bit 7 is a flag
            // passed to startAction.
            int actionType = (actionByte = scriptData[offset + 9]) & 7;
            byte actionTarget = scriptData[offset + 10];
            Actor target = null;
            // Type 6 uses the target byte as a value instead of an actor index, so no actor is
            // looked up for it.
            if (actionTarget >= 0 && actionType != 6) {
                target = actors[actionTarget];
            }
            int actionFlag = actionByte >> 7 & 1;
            int actionArg;
            // Argument bytes of 255 take the caller's param. For action type 4, a positive
            // argument is replaced by the first effect slot of that type, and stays as given if no
            // slot has that type.
            if ((actionArg = scriptData[offset + 11] & 0xff) == 255) {
                actionArg = param;
            } else if (actionArg > 0 && actionType == 4) {
                for (int slot = 0; slot < 40; slot++) {
                    if (effectTypes[slot] == actionArg) {
                        actionArg = slot;
                        break;
                    }
                }
            }
            int actionArg2;
            if ((actionArg2 = scriptData[offset + 12] & 0xff) == 255) {
                actionArg2 = param;
            }
            if (actionType != 0) {
                if (actionType == 5) {
                    doSpecialAction();
                } else {
                    if (actionType == 6) {
                        // At state 85 with target 1, the partner counts choose argument 1 or 2,
                        // and the argument stays as read if both counts are zero.
                        if (state == 85 && actionTarget == 1) {
                            if (partnerOneCount > 0) {
                                actionArg = 1;
                            } else if (partnerTwoCount > 0) {
                                actionArg = 2;
                            }
                        } else {
                            actionArg = actionTarget;
                        }
                    }
                    startAction(actionType, target, actionArg, actionArg2, actionFlag);
                    // When text will advance the state, the current text cursor is saved and
                    // restarted from 0.
                    if (advanceAfterText) {
                        savedTextCursor = textCursor;
                        textCursor = 0;
                    }
                }
            }
            // Wait and fade bytes count in steps of 16, so a wait byte of 5 gives 80 frames; the
            // -1 wait byte gives a single frame.
            if (scriptData[offset + 13] == -1) {
                waitFrames = 1;
            } else {
                waitFrames = scriptData[offset + 13] * 16;
            }
            fadeFrames = scriptData[offset + 14] * 16;
            // Records the chapter this entry ran in.
            scriptChapter = chapter;
            handled = true;
            // Only the first matching entry is handled per call.
            break;
        }
        // A claimed event slot leaves scriptState alone, so slot entries never move the main
        // script.
        if (eventSlot == -1) {
            scriptState = state;
        }
        return handled;
    }

    /**
     * Applies side effects tied to the new nextScriptState, and only in chapter 0. It resets
     * waitFrames to 80 first, so a case such as 50 can lengthen it.
     */
    private static void applyStateEffects() {
        waitFrames = 80;
        // Keeps bit 2 of itemFlags[0] only from state 91 onward, which limits the state-88 trigger
        // redirect in runScript.
        if (nextScriptState < 91) {
            itemFlags[0] &= ~2;
        }
        switch (chapter) {
            case 0:
                switch (nextScriptState) {
                    case 31:
                        {
                            // Re-enters runScript with trigger 10 and param 1, which state 31's
                            // case reads to set the intro timer.
                            runScript(10, 1);
                            break;
                        }
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        startAction(2, actors[5], 0, 0, 0);
                        break;
                    case 46:
                        startAction(7, null, 202, 0, 0);
                        break;
                    case 50:
                        waitFrames = 480;
                        break;
                    case 56:
                        {
                            actors[31].setAnimation(0, 1);
                            startAction(2, actors[31], 0, 0, 0);
                            break;
                        }
                    case 57:
                        actors[0].targetIndex = -1;
                        actors[0].pose = 14;
                        break;
                    case 63:
                        showMessage(0, 192, -1, 1, -1, 1, null, -1);
                        startAction(7, null, 206, 0, 0);
                        break;
                    case 68:
                        // When questState[1] is 0, state 68 skips ahead by setting scriptState
                        // straight to 70.
                        if (questState[1] == 0) {
                            scriptState = 70;
                            actors[0].pose = 9;
                        }
                        break;
                    case 76:
                        actors[0].targetIndex = -1;
                        actors[0].pose = 5;
                        break;
                    case 82:
                        startAction(7, null, 202, 0, 0);
                        break;
                    default:
                        break;
                }
                // Applies for every chapter-0 state up to 89, after the specific case.
                if (nextScriptState <= 89) {
                    actors[13].setAnimation(0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets the spawn count, parks actors[0] inactive with a delay of 59 and no target cell, then
     * moves actors[18] to the spawn point for spawnId. A value of -1 picks the closest of points
     * 179 to 181 to actors[4].
     */
    private static void startLevel(int spawnId) {
        Actor.spawnCount = 0;
        actors[0].targetRow = -1;
        actors[0].targetCol = -1;
        actors[0].delay = 59;
        actors[0].active = false;
        if (spawnId == -1) {
            spawnId = nearestWaypoint(4);
        }
        // Two table values per point from id 100 on, so id 179 reads entries 158 and 159; they are
        // shifted left by 8 into world units, and Y gets an extra 5632.
        actors[18].worldX = Actor.spawnTable[(spawnId - 100 << 1) + 0] << 8;
        actors[18].worldY = (Actor.spawnTable[(spawnId - 100 << 1) + 1] << 8) + 5632;
        // In state 13 dragging is set and resetFocus is skipped.
        if (scriptState == 13) {
            dragging = true;
            return;
        }
        resetFocus();
    }

    // Picks the spawn point (179..181) closest to the given actor in 22-pixel tiles.
    private static int nearestWaypoint(int actorId) {
        Actor actor;
        // World coordinates are shifted down by 8 before dividing, matching the unshifted table
        // values used below.
        int tx = ((actor = actors[actorId]).worldX >> 8) / 22;
        int ty = (actor.worldY >> 8) / 22;
        int best = -1;
        int bestId = 0;
        for (int p = 179; p <= 181; p++) {
            int dx = tx - Actor.spawnTable[(p - 100 << 1) + 0] / 22;
            int dy = ty - Actor.spawnTable[(p - 100 << 1) + 1] / 22;
            int absX = dx < 0 ? -dx : dx;
            int absY = dy < 0 ? -dy : dy;
            // Manhattan distance in tiles; the strict comparison keeps the earlier point on a tie.
            // Example: actor tile (5,5) against point tiles (8,5) and (5,7) gives 3 and 2, so the
            // second point wins.
            if (best < 0 || absX + absY < best) {
                best = absX + absY;
                bestId = p;
            }
        }
        return bestId;
    }

    /**
     * Builds the 40-slot pool once, with every node having no sheet and animation -1 and every
     * type 0 (free); spawnSprite and updateEffects index these arrays without null checks, so this
     * must run first.
     */
    private static void initEffects() {
        effectNodes = new SpriteNode[40];
        effectTypes = new int[40];
        effectX = new int[40];
        effectY = new int[40];
        effectTimers = new int[40];
        effectFlags = new byte[40];
        for (int i = 0; i < 40; i++) {
            effectNodes[i] = new SpriteNode(null, 0, 0, null);
            effectNodes[i].animationId = -1;
        }
        effectCount = 0;
    }

    /**
     * Claims the first free slot and returns its index, or -1 when all 40 are in use. The slot
     * counts as taken only once its type is stored at the end, so type must be non-zero for the
     * slot to stay claimed.
     */
    static final int spawnSprite(int sheetIndex, int animation, int type, int x, int y, int flags) {
        int slot;
        for (slot = 0; slot < 40 && effectTypes[slot] != 0; slot++) {}
        if (slot == 40) {
            return -1;
        }
        SpriteNode node = effectNodes[slot];
        // A sheet index of -1 keeps the sheet left on the node by its last use.
        if (sheetIndex != -1) {
            node.sheet = spriteSheets[sheetIndex];
        }
        node.flags = flags;
        node.offsetY = 0;
        node.frameIndex = 0;
        node.playAnimation(animation);
        effectFlags[slot] = 0;
        // Only nodes with flag 0x20 get a per-type vertical offset and are added at the head of
        // the node list; updateEffects later repositions or removes exactly these nodes.
        if ((node.flags & 0x20) != 0) {
            switch (type) {
                case 1:
                    node.offsetY = 1;
                    break;
                case 2:
                    placeNode(node, x, y, 10);
                    node.offsetY = 2;
                    break;
                case 3:
                    effectFlags[slot] |= 0x80;
                    node.offsetY = 6;
                    break;
                case 4:
                    effectFlags[slot] |= 0x80;
                    break;
                case 5:
                    node.offsetY = 6;
                    break;
                case 6:
                    node.offsetY = 7;
                    break;
                case 7:
                    effectFlags[slot] |= 0x80;
                    node.offsetY = -1;
                    break;
                case 8:
                    node.offsetY = 9;
                    break;
                case 9:
                    node.offsetY = -1;
                    effectFlags[slot] |= 0x80;
                    break;
                case 10:
                case 21:
                    node.offsetY = 13;
                    break;
                // Type 14 places the node, restarts the animation, hides it and falls through to
                // type 11's offset of -1.
                case 14:
                    effectFlags[slot] |= 0x80;
                    placeNode(node, x, y, 10);
                    node.playAnimation(animation);
                    node.visible = false;
                case 11:
                    node.offsetY = -1;
                    break;
                case 20:
                    node.offsetY = 0;
                    break;
                case 22:
                    node.offsetY = 0;
                    break;
                default:
                    break;
            }
            addToListHead(node);
        }
        effectTypes[slot] = type;
        effectX[slot] = x;
        effectY[slot] = y;
        effectTimers[slot] = 0;
        // A type-1 effect with no animation gets timer -1 and animation id -1.
        if (type == 1 && animation == -1) {
            effectTimers[slot] = -1;
            node.animationId = -1;
        }
        return slot;
    }

    /**
     * One pass over all 40 slots: advances each live effect by type, frees expired ones by setting
     * the type to 0, then repositions live 0x20 nodes or removes freed ones from the list in the
     * same pass.
     */
    private static void updateEffects() {
        for (int slot = 0; slot < 40; slot++) {
            int type;
            if ((type = effectTypes[slot]) != 0) {
                switch (type) {
                    case 4:
                        // Type 4 first waits for its animation to finish, then shows frame 1 and
                        // sets the timer to 2; the slot is freed when its timer reads 32.
                        if (effectTimers[slot] == 0) {
                            if (effectNodes[slot].isFinished()) {
                                effectNodes[slot].setFrame(1);
                                effectTimers[slot] = 2;
                            }
                            break;
                        }
                        if (effectTimers[slot] == 32) {
                            effectTypes[slot] = 0;
                        }
                        break;
                    case 6:
                        // Type 6 fires script trigger 16 with param 0 on its 40th update and then
                        // frees its slot.
                        effectTimers[slot]++;
                        if (effectTimers[slot] >= 40) {
                            runScript(16, 0);
                            effectTypes[slot] = 0;
                        }
                        break;
                    case 16:
                        // Active only in environment mode 2: a looped animation is stopped, and an
                        // idle node restarts when randomRange(0, 100) returns below 30, at a
                        // random offset from viewX and viewY.
                        if (environmentMode == 2) {
                            if (effectNodes[slot].looped) {
                                effectNodes[slot].animationId = -1;
                                effectNodes[slot].looped = false;
                                break;
                            }
                            if (effectNodes[slot].animationId == -1 && randomRange(0, 100) < 30) {
                                effectNodes[slot].playAnimation(0);
                                effectX[slot] = viewX + randomRange(0, 61440);
                                effectY[slot] = viewY + randomRange(0, 64256);
                            }
                        }
                        break;
                    case 19:
                        // Type 19 lives for 32 updates.
                        effectTimers[slot]++;
                        if (effectTimers[slot] == 32) {
                            effectTypes[slot] = 0;
                        }
                        break;
                    case 21:
                        {
                            // Type 21 follows the first type-1 slot: it frees itself once that
                            // slot's animation is not 67, and stays if no type-1 slot exists.
                            int other = 0;
                            while (true) {
                                if (other >= 40) {
                                    break;
                                }
                                if (effectTypes[other] == 1) {
                                    if (effectNodes[other].animationId != 67) {
                                        effectTypes[slot] = 0;
                                    }
                                    break;
                                }
                                other++;
                            }
                            break;
                        }
                    default:
                        break;
                }
                SpriteNode node;
                // A slot freed earlier in this pass has its node taken off the list here, so the
                // list never keeps a node for a free slot with flag 0x20.
                if (((node = effectNodes[slot]).flags & 0x20) != 0) {
                    if (effectTypes[slot] != 0) {
                        positionNode(effectY[slot], node);
                    } else {
                        removeFromList(node);
                    }
                }
            }
        }
    }
}
