/*
 * Runs a puzzle in which the player rotates the six balls around a cursor on a 5-row by 9-column
 * board until the ball grid equals the target grid, over seven levels. In both grids -1 marks a
 * cell that does not exist. Keys, commands and touch rectangles all end up in keyPressed, which
 * moves the cursor or starts a rotation. A game thread, started by startGame or resumeGame, loops
 * while parentScreen.paused is false: it animates rotations, checks for a match, scores, plays
 * sounds and repaints about every 20 ms. paint draws the board and overlays, and also advances the
 * level or ends the game once an overlay has lasted levelEndFrames frames. Nearly all game state
 * lives in parentScreen and is shared by the event thread, the game thread and paint; once paused
 * with scorePending set, run saves state or shows name entry or the menu, then waits for
 * showNotify.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Serves as the game thread's Runnable and as the command listener for the name form's confirm
 * command.
 */
public final class GameCanvas extends Canvas
    implements Runnable, CommandListener
{
    /**
     * Calls setGameCanvas before reading the midlet's screen size. The addCommand and
     * setCommandListener calls below reach this class's overrides, so okCommand is kept as
     * screenCommand and cancelCommand as backCommand, and the empty setCommandListener registers
     * nothing.
     */
    public GameCanvas(BallMatrix midlet, ParentScreen mainControl)
    {
        scorePending = false;
        okCommand = new Command("", Command.OK, 2);
        cancelCommand = new Command("", Command.CANCEL, 1);
        levelSoundIdle = true;
        // Inclusive lowest and highest column the cursor may take in each of the five rows. They
        // match the non -1 cells of every level grid: row 0 has columns 2, 4 and 6, row 1 has 1 to
        // 7 in odd steps, and row 2 has 0 to 8 in even steps.
        rowBounds = new int[][] {
            {
                2, 6
            }, {
                1, 7
            }, {
                0, 8
            }, {
                1, 7
            }, {
                2, 6
            }
        };
        // Top-left corner at which the level-complete, game-over and congratulation images are
        // drawn.
        overlayX = 65;
        overlayY = 89;
        rotating = false;
        frameCount = 0L;
        // The target pattern is drawn as a small grid from this origin, 9 px per column and 17 px
        // per row, so its tiles start between x 218 and 290 and y 79 and 147, away from the balls,
        // which use cellX and cellY.
        gridOriginX = 218;
        gridOriginY = 79;
        cellSpacingX = 9;
        cellSpacingY = 17;
        stepsLabelX = 5;
        levelsLabelOffsetX = 60;
        labelY = 4;
        pauseLabelOffsetY = 15;
        // The selection image is drawn this many pixels up and to the left of the cursor cell's
        // ball.
        selectionOffset = 2;
        rotationStep = 1;
        // How long, counted in parentScreen.frameCounter ticks, an end-of-level or end-of-game
        // overlay stays before paint moves the game on.
        levelEndFrames = 75;
        inputLockFrames = 80;
        // rotationStep starts at 1 and the animation stops when it reaches rotationSteps, so a
        // rotation moves the balls on four frames. Each move is halfShift (4 px) or fullShift (8
        // px), giving 16 px and 32 px in total, the distances between neighbouring ring cells.
        rotationSteps = 5;
        halfShift = 4;
        fullShift = 8;
        labelHeight = 12;
        // Size of the bottom-right rectangle that acts as the pause key.
        pauseTouchHeight = 20;
        pauseTouchWidth = 30;
        // Arrow and rotate icons are drawn only when pointer and drag events are both supported.
        // Each icon lies inside the touch rectangle that sends its key; for example, the up icon
        // at (200, 25) lies in x 190 to 256, y 21 to 70.
        downArrowX = 1;
        downArrowY = 25;
        upArrowX = 200;
        upArrowY = 25;
        leftArrowX = 1;
        leftArrowY = 187;
        rightArrowX = 200;
        rightArrowY = 178;
        rotateX = 269;
        rotateLowerY = 178;
        rotateUpperY = 25;
        // Touch rectangles are inclusive at both ends. The up and down rectangles share the y
        // range 21 to 70.
        upTouchMinX = 190;
        upTouchMaxX = 256;
        topTouchMinY = 21;
        topTouchMaxY = 70;
        downTouchMinX = 0;
        downTouchMaxX = 44;
        leftTouchMinX = 0;
        leftTouchMaxX = 50;
        leftTouchMinY = 180;
        leftTouchMaxY = 239;
        rightTouchMinX = 190;
        rightTouchMaxX = 256;
        rightTouchMinY = 175;
        rightTouchMaxY = 218;
        rotateTouchMinX = 257;
        rotateTouchMaxX = 319;
        rotateTouchTopMinY = 21;
        rotateTouchTopMaxY = 70;
        rotateTouchBottomMinY = 175;
        rotateTouchBottomMaxY = 218;
        ballMatrix = midlet;
        ballMatrix.setGameCanvas(this);
        screenWidth = ballMatrix.screenWidth;
        screenHeight = ballMatrix.screenHeight;
        parentScreen = mainControl;
        // Name entry allows at most 6 characters, the same length as the default name used when
        // the field is left empty.
        nameField = new TextField("", "", 6, TextField.ANY);
        nameForm = new Form("Enter Name");
        // The confirm command belongs to the midlet, and commandAction compares against that same
        // object.
        nameForm.addCommand(midlet.confirmCommand);
        nameForm.setCommandListener(this);
        nameForm.append(nameField);
        setCommandListener(this);
        addCommand(okCommand);
        addCommand(cancelCommand);
    }

    /**
     * Cancel is routed through keyPressed as the pause key, the same code the pause touch area
     * sends; the confirm command stores the entered name in the high score table.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == cancelCommand)
            keyPressed(ballMatrix.pauseKey);
        if (command == ballMatrix.confirmCommand)
        {
            String name;
            int i;

            // An empty entry is stored as six asterisks, so the table never holds an empty name.
            if ((name = nameField.getString()).length() == 0)
                name = "******";
            // insert the score into the sorted high score table
            for (i = 0; i < 5; i++)
            {
                if (parentScreen.score < parentScreen.highScores[i])
                    continue;
                for (int j = 4; j > i; j--)
                {
                    parentScreen.highScores[j] = parentScreen.highScores[j - 1];
                    parentScreen.highScoreNames[j] = parentScreen.highScoreNames[j - 1];
                }

                parentScreen.highScores[i] = parentScreen.score;
                parentScreen.highScoreNames[i] = name;
                break;
            }

            // Cleared so the next name entry starts empty.
            nameField.setString("");
            ballMatrix.showMainMenu();
        }
    }

    /**
     * Clears only the stored reference that matches, and other commands are ignored.
     * super.removeCommand is not called.
     */
    public final void removeCommand(Command command)
    {
        if (command == screenCommand)
            screenCommand = null;
        else if (command == backCommand)
            backCommand = null;
    }

    /**
     * BACK, CANCEL and EXIT commands are stored as the back command and everything else as the
     * screen command, so a later command of the same kind replaces the earlier one.
     */
    public final void addCommand(Command command)
    {
        int type = command.getCommandType();
        if (type == Command.BACK || type == Command.CANCEL || type == Command.EXIT)
            backCommand = command;
        else
            screenCommand = command;
    }

    /**
     * Empty override, so the canvas itself gets no listener from this call. The name form's
     * listener is set on the Form directly.
     */
    public final void setCommandListener(CommandListener listener)
    {
    }

    /**
     * Starts a fresh run at level 1 with score 0 and every end flag cleared. paused is cleared
     * first, and a thread is created only when none exists, so an existing game thread is reused.
     */
    public final void startGame()
    {
        parentScreen.resumable = false;
        parentScreen.paused = false;
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
        parentScreen.level = 1;
        parentScreen.score = 0;
        parentScreen.matched = false;
        parentScreen.levelComplete = false;
        parentScreen.gameOver = false;
        parentScreen.gameWon = false;
        parentScreen.finished = false;
        loadLevel();
    }

    /**
     * Runs from paint once the level-complete or congratulation overlay has been shown long
     * enough. Images are reloaded first because pausing may have released them.
     */
    private void advanceLevel()
    {
        try
        {
            loadImages();
            // Winning the last level pauses without allowing resume, and scorePending makes run
            // hand over to name entry or the main menu.
            if (parentScreen.gameWon)
            {
                parentScreen.resumable = false;
                parentScreen.paused = true;
                scorePending = true;
            } else
            {
                // Otherwise the next level is loaded; loadLevel clears inputLocked, and the line
                // after sets it again.
                parentScreen.level++;
                loadLevel();
                // Blocks input until run() sees frameCount pass inputLockFrames.
                parentScreen.inputLocked = true;
            }
            // finished is cleared on both paths, because it blocks FIRE and hides the board.
            parentScreen.finished = false;
        }
        catch (Exception e)
        {
        }
    }

    public final void checkGameEnd()
    {
        // steps can reach 51 because FIRE is accepted at 50 and then increments. That case, game
        // over and a win all end the game without resume. Any other call only pauses with resume
        // allowed, and a call while already paused changes nothing.
        if (parentScreen.steps > 50 || parentScreen.gameOver || parentScreen.gameWon)
        {
            // The form is set up once, and not again when hideNotify runs this because the form
            // has just replaced the game.
            if (parentScreen.score > parentScreen.highScores[4] && ballMatrix.display.getCurrent() != nameForm)
                ballMatrix.display.setCurrent(nameForm);

            scheduleExit();
        }
        // scheduleExit has already set paused for an ended game, so this branch only runs for an
        // ordinary pause and marks it resumable.
        if (!parentScreen.paused)
        {
            scorePending = true;
            parentScreen.paused = true;
            parentScreen.resumable = true;
        }
    }

    /**
     * Ends the game: pauses it, forbids resume and sets scorePending so run hands over to the menu
     * or name entry. It does nothing if already paused.
     */
    private void scheduleExit()
    {
        if (!parentScreen.paused)
        {
            parentScreen.resumable = false;
            scorePending = true;
            parentScreen.paused = true;
        }
    }

    public final void keyPressed(int keyCode)
    {
        // While input is locked every key is dropped, including the pause key, because the pause
        // check at the end is never reached.
        if (parentScreen.inputLocked)
            return;
        // Touch and command input arrive as raw key codes, so every route is mapped to a game
        // action here.
        switch (getGameAction(keyCode))
        {
        default:
            break;

        // UP moves to the row above and one column left, the up-left neighbour in the staggered
        // layout. In the top row the row and column are put back. The result is then clamped into
        // the new row's bounds. Example: (2, 0) becomes (1, -1), which is clamped to (1, 1).
        // Clamping keeps the cursor on an existing cell, because each bound has the same parity as
        // that row's cells.
        case UP:
            if (!rotating)
            {
                parentScreen.cursorColumn--;
                if (--parentScreen.cursorRow < 0)
                {
                    parentScreen.cursorRow = 0;
                    parentScreen.cursorColumn++;
                }
                if (rowBounds[parentScreen.cursorRow][0] > parentScreen.cursorColumn)
                    parentScreen.cursorColumn = rowBounds[parentScreen.cursorRow][0];
                if (rowBounds[parentScreen.cursorRow][1] < parentScreen.cursorColumn)
                    parentScreen.cursorColumn = rowBounds[parentScreen.cursorRow][1];
            }
            break;

        // Cells in a row are two columns apart, so left and right step by 2 and stop at the row's
        // bounds.
        case RIGHT:
            if (!rotating)
            {
                parentScreen.cursorColumn += 2;
                if (rowBounds[parentScreen.cursorRow][1] < parentScreen.cursorColumn)
                    parentScreen.cursorColumn = rowBounds[parentScreen.cursorRow][1];
            }
            break;

        case LEFT:
            if (!rotating)
            {
                parentScreen.cursorColumn -= 2;
                if (rowBounds[parentScreen.cursorRow][0] > parentScreen.cursorColumn)
                    parentScreen.cursorColumn = rowBounds[parentScreen.cursorRow][0];
            }
            break;

        // DOWN mirrors UP: one row down and one column right, the down-right neighbour. Example:
        // (2, 8) becomes (3, 9), which is clamped to (3, 7).
        case DOWN:
            if (!rotating)
            {
                parentScreen.cursorColumn++;
                if (++parentScreen.cursorRow > 4)
                {
                    parentScreen.cursorRow = 4;
                    parentScreen.cursorColumn--;
                }
                if (rowBounds[parentScreen.cursorRow][1] < parentScreen.cursorColumn)
                    parentScreen.cursorColumn = rowBounds[parentScreen.cursorRow][1];
                if (rowBounds[parentScreen.cursorRow][0] > parentScreen.cursorColumn)
                    parentScreen.cursorColumn = rowBounds[parentScreen.cursorRow][0];
            }
            break;

        case FIRE:
            // No rotation can start while a level-complete overlay is showing or while finished is
            // set.
            if (parentScreen.finished || parentScreen.levelComplete)
                break;
            // rotation needs a full ring of neighbours around the cursor
            if (!rotating && parentScreen.steps <= 50 && parentScreen.cursorRow > 0 && parentScreen.cursorRow < 4 && parentScreen.cursorColumn > rowBounds[parentScreen.cursorRow][0] && parentScreen.cursorColumn < rowBounds[parentScreen.cursorRow][1])
            {
                // The step is counted when the rotation starts, not when run finishes it.
                // rotationStep is reset so the animation begins from its first frame.
                parentScreen.steps++;
                rotationStep = 1;
                rotating = true;
            }
            break;
        }
        // Checked after the switch on the raw key code, so the pause key pauses even if
        // getGameAction maps it to an action.
        if (keyCode == ballMatrix.pauseKey)
            checkGameEnd();
    }

    public final void pointerPressed(int x, int y)
    {
        touchX = x;
        touchY = y;
        // Logs each press to the console.
        System.out.println((new StringBuffer()).append("x : ").append(x).append(" ").append(y).toString());
        // The bottom-right corner acts as the pause and cancel key.
        if (touchX >= screenWidth - pauseTouchWidth && touchY >= screenHeight - pauseTouchHeight)
            keyPressed(ballMatrix.pauseKey);
        if (touchX >= upTouchMinX && touchX <= upTouchMaxX && touchY >= topTouchMinY && touchY <= topTouchMaxY)
            keyPressed(KEY_NUM2);
        if (touchX >= downTouchMinX && touchX <= downTouchMaxX && touchY >= topTouchMinY && touchY <= topTouchMaxY)
            keyPressed(KEY_NUM8);
        if (touchX >= leftTouchMinX && touchX <= leftTouchMaxX && touchY >= leftTouchMinY && touchY <= leftTouchMaxY)
            keyPressed(KEY_NUM4);
        if (touchX >= rightTouchMinX && touchX <= rightTouchMaxX && touchY >= rightTouchMinY && touchY <= rightTouchMaxY)
            keyPressed(KEY_NUM6);
        // KEY_NUM5 has two rectangles, matching the two rotate icons drawn at the top and bottom
        // right.
        if (touchX >= rotateTouchMinX && touchX <= rotateTouchMaxX && (touchY >= rotateTouchTopMinY && touchY <= rotateTouchTopMaxY || touchY >= rotateTouchBottomMinY && touchY <= rotateTouchBottomMaxY))
            keyPressed(KEY_NUM5);
    }

    /**
     * A held key repeats its action; repeated FIRE is ignored while a rotation is running.
     */
    public final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    /**
     * A vertical drag of more than 50 pixels from the last press, or from where the last key was
     * sent, sends -2 (upward drag) or -1 (downward drag); shorter drags do nothing.
     */
    public final void pointerDragged(int x, int y)
    {
        if (touchY - y > 50)
            keyPressed(-2);
        else
        if (y - touchY > 50)
            keyPressed(-1);
        else
            return;
        // The baseline moves only when a key is sent, so one long drag gives one key per stretch
        // of more than 50 px. Example: a press at y 200 and a drag to 140 sends -2 and sets the
        // baseline to 140; going on to 100 is only 40 px and sends nothing.
        touchY = y;
    }

    public final void pointerReleased(int x, int y)
    {
        // Releases are only logged.
        System.out.println((new StringBuffer()).append("pointerReleased x : ").append(x).append(" ").append(y).toString());
    }

    /**
     * The on-screen arrows are drawn only when the device reports both press and drag events.
     */
    private boolean hasPointerSupport()
    {
        return hasPointerEvents() && hasPointerMotionEvents();
    }

    public final void hideNotify()
    {
        // Losing the screen pauses or ends the game first, then silences the three sound ids that
        // run plays.
        checkGameEnd();
        ballMatrix.stopSound(2);
        ballMatrix.stopSound(3);
        ballMatrix.stopSound(4);
        active = false;
    }

    public final void showNotify()
    {
        // Images are reloaded because releaseImages may have cleared them while the game was
        // hidden.
        ballMatrix.controller.prepareGame();
        loadImages();
        // paused is cleared before notify, so the woken game thread goes straight back into its
        // frame loop.
        parentScreen.paused = false;
        active = true;
        try
        {
            synchronized (this)
            {
                notify();
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Builds fresh arrays of each ball's top-left pixel position, with zeros for absent cells.
     * Every real cell fits x = 34 + 16 * column and y = 47 + 30 * row; for example, (2, 4) is at
     * (98, 107). Building new arrays also undoes the offsets that a rotation animation adds.
     */
    private void initCellPositions()
    {
        int positionsX[][] = {
            {
                0, 0, 66, 0, 98, 0, 130, 0, 0
            }, {
                0, 50, 0, 82, 0, 114, 0, 146, 0
            }, {
                34, 0, 66, 0, 98, 0, 130, 0, 162
            }, {
                0, 50, 0, 82, 0, 114, 0, 146, 0
            }, {
                0, 0, 66, 0, 98, 0, 130, 0, 0
            }
        };
        int positionsY[][] = {
            {
                0, 0, 47, 0, 47, 0, 47, 0, 0
            }, {
                0, 77, 0, 77, 0, 77, 0, 77, 0
            }, {
                107, 0, 107, 0, 107, 0, 107, 0, 107
            }, {
                0, 137, 0, 137, 0, 137, 0, 137, 0
            }, {
                0, 0, 167, 0, 167, 0, 167, 0, 0
            }
        };
        cellX = positionsX;
        cellY = positionsY;
    }

    public final void run()
    {
        // The loop stops only when thread no longer refers to this thread, and this is checked
        // only between pause cycles.
        Thread current = Thread.currentThread();
        do
        {
            if (thread != current)
                break;
            while (!parentScreen.paused)
            {
                updateMusic();
                // A finished rotation sets frameCounter to 1, and the same frame increments it to
                // 2. The match check therefore runs on the next frame, after the final board has
                // been repainted.
                if (parentScreen.checkPending && parentScreen.frameCounter > 1)
                {
                    parentScreen.matched = true;
                    // Every cell must be equal, the -1 cells included.
                    for (int i = 0; i < 5; i++)
                    {
                        for (int k = 0; k < 9; k++)
                            if (parentScreen.ballGrid[i][k] != parentScreen.targetGrid[i][k])
                                parentScreen.matched = false;
                    }
                    parentScreen.levelComplete = parentScreen.matched;
                    if (parentScreen.levelComplete)
                    {
                        // fewer steps give a higher bonus
                        if (parentScreen.steps <= 10)
                            parentScreen.score = parentScreen.score + 1000;
                        else if (parentScreen.steps <= 20)
                            parentScreen.score = parentScreen.score + 800;
                        else if (parentScreen.steps <= 30)
                            parentScreen.score = parentScreen.score + 600;
                        else if (parentScreen.steps <= 40)
                            parentScreen.score = parentScreen.score + 400;
                        else
                            parentScreen.score = parentScreen.score + 200;
                        // Restarts the count that paint uses to time the level-complete overlay.
                        parentScreen.frameCounter = 1;
                        // A level is unlocked only when the player finishes the highest unlocked
                        // level, and never beyond 7. For example, with 2 unlocked, finishing level
                        // 3 makes it 3, while replaying level 1 changes nothing.
                        if (parentScreen.unlockedLevels < 7 && parentScreen.unlockedLevels == parentScreen.level - 1)
                            parentScreen.unlockedLevels++;
                        // Finishing level 7 is reported as a win instead of level complete, so no
                        // level 8 is loaded.
                        if (parentScreen.level >= 7)
                        {
                            parentScreen.levelComplete = false;
                            parentScreen.gameWon = true;
                        }
                    } else
                    if (parentScreen.steps >= 50)
                    {
                        parentScreen.gameOver = true;
                        parentScreen.frameCounter = 1;
                    }
                    parentScreen.checkPending = false;
                }
                // frameCount is never reset, so this only holds input back during the first
                // inputLockFrames frames after the thread starts.
                if (parentScreen.inputLocked && frameCount > inputLockFrames)
                    parentScreen.inputLocked = false;
                // Sound state: level complete stops the music and plays sound 3 once, guarded by
                // levelSoundIdle. The first frame after that stops sound 3 and resets the guard.
                // Game over calls playSound(4) on every frame. Otherwise sound 4 is stopped and
                // the music is updated.
                if (parentScreen.levelComplete)
                {
                    ballMatrix.stopSound(2);
                    active = false;
                    if (levelSoundIdle)
                    {
                        levelSoundIdle = false;
                        ballMatrix.playSound(3);
                    }
                    parentScreen.levelRunning = false;
                } else
                if (!levelSoundIdle)
                {
                    active = false;
                    levelSoundIdle = true;
                    ballMatrix.stopSound(3);
                } else
                if (parentScreen.gameOver)
                {
                    active = false;
                    ballMatrix.stopSound(2);
                    ballMatrix.playSound(4);
                } else
                {
                    ballMatrix.stopSound(4);
                    active = true;
                    updateMusic();
                }
                // Only ever counts up, so inputLocked is cleared on the first check after
                // advanceLevel sets it, unless the thread has run for 80 frames or fewer.
                frameCount++;
                // animate the six balls around the cursor one step along the ring
                if (rotating && rotationStep < rotationSteps)
                {
                    cellX[parentScreen.cursorRow - 1][parentScreen.cursorColumn - 1] = cellX[parentScreen.cursorRow - 1][parentScreen.cursorColumn - 1] - halfShift;
                    cellY[parentScreen.cursorRow - 1][parentScreen.cursorColumn - 1] = cellY[parentScreen.cursorRow - 1][parentScreen.cursorColumn - 1] + fullShift;
                    cellX[parentScreen.cursorRow - 1][parentScreen.cursorColumn + 1] = cellX[parentScreen.cursorRow - 1][parentScreen.cursorColumn + 1] - fullShift;
                    cellX[parentScreen.cursorRow][parentScreen.cursorColumn + 2] = cellX[parentScreen.cursorRow][parentScreen.cursorColumn + 2] - halfShift;
                    cellY[parentScreen.cursorRow][parentScreen.cursorColumn + 2] = cellY[parentScreen.cursorRow][parentScreen.cursorColumn + 2] - fullShift;
                    cellX[parentScreen.cursorRow + 1][parentScreen.cursorColumn + 1] = cellX[parentScreen.cursorRow + 1][parentScreen.cursorColumn + 1] + halfShift;
                    cellY[parentScreen.cursorRow + 1][parentScreen.cursorColumn + 1] = cellY[parentScreen.cursorRow + 1][parentScreen.cursorColumn + 1] - fullShift;
                    cellX[parentScreen.cursorRow + 1][parentScreen.cursorColumn - 1] = cellX[parentScreen.cursorRow + 1][parentScreen.cursorColumn - 1] + fullShift;
                    cellX[parentScreen.cursorRow][parentScreen.cursorColumn - 2] = cellX[parentScreen.cursorRow][parentScreen.cursorColumn - 2] + halfShift;
                    cellY[parentScreen.cursorRow][parentScreen.cursorColumn - 2] = cellY[parentScreen.cursorRow][parentScreen.cursorColumn - 2] + fullShift;
                    rotationStep++;
                    // Becomes true after the fourth moving frame, because rotationStep counts 1 to
                    // 5.
                    if (rotationStep == rotationSteps)
                    {
                        // animation done: reset positions and rotate the ball values
                        initCellPositions();
                        // Asks the next frame to compare the grids, and restarts frameCounter so
                        // that comparison waits one frame.
                        parentScreen.checkPending = true;
                        rotating = false;
                        rotationStep = 1;
                        parentScreen.frameCounter = 1;
                        // The values move in the same ring order as the animation: the left cell
                        // gets the old top-left value, top-left gets top-right, and so on, and the
                        // saved left value ends up in bottom-left.
                        int leftBall = parentScreen.ballGrid[parentScreen.cursorRow][parentScreen.cursorColumn - 2];
                        parentScreen.ballGrid[parentScreen.cursorRow][parentScreen.cursorColumn - 2] = parentScreen.ballGrid[parentScreen.cursorRow - 1][parentScreen.cursorColumn - 1];
                        parentScreen.ballGrid[parentScreen.cursorRow - 1][parentScreen.cursorColumn - 1] = parentScreen.ballGrid[parentScreen.cursorRow - 1][parentScreen.cursorColumn + 1];
                        parentScreen.ballGrid[parentScreen.cursorRow - 1][parentScreen.cursorColumn + 1] = parentScreen.ballGrid[parentScreen.cursorRow][parentScreen.cursorColumn + 2];
                        parentScreen.ballGrid[parentScreen.cursorRow][parentScreen.cursorColumn + 2] = parentScreen.ballGrid[parentScreen.cursorRow + 1][parentScreen.cursorColumn + 1];
                        parentScreen.ballGrid[parentScreen.cursorRow + 1][parentScreen.cursorColumn + 1] = parentScreen.ballGrid[parentScreen.cursorRow + 1][parentScreen.cursorColumn - 1];
                        parentScreen.ballGrid[parentScreen.cursorRow + 1][parentScreen.cursorColumn - 1] = leftBall;
                    }
                }
                parentScreen.frameCounter++;
                repaint();
                try
                {
                    // The timed wait on this object's monitor paces frames at about 20 ms, and
                    // showNotify's notify can cut it short.
                    synchronized (this)
                    {
                        wait(20L);
                    }
                }
                catch (Exception exception) { }
            }

            if (scorePending)
            {
                // At the end of a game whose overlay has run its course, a score above the lowest
                // table entry goes to name entry; in every other case the state is saved and the
                // main menu shown, unless checkGameEnd has already shown the name form.
                if ((parentScreen.gameOver || parentScreen.gameWon) && parentScreen.frameCounter >= levelEndFrames - 2)
                {
                    if (parentScreen.score > parentScreen.highScores[4])
                        ballMatrix.display.setCurrent(nameForm);
                    else
                        ballMatrix.showMainMenu();
                } else
                {
                    parentScreen.saveState();
                    if (ballMatrix.display.getCurrent() != nameForm)
                        ballMatrix.showMainMenu();
                }
                // Cleared before waiting so this hand-over runs once per pause.
                scorePending = false;
                try
                {
                    synchronized (this)
                    {
                        // Sleeps until showNotify calls notify. If paused is still set when it
                        // wakes, the outer loop comes back here only when scorePending has been
                        // set again.
                        wait();
                    }
                }
                catch (Exception exception) { }
            }
        } while (true);
    }

    /**
     * Music (sound 2) plays only while active is set and soundState is 10 or 11; otherwise it is
     * stopped. Nothing changes while active is clear.
     */
    private void updateMusic()
    {
        if (active)
            if (ballMatrix.soundState == 11 || ballMatrix.soundState == 10)
                ballMatrix.playSound(2);
            else
                ballMatrix.stopSound(2);
    }

    /**
     * Continues with whatever board and score parentScreen already holds. A thread is created only
     * when none exists.
     */
    public final void resumeGame()
    {
        parentScreen.paused = false;
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Every level starts with the cursor at (2, 4), the centre cell, with 0 steps and input
     * unlocked. Grid values 0 to 6 index the seven tile and ball images, and -1 is skipped. In
     * every level the start grid has the same count of each value as the target. Each call builds
     * new arrays, so rotations never change the stored layouts. A level outside 1 to 7 leaves the
     * previous grids in place.
     */
    public final void loadLevel()
    {
        initCellPositions();
        parentScreen.inputLocked = false;
        parentScreen.cursorColumn = 4;
        parentScreen.cursorRow = 2;
        parentScreen.steps = 0;
        if (parentScreen.level == 1)
        {
            int target[][] = {
                {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    0, -1, 0, -1, 1, -1, 0, -1, 0
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }
            };
            int balls[][] = {
                {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    0, -1, 0, -1, 0, -1, 1, -1, 0
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }
            };
            parentScreen.targetGrid = target;
            parentScreen.ballGrid = balls;
        } else
        if (parentScreen.level == 2)
        {
            int target[][] = {
                {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    0, -1, 2, -1, 0, -1, 2, -1, 0
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }
            };
            int balls[][] = {
                {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 2, -1
                }, {
                    0, -1, 0, -1, 0, -1, 0, -1, 0
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    -1, -1, 2, -1, 0, -1, 0, -1, -1
                }
            };
            parentScreen.targetGrid = target;
            parentScreen.ballGrid = balls;
        } else
        if (parentScreen.level == 3)
        {
            int target[][] = {
                {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 3, -1, 3, -1, 0, -1
                }, {
                    0, -1, 0, -1, 4, -1, 0, -1, 0
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }
            };
            int balls[][] = {
                {
                    -1, -1, 4, -1, 0, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    3, -1, 0, -1, 0, -1, 0, -1, 3
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }
            };
            parentScreen.targetGrid = target;
            parentScreen.ballGrid = balls;
        } else
        if (parentScreen.level == 4)
        {
            int target[][] = {
                {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 5, -1, 5, -1, 0, -1
                }, {
                    0, -1, 5, -1, 0, -1, 5, -1, 0
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }
            };
            int balls[][] = {
                {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }, {
                    -1, 5, -1, 0, -1, 0, -1, 5, -1
                }, {
                    0, -1, 0, -1, 0, -1, 0, -1, 5
                }, {
                    -1, 0, -1, 5, -1, 0, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }
            };
            parentScreen.targetGrid = target;
            parentScreen.ballGrid = balls;
        } else
        if (parentScreen.level == 5)
        {
            int target[][] = {
                {
                    -1, -1, 0, -1, 6, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    6, -1, 0, -1, 6, -1, 0, -1, 6
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 6, -1, 0, -1, -1
                }
            };
            int balls[][] = {
                {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }, {
                    -1, 6, -1, 6, -1, 0, -1, 0, -1
                }, {
                    0, -1, 0, -1, 0, -1, 6, -1, 0
                }, {
                    -1, 0, -1, 0, -1, 6, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 0, -1, 6, -1, -1
                }
            };
            parentScreen.targetGrid = target;
            parentScreen.ballGrid = balls;
        } else
        if (parentScreen.level == 6)
        {
            int target[][] = {
                {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 1, -1, 1, -1, 0, -1
                }, {
                    0, -1, 1, -1, 0, -1, 1, -1, 0
                }, {
                    -1, 0, -1, 1, -1, 1, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 0, -1, 0, -1, -1
                }
            };
            int balls[][] = {
                {
                    -1, -1, 0, -1, 1, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 1, -1
                }, {
                    0, -1, 1, -1, 0, -1, 0, -1, 0
                }, {
                    -1, 0, -1, 1, -1, 0, -1, 1, -1
                }, {
                    -1, -1, 0, -1, 1, -1, 0, -1, -1
                }
            };
            parentScreen.targetGrid = target;
            parentScreen.ballGrid = balls;
        } else
        if (parentScreen.level == 7)
        {
            int target[][] = {
                {
                    -1, -1, 0, -1, 4, -1, 0, -1, -1
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    4, -1, 4, -1, 3, -1, 4, -1, 4
                }, {
                    -1, 0, -1, 0, -1, 0, -1, 0, -1
                }, {
                    -1, -1, 0, -1, 4, -1, 0, -1, -1
                }
            };
            int balls[][] = {
                {
                    -1, -1, 0, -1, 0, -1, 4, -1, -1
                }, {
                    -1, 0, -1, 0, -1, 4, -1, 4, -1
                }, {
                    0, -1, 0, -1, 0, -1, 0, -1, 3
                }, {
                    -1, 4, -1, 0, -1, 0, -1, 4, -1
                }, {
                    -1, -1, 0, -1, 4, -1, 0, -1, -1
                }
            };
            parentScreen.targetGrid = target;
            parentScreen.ballGrid = balls;
        }
    }

    private void loadImages()
    {
        try
        {
            // The background and the two image arrays are created only when null, for example
            // after releaseImages. The arrows, rotate icon and selection image are recreated on
            // every call.
            if (backgroundImage == null)
            {
                backgroundImage = Image.createImage("/backimg.jpg");
            }
            downArrowImage = Image.createImage("/down.png");
            upArrowImage = Image.createImage("/up.png");
            leftArrowImage = Image.createImage("/left.png");
            rightArrowImage = Image.createImage("/right.png");
            rotateImage = Image.createImage("/rotation.png");
            if (gridImages == null)
            {
                gridImages = new Image[7];
                for (int i = 0; i < 7; i++)
                    gridImages[i] = Image.createImage((new StringBuffer()).append("/1").append(i).append(".png").toString());
            }
            if (ballImages == null)
            {
                ballImages = new Image[7];
                for (int j = 0; j < 7; j++)
                    ballImages[j] = Image.createImage((new StringBuffer()).append("/").append(j).append(".png").toString());
            }
            selectionImage = Image.createImage("/selection.png");
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Drops every image reference and asks for garbage collection; loadImages and paint's lazy
     * loads rebuild them.
     */
    public final void releaseImages()
    {
        backgroundImage = null;
        gridImages = null;
        ballImages = null;
        selectionImage = null;
        levelCompleteImage = null;
        gameOverImage = null;
        congratulationImage = null;
        downArrowImage = null;
        upArrowImage = null;
        leftArrowImage = null;
        rightArrowImage = null;
        rotateImage = null;
        System.gc();
    }

    /**
     * The board is drawn only while no end state is active. Paint also moves the game on: it
     * advances the level, stops the game after game over, and ends the game after a win once
     * frameCounter reaches levelEndFrames. Any exception is printed and the frame is dropped.
     */
    public final void paint(Graphics g)
    {
        try
        {
            // Logs scorePending on every frame.
            System.out.println((new StringBuffer()).append("saving gameCanvas= ").append(scorePending).toString());
            BallMatrix.onPaint();
            // The board is hidden during every end-state overlay, so those frames show only the
            // icons and the overlay.
            if (!parentScreen.levelComplete && !parentScreen.finished && !parentScreen.gameOver && !parentScreen.gameWon)
            {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the anchor 0 used elsewhere is
                // treated the same way by MIDP.
                g.drawImage(backgroundImage, 0, 0, 20);
                int x = gridOriginX;
                int y = gridOriginY;
                for (int row = 0; row < 5; row++)
                {
                    for (int col = 0; col < 9; col++)
                    {
                        int cell;
                        if ((cell = parentScreen.targetGrid[row][col]) != -1)
                            g.drawImage(gridImages[cell], x, y, 0);
                        x += cellSpacingX;
                    }

                    // Each row of the target grid starts again at the left origin, 17 px lower.
                    x = gridOriginX;
                    y += cellSpacingY;
                }

                // Balls use cellX and cellY, which run moves during a rotation, so this is where
                // the animation appears.
                for (int row = 0; row < 5; row++)
                {
                    for (int col = 0; col < 9; col++)
                    {
                        int ball;
                        if ((ball = parentScreen.ballGrid[row][col]) != -1)
                            g.drawImage(ballImages[ball], cellX[row][col], cellY[row][col], 0);
                    }

                }

                TextRenderer.drawText(g, (new StringBuffer()).append("Steps: ").append(parentScreen.steps).append("/50").toString(), stepsLabelX, labelY, Graphics.TOP | Graphics.LEFT, labelHeight, false, true);
                TextRenderer.drawText(g, (new StringBuffer()).append("Levels: ").append(parentScreen.level).toString(), screenWidth - levelsLabelOffsetX, labelY, Graphics.TOP | Graphics.LEFT, labelHeight, false, true);
                TextRenderer.drawText(g, "Pause", screenWidth - TextRenderer.textWidth("Pause", labelHeight), screenHeight - pauseLabelOffsetY, Graphics.TOP | Graphics.LEFT, labelHeight, false, true);
                // The cursor cell is never part of the moving ring, so the selection frame stays
                // still during a rotation.
                g.drawImage(selectionImage, cellX[parentScreen.cursorRow][parentScreen.cursorColumn] - selectionOffset, cellY[parentScreen.cursorRow][parentScreen.cursorColumn] - selectionOffset, 0);
            }
            // The icons are drawn over the overlays too, and touch input still works then.
            if (hasPointerSupport())
            {
                g.drawImage(downArrowImage, downArrowX, downArrowY, 0);
                g.drawImage(upArrowImage, upArrowX, upArrowY, 0);
                g.drawImage(leftArrowImage, leftArrowX, leftArrowY, 0);
                g.drawImage(rightArrowImage, rightArrowX, rightArrowY, 0);
                g.drawImage(rotateImage, rotateX, rotateUpperY, 0);
                g.drawImage(rotateImage, rotateX, rotateLowerY, 0);
            }
            // The overlay is shown for frameCounter ticks 1 to 74. On the first paint at 75 or
            // later, the count is reset and levelComplete cleared before advanceLevel, so the
            // level advances only once.
            if (parentScreen.levelComplete && parentScreen.frameCounter < levelEndFrames)
            {
                if (levelCompleteImage == null)
                    levelCompleteImage = Image.createImage("/levelcomplete.png");
                g.drawImage(levelCompleteImage, overlayX, overlayY, 0);
            } else
            if (parentScreen.levelComplete && parentScreen.frameCounter >= levelEndFrames)
            {
                parentScreen.frameCounter = 1;
                parentScreen.levelComplete = false;
                advanceLevel();
            }
            if (parentScreen.gameOver && parentScreen.frameCounter < levelEndFrames)
            {
                if (gameOverImage == null)
                    gameOverImage = Image.createImage("/gameover.png");
                if (gameOverImage != null)
                    g.drawImage(gameOverImage, overlayX, overlayY, 0);
                // At 73 or later (levelEndFrames - 2) the game pauses with scorePending, and run
                // then sees gameOver with frameCounter in that range and sends a high score to
                // name entry or otherwise shows the menu.
                if (parentScreen.frameCounter >= levelEndFrames - 2)
                {
                    parentScreen.resumable = false;
                    parentScreen.paused = true;
                    scorePending = true;
                }
            }
            if (parentScreen.gameWon && parentScreen.frameCounter < levelEndFrames)
            {
                if (congratulationImage == null)
                    congratulationImage = Image.createImage("/congratulation.png");
                g.drawImage(congratulationImage, overlayX, overlayY, 0);
            } else
            if (parentScreen.gameWon && parentScreen.frameCounter >= levelEndFrames)
                advanceLevel();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public BallMatrix ballMatrix;
    public Thread thread;
    /**
     * Set when the game is on screen and running normally; it gates updateMusic.
     */
    public boolean active;
    public ParentScreen parentScreen;
    public Form nameForm;
    public TextField nameField;
    public int screenWidth;
    public int screenHeight;
    /**
     * Tells run to hand over to the menu or name entry the next time its frame loop exits on
     * pause.
     */
    public boolean scorePending;
    /**
     * The non-back and back commands kept by addCommand; removeCommand clears them.
     */
    public Command screenCommand;
    public Command backCommand;
    public Command okCommand;
    public Command cancelCommand;
    public Image backgroundImage;
    /**
     * Last press position. touchY is also the baseline for drag detection.
     */
    public int touchX;
    public int touchY;
    /**
     * True while sound 3 is not playing; it keeps the level-complete sound from starting again on
     * every frame.
     */
    public boolean levelSoundIdle;
    public Image gridImages[];
    public Image ballImages[];
    public Image selectionImage;
    public Image levelCompleteImage;
    public Image downArrowImage;
    public Image upArrowImage;
    public Image leftArrowImage;
    public Image rightArrowImage;
    public Image rotateImage;
    public Image gameOverImage;
    public Image congratulationImage;
    public int rowBounds[][];
    /**
     * Current pixel positions of the balls: reset by initCellPositions and offset by run during a
     * rotation.
     */
    public int cellX[][];
    public int cellY[][];
    public int overlayX;
    public int overlayY;
    /**
     * True from an accepted FIRE until the fourth animation frame; it blocks cursor moves and
     * further rotations.
     */
    public boolean rotating;
    /**
     * Counts every frame since the canvas was created; it is never reset.
     */
    public long frameCount;
    public int gridOriginX;
    public int gridOriginY;
    public int cellSpacingX;
    public int cellSpacingY;
    public int stepsLabelX;
    public int levelsLabelOffsetX;
    public int labelY;
    public int pauseLabelOffsetY;
    public int selectionOffset;
    /**
     * Animation frame counter of the current rotation, from 1 up to rotationSteps.
     */
    public int rotationStep;
    public int levelEndFrames;
    public int inputLockFrames;
    public int rotationSteps;
    public int halfShift;
    public int fullShift;
    public int labelHeight;
    public int pauseTouchHeight;
    public int pauseTouchWidth;
    public int downArrowX;
    public int downArrowY;
    public int upArrowX;
    public int upArrowY;
    public int leftArrowX;
    public int leftArrowY;
    public int rightArrowX;
    public int rightArrowY;
    public int rotateX;
    public int rotateLowerY;
    public int rotateUpperY;
    public int upTouchMinX;
    public int upTouchMaxX;
    public int topTouchMinY;
    public int topTouchMaxY;
    public int downTouchMinX;
    public int downTouchMaxX;
    public int leftTouchMinX;
    public int leftTouchMaxX;
    public int leftTouchMinY;
    public int leftTouchMaxY;
    public int rightTouchMinX;
    public int rightTouchMaxX;
    public int rightTouchMinY;
    public int rightTouchMaxY;
    public int rotateTouchMinX;
    public int rotateTouchMaxX;
    public int rotateTouchTopMinY;
    public int rotateTouchTopMaxY;
    public int rotateTouchBottomMinY;
    public int rotateTouchBottomMaxY;
}
