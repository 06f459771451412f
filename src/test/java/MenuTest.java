import java.awt.image.BufferedImage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The intro and the main menu's screens, in one start of the MIDlet, without a saved record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int TEXT = 0x3BFF77;

    static Object menu() {
        return Phone.get(Phone.canvas(), "menu");
    }

    static int screen() {
        return ((Integer) Phone.get(menu(), "screenState")).intValue();
    }

    static int index() {
        return ((Byte) Phone.get(menu(), "menuIndex")).intValue();
    }

    static boolean soundEnabled() {
        return ((Boolean) Phone.getStatic("MainCanvas", "soundEnabled")).booleanValue();
    }

    static boolean shows(BufferedImage image, int colour, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (Phone.rgb(image, x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves the cursor to the entry and selects it. */
    static void open(int entry) {
        while (index() < entry) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_introAsksForSoundThenShowsTheMenu() throws Exception {
        Phone.start();
        Phone.waitFor("the first logo", 10000, () -> Phone.canvas() != null && Phone.display().getCurrent() == Phone.canvas());
        BufferedImage logo = Phone.paint();
        assertEquals(0xE68C1E, Phone.rgb(logo, 120, 160));
        assertEquals(0x000000, Phone.rgb(logo, 5, 5));
        Phone.waitFor("the sound question", 5000, () -> !((Boolean) Phone.getStatic("SplashScreen", "isFirstLogoShowing")).booleanValue());
        assertEquals(0x5A5A5A, Phone.rgb(Phone.paint(), 5, 315));
        Phone.press(Phone.SOFT2);
        assertFalse(soundEnabled());
        Phone.waitFor("the logo animation", 2000, () -> Phone.rgb(Phone.paint(), 5, 5) == 0x141E50);
        Phone.waitFor("the main menu", 20000, () -> Phone.state() == 1 && Phone.get(Phone.canvas(), "menu.player") != null);
        assertEquals(0x144628, Phone.rgb(Phone.paint(), 5, 300));
    }

    @Test
    public void b_mainMenuWrapsPastTheHiddenContinue() {
        assertEquals(1, index());
        BufferedImage image = Phone.paint();
        assertFalse("no Continue row without a record", shows(image, 0xAAAAAA, 147, 125, 237, 150));
        assertTrue(shows(image, 0xAAAAAA, 147, 155, 237, 180));
        Phone.press(Phone.UP);
        assertEquals(6, index());
        Phone.press(Phone.DOWN);
        assertEquals(1, index());
        Phone.press('8');
        assertEquals(2, index());
        Phone.press('2');
        assertEquals(1, index());
    }

    @Test
    public void c_musicScreenTogglesSound() {
        open(2);
        assertEquals(2, screen());
        assertTrue(shows(Phone.paint(), TEXT, 0, 150, 240, 180));
        Phone.press(Phone.FIRE);
        assertTrue(soundEnabled());
        Phone.press('1');
        assertFalse(soundEnabled());
        Phone.press(Phone.SOFT2);
        assertEquals(0, screen());
        assertFalse(soundEnabled());
    }

    @Test
    public void d_helpScrollsItsLinesAndGoesBack() {
        open(3);
        assertEquals(3, screen());
        int lines = ((java.util.Vector<?>) Phone.getStatic("TextResources", "helpLines")).size();
        assertTrue("Help has more lines than the list shows", lines > 8);
        assertTrue(shows(Phone.paint(), TEXT, 30, 30, 200, 60));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(menu(), "listOffset"));
        for (int i = 0; i < lines; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("scrolling stops with the last line in the list", 240 - 30 * lines, Phone.get(menu(), "listOffset"));
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT2);
        assertEquals(0, screen());
        assertEquals(30, Phone.get(menu(), "listOffset"));
    }

    @Test
    public void e_aboutShowsItsLinesAndGoesBack() {
        open(4);
        assertEquals(4, screen());
        assertTrue(((java.util.Vector<?>) Phone.getStatic("TextResources", "aboutLines")).size() > 0);
        assertTrue(shows(Phone.paint(), TEXT, 30, 30, 200, 50));
        Phone.press(Phone.SOFT2);
        assertEquals(0, screen());
    }

    @Test
    public void f_downloadOfferGoesBack() {
        open(5);
        assertEquals(7, screen());
        assertTrue(shows(Phone.paint(), TEXT, 0, 100, 240, 140));
        Phone.press(Phone.SOFT2);
        assertEquals(0, screen());
        assertTrue(Phone.requests.isEmpty());
    }

    @Test
    public void g_exitConfirmationGoesBack() {
        open(6);
        assertEquals(6, screen());
        Phone.press(Phone.SOFT2);
        assertEquals(0, screen());
        assertEquals(6, index());
    }

    @Test
    public void h_downloadOfferYesOpensTheSiteAndEnds() throws Exception {
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(7, screen());
        Phone.press(Phone.SOFT1);
        assertTrue((Boolean) Phone.get(Phone.midlet, "destroyed"));
        assertEquals(1, Phone.requests.size());
        assertTrue(Phone.requests.get(0).startsWith("http://"));
    }
}
