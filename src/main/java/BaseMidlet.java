/*
 * Runs the MIDlet lifecycle as a small state machine driven by one game thread. Platform callbacks
 * and handleEvent only set flags or change state, and run() polls them once per loop. State 0
 * calls onInit once and moves to 1, state 1 runs fixed-pace frames, state 2 idles until a resume
 * is requested, and state 3 is set after the loop exits. Each frame latches input, calls onFrame,
 * asks the canvas to repaint and waits for renderRequested to drop, then calls onPostFrame and
 * sleeps out the rest of a 40 ms slot.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet implements Runnable {
	public static BaseMidlet instance;
    private static Thread gameThread;
    private static int state;
    static boolean destroyed;
    private static boolean resumeRequested;
    private static boolean stopRequested;
    private static boolean pauseRequested;
    private static long frameStart;
    private static long lastTime;
    public static int frameTime;
    public static int clampedFrameTime;
    public static boolean renderRequested;
    public static Display display;

    public BaseMidlet()
    {
        // Stored statically so the static handleEvent and the game thread can reach the subclass
        // hooks.
        instance = this;
        state = 0;
    }

    protected final void startApp()
    {
        // In state 0 the first start creates the display, canvas and thread; in state 2 the same
        // event requests a resume.
        handleEvent(2);
    }

    protected final void destroyApp(boolean flag)
    {
        // Only sets the flag; run() sees it at the top of its next pass, calls cleanup and then
        // notifyDestroyed.
        destroyed = true;
    }

    protected final void pauseApp()
    {
        handleEvent(0);
    }

    public final void run()
    {
        lastTime = System.currentTimeMillis();
        do
        {
            if(destroyed)
                break;
            frameStart = System.currentTimeMillis();
            // Wall-clock time since the previous pass, so it includes the sleep below and any time
            // spent paused.
            frameTime = (int)(frameStart - lastTime);
            lastTime = frameStart;
            if(state == 0)
            {
                onInit();
                state = 1;
            } else
            if(state == 1)
            {
                if(stopRequested)
                {
                    BaseMidlet.instance.onStop();
                    stopRequested = false;
                }
                if(pauseRequested)
                {
                    BaseMidlet.instance.onPause();
                    pauseRequested = false;
                }
                if(resumeRequested)
                {
                    BaseMidlet.instance.onResume();
                    resumeRequested = false;
                }
                // Bounds the step passed to game logic, e.g. a 250 ms stall becomes 100 and a 10
                // ms pass becomes 40.
                clampedFrameTime = frameTime;
                if(clampedFrameTime > 100)
                    clampedFrameTime = 100;
                else if(clampedFrameTime < 40)
                    clampedFrameTime = 40;
                GameCanvas.latchInput();
                GameCanvas.commitSlot();
                onFrame();
                renderRequested = true;
                GameCanvas.instance.repaint();
                // Spins, yielding, until renderRequested is set back to false, so onPostFrame
                // never runs before the paint.
                while(renderRequested) 
                    Thread.yield();
                onPostFrame();
                // A frame that took 15 ms sleeps 25 ms; a frame over 40 ms does not sleep.
                long remaining = 40L - (System.currentTimeMillis() - frameStart);
                if(remaining > 0L)
                {
                    try
                    {
                        Thread.sleep(remaining);
                    }
                    catch(InterruptedException _ex) { }
                }
            } else
            if(state == 2)
            {
                // While paused, the flag is checked every 500 ms, so resuming can lag by up to
                // that long.
                try
                {
                    Thread.sleep(500L);
                }
                catch(InterruptedException _ex) { }
                if(resumeRequested)
                {
                	BaseMidlet.instance.onResume();
                    resumeRequested = false;
                    state = 1;
                }
            }
        } while(true);
        cleanup();
        state = 3;
        display = null;
        gameThread = null;
        notifyDestroyed();
    }

    public static final void handleEvent(int event)
    {
        // Set in any state, but only acted on in state 1, where onStop runs on the next frame.
        if(event == 4)
            stopRequested = true;
        switch(state)
        {
        case 0: // '\0'
            // The null check keeps repeated start events from building a second canvas and thread.
            if(event == 2 && display == null)
            {
                display = Display.getDisplay(instance);
                new GameCanvas();
                display.setCurrent(GameCanvas.instance);
                gameThread = new Thread(instance);
                gameThread.start();
            }
            break;

        case 1: // '\001'
            if(event == 0 || event == 1)
            {
            	// Runs onPause on the caller's thread rather than the game thread.
            	instance.onPause();
                state = 2;
                break;
            }
            if(event != 5 && event != 6)
                break;
            // The next frame then runs onPause and onResume in that order, after any pending
            // onStop.
            pauseRequested = true;
            resumeRequested = true;
            break;

        case 2: // '\002'
            if(event != 2 && event != 3)
                break;
            resumeRequested = true;
            break;
        }
    }

    /** Call System.gc() and wait 100ms. */
    public static final void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Reset the game.
     */
    public static final void resetGame() {
    	instance.onReset();
    }
    
    /**
     * Launch an URL using platformRequest().
     */
    public static final void launchUrl(String url) {
        try {
            // Setting destroyed first makes the game loop exit and clean up; exceptions from
            // platformRequest are swallowed.
            destroyed = true;
            GameCanvas.setSoundEnabled(false);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }
    
    protected abstract void onInit();
    protected abstract void onPause();
    protected abstract void onResume();
    protected abstract void cleanup();
    protected abstract void onStop();
    protected abstract void onFrame();
	protected abstract void onReset();
	protected abstract void onPostFrame();
}
