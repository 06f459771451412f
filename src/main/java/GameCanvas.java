import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Owning MIDlet; it supplies the xBbt bytes that decodeImage turns into an image, plus
     * createCanvas, showCanvas and notifyDestroyed.
     */
    private game midlet;
    /**
     * String of decimal digit characters; every index, shift amount, divisor and comparison value
     * in paint, shift and decodeImage is digitValue of one of its characters, sometimes picked
     * through nested lookups.
     */
    private String codes = strings[1];
    /**
     * Built once at class load by passing each literal through toXorChars and then xorDecode;
     * entry 0 is parsed as the sleep time in milliseconds in run, and entry 1 becomes codes.
     */
    private static final String[] strings = new String[]{
        xorDecode(toXorChars("J\t*\177")),
        xorDecode(toXorChars("J\n*~"))
    };


    public GameCanvas(game goObj) {
        setFullScreenMode(true);
        this.midlet = goObj;
    }

    /**
     * The thread is started before this canvas is made current, so run's sleep counts from here;
     * after the sleep the MIDlet's own canvas replaces this one.
     */
    public void start() {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Decodes the image again on every repaint and draws it only if the shifted width, the shifted
     * height and the computed anchor all pass their checks against digits from codes; a null image
     * or any failed check ends the application.
     */
    protected void paint(Graphics g) {
        g.setColor(0x00000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        Image img = decodeImage();
        if (img != null) {
            int x = shift(getWidth());
            if (x > digitValue(codes.charAt(digitValue(codes.charAt(0))))) {
                int y = shift(getHeight());
                if (y > digitValue(codes.charAt(digitValue(codes.charAt(0))))) {
                    int anc = shift(digitValue(codes.charAt(0)) * digitValue(codes.charAt(1)));
                    if (anc == digitValue(codes.charAt(digitValue(codes.charAt(3))))) {
                        g.drawImage(img, x, y, anc);
                        return;
                    }
                }
            }
        }
        quit();
    }

    /**
     * Arithmetic right shift by one digit taken from codes, so it divides by a power of two and
     * rounds down.
     */
    private int shift(int i) {
        return i >> digitValue(codes.charAt(digitValue(codes.charAt(digitValue(codes.charAt(3))))));
    }

    /**
     * Each byte is bitwise inverted and reduced by one digit, and bytes whose index modulo another
     * digit equals a third digit get one added back. Any exception, including division by a zero
     * digit, calls quit and still returns null, so paint also reaches quit.
     */
    private Image decodeImage() {
        Image i = null;
        try {
            byte xBbt[] = midlet.xBbt;
            byte str[] = new byte[xBbt.length];
            for (int k = 0; k < str.length; k++) {
                byte byt = (byte) ((~xBbt[k]) - digitValue(codes.charAt(1)));
                if (k % digitValue(codes.charAt(0)) == digitValue(codes.charAt(2))) {
                    byt += 1;
                }
                str[k] = byt;
            }
            i = Image.createImage(str, 0, str.length);
        } catch (Exception ex) {
            quit();
        }
        return i;
    }

    /**
     * Throws NumberFormatException for any character that is not a decimal digit.
     */
    public int digitValue(char c) {
        return Integer.parseInt(String.valueOf(c));
    }

    private void quit() {
        midlet.notifyDestroyed();
    }

    /**
     * A bad sleep string, an interruption or a failure in the MIDlet's canvas calls ends the
     * application.
     */
    public void run() {
        try {
            Thread.sleep(Long.parseLong(strings[0]));
            midlet.createCanvas();
            midlet.showCanvas();
        } catch (Exception e) {
            quit();
        }
    }

    /**
     * Only a one-character string gets the extra XOR on its single char; an empty string throws
     * because chars[0] does not exist.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x47;
        }
        return chars;
    }

    // XORs each char in place with a repeating five-value key
    private static String xorDecode(char[] chars) {
        // The key repeats every five characters, so running the same loop twice gives back the
        // input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
