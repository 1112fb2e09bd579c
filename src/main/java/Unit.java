public final class Unit implements Actor {

	boolean inUse;

	private int posX;
	private int posY;
	private int prevX;
	private int prevY;
	private int velX;
	private int velY;
	private int facing;
	int elapsed;
	/**
	 * TELEPORT has the same value as DEAD, so setState(TELEPORT) runs the DEAD branch and frees
	 * the pool slot.
	 */
	static final int DEAD = 4;
	static final int PLANNING = 1;
	static final int ACTIVE = 2;
	static final int TELEPORT = 4;

	private int animIndex;
	private boolean dirty;
	private int health;
	private int bobOffset;
	private int bobPhase;
	private int cooldown;
	private int period;
	private int radius;
	private int scale;
	private boolean alive;
	private int baseX;
	private int baseY;
	private int flags;
	private int typeId;
	int targetIndex;
	public boolean tracksTarget;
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
	int[] stats;
	private int[] hitAreas;

	public static SpriteFrames[] animations;
	public static TileSheet[] textures;
	public static Unit[] units;

	Unit () {
		reset2 ();
	}

	public final void reset2 () {
		inUse = false;
		alive = true;


		// Positions are 16.16 fixed point; a reset unit is parked 32 pixels off the top-left
		// corner.
		posX = -32 << 16;
		posY = -32 << 16;

		prevX = posX;
		prevY = posY;

		// -1 matches no state, so the first setState after a reset has no previous-state handling.
		state = -1;
	}

	/**
	 * Deltas are widened to long so squaring a 16.16 distance cannot overflow. A zero length
	 * leaves the unit at rest instead of dividing by zero.
	 */
	public final void aimAt (int speed) {
		long dx = (long) PlayerController.fixedX - posX;
		long dy = (long) PlayerController.fixedY - posY;
		long k = DOSMidlet.sqrt ( (dx * dx >> 16) + (dy * dy >> 16) );
		if (k != 0) {
			velX = (int) (speed * dx / k);
			velY = (int) (speed * dy / k);
		} else {
			velX = velY = 0;
		}
	}

	/**
	 * hitAreas holds 8-int records: animation, area type, first frame, last frame, top, left,
	 * right, bottom. The first record matching the current animation and frame is written to rect
	 * as top, left, right, bottom in pixels. Returns false and leaves rect untouched if none
	 * matches.
	 */
	public final boolean tryMove (int[] rect, int offset, int num) {
		int n = hitAreas.length;

		int i = 0;

		while (i < n) {
			int type = hitAreas [i + 1];
			int index = hitAreas [i];

			if (type == num && index == animIndex) {

				int startFrame = hitAreas [i + 2];
				int endFrame = hitAreas [i + 3];
				int currentFrame = SpriteFrames.unpackIndex (frame);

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

	public static void loadAssets () {

		// Fixed pool of 10 units; spawn returns null once all are in use.
		units = new Unit [ 10 ];

		int i = 0;
		while (i < units.length) {
			units [i] = new Unit ();
			i ++;
		}

		textures = new TileSheet [GameData.sheetNames.length];
		// animationFiles holds two names per animation.
		animations = new SpriteFrames [GameData.animationFiles.length / 2];

		int idx = 0;

		try {
			while (idx < GameData.sheetNames.length) {
				try {
					// A sheet or animation that fails to load leaves a null slot, and loading
					// continues with the rest.
					textures [idx] = GameScreen.loadSheet (GameData.sheetNames [idx], false);
				} catch (Exception e) { }
				idx ++;
			}

			idx = 0;
			while (idx < GameData.animationFiles.length) {
				try {
					animations [idx / 2] = SpriteFrames.load (GameData.animationFiles [idx ], GameData.animationFiles [idx  + 1]);
				} catch (Exception e) { }
				idx += 2;
			}
		} catch (Exception e) { }

		// hit area coordinates are rescaled only once
		if (!spritesLoaded) {
			int def = 2;

			while (def < GameData.unitTables.length) {
				int[] areas = GameData.unitTables[def];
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
	 * unitTables holds three arrays per kind: image ids, stats and hit areas. stats[0] picks the
	 * motion, stats[1] the speed, stats[2] the angle, stats[3] the bob radius and stats[4] the bob
	 * period.
	 */
	public static Unit spawn (int id, int x, int y, int direction, int s, int s2, int s3) {

		int i = 0;
		Unit e;

		while (i < units.length ) {
			if (!units [i].inUse) {
				e = units [i];

				e.kind = id;
				e.facing = direction;

				e.posX = x;
				e.posY = y;
				e.prevX = x;
				e.prevY = y;
				e.baseX = x;
				e.baseY = y;

				e.alive = false;
				e.animIndex = -1;
				e.typeId = s3;
				e.targetIndex = -1;

				e.tracksTarget = false;

				e.imageIds = GameData.unitTables[e.kind * 3];
				e.stats = GameData.unitTables[e.kind * 3 + 1];
				e.hitAreas = GameData.unitTables[e.kind * 3 + 2];

				e.period = e.stats[4];
				e.radius = e.stats[3];
				e.scale = 1;

				// The horizontal speed is multiplied by facing, so the sign follows the spawn
				// direction.
				e.velX = ( ( DOSMidlet.cos( e.stats[2]) * e.stats[1] << 4) / 10) * e.facing;
				e.velY = ( ( DOSMidlet.sin( e.stats[2]) * e.stats[1] << 4) / 10);

				if (e.stats[0] == 2) {
					if (s2 == 1) {
						e.velX = PlayerController.fixedX - e.posX;
						e.velY = -10 << 20;
					} else
					if (s2 == 0) {
						e.velX = PlayerController.direction << 22;

						e.velY = -10 << 20;
					}
				}

				DOSMidlet.prepareUnit (s2, e);

				e.inUse = true;
				// Entering HIDDEN resets health to 1, the flags and the frame before the unit is
				// shown.
				e.setState ( HIDDEN );

				return units [i];
			}

			i ++;
		}
		return null;
	}

	public static void updateAll () {

		int i = 0;
		Unit e;

		while (i < units.length) {
			if (units [i].inUse) {
				e = units [i];

				// elapsed is reset by every setState, so the motion formulas measure milliseconds
				// since the current state began.
				e.elapsed = e.elapsed + DOSMidlet.clampedFrameTime;

				e.prevX = e.posX;
				e.prevY = e.posY;

				if (e.animIndex != -1 && e.state != Unit.TELEPORT)
					e.frame = animations [e.animIndex].translate (e.frame, DOSMidlet.clampedFrameTime);

				if (e.cooldown > 0 ) e.cooldown -= DOSMidlet.clampedFrameTime;

				switch (e.state) {
					case ACTIVE:
						// Leaving the far side in the direction of travel, or straying beyond the
						// view margins, ends the unit.
						boolean offScreen = e.facing == 1 ? e.posX > 880 << 16 :  e.posX < -192 << 16;

						if (offScreen || !(e.posX >= DOSMidlet.viewLeft  - (160 << 16) &&
										 e.posY >= DOSMidlet.viewTop  - (32 << 16) &&
										 e.posX <= DOSMidlet.viewRight + (160 << 16) &&
										 e.posY <= DOSMidlet.viewBottom + (32 << 16))) {
							e.setState (TELEPORT);
						}
						break;
				}

				switch (e.stats [0]) {
					case PLANNING:
						switch ( e.state ) {
							case HIDDEN:
								if ( e.cooldown <= 0)
									e.setState ( ACTIVE );
								break;
						}

						switch ( e.state ) {
							case ACTIVE:
								// Velocity is per second and elapsed is in milliseconds; long
								// arithmetic keeps the product from overflowing.
								long sx = (long) e.velX * e.elapsed / 1000;
								long sy = (long) e.velY * e.elapsed / 1000;
			
								// stats[4] must be nonzero here. For example, period 1000 with
								// elapsed 1250 gives an angle of 90.
								int angle = (e.elapsed % e.period) * 360 / e.period;
								int bob = (int) ( (long) e.radius * DOSMidlet.sin ( angle ) >> 16 );
								e.bobPhase = 0;
								e.bobOffset = bob;
			
								e.posX = e.baseX + (int) sx;
								e.posY = e.baseY + (int) sy + e.bobOffset * e.scale;
								break;
						}
						break;
					case FALL:
						switch ( e.state ) {
							case HIDDEN:
								if ( e.cooldown <= 0)
									e.setState ( ACTIVE );
								break;
						}

						switch ( e.state ) {
							case ACTIVE:
								// Gravity term in 16.16. At 1000 ms this is 22937 * 1000000 / 2000
								// = 11468500, about 175 pixels of drop.
								long h = 22937;
								h = h * e.elapsed * e.elapsed;
								h /= 2000;

								e.posX = e.baseX + ( (int) ( (long) e.velX * e.elapsed / 1000 ));
								e.posY = e.baseY + ( (int) ( (long) e.velY * e.elapsed / 1000 )) +  (int) h;
								break;
						}
						break;

					case SWOOP:
						switch ( e.state ) {
							case HIDDEN:
								if ( e.cooldown <= 0) e.setState ( ACTIVE );
								break;
						}

						switch ( e.state ) {
							case ACTIVE:
								// Same curve divided by 3000, about 117 pixels at 1000 ms, pulling
								// the unit back against its facing.
								long h = 22937;
								h = h * e.elapsed * e.elapsed;
								h /= 3000;
								h *= e.facing;

								e.posX = e.baseX + (int) ( (long) e.velX * e.elapsed / 1000 ) - (int) h;
								e.posY = e.baseY + (int) ( (long) e.velY * e.elapsed / 1000 );
								break;
						}
						break;
				}

				int hit;

				if (e.tracksTarget) {
					int sx = e.posX;
					int sy = e.posY;
					// Result 2 from the terrain check snaps the unit to ground level and ends it.
					if ((hit = DOSMidlet.checkTerrain(e.prevX, e.prevY, sx, sy)) == 2) {
						e.posY = DOSMidlet.groundLevel;
						e.setState (TELEPORT);
					}
				}
			}
			i ++;
		}
	}

	public static void drawAll () {

		int i = 0;
		Unit e;

		while (i < units.length ) {
			if (units [i].inUse) {

				e = units [i];

				if (e.inUse && e.state != HIDDEN && e.animIndex != -1) {
					// Flip 4 mirrors the frame for units facing left.
					int flip = e.facing > 0 ? 0 : 4;
					if (e.dirty) {
						// A failed draw is swallowed so the remaining units are still drawn.
						try {
							animations [e.animIndex].drawFrame (
										e.frame,
										textures [e.imageIds [0]],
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
	 * Resets elapsed and picks the animation from the (state, animation) pairs in imageIds,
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

				e.frame = 1;
				break;

			case ACTIVE:
				e.setFlag ( M_ATTACK, true);
				e.setFlag ( M_MOVE, true );
				break;

			case DEAD:
				e.alive = true;
				e.inUse = false;
				e.setFlag ( M_ATTACK, false);
				e.setFlag ( M_MOVE, false);
				e.setFlag ( M_SCORE, false);
				e.setFlag ( M_DELETED, false);
				break;
		}

		e.state = st;
		e.elapsed = 0;

		int newAnim = -1;

		int i = 1;

		while (i < e.imageIds.length) {
			if (e.imageIds [i] == e.state) {
				newAnim = e.imageIds [i + 1];
			}
			i += 2;
		}

		if (newAnim != -1 && newAnim != e.animIndex) {
			e.frame = 1;
			e.animIndex = newAnim;
		}

	}

	public final boolean isActive () {
		return alive;
	}
	
	public final void setMode (int i) {
		// Health only drops here. Reaching zero or below frees the slot through DEAD.
		health = health - i;
		if (health <= 0) setState (DEAD);
	}
	
	public final int getCount () {
		// Returns the M_ flag bits, not a count.
		return flags;
	}
	
	public final int getValue (int t) {
		switch (t) {
			// Only key 0 has a value; every other key yields 0.
			case 0:
				return typeId;
		}		
		return 0;
	}

	public final void reset () {}

	private int state;
	private int frame;

	private void setFlag (int flag, boolean pl) {
		if (pl) flags |= flag; else flags &= (~ flag);
	}

}
