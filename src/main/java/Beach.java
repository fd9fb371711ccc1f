/*
 * Starts the game once: the first startApp records this MIDlet, shows a new VolleyGame canvas,
 * calls its initGame and starts a thread that keeps calling the canvas's run until an exit is
 * requested.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet class; drives the game screen from its own thread
 */

public class Beach extends MIDlet implements Runnable{
    public static Beach instance = null;
    public static VolleyGame canvas = null;
    public static boolean ready = false;
    public static boolean destroyRequested = false;
    public static Display display = null;

    public void pauseApp() {}

    public void startApp(){
        // startApp can be called again after a pause, so a second call returns here instead of
        // building another canvas and thread.
        if(instance != null)
            return;

        instance = this;
        display = Display.getDisplay(this);
        canvas = new VolleyGame();
        display.setCurrent(canvas);
        canvas.initGame();
        (new Thread(this)).start();
    }

    public static Beach getInstance(){
        return instance;
    }


    public void run() {
        while (destroyRequested == false) {
            canvas.run();

        }
        notifyDestroyed();
    }

    public void requestExit(){
        // Setting the flag makes the loop in run stop at its next check.
        destroyRequested = true;
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        requestExit();
    }
}
