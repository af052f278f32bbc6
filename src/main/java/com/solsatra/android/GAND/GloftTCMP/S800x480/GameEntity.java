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
     * Raised by startResumeCountdown together with storing turnCount.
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
    
    private void setCounterG(final int n) {
        this.data[8] = n;
    }
    
    private void setHp(final int n) {
        this.data[9] = n;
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
    
    private void queueAction(final int action) {
        this.setCurrentAction(action, true);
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
    
    private boolean isFrameSet() {
        return this.data[5] == 0;
    }
    
    private boolean isFinished() {
        return this.data[3] == 1;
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
    
    /**
     * True for any nonzero data[3]. isFinished needs exactly 1.
     */
    private boolean isStarted() {
        return this.data[3] != 0;
    }
}
