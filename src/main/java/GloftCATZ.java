/*
 * MIDlet entry point holding one shared GameCanvas and Display in static fields. The first
 * startApp builds the canvas, shows it and starts its thread, and later calls only show it again.
 * destroyApp asks the canvas to exit before ending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCATZ extends MIDlet {
    
    public static GloftCATZ instance;
    static GameCanvas gameCore;
    static Display display;
    
    public GloftCATZ()
    {   instance = this;
    }
    
    public final void startApp() {
        if(display == null)
            display = Display.getDisplay(this);
        if(gameCore == null) {
            gameCore = new GameCanvas();
            display.setCurrent(gameCore);
            new Thread(gameCore).start();
            return;
        }
        display.setCurrent(gameCore);
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(boolean unconditional) {
        if(gameCore != null)
            gameCore.requestExit();
        // Opens the URL chosen in LoadingMenu. Failures are ignored so that notifyDestroyed still
        // runs.
        if(LoadingMenu.pendingUrl != null) {
            try {
                platformRequest(LoadingMenu.pendingUrl);
            }
            catch(Exception _ex) {
            }
        }
        notifyDestroyed();
    }
}
