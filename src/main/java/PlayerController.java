/*
 * Runs the player character as a state machine kept in static fields. Each update advances the
 * timers and animations, reads the GameCanvas key bitmasks and passes them to the handle* methods
 * chosen by the current state. It then applies per-state timed transitions, gravity and 16.16
 * fixed-point motion, resolves collision and copies the position into positionBuffer.
 * performAction turns an action type into a new state, velocities and an action, and setAction
 * picks the animation for an action. Level, health and stamina are kept alongside and feed skill
 * costs, damage and saving. reset and loadResources must run before update or draw, and newGame
 * allocates statValues, which recalculateStats writes into.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * All members are static, so the class holds one player's data and every caller shares it without
 * creating an instance.
 */
final class PlayerController {
    private static TileSheet playerImage;
    private static TileSheet shadowImage;
    /**
     * Indexed by animIndex. loadResources builds it from consecutive pairs of TileTables.keyCodes,
     * so its length is half of that table's.
     */
    private static SpriteFrames[] animations;
    private static SpriteFrames shadowAnim;
    /**
     * Packed frame value that SpriteFrames.translate advances and unpackLoop, unpackIndex and
     * packFrame read or build. setState resets it to 1.
     */
    private static int animIndex;
    private static int animFrame;
    private static int shadowFrame;
    /**
     * Current state number; within this class only setState assigns it, and update's two switches
     * give each state its input and timed behaviour.
     */
    public static int state;
    /**
     * Sub-state inside the current state. enterState sets it to -1, and the values 21, 31, 41 and
     * 80 mark an attack in progress for isActionActive.
     */
    public static int action;
    /**
     * Time since the last setState; update adds clampedFrameTime to it each frame, and the skid,
     * rise and hang states compare it with TIME_LANDING or 1500.
     */
    private static int stateTime;
    /**
     * Time since the last setAction, grown the same way; the brake slides of actions 50 and 70 and
     * the waits of actions 51 and 71 read it.
     */
    private static int actionTime;
    private static int prevState;
    private static int prevAction;
    private static final int STATE_IDLE = 0;
    /**
     * Shared length of brake slides, skids and the state 23 hang; half of it (150) is the wait
     * after actions 51 and 71.
     */
    private static final int TIME_LANDING = 300;
    // Velocities and accelerations are 16.16 fixed point
    private static final int FRAC_SPEED_X = 2726288;
    /**
     * Added to velocityY each frame, scaled by frameTime, unless dashing or onGround zeroes it.
     */
    private static final int FRAC_GRAVITY = 17406352;
    private static final int FRAC_GRAVITY_FAST = 1114112;
    private static final int FRAC_BRAKE = 3145728;
    private static final int FRAC_SKID = 1677712;
    private static final int FRAC_SKID_MIN = 1048576;
    /**
     * FRAC_GLIDE_UP + FRAC_GLIDE_BASE = -838864 + -104848 = -943712, which equals FRAC_CLIMB_RISE,
     * so the rise curve of states 14 and 17 starts at the speed performAction gave.
     */
    private static final int FRAC_GLIDE_UP = -838864;
    private static final int FRAC_GLIDE_BASE = -104848;
    private static final int FRAC_CLIMB_RISE = -943712;
    /**
     * Negative vertical values move upward, since gravity adds positive amounts to velocityY.
     */
    private static final int START_JUMP_Y = -9332320;
    /**
     * Launch speed for the brake and slide moves (action types 2, 9 and 23), not for a vertical
     * jump.
     */
    private static final int START_JUMP_X = 5872016;
    private static final int START_ATTACK_Y = -10485760;
    private static final int DIR_RIGHT = 1;
    public static int direction;
    public static int tileX;
    public static int tileY;
    /**
     * Absolute position: the section offset (spawnX * 128 and spawnY * TILE_HEIGHT pixels) plus
     * the local position, in 16.16. recomputeLocalPosition rebuilds local coordinates from it when
     * the section changes.
     */
    private static int tileFixedX;
    private static int tileFixedY;
    /**
     * Absolute position at the start of the last integration step, so recomputeLocalPosition can
     * also restore prevFixedX and prevFixedY.
     */
    private static int prevTileFixedX;
    private static int prevTileFixedY;
    /**
     * Local pixel position, rounded from fixedX and fixedY in update and updateCollision, and used
     * for drawing, hit boxes and tile queries.
     */
    public static int screenX;
    public static int screenY;
    public static int prevFixedX;
    private static int prevFixedY;
    public static int fixedX;
    public static int fixedY;
    /**
     * Two-element [x, y] copy of fixedX and fixedY. reset allocates it, freeResources nulls it,
     * and syncPosition refreshes it at the end of each update.
     */
    public static int[] positionBuffer;
    public static int velocityX;
    public static int velocityY;
    /**
     * Decremented every frame with no floor. A skill needs it at or below 0, a plain attack at or
     * below 1000.
     */
    private static int skillCooldown;
    private static int frameFlag;
    /**
     * Per-frame vertical acceleration, recomputed each update: FRAC_GRAVITY normally and 0 while
     * dashing or standing.
     */
    private static int gravity;
    /**
     * Row of actionTable (triple number) chosen as the current skill, or -1 when none is unlocked.
     */
    public static int selectedIndex;
    /**
     * Triples of (unlock bit in DOSMidlet.unlockedMask, first argument for Unit.spawn, stamina
     * cost), so twelve values make four skills. For example, triple 2 is (5, 20, 20).
     */
    public static final int actionTable[] = {
        1, 9, 5, 4, 0, 10, 5, 20, 20, 7,
        21, 35
    };
    /**
     * Keeps zero-damage popups to one per 1000 time units; update counts it down and floors it at
     * 0.
     */
    private static int popupCooldown;
    public static boolean onGround;
    /**
     * Set by updateCollision on a fast vertical contact; in state 4 handleHitInput turns it into
     * action type 18, and otherwise update clears it once standing.
     */
    private static boolean hardLanding;
    /**
     * Records vertical contact while in the air. States 14 and 17 stop rising on it, and states 3,
     * 9 and 10 start falling.
     */
    private static boolean hitWall;
    /**
     * Set when handleJumpInput launches; together with glideQueued it decides whether a falling
     * player may jump or dash next. Landing in performAction types 0 and 1 clears both.
     */
    private static boolean jumpQueued;
    private static boolean glideQueued;
    /**
     * While true, gravity is 0, so the rising states 14 and 17 and the state 23 hang control
     * velocityY themselves.
     */
    private static boolean dashing;
    /**
     * Key presses counted during state 21; more than MAX_COMBO ends the combo.
     */
    private static int comboCount;
    /**
     * 1 after a skill launch, 0 after a plain attack; draw shows the attack effect overlay only
     * while it is 0.
     */
    private static int skillFired;
    private static final int MAX_COMBO = 7;
    /**
     * Time since the last turn inside state 5. handleHitInput zeroes it on a turn, and walking out
     * of state 5 waits until it reaches 130.
     */
    private static int speedLimit;
    /**
     * While true, update skips its input phase and handleDirectionInput treats every key as
     * released; state 18 clears it when it ends.
     */
    public static boolean inputLocked;
    /**
     * Row of TileTables.layers that supplies the effect sheets, animations, hit tables and action
     * type. update copies pendingLevel into it only while no attack is active.
     */
    private static int levelIndex;
    private static TileSheet frontImages[];
    private static TileSheet backImages[];
    /**
     * Per layer, three slots of effect animations: slot 0 is the default, slot 1 is used in state
     * 7, and slot 2 in states 4 and 10 (see getAnimation).
     */
    private static SpriteFrames frontAnims[][];
    private static SpriteFrames backAnims[][];
    /**
     * Frame value of the effect overlay, advanced in update and drawn with both the front and back
     * layers.
     */
    private static int animParam;
    /**
     * Height in pixels of a map section; its width is 128, applied through << 7.
     */
    private static final int TILE_HEIGHT = 96;
    private static final int HARD_LANDING_SPEED = 15728640;
    /**
     * While positive, takeDamage ignores hits. Knockback recovery sets 700, and a hit during the
     * combo states sets 200.
     */
    public static int cooldown;
    public static boolean skipDraw;
    public static boolean paused;
    /**
     * Six stats filled by recalculateStats; newGame allocates the array and clear nulls it.
     */
    private static int statValues[];
    /**
     * Health and stamina in 16.16, so fractional regeneration accumulates; getHealth drops the
     * fraction.
     */
    private static int healthFixed;
    private static int staminaFixed;
    private static int maxHealth;
    private static int maxStamina;
    public static int level;
    private static final int MAX_LEVEL = 99;
    private static int nextLevelXp;
    private static int totalXp;
    private static int xp;
    /**
     * Layer row saved and loaded with the game; it reaches levelIndex in reset, or in update once
     * no attack is active.
     */
    private static int pendingLevel;
    private static int lastSelected;
    private static int pendingSelect;
    private static int hoverSlot;
    private static int idleCount;
    /**
     * statValues[0] before the upgrade bonus; getStat uses it in state 8.
     */
    private static int baseHealth;
    
    /**
     * Puts the player standing in state 0 facing 1, with no motion and no queued launches, and
     * allocates positionBuffer. The position itself stays as it was. enterState runs first, so the
     * assignments below decide the final flags. speedLimit starts at 130 so walking out of state 5
     * is not delayed.
     */
    public static void reset() {
        positionBuffer = new int[2];
        enterState(STATE_IDLE);
        speedLimit = 130;
        direction = DIR_RIGHT;
        jumpQueued = false;
        glideQueued = false;
        dashing = false;
        cooldown = 0;
        onGround = true;
        hardLanding = false;
        hitWall = false;
        inputLocked = false;
        velocityX = velocityY = 0;
        // Here levelIndex takes pendingLevel at once, without the no-attack wait that update
        // applies.
        levelIndex = pendingLevel;
        selectedIndex = 0;
    }
    
    /**
     * Loads the player sheet, one animation per keyCodes pair, and for each layer a front and back
     * effect sheet plus three front and back effect animations. Row 0 of each layer is a header:
     * index 0 is the action type, 1 and 2 are the sheet ids, 3 is the second load parameter, and 4
     * to 9 are animation ids.
     */
    public static void loadResources() {
        playerImage = GameCanvas.loadSheet(16777487, false);
        animations = new SpriteFrames[TileTables.keyCodes.length / 2];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = SpriteFrames.load(TileTables.keyCodes[i << 1], TileTables.keyCodes[(i << 1) + 1]);
        }
        frontImages = new TileSheet[TileTables.layers.length];
        backImages = new TileSheet[TileTables.layers.length];
        for (int i = 0; i < frontImages.length; i++) {
            // A header value of -1 means the layer has no such sheet, so the slot stays null.
            if (TileTables.layers[i][0][1] != -1) {
                frontImages[i] = GameCanvas.loadSheet(TileTables.layers[i][0][1], false);
            } else {
                frontImages[i] = null;
            }
            if (TileTables.layers[i][0][2] != -1) {
                backImages[i] = GameCanvas.loadSheet(TileTables.layers[i][0][2], false);
            } else {
                backImages[i] = null;
            }
        }
        frontAnims = new SpriteFrames[TileTables.layers.length][3];
        backAnims = new SpriteFrames[TileTables.layers.length][3];
        for (int i = 0; i < frontAnims.length; i++) {
            for (int j = 0; j < frontAnims[i].length; j++) {
                // Slot j reads its front animation at header index 4+2j and its back animation at
                // 5+2j; for example slot 2 uses 8 and 9. Both share the parameter at index 3.
                if (TileTables.layers[i][0][4 + (j << 1)] != -1) {
                    frontAnims[i][j] = SpriteFrames.load(TileTables.layers[i][0][4 + (j << 1)], TileTables.layers[i][0][3]);
                } else {
                    frontAnims[i][j] = null;
                }
                if (TileTables.layers[i][0][4 + (j << 1) + 1] != -1) {
                    backAnims[i][j] = SpriteFrames.load(TileTables.layers[i][0][4 + (j << 1) + 1], TileTables.layers[i][0][3]);
                } else {
                    backAnims[i][j] = null;
                }
            }
        }
        shadowImage = GameCanvas.loadSheet(16777477, false);
        shadowAnim = SpriteFrames.load(16777321, 1);
        // Starts the shadow animation at frame value 1, as setState does for animFrame.
        shadowFrame = 1;
    }
    
    /**
     * Drops every loaded sheet and animation and positionBuffer; update, draw and syncPosition
     * need reset and loadResources again before use. comboCount is also cleared.
     */
    public static void freeResources() {
        positionBuffer = null;
        playerImage = null;
        animations = null;
        comboCount = 0;
        frontAnims = null;
        frontImages = null;
        backImages = null;
        backAnims = null;
        shadowImage = null;
        shadowAnim = null;
    }
    
    /**
     * One frame of play. It advances timers and animations, runs the state's input handlers unless
     * input is locked, runs the state's timed transitions, then adds gravity, integrates position,
     * resolves collision and syncs positionBuffer. Input comes before the timed phase, so a
     * transition caused by a key sees this frame's timers, and collision runs last so the next
     * frame starts from a resolved position.
     */
    public static void update() {
        stateTime += DOSMidlet.clampedFrameTime;
        actionTime += DOSMidlet.clampedFrameTime;
        speedLimit += DOSMidlet.clampedFrameTime;
        // skillCooldown counts down with no floor, because handleActionInput compares it with 0
        // and 1000 rather than waiting for an exact value.
        skillCooldown -= DOSMidlet.clampedFrameTime;
        popupCooldown -= DOSMidlet.clampedFrameTime;
        if (popupCooldown < 0) {
            popupCooldown = 0;
        }
        skipDraw = false;
        shadowFrame = shadowAnim.translate(shadowFrame, DOSMidlet.clampedFrameTime);
        if (cooldown > 0) {
            cooldown -= DOSMidlet.clampedFrameTime;
        }
        // Advanced before the state switches so animDone reflects this frame.
        animFrame = animations[animIndex].translate(animFrame, DOSMidlet.clampedFrameTime);
        SpriteFrames anim = null;
        // The overlay frame advances only during an attack. The front animation drives animParam,
        // and draw reuses the same value for the back layer.
        if (isActionActive()) {
            anim = getAnimation(false);
            if (anim != null) {
                animParam = anim.translate(animParam, DOSMidlet.clampedFrameTime);
            }
        }
        // Key bit 0x80000 cycles the selected skill before any state input is read.
        if ((GameCanvas.keysDown & 0x80000) != 0) {
            updateSelectedIndex();
        }
        // Each handler returns true when it changed state, so the chained && stops at the first
        // success and gives priority from left to right. For example, in state 0 a bounce beats a
        // side launch, which beats an attack.
        if (!inputLocked) {
            int heldKeys = GameCanvas.keysHeld;
            int pressedKeys = GameCanvas.keysDown;
            switch (state) {
                case 0: {
                    int keys = GameCanvas.keysDown;
                    boolean held = false;
                    // With key bits 0x8008 pressed over a spot where DOSMidlet.isSolidAt is true,
                    // held becomes true and no handler runs this frame.
                    if (state == STATE_IDLE && (keys & 0x8008) != 0) {
                        held = DOSMidlet.isSolidAt(screenX, screenY);
                    }
                    // The empty body is intended: the handlers act through their side effects.
                    if (!held && !handleBounceInput() && !handleSideInput() && !handleActionInput() && !handleHitInput() && !handleWallSlideInput() && !handleDirectionInput()) {
                    }
                    break;
                }
                case 1:
                    if (!handleBounceInput() && !handleActionInput() && !handleSideInput() && !handleDirectionInput()) {
                    }
                    break;
                case 2:
                    if (!handleSideInput() && !handleHitInput()) {
                    }
                    break;
                // In state 3 an attack is tried first. A jump is offered only if no attack is
                // running and no jump has been queued since the last landing, and facing is not
                // updated during action 22, the launch out of a brake slide.
                case 3:
                    handleActionInput();
                    clampFall();
                    if (!isActionActive() && !jumpQueued) {
                        handleJumpInput();
                    }
                    if (action != 22) {
                        updateDirection();
                    }
                    break;
                case 4: {
                    boolean free;
                    // During an action-31 air attack of layer type 2, no landing or hit checks
                    // run, and free just means still airborne.
                    if (action == 31 && getActionType() == 2) {
                        free = !onGround;
                    } else {
                        free = !handleHitInput() && !handleDirectionInput();
                    }
                    if (free) {
                        // A fall that did not follow a jump, or that followed a dash, offers the
                        // jump chain; a fall after a jump offers the dash instead.
                        if (!isActionActive() && (!jumpQueued || glideQueued)) {
                            handleJumpInput();
                        } else if (!isActionActive() && jumpQueued) {
                            handleDashInput();
                        }
                        // Horizontal motion in a fall stops unless key bit 0x10 or 4 is held, and
                        // always stops while bits 0x8008 are held.
                        if ((heldKeys & 0x8008) != 0
                         || (heldKeys & 0x10) == 0 && (heldKeys & 4) == 0) {
                            velocityX = 0;
                        }
                        updateDirection();
                        handleActionInput();
                    }
                    break;
                }
                case 5:
                    if (!handleHitInput() && !handleDirectionInput() && !handleActionInput() && !handleWallSlideInput()) {
                        // If no other handler acted, key bits 0x10200 over a trigger spot start a
                        // fall (action type 4) and play an effect; the inner switch can only see
                        // state 5 here.
                        int keys = GameCanvas.keysDown;
                        boolean triggered = false;
                        // check triggers
                        switch (state) {
                            case 5:
                                if ((keys & 0x10200) != 0 && DOSMidlet.isTriggerAt(screenX, screenY)) {
                                    performAction(4, direction);
                                    DOSMidlet.playEffect();
                                    triggered = true;
                                    onGround = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // State 8 reads only direction input, which acts once action 71 has run for half
                // of TIME_LANDING.
                case 8:
                    handleDirectionInput();
                    break;
                case 9:
                    handleActionInput();
                    clampFall();
                    // Offers the dash from state 9 under the same queue rule state 4 uses for the
                    // jump.
                    if (!isActionActive() && (!jumpQueued || glideQueued)) {
                        handleDashInput();
                    }
                    updateDirection();
                    break;
                case 10:
                    // After more than 500 time units in state 10, with no attack running (action
                    // -1 or 81), the dash can be repeated.
                    if (action == -1 && stateTime > 500 || action == 81 && stateTime > 500) {
                        handleDashInput();
                    }
                    updateDirection();
                    handleActionInput();
                    break;
                // Any key press counts toward the combo and swaps the action between 90 and 91.
                // The second to seventh presses also notify DOSMidlet.onStateChanged when
                // switching to 91.
                case 21:
                    if (pressedKeys != 0) {
                        ++comboCount;
                        if (action == 90) {
                            setAction(91);
                            if (comboCount > 1 && comboCount <= MAX_COMBO) {
                                DOSMidlet.onStateChanged();
                            }
                            break;
                        }
                        setAction(90);
                    }
                    break;
                default:
                    break;
            }
        }
        // The animation counts as finished when the loop field unpacked from animFrame is 0.
        boolean animDone = SpriteFrames.unpackLoop(animFrame) == 0;
        // Timed transitions, run every frame even while input is locked.
        switch (state) {
            case 0:
                // The settle animations chosen by performAction type 0 (61 after walking, 62 after
                // falling) hand over to the plain idle action 60 once they finish.
                if (action == 61 && animDone || action == 62 && animDone) {
                    setAction(60);
                }
                break;
            case 1:
                // When the walk-back turn (action 11) finishes, facing flips and the walk
                // continues forward. velocityX already points the new way, since action 11 moved
                // against the old facing.
                if (action == 11 && animDone) {
                    direction = -direction;
                    setAction(10);
                }
                // Covers any path that cleared onGround while the state stayed at 1.
                if (!onGround) {
                    performAction(4, direction);
                }
                break;
            case 2:
                // Action 50 is a brake slide backward; after TIME_LANDING it stops and waits in
                // action 51.
                if (action == 50) {
                    if (actionTime > TIME_LANDING) {
                        velocityX = 0;
                        setAction(51);
                    } else {
                        // s scales FRAC_BRAKE by the remaining fraction of TIME_LANDING. At
                        // actionTime 150 the fraction is 32768 (0.5), so s = 1572864 and the speed
                        // is 1572864 + 2726288, falling to FRAC_SPEED_X at 300.
                        int s = (int) ((long) FRAC_BRAKE * ((TIME_LANDING - actionTime << 16) / TIME_LANDING) >> 16);
                        velocityX = -direction * (s + FRAC_SPEED_X);
                    }
                } else if (action == 51 && actionTime > TIME_LANDING / 2) {
                    // Action 51 uses the same animation (index 0) as idle, so keeping animFrame
                    // across performAction makes the switch seamless instead of restarting the
                    // frames.
                    int oldFrame = animFrame;
                    performAction(0, direction);
                    animFrame = oldFrame;
                }
                if (!onGround) {
                    velocityX = 0;
                    performAction(4, direction);
                }
                break;
            case 3:
                // Once velocityY turns positive the rise is over and the player falls in state 4.
                if (velocityY > 0) {
                    performAction(4, direction);
                } else if (action == 21 && animDone) {
                    setAction(20);
                }
                if (hitWall) {
                    performAction(4, direction);
                    hitWall = false;
                }
                break;
            case 4:
                if (onGround) {
                    hardLanding = false;
                    // A type-2 air attack that lands continues as ground attack state 6, keeping
                    // its frame and overlay values so the swing is not restarted.
                    if (action == 31 && getActionType() == 2) {
                        int oldFrame = animFrame;
                        int oldAnimParam = animParam;
                        enterState(6);
                        animFrame = oldFrame;
                        animParam = oldAnimParam;
                        velocityX = 0;
                    }
                    break;
                }
                // A finished air attack or action 32 falls back to the plain falling action 30.
                if ((action == 31 || action == 32) && animDone) {
                    setAction(30);
                }
                break;
            case 6:
                if (animDone) {
                    performAction(0, direction);
                }
                break;
            case 7:
                // After attack state 7, the player returns to state 5 holding the last frame of
                // its animation instead of replaying it.
                if (animDone) {
                    performAction(5, direction);
                    animFrame = animations[animIndex].packFrame(animations[animIndex].getFrameCount() - 1);
                }
                break;
            case 8:
                // Action 70 is the forward slide of state 8, using the same braking curve as
                // action 50 but moving along direction.
                if (action == 70) {
                    if (actionTime > TIME_LANDING) {
                        velocityX = 0;
                        setAction(71);
                    } else {
                        int s = (int) ((long) FRAC_BRAKE * ((TIME_LANDING - actionTime << 16) / TIME_LANDING) >> 16);
                        velocityX = direction * (s + FRAC_SPEED_X);
                    }
                }
                if (!onGround) {
                    velocityX = 0;
                    performAction(4, direction);
                }
                break;
            case 9:
                // A rise in state 9 ends on descent or on vertical contact; hitWall is cleared so
                // the flag does not carry over.
                if (velocityY > 0 || hitWall) {
                    performAction(4, direction);
                    hitWall = false;
                } else if (action == 41 && animDone) {
                    setAction(40);
                }
                break;
            case 10:
                // The dash attack (action 80) hands over to action 81 when it finishes, so state
                // 10's repeat-dash check can apply.
                if (action == 80 && animDone) {
                    setAction(81);
                }
                if (velocityY > 0 || hitWall) {
                    performAction(4, direction);
                    hitWall = false;
                }
                break;
            // Knockback on the ground: when its animation ends the player goes idle with 700 of
            // cooldown, during which takeDamage ignores hits.
            case 11:
                if (animDone) {
                    performAction(0, direction);
                    cooldown = 700;
                }
                break;
            case 12:
                // Airborne knockback lasts until landing, then becomes the skid of state 13.
                if (onGround) {
                    performAction(14, direction);
                    cooldown = 700;
                }
                break;
            case 13:
                // Skid backward for TIME_LANDING. At stateTime 150, s = 1677712 / 2 = 838856, so
                // the speed is 838856 + 1048576 = 1887432, falling to FRAC_SKID_MIN.
                if (stateTime > TIME_LANDING) {
                    velocityX = 0;
                    enterState(0);
                } else {
                    int s = (int) ((long) FRAC_SKID * ((TIME_LANDING - stateTime << 16) / TIME_LANDING) >> 16);
                    velocityX = -direction * (s + FRAC_SKID_MIN);
                }
                break;
            case 14:
                // After 1500 in state 14, DOSMidlet.appState becomes 3 and exitFlag is cleared.
                if (stateTime > 1500) {
                    DOSMidlet.exitFlag = false;
                    hitWall = false;
                    DOSMidlet.appState = 3;
                    break;
                }
                if (hitWall) {
                    velocityY = 0;
                } else {
                    // The upward speed eases from FRAC_CLIMB_RISE toward FRAC_GLIDE_BASE. At
                    // stateTime 750 the fraction is 0.5, so velocityY = -419432 + -104848 =
                    // -524280.
                    velocityY = (int) ((long) FRAC_GLIDE_UP * ((1500 - stateTime << 16) / 1500) >> 16) + FRAC_GLIDE_BASE;
                }
                break;
            case 15:
                // Same hand-over as state 7 but with the 700 cooldown, since state 15 is the
                // knockback of the state 5 group.
                if (animDone) {
                    performAction(5, direction);
                    cooldown = 700;
                    animFrame = animations[animIndex].packFrame(animations[animIndex].getFrameCount() - 1);
                }
                break;
            case 16:
                // The forward skid after a hard landing applies only if performAction type 18 kept
                // a non-zero velocityX; otherwise the player just waits TIME_LANDING.
                if (stateTime > TIME_LANDING) {
                    velocityX = 0;
                    enterState(0);
                } else {
                    if (velocityX != 0) {
                        int s = (int) ((long) FRAC_SKID * ((TIME_LANDING - stateTime << 16) / TIME_LANDING) >> 16);
                        velocityX = direction * (s + FRAC_SKID_MIN);
                    }
                }
                break;
            case 17: {
                if (hitWall) {
                    velocityY = 0;
                    break;
                }
                // Same rise curve as state 14, but remaining is clamped at 0, so velocityY stays
                // at FRAC_GLIDE_BASE after 1500.
                int remaining = 1500 - stateTime;
                if (remaining < 0) {
                    remaining = 0;
                }
                velocityY = (int) ((long) FRAC_GLIDE_UP * ((remaining << 16) / 1500) >> 16) + FRAC_GLIDE_BASE;
                break;
            }
            case 18:
                // Mirrors state 2, but releases inputLocked whichever way the slide ends.
                if (action == 50) {
                    if (actionTime > TIME_LANDING) {
                        velocityX = 0;
                        setAction(51);
                    } else {
                        int s = (int) ((long) FRAC_BRAKE * ((TIME_LANDING - actionTime << 16) / TIME_LANDING) >> 16);
                        velocityX = -direction * (s + FRAC_SPEED_X);
                    }
                } else if (action == 51 && actionTime > TIME_LANDING / 2) {
                    int oldFrame = animFrame;
                    inputLocked = false;
                    performAction(0, direction);
                    animFrame = oldFrame;
                }
                if (!onGround) {
                    velocityX = 0;
                    inputLocked = false;
                    performAction(4, direction);
                }
                break;
            case 19:
                if (onGround) {
                    performAction(25, direction);
                    cooldown = 700;
                }
                break;
            case 20:
                if (stateTime > TIME_LANDING) {
                    velocityX = 0;
                    enterState(0);
                } else {
                    int s = (int) ((long) FRAC_SKID * ((TIME_LANDING - stateTime << 16) / TIME_LANDING) >> 16);
                    velocityX = -direction * (s + FRAC_SKID_MIN);
                }
                break;
            case 21:
                // The eighth counted press (comboCount 8 > MAX_COMBO 7) resets the counter and
                // ends in idle.
                if (comboCount > MAX_COMBO) {
                    comboCount = 0;
                    performAction(0, direction);
                }
                break;
            case 22:
                // enterState(21) leaves action at -1, so the first key press of the combo sets
                // action 90.
                if (onGround) {
                    enterState(21);
                    velocityX = 0;
                }
                break;
            case 23:
                // The hang started by action type 27 lasts TIME_LANDING with zero velocity and no
                // gravity (dashing). It then resumes as a fall showing the action-32 animation
                // from packed frame 2.
                if (stateTime > TIME_LANDING) {
                    dashing = false;
                    performAction(4, direction);
                    setAction(32);
                    animFrame = animations[animIndex].packFrame(2);
                }
                break;
            default:
                break;
        }
        // Switching layer rows mid-attack would change the effect and hit tables under a running
        // animation, so the switch waits.
        if (pendingLevel != levelIndex && !isActionActive()) {
            levelIndex = pendingLevel;
        }
        frameFlag = 0;
        gravity = FRAC_GRAVITY;
        if (dashing || onGround) {
            gravity = 0;
        }
        velocityX += 0;
        // velocityY gains gravity scaled by frameTime and shifted back from 16.16.
        velocityY += (int) (DOSMidlet.frameTime * gravity >> 16);
        // Repeats the descent check after gravity, so a rising state that tips downward this frame
        // becomes a fall before moving.
        switch (state) {
            case 3:
            case 9:
            case 10:
                if (velocityY > 0) {
                    performAction(4, direction);
                }
                break;
        }
        prevFixedX = fixedX;
        prevFixedY = fixedY;
        // The previous absolute position is taken before integrating, so recomputeLocalPosition
        // can restore the sweep start.
        prevTileFixedX = (MapLoader.spawnX << 7 << 16) + prevFixedX;
        prevTileFixedY = (MapLoader.spawnY * TILE_HEIGHT << 16) + prevFixedY;
        // Distance equals elapsed frameTime times velocity, shifted back from 16.16.
        fixedX += (int) (DOSMidlet.frameTime * velocityX >> 16);
        fixedY += (int) (DOSMidlet.frameTime * velocityY >> 16);
        // Adding 32768 (0.5) rounds to the nearest pixel: fixedX 688128 (10.5) gives (688128 +
        // 32768) >> 16 = 11.
        screenX = (fixedX + 32768) >> 16;
        screenY = (fixedY + 32768) >> 16;
        // Collision may replace the position and velocities just computed, so positionBuffer is
        // synced only afterwards.
        updateCollision();
        syncPosition();
    }
    
    /**
     * Draws the player relative to DOSMidlet's camera, then the attack effect back and front
     * layers, then the shadow. Drawing is skipped entirely while paused.
     */
    public static void draw() {
        if (paused) {
            return;
        }
        int offsetY = 0;
        // Transform 4 is used whenever facing -1; the player sheet faces +1 by default.
        int flipTrans = direction < 0 ? 4 : 0;
        // The state 23 hang draws animation 7 with transform 2 or 6 and raised by 17 pixels,
        // matching the box getHitRect gives for state 23.
        if (state == 23 && animIndex == 7) {
            if (direction < 0) {
                flipTrans = 2;
            } else {
                flipTrans = 6;
            }
            offsetY -= 17;
        }
        animations[animIndex].drawFrame(animFrame, playerImage, screenX - DOSMidlet.cameraX, screenY + offsetY - DOSMidlet.cameraY, flipTrans);
        // The effect overlay is shown only for a plain attack; a skill sets skillFired to 1 and
        // hides it.
        if (isActionActive() && skillFired == 0) {
            SpriteFrames anim = getAnimation(true);
            if (anim != null) {
                anim.drawFrame(animParam, backImages[levelIndex], screenX - DOSMidlet.cameraX, screenY - DOSMidlet.cameraY, direction < 0 ? 4 : 0);
            }
            anim = getAnimation(false);
            if (anim != null) {
                anim.drawFrame(animParam, frontImages[levelIndex], screenX - DOSMidlet.cameraX, screenY - DOSMidlet.cameraY, direction < 0 ? 4 : 0);
            }
        }
        // The shadow appears only while standing, and only where DOSMidlet.getTileIndex finds a
        // tile or Flags.enabled is set.
        if (onGround && (DOSMidlet.getTileIndex(screenX, screenY) >= 0 || Flags.enabled)) {
            shadowAnim.drawFrame(shadowFrame, shadowImage, screenX - DOSMidlet.cameraX, screenY - DOSMidlet.cameraY, 0);
        }
    }
    
    /**
     * Low-level switch: it keeps the old state in prevState, restarts stateTime and the animation,
     * and leaves action and animIndex to the caller.
     */
    private static void setState(int newState) {
        prevState = state;
        state = newState;
        stateTime = 0;
        animFrame = 1;
    }
    
    /**
     * Enters a state with no action (-1) and picks animIndex for the states that have their own
     * animation; states not listed keep the current animIndex.
     */
    private static void enterState(int newState) {
        setState(newState);
        prevAction = action;
        action = -1;
        switch (newState) {
            case STATE_IDLE:
                animIndex = 0;
                break;
            case 5:
                animIndex = 7;
                // Re-entering state 5 from state 5 or 8 starts on the last frame of animation 7
                // instead of replaying it.
                if (prevState == 5 || prevState == 8) {
                    animFrame = animations[animIndex].packFrame(animations[animIndex].getFrameCount() - 1);
                }
                break;
            case 6:
                // For layer type 2, neither case matches, so the current animation is kept.
                switch (getActionType()) {
                    case 0:
                    case 3:
                        animIndex = 8;
                        break;
                    case 1:
                        animIndex = 9;
                        break;
                    default:
                        break;
                }
                animParam = 1;
                break;
            case 7:
                switch (getActionType()) {
                    case 0:
                    case 3:
                        animIndex = 10;
                        break;
                    case 1:
                        animIndex = 11;
                        break;
                    default:
                        break;
                }
                animParam = 1;
                break;
            case 10:
                animIndex = 18;
                break;
            case 11:
                animIndex = 19;
                break;
            case 12:
            case 19:
                animIndex = 19;
                break;
            case 13:
            case 20:
                animIndex = 7;
                break;
            case 14:
                animIndex = 20;
                break;
            case 15:
                animIndex = 21;
                break;
            case 16:
                animIndex = 7;
                break;
            case 23:
                animIndex = 7;
                break;
            default:
                break;
        }
    }
    
    /**
     * Hands positionBuffer to DOSMidlet.fillBuffer with 0, 1, 1; reset must have allocated the
     * buffer first.
     */
    public static void fillPositionBuffer() {
        DOSMidlet.fillBuffer(positionBuffer, 0, 1, 1);
    }
    
    /**
     * Moves the player to a 16.16 position. The pixel position is truncated here rather than
     * rounded as in update, and the tile coordinates catch up at the next updateCollision.
     */
    public static void setPosition(int fx, int fy) {
        fixedX = fx;
        fixedY = fy;
        screenX = fx >> 16;
        screenY = fy >> 16;
        positionBuffer[0] = fx;
        positionBuffer[1] = fy;
    }
    
    private static void syncPosition() {
        positionBuffer[0] = fixedX;
        positionBuffer[1] = fixedY;
    }
    
    /**
     * Enters a state and sets newAction through setAction for the listed states; for any other
     * state newAction is ignored and the previous action stays.
     */
    private static void enterStateWithAction(int newState, int newAction) {
        setState(newState);
        switch (newState) {
            case 0:
                setAction(newAction);
                break;
            case 1:
                setAction(newAction);
                break;
            case 2:
            case 18:
                setAction(newAction);
                break;
            case 3:
                setAction(newAction);
                break;
            case 4:
                setAction(newAction);
                break;
            case 8:
                setAction(newAction);
                break;
            case 9:
                setAction(newAction);
                break;
            case 10:
                setAction(newAction);
                break;
            case 21:
            case 22:
                setAction(newAction);
                break;
            default:
                break;
        }
    }
    
    /**
     * Starts an action: it restarts actionTime and, for most actions, chooses the animation and
     * restarts it. Actions not listed, and action 71, keep the current animation.
     */
    public static void setAction(int newAction) {
        prevAction = action;
        action = newAction;
        actionTime = 0;
        switch (action) {
            case 10:
                animIndex = 1;
                animFrame = 1;
                break;
            case 11:
                animIndex = 2;
                animFrame = 1;
                break;
            case 20:
                // After action 22, action 20 keeps the running animation; otherwise a standing
                // jump uses animation 4 and a moving one uses 6.
                if (prevAction != 22) {
                    if (velocityX == 0) {
                        animIndex = 4;
                    } else {
                        animIndex = 6;
                    }
                    animFrame = 1;
                }
                break;
            case 21:
            case 31:
            case 41:
            case 80:
                // Attack actions pick animation 12 or 13 from the layer's action type and restart
                // the effect overlay; type 2 keeps the current animation.
                switch (getActionType()) {
                    case 0:
                    case 3:
                        animIndex = 12;
                        break;
                    case 1:
                        animIndex = 13;
                        break;
                    default:
                        break;
                }
                animFrame = 1;
                animParam = 1;
                break;
            case 22:
                animIndex = 6;
                animFrame = 1;
                break;
            case 30:
                animIndex = 5;
                animFrame = 1;
                break;
            case 32:
                animIndex = 17;
                animFrame = 1;
                break;
            case 40:
                animIndex = 17;
                animFrame = 1;
                break;
            case 50:
                animIndex = 3;
                animFrame = 1;
                break;
            case 51:
                animIndex = 0;
                animFrame = 1;
                break;
            case 60:
                animIndex = 0;
                animFrame = 1;
                break;
            case 61:
                animIndex = 14;
                animFrame = 1;
                break;
            case 62:
                animIndex = 15;
                animFrame = 1;
                break;
            case 70:
                animIndex = 16;
                animFrame = 1;
                break;
            case 71:
                break;
            case 81:
                animIndex = 4;
                animFrame = 1;
                break;
            default:
                break;
        }
    }
    
    /**
     * Reads this frame's pressed keys into a direction for action type 3: bit 0x8000 combined with
     * 0x4000 or 0x2000 gives 1 or -1, 0x8000 alone or bit 8 gives 0, and bits 0x10 and 4 alone
     * give 1 and -1. The first match wins.
     */
    private static boolean handleSideInput() {
        int keys = GameCanvas.keysDown;
        boolean change = false;
        if ((keys & 0x8000) != 0) {
            if ((keys & 0x4000) != 0) {
                performAction(3, 1);
            } else if ((keys & 0x2000) != 0) {
                performAction(3, -1);
            } else {
                performAction(3, 0);
            }
            change = true;
        } else if ((keys & 8) != 0) {
            performAction(3, 0);
            change = true;
        } else if ((keys & 0x10) != 0) {
            performAction(3, 1);
            change = true;
        } else if ((keys & 4) != 0) {
            performAction(3, -1);
            change = true;
        }
        return change;
    }
    
    /**
     * Same key decoding as handleSideInput, launching action type 10 (state 9), but only while bit
     * 1 of DOSMidlet.buttonFlags is set.
     */
    private static boolean handleJumpInput() {
        if ((DOSMidlet.buttonFlags & 1) == 0) {
            return false;
        }
        int keys = GameCanvas.keysDown;
        boolean change = false;
        if ((keys & 0x8000) != 0) {
            if ((keys & 0x4000) != 0) {
                performAction(10, 1);
            } else if ((keys & 0x2000) != 0) {
                performAction(10, -1);
            } else {
                performAction(10, 0);
            }
            change = true;
        } else if ((keys & 8) != 0) {
            performAction(10, 0);
            change = true;
        } else if ((keys & 0x10) != 0) {
            performAction(10, 1);
            change = true;
        } else if ((keys & 4) != 0) {
            performAction(10, -1);
            change = true;
        }
        // A launch marks the jump as used and clears glideQueued; with no launch, jumpQueued
        // becomes false and glideQueued is unchanged.
        jumpQueued = change;
        glideQueued = change ? false : glideQueued;
        return change;
    }
    
    /**
     * Same key decoding, launching action type 11 (state 10), gated on bit 2 of buttonFlags; its
     * flag update mirrors handleJumpInput with the roles swapped.
     */
    private static boolean handleDashInput() {
        if ((DOSMidlet.buttonFlags & 2) == 0) {
            return false;
        }
        int keys = GameCanvas.keysDown;
        boolean change = false;
        if ((keys & 0x8000) != 0) {
            if ((keys & 0x4000) != 0) {
                performAction(11, 1);
            } else if ((keys & 0x2000) != 0) {
                performAction(11, -1);
            } else {
                performAction(11, 0);
            }
            change = true;
        } else if ((keys & 8) != 0) {
            performAction(11, 0);
            change = true;
        } else if ((keys & 0x10) != 0) {
            performAction(11, 1);
            change = true;
        } else if ((keys & 4) != 0) {
            performAction(11, -1);
            change = true;
        }
        glideQueued = change;
        jumpQueued = change ? false : jumpQueued;
        return change;
    }
    
    /**
     * Starts an attack with key bits 0x20040 or a skill with bit 2. The state decides which attack
     * action type applies, and -1 means none, for example while the same attack is already
     * running. A skill needs a selected skill, skillCooldown at or below 0 and enough stamina.
     */
    private static boolean handleActionInput() {
        int keys = GameCanvas.keysDown;
        boolean attack = (keys & 0x20040) != 0;
        boolean skill = (keys & 2) != 0;
        if (!attack && !skill) {
            return false;
        }
        
        int actionTypeByState = -1;
        int dirCopy = direction;
        switch (state) {
            case 0:
            case 1:
                actionTypeByState = 6;
                // During action 11 the player walks against its facing, so the attack is aimed
                // along the travel direction.
                if (action == 11) {
                    dirCopy = -dirCopy;
                }
                break;
            case 3:
                if (action != 21) {
                    actionTypeByState = 20;
                }
                break;
            case 4:
                if (action != 31) {
                    actionTypeByState = 8;
                }
                break;
            case 5:
                actionTypeByState = 7;
                break;
            case 9:
                if (action != 41) {
                    actionTypeByState = 21;
                }
                break;
            case 10:
                if (action != 80) {
                    actionTypeByState = 15;
                }
                break;
            default:
                break;
        }
        if (skill && actionTypeByState != -1) {
            boolean issued;
            {
                boolean changed = false;
                if (selectedIndex != -1) {
                    // Triple layout: index selectedIndex*3+1 is passed to Unit.spawn and +2 is the
                    // stamina cost. For selectedIndex 1 these are 0 and 10.
                    int idx = (selectedIndex == -1) ? -1 : actionTable[selectedIndex * 3 + 1];
                    int cost = (selectedIndex == -1) ? 0 : actionTable[selectedIndex * 3 + 2];
                    // Whole stamina points must exceed the cost strictly: cost 5 needs at least 6
                    // points.
                    if (skillCooldown <= 0 && staminaFixed >> 16 > cost) {
                        // Spawn offset of the projectile relative to the player
                        int ox;
                        switch (state) {
                            case 4:
                            case 10:
                                ox = 9 << 16;
                                break;
                            case 7:
                                ox = 9 << 16;
                                break;
                            default:
                                ox = 9 << 16;
                                break;
                        }
                        // The projectile starts 9 pixels ahead along direction and 17 pixels up (9
                        // in state 5). For example, at screenX 100 facing -1 it starts at x 91.
                        int offsetX = fixedX + ox * direction;
                        int oy;
                        switch (state) {
                            case 4:
                            case 10:
                                oy = -17 << 16;
                                break;
                            case 5:
                            case 7:
                                oy = -9 << 16;
                                break;
                            default:
                                oy = -17 << 16;
                                break;
                        }
                        Unit.spawn(idx, offsetX, fixedY + oy, dirCopy, 0, 0, getStat(0));
                        // After a skill, skillCooldown is 1500. A further skill waits until it
                        // reaches 0, while a plain attack is allowed once it drops to 1000 or
                        // below, which resets it to 0.
                        skillCooldown = 1500;
                        // The cost is spent in 16.16; the check above ensures adjustStamina
                        // accepts it.
                        adjustStamina(-cost << 16);
                        changed = true;
                    }
                }
                issued = changed;
            }
            if (issued) {
                skillFired = 1;
                performAction(actionTypeByState, dirCopy);
                return true;
            }
            // A skill key that cannot fire returns false at once, even if an attack key was also
            // pressed this frame.
            return false;
        }
        // A plain attack is allowed at skillCooldown 1000 or below and resets it to 0, so the next
        // skill is no longer delayed.
        if (attack && actionTypeByState != -1 && skillCooldown <= 1000) {
            skillCooldown = 0;
            skillFired = 0;
            performAction(actionTypeByState, dirCopy);
            return true;
        }
        return false;
    }
    
    /**
     * Turns held direction keys into walking, stopping or turning. Bits 0x2020 start a walk toward
     * -1 and 0x4080 toward +1. The other bits tested act only in some states. The return value
     * reports a transition, except in state 8, which always reports false.
     */
    public static boolean handleDirectionInput() {
        boolean changed = false;
        int hold = GameCanvas.keysHeld;
        int press = GameCanvas.keysDown;
        if (inputLocked) {
            hold = press = 0;
        }
        switch (state) {
            case 0:
                if ((hold & 0x2020) != 0) {
                    performAction(1, -1);
                    changed = true;
                } else if ((hold & 0x4080) != 0) {
                    performAction(1, 1);
                    changed = true;
                }
                break;
            case 1: {
                int dir = direction;
                if (action == 11) {
                    dir = -dir;
                }
                // While walking toward -1, releasing every key that sustains that travel (0x2020,
                // 4, 0x100) stops the walk; pressing 0x4080 at that moment turns straight into a
                // walk toward +1. The next branch mirrors this for +1.
                if (dir == -1
                 && (hold & 0x2020) == 0
                 && (hold & 4) == 0
                 && (hold & 0x100) == 0) {
                    if ((press & 0x4080) != 0) {
                        performAction(1, 1);
                    } else {
                        performAction(0, dir);
                    }
                    changed = true;
                } else if (dir == 1
                 && (hold & 0x4080) == 0
                 && (hold & 0x10) == 0
                 && (hold & 0x400) == 0) {
                    if ((press & 0x2020) != 0) {
                        performAction(1, -1);
                    } else {
                        performAction(0, dir);
                    }
                    changed = true;
                }
                break;
            }
            case 3:
            case 4:
            case 9:
            case 10:
                // On landing from any airborne state, holding a key toward the facing continues as
                // a walk; otherwise the player settles to idle.
                if (onGround) {
                    if (direction == 1
                     && ((hold & 0x4080) != 0 || (hold & 0x10) != 0 || (hold & 0x400) != 0)
                     || direction == -1
                     && ((hold & 0x2020) != 0 || (hold & 4) != 0 || (hold & 0x100) != 0)) {
                        performAction(1, direction);
                    } else {
                        performAction(0, direction);
                    }
                    changed = true;
                }
                break;
            case 5:
                // Blocks walking for 130 time units after a turn in state 5, so a turn is not
                // immediately followed by a walk.
                if (speedLimit < 130) {
                    return false;
                }
                if ((hold & 0x2020) != 0) {
                    performAction(1, -1);
                    changed = true;
                } else if ((hold & 0x4080) != 0) {
                    performAction(1, 1);
                    changed = true;
                } else if ((hold & 0x10) != 0 || (hold & 0x4000) != 0 && (hold & 0x8000) != 0) {
                    performAction(0, 1);
                    changed = true;
                } else if ((hold & 4) != 0 || (hold & 0x2000) != 0 && (hold & 0x8000) != 0) {
                    performAction(0, -1);
                    changed = true;
                } else if ((hold & 0x8008) != 0) {
                    performAction(0, direction);
                    changed = true;
                }
                break;
            case 8:
                // After action 71 has waited 150, holding 0x400 (facing 1) or 0x100 (facing -1)
                // walks on; otherwise the player goes to state 5.
                if (action == 71 && actionTime > TIME_LANDING / 2) {
                    if (direction == 1 && (hold & 0x400) != 0 || direction == -1 && (hold & 0x100) != 0) {
                        performAction(1, direction);
                    } else {
                        performAction(5, direction);
                    }
                }
                break;
            default:
                break;
        }
        return changed;
    }
    
    /**
     * Walks toward dir from outside the key handlers, with rules similar to handleDirectionInput.
     * It returns true for states 0 and 1, and for 4 when standing; state 5 walks but returns
     * false.
     */
    public static boolean walk(int dir) {
        boolean changed = false;
        switch (state) {
            case 0:
                performAction(1, dir);
                changed = true;
                break;
            case 1: {
                int current = direction;
                if (action == 11) {
                    current = -current;
                }
                // Already travelling toward dir, so nothing changes.
                if (current == dir) {
                    
                } else {
                    performAction(1, dir);
                }
                changed = true;
                break;
            }
            case 4:
                if (onGround) {
                    performAction(1, dir);
                    changed = true;
                }
                break;
            case 5:
                if (speedLimit < 130) {
                    return false;
                }
                performAction(1, dir);
                break;
            case 8:
                if (action == 71 && actionTime > TIME_LANDING / 2) {
                    performAction(1, dir);
                }
                break;
            default:
                break;
        }
        return changed;
    }
    
    /**
     * A quick reversal that becomes a backward brake slide (action type 2). In state 0 it only
     * applies within TIME_LANDING of a walk-back. Facing 1 and pressing 0x4080 flips direction to
     * -1, and velocityX becomes +START_JUMP_X.
     */
    private static boolean handleBounceInput() {
        boolean changed = false;
        int keys = GameCanvas.keysDown;
        switch (state) {
            case 0:
                if (prevAction == 11
                 && stateTime < TIME_LANDING
                 && (direction == -1 && (keys & 0x2020) != 0
                  || direction == 1 && (keys & 0x4080) != 0)) {
                    direction = -direction;
                    performAction(2, -direction);
                    changed = true;
                }
                break;
            case 1: {
                int reversed = -direction;
                // While walking back (action 11), pressing toward the travel side starts the brake
                // slide without flipping facing.
                if (action == 11
                 && (reversed == -1 && (keys & 0x2020) != 0
                  || reversed == 1 && (keys & 0x4080) != 0)) {
                    performAction(2, direction);
                    changed = true;
                }
                break;
            }
            default:
                break;
        }
        return changed;
    }
    
    /**
     * In states 0 and 2, holding 0x10200 goes to state 5. In state 4, a hard landing that has
     * reached the ground becomes action type 18. In state 5, pressing against the facing turns
     * around and restarts the speedLimit wait.
     */
    private static boolean handleHitInput() {
        int keys = GameCanvas.keysDown;
        int keysH = GameCanvas.keysHeld;
        boolean changed = false;
        switch (state) {
            case 0:
            case 2:
                if ((keysH & 0x10200) != 0) {
                    performAction(5, direction);
                    changed = true;
                }
                break;
            case 4:
                if (hardLanding && onGround) {
                    performAction(18, direction);
                    changed = true;
                    hardLanding = false;
                }
                break;
            case 5:
                if (direction == 1 && (keys & 0x2020) != 0
                 || direction == -1 && (keys & 0x4080) != 0) {
                    performAction(5, -direction);
                    speedLimit = 0;
                    changed = true;
                }
                break;
            default:
                break;
        }
        return changed;
    }
    
    /**
     * From states 0 and 5, key 0x400, or 0x4000 with 0x10000, slides toward +1 (action type 9,
     * state 8); the 0x100 or 0x2000 keys slide toward -1.
     */
    private static boolean handleWallSlideInput() {
        int keys = GameCanvas.keysDown;
        boolean changed = false;
        switch (state) {
            case 0:
            case 5:
                if ((keys & 0x400) != 0
                 || (keys & 0x4000) != 0 && (keys & 0x10000) != 0) {
                    performAction(9, 1);
                    changed = true;
                } else if ((keys & 0x100) != 0
                 || (keys & 0x2000) != 0 && (keys & 0x10000) != 0) {
                    performAction(9, -1);
                    changed = true;
                }
                break;
            default:
                break;
        }
        return changed;
    }
    
    /**
     * Central transition: each action type sets velocities, flags and facing, then enters a state
     * with or without an action. dir is a facing value of -1 or 1; some types treat 0 as keep
     * facing and move straight, and some ignore dir.
     */
    public static void performAction(int actionType, int dir) {
        // Leaving a walk always drops its horizontal speed first; the case below may set a new
        // one.
        if (state == 1) {
            velocityX = 0;
        }
        switch (actionType) {
            case 0:
                velocityX = 0;
                jumpQueued = false;
                glideQueued = false;
                if (dir != 0) {
                    direction = dir;
                }
                // The idle settle animation depends on where it came from: action 61 after
                // walking, 62 after falling, and plain state 0 otherwise.
                if (state == 1) {
                    enterStateWithAction(0, 61);
                } else if (state == 4) {
                    enterStateWithAction(0, 62);
                } else {
                    enterState(STATE_IDLE);
                }
                break;
            case 1: {
                jumpQueued = false;
                glideQueued = false;
                int walkAction;
                // Walking toward the facing uses action 10; toward the other side it uses the
                // walk-back action 11 with velocity -direction * FRAC_SPEED_X, until update flips
                // facing when the turn ends.
                if (direction == dir) {
                    walkAction = 10;
                    velocityX = direction * FRAC_SPEED_X;
                } else {
                    walkAction = 11;
                    velocityX = -direction * FRAC_SPEED_X;
                }
                enterStateWithAction(1, walkAction);
                break;
            }
            case 2:
                velocityX = -direction * START_JUMP_X;
                enterStateWithAction(2, 50);
                break;
            case 3:
                // Jumping out of the brake slide (action 50) keeps the slide's horizontal speed
                // capped at FRAC_SPEED_X, enters action 22 and keeps the slide's actionTime, which
                // enterStateWithAction would otherwise reset.
                if (action == 50) {
                    velocityY = START_ATTACK_Y;
                    if (velocityX > FRAC_SPEED_X && velocityX > 0) {
                        velocityX = FRAC_SPEED_X;
                    } else if (velocityX < -FRAC_SPEED_X && velocityX < 0) {
                        velocityX = -FRAC_SPEED_X;
                    }
                    onGround = false;
                    int oldActionTime = actionTime;
                    enterStateWithAction(3, 22);
                    actionTime = oldActionTime;
                    break;
                }
                velocityY = START_ATTACK_Y;
                velocityX = dir * FRAC_SPEED_X;
                if (dir != 0) {
                    direction = dir;
                }
                onGround = false;
                enterStateWithAction(3, 20);
                break;
            case 4:
                velocityY = 0;
                // A fall that begins during an attack carries on as action 31 with the same
                // animation and overlay frames.
                if (isActionActive()) {
                    int f = animFrame;
                    int p = animParam;
                    enterStateWithAction(4, 31);
                    animFrame = f;
                    animParam = p;
                } else {
                    enterStateWithAction(4, 30);
                }
                break;
            case 5:
                velocityX = 0;
                direction = dir;
                enterState(5);
                break;
            case 6:
                velocityX = 0;
                direction = dir;
                enterState(6);
                break;
            case 7:
                velocityX = 0;
                enterState(7);
                break;
            case 8:
                setAction(31);
                break;
            case 9:
                direction = dir;
                velocityX = dir * START_JUMP_X;
                enterStateWithAction(8, 70);
                break;
            case 10:
                velocityY = START_JUMP_Y;
                onGround = false;
                velocityX = dir * FRAC_SPEED_X;
                if (dir != 0) {
                    direction = dir;
                }
                enterStateWithAction(9, 40);
                break;
            case 11:
                // The dash launch is steeper than START_ATTACK_Y, which lets updateCollision send
                // a fast rising contact in state 10 to action type 27.
                velocityY = -17720928;
                onGround = false;
                velocityX = dir * FRAC_SPEED_X;
                if (dir != 0) {
                    direction = dir;
                }
                enterState(10);
                break;
            case 12:
                velocityX = 0;
                enterState(11);
                break;
            case 13:
                velocityX = -direction * FRAC_SPEED_X;
                velocityY = 0;
                enterState(12);
                break;
            case 14:
                velocityX = -direction * FRAC_SPEED_X;
                enterState(13);
                break;
            case 15:
                setAction(80);
                break;
            case 16:
                velocityX = 0;
                velocityY = FRAC_CLIMB_RISE;
                dashing = true;
                onGround = false;
                enterState(14);
                break;
            case 17:
                velocityX = 0;
                enterState(15);
                break;
            case 18:
                if (velocityX != 0) {
                    velocityX = direction * FRAC_SPEED_X;
                }
                enterState(16);
                DOSMidlet.onStateChanged();
                break;
            // Knockback picks the variant by state: ground states go to 11, airborne ones to 12
            // (ending any dash), and the state 5 group to 15.
            case 19:
                switch (state) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        performAction(12, dir);
                        return;
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 23:
                        dashing = false;
                        performAction(13, dir);
                        break;
                    case 5:
                    case 7:
                    case 8:
                    case 16:
                        performAction(17, dir);
                        return;
                    default:
                        break;
                }
                break;
            case 20:
                setAction(21);
                break;
            case 21:
                setAction(41);
                break;
            case 22:
                velocityX = 0;
                velocityY = FRAC_CLIMB_RISE;
                dashing = true;
                onGround = false;
                enterState(17);
                break;
            case 23:
                velocityX = -direction * START_JUMP_X;
                enterStateWithAction(18, 50);
                break;
            case 24:
                velocityX = -direction * FRAC_SPEED_X;
                velocityY = 0;
                enterState(19);
                break;
            case 25:
                velocityX = -direction * FRAC_SPEED_X;
                enterState(20);
                break;
            case 26:
                // Standing starts the combo in state 21 with action 90. In the air it is knocked
                // back in state 22 and enters state 21 on landing.
                if (onGround) {
                    velocityX = 0;
                    enterStateWithAction(21, 90);
                    break;
                }
                velocityX = -direction * FRAC_SPEED_X;
                velocityY = 0;
                dashing = false;
                enterState(22);
                break;
            case 27:
                velocityX = 0;
                velocityY = 0;
                dashing = true;
                // Starts the state 23 hang and sets DOSMidlet.nextEvent to 4 before notifying
                // onStateChanged.
                DOSMidlet.nextEvent = 4;
                enterState(23);
                DOSMidlet.onStateChanged();
                break;
            default:
                break;
        }
    }
    
    /**
     * The action type is the first value of the header row of the current layer; 0 and 3 share
     * attack animations, 1 has its own, and 2 keeps the running one.
     */
    private static int getActionType() {
        return TileTables.layers[levelIndex][0][0];
    }
    
    /**
     * Returns 3 while the current attack frame lies inside one of the layer's hit ranges, and 1
     * otherwise. State 8 always gives 3, and states without an attack give 1.
     */
    public static int computeHitState() {
        int hitState = 1;
        if (!isActionActive() && state != 8) {
            return 1;
        }
        
        int hitboxes[];
        if (state == 6) {
            hitboxes = TileTables.layers[levelIndex][1];
        } else if (state == 7) {
            hitboxes = TileTables.layers[levelIndex][2];
        } else if ((state == 4 && action == 31)
         || (state == 3 && action == 21)
         || (state == 9 && action == 41)
         || (state == 10 && action == 80)) {
            hitboxes = TileTables.layers[levelIndex][3];
        } else if (state == 8) {
            return 3;
        } else {
            return 1;
        }
        
        int frameIndex = SpriteFrames.unpackIndex(animFrame);
        int i;
        // Rows hold 6 values, with the first and last frame of a range at offsets 0 and 1. For
        // example, a row starting 3, 5 matches frames 3, 4 and 5; the loop stops at the first
        // match.
        for (i = 0; i * 6 < hitboxes.length
         && (hitboxes[i * 6] > frameIndex || hitboxes[i * 6 + 1] < frameIndex); ++i) {
        }
        if (i * 6 < hitboxes.length) {
            hitState = 3;
        }
        return hitState;
    }

    /**
     * Fills rect[index..index+3] as top, left, right, bottom in local pixels and returns whether a
     * box exists. kind 1 is the body box by state, kind 4 a fixed 64 by 64 area, and kind 2 the
     * attack box for the current frame. Other kinds return false.
     */
    public static boolean getHitRect(int[] rect, int index, int kind) {
        int[] layer;
        int frameIndex;
        if (kind == 1) {
            switch (state) {
                case 5:
                case 7:
                case 8:
                case 16:
                    rect[index + 0] = screenY - 10;
                    rect[index + 1] = screenX - 4;
                    rect[index + 2] = screenX + 4;
                    rect[index + 3] = screenY;
                    break;
                case 23:
                    rect[index + 0] = screenY - 17;
                    rect[index + 1] = screenX - 4;
                    rect[index + 2] = screenX - -4;
                    rect[index + 3] = screenY - -10 - 17;
                    break;
                default:
                    rect[index + 0] = screenY - 20;
                    rect[index + 1] = screenX - 3;
                    rect[index + 2] = screenX + 2;
                    rect[index + 3] = screenY;
                    break;
            }
            return true;
        }
        if (kind == 4) {
            rect[index + 0] = screenY - 48;
            rect[index + 1] = screenX - 32;
            rect[index + 2] = screenX + 32;
            rect[index + 3] = screenY + 16;
            return true;
        }
        if (kind != 2) {
            return false;
        } 

        if (state == 6) {
            layer = TileTables.layers[levelIndex][1];
        } else if (state == 7) {
            layer = TileTables.layers[levelIndex][2];
        } else if ((state == 4 && action == 31)
         || (state == 3 && action == 21)
         || (state == 9 && action == 41)
         || (state == 10 && action == 80)) {
            layer = TileTables.layers[levelIndex][3];
        } else if (state == 8) {
            // The slide box reaches 15 pixels ahead and 2 behind: facing 1 gives left screenX-2
            // and right screenX+15, and facing -1 gives screenX-15 and screenX+2.
            int xa = (direction == 1) ? -2 : 15;
            int xb = (direction == 1) ? 15 : -2;
            rect[index + 0] = screenY - 3;
            rect[index + 1] = screenX + direction * xa;
            rect[index + 2] = screenX + direction * xb;
            rect[index + 3] = screenY;
            return true;
        } else {
            return false;
        }
        frameIndex = SpriteFrames.unpackIndex(animFrame);
        int slot;
        for (slot = 0; slot * 6 < layer.length
         && (layer[slot * 6] > frameIndex || layer[slot * 6 + 1] < frameIndex); ++slot) {
        }
        if (slot * 6 >= layer.length) {
            return false;
        }

        // Table x values are for facing 1. Swapping the two columns when facing -1 and multiplying
        // by direction mirrors the box about screenX while keeping left below right. (v << 4) / 32
        // halves a value toward zero, so 20 gives 10 and -7 gives -3.
        int ia = (direction == 1) ? 2 : 4;
        int ib = (direction == 1) ? 4 : 2;
        rect[index + 0] = screenY + ((layer[slot * 6 + 3] << 4) / 32);
        rect[index + 1] = screenX + direction * ((layer[slot * 6 + ia] << 4) / 32);
        rect[index + 2] = screenX + direction * ((layer[slot * 6 + ib] << 4) / 32);
        rect[index + 3] = screenY + ((layer[slot * 6 + 5] << 4) / 32);
        return true;
    }
    
    /**
     * Applies a hit. Knockback and rising states and an active cooldown ignore it. Zero damage
     * shows a 0 popup at most once per 1000. Otherwise the popup shows the damage, health drops,
     * and the player is knocked back (action type 19) or, at zero health, enters state 14 through
     * action type 16.
     */
    public static void takeDamage(int dmg) {
        if (state == 15
         || state == 11
         || state == 12
         || state == 13
         || state == 20
         || state == 14
         || state == 17) {
         
            return;
        }
        if (cooldown > 0) {
            return;
        }
        if (dmg < 0) {
            dmg = 0;
        }
        if (dmg == 0) {
            if (popupCooldown == 0) {
                BattleScene.spawnSlot(2, 0, screenX, screenY - 20);
                popupCooldown = 1000;
            }
            return;
        }
        BattleScene.spawnSlot(2, dmg, screenX, screenY - 20);
        {
            // deplete true lets health reach 0; a false result means no whole point remains.
            if (adjustHealth(-dmg, true)) {
                // A hit during the combo states only grants a short cooldown and does not
                // interrupt the combo.
                if (state == 21 || state == 22) {
                    cooldown = 200;
                } else {
                    performAction(19, direction);
                }
            } else {
                performAction(16, direction);
            }
        }
    }
    
    /**
     * True while an attack animation is running: the ground attack states 6 and 7, or the air
     * attack actions 21, 31, 41 and 80.
     */
    private static boolean isActionActive() {
        if (state == 6
         || state == 7
         || action == 31
         || action == 21
         || action == 41
         || action == 80) {
            return true;
        }
        return false;
    }

    /**
     * Selects the effect animation slot for the current state from the current layer: 2 for states
     * 4 and 10, 1 for state 7, and 0 otherwise. behind chooses the back set.
     */
    private static SpriteFrames getAnimation(boolean behind) {
        int offset = 0;
        switch (state) {
            case 4:
            case 10:
                offset = 2;
                break;
            case 7:
                offset = 1;
                break;
            default:
                break;
        }
        
        if (behind) {
            return backAnims[levelIndex][offset];
        } else {
            return frontAnims[levelIndex][offset];
        }
    }
    
    /**
     * True once the player is more than 48 pixels from the left edge of the section.
     */
    public static boolean isPastLeftMargin() {
        if (screenX > 48) {
            return true;
        }
        return false;
    }
    
    /**
     * True while the player is more than 48 pixels short of the section's right edge,
     * MapLoader.pixelWidth.
     */
    public static boolean isBeforeRightMargin() {
        if (screenX < MapLoader.pixelWidth - 48) {
            return true;
        }
        return false;
    }
    
    public static boolean isInsideBorders() {
        if (screenX >= 16
         && screenX <= MapLoader.pixelWidth - 16) {
            return true;
        }
        return false;
    }
    
    /**
     * Places the player at local pixel (x, y) in section (sx, sy) and sets every position copy,
     * including the previous ones, to match. Sections are 128 by TILE_HEIGHT pixels, so sx 2 and x
     * 10 give tileX 266.
     */
    public static void placeAt(int sx, int sy, int x, int y) {
        screenX = x;
        screenY = y;
        fixedX = screenX << 16;
        fixedY = screenY << 16;
        tileX = (sx << 7) + screenX;
        tileY = sy * TILE_HEIGHT + screenY;
        tileFixedX = tileX << 16;
        tileFixedY = tileY << 16;
        prevTileFixedX = tileFixedX;
        prevTileFixedY = tileFixedY;
        prevFixedX = fixedX;
        prevFixedY = fixedY;
        syncPosition();
    }
    
    /**
     * Rebuilds local and previous local positions from the stored absolute ones after
     * MapLoader.spawnX or spawnY changes. For example, tileX 266 with spawnX 1 gives screenX 138.
     */
    public static void recomputeLocalPosition() {
        screenX = tileX - (MapLoader.spawnX << 7);
        screenY = tileY - (MapLoader.spawnY * TILE_HEIGHT);
        fixedX = tileFixedX - ((MapLoader.spawnX << 7) << 16);
        fixedY = tileFixedY - ((MapLoader.spawnY * TILE_HEIGHT) << 16);
        prevFixedX = prevTileFixedX - ((MapLoader.spawnX << 7) << 16);
        prevFixedY = prevTileFixedY - ((MapLoader.spawnY * TILE_HEIGHT) << 16);
        syncPosition();
    }
    
    /**
     * Resolves the last move against the map. Standing, only moving ground states are swept by
     * resolveGroundMove; in the air, resolveAirMove sweeps every state. Result bit 1 means a
     * horizontal correction, bit 2 a vertical one, and bit 4 means the player stays or becomes
     * airborne. Absolute coordinates are refreshed at the end either way.
     */
    public static void updateCollision() {
        int result;
        if (onGround) {
            if (state == 1 || state == 8 || state == 2 || state == 18
                || state == 13 || state == 20 || state == 16) {
                // The slides and skids ask resolveGroundMove for its fast mode; plain walking and
                // the brake slide of states 2 and 18 do not.
                boolean fastTrigger = state == 8 || state == 13 || state == 20 || state == 16;
                result = DOSMidlet.resolveGroundMove(prevFixedX, fixedX, prevFixedY, fastTrigger);
                if ((result & 1) != 0) {
                    fixedX = DOSMidlet.resolvedX;
                    screenX = (fixedX + 32768) >> 16;
                    velocityX = 0;
                }
                // When no ground is found the player leaves the standing branch and falls from its
                // next update onward.
                if ((result & 2) != 0) {
                    fixedY = DOSMidlet.resolvedY;
                    screenY = (fixedY + 32768) >> 16;
                    velocityY = 0;
                }
                if (state != 14 && (result & 4) != 0) {
                    onGround = false;
                    performAction(4, direction);
                }
            }
        } else {
            result = DOSMidlet.resolveAirMove(prevFixedX, prevFixedY, fixedX, fixedY, FRAC_GRAVITY_FAST);
            if ((result & 1) != 0) {
                fixedX = DOSMidlet.resolvedX;
                screenX = (fixedX + 32768) >> 16;
            }
            if ((result & 2) != 0) {
                fixedY = DOSMidlet.resolvedY;
                screenY = (fixedY + 32768) >> 16;
                // HARD_LANDING_SPEED is 240.0 in 16.16. Resolved vertical contact above that speed
                // flags a hard landing, which handleHitInput later turns into action 18 while
                // falling.
                if (velocityY > HARD_LANDING_SPEED) {
                    hardLanding = true;
                }
                // The rising states only record the contact, so update stops their climb without
                // leaving the state.
                if (state == 17 || state == 14) {
                    hitWall = true;
                } else {
                    if ((result & 4) != 0) {
                        onGround = false;
                        // A dash contact while rising faster than START_ATTACK_Y starts the state
                        // 23 hang; every other case falls.
                        if (state == 10
                         && velocityY < START_ATTACK_Y) {
                            performAction(27, direction);
                        } else {
                            performAction(4, direction);
                        }
                    } else {
                        // Landing: vertical speed is dropped and onGround set. A state 3 rise
                        // falls first, so update's state 4 branch handles the touchdown.
                        velocityY = 0;
                        if (state == 3)
                            performAction(4, direction);
                        onGround = true;
                    }
                }
            }
        }
        tileFixedX = (MapLoader.spawnX << 7 << 16) + fixedX;
        tileFixedY = (MapLoader.spawnY * TILE_HEIGHT << 16) + fixedY;
        tileX = (MapLoader.spawnX << 7) + screenX;
        tileY = MapLoader.spawnY * TILE_HEIGHT + screenY;
    }
    
    /**
     * Sets bit 1 of DOSMidlet.unlockedMask, the unlock bit of the first actionTable triple.
     */
    public static void unlockGroundBoost() {
        DOSMidlet.unlockedMask |= 2;
    }
    
    /**
     * Draws the cursor for the selected skill at the bottom right corner of the screen, and
     * nothing when no skill is selected.
     */
    public static void drawSelectedSkill() {
        if (selectedIndex >= 0) {
            BattleScene.cursorFrames[selectedIndex].drawFrame(1, BattleScene.hudImage, DOSMidlet.screenWidth - 2, DOSMidlet.screenHeight - 2, 0);
        }
    }
    
    /**
     * Counts the skills unlocked in table order, stopping at the first locked one, and cycles
     * selectedIndex through that many. For example, bits 1 and 4 set but not 5 give n = 2, so the
     * selection goes 0, 1, 0. No unlocks gives -1 and one unlock pins it to 0.
     */
    private static void updateSelectedIndex() {
        int n = 0;
        for (int i = 0; i < actionTable.length; i += 3) {
            int index = actionTable[i];
            if ((DOSMidlet.unlockedMask & (1 << index)) == 0) {
                break;
            }
            ++n;
        }
        if (n == 0) {
            selectedIndex = -1;
        } else if (n == 1) {
            selectedIndex = 0;
        } else if (n > 1) {
            ++selectedIndex;
            if (selectedIndex == n) {
                selectedIndex = 0;
            }
        }
    }
    
    /**
     * Derives maxima and stats from level and the upgrade bits. Level 1 gives maxHealth 8+4+108 =
     * 120 and maxStamina 6+2+72 = 80; level 50 gives 400+108 = 508 and 300+75+72 = 447. Bits 0 to
     * 4 each add 18 health and bonuses to stats 0, 1 and 5, while bits 5 to 9 each add 12 stamina.
     */
    public static void recalculateStats() {
        maxHealth = 8 * level; // hp
        maxStamina = 6 * level;
        if (level < 50) {
            maxHealth += 4 * level;
            maxStamina += 2 * level;
        } else {
            maxStamina += 15 * level / 10;
        }
        maxHealth += 108;
        maxStamina += 72;
        int n = 0;
        int str = 0;
        int spr = 0;
        for (int i = 0; i < 10; ++i) {
            if ((DOSMidlet.upgradeMask & (1 << i)) != 0) {
                if (i < 5) {
                    maxHealth += 18;
                    n += 2;
                    str += 2;
                    ++spr;
                } else {
                    maxStamina += 12;
                }
            }
        }
        nextLevelXp = xpForLevel(level + 1);
        // Each stat is a base plus a per-level share, divided by 100 with truncation. At level 1
        // this gives 14, 5, 6, 5, 6 and 3.
        statValues[0] = (28 * 50 + level * 50) / 100;
        statValues[1] = (10 * 50 + level * 75) / 100;
        statValues[2] = (10 * 50 + level * 100) / 100;
        statValues[3] = (8 * 50 + level * 100) / 100;
        statValues[4] = (10 * 50 + level * 100) / 100;
        statValues[5] = (6 * 50 + level * 50) / 100;
        // Kept before the upgrade bonus so getStat's state 8 value does not include it.
        baseHealth = statValues[0];
        statValues[0] += n;
        statValues[1] += str;
        statValues[5] += spr;
    }
    
    /**
     * Each of the level-1 passes adds 2*(level-1), so the result is 40 + 2*(level-1)^2. Level 1
     * gives 40, level 2 gives 42, and level 10 gives 202.
     */
    private static int xpForLevel(int level) {
        int n = 40;
        for (int i = 1; i < level; ++i) {
            n += 2 * (level - 1);
        }
        return n;
    }
    
    /**
     * Adds experience and raises the level by at most one per call, up to MAX_LEVEL. xp restarts
     * at 0, so any excess above nextLevelXp is not carried over. A level up also refills health
     * and stamina.
     */
    public static void addXp(int amount) {
        totalXp += amount;
        xp += amount;
        if (xp >= nextLevelXp && level < MAX_LEVEL) {
            BattleScene.startEffect();
            DOSMidlet.playSound(30);
            xp = 0;
            ++level;
            recalculateStats();
            restoreAll();
        }
    }
    
    public static void restoreAll() {
        healthFixed = maxHealth << 16;
        staminaFixed = maxStamina << 16;
    }
    
    public static void restoreHealth() {
        healthFixed = maxHealth << 16;
    }
    
    public static void restoreStamina() {
        staminaFixed = maxStamina << 16;
    }
    
    /**
     * Regenerates stat 4 points per 10000 time units, in 16.16. For example, stat 6 over a frame
     * time of 50 adds 6*65536*50/10000 = 1966, about 0.03 points.
     */
    public static void regenerateStamina() {
        adjustStamina((getStat(4) << 16) * DOSMidlet.clampedFrameTime / 10000);
    }
    
    /**
     * Starts a fresh character at level 1 and layer row 0, with full health and stamina.
     * statValues is allocated here before recalculateStats fills it, and totalXp grows by
     * xpForLevel(1), which is 40.
     */
    public static void newGame() {
        statValues = new int[6];
        idleCount = 0;
        pendingLevel = 0;
        level = 1;
        totalXp += xpForLevel(1);
        recalculateStats();
        restoreAll();
    }
    
    public static int getHealth() {
        return healthFixed >> 16;
    }
    
    public static int getHealthFixed() {
        return healthFixed;
    }
    
    public static int getStaminaFixed() {
        return staminaFixed;
    }
    
    public static int getMaxHealth() {
        return maxHealth;
    }
    
    public static int getMaxStamina() {
        return maxStamina;
    }
    
    public static int getLevel() {
        return level;
    }
    
    /**
     * Changes health by whole points, capped at maxHealth. With deplete false the floor is 1
     * point, so the change can't kill. The result is true while at least one whole point remains.
     */
    public static boolean adjustHealth(int delta, boolean deplete) {
        healthFixed += delta << 16;
        if (healthFixed > (maxHealth << 16)) {
            healthFixed = maxHealth << 16;
        }
        if (deplete) {
            if (healthFixed < 0) {
                healthFixed = 0;
            }
        } else {
            if (healthFixed < (1 << 16)) {
                healthFixed = (1 << 16);
            }
        }
        return healthFixed >= (1 << 16);
    }
    
    /**
     * Spends or restores 16.16 stamina. A cost larger than the stock, or any cost when empty, is
     * refused and returns false with stamina unchanged; gains are always applied, capped at
     * maxStamina.
     */
    private static boolean adjustStamina(int staminaCost) {
        if (staminaFixed <= 0 && staminaCost < 0) {
            return false;
        }
        if (staminaCost < 0 && -staminaCost > staminaFixed) {
            return false;
        }
        staminaFixed += staminaCost;
        if (staminaFixed < 0) {
            staminaFixed = 0;
        }
        if (staminaFixed > (maxStamina << 16)) {
            staminaFixed = maxStamina << 16;
        }
        return true;
    }
    
    public static boolean adjustStaminaPoints(int staminaCost) {
        return adjustStamina(staminaCost << 16);
    }
    
    /**
     * Reads a stat. In state 8, stat 0 is instead about two thirds of baseHealth (43690 / 65536);
     * for example, 14 gives 9.
     */
    public static int getStat(int index) {
        int n = statValues[index];
        if (state == 8
         && index == 0) {
            n = (baseHealth * 43690) >> 16;
        }
        return n;
    }
    
    /**
     * Writes the progress fields in a fixed order that load must read back the same way. level,
     * pendingLevel and the unlock mask are written as single bytes.
     */
    public static void save(DataOutputStream dos) throws IOException {
        dos.writeByte(level);
        dos.writeInt(xp);
        dos.writeInt(nextLevelXp);
        dos.writeInt(totalXp);
        dos.writeByte(pendingLevel);
        dos.writeByte(DOSMidlet.unlockedMask);
    }
    
    /**
     * Reads the fields in save's order, then rebuilds the skill selection, the stats and full
     * health and stamina. recalculateStats writes into statValues, so newGame must have allocated
     * it first. readByte is signed, so the -1 written after clear comes back as -1.
     */
    public static void load(DataInputStream dis) throws IOException {
        level = dis.readByte();
        xp = dis.readInt();
        nextLevelXp = dis.readInt();
        totalXp = dis.readInt();
        pendingLevel = dis.readByte();
        DOSMidlet.unlockedMask = dis.readByte();
        updateSelectedIndex();
        recalculateStats();
        restoreAll();
    }
    
    public static void clearIdle() {
        idleCount = 0;
    }
    
    /**
     * Resets the idle counter and returns 0.
     */
    public static int pollIdle() {
        idleCount = 0;
        return 0;
    }
    
    /**
     * Empties all progress and releases statValues. pendingLevel becomes -1, so newGame or load
     * must run before reset or recalculateStats.
     */
    public static void clear() {
        healthFixed = 0;
        staminaFixed = 0;
        lastSelected = -1;
        hoverSlot = -1;
        pendingSelect = -1;
        level = 0;
        xp = 0;
        xp = 0;
        baseHealth = 0;
        totalXp = 0;
        pendingLevel = -1;
        nextLevelXp = 0;
        statValues = null;
        maxHealth = 0;
        maxStamina = 0;
    }
    
}
