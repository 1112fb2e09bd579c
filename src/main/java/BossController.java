/**
 * Runs a boss built from linked segments, with all of its state in static fields of DOSMidlet;
 * coordinates there are 16.16 fixed point, so shifting right by 16 gives pixels. enterMode selects
 * one of three data sets (modes 4, 5, 6), loads the image and animations, sizes one x,y pair per
 * segment in each per-segment array, and enters state 1. clearState releases everything again.
 * Keyframe blending writes into current or velocity. Sway offsets from updatePhysics are added by
 * applyOffsets. updatePositions places each child segment at its parent plus its velocity entry,
 * and renderSprites draws the segments in drawOrder. changeState runs the shared handling for a
 * state, then the current boss's handling, then records the state.
 */
final class BossController {

	/**
	 * Slot idx owns bits 2*idx and 2*idx+1; for idx 3 the mask is 3L << 6, which is 0xC0.
	 */
	public static void setSlotBits(int idx) {
		// The shift is done in long, so each of the 24 slots has its own two bits.
		DOSMidlet.slotBits |= 3L << (idx << 1);
	}

	/**
	 * For idx 23 this clears bits 46 and 47 and leaves the other slots' bits as they are.
	 */
	public static void clearSlotBits(int idx) {
		// The mask is built as a long, so only the slot's own two bits are cleared.
		DOSMidlet.slotBits &= ~(3L << (idx << 1));
	}

	public static boolean tryAdvanceSegment(int seg, int[] destPacked, int localX, int localY) {
		// This fails for the last segment, and also whenever paused is false, which holds from
		// state 1 until state 2 or 7 sets it.
		if (seg >= DOSMidlet.segmentCount - 1 || !DOSMidlet.paused) {
			return false;
		} else {
			boolean flipX = true;
			int entry;
			// With no selected slot, entry 1 and a direction of +1 are used. Otherwise entry is
			// that slot's packed frame, and the direction becomes -1 when bit 0 of slotInfo[1]
			// (segment 0's flags) is clear.
			if (DOSMidlet.selectedSlot == -1) {
				entry = 1;
			} else {
				entry = DOSMidlet.frameIndex[DOSMidlet.selectedSlot];
				if ((DOSMidlet.slotInfo[1] & 1) == 0) {
					flipX = false;
				}
			}

			// The segment's origin is passed in whole pixels.
			int originX = DOSMidlet.positions[seg << 1] >> 16;
			int originY = getPosY(seg) >> 16;
			return DOSMidlet.trySegment(destPacked, localX, localY, DOSMidlet.curve, seg, entry, originX, originY, flipX ? 1 : -1);
		}
	}

	public static void applyDamage(int dmg, int seg) {
		// Damage below 1 is raised to 1, so a hit of 0 or a negative value still costs 1 hp.
		if (dmg < 1) {
			dmg = 1;
		}

		// Hits during the cooldown are ignored completely: hp is not reduced, no popup appears and
		// the cooldown is not restarted.
		if (DOSMidlet.hitCooldown <= 0) {
			DOSMidlet.hp -= dmg;
			DOSMidlet.hitCooldown = DOSMidlet.hitCooldownMax;
			Popups.spawnSlot(3, dmg, DOSMidlet.positions[seg << 1] >> 16, DOSMidlet.positions[(seg << 1) + 1] >> 16);
			// Going to zero or below moves the boss to state 3.
			if (DOSMidlet.hp <= 0) {
				changeState(3);
			}
		}

	}

	/**
	 * Only indices 0 and 1 map to stats entries; any other index yields 0.
	 */
	public static int getRegionLimit(int index) {
		switch (index) {
			case 0:
				return DOSMidlet.stats[0];
			case 1:
				return DOSMidlet.stats[1];
			default:
				return 0;
		}
	}

	static void updateAnimations() {
		// Each animation advances its own packed frame value by deltaTime. frameIndex must have
		// the same length as spriteFrames, which enterMode sets up.
		for (int i = 0; i < DOSMidlet.spriteFrames.length; ++i) {
			DOSMidlet.frameIndex[i] = DOSMidlet.spriteFrames[i].translate(DOSMidlet.frameIndex[i], DOSMidlet.deltaTime);
		}

	}

	public static void startTransition(int from, int dur, int curve, int to) {
		// Calling again with the same start keyframe and duration does nothing, so a per-frame
		// call does not restart a running transition.
		if (DOSMidlet.fromIndex != from || dur != DOSMidlet.duration) {
			// Before switching, the blend reached so far is written back into current, so the new
			// transition continues from the pose on screen instead of jumping.
			interpolatePoints(true);
			DOSMidlet.toIndex = to;
			DOSMidlet.fromIndex = from;
			DOSMidlet.duration = dur;
			DOSMidlet.elapsed = 0;
			DOSMidlet.easing = curve;
		}
	}

	public static boolean isIdle() {
		// Idle means no transition is timed (duration 0) and gameState is 0 or 20.
		if (DOSMidlet.duration == 0 && (DOSMidlet.gameState == 20 || DOSMidlet.gameState == 0)) {
			return true;
		} else {
			return false;
		}
	}

	// Blends the current key points (16.16 fixed point) towards the target keyframe.
	static void interpolatePoints(boolean store) {
		// k is the blend factor in 16.16, where 65536 means 1.0.
		int k = 65536;
		int i;
		// With a target keyframe, each coordinate is left to DOSMidlet.interpolate, given the
		// current value, both keyframe values in 16.16, and the elapsed and total time. Without a
		// target (toIndex -1), the branch below blends from current towards the start keyframe.
		if (DOSMidlet.toIndex != -1) {
			for (i = 0; i < DOSMidlet.interim.length; i += 2) {
				int cx = DOSMidlet.current[i];
				int cy = DOSMidlet.current[i + 1];
				int ix = DOSMidlet.keyframes[DOSMidlet.fromIndex * DOSMidlet.pointCount + i] << 16;
				int iy = DOSMidlet.keyframes[DOSMidlet.fromIndex * DOSMidlet.pointCount + i + 1] << 16;
				int tx = DOSMidlet.keyframes[DOSMidlet.toIndex * DOSMidlet.pointCount + i] << 16;
				int ty = DOSMidlet.keyframes[DOSMidlet.toIndex * DOSMidlet.pointCount + i + 1] << 16;
				int bx = DOSMidlet.interpolate(cx, ix, tx, DOSMidlet.elapsed, DOSMidlet.duration);
				int by = DOSMidlet.interpolate(cy, iy, ty, DOSMidlet.elapsed, DOSMidlet.duration);
				DOSMidlet.interim[i] = bx;
				DOSMidlet.interim[i + 1] = by;
			}
		} else {
			// A zero duration keeps k at 1.0 and avoids dividing by zero. An easing value outside
			// 0 to 3, such as -1, also leaves k at 1.0.
			if (DOSMidlet.duration == 0) {
				k = 65536;
			} else {
				switch (DOSMidlet.easing) {
					case 0:
						// Linear case: with elapsed 250 and duration 1000, k is (250 << 16) / 1000
						// = 16384, which is 0.25.
						k = (DOSMidlet.elapsed << 16) / DOSMidlet.duration;
						break;
					case 1:
						k = (int)DOSMidlet.easeIn((long)(DOSMidlet.elapsed << 16), (long)(DOSMidlet.duration << 16));
						break;
					case 2:
						k = (int)DOSMidlet.easeOut(DOSMidlet.elapsed << 16, DOSMidlet.duration << 16);
						break;
					case 3:
						k = (int)DOSMidlet.easeInOut(DOSMidlet.elapsed << 16, DOSMidlet.duration << 16);
				}
			}

			for (i = 0; i < DOSMidlet.interim.length; i += 2) {
				// The current values are cut to whole pixels, so a factor in 16.16 times a pixel
				// difference gives a 16.16 result. For example, cx 10, keyframe 20 and k 32768
				// give dx 327680, so the result is 15.0.
				int cx = DOSMidlet.current[i] >> 16;
				int cy = DOSMidlet.current[i + 1] >> 16;
				int vx = DOSMidlet.keyframes[DOSMidlet.fromIndex * DOSMidlet.pointCount + i];
				int vy = DOSMidlet.keyframes[DOSMidlet.fromIndex * DOSMidlet.pointCount + i + 1];
				int dx = k * (vx - cx);
				int dy = k * (vy - cy);
				DOSMidlet.interim[i] = (cx << 16) + dx;
				DOSMidlet.interim[i + 1] = (cy << 16) + dy;
			}
		}

		// With store true the result replaces current, which is what startTransition relies on.
		// Otherwise it goes to velocity, which updatePositions uses as each child's offset from
		// its parent.
		int[] p = store ? DOSMidlet.current : DOSMidlet.velocity;

		for (i = 0; i < DOSMidlet.interim.length; i += 2) {
			p[i] = DOSMidlet.interim[i];
			p[i + 1] = DOSMidlet.interim[i + 1];
		}

	}

	static void snapToPoint(int idx) {
		// This jumps straight to keyframe idx: duration 0 stops any blending, and current receives
		// that keyframe row shifted to 16.16. toIndex is not changed.
		DOSMidlet.anchor = idx;
		DOSMidlet.elapsed = 0;
		DOSMidlet.fromIndex = idx;
		DOSMidlet.duration = 0;

		for (int i = 0; i < DOSMidlet.current.length; ++i) {
			DOSMidlet.current[i] = DOSMidlet.keyframes[DOSMidlet.anchor * DOSMidlet.pointCount + i] << 16;
		}

	}

	public static void scaleTables() {
		int i;
		int j;
		int[] row;
		for (i = 0; i < DOSMidlet.tableA.length; ++i) {
			row = DOSMidlet.tableA[i];

			for (j = 0; j < row.length; ++j) {
				// (x << 4) / 32 halves the value and truncates toward zero, so 7 becomes 3 and -7
				// becomes -3. Each further call halves the tables again.
				row[j] = (row[j] << 4) / 32;
			}
		}

		for (i = 0; i < DOSMidlet.tableB.length; ++i) {
			row = DOSMidlet.tableB[i];

			for (j = 0; j < row.length; ++j) {
				// In tableB only columns 4 to 7 of each group of eight are scaled.
				if (j % 8 >= 4 && j % 8 <= 7) {
					row[j] = (row[j] << 4) / 32;
				}
			}
		}

	}

	public static void checkPendingState(int time, int s) {
		// changeState resets pendingTime to 0, so this fires once each time pendingTime grows past
		// the given time.
		if (DOSMidlet.pendingTime > time) {
			changeState(s);
		}

	}

	public static boolean enterMode(int m) {
		// A mode whose bit is already in unlockedMask (set by state 5) is refused, except mode 8,
		// which can always be entered.
		if ((DOSMidlet.unlockedMask & 1 << m) != 0 && m != 8) {
			return false;
		} else {
			DOSMidlet.currentMode = m;
			DOSMidlet.dirty = true;
			DOSMidlet.active = true;
			DOSMidlet.scratch = new int[2];
			DOSMidlet.selectedSlot = -1;
			// A mode other than 4, 5 or 6 keeps whatever data set references were set before.
			switch (m) {
				case 4:
					DOSMidlet.imageId = 16777436;
					DOSMidlet.layoutA = DOSMidlet.layoutA_src;
					DOSMidlet.segmentCount = 3;
					DOSMidlet.linksA = DOSMidlet.linksA_src;
					DOSMidlet.anchorIndex = 2;
					DOSMidlet.drawOrder = DOSMidlet.drawOrderA;
					DOSMidlet.partTable = DOSMidlet.partTableA;
					DOSMidlet.curve = DOSMidlet.curvesA[0];
					DOSMidlet.keyframes = DOSMidlet.keyframesA;
					DOSMidlet.slotInfo = DOSMidlet.slotInfoA;
					DOSMidlet.stats = DOSMidlet.statsA;
					DOSMidlet.bgImage = null;
					break;
				case 5:
					DOSMidlet.imageId = 16777438;
					DOSMidlet.layoutA = DOSMidlet.layoutB;
					DOSMidlet.segmentCount = 25;
					DOSMidlet.linksA = DOSMidlet.linksB;
					DOSMidlet.anchorIndex = 24;
					DOSMidlet.drawOrder = DOSMidlet.drawOrderB;
					DOSMidlet.partTable = DOSMidlet.partTableB;
					DOSMidlet.curve = DOSMidlet.curvesB[0];
					DOSMidlet.keyframes = DOSMidlet.keyframesB;
					DOSMidlet.slotInfo = DOSMidlet.slotInfoB;
					DOSMidlet.stats = DOSMidlet.statsB;
					DOSMidlet.bgImage = null;
					break;
				case 6:
					DOSMidlet.imageId = 16777437;
					DOSMidlet.layoutA = DOSMidlet.layoutC;
					DOSMidlet.segmentCount = 15;
					DOSMidlet.linksA = DOSMidlet.linksC;
					DOSMidlet.anchorIndex = 14;
					DOSMidlet.drawOrder = DOSMidlet.drawOrderC;
					DOSMidlet.partTable = DOSMidlet.partTableC;
					DOSMidlet.curve = DOSMidlet.curveC;
					DOSMidlet.keyframes = DOSMidlet.keyframesC;
					DOSMidlet.slotInfo = DOSMidlet.slotInfoC;
					DOSMidlet.stats = DOSMidlet.statsC;
					DOSMidlet.bgImage = null;
			}

			try {
				DOSMidlet.spriteImage = GameCanvas.loadImage(DOSMidlet.imageId, false);
				// pointCount is two entries per segment, so mode 5 with 25 segments gets arrays of
				// 50.
				DOSMidlet.velocity = new int[DOSMidlet.pointCount = DOSMidlet.segmentCount << 1];
				DOSMidlet.positions = new int[DOSMidlet.pointCount];
				DOSMidlet.offsets = new int[DOSMidlet.pointCount];
				DOSMidlet.current = new int[DOSMidlet.pointCount];
				DOSMidlet.interim = new int[DOSMidlet.pointCount];
				// layoutA holds one triple per animation; the first two values of each triple are
				// passed to Animation.load.
				DOSMidlet.spriteFrames = new Animation[DOSMidlet.layoutA.length / 3];
				DOSMidlet.frameIndex = new int[DOSMidlet.spriteFrames.length];

				for (int i = 0; i != DOSMidlet.spriteFrames.length; ++i) {
					DOSMidlet.spriteFrames[i] = Animation.load(DOSMidlet.layoutA[i * 3], DOSMidlet.layoutA[i * 3 + 1]);
					DOSMidlet.frameIndex[i] = 1;
				}
			} catch (Exception e) {
				(new StringBuffer()).append("DOSBoss loading exception ").append(e).toString();
				// Any exception while loading or allocating makes enterMode return false before hp
				// and the state are set.
				return false;
			}

			// hp starts at stats[2]. Elsewhere stats[3] is the XP reward and stats[0] and stats[1]
			// are read through getRegionLimit.
			DOSMidlet.hp = DOSMidlet.stats[2];
			DOSMidlet.paused = false;
			changeState(1);
			// Every sway entry and every slot bit is enabled after state 1 has run.
			DOSMidlet.activeMask = -1;
			DOSMidlet.slotBits = -1L;
			return true;
		}
	}

	public static void clearState() {
		DOSMidlet.velocity = null;
		DOSMidlet.positions = null;
		DOSMidlet.offsets = null;
		DOSMidlet.interim = null;
		DOSMidlet.current = null;
		DOSMidlet.spriteImage = null;
		DOSMidlet.bgImage = null;
		DOSMidlet.spriteFrames = null;
		DOSMidlet.frameIndex = null;
		// The mode being left is kept in prevMode. Mode 0 then stops renderSprites from drawing
		// anything.
		DOSMidlet.prevMode = DOSMidlet.currentMode;
		DOSMidlet.currentMode = 0;
		DOSMidlet.dirty = false;
		DOSMidlet.active = DOSMidlet.paused = false;
		DOSMidlet.sceneSource = null;
		DOSMidlet.scoreA = DOSMidlet.scoreB = DOSMidlet.scoreC = DOSMidlet.scoreD = 0;
		DOSMidlet.posX = DOSMidlet.posY = 0;
		DOSMidlet.moving = false;
		DOSMidlet.state = 0;
		DOSMidlet.anchor = 0;
		DOSMidlet.selectedSlot = -1;
	}

	public static int getPosY(int idx) {
		// This is the y coordinate of segment idx in 16.16.
		return DOSMidlet.positions[(idx << 1) + 1];
	}

	public static void setTypeIndex(int idx, int value) {
		// The even slotInfo entry is the animation index that renderSprites draws for the segment;
		// -1 means nothing is drawn.
		DOSMidlet.slotInfo[idx << 1] = value;
	}

	public static void startFadeIn() {
		// updatePhysics adds fadeRate * deltaTime / 1000 per call, so fadeLevel goes from 0 to
		// 65536 once deltaTime has added up to 1000.
		int rate = 65536;
		DOSMidlet.fadeMode = 1;
		DOSMidlet.fadeRate = rate;
	}

	public static void startFadeOut() {
		int rate = 65536;
		DOSMidlet.fadeMode = 2;
		DOSMidlet.fadeRate = rate;
	}

	public static void setVisible(int idx, boolean visible) {
		if (!visible) {
			// Flag 4 on the odd entry hides the segment. -5 is ~4, so showing it clears only that
			// bit.
			DOSMidlet.slotInfo[(idx << 1) + 1] |= 4;
		} else {
			DOSMidlet.slotInfo[(idx << 1) + 1] &= -5;
		}

	}

	public static boolean isAnimationDone(int idx) {
		// A packed frame whose unpacked mode is 0 counts as finished.
		return Animation.unpackMode(DOSMidlet.frameIndex[idx]) == 0;
	}

	/**
	 * A state can match both switches: the shared handling runs first, then the current boss's.
	 */
	public static void changeState(int s) {
		// States shared by every boss
		switch (s) {

			case 1:
				// paused false stops drawing and tryAdvanceSegment. Every segment except the last
				// is shown, and the pose snaps to keyframe 0.
				DOSMidlet.paused = false;
				DOSMidlet.dirty = true;
				DOSMidlet.active = false;

				for (int i = 0; i < DOSMidlet.segmentCount - 1; ++i) {
					setVisible(i, true);
				}

				snapToPoint(0);
				break;
			case 4:
				// Defeat: every unit in use is destroyed, stats[3] XP is awarded, and all sway,
				// slot bits and movement stop.
				for (int i = 0; i < Unit.units.length; ++i) {
					if (Unit.units[i].inUse) {
						Unit.units[i].destroy();
					}
				}

				PlayerController.addXp(DOSMidlet.stats[3]);
				DOSMidlet.slotBits = 0L;
				DOSMidlet.activeMask = 0;
				DOSMidlet.moving = false;
				DOSMidlet.duration = 0;
				DOSMidlet.anchor = 0;
				break;
			case 2:
				// States 2 and 7 both turn on drawing (paused and active). State 2 enables all
				// sway entries and slot bits, while state 7 clears them.
				DOSMidlet.activeMask = -1;
				DOSMidlet.slotBits = -1L;
				DOSMidlet.paused = true;
				DOSMidlet.dirty = true;
				DOSMidlet.active = true;
				break;
			case 7:
				DOSMidlet.activeMask = 0;
				DOSMidlet.slotBits = 0L;
				DOSMidlet.paused = true;
				DOSMidlet.dirty = true;
				DOSMidlet.active = true;
				break;
			case 5:
				// Setting the mode's bit here is what makes enterMode refuse that mode later.
				DOSMidlet.unlockedMask |= 1 << DOSMidlet.currentMode;
				DOSMidlet.setSceneMode(DOSMidlet.currentMode);
				int hw = Scene.pixelWidth / 2;
				int qh = Scene.pixelHeight / 4;
				// Modes 6 and 8 skip this transition.
				if (DOSMidlet.currentMode != 8 && DOSMidlet.currentMode != 6) {
					DOSMidlet.startTransition(2, 0, hw << 16, qh << 16);
				}

				PlayerController.resetIdle();
				break;
			case 6:
				// hp becomes a tenth of stats[2], so 250 becomes 25.
				DOSMidlet.hp = DOSMidlet.stats[2] / 10;
		}

		// States specific to the current boss
		switch (DOSMidlet.currentMode) {
			case 4:
				switch (s) {
					case 7:
						Scroller.updateDirection();
						break;
					case 10:
						setSlotBits(0);
						DOSMidlet.moving = false;
						Scroller.setMode(0);
						Scroller.offsetX = DOSMidlet.randomRange(200, 800);
						Scroller.updateDirection();
						break;
					case 20:
						Scroller.offsetY = 0;
						Scroller.scrolling = false;
						break;
					case 30:
						setTypeIndex(0, 6);
						DOSMidlet.frameIndex[6] = 1;
						break;
					case 50:
						Scroller.lastX = DOSMidlet.posX;
						Scroller.lastY = DOSMidlet.posY;
						// In pixels the limits are -48 vertically and ±112 horizontally. If the
						// scroller is near neither end, limitX keeps its previous value.
						Scroller.limitY = -3145728;
						Scroller.speed = 1200;
						if (Scroller.isNearEnd()) {
							Scroller.limitX = -7340032;
						} else if (Scroller.isNearStart()) {
							Scroller.limitX = 7340032;
						}

						Scroller.setMode(2);
						clearSlotBits(0);
						break;
					case 60:
						DOSMidlet.posX = Scroller.lastX;
						DOSMidlet.posY = Scroller.lastY;
						break;
					case 70:
						DOSMidlet.posX = Scroller.lastX + Scroller.limitX;
						DOSMidlet.posY = Scroller.lastY;
						break;
					case 80:
						Scroller.updateDirection();
						break;
					case 90: {
						Scroller.setMode(1);
						int tx = 0;
						// The target is 40 pixels away from the player's side, then clamped to at
						// least 48 pixels from each scene edge. For example, posX 30 px with the
						// player to the right gives -10 px, which is clamped to 48 px.
						if (PlayerController.fixedX > DOSMidlet.posX) {
							tx = DOSMidlet.posX - 2621440;
						} else {
							tx = DOSMidlet.posX + 2621440;
						}

						if (tx > (Scene.pixelWidth << 16) - 3145728) {
							tx = (Scene.pixelWidth << 16) - 3145728;
						} else if (tx < 3145728) {
							tx = 3145728;
						}

						startMove(tx, DOSMidlet.posY, 2097152, 2);
						break;
					}
					case 120:
						Scroller.setMode(5);
						break;
					default:
						break;
				}
				break;
			case 5:
				switch (s) {
					case 1: {
						// Each of the 24 slots gets a random packed frame of animation 0. The same
						// array becomes sceneSource, so renderSprites draws each segment with its
						// own frame instead of frameIndex.
						int[] arr = new int[24];
						BossEffects.slotOrder = arr;
						DOSMidlet.sceneSource = arr;

						for (int i = 0; i < BossEffects.slotOrder.length; ++i) {
							int frame = DOSMidlet.randomRange(0, DOSMidlet.spriteFrames[0].getFrameCount() - 1);
							BossEffects.slotOrder[i] = DOSMidlet.spriteFrames[0].getPackedIndex(frame);
						}
						break;
					}
					case 5:
						BossEffects.slotOrder = null;
						break;
					case 10:
						// The timer is random between 1000 and 3000. All 24 slots are shown again
						// and their bits set, undoing what state 30 hid.
						BossEffects.timer = DOSMidlet.randomRange(1000, 3000);
						startFadeIn();
						startTransition(0, 1000, -1, 0);

						for (int i = 0; i < 24; ++i) {
							setVisible(i, true);
							setSlotBits(i);
						}
						break;
					case 20: {
						BossEffects.hitCount = 0;
						DOSMidlet.moving = false;
						startFadeOut();
						int xb;
						// The boss heads to the left or right edge, 24 pixels above yBase.
						if (DOSMidlet.randomRange(0, 1) == 0) {
							xb = DOSMidlet.xLeft;
						} else {
							xb = DOSMidlet.xRight;
						}

						startMove(xb, DOSMidlet.yBase - 1572864, 3145728, 2);
						break;
					}
					case 30: {
						boolean spawned = false;

						// Pick random visible slots until one of them releases a unit
						while (!spawned) {
							// Slots with flag 4 set are skipped. A successful spawn hides its slot
							// and clears its bits, so that slot is not picked again, and hitCount
							// counts units released since state 20.
							int idx = DOSMidlet.randomRange(0, 23);
							if ((DOSMidlet.slotInfo[(idx << 1) + 1] & 4) == 0) {
								Unit unit = Unit.spawn(19, DOSMidlet.positions[idx << 1], getPosY(idx), 1, 0, 1, getRegionLimit(0));
								if (unit != null) {
									unit.aimAt(3145728);
									setVisible(idx, false);
									clearSlotBits(idx);
									++BossEffects.hitCount;
									spawned = true;
								}
							}
						}
						break;
					}
					case 40:
						startTransition(2, 400, -1, 2);
						break;
					case 50:
						startFadeOut();
						DOSMidlet.moving = false;
						startTransition(3, 800, -1, 3);

						// All slot bits are cleared while the boss fades out.
						for (int i = 0; i < 24; ++i) {
							clearSlotBits(i);
						}
						break;
					case 60:
						// The boss is placed 16 pixels above the player.
						DOSMidlet.posX = PlayerController.fixedX;
						DOSMidlet.posY = PlayerController.fixedY - 1048576;
						startTransition(2, 800, -1, 2);
						break;
					case 70:
						for (int i = 0; i < 24; ++i) {
							setSlotBits(i);
						}
						break;
					case 80:
						startFadeOut();
						DOSMidlet.moving = false;
						break;
					default:
						break;
				}
				break;
			case 6:
				switch (s) {
					case 1:
						// The two-entry buffer is filled by state 140 with the boss's x and 0.
						ViewPort.bufferData = new int[2];
						ViewPort.cacheReady = false;
						break;
					case 20:
						if (!ViewPort.cacheReady) {
							ViewPort.cacheReady = true;
						}

						ViewPort.startAnchorMove();
						ViewPort.sceneLeft = DOSMidlet.randomRange(3000, 9000);
						DOSMidlet.activeMask = -1;
						startFadeIn();
						ViewPort.sceneOffsetY = 0;
						setTypeIndex(0, 0);
						setTypeIndex(1, 9);
						// With no target keyframe, this transition uses easing 3 in
						// interpolatePoints.
						startTransition(0, 800, 3, -1);
						break;
					case 100:
						++ViewPort.sceneOffsetY;
						DOSMidlet.moving = false;
						setTypeIndex(0, 1);
						setTypeIndex(1, 10);
						startTransition(5, 400, -1, 6);
						startFadeOut();
						break;
					case 110:
						startTransition(7, 200, -1, 8);
						break;
					case 120:
						startTransition(0, 450, 0, 7);
						break;
					case 129:
						startTransition(9, 2000, -1, 10);
						DOSMidlet.moving = false;
						// The boss sinks 16 pixels below yBase; state 130 then lifts it 320 pixels
						// above yBase.
						startMove(DOSMidlet.posX, DOSMidlet.yBase + 1048576, 524288, 3);
						startFadeOut();
						break;
					case 130:
						startMove(DOSMidlet.posX, DOSMidlet.yBase - 20971520, 31457280, 3);
						startTransition(11, 150, 0, -1);
						break;
					case 140:
						ViewPort.bufferData[0] = DOSMidlet.posX;
						ViewPort.bufferData[1] = 0;
						startTransition(0, 1000, 0, -1);
						break;
					case 150:
						startMove(DOSMidlet.posX, DOSMidlet.yBase, 2097152, 3);
						break;
					case 160:
						// The boss charges at the player's position.
						startMove(PlayerController.fixedX, PlayerController.fixedY, 4194304, 3);
						startTransition(1, 400, 0, 4);
						startFadeOut();
						++ViewPort.sceneOffsetY;
						break;
					case 170:
						startTransition(2, 300, 0, 3);
						break;
					case 180:
						startTransition(2, 30, 0, -1);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

		// The state is recorded after the handlers run, so they still see the previous state in
		// DOSMidlet.state.
		DOSMidlet.state = s;
		DOSMidlet.pendingTime = 0;
	}

	public static void startMove(int tx, int ty, int spd, int cv) {
		DOSMidlet.startX = DOSMidlet.posX;
		DOSMidlet.startY = DOSMidlet.posY;
		DOSMidlet.targetX = tx;
		DOSMidlet.targetY = ty;
		DOSMidlet.moveEasing = cv;
		// The distance is measured between whole-pixel coordinates.
		long dist = DOSMidlet.distance(DOSMidlet.startX >> 16, DOSMidlet.startY >> 16, DOSMidlet.targetX >> 16, DOSMidlet.targetY >> 16);
		DOSMidlet.moveElapsed = 0;
		// The duration is dist * 1000 / spd; for example, a distance of 500 at speed 1000 gives
		// 500. If this rounds to 0, the boss jumps to the target and moving stays false.
		DOSMidlet.moveTotal = (int)(dist * 1000L / spd);
		if (DOSMidlet.moveTotal == 0) {
			DOSMidlet.posX = DOSMidlet.targetX;
			DOSMidlet.posY = DOSMidlet.targetY;
			DOSMidlet.moving = false;
		} else {
			DOSMidlet.moving = true;
		}

	}

	static void updatePositions() {
		// timeAcc drives the sway phase in updatePhysics.
		DOSMidlet.timeAcc += DOSMidlet.deltaTime;
		// The anchor segment takes posX and posY directly, and the others hang off it through the
		// links.
		DOSMidlet.positions[DOSMidlet.anchorIndex << 1] = DOSMidlet.posX;
		DOSMidlet.positions[(DOSMidlet.anchorIndex << 1) + 1] = DOSMidlet.posY;

		// Each link places a child segment relative to its parent
		for (int i = 0; i != DOSMidlet.linksA.length; i += 2) {
			int parent = DOSMidlet.linksA[i] << 1;
			int child = DOSMidlet.linksA[i + 1] << 1;
			DOSMidlet.positions[child] = DOSMidlet.positions[parent] + DOSMidlet.velocity[child];
			DOSMidlet.positions[child + 1] = DOSMidlet.positions[parent + 1] + DOSMidlet.velocity[child + 1];
		}

	}

	static void updatePhysics() {
		switch (DOSMidlet.fadeMode) {
			case 1:
				// fadeLevel is clamped to the range 0 to 65536. Reaching either end stops the
				// fade. With rate 65536 and deltaTime 50, each call moves it by 3276.
				if ((DOSMidlet.fadeLevel += DOSMidlet.fadeRate * DOSMidlet.deltaTime / 1000) >= 65536) {
					DOSMidlet.fadeLevel = 65536;
					DOSMidlet.fadeMode = 0;
				}
				break;
			case 2:
				if ((DOSMidlet.fadeLevel -= DOSMidlet.fadeRate * DOSMidlet.deltaTime / 1000) <= 0) {
					DOSMidlet.fadeLevel = 0;
					DOSMidlet.fadeMode = 0;
				}
		}

		// Offsets are cleared first, so entries disabled in activeMask contribute zero.
		for (int i = 0; i < DOSMidlet.offsets.length; ++i) {
			DOSMidlet.offsets[i] = 0;
		}

		// Each part table entry has 10 values describing a periodic sway
		for (int i = 0; i < DOSMidlet.partTable.length; i += 10) {
			int segIndex = i / 10;
			// The bit tested is the entry's position in partTable, not its segment field.
			if ((DOSMidlet.activeMask & 1 << segIndex) != 0) {
				int segment = DOSMidlet.partTable[i];
				int period = DOSMidlet.partTable[i + 1];
				int scaleX = DOSMidlet.partTable[i + 2];
				int base = DOSMidlet.partTable[i + 3];
				int factor = DOSMidlet.partTable[i + 4];
				int offset = DOSMidlet.partTable[i + 7];
				int offset2 = DOSMidlet.partTable[i + 5];
				int shift = DOSMidlet.partTable[i + 6];
				int phaseOffset = DOSMidlet.partTable[i + 9];
				// The phase becomes an angle in degrees from 0 to 359. For example, period 2000
				// with timeAcc plus phaseOffset at 2500 gives phase 500 and t 90.
				int phase = (DOSMidlet.timeAcc + phaseOffset) % period;
				int t = phase * 360 / period;
				// x is sin times fields 2 and 4, plus field 3 in pixels; y is cos times fields 5
				// and 7, plus field 6 in pixels.
				int st = DOSMidlet.sinFixed(t) * scaleX;
				int rx = st * factor;
				int rxt = rx + (base << 16);
				int ct = DOSMidlet.cosFixed(t) * offset2;
				int ry = ct * offset;
				int ryt = ry + (shift << 16);
				// The product is taken in long so that it does not overflow. At fadeLevel 0 the
				// sway vanishes, and at 65536 it is at full size.
				rxt = (int)((long)rxt * (long)DOSMidlet.fadeLevel >> 16);
				ryt = (int)((long)ryt * (long)DOSMidlet.fadeLevel >> 16);
				DOSMidlet.offsets[segment << 1] = rxt;
				DOSMidlet.offsets[(segment << 1) + 1] = ryt;
			}
		}

	}

	static void applyOffsets(int mode) {
		// Field 8 of each entry decides where its offset goes: type 1 into velocity (relative to
		// the parent), any other matching mode into absolute positions.
		int[] p = mode == 1 ? DOSMidlet.velocity : DOSMidlet.positions;

		for (int i = 0; i < DOSMidlet.partTable.length; i += 10) {
			int type = DOSMidlet.partTable[i + 8];
			int idx = DOSMidlet.partTable[i];
			if (type == mode) {
				p[idx << 1] += DOSMidlet.offsets[idx << 1];
				p[(idx << 1) + 1] += DOSMidlet.offsets[(idx << 1) + 1];
			}
		}

	}

	public static void renderSprites() {
		// Drawing needs a boss mode, active, and paused, which states 2 and 7 set.
		if (DOSMidlet.currentMode != 0 && DOSMidlet.active && DOSMidlet.paused) {
			for (int i = 0; i < DOSMidlet.drawOrder.length; ++i) {
				int followerIndex = DOSMidlet.drawOrder[i];
				int px = DOSMidlet.positions[followerIndex << 1] >> 16;
				int py = DOSMidlet.positions[(followerIndex << 1) + 1] >> 16;
				// Positions are turned into screen pixels by subtracting the camera.
				px -= DOSMidlet.camX;
				py -= DOSMidlet.camY;
				int kf = DOSMidlet.slotInfo[followerIndex << 1];
				int flags = DOSMidlet.slotInfo[(followerIndex << 1) + 1];
				// Hidden segments (flag 4) are skipped. Flag 1 draws with transform 0 and flag 2
				// with transform 4, so a segment with both flags is drawn twice.
				if ((flags & 4) == 0) {
					// Without sceneSource, the frame comes from the animation's shared frameIndex.
					// With it, the frame is the segment's own entry, as set in mode 5's state 1.
					if (DOSMidlet.sceneSource == null) {
						if (kf != -1 && (flags & 1) != 0) {
							DOSMidlet.spriteFrames[kf].drawFrame(DOSMidlet.frameIndex[kf], DOSMidlet.spriteImage, px, py, 0);
						}

						if (kf != -1 && (flags & 2) != 0) {
							DOSMidlet.spriteFrames[kf].drawFrame(DOSMidlet.frameIndex[kf], DOSMidlet.spriteImage, px, py, 4);
						}
					} else {
						if (kf != -1 && (flags & 1) != 0) {
							DOSMidlet.spriteFrames[kf].drawFrame(DOSMidlet.sceneSource[followerIndex], DOSMidlet.spriteImage, px, py, 0);
						}

						if (kf != -1 && (flags & 2) != 0) {
							DOSMidlet.spriteFrames[kf].drawFrame(DOSMidlet.sceneSource[followerIndex], DOSMidlet.spriteImage, px, py, 4);
						}
					}
				}
			}

		}
	}
}
