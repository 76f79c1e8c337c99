import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator headless once with the project's handset, then gives each test a fresh
 * BallMatrix started as the host starts it, with its menu and game canvas.
 */
public abstract class EmulatorTestCase
{
    /**
     * Static, so the emulator boots once per JVM however many tests and classes run.
     */
    private static boolean booted;

    protected BallMatrix midlet;
    protected ParentScreen menu;
    protected GameCanvas game;
    private Graphics screen;

    @Before
    public void startMidlet()
    {
        if (!booted)
        {
            Headless.main(new String[] {"--device", "handset/device.xml", "BallMatrix"});
            booted = true;
        }
        midlet = new BallMatrix();
        midlet.startApp();
        menu = midlet.controller;
        game = midlet.gameCanvas;
        // An off-screen 320 by 240 target for the frames that paintUntil draws.
        screen = Image.createImage(320, 240).getGraphics();
    }

    /** Lets this test's game thread leave its loop. */
    @After
    public void stopGame()
    {
        game.thread = null;
        // Pausing as well, so the game's state stops changing while the next test sets up.
        menu.paused = true;
    }

    /** Taps entry index of the menu's list once the menu is shown. */
    protected void tapEntry(int index)
    {
        awaitShown(menu);
        // x 160 is the centre of 320. y = 25 + index * 32 falls 5 pixels into the entry's 32-pixel
        // line below LIST_TOP 20.
        menu.pointerPressed(160, 25 + index * 32);
    }

    /** Starts level 1 from the menu's New Game entry, with no paused game to continue. */
    protected void newGame()
    {
        // With Continue hidden, entry 0 is New Game.
        tapEntry(0);
        awaitShown(game);
    }

    /** Paints frames as the display would until the condition holds. */
    protected void paintUntil(String what, BooleanSupplier condition)
    {
        waitFor(what, condition, true);
    }

    protected void await(String what, BooleanSupplier condition)
    {
        waitFor(what, condition, false);
    }

    protected void awaitShown(Object displayable)
    {
        await(displayable + " shown", () -> midlet.display.getCurrent() == displayable);
    }

    /** Turns the ring around the cursor once and waits until the board has been checked. */
    protected void turnRing()
    {
        game.keyPressed(KEY_NUM5);
        // Waits for both the rotation and the board check, so that steps and flags are final.
        await("the turn", () -> !game.rotating && !menu.checkPending);
    }

    /** A copy of the level's target, which completes the level once it is checked. */
    protected int[][] solvedGrid()
    {
        // Each row is cloned, so editing the copy leaves the target untouched.
        int grid[][] = new int[5][];
        for (int row = 0; row < 5; row++)
            grid[row] = menu.targetGrid[row].clone();
        return grid;
    }

    private void waitFor(String what, BooleanSupplier condition, boolean painting)
    {
        // Each wait gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // Frames move on only as they are painted here, since no screen paints this canvas.
            if (painting)
                game.paint(screen);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
