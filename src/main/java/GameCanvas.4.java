/*
 * Runs a story script and a small pool of effects for the game canvas, with all state held in
 * static fields shared by every method. handleEvent takes a trigger number, finds that trigger's
 * block of 14-byte entries in noteData, and runs the first entry that matches storyProgress. That
 * run applies step-specific changes to actors and flags, opens a dialog, starts an action and
 * records the trigger position. resumeScene replays setup for savedProgress by calling handleEvent and
 * setCameraTarget, and warpHero and nearestWarpPoint place actor 18 at waypoint positions. initEffects
 * must run before spawnEffect, updateEffects or drawEffects; a slot counts as used while its
 * activeSlots entry is nonzero. updateCamera moves actor 4 from the input and can hand control to
 * handleEvent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

////////////////////////////////////////////////////////////////////
// Description:
//   MIDlet's game canvas.
////////////////////////////////////////////////////////////////////
public final class GameCanvas
    extends
        Canvas
    implements
        Runnable
{
    ////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////

    // Run the script entry that matches the current script step for a trigger
    final static void handleEvent(
        int trigger,
        int param
    )
    {
        // With no script loaded, every trigger is ignored.
        if ( noteData == null )
        {
            return;
        }

        // Triggers are 1-based, so trigger equal to the table length still reads its last offset.
        if ( trigger > frameCoords.length )
        {
            return;
        }

        // Once step 90 has set bit 2, trigger 2 at step 87 runs trigger 6's entries instead.
        if ( storyProgress == 87 && trigger == 2 && ( saveFlags[ 0 ] & 2 ) != 0 )
        {
            trigger = 6;
        }

        // Holding either key item at step 80 arms the check below, so it fires on a later call
        // once the script reaches step 81.
        if ( storyProgress == 80 && ( ammoA > 0 || ammoB > 0 ) )
        {
            itemTriggerArmed = true;
        }

        // Advances and saves the step in one move, 81 becomes 82 for both, then runs trigger 2's
        // entries at the new step and disarms.
        if ( itemTriggerArmed && storyProgress == 81 && ( ammoA > 0 || ammoB > 0 ) )
        {
            savedProgress = ++storyProgress;
            trigger = 2;
            itemTriggerArmed = false;
        }

        // Interacting with actor 0 at step 38 on trigger 6 is rerouted to trigger 34 and step 39.
        if ( trigger == 6 && storyProgress == 38 && bonusActor == actors[ 0 ] )
        {
            trigger = 34;
            storyProgress = 39;
        }

        // The step is moved before the entry search, so the lookup matches entries written for
        // step 39.
        if ( trigger == 34 && storyProgress == 38 )
        {
            storyProgress = 39;
        }

        int pos = frameCoords[ trigger - 1 ];
        // The count is a signed byte, so a block can list at most 127 entries.
        byte entryCount = noteData[ pos++ ];
        int entry = 0;

        // each entry is 14 bytes long
        while ( entry < entryCount )
        {
            int step;
            // Byte 0 names the step an entry belongs to, and 255 matches any step. At step 59
            // every entry matches, so the first one in the block always runs.
            if ( ( step = noteData[ pos + 0 ] & 0xff ) != storyProgress && step != 255 && storyProgress != 59 )
            {
                entry++;
                pos += 14;
                continue;
            }

            byte options;
            // Options bit 0 requests an advance of storyProgress, bit 2 a step save, and bits 4 and 5
            // hold the repeat mode.
            int advance = ( options = noteData[ pos + 1 ] ) & 1;

            int newMode;
            // The mode read here replaces coinBonus, except that a reading of 1 never replaces a
            // current mode of 2.
            if ( ( newMode = lookupLevelRange() ) != 1 || coinBonus != 2 )
            {
                coinBonus = newMode;
            }

            if ( ( options >> 2 & 1 ) != 0 )
            {
                loopFlag = true;
                // Byte 13 is kept with the pending save; the save itself happens once the entry's
                // text is dealt with.
                previousLevel = noteData[ pos + 13 ];
            }

            int repeatMode;
            if ( ( repeatMode = options >> 4 & 3 ) == 2 )
            {
                // Repeat mode 2 cancels any text repeat that is counting down.
                dropTimer = 0;
            }

            // Low byte 2 and signed high byte 3 form the text id. Bytes 0x1E, 0x01 give 286, while
            // a high byte of 0xFF gives a negative id, which shows no text.
            int textId = noteData[ pos + 2 ] & 0xff | noteData[ pos + 3 ] << 8;
            byte textPosition = noteData[ pos + 4 ];
            byte styleByte;
            // The low 3 bits give the style and the rest minus one give the speaker. A style byte
            // of 17 yields style 1 and speaker 1, and a byte below 8 yields speaker -1, meaning no
            // portrait dialog.
            int style = ( styleByte = noteData[ pos + 5 ] ) & 7;
            int speaker = ( styleByte >> 3 ) - 1;
            // A negative byte means no portrait; otherwise the sprite of that actor's first sprite
            // slot is used.
            byte speakerActor = noteData[ pos + 6 ];
            int spare = 0;

            SpriteSheet portraitSprite = null;
            if ( speakerActor >= 0 )
            {
                portraitSprite = actors[ speakerActor ].parts[ 0 ].sprite;
            }

            // Step-specific side effects run before the text is shown, so a case can still change
            // textId, style, speaker, position or advance.
            switch ( storyProgress )
            {
                case 0:
                    fadeLevel = 0;
                    break;

                case 1:
                    enterMenu();
                    actors[ 0 ].active = false;
                    actors[ 0 ].behaviorFlags |= 1;
                    removeNode( actors[ 0 ].parts[ 0 ] );
                    actors[ 4 ].animId = 20;
                    actors[ 4 ].facing = -1;
                    setScene( -1 );
                    break;

                case 2:
                    // Caps stat 5 of actor 0 at 5000; lower values are left alone.
                    if ( actors[ 0 ].stats[ 5 ] > 5000 )
                    {
                        actors[ 0 ].stats[ 5 ] = 5000;
                    }
                    break;

                case 3:
                case 5:
                    // Steps 3 and 5 do nothing at all, no text and no action, unless the focused
                    // actor is of type 6.
                    if ( focusSprite.unitType != 6 )
                    {
                        return;
                    }
                    break;

                case 6:
                    flags[ 7 ] |= 2;
                    break;

                case 8:
                    if ( focusSprite.unitType != 7 )
                    {
                        return;
                    }
                    break;

                case 10:
                    flags[ 7 ] |= 1;
                    break;

                case 11:
                    startLevel( 286, 1 );
                    break;

                case 13:
                case 103:
                    // Passing -1 picks whichever of warp points 173 to 175 lies closest to actor
                    // 4.
                    warpHero( -1 );
                    break;

                case 14:
                    // Only entries that do not advance the step make actor 0 the follow target.
                    if ( advance == 0 )
                    {
                        cameraTarget = actors[ 0 ];
                        actors[ 4 ].animId = 0;
                    }
                    break;

                case 15:
                    if ( actors[ 0 ].stats[ 5 ] > 8000 )
                    {
                        actors[ 0 ].stats[ 5 ] = 8000;
                    }
                    leaveScene();
                    break;

                case 16:
                    lastTask = 0;
                    break;

                case 17:
                    {
                        actors[ 0 ].kind = 41;
                        actors[ 2 ].setPartAnim( 2, 7 );
                        break;
                    }

                case 18:
                    {
                        actors[ 0 ].savedIndex = 2;
                        actors[ 0 ].setPartAnim( 1, -1 );
                        actors[ 2 ].setPartAnim( 2, -1 );
                        break;
                    }

                case 19:
                    actors[ 0 ].actionState = -1;
                    actors[ 0 ].savedIndex = -1;
                    break;

                case 21:
                    actors[ 0 ].savedIndex = 8;
                    break;

                case 22:
                    busy = true;
                    actors[ 4 ].posX = actors[ 0 ].posX;
                    actors[ 4 ].posY = actors[ 0 ].posY;
                    break;

                case 23:
                    lastTask = 1;
                    break;

                case 90:
                    // Falls through, so step 90 also reactivates actor 0.
                    saveFlags[ 0 ] |= 2;
                    // falls through
                case 25:
                    actors[ 0 ].active = true;
                    break;

                case 27:
                    actors[ 0 ].behaviorFlags |= 1;
                    actors[ 0 ].alignToHead();
                    removeNode( actors[ 0 ].parts[ 0 ] );
                    startLevel( 175, 1 );
                    break;

                case 28:
                    startLevel( 176, 1 );
                    beginMessageDisplay();
                    break;

                case 29:
                    {
                        actors[ 4 ].posX = actors[ 24 ].posX;
                        actors[ 4 ].posY = actors[ 24 ].posY;

                        // resumeScene passes 1, which skips the transition and the effect
                        // animation; any other value starts both.
                        if ( param != 1 )
                        {
                            fadeStep = 1608;
                            tickCount = 16;
                        }

                        actors[ 33 ].posX = actors[ 24 ].posX;
                        actors[ 33 ].posY = actors[ 24 ].posY;
                        actors[ 33 ].setPartAnim( 0, 1 );

                        if ( param != 1 )
                        {
                            buttonLeft.setSequence( 0 );
                        }
                        break;
                    }

                case 31:
                    {
                        actors[ 33 ].setPartAnim( 0, -1 );
                        dirtyFlags |= 8;
                        saveFlags[ 0 ] |= 1;
                        break;
                    }

                case 39:
                    leaveScene();
                    break;

                case 41:
                    actors[ 0 ].savedIndex = 10;
                    break;

                case 42:
                    if ( trigger == 35 )
                    {
                        leaveScene();
                    }
                    break;

                case 43:
                    menuCursor = 0;
                    cursorDy = 0;
                    break;

                case 46:
                    menuCursor = -1;
                    cursorDy = -1;
                    break;

                case 47:
                    actors[ 0 ].savedIndex = 10;
                    break;

                case 49:
                    {
                        actors[ 5 ].setPartAnim( 1, 2 );
                        actors[ 5 ].setPartAnim( 4, 3 );
                        break;
                    }

                case 50:
                case 107:
                    if ( actors[ 0 ].stats[ 5 ] > 2000 )
                    {
                        actors[ 0 ].stats[ 5 ] = 2000;
                    }
                    actors[ 0 ].savedIndex = 14;
                    break;

                case 52:
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 53:
                    // Step 53 advances itself and clears advance, so the text branches below
                    // neither advance again nor set canceled.
                    actors[ 0 ].actionState = -1;
                    leaveScene();
                    storyProgress++;
                    advance = 0;
                    break;

                case 54:
                    actors[ 0 ].actionState = -1;
                    actors[ 0 ].savedIndex = 14;
                    break;

                case 57:
                    actors[ 0 ].savedIndex = 4;
                    break;

                case 58:
                    // Raises stat 5 to 6000 when below; otherwise adds 2000 through adjustStat.
                    if ( actors[ 0 ].stats[ 5 ] < 6000 )
                    {
                        actors[ 0 ].stats[ 5 ] = 6000;
                        break;
                    }
                    actors[ 0 ].adjustStat( 5, 2000 );
                    break;

                case 59:
                    // Because step 59 matches every entry, only trigger 63 resets actor 0's
                    // behavior here.
                    if ( trigger == 63 )
                    {
                        actors[ 0 ].savedIndex = 0;
                    }
                    break;

                case 64:
                    startLevel( 200, 2 );
                    break;

                case 67:
                    // Moves to step 68 directly and clears advance, as step 53 does.
                    advance = 0;
                    storyProgress++;
                    actors[ 0 ].savedIndex = 9;
                    break;

                case 72:
                    SpriteSheet.setNumberArg( levelTable[ 0 ][ 0 ], 0 );
                    SpriteSheet.setNumberArg( levelTable[ 0 ][ 1 ], 1 );
                    idleTick = 0;
                    break;

                case 73:
                    // Until puzzle 0 reaches state 4, the entry's text is replaced by text 227
                    // with no speaker at position 64, and the step rewinds to 72 so the puzzle
                    // starts again. In state 4 the step moves on instead.
                    if ( cellLevels[ 0 ] != 4 )
                    {
                        textId = 227;
                        style = 1;
                        speaker = -1;
                        textPosition = 64;
                        storyProgress = 72;
                    }
                    else
                    {
                        storyProgress++;
                        actors[ 0 ].savedIndex = 5;
                    }

                    // Stats 7 and 6 of actor 0 are both capped at 2000 whichever branch ran.
                    if ( actors[ 0 ].stats[ 7 ] > 2000 )
                    {
                        actors[ 0 ].stats[ 7 ] = 2000;
                    }

                    if ( actors[ 0 ].stats[ 6 ] > 2000 )
                    {
                        actors[ 0 ].stats[ 6 ] = 2000;
                    }
                    break;

                case 74:
                    busy = true;
                    // Places actor 4 on effect slot 0's stored position.
                    actors[ 4 ].posX = actorX[ 0 ];
                    actors[ 4 ].posY = actorY[ 0 ];
                    break;

                case 76:
                    leaveScene();
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 79:
                    actors[ 0 ].savedIndex = 4;
                    break;

                case 80:
                    menuCursor = 2;
                    cursorDy = 2;
                    break;

                case 82:
                    actors[ 0 ].stats[ 7 ] = 5500;
                    break;

                case 86:
                    menuCursor = -1;
                    cursorDy = -1;
                    break;

                case 87:
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 88:
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 89:
                    actors[ 0 ].savedIndex = 9;
                    break;

                case 94:
                    startLevel( 223, 1 );
                    break;

                case 96:
                    {
                        // Clearing bit 1 reverses the flag set on actor 0 by steps 1 and 27, and
                        // its first part is set to loop with bit 0x80 set.
                        actors[ 42 ].behaviorFlags &= ~1;
                        actors[ 42 ].setPartAnim( 0, 8 );
                        actors[ 42 ].parts[ 0 ].loops = true;
                        actors[ 42 ].parts[ 0 ].flags |= 0x80;
                        actors[ 0 ].animId = 80;
                        actors[ 0 ].active = false;
                        busy = true;
                        actors[ 4 ].posX = actors[ 42 ].posX;
                        actors[ 4 ].posY = actors[ 42 ].posY;
                        break;
                    }

                case 98:
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 99:
                    // Trigger 6 finishes the event and trigger 19 animates actor 46; any other
                    // trigger only shows the entry's text.
                    if ( trigger == 6 )
                    {
                        leaveScene();
                    }

                    if ( trigger == 19 )
                    {
                        actors[ 46 ].setPartAnim( 0, 1 );
                    }
                    break;

                case 104:
                    leaveScene();
                    break;

                case 109:
                    startLevel( 230, 1 );
                    break;

                case 110:
                    actors[ 0 ].actionState = -1;
                    actors[ 0 ].savedIndex = 0;
                    break;

                case 111:
                    // With fewer than 6 collected, the entry's text is swapped for text 329.
                    if ( subGameState < 6 )
                    {
                        textId = 329;
                    }
                    break;

                case 113:
                    actors[ 0 ].stats[ 5 ] = 10000;
                    break;

                case 114:
                    startLevel( 269, 1 );
                    break;

                case 119:
                    SpriteSheet.setNumberArg( levelTable[ 1 ][ 0 ], 0 );
                    SpriteSheet.setNumberArg( levelTable[ 1 ][ 1 ], 1 );
                    idleTick = 2;
                    break;

                case 120:
                    // Mirrors step 73 for puzzle 1, rewinding to 119. advance is also cleared, so
                    // a failed attempt never moves the step forward.
                    if ( cellLevels[ 1 ] != 4 )
                    {
                        textId = 227;
                        style = 1;
                        speaker = -1;
                        textPosition = 64;
                        advance = 0;
                        storyProgress = 119;
                    }
                    break;

                case 122:
                    fadeLevel = 8;
                    break;

                case 124:
                    fadeLevel = 4;
                    break;

                case 125:
                    actors[ 0 ].active = false;
                    actors[ 0 ].animId = 83;
                    actors[ 1 ].active = false;
                    actors[ 1 ].behaviorFlags |= 1;
                    removeNode( actors[ 1 ].parts[ 0 ] );
                    actors[ 4 ].animId = 20;
                    actors[ 4 ].facing = -1;
                    setScene( -1 );
                    enterMenu();
                    break;

                case 126:
                    leaveScene();
                    break;

                default:
                    break;
            }

            // show the entry's text, with a portrait when a speaker is given
            if ( speaker >= 0 && textId >= 0 )
            {
                badgeTimer = speaker;

                if ( advance == 1 )
                {
                    canceled = true;
                }

                // The dialog name id is 287 plus speaker minus 1, so speaker 1 uses 287 and
                // speaker 3 uses 289.
                showDialog( 287 + ( speaker - 1 ), textId, style, portraitSprite, 0 );
                dialogLocked = true;
            }
            else if ( textId >= 0 )
            {
                badgeTimer = speaker;

                if ( advance == 1 )
                {
                    canceled = true;
                }

                // Text without a speaker is shown at textPosition. Repeat mode 1 also stores the
                // text for repeating and starts dropTimer at 320.
                showMessage( 0, textId, -1, 0, textPosition, style, portraitSprite, 0 );

                if ( repeatMode == 1 )
                {
                    adTimer = textId;
                    dropTimer = 320;
                    boxWidth = style;
                }

                dialogLocked = true;
            }
            else
            {
                // With no text to close, the advance and any pending step save happen immediately.
                // When text is shown they are left to canceled and loopFlag.
                if ( advance == 1 )
                {
                    storyProgress++;
                }

                if ( loopFlag )
                {
                    savedProgress = storyProgress;
                    loopFlag = false;
                }
            }

            byte actionByte;
            // Byte 7 holds the action type in its low 3 bits and a flag in bit 7; byte 8 names the
            // target actor.
            int actionType = ( actionByte = noteData[ pos + 7 ] ) & 7;
            byte actionTarget = noteData[ pos + 8 ];

            Unit actionActor = null;
            // Type 6 reads byte 8 as an argument, not as an actor, so no actor is looked up for
            // it.
            if ( actionTarget >= 0 && actionType != 6 )
            {
                actionActor = actors[ actionTarget ];
            }

            int actionFlag = actionByte >> 7 & 1;

            int actionArg;
            // Byte 9 of 255 passes the caller's param through. Other nonzero values are effect
            // types, replaced by the first slot holding that type, or kept unchanged when no slot
            // does.
            if ( ( actionArg = noteData[ pos + 9 ] & 0xff ) == 255 )
            {
                actionArg = param;
            }
            else if ( actionArg > 0 )
            {
                // map the effect type to its slot
                for ( int slot = 0; slot < 25; slot++ )
                {
                    if ( activeSlots[ slot ] == actionArg )
                    {
                        actionArg = slot;
                        break;
                    }
                }
            }

            int actionArg2;
            // Byte 10 gets the same 255 substitution but no slot mapping.
            if ( ( actionArg2 = noteData[ pos + 10 ] & 0xff ) == 255 )
            {
                actionArg2 = param;
            }

            if ( actionType != 0 )
            {
                // Type 0 starts nothing; type 5 runs clearCameraTarget instead of setCameraTarget.
                if ( actionType == 5 )
                {
                    clearCameraTarget();
                }
                else
                {
                    if ( actionType == 6 )
                    {
                        // At step 84 with target 1, the argument is 1 when key item A is held, 2
                        // for key item B only, and the byte 9 result when neither is held.
                        if ( storyProgress == 84 && actionTarget == 1 )
                        {
                            if ( ammoA > 0 )
                            {
                                actionArg = 1;
                            }
                            else if ( ammoB > 0 )
                            {
                                actionArg = 2;
                            }
                        }
                        else
                        {
                            actionArg = actionTarget;
                        }
                    }

                    setCameraTarget( actionType, actionActor, actionArg, actionArg2, actionFlag );

                    // While a dialog is set to advance on close, the elapsed tick count restarts
                    // and its old value is kept in bonusCount.
                    if ( canceled )
                    {
                        bonusCount = cameraFocusX;
                        cameraFocusX = 0;
                    }
                }
            }

            // Bytes 11 and 12 are scaled by 16, so a byte of 5 gives 80, and the position is tied
            // to the current map.
            camX2 = noteData[ pos + 11 ] * 16;
            bonusCount2 = noteData[ pos + 12 ] * 16;
            triggerMap = mode2;
            // Only the first matching entry in a block is ever run.
            return;
        }
    }

    // Restore the scene state for the saved script step
    final static void resumeScene()
    {
        // Default trigger x, replaced only for saves at step 48.
        camX2 = 80;

        // Saves made before step 90 cannot carry the bit that step 90 sets.
        if ( savedProgress < 90 )
        {
            saveFlags[ 0 ] &= ~2;
        }

        // Only map 0 has restore work; other maps keep the default trigger position.
        switch ( mode2 )
        {
            case 0:
                switch ( savedProgress )
                {
                    case 29:
                        // Replays trigger 10 with param 1. If storyProgress is 29, its case then
                        // repositions actors without restarting the transition or effect
                        // animation.
                        handleEvent( 10, 1 );
                        break;

                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                        // Every save from 32 to 39 restarts the same type-2 action on actor 5.
                        setCameraTarget( 2, actors[ 5 ], 0, 0, 0 );
                        break;

                    case 44:
                        setCameraTarget( 7, null, 202, 0, 0 );
                        break;

                    case 48:
                        camX2 = 480;
                        break;

                    case 54:
                        {
                            actors[ 31 ].setPartAnim( 0, 1 );
                            setCameraTarget( 2, actors[ 31 ], 0, 0, 0 );
                            break;
                        }

                    case 55:
                        actors[ 0 ].actionState = -1;
                        actors[ 0 ].savedIndex = 14;
                        break;

                    case 61:
                        showMessage( 0, 198, -1, 1, -1, 1, null, -1 );
                        setCameraTarget( 7, null, 206, 0, 0 );
                        break;

                    case 66:
                        // If item slot 1 is empty, the script jumps to step 68 with a sound and
                        // behavior 9 on actor 0.
                        if ( extraFlags[ 1 ] == 0 )
                        {
                            storyProgress = 68;
                            queueSoundPlay( 1, -1, 1, 100, 1 );
                            actors[ 0 ].savedIndex = 9;
                        }
                        break;

                    case 75:
                        actors[ 0 ].actionState = -1;
                        actors[ 0 ].savedIndex = 5;
                        break;

                    case 81:
                        setCameraTarget( 7, null, 202, 0, 0 );
                        break;

                    default:
                        break;
                }

                // Saves at or before step 88 reset actor 13's animation.
                if ( savedProgress <= 88 )
                {
                    actors[ 13 ].setPartAnim( 0, 0 );
                }
                break;

            default:
                break;
        }
    }

    // Move the hero to a warp point (-1: the point nearest to the camera)
    final static void warpHero(
        int point
    )
    {
        // Clears the shared move counter and actor 0's path target, with -1 for both coordinates,
        // before the move.
        Unit.moveCounter = 0;
        actors[ 0 ].nextGridX = -1;
        actors[ 0 ].nextGridY = -1;
        actors[ 0 ].animId = 59;
        actors[ 0 ].active = false;

        if ( point == -1 )
        {
            point = nearestWarpPoint( 4 );
        }

        // The waypoint table holds an x and y pair per point starting at point 100; the
        // subtraction binds before the shift. Point 173 reads indices 146 and 147, and both values
        // are shifted into 8-bit fraction units, with 4096 added to y.
        actors[ 18 ].posX = Unit.gridOffsets[ ( point - 100 << 1 ) + 0 ] << 8;
        actors[ 18 ].posY = ( Unit.gridOffsets[ ( point - 100 << 1 ) + 1 ] << 8 ) + 4096;

        // At step 13 the scene refresh is deferred by setting paused instead of running now.
        if ( storyProgress == 13 )
        {
            paused = true;
            return;
        }

        enterMenu();
    }

    // Find the warp point 173..175 closest to the given actor
    final static int nearestWarpPoint(
        int actorIndex
    )
    {
        Unit actor;
        // Actor coordinates shifted right by 12 and waypoints shifted right by 4 end up in the
        // same units. An actor x of 0x5000 and a waypoint x of 0x50 both give 5.
        int tileX = ( actor = actors[ actorIndex ] ).posX >> 12;
        int tileY = actor.posY >> 12;
        int bestDistance = -1;
        int bestPoint = 0;

        for ( int point = 173; point <= 175; point++ )
        {
            int dx = tileX - ( Unit.gridOffsets[ ( point - 100 << 1 ) + 0 ] >> 4 );
            int dy = tileY - ( Unit.gridOffsets[ ( point - 100 << 1 ) + 1 ] >> 4 );
            int absX = dx < 0 ? -dx : dx;
            int absY = dy < 0 ? -dy : dy;

            // Uses Manhattan distance, and -1 marks that no point has been scored yet. Ties keep
            // the lower point, and 0 is returned only if the loop never runs.
            if ( bestDistance < 0 || absX + absY < bestDistance )
            {
                bestDistance = absX + absY;
                bestPoint = point;
            }
        }

        return bestPoint;
    }

    // Allocate the effect slots
    final static void initEffects()
    {
        // Reallocates every slot, so any effects in the old arrays are dropped.
        spriteList = new Actor[ 25 ];
        activeSlots = new int[ 25 ];
        actorX = new int[ 25 ];
        actorY = new int[ 25 ];
        actorState = new int[ 25 ];
        actorAnim = new int[ 25 ];
        actorIndex = new int[ 25 ];
        actorStep = new int[ 25 ];

        for ( int slot = 0; slot < 25; slot++ )
        {
            // Each slot owns one reusable Actor, and sequence -1 marks it idle until
            // spawnEffect configures it.
            spriteList[ slot ] = new Actor( null, 0, 0, null );
            spriteList[ slot ].sequence = -1;
            activeSlots[ slot ] = 0;
            actorX[ slot ] = 0;
            actorY[ slot ] = 0;
            actorState[ slot ] = 0;
            actorAnim[ slot ] = 0;
            actorIndex[ slot ] = 0;
            actorStep[ slot ] = 0;
        }
    }

    // Start an effect in a free slot; returns the slot or -1
    final static int spawnEffect(
        int spriteIndex,
        int animation,
        int type,
        int x,
        int y,
        int velX,
        int velY,
        int flags,
        int layer
    )
    {
        int slot;
        // Scans for the first free slot; a type of 0 passed in would leave the claimed slot
        // counted as free.
        for ( slot = 0; slot < 25 && activeSlots[ slot ] != 0; slot++ ) {}

        if ( slot == 25 )
        {
            return -1;
        }

        Actor effect = spriteList[ slot ];

        // With -1 the slot keeps whatever sprite it last used.
        if ( spriteIndex != -1 )
        {
            effect.sprite = sprites[ spriteIndex ];
        }

        // Animation state is cleared before setSequence so nothing carries over from the slot's
        // previous effect.
        effect.flags = flags;
        effect.scratchY = 0;
        effect.sequence = 0;
        effect.frameIndex = 0;
        effect.subFrame = 0;
        effect.offsetX = 0;
        effect.offsetY = 0;
        effect.paletteIndex = 0;
        effect.setSequence( animation );

        if ( type == 1 )
        {
            // Type 1 effects start on a random frame so several of them do not animate in step.
            effect.frameIndex = randomRange( 0, 4 );
        }

        // effects sorted with the scene sprites
        if ( ( effect.flags & 0x20 ) != 0 )
        {
            switch ( type )
            {
                case 1:
                    effect.scratchY = 1;
                    break;

                case 2:
                case 3:
                    effect.scratchY = 5;
                    break;

                case 4:
                    effect.scratchY = 6;
                    break;

                case 6:
                    effect.scratchY = 7;
                    break;

                case 7:
                    effect.scratchY = 7;
                    break;

                case 15:
                    // Type 15 starts with looping off and then takes depth -1 like types 8, 12 and 14.
                    effect.loops = false;
                    // falls through
                case 8:
                case 12:
                case 14:
                    effect.scratchY = -1;
                    break;

                case 9:
                    effect.scratchY = 1;
                    break;

                case 10:
                    effect.scratchY = 0;
                    break;

                case 11:
                case 16:
                    effect.scratchY = 13;
                    break;

                default:
                    break;
            }

            pushFront( effect );
        }

        activeSlots[ slot ] = type;
        actorX[ slot ] = x;
        actorY[ slot ] = y;
        // Velocities are given in whole units and stored with 8 fraction bits, so velX 2 adds 512
        // per update; x and y are stored as passed.
        actorState[ slot ] = velX << 8;
        actorAnim[ slot ] = velY << 8;
        actorIndex[ slot ] = 0;
        actorStep[ slot ] = layer;

        if ( type == 1 && animation == -1 )
        {
            // A type 1 effect with no animation is marked by timer -1 and sequence -1.
            actorIndex[ slot ] = -1;
            effect.sequence = -1;
        }

        return slot;
    }

    // Advance the effects of one layer
    final static void updateEffects(
        int layer
    )
    {
        for ( int slot = 0; slot < 25; slot++ )
        {
            int type;
            // Only used slots whose layer low byte matches are advanced.
            if ( ( type = activeSlots[ slot ] ) != 0 && layer == ( actorStep[ slot ] & 0xff ) )
            {
                switch ( type )
                {
                    case 4:
                        // Type 4 plays a sound on its first update, then waits for the opening
                        // animation to finish and switches to animation 1 at stage 2. It stays at
                        // stage 2 until the timer holds 30, plays animation 2 at stage 4, and
                        // frees itself with a second sound once that finishes.
                        if ( actorIndex[ slot ] == 0 )
                        {
                            queueSoundPlay( 1, 12, 1, 100, 0 );
                            actorIndex[ slot ] = 1;
                            break;
                        }

                        if ( actorIndex[ slot ] == 1 )
                        {
                            if ( spriteList[ slot ].isAtEnd() )
                            {
                                spriteList[ slot ].setSequence( 1 );
                                actorIndex[ slot ] = 2;
                            }
                            break;
                        }

                        if ( actorIndex[ slot ] == 30 )
                        {
                            spriteList[ slot ].setSequence( 2 );
                            actorIndex[ slot ] = 4;
                            break;
                        }

                        if ( actorIndex[ slot ] == 4 && spriteList[ slot ].isAtEnd() )
                        {
                            queueSoundPlay( 1, 12, 1, 100, 0 );
                            spriteList[ slot ].sequence = -1;
                            activeSlots[ slot ] = 0;
                        }
                        break;

                    case 5:
                        // Type 5 switches to animation 1 when its first animation finishes and is
                        // freed once its timer holds 30.
                        if ( actorIndex[ slot ] == 0 )
                        {
                            if ( spriteList[ slot ].isAtEnd() )
                            {
                                spriteList[ slot ].setSequence( 1 );
                                actorIndex[ slot ] = 2;
                            }
                            break;
                        }

                        if ( actorIndex[ slot ] == 30 )
                        {
                            activeSlots[ slot ] = 0;
                        }
                        break;

                    case 7:
                        // Counts updates; on the 40th it fires trigger 16 into the script and
                        // frees the slot.
                        actorIndex[ slot ]++;

                        if ( actorIndex[ slot ] >= 40 )
                        {
                            handleEvent( 16, 0 );
                            activeSlots[ slot ] = 0;
                        }
                        break;

                    case 16:
                        {
                            // A type 16 effect lives only while the first type-1 effect shows
                            // animation 67. It is freed when that effect shows another animation,
                            // and kept when no type-1 effect exists.
                            int other = 0;
                            while ( true )
                            {
                                if ( other >= 25 )
                                {
                                    break;
                                }

                                if ( activeSlots[ other ] == 1 )
                                {
                                    if ( spriteList[ other ].sequence != 67 )
                                    {
                                        activeSlots[ slot ] = 0;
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

                // Effects still alive after the type logic move by their velocity; sorted ones are
                // then re-sorted by their new y.
                if ( activeSlots[ slot ] != 0 )
                {
                    int oldX = actorX[ slot ];
                    int oldY = actorY[ slot ];
                    int newX = oldX + actorState[ slot ];
                    int newY = oldY + actorAnim[ slot ];
                    actorX[ slot ] = newX;
                    actorY[ slot ] = newY;

                    Actor effect;
                    if ( ( ( effect = spriteList[ slot ] ).flags & 0x20 ) != 0 )
                    {
                        resortNode( actorY[ slot ], effect );
                    }
                }
                else
                {
                    // A freed sorted effect must leave the scene list or it would stay in it after
                    // its slot is reused.
                    Actor effect;
                    if ( ( ( effect = spriteList[ slot ] ).flags & 0x20 ) != 0 )
                    {
                        removeNode( effect );
                    }
                }
            }
        }
    }

    // Draw the effects of one layer that are not sorted with the scene
    final static void drawEffects(
        int layer,
        int originX,
        int originY,
        int cameraX,
        int cameraY
    )
    {
        for ( int slot = 0; slot < 25; slot++ )
        {
            if ( activeSlots[ slot ] != 0 && layer == ( actorStep[ slot ] & 0xff ) )
            {
                Actor effect;
                ( effect = spriteList[ slot ] ).fixedX = actorX[ slot ] - ( cameraX << 8 ) + ( originX << 8 );
                effect.fixedY = actorY[ slot ] - ( cameraY << 8 ) + ( originY << 8 );

                // Sorted effects are drawn with the scene, so only unsorted ones are drawn here;
                // each is drawn before its animation advances.
                if ( ( effect.flags & 0x20 ) == 0 )
                {
                    effect.paint( screenGraphics );
                    effect.advance();
                }
            }
        }
    }

    // Move the camera from the input; returns false when an event took over
    final static boolean updateCamera(
        boolean force
    )
    {
        int scroll;
        // -1 means no scroll input; otherwise the same value is passed to tryMoveDir as both
        // direction and speed.
        if ( ( scroll = firstItemIndex() ) != -1 )
        {
            boolean moved = actors[ 4 ].tryMoveDir( scroll, scroll, force );
            actors[ 4 ].extraA = 0;

            // From step 36 on, pressing key 2 in area type 0 or 7 when the move fails and a hint
            // sprite exists switches to input mode 1 and fires trigger 28. false tells the caller
            // that the script has taken over.
            if ( storyProgress >= 36 && keyStates[ 2 ] > 0 && ( dirX == 0 || dirX == 7 ) && !moved && cursorActor != null )
            {
                setScene( 1 );
                handleEvent( 28, 0 );
                return false;
            }
        }

        // At step 16, if actor 4 touches part 0 of actor 0 and no trigger lies under actor 4,
        // actor 0 gets action 65.
        if ( storyProgress == 16 && isTouching( actors[ 0 ], 0 ) && getCellValue( actors[ 4 ].posX, actors[ 4 ].posY ) == -1 )
        {
            actors[ 0 ].animId = 65;
        }

        int direction = -1;
        int speed = -1;

        // Only one of keys 7 to 10 counts per call, checked in that order. Keys 7 and 8 give
        // directions 2 and 3 at speed 0, and keys 9 and 10 give the same directions at speed 1.
        if ( keyStates[ 7 ] > 0 )
        {
            direction = 2;
            speed = 0;
        }
        else if ( keyStates[ 8 ] > 0 )
        {
            direction = 3;
            speed = 0;
        }
        else if ( keyStates[ 9 ] > 0 )
        {
            direction = 2;
            speed = 1;
        }
        else if ( keyStates[ 10 ] > 0 )
        {
            direction = 3;
            speed = 1;
        }

        if ( direction != -1 && speed != -1 )
        {
            actors[ 4 ].tryMoveDir( direction, speed, force );
        }

        // Read after both possible moves, so it reflects the whole call.
        alarmFlag = actors[ 4 ].isMoving();
        return true;
    }
} // GameCanvas
