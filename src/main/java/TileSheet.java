/*
 * Draws rectangular tiles cut from one image, each tile with its own stored transform. Each tile
 * points through indices at a packed region of x, y, width and height, 16 bits each from the top
 * down. The size queries swap width and height when a tile's transform turns it a quarter turn.
 * drawTransformed combines the tile's transform with a requested one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {
   private static final int[] rotateMapA = new int[]{0, 6, 3, 5, 2, 4, 1, 7};
   private static final int[] rotateMapB = new int[]{0, 6, 4, 2, 5, 3, 1, 7};
   private Image sheet;
   private int count;
   private long[] packedRegions;
   private byte[] indices;
   private int[] attributes;

   public static TileSheet create(int imageId, long[] regions, byte[] regionIndices, byte[] transforms) {
      TileSheet sheet;
      (sheet = new TileSheet()).sheet = GameCanvas.loadImage(imageId);
      sheet.indices = regionIndices;
      sheet.count = regionIndices.length;
      sheet.packedRegions = regions;
      sheet.attributes = new int[transforms.length];

      for(int i = 0; i < transforms.length; ++i) {
         // rotateMapA turns a stored transform code into a MIDP Sprite transform constant, the
         // form drawRegion takes; rotateMapB is its inverse, as checked entry by entry.
         sheet.attributes[i] = rotateMapA[transforms[i]];
      }

      return sheet;
   }

   public final int getCount() {
      return this.count;
   }

   public final int getFrameX(int tile) {
      long region = this.packedRegions[this.indices[tile] & 255];
      // Among those constants, the ones with the value 4 bit set swap axes, so the drawn width is
      // then the region's height.
      return (this.attributes[tile] & 4) != 0 ? (int)(region & 65535L) : (int)(region >>> 16 & 65535L);
   }

   public final int getFrameY(int tile) {
      long region = this.packedRegions[this.indices[tile] & 255];
      return (this.attributes[tile] & 4) != 0 ? (int)(region >>> 16 & 65535L) : (int)(region & 65535L);
   }

   public final void drawTile(int tile, int screenX, int screenY) {
      long region;
      int height = (int)(region = this.packedRegions[this.indices[tile] & 255]) & '\uffff';
      GameCanvas.graphics.drawRegion(this.sheet, (int)(region >>> 48 & 65535L), (int)(region >>> 32 & 65535L), (int)(region >>> 16 & 65535L), height, this.attributes[tile], screenX, screenY, Graphics.TOP | Graphics.LEFT);
   }

   public final int getFrameXFlipped(int tile, int mode) {
      return (mode & 1) != 0 ? this.getFrameY(tile) : this.getFrameX(tile);
   }

   public final int getFrameYFlipped(int tile, int mode) {
      return (mode & 1) != 0 ? this.getFrameX(tile) : this.getFrameY(tile);
   }

   public final void drawTransformed(int tile, int flipMode, int screenX, int screenY) {
      long region;
      int height = (int)(region = this.packedRegions[this.indices[tile] & 255]) & '\uffff';
      int width = (int)(region >>> 16 & 65535L);
      int y = (int)(region >>> 32 & 65535L);
      int x = (int)(region >>> 48 & 65535L);
      int baseTransform = rotateMapB[this.attributes[tile]];
      // combine the tile's own transform with the requested one
      int transform = Tables.composeTransform[(flipMode << 3) + baseTransform];
      GameCanvas.graphics.drawRegion(this.sheet, x, y, width, height, rotateMapA[transform], screenX, screenY, Graphics.TOP | Graphics.LEFT);
   }
}
