public interface Cell {
   int getFlags();

   /**
    * Writes the cell's box for area (1 body, 2 attack, 4 and 8 triggers) into box[offset..offset+3]
    * as top, left, right, bottom in pixels; false when the current frame has no such box.
    */
   boolean getBox(int[] box, int offset, int area);

   /** 0 is the attack value, 1 the defence value. */
   int getStat(int index);

   void onContact();

   /** Takes this much damage. */
   void takeDamage(int damage);

   /**
    * True once the cell is finished, so updateEntities drops it.
    */
   boolean isDone();
}
