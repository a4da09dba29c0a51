import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class HitmanA extends MIDlet {
   private static GameScreen gameScreen;
   public static Display display;

    static {
        System.gc();
    }

    public HitmanA() {
        display = Display.getDisplay(this);
        gameScreen = new GameScreen(this);
    }

    public void startApp() {
        display.setCurrent(gameScreen);
        updateScreen();
    }

    /**
     * Pushes the current state to the screen; startApp calls it once right after the screen is
     * shown, so the first frame is not blank.
     */
    public void updateScreen() {
        gameScreen.update();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Shared resources are released before this instance shuts down, and notifyDestroyed comes
        // last.
        GameScreen.releaseShared();
        gameScreen.shutdown();
        notifyDestroyed();
    }
}
