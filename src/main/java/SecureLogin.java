import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the authenticator canvas and runs its frame loop. */
public final class SecureLogin extends MIDlet {

    /** The running app; null once destroyed, which ends the frame loop. */
    static SecureLogin app;

    protected void startApp() {
        if (app == null) {
            app = this;
            AuthenticatorCanvas canvas = new AuthenticatorCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        app = null;
        notifyDestroyed();
    }
}
