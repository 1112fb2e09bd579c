import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DOSMidlet extends GameMidlet {
  private static int frameCounter;
  private static int stateCounter;
  private static int moreGamesEnabled;
  private static int currentState = -1;
  private static int lastKey = -1;
  private static int lastFrame;
  private static String message;
  private static int mainState;
  private static int subState;
  private static boolean paused;
  private static int scrollX;
  private static int scrollY;
  public static int viewTop;
  public static int viewLeft;
  private static int viewBottom;
  private static int viewRight;
  public static int viewTopFixed;
  public static int viewLeftFixed;
  public static int viewBottomFixed;
  public static int viewRightFixed;
  private static int[] cameraTarget;
  private static int targetXIndex;
  private static int targetYIndex;
  private static int cameraMode;
  private static int shakeTicks;
  private static int[] intTable;
  private static String[] recordNames = {"gdos0"};
  private static SpriteSheet[] tileSheets;
  private static short[] rectData;
  private static int[] palette;
  private static byte[] tileIndices;
  public static int levelWidth;
  private static int levelHeight;
  public static int loadedStage;
  public static int loadedLevel;
  private static int gameState;
  private static boolean centeredVertically;
  private static TileMap[] animations;
  private static int currentAnim;
  private static int animCursor;
  private static int actionMode;
  private static int actionCode;
  private static int actionTicks;
  private static int subActionTicks;
  private static int previousActionMode;
  public static int direction;
  private static int homeX;
  private static int homeY;
  private static int homeFixedX;
  private static int homeFixedY;
  private static int anchorX;
  private static int anchorY;
  private static int playerX;
  private static int playerY;
  private static int lastWorldX;
  private static int lastWorldY;
  public static int worldX;
  public static int worldY;
  private static int[] cameraPos;
  public static int velocityX;
  public static int velocityY;
  private static int fireTimer;
  private static int blockedHitTimer;
  public static boolean onGround;
  private static boolean pendingLandAction;
  private static boolean frozen;
  private static int fireCounter;
  private static int turnTicks;
  private static boolean busy;
  private static int levelIndex;
  private static TileMap[][] frontSprites;
  private static TileMap[][] backSprites;
  private static int animFrame;
  private static int hitCooldown;
  private static int bonusScore;
  private static int viewWidth;
  private static int viewHeight;

  private static void checkTransition() {
    switch (mainState) {
      case 50:
        switch (subState) {
          case 60:
          case 70:
          case 80:
          case 90:
            return;
          default:
            clearScreen();
            ResourceLoader.reset();
            return;
        }

      case 80:
        switch (subState) {
          case 50:
          case 60:
          case 70:
          case 80:
          case 90:
            return;
          default:
            clearScreen();
            return;
        }

      default:
        break;

    }

  }

  private static void clearScreen() {
    clearTiles();
    resetStageState();
    if (Actor.effects != null) {
      for (int idx = 0; idx < Actor.effects.length; idx++) {
        Actor.effects[idx].reset();
      }
    }

    if ((Actor.spawnedActors != null) && (Actor.activeActors != null)) {
      for (int idx = 0; idx < Actor.spawnedActors.length; idx++) {
        Actor.spawnedActors[idx] = null;
      }

      for (int idx = 0; idx < Actor.activeActors.length; idx++) {
        Actor.activeActors[idx] = null;
      }

    }

  }

  // Positions are 16.16 fixed point; the view edges are kept both in pixels and fixed point.
  private static void updateViewport() {
    // The level is centred vertically, not clamped, when the view is taller than the level.
    // scrollY then stays negative, so the top clamp and the bottom clamp are both skipped.
    centeredVertically = false;
    if (viewHeight > levelHeight) {
      centeredVertically = true;
    }
    switch (cameraMode) {
      case 20:
        // Puts the target at the middle of the view. For example, a 176 px wide view and a target
        // at 300 px give scrollX = 212 px in 16.16.
        scrollX = cameraTarget[targetXIndex] - ((viewWidth / 2) << 16);
        if (centeredVertically) {
          // Example: a 208 px view over a 160 px level gives -24 px, which leaves equal bands
          // above and below.
          scrollY = -((viewHeight - levelHeight) / 2) << 16;
        } else {
          scrollY = cameraTarget[targetYIndex] - ((viewHeight / 2) << 16);
        }
        break;
      default:
        break;
    }
    // The left clamp runs before the right clamp, so on a narrow level the right clamp has the
    // last word.
    if (scrollX < 0) {
      scrollX = 0;
    }
    if (scrollY < 0 && !centeredVertically) {
      scrollY = 0;
    }
    final int maxX = (levelWidth - viewWidth) << 16;
    final int maxY = (levelHeight - viewHeight) << 16;
    if (scrollX > maxX) {
      scrollX = maxX;
    }
    if (scrollY > maxY && !centeredVertically) {
      scrollY = maxY;
    }
    if (shakeTicks > 0) {
      // alternate the vertical offset to shake the screen
      scrollY += (shakeTicks % 2) == 0 ? -196608 : -131072;
      shakeTicks--;
    }
    // Adding half a pixel (32768) rounds to the nearest pixel. For example, 1.5 px (0x18000) gives
    // 2.
    viewTop = (scrollY + 32768) >> 16;
    viewLeft = (scrollX + 32768) >> 16;
    viewRight = viewLeft + viewWidth;
    viewBottom = viewTop + viewHeight;
    viewTopFixed = scrollY;
    viewLeftFixed = scrollX;
    viewRightFixed = viewLeftFixed + (viewWidth << 16);
    viewBottomFixed = viewTopFixed + (viewHeight << 16);
  }

  /**
   * Always switches to mode 20 and follows target[0] and target[1]. The index and mode arguments
   * are not read.
   */
  public static void setCameraTarget(final int[] target, final int xIndex,
      final int yIndex, final int mode) {
    cameraMode = 20;
    cameraTarget = target;
    targetXIndex = 0;
    targetYIndex = 1;
  }

  /**
   * The record starts with a short version header followed by the state. On any failure, storage
   * flag bits 1 and 4 are cleared.
   */
  private static void saveGame() {
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final DataOutputStream dos = new DataOutputStream(baos);
      dos.writeShort(6);
      saveState(dos);
      ResourceLoader.saveRecord("odos", 0, baos.toByteArray());
    } catch (final Exception e) {

      ResourceLoader.storageFlags &= ~1;
      ResourceLoader.storageFlags &= ~4;
    }
  }

  /**
   * Reads record "slot + 1" under the name for that slot. It returns false if the record is
   * missing, the header is not 12, or any read fails. When headerOnly is set, it returns after the
   * reset without reading stage and level.
   */
  private static boolean loadSlot(final int slot, final boolean headerOnly) {
    try {
      final byte[] buf = ResourceLoader.loadRecord(recordNames[slot], slot + 1);
      if (buf == null) {
        throw new IOException();
      }
      final DataInputStream dis = new DataInputStream(
          new ByteArrayInputStream(buf));
      final short ver = dis.readShort();
      if (ver != 12) {
        throw new Exception();
      }
      resetGame();
      resetLevel();
      if (headerOnly) {
        return true;
      }
      loadedStage = dis.readByte();
      loadedLevel = dis.readByte();
      // Resets again so that the game and level are rebuilt for the stage and level just read.
      resetGame();
      resetLevel();
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

  private static void clearTiles() {
    rectData = null;
    tileSheets = null;
    tileIndices = null;
  }

  /**
   * Tiles are 16 px square. map[0] is the row width in tiles, and map[2] and map[3] are the
   * layer's pixel width and height. Drawing is clipped to both the layer and the width by height
   * area.
   */
  private static void drawTileLayer(final SpriteSheet[] tiles,
      final int[] map, final byte[] indices, final int startX,
      final int startY, final int width, final int height) {
    int py = -startY % 16;
    int rowOffset = startY / 16 * map[0];
    // For a negative start, division truncates toward zero. For example, startX = -20 gives
    // startPx = 4 and tx = -1, and the correction below turns that into startPx = 20 and tx = 0.
    int startPx = -startX % 16;
    int tx = startX / 16;
    int clipRight = map[2] - startX;
    int clipBottom = map[3] - startY;

    if (tx < 0) {
      startPx += (-tx) << 4;
      tx = 0;
    }
    if (rowOffset < 0) {
      py += (-(rowOffset / map[0])) << 4;
      rowOffset = 0;
    }
    if (clipRight > width) {
      clipRight = width;
    }
    if (clipBottom > height) {
      clipBottom = height;
    }
    while (py < clipBottom) {
      int tIndex = rowOffset + tx;
      for (int px = startPx; px < clipRight; px += 16) {
        // A tile byte of 0 is empty. The other values are 1-based across up to three sheets in
        // order. With 40 frames in sheet 0, tile byte 45 draws frame 4 of sheet 1.
        int tile = indices[tIndex++];
        if (tile > 0) {
          tile--;
          if (tile < tiles[0].count) {
            tiles[0].drawFrame(tile, px, py);
          } else {

            if (tiles.length > 1 && tile < tiles[0].count + tiles[1].count) {
              tiles[1].drawFrame(tile - tiles[0].count, px, py);
            } else {
              if (tiles.length > 2 && tile < tiles[0].count
                  + tiles[1].count + tiles[2].count) {
                tiles[2].drawFrame(tile - tiles[0].count
                    - tiles[1].count, px, py);
              }
            }
          }
        }
      }
      py += 16;
      rowOffset += map[0];
    }
  }

  /**
   * Each rectangle takes 5 shorts: x, y, width, height and palette index. Edges are inclusive.
   * Rectangles outside the view are skipped, the rest are clipped to the view, and they are drawn
   * relative to the view's top-left.
   */
  private static void drawSpriteRects(final short[] rects) {
    int x1;
    int y1;
    int x2;
    int y2;

    for (int i = 0; i < rects.length; i += 5) {
      x1 = rects[i];
      y1 = rects[i + 1];
      x2 = (rects[i] + rects[i + 2]) - 1;
      y2 = (rects[i + 1] + rects[i + 3]) - 1;
      if ((x1 <= viewRight) && (y1 <= viewBottom) && (x2 >= viewLeft)
          && (y2 >= viewTop)) {

        if (x1 < viewLeft) {
          x1 = viewLeft;
        }
        if (x2 > viewRight) {
          x2 = viewRight;
        }
        if (y1 < viewTop) {
          y1 = viewTop;
        }
        if (y2 > viewBottom) {
          y2 = viewBottom;
        }
        setColor(palette[rects[i + 4]]);
        ResourceLoader.graphics.fillRect(x1 - viewLeft,
            y1 - viewTop, x2 - x1 + 1, y2 - y1 + 1);
      }
    }
  }

  public static boolean isGameOver() {
    return gameState == 3;
  }

  /**
   * Remembers the mode being left so enterPhase can choose a start frame. It also restarts the
   * phase timer and the animation cursor.
   */
  private static void setPhase(final int newPhase) {
    previousActionMode = actionMode;
    actionMode = newPhase;
    actionTicks = 0;
    animCursor = 1;
  }

  private static void enterPhase(final int phase) {
    setPhase(phase);
    actionCode = -1;
    switch (phase) {
      case 0:
        currentAnim = 0;
        break;
      case 5:
        currentAnim = 5;
        // After modes 5 or 8, the animation starts on its last cell instead of replaying from the
        // start.
        if (previousActionMode == 5 || previousActionMode == 8) {
          animCursor = animations[currentAnim].encodeCell(
              animations[currentAnim].getCount() - 1);
        }
        break;

      case 6:
        currentAnim = 10;
        animFrame = 1;
        break;

      case 7:
        currentAnim = 11;
        animFrame = 1;
        break;

      case 11:
        currentAnim = 6;
        break;

      case 17:
        currentAnim = 9;
        break;

      case 12:
      case 19:
        currentAnim = 6;
        break;
      case 13:
      case 20:
        currentAnim = 5;
        break;

      case 14:
        currentAnim = 7;
        break;

      case 15:
        currentAnim = 8;
        break;

      case 16:
        currentAnim = 5;
        break;

      default:
        break;
    }
  }

  public static void trackPlayer() {
    setCameraTarget(cameraPos, 0, 1, 1);
  }

  /**
   * Takes 16.16 coordinates and keeps the pixel copy and the camera target in step with them.
   */
  public static void setPosition(final int x, final int y) {
    worldX = x;
    worldY = y;
    playerX = x >> 16;
    playerY = y >> 16;
    cameraPos[0] = x;
    cameraPos[1] = y;
  }

  private static void setPhaseWithArg(final int phase, final int arg) {
    setPhase(phase);
    switch (phase) {
      case 0:
        setActionCode(arg);
        break;

      case 1:
        setActionCode(arg);
        break;

      case 3:
        setActionCode(arg);
        break;
      case 4:
        setActionCode(arg);
        break;
      default:
        break;
    }

  }

  private static void setActionCode(final int code) {
    actionCode = code;
    subActionTicks = 0;
    switch (actionCode) {
      case 60:
        currentAnim = 0;
        animCursor = 1;
        break;

      case 10:
        currentAnim = 1;
        animCursor = 1;
        break;
      case 20:
        if (velocityX == 0) {
          currentAnim = 2;
          animCursor = 1;
        } else {
          currentAnim = 4;
          animCursor = 1;
        }
        break;

      case 21:
      case 31:
      case 41:
        currentAnim = 12;
        animCursor = 1;
        animFrame = 1;
        break;

      case 30:
        currentAnim = 3;
        animCursor = 1;
        break;

      default:
        break;
    }

  }

  private static void syncPosition() {
    cameraPos[0] = worldX;
    cameraPos[1] = worldY;
  }

  private static void handleDirectionKeys() {
    final int allKeys = ResourceLoader.keysHeld;
    // If any direction key is held, speed is set. Direction is 1 unless one of the keys 0x2000, 4
    // or 0x20 is held.
    if ((allKeys & 0x60b4) != 0) {
      final int oldDir = direction;
      if (((allKeys & 0x2000) == 0) && ((allKeys & 4) == 0)
          && ((allKeys & 0x20) == 0)) {
        direction = 1;
      } else {
        direction = -1;
      }
      velocityX = direction * 2726288;
      // During an attack the speed still changes but the facing does not.
      if (isSpecialPhase()) {
        direction = oldDir;
      }
    }

    if (actionMode == 3 && !isSpecialPhase() && velocityX != 0
        && currentAnim != 4) {
      currentAnim = 4;
      animCursor = 1;
    }
  }

  private static boolean handleJumpInput() {
    final int allKeys = ResourceLoader.keysPressed;
    boolean didSomething = false;
    if ((allKeys & 0x8000) != 0) {
      if ((allKeys & 0x4000) != 0) {
        setAction(3, 1);
      } else if ((allKeys & 0x2000) != 0) {
        setAction(3, -1);
      } else {
        setAction(3, 0);
      }
      didSomething = true;
    } else if ((allKeys & 8) != 0) {
      setAction(3, 0);
      didSomething = true;
    } else if ((allKeys & 0x10) != 0) {
      setAction(3, 1);
      didSomething = true;
    } else if ((allKeys & 4) != 0) {
      setAction(3, -1);
      didSomething = true;
    }
    return didSomething;
  }

  private static boolean handleFireInput() {
    // Key 2 alone gets past this check but never fires. Firing needs a key in 0x20040, an attack
    // allowed in the current mode, and fireTimer no higher than 1000.
    final boolean pressFire = (ResourceLoader.keysPressed & 0x20040) != 0;
    final boolean pressMove = (ResourceLoader.keysPressed & 2) != 0;
    if (!pressFire && !pressMove) {
      return false;
    }
    int newAction = -1;
    final int newArg = direction;
    switch (actionMode) {
      case 0:
      case 1:
        newAction = 6;
        break;
      case 5:
        newAction = 7;
        break;

      case 4:
        if (actionCode != 31) {
          newAction = 8;
        }
        break;
      case 3:
        if (actionCode != 21) {
          newAction = 20;
        }
        break;
      default:
        break;
    }
    if (pressFire && newAction != -1 && fireTimer <= 1000) {
      fireTimer = 0;
      fireCounter = 0;
      setAction(newAction, newArg);
      return true;
    }
    return false;

  }

  private static boolean handleMoveInput() {
    boolean didSomething = false;
    final int heldKeys = ResourceLoader.keysHeld;
    final int allKeys = ResourceLoader.keysPressed;
    switch (actionMode) {
      case 0:
        if ((heldKeys & 0x2020) != 0) {
          setAction(1, -1);
          didSomething = true;
        } else if ((heldKeys & 0x4080) != 0) {
          setAction(1, 1);
          didSomething = true;
        }
        break;
      case 1: {
        final int dir = direction;
        if ((dir == -1) && ((heldKeys & 0x2020) == 0)
            && ((heldKeys & 4) == 0) && ((heldKeys & 0x100) == 0)) {
          if ((allKeys & 0x4080) != 0) {
            setAction(1, 1);
          } else {
            setAction(0, dir);
          }
          didSomething = true;
        } else if ((dir == 1) && ((heldKeys & 0x4080) == 0)
            && ((heldKeys & 0x10) == 0)
            && ((heldKeys & 0x400) == 0)) {
          if ((allKeys & 0x2020) != 0) {
            setAction(1, -1);
          } else {
            setAction(0, dir);
          }
          didSomething = true;
        }
        break;
      }
      case 3:
      case 4:
      case 9:
      case 10:
        if (onGround) {
          if ((direction == 1 && ((heldKeys & 0x4080) != 0
              || (heldKeys & 0x10) != 0 || (heldKeys & 0x400) != 0))
              || (direction == -1 && ((heldKeys & 0x2020) != 0
                  || (heldKeys & 4) != 0 || (heldKeys & 0x100) != 0))) {
            setAction(1, direction);
          } else {
            setAction(0, direction);
          }
          didSomething = true;
        }
        break;
      case 5:
        // After a turn, input is ignored until turnTicks reaches 130.
        if (turnTicks < 130) {
          return false;
        }
        if ((heldKeys & 0x2020) != 0) {
          setAction(1, -1);
          didSomething = true;
        } else if ((heldKeys & 0x4080) != 0) {
          setAction(1, 1);
          didSomething = true;
        } else if (((heldKeys & 0x10) != 0) || (((heldKeys & 0x4000) != 0)
            && ((heldKeys & 0x8000) != 0))) {
          setAction(0, 1);
          didSomething = true;
        } else if (((heldKeys & 4) != 0) || (((heldKeys & 0x2000) != 0)
            && ((heldKeys & 0x8000) != 0))) {
          setAction(0, -1);
          didSomething = true;
        } else if ((heldKeys & 0x8008) != 0) {
          setAction(0, direction);
          didSomething = true;
        }
        break;
      default:
        break;
    }

    return didSomething;
  }

  private static boolean handleActionInput() {
    boolean didSomething = false;
    final int allKeys = ResourceLoader.keysPressed;
    final int heldKeys = ResourceLoader.keysHeld;
    switch (actionMode) {
      case 0:
      case 2:
        if ((heldKeys & 0x10200) != 0) {
          setAction(5, direction);
          didSomething = true;
        }
        break;

      case 4:
        if (pendingLandAction && onGround) {
          setAction(18, direction);
          didSomething = true;
          pendingLandAction = false;
        }
        break;

      case 5:
        if ((direction == 1 && (allKeys & 0x2020) != 0)
            || (direction == -1 && (allKeys & 0x4080) != 0)) {
          // Turning resets turnTicks, so handleMoveInput waits its 130 ticks again.
          setAction(5, -direction);
          turnTicks = 0;
          didSomething = true;
        }
        break;
      default:
        break;
    }

    return didSomething;
  }

  /**
   * Any action taken while in mode 1 first stops horizontal motion. The velocity constants are
   * 16.16. Negative velocityY is upward.
   */
  public static void setAction(final int action, final int arg) {
    if (actionMode == 1) {
      velocityX = 0;
    }
    switch (action) {
      case 0:
        velocityX = 0;
        // An arg of 0 keeps the current facing.
        if (arg != 0) {
          direction = arg;
        }
        if (actionMode == 1) {
          setPhaseWithArg(0, 60);
        } else if (actionMode == 4) {
          setPhaseWithArg(0, 62);
        } else {
          enterPhase(0);
        }
        break;

      case 1:
        direction = arg;
        velocityX = arg * 2726288;
        setPhaseWithArg(1, 10);
        break;
      case 18:
        if (velocityX != 0) {
          velocityX = direction * 2726288;
        }
        enterPhase(16);
        flushIfReady();
        break;

      case 20:
        setActionCode(21);
        break;

      case 22:

        velocityX = 0;
        velocityY = -943712;
        frozen = true;
        onGround = false;
        enterPhase(17);

        break;

      case 24:
        velocityX = -direction * 2726288;
        velocityY = 0;
        enterPhase(19);
        break;

      case 25:
        velocityX = -direction * 2726288;
        enterPhase(20);
        break;

      // Picks the hit reaction from the current mode: ground states, airborne states, or the
      // states of modes 5, 7, 8 and 16.
      case 19:
        switch (actionMode) {
          case 0:
          case 1:
          case 2:
          case 6:
            setAction(12, arg);
            break;
          case 3:
          case 4:
          case 9:
          case 10:
          case 23:
            frozen = false;
            setAction(13, arg);
            break;

          case 5:
          case 7:
          case 8:
          case 16:
            setAction(17, arg);
            break;
          default:
            break;
        }
        break;

      case 13:
        velocityX = -direction * 2726288;
        velocityY = 0;
        enterPhase(12);
        break;

      case 3:
        velocityY = -10150208;
        velocityX = arg * 2726288;
        if (arg != 0) {
          direction = arg;
        }
        onGround = false;
        setPhaseWithArg(3, 20);
        break;
      case 4:
        velocityY = 0;
        // During an attack, the cursor and frame are saved and restored so the attack animation
        // carries on through the switch to mode 4.
        if (isSpecialPhase()) {
          final int tmp = animCursor;
          final int tmp2 = animFrame;
          setPhaseWithArg(4, 31);
          animCursor = tmp;
          animFrame = tmp2;
        } else {

          setPhaseWithArg(4, 30);
        }
        break;

      case 17:
        velocityX = 0;
        enterPhase(15);

        break;
      case 16:
        velocityX = 0;
        velocityY = -943712;
        frozen = true;
        onGround = false;
        enterPhase(14);
        break;
      case 12:
        velocityX = 0;
        enterPhase(11);
        break;

      case 5:
        velocityX = 0;
        direction = arg;
        enterPhase(5);
        break;

      case 6:
        velocityX = 0;
        direction = arg;
        enterPhase(6);
        break;

      case 7:
        velocityX = 0;
        enterPhase(7);
        break;
      case 14:
        velocityX = -direction * 2726288;
        enterPhase(13);
        break;
      case 8:
        setActionCode(31);
        break;
      default:
        break;
    }
  }

  /**
   * Fills hitbox[off..off+3] as top, left, right, bottom in pixels. Type 1 is the body, type 4 is
   * a wide fixed area, and type 2 is the attack box taken from the level's table. It returns false
   * for other types, and when no attack or matching frame applies.
   */
  private static boolean computeHitbox(final int[] hitbox, final int off,
      final int type) {
    if (type == 1) {
      switch (actionMode) {
        case 5:
        case 7:
        case 8:
        case 16:
          hitbox[off] = playerY - 10;
          hitbox[off + 1] = playerX - 4;
          hitbox[off + 2] = playerX + 4;
          hitbox[off + 3] = playerY;
          break;
        default:
          hitbox[off] = playerY - 20;
          hitbox[off + 1] = playerX - 3;
          hitbox[off + 2] = playerX + 2;
          hitbox[off + 3] = playerY;
          break;
      }
      return true;
    }
    if (type == 4) {

      hitbox[off] = playerY - 48;
      hitbox[off + 1] = playerX - 32;
      hitbox[off + 2] = playerX + 32;
      hitbox[off + 3] = playerY + 16;
      return true;
    }
    if (type != 2) {
      return false;
    }
    int[] hitTable = null;
    if (actionMode == 6) {
      hitTable = ObjectTables.hitTable[levelIndex][1];
    } else if (actionMode == 7) {
      hitTable = ObjectTables.hitTable[levelIndex][2];
    } else if (((actionMode == 4) & (actionCode == 31))
        || ((actionMode == 3) & (actionCode == 21))
        || ((actionMode == 9) & (actionCode == 41))
        || ((actionMode == 10) & (actionCode == 80))) {
      hitTable = ObjectTables.hitTable[levelIndex][3];
    } else {
      return false;
    }
    final int frameCell = TileMap.unpackIndex(animCursor);
    boolean found = false;
    int i;
    // each entry: first frame, last frame, then four box offsets
    for (i = 0; (i * 6) < hitTable.length; i++) {
      if ((hitTable[i * 6] <= frameCell)
          && (hitTable[(i * 6) + 1] >= frameCell)) {
        found = true;
        break;
      }
    }
    if (!found) {
      return false;
    }
    // When facing left, the x columns are swapped and negated so that left stays at or below
    // right. With x offsets 2 and 8, facing right gives px+1 to px+4, and facing left gives px-4
    // to px-1.
    final int offX1 = direction == 1 ? 2 : 4;
    final int offX2 = direction == 1 ? 4 : 2;
    // Table offsets are halved by (v << 4) / 32, which truncates toward zero. So 10 becomes 5 and
    // -3 becomes -1.
    hitbox[off] = playerY + ((hitTable[(i * 6) + 3] << 4) / 32);
    hitbox[off + 1] = playerX + ((direction * ((hitTable[(i * 6)
        + offX1] << 4) / 32)));
    hitbox[off + 2] = playerX + ((direction * ((hitTable[(i * 6)
        + offX2] << 4) / 32)));
    hitbox[off + 3] = playerY + ((hitTable[(i * 6) + 5] << 4) / 32);
    return true;
  }

  /**
   * Modes 11 to 15, 17 and 20 ignore hits, and so does any active hitCooldown. A power of zero or
   * less only shows the blocked effect, at most once while blockedHitTimer is non-zero.
   */
  private static void handleAttack(final int power) {
    int _power = power;
    if (actionMode == 15 || actionMode == 11 || actionMode == 12
        || actionMode == 13 || actionMode == 20 || actionMode == 14
        || actionMode == 17) {
      return;
    }
    if (hitCooldown > 0) {
      return;
    }
    if (_power < 0) {
      _power = 0;
    }
    if (_power == 0) {

      if (blockedHitTimer == 0) {
        spawnSlot(2, 0, playerX, playerY - 20);
        blockedHitTimer = 1000;
      }
      return;
    }
    flushIfReady();
    spawnSlot(2, _power, playerX, playerY - 20);
    final boolean alive = addEnergy(-_power, true);
    if (!alive) {
      setAction(16, direction);
    } else {
      // Modes 21 and 22 take damage without a reaction, and get only a 200 cooldown instead.
      if ((actionMode == 21) | (actionMode == 22)) {
        hitCooldown = 200;
      } else {
        setAction(19, direction);
      }
    }
  }

  /**
   * True during attacks. computeHitbox uses these same mode and code pairs to pick the attack
   * table.
   */
  private static boolean isSpecialPhase() {
    if ((actionMode == 6) || (actionMode == 7) || (actionCode == 31)
        || (actionCode == 21) || (actionCode == 41) || (actionCode == 80)) {
      return true;
    }
    return false;
  }

  private static TileMap getCurrentSprite(final boolean alt) {
    int curAction = 0;
    switch (actionMode) {
      case 7:
        curAction = 1;
        break;
      case 4:
      case 10:
        curAction = 2;
        break;
      default:
        break;
    }
    if (alt) {
      return backSprites[levelIndex][curAction];
    }
    return frontSprites[levelIndex][curAction];
  }

  /**
   * True while the player is more than 48 px from the left edge.
   */
  public static boolean atLeftBound() {
    if (playerX > 48) {
      return true;
    }
    return false;
  }

  /**
   * True while the player is more than 48 px from the right edge.
   */
  public static boolean atRightBound() {
    if (playerX < (levelWidth - 48)) {
      return true;
    }
    return false;
  }

  /**
   * The row argument only affects homeY. The player pixel Y is always 79. The home is column*128 +
   * originX and row*96 + 79. For example, column 2 with originX 10 gives homeX 266.
   */
  private static void initPlayer(final int column, final int row,
      final int originX, final int originY) {
    playerX = originX;
    playerY = 79;
    worldX = playerX << 16;
    worldY = playerY << 16;
    homeX = (column << 7) + playerX;
    homeY = row * 96 + playerY;
    homeFixedX = homeX << 16;
    homeFixedY = homeY << 16;
    anchorX = homeFixedX;
    anchorY = homeFixedY;
    lastWorldX = worldX;
    lastWorldY = worldY;
    syncPosition();
  }
}
