/*
 * Plays one game, from New game to exit, in a single start of the MIDlet with sound on. The tests
 * run in name order because each continues from the screen, level and record that the previous one
 * left. Boards are set up while the in-game menu holds the level still: the test calls the level's
 * own clearGrid and placePiece, writes fields such as currentPiece, then resumes with Continue.
 * Progress is read from the canvas state, the level's fields and the engine player's state. The
 * GameRecord store is checked directly after a level is passed and after New game deletes it.
 */
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A game played from New game on, in one start of the MIDlet with music on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static Object level() {
        return Phone.get(Phone.canvas(), "levelScreen");
    }

    static int intOf(Object target, String name) {
        return ((Integer) Phone.get(target, name)).intValue();
    }

    /**
     * getState is the MIDP Player's, so 400 means started (the music plays) and 300 means
     * prefetched (the music is stopped).
     */
    static int playerState() {
        return ((Integer) Phone.call(Phone.get(Phone.canvas(), "engine.player"), "getState")).intValue();
    }

    /** Waits until a level is in play and takes keys: its intro scroll runs as it is painted. */
    static Object waitForPlay() throws Exception {
        // The level must exist, be running and have finished its intro while the canvas is in
        // state 3, which is play.
        Phone.waitFor("a level in play", 10000, () -> Phone.state() == 3 && level() != null
                && (Boolean) Phone.get(level(), "running") && !(Boolean) Phone.get(level(), "introPlaying"));
        return level();
    }

    /** Opens the in-game menu, where the level stands still, so its board can be set up. */
    static Object pauseInMenu() throws Exception {
        Object level = level();
        Phone.press(Phone.STAR);
        Phone.waitFor("the in-game menu", 2000, () -> Phone.state() == 0 && !(Boolean) Phone.get(level, "inMenu"));
        return level;
    }

    /** Continue in the in-game menu: play goes on. */
    static void continuePlay() throws Exception {
        // Continue is entry 0 of the in-game menu, so the cursor has to still be there.
        assertEquals(0, Phone.menuIndex());
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", 2000, () -> Phone.state() == 3);
    }

    /** Back to menu in the in-game menu, and yes on its confirmation. */
    static void backToMainMenu() throws Exception {
        pauseInMenu();
        assertEquals("music pauses in the menu", 300, playerState());
        // Three Downs from Continue reach Back to menu. Its confirmation is screen 8, and yes
        // drops the level and returns to the main menu, state 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.menuScreen());
        Phone.press(Phone.SOFT1);
        assertEquals(1, Phone.state());
        assertNull(level());
    }

    static void place(Object level, int column, int row, int type) {
        assertTrue((Boolean) Phone.call(level, "placePiece", column, row, type));
    }

    static byte[] record() throws Exception {
        // Record 1 holds the saved game. Because the store is opened without create, a missing
        // store throws RecordStoreNotFoundException, which h_ expects.
        RecordStore store = RecordStore.openRecordStore("GameRecord", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void a_newGameStartsLevelZeroWithMusic() throws Exception {
        // The left soft key answers yes to the sound question, so music plays once the level
        // starts.
        Phone.toMainMenu(Phone.SOFT1);
        assertTrue((Boolean) Phone.getStatic("MainCanvas", "soundEnabled"));
        Phone.press(Phone.FIRE);
        Object level = waitForPlay();
        assertEquals(0, intOf(level, "level"));
        assertEquals("nine starting rows of 14", 126, intOf(level, "pieceCount"));
        int bottomLeft = Phone.rgb(Phone.paint(), 20, 230);
        // The bottom-left cell shows one of the three listed piece colours, so the board has been
        // painted.
        assertTrue(Arrays.asList(0xDC2828, 0x28C828, 0x2850E6).contains(bottomLeft));
        assertEquals("music plays", 400, playerState());
    }

    @Test
    public void b_playMovesShootsAndPopsGroups() throws Exception {
        Object level = level();
        Phone.press(Phone.LEFT);
        // The player starts in column 4. Left and '7' each move it one column left; Right and '6'
        // each move it one column right.
        assertEquals(3, intOf(level, "playerColumn"));
        Phone.press('7');
        assertEquals(2, intOf(level, "playerColumn"));
        Phone.press(Phone.RIGHT);
        Phone.press('6');
        assertEquals(4, intOf(level, "playerColumn"));

        pauseInMenu();
        // Six full rows alternate types 0 and 2, so no group forms. Three pieces of type 1 sit in
        // column 4, rows 6 to 8, so a shot of type 1 lands on row 9 as the fourth. That makes 84 +
        // 3 + 1 = 88 pieces, and the pop leaves 84. The large shotCountdown holds off the
        // automatic shot until the end of the test.
        Phone.call(level, "clearGrid");
        for (int column = 0; column < 14; column++) {
            for (int row = 0; row < 6; row++) {
                place(level, column, row, 2 * ((column + row) % 2));
            }
        }
        for (int row = 6; row < 9; row++) {
            place(level, 4, row, 1);
        }
        Phone.set(level, "currentPiece", 1);
        Phone.set(level, "shotCountdown", 1000);
        continuePlay();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the group of four to pop", 3000, () -> intOf(level, "pieceCount") == 84);
        assertEquals("(2 x 4 pieces) x 4 x 10", 320, intOf(level, "score"));

        Phone.set(level, "currentPiece", 3);
        Phone.press('5');
        // '5' fires as Fire does. The type-3 piece settles at column 4, row 6, on top of what is
        // left of the column, and the count goes from 84 to 85.
        Phone.waitFor("the shot to settle", 3000, () -> ((int[][]) Phone.get(level, "pieceGrid"))[4][6] == 3
                && ((boolean[][]) Phone.get(level, "occupied"))[4][6] && !(Boolean) Phone.get(level, "shooting"));
        assertEquals(85, intOf(level, "pieceCount"));
        // With no key pressed, the countdown fires one more piece within eight seconds.
        Phone.waitFor("a shot by the countdown", 8000, () -> intOf(level, "pieceCount") == 86);
    }

    @Test
    public void c_levelClearedShowsPassAndSavesRecord() throws Exception {
        Object level = pauseInMenu();
        // A set score and an empty board pass level 0 as soon as play resumes.
        Phone.set(level, "score", 1234560);
        Phone.call(level, "clearGrid");
        continuePlay();
        Phone.waitFor("the pass banner", 3000, () -> Phone.rgb(Phone.paint(), 120, 160) == 0x1EC81E);
        Phone.waitFor("level 1", 10000, () -> intOf(level, "level") == 1 && intOf(level, "pieceCount") == 126);
        assertTrue((Boolean) Phone.getStatic("MainCanvas", "recordSaved"));
        // The nine bytes match level 1 followed by the score 1234560 written as eight decimal
        // digits: 0 1 2 3 4 5 6 0.
        assertArrayEquals(new byte[] {1, 0, 1, 2, 3, 4, 5, 6, 0}, record());
    }

    @Test
    public void d_continueLoadsTheRecord() throws Exception {
        waitForPlay();
        backToMainMenu();
        assertEquals(0, Phone.menuIndex());
        assertEquals("the Continue row shows", 0xAAAAAA, Phone.rgb(Phone.paint(), 200, 135));
        // Because savedScore is zeroed first, the 1234560 seen below is not that field's value.
        Phone.set(Phone.canvas(), "savedScore", 0);
        Phone.press(Phone.FIRE);
        Object level = waitForPlay();
        assertEquals(1, intOf(level, "level"));
        assertEquals(1234560, intOf(level, "score"));
    }

    @Test
    public void e_interruptionPausesAndStarResumes() throws Exception {
        Object level = level();
        // Showing a Form hides the canvas as an incoming call would. The canvas goes to state 10
        // and the music stops at 300.
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor("the pause", 2000, () -> Phone.state() == 10);
        assertEquals(300, playerState());
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) Phone.canvas());
        Phone.waitFor("the canvas", 2000, () -> Phone.display().getCurrent() == Phone.canvas());
        // The pause screen is checked on a shorter 240x300 display, and the size is restored
        // before play resumes.
        Phone.resize(240, 300);
        BufferedImage paused = Phone.paint();
        assertEquals(0x000000, Phone.rgb(paused, 5, 5));
        assertTrue("the pause screen follows a resized display", Phone.shows(paused, Phone.TEXT, 0, 120, 240, 170));
        Phone.resize(240, 320);
        // Star resumes play straight to state 3, and the music restarts shortly after.
        Phone.press(Phone.STAR);
        assertEquals(3, Phone.state());
        Phone.waitFor("the music", 1000, () -> playerState() == 400);
        int column = intOf(level, "playerColumn");
        Phone.press(Phone.LEFT);
        assertEquals("play goes on", column - 1, intOf(level, "playerColumn"));
    }

    @Test
    public void f_inGameMenuContinueMusicHelp() throws Exception {
        Object level = level();
        Phone.press(Phone.SOFT1);
        Phone.waitFor("the in-game menu", 2000, () -> Phone.state() == 0 && !(Boolean) Phone.get(level, "inMenu"));
        assertEquals(0x9696BE, Phone.rgb(Phone.paint(), 200, 140));
        // Down and Fire open Music (screen 2); Fire there turns sound off and Fire again turns it
        // on, and the right soft key goes back. Down then reaches Help (screen 3), and two Ups
        // return the cursor to Continue.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.menuScreen());
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.getStatic("MainCanvas", "soundEnabled"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.menuScreen());
        Phone.press(Phone.SOFT2);
        assertEquals(0, Phone.menuScreen());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        continuePlay();
        Phone.waitFor("the music", 1000, () -> playerState() == 400);
        int column = intOf(level, "playerColumn");
        Phone.press(Phone.RIGHT);
        assertEquals(column + 1, intOf(level, "playerColumn"));
    }

    @Test
    public void g_shotIntoFullColumnEndsTheGame() throws Exception {
        Object level = pauseInMenu();
        Object menu = Phone.get(Phone.canvas(), "menu");
        int column = intOf(level, "playerColumn");
        Phone.call(level, "clearGrid");
        // Twelve alternating pieces fill the player's column from row 0 to row 11, so no group
        // forms and the next shot into that column ends the game.
        for (int row = 0; row < 12; row++) {
            place(level, column, row, 1 + row % 2);
        }
        continuePlay();
        Phone.press(Phone.FIRE);
        Phone.waitFor("game over", 2000, () -> (Boolean) Phone.get(level, "gameOver"));
        Phone.waitFor("the board to pop", 2000, () -> intOf(level, "pieceCount") == 0);
        // A menu object other than the one open before shows that the canvas has built a fresh
        // main menu.
        Phone.waitFor("the main menu", 10000, () -> Phone.state() == 1 && Phone.get(Phone.canvas(), "menu") != menu);
    }

    @Test
    public void h_newGameWithRecordAsksThenDeletesIt() throws Exception {
        // After game over the record exists, so the cursor stands on Continue (entry 0). New game
        // at entry 1 first asks on screen 9, and yes deletes the record.
        assertEquals(0, Phone.menuIndex());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.menuScreen());
        Phone.press(Phone.SOFT1);
        Object level = waitForPlay();
        assertEquals(0, intOf(level, "level"));
        assertEquals(0, intOf(level, "score"));
        assertFalse((Boolean) Phone.getStatic("MainCanvas", "recordSaved"));
        try {
            record();
            fail("the record store is deleted");
        } catch (RecordStoreNotFoundException expected) {
        }
    }

    @Test
    public void i_lastLevelShowsAllPassThenNewGameStartsAgain() throws Exception {
        Object level = pauseInMenu();
        // Level 9 is the last one here: clearing it shows the all-pass banner and returns to the
        // main menu with no level.
        Phone.set(level, "level", 9);
        Phone.call(level, "clearGrid");
        continuePlay();
        Phone.waitFor("the all-pass banner", 3000, () -> Phone.rgb(Phone.paint(), 120, 160) == 0x1EC8C8);
        Phone.waitFor("the main menu", 10000, () -> Phone.state() == 1);
        assertNull(level());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Object next = waitForPlay();
        assertEquals(0, intOf(next, "level"));
        assertEquals(126, intOf(next, "pieceCount"));
    }

    @Test
    public void j_musicResumesAfterPauseAppAndStartApp() throws Exception {
        // Back to menu leaves the engine without a player. startApp on an already started MIDlet
        // calls the canvas's checkResume, which brings the music back to 400.
        backToMainMenu();
        assertNull(Phone.get(Phone.canvas(), "engine.player"));
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        assertEquals(400, playerState());
    }

    @Test
    public void k_exitFromInGameMenuOfferDeclinedEnds() throws Exception {
        // Fire on New game starts level 0 again.
        assertEquals(1, Phone.menuIndex());
        Phone.press(Phone.FIRE);
        waitForPlay();
        pauseInMenu();
        // Four Downs reach Exit in the in-game menu. Its confirmation and offer are screens 6 and
        // 7, and declining the offer with the right soft key ends the MIDlet with no request.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.menuScreen());
        Phone.press(Phone.SOFT1);
        assertEquals(7, Phone.menuScreen());
        assertTrue(Phone.shows(Phone.paint(), Phone.TEXT, 0, 100, 240, 170));
        Phone.press(Phone.SOFT2);
        assertTrue((Boolean) Phone.get(Phone.midlet, "destroyed"));
        assertTrue(Phone.requests.isEmpty());
    }
}
