/*
 * Acts as the game's full-screen canvas and as a set of shared static helpers. Key, repeat and
 * touch events build up bit masks between ticks, and flushInput copies them once per tick into
 * keysDown, keysUp and keysRepeated; soft keys and corner taps pick entries from an action table.
 * The class also plays MIDI and tones, vibrates, and saves or loads byte records through
 * RecordStore, with an optional in-memory copy chosen by storageFlags. Resources use a packed id:
 * the top 8 bits pick a pack and the low 24 bits pick an entry. Loaded images and models go into
 * an object cache that is swept between beginCacheFrame and endCacheFrame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainGameCanvas extends GameCanvas 
{
    /**
     * Set by the constructor. keyToMask, ensureResource and openResourceStream call through it, so
     * a canvas must be built before any of them runs.
     */
    public static MainGameCanvas instance;
    /**
     * Fetched once from getGraphics. setClipRect and the buffer draws all go through it.
     */
    public static Graphics graphics;
    /**
     * Kept current by sizeChanged. pointerPressed uses both sizes for its corner hot spots, and
     * allocateScreenBuffer sizes its row from the width.
     */
    public static int screenWidth;
    public static int screenHeight;
      
    /**
     * Stays null if the image fails to load, because the constructor catches the exception and
     * only logs it.
     */
    public static Image dpadImage = null;
    
    // PNG signature and chunk templates (unused)
    static 
    {
        byte pngSignature[] = {
            -119, 80, 78, 71, 13, 10, 26, 10
        };
        byte pngIendChunk[] = {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
            96, -126
        };
        byte pngTrnsChunk[] = {
            0, 0, 0, 1, 116, 82, 78, 83, 0, 64, 
            -26, -40, 102
        };
    }

    public MainGameCanvas()
    {
        // Passing false leaves key event delivery on, so keyPressed, keyReleased and keyRepeated
        // are still called.
        super(false);
        
        setFullScreenMode(true);
        
        instance = this;
        graphics = getGraphics();
        
        screenWidth = getWidth();
        try
        {
        	dpadImage = Image.createImage("/dpad.png");
        }
        catch(Exception ex)
        {
        	System.out.println("> dpad.png load exception");
        }
        
        screenHeight = getHeight();
       
    }

    /**
     * The new size is stored before GameLifecycle is notified, so the handler already sees the new
     * dimensions.
     */
    protected final void sizeChanged(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
        
        GameLifecycle.onCanvasEvent(4);
    }

    protected final void showNotify()
    {
        GameLifecycle.onCanvasEvent(3);
    }

    protected final void hideNotify()
    {
        GameLifecycle.onCanvasEvent(1);
    }

    /**
     * Stops and closes the player, ignoring any exception. The field is cleared in both cases, so
     * a failed close still leaves no player reference.
     */
    private static void releasePlayer()
    {
    	if (midiPlayer != null)
    	{
    		try
    		{
    			midiPlayer.stop();
    			midiPlayer.close();
    			midiPlayer = null;
    		}
    		catch(Exception ex)
    		{
    			
    		}
    		midiPlayer = null;
    	}
    }
    
    /**
     * Disabling sound releases the current player. Enabling it does not restart music; playMidi
     * has to be called again.
     */
    public static void setSoundEnabled(boolean flag)
    {
        soundEnabled = flag;
        if(!flag)
            releasePlayer();
    }

    /**
     * Keeps only the low 24 bits, which is the entry part of a packed id. For example, 0x02000005
     * gives 5.
     */
    public static int toIndex(int i)
    {
        int j = i & 0xffffff;    
        
        return j;
    }

    /**
     * Plays MIDI note 80 for 400 ms at volume 100, but only when flag is true. A MediaException is
     * ignored.
     */
    public static void playKeyTone(boolean flag)
    {
        if(!flag)
            return;
        try
        {
            Manager.playTone(80, 400, 100);
        }
        catch(MediaException _ex)
        {
        }
    }

    /**
     * Does nothing for a negative id or when sound is off. The old player is released first, so at
     * most one player exists. If creation fails the method returns quietly. Each later step has
     * its own try, so a failure in one step does not stop start from being tried.
     */
    public static void playMidi(int id)
    {
        if(id < 0 || !soundEnabled)
            return;
        releasePlayer();
        try
        {
        	MainGameCanvas.midiPlayer = Manager.createPlayer(MainGameCanvas.openPackedStream(id), "audio/midi");
        	try 
        	{
				Thread.sleep(100);
				} catch (Exception e) {
				}
        }
        catch(Exception _ex)
        {
            return;
        }
        try
        {
        	midiPlayer.stop();
        }
        catch(Exception _ex) { }
        try
        {
        	midiPlayer.realize();
        }
        catch (Exception e) { }
        
        try {
			// A count of -1 loops the tune without end. The loop count has to be set before start.
			midiPlayer.setLoopCount(-1);
		} 
        catch (Exception e) { }
		
        
        try 
        {
			midiPlayer.prefetch();
		} 
        catch (Exception e) { }
        try
        {
            midiPlayer.start();
        }
        catch(Exception _ex)
        {
        }
        
        
    }

    public static void stopMusic()
    {
        releasePlayer();
    }

    public static boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }

    /**
     * Turning vibration off calls vibrate(0), which stops any vibration that is running. Any
     * exception is swallowed.
     */
    public static void setVibrationEnabled(boolean flag)
    {
        try
        {
            vibrationEnabled = flag;
            if(!flag)
                GameLifecycle.display.vibrate(0);
        }
        catch(Exception _ex)
        {
        }
    }

    /**
     * The length is fixed at 500 ms whatever i is, and nothing happens while vibration is
     * disabled.
     */
    public static void vibrate(int i)
    {
        try
        {
            if(vibrationEnabled)
                GameLifecycle.display.vibrate(500);
        }
        catch(Exception _ex)
        {
        }
    }

    /**
     * Clears every pending, latched and triggered action before installing the new table, so
     * indices from the old table do not carry over.
     */
    public static void setActionTable(byte aMidStuff[])
    {
        resetActions();
        actionTable = aMidStuff;
    }

    /**
     * Reads the table entry for index i. Value 0 stores i in slot 0, 1 stores it in slots 1 and 2,
     * 2 stores it in slots 0 and 2, and other values are ignored. For example, actionTable[3] == 1
     * sets pendingAction1 and pendingAction2 to 3. A later call overwrites an earlier one.
     */
    public static void mapAction(int i)
    {
        switch(actionTable[i])
        {
        default:
            break;

        case 2: // '\002'
            pendingAction0 = i;
            pendingAction2 = i;
            break;

        case 1: // '\001'
            pendingAction1 = i;
            pendingAction2 = i;
            break;

        case 0: // '\0'
            pendingAction0 = i;
            break;
        }
    }

    public static void resetActions()
    {
        pendingAction0 = -1;
        pendingAction1 = -1;
        pendingAction2 = -1;
        latchedAction = -1;
        triggeredAction = -1;
    }

    /**
     * Moves the triggered action into latchedAction and clears the trigger, so each trigger is
     * seen by one latch only. If nothing was triggered since the last call, latchedAction becomes
     * -1.
     */
    public static void latchAction()
    {
        latchedAction = triggeredAction;
        triggeredAction = -1;
    }

    /**
     * Slot 0 returns pendingAction0, slot 2 returns pendingAction2, and any other value returns
     * pendingAction1.
     */
    public static int keyStateOf(int i)
    {
        if(i == 0)
            return pendingAction0;
        return i != 2 ? pendingAction1 : pendingAction2;
    }

    /**
     * Sets triggeredAction only when the chosen slot holds an index (0 or more). Otherwise the
     * previous trigger is left as it was.
     */
    private static void triggerAction(int i)
    {
        if(i == 0 && pendingAction0 >= 0)
            triggeredAction = pendingAction0;
        else
        if(i == 1 && pendingAction1 >= 0)
            triggeredAction = pendingAction1;
        else
        if(i == 2 && pendingAction2 >= 0)
            triggeredAction = pendingAction2;
    }

    /**
     * Zeroes both the masks still being built and the published snapshot, so no stale key or
     * pointer state survives.
     */
    public static void resetInputState()
    {
        keysDown = 0;
        keysUp = 0;
        keysRepeated = 0;
        keyRepeatFlag = false;
        pressedMask = 0;
        releasedMask = 0;
        repeatedMask = 0;
        keyEventSeen = false;
        pointerX = 0;
        pointerY = 0;
        pointerPendingFlag = false;
        pointerDownX = 0;
        pointerDownY = 0;
        pointerDownFlag = false;
    }

    /**
     * A key event with code 0 does not count as a key event seen. Bits are ORed into both
     * pressedMask and repeatedMask, so a held key keeps showing in keysRepeated until it is
     * released.
     */
    protected final void keyPressed(int i)
    {
        if(i != 0)
            keyEventSeen = true;
        int j = keyToMask(i);
        
        // Bits 18, 19 and 20 trigger slots 0, 1 and 2. The else chain means one event triggers at
        // most one slot.
        if((j & 262144) != 0)
            triggerAction(0);
        else
        if((j & 524288) != 0)
            triggerAction(1);
        else
        if((j & 1048576) != 0)
            triggerAction(2);
        
        pressedMask |= j;
        repeatedMask |= j;
    }

    /**
     * Only records the release here. flushInput clears the matching bits from repeatedMask on the
     * next tick.
     */
    protected final void keyReleased(int i)
    {
        int j = keyToMask(i);
        releasedMask |= j;
    }

    /**
     * A repeat keeps the key in repeatedMask but removes it from pressedMask. So if '5' (bit 64)
     * is pressed and then repeated before a flush, keysDown will not contain 64.
     */
    protected final void keyRepeated(int i)
    {
        int j = keyToMask(i);
        if(i != 0)
            keyEventSeen = true;
        repeatedMask |= j;
        pressedMask &= ~j;
    }

    /**
     * Stores the position for the next flush. 32-pixel squares at the bottom-right and bottom-left
     * corners trigger slots 1 and 0. The tap is then tested against touchRegions in order with
     * inclusive edges, and the first match wins. For example, (100,50) misses the first region,
     * matches {80,0,79,95} with code 1, and so presses key 50, which gives mask 8.
     */
    public final void pointerPressed(int i, int j)
    {
        pointerPendingFlag = true;
        pointerX = i;
        pointerY = j;
        if(i < screenWidth && i > screenWidth - 32 && j < screenHeight && j > screenHeight - 32)
            triggerAction(1);
        if(i > 0 && i < 32 && j < screenHeight && j > screenHeight - 32)
            triggerAction(0);
        
        // i is reused as the loop counter below, so the coordinates are copied first.
        int _y = j;
    	int _x = i;
    	
    	 int touchKeyIndex = -1;
         for (i = 0; i < touchRegions.length; i++) {
             int x = touchRegions[i][0];
             int y = touchRegions[i][1];
             int w = touchRegions[i][2];
             int h = touchRegions[i][3];
             
             if (_x >= x && _x <= x + w
                 && _y >= y && _y <= y + h) {
                 touchKeyIndex = touchRegions[i][4];
                 break;
             }
         }
         
         // map the touched region to a keypad key code
         this.touchKey = -1;
         switch (touchKeyIndex) {
         case 1:  this.touchKey = 50; break; // '2'
         case 2:  this.touchKey = 49; break; // '1'
         case 3:  this.touchKey = 51; break; // '3'
         case 4:  this.touchKey = 56; break; // '8'
         case 5:  this.touchKey = 55; break; // '7'
         case 6:  this.touchKey = 57; break; // '9'
         case 7:  this.touchKey = 52; break; // '4'
         case 8:  this.touchKey = 54; break; // '6'
         case 9:  this.touchKey = 53; break; // '5'
         case 10: this.touchKey = 48; break; // '0'
         case 11: this.touchKey = 35; break; // '#'
         }

         // touchKey keeps its value for pointerReleased. When no region matched, touchKey is -1
         // and the release does nothing.
         if (touchKeyIndex != -1) {
        	 keyPressed(this.touchKey);
         }
        
    }

    public final void pointerReleased(int i, int j)
    {
    	if (this.touchKey != -1) {
   		 keyReleased(this.touchKey);
   	 	}
    }
    
    /**
     * Call once per tick. It publishes what was gathered since the last call, then clears the
     * press and release masks. repeatedMask keeps held keys but drops any released this tick. For
     * example, '2' pressed and released in one tick gives keysDown = keysUp = keysRepeated = 8,
     * and bit 8 then leaves repeatedMask.
     */
    public static void flushInput()
    {
        keysDown = pressedMask;
        keysUp = releasedMask;
        keysRepeated = repeatedMask;
        keyRepeatFlag = keyEventSeen;
        pressedMask = 0;
        releasedMask = 0;
        repeatedMask &= ~keysUp;
        keyEventSeen = false;
        pointerDownFlag = pointerPendingFlag;
        pointerDownX = pointerX;
        pointerDownY = pointerY;
        pointerPendingFlag = false;
        pointerX = 0;
        pointerY = 0;
    }

    /**
     * Soft keys -6/6 map to bit 18 and -7/7 to bit 19. Digits, '#' and '*' get their own bits from
     * 2 up to 4096; '0' is 2, '9' is 1024 and '#' is 2048. Digits are tested before game actions,
     * so keys 2, 4, 6 and 8 give digit bits and not direction bits.
     */
    private static int keyToMask(int i)
    {
        if(i == 0)
            return 0;
        if(i == -6 || i == 6)
            return 262144;
        if(i == -7 || i == 7)
            return 524288;
        if(i == 0)
            return 1048576;
        int j = 0;
        switch(i)
        {
        case 35: // '#'
            j |= 2048;
            break;

        case 42: // '*'
            j |= 4096;
            break;

        case 48: // '0'
            j |= 2;
            break;

        case 49: // '1'
            j |= 4;
            break;

        case 50: // '2'
            j |= 8;
            break;

        case 51: // '3'
            j |= 16;
            break;

        case 52: // '4'
            j |= 32;
            break;

        case 53: // '5'
            j |= 64;
            break;

        case 54: // '6'
            j |= 128;
            break;

        case 55: // '7'
            j |= 256;
            break;

        case 56: // '8'
            j |= 512;
            break;

        case 57: // '9'
            j |= 1024;
            break;
        }
        if(j != 0)
            return j;
        try
        {
            // Maps the game action constants FIRE(8), UP(1), DOWN(6), RIGHT(5) and LEFT(2) to bits
            // 17, 15, 16, 14 and 13. Any other action gives 0, and so does a code that
            // getGameAction rejects.
            int k = instance.getGameAction(i);
            int l = 0;
            switch(k)
            {
            case 8: // '\b'
                l |= 131072;
                break;

            case 1: // '\001'
                l |= 32768;
                break;

            case 6: // '\006'
                l |= 65536;
                break;

            case 5: // '\005'
                l |= 16384;
                break;

            case 2: // '\002'
                l |= 8192;
                break;
            }
            return l;
        }
        catch(IllegalArgumentException _ex)
        {
            return 0;
        }
    }

    /**
     * Undoes the current translation so the new origin sits at the absolute point (x,y), then
     * clips to w by h there. For example, with the translation at (10,0), a call with (5,5)
     * translates by (-5,5), which moves the origin to (5,5).
     */
    public static void setClipRect(int x, int y, int w, int h)
    {
        if(graphics != null) 
        {
        	graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
        	graphics.setClip(0, 0, w, h);
        }
    }

    /**
     * With storageFlags bit 2, keeps the data in recordCache[i], where i must be 0 to 3. With bit
     * 1, the store is deleted and rebuilt with one record, so that record's id is 1, the id
     * loadRecord reads. Null data just deletes the store. Any failure is rethrown unchecked.
     */
    public static void saveRecord(String s, int i, byte abyte0[])
    {
        try
        {
            if((storageFlags & 2) != 0)
                recordCache[i] = abyte0;
            if((storageFlags & 1) == 0)
                return;
            try
            {
                RecordStore.deleteRecordStore(s);
            }
            catch(RecordStoreNotFoundException _ex) { }
            if(abyte0 == null)
                return;
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            try
            {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
            finally
            {
                // Closes the store even if addRecord throws.
                recordstore.closeRecordStore();
            }
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * With bit 8, a cached non-null copy is returned straight away. Without bit 4 the result is
     * null. Otherwise record 1 is read, and a missing store surfaces as an unchecked
     * RecordStoreNotFoundException. With bit 2, whatever is read is cached.
     */
    public static byte[] loadRecord(String s, int i)
    {
        try
        {
            byte abyte0[];
            if((storageFlags & 8) != 0 && (abyte0 = recordCache[i]) != null)
                return abyte0;
            if((storageFlags & 4) == 0)
                return null;
            RecordStore recordstore = RecordStore.openRecordStore(s, false);
            try
            {
                abyte0 = recordstore.getRecord(1);
            }
            finally
            {
                recordstore.closeRecordStore();
            }
            if((storageFlags & 2) != 0)
                recordCache[i] = abyte0;
            return abyte0;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * resourceData gets one empty slot per name, and ensureResource fills the slots on demand.
     */
    public static void setResources(String s[], int i[], String s1[], int i1[])
    {
        resourceNames = s;
        resourceTypes = i;
        resourceData = new byte[s.length][];
        resourcePaths = s1;
    }

    /**
     * Drops the loaded pack bytes. The next access to a pack loads it again.
     */
    public static void clearResourceCache()
    {
        for(int i = 0; i < resourceData.length; i++)
            resourceData[i] = null;
    }

    /**
     * Type 0 packs are loose files and need no loading. A type 1 pack is read once: an int length
     * followed by that many bytes. Other types load nothing.
     */
    private static void ensureResource(int i) 
    		throws IOException
    {
        if(resourceTypes[i] == 0)
            return;
        if(resourceTypes[i] == 1 && resourceData[i] == null)
        {
            DataInputStream datainputstream = new DataInputStream(
            		instance.getClass().getResourceAsStream(resourceNames[i]));
            
            int j = datainputstream.readInt();
            resourceData[i] = new byte[j];
            datainputstream.readFully(resourceData[i]);
            datainputstream.close();
        }
    }

    /**
     * A type 0 pack opens the loose file resourcePaths[index]. A type 1 pack returns a stream over
     * the pack bytes placed at the entry's data. The layout is an int index length, another int,
     * then an 8-byte (length, offset) pair per entry, with data after the header and index. For
     * example, with index length 24 and entry 2 at offset 100, the stream starts at 24+8+100 =
     * 132. Other types return null.
     */
    public static DataInputStream openPackedStream(int packedId) 
    {
        try
        {
        	// low 24 bits: entry index, high 8 bits: resource pack
        	int i_ = packedId & 0xffffff;    
        	
        	int j = packedId >>> 24;
        	
            DataInputStream datainputstream = null;
            int k = resourceTypes[j];
            ensureResource(j);
            if(k == 0)
            {
                datainputstream = openResourceStream(resourcePaths[i_]);
            } 
            else if(k == 1)
            {
            	datainputstream = new DataInputStream(new ByteArrayInputStream(resourceData[j]));
				int l = datainputstream.readInt();
				datainputstream.readInt();
				datainputstream.skipBytes(i_ << 3);
				datainputstream.readInt();
				int i1 = datainputstream.readInt();
				// Resetting a stream over a byte array goes back to position 0, so the skip that
				// follows counts from the start of the pack.
				datainputstream.reset();
				datainputstream.skipBytes(l + 4 + 4 + i1);
            }
            return datainputstream;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Adds a leading '/' unless one is already there, so "a/b" becomes "/a/b" and is looked up
     * from the resource root.
     */
    public static DataInputStream openResourceStream(String s) {
        StringBuffer stringbuffer = new StringBuffer(s.length() + 1);
        if(s.indexOf('/') != 0)
            stringbuffer.append('/');
        stringbuffer.append(s);
        InputStream inputstream = instance.getClass().getResourceAsStream(stringbuffer.toString());
        return new DataInputStream(inputstream);
    }

    /**
     * The tag byte picks the width. Tag 1 reads a byte, moves its top two bits to bits 24-25 and
     * keeps the low six. Tag 2 reads a short, moves its top four bits to bits 24-27 and keeps the
     * low twelve. Tag 4 reads a full int, and any other tag gives -1. For example, tag 1 with byte
     * 0x45 gives 0x01000005, which is pack 1, entry 5.
     */
    public static int readCompactInt(DataInputStream datainputstream) {
        try 
        {
            int j = -1;
			switch(datainputstream.readUnsignedByte())
			{
			case 1: // '\001'
			    int k = datainputstream.readUnsignedByte();
			    j = (k & 0xc0) << 18 | k & 0x3f;
			    break;

			case 2: // '\002'
               int l = datainputstream.readUnsignedShort();
               j = (l & 0xf000) << 12 | l & 0xfff;
			    break;

			case 4: // '\004'
			    j = datainputstream.readInt();
			    break;
			}
            return j;
		} catch (Throwable t) 
		{
            throw rethrow(t);
		}
    }

    /**
     * Returns a cached image when there is one. Type 0 loads "/" plus the path. Otherwise the
     * image is decoded straight from the pack array at the same data offset that openPackedStream
     * uses. The result is kept only while a cache frame is active.
     */
    public static Image loadPackedImage(int packedId) {
        try
        {
            Image image = (Image)MainGameCanvas.getCached(packedId);
            
            if(image != null)
            { 
            	return image;
            }
            int index = packedId & 0xffffff;
            int resourceTypeId = packedId >>> 24;
            
            int resourceType = resourceTypes[resourceTypeId];
            ensureResource(resourceTypeId);
            if(resourceType == 0) 
            {
                String imagePath = resourcePaths[index];
                image = Image.createImage((new StringBuffer()).append("/").append(imagePath).toString());
            } else 
            {           
            	DataInputStream datainputstream = new DataInputStream(
            			new ByteArrayInputStream(resourceData[resourceTypeId]));
            	int indexLength = datainputstream.readInt();
        		datainputstream.readInt();
                datainputstream.skipBytes(index << 3);
                int imgDatLen = datainputstream.readInt();
                int imgOffset = datainputstream.readInt();
                datainputstream.close();
                image = Image.createImage(resourceData[resourceTypeId], indexLength + 4 + 4 + imgOffset, imgDatLen);
            }
            
            putCached(image, packedId);
            return image;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Reads a compact image id, a byte count of longs, then a byte count of (index, mode) byte
     * pairs, so each count is at most 255. The parts are handed to PackedModel.create and the
     * result is cached.
     */
    public static PackedModel loadPackedModel(int packedId, boolean flag) {
        try
        {
            PackedModel modelCache = (PackedModel)getCached(packedId);
            
            if(modelCache != null)
            {
            	return modelCache;
            }
                    
            DataInputStream datainputstream = openPackedStream(packedId);
            
            int imageIndex = MainGameCanvas.readCompactInt(datainputstream);
            int keysCount = datainputstream.readUnsignedByte();
            
            long[] keys = new long[keysCount];
            for(int idx = 0; idx < keysCount; idx++)
            {
            	keys[idx] = datainputstream.readLong();
            }
            
            int frameCount = datainputstream.readUnsignedByte();
            byte[] indices = new byte[frameCount];
            byte[] modes = new byte[frameCount];
            for(int idx = 0; idx < frameCount; idx++)
            {
                indices[idx] = (byte) datainputstream.readUnsignedByte();
                modes[idx] = (byte) datainputstream.readUnsignedByte();
            }

			datainputstream.close();
            modelCache = PackedModel.create(imageIndex, keys, indices, modes);
            putCached(modelCache, packedId);
            return modelCache;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * A single row of screenWidth ARGB ints. drawBufferRows paints the same row again for each
     * line.
     */
    public static void allocateScreenBuffer()
    {
        screenBuffer = new int[screenWidth];
    }

    /**
     * bufferFillColor goes back to 0 so that it matches the zero-filled row a new allocation
     * starts with.
     */
    public static void releaseScreenBuffer()
    {
        screenBuffer = null;
        bufferFillColor = 0;
    }

    /**
     * Skips the refill when the colour has not changed since the last fill.
     */
    public static void fillScreenBuffer(int color)
    {
        if(bufferFillColor == color)
        	return;
        bufferFillColor = color;
        for (int i = screenBuffer.length - 1; 0 <= i; i--) 
        {
          screenBuffer[i] = color;
        }
    }

    /**
     * Draws the same row once per line, from the bottom line up. For example, rows = 3 draws at
     * y+2, y+1 and y. w must not be more than the buffer length.
     */
    public static void drawBufferRows(int x, int y, int w, int rows)
    {
        while(--rows >= 0)
            graphics.drawRGB(screenBuffer, 0, screenBuffer.length, x, y + rows, w , 1, true);
    }
    
    public static void drawBuffer(int x, int y, int w)
    {
        graphics.drawRGB(screenBuffer, 0, screenBuffer.length, x, y, w , 1, true);
    }

    /**
     * Starts with 400 object slots. Each slot has two meta ints: the even one holds the packed id
     * and the odd one the usage flags. When full, the cache grows by 50 slots.
     */
    public static void initCache(int nbrElems, int nbrFlags)
    {
        cacheObjects = new Object[400];
        cacheMeta = new int[800];
        cacheGrowth = 50;
    }

    /**
     * Turns on caching and clears bit 1 of every entry. Entries read or stored during the frame
     * get the bit back.
     */
    public static void beginCacheFrame(int nbrElems)
    {
        cacheMode = 1;
        for(int i = 0; i < cacheMeta.length; i += 2)
            cacheMeta[i + 1] &= ~1;
    }

    /**
     * Turns caching off and drops every object whose flags are zero, meaning it was not used in
     * the frame. While caching is off, getCached returns null and putCached stores nothing.
     */
    public static void endCacheFrame()
    {
        cacheMode = 0;
        for(int i = 0; i < cacheMeta.length; i += 2)
            if(cacheMeta[i + 1] == 0)
                cacheObjects[i / 2] = null;
    }

    /**
     * Clears every flag and drops every object, but leaves the ids in cacheMeta.
     */
    public static void resetCacheFlags(int i)
    {
        for(int j = 0; j < cacheMeta.length; j += 2)
        {
            int k = cacheMeta[j + 1];
            cacheMeta[j + 1] = 0;
            if(cacheMeta[j + 1] == 0)
                cacheObjects[j / 2] = null;
        }
    }

    /**
     * Scans the slots in order and skips ids whose object has been dropped. A hit is marked as
     * used in the current frame.
     */
    public static Object getCached(int packedId)
    {
        if(cacheMode != 0)
            for(int i = 0; i < cacheMeta.length; i += 2)
                if(cacheMeta[i] == packedId)
                {
                    Object obj = cacheObjects[i / 2];
                    if(obj != null)
                    {
                        cacheMeta[i + 1] |= cacheMode;
                        return obj;
                    }
                }

        return null;
    }

    /**
     * Reuses the first empty slot. If there is none, both arrays grow and the new slot is at the
     * old length. Existing entries with the same id are not checked, and getCached returns the
     * first live match.
     */
    public static void putCached(Object obj, int packedId)
    {
        if(cacheMode == 0)
            return;
        int i = -1;
        for(int j = 0; j < cacheObjects.length; j++)
            if(cacheObjects[j] == null)
            {
                i = j;
                break;
            }

        if(i < 0)
        {
            i = cacheObjects.length;
            Object aobj[] = new Object[cacheObjects.length + cacheGrowth];
            System.arraycopy(cacheObjects, 0, aobj, 0, cacheObjects.length);
            cacheObjects = aobj;
            int ai[] = new int[cacheMeta.length + (cacheGrowth << 1)];
            System.arraycopy(cacheMeta, 0, ai, 0, cacheMeta.length);
            cacheMeta = ai;
        }
        cacheObjects[i] = obj;
        i <<= 1;
        cacheMeta[i + 1] |= cacheMode;
        cacheMeta[i] = packedId;
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
    {
        // The cast has no effect at run time, so the original throwable leaves unchanged. Callers
        // write "throw rethrow(t)" so the compiler treats the catch block as ending the method.
        throw (T) thrown;
    }
    
    private static Player midiPlayer;
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    private static byte actionTable[];
    /**
     * Each action slot holds an action table index, or -1 when empty.
     */
    private static int pendingAction0 = -1;
    private static int pendingAction1 = -1;
    private static int pendingAction2 = -1;
    public static int latchedAction = -1;
    private static int triggeredAction = -1;
    /**
     * The snapshot published by flushInput, which is what game code reads.
     */
    public static int keysDown;
    public static int keysUp;
    public static int keysRepeated;
    public static boolean keyRepeatFlag;
    /**
     * Built up by the event callbacks between flushes.
     */
    private static int pressedMask;
    private static int releasedMask;
    private static int repeatedMask;
    private static boolean keyEventSeen;
    
    public static int pointerDownX;
    public static int pointerDownY;
    private static int pointerX;
    private static int pointerY;
    public static boolean pointerDownFlag;
    private static boolean pointerPendingFlag;
    /**
     * The key code sent by the last tap, so pointerReleased can release the same key.
     */
    private int touchKey = -1;
    
    // x, y, width, height, region code
    private static int[][] touchRegions;
    
    static {
        // Rows start at y 0, 96, 192 and 288, and sizes are absolute pixels that are not scaled to
        // the screen size. The last column is the code that pointerPressed switches on. No region
        // covers x 80-159, y 96-191.
        touchRegions = new int[][] {
                {   0,   0, 80, 95,  2 },
                {  80,   0, 79, 95,  1 },
                { 159,   0, 80, 95,  3 },
                {   0,  96, 80, 95,  7 },
                { 159,  96, 80, 95,  8 },
                {  80, 192, 79, 95,  4 },
                {   0, 192, 80, 95,  5 },
                { 159, 192, 80, 95,  6 },
                {  78, 288, 84, 32,  9 },
                {  34, 288, 40, 32, 10 },
                { 165, 288, 40, 32, 11 } };
    }
    
    /**
     * One slot per record index, so saveRecord and loadRecord accept i from 0 to 3.
     */
    private static final byte recordCache[][] = new byte[4][];
    /**
     * Bit 1 writes to the store, 2 keeps a cached copy, 4 reads from the store and 8 serves reads
     * from the cache. The value 15 turns all four on.
     */
    public static int storageFlags = 15;
    private static String resourceNames[];
    private static int resourceTypes[];
    /**
     * Raw bytes of each type 1 pack, filled by ensureResource.
     */
    private static byte resourceData[][];
    private static String resourcePaths[];
    private static int screenBuffer[];
    /**
     * The colour the row currently holds, used by fillScreenBuffer to skip redundant fills.
     */
    private static int bufferFillColor;
    private static Object cacheObjects[];
    private static int cacheMeta[];
    /**
     * Zero disables cache lookups and stores. Nonzero values are ORed into the flags of entries
     * touched.
     */
    private static int cacheMode;
    private static int cacheGrowth;
}
