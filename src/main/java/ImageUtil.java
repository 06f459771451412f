import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
    static {
        new Random();
        Font.getDefaultFont();
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

	public static Image loadImage (String name) {
		try {
		    return Image.createImage(name);
		} catch (Exception e) {
		    System.out.println("path"+name);
		}
		return null;
	}

	// Draws the image inside the clip rectangle (sx, sy, w, h), shifted up by y, then resets the clip to the full screen
	public static void drawClipped(Graphics g, Image image, int x, int y, int w, int h, int sx, int sy) {
		g.setClip(sx, sy, w, h);
		g.drawImage(image, sx, sy - y, 0);
		g.setClip(0, 0, 240, 320);
	}

    private ImageUtil() {
    }

}
