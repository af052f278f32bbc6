/*
 * Models one entity on the tile map, such as a unit, building, shot or drop, and the static lists
 * and flags those entities share. Instances are chained through next into the linked lists in
 * unitLists, and list 1 is the one walked to find buildings, storages and the units that target a
 * building. Movement goes through advanceMove, which plans a MoveOrder chain and steps along it,
 * while checkHits matches registered shots against a victim. Producers fill their storage over
 * time in setNewTimer and pass it to the shared stock in collectResources, and getDistributedShare
 * spreads that stock over the storages. setState stores the new state and then runs that state's
 * side effects on sprites, sounds, stats and saving.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class GameUnit {
    /**
     * When true, canPlaceAt also rejects any cell whose terrain value has bit 32 set.
     */
    static boolean checkExtraTiles;
    /**
     * Sprite frame that canPlaceAt briefly applies to a wall to measure the footprint at the
     * cursor, then restores the wall's own frame.
     */
    private static int savedState;
    static int cursorX;
    static int cursorY;
    /**
     * Shots that checkHits tests against a victim. Only the first collisionUnitCount entries are
     * read, and null entries are skipped.
     */
    private static GameUnit[] collisionUnits;
    private static int collisionUnitCount;
    static int liveUnitCount;
    /**
     * Heads of linked lists chained through next. Index 1 is the list scanned for buildings,
     * storages, highlighted children and shooters.
     */
    static GameUnit[] unitLists;
    /**
     * Chosen in advanceMove from the unit's category and flags just before the walkability test of
     * the next waypoint, and set back to 17 right after that test in both outcomes.
     */
    private static int blockMask;
    private static boolean spawning;
    private static boolean inputLocked;
    private static boolean busy;
    private static boolean keyLocked;
    /**
     * Four-int scratch rectangle that hitTest fills with a module's painted bounds before passing
     * it to setClipRect.
     */
    private static int[] pathX;
    private static int[] clipRect;
    private static UnitContext activeContext;
    /**
     * Changed through setState, which also runs the side effects for the new value.
     */
    int state;
    int pX;
    int pY;
    GameUnit next;
    int group;
    int category;
    private int layerOffset;
    private int velX;
    private int velY;
    int flags;
    long startTime;
    /**
     * Per-unit slots. The shown code uses index 0 as the slot id, 3 as the ignore-obstacles flag,
     * 5 as the shooter group of a shot, 8 as shot damage, 15 and 16 for the mine and charge
     * trigger, 16 also for storage, 17 to 21 as timers and collection display, and 29 as a counter
     * that never goes below zero.
     */
    int[] params;
    private SpritePlayer mainPlayer;
    private SpritePlayer labelView;
    SpritePlayer drawable;
    private SpritePlayer extraOverlay;
    /**
     * Head of a linked chain of waypoints. advanceMove drops the head each time the unit reaches
     * it.
     */
    private MoveOrder moveOrder;
    GameUnit target;
    /**
     * Rectangle that updatePart(3) refreshes before the overlap tests in checkHits.
     */
    int[] bounds = new int[4];

    // checks if the movement is completed
    private boolean advanceMove(int i, int i2, int i3) {
        // i and i2 are the destination and i3 scales the step. The method returns true once no
        // waypoint is left.
        boolean isOut = false;
        // A path is planned only when no orders are queued. Category 4 replans only in state 9 or
        // 2, category 2 always replans, and every other category gets no path and finishes at
        // once.
        if (moveOrder == null) {
            if (category == 4) {
                updateTargeting();
                if (state == 9 || state == 2) {
                    planPath(pX, pY, i, i2, 0);
                }
            } else if (category == 2) {
                if (ignoresObstacles()) {
                    // For a category 2 unit that ignores obstacles, activeContext.pendingValue is
                    // cleared before the path is planned.
                    activeContext.pendingValue = 0;
                }
                planPath(pX, pY, i, i2, 0);
            }
        }

        // If planning produced no order, or none was attempted, the move counts as finished.
        if (moveOrder == null) {
            isOut = true;
        } else {
            // The mask is 89 in state 9, or 25 for a hostile or aggressive unit, and passing
            // through overrides it with -1. Category 2 uses 25, or -1 when it ignores obstacles.
            // The mask only affects the walkability test just below.
            if (category == 4) {
                if (state == 9) {
                    blockMask = 89;
                } else if (isHostile() || (!isHostile() && isAggressive())) {
                    blockMask = 25;
                }
                if (isPassingThrough()) {
                    blockMask = -1;
                }
            } else if (category == 2) {
                blockMask = 25;
                if (ignoresObstacles()) {
                    blockMask = -1;
                }
            }
            // When isWalkablePixel reports true for the waypoint, the whole order is dropped and
            // the move ends without stepping.
            if (isWalkablePixel(moveOrder.x, moveOrder.y)) {
                blockMask = 17;
                clearMoveTarget();
                isOut = true;
            } else {
                blockMask = 17;
                int nx = moveOrder.x;
                int ny = moveOrder.y;

                boolean finished = false;
                if (pX == nx && pY == ny) {
                    finished = true;
                } else {
                    // Finds the heading toward the waypoint, then builds a velocity from that
                    // heading scaled by i3.
                    int direction = GLLib.r(nx - pX, ny - pY);
                    velX = GLLib.aw(GLLib.az(direction) * i3);
                    velY = GLLib.aw(GLLib.ay(direction) * i3);
                    // Along the axis where the velocity is larger, the unit keeps moving while the
                    // remaining distance is greater than one step. Otherwise it lands exactly on
                    // the waypoint. Example: velX 4, velY 1 and 3 pixels left in x gives 3 <= 4,
                    // so it snaps to the waypoint.
                    if ((GLLib.aB(velX) <= GLLib.aB(velY) || GLLib.aB(pX - nx) > GLLib.aB(velX)) && (GLLib.aB(velX) > GLLib.aB(velY) || GLLib.aB(pY - ny) > GLLib.aB(velY))) {
                        resetMoveOffset();
                    } else {
                        pX = nx;
                        pY = ny;
                        snapToWaypoint();
                        finished = true;
                    }
                }
                // Reaching a waypoint removes it from the chain. The move finishes only when the
                // chain is empty.
                if (finished) {
                    MoveOrder next = moveOrder.next;
                    moveOrder = null;
                    moveOrder = next;
                }
                isOut = moveOrder == null;
            }
        }
        // On finish the move target is cleared, and the temporary pass-through or ignore-obstacles
        // flag is reset so the next move starts with normal blocking.
        if (isOut) {
            clearMoveTarget();
            if (category == 4 && isPassingThrough()) {
                setPassingThrough(false);
            }
            if (category == 2 && ignoresObstacles()) {
                setIgnoreObstacles(false);
            }

            isOut = true;
        }

        return isOut;
    }

    /**
     * Builds a six-entry template (kind 8, a new id, both coordinates, location type, team) and
     * hands it to createFromTemplate, which reads the kind from entry 0.
     */
    private static GameUnit allocateUnit(int x, int y, int locationType, int team) {
        int[] iArr = new int[6];

        iArr[0] = 8;
        iArr[1] = allocateUnitId();
        iArr[2] = GLLib.aw(x);
        iArr[3] = GLLib.aw(y);
        iArr[4] = locationType;
        iArr[5] = team;
        return createFromTemplate(iArr[0], iArr);
    }

    private static void fillCell(int x, int y, int value) {
        // Fills the single terrain cell under the point with value.
        fillTerrain(toCellX(x, y), toCellY(x, y), 1, 1, value);
    }

    private boolean isInRange(GameUnit other) {
        // The range gets a fixed margin of 300 in the units distanceTo uses. Example: range 500
        // accepts a distance of up to 800.
        return distanceTo(other) <= getRange() + 300;
    }

    /**
     * The template has kind 3, a new id, both coordinates and the type. spawning is true only for
     * the duration of createFromTemplate, and the new unit is returned in placing mode.
     */
    public static GameUnit createBuilding(int x, int y, int type) {
        int[] template = {3, allocateUnitId(), GLLib.aw(x), GLLib.aw(y), type, 0, 0};
        spawning = true;
        GameUnit unit = createFromTemplate(template[0], template);
        spawning = false;
        unit.setPlacing(true);
        return unit;
    }

    // tests the registered shots against the victim and applies the first hit
    private static boolean checkHits(GameUnit victim) {
        int piercing = 0;
        // Without a victim or any registered shot, nothing is tested and the result is false.
        if (victim != null && collisionUnitCount != 0) {
            // Refreshes the victim's bounds once. Each shot refreshes its own bounds just before
            // its overlap test.
            victim.updatePart(3);
            int[] victimBounds = victim.bounds;
            for (int k = 0; k < collisionUnitCount; k++) {
                GameUnit shot = collisionUnits[k];
                // A shot qualifies if it targets this victim or no one, was not fired by the
                // victim's own group, and is not already spent (state 2). A category 3 victim is
                // only hit by hostile, non-piercing shots, and a category 4 victim only by shots
                // whose hostility matches its own.
                if (shot != null && (shot.target != null && shot.target == victim || shot.target == null) && shot.params[5] != victim.group
                        && shot.state != 2 && (victim.category != 3 || shot.isHostileShot() && !shot.isPiercingShot())
                        && (victim.category != 4 || victim.isHostile() == shot.isHostileShot())) {
                    shot.updatePart(3);
                    // Mine and charge shots trigger only once params[15] has reached params[16].
                    // Other shots trigger on overlap alone.
                    if (Engine.rectsOverlap(shot.bounds, victimBounds) && (!shot.isMineShot() && !shot.isChargeShot() || shot.params[15] >= shot.params[16])) {
                        // State 2 marks the shot as spent, so the filter above skips it on later
                        // calls.
                        shot.state = 2;
                        shot.showImpactAt(rectCenterX(shot.bounds), rectCenterY(shot.bounds));
                        // The shooter is looked up in list 1 by the shot's group. If the shooter
                        // is gone, the shot is still spent and shows its impact but deals no
                        // damage.
                        GameUnit shooter = findUnit(1, shot.params[5]);
                        if (isAlive(shooter)) {
                            if (shot.isPiercingShot()) {
                                piercing = 1;
                            }
                            shooter.applyHit(victim, shot.params[8], piercing);
                            if (victim.category == 4 && shot.isFlameShot()) {
                                // Flame shots add (damage * 175 << 2) / 100, which is seven times
                                // the damage. Example: damage 10 gives 1750, then 7000, then 70.
                                victim.addExtraDamage((shot.params[8] * 175 << 2) / 100);
                            }
                        }
                        // Impact and trap sounds play only when the victim's bounds pass
                        // Engine.isValidLayout.
                        if (Engine.isValidLayout(victim.bounds)) {
                            if (victim.category == 4 && (shot.isBulletShot() || shot.isShellShot() || shot.isRocketShot() || shot.isLaserShot() || shot.isFlameShot() || shot.isBlastShot())) {
                                Engine.playImpactSound();
                            }
                            if (shot.isMineShot() || shot.isChargeShot()) {
                                if (victim.category == 4) {
                                    Engine.playUnitTrapSound();
                                } else {
                                    Engine.playBuildingTrapSound();
                                }
                            }
                        }
                        // Stops at the first hit, so the remaining shots wait for a later call.
                        return true;
                    }
                }
            }
        }
        // piercing is set only on the hit path, which has already returned, so reaching here means
        // no hit.
        return piercing != 0;
    }

    private static GameUnit findBuildingAt(int x, int y, int unused) {
        // Returns the first unit in list 1 of category 3 with slot id 16 that contains the point,
        // or null. The third argument is not read.
        GameUnit unit;
        for (unit = unitLists[1]; unit != null; unit = unit.next) {
            if (unit.category == 3 && unit.params[0] == 16 && unit.containsPoint(x, y)) {
                return unit;
            }
        }
        unit = null;
        return unit;
    }

    // queues the passable cells bordering a width x height block whose top-left cell index is given
    private static void queueNeighbourCells(int index, int width, int height) {
        int k;
        // The queue is sized for the full ring around the block, 2w + 2h + 4 cells. Example: a 2x3
        // block gives 14.
        Engine.initObjectQueue((width << 1) + (height << 1) + 4);

        // Splits the row-major index into column and row using the map width.
        int cellX = index % getMapWidth();
        int cellY = index / getMapWidth();

        // Visits the rows just above and below the block, skipping any row outside the map. Only
        // passable cells are pushed, boxed as Integer.
        for (int x = cellX; x < cellX + width; x++) {
            if (cellY - 1 >= 0) {
                k = (cellY - 1) * getMapWidth() + x;
                if (isPassableIndex(k)) {
                    Engine.pushObject(new Integer(k));
                }
            }
            if (cellY + height <= getMapHeight() - 1) {
                k = (cellY + height) * getMapWidth() + x;
                if (isPassableIndex(k)) {
                    Engine.pushObject(new Integer(k));
                }
            }
        }

        // Visits the columns just left and right of the block, with the same edge checks.
        for (int y = cellY; y < cellY + height; y++) {
            if (cellX - 1 >= 0) {
                int k2 = getMapWidth() * y + (cellX - 1);
                if (isPassableIndex(k2)) {
                    Engine.pushObject(new Integer(k2));
                }
            }
            if (cellX + width <= getMapWidth() - 1) {
                int k3 = getMapWidth() * y + (cellX + width);
                if (isPassableIndex(k3)) {
                    Engine.pushObject(new Integer(k3));
                }
            }
        }
        // Visits the four diagonal corners. Each is queued only if both its row and its column lie
        // inside the map.
        if (cellX - 1 >= 0 && cellY - 1 >= 0) {
            int ty2 = (cellY - 1) * getMapWidth() + cellX - 1;
            if (isPassableIndex(ty2)) {
                Engine.pushObject(new Integer(ty2));
            }
        }
        if (cellX + width <= getMapWidth() - 1 && cellY - 1 >= 0) {
            int k4 = (cellY - 1) * getMapWidth() + cellX + width;
            if (isPassableIndex(k4)) {
                Engine.pushObject(new Integer(k4));
            }
        }
        if (cellX - 1 >= 0 && cellY + height <= getMapHeight() - 1) {
            int k5 = (cellY + height) * getMapWidth() + cellX - 1;
            if (isPassableIndex(k5)) {
                Engine.pushObject(new Integer(k5));
            }
        }

        if (cellX + width <= getMapWidth() - 1 && cellY + height <= getMapHeight() - 1) {
            int kValue = (cellY + height) * getMapWidth() + cellX + width;
            if (isPassableIndex(kValue)) {
                Engine.pushObject(new Integer(kValue));
            }
        }
    }

    private static void setCell(int x, int y, int value) {
        // Writes value into the single terrain cell under the point, the same as fillCell.
        fillTerrain(toCellX(x, y), toCellY(x, y), 1, 1, value);
    }

    private void setWorkTimers(int activation, int timer1, int timer2) {
        // Stores the activation count and the two timers in params[17], params[18] and params[19].
        int[] iArr = this.params;
        int z = activation;
        iArr[17] = z;
        iArr[18] = timer1;
        iArr[19] = timer2;
    }

    public static void spawnDrop(int i, int i2, int i3) {
        // i3 picks the team (byteX) and location type (byteY). Cases 0 to 4 use type 58 with teams
        // 2, 0, 3, 1 and 4, and case 5 uses type 51 with team 0. Any other value sets byteY to -1,
        // so no unit is created.
        int byteX = 0;
        int byteY = 58;
        switch (i3) {
            case 0:
                byteX = 2;
                break;
            case 1:
                break;
            case 2:
                byteX = 3;
                break;
            case 3:
                byteX = 1;
                break;
            case 4:
                byteX = 4;
                break;
            case 5:
                byteY = 51;
                break;
            default:
                byteY = -1;
                break;
        }
        if (byteY != -1 && byteX != -1) {
            GameUnit tmp = allocateUnit(i, i2, byteY, byteX);
            // Case 5 also binds slot view 51 with animation 1. The new unit is then passed to
            // Engine.saveEvent.
            tmp.notifyView(byteX, 1);
            if (i3 == 5) {
                tmp.drawable = tmp.bindSprite(Engine.slotViews[byteY], tmp.drawable, 1, 1);
            }
            Engine.saveEvent(tmp);
        }
        // The stat and the sound apply even when i3 created no unit. Case 4 plays sound 41 and
        // every other case plays 40.
        Engine.addStat(5, 1);
        if (i3 == 4) {
            Engine.playScreenSound(41);
        } else {
            Engine.playScreenSound(40);
        }
    }

    private void setDragging(boolean z) {
        // Flag 256 is set only when dragging is requested and flag 128 is already set. Every other
        // call clears it.
        if (z && isFlagSet(128)) {
            setFlags(256);
        } else {
            clearFlags(256);
        }
    }

    private void setHidden2(boolean z) {
        // Setting flag 512 raises the layer offset to 10 and clears flag 1024. Clearing it puts
        // transports at layer -1 and everything else at 0, then calls markHidden.
        if (z) {
            setFlags(512);
            layerOffset = 10;
            clearFlags(1024);
            return;
        }
        clearFlags(512);
        if (isTransport()) {
            layerOffset = -1;
        } else {
            layerOffset = 0;
        }
        markHidden();
    }

    private void setActive(boolean z) {
        // Keeps flag 1 and bit 0 of mainPlayer.transform in step. The mask -2 clears only that
        // bit.
        int i = mainPlayer.transform;
        if (z) {
            setFlags(1);
            mainPlayer.transform = i | 1;
            return;
        }
        clearFlags(1);
        mainPlayer.transform = i & -2;
    }

    private void setIgnoreObstacles(boolean z) {
        // Stored as 0 or 1 in params[3].
        this.params[3] = z ? 1 : 0;
    }

    public static void setRunning(boolean bLocked) {
        // inputLocked is always cleared and busy follows keyLocked. Unlocking calls Engine.onIdle,
        // and locking seeds the z-order with 3000. Engine.setActive(false) runs in both cases.
        keyLocked = bLocked;
        inputLocked = false;
        busy = keyLocked;
        if (!keyLocked) {
            Engine.onIdle();
        }
        Engine.setActive(false);
        if (keyLocked) {
            setZOrderSeed(3000);
        }
    }

    public final void setNewTimer(boolean force) {
        // Runs only in the idle state, for producers that are not disabled.
        if (Engine.isIdleState() && ((isPrimaryProducer() || isSecondaryProducer()) && !isDisabled())) {
            int storage = this.getCapacity(-1);
            if (getStorage() < storage || force) {
                // amount produced since the last update, at an hourly rate
                int totalProduction = (int) ((Engine.getTimeMillis() - this.startTime) * calcDamage(Engine.getTimeMillis()) / 3600000L);
                if (totalProduction > 0 || force) {
                    // Combines the old storage, the new output and the capacity through
                    // Engine.mixCounters.
                    setStorage(Engine.mixCounters(getStorage(), totalProduction, storage));
                    this.startTime = Engine.getTimeMillis();

                    // params[17] counts productive updates. The level info is saved on every
                    // fourth update or on a forced one, and only when a device name is set.
                    ++params[17];
                    if (force || params[17] >= 4) {
                        params[17] = 0;

                        if (!Engine.isDeviceNameEmpty(Engine.deviceName)) {
                            Engine.saveLevelInfoExtend();
                        }
                    }
                    Action sprite = isPrimaryProducer() ? Engine.slotViews[31] : Engine.slotViews[30];
                    // At full storage the animation 1 loop is bound, with a sound, only if it is
                    // not already showing. At 10% of capacity or more (20 of 200), animation 3
                    // plays once unless animation 3 or 0 is current.
                    if (getStorage() == storage) {
                        if (drawable == null || drawable.getAnimation() != 1) {
                            drawable = bindSprite(sprite, drawable, 1, -1);
                            Engine.playScreenSound(27);
                        }
                    } else if (getStorage() >= (storage * 10) / 100 && (drawable == null || (drawable.getAnimation() != 3 && drawable.getAnimation() != 0))) {
                        Engine.playScreenSound(27);
                        drawable = bindSprite(sprite, drawable, 3, 1);
                    }
                }
            } else {
                // storage is full
                this.startTime = Engine.getTimeMillis();
                // Resetting startTime stops a full storage from banking time. When the progress
                // checks pass, the storage is collected automatically with a forced deposit.
                if (isSecondaryProducer() && Engine.checkProgress(2, 3) || isPrimaryProducer() && Engine.checkProgress(2, 2)) {
                    collectResources(true, false);
                }
            }
        }
    }

    public final void setChildrenActive(boolean z) {
        // Sets or clears the highlight on every category 4 unit in list 1 whose target is this
        // unit.
        for (GameUnit tmp = unitLists[1]; tmp != null; tmp = tmp.next) {
            if (tmp.category == 4 && tmp.target == this) {
                if (z) {
                    tmp.setHighlight(true);
                } else {
                    tmp.setHighlight(false);
                }
            }
        }
    }

    public final boolean canPlaceAt(int x, int y) {
        boolean isOut;
        int tx = toCellX(x, y);
        int ty = toCellY(x, y);

        // Converts the point to cell coordinates. A point outside the map is always rejected.
        if (inMapBounds(tx, ty)) {
            int width = getTileWidth();
            int height = getTileHeight();
            // Without flag 256 or 512, the plain area-free test decides. Otherwise the
            // cell-by-cell check below runs.
            if (!isFlagSet(256) && !isFlagSet(512)) {
                isOut = isAreaFree(tx, ty, width, height);
            } else {
                // A wall blocked on only one axis is switched to its vertical or horizontal frame
                // first, and the footprint is measured again after the switch.
                if (isWall()) {
                    if (isWallCorner()) {
                        if (isBlockedVertically() && !isBlockedHorizontally()) {
                            setStatusFrame(getVerticalFrame(), -1);
                        }
                    } else if (isBlockedHorizontally() && !isBlockedVertically()) {
                        setStatusFrame(getHorizontalFrame(), -1);
                    }
                    width = getTileWidth();
                    height = getTileHeight();
                }
                // The cursor cell is the origin of the footprint the unit already covers. A wall
                // measures that footprint with savedState applied and then restores its own sprite
                // id.
                int originX = toCellX(cursorX, cursorY);
                int originY = toCellY(cursorX, cursorY);
                int proposedW;
                int proposedH;
                if (isWall()) {
                    int savedStatus = getSpriteId();
                    setStatusFrame(savedState, -1);
                    proposedW = getTileWidth();
                    proposedH = getTileHeight();
                    setStatusFrame(savedStatus, -1);
                } else {
                    proposedH = height;
                    proposedW = width;
                }
                // cells still covered by the unit's current footprint are not checked
                for (int i6 = ty; i6 < ty + height; i6++) {
                    for (int i4 = tx; i4 < tx + width; i4++) {
                        // When isDone reports true, every cell is checked. A checked cell must
                        // carry tile flag 1 and, when checkExtraTiles is on, must lack terrain
                        // flag 32.
                        if (isDone() || i6 < originY || i6 > originY + proposedH - 1 || i4 < originX || i4 > originX + proposedW - 1) {
                            if (!hasFlag(tileAt(i4, i6), 1)) {
                                return false;
                            }
                            if (checkExtraTiles && hasFlag(terrainAt(i4, i6), 32)) {
                                return false;
                            }
                        }
                    }
                }
                isOut = true;
            }
        } else {
            isOut = false;
        }
        return isOut;
    }

    public final void collectResources(boolean tryForceDeposit, boolean autoSwitchResource) {
        boolean zero = false;
        // Returns at once for disabled units and for units that are not producers.
        if (isDisabled() || !(isPrimaryProducer() || isSecondaryProducer())) {
            return;
        }

        getCapacity(-1);
        // tryForceDeposit only passes this outer test. The transfer below still needs storage
        // above zero, so an empty producer does nothing.
        if ((getStorage() > 0) || tryForceDeposit) {
            if (getStorage() > 0) {
                // Resource 0 belongs to the primary producer and resource 1 to the secondary one.
                int i = isPrimaryProducer() ? 0 : isSecondaryProducer() ? 1 : -1;

                int maxCapacity = Engine.countItems(i);
                int currentInvented = Engine.getStock(i);

                if (currentInvented < maxCapacity) {
                    zero = true;
                }

                if (zero) {
                    // Moves the smaller of the free room in the stock and the stored amount.
                    // Example: limit 500, stock 420 and storage 100 move 80 and leave 20 stored.
                    int amount = maxCapacity - currentInvented;

                    if (amount > getStorage()) {
                        amount = getStorage();
                    }

                    Engine.addValue(i, amount);
                    if (i == 0) {
                        Engine.addStat(0, amount);
                    } else {
                        if (i == 1) {
                            Engine.addStat(1, amount);
                        }
                    }
                    setStorage(getStorage() - amount);
                    this.startTime = Engine.getTimeMillis();

                    if (!Engine.isDeviceNameEmpty(Engine.deviceName)) {
                        Engine.saveLevelInfoExtend();
                    }

                    // params[19], [20] and [21] record a collection with its amount. Then the
                    // collect sound plays and the collect animation 2 is bound once, together with
                    // overlay slot 57.
                    this.params[19] = 1;
                    this.params[21] = amount;
                    this.params[20] = 0;
                    Action h1 = isPrimaryProducer() ? Engine.slotViews[31] : Engine.slotViews[30];

                    if (isPrimaryProducer()) {
                        Engine.playScreenSound(26);
                    } else {
                        Engine.playScreenSound(32);
                    }
                    drawable = bindSprite(h1, drawable, 2, 1);
                    extraOverlay = bindSprite(Engine.slotViews[57], extraOverlay, 2, 1);
                } else if (autoSwitchResource) {
                    // the shared stock is already full
                    if (i == 0) {
                        // Messages 1161 and 1162 are shown for a full primary or secondary stock,
                        // and a prompt is queued when Engine.canPrompt allows it.
                        Engine.showMessage(1161);
                    } else if (i == 1) {
                        Engine.showMessage(1162);
                    }
                    if (Engine.canPrompt()) {
                        Engine.pendingPrompt = true;
                    }
                }
            }
        }
    }

    public final int getStatValue(int i) {
        int fallback = 0;
        int value;
        if (hasUpgradeStats()) {
            int slotID = this.params[0];
            // Reads column 19 of the slot's table at row i. Units without upgrade stats, and
            // negative table values, both give 0.
            value = Engine.getValue(Engine.findSlotValue(slotID), Engine.findSlotSecondValue(slotID), 19, i);
        } else {
            value = 0;
        }
        return value >= 0 ? value : fallback;
    }

    public final void setStorage(int k) {
        // params[16] holds the value returned by Engine.negateBits, not k itself.
        this.params[16] = Engine.negateBits(k);
    }

    // spreads the stock of one resource over all storages holding it and returns this unit's share
    public final int getDistributedShare(int i) {
        // Units that are not storages get 0. Primary and secondary storages force resource 0 or 1
        // over the argument, while shared storages keep i.
        if (isPrimaryStorage() || isSharedStorage() || isSecondaryStorage()) {
        } else {
            return 0;
        }
        if (isPrimaryStorage()) {
            i = 0;
        } else if (isSecondaryStorage()) {
            i = 1;
        }
        // In the idle state or in game, the current stock is used. Otherwise the stock at
        // Engine.counter is used.
        int deposit = Engine.isIdleState() || Engine.isInGame() ? Engine.getStock(i) : Engine.getStockAt(i, Engine.counter);
        // per storage: id, capacity, assigned amount
        int[][] pt = new int[20][3];
        int size = 0;
        GameUnit fort = unitLists[1];
        while (fort != null) {
            // Collects the shared storages, plus the storages dedicated to resource i, from list 1
            // in list order.
            if (fort.category == 3 && (fort.isSharedStorage() || (i == 1 && fort.isSecondaryStorage()) || (i == 0 && fort.isPrimaryStorage()))) {
                pt[size][0] = fort.group;
                pt[size][1] = fort.getCapacity(i);
                pt[size][2] = 0;
                size++;
            }

            fort = fort.next;
        }
        // Each round gives every storage with room an equal share, capped by the smallest free
        // space. Example: capacities 100 and 300 with 250 in stock end with 100 and 150.
        while (deposit > 0) {

            int rspsitory_pt = 0;
            int repository = 0;

            // count the full storages and find the smallest free space left
            for (int j = 0; j < size; j++) {
                int f = pt[j][1] - pt[j][2];
                if (f <= 0) {
                    rspsitory_pt++;
                } else if (repository == 0) {
                    repository = f;
                } else if (f < repository) {
                    repository = f;
                }
            }

            // When every storage is full the loop stops, and any stock left over is not assigned.
            if (size == rspsitory_pt) {
                break;
            }
            // even share per storage that still has room
            int share;
            // With fewer units than open storages, deposit % n equals deposit. Example: 2 units
            // over 3 open storages gives a share of 2, and the first open storage takes both.
            if (deposit / (size - rspsitory_pt) == 0) {
                share = deposit % (size - rspsitory_pt);
            } else {
                share = deposit / (size - rspsitory_pt);
            }

            if (repository > share) {
                repository = share;
            }

            for (int j = 0; j < size; j++) {
                if (pt[j][1] != pt[j][2]) {
                    // A storage whose portion covers all that is left takes the rest and ends the
                    // round. Earlier storages in list order fill first.
                    if (deposit <= (int) repository) {
                        pt[j][2] += deposit;
                        deposit = 0;
                        break;
                    } else {
                        pt[j][2] += repository;
                        deposit -= repository;
                    }
                }
            }

        }
        for (int j = 0; j < size; j++) {
            // Finds this unit's amount by its group id. A unit not in the table gets 0.
            if (pt[j][0] == this.group) {
                return pt[j][2];
            }
        }
        return 0;
    }

    public final int getCapacity(int index) {
        int i2 = 0;
        // The level is used as a zero-based row, so level 0 or below gives capacity 0.
        int i3 = this.getLevel() - 1;
        if (i3 >= 0) {
            // Shared storages read flag table 5 for resource 1 and table 6 for resource 0, and any
            // other index gives 0. Other storages and producers read column 12 of their slot table
            // and ignore index.
            if (isSharedStorage()) {
                if (index == 1) {
                    i2 = Engine.getFlag(5, i3);
                } else if (index == 0) {
                    i2 = Engine.getFlag(6, i3);
                }
            } else if (isPrimaryStorage() || isSecondaryStorage() || isPrimaryProducer() || isSecondaryProducer()) {
                i2 = Engine.getValue(Engine.findSlotValue(this.params[0]), Engine.findSlotSecondValue(this.params[0]), 12, i3);
            }
        }
        return i2;
    }

    // checks if the GameUnit is in the state: i
    public final boolean isInState(int i) {
        return state == i;
    }

    public final void addToCounter(int i) {
        // Adds i to params[29] and clamps negative results to 0. Example: 3 plus -5 gives 0.
        this.params[29] += i;
        if (this.params[29] < 0) {
            this.params[29] = 0;
        }
    }

    public final void setState(int newState) {
        // The state is stored before any side effect runs, so the calls below already see the new
        // value.
        this.state = newState;

        switch (newState) {
            case 1:
            case 2:
            case 3:
                emitSelectionMarker();

                // Resources and walls skip this block. Other units, unless of type 38 or 41, get a
                // construction sprite sized by tile height and view 4, plus sound 29 if that
                // channel is not already playing.
                if (!isResource() && !isWall()) {
                    int tmpStatus;
                    if (!isType38Or41()) {
                        tmpStatus = getTileHeight();
                        setSprite(27, ConnectionTable.sizeFrames[tmpStatus - 1][0], 1);

                        drawable = bindView(4, drawable);
                        if (!Engine.isChannelPlaying(29)) {
                            Engine.playScreenSound(29);
                        }
                    }
                    // startTime is set only when it is 0, so entering a state from 1 to 3 again
                    // keeps the first start time.
                    if (this.startTime == 0L) {
                        this.startTime = Engine.getTimeMillis();
                    }
                    if (isType18()) {
                        setChildrenActive(true);
                    }
                }
                break;
            case 4:
                // Producers force a timer update, which syncs storage and saves.
                if (isSecondaryProducer() || isPrimaryProducer()) {
                    setNewTimer(true);
                }
                if (isInfantryLike()) {
                    setStatusFrame(getIdleFrame(), -1);
                }
                break;
            case 5: {
                int tmpStatus;
                // Vehicles first face their target, so target must not be null here. Their frame
                // is maxLevel*9 + (level-1)*8 + params[9]. Example: maxLevel 3, level 2 and
                // params[9] 5 give 27 + 8 + 5 = 40.
                if (isVehicleLike()) {
                    int k = directionOf(target.pX - getScreenX2(), target.pY - getScreenY2());
                    this.setAltValue(k);
                    tmpStatus = (getMaxLevel() << 3) + getMaxLevel() + (getLevel() - 1 << 3) + this.params[9];
                } else if (isTransport()) {
                    tmpStatus = this.getSpriteId() + 1;
                } else {
                    // Units that are neither vehicles nor transports use maxLevel*2 + level - 1.
                    tmpStatus = (getMaxLevel() << 1) + getLevel() - 1;
                }
                setStatusFrame(tmpStatus, 1);
                break;
            }
            case 6:
                clearDrawables();
                this.drawable = bindView(4, this.drawable);
                int tmpStatus2;
                // Storages use maxLevel*4 + level - 1 and vehicles use maxLevel*8 + level - 1.
                if (isPrimaryStorage() || isSecondaryStorage()) {
                    tmpStatus2 = (getMaxLevel() << 2) + getLevel();
                    tmpStatus2--;
                } else if (isVehicleLike()) {
                    tmpStatus2 = (getMaxLevel() << 3) + getLevel();
                    tmpStatus2--;
                } else if (isType24() || isType38Or41()) {
                    tmpStatus2 = this.getSpriteId() + 1;
                } else if (isResource()) {
                    // Resources and walls clamp the level to between 1 and 10 and add a base of
                    // 30, 40 or 50 before subtracting 1. Example: a wall corner at level 12 gives
                    // 10 + 50 - 1 = 59.
                    if (isResourceLow()) {
                        tmpStatus2 = Engine.clamp(getLevel(), 1, 10) + 30;
                        tmpStatus2--;
                    } else if (isHarvestingAlt()) {
                        tmpStatus2 = Engine.clamp(getLevel(), 1, 10) + 30;
                        tmpStatus2--;
                    } else {
                        tmpStatus2 = Engine.clamp(getLevel(), 1, 10) + 40;
                        tmpStatus2--;
                    }
                } else if (!isWall()) {
                    tmpStatus2 = this.getMaxLevel();
                    tmpStatus2 = getLevel() + tmpStatus2;
                    tmpStatus2--;
                } else if (isWallCorner()) {
                    tmpStatus2 = Engine.clamp(getLevel(), 1, 10) + 50;
                    tmpStatus2--;
                } else {
                    tmpStatus2 = Engine.clamp(getLevel(), 1, 10) + 40;
                    tmpStatus2--;
                }

                setStatusFrame(tmpStatus2, 1);

                if (isType38Or41()) {
                    int slotID = this.params[0];
                    int slot = Engine.findSlotIndex(slotID);
                    int cut = Engine.getSlotStat(slot, 7);
                    // A random roll from 0 to 100 that is at or below slot stat 7 adds slot stat 8
                    // to value 2.
                    if (Engine.randomRange(0, 100) <= cut) {
                        Engine.addValue(2, Engine.getSlotStat(slot, 8));
                    }
                    Engine.refreshHud();
                    Engine.getSlotStat(slot, 3);
                    AnalyticsTracker.reportRemoval(slotID);
                }

                if (Engine.isValidLayout(this.bounds)) {
                    Engine.playScreenSound(20);
                }

                // Finishes by refreshing the order target and placing the unit again at its own
                // position.
                refreshOrderTarget();
                placeAt(this.pX, this.pY, 1);
                break;
            case 7:
                // Only units counted as live lower liveUnitCount and update the bar. Resources,
                // walls, transports, types 38 and 41, and the idle state are excluded.
                if (!(isResource() || isWall() || Engine.isIdleState() || isTransport() || isType38Or41())) {
                    liveUnitCount--;
                    Engine.updateHpBar(isSharedStorage());
                }

                if (!isType38Or41()) {
                    this.labelView = null;
                    clearDrawables();
                    if (isInfantryLike()) {
                        setFlags(2048);
                    }
                } else {
                    // Units of type 38 or 41 are unlinked and the level info is saved. Other units
                    // lose their label and drawables, and infantry also get flag 2048.
                    unlink();
                    Engine.onIdle();

                    if (!Engine.isDeviceNameEmpty(Engine.deviceName)) {
                        Engine.saveLevelInfo();
                    }
                }
                this.layerOffset = -10;

                // Stat 8 counts removed resources and walls, and stat 9 counts the listed unit
                // kinds. Neither is counted while any screen is active.
                if (!Engine.isAnyScreenActive()) {
                    if (isResource() || isWall()) {
                        Engine.addStat(8, 1);
                    } else if (isTypeTwo() || this.params[0] == 8 || isTypeTwelve() || isTypeFive() || isSiege()) {
                        Engine.addStat(9, 1);
                    }
                }

                setSelection(false, false);
                break;
            default:
                break;
        }
    }

    public final void setFlags(int f) {
        flags |= f;
    }

    public final boolean isFlagSet(int f) {
        return (flags & f) != 0;
    }

    public final boolean hitTest(int i) {
        // With flag 1024 set, each module of the current frame is tested separately, and the first
        // one inside slot i returns true.
        if (isFlagSet(1024)) {
            int count = mainPlayer.getFrame();
            int n = getSprite().getModuleCount(count);
            int flags = mainPlayer.transform;
            for (int j = 0; j < n; j++) {
                Action sprite = getSprite();
                int[] yarray = pathX;
                int x0 = GLLib.aw(this.pX);
                int y0 = GLLib.aw(this.pY);
                // paint in bounds-only mode to collect the module's extent
                Action.boundsMinX = Integer.MAX_VALUE;
                Action.boundsMinY = Integer.MAX_VALUE;
                Action.boundsMaxX = Integer.MIN_VALUE;
                Action.boundsMaxY = Integer.MIN_VALUE;
                Action.boundsOnly = 1;
                sprite.paintModule((a.a.b.ag) null, count, j, (float) x0, (float) y0, flags);
                Action.boundsOnly = 0;

                yarray[0] = Action.boundsMinX;
                yarray[1] = Action.boundsMinY;
                yarray[2] = Action.boundsMaxX;
                yarray[3] = Action.boundsMaxY;
                setClipRect(pathX);

                int[] rect = clipRect;
                int x2 = worldToScreenX(GLLib.av(rect[0]));
                int y2 = worldToScreenY(GLLib.av(rect[1]));

                // Converts the module rectangle to screen space and tests it against slot i.
                if (Engine.isSlotFull(i, Engine.toScreen(x2), Engine.toScreen(y2), rect[2] - rect[0], rect[3] - rect[1])) {
                    return true;
                }
            }
        } else {
            // Otherwise the part is updated as 0 when disabled and 1 when enabled, and clipRect is
            // tested as a single rectangle.
            if (isDisabled()) {
                updatePart(0);
            } else {
                updatePart(1);
            }

            int xx = worldToScreenX(clipRect[0]);
            int yy = worldToScreenY(clipRect[1]);
            if (Engine.isSlotFull(i, Engine.toScreen(xx), Engine.toScreen(yy), GLLib.aw(clipRect[2] - clipRect[0]), GLLib.aw(clipRect[3] - clipRect[1]))) {
                return true;
            }
        }
        return false;
    }
}
