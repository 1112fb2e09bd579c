/*
 * Runs the game on one background thread and maps the MIDlet lifecycle calls onto it. startApp and
 * pauseApp send messages to setAppState. It starts the thread on the first start, calls onPause
 * directly, or raises pending flags that the loop handles at the top of its next frame. The loop
 * moves loopState from 0 (onStart) to 1 (frames of input, update, render, flush and postRender)
 * and 2 (paused, polling for a resume). Setting quit ends the loop, which calls onExit and
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
	
	public static GameMidlet instance;
	
	private static Thread gameThread;
	/**
	 * 0 until onStart has run, 1 while frames run, 2 while paused, and 3 after the loop has
	 * exited.
	 */
	private static int loopState;
	static boolean quit;
	
	/**
	 * setAppState raises these flags, and the game thread clears each one after it calls the
	 * matching hook.
	 */
	private static boolean resumePending;
	private static boolean initPending;
	private static boolean pausePending;
	
	private static long frameStart;
	private static long lastTime;
	public static int frameTime, clampedFrameTime;
	
	public static Display display;
	
	public GameMidlet () {
		instance = this;
		loopState = 0;
	}

	protected final void startApp () {
		setAppState (MSG_START);
	}

	protected final void destroyApp (boolean unc) {
		quit = true;
	}

	protected final void pauseApp () {
		setAppState (MSG_STOP);
	}
	
	/**
	 * Opens the URL through platformRequest and ends the app.
	 */
	public static final void launchUrl(String url) {
		try {
			// quit is set first, so the loop still ends and calls notifyDestroyed even if
			// platformRequest throws, because the exception is swallowed.
			quit = true;
			GameScreen.setSoundEnabled(false);
			instance.platformRequest(url);
		} catch (Exception e) {
		}
	}

	protected abstract void onStart();
	protected abstract void onPause();
	protected abstract void onResume();
	protected abstract void onExit();
	protected abstract void onInit();
	protected abstract void update();

	protected abstract void render();
	protected abstract void postRender();

	public final void run () {
		for (lastTime = System.currentTimeMillis (); !quit; ) {
			
			frameStart = System.currentTimeMillis();
			
			frameTime = (int) (frameStart - lastTime);
			lastTime = frameStart;
			
			if (loopState == 0) {
				onStart();
				loopState = 1;
				
			} else
			if (loopState == 1) {
				if (initPending)
				{
					instance.onInit ();
					initPending = false;
				}
				
				if (pausePending)
				{
					instance.onPause ();
					pausePending = false;
				}

				if (resumePending)
				{
					instance.onResume ();
					resumePending = false;
				}
				
				// The frame time given to update is held between 40 and 100 ms: a 250 ms stall
				// counts as 100, and a 15 ms frame counts as 40.
				clampedFrameTime = frameTime;
				if (clampedFrameTime > 100) clampedFrameTime = 100; else
				if (clampedFrameTime < 40) clampedFrameTime = 40;
				
				GameScreen.latchInput ();
				GameScreen.commitPendingKey ();

				update( );

				try {
					Thread.sleep(10);
					Thread.yield ();
				} catch (Exception e) { }

				render();
				GameScreen.instance.flushGraphics();

				postRender ( );
				
				long elapsed = System.currentTimeMillis() - frameStart;
				
				// Pads each frame to about 40 ms, including the 10 ms sleep above. A frame that
				// took 28 ms sleeps 12 more, and slower frames do not sleep.
				long after = 40 - elapsed;
				
				if (after > 0) {
					try {
						Thread.sleep(after);
					} catch (InterruptedException ie) {}
				}
				
			} else
			if ( loopState == 2 ) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {}
				if (resumePending) {
					instance.onResume ();
					resumePending = false;
					loopState = 1;
				}
			}
		}
		onExit();
		loopState = 3;
		display = null;
		gameThread = null;
		notifyDestroyed();
	}
	
	static final int MSG_STOP = 0;
	static final int MSG_PAUSE = 1;

	static final int MSG_RESUME = 3;
	static final int MSG_START = 2;
	static final int MSG_INIT = 4;
	
	public static final void setAppState (int appState) {
		switch (appState) {
			case MSG_START:
				if (loopState == 0) {
					if (display == null) {
						display = Display.getDisplay (instance);
						
						new GameScreen ();
						display.setCurrent (GameScreen.instance);
						
						gameThread = new Thread (instance);
						gameThread.start();
					}
					return;
				}
				if (loopState == 2) {
					resumePending = true;
					return;
				}
				break;

			case MSG_RESUME:
				if (loopState == 2) {
					resumePending = true;
					return;
				}
				break;

			case MSG_PAUSE:
			case MSG_STOP:
				// A pause calls onPause at once on the caller's thread instead of queuing it for
				// the loop.
				if (loopState == 1) {
					instance.onPause ();
					loopState = 2;
				}
				break;

			case MSG_INIT:
				initPending = true;
				break;

			// while running, these queue both a pause and a resume
			case 5:
			case 6:
				if (loopState == 1) {
					pausePending = true;
					resumePending = true;
				}
				break;
		}
	}
}
