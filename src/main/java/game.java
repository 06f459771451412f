import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the credit screen on the first start, then GameCanvas calls createCanvas and
 * showCanvas to make the game's canvas and show it.
 */
public class game extends MIDlet {

    // Credit logo shown by GameCanvas, in the form its decodeImage reads.
    public byte[] xBbt = {
        116, -84, -81, -75, -16, -14, -29, -14, -3, -4, -3, -17, -76, -76, -71, -86,
        -3, -4, -3, -104, -3, -4, -3, -44, -11, -6, -3, -4, -3, 117, -29, 52,
        -23, -4, -3, -4, -82, -77, -71, -69, -87, -124, 35, 15, 45, -53, -4, -4,
        -3, -16, -5, -36, 2, -43, -54, 102, -24, 6, 16, 123, -11, 88, 97, -73,
        124, -48, -92, 74, -103, 51, 107, 87, -67, 102, -47, -93, 75, -104, 52, -86,
        -35, -79, 103, -48, -92, 74, -103, -45, 109, -41, -78, 102, -47, -93, 75, -24,
        53, 106, -40, -79, 103, -48, -92, -14, -103, 51, 107, -41, -78, 102, -47, -9,
        75, -104, -128, -31, 90, -127, 92, -33, 50, -107, 50, -72, -3, -4, -3, -4,
        -76, -73, -81, -72, 79, -70, -99, 122,
    };

    private MainCanvas canvas = null;
    private boolean started = false;

    protected void startApp() {
        // startApp runs again after each pause; only the first call makes GameCanvas, and later
        // ones go to checkResume.
        if (!this.started) {
            this.started = true;
            new GameCanvas(this).start();
        } else if (this.canvas != null) {
            this.canvas.checkResume();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void createCanvas() {
        this.canvas = new MainCanvas(this);
    }

    public void showCanvas() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void exitGame() {
        // MIDP does not call destroyApp after notifyDestroyed, so it is called here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
