/**
 * Tests where the tracked entity stands, in 16.16 fixed point, against the map ends and the
 * player, and sets the game mode and the entity's facing. updateDirection turns the entity towards
 * the player through setDirection, which records the facing in entityAttributes[1].
 */
final class Scroller {
   public static int limitX;
   public static int limitY;
   public static boolean scrolling;
   public static int direction;
   public static int offsetX;
   public static int offsetY;
   public static int lastX;
   public static int lastY;
   public static int speed;

   public static boolean isNearStart() {
      // 5242880 is 80 << 16, so this holds while the entity is less than 80 px from the map's left
      // edge.
      return DOSMidlet.entityX < 5242880;
   }

   public static boolean isNearEnd() {
      // The same 80 px margin, measured from the right edge with the map width shifted into 16.16.
      return DOSMidlet.entityX > (MapLoader.pixelWidth << 16) - 5242880;
   }

   public static boolean isFarFromTarget() {
      int distance = (int)DOSMidlet.distance(PlayerController.fixedX >> 16, PlayerController.fixedY >> 16, DOSMidlet.entityX >> 16, DOSMidlet.entityY >> 16);
      return distance > 1572864;
   }

   public static void setMode(int mode) {
      BossController.setTypeIndex(0, mode);
      DOSMidlet.modeUsed[mode] = 1;
      DOSMidlet.currentMode = mode;
      switch(DOSMidlet.currentMode) {
         case 5:
            // Mode 5 takes the second mode table, and every other mode takes the first.
            DOSMidlet.activeTable = DOSMidlet.modeTables[1];
            break;
         default:
            DOSMidlet.activeTable = DOSMidlet.modeTables[0];
      }

   }

   private static void setDirection(int value) {
      direction = value;
      // Only 1 and -1 set the attribute, to 1 and 2; any other value changes direction alone.
      if (value == 1) {
         DOSMidlet.entityAttributes[1] = 1;
      } else if (value == -1) {
         DOSMidlet.entityAttributes[1] = 2;
      }

   }

   public static void updateDirection() {
      // Equal positions count as the player being on the left.
      if (PlayerController.fixedX > DOSMidlet.entityX) {
         setDirection(1);
      } else {
         setDirection(-1);
      }

   }
}
