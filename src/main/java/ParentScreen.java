import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main menu, drawn over the board's background, and the game state that GameCanvas reads and
 * writes. The high score table and the number of cleared levels are kept in one RecordStore
 * record.
 */
public class ParentScreen extends Canvas
{
    /**
     * Reads back the high score table and unlockedLevels that saveState wrote; a first start has
     * an empty table and no level cleared.
     */
    public ParentScreen(BallMatrix midlet)
    {
        ballMatrix = midlet;
        setFullScreenMode(true);
        // Five entries. The names start empty so that the table can be drawn before anything has
        // been saved.
        highScores = new int[5];
        highScoreNames = new String[] {
            "", "", "", "", ""
        };
        try
        {
            // Passing true creates the store on the first start.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // With no record yet, unlockedLevels stays 0 and the table stays empty.
            if (store.getNumRecords() > 0)
            {
                // The first record added to a new store gets id 1, which saveState relies on too.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Fields must be read in the order saveState writes them: unlockedLevels, then
                // five pairs of score and name.
                unlockedLevels = in.readInt();
                for (int i = 0; i < 5; i++)
                {
                    highScores[i] = in.readInt();
                    highScoreNames[i] = in.readUTF();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // A read that fails partway keeps the entries read before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Writes the high score table and unlockedLevels to the game's one record.
     */
    public void saveState()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(unlockedLevels);
            for (int i = 0; i < 5; i++)
            {
                out.writeInt(highScores[i]);
                out.writeUTF(highScoreNames[i]);
            }
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds the record, which becomes id 1. Every later save overwrites that
            // record, so the store never holds more than one.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Drops the menu's image before the game canvas loads its own.
     */
    public void prepareGame()
    {
        background = null;
    }

    /**
     * Takes the memory of the game's images for the menu's background and starts at the first
     * entry of the main menu.
     */
    protected void showNotify()
    {
        // The game's images are freed before the background is loaded, so both are never held at
        // once.
        ballMatrix.gameCanvas.releaseImages();
        try
        {
            background = Image.createImage("/backimg.jpg");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Coming back from the game always lands on the first entry of the main menu.
        showing = MENU;
        selected = 0;
    }

    /**
     * The entries of the list shown: the main menu, with Continue only while a paused game can be
     * resumed, or the levels from 1 to the first one not yet cleared (at most 7).
     */
    private String[] entries()
    {
        String list[];
        if (showing == LEVELS)
        {
            // With unlockedLevels 2 this lists Levels 1 to 3. Once all seven are cleared it stays
            // at 7.
            list = new String[Math.min(unlockedLevels + 1, 7)];
            for (int i = 0; i < list.length; i++)
                list[i] = (new StringBuffer()).append("Level ").append(i + 1).toString();
            return list;
        }
        // Skipping Continue shifts every index down by one, so that index 0 means New Game.
        int first = resumable ? 0 : 1;
        list = new String[MENU_ENTRIES.length - first];
        for (int i = 0; i < list.length; i++)
            list[i] = MENU_ENTRIES[i + first];
        // Exit is always last, so the Sound entry is always second to last. It reads "On" only for
        // 10.
        list[list.length - 2] = ballMatrix.soundState == 10 ? "Sound: On" : "Sound: Off";
        return list;
    }

    /**
     * Carries out entry index of the list shown. A level is started as a fresh game through the
     * same calls as New Game, with the level set before the grids are loaded.
     */
    private void choose(int index)
    {
        GameCanvas game = ballMatrix.gameCanvas;
        if (showing == LEVELS)
        {
            // startGame begins at level 1, so the chosen level is set after it and before
            // loadLevel reads it.
            game.startGame();
            level = index + 1;
            game.loadLevel();
            ballMatrix.display.setCurrent(game);
            return;
        }
        // Maps the index shown back to its position in MENU_ENTRIES, so the cases stay the same
        // whether Continue is shown or hidden.
        switch (resumable ? index : index + 1)
        {
        case 0:
            game.resumeGame();
            ballMatrix.display.setCurrent(game);
            break;

        case 1:
            game.startGame();
            ballMatrix.display.setCurrent(game);
            break;

        case 2:
            showing = LEVELS;
            selected = 0;
            break;

        case 3:
            showing = SCORES;
            break;

        case 4:
            // Any value other than 10, such as 11, becomes 10.
            ballMatrix.soundState = ballMatrix.soundState == 10 ? 0 : 10;
            break;

        // Exit. notifyDestroyed does not make the host call destroyApp, so state is saved by
        // calling it first.
        default:
            ballMatrix.destroyApp(true);
            ballMatrix.notifyDestroyed();
            break;
        }
        repaint();
    }

    /**
     * UP and DOWN move the selection and FIRE chooses it. On the high score table any key, and on
     * the level list any other key, goes back to the main menu.
     */
    protected void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        // count is taken before choose can switch the list. Adding count - 1 keeps the wrap
        // non-negative: with 5 entries, UP from 0 goes to 4.
        int count = entries().length;
        // && binds tighter than ||: the high score table returns on any key, the level list only
        // on keys other than UP, DOWN and FIRE.
        if (showing == SCORES || showing == LEVELS && action != UP && action != DOWN && action != FIRE)
        {
            showing = MENU;
            selected = 0;
        } else
        if (action == UP)
            selected = (selected + count - 1) % count;
        else if (action == DOWN)
            selected = (selected + 1) % count;
        else if (action == FIRE)
            choose(selected);
        repaint();
    }

    /**
     * A tap on an entry chooses it. On the high score table any tap, and on the level list a tap
     * beside the entries, goes back to the main menu.
     */
    protected void pointerPressed(int x, int y)
    {
        // With LIST_TOP 20 and LINE_HEIGHT 32, y = 57 gives entry 1. Division truncates toward
        // zero, so y = 10 would also give 0; the y >= LIST_TOP test below rules that out.
        int index = (y - LIST_TOP) / LINE_HEIGHT;
        if (showing != SCORES && y >= LIST_TOP && index < entries().length)
        {
            selected = index;
            choose(index);
        } else
        if (showing != MENU)
        {
            showing = MENU;
            selected = 0;
        }
        repaint();
    }

    /**
     * Draws the background and either the high score table or the list shown, the selected entry
     * in bold.
     */
    protected void paint(Graphics g)
    {
        // Clears to black, so nothing is left from before where the background is missing or
        // smaller than the screen.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (background != null)
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        int x = getWidth() / 2;
        if (showing == SCORES)
        {
            for (int i = 0; i < 5; i++)
                TextRenderer.drawText(g, (new StringBuffer()).append(i + 1).append(". ").append(highScoreNames[i]).append("  ").append(highScores[i]).toString(), x, LIST_TOP + i * LINE_HEIGHT, Graphics.TOP | Graphics.HCENTER, TEXT_HEIGHT, false, true);
            return;
        }
        String list[] = entries();
        for (int i = 0; i < list.length; i++)
            TextRenderer.drawText(g, list[i], x, LIST_TOP + i * LINE_HEIGHT, Graphics.TOP | Graphics.HCENTER, TEXT_HEIGHT, i == selected, true);
    }

    public boolean resumable;
    public boolean paused;
    public boolean matched;
    public boolean levelComplete;
    public boolean gameOver;
    public boolean gameWon;
    public boolean finished;
    public boolean inputLocked;
    public boolean checkPending;
    public boolean levelRunning;
    public int level;
    public int score;
    public int steps;
    public int cursorRow;
    public int cursorColumn;
    public int frameCounter;
    public int unlockedLevels;
    public int targetGrid[][];
    public int ballGrid[][];
    public int highScores[];
    public String highScoreNames[];
    private BallMatrix ballMatrix;
    private Image background;
    private int showing;
    private int selected;
    private static final String STORE_NAME = "state";
    private static final String MENU_ENTRIES[] = {
        "Continue", "New Game", "Levels", "High Scores", "Sound", "Exit"
    };
    private static final int MENU = 0;
    private static final int LEVELS = 1;
    private static final int SCORES = 2;
    /**
     * paint lays entries out with LIST_TOP and LINE_HEIGHT, and pointerPressed maps taps back with
     * the same values.
     */
    private static final int LIST_TOP = 20;
    private static final int LINE_HEIGHT = 32;
    private static final int TEXT_HEIGHT = 18;
}
