/*
 * Maintains a tile map of building footprints and a set of game units, each with a position, kind,
 * group, a stats array, sprites and a target; the rest of the world state is static and shared by
 * all units. Buildings are found by walking the list at unitLists[1] for kind 3; that list also
 * feeds the tile map rebuild, tile lookups and the target checks. Units sit in doubly linked
 * per-layer lists sorted by a z-order key. Short-lived moving actors are recycled from a growable
 * pool. Auto-targeting scans fixed unit arrays. Geometry helpers pick a corner of a building's
 * footprint to approach.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class GameUnit
{
    static boolean debugMode;
    static GameUnit activeObject;
    static Sprite overlayView;
    static GameUnit focusActor;
    private static int lastTick;
    static int cursorX;
    static int cursorY;
    private static int turnCount;
    private static int savedState;
    /**
     * Recycling pool used by spawnActor: the first activeUnitCount slots are filled, and an entry
     * whose stats[4] is 0 can be reused.
     */
    private static GameUnit[] activeUnits;
    private static int activeUnitCount;
    static int placedCount;
    private static int scrollOffset;
    private static boolean busy;
    /**
     * Heads of the per-layer doubly linked lists, indexed by layerIndex and kept in ascending
     * z-order key by linkLayer; index 1 is the list scanned for kind-3 buildings.
     */
    static GameUnit[] unitLists;
    private static int frameTick;
    private static boolean rebuildRequired;
    private static boolean keyLocked;
    private static boolean inputLocked;
    private static boolean pendingLoad;
    /**
     * One byte per tile in row-major order with a stride of getMapWidth(); rebuildMapBuffer
     * refills it from Engine.baseMap and writes 32 into occupied tiles.
     */
    static byte[] mapBuffer;
    private static boolean checkExtraTiles;
    private static int frameDelta;
    private static boolean dirty;
    private static int blockMask;
    private static int[] pathX;
    private static int[] pathY;
    private static GameState listener;
    private static int lastSelected = -1;
    private static int lastHover = -1;
    private static int lastTarget = -1;
    static boolean mapLoaded = false;
    /**
     * Fixed-capacity arrays; autoAttack scans allUnits or reserveUnits over their whole length, so
     * empty slots must be tolerated by the checks applied to each entry.
     */
    private static GameUnit[] reserveUnits = new GameUnit[10];
    private static GameUnit[] allUnits = new GameUnit[110];
    private static GameUnit[] auxUnits = new GameUnit[60];
    private static boolean paintEnabled = false;
    private static long lastTickTime = 0L;
    int state;
    int posX;
    int posY;
    /**
     * Links for the layer list this unit is in; they are set only by linkLayer.
     */
    GameUnit next;
    private GameUnit prev;
    int group;
    int kind;
    int defaultStance;
    private int layer;
    private int velX;
    private int velY;
    int anchorX;
    int anchorY;
    private int anchorOffsetY;
    private int cachedZOrder;
    int flags;
    long startTime2;
    /**
     * Indexed per-unit slots whose meaning depends on the unit type: for example slot 4 marks a
     * pooled actor as in use, slots 9 to 16 hold a spawned actor's flight path, and slots 10 and
     * 12 are also written by the flag setters below.
     */
    int[] stats;
    private int[] cellCache;
    private int[] partsB;
    private int[] areaTags;
    private Sprite host;
    private Sprite labelView;
    Sprite drawable;
    private Sprite extraOverlay;
    private MoveOrder animator;
    GameUnit target;
    private GameUnit backup;
    /**
     * Stays -1 until linkLayer places the unit in a list.
     */
    private int layerIndex = -1;
    /**
     * Four-value rectangle that hasNearbyTarget passes to Engine.isValidLayout.
     */
    int[] bounds = new int[4];

    // Rebuilds the tile map from the base map and marks the footprints of the buildings.
    public static void rebuildMapBuffer(boolean refresh) {
        // Starts from a fresh copy of the base map so footprints stamped on an earlier call don't
        // remain; it copies mapBuffer.length bytes, so baseMap must be at least that long.
        GLLib.arraycopy(Engine.baseMap, 0, mapBuffer, 0, mapBuffer.length);
        for (GameUnit unit = unitLists[1]; unit != null; unit = unit.next) {
            // Only standing kind-3 units count: not removed, not a preview, not a transport, state
            // other than 7, and without status flag 4.
            if (unit.kind == 3 && !unit.isRemoved() && !unit.isPreview() && !unit.isTransport() && unit.state != 7
                    && !unit.hasStatusFlag(4)) {
                int width = unit.getTileWidth();
                int height = unit.getTileHeight();
                int tileX = worldToTileX(unit.posX, unit.posY);
                int tileY = worldToTileY(unit.posX, unit.posY);
                // While the focus actor carries flag 512, its footprint is stamped at the cursor's
                // tile instead of its stored position.
                if (unit == focusActor && focusActor.hasStatusFlag(512)) {
                    tileX = worldToTileX(cursorX, cursorY);
                    tileY = worldToTileY(cursorX, cursorY);
                }
                // The linear tile index is row * map width + column; with a width of 40, tile
                // (3,5) gives 203.
                fillFootprint(getMapWidth() * tileY + tileX, width, height);
                // Each extra tile is a boxed linear index, split back into a column (index %
                // width) and a row (index / width); with a width of 40, index 203 gives (3,5). The
                // tile is marked 32 unless it has flag 2, 4, 8 or 64. This pass runs once for
                // every building that passes the filter above.
                for (int i = 0; i < Engine.getExtraTileCount(); i++) {
                    int index = (Integer) Engine.extraTiles[i];
                    int x = index % getMapWidth();
                    int y = index / getMapWidth();
                    int tileFlags = getTileFlags(x, y);
                    if (!hasTileFlag(tileFlags, 2) && !hasTileFlag(tileFlags, 4) && !hasTileFlag(tileFlags, 8)
                            && !hasTileFlag(tileFlags, 64)) {
                        mapBuffer[y * getMapWidth() + x] = 32;
                    }
                }
                // Marks a rectangle of width columns by height rows from the origin tile, with no
                // bounds checks, so the footprint must lie inside the map.
                for (int y = tileY; y < tileY + height; y++) {
                    for (int x = tileX; x < tileX + width; x++) {
                        mapBuffer[getMapWidth() * y + x] = 32;
                    }
                }
            }
        }
        if (refresh) {
            refreshMap(true);
        }
    }

    public static void setInputEnabled(boolean flag) {
        GameUnit.dirty = flag;
    }

    /**
     * Chooses one of four status frames depending on the flag and on isWallRowB(). Outside the
     * idle state it also re-places the unit at its current position, with mode 1 when on and mode
     * 8 when off.
     */
    private void toggleHighlight(boolean flag) {
        if (flag) {
            if (isWallRowB()) {
                setStatusFrame(randomOffset30(), -1);
            } else {
                setStatusFrame(randomOffset20(), -1);
            }
            if (!Engine.isIdleState()) {
                placeAt(this.posX, this.posY, 1);
            }
        } else {
            if (isWallRowB()) {
                setStatusFrame(randomOffset10(), -1);
            } else {
                setStatusFrame(randomOffset0(), -1);
            }
            if (!Engine.isIdleState()) {
                placeAt(this.posX, this.posY, 8);
            }
        }
    }

    /**
     * Writes stats[10], the same slot that setAttacking writes.
     */
    private void setSelectedFlag(boolean flag) {
        if (flag) {
            this.stats[10] = 1;
        } else {
            this.stats[10] = 0;
        }
    }

    /**
     * Returns true as soon as any kind-3 unit in list 1 shows the slotViews[26] action and has
     * bounds that Engine.isValidLayout accepts; the argument is not read.
     */
    public static boolean hasNearbyTarget(boolean flag) {
        boolean retval = true;
        for (GameUnit ref = unitLists[1]; ref != null; ref = ref.next) {
            if (ref.kind == 3 && ref.drawable != null && ref.drawable.getAction() == Engine.slotViews[26]
                    && Engine.isValidLayout(ref.bounds)) {
                return retval;
            }
        }
        retval = false;
        return retval;
    }

    /**
     * Does nothing when the unit has no host sprite.
     */
    private void setStatusFrame(int frame, int panelIndex) {
        if (this.host != null) {
            this.host.setAnimation(frame, panelIndex);
        }
    }

    public static void setPaintEnabled(boolean flag) {
        paintEnabled = flag;
    }

    /**
     * Runs only while Engine id 10002 is on. The secondary mode searches for kind-4 units of
     * another group, and the primary mode searches for any in-range unit whose team differs. A
     * chosen unit becomes the parent through setParent, and clearOrders then drops the current
     * orders.
     */
    private void autoAttack(boolean useSecondary) {
        if (Engine.isIdOn(10002)) {
            if (useSecondary) {
                // Only every other frame, alternating by group parity.
                if ((!isAttackable(this.target) || this.target.kind != 4 || !sameTeam(this, this.target)
                        || this.target.isFullHealth())
                        && (this.group % 2 == 0 || GLLib.frameCounter % 2 == 0)
                        && (this.group % 2 != 0 || GLLib.frameCounter % 2 != 0)) {
                    // Sorts kind-4 units of other groups into buckets. An in-range, damaged unit
                    // that is not subtype seven is taken at once. In-range units at full health go
                    // to nearTargets (at most 3), and in-range damaged subtype-seven units go to
                    // bestCandidate. Out-of-range units at full health go to candidate, and
                    // out-of-range damaged units go to farTargets (at most 3). For bestCandidate
                    // and candidate, the last unit seen wins.
                    GameUnit[] nearTargets = new GameUnit[3];
                    int nearCount = 0;
                    GameUnit bestCandidate = null;
                    GameUnit[] farTargets = new GameUnit[3];
                    int farCount = 0;
                    GameUnit[] targets;
                    // Uses allUnits when isIdle2() is false; the primary branch below makes the
                    // opposite choice.
                    if (!isIdle2()) {
                        targets = allUnits;
                    } else {
                        targets = reserveUnits;
                    }
                    GameUnit candidate = null;
                    for (int i = 0; i < targets.length; i++) {
                        GameUnit other = targets[i];
                        if (isAttackable(other) && other.kind == 4 && other.group != this.group) {
                            if (isInRange(other)) {
                                if (!other.isFullHealth() && !other.isSubtypeSeven()) {
                                    setParent(other);
                                    clearOrders();
                                    return;
                                }
                                if (other.isFullHealth()) {
                                    if (nearCount < 3 && !other.isSubtypeSeven()) {
                                        nearTargets[nearCount] = other;
                                        nearCount++;
                                    }
                                } else {
                                    bestCandidate = other;
                                }
                            } else if (other.isFullHealth()) {
                                candidate = other;
                            } else if (farCount < 3) {
                                farTargets[farCount] = other;
                                farCount++;
                            }
                        }
                    }
                    // Order of preference: bestCandidate, then a random far target, then a random
                    // near target or candidate. The last two are used only when there is no
                    // attackable current target.
                    if (isAttackable(bestCandidate)) {
                        setParent(bestCandidate);
                        clearOrders();
                    } else if (farCount != 0) {
                        setParent(farTargets[Engine.randomRange(0, farCount - 1)]);
                        clearOrders();
                    } else {
                        if (nearCount != 0 && !isAttackable(this.target)) {
                            candidate = nearTargets[Engine.randomRange(0, nearCount - 1)];
                        }
                        if (isAttackable(candidate) && !isAttackable(this.target)) {
                            setParent(candidate);
                            clearOrders();
                        }
                    }
                }
            } else if ((!isAttackable(this.target) || this.target.kind != 4 || sameTeam(this, this.target))
                    && !isSubtypeFour()
                    && (this.group % 2 == 0 || GLLib.frameCounter % 2 == 0)
                    && (this.group % 2 != 0 || GLLib.frameCounter % 2 != 0)) {
                // Rescans only when the current target is not an attackable kind-4 unit of another
                // team and the unit is not subtype four. It takes the first unit from the list
                // whose team differs, judged by stats[7] rather than group, and that is in range,
                // whatever its kind.
                GameUnit[] fallbackTargets;
                if (isIdle2()) {
                    fallbackTargets = allUnits;
                } else {
                    fallbackTargets = reserveUnits;
                }
                for (int i = 0; i < fallbackTargets.length; i++) {
                    GameUnit other = fallbackTargets[i];
                    if (isAttackable(other) && !sameTeam(this, other) && isInRange(other)) {
                        setParent(other);
                        clearOrders();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Base range is Engine.scaleStat(getScaledStat(23)) / 10, or 1280 when that is 0. For an
     * estimate, a positive stats[24] cuts it to 70%, a boost doubles it, engine bonuses are added
     * outside the idle state, and the result is scaled by Engine.scaleByFps. Example: a base of
     * 2000 gives 200, 140 with stats[24] set, and then 280 with a boost. The integer divisions
     * truncate.
     */
    private int computeRange(boolean isEstimated) {
        int range = Engine.scaleStat(getScaledStat(23));
        range /= 10;
        if (range == 0) {
            range = 1280;
        }
        if (isEstimated) {
            boolean isEviOn = false;
            if (this.stats[24] > 0) {
                isEviOn = true;
            }
            if (isEviOn) {
                range = range * 70 / 100;
            }

            if (hasBoost()) {
                range = range * 200 / 100;
            }

            if (!Engine.isIdleState()) {
                int rangeIncrement = 0;
                if (Engine.testHit(0, 1, !isIdle2())) {
                    rangeIncrement += Engine.getBonusValue(0, 1, 13);
                }
                if (Engine.testHit(0, 4, !isIdle2())) {
                    rangeIncrement += Engine.getBonusValue(0, 4, 13);
                }
                range += rangeIncrement;
            }
            range = Engine.scaleByFps(range);
        }
        return range;
    }

    /**
     * Returns true when the target is farther than twice the converted range plus the sight range.
     * The flag chooses distanceToTarget or distanceToObject, and the range used is the unestimated
     * one.
     */
    private boolean canReachTarget(boolean flag) {
        int distance = 0;

        if (flag) {
            distance = distanceToTarget(this.target);
        } else {
            distance = distanceToObject(this.target);
        }

        int range = computeRange(false);
        distance -= Engine.toDistance(range) << 1;
        int viewRange = getSightRange();

        return distance > viewRange;
    }

    /**
     * Writes stats[12], which spawnActor also uses for the flight apex.
     */
    private void setDefending(boolean flag) {
        if (flag)
            this.stats[12] = 1;
        else
            this.stats[12] = 0;
    }

    /**
     * Hiding sets stats[4] to 1, clears status flags 4, 8 and 16, and resets state to 0. Showing
     * sets stats[4] back to 0 and adds those flags again. Because spawnActor treats stats[4] == 0
     * as free, showing a pooled actor makes its slot reusable.
     */
    private void setHidden(boolean flag) {
        if (flag) {
            this.stats[4] = 1;
            setFlags(true, true);
            this.state = 0;
        } else {
            this.stats[4] = 0;
            setFlags(false, true);
        }
    }

    /**
     * Writes stats[7], the slot that sameTeam compares.
     */
    private void setMoving(boolean flag) {
        if (flag)
            this.stats[7] = 1;
        else
            this.stats[7] = 0;
    }

    private void setAttacking(boolean flag) {
        if (flag)
            this.stats[10] = 1;
        else
            this.stats[10] = 0;
    }

    /**
     * Returns the first pooled actor whose stats[4] is 0. Otherwise it builds a new one from
     * template type 5, appends it to the pool, and grows the array by one slot when it is full.
     */
    private static GameUnit spawnActor(int i, int j, int i1, int j1, int i2, boolean flag) {
        // i and j are the start coordinates of the spawned object,
        // i1 and j1 its destination.
        GameUnit gameunit = null;
        for(int k = 0; k < activeUnitCount; k++) {
            if(activeUnits[k] != null && activeUnits[k].stats[4] == 0) {
                gameunit = activeUnits[k];
                break;
            }
        }
        if(gameunit == null) {
            if(activeUnitCount >= 50)
                new Throwable();
            // Template layout: type, new id, start position converted with GLLib.fromFixed, two
            // zeros, then i2.
            int ai[] = {
                5, allocateUnitId(), GLLib.fromFixed(i), GLLib.fromFixed(j), 0, 0, i2
            };
            gameunit = createFromTemplate(ai[0], ai);
            if(gameunit != null) {
                if(activeUnitCount < activeUnits.length)
                    activeUnits[activeUnitCount++] = gameunit;
                else {
                    GameUnit agameunit[] = new GameUnit[activeUnits.length + 1];
                    GLLib.arraycopy(activeUnits, 0, agameunit, 0, activeUnits.length);
                    activeUnits = agameunit;
                    agameunit[activeUnitCount++] = gameunit;
                }
            }
        } else {
            // A reused actor gets the raw start coordinates directly; only the template path
            // converts them.
            gameunit.posX = i;
            gameunit.posY = j;
        }
        gameunit.stats[2] = i2;
        gameunit.layer = 1;
        Action[] views = Engine.slotViews;
        // Maps phase to animation index: phases 0, 1, 8, 6, 7, 4 and 3 map to 0, 1, 7, 5, 6, 4 and
        // 3, and everything else (for example phases 2 and 5) maps to 2. The first true test wins.
        int i3 = (gameunit.isPhase0() ? 0 : gameunit.isPhase1() ? 1 : gameunit.isPhase8() ? 7 : gameunit.isPhase6() ? 5 : gameunit.isPhase7() ? 6 : gameunit.isPhase4() ? 4 : gameunit.isPhase3() ? 3 : 2);
        gameunit.setSprite(48, i3, -1);
        // Marks the actor as in use so the pool skips it, and resets state to 0.
        gameunit.setHidden(true);
        gameunit.setParent(null);
        // Angle from the start to the destination.
        int angle = GLLib.angle(i1 - i, j1 - j);
        // Phases 0 to 7 follow an arc stored in stats; all other phases get a straight velocity.
        if(gameunit.isPhase0() || gameunit.isPhase1() || gameunit.isPhase2() || gameunit.isPhase3() || gameunit.isPhase4() || gameunit.isPhase5() || gameunit.isPhase6() || gameunit.isPhase7()) {
            // Arced flight: start, apex and end point.
            gameunit.stats[9] = i;
            gameunit.stats[10] = j;
            // The apex x is the midpoint, because + binds before >>; for start x 1000 and end x
            // 3000 this gives 2000.
            gameunit.stats[11] = i + i1 >> 1;
            // The apex y is the smaller of the two y values, raised by 3840 for phases 0 to 5 and
            // by 7680 for phases 6 and 7.
            int k1 = (j >= j1 ? j1 : j) + (gameunit.isPhase0() || gameunit.isPhase1() || gameunit.isPhase2() || gameunit.isPhase3() || gameunit.isPhase4() || gameunit.isPhase5() ? -3840 : -7680);
            // When the angle falls in 53..74 or 181..202, the apex stays at the smaller y without
            // any lift. Example: y values 5000 and 8000 in phase 0 give 1160 at angle 100 and 5000
            // at angle 60.
            gameunit.stats[12] = (angle < 53 || angle > 74) && (angle < 181 || angle > 202) ? k1 : j >= j1 ? j1 : j;
            gameunit.stats[13] = i1;
            gameunit.stats[14] = j1;
            gameunit.stats[15] = 0;
            int l1 = Engine.distanceSq(i, j, i1, j1);
            // Step value is Engine.distanceSq of the endpoints divided by the phase duration, with
            // a floor of 1 and one added for phases 6 and 7. For example, 9000 / 300 gives 30.
            gameunit.stats[16] = l1 / gameunit.getPhaseDuration();
            if(gameunit.stats[16] == 0)
                gameunit.stats[16] = 1;
            if(gameunit.isPhase6() || gameunit.isPhase7())
                gameunit.stats[16]++;
            gameunit.advanceMoveAnim();
            gameunit.stats[3] = 1;
        } else {
            // Velocity components are GLLib.cos and GLLib.sin of the angle, scaled by the phase
            // duration.
            int speed = gameunit.getPhaseDuration();
            gameunit.velX = GLLib.cos(angle) * speed;
            gameunit.velY = speed * GLLib.sin(angle);
            gameunit.setDelay(angle);
            gameunit.stats[3] = 0;
        }
        // When the flag is set, a phase-specific screen or sound is triggered, and the first
        // matching phase group wins.
        if(flag)
            if(gameunit.isPhase0() || gameunit.isPhase1() || gameunit.isPhase2() || gameunit.isPhase3() || gameunit.isPhase4())
                Engine.openScreen10();
            else
            if(gameunit.isPhase5())
                Engine.openScreen11();
            else
            if(gameunit.isPhase6() || gameunit.isPhase7())
                Engine.openScreen15();
            else
            if(gameunit.isPhase8())
                Engine.playScreenSound(41);
        return gameunit;
    }

    public static GameUnit createNear(int kind, GameUnit anchor) {
        return createUnit(anchor.posX, anchor.posY, kind, 0);
    }

    /**
     * Codes 0 to 3 use the code as the frame of slotViews[26]. Code 4 takes its frame from
     * ConnectionTable.sizeFrames, using tile height - 1, so the height must be at least 1. Code 5
     * also moves the sprite to the unit's screen position. Any other code returns existingView
     * unchanged, which may be null.
     */
    private Sprite bindView(int viewCode, Sprite existingView) {
        if (viewCode == 0 || viewCode == 1 || viewCode == 2 || viewCode == 3) {
            int frame = viewCode != 0 ? (viewCode == 1 ? 1 : (viewCode == 2 ? 2 : 3)) : 0;
            existingView = bindSprite(Engine.slotViews[26], existingView,
                                      frame, -1);
        } else if (viewCode == 4) {
            Action action = Engine.slotViews[29];
            int height = getTileHeight();
            existingView = bindSprite(action, existingView,
                                      ConnectionTable.sizeFrames[height - 1][0], 1);
        } else if (viewCode == 5) {
            existingView = bindSprite(Engine.slotViews[34], existingView, 0, 1);
            existingView.setPosition(worldToScreenX(this.posX),
                                     worldToScreenY(this.posY));
        } else if (viewCode == 6) {
            existingView = bindSprite(Engine.slotViews[35], existingView, 0, 1);
        } else if (viewCode == 7) {
            existingView = bindSprite(Engine.slotViews[57], existingView, 0, 1);
        }
        return existingView;
    }

    /**
     * Creates a sprite only when there is none or its action differs. It restarts the animation
     * only when that animation has finished or another one is wanted, so calling it every frame
     * does not reset a running animation.
     */
    private Sprite bindSprite(Action action, Sprite sprite, int currentFrame,
                              int panelIndex) {
        if (sprite == null || sprite.getAction() != action) {
            sprite = new Sprite(action, this.anchorX, this.anchorY);
        }
        if (sprite.isAnimationDone() || sprite.getAnimation() != currentFrame) {
            sprite.setAnimation(currentFrame, panelIndex);
        }
        return sprite;
    }

    // Computes the bounds of an animation frame at a fixed-point position, honouring flip and rotation.
    private static void computeFrameRect(Action action, int[] rect, int anim, int frame, int x, int y, int transform) {
        int pixelX = GLLib.fromFixed(x);
        int pixelY = GLLib.fromFixed(y);
        action.getAnimFrame(anim, frame);
        // The low four bits are the frame's draw flags. Transform bit 1 flips X, bit 2 flips Y and
        // bit 4 rotates, applied in that order through lookup tables on the low three bits while
        // bit 3 is kept.
        int frameFlags = action.animFrameFlags[action.animFrameStart[anim] + frame] & 0xf;
        if ((transform & 1) != 0) {
            frameFlags = Action.flipXTable[frameFlags & 7] | frameFlags & ~7;
        }
        if ((transform & 2) != 0) {
            frameFlags = Action.flipYTable[frameFlags & 7] | frameFlags & ~7;
        }
        if ((transform & 4) != 0) {
            frameFlags = Action.rotateTable[frameFlags & 7] | frameFlags & ~7;
        }
        int frameIndex = action.getAnimFrame(anim, frame);
        int offsetX = action.getFrameOffsetX(action.animFrameStart[anim] + frame);
        int offsetY = action.getFrameOffsetY(action.animFrameStart[anim] + frame);
        // Offsets are mirrored like the frame. A rotation maps (x, y) to (-y, x), so an offset of
        // (5,2) becomes (-2,5).
        if ((transform & 1) != 0) {
            offsetX = -offsetX;
        }
        if ((transform & 2) != 0) {
            offsetY = -offsetY;
        }
        int drawX;
        int drawY;
        if ((transform & 4) != 0) {
            drawX = -offsetY;
            drawY = offsetX;
        } else {
            drawX = offsetX;
            drawY = offsetY;
        }
        action.getFrameRect(rect, frameIndex, pixelX + drawX, pixelY + drawY, frameFlags, false, false);
        // The pixel rectangle goes back to fixed-point units before normalizeRect.
        rect[0] = GLLib.toFixed(rect[0]);
        rect[1] = GLLib.toFixed(rect[1]);
        rect[2] = GLLib.toFixed(rect[2]);
        rect[3] = GLLib.toFixed(rect[3]);
        normalizeRect(rect);
    }

    /**
     * Skips resources, walls and transports, and gives up when findBestOfKind(1) yields no
     * attackable anchor. Missing level objects (up to getLevelObjectCount(), which must not exceed
     * 5) are created at the anchor. The first object not in state 4 or 5, or else the first one
     * whose target is not busy, is given the unit as parent and put into state 4. At most one
     * object is dispatched per call.
     */
    public static void dispatchOrder(GameUnit unit) {
        if(unit.isResource() || unit.isWall() || unit.isTransport()) {
            return;
        }
        Engine.saveTurnState(-1);
        GameUnit anchor = findBestOfKind(1);
        if(!isAttackable(anchor)) {
            return;
        }
        if(Engine.levelObjects == null) {
            Engine.levelObjects = new GameUnit[5];
        }
        for(int i = 0; i < Engine.getLevelObjectCount(); i++) {
            if(Engine.levelObjects[i] == null) {
                int[] template = {2, allocateUnitId(), GLLib.fromFixed(anchor.posX), GLLib.fromFixed(anchor.posY), 0, 1};
                Engine.levelObjects[i] = createFromTemplate(template[0], template);
            }
            if(Engine.levelObjects[i].state != 5 && Engine.levelObjects[i].state != 4) {
                Engine.levelObjects[i].setParent(unit);
                // An object in state 3 is moved to the anchor before it starts.
                if(Engine.levelObjects[i].state == 3) {
                    Engine.levelObjects[i].posX = anchor.posX;
                    Engine.levelObjects[i].posY = anchor.posY;
                }
                Engine.levelObjects[i].changeState(4, true);
                return;
            }
            if(Engine.levelObjects[i].target == null || Engine.levelObjects[i].target.isBusy()) {
                continue;
            }
            Engine.levelObjects[i].setParent(unit);
            Engine.levelObjects[i].changeState(4, true);
            return;
        }
    }

    // Inserts the unit into the layer list, sorted by its z-order key.
    private static void linkLayer(GameUnit unit, int layerIdx) {
        unit.layerIndex = layerIdx;
        // The key is cached on the inserted unit, but nodes already in the list are compared by
        // recomputing their keys.
        unit.cachedZOrder = unit.computeZOrderKey();
        GameUnit unit2 = null;
        GameUnit listHead;
        // Stops at the first node whose key is at least the new key, so equal keys go in front.
        // With keys 10, 20 and 30, a new 20 is inserted between 10 and the existing 20. The unit
        // must not already be linked, because its links are overwritten.
        for(listHead = unitLists[unit.layerIndex]; listHead != null && unit.cachedZOrder > listHead.computeZOrderKey(); listHead = listHead.next) {
            unit2 = listHead;
        }
        unit.prev = unit2;
        unit.next = listHead;
        if(unit2 == null) {
            unitLists[unit.layerIndex] = unit;
        } else {
            unit2.next = unit;
        }
        if(listHead != null) {
            listHead.prev = unit;
        }
    }

    /**
     * Reacts according to the attacker's kind. A kind-3 attacker gets updateCombat with mode 0
     * when this unit is an attackable kind 4 and mode 2 otherwise. A kind-4 attacker gets
     * applyAction. Other kinds are ignored.
     */
    private void onEvent(GameUnit attacker, int dmgA, int dmgB) {
        switch(attacker.kind) {
        case 3:
            if(isAttackable(this) && this.kind == 4)
                attacker.updateCombat(dmgA, 0);
            else
                attacker.updateCombat(dmgA, 2);
            break;

        case 4:
            attacker.applyAction(this, dmgA, dmgB);
            break;

        default:
            break;
        }
    }

    private void placeView(Sprite sprite, int panelIndex) {
        placeViewAt(sprite, this.anchorX, this.anchorY + this.anchorOffsetY,
                    panelIndex);
    }

    private static void placeViewAt(Sprite sprite, int x, int y, int panelIndex) {
        placeViewAt(sprite, x, y, panelIndex, true);
    }

    /**
     * The Engine begin/end draw calls always run, even for a null sprite. The panel index is set
     * before positioning and painting; the last argument is not read.
     */
    private static void placeViewAt(Sprite sprite, int x, int y, int panelIndex, boolean flag) {
        Engine.beginDraw();
        if (sprite != null) {
            sprite.panelIndex = panelIndex;
            sprite.setPosition(x, y);
            sprite.paint();
        }
        Engine.endDraw();
    }

    /**
     * With replaceAll set, flags 4, 8 and 16 are cleared whatever the second argument is.
     * Otherwise 8 and 16 are added, and 4 only when the second argument is true.
     */
    private void setFlags(boolean replaceAll, boolean flags12and13) {
        if (replaceAll) {
            clearFlags(4);
            clearFlags(8);
            clearFlags(16);
        } else {
            if (flags12and13) {
                addStatusFlag(4);
            }

            addStatusFlag(8);
            addStatusFlag(16);
        }
    }

    /**
     * Only the first match is cleared, and slots are not compacted, so later scans must skip
     * nulls.
     */
    private static void removeFromList(GameUnit[] unitArray, GameUnit unit) {
        for(int i = 0; i < unitArray.length; i++) {
            if(unit == unitArray[i]) {
                unitArray[i] = null;
                break;
            }
        }
    }

    /**
     * Returns false whenever either unit is not attackable; otherwise it compares stats[7].
     */
    private static boolean sameTeam(GameUnit unit1, GameUnit unit2) {
        if(!isAttackable(unit1) || !isAttackable(unit2)) {
            return false;
        }
        return unit1.stats[7] == unit2.stats[7];
    }

    /**
     * Returns the sprite's isAnimationDone(); the sprite must not be null.
     */
    private static boolean isViewBusy(Sprite sprite) {
        return sprite.isAnimationDone();
    }

    // Picks a corner of the reference unit's footprint to approach and a neighbouring corner to head to next.
    private int[] computeEdgePoints(GameUnit referenceUnit, boolean clampPoints) {
        int[] points = new int[4];
        int terrainWidth = 0;
        int terrainHeight = 0;
        if (referenceUnit.kind == 3) {
            terrainWidth = referenceUnit.getTileWidth();
        }
        if (referenceUnit.kind == 3) {
            terrainHeight = referenceUnit.getTileHeight();
        }

        int x = referenceUnit.getScreenX2();
        int y = referenceUnit.getScreenY2();
        // Corner positions come from the footprint size. With width 2 and height 1, halfTileW is
        // 4608, halfTileH is 3072, B lies 27648 right of posX, and L and T lie 9216 above and
        // below the screen y.
        int halfTileW = (((terrainWidth - terrainHeight) * 9216) / 2);
        int halfTileH = (((terrainWidth - terrainHeight) * 6144) / 2);
        int R_ox = referenceUnit.posX;
        int R_oy = referenceUnit.posY;
        int B_ox = referenceUnit.posX + ((terrainWidth + terrainHeight) * 9216);
        int B_oy = y - halfTileH;
        int L_ox = x + halfTileW;
        int L_oy = y - (((terrainWidth + terrainHeight) * 6144) / 2);
        int T_ox = x - halfTileW;
        int T_oy = y + (((terrainWidth + terrainHeight) * 6144) / 2);
        // offset_r is the angle of the vector (72,48). When the unit lies outside a corner within
        // that many angle units of the corner's outward direction, that corner is used with a
        // random neighbour. The corners are checked in the order R, B, L, T, and the first match
        // wins.
        if (clampPoints) {
            int offset_r = GLLib.angle(72, 48);
            if (this.posX < R_ox) {
                int dist__r = GLLib.angle(this.posX - R_ox, this.posY - R_oy);
                if (dist__r > (GLLib.angleHalf - offset_r)
                        && dist__r < (GLLib.angleHalf + offset_r)) {
                    return fillEdgePoints(points, R_ox, R_oy, L_ox, L_oy, T_ox, T_oy);
                }
            }
            if (this.posX > B_ox) {
                int dist__b = GLLib.angle(this.posX - B_ox, this.posY - B_oy);
                if ((dist__b > 0 && dist__b < offset_r)
                        || dist__b > (GLLib.angleFull - offset_r)) {
                    return fillEdgePoints(points, B_ox, B_oy, L_ox, L_oy, T_ox, T_oy);
                }
            }
            if (this.posY < L_oy) {
                int dist__l = GLLib.angle(this.posX - L_ox, this.posY - L_oy);
                if (dist__l > (GLLib.angleHalf + offset_r)
                        && dist__l < (GLLib.angleFull - offset_r)) {
                    return fillEdgePoints(points, L_ox, L_oy, R_ox, R_oy, B_ox, B_oy);
                }
            }
            if (this.posY > T_oy) {
                int dist__t = GLLib.angle((this.posX - T_ox), (this.posY - T_oy));
                if (dist__t > offset_r && dist__t < (GLLib.angleHalf - offset_r)) {
                    return fillEdgePoints(points, T_ox, T_oy, R_ox, R_oy, B_ox, B_oy);
                }
            }
        }
        // Fallback: the larger axis distance decides which pair is chosen first (R/B when
        // horizontal, L/T when vertical). The other pair is then chosen by comparing the unit with
        // the corner already picked.
        if (GLLib.abs(x - this.posX) > GLLib.abs(y - this.posY)) {
            if (this.posX < x) {
                points[0] = R_ox;
                points[1] = R_oy;
            } else {
                points[0] = B_ox;
                points[1] = B_oy;
            }
            if (this.posY < points[1]) {
                points[2] = L_ox;
                points[3] = L_oy;
            } else {
                points[2] = T_ox;
                points[3] = T_oy;
            }
        } else {
            if (this.posY < y) {
                points[2] = L_ox;
                points[3] = L_oy;
            } else {
                points[2] = T_ox;
                points[3] = T_oy;
            }
            if (this.posX < points[2]) {
                points[0] = R_ox;
                points[1] = R_oy;
            } else {
                points[0] = B_ox;
                points[1] = B_oy;
            }
        }
        return points;
    }

    // Stores the start point and randomly one of the two given next points.
    private static int[] fillEdgePoints(int[] points, int startX, int startY, int firstX, int firstY, int secondX, int secondY) {
        points[0] = startX;
        points[1] = startY;
        // Engine.rollChance() decides which neighbour follows; the array passed in is filled and
        // returned.
        if (Engine.rollChance()) {
            points[2] = firstX;
            points[3] = firstY;
        } else {
            points[2] = secondX;
            points[3] = secondY;
        }
        return points;
    }

    /**
     * Tests bit 32 of the flags of the tile under the world point.
     */
    public static boolean isBlockedAt(int x, int y) {
        return hasTileFlag(getTileFlags(worldToTileX(x, y), worldToTileY(x, y)), 32);
    }

    /**
     * Returns the first kind-3 unit in list 1 whose footprint covers the tile, or null if none
     * does. Where footprints overlap, the earliest unit in z-order wins.
     */
    private static GameUnit findBuildingAt(int tileX, int tileY) {
        GameUnit unit;
        for (unit = unitLists[1]; unit != null; unit = unit.next) {
            if (unit.kind == 3 && unit.occupiesTile(tileX, tileY)) {
                return unit;
            }
        }
        unit = null;
        return unit;
    }

    /**
     * Uses cell coordinates, which are converted separately from tile coordinates.
     */
    private boolean occupiesPoint(int x, int y) {
        return occupiesCell(worldToCellX(x, y), worldToCellY(x, y));
    }

    private boolean occupiesTile(int tileX, int tileY) {
        int originX = worldToTileX(this.posX, this.posY);
        int originY = worldToTileY(this.posX, this.posY);
        int width = getTileWidth();
        int height = getTileHeight();
        // Ranges are half-open: an origin of (4,6) with width 2 and height 3 covers columns 4 and
        // 5 and rows 6 to 8.
        return tileX >= originX && tileX < originX + width && tileY >= originY && tileY < originY + height;
    }
}
