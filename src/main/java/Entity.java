/**
 * Keeps a fixed pool of ten entities whose behaviour comes from per-type tables in
 * Assets.entityData: an animation map, a property list and a hitbox list per type. initialize must
 * run before spawn, which fills the first free slot and enters state 0. Each frame updateAll
 * advances every active entity by clampedFrameTime, computing its position from its start point
 * and the time spent in its current state, with one formula per movement kind in properties[0]. An
 * entity leaves the pool by entering state 4, either when it leaves the level or view, when it
 * hits terrain or when its health runs out; drawAll paints the rest through their current
 * SpriteLayout. Positions are 16.16 fixed point, shifted down to pixels for drawing and hitboxes.
 */
public final class Entity implements Drawable {
    boolean active;
    // Positions and velocities are 16.16 fixed point.
    private int x;
    private int y;
    private int prevX;
    private int prevY;
    private int velX;
    private int velY;
    private int direction;
    /**
     * Milliseconds spent in the current state; setState resets it to zero.
     */
    int stateTime;
    private int state;
    private int frame;
    private int layoutIndex;
    private boolean visible;
    private int health;
    private int waveY;
    private int waveX;
    private int delay;
    private int wavePeriod;
    private int waveAmplitude;
    private int waveSign;
    private boolean finished;
    private int startX;
    private int startY;
    /**
     * Bits 1 and 2 are set while moving in state 2; every bit is cleared in states 0 and 4.
     */
    private int flags;
    private int param;
    int linkedIndex;
    public boolean checksTerrain;
    public int type;
    public static boolean hitboxesScaled;
    private int[] animMap;
    int[] properties;
    private int[] hitboxes;
    public static SpriteLayout[] layouts;
    public static Animation[] sprites;
    public static Entity[] pool;

    Entity() {
        reset();
    }

    public final void aimAtPlayer(int speed) {
        int targetX = DOSMidlet.playerX;
        int targetY = DOSMidlet.playerY;
        Entity self = this;
        // Longs keep the squares from overflowing. Each velocity component is speed scaled by
        // dx/dist or dy/dist, and a zero distance yields zero velocity instead of a division by
        // zero.
        long dx = (long)targetX - self.x;
        long dy = (long)targetY - self.y;
        long dist;
        if((dist = DOSMidlet.sqrt((dx * dx >> 16) + (dy * dy >> 16))) != 0L) {
            self.velX = (int)(dx * speed / dist);
            self.velY = (int)(dy * speed / dist);
            return;
        } else {
            self.velX = 0;
            self.velY = 0;
            return;
        }
    }

    private void setFlag(int mask, boolean flag) {
        if(flag)
        {
            this.flags |= mask;
            return;
        } else
        {
            this.flags &= ~mask;
            return;
        }
    }

    public static void initialize() {
        pool = new Entity[10];
        for(int n = 0; n < pool.length; n++)
            pool[n] = new Entity();

        Entity.sprites = new Animation[Assets.spriteFiles.length];
        // layoutFiles holds pairs of names, so entry pair n, n+1 builds layout n/2.
        Entity.layouts = new SpriteLayout[Assets.layoutFiles.length / 2];
        int n = 0;
        // Any exception ends loading, and the entries after the failing one stay null.
        try
        {
            for(; n < Assets.spriteFiles.length; n++)
                Entity.sprites[n] = GameCanvas.loadSprite(Assets.spriteFiles[n], false);

            for(n = 0; n < Assets.layoutFiles.length; n += 2)
                Entity.layouts[n / 2] = SpriteLayout.load(Assets.layoutFiles[n], Assets.layoutFiles[n + 1]);
        }
        catch(Exception _ex)
        {
        }
        // The static guard stops repeated initialize calls from shrinking the shared tables again.
        // Every third array from index 2 is a hitbox table of 8-int entries whose offsets 4 to 7
        // are scaled by 22/32, e.g. 16 becomes 11.
        if(!Entity.hitboxesScaled)
        {
            // Hitbox tables are scaled once from 32 to 22 units.
            for(int set = 2; set < Assets.entityData.length; set += 3)
            {
                int boxes[] = Assets.entityData[set];
                for(int k1 = 0; k1 < boxes.length; k1 += 8)
                {
                    boxes[k1 + 4] = boxes[k1 + 4] * 22 / 32;
                    boxes[k1 + 7] = boxes[k1 + 7] * 22 / 32;
                    boxes[k1 + 5] = boxes[k1 + 5] * 22 / 32;
                    boxes[k1 + 6] = boxes[k1 + 6] * 22 / 32;
                }

            }

            Entity.hitboxesScaled = true;
        }
    }

    public static Entity spawn(int type, int x, int y, int direction, int ignored, int launchMode, int param) {
        // Returns the first inactive slot, or null when all ten are in use.
        for(int slot = 0; slot < pool.length; slot++)
        {
            if(pool[slot].active)
                continue;
            Entity self = pool[slot];
            self.type = type;
            self.direction = direction;
            self.x = x;
            self.y = y;
            self.prevX = x;
            self.prevY = y;
            self.startX = x;
            self.startY = y;
            self.finished = false;
            self.layoutIndex = -1;
            self.param = param;
            self.linkedIndex = -1;
            self.checksTerrain = false;
            // Each type owns three consecutive arrays, e.g. type 2 uses entityData[6], [7] and
            // [8].
            self.animMap = Assets.entityData[type * 3];
            self.properties = Assets.entityData[type * 3 + 1];
            self.hitboxes = Assets.entityData[type * 3 + 2];
            // properties holds the movement kind at [0], speed at [1], angle at [2], wave
            // amplitude at [3] and wave period at [4].
            self.wavePeriod = self.properties[4];
            self.waveAmplitude = self.properties[3];
            self.waveSign = 1;
            int angle = self.properties[2];
            // Horizontal velocity is mirrored by direction; vertical velocity is not.
            self.velX = DOSMidlet.cos(angle) * self.properties[1] * 22 / 10 * self.direction;
            self.velY = DOSMidlet.sin(angle) * self.properties[1] * 22 / 10;
            if(self.properties[0] == 2)
                if(launchMode == 1)
                {
                    // With velX set to the horizontal gap to the player, the linear part of the x
                    // formula covers exactly that gap after 1000 ms in state 2.
                    self.velX = DOSMidlet.playerX - self.x;
                    self.velY = -220 << 16;
                } else
                if(launchMode == 0)
                {
                    // 5767168 is 88 << 16, signed by the player's facing.
                    self.velX = 5767168 * DOSMidlet.facing;
                    self.velY = -220 << 16;
                }
            DOSMidlet.registerEntity(launchMode, self);
            self.active = true;
            self.setState(0);
            return pool[slot];
        }

        return null;
    }

    public static void updateAll() {
        for(int n = 0; n < pool.length; n++)
        {
            if(!pool[n].active)
                continue;
            Entity self = pool[n];

            // The previous position is saved before moving so the terrain check can test the path
            // from old to new.
            self.stateTime += DOSMidlet.clampedFrameTime;
            self.prevX = self.x;
            self.prevY = self.y;
            // Animation is not advanced once the entity has reached state 4.
            if(self.layoutIndex != -1 && self.state != 4)
                self.frame = layouts[self.layoutIndex].resolve(self.frame, DOSMidlet.clampedFrameTime);
            if(self.delay > 0)
                self.delay -= DOSMidlet.clampedFrameTime;
            switch(self.state)
            {
            case 2: // '\002'
            {
                // Removed once past the level edge or outside the visible area.
                boolean outOfLevel = self.direction == 1 ? self.x > 79298560 : self.x < -17301504;
                if(!outOfLevel)
                {
                    boolean inView = self.x >= DOSMidlet.viewLeft - 14417920 && self.y >= DOSMidlet.viewTop - 2883584 && self.x <= DOSMidlet.viewRight + 14417920 && self.y <= DOSMidlet.viewBottom + 2883584;
                    if(inView)
                        break;
                }
                self.setState(4);
                break;
            }

            default:
                break;
            }
            switch(self.properties[0])
            {
            case 2: // '\002'
                switch(self.state)
                {
                case 0: // '\0'
                    // State 0 holds the entity still until delay is at or below zero, then starts
                    // motion.
                    if(self.delay <= 0)
                        self.setState(2);
                    break;
                }
                switch(self.state)
                {
                case 2: // '\002'
                    // Ballistic arc: y adds 31539 * t * t / 2000 to the linear path, e.g. at t =
                    // 1000 ms that is 15769500, about 240 pixels.
                    long drop = 31539L * self.stateTime * self.stateTime / 2000L;
                    // The product is taken in long because velX * stateTime can exceed the int
                    // range.
                    self.x = (int)((long)self.velX * self.stateTime / 1000L) + self.startX;
                    self.y = (int)((long)self.velY * self.stateTime / 1000L) + self.startY + (int)drop;
                    break;
                }
                break;

            case 1: // '\001'
                switch(self.state)
                {
                case 0: // '\0'
                    if(self.delay <= 0)
                        self.setState(2);
                    break;
                }
                switch(self.state)
                {
                case 2: // '\002'
                    long dx = (long)self.velX * self.stateTime / 1000L;
                    long dy = (long)self.velY * self.stateTime / 1000L;
                    // Maps time into 0 to 359 degrees over each wavePeriod ms, e.g. with a period
                    // of 1000, t = 250 gives 90. wavePeriod must be nonzero here.
                    int angle = self.stateTime % self.wavePeriod * 360 / self.wavePeriod;
                    // The sine result is multiplied by the amplitude and shifted down 16 bits,
                    // giving a vertical offset added on top of the straight path.
                    int offset = (int)((long)self.waveAmplitude * DOSMidlet.sin(angle) >> 16);
                    self.waveX = 0;
                    self.waveY = offset;
                    self.x = self.startX + (int)dx;
                    self.y = self.startY + (int)dy + self.waveY * self.waveSign;
                    break;
                }
                break;

            case 3: // '\003'
                switch(self.state)
                {
                case 0: // '\0'
                    if(self.delay <= 0)
                        self.setState(2);
                    break;
                }
                switch(self.state)
                {
                case 2: // '\002'
                    // Quadratic drift against the facing direction, e.g. 10513000 at t = 1000 ms
                    // with direction 1.
                    long drift = 31539L * self.stateTime * self.stateTime / 3000L * self.direction;
                    self.x = (int)((long)self.velX * self.stateTime / 1000L) + self.startX - (int)drift;
                    self.y = (int)((long)self.velY * self.stateTime / 1000L) + self.startY;
                    break;
                }
                break;
            }
            // checksTerrain starts false at spawn. When a hit reports 2, the entity is snapped to
            // groundY and ended.
            if(self.checksTerrain && DOSMidlet.checkTerrain(self.prevX, self.prevY, self.x, self.y) == 2)
            {
                self.y = DOSMidlet.groundY;
                self.setState(4);
            }
        }

    }

    public static void drawAll()
    {
        for(int n = 0; n < pool.length; n++)
        {
            if(!pool[n].active)
                continue;
            Entity self = pool[n];

            // Entities still waiting in state 0, or with no layout yet, are not drawn.
            if(!self.active || self.state == 0 || self.layoutIndex == -1)
                continue;
            // Transform 4 is used to draw any entity whose direction is not positive.
            int transform = self.direction > 0 ? 0 : 4;
            if(self.visible)
                layouts[self.layoutIndex].applyTransform(self.frame, Entity.sprites[self.animMap[0]], (self.x >> 16) - DOSMidlet.cameraX, (self.y >> 16) - DOSMidlet.cameraY, transform);
        }

    }

    /**
     * State -1 means the next setState does not see a previous state 4.
     */
    public final void reset() {
        this.active = false;
        this.finished = true;
        this.x = -2883584;
        this.y = -2883584;
        this.prevX = -2883584;
        this.prevY = -2883584;
        this.state = -1;
    }

    void setState(int newState) {
        switch(this.state)
        {
        // Leaving state 4 makes the entity visible again.
        case 4: // '\004'
            this.visible = true;
            break;
        }
        switch(newState)
        {
        case 0: // '\0'
            setFlag(1, false);
            setFlag(2, false);
            setFlag(4, false);
            setFlag(8, false);
            this.health = 1;
            this.visible = true;
            this.frame = 1;
            break;

        case 2: // '\002'
            setFlag(1, true);
            setFlag(2, true);
            break;

        case 4: // '\004'
            this.finished = true;
            this.active = false;
            setFlag(1, false);
            setFlag(2, false);
            setFlag(4, false);
            setFlag(8, false);
            break;
        }
        this.state = newState;
        this.stateTime = 0;
        // animMap holds (state, layout) pairs after the sprite index.
        int layout = -1;
        // The last matching (state, layout) pair wins; if none matches, the current layout is
        // kept.
        for(int n = 1; n < this.animMap.length; n += 2)
            if(this.animMap[n] == this.state)
                layout = this.animMap[n + 1];

        // The frame restarts only when the layout actually changes.
        if(layout != -1 && layout != this.layoutIndex)
        {
            this.frame = 1;
            this.layoutIndex = layout;
        }
    }

    public final boolean isFinished()
    {
        return this.finished;
    }

    public final int getParam(int index)
    {
        switch(index)
        {
        case 0: // '\0'
            return this.param;
        }
        return 0;
    }

    public final void onUpdate()
    {
    }

    public final int getFlags()
    {
        return this.flags;
    }

    /**
     * Each 8-int entry holds layout, box type, first and last frame, then top, left, right and
     * bottom offsets. The first entry matching the current layout and frame writes top, left,
     * right and bottom to bounds[offset..offset+3]. When direction is not 1, the box is mirrored:
     * at px 100 with left 5 and right 15, facing 1 gives 105..115 and the other way gives 85..95.
     */
    public final boolean collectBounds(int bounds[], int offset, int boxType)
    {
        for(int n = 0; n < this.hitboxes.length; n += 8)
        {
            int entryType = this.hitboxes[n + 1];
            int entryLayout = this.hitboxes[n];
            if(entryType != boxType || entryLayout != this.layoutIndex)
                continue;
            int firstFrame = this.hitboxes[n + 2];
            int lastFrame = this.hitboxes[n + 3];
            int current;
            if((current = SpriteLayout.getIndex(this.frame)) < firstFrame || current > lastFrame)
                continue;
            int px = this.x >> 16;
            int py = this.y >> 16;
            if(this.direction == 1)
            {
                bounds[offset] = py + this.hitboxes[n + 4];
                bounds[offset + 1] = px + this.hitboxes[n + 5];
                bounds[offset + 2] = px + this.hitboxes[n + 6];
                bounds[offset + 3] = py + this.hitboxes[n + 7];
            } else
            {
                bounds[offset] = py + this.hitboxes[n + 4];
                bounds[offset + 1] = px - this.hitboxes[n + 6];
                bounds[offset + 2] = px - this.hitboxes[n + 5];
                bounds[offset + 3] = py + this.hitboxes[n + 7];
            }
            return true;
        }

        return false;
    }

    /**
     * Health is set to 1 on spawn, so any positive amount ends the entity through state 4.
     */
    public final void takeDamage(int amount)
    {
        this.health -= amount;
        if(this.health <= 0)
            this.setState(4);
    }
}
