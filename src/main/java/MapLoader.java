/*
 * Loads one map record from a packed map stream into static fields, then draws the side panel,
 * hotspot rectangles and visible tiles from those fields each frame. loadMap seeks to the map's
 * record, reads a header that sets the map mode, spawn cell and music, then reads a flags byte
 * whose bits select optional blocks: a tile layer with its sheets, coloured hotspot rectangles, a
 * skipped id, a background, and a list of points and lines that spawn objects, actors and pickups
 * or edit tiles. render indexes hotspotColors, so loadTileData must have run before a map with
 * hotspots is drawn. setZone sets zoneIndex, which loadMap uses to pick default music, and
 * saveState and loadState persist only the spawn coordinates.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class MapLoader {
   /**
    * Sheets whose tile counts chain: a tile number past the first sheet's count continues into the
    * second, then the third.
    */
   private static TileSheet[] tileSets;
   /**
    * Flat array with five shorts per rectangle, read by render in steps of five.
    */
   private static short[] hotspots;
   private static int[] hotspotColors;
   private static byte[] tileData;
   private static int mapWidth;
   private static int mapHeight;
   /**
    * Always tiles times 16, unlike mapState[2], which uses the last sheet's tile width; loadMap
    * and render use these for area heights and the panel layout.
    */
   public static int pixelWidth;
   public static int pixelHeight;
   /**
    * Slots 0 and 1 hold the map size in tiles, 2 and 3 its size in pixels, and 6 the last flags
    * byte; render uses slot 0 as the row stride and slots 2 and 3 as clip limits.
    */
   public static int[] mapState = new int[]{0, 0, 0, 0, 16384, 16384, 0};
   public static int spawnX;
   public static int spawnY;
   private static DataInputStream mapStream;
   public static int zoneIndex;
   private static int musicId;
   /**
    * Low five bits of the header byte; loadMap treats 1 and 2 (no doors, an extra area), 3 and 4
    * (music) specially.
    */
   public static int mapMode;
   public static boolean flagsUnused = false;

   /**
    * Dropping these stops render from drawing hotspots, tiles and static Flags; hotspotColors and
    * mapState are kept.
    */
   public static void clearCache() {
      hotspots = null;
      tileSets = null;
      tileData = null;
   }

   /**
    * Reads a count byte, then that many three-byte colours.
    */
   public static void loadTileData() throws IOException {
      DataInputStream in = GameCanvas.openResource(50331680);
      int count = in.readUnsignedByte();
      hotspotColors = new int[count];

      // each entry is a 24-bit RGB value stored big-endian
      for(int i = 0; i < count; ++i) {
         // Example: bytes 0x12, 0x34, 0x56 give 0x123456.
         hotspotColors[i] = (in.readUnsignedByte() << 16) + (in.readUnsignedByte() << 8) + in.readUnsignedByte();
      }

      in.close();
   }

   public static void loadMap(int zoneId, int mapIndex) throws IOException {
      mapStream = GameCanvas.openStream("gamemap.gamemap");
      // The record offset comes from shortTable[mapIndex * 38 + zoneId]; for zoneId 5 and mapIndex
      // 2 that is entry 81, and that many bytes are skipped from the start of the freshly opened
      // stream.
      mapStream.skipBytes(SaveData.shortTable[mapIndex * 38 + zoneId]);
      // low 5 bits: map mode, bit 0x20: a music id follows
      int header = mapStream.readUnsignedByte();
      mapMode = header & 31;
      spawnX = mapStream.readUnsignedByte();
      spawnY = mapStream.readUnsignedByte();
      // These two header bytes are read and discarded so the reads that follow stay aligned.
      mapStream.readUnsignedByte();
      mapStream.readUnsignedByte();
      // Set true again only when a new track is loaded from a header id or the zone table.
      DOSMidlet.musicChanged = false;
      // Music priority: mode 4 silences and releases sound; a room event at the spawn on a mode-3
      // map or at spawn (0,13) forces track 23; else an id in the header when bit 0x20 is set;
      // else the zone's default from SaveData.intTable, where -1 means silence. A track is loaded
      // only when it differs from the current one or nothing is playing.
      if(mapMode == 4) {
         DOSMidlet.currentMusic = -1;
         GameCanvas.stopMusic(false);
         GameCanvas.releaseSound();
      } else if((mapMode == 3 || spawnX == 0 && spawnY == 13) && DOSMidlet.findRoomEvent(spawnX, spawnY) >= 0) {
         GameCanvas.stopMusic(false);
         DOSMidlet.currentMusic = 23;
         DOSMidlet.currentTrack = GameCanvas.loadMusic(23);
      } else if((header & 32) != 0) {
         // readResourceId consumes the id from mapStream, so this read must come before the flags
         // byte.
         if((musicId = GameCanvas.readResourceId(mapStream)) != DOSMidlet.currentMusic || DOSMidlet.currentMusic == -1) {
            DOSMidlet.currentMusic = musicId;
            DOSMidlet.currentTrack = GameCanvas.loadMusic(musicId);
            DOSMidlet.musicChanged = true;
         }
      } else {
         musicId = -1;
         if(SaveData.intTable[zoneIndex] != DOSMidlet.currentMusic || DOSMidlet.currentMusic == -1) {
            if(SaveData.intTable[zoneIndex] == -1) {
               GameCanvas.stopMusic(false);
               DOSMidlet.currentMusic = -1;
            } else {
               DOSMidlet.currentMusic = SaveData.intTable[zoneIndex];
               DOSMidlet.currentTrack = GameCanvas.loadMusic(SaveData.intTable[zoneIndex]);
               DOSMidlet.musicChanged = true;
            }
         }
      }

      int flags;
      DataInputStream tin;
      // Bit 0x80 adds a tile layer and a background, 0x40 hotspots, 0x10 a skipped id and 0x20
      // placements; their ids follow in the order these blocks are read below, so reordering the
      // blocks would misread the stream.
      if(((flags = mapStream.readUnsignedByte()) & 128) != 0) {
         int offset = GameCanvas.readResourceId(mapStream);
         tin = GameCanvas.openResource(offset);
         int w = tin.readUnsignedByte();
         int h = tin.readUnsignedByte();
         // Built fresh here; when the tile bit is clear, mapState stays the previous map's array,
         // and only its flags slot is overwritten.
         int[] state = new int[7];
         state[0] = w;
         state[1] = h;
         state[4] = 16384;
         state[5] = 16384;
         int sheetCount = tin.readUnsignedByte();
         TileSheet[] sheets = new TileSheet[sheetCount];
         // Left at 16 when there are no sheets; otherwise each pass overwrites them, so tile 0 of
         // the last sheet sets the size.
         int tileW = 16;
         int tileH = 16;

         for(int i = 0; i < sheetCount; ++i) {
            int sheetOffset = GameCanvas.readResourceId(tin);
            sheets[i] = GameCanvas.loadTileSheet(sheetOffset, false);
            tileW = sheets[i].getWidth(0);
            tileH = sheets[i].getHeight(0);
         }

         // Example: a 20 by 12 map with 16-pixel tiles gives 320 by 192 pixels.
         state[2] = w * tileW;
         state[3] = h * tileH;
         byte[] tiles = new byte[w * h];
         tileSets = sheets;
         tileData = tiles;
         mapState = state;
         mapWidth = w;
         mapHeight = h;
         pixelWidth = w << 4;
         pixelHeight = h << 4;
         // tiles is already held by tileData, so filling it here fills the live map.
         tin.readFully(tiles);
         tin.close();
      }

      if((flags & 64) != 0) {
         int offset = GameCanvas.readResourceId(mapStream);
         tin = GameCanvas.openResource(offset);
         int count = tin.readUnsignedByte();
         // Five values per hotspot: x, y, width, height and an index into hotspotColors. Unsigned
         // shorts above 32767 become negative here.
         short[] data = new short[count * 5];
         int i = 0;

         // j moves five slots per hotspot, so hotspot i starts at index i * 5.
         for(int j = 0; i < count; ++i) {
            data[j++] = (short)tin.readUnsignedShort();
            data[j++] = (short)tin.readUnsignedShort();
            data[j++] = (short)tin.readUnsignedShort();
            data[j++] = (short)tin.readUnsignedShort();
            data[j++] = (short)tin.readUnsignedByte();
         }

         tin.close();
         hotspots = data;
      }

      if((flags & 16) != 0) {
         // the stored id is skipped
         GameCanvas.readResourceId(mapStream);
      }

      // The background id comes after the hotspot and skipped ids in the stream, so it is read
      // here rather than with the tile block.
      if((flags & 128) != 0) {
         int offset = GameCanvas.readResourceId(mapStream);
         DOSMidlet.loadBackground(offset);
      }

      // The block holds a count of points, each an x short, a y short and an event byte, then a
      // count of lines.
      if((flags & 32) != 0) {
         int offset = GameCanvas.readResourceId(mapStream);
         tin = GameCanvas.openResource(offset);
         int count = tin.readUnsignedByte();

         for(int i = 0; i < count; ++i) {
            short tx = tin.readShort();
            short ty = tin.readShort();
            short event = (short)tin.readUnsignedByte();
            int kind;
            Flags slot;
            // Events 0 to 49 spawn from pointTypes, 50 to 69 add actors, 70 to 112 pickups, 121 to
            // 127 actors, 250 to 252 an object with a strip area, 249 a gate while gateOpened is
            // false, 128 to 169 objects, 170 to 198 tile edits and 200 to 220 actors; other values
            // are skipped.
            if(event <= 49) {
               if(event < SpriteTables.pointTypes.length && (slot = Flags.spawn(SpriteTables.pointTypes[kind = event], tx, ty, 0, 0)) != null) {
                  if(slot.isStatic()) {
                     // Example: event 40 on a static slot gives variant 2.
                     slot.variant = kind - 38;
                  }

                  slot.activate();
               }
            } else if(event <= 69) {
               // Event 61 enters mode 4 and 63 mode 8, while 62 and the rest enter none; the
               // target and actor below are set for every event from 50 to 69.
               switch(event) {
               case 61:
                  BossController.enterMode(4);
               case 62:
               default:
                  break;
               case 63:
                  BossController.enterMode(8);
               }

               // The shift puts the tile coordinates into 16.16 fixed point.
               DOSMidlet.targetX = tx << 16;
               DOSMidlet.targetY = ty << 16;
               DOSMidlet.targetIsRange = false;
               DOSMidlet.addActor(event, tx, ty);
            } else if(event <= 112) {
               DOSMidlet.addPickup((int)event, (int)tx, (int)ty);
            } else if(event >= 121 && event <= 127) {
               DOSMidlet.addActor(event, tx, ty);
            } else if(event != 250 && event != 251 && event != 252) {
               if(event == 249 && !DOSMidlet.gateOpened) {
                  DOSMidlet.addActor(event, tx, ty);
                  DOSMidlet.addObject(event, tx, ty, (short)0);
                  // Both cells under the gate, 8 pixels to either side and 16 pixels down, get
                  // collision value 1.
                  placeTile(event, tx - 8, ty + 16);
                  placeTile(event, tx + 8, ty + 16);
               } else if(event >= 128 && event <= 169) {
                  DOSMidlet.addObject(event, tx, ty, (short)0);
                  // Modes 1 and 2 skip doors; event 128 marks two cells, 129 one.
                  if(mapMode != 1 && mapMode != 2) {
                     switch(event) {
                     case 128:
                        placeDoor(tx, ty, 2);
                        break;
                     case 129:
                        placeDoor(tx, ty, 1);
                     }
                  }
               } else if(event >= 170 && event <= 198) {
                  placeTile(event, tx, ty);
               } else if(event >= 200 && event <= 220) {
                  DOSMidlet.addActor(event, tx, ty);
               }
            } else {
               DOSMidlet.addObject(event, tx, ty, (short)0);
               // The area spans 16 pixels either side of the point and the full map height.
               DOSMidlet.addArea(event, (short)(tx - 16), (short)0, (short)(tx + 16), (short)pixelHeight);
            }
         }

         count = tin.readUnsignedByte();

         for(int i = 0; i < count; ++i) {
            // Each line is a point count, that many x,y short pairs, then a kind byte; only x0, y0
            // and x1 from the first two points are used.
            int pointCount = tin.readUnsignedByte();
            int[] points = new int[pointCount << 1];

            for(int j = 0; j < pointCount; ++j) {
               points[j << 1] = tin.readShort();
               points[(j << 1) + 1] = tin.readShort();
            }

            int lineKind;
            if((lineKind = tin.readUnsignedByte()) <= 49) {
               int x0 = points[0];
               int x1 = points[2];
               int y = points[1];
               if(lineKind < SpriteTables.lineTypes.length) {
                  int sprite = SpriteTables.lineTypes[lineKind];
                  Flags slot;
                  // Spawn always receives the lower x first, whichever way the line was drawn.
                  if((slot = x0 < x1?Flags.spawn(sprite, 0, y, x0, x1):Flags.spawn(sprite, 0, y, x1, x0)) != null) {
                     slot.activate();
                  }
               }
            } else if(lineKind <= 69) {
               int x0 = points[0];
               int x1 = points[2];
               int y = points[1];
               boolean entered = false;
               // Kind 61 tries mode 6 and 62 mode 5; the range is set only when enterMode returns
               // true, and kinds above 69 are read but skipped.
               switch(lineKind) {
               case 61:
                  entered = BossController.enterMode(6);
                  break;
               case 62:
                  entered = BossController.enterMode(5);
               }

               if(entered) {
                  DOSMidlet.rangeY = y << 16;
                  if(x0 < x1) {
                     DOSMidlet.rangeLeft = x0 << 16;
                     DOSMidlet.rangeRight = x1 << 16;
                  } else {
                     DOSMidlet.rangeLeft = x1 << 16;
                     DOSMidlet.rangeRight = x0 << 16;
                  }

                  // The target starts at the left end of the range.
                  DOSMidlet.targetX = DOSMidlet.rangeLeft;
                  DOSMidlet.targetY = DOSMidlet.rangeY;
                  DOSMidlet.targetIsRange = true;
               }
            }
         }

         tin.close();
      }

      mapState[6] = flags;
      mapStream.close();
      if(mapMode == 1) {
         // Modes 1 and 2 add area 110 or 111 from x 60 to 68, spanning the map's pixel height.
         DOSMidlet.addArea((short)110, (short)60, (short)0, (short)68, (short)pixelHeight);
      } else if(mapMode == 2) {
         DOSMidlet.addArea((short)111, (short)60, (short)0, (short)68, (short)pixelHeight);
      }

   }

   /**
    * Draws the side panel, then hotspots clipped to the view, then tiles, static active Flags and
    * layer 0; the last three only when tileSets is loaded.
    */
   public static void render() {
      DOSMidlet.setColor(2175298);
      // Maps under 200 pixels tall get a 192-pixel panel starting at y 23; taller ones fill the
      // full 240.
      if(pixelHeight < 200) {
         GameCanvas.graphics.fillRect(240, 23, 80, 192);
      } else {
         GameCanvas.graphics.fillRect(240, 0, 80, 240);
      }

      if(hotspots != null) {
         short[] hots = hotspots;

         for(int i = 0; i < hots.length; i += 5) {
            int x0 = hots[i];
            int y0 = hots[i + 1];
            // Right and bottom edges are inclusive: x 10 with width 4 gives x1 13, and the fill
            // below adds the 1 back.
            int x1 = hots[i] + hots[i + 2] - 1;
            int y1 = hots[i + 1] + hots[i + 3] - 1;
            if(x0 <= DOSMidlet.viewRight && y0 <= DOSMidlet.viewBottom && x1 >= DOSMidlet.viewLeft && y1 >= DOSMidlet.viewTop) {
               if(x0 < DOSMidlet.viewLeft) {
                  x0 = DOSMidlet.viewLeft;
               }

               if(x1 > DOSMidlet.viewRight) {
                  x1 = DOSMidlet.viewRight;
               }

               if(y0 < DOSMidlet.viewTop) {
                  y0 = DOSMidlet.viewTop;
               }

               if(y1 > DOSMidlet.viewBottom) {
                  y1 = DOSMidlet.viewBottom;
               }

               DOSMidlet.setColor(hotspotColors[hots[i + 4]]);
               GameCanvas.graphics.fillRect(x0 - DOSMidlet.viewLeft, y0 - DOSMidlet.viewTop, x1 - x0 + 1, y1 - y0 + 1);
            }
         }
      }

      if(tileSets != null) {
         TileSheet[] ts = tileSets;
         int[] m = mapState;
         byte[] d = tileData;
         int left = DOSMidlet.viewLeft;
         int top = DOSMidlet.viewTop;
         int vw = DOSMidlet.viewWidth;
         int vh = DOSMidlet.viewHeight;
         // Example: top 37 gives y0 -5 and row 2 * m[0]; top -20 gives y0 4 and row -m[0], which
         // the check below turns into y0 20 and row 0.
         int y0 = -top % 16;
         int row = top / 16 * m[0];
         int sx = -left % 16;
         int col = left / 16;
         // Clamped to the view below, so drawing stops at whichever edge comes first, the map's or
         // the view's.
         int xEnd = m[2] - left;
         int yEnd = m[3] - top;
         if(col < 0) {
            sx += -col << 4;
            col = 0;
         }

         if(row < 0) {
            y0 += -(row / m[0]) << 4;
            row = 0;
         }

         if(xEnd > vw) {
            xEnd = vw;
         }

         if(yEnd > vh) {
            yEnd = vh;
         }

         for(int py = y0; py < yEnd; py += 16) {
            int idx = row + col;

            for(int px = sx; px < xEnd; px += 16) {
               int ti;
               // tile numbers are 1-based and run on across the sheets
               if((ti = d[idx++]) > 0) {
                  // Example: with sheet counts 20 and 30, tile byte 25 gives ti 24, drawn as tile
                  // 4 of the second sheet.
                  if((ti -= 1) < ts[0].getCount()) {
                     ts[0].drawTile(ti, px, py);
                  } else if(ts.length > 1 && ti < ts[0].getCount() + ts[1].getCount()) {
                     ts[1].drawTile(ti - ts[0].getCount(), px, py);
                  } else if(ts.length > 2 && ti < ts[0].getCount() + ts[1].getCount() + ts[2].getCount()) {
                     ts[2].drawTile(ti - ts[0].getCount() - ts[1].getCount(), px, py);
                  }
               }
            }

            row += m[0];
         }

         Flags[] slots = Flags.instances;

         for(int i = 0; i < slots.length; ++i) {
            // Static Flags are drawn over the tiles, and are skipped entirely when no tile layer
            // is loaded.
            if(slots[i] != null && slots[i].active && slots[i].isStatic()) {
               slots[i].draw();
            }
         }

         DOSMidlet.drawLayer(0);
      }

   }

   /**
    * Turns a pixel position into a cell, then sets both its collision value and its tile number;
    * the two writes are bounds-checked separately. Example: py 30 gives ty 1, py 14 gives ty 0.
    */
   private static void placeTile(int type, int px, int py) {
      int tx = px / 16;
      int ty = (py + 2) / 16 - 1;
      if(tx >= 0 && tx < DOSMidlet.collisionWidth && ty >= 0 && ty < DOSMidlet.collisionHeight) {
         if(type == 249) {
            DOSMidlet.collisionMap[ty * DOSMidlet.collisionWidth + tx] = 1;
         } else if(type <= 189) {
            // Types from 170 index tileFlags and types from 190 index flagsB; type 249 is set to
            // 1.
            DOSMidlet.collisionMap[ty * DOSMidlet.collisionWidth + tx] = TileTables.tileFlags[type - 170];
         } else {
            DOSMidlet.collisionMap[ty * DOSMidlet.collisionWidth + tx] = TileTables.flagsB[type - 190];
         }
      }

      if(tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
         if(type <= 189) {
            tileData[ty * mapWidth + tx] = (byte)(type - 170 + 1);
         } else {
            // Types 170 to 189 become tile numbers 1 to 20 of the first sheet; from 190 they
            // follow its count, so type 192 with 20 first-sheet tiles gives 23. This needs
            // tileSets and tileData loaded.
            tileData[ty * mapWidth + tx] = (byte)(type - 190 + 1 + tileSets[0].getCount());
         }
      }

   }

   /**
    * The value is 11 when py lies in the lower half of its cell, else 10; width 2 also marks the
    * cell to the left, so px 40 marks cells 2 and 1.
    */
   private static void placeDoor(int px, int py, int width) {
      int tx = px / 16;
      int ty = py / 16;
      int tile = py % 16 >= 8?11:10;
      if(tx >= 0 && tx < DOSMidlet.collisionWidth && ty >= 0 && ty < DOSMidlet.collisionHeight) {
         DOSMidlet.collisionMap[ty * DOSMidlet.collisionWidth + tx] = (byte)tile;
         if(width == 2) {
            DOSMidlet.collisionMap[ty * DOSMidlet.collisionWidth + tx - 1] = (byte)tile;
         }
      }

   }

   /**
    * Scans forward while the map's record offset exceeds the next boundary: with shortValues {0,
    * 100, 250}, offset 180 gives zone 1.
    */
   public static void setZone(int zoneId, int mapIndex) {
      int zone;
      for(zone = 0; zone < SaveData.shortValues.length - 1 && SaveData.shortTable[mapIndex * 38 + zoneId] > SaveData.shortValues[zone + 1]; ++zone) {
         ;
      }

      if(zone >= SaveData.shortValues.length) {
         zone = SaveData.shortValues.length - 1;
      }

      zoneIndex = zone;
   }

   public static void saveState(DataOutputStream out) throws IOException {
      out.writeByte(spawnX);
      out.writeByte(spawnY);
   }

   /**
    * Reads the two bytes saveState writes, in the same order; readByte sign-extends, so only 0 to
    * 127 round-trip unchanged.
    */
   public static void loadState(DataInputStream in) throws IOException {
      spawnX = in.readByte();
      spawnY = in.readByte();
   }

   /**
    * Mode 3 is also the mode under which loadMap can switch to track 23.
    */
   public static boolean isIndoor() {
      return mapMode == 3;
   }
}
