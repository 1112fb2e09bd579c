public interface Actor {
   int getCount();

   /**
    * position is an array so the implementation can write the new coordinates back into it.
    */
   boolean tryMove(int[] position, int dx, int dy);

   int getValue(int index);

   void reset();

   void setMode(int mode);

   boolean isActive();
}
