public final class Unit implements Cell {

	boolean active;

	int posX;
	int posY;
	int targetX;
	int targetY;
	int scaleWidth;
	int scaleHeight;
	int facing;
	int stateTime;
	/**
	 * TELEPORT has the same value as DEAD, so setState(TELEPORT) runs the DEAD branch and frees
	 * the pool slot.
	 */
	static final int DEAD = 4;
	static final int PLANNING = 1;
	static final int ACTIVE = 2;
	static final int TELEPORT = 4;

	int animIndex;
	private boolean dirty;
	private int health;
	int speedX;
	int speedY;
	int delay;
	int offsetY;
	int frameDelay;
	int loopCount;
	int lastX;
	int lastY;
	private int flags;
	private int attack;
	public int kind;

	static final int	HIDDEN = 0;
	static final int	FALL = 2;
	static final int	SWOOP = 3;

	static final int	M_ATTACK = 1;
	static final int	M_MOVE = 2;
	static final int	M_SCORE = 4;
	static final int	M_DELETED = 8;


	public static boolean spritesLoaded;

	private int[] imageIds;
	int[] animData;
	private int[] hitAreas;

	public static TileMap[] animations;
	public static SpriteSheet[] sheets;
	public static Unit[] pool;

	Unit () {
		reset ();
	}

	/**
	 * Frees the slot at once. It also ends the unit's Cell, so updateEntities drops it.
	 */
	public final void reset () {
		active = false;


		// Positions are 16.16 fixed point; a reset unit is parked 32 pixels off the top-left
		// corner.
		posX = -32 << 16;
		posY = -32 << 16;

		targetX = posX;
		targetY = posY;

		// -1 matches no state, so the first setState after a reset has no previous-state handling.
		state = -1;
	}

	/**
	 * hitAreas holds 8-int records: animation, area type, first frame, last frame, top, left,
	 * right, bottom. The first record matching the current animation and frame is written to rect
	 * as top, left, right, bottom in pixels. Returns false and leaves rect untouched if none
	 * matches.
	 */
	public final boolean getBox (int[] rect, int offset, int area) {
		return fillBox (hitAreas, animIndex, frameIndex, posX, posY, facing, rect, offset, area);
	}

	/**
	 * The lookup behind getBox, shared with Actor, whose hitAreas rows have the same layout. x and
	 * y are 16.16.
	 */
	static boolean fillBox (int[] hitAreas, int animIndex, int frame, int posX, int posY, int facing, int[] rect, int offset, int area) {
		int n = hitAreas.length;

		int i = 0;

		while (i < n) {
			int type = hitAreas [i + 1];
			int index = hitAreas [i];

			if (type == area && index == animIndex) {

				int startFrame = hitAreas [i + 2];
				int endFrame = hitAreas [i + 3];
				int currentFrame = TileMap.unpackIndex (frame);

				if (currentFrame >= startFrame && currentFrame <= endFrame) {

					 int sfx = posX >> 16;
					 int sfy = posY >> 16;

					if (facing == 1) {
						rect [offset] = sfy + hitAreas [i + 4];
						rect [offset + 1] = sfx + hitAreas [i + 5];
						rect [offset + 2] = sfx + hitAreas [i + 6];
						rect [offset + 3] = sfy + hitAreas [i + 7];

					} else {
						// When not facing right, left and right are mirrored about posX, so the
						// edges swap and change sign.
						rect [offset] = sfy + hitAreas [i + 4];
						rect [offset + 1] = sfx - hitAreas [i + 6];
						rect [offset + 2] = sfx - hitAreas [i + 5];
						rect [offset + 3] = sfy + hitAreas [i + 7];
					}
					return true;
				}
			}
			i += 8;
		}
		return false;
	}

	/**
	 * A sheet or animation that fails to load leaves a null slot, and loading continues with the
	 * rest. Actor loads its own tables through these too.
	 */
	static SpriteSheet[] loadSheets (int[] ids) {
		SpriteSheet[] loaded = new SpriteSheet [ids.length];
		int idx = 0;
		while (idx < ids.length) {
			try {
				loaded [idx] = GameScreen.loadSprite (ids [idx], false);
			} catch (Exception e) { }
			idx ++;
		}
		return loaded;
	}

	// pairs holds an id and a wrap mode per animation.
	static TileMap[] loadAnimations (int[] pairs) {
		TileMap[] loaded = new TileMap [pairs.length / 2];
		int idx = 0;
		while (idx < pairs.length) {
			try {
				loaded [idx / 2] = TileMap.load (pairs [idx ], pairs [idx  + 1]);
			} catch (Exception e) { }
			idx += 2;
		}
		return loaded;
	}

	public static void loadAssets () {

		// Fixed pool of 10 units; spawnUnit returns null once all are in use.
		pool = new Unit [ 10 ];

		int i = 0;
		while (i < pool.length) {
			pool [i] = new Unit ();
			i ++;
		}

		sheets = loadSheets (LevelData.idList);
		animations = loadAnimations (LevelData.idPairs);

		// hit area coordinates are rescaled only once
		if (!spritesLoaded) {
			int def = 2;

			while (def < LevelData.levelTable.length) {
				int[] areas = LevelData.levelTable[def];
				int k = 0;
				while (k < areas.length ) {
					// Shifting left by 4 and dividing by 32 halves each edge, e.g. 20 becomes 320,
					// then 10. Negative values round toward zero.
					areas [k + 4] = areas [k + 4] << 4;
					areas [k + 4] /= 32;

					areas [k + 7] = areas [k + 7] << 4;
					areas [k + 7] /= 32;
					areas [k + 5] = areas [k + 5] << 4;
					areas [k + 5] /= 32;
					areas [k + 6] = areas [k + 6] << 4;
					areas [k + 6] /= 32;
					k += 8;
				}
				def += 3;
			}
			spritesLoaded = true;
		}
	}

	/**
	 * Entering a zone frees every unit, and with them the zone's actors.
	 */
	static void resetPool () {
		int i = 0;
		while (i < pool.length) {
			pool [i].reset ();
			i ++;
		}
		Actor.reset ();
	}

	/**
	 * LevelData.levelTable holds three arrays per kind: image ids, animData and hit areas. animData[0]
	 * picks the motion, [1] the speed, [2] the angle, [3] the bob radius, [4] the bob period and [7]
	 * is 1 when the thrower can catch the unit again. group is the addEntity group (0 the player's,
	 * 1 hostile) and attack the attack value getStat(0) reports.
	 */
	public static Unit spawnUnit (int id, int x, int y, int direction, int s, int group, int attack) {

		int i = 0;
		Unit e;

		while (i < pool.length ) {
			if (!pool [i].active) {
				e = pool [i];

				e.kind = id;
				e.facing = direction;

				e.posX = x;
				e.posY = y;
				e.targetX = x;
				e.targetY = y;
				e.lastX = x;
				e.lastY = y;

				e.animIndex = -1;
				e.attack = attack;

				e.imageIds = LevelData.levelTable[e.kind * 3];
				e.animData = LevelData.levelTable[e.kind * 3 + 1];
				e.hitAreas = LevelData.levelTable[e.kind * 3 + 2];

				e.offsetY = e.animData[4];
				e.frameDelay = e.animData[3];
				e.loopCount = 1;

				// The horizontal speed is multiplied by facing, so the sign follows the spawn
				// direction.
				e.scaleWidth = ( ( DOSMidlet.cosDegrees( e.animData[2]) * e.animData[1] << 4) / 10) * e.facing;
				e.scaleHeight = ( ( DOSMidlet.sinDegrees( e.animData[2]) * e.animData[1] << 4) / 10);

				if (e.animData[0] == 2) {
					if (group == 1) {
						e.scaleWidth = DOSMidlet.worldX - e.posX;
						e.scaleHeight = -10 << 20;
					} else
					if (group == 0) {
						e.scaleWidth = DOSMidlet.direction << 22;

						e.scaleHeight = -10 << 20;
					}
				}

				DOSMidlet.addEntity (group, e);

				e.active = true;
				// Entering HIDDEN resets health to 1, the flags and the frame before the unit is
				// shown.
				e.setState ( HIDDEN );

				return pool [i];
			}

			i ++;
		}
		return null;
	}

	public static void drawAll () {

		int i = 0;
		Unit e;

		while (i < pool.length ) {
			if (pool [i].active) {

				e = pool [i];

				if (e.active && e.state != HIDDEN && e.animIndex != -1) {
					// Flip 4 mirrors the frame for units facing left.
					int flip = e.facing > 0 ? 0 : 4;
					if (e.dirty) {
						// A failed draw is swallowed so the remaining units are still drawn.
						try {
							animations [e.animIndex].render (
										e.frameIndex,
										sheets [e.imageIds [0]],
										(e.posX >> 16 ) - DOSMidlet.cameraX,
										(e.posY >> 16 ) - DOSMidlet.cameraY,
										flip
								);
						} catch (Exception exc) { }
					}
				}
			}
			i ++;
		}
	}

	/**
	 * Resets stateTime and picks the animation from the (state, animation) pairs in imageIds,
	 * starting at index 1. The last matching pair wins, and an unchanged animation keeps its
	 * current frame.
	 */
	void setState (int st) {
		int prev = state;
		Unit e = this;

		switch (prev) {
			case DEAD:
				e.dirty = true;
				break;
		}

		switch (st) {
			case HIDDEN:
				e.setFlag ( M_ATTACK, false);
				e.setFlag ( M_MOVE, false);
				e.setFlag ( M_SCORE, false);
				e.setFlag ( M_DELETED, false);

				e.health = 1;
				e.dirty = true;

				e.frameIndex = 1;
				break;

			case ACTIVE:
				e.setFlag ( M_ATTACK, true);
				e.setFlag ( M_MOVE, true );
				break;

			case DEAD:
				e.active = false;
				e.setFlag ( M_ATTACK, false);
				e.setFlag ( M_MOVE, false);
				e.setFlag ( M_SCORE, false);
				e.setFlag ( M_DELETED, false);
				break;
		}

		e.state = st;
		e.stateTime = 0;

		int newAnim = -1;

		int i = 1;

		while (i < e.imageIds.length) {
			if (e.imageIds [i] == e.state) {
				newAnim = e.imageIds [i + 1];
			}
			i += 2;
		}

		if (newAnim != -1 && newAnim != e.animIndex) {
			e.frameIndex = 1;
			e.animIndex = newAnim;
		}

	}

	public final boolean isDone () {
		return !active;
	}
	
	public final void takeDamage (int damage) {
		// Health only drops here. Reaching zero or below frees the slot through DEAD.
		health = health - damage;
		if (health <= 0) setState (DEAD);
	}
	
	public final int getFlags () {
		// Returns the M_ flag bits, not a count.
		return flags;
	}
	
	public final int getStat (int index) {
		switch (index) {
			// Only key 0 has a value; every other key yields 0.
			case 0:
				return attack;
		}		
		return 0;
	}

	public final void onContact () {}

	int state;
	int frameIndex;

	private void setFlag (int flag, boolean pl) {
		if (pl) flags |= flag; else flags &= (~ flag);
	}

}
