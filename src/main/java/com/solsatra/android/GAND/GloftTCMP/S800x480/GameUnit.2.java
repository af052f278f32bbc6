/*
 * Models map entities (buildings, units, props, effects and terrain markers) as GameUnit nodes
 * chained through next, each built from an integer template and given a stats array whose size and
 * slot meanings depend on kind. All units share static state: the list heads in unitLists, the
 * terrain bytes in mapBuffer, the walkability mask, the path finder held in listener, and the
 * autoAttack flag raised whenever something is hit. Positions are fixed-point world coordinates.
 * toCellX/toCellY and toPixelX/toPixelY convert between those and isometric map cells, and the
 * damage, path and placement code all build on that conversion. initArrays must run before any
 * lookup walks unitLists.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class GameUnit {
    /**
     * Singly linked chain; findByKey and adjustCount walk it from unitLists[1] until null.
     */
    GameUnit next;
    /**
     * Chooses the stats layout in create (0 to 8); an unrecognised template kind is stored as -1.
     */
    int kind;
    /**
     * Key matched by findByKey; copied from template slot 1.
     */
    int group;
    /**
     * Fixed-point world coordinates; create converts template pixels or flagged map cells into
     * this form.
     */
    int posX;
    int posY;
    /**
     * Draw ordering value: create sets -10 for kind 0, 10 for kind 7 and 2 for prop sprite 32, and
     * explosion blasts are forced to -10.
     */
    private int layer;
    /**
     * Jump velocity set in CRC2ActionOnUnit from the angle away from an attacker, just before
     * entering state 11.
     */
    private int velX;
    private int velY;
    Sprite drawable;
    private Sprite host;
    /**
     * Two list heads allocated by initArrays; every traversal shown here starts at index 1.
     */
    static GameUnit[] unitLists;
    /**
     * Recorded at creation for type-7 and type-20 buildings made while the touch is held.
     */
    long startTime2;
    GameUnit target;
    /**
     * Slot meanings depend on kind: for kind 3, slot 0 is the sprite and slot 1 the frame, 6 is
     * hp, 22 and 23 hold stored secondary and primary resources, and 24 and 25 hold their rates.
     */
    int[] stats;
    private Sprite extraOverlay;
    private MoveOrder path;
    int state;
    private static int[] pathX;
    private static int[] pathY;
    /**
     * Path finder whose cells and width AStar2 decodes; while it is null AStar2 returns -1 without
     * searching.
     */
    private static GameState listener;
    /**
     * One terrain byte per cell at row * mapWidth + col; kind-1 units stamp the bit 1 << stats[0]
     * over their area when created.
     */
    static byte[] mapBuffer;
    /**
     * Tile bits that make a cell unwalkable; any one of them set is enough to block.
     */
    private static int blockMask;
    /**
     * Raised when a building or unit takes a hit, just before reassignTargets runs.
     */
    private static boolean autoAttack = false;
    /**
     * While set, create skips the wall sprite and the selection marker for new buildings.
     */
    private static boolean pendingLoad;

    /**
     * Takes damage from stats[6] and, unless the tutorial rule applies, pays out stored resources
     * in proportion to the damage relative to max hp. Nothing happens once the building is
     * destroyed.
     */
    private void applyBuildingDamage(final int damage, final int source) {
        int storageSlot = -1;
        if (!this.isDestroyed()) {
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
                if (hp <= (this.getMaxHp() << 1) / 3) {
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
            else if (!this.isDestroyed()) {
                // Reached only when hp was already zero or below before this hit; status 6 is
                // applied if the building is not yet destroyed.
                this.changeStatus(6);
            }
            // The tutorial building pays a flat 4 of each resource whatever the damage, and shows
            // the effect only while progress is below the level's third goal column.
            if (Engine.isTutorialMode() && this.stats[0] == 24 && this.getStage() == 2) {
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
                if (this.isPrimaryCollector() || this.isSecondaryCollector() || this.isType20() || this.isType7()) {
                    int rateSlot;
                    if (!this.isSecondaryCollector() && !this.isType20()) {
                        if (!this.isPrimaryCollector() && !this.isType7()) {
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
                    final int share = damage * 1000 / this.getMaxHp() * rate / 1000;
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
                    if (!this.isPrimaryCollector() && !this.isType7()) {
                        if (this.isSecondaryCollector() || this.isType20()) {
                            Engine.addSecondaryResource(amount);
                            this.spawnResourceEffect(0);
                        }
                    }
                    else {
                        Engine.addPrimaryResource(amount);
                        this.spawnResourceEffect(1);
                    }
                    this.stats[storageSlot] -= amount;
                    this.updateStorageDisplay();
                }
                // Main storage pays both resources, using a 10000 scale instead of 1000.
                if (this.isMainStorage()) {
                    final int primaryRate = this.stats[25];
                    final int secondaryRate = this.stats[24];
                    // Example: 50 damage on 2000 max hp at primary rate 40000 gives 50*10000/2000
                    // = 250, then 250*40000/10000 = 1000, plus 40000/10000 + 1 = 5, for 1005.
                    final int primaryShare = damage * 10000 / this.getMaxHp() * primaryRate / 10000;
                    final int secondaryShare = damage * 10000 / this.getMaxHp() * secondaryRate / 10000;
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
        int angle = GLLib.atan2(dx, dy);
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
        pathY = new int[4];
    }

    public static GameUnit findOrCreate(final int kind, final int ownerId) {
        // Finds the first unit whose group equals ownerId; createNear receives null when none
        // matches.
        final GameUnit sibling = findByKey(1, ownerId);
        return createNear(kind, sibling);
    }

    private void setTimers(final int first, final int second) {
        this.stats[10] = first;
        this.stats[11] = second;
    }

    /**
     * Clears the host animation with (-1, 1) before applying the new pair, so the animation
     * restarts; does nothing when there is no host.
     */
    private void notifyView(final int a, final int b) {
        if (this.host != null) {
            this.host.setAnim(-1, 1);
            this.host.setAnim(a, b);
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
        return v.getRenderer() == Engine.slotViews[29];
    }

    private static int tileAt(final int col, final int row) {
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

    private static int tileAtPixel(final int x, final int y) {
        return tileAt(toCellX(x, y), toCellY(x, y));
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
        return !hasFlag(tileAt(col, row), GameUnit.blockMask);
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

    private void spawnExplosion(final int x, final int y) {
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
        if (Engine.isIdleState() || Engine.isInGame() || !isRemoteOwned()) {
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
        else if (Engine.isSoundEnabled()) {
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

    private void CRC2ActionOnUnit(final GameUnit unit, final int resHp, final int param) {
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
                                        final int jumpAngle = GLLib.atan2(this.posX - target.posX, this.posY - target.posY);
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
                if (!pendingLoad) {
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

    private int AStar2(final int x1, final int y1, final int x2, final int y2, final int mode) {
        int path;
        if (GameUnit.listener == null) {
            path = -1;
        }
        else {
            // A positive count builds a fresh MoveOrder chain; zero or below leaves the existing
            // orders untouched.
            path = countPathCells(x1, y1, x2, y2, mode);
            if (path > 0) {
                this.path = new MoveOrder();
                MoveOrder node = this.path;
                // Nodes are linked from cells[path-1] down to cells[0]; each cell index splits
                // into column idx % width and row idx / width.
                for (int i = path - 1; i >= 0; --i) {
                    GameState finder = GameUnit.listener;
                    GLLib.syncState();
                    final int cellX = finder.cells[i] % finder.width;
                    finder = GameUnit.listener;
                    GLLib.syncState();
                    final int cellY = finder.cells[i] / finder.width;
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
            GameUnit.listener.findPath(xx, yy, direction, cx, cy, offx, offy, dx, dy, false);
            resetPathMarks();
            path = GameUnit.listener.getPathLength() - 1;
        }
        else {
            final GameState finder = GameUnit.listener;
            // Mode 0 searches the whole finder grid with direction 3.
            finder.findPath(xx, yy, 3, cx, cy, 0, 0, finder.width, finder.height, false);
            resetPathMarks();
            path = GameUnit.listener.getPathLength() - 1;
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
            final int x_scro = xx * Engine.savedIndex / Engine.getScrollPos();
            final int y_scro = yy * Engine.savedIndex / Engine.getScrollPos();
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
                        if (i < Engine.getHighScore()) {
                            // objectPool holds the marked cell indexes, getHighScore of them; the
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
                    u.posX = getXFromIndex(temp);
                    u.posY = getYFromIndex(temp);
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
}
