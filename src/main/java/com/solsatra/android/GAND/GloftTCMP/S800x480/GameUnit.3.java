/*
 * Keeps the map's units and the shared state that acts on them. Units are linked through next into
 * two lists. activeObject is the selected unit, and a saved position serves as the origin when it
 * is dragged. initWorld sets up one shared path finder, resumes id numbering, spawns units,
 * workers and visitors, and rebuilds occupancy. updateAll runs every frame: it updates every
 * unit's behavior, keeps a placement overlay under the selected unit, and handles one-shot flags.
 * Touch handling moves or drags the selected unit, and scrollToSelected moves the camera to it.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class GameUnit {
    /**
     * Placement overlay under a selected kind-3 unit; updateAll creates it when first needed and
     * sets it back to null whenever no such unit is selected.
     */
    static Sprite overlayView;
    /**
     * The selected unit; the touch, camera and overlay code all act on it and check it for null
     * first.
     */
    static GameUnit activeObject;
    /**
     * Holds the selected unit's posX as saved by centerCameraOnSelected; handleSelectionInput adds
     * the drag delta to it.
     */
    private static int lastTick;
    /**
     * Holds the selected unit's posY, saved and used together with lastTick.
     */
    private static int frameTick;
    /**
     * Replaced by a new 30-slot array, with its count set to zero, on every initWorld.
     */
    private static GameUnit[] unitQueue;
    private static int unitQueueCount;
    private static boolean mapLoaded;
    /**
     * Heads of the unit lists linked by next; updateAll walks indexes 0 and 1, while id and spawn
     * counting scan only index 1.
     */
    static GameUnit[] unitLists;
    private static boolean inputLocked;
    private static boolean pendingRefresh;
    private static boolean keyLocked;
    /**
     * Grown in initWorld to hold at least one byte per map cell.
     */
    static byte[] cellMap;
    private static boolean rebuildRequired;
    /**
     * Countdown lowered by each frame's time in updateAll while not idle and keyLocked is set.
     */
    private static int turnCount;
    /**
     * When set, updateAll restarts the overlay animation; it is cleared only once a disabled
     * selected unit has had stats[2] and stats[3] reset.
     */
    private static boolean dirty;
    /**
     * Next unit id to hand out; initWorld sets it to one above the highest id in list 1.
     */
    private static int scrollOffset;
    /**
     * Created once and reconfigured on every initWorld.
     */
    private static PathFinder pathFinder;

    int posX;
    int posY;
    int anchorX;
    int anchorY;
    int kind;
    int unitId;
    int[] stats;
    /**
     * Stays -1 unless set elsewhere; isIdle3 tests for it, and such units get only one behavior
     * update per frame in fast mode.
     */
    private int layerIndex = -1;
    private Sprite host;
    Sprite drawable;
    private Sprite labelView;
    private Sprite extraOverlay;
    /**
     * Link to the following unit in its unitLists chain.
     */
    GameUnit next;

    /**
     * Returns the counter and then increments it; after initWorld finds a highest id of 7, the
     * first call returns 8 and the next returns 9.
     */
    private static int allocateUnitId() {
        return GameUnit.scrollOffset++;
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
                    this.placeViewAt(this.labelView, this.anchorX, this.anchorY - this.stats[2], this.host.flags);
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
                if (!this.isFirstTypeCheck(this.drawable) && !this.isKind30(this.drawable)
                        && !(this.drawable.getSprite() == Engine.sprites[35] && this.drawable.getSpriteId() == 0)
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
                } else if (this.extraOverlay.getSprite() == Engine.sprites[27]) {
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
                    Engine.pushDrawState();
                    Engine.sprites[46].paintFrame(GLLib.graphics, frameId, imgX, imgY, 0);
                    Engine.popDrawState();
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

            if (this.isCarrier() && this.hasCarry()) {
                range = range * 175 / 100;
            }

            if (!Engine.isIdleState()) {
                int bonus = 0;
                if (Engine.testHit(1, 0, false) && this.isTypeTwo()) {
                    bonus += Engine.getBonus(1, 0, 10);
                }

                if (Engine.testHit(1, 4, false)) {
                    bonus += Engine.getBonus(1, 4, 10);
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
        byte[] cells = Engine.mapCells;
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
        finder.fastDiagonalCost = 8;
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
            if (unit.unitId > maxId) {
                maxId = unit.unitId;
            }
        }

        // Ids 3, 7 and 5 in list 1 give 8; an empty list gives 1.
        scrollOffset = maxId + 1;
        unitQueue = new GameUnit[30];
        unitQueueCount = 0;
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
                    int interval = Engine.getSpawnParam(type, 6) * 1000;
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
                        unit.setAwake(false);
                        unit.registerOnMap();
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
                    if (!Engine.isGuest(Engine.deviceName)) {
                        Engine.saveGame();
                    }
                }
            }
        }

        // Occupancy is rebuilt after spawning, so the new units are counted.
        updateOccupancy(false);
        cellMap = Engine.ensureCapacity(cellMap, getMapWidth() * getMapHeight());
        inputLocked = false;
        pendingRefresh = false;
        if (Engine.isIdleState()) {
            Engine.resetCounter(Engine.counterId);
            for (GameUnit unit = unitLists[1]; unit != null; unit = unit.next) {
                // Only busy kind-3 units that are not moving, locked, pending or in state three
                // are put on the schedule again.
                if (unit.kind == 3 && !unit.isMoving() && !unit.isLocked() && !unit.isPending() && unit.isBusy() && !unit.isStateThree()) {
                    scheduleUnit(unit);
                }
            }
        }

        if (Engine.isIdleState()) {
            for (int type = 0; type < 10; type++) {
                int count = Engine.getWorkerCount(type);
                for (int n = 0; n < count; n++) {
                    // Each of the ten worker types gets its stored count of workers, each with a
                    // follower bound to it.
                    GameUnit worker = spawnWorker();
                    createFollower(type, worker).followUnit(worker);
                    worker.setState(1);
                }
            }
        }

        if (Engine.isIdleState()) {
            // Visitors need a type 11 unit to follow; none are made if no such unit exists.
            GameUnit target = findUnitOfType(11);
            if (target != null) {
                int length = Engine.visitorCounts.length;
                for (int type = 0; type < length; type++) {
                    int count = Engine.visitorCounts[type];
                    for (int n = 0; n < count; n++) {
                        GameUnit visitor = createFollower(type, target);
                        visitor.followUnit(target);
                        int cellX;
                        int cellY;
                        do {
                            cellX = Engine.randomRange(0, getMapWidth() - 1);
                            cellY = Engine.randomRange(0, getMapHeight() - 1);
                        } while (isCellBlocked(cellX, cellY));

                        // Visitors go to random unblocked cells, with x shifted by the same 9216
                        // that drag handling adds to the saved origin.
                        visitor.posX = toPixelX(cellX, cellY) + 9216;
                        visitor.posY = toPixelY(cellX, cellY);
                    }
                }
            }
        }

        // The map state is reset only after all units exist.
        setMapState(0);
    }

    public static void centerCameraOnSelected() {
        if (activeObject != null) {
            // With nothing selected, the saved origin keeps its old values.
            lastTick = activeObject.posX;
            frameTick = activeObject.posY;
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
                    int worldX = gRows + lastTick + 9216;
                    int worldY = gCols + frameTick;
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
        this.placeView(this.host, this.host.flags);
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
            overlayView.update(GLLib.frameTime);
        }

        if (activeObject != null && !activeObject.isEnabled() && dirty) {
            activeObject.stats[2] = 0;
            activeObject.stats[3] = 2;
            dirty = false;
        }

        // mapLoaded is a one-shot: it enters carry mode and plays a sound chosen by the unit's
        // type once, then clears itself.
        if (mapLoaded) {
            if (activeObject != null && !activeObject.isStateThree()) {
                Engine.setCarryMode(true);
                if (activeObject.isType38Or41()) {
                    Engine.playScreenSound(44);
                } else {
                    Engine.playScreenSound(21);
                }
            }

            mapLoaded = false;
        }

        if (!Engine.isIdleState() && keyLocked) {
            turnCount -= GLLib.frameTime;
            // When the countdown ends and a rebuild is required, input is unlocked, the engine
            // goes idle and is made active, and a fade starts at 255 with a step of -25.
            if (turnCount <= 0 && rebuildRequired) {
                rebuildRequired = false;
                inputLocked = false;
                Engine.onIdle();
                Engine.setActive(true);
                Engine.startFade(255, -25);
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
}
