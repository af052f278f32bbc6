/*
 * Runs the per-frame update for one game entity of any kind. updateBehavior first scales
 * GLLib.frameTime by speed bonuses into the shared static frameDelta and advances the entity's
 * attached sprites (host, labelView, drawable, extraOverlay) by it. It then dispatches on kind
 * and, within kinds 2, 3 and 4, on state, to a hand-written state machine. Transitions go through
 * setCritterState, changeState or setSpeedFlag and act on later frames. Entities see each other
 * through the static allUnits and reserveUnits arrays, the unitLists heads walked via next, and
 * the static activeObject, cursorX/cursorY and debugMode values.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

/**
 * One class serves every entity kind. kind picks the branch of updateBehavior, and stats is a
 * per-kind scratch array whose slots mean different things in each branch; for example, kind 2
 * keeps a walk destination in slots 1 and 2, while kind 3 uses slot 2 as a bouncing offset and
 * slot 3 as its step.
 */
final class GameEntity {

    /**
     * Current object of interest: the unit a kind 3 defense shoots at, the unit or structure a
     * kind 4 unit attacks or follows, the unit a kind 2 critter chases. The update nulls it
     * whenever it leaves range or stops passing isAttackable, so every use checks isAttackable or
     * null first.
     */
    GameEntity target;
    /**
     * Shared by all entities. In the shown code it is recomputed in kind 3 state 0 as whether a
     * summed count is above zero. It is read as the attack permission for isType11 defenses, so
     * one entity's setup decides the behavior of all of them.
     */
    static boolean debugMode = false;
    /**
     * Shared selection holder. Kind 3 auto-selection and the mapLoaded check run only when it is
     * null or not isMarked, so a marked active object blocks both.
     */
    static GameEntity activeObject;
    /**
     * Only ever set to true in this method, by a kind 3 entity that is selectable and has unit
     * flag 3 while the engine is idle and state three is active.
     */
    private static boolean mapLoaded;
    /**
     * Stands in for a marked target's position in kind 4 state 9, which checks whether the walk
     * destination lies inside that target's footprint.
     */
    static int cursorX;
    static int cursorY;
    /**
     * Sub-state of the current kind, dispatched by the inner switches. The same number means
     * different things per kind: 5 is attack for kinds 2 and 3 but chase for kind 4.
     */
    int state;
    /**
     * Position used for distance checks, for toCellX/toCellY cell lookups and, in state 11, as the
     * origin for velocity steps.
     */
    int posX;
    int posY;
    /**
     * Per-kind timers and latches. For kind 4, 10 and 11 are a move destination (non-positive
     * means none), 14 a post-attack wait, 15 a wander timer, 16 a one-hit-per-swing latch and 26 a
     * 1000 ms repeat timer. For kind 3, 12 is the reload countdown, 13 a one-shot latch, 14 a shot
     * counter and 26 a restore timer.
     */
    int[] stats;
    /**
     * The code calls updatePart(0) before reading this, then treats it as a rectangle:
     * Engine.isEmptyRect tests it, centerX and midpoint give its aim point, and Engine.sameCells
     * compares it with another entity's partsB or cellCache.
     */
    private int[] areaTags;
    /**
     * Filled before use by updatePart(1) on the other unit and compared with a transport's
     * areaTags, in either argument order, to decide which units it catches or hits.
     */
    private int[] partsB;
    /**
     * Filled by updatePart(2). Elements 0 and 1 are the shot origin, and the averages of 0 with 2
     * and of 1 with 3 give the impact-effect position; an empty rect means no hit this frame.
     */
    private int[] cellCache;
    /**
     * Passed to Engine.isValidLayout to decide whether sounds, menus and spawned actors' parts are
     * produced for this entity.
     */
    int[] bounds = new int[4];
    /**
     * Walked from unitLists[1] in the wall and type 62 checks; a null link ends the walk.
     */
    GameEntity next;   // intrusive list link
    /**
     * Consulted only when retargeting a kind 4 unit: a current kind 3 resource or wall target is
     * replaced only while this one is not attackable.
     */
    private GameEntity backup;
    /**
     * Main animated sprite. It is advanced every frame, replaced through bindSprite, and removed
     * by clearDrawable when its sheet's animation reports done.
     */
    Sprite drawable;
    /**
     * Static, so it holds only the entity currently being updated. It is rewritten from
     * GLLib.frameTime at every call, which keeps speed bonuses from compounding across entities or
     * frames.
     */
    private static int frameDelta;
    /**
     * Group parity decides on which frames a kind 3 entity may fire. The value is also handed to
     * setPhase on every actor the entity spawns.
     */
    int group;
    /**
     * Selects the outer switch branch; -1 makes the entity unlink itself on every update.
     */
    int kind;
    /**
     * Base sprite. Its flags follow status flag 1 each frame, and state 12 reads getFrame from it,
     * so a kind 4 entity reaching state 12 needs a non-null host.
     */
    private Sprite host;
    /**
     * Only advanced by frameDelta here; no other logic reads it.
     */
    private Sprite labelView;
    /**
     * Secondary effect sprite. A non-view overlay is dropped once its animation is done, while a
     * busy view overlay is rebound to slotViews[29] instead.
     */
    private Sprite extraOverlay;
    /**
     * When present, kind 4 movement states face its posX/posY before each advanceMove step; state
     * 5 uses its presence to decide whether to halt movement.
     */
    private MoveOrder animator;
    /**
     * Bounce velocity for kind 4 state 11, added to posX/posY to probe the next pixel. A component
     * is negated in place when the probe logic picks a reflection.
     */
    private int velX;
    private int velY;
    /**
     * Read only in the kind 4 isIdle2 branch. There it re-applies setActive2 and moves a unit with
     * an attackable target into state 5, unless it is already in state 3, 4, 5 or 7.
     */
    private static boolean autoAttack = false;
    /**
     * Ten-slot registry for isIdle2 units. A dying isIdle2 unit removes itself from here rather
     * than from allUnits.
     */
    private static GameEntity[] reserveUnits = new GameEntity[10];
    /**
     * 110-slot registry scanned by kind 3 defenses and transports when looking for kind 4 targets;
     * null slots are skipped. Non-isIdle2 units remove themselves on death.
     */
    private static GameEntity[] allUnits = new GameEntity[110];
    /**
     * Heads of linked entity lists; index 1 is walked through next by walls and type 62 transports
     * to find kind 4 units.
     */
    static GameEntity[] unitLists;
    /**
     * State restored after a kind 3 restore timer expires. Only 1 and 2 are restored; any other
     * value ends the wait through completeBuild instead.
     */
    int defaultStance;

    /**
     * Per-frame entry point. The order is: bail out on status flag 8, sync the host hide flag,
     * compute frameDelta, advance the sprites and resolve finished animations, then run
     * kind-specific logic unless status flag 16 is set. Sprites therefore keep animating for
     * exiting entities, but not for locked ones.
     */
    private void updateBehavior() {

                // Never reassigned. In kind 4 state 7 it is the setMoving value used when
                // isActive2 equals isIdle2.
                boolean movingDefault = true;
                // Set to 1 only in kind 4 state 5 when stats[19] is non-zero. It then lets an
                // unreachable target trigger chooseNextAction or state 13.
                int retargetRoll = 0;
                // Status flag 8 freezes the entity completely: no sprite advance, no timers, no
                // state logic.
                boolean isLocked = hasStatusFlag(8);
                if(isLocked)
                    return;

                if(host != null)
                {
                    // Recomputed from status flag 1 every frame through combineFlags or
                    // clearLowBit, so the host's flags track that status instead of being set
                    // once.
                    int formNotHide = host.flags;
                    if(hasStatusFlag(1))
                    {
                        host.flags = combineFlags(formNotHide, 1);
                    } else
                    {
                        host.flags = clearLowBit(formNotHide, 1);
                    }
                }

                Sprite newSprite;
                // Starts from the raw frame time on every call; the bonuses below multiply this
                // fresh value. Example: a 40 ms frame for a kind 4 unit with a boost becomes 80
                // before the slot bonus is applied.
                frameDelta = GLLib.frameTime;

                // Speed bonus applied to this frame's animation time
                if(kind == 4)
                {
                        // hasBoost doubles animation time for kind 4; the kind 4 AI applies the
                        // same doubling separately to its own timers.
                        if(hasBoost())
                        {
                            frameDelta = frameDelta * 200 / 100;
                        }
                        if(!Engine.isIdleState())
                        {
                            int speedBonus = 0;
                            // The first slot bonus applies only when testHit passes with the
                            // unit's inverted isIdle2 status, and only outside the idle state.
                            if(Engine.testHit(0, 2, !isIdle2()))
                            {
                                int slotAmount = Engine.getSlotAmount(0, 2, 11);
                                speedBonus = speedBonus + slotAmount;
                            }
                            // Percent bonus, multiplied before dividing to keep precision.
                            // Example: speedBonus 25 and frameDelta 40 give 125 * 40 / 100 = 50; a
                            // bonus of 0 leaves the value unchanged.
                            frameDelta = (100 + speedBonus) * frameDelta / 100;
                        }
                } else
                if(kind == 3)
                {
                        // Kind 3 sums two slot bonuses, the first only for isTypeTwo entities. The
                        // scaling below always runs, and with no bonus it multiplies by 100/100.
                        int speedBonus = 0;
                        if(!Engine.isIdleState())
                        {
                            if(Engine.testHit(1, 2, false) && isTypeTwo())
                            {
                                speedBonus = speedBonus + Engine.getSlotAmount(1, 2, 11);
                            }
                            if(Engine.testHit(1, 4, false))
                            {
                                int slotAmount2 = Engine.getSlotAmount(1, 4, 11);
                                speedBonus = speedBonus + slotAmount2;
                            }
                        }
                        frameDelta = (100 + speedBonus) * frameDelta / 100;
                }

                // All attached sprites advance by the same scaled delta, so boosted entities
                // animate faster as a whole.
                if(host != null)
                {
                    host.advance(frameDelta);
                }

                if(labelView != null)
                {
                    labelView.advance(frameDelta);
                }

                if(drawable != null)
                {
                    drawable.advance(frameDelta);

                    // A busy view sprite is rebound to slotViews[29] at the animation from
                    // TileRules.rules[getTileHeight() - 1][1]. getTileHeight must therefore be at
                    // least 1, or the row index is -1 and throws.
                    if(isViewType(drawable))
                    {
                        if(isViewBusy(drawable))
                        {
                            newSprite = bindSprite(Engine.slotViews[29], drawable, TileRules.rules[getTileHeight() - 1][1], -1);
                            drawable = newSprite;
                        }
                    } else
                    if(hasOrderType(drawable))
                    {
                        // Order-type sprites are removed as soon as they report busy.
                        if(isViewBusy(drawable))
                        {
                            clearDrawable();
                        }
                    } else
                    if(isKind31(drawable) || isKind30(drawable))
                    {
                        isKind31(drawable);
                        // For these two sheet kinds, a finished index 3 animation is nudged with
                        // setOffset(0, -1) and stays. A finished index 2 animation is removed and
                        // triggers tickProduction(true), so the production tick waits for that
                        // animation to end.
                        if(drawable.getIndex() == 3 && drawable.isAnimDone())
                        {
                            drawable.setOffset(0, -1);
                        } else
                        if(drawable.getIndex() == 2 && drawable.isAnimDone())
                        {
                            clearDrawable();
                            tickProduction(true);
                        }
                    }
                }
                if(extraOverlay != null)
                {
                    extraOverlay.advance(frameDelta);
                    if(isViewType(extraOverlay))
                    {
                        if(isViewBusy(extraOverlay))
                        {
                            // Same rebinding rule as drawable, with the same getTileHeight lower
                            // bound.
                            extraOverlay = bindSprite(Engine.slotViews[29], extraOverlay, TileRules.rules[getTileHeight() - 1][1], -1);
                        }
                    } else
                    if(extraOverlay.isAnimDone())
                    {
                        // Dropping the reference is what ends a one-shot overlay effect.
                        extraOverlay = null;
                    }
                }

                // Status flag 16 skips all behavior below but, unlike flag 8, still lets the
                // sprites above animate.
                boolean isExiting = hasStatusFlag(16);
                if(!isExiting)
                {
                    switch(kind)
                    {
                    default:
                        break;

                    case -1:
                        // A kind -1 entity calls unlink on every update it receives.
                        unlink();
                        break;

                    case 2:
                        // Critter machine: 0 initialises, 1 waits, 2 walks to a random cell, 4
                        // chases target, 5 attacks, 6 returns to a kind 1 unit and ends in state
                        // 3.
                        switch(state)
                        {
                        case 0:
                            // A resting critter skips straight to state 3. Otherwise it starts
                            // waiting in state 1, and one with variants gets a random 0 or 1 in
                            // stats[7]. The sprite and path are prepared in both cases.
                            if(isResting())
                            {
                                setCritterState(3);
                            } else
                            {
                                setCritterState(1);
                                if(hasVariants())
                                {
                                    stats[7] = Engine.randomRange(0, 1);
                                }
                            }
                            prepareCritterSprite();
                            prepareCritterPath();
                            break;

                        case 1:
                            // stats[8] is the idle countdown. When it runs out, it is refilled
                            // with 5000 to 10000 and a new wander cell is sought.
                            stats[8] -= GLLib.frameTime;
                            if(stats[8] <= 0)
                            {
                                stats[8] = Engine.randomRange(5000, 10000);
                                // The do/while tries at most ten random cells. If all are blocked
                                // the critter stays in state 1 and retries only after the new
                                // countdown.
                                int tries = 10;
                                // Pick a random free cell to walk to
                                do
                                {
                                    int cellX = Engine.randomRange(0, getGridCols() - 1);
                                    int cellY = Engine.randomRange(0, getGridRows() - 1);
                                    if(!isCellBlocked(cellX, cellY))
                                    {
                                        // The destination is the cell's pixel position with 9216
                                        // added to X; state 4 compares posX/posY against these
                                        // same slots.
                                        stats[1] = cellToPixelX(cellX, cellY) + 9216;
                                        stats[2] = cellToPixelY(cellX, cellY);
                                        setCritterState(2);
                                        break;
                                    }
                                } while(--tries > 0);
                            }
                            break;

                        case 2:
                            // When stepAlongPath returns true the critter goes back to waiting.
                            if(stepAlongPath())
                            {
                                setCritterState(1);
                            }
                            break;

                        case 4:
                            // The chase lasts while the target is attackable and busy. At the end
                            // of each path, a distance under 20 from stats[1]/stats[2] starts the
                            // attack, otherwise a new path is computed. If the target fails, the
                            // code falls through to the return walk.
                            if(isAttackable(target) && target.isBusy())
                            {
                                if(stepAlongPath())
                                {
                                    if(Engine.distanceSq(posX, posY, stats[1], stats[2]) < 20)
                                    {
                                        setCritterState(5);
                                    } else
                                    {
                                        repathToTarget();
                                    }
                                }
                                break;
                            }
                            // The return target comes from findUnitOfKind(1), and state 6 walks
                            // there.
                            setParent(findUnitOfKind(1));
                            setCritterState(6);
                            break;

                        case 5:
                            // updatePart(2) refreshes cellCache first. Sound 24 starts only when
                            // there is a hit area, the sound is not already playing and the layout
                            // is valid, so overlapping frames do not restart it.
                            updatePart(2);
                            if(!Engine.isEmptyRect(cellCache) && !Engine.isSoundPlaying(24) && Engine.isValidLayout(bounds))
                            {
                                Engine.playSound(24);
                            }
                            if(isAttackable(target) && target.isBusy())
                            {
                                break;
                            }
                            setParent(findUnitOfKind(1));
                            setCritterState(6);
                            break;

                        case 6:
                            // Arrival after returning puts the critter into state 3, which this
                            // switch does not handle, so it stays there.
                            if(stepAlongPath())
                            {
                                setCritterState(3);
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    case 3:
                        // Kind 3 logic runs only while Engine.isIdOn(10000) holds.
                        if(Engine.isIdOn(10000))
                        {
                            // Auto-selection needs all of: engine idle, no marked active object,
                            // state one active and unit flag 1. Input is enabled only if the
                            // entity is also selectable.
                            if(Engine.isIdleState() && (activeObject == null || !activeObject.isMarked()) && Engine.isStateOneActive() && hasUnitFlag(1))
                            {
                                setSelected(true);
                                if(isSelectable())
                                {
                                    setInputEnabled(true);
                                }
                                isSelectable();
                            }
                            if(Engine.isIdleState() && (activeObject == null || !activeObject.isMarked()) && Engine.isStateThreeActive() && hasUnitFlag(3) && isSelectable())
                            {
                                mapLoaded = true;
                            }
                            // A held touch activates a selectable entity that is not marked or
                            // busy, but only when the engine's timeout flag is set.
                            if(Engine.isTouchHeld() && isSelectable() && !isMarked() && Engine.isTimeoutFlagSet() && !isBusy())
                            {
                                activate();
                            }

                            if(!isFinished())
                            {
                                tryAttach(this);
                            }

                            switch(state)
                            {
                            default:
                                break;

                            case 0: // '\0'
                                // One-time setup guarded by isDone. It ends with changeState(4),
                                // so it runs on a single frame unless changeState leaves the state
                                // at 0.
                                if(!isDone())
                                {
                                    if(isMarkerType())
                                    {
                                        drawable = bindSprite(Engine.slotViews[37], drawable, 0, -1);
                                    } else
                                    {
                                        emitSelectionMarker();
                                    }
                                    // Transports drop to z layer -1 and start highlighted only
                                    // outside the idle state. Walls start highlighted exactly when
                                    // the engine is idle.
                                    if(isTransport())
                                    {
                                        setZLayer(-1);
                                        if(!Engine.isIdleState())
                                        {
                                            setHighlight(true);
                                        }
                                    }
                                    if(isWall())
                                    {
                                        if(Engine.isIdleState())
                                        {
                                            toggleHighlight(true);
                                        } else
                                        {
                                            toggleHighlight(false);
                                        }
                                    }
                                    // Sums a population from one of three sources, sound-enabled
                                    // PvP slots, in-game level scores or item counts. debugMode
                                    // becomes true when the total is positive. Example: slots {0,
                                    // 2, 0} sum to 2, enabling attacks for isType11 defenses.
                                    if(!Engine.isIdleState() && isType11() && !Engine.menuLocked)
                                    {
                                        int popCount = 0;
                                        if(Engine.isSoundEnabled())
                                        {
                                            for(int i = 0; i < SocialManager.pvpMonsterSlots.length; i++)
                                            {
                                                popCount += SocialManager.pvpMonsterSlots[i];
                                            }

                                        } else
                                        if(Engine.isInGame())
                                        {
                                            for(int i = 0; i < 10; i++)
                                            {
                                                popCount += Engine.getLevelScore(i);
                                            }

                                        } else
                                        {
                                            for(int i = 0; i < 10; i++)
                                            {
                                                popCount += Engine.getItemCount(i, 0);
                                            }

                                        }
                                        GameEntity.debugMode = popCount > 0;
                                    }
                                    changeState(4);
                                    setFloorValue(getBuildTime());
                                    refreshOrderTarget();
                                }
                                break;

                            case 1: // '\001'
                            case 2: // '\002'
                            case 3: // '\003'
                                {
                                    // States 1 to 3 share this wait. Status flag 1024 is cleared
                                    // on every frame the entity spends here.
                                    clearStatusFlag(1024);
                                    if(hasRestoreTimer())
                                    {
                                        // The restore timer is clamped to 0 or decremented, then
                                        // acted on in the same frame. Example: stats[26] = 30 with
                                        // a 40 ms frame becomes -10, so the stance is restored
                                        // this frame.
                                        if(stats[26] <= 0)
                                        {
                                            stats[26] = 0;
                                        } else
                                        {
                                            stats[26] -= GLLib.frameTime;
                                        }
                                        if(stats[26] <= 0)
                                        {
                                            // Only stances 1 and 2 are valid restore targets; any
                                            // other value finishes the build instead.
                                            if(defaultStance != 1 && defaultStance != 2)
                                            {
                                                completeBuild();
                                                break;
                                            }
                                            changeState(defaultStance);
                                        }
                                        break;
                                    }
                                    // The build completes once progress reaches or passes the
                                    // total, including when the total is 0.
                                    if(getBuildProgress() >= getBuildTotal())
                                    {
                                        completeBuild();
                                        break;
                                    }
                                    int tileHeight = getTileHeight();
                                    getBuildProgress();
                                    getBuildTotal();
                                    // The build animation row comes from the tile height read just
                                    // above and is set only while not suspended and isOwnerReady.
                                    if(!isSuspended() && isOwnerReady())
                                    {
                                        setAnimation(TileRules.rules[tileHeight - 1][1], 1);
                                    }
                                    break;
                                }

                            case 4: // '\004'
                                // A positive stats[28] skips all of state 4, including attacks and
                                // the wall check; it is counted down below only for infantry-like
                                // entities.
                                if(stats[28] > 0)
                                {
                                    break;
                                }
                                tickProduction(false);
                                // In the idle state, a type 3 entity shows a working indicator
                                // (sprites[35] index 0 plus a slotViews[28] overlay) while its
                                // task slot holds a task that fits. It rebinds only when not
                                // already showing, so the animation is not restarted every frame.
                                if(isType3() && Engine.isIdleState())
                                {
                                    boolean canWork = false;
                                    if(this != null && isType3() && Engine.isIdleState())
                                    {
                                        // getProgress returns a negative index when there is no
                                        // task, and that leaves canWork false.
                                        int taskIdx = Engine.getProgress(this);
                                        if(taskIdx >= 0)
                                        {
                                            // The task type is column 3 of the task's slotData
                                            // row, narrowed to int.
                                            int taskType = (int)Engine.slotData[taskIdx][3];
                                            if(!Engine.isSlotFree(taskIdx) && Engine.canFitSlot(taskType))
                                            {
                                                canWork = true;
                                            }
                                        }
                                    }
                                    if(canWork && !hasOrderType(drawable))
                                    {
                                        if(drawable == null || drawable.getSheet() != Engine.sprites[35] || drawable.getIndex() != 0)
                                        {
                                            drawable = bindSprite(Engine.sprites[35], drawable, 0, -1);
                                            extraOverlay = bindSprite(Engine.slotViews[28], extraOverlay, 0, -1);
                                        }
                                    } else
                                    if(drawable != null && drawable.getSheet() == Engine.sprites[35] && drawable.getIndex() == 0)
                                    {
                                        clearDrawable();
                                    }
                                }

                                boolean canAttack;
                                // Attacking is never allowed while idle, and only for
                                // infantry-like entities or transports. isType11 follows the
                                // shared debugMode, and the rest count down the reload in
                                // stats[12], which state 5 sets.
                                if(Engine.isIdleState())
                                {
                                    canAttack = false;
                                } else
                                if(!isInfantryLike() && !isTransport())
                                {
                                    canAttack = false;
                                } else
                                if(isType11())
                                {
                                    canAttack = GameEntity.debugMode;
                                } else
                                {
                                    stats[12] -= GLLib.frameTime;
                                    canAttack = stats[12] <= 0;
                                }
                                // Units of odd and even groups act on alternating frames
                                if(canAttack && (group % 2 == 0 || GLLib.frameCount % 2 == 0) && (group % 2 != 0 || GLLib.frameCount % 2 != 0))
                                {
                                    if(isTransport())
                                    {
                                        // A transport attaches to the first unit in allUnits order
                                        // whose partsB equals its own areaTags, then clears its
                                        // highlight. The candidate must be kind 4, subtype six,
                                        // not isIdle2 and not subtype three.
                                        updatePart(0);
                                        for(int i = 0; i < allUnits.length; i++)
                                        {
                                            GameEntity unit = allUnits[i];
                                            if(unit != null && unit.kind == 4 && unit.isSubtypeSix() && !unit.isIdle2() && !unit.isSubtypeThree())
                                            {
                                                unit.updatePart(1);
                                                if(Engine.sameCells(areaTags, unit.partsB))
                                                {
                                                    setParent(unit);
                                                    setHighlight(false);
                                                    break;
                                                }
                                            }
                                        }

                                    } else
                                    {
                                        boolean inRange = false;
                                        // The current target is kept only while Engine.distanceSq
                                        // from this entity's getScreenX2/getScreenY2 lies within
                                        // [getBodyHeight, getBodyWidth], with both ends inclusive.
                                        if(isAttackable(target))
                                        {
                                            int screenX = getScreenX2();
                                            int screenY = getScreenY2();
                                            int minRange = getBodyHeight();
                                            int maxRange = getBodyWidth();
                                            int distToTarget = Engine.distanceSq(screenX, screenY, target.posX, target.posY);
                                            inRange = distToTarget >= minRange && distToTarget <= maxRange;
                                        }
                                        if(!inRange)
                                        {
                                            target = null;
                                            int minRange = getBodyHeight();
                                            int maxRange = getBodyWidth();
                                            int screenX = getScreenX2();
                                            int screenY = getScreenY2();
                                            // Nearest-target search. Because the test is <=
                                            // minDistance, ties go to the later slot in allUnits.
                                            // Example: units at distance 50 in slots 3 and 8 end
                                            // with slot 8.
                                            int minDistance = 0x7fffffff;
                                            for(int i = 0; i < allUnits.length; i++)
                                            {
                                                GameEntity unit = allUnits[i];
                                                if(unit != null && unit.kind == 4 && unit.isSubtypeSix() && !unit.isIdle2())
                                                {
                                                    int distanceToUnit = Engine.distanceSq(screenX, screenY, unit.posX, unit.posY);
                                                    if(distanceToUnit >= minRange && distanceToUnit <= maxRange && distanceToUnit <= minDistance)
                                                    {
                                                        setParent(unit);
                                                        minDistance = distanceToUnit;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // With a valid target, isType11 only calls refreshCells.
                                    // Others may arm a special attack: when full, level 3 or more,
                                    // not carrying and under 20 on a 0 to 100 roll, stats[15]
                                    // becomes 3. Then they enter the firing state 5.
                                    if(isAttackable(target))
                                    {
                                        if(isType11())
                                        {
                                            refreshCells();
                                        } else
                                        {
                                            if(isFull() && getLevel() >= 3 && !hasCarry() && Engine.randomRange(0, 100) < 20)
                                            {
                                                stats[15] = 3;
                                            }
                                            changeState(5);
                                        }
                                    } else
                                    {
                                        target = null;
                                    }
                                }

                                // Walls scan list 1 for kind 4 units on their cells. noneInside
                                // starts as isInUpperGroup(). Upper-group walls turn the highlight
                                // off when no kind 4 unit is inside; others only switch it on for
                                // a matching isIdle2 or subtype three unit.
                                if(isWall() && (!Engine.isIdleState() || Engine.isCityInfoValid()))
                                {
                                    GameEntity unit = unitLists[1];
                                    boolean noneInside = isInUpperGroup();
                                    for(; unit != null; unit = unit.next)
                                    {
                                        if(isInUpperGroup())
                                        {
                                            if(unit.kind == 4 && containsPoint(toCellX(unit.posX, unit.posY), toCellY(unit.posX, unit.posY)))
                                            {
                                                noneInside = false;
                                                break;
                                            }
                                        } else
                                        if(unit.kind == 4 && (unit.isIdle2() || !unit.isIdle2() && unit.isSubtypeThree()) && containsPoint(toCellX(unit.posX, unit.posY), toCellY(unit.posX, unit.posY)))
                                        {
                                            toggleHighlight(true);
                                            break;
                                        }
                                    }
                                    if(noneInside)
                                    {
                                        toggleHighlight(false);
                                    }
                                }
                                break;

                            case 5: // '\005'
                                // Transports fire once. Type 62 hits every matching list 1 unit
                                // whose partsB equals its areaTags. When isOwnerReady, type 61
                                // spawns a type 48 entity carrying the attack range, and the
                                // transport unlinks itself.
                                if(isTransport())
                                {
                                    GameEntity unit = unitLists[1];
                                    if(getType() == 62)
                                    {
                                        updatePart(0);
                                        for(; unit != null; unit = unit.next)
                                        {
                                            if(unit.kind == 4 && !unit.isIdle2() && unit.isSubtypeSix())
                                            {
                                                unit.updatePart(1);
                                                if(Engine.sameCells(unit.partsB, areaTags))
                                                {
                                                    onEvent(unit, getAttackRange(), -1);
                                                }
                                            }
                                        }
                                    }
                                    if(isOwnerReady())
                                    {
                                        if(getType() == 61)
                                        {
                                            GameEntity spawned = createUnit2(getScreenX2(), getScreenY2(), 48, 8);
                                            spawned.notifyView(8, 1);
                                            spawned.setTertiaryValue(getAttackRange());
                                        }
                                        unlink();
                                    }
                                    break;
                                }
                                if(target != null)
                                {
                                    // Volley mode needs isTypeTwo, level 5 or more, and at least
                                    // four single shots counted in stats[14]. The stats[13] latch
                                    // limits each attack cycle to one volley.
                                    if(isTypeTwo() && getLevel() >= 5 && stats[14] >= 4)
                                    {
                                        updatePart(2);
                                        target.updatePart(0);
                                        if(!Engine.isEmptyRect(cellCache) && !Engine.isEmptyRect(target.areaTags) && stats[13] == 0)
                                        {
                                            stats[13] = 1;
                                            int startX = cellCache[0];
                                            int startY = cellCache[1];
                                            int aimX = centerX(target.areaTags);
                                            int aimY = midpoint(target.areaTags);
                                            int aimAngle = GLLib.angle(aimX - startX, aimY - startY);
                                            int aimDistance = Engine.distanceSq(startX, startY, aimX, aimY);
                                            // Ten shots start at aimAngle - 64 and step by 12.
                                            // Example: aimAngle 100 gives 36, 48, 60 and so on up
                                            // to 144.
                                            int firstAngle = aimAngle - 64;
                                            // Fan of ten shots spread around the aim direction
                                            for(int i = 0; i < 10; i++)
                                            {
                                                int shotAngle = firstAngle + i * 12;
                                                // Each endpoint is the start plus cos and sin of the
                                                // shot angle times the distance to the aim point, so
                                                // all shots reach about as far as the target.
                                                int shotX = GLLib.cos(shotAngle) * aimDistance + startX;
                                                int shotY = GLLib.sin(shotAngle) * aimDistance + startY;
                                                boolean onScreen = Engine.isValidLayout(bounds);
                                                GameEntity unit = spawnActor(startX, startY, shotX, shotY, getAnimationId(), onScreen);
                                                unit.setMoving(false);
                                                unit.setPhase(group);
                                                unit.setWorkTimers(kind, getType(), getLevel());
                                                unit.setAltDelay(getAttackRange());
                                            }

                                            // Resetting the counter means another four single
                                            // shots are needed before the next volley.
                                            stats[14] = 0;
                                        }
                                    } else
                                    {
                                        // A single shot fires only once both rects are non-empty
                                        // and the stats[13] latch is clear. It bumps the volley
                                        // counter and is parented to the target, unlike volley
                                        // shots.
                                        updatePart(2);
                                        target.updatePart(0);
                                        if(!Engine.isEmptyRect(cellCache) && !Engine.isEmptyRect(target.areaTags) && stats[13] == 0)
                                        {
                                            stats[14]++;
                                            stats[13] = 1;
                                            GameEntity unit = spawnActor(cellCache[0], cellCache[1], centerX(target.areaTags), midpoint(target.areaTags), getAnimationId(), Engine.isValidLayout(bounds));
                                            unit.setParent(target);
                                            unit.setMoving(false);
                                            unit.setPhase(group);
                                            unit.setWorkTimers(kind, getType(), getLevel());
                                            unit.setAltDelay(getAttackRange());
                                        }
                                    }
                                }
                                // At the end of the firing animation: decrement the special
                                // counter, release the shot latch, return to state 4 and compute
                                // the next reload.
                                if(isOwnerReady())
                                {
                                    stats[15]--;
                                    stats[13] = 0;
                                    changeState(4);
                                    int dataId = getType();

                                    int tier = getLevel() - 1;
                                    // The reload comes from the table cell found by the two slot
                                    // lookups, column 16, row level - 1. Percent slot bonuses cut
                                    // it outside the idle state. Example: 2000 with a 25 reduction
                                    // becomes 1500. Full and carrying gives 0; an unknown data ID
                                    // falls back to 2000.
                                    int sizeBit = Engine.findSlotValue(dataId);
                                    int colBit = Engine.findSlotSecondValue(dataId);
                                    int range;
                                    if(sizeBit != -1 && colBit != -1)
                                    {
                                        range = Engine.getValue(sizeBit, colBit, 16, tier);
                                        if(!Engine.isIdleState())
                                        {
                                            int reduction = 0;
                                            if(Engine.testHit(1, 2, false) && isTypeTwo())
                                            {
                                                reduction = reduction + Engine.getSlotAmount(1, 2, 11);
                                            }
                                            if(Engine.testHit(1, 4, false))
                                            {
                                                int slotAmount = Engine.getSlotAmount(1, 4, 11);
                                                reduction = reduction + slotAmount;
                                            }
                                            range = (100 - reduction) * range / 100;
                                        }
                                        if(isFull() && hasCarry())
                                        {
                                            range = 0;
                                        }
                                    } else
                                    {
                                        new StringBuffer("can't find Data ID ").append(dataId).append(" to read defence attack range");
                                        new Throwable();
                                        range = 2000;
                                    }
                                    // This value is what state 4 counts down before canAttack
                                    // becomes true.
                                    stats[12] = range;
                                }
                                break;

                            case 6: // '\006'
                                // When isOwnerReady, state 6 gives way to state 7, which this
                                // switch does not handle.
                                if(isOwnerReady())
                                {
                                    changeState(7);
                                }
                                break;
                            }
                            if(!Engine.isIdleState())
                            {
                                // Outside idle, stats[11] and the infantry-like stats[28] drain by
                                // frame time. stats[27] drains by 5 every fifth frame, each drain
                                // paired with updateCombat(5, 1).
                                if(stats[11] > 0)
                                {
                                    stats[11] -= GLLib.frameTime;
                                }
                                if(stats[27] > 0 && GLLib.frameCount % 5 == 0)
                                {
                                    stats[27] -= 5;
                                    updateCombat(5, 1);
                                }
                                if(isInfantryLike() && stats[28] > 0)
                                {
                                    stats[28] -= GLLib.frameTime;
                                }
                            } else
                            if(isEnabled())
                            {
                                // In the idle state, stats[2] bounces between 0 and 12 using
                                // stats[3] as its step. Example: if the scaled step is 4 it goes
                                // 0, 4, 8, 12, then the step reverses to -4, giving 8, 4, 0, and
                                // the step is zeroed so it stops.
                                stats[2] += Engine.scaleByFps(stats[3]);
                                if(stats[2] >= 12)
                                {
                                    stats[2] = 12;
                                    stats[3] = -stats[3];
                                } else
                                if(stats[2] <= 0)
                                {
                                    stats[2] = 0;
                                    stats[3] = 0;
                                }
                            }
                        }
                        break;

                    case 4: // '\004'
                        // Kind 4 logic runs only while Engine.isIdOn(10001) holds.
                        if(Engine.isIdOn(10001))
                        {
                            // A highlight boost skips the AI, timers and recovery check, but the
                            // state switch below still runs.
                            if(!hasHighlightBoost())
                            {
                                if(!Engine.isIdleState() && state != 0 && state != 6)
                                {
                                    // Boosted units drain timers twice as fast. Each timer is
                                    // decremented only while positive, so it can end up to one
                                    // frame's time below zero and stop there.
                                    int elapsed = GLLib.frameTime;
                                    if(hasBoost())
                                    {
                                        elapsed = elapsed * 200 / 100;
                                    }

                                    if(stats[14] > 0)
                                    {
                                        stats[14] -= elapsed;
                                    }
                                    if(stats[25] > 0)
                                    {
                                        stats[25] -= elapsed;
                                    }
                                    if(stats[26] > 0)
                                    {
                                        stats[26] -= elapsed;
                                    }

                                    // State 11 is a forced bounce and ignores targeting decisions
                                    // until it ends.
                                    if(state != 11)
                                    {
                                        if(isIdle2())
                                        {
                                            if(autoAttack)
                                            {
                                                setActive2(isActive2());
                                                if(isAttackable(target)
                                                    && state != 3 && state != 4
                                                    && state != 5 && state != 7)
                                                {
                                                    setSpeedFlag(5);
                                                }
                                            }

                                            // An isIdle2 unit without an attackable target returns
                                            // to state 1 unless it is in state 0, 1, 2, 6 or 10,
                                            // and its status frame is cleared.
                                            if(!isAttackable(target)
                                                && state != 0 && state != 6
                                                && state != 1 && state != 10 && state != 2)
                                            {
                                                setSpeedFlag(1);
                                                setStatusFrame(false);
                                            }
                                        } else
                                        {
                                            if(!isAttackable(target) && state != 8)
                                            {
                                                setSpeedFlag(1);
                                            }

                                            // Retarget when there is no attackable target, or when
                                            // the target is a kind 3 resource or wall and backup
                                            // is not attackable.
                                            if(!isAttackable(target)
                                                || target.kind == 3 && (target.isResource() || target.isWall()) && !isAttackable(backup))
                                            {
                                                acquireTarget();
                                            }

                                            // setActive2 is re-applied with the current isActive2
                                            // value for non subtype three units whose target is
                                            // missing, is a structure they target, is reachable,
                                            // or is not a fitting teammate.
                                            if(!isSubtypeThree()
                                                && (!isAttackable(target)
                                                    || target.kind == 3 && targetsStructures() && (target.isWall() || target.isResource())
                                                    || canReachTarget(false)
                                                    || isActive2() && (target.kind != 4 || !sameTeam(this, target) || target.isFullHealth())))
                                            {
                                                setActive2(isActive2());
                                            }

                                            if(isAttackable(target) && (!isActive2() || !target.isFullHealth()))
                                            {
                                                // The first kind 4 attacker of a kind 3 building
                                                // that is neither resource nor wall sets its
                                                // stats[18] latch and gives it the sprites[27]
                                                // overlay, so the overlay is attached only once.
                                                if(target.kind == 3
                                                    && !target.isResource()
                                                    && !target.isWall()
                                                    && target.stats[18] == 0)
                                                {
                                                    target.stats[18] = 1;
                                                    target.extraOverlay = bindSprite(
                                                        Engine.sprites[27],
                                                        target.extraOverlay,
                                                        0, 1);
                                                }
                                            } else
                                            if(isActive2())
                                            {
                                                // The threshold is always 300 here, since this
                                                // branch requires isActive2. A farther target is
                                                // chased with state 5; otherwise the target is
                                                // dropped and the unit returns to state 1.
                                                if(isAttackable(target) && distanceToObject(target) > (!isActive2() ? 0 : 300))
                                                {
                                                    if(state != 5 && state != 7)
                                                    {
                                                        setSpeedFlag(5);
                                                    }
                                                } else
                                                if(state != 1)
                                                {
                                                    target = null;
                                                    setSpeedFlag(1);
                                                }
                                            } else
                                            if(state != 8)
                                            {
                                                // A unit with no usable target that is not active2
                                                // goes to state 8 once, with its status frame
                                                // cleared.
                                                setSpeedFlag(8);
                                                setStatusFrame(false);
                                            }
                                        }
                                    }

                                    tryAttach(this);
                                }

                                // Outside idle, a damaged unit with skill (2, 7) calls
                                // tryAttackNearby at most once per 1000 ms, using stats[26] as the
                                // repeat timer.
                                if(!Engine.isIdleState() && !isFullHealth() && getSkillValue(2, 7) > 0 && stats[26] <= 0)
                                {
                                    tryAttackNearby();
                                    stats[26] = 1000;
                                }
                            }

                            switch(state)
                            {
                            case 0: // '\0'
                                refreshStats();
                                break;

                            case 1: // '\001'
                                updateIdle();
                                break;

                            case 2: // '\002'
                                if(animator != null)
                                {
                                    updateFacing(animator.posX, animator.posY);
                                }
                                // Walk to stats[10]/stats[11]; when advanceMove returns true the
                                // unit goes idle.
                                if(advanceMove(stats[10], stats[11], getSpeed()))
                                {
                                    setSpeedFlag(1);
                                }
                                updateTileOccupancy();
                                break;

                            case 3: // '\003'
                                // Melee is valid only while the target is attackable, not a
                                // structure for isIdle2 units, and not a teammate unit.
                                if(isAttackable(target) && (target.kind != 3 || !isIdle2()) && (target.kind != 4 || !sameTeam(this, target)))
                                {
                                    moveToUnit(target);
                                    if(isReady())
                                    {
                                        updatePart(2);
                                        target.updatePart(0);
                                        // A hit lands when the swing area overlaps the target
                                        // area. The stats[16] latch allows one hit per swing until
                                        // the cycle end resets it.
                                        if(!Engine.isEmptyRect(cellCache) && !Engine.isEmptyRect(target.areaTags) && Engine.sameCells(cellCache, target.areaTags) && stats[16] == 0)
                                        {
                                            stats[16] = 1;
                                            if(isInLowerRange())
                                            {
                                                if(isSubtypeFour())
                                                {
                                                    updateNearby(true, false);
                                                } else
                                                if(isSubtypeEight())
                                                {
                                                    updateNearby(true, true);
                                                } else
                                                {
                                                    onEvent(target, getCooldown(), 0);
                                                }
                                            } else
                                            {
                                                onEvent(target, getCooldown(), 0);
                                            }
                                            // On a 0 to 100 roll under 60, an impact effect is
                                            // placed at the centre of the swing rect.
                                            if(Engine.randomRange(0, 100) < 60)
                                            {
                                                extraOverlay = spawnEffect(6, extraOverlay);
                                                extraOverlay.setPosition(toViewX((cellCache[0] + cellCache[2]) / 2), toViewY((cellCache[1] + cellCache[3]) / 2));
                                            }
                                            // Screen feedback runs only for on-screen units and
                                            // depends on subtype four or the target's kind.
                                            if(Engine.isValidLayout(bounds))
                                            {
                                                if(isSubtypeFour())
                                                {
                                                    Engine.openScreen9();
                                                } else
                                                if(target.kind == 4)
                                                {
                                                    Engine.showOptionsMenu();
                                                } else
                                                {
                                                    Engine.showMainMenu();
                                                }
                                            }
                                        }
                                    }
                                    // At the end of the swing, the latch is released and the wait
                                    // from getCostValue is stored. A positive wait goes through
                                    // state 4; a zero or negative one swings again at once.
                                    if(isOwnerReady())
                                    {
                                        stats[16] = 0;
                                        stats[14] = getCostValue();
                                        if(stats[14] > 0)
                                            setSpeedFlag(4);
                                        else setSpeedFlag(3);
                                    }
                                } else
                                {
                                    setSpeedFlag(1);
                                    stats[16] = 0;
                                }
                                break;

                            case 4: // '\004'
                                if(!isAttackable(target))
                                {
                                    setSpeedFlag(1);
                                    break;
                                }
                                // After the wait, a reachable target is chased in state 5;
                                // otherwise chooseNextAction decides.
                                if(isReady())
                                {
                                    if(canReachTarget(false))
                                    {
                                        setSpeedFlag(5);
                                        break;
                                    }
                                    chooseNextAction();
                                }
                                break;

                            case 5: // '\005'
                                {
                                    if(!isAttackable(target))
                                    {
                                        setSpeedFlag(1);
                                        break;
                                    }
                                    boolean steppedToward;
                                    // Within 100 and in line of sight, any current movement is
                                    // halted and a cooldown is set toward the target's draw
                                    // position. With no destination in stats[10]/stats[11],
                                    // stepToward picks one.
                                    if(distanceToObject(target) <= 100
                                        && isInLineOfSight(posX, posY, target.getDrawX(), target.getDrawY(), hasObstacleBetween(false)))
                                    {
                                        if(animator != null)
                                        {
                                            applyMoveOffset();
                                            clearOrders();
                                            setCooldown(target.getDrawX(), target.getDrawY());
                                        }
                                        steppedToward = false;
                                    } else
                                    if(stats[10] <= 0 || stats[11] <= 0)
                                    {
                                        stepToward();
                                        steppedToward = true;
                                    } else
                                    {
                                        steppedToward = false;
                                    }
                                    // When stats[19] is zero, reachability decides at once:
                                    // unreachable buildings put non-mobile units in state 13, and
                                    // everything else goes through chooseNextAction.
                                    if(stats[19] == 0)
                                    {
                                        if(!canReachTarget(true))
                                        {
                                            if(target.kind != 4 && !isMobileSubtype())
                                                setSpeedFlag(13);
                                            else
                                                chooseNextAction();
                                            updateTileOccupancy();
                                            break;
                                        }
                                        // An active2 unit that just stepped toward its target goes
                                        // idle instead of facing it.
                                        if(isActive2() && steppedToward)
                                        {
                                            setSpeedFlag(1);
                                        } else
                                        {
                                            if(stats[10] > 0 && stats[11] > 0)
                                            {
                                                updateFacing(stats[10], stats[11]);
                                            } else
                                            {
                                                moveToUnit(target);
                                            }
                                            // A unit not inside its target's area either re-plans
                                            // (mobile subtypes) or enters state 13.
                                            if(!isInsideTarget())
                                            {
                                                if(isMobileSubtype())
                                                    chooseNextAction();
                                                else
                                                    setSpeedFlag(13);
                                            }
                                        }
                                    } else
                                    {
                                        if(isMobileSubtype())
                                        {
                                            // Mobile subtypes give up on unreachable targets only
                                            // when the roll is divisible by 5, so they keep
                                            // walking most frames. Other subtypes give up every
                                            // time.
                                            if(Engine.randomRange(0, 100) % 5 == 0)
                                            {
                                                retargetRoll = 1;
                                            }
                                        } else
                                        {
                                            retargetRoll = 1;
                                        }
                                        if(!canReachTarget(true) && retargetRoll != 0)
                                        {
                                            if(isMobileSubtype())
                                                chooseNextAction();
                                            else
                                                setSpeedFlag(13);
                                        } else
                                        if(animator != null)
                                        {
                                            updateFacing(animator.posX, animator.posY);
                                            // Arrival at the destination likewise hands control to
                                            // chooseNextAction or state 13.
                                            if(advanceMove(stats[10], stats[11], getSpeed()))
                                            {
                                                if(isMobileSubtype())
                                                    chooseNextAction();
                                                else
                                                    setSpeedFlag(13);
                                            }
                                        }
                                    }
                                    updateTileOccupancy();
                                    break;
                                }

                            case 6: // '\006'
                                // Death, once the animation owner is ready: unlink, leave the
                                // matching registry, update score or bonus counters, refresh cells
                                // and set status flag 65536.
                                if(isOwnerReady())
                                {
                                    unlink();
                                    GameEntity units[] = !isIdle2() ? allUnits : reserveUnits;
                                    removeFromList(units, this);
                                    if(isIdle2())
                                    {
                                        Engine.bestScore++;
                                    }
                                    if(!isIdle2())
                                    {
                                        if(Engine.coinCount > 0)
                                        {
                                            // Non-isIdle2 units cost coins from calcBonus on
                                            // capacity, and only while coinCount is positive.
                                            int coinCost = Engine.calcBonus(getCapacity(), 6, 0);
                                            Engine.coinCount -= coinCost;
                                        }
                                        Engine.bonusX++;
                                    }
                                    Engine.refreshCells();
                                    addStatusFlag(65536);
                                }
                                break;

                            case 7: // '\a'
                                // For a kind 4 target, (isActive2 and target damaged) must equal
                                // sameTeam. Active2 units thus shoot damaged teammates and other
                                // units shoot enemies.
                                if(isAttackable(target) && (target.kind != 3 || !isIdle2()) && (target.kind != 4 || (isActive2() && !target.isFullHealth()) == sameTeam(this, target)))
                                {
                                    moveToUnit(target);
                                    if(isReady())
                                    {
                                        updatePart(2);
                                        if(!Engine.isEmptyRect(cellCache) && stats[16] == 0)
                                        {
                                            stats[16] = 1;
                                            // Projectile animation: 6 for subtype four, 5 for
                                            // subtype five, 8 for active2, else 0. In the lower
                                            // range, subtype one uses 1 and subtype four uses 7.
                                            int animId = isSubtypeFour2() ? 6 : isSubtypeFive() ? 5 : isActive2() ? 8 : 0;
                                            if(isInLowerRange())
                                            {
                                                if(isSubtypeOne())
                                                {
                                                    animId = 1;
                                                } else
                                                if(isSubtypeFour2())
                                                {
                                                    animId = 7;
                                                }
                                            }
                                            // Shots aim at the target's draw position, or at the
                                            // centre of its area when the target is a unit with a
                                            // non-empty area.
                                            int spawnX = target.getDrawX();
                                            int spawnY = target.getDrawY();
                                            if(target.kind == 4)
                                            {
                                                target.updatePart(0);
                                                if(!Engine.isEmptyRect(target.areaTags))
                                                {
                                                    spawnX = centerX(target.areaTags);
                                                    spawnY = midpoint(target.areaTags);
                                                }
                                            }
                                            boolean needsParts = Engine.isValidLayout(bounds);
                                            GameEntity unit = spawnActor(cellCache[0], cellCache[1], spawnX, spawnY, animId, needsParts);
                                            unit.setPhase(group);
                                            // Subtype four shots carry work timers for kind, type
                                            // 53 and stat 0; others get -1 for all three.
                                            if(isSubtypeFour2())
                                            {
                                                unit.setWorkTimers(kind, 53, getStatAt(0));
                                            } else
                                            {
                                                unit.setWorkTimers(-1, -1, -1);
                                            }
                                            // Shots are not moving when isActive2 and isIdle2
                                            // differ; otherwise they use movingDefault.
                                            unit.setMoving(isActive2() != isIdle2() ? false : movingDefault);
                                            unit.setParent(target);
                                            unit.setAltDelay(getCooldown());
                                        }
                                    }
                                    if(isOwnerReady())
                                    {
                                        stats[16] = 0;
                                        stats[14] = getCostValue();
                                        setSpeedFlag(4);
                                    }
                                } else
                                {
                                    setSpeedFlag(1);
                                    stats[16] = 0;
                                }
                                break;

                            case 9: // '\t'
                                // Walk to the destination and rest in state 10 on arrival. If the
                                // destination cell falls outside the target's footprint, restart
                                // with state 9. Example: target cell (5, 7), width 2, height 3
                                // covers x 5 to 6 and y 7 to 9.
                                if(stats[10] > 0 && stats[11] > 0)
                                {
                                    if(animator != null)
                                    {
                                        updateFacing(animator.posX, animator.posY);
                                    }
                                    if(advanceMove(stats[10], stats[11], getSpeed()))
                                    {
                                        setSpeedFlag(10);
                                    }
                                    boolean insideTarget;
                                    if(target == null)
                                    {
                                        insideTarget = false;
                                    } else
                                    {
                                        int cellX = toCellX(stats[10], stats[11]);
                                        int cellY = toCellY(stats[10], stats[11]);
                                        int targetTileX = target.posX;
                                        int targetTileY = target.posY;
                                        if(target.isMarked())
                                        {
                                            // A marked target is measured from the shared cursor
                                            // position instead of its own.
                                            targetTileX = GameEntity.cursorX;
                                            targetTileY = GameEntity.cursorY;
                                        }
                                        int targetCellX = toCellX(targetTileX, targetTileY);
                                        int targetCellY = toCellY(targetTileX, targetTileY);
                                        int tileWidth = target.getTileWidth();
                                        int tileHeight = target.getTileHeight();
                                        insideTarget = cellX >= targetCellX && cellX <= tileWidth + targetCellX - 1
                                            && cellY >= targetCellY && cellY <= targetCellY + tileHeight - 1;
                                    }
                                    if(!insideTarget)
                                    {
                                        setSpeedFlag(9);
                                    }
                                } else
                                {
                                    // With no destination, the unit heads for the target and goes
                                    // straight to state 10.
                                    moveToUnit(target);
                                    setSpeedFlag(10);
                                }
                                updateTileOccupancy();
                                if(target != null)
                                {
                                    // The highlight shows only while the target is busy and the
                                    // unit is at it.
                                    if(target.isBusy() && isAtTarget())
                                    {
                                        setHighlight(true);
                                    } else
                                    {
                                        setHighlight(false);
                                    }
                                }
                                break;

                            case 10: // '\n'
                                // Rest lasts 3000 to 5000 ms, or ends early once the unit is no
                                // longer at its target, and then it wanders again with state 9.
                                stats[15] -= GLLib.frameTime;
                                if(!isAtTarget() || stats[15] <= 0)
                                {
                                    setSpeedFlag(9);
                                    stats[15] = Engine.randomRange(3000, 5000);
                                }
                                break;

                            case 11: // '\013'
                                // When the bounce timer ends, the unit goes idle and its orders
                                // and move offset are cleared.
                                stats[15] -= GLLib.frameTime;
                                if(stats[15] <= 0)
                                {
                                    setSpeedFlag(1);
                                    clearOrders();
                                    resetMoveOffset();
                                } else
                                {
                                    updateFacing(posX + velX, posY + velY);
                                    // If isWalkablePixel holds for the next step, the velocity is
                                    // reflected: X alone when the X-mirrored probe fails, Y alone
                                    // when the Y-mirrored probe fails, otherwise both. If it
                                    // fails, applyMoveOffset moves the unit.
                                    if(isWalkablePixel(posX + velX, posY + velY))
                                    {
                                        if(!isWalkablePixel(posX - velX, posY + velY))
                                        {
                                            velX = -velX;
                                        } else
                                        if(!isWalkablePixel(posX + velX, posY - velY))
                                        {
                                            velY = -velY;
                                        } else
                                        {
                                            velX = -velX;
                                            velY = -velY;
                                        }
                                    } else
                                    {
                                        applyMoveOffset();
                                    }
                                }
                                break;

                            case 12: // '\f'
                                // The move offset is applied once per new host frame, tracked in
                                // stats[27]; when the owner is ready the unit resumes chasing.
                                if(stats[27] != host.getFrame())
                                {
                                    applyMoveOffset();
                                    stats[27] = host.getFrame();
                                }
                                if(isOwnerReady())
                                {
                                    resetMoveOffset();
                                    setSpeedFlag(5);
                                }
                                break;

                            case 13: // '\r'
                                if(!isAttackable(target))
                                {
                                    setSpeedFlag(1);
                                } else
                                {
                                    // A unit target is always re-planned. A structure is faced or
                                    // approached, and re-planned only once the unit is outside it.
                                    if(target.kind == 4)
                                    {
                                        chooseNextAction();
                                    } else
                                    {
                                        if(stats[10] > 0 && stats[11] > 0)
                                        {
                                            updateFacing(stats[10], stats[11]);
                                        } else
                                        {
                                            moveToUnit(target);
                                        }
                                        if(!isInsideTarget())
                                        {
                                            chooseNextAction();
                                        }
                                    }
                                }
                                break;

                            case 14: // '\016'
                                tryUpdateTargeting();
                                break;

                            default:
                                break;
                            }

                            // Status-effect ticks run only outside idle and never in the spawn or
                            // death states.
                            if(!Engine.isIdleState() && state != 0 && state != 6)
                            {
                                tickCooldown();
                                tickPoison();
                                tickBurn();
                                tickStun();
                                tickInvulnerable();
                                tickRecovery();
                            }
                        }
                        break;

                    case 7: // '\007'
                        // Kinds 5 to 8 each delegate to a single per-kind update method.
                        updateWander();
                        break;

                    case 8: // '\b'
                        updateByAction();
                        break;

                    case 5: // '\005'
                        updateMoving();
                        break;

                    case 6: // '\006'
                        updateViewport();
                        break;
                    }
                }
    }
}
