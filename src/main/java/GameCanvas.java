/*
 * Provides the full-screen canvas and a static toolkit that the game calls into. paint hands the
 * Graphics to BaseMidlet.resetGame only while BaseMidlet.renderRequested is set, and graphics is
 * non-null only during that call. Key and pointer callbacks collect bits in private fields, and
 * latchInput copies them once per frame into the public keys fields. Resource ids pack a pack
 * number in the top byte and an entry in the low 24 bits; openStream, loadImage and loadSprite
 * read through them. MIDI playback, tones, vibration and RecordStore saves with a memory cache
 * controlled by cacheMode are handled here too.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas
{
	/**
	 * Set only inside paint while BaseMidlet.resetGame runs, and null at all other times.
	 */
	public static Graphics graphics;
	public static DirectGraphics directGraphics;
	public static GameCanvas instance;
	public static int width;
	public static int height;
	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = true;
	/**
	 * Slot promoted by the last commitSlot; -1 means none.
	 */
	public static int currentSlot = -1;
	/**
	 * keysPressed, keysReleased and keysHeld are per-frame snapshots taken by latchInput, using
	 * the bit values from mapKeyCode.
	 */
	public static int keysPressed;
	public static int keysReleased;
	public static int keysHeld;
	/**
	 * True when a nonzero key press or repeat arrived since the previous latch.
	 */
	public static boolean hasInput;
	/**
	 * Bits: 1 writes to the RecordStore, 2 stores into resourceCache, 4 reads from the
	 * RecordStore, 8 reads resourceCache first; 15 enables all four.
	 */
	public static int cacheMode = 15;
	/**
	 * Last size passed to setClip, recorded even when no Graphics is available.
	 */
	public static int clipWidth;
	public static int clipHeight;
	private static int pointerX;
	private static int pointerY;
	
	/**
	 * Accumulates between latches and is cleared by latchInput.
	 */
	private static int pressedBits;
	
	private static int releasedBits;
	
	/**
	 * Survives latches until the matching key is released.
	 */
	private static int heldBits;
	
	private static boolean inputPending;
	
	private static boolean pointerActive;
	/**
	 * Per-index type byte read by markSlot; setFlags must be called before markSlot.
	 */
	private static byte[] flags;
	/**
	 * Pack whose archive may be held in resourceData; switching to another pack frees every buffer
	 * first.
	 */
	private static int loadedIndex = -1;
	
	private static int fillColor;
	
	private static int slot0 = -1;
	
	private static int slot1 = -1;
	
	private static int slot2 = -1;
	/**
	 * Set by selectSlot from input callbacks and promoted to currentSlot by commitSlot.
	 */
	private static int pendingSlot = -1;
	
	private static Player player;
	
	/**
	 * Only four entries, so when cache bits are set the slot passed to saveResource or
	 * loadResource must be 0 to 3.
	 */
	private static final byte[][] resourceCache = new byte[4][];
	
	/**
	 * One buffer per pack, filled only for archive packs by ensureLoaded.
	 */
	private static byte[][] resourceData;
	
	/**
	 * Per pack: 0 means entries are loose files, 1 means a single archive file.
	 */
	private static int[] resourceKinds;
	/**
	 * Per pack, the archive file read by ensureLoaded.
	 */
	private static String[] resourceFiles;
	
	/**
	 * Per entry, the file path used for loose packs, indexed by the low 24 bits of an id.
	 */
	private static String[] resourcePaths;
	
	static
	{
		// PNG signature, IEND chunk and tRNS chunk bytes; not used
		byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
		byte[] pngEnd = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		byte[] pngTransparency = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
	}
	
	public GameCanvas()
	{
		super();
		// Static helpers reach getGameAction and getResourceAsStream through instance, so the
		// canvas must be constructed before they are used.
		instance = this;
		width = getWidth();
		height = getHeight();
	}
	
	public final void paint(Graphics g)
	{
		// Repaints that the game did not request draw nothing.
		if (BaseMidlet.renderRequested)
		{
			graphics = g;
			directGraphics = DirectUtils.getDirectGraphics(g);
			BaseMidlet.resetGame();
			// Cleared after resetGame so setClip skips Graphics calls outside paint.
			graphics = null;
			BaseMidlet.renderRequested = false;
		}
	}
	
	protected final void showNotify()
	{
		// Visibility changes are forwarded to BaseMidlet.handleEvent, with 3 on show and 1 on
		// hide.
		BaseMidlet.handleEvent(3);
	}
	
	protected final void hideNotify()
	{
		BaseMidlet.handleEvent(1);
	}
	
	/**
	 * Any exception from close is ignored, and the field is cleared either way, so a new player
	 * can always be created.
	 */
	private static void stopPlayer()
	{
		if (player != null)
		{
			try
			{
				player.close();
				player = null;
			}
			catch (Exception ex)
			{
				
			}
			player = null;
		}
	}
	
	/**
	 * Disabling stops the current music at once; enabling does not restart it.
	 */
	public static void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
		if (!enabled)
		{
			stopPlayer();
		}
	}
	
	/**
	 * Keeps the low 24 bits, the entry part of an id; for example, 0x02000005 gives 5.
	 */
	public static int toIndex(int value)
	{
		return value &= 0x00FFFFFF;
	}
	
	/**
	 * Plays a short tone only when the argument is true, independent of soundEnabled; a
	 * MediaException is ignored.
	 */
	public static void playClickTone(boolean enabled)
	{
		if (!enabled)
		{
			return;
		}
		else
		{
			try
			{
				Manager.playTone(80, 100, 100);
			}
			catch (MediaException me)
			{
			}
		}
	}
	
	/**
	 * Negative ids and disabled sound do nothing. Otherwise the current player is replaced with a
	 * new one over the stream from openStream. Each later stage is wrapped on its own so one
	 * failure does not stop the rest; only a failed createPlayer returns early.
	 */
	public static void playMidi(int index)
	{
		if (index < 0)
		{
			return;
		}
		if (!soundEnabled)
		{
			return;
		}
		stopPlayer();
		try
		{
			player = Manager.createPlayer(openStream(index), "audio/midi");
			
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception e)
			{
				
			}
		}
		catch (Exception e)
		{
			return;
		}
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception e)
			{
				
			}
		}
		try
		{
			player.realize();
		}
		catch (Exception e)
		{
			
		}
		// VolumeControl levels run from 0 to 100, so this plays at 30 percent.
		VolumeControl volume = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
		if (volume != null)
		{
			volume.setLevel(30);
		}
		
		try
		{
			// A loop count of -1 repeats the track until the player is stopped or closed.
			player.setLoopCount(-1);
		}
		catch (Exception e)
		{
			
		}
		
		try
		{
			player.prefetch();
		}
		catch (Exception e)
		{
			
		}
		
		try
		{
			player.start();
		}
		catch (Exception e)
		{
		}
	}
	
	public static void stopMusic()
	{
		stopPlayer();
	}
	
	public static boolean isVibrationEnabled()
	{
		return vibrationEnabled;
	}
	
	public static void setVibrationEnabled(boolean enabled)
	{
		try
		{
			vibrationEnabled = enabled;
			if (!enabled)
			{
				// A zero duration stops any vibration already running.
				BaseMidlet.display.vibrate(0);
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	public static void vibrate(int duration)
	{
		try
		{
			// The argument is overwritten, so every call vibrates for 500 ms when vibration is
			// enabled.
			duration = 500;
			if (vibrationEnabled)
			{
				BaseMidlet.display.vibrate(duration);
			}
		}
		catch (Exception e)
		{
			
		}
		
	}
	
	public static void setFlags(byte[] data)
	{
		// Slots are cleared first so indexes recorded against the previous table are dropped.
		resetSlots();
		flags = data;
	}
	
	/**
	 * Records index into slot fields by its flags type: 0 sets slot0, 1 sets slot1 and slot2, 2
	 * sets slot0 and slot2; other values change nothing.
	 */
	public static void markSlot(int index)
	{
		switch (flags[index])
		{
			case 0:
				slot0 = index;
				return;
			case 1:
				slot2 = index;
				slot1 = index;
				return;
			case 2:
				slot2 = index;
				slot0 = index;
		}
	}
	
	public static void resetSlots()
	{
		currentSlot = pendingSlot = slot0 = slot2 = slot1 = -1;
	}
	
	/**
	 * Clearing pendingSlot makes each selection take effect only once.
	 */
	public static void commitSlot()
	{
		currentSlot = pendingSlot;
		pendingSlot = -1;
	}
	
	/**
	 * Types 0 and 2 map to their fields; any other value returns slot1.
	 */
	public static int getSlot(int type)
	{
		if (type == 0)
		{
			return slot0;
		}
		if (type == 2)
		{
			return slot2;
		}
		return slot1;
	}
	
	/**
	 * A type whose slot was never marked (still -1) leaves pendingSlot unchanged.
	 */
	private static void selectSlot(int type)
	{
		if (type == 0 && slot0 >= 0)
		{
			pendingSlot = slot0;
			return;
		}
		if (type == 1 && slot1 >= 0)
		{
			pendingSlot = slot1;
			return;
		}
		if (type == 2 && slot2 >= 0)
		{
			pendingSlot = slot2;
		}
	}
	
	public static void resetInputState()
	{
		keysReleased = keysHeld = keysPressed = 0;
		releasedBits = heldBits = pressedBits = 0;
		hasInput = inputPending = false;
		pointerY = pointerX = 0;
		pointerActive = false;
	}
	
	protected final void keyPressed(int keyCode)
	{
		if (keyCode != 0)
		{
			inputPending = true;
		}
		int mapped = mapKeyCode(keyCode);
		// The soft-key bits choose a slot on press; only the first matching bit is acted on.
		if ((mapped & 0x40000) != 0)
		{
			selectSlot(0);
		}
		else
		{
			if ((mapped & 0x80000) != 0)
			{
				selectSlot(1);
			}
			else
			{
				if ((mapped & 0x100000) != 0)
				{
					selectSlot(2);
				}
			}
		}
		// The bit goes into both sets, so the frame sees it as a new press and as held.
		pressedBits |= mapped;
		heldBits |= mapped;
	}
	
	protected final void keyReleased(int keyCode)
	{
		int mapped = mapKeyCode(keyCode);
		releasedBits |= mapped;
	}
	
	protected final void keyRepeated(int keyCode)
	{
		int mapped = mapKeyCode(keyCode);
		if (keyCode != 0)
		{
			inputPending = true;
		}
		heldBits |= mapped;
		// A repeat keeps the key held but removes it from the pressed set so it is not reported as
		// a fresh press.
		pressedBits &= ~mapped;
	}
	
	public final void pointerPressed(int x, int y)
	{
		pointerActive = true;
		pointerX = x;
		pointerY = y;
		// The bounds are exclusive; with width 240, x must be 209 to 239 to hit the bottom-right
		// 32-pixel square that selects slot 1.
		if (x < width && x > width - 32 && y < height && y > height - 32)
		{
			selectSlot(1);
		}
		if (x > 0 && x < 32 && y < height && y > height - 32)
		{
			selectSlot(0);
		}
	}
	
	/**
	 * Called once per frame. A key pressed and released within one frame appears in keysPressed,
	 * keysHeld and keysReleased for that frame, then leaves heldBits because released bits are
	 * masked out afterwards.
	 */
	public static void latchInput()
	{
		keysHeld = heldBits;
		keysPressed = pressedBits;
		keysReleased = releasedBits;
		hasInput = inputPending;
		pressedBits = 0;
		releasedBits = 0;
		heldBits &= ~keysReleased;
		inputPending = pointerActive = false;
		pointerX = 0;
		pointerY = 0;
	}
	
	/**
	 * Gives each key one bit: digits 0 to 9 use 2 through 1024, pound 2048, star 4096, left 8192,
	 * right 16384, up 32768, down 65536, fire 131072, and the two soft keys 0x40000 and 0x80000.
	 * Unknown keys give 0.
	 */
	private static int mapKeyCode(int keyCode)
	{
		if (keyCode == 0)
		{
			return 0;
		}
		// soft keys
		if (keyCode == -6 || keyCode == 6)
		{
			return 262144;
		}
		if (keyCode == -7 || keyCode == 7)
		{
			return 524288;
		}
		if (keyCode == 0)
		{
			return 1048576;
		}
		int bit = 0;
		switch (keyCode)
		{
			default:
				break;
			case -10:
				return 0;
			case KEY_NUM0:
				bit = 2;
				break;
			case KEY_NUM1:
				bit = 4;
				break;
			case KEY_NUM2:
				bit = 8;
				break;
			case KEY_NUM3:
				bit = 16;
				break;
			case KEY_NUM4:
				bit = 32;
				break;
			case KEY_NUM5:
				bit = 64;
				break;
			case KEY_NUM6:
				bit = 128;
				break;
			case KEY_NUM7:
				bit = 256;
				break;
			case KEY_NUM8:
				bit = 512;
				break;
			case KEY_NUM9:
				bit = 1024;
				break;
				
			case KEY_STAR:
				bit = 4096;
				break;
			case KEY_POUND:
				bit = 2048;
				break;
		}
		if (bit == 0)
		{
			try
			{
				// Only keys without a direct mapping fall back to game actions; getGameAction
				// rejects invalid codes with IllegalArgumentException, which maps to 0.
				switch (instance.getGameAction(keyCode))
				{
					case UP:
						bit = 32768;
						break;
					case LEFT:
						bit = 8192;
						break;
					case RIGHT:
						bit = 16384;
						break;
					case DOWN:
						bit = 65536;
						break;
					case FIRE:
						bit = 131072;
						break;
						
				}
			}
			catch (IllegalArgumentException e)
			{
				bit = 0;
			}
		}
		return bit;
	}
	
	public static void setClip(int x, int y, int width, int height)
	{
		clipWidth = width;
		clipHeight = height;
		if (graphics != null)
		{
			// Cancels the current translation so the origin moves to (x, y) in absolute terms:
			// with a translation of (10, 5), setClip(20, 30, ...) calls translate(10, 25), ending
			// at (20, 30).
			graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
			graphics.setClip(0, 0, width, height);
		}
	}
	
	/**
	 * Bit 2 copies data into the memory slot and bit 1 persists it; a null data deletes the whole
	 * store.
	 */
	public static void saveResource(String storeName, int slot, byte[] data)
	{
		try
		{
			RecordStore store;
			if ((cacheMode & 2) != 0)
			{
				resourceCache[slot] = data;
			}
			if ((cacheMode & 1) == 0)
			{
				return;
			}
			if (data == null)
			{
				try
				{
					RecordStore.deleteRecordStore(storeName);
				}
				catch (RecordStoreNotFoundException ex)
				{
				}
				return;
			}
			store = RecordStore.openRecordStore(storeName, true);
			System.out.println("Zachowaj recordStore: Name "+storeName);
			try
			{
				if (store.getNumRecords() == 0)
				{
					store.addRecord(data, 0, data.length);
				}
				else
				{
					// getNextRecordID is the id the new record receives, so deleting the id before
					// it keeps only the newest record; for example, next id 4 adds record 4 and
					// deletes 3.
					int recordId = store.getNextRecordID();
					store.addRecord(data, 0, data.length);
					store.deleteRecord(recordId - 1);
				}
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Throwable undeclared)
		{
			// Checked RecordStore exceptions leave as unchecked through sneakyThrow.
			throw sneakyThrow(undeclared);
		}
	}
	
	public static void deleteStore(String name)
	{
		try
		{
			// DOSMidlet.prepareStoreDelete runs before every deletion, and a missing store is
			// ignored.
			DOSMidlet.prepareStoreDelete();
			try
			{
				System.out.println(" RecordStore.deleteRecordStore("+name);
				RecordStore.deleteRecordStore(name);
				
			}
			catch (RecordStoreNotFoundException ex)
			{
			}
		}
		catch (Throwable undeclared)
		{
			throw sneakyThrow(undeclared);
		}
	}
	
	/**
	 * Tries the memory slot (bit 8), then the newest RecordStore record (bit 4), caching a stored
	 * result when bit 2 is set. A missing store makes openRecordStore throw, and that exception is
	 * rethrown.
	 */
	public static byte[] loadResource(String storeName, int slot)
	{
		try
		{
			if ((cacheMode & 8) != 0)
			{
				byte[] data = resourceCache[slot];
				if (data != null)
				{
					return data;
				}
			}
			if ((cacheMode & 4) == 0)
			{
				return null;
			}
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			byte[] data;
			try
			{
				int recordId = store.getNextRecordID();
				// A next id of 1 means no record was ever added, so there is nothing to read.
				if (recordId == 1)
				{
					return null;
				}
				recordId--;
				
				data = store.getRecord(recordId);
			}
			finally
			{
				store.closeRecordStore();
			}
			if ((cacheMode & 2) != 0)
			{
				resourceCache[slot] = data;
			}
			return data;
		}
		catch (Throwable undeclared)
		{
			throw sneakyThrow(undeclared);
		}
	}
	
	/**
	 * The first array names each pack's archive file and the third gives per-entry paths for loose
	 * packs; resourceData is sized to the pack count.
	 */
	public static void setResourceTables(String[] paths, int[] kinds, String[] files, int[] reserved)
	{
		resourceFiles = paths;
		resourceKinds = kinds;
		resourcePaths = files;
		resourceData = new byte[paths.length][];
	}
	
	public static void releaseResources()
	{
		for (int i = 0; i < resourceData.length; i++)
		{
			resourceData[i] = null;
		}
		// All archive buffers are dropped, then a collection is requested and a brief pause
		// follows.
		System.gc();
		try
		{
			Thread.sleep(30L);
		}
		catch (InterruptedException ex)
		{
		}
	}
	
	/**
	 * Only one archive stays in memory because a different pack frees every buffer. An archive
	 * file starts with a 4-byte length followed by that many bytes, and it is read only once while
	 * its pack stays current.
	 */
	private static void ensureLoaded(int index) throws IOException
	{
		if (index != loadedIndex)
		{
			releaseResources();
		}
		loadedIndex = index;
		int kind;
		if ((kind = resourceKinds[index]) == 0)
		{
			return;
		}
		if (kind == 1 && resourceData[index] == null)
		{
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(resourceFiles[index]));
			
			int length = in.readInt();
			resourceData[index] = new byte[length];
			in.readFully(resourceData[index]);
			in.close();
		}
	}
	
	/**
	 * A kind 0 pack opens the loose file for the entry. A kind 1 archive starts with an int index
	 * length and a second int, then 8-byte entries of length and offset; data begins after
	 * indexLength + 8. Other kinds return null.
	 */
	public static DataInputStream openStream(int id)
	{
		try
		{
			int entry = toIndex(id);
			int pack = id >>> 24;
			int type = resourceKinds[pack];
			ensureLoaded(pack);
			DataInputStream in = null;
			if (type == 0)
			{
				in = openResource(resourcePaths[entry]);
			}
			else
				if (type == 1)
				{
					in = new DataInputStream(new ByteArrayInputStream(resourceData[pack]));
					int indexLength = in.readInt();
					in.readInt();
					int skipBytes = entry * 8;
					
					in.skipBytes(skipBytes);
					in.readInt();
					int dataOffset = in.readInt();
					// ByteArrayInputStream's mark defaults to its start, so reset rewinds to the
					// first byte of the archive.
					in.reset();
					
					// For example, indexLength 24 and entry offset 100 leave the stream at byte
					// 132.
					int dataStart = indexLength + 4 + 4 + dataOffset;
					in.skipBytes(dataStart);
					
				}
			return in;
		}
		catch (Throwable undeclared)
		{
			throw sneakyThrow(undeclared);
		}
	}
	
	public static DataInputStream openResource(String name)
	{
		StringBuffer buffer = new StringBuffer(name.length() + 1);
		// getResourceAsStream resolves names from the JAR root only with a leading slash, so
		// "a.mid" becomes "/a.mid".
		if (name.indexOf('/') != 0)
		{
			buffer.append('/');
		}
		buffer.append(name);
		InputStream stream = instance.getClass().getResourceAsStream(buffer.toString());
		return new DataInputStream(stream);
	}
	
	/**
	 * A leading byte of 1, 2 or 4 selects a compact id encoding; any other value gives -1.
	 */
	public static int readIndex(DataInputStream in)
	{
		try
		{
			int index = -1;
			int flag = in.readUnsignedByte();
			switch (flag)
			{
				case 1:
					int byteValue = in.readUnsignedByte();
					// The top two bits move into the pack byte: 0x45 gives 0x01000005, pack 1
					// entry 5.
					index = (byteValue & 0xC0) << 18 | byteValue & 0x3F;
					break;
				case 2:
					int shortValue = in.readUnsignedShort();
					// The top four bits move into the pack byte: 0x2003 gives 0x02000003, pack 2
					// entry 3.
					index = (shortValue & 0xF000) << 12 | shortValue & 0xFFF;
					break;
				case 4:
					index = in.readInt();
			}
			return index;
		}
		catch (Throwable undeclared)
		{
			throw sneakyThrow(undeclared);
		}
	}
	
	/**
	 * Uses the same archive layout as openStream, but decodes the image straight from its slice of
	 * the archive array using the stored length.
	 */
	public static Image loadImage(int id)
	{
		try
		{
			int entry = toIndex(id);
			int pack = id >>> 24;
			int type = resourceKinds[pack];
			ensureLoaded(pack);
			Image image;
			if (type == 0)
			{
				String path = resourcePaths[entry];
				image = Image.createImage("/" + path);
			}
			else
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData[pack]));
				int indexLength = in.readInt();
				
				in.readInt();
				
				int skipBytes = entry * 8;
				in.skipBytes(skipBytes);
				int imageLength = in.readInt();
				int dataOffset = in.readInt();
				in.close();
				int dataStart = indexLength + 4 + 4 + dataOffset;
				image = Image.createImage(resourceData[pack], dataStart, imageLength);
			}
			return image;
		}
		catch (Throwable undeclared)
		{
			throw sneakyThrow(undeclared);
		}
	}
	
	/**
	 * A sprite record holds the sheet's id, a count byte of 64-bit rectangles packed as x, y,
	 * width and height in 16 bits each from the top, then a count byte of (rectangle index, mode)
	 * pairs. Each pair becomes one frame, with a transform and the rectangle in the transformed
	 * sheet's coordinates.
	 */
	public static Animation loadSprite(int id, boolean setImage)
	{
		try
		{
			DataInputStream stream = openStream(id);
			int index = readIndex(stream);
			long[] offsets = new long[stream.readUnsignedByte()];
			for (int i = 0; i < offsets.length; i++)
			{
				offsets[i] = stream.readLong();
			}
			byte[] indices = new byte[stream.readUnsignedByte()];
			byte[] modes = new byte[indices.length];
			for (int i = 0; i < indices.length; i++)
			{
				indices[i] = (byte) stream.readUnsignedByte();
				modes[i] = (byte) stream.readUnsignedByte();
			}
			stream.close();
			// frames always share the sheet; setImage is not used
			boolean splitFrames = false;
			Image texture = loadImage(index);
			int textureWidth = texture.getWidth();
			int textureHeight = texture.getHeight();
			short[] flags = new short[indices.length];
			long[] rects = new long[indices.length];
			for (int i = 0; i < flags.length; i++)
			{
				long entry = offsets[indices[i] & 0xFF];
				long frameHeight = entry & 0xFFFFL;
				long frameWidth = (entry >> 16) & 0xFFFFL;
				long frameY = (entry >> 32) & 0xFFFFL;
				long frameX = (entry >> 48) & 0xFFFFL;
				long outX = frameX;
				long outY = frameY;
				long outWidth = frameWidth;
				long outHeight = frameHeight;
				// The values are DirectGraphics constants: 90, 180 and 270 rotate, 8192 is
				// FLIP_HORIZONTAL, 16384 is FLIP_VERTICAL, and 8462 and 8282 add a horizontal flip
				// to a rotation.
				int transform = 0;
				switch (modes[i])
				{
					case 1:
						transform = 90;
						outX = frameY;
						outY = textureWidth - frameX - frameWidth;
						outWidth = frameHeight;
						outHeight = frameWidth;
						break;
					case 2:
						transform = 180;
						// For a 100x80 sheet and a frame at (10, 20) sized 30x40, a 180 rotation
						// gives outX 60 and outY 20.
						outX = textureWidth - frameX - frameWidth;
						outY = textureHeight - frameY - frameHeight;
						break;
					case 3:
						transform = 270;
						outX = textureHeight - frameY - frameHeight;
						outY = frameX;
						outWidth = frameHeight;
						outHeight = frameWidth;
						break;
					case 4:
						transform = 8192;
						outX = textureWidth - frameX - frameWidth;
						break;
					case 5:
						transform = 8462;
						outX = frameY;
						outY = frameX;
						outWidth = frameHeight;
						outHeight = frameWidth;
						break;
					case 6:
						transform = 16384;
						outY = textureHeight - frameY - frameHeight;
						break;
					case 7:
						transform = 8282;
						outX = textureHeight - frameY - frameHeight;
						outY = textureWidth - frameX - frameWidth;
						outWidth = frameHeight;
						outHeight = frameWidth;
						break;
				}
				flags[i] = (short) transform;
				// Packed back in the same 16-bit field order as the source rectangles.
				rects[i] = (outX & 0xFFFFL) << 48 | (outY & 0xFFFFL) << 32 | (outWidth & 0xFFFFL) << 16 | outHeight & 0xFFFFL;
			}
			Animation anim = new Animation();
			anim.frameCount = flags.length;
			if (splitFrames)
			{
				anim.imageArrayMode = true;
				
				Image[] images = new Image[offsets.length];
				
				for (int i = 0; i < offsets.length; i++)
				{
					long offset = offsets[i];
					int frameHeight = (int) offset & 0xFFFF;
					int frameWidth = (int) (offset >> 16) & 0xFFFF;
					int frameY = (int) (offset >> 32) & 0xFFFF;
					int frameX = (int) (offset >> 48) & 0xFFFF;
					images[i] = Image.createImage(frameWidth, frameHeight);
					images[i].getGraphics().drawImage(texture, -frameX, -frameY, 20);
				}
				anim.frameImages = new Image[flags.length];
				for (int i = 0; i < flags.length; i++)
				{
					anim.frameImages[i] = images[indices[i] & 0xff];
				}
				anim.transforms = flags;
			}
			else
			{
				anim.sheet = texture;
				anim.transforms = flags;
				anim.bounds = rects;
				anim.entries = offsets;
				anim.indexes = indices;
			}
			return anim;
		}
		catch (Throwable undeclared)
		{
			throw sneakyThrow(undeclared);
		}
	}
	
	public static void setFillColor(int color)
	{
		fillColor = color;
	}
	
	/**
	 * Draws a one-pixel-high horizontal line in fillColor and restores the previous color;
	 * graphics is non-null only during paint.
	 */
	public static void fillLine(int x, int y, int length)
	{
		int oldColor = graphics.getColor();
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, length, 1);
		graphics.setColor(oldColor);
	}
	
	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast to T lets a checked exception pass without a throws clause, and the
		// declared return type lets callers write throw sneakyThrow(e); the method never returns
		// normally.
		throw (T) thrown;
	}
}
