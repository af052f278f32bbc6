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
    /**
     * Shared by all entities. In the shown code it is recomputed in kind 3 state 0 as whether a
     * summed count is above zero. It is read as the attack permission for isType11 defenses, so
     * one entity's setup decides the behavior of all of them.
     */
    static boolean attackAllowed;
    /**
     * The selected unit; the touch, camera and overlay code all act on it and check it for null
     * first.
     *
     * The single selected unit. setSelected(true) sets it; setSelected(false), cancelAction,
     * completeAction for types 38/41 and a cancelled handleTap clear it.
     *
     * Shared selection holder. Kind 3 auto-selection and the carryRequested check run only when it is
     * null or not isMarked, so a marked active object blocks both.
     */
    static GameUnit activeObject;
    /**
     * Placement overlay under a selected kind-3 unit; updateAll creates it when first needed and
     * sets it back to null whenever no such unit is selected.
     *
     * Drawn over activeObject only while both are non-null.
     */
    static Sprite overlayView;
    /**
     * Assigned by loadLevelUnits to each loaded kind 3 unit for which isType6 holds, so the last
     * such record in the data wins.
     */
    static GameUnit focusActor;
    /**
     * Holds the selected unit's posX as saved by centerCameraOnSelected; handleSelectionInput adds
     * the drag delta to it.
     */
    private static int dragOriginX;
    /**
     * cursorX and cursorY replace a target's position in isInsideTarget and refreshStats whenever
     * that target carries status flag 512.
     *
     * Position of activeObject saved by activate, read back by handleTap. getScreenX/getScreenY
     * also use cursorX/cursorY for a marked fortress that is not busy.
     *
     * Stands in for a marked target's position in kind 4 state 9, which checks whether the walk
     * destination lies inside that target's footprint.
     */
    static int cursorX;
    static int cursorY;
    /**
     * Countdown lowered by each frame's time in updateAll while not idle and keyLocked is set.
     */
    private static int resumeCountdown;
    /**
     * Sprite frame that canPlaceAt briefly applies to a wall to measure the footprint at the
     * cursor, then restores the wall's own frame.
     *
     * The frame id of activeObject as saved by activate. handleTap puts it back on a cancel, and
     * applies it briefly when a wall is placed.
     */
    private static int savedState;
    /**
     * Recycling pool used by spawnActor: the first activeUnitCount slots are filled, and an entry
     * whose stats[4] is 0 can be reused.
     *
     * Replaced by a new 30-slot array, with its count set to zero, on every initWorld.
     *
     * updateMoving state 2 treats a unit as still present only if it sits in the first
     * activeUnitCount entries of this array.
     *
     * Shots that checkHits tests against a victim. Only the first collisionUnitCount entries are
     * read, and null entries are skipped.
     */
    private static GameUnit[] activeUnits;
    private static int activeUnitCount;
    /**
     * Reset to zero by loadLevel before units are loaded.
     *
     * Incremented by loadLevelUnits for every kind 3 unit that is not a resource, wall, marker,
     * type 38/41 or transport; nothing here resets it.
     */
    static int placedCount;
    /**
     * Next unit id to hand out; initWorld sets it to one above the highest id in list 1.
     */
    private static int nextUnitId;
    /**
     * Cleared after each terrain pass that keyLocked enables.
     */
    private static boolean busy;
    /**
     * Heads of the per-layer doubly linked lists, indexed by layerIndex and kept in ascending
     * z-order key by linkLayer; index 1 is the list scanned for kind-3 buildings.
     *
     * Two list heads allocated by initArrays; every traversal shown here starts at index 1.
     *
     * Heads of the unit lists linked by next; updateAll walks indexes 0 and 1, while id and spawn
     * counting scan only index 1.
     *
     * Index 0 and 1 are list heads; layer 2 passes read only list 1, the layer 1 pass reads both.
     *
     * Array of list heads; every static loop in this class walks only the chain at index 1,
     * following next until null.
     *
     * Heads of linked lists chained through next. Index 1 is the list scanned for buildings,
     * storages, highlighted children and shooters.
     *
     * Heads of the per-layer lists. Index KIND_ENEMY (1) is the list that selection, type 3
     * counting and resource refresh walk.
     *
     * Heads of linked entity lists; index 1 is walked through next by walls and type 62 transports
     * to find kind 4 units.
     */
    static GameUnit[] unitLists;
    /**
     * Holds the selected unit's posY, saved and used together with dragOriginX.
     */
    private static int dragOriginY;
    private static boolean rebuildRequired;
    /**
     * Gates the terrain connection pass at the start of updateEntities.
     */
    private static boolean keyLocked;
    /**
     * Only ever reset to false by the code shown here.
     */
    private static boolean inputLocked;
    /**
     * While set, create skips the wall sprite and the selection marker for new buildings.
     */
    private static boolean creatingBuilding;
    /**
     * One byte per tile in row-major order with a stride of getMapWidth(); rebuildMapBuffer
     * refills it from Engine.levelTiles and writes 32 into occupied tiles.
     *
     * One terrain byte per cell at row * mapWidth + col; kind-1 units stamp the bit 1 << stats[0]
     * over their area when created.
     *
     * Grown in initWorld to hold at least one byte per map cell.
     */
    static byte[] mapBuffer;
    /**
     * When true, isAreaFree also rejects any cell whose terrainAt value carries flag 32, on top of
     * the tileAt flag 1 check.
     *
     * When true, canPlaceAt also rejects any cell whose terrain value has bit 32 set.
     */
    private static boolean checkExtraTiles;
    /**
     * Static, so it holds only the entity currently being updated. It is rewritten from
     * GLLib.frameTime at every call, which keeps speed bonuses from compounding across entities or
     * frames.
     */
    private static int frameDelta;
    /**
     * When set, updateAll restarts the overlay animation; it is cleared only once a disabled
     * selected unit has had stats[2] and stats[3] reset.
     */
    private static boolean dirty;
    /**
     * Tile bits that make a cell unwalkable; any one of them set is enough to block.
     *
     * Set to 17 each time a level unit (kind 0) is loaded.
     *
     * Chosen in advanceMove from the unit's category and flags just before the walkability test of
     * the next waypoint, and set back to 17 right after that test in both outcomes.
     */
    private static int blockMask;
    /**
     * Used as a four-slot rectangle buffer, so its contents are overwritten by whichever draw step
     * runs last.
     *
     * Four-int scratch rectangle that hitTest fills with a module's painted bounds before passing
     * it to setClipRect.
     */
    private static int[] pathX;
    private static int[] clipRect;
    /**
     * Path finder whose cells and width AStar2 decodes; while it is null AStar2 returns -1 without
     * searching.
     *
     * Created once and reconfigured on every initWorld.
     */
    private static PathFinder pathFinder;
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
    /**
     * Only ever set to true in this method, by a kind 3 entity that is selectable and has unit
     * flag 3 while the engine is idle and state three is active.
     */
    static boolean carryRequested = false;
    /**
     * Fixed-capacity arrays; autoAttack scans allUnits or reserveUnits over their whole length, so
     * empty slots must be tolerated by the checks applied to each entry.
     *
     * Ten fixed slots; clearReserves nulls them together with allUnits, but the arrays themselves
     * are kept.
     *
     * createUnit stores isIdle2 units here, outside idle state, at the first null slot; when all
     * 10 slots are full the unit is still returned but not stored.
     *
     * Ten-slot registry for isIdle2 units. A dying isIdle2 unit removes itself from here rather
     * than from allUnits.
     */
    private static GameUnit[] reserveUnits = new GameUnit[10];
    /**
     * Same role as reserveUnits for all other units created by createUnit, with 110 slots.
     *
     * 110-slot registry scanned by kind 3 defenses and transports when looking for kind 4 targets;
     * null slots are skipped. Non-isIdle2 units remove themselves on death.
     */
    private static GameUnit[] allUnits = new GameUnit[110];
    /**
     * Sixty slots scanned by acquireTarget, which passes each slot to isAttackable before touching
     * it.
     *
     * Receives every unit counted in placedCount; once all 60 slots are taken, further units are
     * counted but not stored.
     */
    private static GameUnit[] mediumPool = new GameUnit[6 * 10];
    /**
     * Raised when a building or unit takes a hit, just before reassignTargets runs.
     *
     * Set to true by createUnit whenever a unit is spawned with a nonzero selectFlag.
     *
     * Read only in the kind 4 isIdle2 branch. There it re-applies setActive2 and moves a unit with
     * an attackable target into state 5, unless it is already in state 3, 4, 5 or 7.
     */
    private static boolean autoAttack = false;
    /**
     * Shared by all units, so the 2000 ms repositioning throttle in refreshStats is global rather
     * than per unit.
     */
    private static long lastRepositionTime = 0L;
    /**
     * Holds the value recorded by setState, and also serves as the 0/1/2 phase that updateMoving
     * and updateWander step through.
     *
     * Changed through setState, which also runs the side effects for the new value.
     *
     * Compared with the STATE_ constants and with the literals 3 and 4; completeAction and
     * cancelAction both finish in state 4.
     *
     * Sub-state of the current kind, dispatched by the inner switches. The same number means
     * different things per kind: 5 is attack for kinds 2 and 3 but chase for kind 4.
     */
    int state;
    /**
     * Fixed-point world coordinates; create converts template pixels or flagged map cells into
     * this form.
     *
     * Fixed-point pixel coordinates; toCellX and toCellY turn the pair into map cells.
     *
     * Position used for distance checks, for toCellX/toCellY cell lookups and, in state 11, as the
     * origin for velocity steps.
     */
    int posX;
    int posY;
    /**
     * Links for the layer list this unit is in; they are set only by linkLayer.
     *
     * Singly linked chain; findByKey and adjustCount walk it from unitLists[1] until null.
     *
     * Link to the following unit in its unitLists chain.
     *
     * Link to the next unit in a unitLists chain; null ends the chain.
     *
     * Link to the following unit in a list; area effects start their walk at unitLists[1] and
     * follow this field until null.
     *
     * Forward link in the layer list; null at the tail and after unlink.
     *
     * Walked from unitLists[1] in the wall and type 62 checks; a null link ends the walk.
     */
    GameUnit next;
    private GameUnit prev;
    /**
     * Key matched by findByKey; copied from template slot 1.
     *
     * setSelected deselects units in list 1 whose group differs, and setParent compares this value
     * between the old target and the new one.
     *
     * Group parity decides on which frames a kind 3 entity may fire. The value is also handed to
     * setShooterGroup on every actor the entity spawns.
     */
    int group;
    /**
     * Chooses the stats layout in create (0 to 8); an unrecognised template kind is stored as -1.
     *
     * In this code, 0 marks the level unit, 3 the placeable units counted by loadLevelUnits, and 4
     * the units built by createUnit.
     *
     * Selects the outer switch branch; -1 makes the entity unlink itself on every update.
     */
    int kind;
    /**
     * State restored after a kind 3 restore timer expires. Only 1 and 2 are restored; any other
     * value ends the wait through completeBuild instead.
     */
    int defaultStance;
    /**
     * Draw ordering value: create sets -10 for kind 0, 10 for kind 7 and 2 for prop sprite 32, and
     * explosion blasts are forced to -10.
     */
    private int layer;
    /**
     * Jump velocity set in CRC2ActionOnUnit from the angle away from an attacker, just before
     * entering state 11.
     *
     * Written by stepToward from computeRange(true) along the angle to the target.
     *
     * Per-step displacement that updateWander computes from the speed in stats[3] and the heading
     * in stats[4].
     *
     * Bounce velocity for kind 4 state 11, added to posX/posY to probe the next pixel. A component
     * is negated in place when the probe logic picks a reflection.
     */
    private int velX;
    private int velY;
    /**
     * Point taken from GLLib.bA and GLLib.bB after each curve step; syncPositionFromHome is called
     * right after so the position follows it.
     */
    int anchorX;
    int anchorY;
    /**
     * Set to -20 while standing on a tile of type 4 in idle mode and 0 otherwise; it is only
     * recomputed in idle mode.
     */
    private int anchorOffsetY;
    private int cachedZOrder;
    int flags;
    /**
     * Recorded at creation for type-7 and type-20 buildings made while the touch is held.
     *
     * Millisecond timestamp that getElapsedSeconds measures from. Only types 7 and 20 get the
     * current time when a job ends; all other types get 0.
     */
    long startTime2;
    /**
     * Indexed per-unit slots whose meaning depends on the unit type: for example slot 4 marks a
     * pooled actor as in use, slots 9 to 16 hold a spawned actor's flight path, and slots 10 and
     * 12 are also written by the flag setters below.
     *
     * Slot meanings depend on kind: for kind 3, slot 0 is the sprite and slot 1 the frame, 6 is
     * hp, 22 and 23 hold stored secondary and primary resources, and 24 and 25 hold their rates.
     *
     * Slots used here include 0 type, 2 subtype, 3 and 4 a scaled value and its copy, 10 and 11 a
     * move point, 13 the last tile index, 15 a queue count, 17 a timer and 29 a rank.
     *
     * Slot meanings depend on the handler. stats[9] is the facing passed to scheduleAction.
     * stats[10] and stats[11] hold a destination in the pathing code, yet stats[10] == 1 is the
     * lock flag in updateByAction. Slots 20 to 24 are timers.
     *
     * Per-unit slots. The shown code uses index 0 as the slot id, 3 as the ignore-obstacles flag,
     * 5 as the shooter group of a shot, 8 as shot damage, 15 and 16 for the mine and charge
     * trigger, 16 also for storage, 17 to 21 as timers and collection display, and 29 as a counter
     * that never goes below zero.
     *
     * Per-unit record. Index 0 is the type, 8 the encoded level, 5 the locked flag, 7 the idle
     * flag, 10 the done flag and 16 the encoded production rate; 2, 9, 22 and 23 feed getCapacity
     * and getProgress.
     *
     * Per-kind timers and latches. For kind 4, 10 and 11 are a move destination (non-positive
     * means none), 14 a post-attack wait, 15 a wander timer, 16 a one-hit-per-swing latch and 26 a
     * 1000 ms repeat timer. For kind 3, 12 is the reload countdown, 13 a one-shot latch, 14 a shot
     * counter and 26 a restore timer.
     */
    int[] stats;
    /**
     * Filled by updatePart(2). Elements 0 and 1 are the shot origin, and the averages of 0 with 2
     * and of 1 with 3 give the impact-effect position; an empty rect means no hit this frame.
     */
    private int[] cellCache;
    /**
     * Filled before use by updatePart(1) on the other unit and compared with a transport's
     * areaTags, in either argument order, to decide which units it catches or hits.
     */
    private int[] partsB;
    /**
     * Compared with Engine.overlaps after both units have run updatePart(0), to decide whether an
     * area effect reaches an actor.
     *
     * The code calls updatePart(0) before reading this, then treats it as a rectangle:
     * Engine.isEmptyRect tests it, centerX and midpoint give its aim point, and Engine.overlaps
     * compares it with another entity's partsB or cellCache.
     */
    private int[] areaTags;
    /**
     * Sprite the frames are drawn from. setSprite replaces it only when the slot image changes.
     *
     * Base sprite. Its flags follow status flag 1 each frame, and state 12 reads getFrame from it,
     * so a kind 4 entity reaching state 12 needs a non-null host.
     */
    private Sprite host;
    /**
     * Only advanced by frameDelta here; no other logic reads it.
     */
    private Sprite labelView;
    /**
     * Main animated sprite. It is advanced every frame, replaced through bindSprite, and removed
     * by clearDrawable when its sheet's animation reports done.
     */
    Sprite drawable;
    /**
     * Secondary effect sprite. A non-view overlay is dropped once its animation is done, while a
     * busy view overlay is rebound to slotViews[29] instead.
     */
    private Sprite extraOverlay;
    /**
     * Head of a linked chain of waypoints. advanceMove drops the head each time the unit reaches
     * it.
     *
     * When present, kind 4 movement states face its posX/posY before each advanceMove step; state
     * 5 uses its presence to decide whether to halt movement.
     */
    private MoveOrder animator;
    /**
     * applyState case 3 reads target.posX right after setParent, so that path needs target to be
     * non-null at that point.
     *
     * Current object of interest: the unit a kind 3 defense shoots at, the unit or structure a
     * kind 4 unit attacks or follows, the unit a kind 2 critter chases. The update nulls it
     * whenever it leaves range or stops passing isAttackable, so every use checks isAttackable or
     * null first.
     */
    GameUnit target;
    /**
     * acquireTarget keeps a resource or wall target only while this unit is attackable.
     *
     * Fallback victim that setState case 4 attacks when the current target is a resource or wall.
     *
     * The previous target, kept by setParent when it was still targetable.
     *
     * Consulted only when retargeting a kind 4 unit: a current kind 3 resource or wall target is
     * replaced only while this one is not attackable.
     */
    private GameUnit backup;
    /**
     * Stays -1 until linkLayer places the unit in a list.
     *
     * Stays -1 unless set elsewhere; isIdle3 tests for it, and such units get only one behavior
     * update per frame in fast mode.
     *
     * Index into unitLists of the list holding this unit; -1 after unlink.
     */
    private int layerIndex = -1;
    /**
     * Four-value rectangle that hasNearbyTarget passes to Engine.isValidLayout.
     *
     * Filled by updatePart(3) and checked with Engine.isValidLayout before a unit is drawn in
     * layer 1.
     *
     * Four ints handed to Engine.isValidLayout in refreshStats.
     *
     * Four values passed to Engine.isValidLayout and read back through boundsX and boundsY when a
     * moving unit lands.
     *
     * Rectangle that updatePart(3) refreshes before the overlap tests in checkHits.
     *
     * Screen box as left, top, right, bottom: the selection-box branch of updatePart sets right =
     * left + width and bottom = top + height.
     *
     * Passed to Engine.isValidLayout to decide whether sounds, menus and spawned actors' parts are
     * produced for this entity.
     */
    int[] bounds = new int[4];

    // Rebuilds the tile map from the base map and marks the footprints of the buildings.
    public static void markOccupiedCells(boolean refresh) {
        // Starts from a fresh copy of the base map so footprints stamped on an earlier call don't
        // remain; it copies mapBuffer.length bytes, so levelTiles must be at least that long.
        GLLib.arraycopy(Engine.levelTiles, 0, mapBuffer, 0, mapBuffer.length);
        for (GameUnit unit = unitLists[1]; unit != null; unit = unit.next) {
            // Only standing kind-3 units count: not removed, not a preview, not a transport, state
            // other than 7, and without status flag 4.
            if (unit.kind == 3 && !unit.isRemoved() && !unit.isDone() && !unit.isTransport() && unit.state != 7
                    && !unit.hasStatusFlag(4)) {
                int width = unit.getTileWidth();
                int height = unit.getTileHeight();
                int tileX = toCellX(unit.posX, unit.posY);
                int tileY = toCellY(unit.posX, unit.posY);
                // While the focus actor carries flag 512, its footprint is stamped at the cursor's
                // tile instead of its stored position.
                if (unit == focusActor && focusActor.hasStatusFlag(512)) {
                    tileX = toCellX(cursorX, cursorY);
                    tileY = toCellY(cursorX, cursorY);
                }
                // The linear tile index is row * map width + column; with a width of 40, tile
                // (3,5) gives 203.
                markAdjacentCells(getMapWidth() * tileY + tileX, width, height);
                // Each extra tile is a boxed linear index, split back into a column (index %
                // width) and a row (index / width); with a width of 40, index 203 gives (3,5). The
                // tile is marked 32 unless it has flag 2, 4, 8 or 64. This pass runs once for
                // every building that passes the filter above.
                for (int i = 0; i < Engine.getObjectCount(); i++) {
                    int index = (Integer) Engine.objectPool[i];
                    int x = index % getMapWidth();
                    int y = index / getMapWidth();
                    int tileFlags = terrainAt(x, y);
                    if (!hasFlag(tileFlags, 2) && !hasFlag(tileFlags, 4) && !hasFlag(tileFlags, 8)
                            && !hasFlag(tileFlags, 64)) {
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
            Engine.refreshMap();
        }
    }

    public static void setNewSelection(boolean flag) {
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
    private void setPlacing(boolean flag) {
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
            if (ref.kind == 3 && ref.drawable != null && ref.drawable.getSprite() == Engine.slotViews[26]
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

    public static void setAutoAttack(boolean flag) {
        autoAttack = flag;
    }

    /**
     * Runs only while Engine id 10002 is on. The secondary mode searches for kind-4 units of
     * another group, and the primary mode searches for any in-range unit whose team differs. A
     * chosen unit becomes the parent through setParent, and clearOrders then drops the current
     * orders.
     */
    private void setActive2(boolean useSecondary) {
        if (Engine.isIdOn(10002)) {
            if (useSecondary) {
                // Only every other frame, alternating by group parity.
                if ((!isAttackable(this.target) || this.target.kind != 4 || !sameTeam(this, this.target)
                        || this.target.isFullHealth())
                        && (this.group % 2 == 0 || GLLib.frameCount % 2 == 0)
                        && (this.group % 2 != 0 || GLLib.frameCount % 2 != 0)) {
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
                    && (this.group % 2 == 0 || GLLib.frameCount % 2 == 0)
                    && (this.group % 2 != 0 || GLLib.frameCount % 2 != 0)) {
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
                    rangeIncrement += Engine.getCombatModifier(0, 1, 13);
                }
                if (Engine.testHit(0, 4, !isIdle2())) {
                    rangeIncrement += Engine.getCombatModifier(0, 4, 13);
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
        SpriteSheet[] views = Engine.slotViews;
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
            gameunit.faceAngle(angle);
            gameunit.stats[3] = 0;
        }
        // When the flag is set, a phase-specific screen or sound is triggered, and the first
        // matching phase group wins.
        if(flag)
            if(gameunit.isPhase0() || gameunit.isPhase1() || gameunit.isPhase2() || gameunit.isPhase3() || gameunit.isPhase4())
                Engine.playShotSound();
            else
            if(gameunit.isPhase5())
                Engine.playFlameSound();
            else
            if(gameunit.isPhase6() || gameunit.isPhase7())
                Engine.playLobSound();
            else
            if(gameunit.isPhase8())
                Engine.playScreenSound(41);
        return gameunit;
    }

    public static GameUnit createFollower(int kind, GameUnit anchor) {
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
            SpriteSheet action = Engine.slotViews[29];
            int height = getTileHeight();
            existingView = bindSprite(action, existingView,
                                      TileRules.rules[height - 1][0], 1);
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
    private Sprite bindSprite(SpriteSheet action, Sprite sprite, int currentFrame,
                              int panelIndex) {
        if (sprite == null || sprite.getSprite() != action) {
            sprite = new Sprite(action, this.anchorX, this.anchorY);
        }
        if (sprite.isAnimationDone() || sprite.getAnimation() != currentFrame) {
            sprite.setAnimation(currentFrame, panelIndex);
        }
        return sprite;
    }

    // Computes the bounds of an animation frame at a fixed-point position, honouring flip and rotation.
    private static void drawFrame(SpriteSheet action, int[] rect, int anim, int frame, int x, int y, int transform) {
        int pixelX = GLLib.fromFixed(x);
        int pixelY = GLLib.fromFixed(y);
        action.getAnimFrame(anim, frame);
        // The low four bits are the frame's draw flags. Transform bit 1 flips X, bit 2 flips Y and
        // bit 4 rotates, applied in that order through lookup tables on the low three bits while
        // bit 3 is kept.
        int frameFlags = action.animFrameFlags[action.animFrameStart[anim] + frame] & 0xf;
        if ((transform & 1) != 0) {
            frameFlags = SpriteSheet.flipXTable[frameFlags & 7] | frameFlags & ~7;
        }
        if ((transform & 2) != 0) {
            frameFlags = SpriteSheet.flipYTable[frameFlags & 7] | frameFlags & ~7;
        }
        if ((transform & 4) != 0) {
            frameFlags = SpriteSheet.rotateTable[frameFlags & 7] | frameFlags & ~7;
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
        storeClipRect(rect);
    }

    /**
     * Skips resources, walls and transports, and gives up when findBestOfKind(1) yields no
     * attackable anchor. Missing level objects (up to getLevelObjectCount(), which must not exceed
     * 5) are created at the anchor. The first object not in state 4 or 5, or else the first one
     * whose target is not busy, is given the unit as parent and put into state 4. At most one
     * object is dispatched per call.
     */
    public static void scheduleUnit(GameUnit unit) {
        if(unit.isResource() || unit.isWall() || unit.isTransport()) {
            return;
        }
        Engine.saveTurnState(-1);
        GameUnit anchor = findUnitOfKind(1);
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
        placeViewWith(sprite, x, y, panelIndex, true);
    }

    /**
     * The Engine begin/end draw calls always run, even for a null sprite. The panel index is set
     * before positioning and painting; the last argument is not read.
     */
    private static void placeViewWith(Sprite sprite, int x, int y, int panelIndex, boolean flag) {
        Engine.beginDraw();
        if (sprite != null) {
            sprite.transform = panelIndex;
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
        return hasFlag(terrainAt(toCellX(x, y), toCellY(x, y)), 32);
    }

    /**
     * Returns the first kind-3 unit in list 1 whose footprint covers the tile, or null if none
     * does. Where footprints overlap, the earliest unit in z-order wins.
     */
    private static GameUnit findAt(int tileX, int tileY) {
        GameUnit unit;
        for (unit = unitLists[1]; unit != null; unit = unit.next) {
            if (unit.kind == 3 && unit.containsPoint(tileX, tileY)) {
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
        return containsPoint(toCellX(x, y), toCellY(x, y));
    }

    private boolean containsPoint(int tileX, int tileY) {
        int originX = toCellX(this.posX, this.posY);
        int originY = toCellY(this.posX, this.posY);
        int width = getTileWidth();
        int height = getTileHeight();
        // Ranges are half-open: an origin of (4,6) with width 2 and height 3 covers columns 4 and
        // 5 and rows 6 to 8.
        return tileX >= originX && tileX < originX + width && tileY >= originY && tileY < originY + height;
    }

    /*
     * Models map entities (buildings, units, props, effects and terrain markers) as GameUnit nodes
     * chained through next, each built from an integer template and given a stats array whose size and
     * slot meanings depend on kind. All units share static state: the list heads in unitLists, the
     * terrain bytes in mapBuffer, the walkability mask, the path finder held in pathFinder, and the
     * autoAttack flag raised whenever something is hit. Positions are fixed-point world coordinates.
     * toCellX/toCellY and toPixelX/toPixelY convert between those and isometric map cells, and the
     * damage, path and placement code all build on that conversion. initArrays must run before any
     * lookup walks unitLists.
     */

    /**
     * Takes damage from stats[6] and, unless the tutorial rule applies, pays out stored resources
     * in proportion to the damage relative to max hp. Nothing happens once the building is
     * destroyed.
     */
    private void updateCombat(final int damage, final int source) {
        int storageSlot = -1;
        if (!this.isFinished()) {
            final int hp = this.stats[6];
            this.setHp(hp - damage);
            // Restarts the 3000 timer in stats[11] on every hit, so setTimers callers share this
            // slot.
            this.stats[11] = 3000;
            // hp is the value before this hit, so the source-0 alert and the two-thirds check both
            // use the pre-damage figure.
            if (hp > 0) {
                if (source == 0) {
                    GameUnit.autoAttack = true;
                    // Only damage with source 0 sets autoAttack and makes reassignTargets run for
                    // this building.
                    reassignTargets(this);
                }
                // switch to the damaged views once hp drops to two thirds
                if (hp <= (this.getBuildTime() << 1) / 3) {
                    // Footprint width chooses view 0 to 3 and overlay frame 1 to 4; widths above 3
                    // share the largest pair. With max hp 900 the switch happens at (900 << 1) / 3
                    // = 600 hp or below.
                    final int tileWidth = this.getTileWidth();
                    if (tileWidth <= 1) {
                        this.drawable = this.bindView(0, this.drawable);
                        this.extraOverlay = this.bindSprite(Engine.slotViews[37], this.extraOverlay, 1, -1);
                    }
                    else if (tileWidth <= 2) {
                        this.drawable = this.bindView(1, this.drawable);
                        this.extraOverlay = this.bindSprite(Engine.slotViews[37], this.extraOverlay, 2, -1);
                    }
                    else if (tileWidth <= 3) {
                        this.extraOverlay = this.bindSprite(Engine.slotViews[37], this.extraOverlay, 3, -1);
                        this.drawable = this.bindView(2, this.drawable);
                    }
                    else {
                        this.drawable = this.bindView(3, this.drawable);
                        this.extraOverlay = this.bindSprite(Engine.slotViews[37], this.extraOverlay, 4, -1);
                    }
                }
            }
            else if (!this.isFinished()) {
                // Reached only when hp was already zero or below before this hit; status 6 is
                // applied if the building is not yet destroyed.
                this.changeState(6);
            }
            // The tutorial building pays a flat 4 of each resource whatever the damage, and shows
            // the effect only while progress is below the level's third goal column.
            if (Engine.isTutorialMode() && this.stats[0] == 24 && this.getSpriteId() == 2) {
                Engine.addPrimaryResource(4);
                Engine.addSecondaryResource(4);
                final int goal = Engine.levelGoals[Engine.levelIndex - 1][2];
                if (Engine.goalProgress < goal) {
                    this.spawnResourceEffect(0);
                }
                final int[][] goals = Engine.levelGoals;
                final int index = Engine.levelIndex;
                final int count = Engine.goalCount;
            }
            else {
                // Collector types draw from one store: secondary collectors and type 20 use rate
                // slot 24 and store 22, while primary collectors and type 7 use rate slot 25 and
                // store 23.
                if (this.isType9() || this.isType10() || this.isType20() || this.isType7()) {
                    int rateSlot;
                    if (!this.isType10() && !this.isType20()) {
                        if (!this.isType9() && !this.isType7()) {
                            rateSlot = -1;
                        }
                        else {
                            rateSlot = 25;
                            storageSlot = 23;
                        }
                    }
                    else {
                        rateSlot = 24;
                        storageSlot = 22;
                    }
                    // An empty or negative store is clamped to zero, and the return also skips the
                    // main-storage payout below.
                    if (this.stats[storageSlot] <= 0) {
                        this.stats[storageSlot] = 0;
                        return;
                    }
                    final int rate = this.stats[rateSlot];
                    // Example: 100 damage on 1000 max hp at rate 5000 gives 100*1000/1000 = 100,
                    // then 100*5000/1000 = 500, so amount = 5 + 1 + 500 = 506 before clamping to
                    // the store.
                    final int share = damage * 1000 / this.getBuildTime() * rate / 1000;
                    int amount = rate / 1000 + 1 + share;
                    // Guarantees at least one unit per hit.
                    if (amount <= 0) {
                        amount = 1;
                    }
                    // Never pays more than the store holds, so the store reaches zero and not
                    // below.
                    if (amount > this.stats[storageSlot]) {
                        amount = this.stats[storageSlot];
                    }
                    // Primary payouts use effect 1 and secondary payouts effect 0, matching the
                    // main-storage branch.
                    if (!this.isType9() && !this.isType7()) {
                        if (this.isType10() || this.isType20()) {
                            Engine.addSecondaryResource(amount);
                            this.spawnResourceEffect(0);
                        }
                    }
                    else {
                        Engine.addPrimaryResource(amount);
                        this.spawnResourceEffect(1);
                    }
                    this.stats[storageSlot] -= amount;
                    this.updateRallyPoint();
                }
                // Main storage pays both resources, using a 10000 scale instead of 1000.
                if (this.isType6()) {
                    final int primaryRate = this.stats[25];
                    final int secondaryRate = this.stats[24];
                    // Example: 50 damage on 2000 max hp at primary rate 40000 gives 50*10000/2000
                    // = 250, then 250*40000/10000 = 1000, plus 40000/10000 + 1 = 5, for 1005.
                    final int primaryShare = damage * 10000 / this.getBuildTime() * primaryRate / 10000;
                    final int secondaryShare = damage * 10000 / this.getBuildTime() * secondaryRate / 10000;
                    int primaryAmount = primaryShare + (primaryRate / 10000 + 1);
                    int secondaryAmount = secondaryRate / 10000 + 1 + secondaryShare;
                    if (primaryAmount <= 0) {
                        primaryAmount = 1;
                    }
                    if (secondaryAmount <= 0) {
                        secondaryAmount = 1;
                    }
                    // Each store pays only while positive, capped to its content; a store at zero
                    // or below is reset to 0 with no effect.
                    if (this.stats[23] > 0) {
                        if (primaryAmount > this.stats[23]) {
                            primaryAmount = this.stats[23];
                        }
                        Engine.addPrimaryResource(primaryAmount);
                        this.spawnResourceEffect(1);
                        this.stats[23] -= primaryAmount;
                    }
                    else {
                        this.stats[23] = 0;
                    }
                    if (this.stats[22] > 0) {
                        if (secondaryAmount > this.stats[22]) {
                            secondaryAmount = this.stats[22];
                        }
                        Engine.addSecondaryResource(secondaryAmount);
                        this.stats[22] -= secondaryAmount;
                        this.spawnResourceEffect(0);
                    }
                    else {
                        this.stats[22] = 0;
                    }
                }
            }
        }
    }

    private static int combineFlags(int a, int b) {
        return a | b;
    }

    private static int clearLowBit(int flags, int unused) {
        return flags & ~1;
    }

    /**
     * True when any bit of mask is set in flags, so with a multi-bit mask a single matching bit is
     * enough.
     */
    private static boolean hasFlag(int flags, int mask) {
        return (flags & mask) != 0;
    }

    // maps a 0..255 angle onto one of eight facing sectors
    private static int directionOf(int dx, int dy) {
        // Sectors are 32 units wide and a boundary value goes to the first test that matches: 208
        // gives 0, not 1, and both 0 and 255 give 2 through the wrap test. Only a negative angle
        // falls through to -1.
        int angle = GLLib.angle(dx, dy);
        return angle >= 176 && angle <= 208 ? 0
                : angle >= 208 && angle <= 240 ? 1
                : angle >= 240 || angle >= 0 && angle <= 16 ? 2
                : angle >= 16 && angle <= 48 ? 3
                : angle >= 48 && angle <= 80 ? 4
                : angle >= 80 && angle <= 112 ? 5
                : angle >= 112 && angle <= 144 ? 6
                : angle >= 144 && angle <= 176 ? 7
                : -1;
    }

    /**
     * Must run before findByKey, adjustCount or anything else that reads unitLists[1], or those
     * calls fail on a null array.
     */
    public static void initArrays() {
        unitLists = new GameUnit[2];
        pathX = new int[4];
        clipRect = new int[4];
        activeUnits = new GameUnit[30];
    }

    public static GameUnit findOrCreate(final int kind, final int ownerId) {
        // Finds the first unit whose group equals ownerId; createNear receives null when none
        // matches.
        final GameUnit sibling = findByKey(1, ownerId);
        return createFollower(kind, sibling);
    }

    private void setCooldown(final int first, final int second) {
        this.stats[10] = first;
        this.stats[11] = second;
    }

    /**
     * Clears the host animation with (-1, 1) before applying the new pair, so the animation
     * restarts; does nothing when there is no host.
     */
    private void notifyView(final int a, final int b) {
        if (this.host != null) {
            this.host.setAnimation(-1, 1);
            this.host.setAnimation(a, b);
        }
    }

    /**
     * Always walks unitLists[1] whatever list is passed, and returns the earliest unit with a
     * matching group, so duplicates after it are never found.
     */
    public static GameUnit findByKey(final int list, final int key) {
        for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
            if (u.group == key) {
                return u;
            }
        }
        return null;
    }

    private static boolean isViewType(final Sprite v) {
        return v.getSprite() == Engine.slotViews[29];
    }

    private static int getTileType(final int col, final int row) {
        // Cells outside the map, or indexes past levelTiles, read as 0, which has no blocking
        // bits, so isWalkable reports them as walkable.
        if (col < 0 || col >= getMapWidth()) {
            return 0;
        }
        if (row < 0 || row >= getMapHeight()) {
            return 0;
        }
        final int idx = getMapWidth() * row + col;
        if (idx < 0 || idx >= Engine.levelTiles.length) {
            return 0;
        }
        return Engine.levelTiles[idx];
    }

    /**
     * Same bounds rules as tileAt but reads mapBuffer; the byte is sign-extended, so a set top bit
     * comes back negative.
     */
    private static int terrainAt(final int col, final int row) {
        if (col < 0 || col >= getMapWidth()) {
            return 0;
        }
        if (row < 0 || row >= getMapHeight()) {
            return 0;
        }
        final int idx = getMapWidth() * row + col;
        if (idx < 0 || idx >= GameUnit.mapBuffer.length) {
            return 0;
        }
        return GameUnit.mapBuffer[idx];
    }

    private static int getTileState(final int x, final int y) {
        return getTileType(toCellX(x, y), toCellY(x, y));
    }

    public static boolean isCellInBounds(final int x, final int y) {
        return inMapBounds(toCellX(x, y), toCellY(x, y));
    }

    private static boolean inMapBounds(final int col, final int row) {
        return col >= 0 && col < getMapWidth() && row >= 0 && row < getMapHeight();
    }

    public static boolean isWalkablePixel(final int x, final int y) {
        return isWalkable(toCellX(x, y), toCellY(x, y));
    }

    /**
     * Checks tile flags only; pair it with inMapBounds when off-map cells must be rejected.
     */
    public static boolean isWalkable(final int col, final int row) {
        return !hasFlag(getTileType(col, row), GameUnit.blockMask);
    }

    // isometric conversion from a fixed-point position to a map column
    public static int toCellX(final int x, final int y) {
        // u and v are pixel offsets from the level origin; adding 4u/36 and -4v/24 gives eight
        // steps per cell.
        int u = GLLib.fromFixed(x - Engine.currentLevel.posX);
        int v = GLLib.fromFixed(y - Engine.currentLevel.posY);
        int value = (u << 2) / 36 + (v << 2) / -24;
        // An odd sum is bumped up by one before the shift divides by 8. Example: cell (1,0) at
        // pixel offset (36, -24) gives 144/36 + (-96)/-24 = 8, so column 1.
        if (value % 2 != 0) {
            ++value;
        }
        return value >> 3;
    }

    public static int toCellY(final int x, final int y) {
        int u = GLLib.fromFixed(x - Engine.currentLevel.posX);
        int v = GLLib.fromFixed(y - Engine.currentLevel.posY);
        // Same as toCellX with the v term's sign flipped. For the offset (36, -24) this gives 4 +
        // (-4) = 0, so row 0, and the round trip returns cell (1,0).
        int value = (u << 2) / 36 + (v << 2) / 24;
        if (value % 2 != 0) {
            ++value;
        }
        return value >> 3;
    }

    public static int toPixelX(final int col, final int row) {
        // A column step moves 36 px right and 24 px up; a row step moves 36 px right and 24 px
        // down.
        return GLLib.toFixed(col * 36 + row * 36) + Engine.currentLevel.posX;
    }

    public static int toPixelY(final int col, final int row) {
        return GLLib.toFixed(-col * 24 + row * 24) + Engine.currentLevel.posY;
    }

    private void updateDirection(final int dx, final int dy) {
        // The arguments are a target position, not a delta; stats[0] holds the facing, and the
        // state is rebuilt only when the sector changes.
        final int dir = directionOf(dx - this.posX, dy - this.posY);
        if (this.stats[0] != dir) {
            this.stats[0] = dir;
            this.changeState(this.state, false);
        }
    }

    private void updateFacing(final int dx, final int dy) {
        // Same idea as updateDirection, but it keeps the facing in stats[9] and refreshes through
        // setState.
        final int dir = directionOf(dx - this.posX, dy - this.posY);
        if (this.stats[9] != dir) {
            this.stats[9] = dir;
            this.setState(this.state, false);
        }
    }

    private void showImpactAt(final int x, final int y) {
        final int minDamage = 1;
        // With 60% chance, when the current target is a building, an extra effect 35 is spawned at
        // the hit point.
        if (Engine.randomRange(0, 100) < 60 && this.target != null && this.target.kind == 3) {
            this.spawnEffect(x, y, 35, 1).notifyView(1, 1);
        }
        if (this.hasLargeExplosion()) {
            final GameUnit blast = this.spawnEffect(x, y, 60, 0);
            blast.notifyView(0, 1);
            blast.layer = -10;
            int damage;
            // The stats[17]/stats[18] pair chooses blast duration and damage. With stats[8] =
            // 3000, pair (3,8) gives 150, pair (3,5) gives 175 with a 6000 duration, pair (4,53)
            // gives 140, and any other pair gives 3000/30 = 100.
            if (this.stats[17] == 3 && this.stats[18] == 8) {
                blast.stats[2] = 3000;
                if (this.stats[18] >= 8) {
                    damage = this.stats[8] * 150 / 3000;
                }
                else {
                    damage = this.stats[8] / 30;
                }
            }
            else if (this.stats[17] == 3 && this.stats[18] == 5) {
                blast.stats[2] = 6000;
                damage = this.stats[8] * 175 / 3000;
            }
            else if (this.stats[17] == 4 && this.stats[18] == 53) {
                blast.stats[2] = 3000;
                damage = this.stats[8] * 140 / 3000;
            }
            else {
                blast.stats[2] = 3000;
                damage = this.stats[8] / 30;
            }
            // Integer division can give zero for small stats[8], so damage is floored at 1.
            blast.setDamage(damage == 0 ? 1 : damage);
            blast.setTeam(this.getTeam());
            // Frame bounds of view 60 become fixed-point width and height, each divided by 3,
            // which set the debris scatter radius.
            final int[] rect = new int[4];
            Engine.slotViews[60].getFrameRect(rect, 0, 0, 0, 0, 0);
            rect[2] = GLLib.toFixed(rect[2] - rect[0]) / 3;
            rect[3] = GLLib.toFixed(rect[3] - rect[1]) / 3;
            // scatter debris around the blast
            for (int i = 0; i < 10; i++) {
                // Ten debris effects land at random within a third of the frame size around the
                // point and each keeps the blast as its target.
                final GameUnit debris = this.spawnEffect(Engine.randomRange(x - rect[2], rect[2] + x), Engine.randomRange(y - rect[3], rect[3] + y), 26, 0);
                debris.notifyView(0, -1);
                debris.target = blast;
            }
        }
        else if (this.hasSmallExplosion()) {
            // The small blast always uses stats[8] / 30 with the same minimum of 1 and keeps the
            // default duration.
            final GameUnit blast = this.spawnEffect(x, y, 59, 0);
            blast.notifyView(0, 1);
            blast.layer = -10;
            final int damage = this.stats[8] / 30;
            blast.setDamage(damage != 0 ? damage : minDamage);
            blast.setTeam(this.getTeam());
        }
    }

    /**
     * Type 58 reorders frames 0 to 4 into slots 1, 3, 0, 2, 4, and any other frame maps to 5; type
     * 51 always maps to 5 and every other type to 0.
     */
    public static int mapSlot(final int type, final int frame) {
        switch (type) {
            case 58: {
                switch (frame) {
                    case 0: {
                        return 1;
                    }
                    case 1: {
                        return 3;
                    }
                    case 2: {
                        return 0;
                    }
                    case 3: {
                        return 2;
                    }
                    case 4: {
                        return 4;
                    }
                    default: {
                        return 5;
                    }
                }
            }
            case 51: {
                return 5;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Works only in the idle state. It raises or lowers every building (kind 3) by one level
     * within 1 to its maximum, and can skip resource buildings.
     */
    public static void adjustCount(final boolean allowIncrement, final boolean skipResources) {
        if (Engine.isIdleState()) {
            boolean changed = false;
            for (GameUnit u = GameUnit.unitLists[1]; u != null; u = u.next) {
                if (allowIncrement && u.kind == 3 && u.getLevel() < u.getMaxLevel()) {
                    if (skipResources && u.isResource()) {
                        continue;
                    }
                    u.setUpgradeLevel(u.getLevel() + 1);
                    u.setStatusFrame(u.getProgress(), -1);
                    changed = true;
                } else if (!allowIncrement && u.kind == 3 && u.getLevel() > 1) {
                    if (skipResources && u.isResource()) {
                        continue;
                    }
                    u.setUpgradeLevel(u.getLevel() - 1);
                    u.setStatusFrame(u.getProgress(), -1);
                    changed = true;
                }
            }
            // updateAll runs even when nothing changed; the sound and the save follow only a real
            // change, and the save also needs a non-empty device name.
            updateAll();
            if (changed) {
                Engine.playScreenSound(28);
                if (!Engine.isDeviceNameEmpty(Engine.deviceName)) {
                    Engine.saveLevelInfo();
                }
            }
        }
    }

    public static void applyRepeated(final int kind, final int timesArg) {
        final int times = timesArg;
        // A count of zero or below cancels nothing.
        for (int i = 0; i < times; ++i) {
            cancelBuildAt(kind, true);
        }
    }

    private int getResourceCount(final int type, final int slot) {
        int index = slot;
        // A slot of -1 means the unit's own index in stats[2].
        if (index == -1) {
            index = this.stats[2];
        }
        int rc = 0;

        // Local counts are used when idle, in game, or for units not owned remotely; otherwise PvP
        // slots are used when sound is enabled, or else remote resources. Type 3 reads column 1, 4
        // reads 0 and 2 reads 2 locally; remote reads use 2, 1 and 2. Any other type returns 0.
        if (Engine.isIdleState() || Engine.isInGame() || !isIdle2()) {
            if (type == 3) {
                rc = Engine.getLocalResource(index, 1);
            }
            else if (type == 4) {
                rc = Engine.getLocalResource(index, 0);
            }
            else if (type == 2) {
                rc = Engine.getLocalResource(index, 2);
            }
        }
        else if (Engine.isPvpBattle()) {
            if (type == 3) {
                rc = SocialManager.getPvpSlot(index, 1);
            }
            else if (type == 4) {
                rc = SocialManager.getPvpSlot(index, 0);
            }
            else if (type == 2) {
                rc = SocialManager.getPvpSlot(index, 2);
            }
        }
        else if (type == 3) {
            rc = Engine.getRemoteResource(index, 2);
        }
        else if (type == 4) {
            rc = Engine.getRemoteResource(index, 1);
        }
        else if (type == 2) {
            rc = Engine.getRemoteResource(index, 2);
        }
        return rc;
    }

    private void applyAction(final GameUnit unit, final int resHp, final int param) {
        // Units in state 0 or 6, and subtype-five units in state 5, ignore the action entirely.
        boolean activated = this.state != 6 && this.state != 0;
        if (this.isSubtypeFive() && this.state == 5) {
            activated = false;
        }
        if (activated) {
            final GameUnit target = unit;
            final int val = resHp;
            int curHp = this.stats[3];
            // param 1 heals, capped at stats[4]: 90 hp with max 100 healed by 20 ends at 100. Both
            // branches restart the 3000 timer in stats[17].
            if (param == 1) {
                final int maxHp = this.stats[4];
                if (curHp + val <= maxHp) {
                    curHp += val;
                }
                else {
                    curHp = maxHp;
                }
                this.stats[3] = curHp;
                this.stats[17] = 3000;
            }
            else {
                int realDmg = val;
                // shielded units take reduced damage
                if (this.stats[22] > 0) {
                    realDmg = realDmg * 80 / 100;
                    if (realDmg == 0) {
                        realDmg = 1;
                    }
                }
                this.stats[17] = 3000;
                this.stats[3] = curHp - realDmg;
                if (this.stats[3] > 0) {
                    // Only a live, attackable kind-4 attacker that is not subtype seven and is on
                    // another team triggers a reaction.
                    if (this.isAttackable(target) && target.kind == 4) {
                        if (!target.isSubtypeSeven() && !this.sameTeam(target, this)) {
                            if (!this.isSubtypeZero() && !this.isSubtypeOne() && !this.isSubtypeTwo() && !this.isSubtypeEight() && !this.isSubtypeNine()) {
                                // A subtype-seven defender jumps directly away from the attacker
                                // at computeRange(true) speed, but only from state 1 and only when
                                // it is not engaged with an attackable target that is below full
                                // health.
                                if (this.isSubtypeSeven()) {
                                    boolean assign = this.state == 1;
                                    if (this.isAttackable(this.target) && !this.target.isFullHealth()) {
                                        assign = false;
                                    }
                                    if (assign) {
                                        final int jumpAngle = GLLib.angle(this.posX - target.posX, this.posY - target.posY);
                                        this.velX = GLLib.fromFixed(this.computeRange(true) * GLLib.cos(jumpAngle));
                                        this.velY = GLLib.fromFixed(this.computeRange(true) * GLLib.sin(jumpAngle));
                                        this.setState(11, true);
                                    }
                                }
                            }
                            else {
                                // Subtypes 0, 1, 2, 8 and 9 switch to the attacker with cleared
                                // orders in state 5, unless they already target a live enemy
                                // kind-4 unit.
                                boolean assign = true;
                                if (this.isAttackable(this.target) && this.target.kind == 4 && !this.sameTeam(this, this.target)) {
                                    assign = false;
                                }
                                if (assign) {
                                    this.setParent(target);
                                    this.clearOrders();
                                    this.setState(5, true);
                                }
                            }
                        }
                    }
                    // Every surviving hit raises autoAttack and reassigns targets, whether or not
                    // this unit reacted.
                    GameUnit.autoAttack = true;
                    reassignTargets(this);
                }
                else {
                    // Reaching zero hp or below moves the unit to state 6 without alerting others.
                    this.setState(6, true);
                }
            }
        }
    }

    /**
     * The template gives the group in slot 1, the pixel position in slots 2 and 3, and
     * kind-specific values from slot 4 on; the new unit is linked through linkLayer using mode.
     */
    private static GameUnit create(final int what, final int mode, final int[] tmp) {
        GameUnit u = new GameUnit();
        u.kind = what;
        u.group = tmp[1];
        u.posX = GLLib.toFixed(tmp[2]);
        u.posY = GLLib.toFixed(tmp[3]);
        // positions flagged with the top bit are given in map cells
        if ((u.kind == 2 || u.kind == 3) && hasFlag(tmp[2], -32768) && hasFlag(tmp[3], -32768)) {
            final int ux = tmp[2] & 0x7FFF;
            final int uy = tmp[3] & 0x7FFF;
            u.posX = toPixelX(ux, uy);
            u.posY = toPixelY(ux, uy);
        }
        u.updateScreenPos();
        int frame = 0;
        int sprite = -1;
        switch (u.kind) {
            case 0: {
                u.stats = new int[2];
                u.stats[0] = tmp[4];
                u.stats[1] = tmp[5];
                u.layer = -10;
                break;
            }
            case 1: {
                u.stats = new int[3];
                u.stats[0] = tmp[4];
                u.stats[1] = tmp[5];
                u.stats[2] = tmp[6];
                if (Engine.currentLevel != null) {
                    // Stamps terrain only once a level is loaded, with stats[1] by stats[2] as the
                    // area handed to fillTerrain.
                    fillTerrain(toCellX(u.posX, u.posY), toCellY(u.posX, u.posY), u.stats[1], u.stats[2], (byte)(1 << u.stats[0]));
                }
                break;
            }
            case 2: {
                u.stats = new int[9];
                u.stats[5] = tmp[5];
                sprite = Engine.resourceSprites[tmp[5]];
                u.stats[6] = sprite;
                break;
            }
            case 3: {
                u.stats = new int[30];
                sprite = Engine.buildingSprites[tmp[4]];
                u.stats[0] = sprite;
                frame = tmp[5];
                u.stats[1] = frame;
                u.stats[2] = 0;
                u.setUpgradeLevel(tmp[6]);
                u.setStorage(0);
                u.stats[17] = 0;
                u.stats[18] = 0;
                u.stats[19] = 0;
                u.stats[20] = 0;
                u.stats[21] = 0;
                // Also records the creation time for these two types when the touch is held.
                if ((u.isType7() || u.isType20()) && Engine.isTouchHeld()) {
                    u.startTime2 = Engine.getTimeMillis();
                }
                u.addStatusFlag(160);
                u.markHidden();
                if (!u.isInfantryLike()) {
                    u.addStatusFlag(2048);
                }
                // Vehicle-like buildings take their frame from progress, not from the template.
                if (u.isVehicleLike()) {
                    u.setAltValue(5);
                    frame = u.getProgress();
                }
                u.applyIsoOffset();
                if (!creatingBuilding) {
                    if (u.isWall()) {
                        u.setSprite(sprite, frame, -1);
                    }
                    u.emitSelectionMarker();
                }
                break;
            }
            case 4: {
                u.stats = new int[28];
                sprite = Engine.unitSprites[tmp[4]];
                u.stats[0] = sprite;
                frame = tmp[5];
                u.stats[1] = frame;
                u.stats[2] = tmp[6];
                break;
            }
            case 5: {
                u.stats = new int[20];
                break;
            }
            case 6: {
                u.stats = new int[2];
                sprite = Engine.propSprites[tmp[4]];
                u.stats[0] = sprite;
                frame = tmp[5];
                u.stats[1] = frame;
                // Prop sprite 32 is drawn on layer 2 and is the only prop without status flag
                // 2048.
                if (sprite == 32) {
                    u.layer = 2;
                    break;
                }
                u.addStatusFlag(2048);
                break;
            }
            case 7: {
                u.stats = new int[8];
                u.layer = 10;
                break;
            }
            case 8: {
                u.stats = new int[11];
                sprite = tmp[4];
                u.stats[0] = sprite;
                frame = tmp[5];
                u.stats[1] = frame;
                break;
            }
            default: {
                u.kind = -1;
                break;
            }
        }
        try {
            // Kinds with no template sprite fall back to defaultSprites; for kind -1 the lookup
            // throws, the exception is swallowed, and the unit gets no sprite.
            if (sprite < 0) {
                sprite = Engine.defaultSprites[u.kind];
            }
            if (sprite >= 0) {
                u.setSprite(sprite, frame, -1);
            }
        }
        catch (Exception ex) {}
        // A building whose sprite table entry is -1 is discarded: null is returned and nothing is
        // linked.
        if (u.kind == 3 && u.stats[0] == -1) {
            u = null;
        }
        else {
            linkLayer(u, mode);
        }
        return u;
    }

    private static GameUnit createFromTemplate(final int type, final int[] properties) {
        // Props (kind 6) link with mode 0 and everything else with mode 1.
        return (type == 6) ? create(type, 0, properties) : create(type, 1, properties);
    }

    /**
     * Draws a 31x5 black frame with a 29x3 white bar inside, then fills it green above half of
     * maxVal and red otherwise. maxVal must be non-zero, since the width is 29*cur/maxVal.
     */
    private static void drawBar(final int x, final int y, final int roundness, final int idx, final int cur, final int maxVal) {
        int perc = 0;
        final int col = 2;
        GLLib.setColor(0);
        GLLib.fillRect(x, y, 31.0f, 5.0f);
        GLLib.setColor(16777215);
        GLLib.fillRect(x + 1, y + 1, 29.0f, 3.0f);
        if (cur > maxVal / 2) {
            GLLib.setColor(65280);
        }
        else {
            GLLib.setColor(16711680);
        }
        // The fill is never narrower than 2 px: 50 of 100 is red at 14 px, and 1 of 100 draws 2
        // px.
        perc = 29 * cur / maxVal;
        GLLib.fillRect(x + 1, y + 1, (perc > col) ? perc : col, 3.0f);
    }

    private int buildPath(final int x1, final int y1, final int x2, final int y2, final int mode) {
        int path;
        if (GameUnit.pathFinder == null) {
            path = -1;
        }
        else {
            // A positive count builds a fresh MoveOrder chain; zero or below leaves the existing
            // orders untouched.
            path = countPathCells(x1, y1, x2, y2, mode);
            if (path > 0) {
                this.animator = new MoveOrder();
                MoveOrder node = this.animator;
                // Nodes are linked from cells[path-1] down to cells[0]; each cell index splits
                // into column idx % width and row idx / width.
                for (int i = path - 1; i >= 0; --i) {
                    PathFinder finder = GameUnit.pathFinder;
                    GLLib.syncState();
                    final int cellX = finder.pathNodes[i] % finder.mapWidth;
                    finder = GameUnit.pathFinder;
                    GLLib.syncState();
                    final int cellY = finder.pathNodes[i] / finder.mapWidth;
                    // 9216 is 36 pixels in fixed point
                    node.posX = toPixelX(cellX, cellY) + 9216;
                    node.posY = toPixelY(cellX, cellY);
                    toCellX(node.posX, node.posY);
                    toCellY(node.posX, node.posY);
                    getMapWidth();
                    if (i - 1 >= 0) {
                        node.next = new MoveOrder();
                        node = node.next;
                    }
                }
            }
        }
        return path;
    }

    /**
     * Searches from the start cell to the goal cell and returns the finder's path length minus
     * one; marks are reset after every search.
     */
    private static int countPathCells(final int x1, final int y1, final int x2, final int y2, final int mode) {
        int path;
        int xx = toCellX(x1, y1);
        int yy = toCellY(x1, y1);
        int cx = toCellX(x2, y2);
        int cy = toCellY(x2, y2);
        if (mode != 0) {
            // search only a 16x16 window of cells ahead of the start
            int direction;
            int offx;
            // The window is shifted toward the goal, starting 12 columns before the start when
            // moving to a lower x and 4 before it otherwise, with direction 2 or 3 passed to the
            // finder.
            if (x1 >= x2) {
                direction = 2;
                offx = xx - 12;
                if (offx < 0) {
                    offx = 0;
                }
            }
            else {
                final int start = xx - 4;
                direction = 3;
                offx = start < 0 ? 0 : start;
            }
            int dx = 16;
            // The window is clipped at the map edge: offx 20 on a 30-column map leaves dx = 10.
            if (offx + 16 > getMapWidth()) {
                dx = getMapWidth() - offx;
            }
            int offy = yy - 8;
            if (offy < 0) {
                offy = 0;
            }
            final int dy = offy + 16 > getMapHeight() ? getMapHeight() - offy : 16;
            GameUnit.pathFinder.findPath(xx, yy, direction, cx, cy, offx, offy, dx, dy, false);
            resetPathMarks();
            path = GameUnit.pathFinder.getPathLength() - 1;
        }
        else {
            final PathFinder finder = GameUnit.pathFinder;
            // Mode 0 searches the whole finder grid with direction 3.
            finder.findPath(xx, yy, 3, cx, cy, 0, 0, finder.mapWidth, finder.mapHeight, false);
            resetPathMarks();
            path = GameUnit.pathFinder.getPathLength() - 1;
        }
        return path;
    }

    /**
     * Moves a unit being placed to the world point under the scaled scroll position, returning
     * true for any non-null unit and false only for null.
     */
    public static boolean canAttack(final GameUnit u) {
        boolean rv = false;
        if (u != null) {
            final int xx = Engine.scrollLimit;
            final int yy = Engine.scrollLimitY;
            // getScrollPos must be non-zero here, since it is the divisor for both screen
            // coordinates.
            final int x_scro = xx * Engine.zoomScale / Engine.getScrollPos();
            final int y_scro = yy * Engine.zoomScale / Engine.getScrollPos();
            final int sx = screenToWorldX(x_scro);
            final int sy = screenToWorldY(y_scro);
            final int cx = toCellX(sx, sy);
            final int cy = toCellY(sx, sy);
            // When the pointer cell is not usable, rings 0 to 4 are searched: ring r marks a
            // (2r+3)-sided square whose corner is (cx-r-1, cy-r-1), so ring 0 is 3x3 and ring 4 is
            // 11x11.
            if (!u.canPlaceAt(sx, sy)) {
                int ring = 0;
                int previous = -1;
                int temp;
                // look for a free cell in growing rings around the pointer
                search:
                while (true) {
                    if (ring >= 5) {
                        temp = previous;
                        break;
                    }
                    markAdjacentCells((cy - ring - 1) * getMapWidth() + (cx - ring - 1), ring * 2 + 3, ring * 2 + 3);
                    int i = 0;
                    while (true) {
                        if (i < Engine.getObjectCount()) {
                            // objectPool holds the marked cell indexes, getObjectCount of them; the
                            // first one the unit's containsCell accepts is taken.
                            temp = (Integer) Engine.objectPool[i];
                            if (!u.containsCell(temp % getMapWidth(), temp / getMapWidth())) {
                                i++;
                                continue;
                            }
                        }
                        else {
                            // An exhausted ring leaves temp at -1, because previous only ever
                            // holds -1, so the search moves on to the next ring.
                            temp = previous;
                        }
                        if (temp == -1) {
                            ring++;
                            previous = temp;
                            continue search;
                        }
                        break;
                    }
                    break;
                }
                // A found cell moves the unit there and scrolls the view by its footprint width in
                // scaled 36-px steps.
                if (temp != -1) {
                    u.posX = tileIndexToWorldX(temp);
                    u.posY = tileIndexToWorldY(temp);
                    u.applyIsoOffset();
                    final int max = Engine.scaleToScreen(36);
                    Engine.scaleToScreen(24);
                    final int aX = GLLib.fromFixed(u.posX);

                    Engine.applyViewOffset(max * u.getTileWidth() + aX, GLLib.fromFixed(u.posY), true);

                    return true;
                }
                // With no usable cell after five rings, the unit still goes to the pointer
                // position.
                u.posX = sx;
                u.posY = sy;
                u.applyIsoOffset();
                return true;
            }
            u.posX = sx;
            u.posY = sy;
            u.applyIsoOffset();
            rv = true;
        }
        return rv;
    }

    /*
     * Keeps the map's units and the shared state that acts on them. Units are linked through next into
     * two lists. activeObject is the selected unit, and a saved position serves as the origin when it
     * is dragged. initWorld sets up one shared path finder, resumes id numbering, spawns units,
     * workers and visitors, and rebuilds occupancy. updateAll runs every frame: it updates every
     * unit's behavior, keeps a placement overlay under the selected unit, and handles one-shot flags.
     * Touch handling moves or drags the selected unit, and scrollToSelected moves the camera to it.
     */

    /**
     * Returns the counter and then increments it; after initWorld finds a highest id of 7, the
     * first call returns 8 and the next returns 9.
     */
    private static int allocateUnitId() {
        return GameUnit.nextUnitId++;
    }

    /**
     * Draws the label, the icon in drawable and the extra overlay around the unit's screen anchor,
     * then a group or chat-room icon above type 21 units. Offsets are tile counts times the scaled
     * 36 by 24 tile size, multiplied by zoomScale and divided by getScrollPos.
     */
    private void drawOverlays() {
        if (this.labelView != null || this.drawable != null || this.extraOverlay != null) {
            int sTW = Engine.scaleToScreen(36);
            int sTH = Engine.scaleToScreen(24);
            // Anchors must be refreshed before any placement below, because every position is
            // computed from them.
            this.updateScreenPos();
            if (this.labelView != null && !this.isBusy()) {
                if (this.isEnabled()) {
                    // An enabled unit lifts its label by stats[2]; the group icon below is lifted
                    // the same way.
                    this.placeViewAt(this.labelView, this.anchorX, this.anchorY - this.stats[2], this.host.transform);
                } else {
                    this.placeView(this.labelView, 0);
                }
            }

            if (this.drawable != null) {
                int baseX = this.anchorX;
                int baseY = this.anchorY;
                // Icons caught by any of these tests float above the tile footprint through
                // placeViewWith; they are skipped while Engine.iconsHidden is set, unless
                // hasOrderType is true.
                if (!this.isKind31(this.drawable) && !this.isKind30(this.drawable)
                        && !(this.drawable.getSprite() == Engine.slotViews[35] && this.drawable.getAnimation() == 0)
                        && !this.hasOrderType(this.drawable)) {
                    if (this.drawable.getSprite() == Engine.slotViews[26]) {
                        // Example: with scaleToScreen(36) returning 36 and zoomScale equal to
                        // getScrollPos, a unit two tiles wide gives offsetX 72, and a height of 1
                        // gives offsetY 0 before the 30-unit adjustments.
                        int offsetX = this.getTileWidth() * sTW * Engine.zoomScale / Engine.getScrollPos();
                        int offsetY = (this.getTileHeight() - 1) * sTH * Engine.zoomScale / Engine.getScrollPos();
                        if (this.hasTopOffset()) {
                            offsetY -= 30;
                        }

                        if (this.hasSideOffset()) {
                            offsetX += 30;
                        }

                        baseX += offsetX;
                        // Y is subtracted because screen y grows downward, so a positive offset
                        // moves the view up.
                        baseY -= offsetY;
                    }

                    this.placeViewAt(this.drawable, baseX, baseY, 0);
                } else if (!Engine.iconsHidden || this.hasOrderType(this.drawable)) {
                    int halfFreeW = this.getTileWidth() * sTW * Engine.zoomScale / Engine.getScrollPos();
                    int halfFreeH = (this.getTileHeight() + 2) * sTH * Engine.zoomScale / Engine.getScrollPos();
                    int iconX = halfFreeW + baseX;
                    int iconY = baseY - halfFreeH;
                    // A kind-28 extra overlay is drawn here at the icon's point, before the icon
                    // so it sits beneath it; the later extra-overlay block skips kind 28 so it is
                    // not drawn twice.
                    if (this.extraOverlay != null && this.isKind28(this.extraOverlay)) {
                        this.placeViewWith(this.extraOverlay, iconX, iconY, 0, true);
                    }

                    this.placeViewWith(this.drawable, iconX, iconY, 0, true);
                }
            }

            if (this.extraOverlay != null && !this.isKind28(this.extraOverlay)) {
                int baseX = this.anchorX;
                int baseY = this.anchorY;
                int offsetX;
                int offsetY;
                if (this.extraOverlay.getSprite() == Engine.slotViews[33] || this.hasOrderType(this.extraOverlay)) {
                    offsetX = this.getTileWidth() * sTW * Engine.zoomScale / Engine.getScrollPos();
                    offsetY = (this.getTileHeight() + 2) * sTH * Engine.zoomScale / Engine.getScrollPos();
                } else if (this.extraOverlay.getSprite() == Engine.slotViews[27]) {
                    offsetX = this.getTileWidth() * sTW * Engine.zoomScale / Engine.getScrollPos();
                    offsetY = (this.getTileHeight() + 1) * sTH * Engine.zoomScale / Engine.getScrollPos();
                } else if (this.isViewType(this.extraOverlay)) {
                    // This branch uses half the tile width and the unscaled 36 and 24, unlike the
                    // scaled tile sizes in the other branches.
                    offsetX = this.getTileWidth() / 2 * 36 * Engine.zoomScale / Engine.getScrollPos();
                    offsetY = (this.getTileHeight() + 2) * 24 * Engine.zoomScale / Engine.getScrollPos();
                } else if (this.extraOverlay.getSprite() == Engine.slotViews[37]) {
                    offsetX = this.getTileWidth() * sTW * Engine.zoomScale / Engine.getScrollPos();
                    offsetY = (this.getTileHeight() - 1) * sTH * Engine.zoomScale / Engine.getScrollPos();
                } else {
                    offsetX = 0;
                    offsetY = 0;
                }

                this.placeViewAt(this.extraOverlay, baseX + offsetX, baseY - offsetY, 0);
            }
        }

        // The group icon is shown only while no menu is up, or while visiting.
        if (this.isType21() && !this.isFinished() && (!Engine.isMenuShown() || Engine.isVisiting())) {
            int frameId = -1;

            try {
                // A loaded group takes priority over a chat room; any exception raised while
                // reading the group data skips the icon.
                if (Engine.groupLoaded) {
                    if (Engine.groupData.has("name")) {
                        frameId = Engine.groupData.getInt("_group_icon");
                    }
                } else if (Engine.hasChatRoom()) {
                    // The frame comes from the chat room id, so room 2 paints frame 36.
                    frameId = SocialManager.chatRoomId + 34;
                }

                if (frameId != -1) {
                    int imgX = this.anchorX + 40;
                    int imgY = this.anchorY - 100;
                    if (this.isEnabled()) {
                        imgY -= this.stats[2];
                    }

                    // The draw state is saved and restored around this direct paint so later
                    // drawing is not affected by it.
                    Engine.beginDraw();
                    try {
                        Engine.slotViews[46].paintFrame(GLLib.graphics, frameId, imgX, imgY, 0);
                    } finally {
                        Engine.endDraw();
                    }
                }
            } catch (Exception ignored) {
                // the group icon is optional; drawing goes on without it
            }
        }

    }

    private boolean isIdle3() {
        return this.layerIndex == -1;
    }

    private int getBodyWidth() {
        // The range count is turned into pixels at 48 per step, so a value of 3 gives 144.
        return this.getDefenceRange(13) * 48;
    }

    private int getBodyHeight() {
        return this.getDefenceRange(15) * 48;
    }

    private boolean isSelectable() {
        return this.hasStatusFlag(64);
    }

    /**
     * Starts from the table value for this unit's data id and level, then applies in order a 20%
     * chance of 1500 for type 11 units at level 10 or more, a 175% factor for a carrier that is
     * carrying, and percentage bonuses when not idle. Example: 200 with a carry gives 350, and
     * bonuses of 10 and 5 then give 350*115/100 = 402. If the data id has no slot, the result is
     * 10.
     */
    private int getAttackRange() {
        int range = 0;
        int dataId = this.stats[0];
        // Levels start at 1 while the table's level index starts at 0.
        int levelIndex = this.getLevel() - 1;
        int slot = Engine.findSlotValue(dataId);
        int subSlot = Engine.findSlotSecondValue(dataId);
        if (slot != -1 && subSlot != -1) {
            range = Engine.getValue(slot, subSlot, 12, levelIndex);
            // Because the override comes first, 1500 is itself scaled by the carry factor and the
            // bonuses.
            if (this.isType11() && this.getLevel() >= 10 && Engine.randomRange(0, 100) < 20) {
                range = 1500;
            }

            if (this.isFull() && this.hasCarry()) {
                range = range * 175 / 100;
            }

            if (!Engine.isIdleState()) {
                int bonus = 0;
                if (Engine.testHit(1, 0, false) && this.isTypeTwo()) {
                    bonus += Engine.getCombatModifier(1, 0, 10);
                }

                if (Engine.testHit(1, 4, false)) {
                    bonus += Engine.getCombatModifier(1, 4, 10);
                }

                range = range * (bonus + 100) / 100;
            }
        } else {
            StringBuffer sb = new StringBuffer("can't find Data ID ");
            sb.append(dataId).append(" to read defence attack range");
            new Throwable();
            range = 10;
        }

        return range;
    }

    public static void initWorld() {
        if (GameUnit.pathFinder == null) {
            GameUnit.pathFinder = new PathFinder();
        }

        int mapWidth = getMapWidth();
        int mapHeight = getMapHeight();
        PathFinder finder = GameUnit.pathFinder;
        byte[] cells = Engine.levelTiles;
        // The search is prepared before the finder's map and arrays are replaced.
        GLLib.prepareSearch();
        finder.mapWidth = mapWidth;
        finder.mapHeight = mapHeight;
        finder.mapData = cells;
        // Cells holding -18 are impassable; a diagonal step costs about √2 times a straight one in
        // both cost pairs.
        finder.blockedValue = -18;
        finder.straightCost = 10;
        finder.diagonalCost = 14;
        finder.fastStraightCost = 5;
        finder.fastDiagonalCost = 7;
        // Every search array gets a fixed 1764 entries and is allocated anew on each call.
        finder.openList = new short[1764];
        finder.closedList = new short[1764];
        finder.costFromStart = new short[1764];
        finder.estimatedCost = new short[1764];
        finder.parentNode = new short[1764];
        // A goal and path length of -1 together with needsReset leave no earlier path in effect.
        finder.goalNode = -1;
        finder.pathNodes = new short[1764];
        finder.pathLength = -1;
        finder.needsReset = true;

        // new ids continue after the highest one already in use
        int maxId = 0;
        for (GameUnit unit = unitLists[1]; unit != null; unit = unit.next) {
            if (unit.group > maxId) {
                maxId = unit.group;
            }
        }

        // Ids 3, 7 and 5 in list 1 give 8; an empty list gives 1.
        nextUnitId = maxId + 1;
        activeUnits = new GameUnit[30];
        activeUnitCount = 0;
        // Spawning happens only in the idle state, and it stops once list 1 holds 20 kind-3 units
        // that pass isType38Or41.
        if (Engine.isIdleState()) {
            int existing = 0;
            for (GameUnit unit = unitLists[1]; unit != null; unit = unit.next) {
                if (unit.kind == 3 && unit.isType38Or41()) {
                    existing++;
                }
            }

            int remaining = 20 - existing;
            if (remaining > 0) {
                boolean spawned = false;
                for (int type = 0; type < 2; type++) {
                    // Each of the two spawn types adds at most one unit per call, and only after
                    // spawn parameter 6, counted in seconds and turned into milliseconds here, has
                    // passed since its last spawn.
                    int interval = Engine.getSlotStat(type, 6) * 1000;
                    if (Engine.getTime() - Engine.getLastSpawnTime(type) >= interval) {
                        int cellX;
                        int cellY;
                        do {
                            // keep spawned units out of the central area of the map
                            int half = getMapWidth() / 2;
                            int minX = (getMapWidth() - half) / 2;
                            int maxX = minX + half;
                            int minY = (getMapHeight() - half) / 2;
                            int maxY = minY + half;
                            cellX = Engine.randomRange(0, getMapWidth() - 1);
                            cellY = Engine.randomRange(0, getMapHeight() - 1);
                            if (cellX >= minX && cellX <= maxX && cellY >= minY && cellY <= maxY) {
                                if (Engine.randomRange(0, 100) < 50) {
                                    cellX = Engine.randomOutside(0, getMapWidth() - 1, minX, maxX);
                                } else {
                                    cellY = Engine.randomOutside(0, getMapHeight() - 1, minY, maxY);
                                }
                            }
                        } while (!isAreaFree(cellX, cellY, 2, 2));

                        GameUnit unit = createUnit(toPixelX(cellX, cellY), toPixelY(cellX, cellY), Engine.getTemplate(Engine.spawnTypes[type]));
                        // A spawned unit starts not awake and is placed on the map before the
                        // remaining count drops.
                        unit.setPlacing(false);
                        unit.emitSelectionMarker();
                        remaining--;
                        Engine.markSpawned(type);
                        spawned = true;
                    }

                    if (remaining <= 0) {
                        break;
                    }
                }

                // Only a call that spawned something marks state 3 dirty, and the game is saved
                // unless the device counts as a guest.
                if (spawned) {
                    Engine.markDirty(3);
                    if (!Engine.isDeviceNameEmpty(Engine.deviceName)) {
                        Engine.saveAll(Engine.deviceName);
                    }
                }
            }
        }

        // Occupancy is rebuilt after spawning, so the new units are counted.
        mapBuffer = Engine.ensureCapacity(mapBuffer, getMapWidth() * getMapHeight());
        markOccupiedCells(false);
        inputLocked = false;
        changed = false;
        if (Engine.isIdleState()) {
            Engine.resetCounter(Engine.counterId);
            for (GameUnit unit = unitLists[1]; unit != null; unit = unit.next) {
                // Only busy kind-3 units that are not moving, locked, pending or in state three
                // are put on the schedule again.
                if (unit.kind == 3 && !unit.isMoving() && !unit.isLocked() && !unit.isDone() && unit.isBusy() && !unit.isStateThree()) {
                    scheduleUnit(unit);
                }
            }
        }

        if (Engine.isIdleState()) {
            for (int type = 0; type < 10; type++) {
                int count = Engine.getItemCount(type, 0);
                for (int n = 0; n < count; n++) {
                    // Each of the ten worker types gets its stored count of workers, each with a
                    // follower bound to it.
                    GameUnit worker = findLowestRanked();
                    createFollower(type, worker).followUnit(worker);
                    worker.addToCounter(1);
                }
            }
        }

        if (Engine.isIdleState()) {
            // Visitors need a type 11 unit to follow; none are made if no such unit exists.
            GameUnit target = findUnitOfKind(11);
            if (target != null) {
                int length = Engine.specialSlots.length;
                for (int type = 0; type < length; type++) {
                    int count = Engine.specialSlots[type];
                    for (int n = 0; n < count; n++) {
                        GameUnit visitor = createFollower(type, target);
                        visitor.followUnit(target);
                        int cellX;
                        int cellY;
                        do {
                            cellX = Engine.randomRange(0, getMapWidth() - 1);
                            cellY = Engine.randomRange(0, getMapHeight() - 1);
                        } while (isWalkable(cellX, cellY));

                        // Visitors go to random unblocked cells, with x shifted by the same 9216
                        // that drag handling adds to the saved origin.
                        visitor.posX = toPixelX(cellX, cellY) + 9216;
                        visitor.posY = toPixelY(cellX, cellY);
                    }
                }
            }
        }

        // The map state is reset only after all units exist.
        Engine.setMapState(0);
    }

    public static void centerCameraOnSelected() {
        if (activeObject != null) {
            // With nothing selected, the saved origin keeps its old values.
            dragOriginX = activeObject.posX;
            dragOriginY = activeObject.posY;
        }

    }

    /**
     * Returns true only while the selected unit has flag 256, so the caller knows the touch was
     * used for it; every other path returns false.
     */
    public static boolean handleSelectionInput() {
        boolean consumed = false;
        if (activeObject != null) {
            int gX;
            int gY;
            int gRows;
            int gCols;
            int[] dims;
            if (Engine.isTouchPressed() && !Engine.isTouchConsumed()) {
                // With flag 512, a press moves the unit to the touch point shifted left by its
                // tile height in scaled tile widths. This happens only if the target cell is in
                // bounds, input is not blocked and isPointInside(3) is false.
                if (activeObject.hasStatusFlag(512)) {
                    gX = Engine.scaleToScreen(36) * activeObject.getTileHeight();
                    gRows = Engine.touchX - gX;
                    gCols = Engine.touchY;
                    gRows = gRows * Engine.zoomScale / Engine.getScrollPos();
                    gCols = gCols * Engine.zoomScale / Engine.getScrollPos();
                    dims = new int[2];
                    dims[0] = screenToWorldX(gRows);
                    dims[1] = screenToWorldY(gCols);
                    if (!activeObject.isPointInside(3) && !Engine.inputBlocked && isCellInBounds(dims[0], dims[1])) {
                        activeObject.posX = dims[0];
                        activeObject.posY = dims[1];
                        activeObject.applyIsoOffset();
                    }
                }
            } else if (Engine.isTouchReleased()) {
                // A release outside hit area 1 deselects the unit unless flag 512 is set.
                if (!activeObject.hasStatusFlag(512) && !activeObject.isPointInside(1)) {
                    activeObject.setSelected(false);
                }
            } else if (Engine.isTouchDragged() && activeObject.hasStatusFlag(512) && activeObject.isPointInside(5)) {
                activeObject.setDragging(true);
            }

            // activeObject is checked for null again before it is read here.
            if (activeObject != null && activeObject.hasStatusFlag(256)) {
                consumed = true;
                GameUnit selected = activeObject;
                if (Engine.isTouchDragged()) {
                    // The drag delta is turned into fixed point, scaled by the zoom and added to
                    // the saved origin, then snapped to a cell. The move is applied only if both
                    // the top-left cell and the far corner (cell plus size minus 1) are on the
                    // map. Example: a 2 by 3 unit at cell (5,6) has its far corner at (6,8).
                    gX = GLLib.toFixed(Engine.touchX - Engine.dragStartX2);
                    gY = GLLib.toFixed(Engine.touchY - Engine.dragStartY2);
                    gRows = gX * Engine.zoomScale / Engine.getScrollPos();
                    gCols = gY * Engine.zoomScale / Engine.getScrollPos();
                    int worldX = gRows + dragOriginX + 9216;
                    int worldY = gCols + dragOriginY;
                    int cellX = toCellX(worldX, worldY);
                    int cellY = toCellY(worldX, worldY);
                    gX = selected.getTileWidth() + cellX - 1;
                    gY = selected.getTileHeight() + cellY - 1;
                    if (inMapBounds(cellX, cellY) && inMapBounds(gX, gY)) {
                        selected.posX = toPixelX(cellX, cellY);
                        selected.posY = toPixelY(cellX, cellY);
                        scrollToSelected();
                    }
                    return consumed;
                }

                // Any event that is not a drag ends dragging but still counts as consumed.
                selected.setDragging(false);
                return consumed;
            }

            // With no selected unit left, carry mode is turned off.
            if (activeObject == null) {
                Engine.setCarryMode(false);
            }
        }

        return false;
    }

    /**
     * Aims the camera one footprint width to the right of the unit's anchor and five tile heights
     * above it.
     */
    public static void scrollToSelected() {
        if (activeObject != null && Engine.canScroll()) {
            activeObject.updateScreenPos();
            int sTW = Engine.scaleToScreen(36);
            int sTH = Engine.scaleToScreen(24);
            int xOffset = sTW * activeObject.getTileWidth();
            int screenX = Engine.scaleToScreen(activeObject.anchorX);
            int screenY = Engine.scaleToScreen(activeObject.anchorY);
            int targetX = screenX + xOffset;
            int targetY = screenY + -sTH * 5;
            int cX = toCellX(activeObject.posX, activeObject.posY);
            int cY = toCellY(activeObject.posX, activeObject.posY);
            // Near the top row, cells in columns 35 to 37 get less upward shift; cell (36,1) ends
            // up only two tile heights above the anchor.
            if (cX == 35 && cY <= 0) {
                targetY += sTH * 2;
            } else if (cX == 36 && cY <= 1) {
                targetY += sTH * 3;
            } else if (cX == 37 && cY <= 2) {
                targetY += sTH * 4;
            }

            Engine.scrollTo(targetX, targetY);
        }

    }

    private void drawBody() {
        // The palette is reset before the body is drawn with its own flags, so palette 1 from
        // placement marking does not carry over.
        this.host.setPalette(0);
        this.placeView(this.host, this.host.transform);
    }

    public static void updateAll() {
        int frame;
        GameUnit unitIt;
        for (int list = 0; list < 2; ++list) {
            // Both lists are skipped while visiting a frozen map.
            if (!Engine.isVisiting() || !Engine.isFrozen()) {
                unitIt = unitLists[list];
                Engine.beginSection(0);

                GameUnit next;
                for (; unitIt != null; unitIt = next) {
                    // The next link is read before the update, so a unit that unlinks itself does
                    // not break the walk.
                    next = unitIt.next;
                    unitIt.updateBehavior();
                    // Fast mode gives a second update per frame to units whose layerIndex is not
                    // -1.
                    if (Engine.isFastMode() && !unitIt.isIdle3()) {
                        unitIt.updateBehavior();
                    }
                }

                Engine.endSection(0);
            }
        }

        if (activeObject != null && activeObject.kind == 3) {
            if (overlayView == null) {
                overlayView = new Sprite(Engine.slotViews[15], 0, 0);
            }

            // The frame is twice the tile height minus one, so a height of 3 gives 4. Wall rows
            // override this with 8 or 10, and flag 512 adds 1.
            frame = 0 + (activeObject.getTileHeight() - 1 << 1);
            if (activeObject.isWallRowB()) {
                frame = 8;
            } else if (activeObject.isWallRowA()) {
                frame = 10;
            }

            if (activeObject.hasStatusFlag(512)) {
                ++frame;
            }

            if (overlayView != null) {
                // While dirty is set the animation is restarted with 1; otherwise flag 512
                // restarts it with -1.
                if (dirty) {
                    overlayView.setAnimation(frame, 1);
                } else if (activeObject.hasStatusFlag(512)) {
                    overlayView.setAnimation(frame, -1);
                }
            }

            // Palette 1 marks a position that canPlaceAt rejects while the unit is being moved or
            // dragged under flag 256 or 512.
            if (!activeObject.hasStatusFlag(256) && !activeObject.hasStatusFlag(512)) {
                overlayView.setPalette(0);
            } else if (activeObject.canPlaceAt(activeObject.posX, activeObject.posY)) {
                overlayView.setPalette(0);
            } else {
                overlayView.setPalette(1);
            }
        } else {
            overlayView = null;
        }

        if (overlayView != null) {
            overlayView.advance(GLLib.frameTime);
        }

        if (activeObject != null && !activeObject.isEnabled() && dirty) {
            activeObject.stats[2] = 0;
            activeObject.stats[3] = 2;
            dirty = false;
        }

        // carryRequested is a one-shot: it enters carry mode and plays a sound chosen by the unit's
        // type once, then clears itself.
        if (carryRequested) {
            if (activeObject != null && !activeObject.isStateThree()) {
                Engine.setCarryMode(true);
                if (activeObject.isType38Or41()) {
                    Engine.playScreenSound(44);
                } else {
                    Engine.playScreenSound(21);
                }
            }

            carryRequested = false;
        }

        if (!Engine.isIdleState() && keyLocked) {
            resumeCountdown -= GLLib.frameTime;
            // When the countdown ends and a rebuild is required, input is unlocked, the engine
            // goes idle and is made active, and a fade starts at 255 with a step of -25.
            if (resumeCountdown <= 0 && rebuildRequired) {
                rebuildRequired = false;
                inputLocked = false;
                Engine.onIdle();
                Engine.setActive(true);
                Engine.setOverlayAlpha(255, -25);
            }
        }

        // Every spawnPeriod frames in the idle state, an object is made from template 7 at the
        // point (-60, -70), converted into fixed point and back.
        if (Engine.isIdleState() && GLLib.frameCount % Timing.spawnPeriod == 0) {
            int worldX = GLLib.toFixed(-60);
            int worldY = GLLib.toFixed(-70);
            int screenX = GLLib.fromFixed(worldX);
            int screenY = GLLib.fromFixed(worldY);
            int[] addParams = new int[]{7, -1, screenX, screenY};
            createFromTemplate(addParams[0], addParams);
        }

    }

    /*
     * Draws the terrain connection overlay and every game unit for one frame, in a fixed order of
     * layers. unitLists holds the heads of two singly linked lists chained through next.
     * updateEntities first walks list 1 for selection highlights and markers in layer 2. It then walks
     * both lists in layer 1 for bodies, bars and labels, choosing what to draw by kind. The static
     * pathX array is a shared four-int rectangle scratch buffer used by the marker bounds, applyArray
     * and drawFrame, and releaseAll empties both lists.
     */


	/**
	 * Order matters: terrain tiles first, then layer 2 selections and markers, then layer 1
	 * bodies, so later drawing covers earlier drawing. Every beginDraw/beginLayer call is paired
	 * with its end call inside the same branch.
	 */
	public static void updateEntities() {
		GameUnit unitList;

		if(GameUnit.keyLocked) {
			int mapW = GameUnit.getMapWidth();
			int mapH = GameUnit.getMapHeight();

			for(int y = 0; y < mapH; ++y) {
				for(int x = 0; x < mapW; ++x) {
					// Neighbour mask: 1 = above, 16 = below, 64 = left, 4 = right
					int tile_condition = 0;
					// Only tiles with flag 32 get an overlay; neighbours count if they have flag
					// 32 or 78. A tile with such neighbours above and to the right gets mask 1 | 4
					// = 5.
					if(GameUnit.hasFlag(GameUnit.terrainAt(x, y), 32)) {
						if(GameUnit.hasFlag(GameUnit.terrainAt(x, y - 1), 32)
								|| GameUnit.hasFlag(GameUnit.terrainAt(x, y - 1), 78)) {
							tile_condition = 1;
						}

						if(GameUnit.hasFlag(GameUnit.terrainAt(x, y + 1), 32)
								|| GameUnit.hasFlag(GameUnit.terrainAt(x, y + 1), 78)) {
							tile_condition |= 16;
						}

						if(GameUnit.hasFlag(GameUnit.terrainAt(x - 1, y), 32)
								|| GameUnit.hasFlag(GameUnit.terrainAt(x - 1, y), 78)) {
							tile_condition |= 64;
						}

						if(GameUnit.hasFlag(GameUnit.terrainAt(x + 1, y), 32)
								|| GameUnit.hasFlag(GameUnit.terrainAt(x + 1, y), 78)) {
							tile_condition |= 4;
						}

						// The first of the nine rules whose mask equals tile_condition exactly
						// supplies the frame; a mask with no rule draws nothing.
						for(int rule = 0; rule < 9; ++rule) {
							if(tile_condition == ConnectionTable.rules[rule][0]) {
								int screenX = GameUnit.worldToScreenX(GameUnit.toPixelX(x, y));
								int screenY = GameUnit.worldToScreenY(GameUnit.toPixelY(x, y));
								Engine.beginDraw();
								Engine.beginTileDraw();
								SpriteSheet tileSprite = Engine.slotViews[14];
								tileSprite.paintFrame(GLLib.graphics, ConnectionTable.rules[rule][1], screenX, screenY, 0);
								Engine.endDraw();
								Engine.endTileDraw();
								break;
							}
						}
					}
				}
			}

			if(GameUnit.busy) {
				GameUnit.busy = false;
			}
		}

		// Units of list 1 flagged with status 4 are skipped in every pass below.
		unitList = unitLists[1];
		Engine.beginLayer(2);

		for(; unitList != null; unitList = unitList.next) {
			if(unitList.kind == 3 && !unitList.hasStatusFlag(4)) {
				unitList.drawSelection();
			}
		}

		Engine.endLayer(2);
		if(!Engine.isDetailHidden()) {
			for(unitList = unitLists[1]; unitList != null; unitList = unitList.next) {
				// Kind 2 always uses marker frame 0 and kind 4 uses frame 1. A highlighted kind 4
				// unit outside the idle state also gets frame 3 painted beneath it.
				if(!unitList.hasStatusFlag(4) && (unitList.kind == 4 || unitList.kind == 2)) {
					unitList.updateScreenPos();
					SpriteSheet marker = Engine.slotViews[23];
					int markerFrame;
					if(unitList.kind == 2) {
						markerFrame = 0;
					} else if(unitList.kind == 4 && !Engine.isIdleState() && unitList.isSlowed()) {
						Engine.beginDraw();
						marker.paintFrame(Engine.graphics, 3, unitList.anchorX, unitList.anchorY, 0);
						markerFrame = 1;
						Engine.endDraw();
					} else {
						markerFrame = 1;
					}

					Engine.beginDraw();
					marker.paintFrame(Engine.graphics, markerFrame, unitList.anchorX, unitList.anchorY, 0);
					Engine.endDraw();
					// The marker's frame rectangle is computed in fixed point from posX/posY,
					// converted back to whole units and registered, so the marker's hit area
					// follows the unit's position.
					int[] rect = GameUnit.pathX;
					int unitX = unitList.posX;
					int unitY = unitList.posY;
					marker.getFrameRect(rect, markerFrame, GLLib.toFixed(unitX), GLLib.toFixed(unitY), 0, false, false);
					rect[0] = GLLib.fromFixed(rect[0]);
					rect[1] = GLLib.fromFixed(rect[1]);
					rect[2] = GLLib.fromFixed(rect[2]);
					rect[3] = GLLib.fromFixed(rect[3]);
					GameUnit.storeClipRect(rect);
				}
			}
		}

		Engine.beginLayer(1);
		for(int list = 0; list < 2; ++list) {
			for(unitList = unitLists[list]; unitList != null; unitList = unitList.next) {
				if(!unitList.hasStatusFlag(4)) {
					// bounds must be refreshed before isValidLayout reads them; units whose layout
					// check fails are not drawn at all.
					unitList.updatePart(3);
					if(Engine.isValidLayout(unitList.bounds)) {
						unitList.updateScreenPos();
						Engine.applyArray(GameUnit.pathX);
						switch(unitList.kind) {
							case 2: {
								boolean drawDebug = Engine.debugDraw;
								if(unitList.isIdle()) {
									// An idle kind 2 unit is forced onto the frame stored in
									// stats[7].
									unitList.host.frame = unitList.stats[7];
								}

								unitList.drawBody();
								break;
							}
							case 3: {
								boolean drawDebug = Engine.debugDraw;
								if(unitList.isType18() && unitList.hasStatusFlag(512)) {
									unitList.drawSelection();
								}

								if(!Engine.isDetailHidden() && !unitList.isBusy() && !unitList.isFinished()
										&& !unitList.hasStatusFlag(512)
										&& (!unitList.isWall() || !unitList.isInUpperGroup())) {
									// Flag 32768 suppresses the level frame for exactly one pass:
									// it is cleared here and the frame is drawn again on the next
									// pass.
									if(unitList.hasStatusFlag(16384)) {
										unitList.clearFlags(16384);
									}

									if(unitList.hasStatusFlag(32768)) {
										unitList.clearFlags(32768);
									} else {
										SpriteSheet spr = unitList.getSprite();
										// Frames are grouped by category with offsets 0, 10 and
										// 20, indexed by level - 1. A level 2 unit in the +10
										// group draws frame 11; units matching no category draw
										// frame 0.
										int frame = 0;
										if(unitList.isWallRowB()) {
											frame = unitList.getLevel() + 10 - 1;
										} else if(unitList.isWallRowA()) {
											frame = unitList.getLevel() + 0 - 1;
										} else if(unitList.isResourceLow()) {
											frame = unitList.getLevel() + 0 - 1;
										} else if(unitList.isHarvestingAlt()) {
											frame = unitList.getLevel() + 20 - 1;
										} else if(unitList.isResource() && unitList.getSpriteId() >= 10
												&& unitList.getSpriteId() <= 19) {
											frame = unitList.getLevel() + 10 - 1;
										} else if(unitList.isVehicleLike() || unitList.isType10()) {
											frame = unitList.getLevel() - 1;
										}

										Engine.beginDraw();
										unitList.updateScreenPos();
										int worldX = unitList.anchorX;
										int worldY = unitList.anchorY;
										// Enabled units are drawn raised by stats[2]; the host
										// view below uses the same offset.
										int drawY = unitList.isEnabled() ? worldY - unitList.stats[2] : worldY;
										spr.paintFrame(GLLib.graphics, frame, worldX, drawY, 0);
										Engine.endDraw();
									}
								}

								if(GameUnit.activeObject == unitList && GameUnit.overlayView != null) {
									GameUnit active = GameUnit.activeObject;
									if(active.isInfantryLike()) {
										int tileW = Engine.scaleToScreen(36);
										Engine.scaleToScreen(24);
										// The ring is twice the body width, narrowed by 6 per unit
										// of stats[2] when enabled, with height scaled by 48/72. A
										// body width of 36 gives a 72 by 48 ring. The outer ring
										// is white and the inner one, sized from body height, is
										// red.
										int ringW = active.getBodyWidth() << 1;
										if(active.isEnabled()) {
											ringW -= active.stats[2] * 6;
										}

										int ringH = ringW * 48 / 72;
										int worldX = active.anchorX;
										int worldY = active.anchorY;
										int screenX = Engine.scaleToScreen(worldX);
										int screenY = Engine.scaleToScreen(worldY);
										int ringX = tileW * active.getTileWidth() + screenX;
										GameUnit.drawRing(ringX, screenY, ringW, ringH, 4, 16777215);
										int bodyH = active.getBodyHeight();
										if(bodyH > 0) {
											int innerW = bodyH << 1;
											if(active.isEnabled()) {
												innerW -= active.stats[2] * 6;
											}

											GameUnit.drawRing(ringX, screenY, innerW, innerW * 48 / 72, 4, 16711680);
										}
									}

									GameUnit.placeViewAt(GameUnit.overlayView, GameUnit.activeObject.anchorX,
											GameUnit.activeObject.anchorY, 0);
									int spriteId = GameUnit.overlayView.getAnimation();
									int frameIndex = GameUnit.overlayView.getFrame();
									GameUnit.drawFrame(GameUnit.overlayView.getSprite(), GameUnit.pathX, spriteId,
											frameIndex, GameUnit.activeObject.posX, GameUnit.activeObject.posY, 0);
								}

								if(unitList.isEnabled()) {
									int worldX = unitList.anchorX;
									int worldY = unitList.anchorY - unitList.stats[2];
									GameUnit.placeViewAt(unitList.host, worldX, worldY, unitList.host.transform);
								} else {
									unitList.drawBody();
								}

								unitList.drawOverlays();
								if(!Engine.hideProgress) {
									// The bar is filled in percent as elapsed * 100 / total, and
									// the label shows the remaining time. With elapsed 30 and
									// total 120 the bar is 25 percent full and the label is built
									// from 90.
									if(unitList.isBusy() && !unitList.isStateThree()) {
										int barX = unitList.anchorX + unitList.getTileWidth() * 36;
										unitList.updatePart(3);
										int barY = GameUnit.worldToScreenY(unitList.bounds[1]) - 24;
										Engine.beginDraw();
										Engine.drawText(3, 73, barX, barY);
										int elapsed = unitList.getBuildProgress();
										int total = unitList.getBuildTotal();
										Engine.drawSprite(3, 73, 74, elapsed * 100 / total, barX, barY, true);
										String label = Engine.getText(total - elapsed, true);
										Engine.drawLabel(Engine.graphics, label, 3, 75, false, barX, barY);
										Engine.endDraw();
									}

									if(unitList.isType4() && Engine.researchType >= 0 && Engine.isIdleState()) {
										int barX = unitList.anchorX + unitList.getTileWidth() * 36;
										unitList.updatePart(3);
										int barY = GameUnit.worldToScreenY(unitList.bounds[1]) - 24;
										Engine.beginDraw();
										Engine.drawText(3, 73, barX, barY);
										int levelTime = Engine.computeLevelTime(Engine.researchType, Engine.researchLevel);
										// Current time is turned into whole seconds before
										// researchStart is subtracted, so this value is compared
										// as a count of seconds.
										int elapsed = (int)(Engine.getTimeMillis() / 1000L - Engine.researchStart);
										Engine.drawSprite(3, 73, 74, elapsed * 100 / levelTime, barX, barY, true);
										String label = Engine.getText(levelTime - elapsed, true);
										Engine.drawLabel(Engine.graphics, label, 3, 75, false, barX, barY);
										Engine.endDraw();
									}

									if(Engine.isIdleState() && (unitList.isType18() || unitList.isType11())
											&& !unitList.isDone() && !unitList.isBusy()
											&& !unitList.isFinished()) {
										int barX = unitList.anchorX + unitList.getTileWidth() * 36;
										unitList.updatePart(3);
										int barY = GameUnit.worldToScreenY(unitList.bounds[1]) - 24;
										Engine.beginDraw();
										Engine.drawText(5, 61, barX, barY);
										String label;
										if(unitList.isType18()) {
											// Language 17 reverses the two numbers and uses its
											// own separator in place of "/".
											label = Engine.languageIndex == 17
													? (new StringBuffer()).append(Engine.getCampRoom()).append("\u0406")
															.append(Engine.getUsedCampRoom()).toString()
													: (new StringBuffer()).append(Engine.getUsedCampRoom()).append("/")
															.append(Engine.getCampRoom()).toString();
										} else {
											int bonus = Engine.getTowerRoom();
											int total = Engine.getUsedTowerRoom();
											label = Engine.languageIndex == 17
													? (new StringBuffer()).append(bonus).append("\u0406").append(total)
															.toString()
													: (new StringBuffer()).append(total).append("/").append(bonus)
															.toString();
										}

										Engine.drawLabel(Engine.graphics, label, 5, 62, false, barX, barY);
										Engine.endDraw();
									}
								}

								if(!Engine.isIdleState() && unitList.stats[11] > 0 && !unitList.isFinished()) {
									int tileW = Engine.scaleToScreen(36);
									int tileH = Engine.scaleToScreen(24);
									int worldX = unitList.anchorX;
									int worldY = unitList.anchorY;
									int screenX = Engine.scaleToScreen(worldX);
									int screenY = Engine.scaleToScreen(worldY);
									GameUnit.drawBar(tileW * unitList.getTileWidth() + screenX - 15,
											screenY - tileH * unitList.getTileHeight(), 30, 4, unitList.stats[6],
											unitList.getBuildTime());
								}

								// stats[20] rises by 4 per pass and lifts the text. On the pass
								// where it passes 90 (after 23 steps it is 92), both counters
								// reset and the break leaves the switch, so nothing is drawn that
								// pass.
								if(unitList.stats[19] != 0) {
									unitList.stats[20] += 4;
									if(unitList.stats[20] > 90) {
										unitList.stats[19] = 0;
										unitList.stats[20] = 0;
										break;
									}

									String text = "";
									// Only types 20 and 7 get wording; any other type draws an
									// empty string. Language 15 puts the word before the
									// number.
									if(unitList.isType20()) {
										text = Engine.languageIndex == 15
												? (new StringBuffer()).append(Engine.getLocalizedText(109)).append(" +")
														.append(Engine.formatScore(unitList.stats[21])).toString()
												: (new StringBuffer("+")).append(Engine.formatScore(unitList.stats[21]))
														.append(" ").append(Engine.getLocalizedText(109)).toString();
									} else if(unitList.isType7()) {
										text = Engine.languageIndex == 15
												? (new StringBuffer()).append(Engine.getLocalizedText(110)).append(" +")
														.append(Engine.formatScore(unitList.stats[21])).toString()
												: (new StringBuffer("+")).append(Engine.formatScore(unitList.stats[21]))
														.append(" ").append(Engine.getLocalizedText(110)).toString();
									}

									int tileW = Engine.scaleToScreen(36);
									int tileH = Engine.scaleToScreen(24);
									int worldX = unitList.anchorX;
									int worldY = unitList.anchorY;
									int screenX = Engine.scaleToScreen(worldX);
									int screenY = Engine.scaleToScreen(worldY);
									int textX = screenX + tileW * unitList.getTileWidth();
									int textY = screenY - (unitList.getTileHeight() + 5) * tileH
											- unitList.stats[20] - 30;
									Engine.selectPanel1();
									Engine.font.setPalette(2);
									Engine.font.drawString(Engine.graphics, text, textX, textY, 3);
								}
								break;
							}
							case 4: {
								boolean drawDebug = Engine.debugDraw;
								unitList.drawBody();
								// Bar drawn 30 by 4, centred on the unit and raised by the scaled
								// 50, filled as stats[3] out of stats[4]; state 6 hides it.
								if(!Engine.isIdleState() && unitList.stats[17] > 0 && unitList.state != 6) {
									int offsetY = Engine.scaleToScreen(-50);
									int worldX = unitList.anchorX;
									int worldY = unitList.anchorY;
									GameUnit.drawBar(Engine.scaleToScreen(worldX) - 15, offsetY + Engine.scaleToScreen(worldY),
											30, 4, unitList.stats[3], unitList.stats[4]);
								}
								break;
							}
							case 5:
								// The value from stats[6] is applied only for this unit's drawing
								// and set back to 0 afterwards, so it does not carry over to the
								// next unit.
								Engine.setSpriteAngle(unitList.stats[6]);
								unitList.drawBody();
								if(unitList.isPhase1() || unitList.isPhase2() || unitList.isPhase4()) {
									unitList.placeView(unitList.drawable, 0);
								}

								Engine.setSpriteAngle(0);
								break;
							case 6: {
								boolean drawDebug = Engine.debugDraw;
								unitList.drawBody();
								break;
							}
							case 7:
								// Same bracketing as kind 5, using stats[4].
								Engine.setSpriteAngle(unitList.stats[4]);
								unitList.drawBody();
								Engine.setSpriteAngle(0);
								break;
							case 8: {
								boolean drawDebug = Engine.debugDraw;
								unitList.drawBody();
								// The extra view is placed only when stats[0] is 51 and a drawable
								// exists.
								if(unitList.stats[0] == 51 && unitList.drawable != null) {
									unitList.placeView(unitList.drawable, 0);
								}
								break;
							}
							default:
								break;
						}
					}
				}
			}
		}

		Engine.endLayer(1);
	}

	/**
	 * Each list is emptied by unlinking its head over and over; the loop ends only once unlink
	 * leaves unitLists[e] null.
	 */
	public static void releaseAll() {
		for(int e = 0; e < 2; ++e) {
			while(unitLists[e] != null) {
				unitLists[e].unlink();
			}
		}
	}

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
    private void changeState(int state, boolean _reset) {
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
                    this.setParent(findUnitOfKind(1));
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
        return that != null && that.getSprite() == Engine.slotViews[57];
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
    private boolean isBlockedVertically() {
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
    private boolean isBlockedHorizontally() {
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
            SpriteSheet slotView = Engine.slotViews[46];
            if (labelView == null) {
                labelView = bindSprite(slotView, labelView, spriteId, -1);
            } else {
                labelView.setAnimation(spriteId, -1);
            }
        }
    }

    private boolean isInLowerRange() {
        return getSpriteId() >= 35 && getSpriteId() <= 39;
    }

    private boolean hasTableEntry() {
        // stats[2] must be a valid row index; -1 in column 0 marks a subtype with no entry.
        if (Tables.targetRules[stats[2]][0] != -1) {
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

    private void tickRecovery() {
        // Decremented only while positive, so one large frame delta can carry the value below
        // zero, where it then stays.
        if (stats[17] > 0) {
            stats[17] -= GLLib.frameTime;
        }
    }

    private int getTileIndex() {
        // Row-major index (x + y * width); updateTileOccupancy compares it with stats[13].
        return toCellX(posX, posY) + toCellY(posX, posY) * getMapWidth();
    }

    private boolean isMarkerType() {
        return stats[0] == 36;
    }

    private boolean isInfantryLike() {
        return isType11() || isVehicleLike() || isTypeTwo();
    }

    private boolean isVehicleLike() {
        // Types 5, 8, 12 and 13; isCombatKind adds types 11 and 2.
        return stats[0] == 5 || stats[0] == 8 || stats[0] == 12 || stats[0] == 13;
    }

    private boolean isTypeFive() {
        return stats[0] == 5;
    }

    private boolean isSiege() {
        return stats[0] == 13;
    }

    private boolean hasCarry() {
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

    private boolean isResourceLow() {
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
    private static void cancelBuildAt(int slot, boolean flag) {
        for (GameUnit gameUnit = unitLists[1]; gameUnit != null; gameUnit = gameUnit.next) {
            if (gameUnit.kind == 4 && gameUnit.stats[2] == slot && gameUnit.target != null
                    && gameUnit.target.kind == 3 && gameUnit.target.isType18()) {
                Engine.addUnits(slot, -1);
                gameUnit.target.addToCounter(-1);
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
    private static void reassignTargets(GameUnit candidate) {
        for (GameUnit gameUnit = unitLists[1]; gameUnit != null; gameUnit = gameUnit.next) {
            if (gameUnit.kind == 4 && gameUnit.isIdle2()) {
                if (!isAttackable(gameUnit.target)) {
                    gameUnit.setParent(candidate);
                    gameUnit.clearOrders();
                } else if (gameUnit.target.kind != 3) {
                    gameUnit.setParent(gameUnit.target);
                } else if (gameUnit.distanceTo(gameUnit.target) > gameUnit.distanceTo(candidate)) {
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
        loadLevelUnits(data, -1, Engine.isAltMode() ? -1 : 6);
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
                tnt = 0 + Engine.getCombatModifier(0, 0, 10);
            } else {
                tnt = 0;
            }
            if (Engine.testHit(0, 4, this.isIdle2() ? false : flag)) {
                tnt += Engine.getCombatModifier(0, 4, 10);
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
                tnt = 0 + Engine.getCombatModifier(0, 2, 11);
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
                tnt = 0 + Engine.getCombatModifier(0, 3, 12);
            } else {
                tnt = 0;
            }
            if (Engine.testHit(0, 4, !this.isIdle2())) {
                tnt += Engine.getCombatModifier(0, 4, 12);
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
            } else if (Engine.getTimeMillis() - lastRepositionTime >= 2000L && this.target != null) {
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
                lastRepositionTime = Engine.getTimeMillis();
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
                markTileAt(oldPixelX, oldPixelY, 1);
            }
            if (getTileState(this.posX, this.posY) == 1) {
                markTileAt(this.posX, this.posY, 16);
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

    private boolean hasExtra() {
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

    private int queuedFrameOffset() {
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
                    if (!this.hasExtra()) {
                        this.stats[20] = 5000;
                        this.setExtra(6500);
                    }
                } else if (this.isSubtypeFour()) {
                    if (!this.hasExtra()) {
                        this.setExtra(2000);
                        action = 10;
                    }
                } else if (this.isSubtypeFive()) {
                    if (roll % 3 == 0) {
                        action = 10;
                    }
                } else if (this.isSubtypeNine() && !this.hasExtra()) {
                    this.setExtra(4000);
                    action = 10;
                }
            } else if (this.hasExtra()) {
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
        this.velX = GLLib.fromFixed(this.computeRange(true) * GLLib.cos(angle));
        this.velY = GLLib.fromFixed(this.computeRange(true) * GLLib.sin(angle));
        int stepX = GLLib.fromFixed(this.computeRange(false) * GLLib.cos(angle));
        int stepY = GLLib.fromFixed(GLLib.sin(angle) * this.computeRange(false));
        int startX = this.posX;
        int startY = this.posY;
        int sightRange = this.getSightRange();
        int traveled = 0;
        int margin = Engine.toDistance(this.computeRange(false));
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
                                                    int speed = GLLib.toFixed(Engine.distanceSq(this.posX, this.posY, scanX + stepX, scanY + stepY)) / 10
                                                            + 1;
                                                    this.velX = GLLib.fromFixed(GLLib.cos(nextAngle) * speed);
                                                    this.velY = GLLib.fromFixed(GLLib.sin(nextAngle) * speed);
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
                            this.resetMoveOffset();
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

    /*
     * Builds game units from packed level data and runs their per-tick behaviour: moving, wandering,
     * idling, targeting and timed area effects. loadLevelUnits decodes records and creates each unit
     * through createFromTemplate. It then registers the unit: kind 0 becomes Engine.currentLevel and
     * resets the tile grid, and counted kind 3 units go into mediumPool. Each unit keeps its numbers
     * in the stats array, whose slots mean different things per kind and handler. Units chain through
     * next into lists headed in unitLists, which area effects walk to find the actors they hit. The
     * static arrays are shared by all units and filled at the first null slot.
     */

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
                                Engine.levelTiles = Engine.ensureCapacity(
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
                if (this.target.isIdle3()) {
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

                // Type 60 lasts while its stats[2] budget, reduced by GLLib.frameTime each tick, stays
                // positive; type 59 lasts until its animation ends.
                if (this.stats[0] == 60) {
                    this.stats[2] -= GLLib.frameTime;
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
                    this.stats[15] -= GLLib.frameTime;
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
                    if (!this.target.isFinished()) {
                        if (this.canReachTarget(false)) {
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
                // The path to a cell by the target (stats[19]), which state 5 walks along.
                this.attackTarget();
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
    private void tryUpdateTargeting() {
        if (this.animator != null) {
            this.updateFacing(this.animator.posX, this.animator.posY);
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

    private boolean isHostileShot() {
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
    private void tickBurn() {
        if (this.isIdle2() && this.stats[23] > 0 && GLLib.frameCount % 5 == 0) {
            this.stats[23] -= 5;
            this.applyAction(null, 5, -1);
        }
    }

    // deals 5 damage every 10th frame while stats[24] lasts
    private void tickPoison() {
        if (this.isIdle2() && this.stats[24] > 0 && GLLib.frameCount % 10 == 0) {
            this.stats[24] -= 5;
            this.applyAction(null, 5, -1);
        }
    }

    private boolean isSlowed() {
        return this.stats[20] > 0;
    }

    private void tickCooldown() {
        // Drains for non-idle2 units and for subtype three. The value can drop below zero, which
        // isSlowed still reads as expired.
        if ((!this.isIdle2() || this.isSubtypeThree()) && this.stats[20] > 0) {
            this.stats[20] -= GLLib.frameTime;
        }
    }

    private boolean isStunned() {
        return this.stats[21] > 0;
    }

    private void tickStun() {
        // Only idle2 units drain the stun timer, in the same GLLib.frameTime units as the slow timer.
        if (this.isIdle2() && this.stats[21] > 0) {
            this.stats[21] -= GLLib.frameTime;
        }
    }

    private void tickInvulnerable() {
        // Only non-idle2 units drain the boost timer.
        if (!this.isIdle2() && this.stats[22] > 0) {
            this.stats[22] -= GLLib.frameTime;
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
            this.faceAngle(GLLib.angle(tx - this.posX, ty - this.posY));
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
                        this.showImpactAt(centerX(this.bounds), midpoint(this.bounds));
                        this.state = 2;
                    }
                } else {
                    this.applyMoveOffset();
                    int maxX = GLLib.toFixed(Engine.worldWidth);
                    int maxY = GLLib.toFixed(Engine.worldHeight);
                    // The world limits are passed through GLLib.toFixed before being compared with posX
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
                int spawnX = Engine.viewCenterX + GLLib.fromFixed(maxDist * GLLib.cos(angleDeg));
                int spawnY = Engine.viewCenterY + GLLib.fromFixed(maxDist * GLLib.sin(angleDeg));
                this.posX = this.screenToWorldX(spawnX);
                this.posY = this.screenToWorldY(spawnY);
                // stats[4] is the heading, stats[5] its drift per turn (-3 to 3) and stats[3] the
                // speed (2560 to 3840); stats[6] is a 3000 grace period before off-world removal,
                // and stats[7] a 2000 animation timer.
                this.stats[4] = angleDeg - 128;
                this.stats[5] = Engine.randomRange(-3, 3);
                this.stats[3] = Engine.randomRange(2560, 3840);
                this.velX = GLLib.fromFixed(this.stats[3] * GLLib.cos(this.stats[4]));
                this.velY = GLLib.fromFixed(this.stats[3] * GLLib.sin(this.stats[4]));
                this.stats[6] = 3000;
                this.stats[7] = 2000;
                this.setStatusFrame(0, -1);
                this.state = 1;
                break;
            }
            case 1: {
                // Only every turnInterval frames does the heading drift and the displacement get
                // recomputed from the fps-scaled speed.
                if (GLLib.frameCount % Timing.turnInterval == 0) {
                    this.stats[4] += this.stats[5];
                    int speed = Engine.scaleByFps(this.stats[3]);
                    this.velX = GLLib.fromFixed(speed * GLLib.cos(this.stats[4]));
                    this.velY = GLLib.fromFixed(speed * GLLib.sin(this.stats[4]));
                }

                boolean remove;
                if (this.getSpriteId() == 0) {
                    this.stats[7] -= GLLib.frameTime;
                    if (this.stats[7] <= 0) {
                        // The switch to frame 2 happens with 50% chance; on a miss the timer stays
                        // expired, so the roll repeats on later ticks.
                        if (Engine.randomRange(0, 100) < 50) {
                            this.setStatusFrame(2, -1);
                            this.stats[7] = 2000;
                        }
                    }
                } else if (this.getSpriteId() == 2) {
                    this.stats[7] -= GLLib.frameTime;
                    if (this.stats[7] <= 0) {
                        int spriteSize = this.getFrameIndex();
                        int lastFrame = 0;
                        // Without a host or animation, lastFrame ends at -1.
                        if (this.host != null && this.host.getSprite() != null) {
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
                int worldX = GLLib.fromFixed(Engine.worldToView(this.posX));
                int worldY = GLLib.fromFixed(Engine.worldToView(this.posY));
                this.stats[6] -= GLLib.frameTime;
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
                if (target.isInfantryLike() && !target.isType11()) {
                    initialOK = true;
                }
            } else if (this.isSubtypeThree()) {
                if (target.isType7()) {
                    initialOK = true;
                } else if (target.isType9()) {
                    initialOK = true;
                } else if (target.isType10()) {
                    initialOK = true;
                } else if (target.isType20()) {
                    initialOK = true;
                }
            }
        }

        return initialOK;
    }

    private void attackUnit(GameUnit target) {
        // Does nothing unless feature 10003 is enabled, the target is attackable and the unit is
        // not a non-idle2 subtype eight.
        if (Engine.isIdOn(10003)) {
            if (!this.isAttackable(target) || this.isSubtypeEight() && !this.isIdle2()) {
                return;
            }

            // Passed to buildPath as 1 or 0 and so changes how the path is searched for every
            // subtype outside three, two and nine that is not idle2.
            boolean nonInfantry = !this.isSubtypeThree() && !this.isSubtypeTwo() && !this.isSubtypeNine() && !this.isIdle2();
            int selectedTileIndex = -1;
            if (target.kind == 3) {
                // For kind 3 targets, one adjacent cell is picked at random from
                // Engine.objectPool, using the count from Engine.getObjectCount; a count of 0 leaves
                // no cell chosen.
                target.collectNeighborTiles();
                int maxAttempts = Engine.getObjectCount();
                if (maxAttempts > 0) {
                    --maxAttempts;
                    int pick = Engine.randomRange(0, maxAttempts);
                    int tileIndex = (Integer) Engine.objectPool[pick];
                    int targetX = tileIndexToWorldX(tileIndex);
                    int targetY = tileIndexToWorldY(tileIndex);
                    this.updateAnimation();
                    int pathLength = this.buildPath(this.posX, this.posY, targetX, targetY, nonInfantry ? 1 : 0);
                    // A length of 0 or Integer.MAX_VALUE counts as unreachable.
                    if (pathLength > 0 && pathLength < Integer.MAX_VALUE) {
                        selectedTileIndex = tileIndex;
                    }
                }
            } else {
                this.updateAnimation();
                int pathLength = this.buildPath(this.posX, this.posY, target.posX, target.posY, nonInfantry ? 1 : 0);
                if (pathLength > 0 && pathLength < Integer.MAX_VALUE) {
                    selectedTileIndex = target.getTileIndex();
                }
            }

            if (selectedTileIndex != -1) {
                // Success marks stats[19] = 1, which updateIdle checks, and stores the tile with
                // an x offset of GLLib.toFixed(36); failure clears the unit's orders.
                this.stats[19] = 1;
                int targetX = tileIndexToWorldX(selectedTileIndex);
                int targetY = tileIndexToWorldY(selectedTileIndex);
                this.setCooldown(targetX + GLLib.toFixed(36), targetY);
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
                if (!hasFlag(getTileType(col, row), 1) || checkExtraTiles && hasFlag(terrainAt(col, row), 32)) {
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
        // points, the distance is measured to the crossing point read from GLLib.getIntersectX and GLLib.getIntersectY.
        // Otherwise it is measured between both positions.
        if (Engine.intersectSegments(this.posX, this.posY, targetX, targetY, points[0], points[1], points[2], points[3]) == 1) {
            int clampedX = GLLib.toFixed(GLLib.getIntersectX());
            int clampedY = GLLib.toFixed(GLLib.getIntersectY());
            distance = Engine.distanceSq(this.posX, this.posY, clampedX, clampedY);
        } else {
            distance = Engine.distanceSq(this.posX, this.posY, other.posX, other.posY);
        }

        return distance;
    }

    /**
     * Builds a seven-field kind 4 template with a fresh id and the spawn point passed through
     * GLLib.fromFixed. Field 4 is the sprite index, or 1 when Engine.unitSprites has -1 for it. Field
     * 5 stays 0 and field 6 keeps the original index.
     */
    public static GameUnit createUnit(int spawnX, int spawnY, int sourceIndex, int selectFlag) {
        int[] settings = new int[7];
        settings[0] = 4;
        settings[1] = allocateUnitId();
        settings[2] = GLLib.fromFixed(spawnX);
        settings[3] = GLLib.fromFixed(spawnY);
        if (Engine.unitSprites[sourceIndex] != -1) {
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
                GameUnit marker = spawnEffect(spawnX, spawnY, 34, 0);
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

    // checks if the movement is completed
    private boolean advanceMove(int i, int i2, int i3) {
        // i and i2 are the destination and i3 scales the step. The method returns true once no
        // waypoint is left.
        boolean isOut = false;
        // A path is planned only when no orders are queued. Category 4 replans only in state 9 or
        // 2, category 2 always replans, and every other category gets no path and finishes at
        // once.
        if (animator == null) {
            if (kind == 4) {
                tryUpdateTargeting();
                if (state == 9 || state == 2) {
                    buildPath(posX, posY, i, i2, 0);
                }
            } else if (kind == 2) {
                if (ignoresObstacles()) {
                    // For a category 2 unit that ignores obstacles, activeContext.pendingValue is
                    // cleared before the path is planned.
                    pathFinder.blockedValue = 0;
                }
                buildPath(posX, posY, i, i2, 0);
            }
        }

        // If planning produced no order, or none was attempted, the move counts as finished.
        if (animator == null) {
            isOut = true;
        } else {
            // The mask is 89 in state 9, or 25 for a hostile or aggressive unit, and passing
            // through overrides it with -1. Category 2 uses 25, or -1 when it ignores obstacles.
            // The mask only affects the walkability test just below.
            if (kind == 4) {
                if (state == 9) {
                    blockMask = 89;
                } else if (isIdle2() || (!isIdle2() && isAggressive())) {
                    blockMask = 25;
                }
                if (isPassingThrough()) {
                    blockMask = -1;
                }
            } else if (kind == 2) {
                blockMask = 25;
                if (ignoresObstacles()) {
                    blockMask = -1;
                }
            }
            // When isWalkablePixel reports true for the waypoint, the whole order is dropped and
            // the move ends without stepping.
            if (isWalkablePixel(animator.posX, animator.posY)) {
                blockMask = 17;
                clearMoveTarget();
                isOut = true;
            } else {
                blockMask = 17;
                int nx = animator.posX;
                int ny = animator.posY;

                boolean finished = false;
                if (posX == nx && posY == ny) {
                    finished = true;
                } else {
                    // Finds the heading toward the waypoint, then builds a velocity from that
                    // heading scaled by i3.
                    int direction = GLLib.angle(nx - posX, ny - posY);
                    velX = GLLib.fromFixed(GLLib.cos(direction) * i3);
                    velY = GLLib.fromFixed(GLLib.sin(direction) * i3);
                    // Along the axis where the velocity is larger, the unit keeps moving while the
                    // remaining distance is greater than one step. Otherwise it lands exactly on
                    // the waypoint. Example: velX 4, velY 1 and 3 pixels left in x gives 3 <= 4,
                    // so it snaps to the waypoint.
                    if ((GLLib.abs(velX) <= GLLib.abs(velY) || GLLib.abs(posX - nx) > GLLib.abs(velX)) && (GLLib.abs(velX) > GLLib.abs(velY) || GLLib.abs(posY - ny) > GLLib.abs(velY))) {
                        applyMoveOffset();
                    } else {
                        posX = nx;
                        posY = ny;
                        resetMoveOffset();
                        finished = true;
                    }
                }
                // Reaching a waypoint removes it from the chain. The move finishes only when the
                // chain is empty.
                if (finished) {
                    MoveOrder next = animator.next;
                    animator = null;
                    animator = next;
                }
                isOut = animator == null;
            }
        }
        // On finish the move target is cleared, and the temporary pass-through or ignore-obstacles
        // flag is reset so the next move starts with normal blocking.
        if (isOut) {
            clearMoveTarget();
            if (kind == 4 && isPassingThrough()) {
                setPassingThrough(false);
            }
            if (kind == 2 && ignoresObstacles()) {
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
    private static GameUnit spawnEffect(int x, int y, int locationType, int team) {
        int[] iArr = new int[6];

        iArr[0] = 8;
        iArr[1] = allocateUnitId();
        iArr[2] = GLLib.fromFixed(x);
        iArr[3] = GLLib.fromFixed(y);
        iArr[4] = locationType;
        iArr[5] = team;
        return createFromTemplate(iArr[0], iArr);
    }

    private boolean isInRange(GameUnit other) {
        // The range gets a fixed margin of 300 in the units distanceTo uses. Example: range 500
        // accepts a distance of up to 800.
        return distanceTo(other) <= getSightRange() + 300;
    }

    /**
     * The template has kind 3, a new id, both coordinates and the type. spawning is true only for
     * the duration of createFromTemplate, and the new unit is returned in placing mode.
     */
    public static GameUnit createBuilding(int x, int y, int type) {
        int[] template = {3, allocateUnitId(), GLLib.fromFixed(x), GLLib.fromFixed(y), type, 0, 0};
        creatingBuilding = true;
        GameUnit unit = createFromTemplate(template[0], template);
        creatingBuilding = false;
        unit.setPlacing(true);
        return unit;
    }

    // tests the registered shots against the victim and applies the first hit
    private static boolean tryAttach(GameUnit victim) {
        int piercing = 0;
        // Without a victim or any registered shot, nothing is tested and the result is false.
        if (victim != null && activeUnitCount != 0) {
            // Refreshes the victim's bounds once. Each shot refreshes its own bounds just before
            // its overlap test.
            victim.updatePart(3);
            int[] victimBounds = victim.bounds;
            for (int k = 0; k < activeUnitCount; k++) {
                GameUnit shot = activeUnits[k];
                // A shot qualifies if it targets this victim or no one, was not fired by the
                // victim's own group, and is not already spent (state 2). A category 3 victim is
                // only hit by hostile, non-piercing shots, and a category 4 victim only by shots
                // whose hostility matches its own.
                if (shot != null && (shot.target != null && shot.target == victim || shot.target == null) && shot.stats[5] != victim.group
                        && shot.state != 2 && (victim.kind != 3 || shot.isHostileShot() && !shot.isPhase8())
                        && (victim.kind != 4 || victim.isIdle2() == shot.isHostileShot())) {
                    shot.updatePart(3);
                    // Mine and charge shots trigger only once params[15] has reached params[16].
                    // Other shots trigger on overlap alone.
                    if (Engine.overlaps(shot.bounds, victimBounds) && (!shot.isPhase6() && !shot.isPhase7() || shot.stats[15] >= shot.stats[16])) {
                        // State 2 marks the shot as spent, so the filter above skips it on later
                        // calls.
                        shot.state = 2;
                        shot.showImpactAt(centerX(shot.bounds), midpoint(shot.bounds));
                        // The shooter is looked up in list 1 by the shot's group. If the shooter
                        // is gone, the shot is still spent and shows its impact but deals no
                        // damage.
                        GameUnit shooter = findByKey(1, shot.stats[5]);
                        if (isAttackable(shooter)) {
                            if (shot.isPhase8()) {
                                piercing = 1;
                            }
                            shooter.onEvent(victim, shot.stats[8], piercing);
                            if (victim.kind == 4 && shot.isPhase5()) {
                                // Flame shots add (damage * 175 << 2) / 100, which is seven times
                                // the damage. Example: damage 10 gives 1750, then 7000, then 70.
                                victim.addExtraDamage((shot.stats[8] * 175 << 2) / 100);
                            }
                        }
                        // Impact and trap sounds play only when the victim's bounds pass
                        // Engine.isValidLayout.
                        if (Engine.isValidLayout(victim.bounds)) {
                            if (victim.kind == 4 && (shot.isPhase0() || shot.isPhase1() || shot.isPhase2() || shot.isPhase3() || shot.isPhase5() || shot.isPhase4())) {
                                Engine.playImpactSound();
                            }
                            if (shot.isPhase6() || shot.isPhase7()) {
                                if (victim.kind == 4) {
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

    private static GameUnit findEntityOnTile(int x, int y, int unused) {
        // Returns the first unit in list 1 of category 3 with slot id 16 that contains the point,
        // or null. The third argument is not read.
        GameUnit unit;
        for (unit = unitLists[1]; unit != null; unit = unit.next) {
            if (unit.kind == 3 && unit.stats[0] == 16 && unit.containsPoint(x, y)) {
                return unit;
            }
        }
        unit = null;
        return unit;
    }

    // queues the passable cells bordering a width x height block whose top-left cell index is given
    private static void markAdjacentCells(int index, int width, int height) {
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

    private static void markTileAt(int x, int y, int value) {
        // Writes value into the single terrain cell under the point, the same as fillCell.
        fillTerrain(toCellX(x, y), toCellY(x, y), 1, 1, value);
    }

    private void setWorkTimers(int activation, int timer1, int timer2) {
        // Stores the activation count and the two timers in params[17], params[18] and params[19].
        int[] iArr = this.stats;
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
            GameUnit tmp = spawnEffect(i, i2, byteY, byteX);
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
        if (z && hasStatusFlag(128)) {
            addStatusFlag(256);
        } else {
            clearFlags(256);
        }
    }

    private void setHidden2(boolean z) {
        // Setting flag 512 raises the layer offset to 10 and clears flag 1024. Clearing it puts
        // transports at layer -1 and everything else at 0, then calls markHidden.
        if (z) {
            addStatusFlag(512);
            layer = 10;
            clearFlags(1024);
            return;
        }
        clearFlags(512);
        if (isTransport()) {
            layer = -1;
        } else {
            layer = 0;
        }
        markHidden();
    }

    private void setActive(boolean z) {
        // Keeps flag 1 and bit 0 of mainPlayer.transform in step. The mask -2 clears only that
        // bit.
        int i = host.transform;
        if (z) {
            addStatusFlag(1);
            host.transform = i | 1;
            return;
        }
        clearFlags(1);
        host.transform = i & -2;
    }

    private void setIgnoreObstacles(boolean z) {
        // Stored as 0 or 1 in params[3].
        this.stats[3] = z ? 1 : 0;
    }

    public static void setRunning(boolean bLocked) {
        // inputLocked is always cleared and busy follows keyLocked. Unlocking calls Engine.onIdle,
        // and locking starts resumeCountdown at 3000. Engine.setActive(false) runs in both cases.
        keyLocked = bLocked;
        inputLocked = false;
        busy = keyLocked;
        if (!keyLocked) {
            Engine.onIdle();
        }
        Engine.setActive(false);
        if (keyLocked) {
            startResumeCountdown(3000);
        }
    }

    public final void tickProduction(boolean force) {
        // Runs only in the idle state, for producers that are not disabled.
        if (Engine.isIdleState() && ((isType7() || isType20()) && !isBusy())) {
            int storage = this.getCapacity(-1);
            if (getStorage() < storage || force) {
                // amount produced since the last update, at an hourly rate
                int totalProduction = (int) ((Engine.getTimeMillis() - this.startTime2) * calcDamage(Engine.getTimeMillis()) / 3600000L);
                if (totalProduction > 0 || force) {
                    // Combines the old storage, the new output and the capacity through
                    // Engine.mixCounters.
                    setStorage(Engine.mixCounters(getStorage(), totalProduction, storage));
                    this.startTime2 = Engine.getTimeMillis();

                    // params[17] counts productive updates. The level info is saved on every
                    // fourth update or on a forced one, and only when a device name is set.
                    ++stats[17];
                    if (force || stats[17] >= 4) {
                        stats[17] = 0;

                        if (!Engine.isDeviceNameEmpty(Engine.deviceName)) {
                            Engine.saveLevelInfoExtend();
                        }
                    }
                    SpriteSheet sprite = isType7() ? Engine.slotViews[31] : Engine.slotViews[30];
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
                this.startTime2 = Engine.getTimeMillis();
                // Resetting startTime stops a full storage from banking time. When the progress
                // checks pass, the storage is collected automatically with a forced deposit.
                if (isType20() && Engine.isOwnBoostActive(2, 3) || isType7() && Engine.isOwnBoostActive(2, 2)) {
                    collectResources(true, false);
                }
            }
        }
    }

    public final void setChildrenActive(boolean z) {
        // Sets or clears the highlight on every category 4 unit in list 1 whose target is this
        // unit.
        for (GameUnit tmp = unitLists[1]; tmp != null; tmp = tmp.next) {
            if (tmp.kind == 4 && tmp.target == this) {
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
            if (!hasStatusFlag(256) && !hasStatusFlag(512)) {
                isOut = isAreaFree(tx, ty, width, height);
            } else {
                // A wall blocked on only one axis is switched to its vertical or horizontal frame
                // first, and the footprint is measured again after the switch.
                if (isWall()) {
                    if (isWallRowB()) {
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
                            if (!hasFlag(getTileType(i4, i6), 1)) {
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
        if (isBusy() || !(isType7() || isType20())) {
            return;
        }

        getCapacity(-1);
        // tryForceDeposit only passes this outer test. The transfer below still needs storage
        // above zero, so an empty producer does nothing.
        if ((getStorage() > 0) || tryForceDeposit) {
            if (getStorage() > 0) {
                // Resource 0 belongs to the primary producer and resource 1 to the secondary one.
                int i = isType7() ? 0 : isType20() ? 1 : -1;

                int maxCapacity = Engine.getStorageRoom(i);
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
                    this.startTime2 = Engine.getTimeMillis();

                    if (!Engine.isDeviceNameEmpty(Engine.deviceName)) {
                        Engine.saveLevelInfoExtend();
                    }

                    // params[19], [20] and [21] record a collection with its amount. Then the
                    // collect sound plays and the collect animation 2 is bound once, together with
                    // overlay slot 57.
                    this.stats[19] = 1;
                    this.stats[21] = amount;
                    this.stats[20] = 0;
                    SpriteSheet h1 = isType7() ? Engine.slotViews[31] : Engine.slotViews[30];

                    if (isType7()) {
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
            int slotID = this.stats[0];
            // Reads column 19 of the slot's table at row i. Units without upgrade stats, and
            // negative table values, both give 0.
            value = Engine.getValue(Engine.findSlotValue(slotID), Engine.findSlotSecondValue(slotID), 19, i);
        } else {
            value = 0;
        }
        return value >= 0 ? value : fallback;
    }

    public final void setStorage(int k) {
        // params[16] holds the value returned by Engine.complementBits, not k itself.
        this.stats[16] = Engine.complementBits(k);
    }

    // spreads the stock of one resource over all storages holding it and returns this unit's share
    public final int getDistributedShare(int i) {
        // Units that are not storages get 0. Primary and secondary storages force resource 0 or 1
        // over the argument, while shared storages keep i.
        if (isType9() || isType6() || isType10()) {
        } else {
            return 0;
        }
        if (isType9()) {
            i = 0;
        } else if (isType10()) {
            i = 1;
        }
        // In the idle state or in game, the current stock is used. Otherwise the stock at
        // Engine.stockOwner is used.
        int deposit = Engine.isIdleState() || Engine.isInGame() ? Engine.getStock(i) : Engine.getStockAt(i, Engine.stockOwner);
        // per storage: id, capacity, assigned amount
        int[][] pt = new int[20][3];
        int size = 0;
        GameUnit fort = unitLists[1];
        while (fort != null) {
            // Collects the shared storages, plus the storages dedicated to resource i, from list 1
            // in list order.
            if (fort.kind == 3 && (fort.isType6() || (i == 1 && fort.isType10()) || (i == 0 && fort.isType9()))) {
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
                    if (deposit <= repository) {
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
            if (isType6()) {
                if (index == 1) {
                    i2 = Engine.getFlag(5, i3);
                } else if (index == 0) {
                    i2 = Engine.getFlag(6, i3);
                }
            } else if (isType9() || isType10() || isType7() || isType20()) {
                i2 = Engine.getValue(Engine.findSlotValue(this.stats[0]), Engine.findSlotSecondValue(this.stats[0]), 12, i3);
            }
        }
        return i2;
    }

    // checks if the GameUnit is in the state: i
    public final boolean hasState(int i) {
        return state == i;
    }

    public final void addToCounter(int i) {
        // Adds i to params[29] and clamps negative results to 0. Example: 3 plus -5 gives 0.
        this.stats[29] += i;
        if (this.stats[29] < 0) {
            this.stats[29] = 0;
        }
    }

    public final void changeState(int newState) {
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
                        setSprite(27, TileRules.rules[tmpStatus - 1][0], 1);

                        drawable = bindView(4, drawable);
                        if (!Engine.isChannelPlaying(29)) {
                            Engine.playScreenSound(29);
                        }
                    }
                    // startTime is set only when it is 0, so entering a state from 1 to 3 again
                    // keeps the first start time.
                    if (this.startTime2 == 0L) {
                        this.startTime2 = Engine.getTimeMillis();
                    }
                    if (isType18()) {
                        setChildrenActive(true);
                    }
                }
                break;
            case 4:
                // Producers force a timer update, which syncs storage and saves.
                if (isType20() || isType7()) {
                    tickProduction(true);
                }
                if (isInfantryLike()) {
                    setStatusFrame(getProgress(), -1);
                }
                break;
            case 5: {
                int tmpStatus;
                // Vehicles first face their target, so target must not be null here. Their frame
                // is maxLevel*9 + (level-1)*8 + params[9]. Example: maxLevel 3, level 2 and
                // params[9] 5 give 27 + 8 + 5 = 40.
                if (isVehicleLike()) {
                    int k = directionOf(target.posX - getScreenX2(), target.posY - getScreenY2());
                    this.setAltValue(k);
                    tmpStatus = (getMaxLevel() << 3) + getMaxLevel() + (getLevel() - 1 << 3) + this.stats[9];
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
                if (isType9() || isType10()) {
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
                } else if (isWallRowB()) {
                    tmpStatus2 = Engine.clamp(getLevel(), 1, 10) + 50;
                    tmpStatus2--;
                } else {
                    tmpStatus2 = Engine.clamp(getLevel(), 1, 10) + 40;
                    tmpStatus2--;
                }

                setStatusFrame(tmpStatus2, 1);

                if (isType38Or41()) {
                    int slotID = this.stats[0];
                    int slot = Engine.getSlotAt(slotID);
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
                placeAt(this.posX, this.posY, 1);
                break;
            case 7:
                // Only units counted as live lower liveUnitCount and update the bar. Resources,
                // walls, transports, types 38 and 41, and the idle state are excluded.
                if (!(isResource() || isWall() || Engine.isIdleState() || isTransport() || isType38Or41())) {
                    placedCount--;
                    Engine.updateDestruction(isType6());
                }

                if (!isType38Or41()) {
                    this.labelView = null;
                    clearDrawables();
                    if (isInfantryLike()) {
                        addStatusFlag(2048);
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
                this.layer = -10;

                // Stat 8 counts removed resources and walls, and stat 9 counts the listed unit
                // kinds. Neither is counted while any screen is active.
                if (!Engine.isAnyScreenActive()) {
                    if (isResource() || isWall()) {
                        Engine.addStat(8, 1);
                    } else if (isTypeTwo() || this.stats[0] == 8 || isTypeTwelve() || isTypeFive() || isSiege()) {
                        Engine.addStat(9, 1);
                    }
                }

                setFlags(false, false);
                break;
            default:
                break;
        }
    }

    public final void addStatusFlag(int f) {
        flags |= f;
    }

    public final boolean hasStatusFlag(int f) {
        return (flags & f) != 0;
    }

    public final boolean isPointInside(int i) {
        // With flag 1024 set, each module of the current frame is tested separately, and the first
        // one inside slot i returns true.
        if (hasStatusFlag(1024)) {
            int count = host.getFrame();
            int n = getSprite().getModuleCount(count);
            int flags = host.transform;
            for (int j = 0; j < n; j++) {
                SpriteSheet sprite = getSprite();
                int[] yarray = pathX;
                int x0 = GLLib.fromFixed(this.posX);
                int y0 = GLLib.fromFixed(this.posY);
                // paint in bounds-only mode to collect the module's extent
                SpriteSheet.boundsMinX = Integer.MAX_VALUE;
                SpriteSheet.boundsMinY = Integer.MAX_VALUE;
                SpriteSheet.boundsMaxX = Integer.MIN_VALUE;
                SpriteSheet.boundsMaxY = Integer.MIN_VALUE;
                SpriteSheet.boundsOnly = 1;
                sprite.paintModule((a.a.b.ag) null, count, j, (float) x0, (float) y0, flags);
                SpriteSheet.boundsOnly = 0;

                yarray[0] = SpriteSheet.boundsMinX;
                yarray[1] = SpriteSheet.boundsMinY;
                yarray[2] = SpriteSheet.boundsMaxX;
                yarray[3] = SpriteSheet.boundsMaxY;
                storeClipRect(pathX);

                int[] rect = clipRect;
                int x2 = worldToScreenX(GLLib.toFixed(rect[0]));
                int y2 = worldToScreenY(GLLib.toFixed(rect[1]));

                // Converts the module rectangle to screen space and tests it against slot i.
                if (Engine.isTouchInRect(i, Engine.scaleToScreen(x2), Engine.scaleToScreen(y2), rect[2] - rect[0], rect[3] - rect[1])) {
                    return true;
                }
            }
        } else {
            // Otherwise the part is updated as 0 when disabled and 1 when enabled, and clipRect is
            // tested as a single rectangle.
            if (isBusy()) {
                updatePart(0);
            } else {
                updatePart(1);
            }

            int xx = worldToScreenX(clipRect[0]);
            int yy = worldToScreenY(clipRect[1]);
            if (Engine.isTouchInRect(i, Engine.scaleToScreen(xx), Engine.scaleToScreen(yy), GLLib.fromFixed(clipRect[2] - clipRect[0]), GLLib.fromFixed(clipRect[3] - clipRect[1]))) {
                return true;
            }
        }
        return false;
    }

    /*
     * GameUnit is one placeable map object. Units sit in per-layer doubly linked lists, with heads in
     * unitLists. Each unit's stats array holds its type, an encoded level and other per-unit values,
     * and getLevel, getMaxLevel, getBuildTime, getUpgradeCost and getProgress turn these into frame
     * indexes, timings and costs using Engine tables. Static fields hold the shared selection and drag
     * state: activate saves the active unit's position and frame, and handleTap later either commits
     * the move or restores them, so activate must come first. completeAction and cancelAction end a
     * timed job by setting the level, sprite and state and then saving.
     */

    /**
     * Set to true after completeAction and after every handleTap that reaches its common tail.
     */
    private static boolean changed;

    static final int KIND_SELECTION_BOX = 5;

    private static final int STATE_COMPLETE = 6;

    private static final int STATE_CANCELLED = 7;

    private static final int STATE_GROUP2 = 2;

    private static final int STATE_ACTIVE = 1;

    private static final int ITEM_NA = -1;

    static final int KIND_ENEMY = 1;

    static final int KIND_FORTRESS = 3;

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
                    drawFrame(host.getSprite(), bounds, slot, spriteId, posX, posY, host.transform);
                    break;
                default:
                    break;
                }
                return;
            }

        } else if (kind == KIND_SELECTION_BOX) {
            // A box of six scaled units centred on the position. If getScaledValue(6) gives 6 and
            // posX is 100, bounds[0] is 97 and bounds[2] is 103.
            int w = GLLib.toFixed(6);
            int h = GLLib.toFixed(6);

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
        return this.host != null && this.host.getSprite() != null ? this.host.getAnimation() : -1;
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

            baseStats = Engine.getValue(Engine.findSlotValue(recordOffset),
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
        this.anchorX = GLLib.fromFixed(this.posX) - Engine.cameraX;
        this.anchorY = GLLib.fromFixed(this.posY) - Engine.cameraY;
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
    public final int getStorage() {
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
            row = Engine.getValue(slotValue, v4, slotValueIndex, row - 1);
        }

        // Outside the idle state, percentage bonuses scale the time. Example: base 300 with
        // modifiers 10 and 20 gives a bonus of 130, so 300*130/100 = 390.
        if (!Engine.isIdleState()) {
            int bonus;
            // The hit-1 bonus only applies to resource units; the hit-4 bonus applies to every
            // type.
            if (Engine.testHit(1, 1, false) && (isResource() || isWall())) {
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

    public final boolean isFull() {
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
            int capacity = getCapacity(-1);
            int ratio;
            if (capacity > 0) {
                if (Engine.isIdleState()) {
                    progress = getDistributedShare(-1);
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
            if (!this.isStateThree()) {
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
            Engine.onJobDone();
            if (!this.isStateThree()) {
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
                                final int itemId = Engine.getItemType(cat, idx);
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
                                final int itemId = Engine.getItemType(cat, idx);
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
            if (!Engine.isDeviceNameEmpty(Engine.deviceName)) {
                Engine.saveLevelInfo();
            }
        }

        // Types 38/41 stay silent. The second sound only plays when bounds holds a valid layout.
        if (!this.isType38Or41()) {
            Engine.playScreenSound(29);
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
        if (!Engine.isDeviceNameEmpty(Engine.deviceName)) {
            Engine.saveLevelInfo();
        }
        if (!this.isType38Or41()) {
            Engine.playScreenSound(29);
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
    public final int getBuildProgress() {
        return (int) ((Engine.getTimeMillis() - startTime2) / 1000L);
    }

    /**
     * Cost of the next upgrade, read at the unclamped current level; getBuildTime instead uses a
     * clamped level-1 row. Type 1 always costs 0.
     */
    public final int getBuildTotal() {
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
                    index = Engine.getValue(slotValue, Engine.findSlotSecondValue(type),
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
    public final void refreshCells() {

        int startX = this.posX;
        int startY = this.posY;

        if (!Engine.isInGame() || Engine.hasPendingGold == false) {
            collectNeighborTiles();
            int bi = Engine.getObjectCount();

            if (bi > 0) {
                // objectPool holds boxed ints packing a tile's x and y. Without neighbour tiles
                // the spawn point stays at this unit's position.
                int tileIdx = Engine.randomRange(0, bi - 1);
                int value = (Integer) Engine.objectPool[tileIdx];
                startX = tileIndexToWorldX(value) + 9216;
                startY = tileIndexToWorldY(value);
            }

            int count = 0;
            for (int r = 0; r < ((10)); r++) {
                if (Engine.isPvpBattle()) {
                    count = SocialManager.pvpMonsterSlots[r];
                } else {
                    if (Engine.isInGame()) {
                        count = Engine.getComputerTroops(r);
                        // Setting hasPendingGold means later calls while in game skip the whole
                        // method.
                        Engine.hasPendingGold = true;
                    } else {
                        count = Engine.getItemCount(r, 0);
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
            attackAllowed = false;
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
        if (this.isAttackable(target)) {
            if (this.kind == 4) {
                if (!this.isAttackable(this.target) || this.target.group != target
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
        if (this.host == null || this.host.getSprite() != Engine.slotViews[view]) {
            this.host = new Sprite(Engine.slotViews[view], this.anchorX, this.anchorY);
        }
        this.host.setAnimation(frame, extra);
    }

    /**
     * Takes a pixel position, converts it to a cell and applies the unit's footprint on the given
     * layer.
     */
    public final void placeAt(final int x, final int y, int layer) {
        fillTerrain(toCellX(x, y), toCellY(x, y), getTileWidth(),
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
                            Engine.levelObjects[i].changeState(6, true);
                        }
                    }
                }
            }

            emitSelectionMarker();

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
                setPlacing(false);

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
                    if (Engine.countBuilt
                            (2, (6)) >= threshold) {
                        Engine.queueEffect(240, 1);
                        bla = true;
                    } else {
                        bla = false;
                    }

                    GameUnit chempi = null;
                    if (!bla && Engine.tryPurchase(2, (6), false)) {
                        chempi = this.createBuilding(0, 0,
                                Engine.getPlacedType(16));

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

            if (!Engine.isDeviceNameEmpty(Engine.deviceName)) {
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

    /*
     * Keeps the game's world objects, buildings (kind 3) and units (kind 4) among them, in singly
     * linked chains whose heads sit in the static list array and which are walked through nextNode.
     * Positions are fixed-point world values, turned into pixels with GLLib.fromFixed and into screen
     * coordinates by subtracting the Engine camera. Most per-object state lives in numbered data slots
     * whose meaning depends on the kind. Lookups such as finding, counting or ranking buildings all
     * scan list[1]. Z-ordering keys from computeZOrderKey feed sortZOrder. Static clipRect and
     * renderState are shared scratch state: computeFrameRect writes clipRect, and chooseDestination
     * sets the render mode before each pathLength call.
     */
    
    /**
     * For a building, measures to a point on its rectangle, chosen once and then reused. For
     * anything else, measures centre to centre.
     */
    private int distanceToTarget(final GameUnit other) {
        int distance;
        if (other.kind == 3) {
            int targetX;
            int targetY;
            // The cached point is used only when both coordinates are positive, so a zero
            // coordinate counts as not yet chosen.
            if (this.stats[10] > 0 && this.stats[11] > 0) {
                targetX = this.stats[10];
                targetY = this.stats[11];
            }
            else {
                final int[] rect = this.computeEdgePoints(other, true);
                // The random x is drawn between the smaller and larger horizontal edge, so
                // rectangles stored with reversed corners still work.
                final int lineX = Engine.randomRange(GLLib.min(rect[0], rect[2]), GLLib.max(rect[0], rect[2]));
                // aim at the point where a vertical line through the target rectangle meets it
                if (Engine.intersectSegments(lineX, rect[1], lineX, rect[3], rect[0], rect[1], rect[2], rect[3]) == 1) {
                    targetX = GLLib.toFixed(GLLib.getIntersectX());
                    targetY = GLLib.toFixed(GLLib.getIntersectY());
                }
                else {
                    // Without an intersection the building's own position is the target.
                    targetX = other.posX;
                    targetY = other.posY;
                }
                // The chosen point is remembered, so later calls skip the random pick and the
                // distance stays stable.
                this.setCooldown(targetX, targetY);
            }
            distance = Engine.distanceSq(this.posX, this.posY, targetX, targetY);
        }
        else {
            distance = Engine.distanceSq(this.posX, this.posY, other.posX, other.posY);
        }
        return distance;
    }
    
    /**
     * On scaled displays the size is scaled and the passed thickness is replaced by the scaled
     * value of 4, never less than 1.
     */
    private static void drawRing(final int centerX, final int centerY, int width, int height, int thickness, final int color) {
        if (Engine.isScaledDisplay()) {
            width = Engine.scaleToScreen(width);
            height = Engine.scaleToScreen(height);
            thickness = Engine.scaleToScreen(4);
            if (thickness <= 0) {
                thickness = 1;
            }
        }
        GLLib.setColor(color);
        // On the two listed device names a single one-pixel arc is drawn instead of the thickened
        // outline.
        if (Engine.deviceName != null && (Engine.deviceName.equals("GT-P5110") || Engine.deviceName.equals("GT-P5100"))) {
            GLLib.drawArc(centerX - width / 2, centerY - height / 2, width, height, 0, 360);
        }
        else {
            // Three passes of nested arcs thicken the outline inward. The first pass shrinks by 2k
            // to stay centred (thickness 3, width 100 gives widths 100, 98, 96 at offsets 0, 1,
            // 2). The second keeps the right and bottom edges. The third keeps the top-left
            // corner.
            for (int k = 0; k < thickness; k++) {
                GLLib.drawArc(centerX + k - width / 2, centerY + k - height / 2, width - (k << 1), height - (k << 1), 0, 360);
            }
            for (int k = 0; k < thickness; k++) {
                GLLib.drawArc(centerX + k - width / 2, centerY + k - height / 2, width - k, height - k, 0, 360);
            }
            for (int k = 0; k < thickness; k++) {
                GLLib.drawArc(centerX - width / 2, centerY - height / 2, width - k, height - k, 0, 360);
            }
        }
    }
    
    /**
     * Fills rect with the world-space bounds, in fixed point, of collision rectangle rectIndex of
     * the current animation frame, then copies it to clipRect. Nothing happens when the frame has
     * fewer rectangles than rectIndex + 1.
     */
    private void computeBounds(final int rectIndex, final int[] rect) {
        final int anim = this.getSpriteId();
        final int frame = this.getFrameIndex();
        final int frameId = this.getSprite().getAnimFrame(anim, frame);
        final SpriteSheet sheet = this.getSprite();
        // frameRectStart is a prefix table: the rectangles of a frame are those between its entry
        // and the next one. For example, entries 8 and 10 give two rectangles, indexes 0 and 1.
        if (rectIndex < (sheet.frameRectStart != null ? sheet.frameRectStart[frameId + 1] - sheet.frameRectStart[frameId] : 0)) {
            final SpriteSheet frameSheet = this.getSprite();
            final int transform = this.host.transform;
            final int animFrame = frameSheet.animFrameStart[anim] + frame;
            int frameIndex;
            // Flag 0x200000 selects 16-bit frame numbers. Otherwise the byte value gets bits 6–7
            // of the frame flags moved to bits 8–9. For example, byte 0x12 with flag 0x40 gives
            // 0x112.
            if ((frameSheet.flags & 0x200000) != 0) {
                frameIndex = frameSheet.animFramesShort[animFrame];
            }
            else {
                frameIndex = frameSheet.animFrames[animFrame] & 0xff;
            }
            if ((frameSheet.flags & 0x200000) == 0) {
                frameIndex |= (frameSheet.animFrameFlags[animFrame] & 0xc0) << 2;
            }
            // The low four flag bits of the animation frame, combined by XOR with the sprite
            // transform. Bit 1 mirrors horizontally and bit 2 vertically.
            final int flip = (frameSheet.animFrameFlags[animFrame] & 0xf) ^ transform;
            if (frameSheet.frameRectStart != null && rect != null) {
                final short start = frameSheet.frameRectStart[frameIndex];
                final int count = frameSheet.frameRectStart[frameIndex + 1] - start;
                if (count > 0 && rectIndex < count) {
                    // The addition binds before the shift, so this is (start + rectIndex) * 4:
                    // four values per rectangle.
                    final int offset = start + rectIndex << 2;
                    // Flag 0x400 selects the 16-bit table. In both tables x and y are signed, and
                    // width and height are read unsigned.
                    if ((frameSheet.flags & 0x400) != 0) {
                        if (frameSheet.frameRectsShort != null) {
                            rect[0] = frameSheet.frameRectsShort[offset];
                            rect[1] = frameSheet.frameRectsShort[offset + 1];
                            rect[2] = frameSheet.frameRectsShort[offset + 2] & 0xffff;
                            rect[3] = frameSheet.frameRectsShort[offset + 3] & 0xffff;
                        }
                    }
                    else if (frameSheet.frameRects != null) {
                        rect[0] = frameSheet.frameRects[offset];
                        rect[1] = frameSheet.frameRects[offset + 1];
                        rect[2] = frameSheet.frameRects[offset + 2] & 0xff;
                        rect[3] = frameSheet.frameRects[offset + 3] & 0xff;
                    }
                    if ((flip & 1) != 0) {
                        // Mirrors the left edge around the origin. For example, left -10 with
                        // width 30 becomes -20.
                        rect[0] = -rect[0] - rect[2];
                    }
                    if ((flip & 2) != 0) {
                        rect[1] = -rect[1] - rect[3];
                    }
                }
                else {
                    // An out-of-range index leaves an empty rectangle at the frame offset.
                    rect[0] = 0;
                    rect[1] = 0;
                    rect[2] = 0;
                    rect[3] = 0;
                }
            }
            rect[0] += frameSheet.getFrameOffsetX(animFrame);
            rect[1] += frameSheet.getFrameOffsetY(animFrame);
            if (Engine.isScaledDisplay()) {
                rect[0] = rect[0];
                rect[1] = rect[1];
                rect[2] = rect[2];
                rect[3] = rect[3];
            }
            // Moves the rectangle to the entity's pixel position. Width and height then become
            // right and bottom edges before everything goes back to fixed point.
            rect[0] += GLLib.fromFixed(this.posX);
            rect[1] += GLLib.fromFixed(this.posY);
            rect[2] += rect[0];
            rect[3] += rect[1];
            rect[0] = GLLib.toFixed(rect[0]);
            rect[1] = GLLib.toFixed(rect[1]);
            rect[2] = GLLib.toFixed(rect[2]);
            rect[3] = GLLib.toFixed(rect[3]);
            storeClipRect(rect);
        }
    }
    
    public static boolean isKind31(final Sprite sprite) {
        return sprite.getSprite() == Engine.slotViews[31];
    }
    
    /**
     * Walks list[1]. For any kind but 3 it returns the first match. For kind 3 it keeps scanning
     * and returns the highest-level match. It returns null when nothing matches.
     */
    public static GameUnit findUnitOfKind(final int buildingKind) {
        GameUnit entity = GameUnit.unitLists[1];
        GameUnit best = null;
        for (; entity != null; entity = entity.next) {
            if (entity.kind == 3 && entity.stats[0] == buildingKind) {
                if (buildingKind != 3) {
                    return entity;
                }
                // for kind 3 the highest level building is returned
                if (best == null) {
                    best = entity;
                }
                else if (entity.getLevel() > best.getLevel()) {
                    best = entity;
                }
            }
        }
        return best;
    }
    
    /**
     * Directions 0, 2, 4 and 6 look at the tile above, right, below and left. The result is a wall
     * only if that tile has type 4 and holds an entity marked 16. Any other direction gives null.
     */
    private GameUnit getLinkedNeighbor(final int direction) {
        GameUnit neighbor = null;
        int tileX = toCellX(this.posX, this.posY);
        int tileY = toCellY(this.posX, this.posY);
        switch (direction) {
            case 0:
                if (getTileType(tileX, tileY - 1) == 4) {
                    tileY--;
                    final GameUnit found = findEntityOnTile(tileX, tileY, 16);
                    neighbor = found == null || !found.isWall() ? null : found;
                }
                break;
            case 2:
                if (getTileType(tileX + 1, tileY) == 4) {
                    tileX++;
                    final GameUnit found = findEntityOnTile(tileX, tileY, 16);
                    if (found != null && found.isWall()) {
                        neighbor = found;
                    }
                }
                break;
            case 4:
                if (getTileType(tileX, tileY + 1) == 4) {
                    tileY++;
                    final GameUnit found = findEntityOnTile(tileX, tileY, 16);
                    if (found != null && found.isWall()) {
                        neighbor = found;
                    }
                }
                break;
            case 6:
                if (getTileType(tileX - 1, tileY) == 4) {
                    tileX--;
                    final GameUnit found = findEntityOnTile(tileX, tileY, 16);
                    if (found != null && found.isWall()) {
                        neighbor = found;
                    }
                }
                break;
            default:
                break;
        }
        return neighbor;
    }
    
    /**
     * Reads stat from the data table row of this building's kind, at level minus 1, with level 0
     * or less clamped to index 0. A kind missing from the tables gives 7.
     */
    private int getDefenceRange(final int stat) {
        int level = 0;
        final int kindId = this.stats[0];
        final int levelIndex = this.getLevel() - 1;
        if (levelIndex >= 0) {
            level = levelIndex;
        }
        final int table = Engine.findSlotValue(kindId);
        final int row = Engine.findSlotSecondValue(kindId);
        int range;
        if (table != -1 && row != -1) {
            range = Engine.getValue(table, row, stat, level);
        }
        else {
            new StringBuffer("can't find Data ID ").append(kindId).append(" to read defence attack range");
            new Throwable();
            range = 7;
        }
        return range;
    }
    
    /**
     * For an entity where isSix holds, and while progression is active, also records the new level
     * and opens dialog 14. data[8] is shared with setCounterG.
     */
    private void setUpgradeLevel(final int level) {
        this.stats[8] = Engine.complementBits(level);
        if (this.isType6() && Engine.isIdleState()) {
            Engine.upgradeLevel = this.getLevel();
            Engine.openDialog(14);
            Engine.displayedLevel = this.getLevel();
        }
    }
    
    private void setAltValue(final int n) {
        this.stats[9] = n;
    }
    
    /**
     * Negative values are stored as 0.
     */
    private void setHp(final int n) {
        if (n < 0) {
            this.stats[6] = 0;
        }
        else {
            this.stats[6] = n;
        }
    }
    
    /**
     * Spawns a flying effect child only when the roll is 60 or more. Type 0 uses effect 31, type 1
     * uses effect 30, and any other type spawns nothing. The count is drawn from 4 to 7.
     */
    private void spawnResourceEffect(final int type) {
        if (Engine.randomRange(0, 100) >= 60) {
            int count;
            int effectKind;
            if (type == 0) {
                effectKind = 31;
                count = Engine.randomRange(4, 7);
                if (Engine.isValidLayout(this.bounds)) {
                    Engine.playScreenSound(13);
                    effectKind = 31;
                }
            }
            else if (type == 1) {
                effectKind = 30;
                count = Engine.randomRange(4, 7);
                if (Engine.isValidLayout(this.bounds)) {
                    Engine.playScreenSound(14);
                }
            }
            else {
                count = 0;
                effectKind = -1;
            }
            if (effectKind >= 0 && count >= 0) {
                int offsetX;
                int offsetY;
                // Entities where isSix holds start the spark further left and higher.
                if (this.isType6()) {
                    offsetX = -5120;
                    offsetY = -17920;
                }
                else {
                    offsetY = 0;
                    offsetX = 0;
                }
                // The start point scales with the footprint. For example, a tile width of 2 adds
                // 18432 to x.
                final int startX = this.posX + this.getTileWidth() * 9216 + offsetX;
                final int startY = this.posY + (this.getTileHeight() - 2) * 6144 + offsetY;
                final GameUnit spawnChild = this.spawnEffect(startX, startY, effectKind, count);
                final int endX = startX + Engine.randomRange(-36864, 36864);
                final int endY = startY + Engine.randomRange(-12288, 12288);
                // The addition binds before the shift, so this is the midpoint of startX and endX.
                final int midX = startX + endX >> 1;
                // The control point sits 82944 above whichever of the two points is higher on
                // screen, which makes the path arc upward.
                final int topY = startY <= endY ? startY : endY;
                // trajectory: start point, control point above the middle, end point
                spawnChild.stats[2] = 0;
                spawnChild.stats[3] = startX;
                spawnChild.stats[4] = startY;
                spawnChild.stats[5] = midX;
                spawnChild.stats[6] = topY - 82944;
                spawnChild.stats[7] = endX;
                spawnChild.stats[8] = endY;
                // Layer 1 puts the child's z key above every layer-0 entity.
                spawnChild.layer = 1;
            }
        }
    }
    
    private int getStatAt(final int n) {
        return this.getResourceCount(n, -1);
    }
    
    private int getScaledStat(final int n) {
        // The raw resource count, adjusted by Engine for the unit kind in data[2].
        return Engine.adjustStat(this.stats[2], n, this.getResourceCount(n, -1));
    }
    
    private void setExtra(final int n) {
        this.stats[25] = n;
    }
    
    private void setFloorValue(final int n) {
        this.stats[6] = n;
    }
    
    private void setZLayer(final int layer) {
        this.layer = layer;
    }
    
    private void clearFlags(final int mask) {
        this.flags &= ~mask;
    }
    
    private SpriteSheet getSprite() {
        return this.host != null ? this.host.getSprite() : null;
    }
    
    /**
     * Converts a fixed-point world value to a screen pixel. screenToWorldX and screenToWorldY are
     * the inverse conversions.
     */
    public static int worldToScreenX(final int n) {
        return GLLib.fromFixed(n) - Engine.cameraX;
    }
    
    private int getFrameIndex() {
        return this.host != null && this.host.getSprite() != null ? this.host.getFrame() : -1;
    }
    
    public static int worldToScreenY(final int n) {
        return GLLib.fromFixed(n) - Engine.cameraY;
    }
    
    public static int screenToWorldX(final int n) {
        return GLLib.toFixed(Engine.cameraX + n);
    }
    
    public static int screenToWorldY(final int n) {
        return GLLib.toFixed(Engine.cameraY + n);
    }
    
    private static void setRenderMode(final int renderMode) {
        GameUnit.pathFinder.blockedValue = renderMode;
    }
    
    private boolean isOwnerReady() {
        return this.host.isAnimationDone();
    }
    
    private static int tileIndexToWorldX(final int tile) {
        return toPixelX(tile % getMapWidth(), tile / getMapWidth());
    }
    
    private static int tileIndexToWorldY(final int tile) {
        return toPixelY(tile % getMapWidth(), tile / getMapWidth());
    }
    
    /**
     * Highest level among buildings of this kind id, or 0 if there are none.
     */
    public static int maxLevelOfKind(final int n) {
        GameUnit next = GameUnit.unitLists[1];
        int n2 = 0;
        while (next != null) {
            if (next.kind == 3 && next.stats[0] == n && n2 < next.getLevel()) {
                n2 = next.getLevel();
            }
            next = next.next;
        }
        return n2;
    }
    
    public static void startResumeCountdown(final int resumeCountdown) {
        GameUnit.resumeCountdown = resumeCountdown;
        GameUnit.rebuildRequired = true;
    }
    
    private int distanceToObject(final GameUnit other) {
        return other.kind == 3 ? this.distanceTo(other) : Engine.distanceSq(this.posX, this.posY, other.posX, other.posY);
    }
    
    /**
     * Skips units when includeUnits is false, and skips buildings when this entity ignores
     * buildings. Units are also skipped when their ally status differs from what affectsAllies
     * asks. Every remaining entity gets its effect frame reset. Only those whose non-empty hitRect
     * overlaps attackRect take damage.
     */
    private void updateNearby(final boolean unused, final boolean includeUnits) {
        GameUnit entity = GameUnit.unitLists[1];
        while (entity != null) {
            if (!includeUnits && entity.kind == 4 || entity.kind == 3 && this.ignoresBuildings() || entity.kind == 4 && this.isSubtypeSeven() != sameTeam(this, entity)) {
                entity = entity.next;
                continue;
            }
            entity.updatePart(0);
            if (!Engine.isEmptyRect(entity.areaTags) && Engine.overlaps(this.cellCache, entity.areaTags)) {
                this.onEvent(entity, this.getCooldown(), 0);
            }
            entity = entity.next;
        }
    }
    
    /**
     * On scaled displays the top-left corner is kept and the scaled width and height are added
     * back. Otherwise the rectangle is copied unchanged.
     */
    private static void storeClipRect(final int[] rect) {
        if (Engine.isScaledDisplay()) {
            final int width = Engine.scaleToScreen(rect[2] - rect[0]);
            final int height = Engine.scaleToScreen(rect[3] - rect[1]);
            GameUnit.clipRect[0] = rect[0];
            GameUnit.clipRect[1] = rect[1];
            GameUnit.clipRect[2] = width + GameUnit.clipRect[0];
            GameUnit.clipRect[3] = height + GameUnit.clipRect[1];
        }
        else {
            GameUnit.clipRect[0] = rect[0];
            GameUnit.clipRect[1] = rect[1];
            GameUnit.clipRect[2] = rect[2];
            GameUnit.clipRect[3] = rect[3];
        }
    }
    
    /**
     * Returns false whenever feature 10004 is off. Otherwise it samples points from the start
     * toward the end and stops at the first blocked one. The result is false if that point's
     * entity is targetable and on a different team than this entity's target, and true otherwise.
     */
    private boolean isInLineOfSight(int fromX, int fromY, final int toX, final int toY, final int step) {
        final boolean clear = false;
        if (Engine.isIdOn(10004)) {
            final int dx = toX - fromX;
            final int dy = toY - fromY;
            // For example, dx 1000, dy 300 and step 100 give 11 samples of 90 by 27. Because of
            // integer division the last sample can fall short of the end point (990 here).
            final int steps = GLLib.max(GLLib.abs(dx) / step, GLLib.abs(dy) / step) + 1;
            final int stepX = dx / steps;
            final int stepY = dy / steps;
            for (int k = 0; k < steps; k++) {
                fromX += stepX;
                fromY += stepY;
                if (isBlockedAt(fromX, fromY)) {
                    final GameUnit blocker = findAt(toCellX(fromX, fromY), toCellY(fromX, fromY));
                    if (isAttackable(blocker) && blocker.group != this.target.group) {
                        return clear;
                    }
                    return true;
                }
            }
            return true;
        }
        return clear;
    }
    
    public static boolean isKind30(final Sprite sprite) {
        return sprite.getSprite() == Engine.slotViews[30];
    }
    
    private static int centerX(final int[] rect) {
        return rect[0] + rect[2] >> 1;
    }
    
    /**
     * The arguments are left column, top row, width, height and tile value. The tiles are written
     * row-major into levelTiles with no bounds check.
     */
    private static void fillTerrain(final int col, final int row, final int width, final int height, final int value) {
        for (int i = row; i < row + height; ++i) {
            for (int j = col; j < col + width; ++j) {
                Engine.levelTiles[getMapWidth() * i + j] = (byte)value;
            }
        }
    }
    
    /**
     * Null and anything with status flag 65536 are never targetable. Units are also excluded in
     * state 6, and buildings once they are destroyed (states 6 and 7).
     */
    public static boolean isAttackable(final GameUnit entity) {
        boolean targetable = false;
        if (entity != null) {
            if (entity.kind == 4) {
                if (entity.state != 6 && !entity.hasStatusFlag(65536)) {
                    targetable = true;
                }
            }
            else if (entity.kind == 3) {
                if (!entity.isFinished() && !entity.hasStatusFlag(65536)) {
                    targetable = true;
                }
            }
            else if (!entity.hasStatusFlag(65536)) {
                targetable = true;
            }
        }
        return targetable;
    }
    
    private static boolean isKind28(final Sprite sprite) {
        return sprite.getSprite() == Engine.slotViews[28];
    }
    
    private void syncPositionFromHome() {
        this.posX = GLLib.toFixed(this.anchorX + Engine.cameraX);
        this.posY = GLLib.toFixed(this.anchorY + Engine.cameraY);
    }
    
    /**
     * Repairs one layer's order. Entities whose key changed are unlinked and reinserted through
     * linkLayer. The others stay in place.
     */
    public static void sortZOrder(final int layer) {
        GameUnit gameEntity = GameUnit.unitLists[layer];
        GameUnit moved = null;
        while (gameEntity != null) {
            // The successor is saved first, because unlink and the temporary chain overwrite
            // nextNode.
            final GameUnit nextNode = gameEntity.next;
            final int computeZOrderKey = gameEntity.computeZOrderKey();
            // entities whose key changed are taken out and linked in again below
            if (computeZOrderKey != gameEntity.cachedZOrder) {
                gameEntity.cachedZOrder = computeZOrderKey;
                gameEntity.unlink();
                gameEntity.next = moved;
                moved = gameEntity;
            }
            gameEntity = nextNode;
        }
        // The entities left in place must already be in ascending key order. Otherwise a debug
        // break is raised before reinsertion.
        boolean ordered = true;
        for (GameUnit anEntity = GameUnit.unitLists[layer]; anEntity != null; anEntity = anEntity.next) {
            if (anEntity.next != null && anEntity.computeZOrderKey() > anEntity.next.computeZOrderKey()) {
                GLLib.debugLog("Incorrect ZOrder!!!");
                ordered = false;
                break;
            }
        }
        if (!ordered) {
            GLLib.debugBreak();
        }
        // The temporary chain is in reverse scan order. Each entity is reinserted one by one.
        while (moved != null) {
            final GameUnit nn = moved.next;
            linkLayer(moved, layer);
            moved = nn;
        }
    }
    
    /**
     * The key is layers << 20, plus pixel y << 10, plus pixel x. For example, layer 0 with y 100
     * and x 50 gives 102450. This orders entities by row, then by column, as long as x stays below
     * 1024.
     */
    private int computeZOrderKey() {
        return (this.layer << 20) + (GLLib.fromFixed(this.posY) << 10) + GLLib.fromFixed(this.posX);
    }
    
    private void resetMoveOffset() {
        this.velX = 0;
        this.velY = 0;
    }
    
    private void applyMoveOffset() {
        this.posX += this.velX;
        this.posY += this.velY;
    }
    
    private void clearMoveTarget() {
        this.animator = null;
    }
    
    public static int getMapWidth() {
        return Engine.currentLevel.stats[0];
    }
    
    public static int getMapHeight() {
        return Engine.currentLevel.stats[1];
    }
    
    private void markTile() {
        this.markTileAt(this.posX, this.posY, 16);
    }
    
    private void updateTileIndex() {
        final int tileX = toCellX(this.posX, this.posY);
        final int tileY = toCellY(this.posX, this.posY);
        this.stats[4] = tileX + tileY * getMapWidth();
    }
    
    /**
     * Among the free tiles, picks the one with the shortest positive path length from here and
     * stores it as the destination in data[1] and data[2]. If no tile has a usable path, a random
     * free tile is used, or the target's position when there are no free tiles, and the entity is
     * flagged blocked.
     */
    private void chooseNearestTarget() {
        if (isAttackable(this.target)) {
            this.target.collectNeighborTiles();
            final int freeCount = Engine.getObjectCount();
            int bestLength = Integer.MAX_VALUE;
            int bestTile = -1;
            for (int index = 0; index < freeCount; index++) {
                final int tile = (Integer) Engine.objectPool[index];
                final int tileX = tileIndexToWorldX(tile);
                final int tileY = tileIndexToWorldY(tile);
                setRenderMode(-26);
                final int length = countPathCells(this.posX, this.posY, tileX, tileY, 0);
                // A length of 0 or less counts as unreachable.
                if (length > 0 && length < bestLength) {
                    bestLength = length;
                    bestTile = tile;
                }
            }
            if (bestTile != -1) {
                final int tileX = tileIndexToWorldX(bestTile);
                final int tileY = tileIndexToWorldY(bestTile);
                // Only a tile chosen by path length gets the 9216 shift in x.
                this.stats[1] = tileX + 9216;
                this.stats[2] = tileY;
            }
            else {
                if (freeCount > 0) {
                    final int pick = Engine.randomRange(0, freeCount - 1);
                    final int tile = (Integer) Engine.objectPool[pick];
                    this.stats[1] = tileIndexToWorldX(tile);
                    this.stats[2] = tileIndexToWorldY(tile);
                }
                else {
                    this.stats[1] = this.target.posX;
                    this.stats[2] = this.target.posY;
                }
                this.setDefending(true);
            }
        }
    }
    
    /**
     * Steps toward the destination, which a waypoint overrides. Running uses speed 1024, otherwise
     * 512, both scaled by Engine. When the tile changes, occupancy marks move with the entity. The
     * result is moveTowards' arrival flag.
     */
    private boolean stepAlongPath() {
        if (this.animator != null) {
            this.setDestination(this.animator.posX, this.animator.posY);
        }
        final boolean arrived = this.advanceMove(this.stats[1], this.stats[2], Engine.scaleByFps(this.isRunning() ? 1024 : 512));
        if (toCellX(this.posX, this.posY) + toCellY(this.posX, this.posY) * getMapWidth() != this.stats[4]) {
            // free the previously marked tile and mark the current one
            final int tileX = this.stats[4] % getMapWidth();
            final int tileY = this.stats[4] / getMapWidth();
            final int worldX = toPixelX(tileX, tileY);
            final int worldY = toPixelY(tileX, tileY);
            // The old tile is released only if it still carries this entity's mark 16. The new
            // tile is claimed only if it is currently marked 1.
            if (getTileState(worldX, worldY) == 16) {
                this.markTileAt(worldX, worldY, 1);
            }
            if (getTileState(this.posX, this.posY) == 1) {
                this.markTile();
            }
            // data[4] is updated last, because the release above still needs the old index.
            this.updateTileIndex();
        }
        // Standing on a type-4 tile lifts the drawing 20 pixels.
        if (getTileType(toCellX(this.posX, this.posY), toCellY(this.posX, this.posY)) == 4) {
            this.anchorOffsetY = -20;
        }
        else {
            this.anchorOffsetY = 0;
        }
        return arrived;
    }
    
    private void drawSelection() {
        // Draws nothing for walls or for entities that are being placed, dead or hidden, or that
        // are constructing and already ready. Flag 512 hides non-camps. In edit mode only camps,
        // entities where isSix holds, and unfinished construction or upgrades are drawn.
        if ((!Engine.isEditMode() || this.isType18() || this.isType6() || this.getBuildProgress() < this.getBuildTotal() && (this.isConstructing() || this.isUpgrading())) && (this.isType18() || !this.hasStatusFlag(512)) && !this.isWall() && !this.isDone() && !this.isFinished()
                && !this.isHidden() && (!this.isConstructing() || this.getBuildProgress() < this.getBuildTotal())) {
            this.getTileWidth();
            final int tileHeight = this.getTileHeight();
            SpriteSheet badge = Engine.slotViews[14];
            // The frame comes from the footprint height: a height of 3 gives frame 12 of slot 14.
            // Camps use their level clamped to 1..10, plus 13, so level 4 gives frame 17.
            int frame = tileHeight + 10 - 1;
            if (this.isType18()) {
                frame = Engine.clamp(this.getLevel(), 1, 10) + 14 - 1;
            }
            if (this.getBuildProgress() < this.getBuildTotal() && (this.isConstructing() || this.isUpgrading())) {
                // Unfinished construction or upgrades use slot 44, at frame height minus 1.
                badge = Engine.slotViews[44];
                frame = tileHeight + 0 - 1;
            }
            Engine.beginDraw();
            // The draw point is anchorX and anchorY, read after updateScreenPosition.
            this.updateScreenPos();
            final int screenX = this.anchorX;
            final int screenY = this.anchorY;
            badge.paintFrame(GLLib.graphics, frame, screenX, screenY, 0);
            Engine.endDraw();
        }
    }
    
    private void updateConnections() {
        // bit mask of linked neighbours: up 1, right 4, down 0x10, left 0x40
        int links;
        if (this.getLinkedNeighbor(0) != null) {
            links = 1;
        }
        else {
            links = 0;
        }
        if (this.getLinkedNeighbor(4) != null) {
            links |= 0x10;
        }
        if (this.getLinkedNeighbor(6) != null) {
            links |= 0x40;
        }
        if (this.getLinkedNeighbor(2) != null) {
            links |= 4;
        }
        final int[][] frames = WallTables.linkFrames;
        // Looks up the mask in the 15-row table and adds the level, clamped to 1..10, minus 1 to
        // the row's base animation. For example, wall neighbours above and to the right give a
        // mask of 5. If no row matches, the animation stays unchanged.
        for (int index = 0; index < 15; index++) {
            if (links == WallTables.linkFrames[index][0]) {
                this.setStatusFrame(Engine.clamp(this.getLevel(), 1, 10) + WallTables.linkFrames[index][1] - 1, -1);
                break;
            }
        }
    }

    /*
     * Runs the per-frame update for one game entity of any kind. updateBehavior first scales
     * GLLib.frameTime by speed bonuses into the shared static frameDelta and advances the entity's
     * attached sprites (host, labelView, drawable, extraOverlay) by it. It then dispatches on kind
     * and, within kinds 2, 3 and 4, on state, to a hand-written state machine. Transitions go through
     * setCritterState, changeState or setSpeedFlag and act on later frames. Entities see each other
     * through the static allUnits and reserveUnits arrays, the unitLists heads walked via next, and
     * the static activeObject, cursorX/cursorY and attackAllowed values.
     */
    /**
     * One class serves every entity kind. kind picks the branch of updateBehavior, and stats is a
     * per-kind scratch array whose slots mean different things in each branch; for example, kind 2
     * keeps a walk destination in slots 1 and 2, while kind 3 uses slot 2 as a bouncing offset and
     * slot 3 as its step.
     */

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
                    int formNotHide = host.transform;
                    if(hasStatusFlag(1))
                    {
                        host.transform = combineFlags(formNotHide, 1);
                    } else
                    {
                        host.transform = clearLowBit(formNotHide, 1);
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
                                int slotAmount = Engine.getCombatModifier(0, 2, 11);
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
                                speedBonus = speedBonus + Engine.getCombatModifier(1, 2, 11);
                            }
                            if(Engine.testHit(1, 4, false))
                            {
                                int slotAmount2 = Engine.getCombatModifier(1, 4, 11);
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
                        if(drawable.getAnimation() == 3 && drawable.isAnimationDone())
                        {
                            drawable.setAnimation(0, -1);
                        } else
                        if(drawable.getAnimation() == 2 && drawable.isAnimationDone())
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
                    if(extraOverlay.isAnimationDone())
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
                                changeState(3, true);
                            } else
                            {
                                changeState(1, true);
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
                                    int cellX = Engine.randomRange(0, getMapWidth() - 1);
                                    int cellY = Engine.randomRange(0, getMapHeight() - 1);
                                    if(!isWalkable(cellX, cellY))
                                    {
                                        // The destination is the cell's pixel position with 9216
                                        // added to X; state 4 compares posX/posY against these
                                        // same slots.
                                        stats[1] = toPixelX(cellX, cellY) + 9216;
                                        stats[2] = toPixelY(cellX, cellY);
                                        changeState(2, true);
                                        break;
                                    }
                                } while(--tries > 0);
                            }
                            break;

                        case 2:
                            // When stepAlongPath returns true the critter goes back to waiting.
                            if(stepAlongPath())
                            {
                                changeState(1, true);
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
                                        changeState(5, true);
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
                            changeState(6, true);
                            break;

                        case 5:
                            // updatePart(2) refreshes cellCache first. Sound 24 starts only when
                            // there is a hit area, the sound is not already playing and the layout
                            // is valid, so overlapping frames do not restart it.
                            updatePart(2);
                            if(!Engine.isEmptyRect(cellCache) && !Engine.isChannelPlaying(24) && Engine.isValidLayout(bounds))
                            {
                                Engine.playScreenSound(24);
                            }
                            if(isAttackable(target) && target.isBusy())
                            {
                                break;
                            }
                            setParent(findUnitOfKind(1));
                            changeState(6, true);
                            break;

                        case 6:
                            // Arrival after returning puts the critter into state 3, which this
                            // switch does not handle, so it stays there.
                            if(stepAlongPath())
                            {
                                changeState(3, true);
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
                                    setNewSelection(true);
                                }
                                isSelectable();
                            }
                            if(Engine.isIdleState() && (activeObject == null || !activeObject.isMarked()) && Engine.isStateThreeActive() && hasUnitFlag(3) && isSelectable())
                            {
                                carryRequested = true;
                            }
                            // A held touch activates a selectable entity that is not marked or
                            // busy, but only when the engine's timeout flag is set.
                            if(Engine.isTouchHeld() && isSelectable() && !isMarked() && Engine.isLongPress() && !isBusy())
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
                                    // PvP slots, in-game level scores or item counts. attackAllowed
                                    // becomes true when the total is positive. Example: slots {0,
                                    // 2, 0} sum to 2, enabling attacks for isType11 defenses.
                                    if(!Engine.isIdleState() && isType11() && !Engine.menuLocked)
                                    {
                                        int popCount = 0;
                                        if(Engine.isPvpBattle())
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
                                                popCount += Engine.getComputerTroops(i);
                                            }

                                        } else
                                        {
                                            for(int i = 0; i < 10; i++)
                                            {
                                                popCount += Engine.getItemCount(i, 0);
                                            }

                                        }
                                        GameUnit.attackAllowed = popCount > 0;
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
                                    clearFlags(1024);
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
                                                completeAction();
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
                                        completeAction();
                                        break;
                                    }
                                    int tileHeight = getTileHeight();
                                    getBuildProgress();
                                    getBuildTotal();
                                    // The build animation row comes from the tile height read just
                                    // above and is set only while not suspended and isOwnerReady.
                                    if(!isLocked() && isOwnerReady())
                                    {
                                        setStatusFrame(TileRules.rules[tileHeight - 1][1], 1);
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
                                            int taskType = (int)Engine.armyTimes[taskIdx][3];
                                            if(!Engine.isSlotFree(taskIdx) && Engine.fitsInCamps(taskType))
                                            {
                                                canWork = true;
                                            }
                                        }
                                    }
                                    if(canWork && !hasOrderType(drawable))
                                    {
                                        if(drawable == null || drawable.getSprite() != Engine.slotViews[35] || drawable.getAnimation() != 0)
                                        {
                                            drawable = bindSprite(Engine.slotViews[35], drawable, 0, -1);
                                            extraOverlay = bindSprite(Engine.slotViews[28], extraOverlay, 0, -1);
                                        }
                                    } else
                                    if(drawable != null && drawable.getSprite() == Engine.slotViews[35] && drawable.getAnimation() == 0)
                                    {
                                        clearDrawable();
                                    }
                                }

                                boolean canAttack;
                                // Attacking is never allowed while idle, and only for
                                // infantry-like entities or transports. isType11 follows the
                                // shared attackAllowed, and the rest count down the reload in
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
                                    canAttack = GameUnit.attackAllowed;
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
                                            GameUnit unit = allUnits[i];
                                            if(unit != null && unit.kind == 4 && unit.isSubtypeSix() && !unit.isIdle2() && !unit.isSubtypeThree())
                                            {
                                                unit.updatePart(1);
                                                if(Engine.overlaps(areaTags, unit.partsB))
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
                                                GameUnit unit = allUnits[i];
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
                                    GameUnit unit = unitLists[1];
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
                                    GameUnit unit = unitLists[1];
                                    if(getType() == 62)
                                    {
                                        updatePart(0);
                                        for(; unit != null; unit = unit.next)
                                        {
                                            if(unit.kind == 4 && !unit.isIdle2() && unit.isSubtypeSix())
                                            {
                                                unit.updatePart(1);
                                                if(Engine.overlaps(unit.partsB, areaTags))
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
                                            GameUnit spawned = spawnEffect(getScreenX2(), getScreenY2(), 48, 8);
                                            spawned.notifyView(8, 1);
                                            spawned.setDamage(getAttackRange());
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
                                                GameUnit unit = spawnActor(startX, startY, shotX, shotY, getAnimationId(), onScreen);
                                                unit.setMoving(false);
                                                unit.setShooterGroup(group);
                                                unit.setWorkTimers(kind, getType(), getLevel());
                                                unit.setShotDamage(getAttackRange());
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
                                            GameUnit unit = spawnActor(cellCache[0], cellCache[1], centerX(target.areaTags), midpoint(target.areaTags), getAnimationId(), Engine.isValidLayout(bounds));
                                            unit.setParent(target);
                                            unit.setMoving(false);
                                            unit.setShooterGroup(group);
                                            unit.setWorkTimers(kind, getType(), getLevel());
                                            unit.setShotDamage(getAttackRange());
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
                                                reduction = reduction + Engine.getCombatModifier(1, 2, 11);
                                            }
                                            if(Engine.testHit(1, 4, false))
                                            {
                                                int slotAmount = Engine.getCombatModifier(1, 4, 11);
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
                            if(!hasStatusFlag(4))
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
                                                setActive2(isSubtypeSeven());
                                                if(isAttackable(target)
                                                    && state != 3 && state != 4
                                                    && state != 5 && state != 7)
                                                {
                                                    setState(5, true);
                                                }
                                            }

                                            // An isIdle2 unit without an attackable target returns
                                            // to state 1 unless it is in state 0, 1, 2, 6 or 10,
                                            // and its status frame is cleared.
                                            if(!isAttackable(target)
                                                && state != 0 && state != 6
                                                && state != 1 && state != 10 && state != 2)
                                            {
                                                setState(1, true);
                                                setDefending(false);
                                            }
                                        } else
                                        {
                                            if(!isAttackable(target) && state != 8)
                                            {
                                                setState(1, true);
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
                                                    || target.kind == 3 && hasTableEntry() && (target.isWall() || target.isResource())
                                                    || canReachTarget(false)
                                                    || isSubtypeSeven() && (target.kind != 4 || !sameTeam(this, target) || target.isFullHealth())))
                                            {
                                                setActive2(isSubtypeSeven());
                                            }

                                            if(isAttackable(target) && (!isSubtypeSeven() || !target.isFullHealth()))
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
                                                        Engine.slotViews[27],
                                                        target.extraOverlay,
                                                        0, 1);
                                                }
                                            } else
                                            if(isSubtypeSeven())
                                            {
                                                // The threshold is always 300 here, since this
                                                // branch requires isActive2. A farther target is
                                                // chased with state 5; otherwise the target is
                                                // dropped and the unit returns to state 1.
                                                if(isAttackable(target) && distanceToObject(target) > (!isSubtypeSeven() ? 0 : 300))
                                                {
                                                    if(state != 5 && state != 7)
                                                    {
                                                        setState(5, true);
                                                    }
                                                } else
                                                if(state != 1)
                                                {
                                                    target = null;
                                                    setState(1, true);
                                                }
                                            } else
                                            if(state != 8)
                                            {
                                                // A unit with no usable target that is not active2
                                                // goes to state 8 once, with its status frame
                                                // cleared.
                                                setState(8, true);
                                                setDefending(false);
                                            }
                                        }
                                    }

                                    tryAttach(this);
                                }

                                // Outside idle, a damaged unit with skill (2, 7) calls
                                // tryAttackNearby at most once per 1000 ms, using stats[26] as the
                                // repeat timer.
                                if(!Engine.isIdleState() && !isFullHealth() && getResourceCount(2, 7) > 0 && stats[26] <= 0)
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
                                    setState(1, true);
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
                                        if(!Engine.isEmptyRect(cellCache) && !Engine.isEmptyRect(target.areaTags) && Engine.overlaps(cellCache, target.areaTags) && stats[16] == 0)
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
                                                extraOverlay = bindView(6, extraOverlay);
                                                extraOverlay.setPosition(worldToScreenX((cellCache[0] + cellCache[2]) / 2), worldToScreenY((cellCache[1] + cellCache[3]) / 2));
                                            }
                                            // Screen feedback runs only for on-screen units and
                                            // depends on subtype four or the target's kind.
                                            if(Engine.isValidLayout(bounds))
                                            {
                                                if(isSubtypeFour())
                                                {
                                                    Engine.playMeleeSound();
                                                } else
                                                if(target.kind == 4)
                                                {
                                                    Engine.playUnitHitSound();
                                                } else
                                                {
                                                    Engine.playBuildingHitSound();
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
                                            setState(4, true);
                                        else setState(3, true);
                                    }
                                } else
                                {
                                    setState(1, true);
                                    stats[16] = 0;
                                }
                                break;

                            case 4: // '\004'
                                if(!isAttackable(target))
                                {
                                    setState(1, true);
                                    break;
                                }
                                // After the wait, a reachable target is chased in state 5;
                                // otherwise chooseNextAction decides.
                                if(isReady())
                                {
                                    if(canReachTarget(false))
                                    {
                                        setState(5, true);
                                        break;
                                    }
                                    chooseNextAction();
                                }
                                break;

                            case 5: // '\005'
                                {
                                    if(!isAttackable(target))
                                    {
                                        setState(1, true);
                                        break;
                                    }
                                    boolean steppedToward;
                                    // Within 100 and in line of sight, any current movement is
                                    // halted and a cooldown is set toward the target's draw
                                    // position. With no destination in stats[10]/stats[11],
                                    // stepToward picks one.
                                    if(distanceToObject(target) <= 100
                                        && isInLineOfSight(posX, posY, target.getDrawX(), target.getDrawY(), computeRange(false)))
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
                                                setState(13, true);
                                            else
                                                chooseNextAction();
                                            updateTileOccupancy();
                                            break;
                                        }
                                        // An active2 unit that just stepped toward its target goes
                                        // idle instead of facing it.
                                        if(isSubtypeSeven() && steppedToward)
                                        {
                                            setState(1, true);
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
                                                    setState(13, true);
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
                                                setState(13, true);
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
                                                    setState(13, true);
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
                                    GameUnit units[] = !isIdle2() ? allUnits : reserveUnits;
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
                                            int coinCost = Engine.getTableValue(getCapacity(), 6, 0);
                                            Engine.coinCount -= coinCost;
                                        }
                                        Engine.bonusX++;
                                    }
                                    Engine.refreshMap();
                                    addStatusFlag(65536);
                                }
                                break;

                            case 7: // '\a'
                                // For a kind 4 target, (isActive2 and target damaged) must equal
                                // sameTeam. Active2 units thus shoot damaged teammates and other
                                // units shoot enemies.
                                if(isAttackable(target) && (target.kind != 3 || !isIdle2()) && (target.kind != 4 || (isSubtypeSeven() && !target.isFullHealth()) == sameTeam(this, target)))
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
                                            int animId = isSubtypeNine() ? 6 : isSubtypeFive() ? 5 : isSubtypeSeven() ? 8 : 0;
                                            if(isInLowerRange())
                                            {
                                                if(isSubtypeOne())
                                                {
                                                    animId = 1;
                                                } else
                                                if(isSubtypeNine())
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
                                            GameUnit unit = spawnActor(cellCache[0], cellCache[1], spawnX, spawnY, animId, needsParts);
                                            unit.setShooterGroup(group);
                                            // Subtype four shots carry work timers for kind, type
                                            // 53 and stat 0; others get -1 for all three.
                                            if(isSubtypeNine())
                                            {
                                                unit.setWorkTimers(kind, 53, getStatAt(0));
                                            } else
                                            {
                                                unit.setWorkTimers(-1, -1, -1);
                                            }
                                            // Shots are not moving when isActive2 and isIdle2
                                            // differ; otherwise they use movingDefault.
                                            unit.setMoving(isSubtypeSeven() != isIdle2() ? false : movingDefault);
                                            unit.setParent(target);
                                            unit.setShotDamage(getCooldown());
                                        }
                                    }
                                    if(isOwnerReady())
                                    {
                                        stats[16] = 0;
                                        stats[14] = getCostValue();
                                        setState(4, true);
                                    }
                                } else
                                {
                                    setState(1, true);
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
                                        setState(10, true);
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
                                            targetTileX = GameUnit.cursorX;
                                            targetTileY = GameUnit.cursorY;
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
                                        setState(9, true);
                                    }
                                } else
                                {
                                    // With no destination, the unit heads for the target and goes
                                    // straight to state 10.
                                    moveToUnit(target);
                                    setState(10, true);
                                }
                                updateTileOccupancy();
                                if(target != null)
                                {
                                    // The highlight shows only while the target is busy and the
                                    // unit is at it.
                                    if(target.isBusy() && isInsideTarget())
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
                                if(!isInsideTarget() || stats[15] <= 0)
                                {
                                    setState(9, true);
                                    stats[15] = Engine.randomRange(3000, 5000);
                                }
                                break;

                            case 11: // '\013'
                                // When the bounce timer ends, the unit goes idle and its orders
                                // and move offset are cleared.
                                stats[15] -= GLLib.frameTime;
                                if(stats[15] <= 0)
                                {
                                    setState(1, true);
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
                                    setState(5, true);
                                }
                                break;

                            case 13: // '\r'
                                if(!isAttackable(target))
                                {
                                    setState(1, true);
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

    /**
     * Drops only the main animated sprite; extraOverlay is managed separately.
     */
    private void clearDrawable() {
        this.drawable = null;
    }

    /**
     * True when this unit's footprint, placed with its origin at the given cell, covers only free
     * tiles, so a unit that is not yet placed can be moved there.
     */
    private boolean containsCell(int col, int row) {
        return isAreaFree(col, row, getTileWidth(), getTileHeight());
    }

    /**
     * Frame of the horizontal (2x1) wall piece in the band the wall is shown in now: 30..39 while
     * it is in the upper group, otherwise 10..19.
     */
    private int getHorizontalFrame() {
        return isInUpperGroup() ? randomOffset30() : randomOffset10();
    }

    /**
     * Frame of the vertical (1x2) wall piece in the current band: 20..29 or 0..9.
     */
    private int getVerticalFrame() {
        return isInUpperGroup() ? randomOffset20() : randomOffset0();
    }

    /**
     * Team flag in stats[7], the slot that setMoving writes and sameTeam compares.
     */
    private int getTeam() {
        return this.stats[7];
    }

    /**
     * Stores the team of a kind-8 blast in stats[10]; hasTargetLock tests it for 1.
     */
    private void setTeam(int team) {
        this.stats[10] = team;
    }

    /**
     * Damage of a kind-8 effect, which updateByAction deals from stats[9].
     */
    private void setDamage(int damage) {
        this.stats[9] = damage;
    }

    /**
     * Damage of a shot, which tryAttach passes on from stats[8].
     */
    private void setShotDamage(int damage) {
        this.stats[8] = damage;
    }

    /**
     * Group of the unit that fired the shot, kept in stats[5] so tryAttach can skip the shooter's
     * own group and find the shooter again with findByKey.
     */
    private void setShooterGroup(int ownerGroup) {
        this.stats[5] = ownerGroup;
    }

    /**
     * Walk destination of a kind-2 critter in stats[1] and stats[2], read by stepAlongPath.
     */
    private void setDestination(int x, int y) {
        this.stats[1] = x;
        this.stats[2] = y;
    }

    /**
     * True while the boost timer in stats[22] runs (spell 58 frame 4, drained by
     * tickInvulnerable).
     */
    private boolean hasBoost() {
        return this.stats[22] > 0;
    }

    /**
     * Reads back the value that setIgnoreObstacles stores in stats[3].
     */
    private boolean ignoresObstacles() {
        return this.stats[3] == 1;
    }

    /**
     * Pass-through is kept as status flag 4096; while it is set advanceMove lets the unit step on
     * any cell.
     */
    private boolean isPassingThrough() {
        return hasStatusFlag(4096);
    }

    /**
     * Sets or clears the pass-through flag that isPassingThrough reads.
     */
    private void setPassingThrough(boolean flag) {
        if (flag)
            addStatusFlag(4096);
        else
            clearFlags(4096);
    }

    /**
     * Subtype eight jumps over walls (stepToward, state 12), so advanceMove also lets it step on
     * wall cells.
     */
    private boolean isAggressive() {
        return isSubtypeEight();
    }

    /**
     * A building in state 1 is being built for the first time.
     */
    private boolean isConstructing() {
        return hasState(1);
    }

    /**
     * A building in state 2 is being upgraded.
     */
    private boolean isUpgrading() {
        return hasState(2);
    }

    /**
     * Tile index (row * map width + column) of a cell that holds no tile value at all.
     */
    private static boolean isEmptyIndex(int tile) {
        return getTileType(tile % getMapWidth(), tile / getMapWidth()) == 0;
    }

    /**
     * Tile index of a free cell: its tile value carries flag 1, the same test isAreaFree makes for
     * each cell.
     */
    private static boolean isPassableIndex(int tile) {
        return hasFlag(getTileType(tile % getMapWidth(), tile / getMapWidth()), 1);
    }

    /**
     * Status flag 1024, which markHidden sets.
     */
    private boolean isHidden() {
        return hasStatusFlag(1024);
    }

    /**
     * Status flag 65536, set on death and by cancelAction; isAttackable rejects such units.
     */
    private boolean isRemoved() {
        return hasStatusFlag(65536);
    }

    /**
     * Selected buildings (status flag 64) are drawn raised by stats[2] and bounce in the idle
     * state.
     */
    private boolean isEnabled() {
        return hasStatusFlag(64);
    }

    /**
     * Takes the unit off its list and out of the registry it was put in by createUnit, the same
     * way a dying unit leaves.
     */
    private void release() {
        unlink();
        GameUnit[] units = !isIdle2() ? allUnits : reserveUnits;
        removeFromList(units, this);
    }

    /**
     * Picks a new destination next to the target and drops the old path, as state 4 of the critter
     * machine does on entry.
     */
    private void repathToTarget() {
        this.clearMoveTarget();
        this.chooseNearestTarget();
    }

    /**
     * Spell 58 frame 1 poisons a defender: the amount is added to the poison timer in stats[24],
     * which tickPoison drains 5 at a time.
     */
    private void addAccumulated(int amount) {
        this.stats[24] += amount;
    }

    /**
     * A flame hit adds the amount to the burn timer in stats[23], which tickBurn drains 5 at a
     * time.
     */
    private void addExtraDamage(int amount) {
        this.stats[23] += amount;
    }

    /**
     * Shots whose owner pair (stats[17] kind, stats[18] type) is a type-5 or type-8 building or a
     * unit firing type 53 end in the large blast (effect 60 with debris).
     */
    private boolean hasLargeExplosion() {
        return this.stats[17] == 3 && (this.stats[18] == 8 || this.stats[18] == 5)
                || this.stats[17] == 4 && this.stats[18] == 53;
    }

    /**
     * Shots from type-12 and type-13 buildings end in the small blast (effect 59).
     */
    private boolean hasSmallExplosion() {
        return this.stats[17] == 3 && (this.stats[18] == 12 || this.stats[18] == 13);
    }

    /**
     * True while the restore timer in stats[26] (armed by resetCooldowns) is running.
     */
    private boolean hasRestoreTimer() {
        return this.stats[26] > 0;
    }

    /**
     * The type-6 building is tall, so its status icon is lifted by 30 px.
     */
    private boolean hasTopOffset() {
        return isType6();
    }

    /**
     * Type 21 shows its group icon next to the anchor, so its status icon moves 30 px to the
     * right.
     */
    private boolean hasSideOffset() {
        return isType21();
    }

    /**
     * Tutorial steps name the unit they act on by its id.
     */
    private boolean hasUnitFlag(int id) {
        return this.group == id;
    }

    /**
     * True when the unit's type has rows in the data tables, so getStatValue can read them.
     */
    private boolean hasUpgradeStats() {
        int slotID = this.stats[0];
        return Engine.findSlotValue(slotID) != -1 && Engine.findSlotSecondValue(slotID) != -1;
    }

    /**
     * A critter whose animation has more than one frame can show either look, picked in stats[7].
     */
    private boolean hasVariants() {
        return this.host != null && this.host.getFrameCount() > 1;
    }

    /**
     * A critter that rests at home (state 3) instead of wandering: the ones dispatchOrder makes
     * carry 1 in stats[5].
     */
    private boolean isResting() {
        return this.stats[5] == 1;
    }

    /**
     * Critters run while they chase a target (state 4) or go home (state 6).
     */
    private boolean isRunning() {
        return this.state == 4 || this.state == 6;
    }

    /**
     * A critter that waits (state 1) or rests (state 3) shows the frame kept in stats[7].
     */
    private boolean isIdle() {
        return this.state == 1 || this.state == 3;
    }

    /**
     * Area attacks of defenders (isIdle2) leave the buildings alone, since those are their own.
     */
    private boolean ignoresBuildings() {
        return isIdle2();
    }

    /**
     * Shows the critter in the look picked in stats[7].
     */
    private void prepareCritterSprite() {
        this.host.setPalette(this.stats[7]);
    }

    /**
     * Starts a critter with no path, its destination on its own position, and its current tile
     * marked as taken.
     */
    private void prepareCritterPath() {
        this.clearMoveTarget();
        this.setDestination(this.posX, this.posY);
        this.updateTileIndex();
        this.markTile();
    }

    /**
     * Binds this unit to the unit it stays with: the anchor becomes its target and its group is
     * kept in stats[6], which refreshStats looks up with findByKey.
     */
    private void followUnit(GameUnit anchor) {
        this.setParent(anchor);
        this.stats[6] = anchor.group;
    }

    /**
     * Builds a unit from a template at a fixed-point world position; the template keeps its type,
     * the copy gets a fresh id and the position in pixels.
     */
    public static GameUnit createUnit(int x, int y, int[] template) {
        int[] fields = new int[template.length];
        GLLib.arraycopy(template, 0, fields, 0, template.length);
        fields[1] = allocateUnitId();
        fields[2] = GLLib.fromFixed(x);
        fields[3] = GLLib.fromFixed(y);
        return createFromTemplate(fields[0], fields);
    }

    /**
     * Marks the finder's search arrays as used, so the next findPath clears them first.
     */
    private static void resetPathMarks() {
        GameUnit.pathFinder.needsReset = true;
    }

    /**
     * Turns a shot toward the angle (0..255): the facing frame is the eighth of the circle it
     * falls in, counted as directionOf does.
     */
    private void faceAngle(int angle) {
        if (this.host != null) {
            this.host.frame = ((angle - 176) & 255) >> 5;
        }
    }
}
