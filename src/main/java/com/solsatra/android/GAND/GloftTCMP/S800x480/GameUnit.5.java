/*
 * Holds one game unit: a kind, a state number, an int stats array whose slot 0 selects the unit
 * type and slot 2 its subtype, a fixed-point position, and links to other units. Static helpers
 * walk the singly linked chain that starts at unitLists[1] and follows next, to retarget, release
 * or refresh units in bulk, while acquireTarget scans the fixed mediumPool array instead. Per-unit
 * code combines the type and subtype tests to derive cooldowns, costs, animation ids and marker
 * flags. applyState and stepToward turn a state number, or a straight-line walk, into scheduled
 * actions, parent changes and velocity. Many results also depend on Engine.isIdleState, so the
 * same unit yields different numbers in different engine modes.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class GameUnit {
    /**
     * Array of list heads; every static loop in this class walks only the chain at index 1,
     * following next until null.
     */
    static GameUnit[] unitLists;
    /**
     * Reset to zero by loadLevel before units are loaded.
     */
    static int placedCount;
    /**
     * cursorX and cursorY replace a target's position in isInsideTarget and refreshStats whenever
     * that target carries status flag 512.
     */
    static int cursorX;
    static int cursorY;

    /**
     * Ten fixed slots; clearReserves nulls them together with allUnits, but the arrays themselves
     * are kept.
     */
    private static GameUnit[] reserveUnits = new GameUnit[5 * 2];
    private static GameUnit[] allUnits = new GameUnit[11 * 10];
    /**
     * Sixty slots scanned by acquireTarget, which passes each slot to isAttackable before touching
     * it.
     */
    private static GameUnit[] mediumPool = new GameUnit[6 * 10];
    /**
     * Shared by all units, so the 2000 ms repositioning throttle in refreshStats is global rather
     * than per unit.
     */
    private static long startTime = 0L;

    int kind;
    int state;
    /**
     * Slots used here include 0 type, 2 subtype, 3 and 4 a scaled value and its copy, 10 and 11 a
     * move point, 13 the last tile index, 15 a queue count, 17 a timer and 29 a rank.
     */
    int[] stats;

    /**
     * Fixed-point pixel coordinates; toCellX and toCellY turn the pair into map cells.
     */
    int posX;
    int posY;
    /**
     * Written by stepToward from computeRange(true) along the angle to the target.
     */
    private int velX;
    private int velY;

    /**
     * Set to -20 while standing on a tile of type 4 in idle mode and 0 otherwise; it is only
     * recomputed in idle mode.
     */
    private int anchorOffsetY;
    private Sprite labelView;
    /**
     * Link to the next unit in a unitLists chain; null ends the chain.
     */
    GameUnit next;
    /**
     * applyState case 3 reads target.posX right after setParent, so that path needs target to be
     * non-null at that point.
     */
    GameUnit target;
    /**
     * acquireTarget keeps a resource or wall target only while this unit is attackable.
     */
    private GameUnit backup;
    /**
     * Four ints handed to Engine.isValidLayout in refreshStats.
     */
    int[] bounds = new int[4];

    /**
     * Addition binds tighter than the shift, so the result is the floor of the mean of elements 1
     * and 3: for 10 and 31 it gives 41 >> 1 = 20.
     */
    private static int midpoint(int[] mBounds) {
        return mBounds[1] + mBounds[3] >> 1;
    }

    /**
     * The switch reads the new state from the parameter, so side effects run before this.state
     * changes. _reset gates only the re-parenting and clearing steps of states 3, 4 and 6. States
     * 1, 2, 4, 5 and 6 schedule actions 0, 5, 5, 10 and 5, each with the unit type as an argument.
     */
    private void applyState(int state, boolean _reset) {
        switch (state) {
            case 1:
                this.scheduleAction(0, -1, this.stats[0], 0);
                break;
            case 2:
                this.scheduleAction(5, -1, this.stats[0], 0);
                break;
            case 3:
                if (_reset) {
                    // Snaps the unit onto its new parent's position, then drops any pending move
                    // point.
                    this.setParent(bindTarget(1));
                    this.posX = this.target.posX;
                    this.posY = this.target.posY;
                    this.clearMoveTarget();
                }
                this.setHighlight(true);
                break;
            case 4:
                if (_reset) {
                    this.clearMoveTarget();
                    this.chooseNearestTarget();
                }
                this.scheduleAction(5, -1, this.stats[0], 0);
                this.setHighlight(false);
                break;
            case 5:
                // State 5 can be entered without a target; in that case only the action is
                // scheduled and the facing stays unchanged.
                if (this.target != null) {
                    this.updateDirection(this.target.getScreenX2(), this.target.getScreenY2());
                }
                this.scheduleAction(10, -1, this.stats[0], 0);
                break;
            case 6:
                if (_reset) {
                    this.clearMoveTarget();
                    this.chooseNearestTarget();
                }
                this.scheduleAction(5, -1, this.stats[0], 0);
                break;
            default:
                break;
        }
        // Stored for every value, including ones the switch ignores, so unknown states still
        // overwrite the previous one.
        this.state = state;
    }

    /**
     * True for an attackable kind-4 unit, or for a kind-3 unit that is neither a resource (type
     * 16) nor a wall (type 17).
     */
    private static boolean isTargetable(GameUnit that) {
        if (isAttackable(that) && (that.kind == 3 && !that.isResource() && !that.isWall() || that.kind == 4)) {
            return true;
        }
        return false;
    }

    /**
     * Compares identity with the shared slot view at index 57; a null sprite yields false.
     */
    private static boolean hasOrderType(Sprite that) {
        return that != null && that.getSlotView() == Engine.slotViews[57];
    }

    /**
     * Resource units only, sprite ids 20 to 29; isHarvesting covers ids 0 to 9.
     */
    private boolean isHarvestingAlt() {
        return !isResource() ? false : getSpriteId() >= 20 && getSpriteId() <= 29;
    }

    private boolean isWall() {
        return stats[0] == 17;
    }

    /**
     * Clamps the level to 1..10 and adds 9, so the result spans 10..19. For example, level 0 gives
     * 10 and level 14 gives 19. The sibling methods below shift the same clamp to 0..9, 30..39 and
     * 20..29.
     */
    private int randomOffset10() {
        return Engine.clamp(getLevel(), 1, 10) + 10 - 1;
    }

    private int randomOffset0() {
        return Engine.clamp(getLevel(), 1, 10) + 0 - 1;
    }

    private int randomOffset30() {
        return Engine.clamp(getLevel(), 1, 10) + 30 - 1;
    }

    private int randomOffset20() {
        return Engine.clamp(getLevel(), 1, 10) + 20 - 1;
    }

    /**
     * Wall ids 10..19 and 30..39; isWallRowA takes 0..9 and 20..29, so every wall id from 0 to 39
     * falls in exactly one of the two.
     */
    private boolean isWallRowB() {
        if (isWall()) {
            int spriteId = getSpriteId();
            if (spriteId >= 10 && spriteId <= 19 || spriteId >= 30 && spriteId <= 39) {
                return true;
            }
        }
        return false;
    }

    private boolean isWallRowA() {
        if (isWall()) {
            int spriteId = getSpriteId();
            if (spriteId >= 0 && spriteId <= 9 || spriteId >= 20 && spriteId <= 29) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers ids 20 through 39.
     */
    private boolean isInUpperGroup() {
        int spriteId = getSpriteId();
        return spriteId >= 30 && spriteId <= 39 || spriteId >= 20 && spriteId <= 29;
    }

    // Checks the tiles just above and just below the footprint.
    private boolean hasFlaggedTileVertical() {
        int cellX = toCellX(posX, posY);
        int cellY = toCellY(posX, posY);
        int tw = getTileWidth();
        int th = getTileHeight();
        int above = getTileType(cellX, cellY - 1);
        // The far edge uses th for row-A walls and tw otherwise, because the footprint's extent
        // along y depends on orientation. For example, at cell (5,5) with tw 1 and th 3, row A
        // probes (5,8) and other walls probe (5,6).
        int below = getTileType(cellX, isWallRowA() ? cellY + th : cellY + tw);
        return hasFlag(above, 4) || hasFlag(below, 4);
    }

    // Checks the tiles just left and just right of the footprint.
    private boolean hasFlaggedTileHorizontal() {
        int cellX = toCellX(posX, posY);
        int cellY = toCellY(posX, posY);
        int tw = getTileWidth();
        int th = getTileHeight();
        int left = getTileType(cellX - 1, cellY);
        // Mirror of the vertical case: row-B walls extend tw cells along x, and all others extend
        // th.
        int right = getTileType(isWallRowB() ? cellX + tw : cellX + th, cellY);
        return hasFlag(left, 4) || hasFlag(right, 4);
    }

    /**
     * Only type 10 has a label; the first call creates the sprite and later calls only change its
     * frame, so the same sprite object is reused.
     */
    private void refreshOrderTarget() {
        int spriteId = getSpriteId();
        if (stats[0] == 10) {
            SlotView slotView = Engine.slotViews[46];
            if (labelView == null) {
                labelView = createSprite(slotView, labelView, spriteId, -1);
            } else {
                labelView.setFrame(spriteId, -1);
            }
        }
    }

    private boolean isInLowerRange() {
        return getSpriteId() >= 35 && getSpriteId() <= 39;
    }

    private boolean hasTableEntry() {
        // stats[2] must be a valid row index; -1 in column 0 marks a subtype with no entry.
        if (Tables.subtypeTable[stats[2]][0] != -1) {
            return true;
        }
        return false;
    }

    private boolean isStateThree() {
        return state == 3;
    }

    private int getAnimationId() {
        // Base id is 2 for types 2, 12 and 13, 6 for type 5, and 7 for all others. The level
        // checks below then override it: type 2 at level 10 or more gives 3, type 5 at level 9 or
        // more gives 7, and type 12 at level 5 or more gives 4.
        int baseAnim = !isTypeTwo() && !isTypeTwelve() && !isSiege() ? isTypeFive() ? 6 : 7 : 2;
        if (isTypeTwo() && getLevel() >= 10) {
            baseAnim = 3;
        } else if (isTypeFive() && getLevel() >= 9) {
            baseAnim = 7;
        } else if (isTypeTwelve() && getLevel() >= 5) {
            baseAnim = 4;
        }
        return baseAnim;
    }

    private int getDrawX() {
        // For kind 3 the footprint centre is used instead of the anchor corner.
        return kind == 3 ? getScreenX2() : posX;
    }

    private int getDrawY() {
        return kind == 3 ? getScreenY2() : posY;
    }

    /**
     * Resets the cooldown point to (-1,-1), zeroes slots 18 and 19, and drops the move point.
     */
    private void clearOrders() {
        this.setCooldown(-1, -1);
        this.stats[19] = 0;
        this.stats[18] = 0;
        this.clearMoveTarget();
    }

    private boolean isActive2() {
        // False only in states 0 and 6.
        return state != 0 && state != 6 ? true : false;
    }

    private void tickTimer() {
        // Decremented only while positive, so one large frame delta can carry the value below
        // zero, where it then stays.
        if (stats[17] > 0) {
            stats[17] -= GLLib.frameDelta;
        }
    }

    private int getTileIndex() {
        // Row-major index (x + y * width); updateTileOccupancy compares it with stats[13].
        return toCellX(posX, posY) + toCellY(posX, posY) * getMapWidth();
    }

    private boolean isMarkerType() {
        return stats[0] == 36;
    }

    private boolean isCombatKind() {
        return isType11() || isHeavyKind() || isTypeTwo();
    }

    private boolean isHeavyKind() {
        // Types 5, 8, 12 and 13; isCombatKind adds types 11 and 2.
        return stats[0] == 5 || stats[0] == 8 || stats[0] == 12 || stats[0] == 13;
    }

    private boolean isTypeFive() {
        return stats[0] == 5;
    }

    private boolean isSiege() {
        return stats[0] == 13;
    }

    private boolean hasQueue() {
        return stats[15] > 0;
    }

    private boolean isTypeTwelve() {
        return stats[0] == 12;
    }

    private boolean isTypeTwo() {
        return stats[0] == 2;
    }

    private boolean isTransport() {
        return stats[0] == 61 || stats[0] == 62;
    }

    private boolean isResource() {
        return stats[0] == 16;
    }

    private boolean isHarvesting() {
        return isResource() && getSpriteId() >= 0 && getSpriteId() <= 9;
    }

    private boolean isSubtypeZero() {
        return stats[2] == 0;
    }

    private boolean isSubtypeOne() {
        return stats[2] == 1;
    }

    private boolean isSubtypeSix() {
        return stats[2] == 6;
    }

    private boolean isSubtypeThree() {
        return stats[2] == 3;
    }

    private boolean isSubtypeFive() {
        return stats[2] == 5;
    }

    private boolean isSubtypeTwo() {
        return stats[2] == 2;
    }

    private boolean isSubtypeSeven() {
        return stats[2] == 7;
    }

    private boolean isSubtypeNine() {
        return stats[2] == 9;
    }

    private boolean isSubtypeFour() {
        return stats[2] == 4;
    }

    private boolean isSubtypeEight() {
        return stats[2] == 8;
    }

    private boolean isMobileSubtype() {
        // Subtypes 1, 5, 7 and 9; in stepToward these stop advancing once they are within sight
        // range of their target.
        return isSubtypeOne() || isSubtypeFive() || isSubtypeNine() || isSubtypeSeven();
    }

    /**
     * Stops after the first kind-4 unit whose stats[2] equals slot and whose target is a type-18
     * kind-3 unit. For that unit it releases the engine slot, clears the target's order and
     * releases the unit.
     */
    private static void freeSlot(int slot, boolean flag) {
        for (GameUnit gameUnit = unitLists[1]; gameUnit != null; gameUnit = gameUnit.next) {
            if (gameUnit.kind == 4 && gameUnit.stats[2] == slot && gameUnit.target != null
                    && gameUnit.target.kind == 3 && gameUnit.target.isType18()) {
                Engine.releaseSlot(slot, -1);
                gameUnit.target.setOrder(-1);
                gameUnit.release();
                break;
            }
        }
    }

    /**
     * Only idle kind-4 units are touched. A dead target is replaced by candidate, a non-building
     * target is re-applied unchanged, and a building target is swapped only when candidate is
     * strictly closer; orders are cleared on each swap.
     */
    private static void retargetAll(GameUnit candidate) {
        for (GameUnit gameUnit = unitLists[1]; gameUnit != null; gameUnit = gameUnit.next) {
            if (gameUnit.kind == 4 && gameUnit.isIdle2()) {
                if (!isAttackable(gameUnit.target)) {
                    gameUnit.setParent(candidate);
                    gameUnit.clearOrders();
                } else if (gameUnit.target.kind != 3) {
                    gameUnit.setParent(gameUnit.target);
                } else if (gameUnit.measureDistance(gameUnit.target) > gameUnit.measureDistance(candidate)) {
                    gameUnit.setParent(candidate);
                    gameUnit.clearOrders();
                }
            }
        }
    }

    public static void loadLevel(byte[] data) {
        placedCount = 0;
        Engine.bonusA = 0;
        Engine.bonusB = 0;
        // The third argument is -1 in alt mode and 6 otherwise.
        loadUnits(data, -1, Engine.isAltMode() ? -1 : 6);
    }

    /**
     * Returns the kind-3, type-18 unit with the smallest stats[29], or null if there is none. When
     * a unit is not better, rank is set back to lowest, so lowest never rises. Because the
     * comparison is strict, ties keep the earlier unit: for ranks 5, 3, 3 the second unit wins.
     */
    public static GameUnit findLowestRanked() {
        GameUnit best = null;
        GameUnit gameUnit = unitLists[1];
        int lowest = Integer.MAX_VALUE;
        while (gameUnit != null) {
            int rank;
            if (gameUnit.kind == 3 && gameUnit.isType18() && (rank = gameUnit.stats[29]) < lowest) {
                best = gameUnit;
            } else {
                rank = lowest;
            }
            gameUnit = gameUnit.next;
            lowest = rank;
        }
        return best;
    }

    public static void clearReserves() {
        for (int i = 0; i < reserveUnits.length; i++) {
            reserveUnits[i] = null;
        }
        for (int i = 0; i < allUnits.length; i++) {
            allUnits[i] = null;
        }
    }

    public static void clearMediumPool() {
        for (int i = 0; i < mediumPool.length; i++) {
            mediumPool[i] = null;
        }
    }

    private int getCooldown() {
        boolean flag = true;
        // Non-positive scaled values fall back to 10.
        int i = this.getScaledStat(4);
        if (i <= 0) {
            i = 10;
        }
        // When the unit can hit its current target, the value is scaled by subtype: 3 gives x4, 2
        // gives x2, 4 gives x5 and 6 gives x2. Other subtypes are left unchanged.
        if (this.hasTableEntry() && this.canTarget(this.target)) {
            if (this.isSubtypeThree()) {
                i <<= 2;
            } else if (this.isSubtypeTwo()) {
                i <<= 1;
            } else if (this.isSubtypeFour()) {
                i = i * 5;
            } else if (this.isSubtypeSix()) {
                i <<= 1;
            }
        }
        // Sprite ids 35 to 39 double the value again for subtypes 0, 2, 5 and 6.
        if (this.isInLowerRange() && (this.isSubtypeZero() || this.isSubtypeTwo() || this.isSubtypeFive() || this.isSubtypeSix())) {
            i <<= 1;
        }
        if (!Engine.isIdleState()) {
            int tnt;
            // flag is always true, so both hit tests pass !isIdle2() as their third argument.
            if (Engine.testHit(0, 0, !this.isIdle2())) {
                tnt = 0 + Engine.bonusValue(0, 0, 10);
            } else {
                tnt = 0;
            }
            if (Engine.testHit(0, 4, this.isIdle2() ? false : flag)) {
                tnt += Engine.bonusValue(0, 4, 10);
            }
            // Integer percentage with truncation; a base of 30, doubled twice to 120, with bonuses
            // summing to 10 becomes 120 * 110 / 100 = 132.
            i = i * (100 + tnt) / 100;
        }
        return i;
    }

    private int getSightRange() {
        int range = this.getScaledStat(20);
        if (range <= 0) {
            // Non-positive ranges fall back to 40.
            range = 40;
        }
        return range;
    }

    private int getCostValue() {
        int cost = this.getScaledStat(21);
        if (!Engine.isIdleState()) {
            int tnt;
            if (Engine.testHit(0, 2, !this.isIdle2())) {
                tnt = 0 + Engine.bonusValue(0, 2, 11);
            } else {
                tnt = 0;
            }
            // The bonus lowers the cost as a truncated percentage; for example, a cost of 200 with
            // a bonus of 25 becomes 150.
            cost = cost * (100 - tnt) / 100;
        }
        return cost;
    }

    private boolean isFullHealth() {
        return this.stats[3] == this.stats[4];
    }

    private void updateAnimation() {
        if (this.isIdle2()) {
            // Mode -26 applies when idle or subtype 3; the moving check runs last, so mode 0 wins
            // whenever stats[12] is 1.
            this.setRenderMode(-26);
        } else if (!this.isIdle2() && this.isSubtypeThree()) {
            this.setRenderMode(-26);
        }
        if (this.isMoving()) {
            this.setRenderMode(0);
        }
    }

    public static void resetCooldowns() {
        // Has an effect only in idle mode, and then only on kind-3 units that are not type 38 or
        // 41, resources, walls or type 6.
        if (Engine.isIdleState()) {
            for (GameUnit gameUnit = unitLists[1]; gameUnit != null; gameUnit = gameUnit.next) {
                if (gameUnit.kind != 3 || gameUnit.isType38Or41() || gameUnit.isResource() || gameUnit.isWall() || gameUnit.isType6()) {
                    continue;
                }
                gameUnit.stats[26] = 10000;
            }
        }
    }

    private boolean isMoving() {
        return this.stats[12] == 1;
    }

    private void updateRallyPoint() {
        // Only kind-3 units of type 9 or 10 that are not busy, finished or done take part.
        if (this.kind != 3 || this.isBusy() || this.isFinished() ||
                !this.isType9() &&
                        !this.isType10() ||
                this.isDone()) {
            return;
        }
        int spriteId = this.getSpriteId();
        int progress = this.getProgress();
        // The frame and label are refreshed only when progress differs from the current sprite id,
        // so repeated calls do no work once they match.
        if (spriteId != progress) {
            this.setStatusFrame(progress, -1);
            this.refreshOrderTarget();
        }
    }

    public static void updateAllRallyPoints() {
        for (GameUnit gameUnit = unitLists[1]; gameUnit != null; gameUnit = gameUnit.next) {
            gameUnit.updateRallyPoint();
        }
    }

    private void refreshStats() {
        // Recomputes slot 3 from the scaled stat plus percentage bonuses outside idle mode, then
        // copies it to slot 4, so isFullHealth is true right after this call.
        this.stats[3] = this.getScaledStat(3);
        if (!Engine.isIdleState()) {
            int tnt;
            if (Engine.testHit(0, 3, !this.isIdle2())) {
                tnt = 0 + Engine.bonusValue(0, 3, 12);
            } else {
                tnt = 0;
            }
            if (Engine.testHit(0, 4, !this.isIdle2())) {
                tnt += Engine.bonusValue(0, 4, 12);
            }
            this.stats[3] = this.stats[3] * (100 + tnt) / 100;
        }
        this.stats[4] = this.stats[3];
        // This reduces to: idle mode, and the target is not a kind-3 type-11 unit. Any other case
        // clears the queue and enters state 1.
        if (Engine.isIdleState() && (!Engine.isIdleState() || this.target == null || this.target.kind != 3 || !this.target.isType11())) {
            if (this.isInsideTarget()) {
                if (this.target != null) {
                    this.setState(9, true);
                }
            } else if (Engine.getTimeMillis() - startTime >= 2000L && this.target != null) {
                GameUnit gameUnit = this.findByKey(1, this.stats[6]);
                if (gameUnit.hasStatusFlag(512)) {
                    this.posX = cursorX;
                    this.posY = cursorY;
                } else {
                    this.posX = gameUnit.posX;
                    this.posY = gameUnit.posY;
                }
                // The timestamp is set before the state change, so later units in the same frame
                // see the throttle at once.
                startTime = Engine.getTimeMillis();
                this.setState(9, true);
                this.updatePart(3);
                if (Engine.isValidLayout(this.bounds)) {
                    Engine.playScreenSound(51);
                }
                this.setHighlight(false);
            }
        } else {
            this.stats[15] = 0;
            this.setState(1, true);
        }
    }

    /**
     * topRow holds the cell x and leftColumn the cell y. The queue is sized to the footprint
     * perimeter, 2*tw + 2*th; for tw 2 and th 1 that is 6 entries. Rows above and below are walked
     * per column, then columns left and right per row. Cells off the map, impassable tiles and
     * empty tiles are skipped.
     */
    private void collectNeighborTiles() {
        int topRow = toCellX(this.posX, this.posY);
        int leftColumn = toCellY(this.posX, this.posY);
        int tw = this.getTileWidth();
        int th = this.getTileHeight();
        Engine.initObjectQueue((tw << 1) + (th << 1));
        for (int x = topRow; x < topRow + tw; ++x) {
            if (leftColumn - 1 >= 0 && leftColumn - 1 < getMapHeight()) {
                int tileIndex = x + (leftColumn - 1) * getMapWidth();
                if (isPassableIndex(tileIndex) && !isEmptyIndex(tileIndex)) {
                    Engine.pushObject(tileIndex);
                }
            }
            // The row below the footprint is leftColumn + th, one past its last row.
            if (leftColumn + th < 0 || leftColumn + th >= getMapHeight()) continue;
            int tileIndex = x + (leftColumn + th) * getMapWidth();
            if (!isPassableIndex(tileIndex) || isEmptyIndex(tileIndex)) continue;
            Engine.pushObject(tileIndex);
        }
        for (int y = leftColumn; y < leftColumn + th; ++y) {
            if (topRow - 1 >= 0 && topRow - 1 < getMapWidth()) {
                int tileIndex = topRow - 1 + getMapWidth() * y;
                if (isPassableIndex(tileIndex) && !isEmptyIndex(tileIndex)) {
                    Engine.pushObject(tileIndex);
                }
            }
            // The column to the right is topRow + tw, one past the footprint's last column.
            if (topRow + tw < 0 || topRow + tw >= getMapWidth()) continue;
            int tileIndex = topRow + tw + getMapWidth() * y;
            if (!isPassableIndex(tileIndex) || isEmptyIndex(tileIndex)) continue;
            Engine.pushObject(tileIndex);
        }
    }

    private void updateTileOccupancy() {
        // stats[13] holds the last tile index; with map width 20, an index of 45 decodes to old
        // cell (5,2). The old tile's state 16 is reset to 1, and the new tile goes from 1 to 16.
        if (this.getTileIndex() != this.stats[13]) {
            int oldCellX = this.stats[13] % getMapWidth();
            int oldCellY = this.stats[13] / getMapWidth();
            int oldPixelX = toPixelX(oldCellX, oldCellY);
            int oldPixelY = toPixelY(oldCellX, oldCellY);
            if (getTileState(oldPixelX, oldPixelY) == 16) {
                showHighlight(oldPixelX, oldPixelY, 1);
            }
            if (getTileState(this.posX, this.posY) == 1) {
                showHighlight(this.posX, this.posY, 16);
            }
            int cellX = toCellX(this.posX, this.posY);
            int cellY = toCellY(this.posX, this.posY);
            this.stats[13] = cellX + cellY * getMapWidth();
        }
        if (Engine.isIdleState()) {
            // Only recomputed in idle mode; otherwise the previous offset is kept.
            if (getTileType(toCellX(this.posX, this.posY), toCellY(this.posX, this.posY)) == 4) {
                this.anchorOffsetY = -20;
            } else {
                this.anchorOffsetY = 0;
            }
        }
    }

    private boolean isReady() {
        return this.stats[14] <= 0;
    }

    private boolean isStunned() {
        return this.stats[25] > 0;
    }

    private void attackTarget() {
        this.attackUnit(this.target);
    }

    private boolean acquireTarget() {
        boolean flag = false;
        // The current target is kept if it is attackable and is either not a building, a building
        // that is neither resource nor wall, or any building while backup is attackable.
        if (isAttackable(this.target) && (this.target.kind != 3 || this.target.kind == 3 && (!this.target.isResource() && !this.target.isWall() || isAttackable(this.backup)))) {
            flag = true;
        } else {
            // Subtype 7 never searches for a new target and reports failure.
            if (this.isSubtypeSeven()) {
                return false;
            }
            this.clearOrders();
            // One hundred entries exceed the sixty pool slots, so count cannot run past the end.
            GameUnit[] gameUnitArray = new GameUnit[100];
            int count = 0;
            int best = 0;
            GameUnit that = null;
            for (int i = 0; i < GameUnit.mediumPool.length; ++i) {
                if (isAttackable(GameUnit.mediumPool[i]) && !GameUnit.mediumPool[i].isFinished()) {
                    // Units this one can hit are preferred, nearest first. Every attackable,
                    // unfinished pool unit is also kept as a fallback.
                    if (this.hasTableEntry() && this.canTarget(GameUnit.mediumPool[i])) {
                        if (!isAttackable(that)) {
                            that = GameUnit.mediumPool[i];
                            best = this.distanceTo(that);
                        } else {
                            int distance = this.distanceTo(GameUnit.mediumPool[i]);
                            if (distance < best) {
                                that = GameUnit.mediumPool[i];
                                best = distance;
                            }
                        }
                    }
                    gameUnitArray[count++] = GameUnit.mediumPool[i];
                }
            }
            if (isAttackable(that)) {
                flag = true;
                this.setParent(that);
            } else {
                if (count > 0) {
                    that = gameUnitArray[0];
                    if (!isAttackable(that)) {
                        return flag;
                    }
                    best = this.distanceTo(that);
                    for (int i = 1; i < count; ++i) {
                        if (!isAttackable(gameUnitArray[i])) continue;
                        int distance = this.distanceTo(gameUnitArray[i]);
                        if (best > distance) {
                            best = distance;
                            // The nearest fallback is written into index 0 rather than swapped,
                            // since only index 0 is read afterwards.
                            gameUnitArray[0] = gameUnitArray[i];
                        }
                    }
                }
                // A fallback replaces the target only when the current one is not attackable or
                // not targetable.
                if (!isAttackable(this.target) || !isTargetable(this.target)) {
                    this.setParent(gameUnitArray[0]);
                }
                // Success means any target is set afterwards, even one that was kept unchanged.
                if (this.target != null) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    private boolean isInsideTarget() {
        boolean flag = false;
        if (Engine.isIdleState() && this.target != null && this.target.isType18()) {
            int cellX = toCellX(this.posX, this.posY);
            int cellY = toCellY(this.posX, this.posY);
            int targetX = this.target.posX;
            int targetY = this.target.posY;
            if (this.target.hasStatusFlag(512)) {
                targetX = cursorX;
                targetY = cursorY;
            }
            int targetCellX = toCellX(targetX, targetY);
            int targetCellY = toCellY(targetX, targetY);
            int tw = this.target.getTileWidth();
            int th = this.target.getTileHeight();
            // The footprint check is inclusive: for a target cell of (4,6) with tw 2 and th 3, x
            // must be 4..5 and y must be 6..8.
            flag = cellX >= targetCellX && cellX <= tw + targetCellX - 1 && cellY >= targetCellY && cellY <= targetCellY + th - 1;
        }
        return flag;
    }

    private void emitSelectionMarker() {
        if (this.isMarkerType()) {
            return;
        }
        if (!Engine.isIdleState() && this.isTransport()) {
            return;
        }
        if (this.isType38Or41() && (Engine.isAnyScreenActive() || Engine.isFinalState())) {
            return;
        }
        // The marker bit passed to placeAt is 2 by default, 4 for resources, 8 for walls and 64
        // for type 18.
        byte b = 2;
        if (this.isResource()) {
            b = 4;
        } else if (this.isWall()) {
            b = 8;
        } else if (this.isType18()) {
            b = 64;
        }
        this.placeAt(this.posX, this.posY, b);
    }

    private int chooseIdleAction() {
        int roll = Engine.randomRange(0, 100);
        // An even roll gives action 0 and an odd roll gives 5; subtype 5 later upgrades to 10 when
        // the same roll is divisible by 3.
        int action = roll % 2 == 0 ? 0 : 5;
        // Subtype rules apply only when getResourceCount(2, -1) is positive.
        if (this.getResourceCount(2, -1) > 0) {
            if (!this.isSubtypeZero() && !this.isSubtypeTwo() && !this.isSubtypeSix()) {
                if (this.isSubtypeOne() || this.isSubtypeSeven() || this.isSubtypeEight()) {
                    action = 10;
                } else if (this.isSubtypeThree()) {
                    if (!this.isStunned()) {
                        this.stats[20] = 5000;
                        this.setExtra(6500);
                    }
                } else if (this.isSubtypeFour()) {
                    if (!this.isStunned()) {
                        this.setExtra(2000);
                        action = 10;
                    }
                } else if (this.isSubtypeFive()) {
                    if (roll % 3 == 0) {
                        action = 10;
                    }
                } else if (this.isSubtypeNine() && !this.isStunned()) {
                    this.setExtra(4000);
                    action = 10;
                }
            } else if (this.isStunned()) {
                this.setExtra(0);
                action = 10;
            } else {
                this.setExtra(6500);
            }
        }
        // Read without the negations: subtype 3 with an attackable target of type 6, 7, 9, 10 or
        // 20 always takes action 10.
        if (!(!this.isSubtypeThree() || !isAttackable(this.target) || !this.target.isType6() && !this.target.isType7() && !this.target.isType9() && !this.target.isType10() && !this.target.isType20())) {
            action = 10;
        }
        return action;
    }

    private int getSpeed() {
        return this.computeRange(true);
    }

    // Walks along the line toward the target; returns false when something on the way stops the move.
    private boolean stepToward() {
        int targetX;
        int targetY;
        // Both stored move coordinates must be positive to be used; otherwise the target's draw
        // position is used.
        if (this.stats[10] > 0 && this.stats[11] > 0) {
            targetX = this.stats[10];
            targetY = this.stats[11];
        } else {
            targetX = this.target.getDrawX();
            targetY = this.target.getDrawY();
        }
        int angle = GLLib.angle(targetX - this.posX, targetY - this.posY);
        // Velocity uses computeRange(true), while the probe step below uses computeRange(false).
        this.velX = GLLib.fixedToInt(this.computeRange(true) * GLLib.cos(angle));
        this.velY = GLLib.fixedToInt(this.computeRange(true) * GLLib.sin(angle));
        int stepX = GLLib.fixedToInt(this.computeRange(false) * GLLib.cos(angle));
        int stepY = GLLib.fixedToInt(GLLib.sin(angle) * this.computeRange(false));
        int startX = this.posX;
        int startY = this.posY;
        int sightRange = this.getSightRange();
        int traveled = 0;
        int margin = Engine.scaleSpeed(this.computeRange(false));
        int scanY = startY;
        int scanX = startX;
        int found;
        while (true) {
            scan: {
                if (traveled < sightRange) {
                    traveled = Engine.distanceSq(startX, startY, scanX + stepX, scanY + stepY);
                    // Scanning stops early at sightRange minus twice the scaled step margin. It
                    // then exits with found 0, which applies the move offset and returns true.
                    if (traveled <= sightRange - (margin << 1)) {
                        if (this.isWalkablePixel(scanX + stepX, scanY + stepY)
                                && (!this.isMobileSubtype() || this.distanceToTarget(this.target) - traveled > sightRange)) {
                            if (this.state == 13) {
                                found = 1;
                                break;
                            }
                            int cellX = toCellX(scanX + stepX, scanY + stepY);
                            int cellY = toCellY(scanX + stepX, scanY + stepY);
                            GameUnit that = findAt(cellX, cellY);
                            // On hitting a resource or wall cell, the inner loop keeps walking
                            // forward and counts distinct cells until it is blocked, goes out of
                            // bounds or meets another attackable unit, which sets steps to -1.
                            if (isAttackable(that) && (that.isResource() || that.isWall())) {
                                int steps = 0;
                                int lastCellX = 0;
                                int lastCellY = 0;
                                while (true) {
                                    if (this.isCellInBounds(scanX + stepX, scanY + stepY)) {
                                        if (steps <= 4) {
                                            if (!this.isWalkablePixel(scanX + stepX, scanY + stepY)) {
                                                if (this.isSubtypeEight() && !this.isIdle2()) {
                                                    int nextAngle = GLLib.angle(scanX + stepX - this.posX, scanY + stepY - this.posY);
                                                    int speed = GLLib.scaleDown(Engine.distanceSq(this.posX, this.posY, scanX + stepX, scanY + stepY)) / 10
                                                            + 1;
                                                    this.velX = GLLib.fixedToInt(GLLib.cos(nextAngle) * speed);
                                                    this.velY = GLLib.fixedToInt(GLLib.sin(nextAngle) * speed);
                                                    this.stats[27] = -1;
                                                }
                                                steps = 0;
                                            } else {
                                                int nextCellX = toCellX(scanX + stepX, scanY + stepY);
                                                int nextCellY = toCellY(scanX + stepX, scanY + stepY);
                                                if (nextCellX != lastCellX || nextCellY != lastCellY) {
                                                    steps++;
                                                    lastCellY = nextCellY;
                                                    lastCellX = nextCellX;
                                                }
                                                GameUnit gameUnit = findAt(nextCellX, nextCellY);
                                                if (!isAttackable(gameUnit) || gameUnit.isWall() || gameUnit.isResource()) {
                                                    scanX += stepX;
                                                    scanY += stepY;
                                                    continue;
                                                }
                                                steps = -1;
                                            }
                                        }
                                    } else {
                                        steps = -1;
                                    }
                                    // More than four clear cells past the obstacle triggers a
                                    // diagonal probe for a blocked cell to use as a cooldown
                                    // point.
                                    if (steps > 4) {
                                        // The direction comes from the step signs. For example,
                                        // stepX -3 and stepY 2 give (1,-1), a negative stepX with
                                        // negative stepY gives (-1,1), and positive stepX with
                                        // negative stepY gives (1,-1). All other cases give (1,1).
                                        int dirX = 1;
                                        int dirY = 1;
                                        if (stepX < 0) {
                                            if (stepY >= 0) {
                                                dirY = -1;
                                            } else {
                                                dirX = -1;
                                            }
                                        } else if (stepX > 0 && stepY < 0) {
                                            if (stepY < 0) {
                                                dirY = -1;
                                            } else {
                                                dirX = -1;
                                            }
                                        }
                                        // Probes up to three cells diagonally from the obstacle
                                        // cell; the first blocked one becomes the cooldown point
                                        // and the unit enters state 14.
                                        for (int i = 1; i < 4; i++) {
                                            if (!this.isWalkable(dirX * i + cellX, dirY * i + cellY)) {
                                                this.setCooldown(toPixelX(dirX * i + cellX, dirY * i + cellY),
                                                        toPixelY(dirX * i + cellX, dirY * i + cellY));
                                                this.setState(14, true);
                                                break scan;
                                            }
                                        }
                                        break;
                                    }
                                    // An immediate block for a non-idle subtype 8 enters state 12
                                    // and leaves the scan with found 0.
                                    if (steps == 0 && this.isSubtypeEight() && !this.isIdle2()) {
                                        this.setState(12, true);
                                        break scan;
                                    }
                                    break;
                                }
                            }
                            // Every other exit adopts whatever findAt returned for the scanned
                            // cell as parent, then halts the unit and returns false.
                            this.setParent(that);
                            this.clearOrders();
                            this.haltMovement();
                            found = 1;
                            break;
                        }
                        scanX += stepX;
                        scanY += stepY;
                        continue;
                    }
                }
            }
            found = 0;
            break;
        }
        boolean flag;
        if (found != 0) {
            flag = false;
        } else {
            this.applyMoveOffset();
            flag = true;
        }
        return flag;
    }

    // Footprint centre in fixed-point isometric coordinates.
    private int getScreenX2() {
        int tw = this.getTileWidth();
        int th = this.getTileHeight();
        int x = this.posX;
        // Adds half of (tw + th) * 9216; for tw 2 and th 1 that shifts x by 13824.
        return (tw + th) * 9216 / 2 + x;
    }

    private int getScreenY2() {
        int tw = this.getTileWidth();
        int th = this.getTileHeight();
        // Subtracts half of (tw - th) * 6144; for tw 2 and th 1 that is 3072, and square
        // footprints are not shifted.
        return this.posY - (tw - th) * 6144 / 2;
    }

    private void applyIsoOffset() {
        // In the final state, unless a non-game screen is active, y is pushed by 24576 before
        // snapping and the cell is shifted by (2,2).
        if (Engine.isFinalState() && (!Engine.isAnyScreenActive() || Engine.isInGame())) {
            this.posY += 24576;
        }
        int px = toCellX(this.posX, this.posY);
        int py = toCellY(this.posX, this.posY);
        if (Engine.isFinalState() && (!Engine.isAnyScreenActive() || Engine.isInGame())) {
            px += 2;
            py += 2;
        }
        // Always snaps the position to the origin of its cell, so any sub-cell offset is
        // discarded.
        this.posX = toPixelX(px, py);
        this.posY = toPixelY(px, py);
    }
}
