/**
 * The zone's actors, spawned from the map's objects and paths. kind is a bit set: bit 1 marks a
 * thrower (it throws LevelData unit 1 and catches it again, and is solid while hidden), bit 8 an
 * object with variants. Kinds 0 to 3 take their sheet, animations, stats and hit boxes from the
 * matching three rows of GameConstants.levelData; a kind without rows (9) is not spawned.
 *
 * GameConstants parameter rows are read as: [0] health, [1] attack, [2] defence, [8] pause at
 * a span end (ms), [9] time between throws (ms), [10] walking speed (px per second), [11] the
 * chance (%) of a drop when it dies.
 */
public final class Actor implements Cell {
    static final int HIDDEN = 0;
    static final int ACTIVE = 2;
    static final int DYING = 3;
    static final int GONE = 4;
    // Layer of LayerManager that actors are drawn in.
    static final int LAYER = 2;

    static Actor[] actors;
    static SpriteSheet[] sheets;
    static TileMap[] animations;

    boolean active;
    int kind;
    int variant;
    // Trigger bits set by updateEntities for one frame: 1 player inside area 4, 2 inside area 8.
    int flags;
    // The thrown unit once it may be caught (see update); updateEntities frees and unlinks it.
    Unit unit;
    private Unit thrown;

    // 16.16 position; prevPos holds the previous frame's.
    int posX;
    int posY;
    int[] prevPos = new int[2];
    // Tween run by the main loop: from (fromX, fromY) to (destX, destY) in px over moveLength ms.
    boolean moving;
    int moveTime;
    int moveLength;
    int destX;
    int destY;
    int fromX;
    int fromY;
    int easeMode;

    private int minX;
    private int maxX;
    private int facing;
    private int state;
    private int stateTime;
    private int waitTime;
    private int hurtTime;
    private int health;
    private int animIndex;
    private int frameIndex;
    private int areas;
    private int[] animMap;
    private int[] params;
    private int[] hitAreas;

    static void initActors() {
        if (actors == null) {
            // As many actors as updateEntities has slots for them.
            actors = new Actor[35];
            for (int i = 0; i < actors.length; i++) {
                actors[i] = new Actor();
            }
        }
        reset();
        // A sheet or animation that fails to load leaves a null slot, and its actors are not
        // drawn.
        sheets = Unit.loadSheets(GameConstants.itemIds);
        animations = Unit.loadAnimations(GameConstants.itemData);
        Unit.loadAssets();
    }

    /**
     * Frees every actor.
     */
    static void reset() {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].active = false;
            actors[i].state = GONE;
            actors[i].unit = null;
            actors[i].thrown = null;
        }
    }

    /**
     * x, y are the position in px. A path walker passes x1 < x2 and patrols that span at height
     * y, starting at x1; an object passes x1 = x2 = 0 and stands at x. Returns null when the kind
     * has no data or all actors are in use.
     */
    static Actor spawn(int kind, int x, int y, int x1, int x2) {
        if (kind * 3 + 2 >= GameConstants.levelData.length) {
            return null;
        }
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (!a.active) {
                a.kind = kind;
                a.variant = 0;
                a.animMap = GameConstants.levelData[kind * 3];
                a.params = GameConstants.levelData[kind * 3 + 1];
                a.hitAreas = GameConstants.levelData[kind * 3 + 2];
                a.areas = 0;
                for (int k = 1; k < a.hitAreas.length; k += 8) {
                    a.areas |= a.hitAreas[k];
                }
                a.minX = x1;
                a.maxX = x2;
                a.posX = (x2 > x1 ? x1 : x) << 16;
                a.posY = y << 16;
                a.prevPos[0] = a.posX;
                a.prevPos[1] = a.posY;
                a.moving = false;
                a.facing = 1;
                a.health = a.params[0];
                a.flags = 0;
                a.waitTime = 0;
                a.hurtTime = 0;
                a.unit = null;
                a.thrown = null;
                a.animIndex = -1;
                a.active = true;
                a.setState(HIDDEN);
                return a;
            }
        }
        return null;
    }

    boolean hasVariants() {
        return (kind & 8) != 0;
    }

    /**
     * Registers the actor for collisions. Walkers appear at once; objects stay hidden until the
     * player bumps into them or hits them (onContact).
     */
    void start() {
        DOSMidlet.addEntity(2, this);
        if (maxX > minX) {
            setState(ACTIVE);
        }
    }

    /**
     * Called once a frame after the main loop has run the tween.
     */
    void update() {
        int dt = DOSMidlet.clampedFrameTime;
        stateTime += dt;
        hurtTime -= dt;
        if (animIndex != -1 && animations[animIndex] != null) {
            frameIndex = animations[animIndex].advance(frameIndex, dt);
        }
        if (unit != null && !unit.active) {
            unit = null;
        }
        if (thrown != null) {
            if (!thrown.active) {
                thrown = null;
            } else if (thrown.stateTime > 300) {
                // Linked only once it is well on its way, so it is not caught as it leaves.
                unit = thrown;
                thrown = null;
            }
        }
        switch (state) {
        case ACTIVE:
            if (posX != prevPos[0]) {
                facing = posX > prevPos[0] ? 1 : -1;
            } else if ((flags & 3) != 0) {
                facing = DOSMidlet.worldX > posX ? 1 : -1;
            }
            if (maxX > minX && !moving) {
                if (waitTime > 0) {
                    waitTime -= dt;
                } else {
                    int x = posX >> 16;
                    // Walks to the far end, or towards the player while they are in a trigger
                    // area, then pauses.
                    int dest = x < maxX ? maxX : minX;
                    if ((flags & 3) != 0) {
                        dest = DOSMidlet.worldX > posX ? maxX : minX;
                    }
                    if (dest != x && params[10] > 0) {
                        fromX = x;
                        fromY = posY >> 16;
                        destX = dest;
                        destY = fromY;
                        moveTime = 0;
                        moveLength = (dest > x ? dest - x : x - dest) * 1000 / params[10];
                        easeMode = 0;
                        moving = true;
                        waitTime = params[8];
                    }
                }
            }
            if ((kind & 1) != 0 && (flags & 1) != 0 && unit == null && thrown == null && stateTime > params[9]) {
                thrown = Unit.spawnUnit(1, posX, posY - (12 << 16), facing, 0, 1, params[1]);
                stateTime = 0;
            }
            break;
        case DYING:
            if (stateTime > 600) {
                setState(GONE);
            }
            break;
        }
        flags = 0;
    }

    /**
     * Queues the actors for LayerManager. A dying actor blinks.
     */
    static void drawAll() {
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a.active && a.state != HIDDEN && a.animIndex != -1 && (a.state != DYING || (a.stateTime / 100 & 1) == 0)) {
                TileMap anim = animations[a.animIndex];
                SpriteSheet sheet = sheets[a.animMap[0]];
                if (anim != null && sheet != null) {
                    LayerManager.add(LAYER, anim, sheet, a.frameIndex, (a.posX >> 16) - DOSMidlet.cameraX, (a.posY >> 16) - DOSMidlet.cameraY, a.facing > 0 ? 0 : 4);
                }
            }
        }
    }

    private void setState(int st) {
        state = st;
        stateTime = 0;
        if (st >= DYING) {
            moving = false;
        }
        if (st == GONE) {
            active = false;
            unit = null;
            thrown = null;
        }
        // animMap is the sheet index followed by (state, animation) pairs. A hidden actor takes
        // the active animation, whose hit boxes make it solid.
        int look = st == HIDDEN ? ACTIVE : st;
        for (int i = 1; i < animMap.length; i += 2) {
            if (animMap[i] == look && animMap[i + 1] != animIndex) {
                animIndex = animMap[i + 1];
                frameIndex = 1;
            }
        }
    }

    boolean isDead() {
        return state == DYING;
    }

    boolean isHidden() {
        return state == HIDDEN;
    }

    /**
     * True when there is nothing for updateEntities to catch: the actor is gone or has no unit
     * linked.
     */
    boolean isRemoved() {
        return !active || unit == null;
    }

    public final boolean isDone() {
        return !active;
    }

    /**
     * Hidden actors offer their body (solid) and trigger areas, active ones all their areas,
     * dying ones none.
     */
    public final int getFlags() {
        switch (state) {
        case HIDDEN:
            return areas & ~2;
        case ACTIVE:
            return areas;
        }
        return 0;
    }

    public final boolean getBox(int[] box, int offset, int area) {
        return Unit.fillBox(hitAreas, animIndex, frameIndex, posX, posY, facing, box, offset, area);
    }

    public final int getStat(int index) {
        return index == 0 ? params[1] : params[2];
    }

    /**
     * The player touched or hit the actor: it shows itself and turns to them.
     */
    public final void onContact() {
        facing = DOSMidlet.worldX > posX ? 1 : -1;
        if (state == HIDDEN) {
            setState(ACTIVE);
        }
    }

    /**
     * Takes damage, at most once every 500 ms, and dies at zero health.
     */
    public final void takeDamage(int damage) {
        if (state != ACTIVE || hurtTime > 0) {
            return;
        }
        hurtTime = 500;
        health -= damage;
        if (health <= 0) {
            setState(DYING);
            DOSMidlet.randomSpawn(kind, params[11], posX, posY);
        }
    }
}
