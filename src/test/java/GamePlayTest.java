/*
 * Drives the game the way a player would, through key presses, taps and commands on the menu and
 * game canvas that EmulatorTestCase starts fresh for each test, then checks the game state kept in
 * ParentScreen's public fields. To reach a state quickly, some tests write those fields directly,
 * such as a grid copied from the target or a step count of 49. Work done on the game's own thread
 * is awaited; paintUntil also paints frames while it waits for the next level, the menu or name
 * entry.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** One test for each thing a player does, through the classes as BallMatrix joins them. */
public class GamePlayTest extends EmulatorTestCase
{
    @Test
    public void startShowsTheMainMenu()
    {
        awaitShown(menu);
    }

    @Test
    public void newGameLoadsLevelOne()
    {
        // Setting a level other than 1 first shows that New Game resets the level to 1 rather than
        // keeping it.
        menu.level = 5;
        newGame();
        assertEquals(1, menu.level);
        // On level 1 a ball of colour 1 starts at row 2, column 6, its target spot is row 2,
        // column 4, and the cursor starts on that spot.
        assertEquals(1, menu.ballGrid[2][6]);
        assertEquals(1, menu.targetGrid[2][4]);
        assertEquals(2, menu.cursorRow);
        assertEquals(4, menu.cursorColumn);
    }

    @Test
    public void numberKeysMoveTheCursor()
    {
        newGame();
        // Columns step by two within a row, so from row 2, column 4, key 8 goes to row 3, column
        // 5, key 2 returns to row 2, column 4, and key 4 goes to column 2.
        game.keyPressed(KEY_NUM8);
        assertEquals(3, menu.cursorRow);
        assertEquals(5, menu.cursorColumn);
        game.keyPressed(KEY_NUM2);
        game.keyPressed(KEY_NUM4);
        assertEquals(2, menu.cursorRow);
        assertEquals(2, menu.cursorColumn);
        game.keyPressed(KEY_NUM6);
        assertEquals(4, menu.cursorColumn);
    }

    @Test
    public void fireTurnsTheRingOfSix()
    {
        newGame();
        // The six neighbours of the cursor at row 2, column 4, in turning order; numbering them 1
        // to 6 makes the direction of the turn visible.
        int ring[][] = {{2, 2}, {1, 3}, {1, 5}, {2, 6}, {3, 5}, {3, 3}};
        for (int i = 0; i < 6; i++)
            menu.ballGrid[ring[i][0]][ring[i][1]] = i + 1;
        turnRing();
        assertEquals(1, menu.steps);
        // Each spot ends up with the ball from the next spot in the ring, so the spot that held 1
        // now holds 2, and the last spot holds 1.
        int expected[] = {2, 3, 4, 5, 6, 1};
        for (int i = 0; i < 6; i++)
            assertEquals(expected[i], menu.ballGrid[ring[i][0]][ring[i][1]]);
    }

    @Test
    public void solvedLevelAddsBonusAndLoadsTheNext()
    {
        newGame();
        // Moving to row 3, column 5 and turning once solves level 1; with a single step the bonus
        // is the full 1000.
        game.keyPressed(KEY_NUM8);
        turnRing();
        assertTrue(menu.levelComplete);
        assertEquals(1000, menu.score);
        paintUntil("level 2", () -> menu.level == 2);
        assertFalse(menu.levelComplete);
        assertEquals(2, menu.targetGrid[2][2]);
        assertEquals(0, menu.steps);
    }

    @Test
    public void fiftyStepsEndTheGame()
    {
        newGame();
        // Step 49 plus one turn reaches the limit of 50, and the game that ends this way cannot be
        // continued from the menu.
        menu.steps = 49;
        turnRing();
        assertTrue(menu.gameOver);
        paintUntil("the menu", () -> midlet.display.getCurrent() == menu);
        assertFalse(menu.resumable);
    }

    @Test
    public void winningLevelSevenAsksForAName() throws Exception
    {
        winLevelSeven();
        paintUntil("name entry", () -> midlet.display.getCurrent() == game.nameForm);
        // Gives the form time to settle before its focus is read from the emulator's private Form
        // field, where index 0 is the name field.
        Thread.sleep(300);
        Field focus = Form.class.getDeclaredField("focusItemIndex");
        focus.setAccessible(true);
        assertEquals("the name field takes keys", 0, focus.getInt(game.nameForm));
    }

    @Test
    public void pauseDuringTheWinOverlayStillAsksForAName() throws Exception
    {
        winLevelSeven();
        // The pause key is pressed while the win is still being shown; name entry must appear
        // anyway and still be current 300 ms later.
        game.keyPressed(midlet.pauseKey);
        awaitShown(game.nameForm);
        Thread.sleep(300);
        assertSame("the menu does not replace name entry", game.nameForm, midlet.display.getCurrent());
    }

    private void winLevelSeven()
    {
        newGame();
        menu.level = 7;
        // Jumps straight to level 7 and loads its grids, then marks the board for a check so that
        // it is won without a turn.
        game.loadLevel();
        menu.ballGrid = solvedGrid();
        menu.checkPending = true;
        await("the win", () -> menu.gameWon);
    }

    @Test
    public void enteredNameGoesIntoTheTableInOrder()
    {
        midlet.display.setCurrent(game.nameForm);
        awaitShown(game.nameForm);
        // A score of 600 goes between 700 and 500, so 500 and 300 move down one place each and 100
        // drops off the table.
        menu.highScores = new int[] {900, 700, 500, 300, 100};
        menu.score = 600;
        game.nameField.setString("ANN");
        game.commandAction(midlet.confirmCommand, game.nameForm);
        assertArrayEquals(new int[] {900, 700, 600, 500, 300}, menu.highScores);
        assertEquals("ANN", menu.highScoreNames[2]);
        awaitShown(menu);
    }

    @Test
    public void pauseThenContinueGoesOnWhereTheGameStopped()
    {
        newGame();
        game.keyPressed(KEY_NUM8);
        // Pauses after the cursor has moved to row 3, so the check on cursorRow after Continue
        // shows that the game kept its state.
        game.keyPressed(midlet.pauseKey);
        awaitShown(menu);
        assertTrue(menu.resumable);
        // Continue is the first entry while a game can be resumed, and key 5 chooses it as FIRE.
        menu.keyPressed(KEY_NUM5);
        awaitShown(game);
        assertFalse(menu.paused);
        assertEquals(3, menu.cursorRow);
        turnRing();
        assertEquals(1, menu.steps);
    }

    @Test
    public void levelsStartsAChosenUnlockedLevel()
    {
        // With two levels cleared, the level list shows Level 1 to Level 3.
        menu.unlockedLevels = 2;
        menu.score = 400;
        // tapEntry(i) presses at y = 25 + 32i, and (25 + 32i - 20) / 32 gives entry i. With no
        // game to continue, entry 1 is Levels and entry 2 of that list is Level 3. The earlier
        // score of 400 must be reset to 0.
        tapEntry(1);
        tapEntry(2);
        awaitShown(game);
        assertEquals(3, menu.level);
        assertEquals(3, menu.targetGrid[1][3]);
        assertEquals(0, menu.score);
    }

    @Test
    public void soundEntrySwitchesSoundOffAndOn()
    {
        // With no game to continue, entry 3 is Sound, which switches soundState between 10 and 0.
        tapEntry(3);
        assertEquals(0, midlet.soundState);
        tapEntry(3);
        assertEquals(10, midlet.soundState);
    }

    @Test
    public void savedStateIsReadByANewMenu()
    {
        menu.unlockedLevels = 4;
        menu.highScores[0] = 1800;
        menu.highScoreNames[0] = "BOB";
        menu.saveState();
        // A new menu reads the record that saveState just wrote.
        ParentScreen restarted = new ParentScreen(midlet);
        assertEquals(4, restarted.unlockedLevels);
        assertEquals(1800, restarted.highScores[0]);
        assertEquals("BOB", restarted.highScoreNames[0]);
    }

    @Test
    public void tapOnAnIconAndADragMoveTheCursor()
    {
        newGame();
        // A tap on the board moves the cursor to row 3; a press followed by a drag 80 pixels up
        // leaves it on row 4.
        game.pointerPressed(20, 45);
        assertEquals(3, menu.cursorRow);
        game.pointerPressed(100, 200);
        game.pointerDragged(100, 120);
        assertEquals(4, menu.cursorRow);
    }
}
