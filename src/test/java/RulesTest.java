/*
 * Checks the puzzle rules on PuzzleGame levels that the test builds beside the running MIDlet,
 * which waits in its main menu, so only the test's own calls move them. emptyLevel builds a level
 * on the canvas's engine, empties its board, ends its intro and holds off the automatic shot. drop
 * places a piece at row 12 and calls advanceCells a hundred times, so the piece falls, settles and
 * triggers any pop within those calls. Each test sets up a small board and checks the pieces,
 * types and counts that remain afterwards.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules that play rests on, on levels of the game's own PuzzleGame made beside the running
 * MIDlet (which waits in its main menu), so that no game thread moves them.
 */
public class RulesTest {

    @BeforeClass
    public static void startTheMidlet() throws Exception {
        // emptyLevel needs the engine reached from the canvas, so the MIDlet is first brought to
        // its main menu with sound declined.
        Phone.toMainMenu(Phone.SOFT2);
    }

    /** A level with an empty board, past its intro. */
    static Object emptyLevel(int number) throws Exception {
        // Uses the first public constructor, passing the level number, the canvas's engine and
        // seven numbers as they stand.
        Object level = Phone.gameClass("PuzzleGame").getConstructors()[0].newInstance(number,
                Phone.get(Phone.canvas(), "engine"), 132, 12, 120, 17, 210, 20, 0);
        Phone.call(level, "clearGrid");
        Phone.set(level, "introPlaying", false);
        // A very large countdown keeps any shot from the countdown out of these tests.
        Phone.set(level, "shotCountdown", 100000);
        return level;
    }

    static void place(Object level, int column, int row, int type) {
        assertTrue((Boolean) Phone.call(level, "placePiece", column, row, type));
    }

    /** Shoots a piece of that type into the column and lets it fall until it has settled. */
    static void drop(Object level, int column, int type) {
        // Row 12 lies above the twelve rows 0 to 11 that PlayTest fills, so the piece enters from
        // above and falls.
        place(level, column, 12, type);
        for (int i = 0; i < 100; i++) {
            Phone.call(level, "advanceCells");
        }
    }

    static int type(Object level, int column, int row) {
        return ((int[][]) Phone.get(level, "pieceGrid"))[column][row];
    }

    static int pieces(Object level) {
        return ((Integer) Phone.get(level, "pieceCount")).intValue();
    }

    @Test
    public void connectedGroupsOfFourPopAndSmallerOnesStay() throws Exception {
        Object level = emptyLevel(0);
        // Type 1 forms an L of three at (0,0), (0,1) and (1,0), plus a lone piece at (4,0)
        // touching none of them. Two type-2 pieces in column 3 plus the dropped third make only
        // three, so they stay. Dropping type 1 into column 0 lands at (0,2) and makes four of type
        // 1: 8 - 4 = 4 pieces remain, and each scores 1 + 1, for 8.
        place(level, 0, 0, 1);
        place(level, 0, 1, 1);
        place(level, 1, 0, 1);
        place(level, 3, 0, 2);
        place(level, 3, 1, 2);
        place(level, 4, 0, 1);
        drop(level, 3, 2);
        assertEquals("three of a colour stay", 2, type(level, 3, 2));
        assertEquals(7, pieces(level));
        drop(level, 0, 1);
        assertEquals("the L of four pops, the piece apart stays", 4, pieces(level));
        assertEquals(-1, type(level, 0, 0));
        assertEquals(-1, type(level, 1, 0));
        assertEquals(1, type(level, 4, 0));
        assertEquals("each piece scores its type + 1", 8, Phone.get(level, "comboScore"));
        assertEquals(4, Phone.get(level, "comboCount"));
    }

    @Test
    public void bombClearsTheGroupBelowWhateverItsSize() throws Exception {
        Object level = emptyLevel(0);
        // Three of type 2 are too few to pop, yet the bomb landing on (0,1) removes them and
        // itself, leaving only type 3 at (2,0). A bomb landing on the empty bottom row of column 5
        // removes only itself.
        place(level, 0, 0, 2);
        place(level, 0, 1, 2);
        place(level, 1, 0, 2);
        place(level, 2, 0, 3);
        drop(level, 0, 8);
        assertEquals(1, pieces(level));
        assertEquals(3, type(level, 2, 0));
        drop(level, 5, 8);
        assertEquals("on the bottom row it removes only itself", 1, pieces(level));
    }

    @Test(timeout = 20000)
    public void recolourGivesTheGroupBelowOneNewColour() throws Exception {
        Object level = emptyLevel(0);
        place(level, 0, 0, 2);
        place(level, 0, 1, 2);
        place(level, 1, 0, 2);
        place(level, 2, 0, 3);
        // The recolour piece turns the three of type 2 into one colour from 0 to 7 other than 2,
        // leaves type 3 at (2,0) alone and removes itself, leaving four pieces. With type 2 as the
        // only colour on the board, the pair keeps type 2.
        drop(level, 0, 9);
        assertEquals(4, pieces(level));
        int colour = type(level, 0, 0);
        assertTrue(colour >= 0 && colour < 8);
        assertNotEquals(2, colour);
        assertEquals(colour, type(level, 0, 1));
        assertEquals(colour, type(level, 1, 0));
        assertEquals(3, type(level, 2, 0));

        Object alone = emptyLevel(0);
        place(alone, 0, 0, 2);
        place(alone, 1, 0, 2);
        drop(alone, 0, 9);
        assertEquals("with no other colour on the board the group keeps its own", 2, type(alone, 0, 0));
        assertEquals(2, pieces(alone));
    }

    @Test
    public void flashBombPopsItsWayToTheBottomAndThenItself() throws Exception {
        Object level = emptyLevel(0);
        // Column 0 holds types 1 and 2 in alternation, so it has no group. The flash bomb lands on
        // row 4, pops each piece below it and then itself, leaving only type 3 at (1,0) and (0,0)
        // empty.
        for (int row = 0; row < 4; row++) {
            place(level, 0, row, 1 + row % 2);
        }
        place(level, 1, 0, 3);
        drop(level, 0, 10);
        assertEquals(1, pieces(level));
        assertFalse(((boolean[][]) Phone.get(level, "occupied"))[0][0]);
    }

    @Test
    public void blastPopsTheThreeByThreeAroundIt() throws Exception {
        Object level = emptyLevel(0);
        // The blast lands at (0,2). At the left edge its 3x3 covers columns 0 and 1, rows 1 to 3,
        // so it pops (0,1), (1,1), (1,2) and itself: 7 - 4 = 3 pieces remain, with row 0 and
        // column 2 kept.
        place(level, 0, 0, 1);
        place(level, 0, 1, 2);
        place(level, 1, 0, 3);
        place(level, 1, 1, 4);
        place(level, 1, 2, 5);
        place(level, 2, 0, 6);
        drop(level, 0, 11);
        assertEquals("at the left edge: its own column and the next, rows 1 to 3; column 2 stays", 3, pieces(level));
        assertEquals(1, type(level, 0, 0));
        assertEquals(3, type(level, 1, 0));
        assertEquals(6, type(level, 2, 0));
    }

    @Test
    public void levelIsClearedWhenPiecesLieLowOrFewColoursRemain() throws Exception {
        Object level = emptyLevel(0);
        // update checks whether the level is cleared. Pieces only in rows 0 and 1 clear it
        // whatever their colours. With a piece in row 2, three colours block clearing and two
        // allow it, shown once popAt removes the type 2. A piece in row 3 blocks clearing even
        // with two colours.
        place(level, 0, 0, 0);
        place(level, 0, 1, 1);
        place(level, 1, 0, 2);
        Phone.call(level, "update");
        assertTrue("nothing above row 1", (Boolean) Phone.get(level, "showingResult"));

        Phone.set(level, "showingResult", false);
        place(level, 0, 2, 1);
        Phone.call(level, "update");
        assertFalse("three colours up to row 2", (Boolean) Phone.get(level, "showingResult"));

        Phone.call(level, "popAt", 1, 0);
        Phone.call(level, "update");
        assertTrue("two colours up to row 2", (Boolean) Phone.get(level, "showingResult"));

        Phone.set(level, "showingResult", false);
        place(level, 0, 3, 0);
        Phone.call(level, "update");
        assertFalse("two colours up to row 3", (Boolean) Phone.get(level, "showingResult"));
    }

    @Test
    public void nextPieceIsAColourOnTheBoard() throws Exception {
        Object level = emptyLevel(0);
        // A single piece of type 5 is the board's only colour, so each of twenty picks must return
        // 5.
        place(level, 6, 0, 5);
        for (int i = 0; i < 20; i++) {
            assertEquals(5, Phone.call(level, "pickPiece"));
        }
    }
}
