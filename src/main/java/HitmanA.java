/*
 * MIDlet entry point: the constructor takes the Display and builds the GameCanvas, startApp shows
 * that canvas and starts its thread, and destroyApp stops audio and the thread before reporting
 * the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class HitmanA extends MIDlet {
   private static GameCanvas gameScreen;
   public static Display display;

    static {
        System.gc();
    }

    public HitmanA() {
        display = Display.getDisplay(this);
        gameScreen = new GameCanvas(this);
    }

    public void startApp() {
        display.setCurrent(gameScreen);
        startGameLoop();
    }

    /**
     * Starts the game loop; startApp calls it once right after the screen is shown.
     */
    public void startGameLoop() {
        gameScreen.startThread();
    }

    /**
     * Nothing is stopped on pause.
     */
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stopAudio();
        gameScreen.stopThread();
        notifyDestroyed();
    }
}
