/*
 * Builds game units from packed level data and runs their per-tick behaviour: moving, wandering,
 * idling, targeting and timed area effects. loadLevelUnits decodes records and creates each unit
 * through createFromTemplate. It then registers the unit: kind 0 becomes Engine.currentLevel and
 * resets the tile grid, and counted kind 3 units go into mediumPool. Each unit keeps its numbers
 * in the stats array, whose slots mean different things per kind and handler. Units chain through
 * next into lists headed in unitLists, which area effects walk to find the actors they hit. The
 * static arrays are shared by all units and filled at the first null slot.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class GameUnit {
    /**
     * When true, isAreaFree also rejects any cell whose terrainAt value carries flag 32, on top of
     * the tileAt flag 1 check.
     */
    static boolean checkExtraTiles;
    /**
     * Assigned by loadLevelUnits to each loaded kind 3 unit for which isType6 holds, so the last
     * such record in the data wins.
     */
    static GameUnit focusActor;
    static int cursorX;
    static int cursorY;
    /**
     * updateMoving state 2 treats a unit as still present only if it sits in the first
     * activeUnitCount entries of this array.
     */
    private static GameUnit[] activeUnits;
    private static int activeUnitCount;
    /**
     * Incremented by loadLevelUnits for every kind 3 unit that is not a resource, wall, marker,
     * type 38/41 or transport; nothing here resets it.
     */
    static int placedCount;
    static GameUnit[] unitLists;
    /**
     * Set to 17 each time a level unit (kind 0) is loaded.
     */
    private static int blockMask;
    /**
     * createUnit stores isIdle2 units here, outside idle state, at the first null slot; when all
     * 10 slots are full the unit is still returned but not stored.
     */
    private static GameUnit[] reserveUnits = new GameUnit[10];
    /**
     * Same role as reserveUnits for all other units created by createUnit, with 110 slots.
     */
    private static GameUnit[] allUnits = new GameUnit[110];
    /**
     * Receives every unit counted in placedCount; once all 60 slots are taken, further units are
     * counted but not stored.
     */
    private static GameUnit[] mediumPool = new GameUnit[60];
    /**
     * Set to true by createUnit whenever a unit is spawned with a nonzero selectFlag.
     */
    private static boolean autoAttack = false;
    /**
     * Holds the value recorded by setState, and also serves as the 0/1/2 phase that updateMoving
     * and updateWander step through.
     */
    int state;
    int posX;
    int posY;
    /**
     * Link to the following unit in a list; area effects start their walk at unitLists[1] and
     * follow this field until null.
     */
    GameUnit next;
    /**
     * In this code, 0 marks the level unit, 3 the placeable units counted by loadLevelUnits, and 4
     * the units built by createUnit.
     */
    int kind;
    private int layer;
    /**
     * Per-step displacement that updateWander computes from the speed in stats[3] and the heading
     * in stats[4].
     */
    private int drawX;
    private int drawY;
    /**
     * Point taken from GLLib.bA and GLLib.bB after each curve step; syncPositionFromHome is called
     * right after so the position follows it.
     */
    int anchorX;
    int anchorY;
    /**
     * Slot meanings depend on the handler. stats[9] is the facing passed to scheduleAction.
     * stats[10] and stats[11] hold a destination in the pathing code, yet stats[10] == 1 is the
     * lock flag in updateByAction. Slots 20 to 24 are timers.
     */
    int[] stats;
    /**
     * Compared with Engine.overlaps after both units have run updatePart(0), to decide whether an
     * area effect reaches an actor.
     */
    private int[] areaTags;
    private Sprite host;
    private MoveOrder animator;
    GameUnit target;
    /**
     * Fallback victim that setState case 4 attacks when the current target is a resource or wall.
     */
    private GameUnit backup;
    /**
     * Four values passed to Engine.isValidLayout and read back through boundsX and boundsY when a
     * moving unit lands.
     */
    int[] bounds = new int[4];

    /**
     * kindFilter and subtypeSkip each switch off with -1; type 2 records are kept only while
     * Engine.isIdleState holds. Any exception while decoding stops the remaining records, but
     * units already created stay registered.
     */
    public static void loadLevelUnits(byte[] data, int kindFilter, int subtypeSkip) {
        int iter = 0;
        try {
            while (iter < data.length) {
                // each record: a count byte followed by that many 16-bit fields
                int numShorts = data[iter] & 255;
                // A count byte of 0 gives an empty array, so reading fields[0] below throws and
                // the outer catch ends loading.
                int[] fields = new int[numShorts];
                iter += 1;

                // iter moves two bytes per field, so a record of n fields spans 1 + 2n bytes and
                // the next count byte follows directly; e.g. a count of 3 advances iter by 7.
                for (int shortIdx = 0; shortIdx < numShorts; ++shortIdx, iter += 2) {
                    fields[shortIdx] = GLLib.h(data, iter);
                }

                int unitType = fields[0];
                // Example: kindFilter 3 with subtypeSkip -1 loads only type 3 records, while
                // kindFilter -1 with subtypeSkip 5 loads every type except 5.
                if ((kindFilter == -1 || unitType == kindFilter) &&
                        (subtypeSkip == -1 || unitType != subtypeSkip) &&
                        (unitType != 2 || Engine.isIdleState())) {

                    GameUnit created;
                    try {
                        created = createFromTemplate(unitType, fields);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        created = null;
                    }

                    if (created != null) {
                        if (created.kind == 0) {
                            Engine.currentLevel = created;
                            if (created != null) {
                                // Runs after Engine.currentLevel is assigned; the grid is sized to
                                // map width times height and every cell is set to 1.
                                Engine.levelTiles = Engine.ensureByteArray(
                                        Engine.levelTiles, getMapWidth() * getMapHeight());
                                Engine.fillBytes(Engine.levelTiles, (byte) 1);
                                blockMask = 17;
                            }
                        } else if (created.kind == 3 && created.isType6()) {
                            focusActor = created;
                        }

                        // Only units passing this filter are counted, can add build time and enter
                        // mediumPool.
                        if (created.kind == 3 && !created.isResource() &&
                                !created.isWall() && !created.isMarkerType() &&
                                !created.isType38Or41() && !created.isTransport()) {
                            ++placedCount;

                            if (created.isType9() || created.isType6()) {
                                // An isType6 unit passes both checks, so its build time is added
                                // to bonusA and to bonusB.
                                Engine.bonusA += created.getBuildTime();
                            }

                            if (created.isType10() || created.isType6()) {
                                Engine.bonusB += created.getBuildTime();
                            }

                            for (int poolIdx = 0; poolIdx < mediumPool.length; ++poolIdx) {
                                if (mediumPool[poolIdx] == null) {
                                    mediumPool[poolIdx] = created;
                                    break;
                                }
                            }
                        }

                        // Type 38/41 units are excluded from counting above, and are unlinked
                        // right after creation while a screen is active or the final state holds.
                        if (created.kind == 3 && created.isType38Or41() &&
                                (Engine.isAnyScreenActive() || Engine.isFinalState())) {
                            created.unlink();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While Engine.canOpenPanel holds, highlighting is switched on only when the current frame is
     * under 100 in both width and height; larger frames keep their previous highlight. Otherwise
     * highlighting is switched off.
     */
    private void updateViewport() {
        boolean flag = Engine.bigCity;
        if (Engine.canOpenPanel()) {
            int frameIndex = this.host.getFrame();
            int offsetX = this.getSprite().getFrameWidth(frameIndex);
            int offsetY = this.getSprite().getFrameHeight(frameIndex);
            if (offsetX < 100 && offsetY < 100) {
                this.setHighlight(true);
            }
        } else {
            this.setHighlight(false);
        }
    }

    /**
     * Each case picks a base frame and calls scheduleAction with the facing in stats[9], except
     * case 8, which picks a random facing. Some cases also issue orders. The new state is written
     * only after the case has run; unknown values are stored unchanged.
     */
    private void setState(int state, boolean immediate) {
        int delay;
        // Drawn once for every case; random % 2 * 5 yields either 0 or 5.
        int random = Engine.randomRange(0, 100);
        switch (state) {
            case 1: {
                this.scheduleAction(0, -1, this.stats[9], 0);
                break;
            }
            case 2: {
                this.scheduleAction(15, -1, this.stats[9], 0);
                break;
            }
            case 3: {
                // Immediate calls and subtype three take the queued frame offset and clear
                // stats[16]; otherwise 10 or 5. Example: a non-immediate call in the lower range
                // gives 10 + 25 = 35.
                if (immediate || this.isSubtypeThree()) {
                    delay = this.queuedFrameOffset();
                    this.stats[16] = 0;
                } else if (this.isInLowerRange()) {
                    delay = 10;
                } else {
                    delay = 5;
                }
                delay += 25;
                this.scheduleAction(delay, 1, this.stats[9], 0);
                break;
            }
            case 4: {
                this.clearOrders();
                // If the current target is a resource or wall and the backup is attackable, the
                // attack is redirected to the backup after orders are cleared.
                if (this.isAttackable(this.target) && this.target.kind == 3 && (this.target.isResource() || this.target.isWall()) && this.isAttackable(this.backup)) {
                    this.attackUnit(this.backup);
                }
                this.scheduleAction(0, -1, this.stats[9], 0);
                break;
            }
            case 5: {
                if (immediate) {
                    if (this.isSubtypeEight()) {
                        delay = 0;
                    } else {
                        // Example: random 37 gives 37 % 2 * 5 = 5, so delay becomes 20; subtype
                        // eight always gets 15.
                        delay = random % 2 * 5;
                    }
                    delay += 15;
                    this.scheduleAction(delay, -1, this.stats[9], 0);
                } else {
                    // The sprite id is rounded down to a multiple of 5, e.g. 13 becomes 10.
                    this.scheduleAction(this.getSpriteId() - this.getSpriteId() % 5, -1, this.stats[9], 0);
                }
                break;
            }
            case 6: {
                // Base frame is 40 or 45; the sound is played only when bounds passes
                // Engine.isValidLayout, with 35 for subtypes four, nine and five and 50 otherwise.
                this.scheduleAction(40 + random % 2 * 5, 1, this.stats[9], 0);
                if (Engine.isValidLayout(this.bounds)) {
                    if (this.isSubtypeFour() || this.isSubtypeNine() || this.isSubtypeFive()) {
                        Engine.playScreenSound(35);
                    } else {
                        Engine.playScreenSound(50);
                    }
                }
                break;
            }
            case 7: {
                if (immediate) {
                    delay = this.queuedFrameOffset();
                    this.stats[16] = 0;
                } else if (this.isInLowerRange()) {
                    delay = 10;
                } else {
                    delay = 5;
                }
                delay += 25;
                this.scheduleAction(delay, 1, this.stats[9], 0);
                break;
            }
            case 8: {
                // Unlike the other cases, the facing is a random value from 0 to 7 instead of
                // stats[9].
                this.scheduleAction(random % 2 * 5 + 5, -1, Engine.randomRange(0, 7), 0);
                break;
            }
            // Immediate calls pick a fresh cell inside the target's footprint to walk to; every
            // call, immediate or not, ends by scheduling frame 15.
            case 9: {
                if (immediate) {
                    this.clearOrders();
                    if (this.isAttackable(this.target)) {
                        int targetX = this.target.posX;
                        int targetY = this.target.posY;
                        // For a target flagged 512, the footprint is anchored at cursorX/cursorY
                        // instead of the target's position.
                        if (this.target.hasStatusFlag(512)) {
                            targetX = cursorX;
                            targetY = cursorY;
                        }
                        int tileCol = toCellX(targetX, targetY);
                        int tileRow = toCellY(targetX, targetY);
                        int targetW = this.target.getTileWidth();
                        int targetH = this.target.getTileHeight();
                        int prevCol = -1;
                        int prevRow = -1;
                        // A stats[10] of -1 means there is no previous pick to avoid.
                        if (this.stats[10] != -1) {
                            prevCol = toCellX(this.stats[10], this.stats[11]);
                            prevRow = toCellY(this.stats[10], this.stats[11]);
                        }

                        // random cell of the target's footprint, not the cell at (+1, +1) and not the previous pick
                        int col;
                        int row;
                        do {
                            col = Engine.randomRange(tileCol, tileCol + targetW - 1);
                            row = Engine.randomRange(tileRow, tileRow + targetH - 1);
                        } while (col == tileCol + 1 && row == tileRow + 1 || prevCol == col && prevRow == row);

                        // The chosen cell becomes the new destination in stats[10] and stats[11],
                        // which buildPath reads right after.
                        this.stats[10] = toPixelX(col, row) + 9216;
                        this.stats[11] = toPixelY(col, row);
                        this.setRenderMode(-90);
                        this.clearMoveTarget();
                        this.buildPath(this.posX, this.posY, this.stats[10], this.stats[11], 0);
                        // When buildPath leaves no animator, the unit switches to defending
                        // instead of moving.
                        if (this.animator == null) {
                            this.setDefending(true);
                        }
                    }
                }
                this.scheduleAction(15, -1, this.stats[9], 0);
                break;
            }
            case 10: {
                this.scheduleAction(0, -1, this.stats[9], 0);
                break;
            }
            case 11: {
                // Restarts the wander countdown that updateIdle decrements for isIdle2 units.
                this.stats[15] = Engine.randomRange(3000, 5000);
                this.scheduleAction(15, -1, this.stats[9], 0);
                break;
            }
            case 12: {
                this.scheduleAction(20, 1, this.stats[9], 0);
                break;
            }
            case 13: {
                this.clearOrders();
                this.scheduleAction(15, -1, this.stats[9], 0);
                break;
            }
            case 14: {
                // Rebuilds the path toward the destination already stored in stats[10] and
                // stats[11].
                this.buildPath(this.posX, this.posY, this.stats[10], this.stats[11], 0);
                this.scheduleAction(15, -1, this.stats[9], 0);
                break;
            }
            default: {
                break;
            }
        }

        this.state = state;
    }

    /**
     * Dispatches on the effect type in stats[0]. Area effects 51, 58 and 48 apply on a frame index
     * of 0 or less; 59/60 apply on every tick. All of them unlink when their end condition holds.
     */
    private void updateByAction() {
        GameUnit actor;
        switch (this.stats[0]) {
            case 26: {
                // Type 26 removes itself once its target has expired, then carries on through the
                // shared area code below.
                if (this.target.isExpired()) {
                    this.unlink();
                }
            }
            // falls through: type 26 affects nobody but still ends with its animation
            case 51:
            case 58: {
                if (this.getFrameIndex() <= 0) {
                    // Candidates come only from the list headed by unitLists[1].
                    actor = unitLists[1];

                    while (actor != null) {
                        boolean affected = false;
                        switch (this.stats[0]) {
                            case 51: {
                                // Type 51 affects kind 3 units other than type 38/41, plus kind 4
                                // units for which isIdle2 holds.
                                if (actor.kind != 3 || actor.isType38Or41()) {
                                    if (actor.kind == 4 && actor.isIdle2()) {
                                        affected = true;
                                    }
                                } else {
                                    affected = true;
                                }
                                break;
                            }
                            case 58: {
                                // For type 58 the sprite id chooses the victim group; ids outside
                                // 0 to 4 leave affected false, so nothing is hit.
                                switch (this.getSpriteId()) {
                                    case 0: {
                                        if (actor.kind == 4 && !actor.isIdle2()) {
                                            affected = true;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (actor.kind == 4 && actor.isIdle2()) {
                                            affected = true;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (actor.kind == 4 && actor.isIdle2()) {
                                            affected = true;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (actor.kind == 3 && actor.isInfantryLike() && !actor.isFinished()) {
                                            affected = true;
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (actor.kind == 4 && !actor.isIdle2()) {
                                            affected = true;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }

                        if (affected) {
                            // Both units refresh part 0 first so their areaTags are current before
                            // the overlap test.
                            actor.updatePart(0);
                            this.updatePart(0);
                            if (Engine.overlaps(this.areaTags, actor.areaTags)) {
                                switch (this.stats[0]) {
                                    case 51: {
                                        if (actor.kind == 3) {
                                            actor.updateCombat(120, 1);
                                            actor.stats[27] = 80;
                                        } else {
                                            actor.applyAction(null, 120, -1);
                                            if (actor.isIdle2()) {
                                                // stats[23] is the burn timer that applyBurnDamage
                                                // drains by 5 every 5th frame, so 80 gives 16 more
                                                // hits of 5 damage.
                                                actor.stats[23] = 80;
                                            }
                                        }
                                        break;
                                    }
                                    case 58: {
                                        switch (this.getSpriteId()) {
                                            case 0: {
                                                if (!actor.isIdle2()) {
                                                    // Slow timer read by isSlowed and drained by
                                                    // tickSlowTimer.
                                                    actor.stats[20] = 15000;
                                                }
                                                break;
                                            }
                                            case 1: {
                                                actor.addAccumulated(25);
                                                break;
                                            }
                                            case 2: {
                                                if (actor.isIdle2()) {
                                                    // Stun timer read by isStunned, which makes
                                                    // updateIdle do nothing until tickStunTimer runs it
                                                    // out.
                                                    actor.stats[21] = 10000;
                                                    actor.setState(1, true);
                                                }
                                                break;
                                            }
                                            case 3: {
                                                if (actor.isInfantryLike()) {
                                                    actor.stats[28] = 10000;
                                                    actor.changeState(4);
                                                }
                                                break;
                                            }
                                            case 4: {
                                                // Copies the actor's own stats[4] into stats[3],
                                                // starts stats[17] at 3000 and, for non-idle2
                                                // actors, the boost timer stats[22] at 10000.
                                                int currentTimer = actor.stats[4];
                                                actor.stats[17] = 3000;
                                                actor.stats[3] = currentTimer;
                                                if (!actor.isIdle2()) {
                                                    actor.stats[22] = 10000;
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        actor = actor.next;
                    }
                }

                if (this.host.isAnimationDone()) {
                    this.unlink();
                }
                break;
            }
            case 30:
            case 31: {
                // stats[2] counts steps. The curve is defined by the three points in stats[3] to
                // stats[8], and the last argument is stats[2] * GLLib.mh / arcFrames; e.g. step 10
                // of 20 passes GLLib.mh / 2. The unit unlinks once the counter exceeds arcFrames.
                ++this.stats[2];
                if (this.stats[2] > Settings.arcFrames) {
                    this.unlink();
                } else {
                    GLLib.a(worldToScreenX(this.stats[3]), worldToScreenY(this.stats[4]), worldToScreenX(this.stats[5]), worldToScreenY(this.stats[6]), worldToScreenX(this.stats[7]), worldToScreenY(this.stats[8]), this.stats[2] * GLLib.mh / Settings.arcFrames);
                    this.anchorX = GLLib.bA();
                    this.anchorY = GLLib.bB();
                    this.syncPositionFromHome();
                }
                break;
            }
            case 34:
            case 35: {
                // Types 34 and 35 only play their animation and then remove themselves; createUnit
                // spawns type 34 as its selection marker.
                if (this.host.isAnimationDone()) {
                    this.unlink();
                }
                break;
            }
            case 48: {
                // Type 48 deals stats[9] damage on the first frame to every overlapping kind 4
                // unit that is not idle2.
                if (this.getFrameIndex() <= 0) {
                    actor = unitLists[1];

                    while (actor != null) {
                        if (actor.kind == 4 && !actor.isIdle2()) {
                            actor.updatePart(0);
                            this.updatePart(0);
                            if (Engine.overlaps(this.areaTags, actor.areaTags)) {
                                actor.applyAction(null, this.stats[9], -1);
                            }
                        }
                        actor = actor.next;
                    }
                }

                if (this.host.isAnimationDone()) {
                    this.unlink();
                }
                break;
            }
            case 59:
            case 60: {
                actor = unitLists[1];

                while (actor != null) {
                    // With the lock (stats[10] == 1) the effect hits kind 3 units and idle2 kind 4
                    // units; without it, it hits only non-idle2 kind 4 units.
                    boolean lockedHit = this.hasTargetLock() && actor.kind == 3 || this.hasTargetLock() && actor.kind == 4 && actor.isIdle2();
                    boolean freeHit = !this.hasTargetLock() && actor.kind == 4 && !actor.isIdle2();
                    if (lockedHit || freeHit) {
                        actor.updatePart(0);
                        this.updatePart(0);
                        if (Engine.overlaps(this.areaTags, actor.areaTags)) {
                            if (actor.kind == 4) {
                                actor.applyAction(null, this.stats[9], -1);
                            } else if (actor.kind == 3) {
                                actor.updateCombat(this.stats[9], 2);
                            }
                        }
                    }
                    actor = actor.next;
                }

                // Type 60 lasts while its stats[2] budget, reduced by GLLib.lK each tick, stays
                // positive; type 59 lasts until its animation ends.
                if (this.stats[0] == 60) {
                    this.stats[2] -= GLLib.lK;
                    if (this.stats[2] <= 0) {
                        this.unlink();
                    }
                } else if (this.host.isAnimationDone()) {
                    this.unlink();
                }
                break;
            }
            default: {
                break;
            }
        }

    }

    private boolean hasTargetLock() {
        return this.stats[10] == 1;
    }

    /**
     * A stunned unit does nothing. An idle2 unit wanders only in idle state: when its countdown
     * expires it resets it to 3000 to 5000 and tries up to 10 random cells, taking the first one
     * for which isWalkable is false. Subtype seven chases its target; the rest look for a target
     * and enter state 5.
     */
    private void updateIdle() {
        if (!this.isStunned()) {
            if (this.isIdle2()) {
                if (Engine.isIdleState()) {
                    this.stats[15] -= GLLib.lK;
                    if (this.stats[15] <= 0) {
                        this.stats[15] = Engine.randomRange(3000, 5000);
                        byte attempts = 10;

                        do {
                            int randomX = Engine.randomRange(0, getMapWidth() - 1);
                            int randomY = Engine.randomRange(0, getMapHeight() - 1);
                            if (!this.isWalkable(randomX, randomY)) {
                                this.setCooldown(toPixelX(randomX, randomY), toPixelY(randomX, randomY));
                                this.buildPath(this.posX, this.posY, this.stats[10], this.stats[11], 0);
                                if (this.animator == null) {
                                    this.setDefending(true);
                                }
                                this.setState(2, true);
                                break;
                            }

                            // After ten misses the countdown has already been reset, so the next
                            // attempt waits a full new interval.
                            --attempts;
                        } while (attempts > 0);
                    }
                }
            } else if (this.isSubtypeSeven()) {
                if (this.isAttackable(this.target)) {
                    this.moveToUnit(this.target);
                    if (!this.target.isDestroyed()) {
                        if (this.isInRange(false)) {
                            this.attackTarget();
                            // stats[19] is set to 1 by attackUnit once a reachable tile was found;
                            // only then does an in-range attack move on to the next action.
                            if (this.stats[19] == 1) {
                                this.chooseNextAction();
                            }
                        } else {
                            this.chooseNextAction();
                        }
                    }
                }
            } else if (this.acquireTarget()) {
                this.setState(5, true);
            }
        }
    }

    /**
     * Mobile subtypes go to state 7 and the rest to state 3; both compute a 25-based frame delay,
     * but state 3 also uses the queued offset for subtype three.
     */
    private void chooseNextAction() {
        if (this.isMobileSubtype()) {
            this.setState(7, true);
        } else {
            this.setState(3, true);
        }
    }

    /**
     * With an animator, the unit faces the animator's target and advances toward stats[10],
     * stats[11]; when advanceMove reports true it enters state 1. Without one, a failed step sends
     * it to the next action or to state 13. Tile occupancy is refreshed on every call.
     */
    private void updateTargeting() {
        if (this.animator != null) {
            this.updateFacing(this.animator.targetX, this.animator.targetY);
            if (this.advanceMove(this.stats[10], this.stats[11], this.computeRange(true))) {
                this.setState(1, true);
            }
        } else if (!this.stepToward()) {
            if (this.isMobileSubtype()) {
                this.chooseNextAction();
            } else {
                this.setState(13, true);
            }
        }

        this.updateTileOccupancy();
    }

    private boolean isSelected() {
        return this.stats[7] == 1;
    }

    /**
     * Stops at the first kind 4, same-team, subtype-seven unit whose sight range covers this unit.
     * The event value is two thirds of twice its cooldown, e.g. a cooldown of 30 gives 60 / 3 =
     * 20.
     */
    private void tryAttackNearby() {
        GameUnit current = unitLists[1];
        while (current != null) {
            if (current.kind == 4 && sameTeam(current, this) && current.isSubtypeSeven() &&
                    this.distanceToObject(current) < current.getSightRange()) {
                this.onEvent(this, (current.getCooldown() << 1) / 3, 1);
                break;
            }
            current = current.next;
        }
    }

    // deals 5 damage every 5th frame while stats[23] lasts
    private void applyBurnDamage() {
        if (this.isIdle2() && this.stats[23] > 0 && GLLib.lN % 5 == 0) {
            this.stats[23] -= 5;
            this.applyAction(null, 5, -1);
        }
    }

    // deals 5 damage every 10th frame while stats[24] lasts
    private void applyPoisonDamage() {
        if (this.isIdle2() && this.stats[24] > 0 && GLLib.lN % 10 == 0) {
            this.stats[24] -= 5;
            this.applyAction(null, 5, -1);
        }
    }

    private boolean isSlowed() {
        return this.stats[20] > 0;
    }

    private void tickSlowTimer() {
        // Drains for non-idle2 units and for subtype three. The value can drop below zero, which
        // isSlowed still reads as expired.
        if ((!this.isIdle2() || this.isSubtypeThree()) && this.stats[20] > 0) {
            this.stats[20] -= GLLib.lK;
        }
    }

    private boolean isStunned() {
        return this.stats[21] > 0;
    }

    private void tickStunTimer() {
        // Only idle2 units drain the stun timer, in the same GLLib.lK units as the slow timer.
        if (this.isIdle2() && this.stats[21] > 0) {
            this.stats[21] -= GLLib.lK;
        }
    }

    private void tickBoostTimer() {
        // Only non-idle2 units drain the boost timer.
        if (!this.isIdle2() && this.stats[22] > 0) {
            this.stats[22] -= GLLib.lK;
        }
    }

    /**
     * Maps stats[2]: phases 0 and 1 give 25, phases 2 to 5 give 30, phases 6 to 8 keep 15, and any
     * other value gives 0. Example: stats[2] = 4 yields 30.
     */
    private int getPhaseDuration() {
        int duration = 15;
        if (!this.isPhase0() && !this.isPhase1()) {
            if (!this.isPhase2() && !this.isPhase3() && !this.isPhase4() && !this.isPhase5()) {
                if (!this.isPhase6() && !this.isPhase7() && !this.isPhase8()) {
                    duration = 0;
                }
            } else {
                duration = 30;
            }
        } else {
            duration = 25;
        }
        return duration;
    }

    private boolean isPhase0() {
        return this.stats[2] == 0;
    }

    private boolean isPhase1() {
        return this.stats[2] == 1;
    }

    private boolean isPhase2() {
        return this.stats[2] == 2;
    }

    private boolean isPhase3() {
        return this.stats[2] == 3;
    }

    private boolean isPhase4() {
        return this.stats[2] == 4;
    }

    private boolean isPhase5() {
        return this.stats[2] == 5;
    }

    private boolean isPhase6() {
        return this.stats[2] == 6;
    }

    private boolean isPhase7() {
        return this.stats[2] == 7;
    }

    private boolean isPhase8() {
        return this.stats[2] == 8;
    }

    // turns toward the point one step further along the curve
    private void advanceMoveAnim() {
        // Looks one step ahead of the current step; once the next step would pass stats[16], the
        // facing is left as it is.
        int step = this.stats[15] + 1;
        if (step <= this.stats[16]) {
            GLLib.a(worldToScreenX(this.stats[9]), worldToScreenY(this.stats[10]), worldToScreenX(this.stats[11]), worldToScreenY(this.stats[12]), worldToScreenX(this.stats[13]), worldToScreenY(this.stats[14]), step * GLLib.mh / this.stats[16]);
            int sx = GLLib.bA();
            int sy = GLLib.bB();
            int tx = this.screenToWorldX(sx);
            int ty = this.screenToWorldY(sy);
            this.setZoomLevel(GLLib.r(tx - this.posX, ty - this.posY));
        }
    }

    /**
     * State 0 only advances to 1. In state 1, a unit with stats[3] == 1 follows its curve for
     * stats[16] steps and then lands at its bounds. Any other unit moves by its offset until it
     * leaves the world or an out-of-bounds cell. State 2 shows the unit again if it is still in
     * activeUnits, or unlinks it.
     */
    private void updateMoving() {
        switch (this.state) {
            case 0: {
                this.state = 1;
                break;
            }
            case 1: {
                if (this.stats[3] == 1) {
                    // The post-increment compares the old value, so with stats[16] = 3 the unit
                    // moves on three ticks and lands on the fourth.
                    if (this.stats[15]++ < this.stats[16]) {
                        GLLib.a(worldToScreenX(this.stats[9]), worldToScreenY(this.stats[10]), worldToScreenX(this.stats[11]), worldToScreenY(this.stats[12]), worldToScreenX(this.stats[13]), worldToScreenY(this.stats[14]), this.stats[15] * GLLib.mh / this.stats[16]);
                        this.anchorX = GLLib.bA();
                        this.anchorY = GLLib.bB();
                        this.syncPositionFromHome();
                        this.advanceMoveAnim();
                    } else {
                        this.updatePart(3);
                        this.landAt(boundsX(this.bounds), boundsY(this.bounds));
                        this.state = 2;
                    }
                } else {
                    this.applyMoveOffset();
                    int maxX = GLLib.av(Engine.worldWidth);
                    int maxY = GLLib.av(Engine.worldHeight);
                    // The world limits are passed through GLLib.av before being compared with posX
                    // and posY.
                    if (this.posX < 0 || this.posX > maxX || this.posY < 0 || this.posY > maxY || !this.isCellInBounds(this.posX, this.posY)) {
                        this.state = 2;
                    }
                }
                break;
            }
            case 2: {
                boolean alive = this != null;
                if (alive) {
                    alive = false;

                    for (int i = 0; i < activeUnitCount; ++i) {
                        if (activeUnits[i] == this) {
                            alive = true;
                            break;
                        }
                    }
                }

                if (alive) {
                    this.setHidden(false);
                } else {
                    this.unlink();
                }
                break;
            }
        }

    }

    private void updateWander() {
        switch (this.state) {
            case 0: {
                // spawn on a circle around the view centre and head inward
                int maxDist = Engine.distanceSq(0, 0, Engine.viewHalfWidth, Engine.viewHalfHeight);
                int angleDeg = GLLib.ax(Engine.randomRange(0, 360));
                int spawnX = Engine.viewCenterX + GLLib.aw(maxDist * GLLib.az(angleDeg));
                int spawnY = Engine.viewCenterY + GLLib.aw(maxDist * GLLib.ay(angleDeg));
                this.posX = this.screenToWorldX(spawnX);
                this.posY = this.screenToWorldY(spawnY);
                // stats[4] is the heading, stats[5] its drift per turn (-3 to 3) and stats[3] the
                // speed (2560 to 3840); stats[6] is a 3000 grace period before off-world removal,
                // and stats[7] a 2000 animation timer.
                this.stats[4] = angleDeg - 128;
                this.stats[5] = Engine.randomRange(-3, 3);
                this.stats[3] = Engine.randomRange(2560, 3840);
                this.drawX = GLLib.aw(this.stats[3] * GLLib.az(this.stats[4]));
                this.drawY = GLLib.aw(this.stats[3] * GLLib.ay(this.stats[4]));
                this.stats[6] = 3000;
                this.stats[7] = 2000;
                this.setStatusFrame(0, -1);
                this.state = 1;
                break;
            }
            case 1: {
                // Only every turnInterval frames does the heading drift and the displacement get
                // recomputed from the fps-scaled speed.
                if (GLLib.lN % Timing.turnInterval == 0) {
                    this.stats[4] += this.stats[5];
                    int speed = Engine.scaleByFps(this.stats[3]);
                    this.drawX = GLLib.aw(speed * GLLib.az(this.stats[4]));
                    this.drawY = GLLib.aw(speed * GLLib.ay(this.stats[4]));
                }

                boolean remove;
                if (this.getSpriteId() == 0) {
                    this.stats[7] -= GLLib.lK;
                    if (this.stats[7] <= 0) {
                        // The switch to frame 2 happens with 50% chance; on a miss the timer stays
                        // expired, so the roll repeats on later ticks.
                        if (Engine.randomRange(0, 100) < 50) {
                            this.setStatusFrame(2, -1);
                            this.stats[7] = 2000;
                        }
                    }
                } else if (this.getSpriteId() == 2) {
                    this.stats[7] -= GLLib.lK;
                    if (this.stats[7] <= 0) {
                        int spriteSize = this.getFrameIndex();
                        int lastFrame = 0;
                        // Without a host or animation, lastFrame ends at -1.
                        if (this.host != null && this.host.getAnimation() != null) {
                            lastFrame = this.host.getFrameCount();
                        }
                        --lastFrame;
                        if (spriteSize == lastFrame) {
                            this.setStatusFrame(0, -1);
                            this.stats[7] = 2000;
                        }
                    }
                }

                this.applyMoveOffset();
                int worldX = GLLib.aw(Engine.worldToView(this.posX));
                int worldY = GLLib.aw(Engine.worldToView(this.posY));
                this.stats[6] -= GLLib.lK;
                // Off-world removal is checked only after the grace period, so a unit spawned
                // outside the view is not dropped at once.
                if (this.stats[6] < 0) {
                    remove = worldX < 0 || worldX > Engine.worldWidth || worldY < 0 || worldY > Engine.worldHeight;
                    if (remove) {
                        this.unlink();
                    }
                }
                break;
            }
        }

    }

    /**
     * Only turns toward the target's draw position; a null target is ignored.
     */
    private void moveToUnit(GameUnit target) {
        if (target != null) {
            this.updateFacing(target.getDrawX(), target.getDrawY());
        }
    }

    // offsets of 5 and more use the mirrored frame
    private void scheduleAction(int param1, int param2, int offset, int arg3) {
        int b;
        if (offset >= 5) {
            this.setActive(true);
            // Facings o and 8 - o share a frame and differ only by the setActive flag. Example
            // with param1 15: offset 6 gives 15 + 8 - 6 = 17, the same as offset 2 gives 15 + 2.
            b = param1 + 8 - offset;
        } else {
            this.setActive(false);
            b = param1 + offset;
        }
        this.setStatusFrame(b, param2);
    }

    /**
     * The target's kind must equal Tables.targetRules[stats[2]][0]. Subtypes two, eight and nine
     * then take unprotected infantry-like units. Subtype three takes primary, type 9, type 10 and
     * secondary targets. Every other subtype gets false.
     */
    private boolean canTarget(GameUnit target) {
        boolean initialOK = false;
        int temp = Tables.targetRules[this.stats[2]][0];
        if (target.kind == temp) {
            if (this.isSubtypeTwo() || this.isSubtypeEight() || this.isSubtypeNine()) {
                if (target.isInfantryLike() && !target.isProtected()) {
                    initialOK = true;
                }
            } else if (this.isSubtypeThree()) {
                if (target.isPrimaryTarget()) {
                    initialOK = true;
                } else if (target.isType9()) {
                    initialOK = true;
                } else if (target.isType10()) {
                    initialOK = true;
                } else if (target.isSecondaryTarget()) {
                    initialOK = true;
                }
            }
        }

        return initialOK;
    }

    private void attackUnit(GameUnit target) {
        // Does nothing unless feature 10003 is enabled, the target is attackable and the unit is
        // not a non-idle2 subtype eight.
        if (Engine.hasFeature(10003)) {
            if (!this.isAttackable(target) || this.isSubtypeEight() && !this.isIdle2()) {
                return;
            }

            // Passed to buildPath as 1 or 0 and so changes how the path is searched for every
            // subtype outside three, two and nine that is not idle2.
            boolean nonInfantry = !this.isSubtypeThree() && !this.isSubtypeTwo() && !this.isSubtypeNine() && !this.isIdle2();
            int selectedTileIndex = -1;
            if (target.kind == 3) {
                // For kind 3 targets, one adjacent cell is picked at random from
                // Engine.objectPool, using the count from Engine.getHighScore; a count of 0 leaves
                // no cell chosen.
                target.collectAdjacentCells();
                int maxAttempts = Engine.getHighScore();
                if (maxAttempts > 0) {
                    --maxAttempts;
                    int pick = Engine.randomRange(0, maxAttempts);
                    int tileIndex = (Integer) Engine.objectPool[pick];
                    int targetX = getXFromIndex(tileIndex);
                    int targetY = getYFromIndex(tileIndex);
                    this.collectNeighborTiles();
                    int pathLength = this.buildPath(this.posX, this.posY, targetX, targetY, nonInfantry ? 1 : 0);
                    // A length of 0 or Integer.MAX_VALUE counts as unreachable.
                    if (pathLength > 0 && pathLength < Integer.MAX_VALUE) {
                        selectedTileIndex = tileIndex;
                    }
                }
            } else {
                this.collectNeighborTiles();
                int pathLength = this.buildPath(this.posX, this.posY, target.posX, target.posY, nonInfantry ? 1 : 0);
                if (pathLength > 0 && pathLength < Integer.MAX_VALUE) {
                    selectedTileIndex = target.getTileIndex();
                }
            }

            if (selectedTileIndex != -1) {
                // Success marks stats[19] = 1, which updateIdle checks, and stores the tile with
                // an x offset of GLLib.av(36); failure clears the unit's orders.
                this.stats[19] = 1;
                int targetX = getXFromIndex(selectedTileIndex);
                int targetY = getYFromIndex(selectedTileIndex);
                this.setCooldown(targetX + GLLib.av(36), targetY);
            } else {
                this.clearOrders();
            }
        }
    }

    /**
     * Every cell of the rectangle must carry tile flag 1, and with checkExtraTiles none may carry
     * terrain flag 32. A width or height of 0 runs no loop and returns true.
     */
    private static boolean isAreaFree(int startX, int startY, int width, int height) {
        boolean result = false;

        for (int row = startY; row < startY + height; ++row) {
            for (int col = startX; col < startX + width; ++col) {
                if (!hasFlag(tileAt(col, row), 1) || checkExtraTiles && hasFlag(terrainAt(col, row), 32)) {
                    return result;
                }
            }
        }

        return true;
    }

    private int distanceTo(GameUnit other) {
        int distance = 0;
        int[] points = computeEdgePoints(other, false);
        int targetX = other.getScreenX2();
        int targetY = other.getScreenY2();
        // If the line from this unit to the other's screen point crosses the edge segment in
        // points, the distance is measured to the crossing point read from GLLib.by and GLLib.bz.
        // Otherwise it is measured between both positions.
        if (Engine.intersectSegments(this.posX, this.posY, targetX, targetY, points[0], points[1], points[2], points[3]) == 1) {
            int clampedX = GLLib.av(GLLib.by());
            int clampedY = GLLib.av(GLLib.bz());
            distance = Engine.distanceSq(this.posX, this.posY, clampedX, clampedY);
        } else {
            distance = Engine.distanceSq(this.posX, this.posY, other.posX, other.posY);
        }

        return distance;
    }

    /**
     * Builds a seven-field kind 4 template with a fresh id and the spawn point passed through
     * GLLib.aw. Field 4 is the sprite index, or 1 when Engine.unitSpriteTable has -1 for it. Field
     * 5 stays 0 and field 6 keeps the original index.
     */
    public static GameUnit createUnit(int spawnX, int spawnY, int sourceIndex, int selectFlag) {
        int[] settings = new int[7];
        settings[0] = 4;
        settings[1] = allocateUnitId();
        settings[2] = GLLib.aw(spawnX);
        settings[3] = GLLib.aw(spawnY);
        if (Engine.unitSpriteTable[sourceIndex] != -1) {
            settings[4] = sourceIndex;
        } else {
            settings[4] = 1;
        }
        settings[6] = sourceIndex;
        GameUnit unit = createFromTemplate(4, settings);
        if (isAttackable(unit)) {
            // selectFlag 0 leaves the unit unselected (stats[7] = 0); any other value selects it
            // and drops a type 34 marker effect at the spawn point on layer -10.
            if (selectFlag == 0) {
                unit.stats[7] = 0;
            } else {
                unit.stats[7] = 1;
                autoAttack = true;
                GameUnit marker = createEffect(spawnX, spawnY, 34, 0);
                marker.notifyView(0, 1);
                marker.layer = -10;
            }

            // Outside idle state the unit is registered at the first null slot; if the list is
            // full it is returned unregistered.
            if (!Engine.isIdleState()) {
                GameUnit[] targetList;
                if (unit.isIdle2()) {
                    targetList = reserveUnits;
                } else {
                    targetList = allUnits;
                }

                for (int i = 0; i < targetList.length; ++i) {
                    if (targetList[i] == null) {
                        targetList[i] = unit;
                        return unit;
                    }
                }
            }
        }
        return unit;
    }

    public static void clearAll() {
        if (activeUnits != null) {
            // Every slot is nulled before the array reference is dropped, so any other holder of
            // the same array also sees it emptied.
            for (int i = 0; i < activeUnits.length; ++i) {
                activeUnits[i] = null;
            }
            activeUnits = null;
        }

    }
}
