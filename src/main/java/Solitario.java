/*
 * Starts the game by showing a new MainCanvas on the display; pausing and destroying the MIDlet do
 * nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Solitario extends MIDlet {

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new MainCanvas());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
