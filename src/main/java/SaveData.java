/*
 * Keeps static save state and reads or writes parts of it through DataInputStream and
 * DataOutputStream. readHeader consumes a header from input and counts its length in offset, and
 * the flag methods move the flags array one boolean byte per entry.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SaveData {
   public static int position;
   public static int total;
   public static int count;
   public static short offset;
   public static short[] shortValues;
   public static short[] shortTable;
   public static int[] intTable;
   public static boolean[] flags;
   public static DataInputStream input;

   // offset counts the bytes consumed from the header
   public static void readHeader() throws IOException {
      int header = input.readUnsignedByte();
      ++offset;
      input.readShort();
      input.readShort();
      offset = (short)(offset + 4);
      // Bits 128, 64 and 32 of the first byte each add one packed int, counted as three bytes, so
      // with all three set the header counts as 14 bytes.
      if ((header & 128) != 0) {
         GameScreen.readPackedInt(input);
         offset = (short)(offset + 3);
      }

      if ((header & 64) != 0) {
         GameScreen.readPackedInt(input);
         offset = (short)(offset + 3);
      }

      if ((header & 32) != 0) {
         GameScreen.readPackedInt(input);
         offset = (short)(offset + 3);
      }

   }

   /**
    * The stream holds one byte per flag, so readFlags expects the same flags length that
    * writeFlags wrote.
    */
   public static void writeFlags(DataOutputStream stream) throws IOException {
      for(int i = 0; i < flags.length; ++i) {
         stream.writeBoolean(flags[i]);
      }

   }

   public static void readFlags(DataInputStream stream) throws IOException {
      for(int i = 0; i < flags.length; ++i) {
         flags[i] = stream.readBoolean();
      }

   }
}
