/*
 * Checks the rules that the player's moves rest on: the cursor is kept inside the hexagonal board,
 * a ring turns only when all six neighbours exist, the bonus falls as steps rise, clearing a level
 * unlocks at most the next one, and the high score table takes ties and empty names. clearLevel
 * reaches any level in its solved state without turning, by loading it, setting the step count and
 * copying the target into the ball grid.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the player's moves rest on: the board's edges, the ring, scoring and the table. */
public class GameRulesTest extends EmulatorTestCase
{
    @Test
    public void cursorStaysInsideTheHexagon()
    {
        newGame();
        // Starting from row 2, column 4, the cursor is pushed into each edge it meets and then
        // pressed once more against it, where it must stay put.
        int moves[] = {KEY_NUM2, KEY_NUM2, KEY_NUM2, KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM8,
            KEY_NUM8, KEY_NUM8, KEY_NUM8, KEY_NUM8, KEY_NUM4, KEY_NUM4, KEY_NUM4};
        // Rows 0 and 4 reach only columns 2 to 6, while row 2 reaches from column 0 to column 8;
        // presses 3, 6, 11 and 14 are refused at an edge.
        int rows[] = {1, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 4, 4, 4};
        int columns[] = {3, 2, 2, 4, 6, 6, 7, 8, 7, 6, 6, 4, 2, 2};
        for (int i = 0; i < moves.length; i++)
        {
            game.keyPressed(moves[i]);
            assertEquals("row after move " + i, rows[i], menu.cursorRow);
            assertEquals("column after move " + i, columns[i], menu.cursorColumn);
        }
    }

    @Test
    public void noTurnWithoutAFullRingOfNeighbours()
    {
        newGame();
        // On row 0, column 2 the ring would need spots above the top row, and after moving to row
        // 2, column 0 it would need spots left of column 0; neither turn may count a step.
        game.keyPressed(KEY_NUM2);
        game.keyPressed(KEY_NUM2);
        turnRing();
        game.keyPressed(KEY_NUM8);
        game.keyPressed(KEY_NUM8);
        game.keyPressed(KEY_NUM4);
        game.keyPressed(KEY_NUM4);
        turnRing();
        assertEquals(0, menu.cursorColumn);
        assertEquals(0, menu.steps);
    }

    @Test
    public void fewerStepsGiveAHigherBonus()
    {
        newGame();
        // These are the first step counts of each band: up to 10 steps gives 1000, and each
        // further band of ten steps gives 200 less.
        int steps[] = {10, 11, 21, 31, 41};
        int bonus[] = {1000, 800, 600, 400, 200};
        for (int i = 0; i < steps.length; i++)
        {
            int before = menu.score;
            clearLevel(menu.level, steps[i]);
            assertEquals("bonus for " + steps[i] + " steps", bonus[i], menu.score - before);
        }
    }

    @Test
    public void onlyTheNextLevelIsUnlocked()
    {
        newGame();
        // Clearing level 1 with 0 cleared unlocks 1; clearing level 2 with 3 cleared leaves 3 and
        // does not lower it; clearing level 7 gives 7 and wins the game.
        int unlocked[] = {0, 3, 6};
        int levels[] = {1, 2, 7};
        int after[] = {1, 3, 7};
        for (int i = 0; i < levels.length; i++)
        {
            menu.unlockedLevels = unlocked[i];
            clearLevel(levels[i], 0);
            assertEquals("after clearing level " + levels[i], after[i], menu.unlockedLevels);
        }
        assertTrue(menu.gameWon);
    }

    @Test
    public void tiedScoreGoesAheadAndEmptyNameIsStarred()
    {
        menu.highScores = new int[] {900, 700, 500, 300, 100};
        menu.highScoreNames = new String[] {"A", "B", "C", "D", "E"};
        // A score of 500 ties with C's entry and goes ahead of it. The name field is still empty,
        // so the entry is saved as six stars. The score of 50 that follows is below the whole
        // table and changes nothing.
        menu.score = 500;
        game.commandAction(midlet.confirmCommand, game.nameForm);
        menu.score = 50;
        game.commandAction(midlet.confirmCommand, game.nameForm);
        assertArrayEquals(new int[] {900, 700, 500, 500, 300}, menu.highScores);
        assertArrayEquals(new String[] {"A", "B", "******", "C", "D"}, menu.highScoreNames);
    }

    /** Puts the board of level at its target after the given steps and waits for the check. */
    private void clearLevel(int level, int steps)
    {
        menu.level = level;
        // Loading the level resets the step count, so steps is set afterwards; levelComplete is
        // cleared so that the check runs again each time this helper is called.
        game.loadLevel();
        menu.steps = steps;
        menu.ballGrid = solvedGrid();
        menu.levelComplete = false;
        menu.checkPending = true;
        await("the check", () -> !menu.checkPending);
    }
}
