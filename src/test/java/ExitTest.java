/*
 * Drives a fresh start with sound declined to the exit: Up wraps the cursor to the last entry,
 * then the left soft key accepts both the confirmation (screen 6) and the offer (screen 7), which
 * ends the MIDlet with one platform request.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExitTest {

    /** Exit in the main menu: the confirmation, then yes on the offer of more games. */
    @Test
    public void exitConfirmedThenOfferAcceptedOpensTheSiteAndEnds() throws Exception {
        Phone.toMainMenu(Phone.SOFT2);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.menuScreen());
        Phone.press(Phone.SOFT1);
        assertEquals(7, Phone.menuScreen());
        assertTrue(Phone.shows(Phone.paint(), Phone.TEXT, 0, 100, 240, 170));
        Phone.press(Phone.SOFT1);
        assertTrue((Boolean) Phone.get(Phone.midlet, "destroyed"));
        assertEquals(1, Phone.requests.size());
        assertTrue(Phone.requests.get(0).startsWith("http://"));
    }
}
