import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it builds the main menu and the game canvas, plays the game's
 * sounds and holds the settings that both screens share.
 */
public class BallMatrix extends MIDlet
{
    /**
     * Creates the name-entry confirm command before the game canvas, which adds it to its form.
     */
    public BallMatrix()
    {
        // The name-entry confirm command; it must exist before the game canvas is built.
        confirmCommand = new Command("OK", Command.OK, 1);
        pauseKey = -7;
        // Sound starts on. playSound plays only while this is 10 or 11, and the menu's Sound entry
        // switches it between 10 and 0.
        soundState = 10;
        // One slot per sound id, so ids run from 0 to 4. An id outside that range throws inside
        // the try and is only printed.
        players = new Player[5];
    }

    /**
     * On the first call builds the main menu and the game canvas and shows the menu; after
     * pauseApp nothing is created again.
     */
    public void startApp()
    {
        // The host may call startApp again after pauseApp. Building a second menu and canvas would
        // replace the screens the game state lives in.
        if (controller != null)
            return;
        display = Display.getDisplay(this);
        // A static copy, so that the static onPaint can reach the Display.
        backlight = display;
        controller = new ParentScreen(this);
        // The instance is not kept here; gameCanvas is only assigned in setGameCanvas.
        new GameCanvas(this, controller);
        showMainMenu();
    }

    public void pauseApp()
    {
    }

    /**
     * Saves the high score table and the unlocked levels before the program ends.
     */
    public void destroyApp(boolean unconditional)
    {
        controller.saveState();
    }

    /**
     * Keeps the game canvas, puts it in full-screen mode and reads the screen size from it.
     */
    public void setGameCanvas(GameCanvas canvas)
    {
        gameCanvas = canvas;
        canvas.setFullScreenMode(true);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
    }

    public void showMainMenu()
    {
        display.setCurrent(controller);
    }

    /**
     * Starts sound id (2 music, looping; 3 level complete and 4 game over, once) from "/id.mid"
     * while sound is on. A sound that already plays is left alone; a Player that cannot be made or
     * started is printed and skipped.
     */
    public void playSound(int id)
    {
        if (soundState != 10 && soundState != 11)
            return;
        try
        {
            if (players[id] == null)
            {
                // Sound 2 is read from "/2.mid".
                players[id] = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer()).append("/").append(id).append(".mid").toString()), "audio/midi");
                // A loop count of -1 repeats the music until it is stopped.
                players[id].setLoopCount(id == 2 ? -1 : 1);
            }
            // A started sound is not restarted, so asking again while it plays does not cut it
            // off.
            if (players[id].getState() != Player.STARTED)
                players[id].start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops sound id if it plays.
     */
    public void stopSound(int id)
    {
        try
        {
            if (players[id] != null && players[id].getState() == Player.STARTED)
                players[id].stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called first on every frame of the game: keeps the backlight lit while the game is drawn.
     */
    public static void onPaint()
    {
        // Null until startApp has run.
        if (backlight != null)
            backlight.flashBacklight(5000);
    }

    public Display display;
    public GameCanvas gameCanvas;
    public ParentScreen controller;
    public Command confirmCommand;
    public int screenWidth;
    public int screenHeight;
    public int pauseKey;
    public int soundState;
    private Player players[];
    private static Display backlight;
}
