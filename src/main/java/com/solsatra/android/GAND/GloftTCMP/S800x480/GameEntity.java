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
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class GameEntity
{
    /**
     * Heads of the per-layer chains. list[1] holds the buildings and units that every lookup
     * scans.
     */
    static GameEntity[] list;
    /**
     * Raised by setZOrderSeed together with storing turnCount.
     */
    private static boolean rebuildRequired;
    private static int turnCount;
    /**
     * Shared scratch rectangle written by storeClipRect. Each computeFrameRect call overwrites it.
     */
    private static int[] clipRect;
    private static RenderState renderState;
    int state;
    /**
     * x and y are fixed-point world coordinates. fromFixed gives pixels.
     */
    int x;
    int y;
    /**
     * Next entity in the same layer chain. sortZOrder also reuses it as the link of its temporary
     * chain.
     */
    GameEntity nextNode;
    int team;
    int kind;
    /**
     * Top part of the z-order key, so a larger value sorts after every entity with a smaller one.
     */
    private int layers;
    private int vx;
    private int vy;
    /**
     * anchorX and anchorY are screen pixel positions. updateWorldPosition rebuilds x and y from
     * them by adding the camera.
     */
    int anchorX;
    int anchorY;
    private int yOffset;
    /**
     * Key from the last sortZOrder pass. It tells that pass whether the entity moved.
     */
    private int cachedZOrder;
    int flags;
    /**
     * Slots read in this file: for buildings, data[0] is the kind id and data[8] the encoded
     * level; for movers, data[1] and data[2] are the destination and data[4] is the occupied tile
     * index.
     */
    int[] data;
    /**
     * Collision rectangle checked against another entity's attackRect in applyAreaEffect. Empty
     * rectangles never take a hit.
     */
    private int[] hitRect;
    private int[] attackRect;
    private Sprite sprite;
    private Waypoint waypoint;
    GameEntity target;
    int[] bounds = new int[4];
    
    /**
     * For a building, measures to a point on its rectangle, chosen once and then reused. For
     * anything else, measures centre to centre.
     */
    private int distanceTo(final GameEntity other) {
        int distance;
        if (other.kind == 3) {
            int targetX;
            int targetY;
            // The cached point is used only when both coordinates are positive, so a zero
            // coordinate counts as not yet chosen.
            if (this.data[10] > 0 && this.data[11] > 0) {
                targetX = this.data[10];
                targetY = this.data[11];
            }
            else {
                final int[] rect = this.getTargetRect(other, true);
                // The random x is drawn between the smaller and larger horizontal edge, so
                // rectangles stored with reversed corners still work.
                final int lineX = Engine.randomRange(GLLib.min(rect[0], rect[2]), GLLib.max(rect[0], rect[2]));
                // aim at the point where a vertical line through the target rectangle meets it
                if (Engine.segmentIntersectsRect(lineX, rect[1], lineX, rect[3], rect[0], rect[1], rect[2], rect[3]) == 1) {
                    targetX = GLLib.toFixed(GLLib.getIntersectX());
                    targetY = GLLib.toFixed(GLLib.getIntersectY());
                }
                else {
                    // Without an intersection the building's own position is the target.
                    targetX = other.x;
                    targetY = other.y;
                }
                // The chosen point is remembered, so later calls skip the random pick and the
                // distance stays stable.
                this.setTargetPoint(targetX, targetY);
            }
            distance = Engine.distance(this.x, this.y, targetX, targetY);
        }
        else {
            distance = Engine.distance(this.x, this.y, other.x, other.y);
        }
        return distance;
    }
    
    /**
     * On scaled displays the size is scaled and the passed thickness is replaced by the scaled
     * value of 4, never less than 1.
     */
    private static void drawEllipse(final int centerX, final int centerY, int width, int height, int thickness, final int color) {
        if (Engine.isScaledDisplay()) {
            width = Engine.scale(width);
            height = Engine.scale(height);
            thickness = Engine.scale(4);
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
    private void computeFrameRect(final int rectIndex, final int[] rect) {
        final int anim = this.getAnim();
        final int frame = this.getFrame();
        final int frameId = this.getSheet().getAnimFrame(anim, frame);
        final SpriteSheet sheet = this.getSheet();
        // frameRectStart is a prefix table: the rectangles of a frame are those between its entry
        // and the next one. For example, entries 8 and 10 give two rectangles, indexes 0 and 1.
        if (rectIndex < (sheet.frameRectStart != null ? sheet.frameRectStart[frameId + 1] - sheet.frameRectStart[frameId] : 0)) {
            final SpriteSheet frameSheet = this.getSheet();
            final int transform = this.sprite.transform;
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
            rect[0] += frameSheet.getAnimOffsetX(animFrame);
            rect[1] += frameSheet.getAnimOffsetY(animFrame);
            if (Engine.isScaledDisplay()) {
                rect[0] = rect[0];
                rect[1] = rect[1];
                rect[2] = rect[2];
                rect[3] = rect[3];
            }
            // Moves the rectangle to the entity's pixel position. Width and height then become
            // right and bottom edges before everything goes back to fixed point.
            rect[0] += GLLib.fromFixed(this.x);
            rect[1] += GLLib.fromFixed(this.y);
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
    public static GameEntity findBuildingOfKind(final int buildingKind) {
        GameEntity entity = GameEntity.list[1];
        GameEntity best = null;
        for (; entity != null; entity = entity.nextNode) {
            if (entity.kind == 3 && entity.data[0] == buildingKind) {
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
    private GameEntity getLinkedNeighbor(final int direction) {
        GameEntity neighbor = null;
        int tileX = worldToTileX(this.x, this.y);
        int tileY = worldToTileY(this.x, this.y);
        switch (direction) {
            case 0:
                if (getTileType(tileX, tileY - 1) == 4) {
                    tileY--;
                    final GameEntity found = findEntityOnTile(tileX, tileY, 16);
                    neighbor = found == null || !found.isWall() ? null : found;
                }
                break;
            case 2:
                if (getTileType(tileX + 1, tileY) == 4) {
                    tileX++;
                    final GameEntity found = findEntityOnTile(tileX, tileY, 16);
                    if (found != null && found.isWall()) {
                        neighbor = found;
                    }
                }
                break;
            case 4:
                if (getTileType(tileX, tileY + 1) == 4) {
                    tileY++;
                    final GameEntity found = findEntityOnTile(tileX, tileY, 16);
                    if (found != null && found.isWall()) {
                        neighbor = found;
                    }
                }
                break;
            case 6:
                if (getTileType(tileX - 1, tileY) == 4) {
                    tileX--;
                    final GameEntity found = findEntityOnTile(tileX, tileY, 16);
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
        final int kindId = this.data[0];
        final int levelIndex = this.getLevel() - 1;
        if (levelIndex >= 0) {
            level = levelIndex;
        }
        final int table = Engine.findDataTable(kindId);
        final int row = Engine.findDataRow(kindId);
        int range;
        if (table != -1 && row != -1) {
            range = Engine.getDataValue(table, row, stat, level);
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
    private void setLevel(final int level) {
        this.data[8] = Engine.encodeLevel(level);
        if (this.isSix() && Engine.isProgressionActive()) {
            Engine.upgradeLevel = this.getLevel();
            Engine.openDialog(14);
            Engine.displayedLevel = this.getLevel();
        }
    }
    
    private void assignHp(final int n) {
        this.data[9] = n;
    }
    
    /**
     * Negative values are stored as 0.
     */
    private void setWarpDxNonNegative(final int n) {
        if (n < 0) {
            this.data[6] = 0;
        }
        else {
            this.data[6] = n;
        }
    }
    
    /**
     * Spawns a flying effect child only when the roll is 60 or more. Type 0 uses effect 31, type 1
     * uses effect 30, and any other type spawns nothing. The count is drawn from 4 to 7.
     */
    private void spawnHitSpark(final int type) {
        if (Engine.randomRange(0, 100) >= 60) {
            int count;
            int effectKind;
            if (type == 0) {
                effectKind = 31;
                count = Engine.randomRange(4, 7);
                if (Engine.isEnabled(this.bounds)) {
                    Engine.spawnDeathEffects(13);
                    effectKind = 31;
                }
            }
            else if (type == 1) {
                effectKind = 30;
                count = Engine.randomRange(4, 7);
                if (Engine.isEnabled(this.bounds)) {
                    Engine.spawnDeathEffects(14);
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
                if (this.isSix()) {
                    offsetX = -5120;
                    offsetY = -17920;
                }
                else {
                    offsetY = 0;
                    offsetX = 0;
                }
                // The start point scales with the footprint. For example, a tile width of 2 adds
                // 18432 to x.
                final int startX = this.x + this.getTileWidth() * 9216 + offsetX;
                final int startY = this.y + (this.getTileHeight() - 2) * 6144 + offsetY;
                final GameEntity spawnChild = this.spawnChild(startX, startY, effectKind, count);
                final int endX = startX + Engine.randomRange(-36864, 36864);
                final int endY = startY + Engine.randomRange(-12288, 12288);
                // The addition binds before the shift, so this is the midpoint of startX and endX.
                final int midX = startX + endX >> 1;
                // The control point sits 82944 above whichever of the two points is higher on
                // screen, which makes the path arc upward.
                final int topY = startY <= endY ? startY : endY;
                // trajectory: start point, control point above the middle, end point
                spawnChild.data[2] = 0;
                spawnChild.data[3] = startX;
                spawnChild.data[4] = startY;
                spawnChild.data[5] = midX;
                spawnChild.data[6] = topY - 82944;
                spawnChild.data[7] = endX;
                spawnChild.data[8] = endY;
                // Layer 1 puts the child's z key above every layer-0 entity.
                spawnChild.layers = 1;
            }
        }
    }
    
    public static void resetKind(final int entityKind) {
        resetKindState(entityKind, true);
    }
    
    /**
     * Takes the first unit of this kind that sits at a storage building and moves one count from
     * stored to deployed. The unit is retargeted through findDeployTarget and placed on the new
     * target. At most one unit changes per call, and nothing happens if none qualifies.
     */
    public static void deployUnit(final int unitKind) {
        GameEntity entity = GameEntity.list[1];
        while (entity != null) {
            if (entity.kind != 4 || entity.data[2] != unitKind || entity.target == null || entity.target.kind != 3 || !entity.target.isStorage()) {
                entity = entity.nextNode;
                continue;
            }
            Engine.changeStoredCount(unitKind, -1);
            Engine.changeDeployedCount(unitKind, 1);
            entity.setTarget(findDeployTarget());
            entity.x = entity.target.x;
            entity.y = entity.target.y;
            entity.refreshPlacement();
            break;
        }
    }
    
    /**
     * Reverse of deployUnit: the first unit of this kind in a camp goes back to the kind-11
     * building. The camp's occupancy is lowered before setTarget replaces the camp as target.
     */
    public static void storeUnit(final int unitKind) {
        final GameEntity storage = findBuildingOfKind(11);
        GameEntity entity = GameEntity.list[1];
        while (entity != null) {
            if (entity.kind != 4 || entity.data[2] != unitKind || entity.target == null || entity.target.kind != 3 || !entity.target.isCamp()) {
                entity = entity.nextNode;
                continue;
            }
            Engine.changeStoredCount(unitKind, 1);
            Engine.changeDeployedCount(unitKind, -1);
            entity.target.changeOccupancy(-1);
            entity.setTarget(storage);
            entity.x = storage.x;
            entity.y = storage.y;
            entity.refreshPlacement();
            break;
        }
    }
    
    private int getStatAt(final int n) {
        return this.getResourceCount(n, -1);
    }
    
    private int getKindStatAt(final int n) {
        // The raw resource count, adjusted by Engine for the unit kind in data[2].
        return Engine.adjustStat(this.data[2], n, this.getResourceCount(n, -1));
    }
    
    private void setExtraData(final int n) {
        this.data[25] = n;
    }
    
    private void changeProgress(final int n) {
        // Only entities that ignore buildings accumulate progress.
        if (this.ignoresBuildings()) {
            this.data[24] += n;
        }
    }
    
    private void changeState(final int newState) {
        this.setState(newState, true);
    }
    
    private void setCounterK(final int n) {
        this.data[5] = n;
    }
    
    private void setWarpDx(final int n) {
        this.data[6] = n;
    }
    
    private void setCounterG(final int n) {
        this.data[8] = n;
    }
    
    private void setHp(final int n) {
        this.data[9] = n;
    }
    
    private void setZLayer(final int layers) {
        this.layers = layers;
    }
    
    private void clearStatusFlag(final int mask) {
        this.flags &= ~mask;
    }
    
    private SpriteSheet getSheet() {
        return this.sprite != null ? this.sprite.getSprite() : null;
    }
    
    /**
     * Repairs one layer's order. Entities whose key changed are unlinked and reinserted through
     * linkLayer. The others stay in place.
     */
    public static void sortZOrder(final int layer) {
        GameEntity gameEntity = GameEntity.list[layer];
        GameEntity moved = null;
        while (gameEntity != null) {
            // The successor is saved first, because unlink and the temporary chain overwrite
            // nextNode.
            final GameEntity nextNode = gameEntity.nextNode;
            final int computeZOrderKey = gameEntity.computeZOrderKey();
            // entities whose key changed are taken out and linked in again below
            if (computeZOrderKey != gameEntity.cachedZOrder) {
                gameEntity.cachedZOrder = computeZOrderKey;
                gameEntity.unlink();
                gameEntity.nextNode = moved;
                moved = gameEntity;
            }
            gameEntity = nextNode;
        }
        // The entities left in place must already be in ascending key order. Otherwise a debug
        // break is raised before reinsertion.
        boolean ordered = true;
        for (GameEntity anEntity = GameEntity.list[layer]; anEntity != null; anEntity = anEntity.nextNode) {
            if (anEntity.nextNode != null && anEntity.computeZOrderKey() > anEntity.nextNode.computeZOrderKey()) {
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
            final GameEntity nn = moved.nextNode;
            linkLayer(moved, layer);
            moved = nn;
        }
    }
    
    /**
     * Converts a fixed-point world value to a screen pixel. screenToWorldX and screenToWorldY are
     * the inverse conversions.
     */
    public static int worldToScreenX(final int n) {
        return GLLib.fromFixed(n) - Engine.cameraX;
    }
    
    private int getFrame() {
        return this.sprite != null && this.sprite.getSprite() != null ? this.sprite.getFrame() : -1;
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
        GameEntity.renderState.renderMode = renderMode;
    }
    
    private boolean isAnimFinished() {
        return this.sprite.isFinished();
    }
    
    /**
     * Tile indexes are row-major. For example, with a width of 40, index 85 is column 5, row 2.
     */
    private static boolean isWalkableAt(final int tile) {
        return isWalkable(tile % getWidthValue(), tile / getWidthValue());
    }
    
    private static boolean isOccupiedAt(final int tile) {
        return isOccupied(tile % getWidthValue(), tile / getWidthValue());
    }
    
    private static int tileIndexToWorldX(final int tile) {
        return tileToWorldX(tile % getWidthValue(), tile / getWidthValue());
    }
    
    private static int tileIndexToWorldY(final int tile) {
        return tileToWorldY(tile % getWidthValue(), tile / getWidthValue());
    }
    
    private void queueAction(final int action) {
        this.setCurrentAction(action, true);
    }
    
    /**
     * Highest level among buildings of this kind id, or 0 if there are none.
     */
    public static int maxLevelOfKind(final int n) {
        GameEntity nextNode = GameEntity.list[1];
        int n2 = 0;
        while (nextNode != null) {
            if (nextNode.kind == 3 && nextNode.data[0] == n && n2 < nextNode.getLevel()) {
                n2 = nextNode.getLevel();
            }
            nextNode = nextNode.nextNode;
        }
        return n2;
    }
    
    public static void setZOrderSeed(final int turnCount) {
        GameEntity.turnCount = turnCount;
        GameEntity.rebuildRequired = true;
    }
    
    public static int countOfKind(final int n) {
        GameEntity nextNode = GameEntity.list[1];
        int n2 = 0;
        while (nextNode != null) {
        	if(nextNode.kind == 3 && nextNode.data[0] == n)
                n2++;
        	nextNode = nextNode.nextNode;
        }
        return n2;
    }
    
    private int pathDistanceTo(final GameEntity other) {
        return other.kind == 3 ? this.buildingDistanceTo(other) : Engine.distance(this.x, this.y, other.x, other.y);
    }
    
    /**
     * Skips units when includeUnits is false, and skips buildings when this entity ignores
     * buildings. Units are also skipped when their ally status differs from what affectsAllies
     * asks. Every remaining entity gets its effect frame reset. Only those whose non-empty hitRect
     * overlaps attackRect take damage.
     */
    private void applyAreaEffect(final boolean unused, final boolean includeUnits) {
        GameEntity entity = GameEntity.list[1];
        while (entity != null) {
            if (!includeUnits && entity.kind == 4 || entity.kind == 3 && this.ignoresBuildings() || entity.kind == 4 && this.affectsAllies() != isAlly(this, entity)) {
                entity = entity.nextNode;
                continue;
            }
            entity.setEffectFrame(0);
            if (!Engine.isEmptyRect(entity.hitRect) && Engine.rectsOverlap(this.attackRect, entity.hitRect)) {
                this.applyEffect(entity, this.getDamage(), 0);
            }
            entity = entity.nextNode;
        }
    }
    
    /**
     * On scaled displays the top-left corner is kept and the scaled width and height are added
     * back. Otherwise the rectangle is copied unchanged.
     */
    private static void storeClipRect(final int[] rect) {
        if (Engine.isScaledDisplay()) {
            final int width = Engine.scale(rect[2] - rect[0]);
            final int height = Engine.scale(rect[3] - rect[1]);
            GameEntity.clipRect[0] = rect[0];
            GameEntity.clipRect[1] = rect[1];
            GameEntity.clipRect[2] = width + GameEntity.clipRect[0];
            GameEntity.clipRect[3] = height + GameEntity.clipRect[1];
        }
        else {
            GameEntity.clipRect[0] = rect[0];
            GameEntity.clipRect[1] = rect[1];
            GameEntity.clipRect[2] = rect[2];
            GameEntity.clipRect[3] = rect[3];
        }
    }
    
    /**
     * Returns false whenever feature 10004 is off. Otherwise it samples points from the start
     * toward the end and stops at the first blocked one. The result is false if that point's
     * entity is targetable and on a different team than this entity's target, and true otherwise.
     */
    private boolean isPathClear(int fromX, int fromY, final int toX, final int toY, final int step) {
        final boolean clear = false;
        if (Engine.isFeatureEnabled(10004)) {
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
                if (isBlocked(fromX, fromY)) {
                    final GameEntity blocker = getEntityAtTile(worldToTileX(fromX, fromY), worldToTileY(fromX, fromY));
                    if (isTargetable(blocker) && blocker.team != this.target.team) {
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
    
    private static int getCenterX(final int[] rect) {
        return rect[0] + rect[2] >> 1;
    }
    
    /**
     * The arguments are left column, top row, width, height and tile value. The tiles are written
     * row-major into levelTiles with no bounds check.
     */
    private static void fillTerrain(final int n, final int n2, final int n3, final int n4, final int n5) {
        for (int i = n2; i < n2 + n4; ++i) {
            for (int j = n; j < n + n3; ++j) {
                Engine.levelTiles[getWidthValue() * i + j] = (byte)n5;
            }
        }
    }
    
    /**
     * Null and anything with status flag 65536 are never targetable. Units are also excluded in
     * state 6, and buildings while they are under construction.
     */
    public static boolean isTargetable(final GameEntity entity) {
        boolean targetable = false;
        if (entity != null) {
            if (entity.kind == 4) {
                if (entity.state != 6 && !entity.hasStatusFlag(65536)) {
                    targetable = true;
                }
            }
            else if (entity.kind == 3) {
                if (!entity.isConstructing() && !entity.hasStatusFlag(65536)) {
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
    
    private void updateWorldPosition() {
        this.x = GLLib.toFixed(this.anchorX + Engine.cameraX);
        this.y = GLLib.toFixed(this.anchorY + Engine.cameraY);
    }
    
    /**
     * The key is layers << 20, plus pixel y << 10, plus pixel x. For example, layer 0 with y 100
     * and x 50 gives 102450. This orders entities by row, then by column, as long as x stays below
     * 1024.
     */
    private int computeZOrderKey() {
        return (this.layers << 20) + (GLLib.fromFixed(this.y) << 10) + GLLib.fromFixed(this.x);
    }
    
    private void stopMoving() {
        this.vx = 0;
        this.vy = 0;
    }
    
    private void applyVelocity() {
        this.x += this.vx;
        this.y += this.vy;
    }
    
    private void clearWaypoint() {
        if (this.waypoint != null) {
            this.waypoint.clear();
        }
        this.waypoint = null;
    }
    
    /**
     * Drops the pathfinding buffers and the state object itself. renderState must be created again
     * before setRenderMode or resetRenderMode runs.
     */
    public static void releaseRenderState() {
        if (GameEntity.renderState != null) {
            final RenderState renderState = GameEntity.renderState;
            renderState.ready = false;
            renderState.openList = null;
            renderState.closedList = null;
            renderState.parentList = null;
            renderState.costList = null;
            renderState.scoreList = null;
            renderState.path = null;
            renderState.pathIndex = -1;
            renderState.costMap = null;
            GLLib.gc();
            GameEntity.renderState = null;
        }
    }
    
    private static void resetRenderMode() {
        GameEntity.renderState.renderMode = -18;
    }
    
    public static int getWidthValue() {
        return Engine.mapEntity.data[0];
    }
    
    public static int getHeightValue() {
        return Engine.mapEntity.data[1];
    }
    
    private boolean isFrameSet() {
        return this.data[5] == 0;
    }
    
    private void markTile() {
        this.markTileAt(this.x, this.y, 16);
    }
    
    private void updateTileIndex() {
        final int tileX = worldToTileX(this.x, this.y);
        final int tileY = worldToTileY(this.x, this.y);
        this.data[4] = tileX + tileY * getWidthValue();
    }
    
    /**
     * Among the free tiles, picks the one with the shortest positive path length from here and
     * stores it as the destination in data[1] and data[2]. If no tile has a usable path, a random
     * free tile is used, or the target's position when there are no free tiles, and the entity is
     * flagged blocked.
     */
    private void chooseDestination() {
        if (isTargetable(this.target)) {
            this.target.markTargeted();
            final int freeCount = Engine.getFreeTileCount();
            int bestLength = Integer.MAX_VALUE;
            int bestTile = -1;
            for (int index = 0; index < freeCount; index++) {
                final int tile = (Integer) Engine.freeTiles[index];
                final int tileX = tileIndexToWorldX(tile);
                final int tileY = tileIndexToWorldY(tile);
                setRenderMode(-26);
                final int length = pathLength(this.x, this.y, tileX, tileY, 0);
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
                this.data[1] = tileX + 9216;
                this.data[2] = tileY;
            }
            else {
                if (freeCount > 0) {
                    final int pick = Engine.randomRange(0, freeCount - 1);
                    final int tile = (Integer) Engine.freeTiles[pick];
                    this.data[1] = tileIndexToWorldX(tile);
                    this.data[2] = tileIndexToWorldY(tile);
                }
                else {
                    this.data[1] = this.target.x;
                    this.data[2] = this.target.y;
                }
                this.setBlocked(true);
            }
        }
    }
    
    private boolean isFinished() {
        return this.data[3] == 1;
    }
    
    /**
     * Steps toward the destination, which a waypoint overrides. Running uses speed 1024, otherwise
     * 512, both scaled by Engine. When the tile changes, occupancy marks move with the entity. The
     * result is moveTowards' arrival flag.
     */
    private boolean updateMovement() {
        if (this.waypoint != null) {
            this.setDestination(this.waypoint.x, this.waypoint.y);
        }
        final boolean arrived = this.moveTowards(this.data[1], this.data[2], Engine.scaleSpeed(this.isRunning() ? 1024 : 512));
        if (worldToTileX(this.x, this.y) + worldToTileY(this.x, this.y) * getWidthValue() != this.data[4]) {
            // free the previously marked tile and mark the current one
            final int tileX = this.data[4] % getWidthValue();
            final int tileY = this.data[4] / getWidthValue();
            final int worldX = tileToWorldX(tileX, tileY);
            final int worldY = tileToWorldY(tileX, tileY);
            // The old tile is released only if it still carries this entity's mark 16. The new
            // tile is claimed only if it is currently marked 1.
            if (getTileMark(worldX, worldY) == 16) {
                this.markTileAt(worldX, worldY, 1);
            }
            if (getTileMark(this.x, this.y) == 1) {
                this.markTile();
            }
            // data[4] is updated last, because the release above still needs the old index.
            this.updateTileIndex();
        }
        // Standing on a type-4 tile lifts the drawing 20 pixels.
        if (getTileType(worldToTileX(this.x, this.y), worldToTileY(this.x, this.y)) == 4) {
            this.yOffset = -20;
        }
        else {
            this.yOffset = 0;
        }
        return arrived;
    }
    
    /**
     * While progression is active, raises every wall below its maximum level by one and resets its
     * idle animation. If any wall changed, effect 28 plays once, and the device vibrates unless it
     * is a low-end one.
     */
    public static void levelUpWalls() {
        if (Engine.isProgressionActive()) {
            GameEntity entity = GameEntity.list[1];
            boolean upgraded = false;
            for (; entity != null; entity = entity.nextNode) {
                if (entity.kind == 3 && entity.isWall() && entity.getLevel() < entity.getMaxLevel()) {
                    entity.setLevel(entity.getLevel() + 1);
                    entity.setAnimation(entity.getIdleAnim(), -1);
                    upgraded = true;
                }
            }
            if (upgraded) {
                Engine.spawnDeathEffects(28);
                if (!Engine.isLowEndDevice(Engine.deviceName)) {
                    Engine.vibrate();
                }
            }
        }
    }
    
    private void drawLevelBadge() {
        // Draws nothing for walls or for entities that are being placed, dead or hidden, or that
        // are constructing and already ready. Flag 512 hides non-camps. In edit mode only camps,
        // entities where isSix holds, and unfinished construction or upgrades are drawn.
        if ((!Engine.isEditMode() || this.isCamp() || this.isSix() || !this.isReady() && (this.isConstructing() || this.isUpgrading())) && (this.isCamp() || !this.hasStatusFlag(512)) && !this.isWall() && !this.isBeingPlaced() && !this.isDead()
                && !this.isHidden() && (!this.isConstructing() || !this.isReady())) {
            this.getTileWidth();
            final int tileHeight = this.getTileHeight();
            SpriteSheet badge = Engine.slotViews[14];
            // The frame comes from the footprint height: a height of 3 gives frame 12 of slot 14.
            // Camps use their level clamped to 1..10, plus 13, so level 4 gives frame 17.
            int frame = tileHeight + 10 - 1;
            if (this.isCamp()) {
                frame = Engine.clamp(this.getLevel(), 1, 10) + 14 - 1;
            }
            if (!this.isReady() && (this.isConstructing() || this.isUpgrading())) {
                // Unfinished construction or upgrades use slot 44, at frame height minus 1.
                badge = Engine.slotViews[44];
                frame = tileHeight + 0 - 1;
            }
            Engine.beginScaledDraw();
            // The draw point is anchorX and anchorY, read after updateScreenPosition.
            this.updateScreenPosition();
            final int screenX = this.anchorX;
            final int screenY = this.anchorY;
            badge.paintFrame(GLLib.graphics, frame, screenX, screenY, 0);
            Engine.endScaledDraw();
        }
    }
    
    /**
     * Returns the upgrading building with the lowest completion percentage. On a tie it keeps the
     * first one found, and it returns null when nothing is upgrading.
     */
    public static GameEntity findLeastUpgraded() {
        GameEntity result = null;
        GameEntity entity = GameEntity.list[1];
        int best = Integer.MAX_VALUE;
        while (entity != null) {
            if (entity.kind == 3 && entity.isUpgrading()) {
                final int duration = entity.getUpgradeDuration();
                final int percent = Engine.percent(duration - entity.getUpgradeRemaining(), duration);
                if (percent < best) {
                    result = entity;
                    best = percent;
                }
            }
            entity = entity.nextNode;
        }
        return result;
    }
    
    private void updateWallFrame() {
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
                this.setAnimation(Engine.clamp(this.getLevel(), 1, 10) + WallTables.linkFrames[index][1] - 1, -1);
                break;
            }
        }
    }
    
    /**
     * True for any nonzero data[3]. isFinished needs exactly 1.
     */
    private boolean isStarted() {
        return this.data[3] != 0;
    }
}
