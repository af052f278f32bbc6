/*
 * GameUnit is one placeable map object. Units sit in per-layer doubly linked lists, with heads in
 * unitLists. Each unit's stats array holds its type, an encoded level and other per-unit values,
 * and getLevel, getMaxLevel, getBuildTime, getUpgradeCost and getProgress turn these into frame
 * indexes, timings and costs using Engine tables. Static fields hold the shared selection and drag
 * state: activate saves the active unit's position and frame, and handleTap later either commits
 * the move or restores them, so activate must come first. completeAction and cancelAction end a
 * timed job by setting the level, sprite and state and then saving.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class GameUnit {

    /**
     * The single selected unit. setSelected(true) sets it; setSelected(false), cancelAction,
     * completeAction for types 38/41 and a cancelled handleTap clear it.
     */
    static GameUnit activeObject;

    /**
     * The frame id of activeObject as saved by activate. handleTap puts it back on a cancel, and
     * applies it briefly when a wall is placed.
     */
    private static int savedState;

    /**
     * Position of activeObject saved by activate, read back by handleTap. getScreenX/getScreenY
     * also use cursorX/cursorY for a marked fortress that is not busy.
     */
    static int cursorX;

    static int cursorY;

    /**
     * Only ever reset to false by the code shown here.
     */
    private static boolean inputLocked;

    /**
     * Set to true after completeAction and after every handleTap that reaches its common tail.
     */
    private static boolean changed;

    /**
     * Direction of the last resource placement: 0, 2, 4 or 6 move the cell by y-1, x+1, y+1 and
     * x-1 in handleTap; -1 means no placement has been recorded yet.
     */
    private static int lastDirX = -1;

    /**
     * Cell of the last resource placed, compared with the next placement to work out lastDirX.
     */
    private static int lastCellX = -1;
    private static int lastCellY = -1;

    static final int KIND_SELECTION_BOX = 5;

    /**
     * Compared with the STATE_ constants and with the literals 3 and 4; completeAction and
     * cancelAction both finish in state 4.
     */
    int state;

    private static final int STATE_COMPLETE = 6;

    private static final int STATE_CANCELLED = 7;

    private static final int STATE_GROUP2 = 2;

    private static final int STATE_ACTIVE = 1;

    private static final int ITEM_NA = -1;

    int posX;

    int posY;

    /**
     * Forward link in the layer list; null at the tail and after unlink.
     */
    GameUnit next;

    private GameUnit prev;

    /**
     * setSelected deselects units in list 1 whose group differs, and setParent compares this value
     * between the old target and the new one.
     */
    int group;

    static final int KIND_ENEMY = 1;

    static final int KIND_FORTRESS = 3;

    int kind;

    int anchorX;

    int anchorY;

    /**
     * Millisecond timestamp that getElapsedSeconds measures from. Only types 7 and 20 get the
     * current time when a job ends; all other types get 0.
     */
    long startTime2;

    private static final int F_SELECTED_T = 64;

    private static final int F_MARKED_T = 512;

    private static final int F_INVISIBLE_T = 1024;

    private static final int F_ACTIVATED_T = 16384;

    private static final int F_NO_MOVE_T = 65536;

    private static final int TYPE_CLOCK = 7;

    private static final int TYPE_BUILD = 18;

    private static final int TYPE_SHIP = 21;

    private static final int TYPE_LAB = 20;

    private static final int TYPE_ARENA = 22;

    private static final int TYPE_BARRACKS_AKA_BUILDINGWAR = 3;

    private static final int TYPE_TRAP = 11;

    private static final int TYPE_FRAMEWORK = 10;

    private static final int TYPE_APARTMENTS = 9;

    private static final int TYPE_SLEEPER = 2;

    private static final int TYPE_MISSILE = 12;

    private static final int TYPE_SEEKER = 13;

    private static final int TYPE_ARMORY = 4;

    private static final int TYPE_CANNON = 5;

    private static final int TYPE_SHOTGUN = 8;

    private static final int TYPE_TRENCHCOAT = 38;

    private static final int TYPE_TENT = 41;

    private static final int TYPE_HERO = 24;

    /**
     * Per-unit record. Index 0 is the type, 8 the encoded level, 5 the locked flag, 7 the idle
     * flag, 10 the done flag and 16 the encoded production rate; 2, 9, 22 and 23 feed getCapacity
     * and getProgress.
     */
    int[] stats;

    private int[] areaTags;

    private int[] partsB;

    private int[] cellCache;

    /**
     * Sprite the frames are drawn from. setSprite replaces it only when the slot image changes.
     */
    private Sprite host;

    Sprite drawable;

    private Sprite extraOverlay;

    GameUnit target;

    /**
     * The previous target, kept by setParent when it was still targetable.
     */
    private GameUnit backup;

    /**
     * Index into unitLists of the list holding this unit; -1 after unlink.
     */
    private int layerIndex = -1;

    /**
     * Heads of the per-layer lists. Index KIND_ENEMY (1) is the list that selection, type 3
     * counting and resource refresh walk.
     */
    static GameUnit[] unitLists;

    static boolean debugMode = false;

    private static boolean autoAttack = false;

    /**
     * Screen box as left, top, right, bottom: the selection-box branch of updatePart sets right =
     * left + width and bottom = top + height.
     */
    int[] bounds = new int[4];

    /**
     * Resets the array chosen by part (0 areaTags, 1 partsB, 2 cellCache, 3 bounds) and then, when
     * both the sprite id and the frame index are valid, fills it from the sprite. If either is -1
     * the array stays reset. A unit without a sprite only has work done when it is a selection
     * box.
     */
    final void updatePart(int part) {
        if (getSprite() != null) {
            int slot = getSpriteId();
            int spriteId = getFrameIndex();

            switch (part) {
            case 0:
                areaTags = Engine.resizeArray(areaTags, 4);
                break;
            case 1:
                partsB = Engine.resizeArray(partsB, 4);
                break;
            case 2:
                cellCache = Engine.resizeArray(cellCache, 4);
                break;
            case 3:
                Engine.clearArray(bounds);
                break;
            default:
                break;
            }

            if (slot >= 0 && spriteId >= 0) {
                switch (part) {
                case 0:
                    computeBounds(0, areaTags);
                    break;
                case 1:
                    computeBounds(1, partsB);
                    break;
                case 2:
                    computeBounds(2, cellCache);
                    break;
                case 3:
                    drawFrame(host.getImage(), bounds, slot, spriteId, posX, posY, host.transform);
                    break;
                default:
                    break;
                }
                return;
            }

        } else if (kind == KIND_SELECTION_BOX) {
            // A box of six scaled units centred on the position. If getScaledValue(6) gives 6 and
            // posX is 100, bounds[0] is 97 and bounds[2] is 103.
            int w = GLLib.getScaledValue(6);
            int h = GLLib.getScaledValue(6);

            bounds[0] = (posX - w / 2);
            bounds[1] = (posY - h / 2);
            bounds[2] = (w + bounds[0]);
            bounds[3] = (h + bounds[1]);
        }
    }

    private static final int MAX_LEVEL = 10;

    /**
     * Returns -1 when there is no host sprite or it has no image, and callers treat that as "no
     * frame".
     */
    public final int getSpriteId() {
        return this.host != null && this.host.getImage() != null ? this.host.getFrameId() : -1;
    }

    private static final int ST_LIFETIME = 0;
    private static final int ST_IDLE = 7;
    private static final int ST_DONE = 10;
    private static final int ST_PRODUCTION_RATE = 16;

    /**
     * Only types 7 and 20 produce a value; all others return 0. The base comes from ability table
     * column 13 at row level-1, and active boosts add percentage points on top. Example: base 200
     * with boost modifiers 10 and 15 gives a multiplier of 125, so 200*125/100 = 250. Integer
     * division truncates.
     */
    public final int calcDamage(long time) {
        int damage = 0;
        int lvl;
        int baseStats;

        if ((isType7() || isType20())) {

            lvl = getLevel() - 1;

            int recordOffset = this.stats[ST_LIFETIME];

            baseStats = Engine.getAbilityLevel(Engine.findSlotValue(recordOffset),
                    Engine.findSlotSecondValue(recordOffset), 13, lvl);

            // percentage bonus from active boosts
            int multiplier;
            if (Engine.isBoostActive(2, 4, time, true)) {
                multiplier = Engine.getCombatModifier(2, 4, 10) + 0;
            } else {
                multiplier = 0;
            }
            // Type 7 adds boost 1 and type 20 adds boost 0; boost 4 applies to both.
            if (isType7()) {
                if (Engine.isBoostActive(2, 1, time, true)) {
                    multiplier += Engine.getCombatModifier(2, 1, 10);
                }
            } else if (Engine.isBoostActive(2, 0, time, true)) {
                multiplier += Engine.getCombatModifier(2, 0, 10);
            }

            // The bonuses are added on top of 100 percent, so no boost leaves the base unchanged.
            multiplier += 100;

            damage = multiplier * baseStats / 100;

        }
        return damage;
    }

    /**
     * Converts the fixed-point world position to pixels relative to the camera. setSprite uses the
     * result as the anchor when it creates a sprite.
     */
    public final void updateScreenPos() {
        this.anchorX = GLLib.fixedToPixel(this.posX) - Engine.cameraX;
        this.anchorY = GLLib.fixedToPixel(this.posY) - Engine.cameraY2;
    }

    public final boolean isLocked() {
        return this.stats[5] == 1;
    }

    /**
     * Returns the cell column from toCellX, not a pixel. A marked fortress that is not busy
     * reports the cell of the saved cursor position, the spot it occupied before the drag began.
     */
    public final int getScreenX() {
        int tx;

        if (this.kind == KIND_FORTRESS) {
            tx = this.posX;
            int ty = this.posY;

            if (this.hasStatusFlag(F_MARKED_T) && !this.isBusy()) {
                tx = cursorX;
                ty = cursorY;
            }

            tx = toCellX(tx, ty);
        } else {
            tx = toCellX(this.posX, this.posY);
        }

        return tx;
    }

    /**
     * The locals have crossed names here: ty holds the x value and tx holds the y value. toCellY
     * therefore gets (x, y) in the same order as the non-fortress branch.
     */
    public final int getScreenY() {
        int ty;

        if (this.kind == KIND_FORTRESS) {
            ty = this.posX;
            int tx = this.posY;

            if (this.hasStatusFlag(F_MARKED_T) && !isBusy()) {
                ty = cursorX;
                tx = cursorY;
            }

            ty = this.toCellY(ty, tx);
        } else {
            ty = this.toCellY(this.posX, this.posY);
        }

        return ty;
    }

    public final boolean isMarked() {
        return this.hasStatusFlag(F_MARKED_T);
    }

    /**
     * Type 18 is never flagged invisible.
     */
    public final void markHidden() {
        if (!this.isType18()) {
            this.addStatusFlag(F_INVISIBLE_T);
        }
    }

    /**
     * Starts a move of this unit. Fortresses of type 38/41 are ignored. The current active unit's
     * position and frame are saved into cursorX, cursorY and savedState so that handleTap(false)
     * can roll them back. A wall loses its highlight first, and edit mode is switched on before
     * the view scrolls and the occupied cells are marked.
     */
    public final void activate() {
        if (!(this.kind == GameUnit.KIND_FORTRESS && this.isType38Or41())) {
            setHidden2(true);

            if (activeObject != null) {
                cursorX = activeObject.posX;
                cursorY = activeObject.posY;
                savedState = activeObject.getSpriteId();
            }

            if (this.isWall()) {
                toggleHighlight(false);
            }

            Engine.setEditMode(true);
            this.scrollToSelected();
            this.markOccupiedCells(true);
            Engine.refreshMap();
        }
    }

    public final void clearDrawables() {
        this.drawable = null;
        this.extraOverlay = null;
    }

    /**
     * Removes the unit from its layer list in O(1). A unit with no prev is the list head, so the
     * head entry at layerIndex moves to next. This means it must only be called while the unit is
     * linked.
     */
    public final void unlink() {
        if (prev != null) {
            prev.next = next;
        } else {
            unitLists[layerIndex] = next;
        }

        if (next != null) {
            next.prev = prev;
        }

        layerIndex = -1;
        next = null;
        prev = null;
    }

    public final boolean isType10() {
        return this.stats[0] == TYPE_FRAMEWORK;
    }

    public final boolean isType9() {
        return this.stats[0] == TYPE_APARTMENTS;
    }

    /**
     * Only types 20 and 7 produce; every other type returns 0. The value is decoded from stats[16]
     * with complementBits, in the same way as the level.
     */
    public final int getProductionRate() {
        return (this.isType20() || this.isType7()) ? Engine.complementBits(
                this.stats[ST_PRODUCTION_RATE]) : 0;
    }

    public final boolean isDone() {
        return this.stats[ST_DONE] == 1;
    }

    /**
     * Build duration for the next level. The starting row is the level clamped to 1..max. Type 6,
     * type 1 and type 24 take fixed sources, and type 24 is 720 or 350 depending on its frame. Any
     * other type reads its ability table and falls back to 400 when a lookup returns -1.
     */
    public final int getBuildTime() {
        int type = this.stats[0];
        int row = Engine.clamp(this.getLevel(), 1, this.getMaxLevel());
        if (type == 6) {
            row = Engine.getFlag(4, row - 1);
        } else if (this.isType1()) {
            row = Engine.getLookupValue(Engine.mapSlotToIndex(type), 2);
        } else if (this.isType24()) {
            if (this.getSpriteId() == 2) {
                row = 60 * 12;
            } else {
                row = 60 * 5 + 50;
            }
        } else {
            int slotValue = Engine.findSlotValue(type);
            int v4 = Engine.findSlotSecondValue(type);

            // Column index 10, written as 3*3+1; getUpgradeCost uses 3*3 for the column before it.
            int slotValueIndex = Engine.getStatIndex(slotValue, ((3) * 3 + 1));

            if (slotValue == -1 || v4 == -1 || slotValueIndex == -1) {
                return 400;
            }
            row = Engine.getAbilityLevel(slotValue, v4, slotValueIndex, row - 1);
        }

        // Outside the idle state, percentage bonuses scale the time. Example: base 300 with
        // modifiers 10 and 20 gives a bonus of 130, so 300*130/100 = 390.
        if (!Engine.isIdleState()) {
            int bonus;
            // The hit-1 bonus only applies to resource units; the hit-4 bonus applies to every
            // type.
            if (Engine.testHit(1, 1, false) && (isResource() || isResourceVariant())) {
                bonus = Engine.getCombatModifier(1, 1, 12) + 0;
            } else {
                bonus = 0;
            }
            if (Engine.testHit(1, 4, false)) {
                bonus += Engine.getCombatModifier(1, 4, 12);
            }
            bonus += 100;
            row = row * bonus / 100;
        }
        return row;
    }

    /**
     * Footprint width in cells; defaults to 1. Walls are 2 wide only on row B and 2 tall
     * otherwise, so together with getTileHeight a wall is 2x1 or 1x2. Type 6 is fixed at 5 by 4.
     */
    public final int getTileWidth() {
        int result = 1;

        if (this.isType38Or41()) {
            result = Engine.getSlotStat(Engine.getSlotAt(this.stats[0]), 5);
        } else if (this.isWall()) {
            if (isWallRowB()) {
                result = 2;
            }
        } else if (isType24()) {
            // isType24 already means stats[0] is TYPE_HERO, so this switch always takes its first
            // case and the width stays 1.
            switch (this.stats[0]) {
                case TYPE_HERO:
                    break;
                default:
                    result = 0;
                    break;
            }
        } else if (!isMarkerType()) {
            if (isType6()) {
                result = 5;
            } else {
                int recordOffset = this.stats[0];
                result = Engine.getFootprintWidth(Engine.findSlotValue(recordOffset), Engine
                        .findSlotSecondValue(recordOffset));
            }
        }
        return result;
    }

    public final int getTileHeight() {
        int result = 1;

        if (this.isType38Or41()) {
            result = Engine.getSlotStat(Engine.getSlotAt(this.stats[0]), 4);
        } else if (this.isWall()) {
            if (!isWallRowB()) {
                result = 2;
            }
        } else if (isType24()) {
            switch (this.stats[0]) {
                case TYPE_HERO:
                    break;
                default:
                    result = 0;
                    break;
            }
        } else if (isType6()) {
            result = 4;
        } else {
            if (!isMarkerType()) {
                int recordOffset = this.stats[0];
                result = Engine.getFootprintHeight(Engine.findSlotValue(recordOffset), Engine
                        .findSlotSecondValue(recordOffset));
            }
        }

        return result;
    }


    public final int getType() {
        return this.stats[0];
    }

    /**
     * Levels are decoded from stats[8] with complementBits; callers treat them as 1-based and
     * clamp them to at least 1.
     */
    public final int getLevel() {
        return Engine.complementBits(this.stats[8]);
    }

    public final boolean isType1() {
        return this.stats[0] == 1;
    }

    public final boolean isType24() {
        return this.stats[0] == TYPE_HERO;
    }

    public final boolean isType38Or41() {
        int type = this.stats[0];
        return type == TYPE_TRENCHCOAT || type == TYPE_TENT;
    }

    public final boolean isType6() {
        return this.stats[0] == 6;
    }

    public final boolean isType3() {
        return this.stats[0] == TYPE_BARRACKS_AKA_BUILDINGWAR;
    }

    public final boolean isType4() {
        return this.stats[0] == TYPE_ARMORY;
    }

    public final boolean isType22() {
        return this.stats[0] == TYPE_ARENA;
    }

    public final boolean isType20() {
        return this.stats[0] == TYPE_LAB;
    }

    public final boolean isType7() {
        return this.stats[0] == TYPE_CLOCK;
    }

    public final boolean isType18() {
        return this.stats[0] == TYPE_BUILD;
    }

    public final boolean isType21() {
        return this.stats[0] == TYPE_SHIP;
    }

    public final boolean isType11() {
        return this.stats[0] == TYPE_TRAP;
    }

    public final boolean isType5Or8Or12Or13Or2() {
        return this.stats[0] == TYPE_CANNON || this.stats[0] == TYPE_SHOTGUN
                || this.stats[0] == TYPE_MISSILE || this.stats[0] == TYPE_SEEKER
                || this.stats[0] == TYPE_SLEEPER;
    }

    public final boolean isIdle2() {
        return this.stats[ST_IDLE] == 0;
    }

    /**
     * Highest reachable level: 10 for type 6, 1 for types 38/41 and 24, otherwise read from table
     * column 9 or from the type-1 lookup.
     */
    public final int getMaxLevel() {
        int lvl;

        if (this.isType6()) {
            lvl = MAX_LEVEL;
        } else if (this.isType1()) {
            lvl = Engine.getLookupValue(Engine.mapSlotToIndex(this.stats[0]),
                    1);
        } else if (this.isType38Or41() || this.isType24()) {
            lvl = 1;
        } else {
            int recordOffset = this.stats[0];
            lvl = Engine.getMaxTier(Engine.findSlotValue(recordOffset), Engine
                    .findSlotSecondValue(recordOffset), (9));
        }

        return lvl;
    }

    /**
     * Returns the animation frame index used as aniId in setSprite. Containers of type 10/9 use
     * four frames per level for their fill quarter, walls pick among randomised offsets, resources
     * use bands of ten frames, vehicle-like units use eight frames per level plus stats[9], and
     * everything else uses level-1.
     */
    public final int getProgress() {
        int progress = -1;
        int lvl = Engine.clamp(getLevel(), 1, getMaxLevel());
        int result;

        if (this.isType10() || this.isType9()) {
            int capacity = getCapacityFor(-1);
            int ratio;
            if (capacity > 0) {
                if (Engine.isIdleState()) {
                    progress = getShare(-1);
                } else if (this.isType10()) {
                    progress = this.stats[22];
                } else if (this.isType9()) {
                    progress = this.stats[23];
                }
                // fill level in quarters
                ratio = progress * 100 / capacity / 25;
            } else {
                ratio = 0;
            }
            // Shift binds looser than minus, so this is (lvl-1)<<2. The clamp keeps a full
            // container at 100 percent (ratio 4) on the last quarter frame.
            result = Engine.clamp(ratio, 0, 3) + (lvl - 1 << 2);
        } else if (this.isWall()) {
            result = Engine.isIdleState() ? (this.isWallRowB() ? (randomOffset30()) : (randomOffset20()))
                    : (this.isWallRowB() ? randomOffset10() : randomOffset0());

        } else if (this.isResource()) {
            // The level is clamped to MAX_LEVEL so that each band stays within ten frames.
            // Example: level 4 while harvesting alt gives 4+20-1 = 23.
            if (isResourceLow()) {
                result = Engine.clamp(getLevel(), 1, MAX_LEVEL) + 0 - 1;
            } else if (isHarvestingAlt()) {
                result = Engine.clamp(getLevel(), 1, MAX_LEVEL) + 20 - 1;
            } else {
                result = Engine.clamp(getLevel(), 1, MAX_LEVEL) + 10 - 1;
            }
        } else if (isVehicleLike()) {
            result = (lvl - 1 << 3) + this.stats[9];
        } else {
            result = lvl - 1;
        }

        return result;
    }

    /**
     * Ends a timed job. Types 38/41 simply complete and give up the selection. Any other type,
     * unless already in the finished state, gains a level, reports newly unlocked content and
     * collects a reward. Its timer, sprite, state and flags are then reset for the new level, and
     * the game is saved.
     */
    public final void completeAction() {
        if (!this.isWall() && !(this.isResource())) {
            if (!this.isFinishedState()) {
                // Walls and resources never hold builders, so only other types release one.
                Engine.releaseBuilders(1);
            }
        }
        if (this.isType38Or41()) {
            this.changeState(STATE_COMPLETE);
            if (activeObject == this) {
                activeObject = null;
            }
            Engine.setHasSelection(false);
        } else {
            Engine.onUpgradeStart();
            if (!this.isFinishedState()) {
                // The level rises before anything below reads getLevel, so getProgress,
                // getBuildTime and the reward all use the new level.
                this.setUpgradeLevel(this.getLevel() + 1);
                Engine.onProgressChanged();
                if (isType6()) {
                    // After the increment, getLevel()-2 is the column for the old level and
                    // lvlIdxNext the column for the new one. Upgrading from 3 to 4 compares
                    // columns 2 and 3.
                    int lvlIdx = getLevel() - 2;
                    int cat;
                    int nextValue;
                    int value;
                    int lvlIdxNext = lvlIdx + 1;
                    // items that become available at the new level
                    for (int i = 0; i < 19; i++) {
                        int idx;
                        if (i < 4) {
                            idx = i;
                            cat = 1;
                        } else {
                            if (i < 14) {
                                idx = i - 4;
                                cat = 2;
                            } else {
                                idx = i - 4 - 10;
                                cat = 3;
                            }
                        }
                        value = Engine.colData[i][lvlIdx];
                        nextValue = Engine.colData[i][lvlIdxNext];
                        if (nextValue > value) {
                            // An item is reported here only when it moves from 0 to a positive
                            // value, meaning it first appears at this level, and it is reported at
                            // level 1.
                            if (value == 0) {
                                final int itemId = Engine.getItemId(cat, idx);
                                AnalyticsTracker.lookupRewardCode(itemId);
                                AnalyticsTracker.mapLevelCode(itemId, 1);
                            }
                        }
                    }

                    // already available items whose level rises
                    for (int i = 0; i < 19; i++) {

                        int idx;
                        if (i < 4) {
                            idx = i;
                            cat = 1;
                        } else {
                            if (i < 14) {
                                idx = i - 4;
                                cat = 2;
                            } else {
                                idx = i - 4 - 10;
                                cat = 3;
                            }
                        }

                        // Level rises are reported only for items already present at the old
                        // level, so an item that first appears at this level is not reported
                        // twice.
                        int unlocked = Engine.colData[i][lvlIdx];

                        nextValue = Engine.itemLevelTable[i][lvlIdxNext];
                        value = Engine.itemLevelTable[i][lvlIdx];
                        if (nextValue > value) {
                            if (unlocked != 0) {
                                final int itemId = Engine.getItemId(cat, idx);
                                AnalyticsTracker.lookupRewardCode(itemId);
                                AnalyticsTracker.mapLevelCode(itemId, nextValue);
                            }
                        }
                    }
                } else if (isType3()) {
                    // Finds the highest-level type 3 unit of kind 3 in list 1. Because the
                    // comparison is strict, the first one in list order wins a tie. The count then
                    // checks how many such units sit exactly at maxLevel.
                    int maxLevel = maxLevelOfKind(3);
                    GameUnit best = null;
                    int bestLevel = 0;
                    GameUnit obj = unitLists[KIND_ENEMY];

                    while (obj != null) {
                        if (obj.kind == 3 && obj.stats[0] == 3) {
                            if (bestLevel < obj.getLevel()) {
                                bestLevel = obj.getLevel();
                                best = obj;
                            }
                        }
                        obj = obj.next;
                    }

                    int count = 0;
                    obj = unitLists[KIND_ENEMY];

                    while (obj != null) {
                        if (obj.kind == 3 && obj.stats[0] == 3) {
                            if (maxLevel == obj.getLevel()) {
                                ++count;
                            }
                        }
                        obj = obj.next;
                    }

                    for (int k = 0; k < ((10)); k++) {
                        if (Engine.getTableValue(k, (1), 0)
                                == maxLevel && count == 1 && best == this) {
                            AnalyticsTracker.lookupAchievementCode(k);
                        }
                    }
                } else if (isType4()) {
                    int lvl = getLevel();
                    for (int j = 0; j < ((10)); ++j) {
                        // The number of rows is found by dividing the table length by 40. Row 0 is
                        // skipped.
                        int size = Engine.laTable[j].length / 40;
                        for (int rowIdx = 1; rowIdx < size; ++rowIdx) {
                            int req = Engine.getTableValue(j, (2), rowIdx);
                            if (lvl == req) {
                                AnalyticsTracker.lookupAchievementSubCode(j);
                                if (req == 5) {
                                    AnalyticsTracker.lookupAchievementExtraCode(j);
                                }
                            }
                        }
                    }
                } else if (isType22()) {
                    int levelx = getLevel();
                    for (int job = 0; job < ((3)); job++) {
                        for (int j = 0; j < 5; j++) {
                            int clvl = Engine.getCombatModifier(job,
                                    j, 3);
                            if (levelx == clvl) {
                                AnalyticsTracker.lookupSlotCode(job, j);
                            }
                        }
                    }
                }
                Engine.addReward(Engine.getUpgradeReward(this));
                // Which counter is set depends on the state the unit held while the job ran.
                if (hasState(STATE_ACTIVE)) {
                    if (isType3()) {
                        Engine.setCounter(3, 1);
                    } else if (this.isType20()) {
                        Engine.setCounter(2, 1);
                    }
                } else if (hasState(STATE_GROUP2)) {
                    if (isType6()) {
                        Engine.setCounter(4, 1);
                    } else if (isType3()) {
                        int currentLevel = Engine.getCounter(6, 1);
                        // Unlocks item 6 only when the new level passes the stored counter, so
                        // repeated upgrades at lower levels change nothing.
                        if (getLevel() > currentLevel) {
                            Engine.unlockItem(6, this.getLevel());
                        }
                    }
                }
            }
            // The floor value is reset to the build time of the level just reached.
            this.setFloorValue(this.getBuildTime());

            int aniId = this.getProgress();
            this.setSprite(this.stats[0], aniId, ITEM_NA);
            this.clearDrawables();

            if (this.isType7() || this.isType20()) {
                this.startTime2 = Engine.getTimeMillis();
            } else {
                this.startTime2 = 0;
            }

            // A selected unit gets the activated flag. Selection is switched back on only for
            // states 1 and 2, which at this point is the state held during the job.
            if (hasStatusFlag(F_SELECTED_T)) {
                if (this.state == STATE_GROUP2 || this.state == STATE_ACTIVE) {
                    Engine.setHasSelection(true);
                }

                this.addStatusFlag(F_ACTIVATED_T);
            }

            changed = true;

            // && binds tighter than ||, so a view is bound for every unit that is neither wall nor
            // resource, and also for any unit in state 2.
            if (!this.isWall() && !this.isResource() || this.state == STATE_GROUP2) {
                this.drawable = bindView(7, drawable);
            }

            this.changeState(4);
            this.refreshOrderTarget();
            this.markHidden();
            if (this.isType18()) {
                this.setChildrenActive(false);
            }
            // Saving is skipped on restricted device names, as it is in cancelAction and
            // handleTap.
            if (!Engine.isRestrictedDevice(Engine.deviceName)) {
                Engine.saveLevelInfo();
            }
        }

        // Types 38/41 stay silent. The second sound only plays when bounds holds a valid layout.
        if (!this.isType38Or41()) {
            Engine.playSoundEffect(29);
            if (Engine.isValidLayout(bounds)) {
                Engine.playScreenSound(28);
            }
        }
    }

    /**
     * Aborts a job and always releases a builder. A unit in state 2, or of type 38/41, goes back
     * to state 4 with a frame for its unchanged level. Any other unit is taken off its list and
     * flagged so it cannot move, the selection is cleared and its cells are updated through
     * placeAt.
     */
    public final void cancelAction() {
        Engine.releaseBuilders(1);
        if (this.state == STATE_GROUP2 || this.isType38Or41()) {
            int aniId = this.getProgress();
            this.setSprite(this.stats[0], aniId, ITEM_NA);
            if (isType7() || isType20()) {
                startTime2 = Engine.getTimeMillis();
            } else {
                startTime2 = 0;
            }
            changeState(4);
            markHidden();
            if (isType18()) {
                setChildrenActive(false);
            }
        } else {
            this.unlink();
            this.addStatusFlag(F_NO_MOVE_T);
            activeObject = null;
            Engine.setHasSelection(false);
            this.placeAt(this.posX, this.posY, 1);
            Engine.refreshMap();
        }
        clearDrawables();
        if (!Engine.isRestrictedDevice(Engine.deviceName)) {
            Engine.saveLevelInfo();
        }
        if (!this.isType38Or41()) {
            Engine.playSoundEffect(29);
        }
    }

    /**
     * States 1, 2 and 3 count as busy. getScreenX/getScreenY ignore the cursor while a unit is
     * busy.
     */
    public final boolean isBusy() {
        return state == STATE_ACTIVE
                || state == STATE_GROUP2
                || state == 3;
    }

    /**
     * Whole seconds since startTime2, rounded down: 2500 ms gives 2. A startTime2 of 0 measures
     * from the epoch.
     */
    public final int getElapsedSeconds() {
        return (int) ((Engine.getTimeMillis() - startTime2) / 1000L);
    }

    /**
     * Cost of the next upgrade, read at the unclamped current level; getBuildTime instead uses a
     * clamped level-1 row. Type 1 always costs 0.
     */
    public final int getUpgradeCost() {
        int index = 0;
        int type = this.stats[0];
        int nivel = getLevel();

        if (type == 6) {
            index = Engine.getFlag(3, nivel);
        } else {
            if (this.isType38Or41()) {
                index = Engine.getSlotStat(Engine.getSlotAt(type), (1));
            } else {
                if (!this.isType1()) {
                    int slotValue = Engine.findSlotValue(type);
                    index = Engine.getAbilityLevel(slotValue, Engine.findSlotSecondValue(type),
                            Engine.getStatIndex(slotValue, ((3) * 3)), nivel);
                }
            }
        }

        return index;
    }

    /**
     * Spawns the unit population around a randomly chosen neighbour tile. Nothing happens when the
     * game is running and gold is still pending. The per-kind counts come from GameState when
     * sound is enabled, from level scores in game, and from star counts otherwise.
     */
    public final void refreshLayout() {

        int startX = this.posX;
        int startY = this.posY;

        if (!Engine.isInGame() || Engine.hasPendingGold == false) {
            collectNeighborTiles();
            int bi = Engine.getHighScore();

            if (bi > 0) {
                // objectPool holds boxed ints packing a tile's x and y. Without neighbour tiles
                // the spawn point stays at this unit's position.
                int tileIdx = Engine.randomRange(0, bi - 1);
                int value = (Integer) Engine.objectPool[tileIdx];
                startX = unpackX(value) + 9216;
                startY = unpackY(value);
            }

            int count = 0;
            for (int r = 0; r < ((10)); r++) {
                if (Engine.isSoundEnabled()) {
                    count = GameState.unitCounts[r];
                } else {
                    if (Engine.isInGame()) {
                        count = Engine.getLevelScore(r);
                        // Setting hasPendingGold means later calls while in game skip the whole
                        // method.
                        Engine.hasPendingGold = true;
                    } else {
                        count = Engine.getStarCount(r, 0);
                    }
                }

                while (count > 0) {
                    createUnit(startX, startY, r, 0);
                    count--;
                }
            }

            // Targets are reassigned only after every unit is created, so the new units take part.
            autoAttack = true;
            this.reassignTargets(this);
            debugMode = false;
        }
    }

    public final boolean isFinished() {
        return this.state == STATE_COMPLETE || this.state == STATE_CANCELLED;
    }

    public final int getCapacity() {
        return this.stats[2];
    }

    /**
     * Changes the target only if canTarget accepts it. A kind 4 unit drops its orders when its old
     * target is invalid or belongs to another group. The old target is kept as backup only while
     * it is still targetable; otherwise backup is cleared.
     */
    public final void setParent(GameUnit target) {
        if (this.canTarget(target)) {
            if (this.kind == 4) {
                if (!this.canTarget(this.target) || this.target.group != target
                        .group) {
                    this.clearOrders();
                }
            }
            if (this.isTargetable(this.target)) {
                this.backup = this.target;
            } else {
                this.backup = null;
            }
            this.target = target;
        }
    }

    /**
     * A new Sprite is created at the current anchor only when the slot image changes; otherwise
     * the existing one is reused. The frame is set in both cases.
     */
    public final void setSprite(int view, int frame, int extra) {
        if (this.host == null || this.host.getImage() != Engine.slotViews[view]) {
            this.host = new Sprite(Engine.slotViews[view], this.anchorX, this.anchorY);
        }
        this.host.setFrame(frame, extra);
    }

    /**
     * Takes a pixel position, converts it to a cell and applies the unit's footprint on the given
     * layer.
     */
    public final void placeAt(final int x, final int y, int layer) {
        placeViewAt(toCellX(x, y), toCellY(x, y), getTileWidth(),
                getTileHeight(), layer);
    }

    public final void setHighlight(boolean b) {
        if (b) {
            this.addStatusFlag(4);
        } else {
            this.clearFlags(4);
        }
    }

    /**
     * Units without flag 32 ignore selection. Selecting makes this unit activeObject and deselects
     * the units of other groups in list 1, while units of the same group stay selected.
     * Deselecting clears activeObject only if it was this unit, and also ends dragging and
     * unhides.
     */
    public final void setSelected(boolean selected) {
        if (!this.hasStatusFlag(32)) {
            return;
        }
        if (selected) {
            this.addStatusFlag(F_SELECTED_T);
            activeObject = this;
            for (GameUnit obj = unitLists[KIND_ENEMY]; obj != null;
                 obj = obj.next) {
                if (obj.group != this.group) {
                    obj.setSelected(false);
                }
            }
        } else {
            this.clearFlags(F_SELECTED_T);
            if (activeObject == this) {
                activeObject = null;
            }
            this.setDragging(false);
            this.setHidden2(false);
        }
    }

    /**
     * Ends a drag. With found set, the current spot is committed: a wrong spot triggers an effect
     * and returns with nothing changed. A new unit starts building, and a resource may spawn a
     * follow-up unit. Without found, a new unit is discarded, or the active unit goes back to its
     * saved cursor position and frame.
     */
    public final void handleTap(boolean found) {
        boolean bla;
        if (found) {
            if (!canPlaceAt(this.posX, this.posY)) {
                Engine.queueEffect(119, 0);
                return;
            }

            if (this.isWall()) {
                if (!this.isDone()) {
                    int previousStatus = this.getSpriteId();
                    // The saved frame is applied only for the placeAt at the saved cursor cell,
                    // then the current frame is put back.
                    this.setStatusFrame(savedState, -1);
                    this.placeAt(cursorX, cursorY, 1);
                    this.setStatusFrame(previousStatus, -1);
                }

                this.toggleHighlight(
                        true);
            } else if (!this.isDone()) {
                placeAt(cursorX, cursorY, 1);
            }
            if (this.stats[0] == 1) {

                if (Engine.levelObjects != null) {
                    // The loop stops at the count or at the first null entry, whichever comes
                    // first.
                    for (int i = 0; i < Engine.getLevelObjectCount() && Engine.levelObjects[i] != null; ++i) {
                        if (Engine.levelObjects[i].state == 6) {
                            Engine.levelObjects[i].setState(6, true);
                        }
                    }
                }
            }

            afterPlacement();

            if (isResource()) {
                // Every resource fortress in list 1 refreshes its connections, so links to the
                // newly placed resource are rebuilt.
                for (GameUnit obj = unitLists[1]; obj != null; obj = obj.next) {
                    if (obj.kind == KIND_FORTRESS) {
                        if (obj.isResource()) {
                            obj.updateConnections();
                        }
                    }
                }
            }
            if (this.isDone()) {
                setPreviewMode(false);

                if (isResource()) {
                    // remember the direction of the last move to place the next unit the same way
                    if (lastDirX == -1) {
                        // Turns a random 0..6 into an even direction: 1 becomes 2, 3 becomes 4, 5
                        // becomes 6, and even values stay as they are.
                        int nveriIndex = Engine.randomRange(0, 6);
                        if (nveriIndex % 2 == 0) {
                            lastDirX = nveriIndex;
                        } else {
                            lastDirX = nveriIndex + 1;
                        }

                        lastCellX = toCellX(this.posX, this.posY);
                        lastCellY = toCellY(this.posX, this.posY);
                    } else {
                        int tx = toCellX(this.posX, this.posY);
                        int ty = toCellY(this.posX, this.posY);

                        // A horizontal move sets 2 or 6, but a vertical move then overwrites it,
                        // so a diagonal move is recorded as 4 or 0.
                        if (tx > lastCellX) {
                            lastDirX = 2;
                        } else if (tx < lastCellX) {
                            lastDirX = 6;
                        }

                        if (ty > lastCellY) {
                            lastDirX = 4;
                        } else if (ty < lastCellY) {
                            lastDirX = 0;
                        }

                        lastCellX = tx;
                        lastCellY = ty;
                    }

                    int threshold = Engine.computeTier(2, (6), Engine.getCurrentLevel() - 1);

                    // Once the card value reaches the tier threshold an effect is queued and no
                    // follow-up unit is spawned.
                    if (Engine.getCardValue
                            (2, (6)) >= threshold) {
                        Engine.queueEffect(240, 1);
                        bla = true;
                    } else {
                        bla = false;
                    }

                    GameUnit chempi = null;
                    if (!bla && Engine.tryPurchase(2, (6), false)) {
                        chempi = this.spawnUnit(0, 0,
                                Engine.getDelayFor(16));

                        // The candidate cells are neighbours of activeObject's cell.
                        int posX2 = toCellX(activeObject.posX, activeObject.posY);
                        int posY2 = toCellY(activeObject.posX, activeObject.posY);

                        boolean isPosFound = false;

                        int nx1 = posX2;
                        int ny1 = posY2;
                        // The neighbour in the remembered direction is tried first, so repeated
                        // placements continue in a line.
                        if (lastDirX != -1) {
                            switch (lastDirX) {
                                case 0:
                                    ny1 = posY2 - 1;
                                    break;
                                case 2:
                                    nx1 = posX2 + 1;
                                    break;
                                case 4:
                                    ny1 = posY2 + 1;
                                    break;
                                case 6:
                                    nx1 = posX2 - 1;
                                    break;
                            }
                            isPosFound = chempi.containsCell(nx1, ny1);
                        }

                        // otherwise try the four neighbouring cells in turn
                        if (!isPosFound && chempi.containsCell(posX2, posY2 - 1)) {
                            isPosFound = true;
                            lastDirX = 0;
                            ny1 = posY2 - 1;
                            nx1 = posX2;
                        }

                        if (!isPosFound && chempi.containsCell(posX2 + 1, posY2)) {
                            isPosFound = true;
                            lastDirX = 2;
                            nx1 = posX2 + 1;
                            ny1 = posY2;
                        }

                        if (!isPosFound && chempi.containsCell(posX2, posY2 + 1)) {
                            isPosFound = true;
                            lastDirX = 4;
                            ny1 = posY2 + 1;
                            nx1 = posX2;
                        }

                        if (!isPosFound && chempi.containsCell(posX2 - 1, posY2)) {
                            isPosFound = true;
                            lastDirX = 6;
                            nx1 = posX2 - 1;
                            ny1 = posY2;
                        }

                        chempi.posX = toPixelX(nx1, ny1);
                        chempi.posY = toPixelY(nx1, ny1);

                        // Selecting first makes the new unit activeObject, provided it has flag
                        // 32. activate then saves its own position and frame for its later
                        // handleTap.
                        chempi.setSelected(true);
                        chempi.activate();
                        if (chempi.isResource()) {
                            chempi.updateConnections();
                        }
                    }
                    // bla keeps edit mode on only when a follow-up unit was spawned.
                    bla = chempi != null;
                } else {
                    bla = false;
                }

                this.changeState(STATE_ACTIVE);
                Engine.setHasSelection(true);
            } else {
                // A unit that already existed was only moved; its type and level are reported.
                Engine.onProgressChanged();
                {
                    int type = this.stats[0],
                            level = this.getLevel();

                    AnalyticsTracker.lookupRewardCode(type);
                    AnalyticsTracker.mapLevelCode(type, level);
                }
                bla = false;
            }
            this.setHidden2(false);

            if (!Engine.isRestrictedDevice(Engine.deviceName)) {
                Engine.saveLevelInfo();
            }

            Engine.setEditMode(bla);

            Engine.playScreenSound(39);

        } else {
            Engine.setEditMode(false);
            // A new unit's placement was cancelled, so it is removed entirely and the method
            // returns early.
            if (this.isDone()) {
                activeObject = null;
                this.unlink();
                Engine.setHasSelection(false);

                inputLocked = false;
                Engine.refreshMap();
                Engine.setActive(true);
                Engine.setOverlayAlpha(255, -25);
                return;
            }
            // An existing unit is put back at the position and frame saved by activate.
            if (activeObject != null) {
                activeObject.posX = cursorX;
                activeObject.posY = cursorY;
                activeObject.setStatusFrame(savedState, -1);
            }
        }

        // Common tail for a committed placement or a restored existing unit: unhide, stop
        // dragging, re-mark the occupied cells, unlock input and fade the overlay.
        this.setHidden2(false);
        changed = true;
        this.setDragging(false);
        this.markOccupiedCells(true);
        inputLocked = false;
        Engine.refreshMap();
        Engine.setActive(true);
        Engine.setOverlayAlpha(255, -25);
    }
}
