/*
 * Persists one settings record and three game slots through GameCanvas records, each a byte array
 * that opens with a version short: 6 for settings, 12 for slots. saveSlot writes player, spawn,
 * flag, progress, Flags and world state in turn, and loadSlot reads them back in that order, so
 * the two must change together. A failed or mismatched read falls back to default settings or
 * returns false, and a failed write clears bits 0 and 2 of GameCanvas.storageFlags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SaveSlots {
   /**
    * Slot n uses key gdosn and record id n + 1.
    */
   private static String[] saveKeys = new String[]{"gdos0", "gdos1", "gdos2"};

   public static void loadGlobal() {
      try {
         byte[] data;
         if((data = GameCanvas.readRecord("odos", 0)) == null) {
            throw new IOException();
         }

         DataInputStream in;
         short version;
         // Any failure here, including in loadSettings, lands in the catch below and resets sound
         // and option index.
         if((version = (in = new DataInputStream(new ByteArrayInputStream(data))).readShort()) != 6) {
            throw new Exception();
         }

         DOSMidlet.loadSettings(in);
      } catch (Exception e) {
         // no usable settings record: fall back to defaults
         DOSMidlet.soundEnabled = false;
         GameCanvas.setSoundEnabled(false);
         DOSMidlet.optionIndex = 0;
      }

   }

   public static void saveGlobal() {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream dout;
         (dout = new DataOutputStream(out)).writeShort(6);
         DOSMidlet.saveSettings(dout);
         GameCanvas.writeRecord("odos", 0, out.toByteArray());
      } catch (Exception e) {
         // -2 clears bit 0 and -5 clears bit 2.
         GameCanvas.storageFlags = GameCanvas.storageFlags &= -2;
         GameCanvas.storageFlags &= -5;
      }

   }

   public static boolean loadSlot(int slot, boolean loadStatsOnly) {
      try {
         byte[] data;
         if((data = GameCanvas.readRecord(saveKeys[slot], slot + 1)) == null) {
            throw new IOException();
         }

         DataInputStream in;
         short version;
         if((version = (in = new DataInputStream(new ByteArrayInputStream(data))).readShort()) != 12) {
            throw new Exception();
         }

         PlayerController.load(in);
         // Returns after the player block only, leaving the rest of the record unread.
         if(loadStatsOnly) {
            return true;
         }

         MapLoader.loadState(in);
         SaveData.readFlags(in);
         DOSMidlet.loadProgress(in);
         Flags.load(in);
         DOSMidlet.loadWorldState(in);
         // Derived stats are rebuilt only after every block has been read.
         PlayerController.recalcStats();
         PlayerController.resetEnergy();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static void saveSlot(int slot) {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         DataOutputStream dout;
         (dout = new DataOutputStream(out)).writeShort(12);
         PlayerController.save(dout);
         MapLoader.saveState(dout);
         SaveData.writeFlags(dout);
         DOSMidlet.saveProgress(dout);
         Flags.save(dout);
         DOSMidlet.saveWorldState(dout);
         GameCanvas.writeRecord(saveKeys[slot], slot + 1, out.toByteArray());
         // The settings record is rewritten so the last slot used is stored with it.
         DOSMidlet.setLastSlot(slot);
         saveGlobal();
      } catch (Exception e) {
         GameCanvas.storageFlags = GameCanvas.storageFlags &= -2;
         GameCanvas.storageFlags &= -5;
      }

   }

   /**
    * Fills slotInfo with zero, play time, zone, level and the consumeIdle value, saves settings,
    * then deletes record gdos0; a failed delete is ignored.
    */
   public static void resetSaves() {
      byte slot = 0;
      DOSMidlet.slotInfo[0] = 0;
      DOSMidlet.slotInfo[1] = DOSMidlet.playTime;
      DOSMidlet.slotInfo[2] = MapLoader.zoneIndex;
      DOSMidlet.slotInfo[3] = PlayerController.getLevel();
      DOSMidlet.slotInfo[4] = PlayerController.consumeIdle();
      saveGlobal();

      try {
         GameCanvas.deleteRecord("gdos" + slot);
      } catch (Exception e) {
      }

   }
}
