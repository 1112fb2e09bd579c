import java.io.IOException;

public final class DOSMidlet extends GameMidlet {

   private static int moreGamesEnabled;
   private static long lastTime;
   private static int screen = -1;
   private static int lastScreen = -1;
   private static int stateTimer;
   private static int stateCounter;
   private static boolean soundOn = true;
   private static int musicIndex;
   private static int musicId;
   private static String caption;
   private int runState = 1;
   private static int viewWidth;
   private static int viewHeight;
   private static int viewLeft;
   private static int viewTop;
   private static boolean paused;
   public static int mapScrollY;
   public static int mapScrollX;
   public static int mapOffsetX;
   private static int[] intTable;
   private static int[] slotX;
   public static int roomX;
   public static int roomY;
   private static int actionMode;
   public static int direction;
   private static int absPixelX;
   private static int absPixelY;
   private static int absWorldX;
   private static int absWorldY;
   private static int playerX;
   private static int playerY;
   private static int lastWorldX;
   private static int lastWorldY;
   public static int worldX;
   public static int worldY;
   public static int velocityX;
   public static int velocityY;
   public static boolean onGround;
   private static boolean dead;
   private static boolean landed;
   private static boolean needsRedraw;
   private static SpriteSheet[] sprites;
   private static int[] baseStats;
   private static int energy;
   private static int maxEnergy;
   private static int statCursor;

   // layout of one score popup inside popups
   private static int slotKind = 1;
   private static int slotXOffset = 2;
   private static int slotYOffset = 3;
   private static int slotAge = 4;
   private static int slotDigits = 5;
   /**
    * Each slot has five header ints (state at offset 0, then kind, x, y, age) followed by four
    * digit frames, so slot n starts at n * 9.
    */
   private static int slotStride = 5 + 4;
   /**
    * State 0 marks a free slot.
    */
   private static int slotActive = 1;
   private static int slotFading = 2;

   private static SpriteSheet hudSprite;
   private static SpriteSheet hudFrame;
   private static int barWidth;
   private static int[] hudDigits;
   private static int hudDigitsWidth;
   private static int[] popups;
   private static final int[] mapResourceIds = {16777229, 16777230};
   private static int[] navStack;
   private static int menuState;
   private static int menuStyle = 3;
   private static int cursorIndex;
   private static String[] menuLabels;
   private static int[] menuActions;
   private static String[] mainMenuLabels;
   private static int[] mainMenuActions;
   private static int menuOriginY;
   private static TileMap[] tileMaps;
   private static int[] tileMapFlags;
   private static SpriteSheet titleSprite;
   private static int menuTimer;
   private static int cursorX;
   private static int cursorY;
   private static int cursorTargetX;
   private static int cursorTargetY;
   private static boolean cursorMoving;
   private static int cursorVelX;
   private static int cursorVelY;
   private static int visibleRows;
   private static int scrollOffset;
   private static int[] scriptQueue;
   private static boolean allVisible;
   private static int scriptIndex;
   private static int currentScript;
   private static boolean scriptSkipped;
   private static int pendingScript;
   private static int[] scriptData;
   private static byte[] tileMap;
   private static int mapColumns;
   private static int mapRows;
   private static int obstacleX;
   public static int obstacleY;
   private static int hitTileX;
   private static int hitTileY;
   private static int hitSide;
   private static int menuItemHeight;
   private static int screenHeight;
   private static int centerX;

   // positions are 16.16 fixed point, tiles are 16 pixels wide
   private static void moveAndCollide() {
      if (onGround) {
         if (actionMode == 1 || actionMode == 8 || actionMode == 2 || actionMode == 18 || actionMode == 13 || actionMode == 20 || actionMode == 16) {
            // In these modes only the tile at foot level blocks sideways movement. The other modes
            // also test the tile one row up.
            boolean verticalCollision = actionMode == 8 || actionMode == 13 || actionMode == 20 || actionMode == 16;
            int startTileX = (lastWorldX >> 16) / 16;
            int tileX = (worldX >> 16) / 16;
            int tileY = (lastWorldY >> 16) / 16;
            int dir = tileX > startTileX ? 1 : -1;
            int resultFlags;
            // A fall is only tested when the column changed or the current tile is not solid (1).
            // This method sets result flags: bit 1 stops at a wall, bit 2 snaps to obstacleY and
            // bit 4 means there is no floor underneath.
            if (startTileX != tileX || tileMap[tileY * mapColumns + tileX] != 1) {
               if (tileY < 0 || tileY >= mapRows || tileX < 0 || tileX >= mapColumns) {
                  resultFlags = 0;
               } else {
                  boolean hitWall = false;
                  if (tileMap[tileY * mapColumns + tileX] == 1) {
                     hitWall = true;
                  } else if (tileY > 0 && !verticalCollision && tileMap[(tileY - 1) * mapColumns + tileX] == 1) {
                     hitWall = true;
                  }

                  if (hitWall) {
                     if (dir > 0) {
                        // Stops one pixel left of the solid tile. Tile 5 starts at pixel 80, so
                        // the player is put at 79 << 16.
                        obstacleX = (tileX << 4) - 1 << 16;
                     } else {
                        // Stops to the right of the solid tile. Tile 5 covers pixels 80 to 95, so
                        // the player is put at 97 << 16.
                        obstacleX = (tileX + 1 << 4) + 1 << 16;
                     }
                     resultFlags = 1;
                  } else if (tileMap[tileY * mapColumns + tileX] == 0 && tileY + 1 < mapRows) {
                     if (tileMap[(tileY + 1) * mapColumns + tileX] == 1) {
                        // Stands on the solid tile below. Tile row 3 ends at pixel 63, so y
                        // becomes 63 << 16.
                        obstacleY = (tileY + 1 << 4) - 1 << 16;
                        resultFlags = 2;
                     } else {
                        resultFlags = 4;
                     }
                  } else {
                     resultFlags = 0;
                  }
               }
            } else {
               resultFlags = 0;
            }

            if ((resultFlags & 1) != 0) {
               worldX = obstacleX;
               // Adding 32768 (half a pixel in 16.16) rounds to the nearest pixel instead of
               // truncating.
               playerX = worldX + 32768 >> 16;
               velocityX = 0;
            }

            if ((resultFlags & 2) != 0) {
               worldY = obstacleY;
               playerY = worldY + 32768 >> 16;
               velocityY = 0;
            }

            if (actionMode != 14 && (resultFlags & 4) != 0) {
               onGround = false;
               setAction(4, direction);
            }
         }
      } else {
         int startX = lastWorldX;
         int startY = lastWorldY;
         int endX = worldX;
         int endY = worldY;
         // 1114112 is 17 << 16, so the body is 17 pixels tall. The two middle traces run at 2/3
         // and 1/3 of that height.
         int height = 1114112;
         int dirX = endX < startX ? -1 : (endX > startX ? 1 : 0);
         int dirY = endY < startY ? -1 : (endY > startY ? 1 : 0);

         // trace at head, two body heights and feet
         int topSlot = traceCollision(startX, startY - height, endX, endY - height, true);
         // traceCollision reports its hit through hitTileX, hitTileY and hitSide, and the next
         // call overwrites them, so each result is copied straight away.
         int topTileX = hitTileX;
         int topTileY = hitTileY;
         int topSide = hitSide;
         int upperSlot = traceCollision(startX, startY - (height << 1) / 3, endX, endY - (height << 1) / 3, false);
         int upperTileX = hitTileX;
         int upperSide = hitSide;
         int lowerSlot = traceCollision(startX, startY - height / 3, endX, endY - height / 3, false);
         int lowerTileX = hitTileX;
         int lowerSide = hitSide;
         int groundSlot = traceCollision(startX, startY, endX, endY, false);
         int groundTileX = hitTileX;
         int groundTileY = hitTileY;
         int groundSide = hitSide;

         // This starts above any real column, so the first wall found while moving right always
         // wins.
         int nearestTileX = 100000;
         int wallSlot = -1;
         int resultFlags = 0;
         // Moving left, the nearest wall has the largest column and only hits on side 2 count.
         // Moving right uses the smallest column and side 0.
         if (dirX == -1) {
            int farthestTileX = -100000;
            if (topSlot != 0 && topSide == 2) {
               farthestTileX = topTileX;
               wallSlot = topSlot;
            }

            if (upperSlot != 0 && upperSide == 2 && upperTileX >= farthestTileX) {
               farthestTileX = upperTileX;
               wallSlot = upperSlot;
            }

            if (lowerSlot != 0 && lowerSide == 2 && lowerTileX >= farthestTileX) {
               farthestTileX = lowerTileX;
               wallSlot = lowerSlot;
            }

            if (groundSlot != 0 && groundSide == 2 && groundTileX >= farthestTileX) {
               farthestTileX = groundTileX;
               wallSlot = groundSlot;
            }

            // Only a trace that returned 1 stops horizontal motion.
            if (wallSlot != -1 && wallSlot == 1) {
               // The player goes one pixel right of the wall's right edge. Wall column 4 ends
               // before pixel 80, so x becomes 81 << 16.
               obstacleX = (farthestTileX + 1 << 4 << 16) + 65536;
               resultFlags = 1;
            }

            if ((resultFlags & 1) != 0) {
               // After a wall clamp the floor is traced again along the clamped column, because
               // the first ground trace followed the unclamped path.
               resultFlags |= resolveFloor(traceCollision(obstacleX, startY, obstacleX, endY, true), hitTileX, hitTileY, hitSide, obstacleX, startY, obstacleX, endY);
            } else {
               resultFlags |= resolveFloor(groundSlot, groundTileX, groundTileY, groundSide, startX, startY, endX, endY);
            }

            if (dirY < 0) {
               if ((resultFlags & 1) != 0) {
                  // When rising after a wall clamp, the head is traced again along the clamped
                  // column before the ceiling is resolved.
                  topSlot = traceCollision(obstacleX, startY - height, obstacleX, endY - height, true);
                  topTileX = hitTileX;
                  topTileY = hitTileY;
                  topSide = hitSide;
               }
               resultFlags |= resolveCeiling(topSlot, topTileX, topTileY, topSide, height);
            }
         } else if (dirX == 1) {
            if (topSlot != 0 && topSide == 0) {
               nearestTileX = topTileX;
               wallSlot = topSlot;
            }

            if (upperSlot != 0 && upperSide == 0 && upperTileX <= nearestTileX) {
               nearestTileX = upperTileX;
               wallSlot = upperSlot;
            }

            if (lowerSlot != 0 && lowerSide == 0 && lowerTileX <= nearestTileX) {
               nearestTileX = lowerTileX;
               wallSlot = lowerSlot;
            }

            if (groundSlot != 0 && groundSide == 0 && groundTileX <= nearestTileX) {
               nearestTileX = groundTileX;
               wallSlot = groundSlot;
            }

            if (wallSlot != -1 && wallSlot == 1) {
               // The player goes one pixel left of the wall's left edge. Wall column 6 begins at
               // pixel 96, so x becomes 95 << 16.
               obstacleX = (nearestTileX << 4 << 16) - 65536;
               resultFlags = 1;
            }

            if ((resultFlags & 1) != 0) {
               resultFlags |= resolveFloor(traceCollision(obstacleX, startY, obstacleX, endY, true), hitTileX, hitTileY, hitSide, obstacleX, startY, obstacleX, endY);
            } else {
               resultFlags |= resolveFloor(groundSlot, groundTileX, groundTileY, groundSide, startX, startY, endX, endY);
            }

            if (dirY < 0) {
               if ((resultFlags & 1) != 0) {
                  topSlot = traceCollision(obstacleX, startY - height, obstacleX, endY - height, true);
                  topTileX = hitTileX;
                  topTileY = hitTileY;
                  topSide = hitSide;
               }
               resultFlags |= resolveCeiling(topSlot, topTileX, topTileY, topSide, height);
            }
         } else if (dirY > 0) {
            resultFlags |= resolveFloor(groundSlot, groundTileX, groundTileY, groundSide, startX, startY, endX, endY);
         } else if (dirY < 0) {
            resultFlags |= resolveCeiling(topSlot, topTileX, topTileY, topSide, height);
         }

         if ((resultFlags & 1) != 0) {
            worldX = obstacleX;
            playerX = worldX + 32768 >> 16;
         }

         if ((resultFlags & 2) != 0) {
            worldY = obstacleY;
            playerY = worldY + 32768 >> 16;
            // landing after a fall this fast is fatal
            if (velocityY > 15728640) {
               dead = true;
            }

            // In modes 17 and 14 a vertical hit only sets landed, leaving onGround and velocityY
            // untouched.
            if (actionMode != 17 && actionMode != 14) {
               if ((resultFlags & 4) != 0) {
                  onGround = false;
                  setAction(4, direction);
               } else {
                  velocityY = 0;
                  if (actionMode == 3) {
                     setAction(4, direction);
                  }
                  onGround = true;
               }
            } else {
               landed = true;
            }
         }
      }

      // Rooms are 128 pixels wide and 96 tall. For example, roomX 2 with playerX 10 gives
      // absPixelX 266.
      absWorldX = (roomX << 7 << 16) + worldX;
      absWorldY = (roomY * 96 << 16) + worldY;
      absPixelX = (roomX << 7) + playerX;
      absPixelY = roomY * 96 + playerY;
   }

   private static void resetStats() {
      baseStats[0] = 3;
      baseStats[1] = 2;
      baseStats[2] = 6;
      baseStats[3] = 5;
      baseStats[4] = 6;
      baseStats[5] = 3;
      maxEnergy = 120;
   }

   private static void refillEnergy() {
      // 120 units become 7864320 in 16.16.
      energy = maxEnergy << 16;
   }

   private static void initStats() {
      baseStats = new int[6];
      statCursor = 0;
      resetStats();
      refillEnergy();
   }

   private static int getEnergy() {
      return energy;
   }

   private static int getMaxEnergy() {
      return maxEnergy;
   }

   // returns false once the energy has run out
   private static boolean addEnergy(int amount, boolean allowEmpty) {
      if ((energy += amount << 16) > maxEnergy << 16) {
         energy = maxEnergy << 16;
      }
      if (allowEmpty) {
         if (energy < 0) {
            energy = 0;
         }
      } else if (energy < 65536) {
         energy = 65536;
      }
      return energy >= 65536;
   }

   /**
    * barWidth is 16.16 and only its whole pixels are drawn. The digits are centred on x 11 and
    * overlap by one pixel each. At most four are drawn, and -1 ends the list early.
    */
   private static void drawHud() {
      hudFrame.draw(0, 2, 2);
      if (barWidth > 0) {
         Engine.graphics.setColor(16742331);
         Engine.graphics.drawLine(20, 5, 20 + (barWidth >> 16), 5);
         Engine.graphics.setColor(15597619);
         Engine.graphics.drawLine(20, 6, 20 + (barWidth >> 16), 6);
      }
      int x = 11 - (hudDigitsWidth >> 1);
      int y = 8 - (hudSprite.getHeight(hudDigits[0]) >> 1);
      for (int n = 0; n < 4 && hudDigits[n] != -1; n++) {
         hudSprite.draw(hudDigits[n], x, y);
         x += hudSprite.getWidth(hudDigits[n]) - 1;
      }
   }

   /**
    * Popup positions are 16.16 world coordinates shifted by the map scroll. Kind 1 draws frame 41
    * before the digits, kind 0 draws frame 40, and other kinds draw digits only.
    */
   private static void drawPopups() {
      for (int n = 0; n < 8; n++) {
         int base = n * slotStride;
         if (popups[base] != 0) {
            boolean visible = true;
            // fading popups blink
            if (popups[base] == slotFading && popups[base + slotAge] % 100 < 50) {
               visible = false;
            }
            if (visible) {
               int x = popups[base + slotXOffset];
               if (popups[base + slotKind] == 1) {
                  hudSprite.draw(41, (x >> 16) - mapScrollX, (popups[base + slotYOffset] >> 16) - mapScrollY);
                  x += hudSprite.getWidth(41) - 1 << 16;
               } else if (popups[base + slotKind] == 0) {
                  hudSprite.draw(40, (x >> 16) - mapScrollX, (popups[base + slotYOffset] >> 16) - mapScrollY);
                  x += (hudSprite.getWidth(40) - 1 << 16) - 1;
               }
               for (int d = 0; d < 4 && popups[base + slotDigits + d] != -1; d++) {
                  hudSprite.draw(popups[base + slotDigits + d], (x >> 16) - mapScrollX, (popups[base + slotYOffset] >> 16) - mapScrollY);
                  x += (hudSprite.getWidth(popups[base + slotDigits + d]) - 1 << 16) - 1;
               }
            }
         }
      }
   }

   /**
    * Takes the first free slot. The popup is dropped silently when all 8 slots are busy or the
    * value needs more than four digits.
    */
   public static void addPopup(int kind, int value, int x, int y) {
      int base = -1;
      for (int n = 0; n < 8; n++) {
         if (popups[n * slotStride] == 0) {
            base = n * slotStride;
            break;
         }
      }
      if (base == -1) {
         return;
      }
      int[] digits;
      if ((digits = toDigits(value)).length > 4) {
         return;
      }
      int width = 0;
      switch (kind) {
         case 0:
            width = hudSprite.getWidth(40) - 1;
            break;
         case 1:
            width = hudSprite.getWidth(41) - 1;
            break;
         default:
            break;
      }
      for (int n = 0; n < 4; n++) {
         if (n < digits.length) {
            width += hudSprite.getWidth(digits[n]);
            popups[base + slotDigits + n] = digits[n];
         } else {
            popups[base + slotDigits + n] = -1;
         }
      }
      // Neighbouring sprites overlap by one pixel, so one pixel per join is removed. A prefix 7
      // wide (6 after the -1) and three digits 5 wide give 6 + 15 - 2 = 19.
      width -= digits.length - 1;
      popups[base] = slotActive;
      popups[base + slotKind] = kind;
      // width << 15 is half the width in 16.16, which centres the popup on x.
      popups[base + slotXOffset] = (x << 16) - (width << 15);
      // 314560 is about 4.8 pixels in 16.16, so the popup starts that far above y.
      popups[base + slotYOffset] = (y << 16) - 314560;
      popups[base + slotAge] = 0;
   }

   /**
    * Returns the decimal digits, most significant first. 0 gives {0}, and 1234 gives {1, 2, 3, 4}
    * using divisors 1000, 100, 10 and 1. The digits are also used directly as hudSprite frame
    * indices.
    */
   private static int[] toDigits(int value) {
      int count = 1;
      int rest = value / 10;
      while (rest != 0) {
         rest /= 10;
         count++;
      }
      int[] digits = new int[count];
      int remainder = value;
      for (int n = 0; n < count; n++) {
         int power = count - n - 1;
         int divisor;
         if (power == 0) {
            divisor = 1;
         } else {
            divisor = 10;
            for (; power > 1; power--) {
               divisor *= 10;
            }
         }
         digits[n] = remainder / divisor;
         remainder %= divisor;
      }
      return digits;
   }

   private static void loadMenuResources() throws IOException {
      titleSprite = Engine.loadSprite(16777281, false);
      scriptQueue = new int[2];
      navStack = new int[12];
      tileMaps = new TileMap[2];
      tileMapFlags = new int[2];
      for (int n = 0; n < 2; n++) {
         tileMaps[n] = TileMap.load(mapResourceIds[n], 1);
         tileMapFlags[n] = 1;
      }
   }

   /**
    * The array size must match the entries filled below: five fixed entries plus one each for more
    * games and continue. isAnySlotActive is asked twice, so both answers must agree or the arrays
    * are filled wrongly.
    */
   private static void buildMenu() {
      clearNavStack();
      int count = 4;
      if (moreGamesEnabled != 0) {
         count++;
      }
      count++;
      if (isAnySlotActive()) {
         count++;
      }
      mainMenuLabels = new String[count];
      mainMenuActions = new int[count];
      int n = 0;
      mainMenuLabels[0] = "NEW GAME";
      n++;
      mainMenuActions[0] = 24;
      if (moreGamesEnabled != 0) {
         mainMenuLabels[1] = "GET MORE GAMES";
         n++;
         mainMenuActions[1] = 30;
      }
      if (isAnySlotActive()) {
         mainMenuLabels[n] = "CONTINUE";
         mainMenuActions[n++] = 1;
      }
      mainMenuLabels[n] = "SETTINGS";
      mainMenuActions[n++] = 2;
      mainMenuLabels[n] = "HELP";
      mainMenuActions[n++] = 3;
      mainMenuLabels[n] = "ABOUT";
      mainMenuActions[n++] = 4;
      mainMenuLabels[n] = "QUIT GAME";
      mainMenuActions[n] = 5;
      setMenu(1, 0);
   }

   private static void updateMenu() {
      menuTimer += clampedDelta;
      switch (menuState) {
         case 0:
            if (Engine.keysPressed != 0) {
               buildMenu();
            }
            break;
         case 1:
            if ((Engine.keysHeld & 0x10200) != 0) {
               if (++cursorIndex > menuLabels.length - 1) {
                  cursorIndex = 0;
               }
            } else if ((Engine.keysHeld & 0x8008) != 0) {
               if (--cursorIndex < 0) {
                  cursorIndex = menuLabels.length - 1;
               }
            } else if (Engine.softKey == 2 || (Engine.keysPressed & 0x20040) != 0) {
               handleCommand(menuActions[cursorIndex]);
            }
            break;
         case 5:
         case 6:
         case 8:
         case 9:
         case 10:
         case 14:
         case 17:
         case 18:
            if (!cursorMoving) {
               if ((Engine.keysHeld & 0x10200) != 0) {
                  if (++cursorIndex > menuLabels.length - 1) {
                     cursorIndex = 0;
                  }
                  // In list states cursorIndex is the visible row, while scrollOffset +
                  // cursorIndex is the item. Passing the last visible row scrolls the list
                  // instead, unless every item already fits.
                  if (cursorIndex > visibleRows - 1) {
                     if (allVisible) {
                        cursorIndex--;
                     } else {
                        cursorIndex--;
                        if (++scrollOffset + cursorIndex > menuActions.length - 1) {
                           scrollOffset--;
                        }
                     }
                  }
               } else if ((Engine.keysHeld & 0x8008) != 0) {
                  if (--cursorIndex < 0) {
                     cursorIndex = menuLabels.length - 1;
                  }
                  if (cursorIndex < 0) {
                     if (allVisible) {
                        cursorIndex++;
                     } else {
                        cursorIndex++;
                        if (--scrollOffset < 0) {
                           scrollOffset++;
                        }
                     }
                  }
               } else if (Engine.softKey != 2 && Engine.softKey != 0 && (Engine.keysPressed & 0x20040) == 0) {
                  if (Engine.softKey == 3) {
                     switch (menuState) {
                        case 9:
                           menuState = -1;
                           setTarget(50, 10);
                           Engine.clearKeys();
                           Engine.changeState(4);
                           if (soundOn && musicIndex >= 0) {
                              Engine.setSoundEnabled(true);
                              Engine.playSound(musicId, -1);
                           }
                           break;
                        default:
                           break;
                     }
                  } else if (Engine.softKey == 1) {
                     popNavState();
                  }
               } else {
                  // The item index wraps modulo the list length.
                  handleCommand(menuActions[(scrollOffset + cursorIndex) % menuActions.length]);
               }

               selectFont(0);
               // Rows are 8% of the screen height apart, for example 25 pixels on a 320-pixel
               // screen.
               int spacing = 8 * screenHeight / 100;
               // The cursor sits 7 pixels left of the centred label.
               cursorTargetX = centerX - ((getTextWidth(menuLabels[(scrollOffset + cursorIndex) % menuActions.length]) >> 1) + 7) << 16;
               cursorTargetY = menuOriginY + (menuItemHeight >> 1) - 2 + cursorIndex * spacing << 16;
               // The velocity is the whole distance. Once a step times clampedDelta would
               // overshoot, the cursor snaps to the target.
               cursorVelX = cursorTargetX - cursorX;
               cursorVelY = cursorTargetY - cursorY;
               cursorMoving = true;
            }

            if (cursorMoving) {
               boolean movingX = false;
               boolean movingY = false;
               if (cursorVelX != 0) {
                  if ((cursorX += cursorVelX * clampedDelta) >= cursorTargetX && cursorVelX > 0) {
                     cursorX = cursorTargetX;
                     cursorVelX = 0;
                  } else if (cursorX <= cursorTargetX && cursorVelX < 0) {
                     cursorX = cursorTargetX;
                     cursorVelX = 0;
                  } else {
                     movingX = true;
                  }
               }

               if (cursorVelY != 0) {
                  if ((cursorY += cursorVelY * clampedDelta) >= cursorTargetY && cursorVelY > 0) {
                     cursorY = cursorTargetY;
                     cursorVelY = 0;
                  } else if (cursorY <= cursorTargetY && cursorVelY < 0) {
                     cursorY = cursorTargetY;
                     cursorVelY = 0;
                  } else {
                     movingY = true;
                  }
               }

               // Motion ends as soon as either axis has arrived.
               if (!movingX || !movingY) {
                  cursorMoving = false;
               }
            }
            break;
         case 7:
         case 11:
         case 12:
         case 13:
            if (Engine.softKey != 2 && Engine.softKey != 0 && (Engine.keysPressed & 0x20040) == 0) {
               if (Engine.softKey == 1) {
                  // Going back clears every queued script before the menu returns.
                  for (int n = 0; n < scriptQueue.length; n++) {
                     clearSlot(scriptQueue[n]);
                  }
                  popNavState();
               }
               break;
            }
            // When the current script stops advancing, the next one takes over. The index never
            // passes the last script.
            if (!advanceScript(scriptQueue[scriptIndex]) && ++scriptIndex >= scriptQueue.length - 1) {
               scriptIndex = scriptQueue.length - 1;
            }
            if (isScriptFinished(scriptQueue[scriptIndex]) && scriptIndex == scriptQueue.length - 1) {
               Engine.clearKeys();
               Engine.changeState(1);
            }
            break;
         case 16:
            if (Engine.softKey == 2 || Engine.softKey == 0 || (Engine.keysHeld & 0x20040) != 0) {
               if (isScriptReady(currentScript)) {
                  if (!advanceScript(currentScript)) {
                     clearSlot(currentScript);
                     scriptSkipped = true;
                     screen = 2;
                  }
               } else {
                  // Each script owns 16 ints in scriptData, and field 11 is set while the script
                  // is not ready.
                  scriptData[(currentScript << 4) + 11] = 1;
               }
               if (isScriptFinished(currentScript) && isScriptReady(currentScript)) {
                  Engine.clearKeys();
                  Engine.changeState(2);
               }
            }
            break;
         case 19:
         case 20:
            if (Engine.softKey != 0 && (Engine.keysPressed & 0x20040) == 0) {
               if (Engine.softKey == 1) {
                  clearSlot(pendingScript);
                  popNavState();
               }
            } else {
               advanceScript(pendingScript);
               if (isScriptFinished(pendingScript)) {
                  Engine.clearKeys();
                  Engine.changeState(1);
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * This also resets the cursor and scroll, so the next menu opens at its first row.
    */
   private static void clearNavStack() {
      for (int n = 0; n < navStack.length; n++) {
         navStack[n] = -1;
      }
      cursorIndex = 0;
      scrollOffset = 0;
   }

   // the stack holds triples of menu state, cursor index and scroll offset
   private static void pushNavState(int state) {
      // Twelve ints hold four levels. When all are used, the current state is not saved but the
      // menu still changes.
      for (int n = 0; n < navStack.length; n += 3) {
         if (navStack[n] == -1) {
            navStack[n] = menuState;
            navStack[n + 1] = cursorIndex;
            navStack[n + 2] = scrollOffset;
            break;
         }
      }
      cursorIndex = 0;
      scrollOffset = 0;
      setMenu(state, menuStyle);
   }

   /**
    * Restores the topmost saved triple and clears it. With an empty stack it returns to state 0
    * with cursor and scroll at 0. Pushes fill from the bottom and pops empty from the top, so used
    * triples stay contiguous.
    */
   private static void popNavState() {
      int state = 0;
      cursorIndex = 0;
      scrollOffset = 0;
      int n = navStack.length - 3;
      while (n >= 0) {
         if (navStack[n] == -1) {
            n -= 3;
            continue;
         }
         state = navStack[n];
         cursorIndex = navStack[n + 1];
         scrollOffset = navStack[n + 2];
         navStack[n] = -1;
         navStack[n + 1] = -1;
         navStack[n + 2] = -1;
         break;
      }
      setMenu(state, menuStyle);
   }
}
