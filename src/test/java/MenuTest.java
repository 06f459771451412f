/*
 * Walks one start of the MIDlet, with no saved record, through the intro and each entry of the
 * main menu. The tests run in name order because each one begins where the previous one left the
 * menu. The intro test starts the MIDlet and answers the sound question. Later tests read the
 * menu's cursor and screen through Phone's reflection and look for painted colours inside fixed
 * rectangles. The last test accepts the download offer, which ends the MIDlet.
 */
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
    /**
     * The flag is a static of the game's MainCanvas, so it is read through the MIDlet's class
     * loader rather than this test's.
     */
    static boolean soundEnabled() {
        return ((Boolean) Phone.getStatic("MainCanvas", "soundEnabled")).booleanValue();
    }

    /** Moves the cursor to the entry and selects it. */
    static void open(int entry) {
        // Capped at seven presses, so an entry the cursor never reaches fails on the next
        // assertion instead of looping; each Down moves the cursor one entry.
        for (int i = 0; i < 7 && Phone.menuIndex() < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_introAsksForSoundThenShowsTheMenu() throws Exception {
        Phone.start();
        // The first logo is up once the MIDlet's canvas field is set and that canvas is the one
        // displayed.
        Phone.waitFor("the first logo", 10000, () -> Phone.canvas() != null && Phone.display().getCurrent() == Phone.canvas());
        BufferedImage logo = Phone.paint();
        assertEquals(0xE68C1E, Phone.rgb(logo, 120, 160));
        assertEquals(0x000000, Phone.rgb(logo, 5, 5));
        Phone.waitFor("the sound question", 5000, () -> !((Boolean) Phone.getStatic("SplashScreen", "isFirstLogoShowing")).booleanValue());
        assertEquals(0x5A5A5A, Phone.rgb(Phone.paint(), 5, 315));
        // The right soft key on the sound question turns sound off, and c_ depends on that when
        // its first Fire turns sound on.
        Phone.press(Phone.SOFT2);
        assertFalse(soundEnabled());
        Phone.waitFor("the logo animation", 2000, () -> Phone.rgb(Phone.paint(), 5, 5) == 0x141E50);
        Phone.waitForMainMenu();
        assertEquals(0x144628, Phone.rgb(Phone.paint(), 5, 300));
    }

    @Test
    public void b_mainMenuWrapsPastTheHiddenContinue() {
        // Without a record the cursor starts on entry 1 and the Continue row (entry 0) is not
        // painted. Up from 1 wraps to 6 and Down from 6 returns to 1, so entry 0 is skipped both
        // ways; '8' and '2' step like Down and Up.
        assertEquals(1, Phone.menuIndex());
        BufferedImage image = Phone.paint();
        assertFalse("no Continue row without a record", Phone.shows(image, 0xAAAAAA, 147, 125, 237, 150));
        assertTrue(Phone.shows(image, 0xAAAAAA, 147, 155, 237, 180));
        Phone.press(Phone.UP);
        assertEquals(6, Phone.menuIndex());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.menuIndex());
        Phone.press('8');
        assertEquals(2, Phone.menuIndex());
        Phone.press('2');
        assertEquals(1, Phone.menuIndex());
    }

    @Test
    public void c_musicScreenTogglesSound() {
        // Fire on the music screen turns sound on and '1' turns it off. The right soft key returns
        // to the main menu (screen 0) and leaves sound off.
        open(2);
        assertEquals(2, Phone.menuScreen());
        assertTrue(Phone.shows(Phone.paint(), Phone.TEXT, 0, 150, 240, 180));
        Phone.press(Phone.FIRE);
        assertTrue(soundEnabled());
        Phone.press('1');
        assertFalse(soundEnabled());
        Phone.press(Phone.SOFT2);
        assertEquals(0, Phone.menuScreen());
        assertFalse(soundEnabled());
    }

    @Test
    public void d_helpScrollsItsLinesAndGoesBack() {
        open(3);
        assertEquals(3, Phone.menuScreen());
        // The offset moves 30 pixels a step. One Down gives 0, and further Downs stop at 240 minus
        // 30 per line; with 12 lines, for example, that is 240 - 360 = -120.
        int lines = ((java.util.Vector<?>) Phone.getStatic("TextResources", "helpLines")).size();
        assertTrue("Help has more lines than the list shows", lines > 8);
        assertTrue(Phone.shows(Phone.paint(), Phone.TEXT, 30, 30, 200, 60));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(Phone.menu(), "listOffset"));
        for (int i = 0; i < lines; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("scrolling stops with the last line in the list", 240 - 30 * lines, Phone.get(Phone.menu(), "listOffset"));
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT2);
        assertEquals(0, Phone.menuScreen());
        // After leaving Help the offset reads 30 again.
        assertEquals(30, Phone.get(Phone.menu(), "listOffset"));
    }

    @Test
    public void e_aboutShowsItsLinesAndGoesBack() {
        open(4);
        assertEquals(4, Phone.menuScreen());
        assertEquals("read past the blank line before it, down to its last line with no newline after it",
                6, ((java.util.Vector<?>) Phone.getStatic("TextResources", "aboutLines")).size());
        assertTrue(Phone.shows(Phone.paint(), Phone.TEXT, 30, 30, 200, 50));
        Phone.press(Phone.SOFT2);
        assertEquals(0, Phone.menuScreen());
    }

    @Test
    public void f_downloadOfferGoesBack() {
        open(5);
        assertEquals(7, Phone.menuScreen());
        assertTrue(Phone.shows(Phone.paint(), Phone.TEXT, 0, 100, 240, 140));
        Phone.press(Phone.SOFT2);
        assertEquals(0, Phone.menuScreen());
        // Declining the offer makes no platform request.
        assertTrue(Phone.requests.isEmpty());
    }

    @Test
    public void g_exitConfirmationGoesBack() {
        open(6);
        assertEquals(6, Phone.menuScreen());
        Phone.press(Phone.SOFT2);
        assertEquals(0, Phone.menuScreen());
        // Going back keeps the cursor on Exit (entry 6). h_ depends on this: one Up from there
        // lands on entry 5, the download offer.
        assertEquals(6, Phone.menuIndex());
    }

    @Test
    public void h_downloadOfferYesOpensTheSiteAndEnds() throws Exception {
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.menuScreen());
        Phone.press(Phone.SOFT1);
        assertTrue((Boolean) Phone.get(Phone.midlet, "destroyed"));
        assertEquals(1, Phone.requests.size());
        assertTrue(Phone.requests.get(0).startsWith("http://"));
    }
}
