/*
 * Starts the app, checks the first painted frame and which screen is current, then polls until
 * MainCanvas exists and is current in state 4.
 */
import java.awt.image.BufferedImage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {

    /** The credit logo shows centred on black, then MainCanvas's intro (state 4) follows. */
    @Test
    public void creditScreenHandsOverToTheIntro() throws Exception {
        Phone.start();
        BufferedImage credit = Phone.paint();
        assertEquals("GameCanvas", Phone.display().getCurrent().getClass().getName());
        assertEquals(0x000000, Phone.rgb(credit, 5, 5));
        // Black at a corner but grey at 120,160 shows the logo drawn over a black fill.
        assertEquals(0xC8C8C8, Phone.rgb(credit, 120, 160));
        Phone.waitFor("MainCanvas", 5000, () -> Phone.canvas() != null);
        Phone.waitFor("the intro", 5000, () -> Phone.display().getCurrent() == Phone.canvas() && Phone.state() == 4);
    }
}
