/*
 * Runs the race screen as a phase state machine that update advances once per tick and draws into
 * an offscreen image, which paintFrame copies to the canvas inside a border. Phases run 0 prepare,
 * 1 stepwise loading with a progress bar, 2 race info awaiting start, 3 racing through trackModel,
 * 4 single-track result, 5 between-track save prompt, 6 results, 7 initials entry. Soft keys and
 * FIRE reach it through setCommand and arrows through keyPressed; both only store a pending value
 * that handleInput applies at the start of the next update. start must run before update draws
 * anything, and stop undoes it.
 */
package app.core;

import app.text.TextUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InitialsScreen {
    private Image offscreen;
    private Graphics offGraphics;
    public final int originX;
    public final int originY;
    public final int width;
    public final int height;
    /**
     * Counts updates that completed without an exception; passed to trackModel.update and zeroed
     * by resetTimers.
     */
    private int frames;
    /**
     * Sum of all update deltas since the last resetTimers; trackStart, pauseStart and pausedTime
     * are all measured on this clock.
     */
    private int elapsed;
    public RaceGame game;
    private int trackStart;
    private int pauseStart;
    /**
     * Each resume adds elapsed minus pauseStart here, so finishRace can subtract time spent paused
     * or hidden.
     */
    private int pausedTime;
    /**
     * In game mode 0 this is one track's time; in other modes finishRace adds each track's time to
     * it.
     */
    private int finalTime;
    private int gameMode;
    private final TrackModel trackModel;
    public byte phase;
    /**
     * A game action stored by keyPressed only in phase 7; 0 means nothing is pending.
     */
    private int pendingKey;
    private Command pendingCommand;
    private boolean active;
    private int loadStep;
    /**
     * One index into ResourceLoader.letters per initial; cursor selects which of the four the
     * arrow keys change.
     */
    private int[] letterIndices = new int[4];
    private int cursor;
    /**
     * Width of the widest letter, so all four boxes get the same size whatever letter they show.
     */
    private final int labelWidth;
    private final int boxStartX;
    private boolean saved;
    public final RaceState raceState;

    public InitialsScreen(RaceGame game) {
        this.game = game;
        originX = 0;
        originY = 0;
        width = 96 - 2 * originX;
        // With the 6-pixel bar height of CommandCanvas this is 65 - 6 = 59.
        height = 65 - game.canvas.getBarHeight() - originY * 2;
        raceState = new RaceState(game);
        trackModel = new TrackModel(this);
        int widest = 0;
        Font font = UiConstants.normalFont;

        for (int index = 0; index < ResourceLoader.letters.length; ++index) {
            if (font.stringWidth(ResourceLoader.letters[index]) > widest) {
                widest = font.stringWidth(ResourceLoader.letters[index]);
            }
        }

        labelWidth = widest;
        // Centres the row of four boxes; for example a widest letter of 8 pixels gives (96 - 32 -
        // 30) / 2 = 17, and boxes then sit 18 pixels apart.
        boxStartX = (width - labelWidth * 4 - 30) / 2;
    }

    /**
     * Applies any pending command or key first, so the frame drawn below already reflects it;
     * nothing is drawn until start has set active.
     */
    public final void update(int delta) {
        try {
            handleInput();
            if (!active) {
                return;
            }

            elapsed += delta;
            // While paused during racing the track model is not advanced and only the pause title
            // is drawn; elapsed keeps growing and pausedTime makes up for it on resume.
            if (game.isPaused() && phase == 3) {
                drawTitle(offGraphics);
            } else {
                switch (phase) {
                    case 0:
                        // Removing the action commands leaves no start, pause or save key usable
                        // while loading.
                        loadStep = 0;
                        phase = 1;
                        removeActionCommands();
                        drawRaceInfo(offGraphics);
                        break;
                    case 1:
                        // One race-state part is loaded per frame, so loading takes ten frames and
                        // the bar grows by a tenth each time.
                        if (loadStep < 10) {
                            raceState.loadPart(loadStep);
                            loadStep++;
                            drawProgress(offGraphics);
                        } else {
                            // After the tenth part the shared resources are unloaded and track
                            // assets loaded; a paused game goes straight to phase 3 so the pause
                            // title shows.
                            game.getResources().unload();
                            trackModel.loadAssets(raceState);
                            if (!game.isPaused()) {
                                phase = 2;
                            } else {
                                phase = 3;
                            }

                            // The soft keys must be rebuilt because the phase changed from 1,
                            // which has no action command.
                            updateSoftKeys();
                        }
                        break;
                    case 2:
                        drawRaceInfo(offGraphics);
                        break;
                    case 3:
                        trackModel.update(elapsed, frames);
                        trackModel.paint(offGraphics, elapsed);
                        break;
                    case 4:
                        drawTrackInfo(offGraphics);
                        break;
                    case 5:
                        drawMessage(offGraphics);
                        break;
                    case 6:
                        drawResults(offGraphics);
                        break;
                    case 7:
                        drawInitialsEntry(offGraphics);
                }
            }

            ++frames;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles at most one pending command per call, and only looks at a pending key when no
     * command is waiting.
     */
    private final void handleInput() {
        if (pendingCommand != null) {
            if (pendingCommand == game.startCommand) {
                // Starting the track resets all timers, so trackStart ends up 0 and race time
                // counts from here.
                resetTimers();
                phase = 3;
                trackStart = elapsed;
            } else if (pendingCommand == game.pauseCommand) {
                game.pause();
                pauseStart = elapsed;
            } else if (pendingCommand == game.resumeCommand) {
                game.resume();
                // For example a pause at elapsed 1000 and resume at 1600 adds 600.
                pausedTime += elapsed - pauseStart;
            } else {
                // && binds tighter than ||, so close leaves from any phase while cancel leaves
                // only from the results; returning skips the soft-key rebuild since the screen is
                // being left.
                if (pendingCommand == game.closeCommand || pendingCommand == game.cancelCommand && phase == 6) {
                    game.showMainMenu();
                    return;
                }

                if (pendingCommand == game.saveCommand) {
                    // On the results, save opens initials entry prefilled; between tracks it
                    // stores progress and returns to phase 0 to load the next track, with saved
                    // making the race info show the saved message.
                    if (phase == 6) {
                        loadInitials();
                        phase = 7;
                    } else if (phase == 5) {
                        RaceSettings.saveProgress(raceState.getTrackIndex(), finalTime);
                        RaceSettings.saveSettings();
                        trackModel.releaseAssets();
                        System.gc();
                        saved = true;
                        phase = 0;
                    }
                } else if (pendingCommand == game.cancelCommand && phase == 5) {
                    phase = 0;
                    trackModel.releaseAssets();
                    System.gc();
                } else if (pendingCommand == game.backCommand && phase == 7) {
                    RaceSettings.addHighScore(currentInitials(), finalTime);
                    game.showHighScores();
                    return;
                }
            }

            // Clearing the command here stops it from being applied again on the next update.
            updateSoftKeys();
            pendingCommand = null;
        } else if (pendingKey != 0 && phase == 7) {
            switch (pendingKey) {
                // UP and DOWN step the selected letter with wraparound in both directions; LEFT
                // and RIGHT move the cursor across the four boxes, also wrapping.
                case Canvas.UP:
                    if (letterIndices[cursor] == 0) {
                        letterIndices[cursor] = ResourceLoader.letters.length - 1;
                    } else {
                        --letterIndices[cursor];
                    }
                    break;
                case Canvas.LEFT:
                    if (cursor == 0) {
                        cursor = letterIndices.length - 1;
                    } else {
                        --cursor;
                    }
                    break;
                case Canvas.RIGHT:
                    cursor = (cursor + 1) % letterIndices.length;
                    break;
                case Canvas.DOWN:
                    letterIndices[cursor] = (letterIndices[cursor] + 1) % ResourceLoader.letters.length;
            }

            pendingKey = 0;
        }
    }

    /**
     * Joins the selected letter strings in box order.
     */
    private String currentInitials() {
        StringBuffer initials = new StringBuffer(4);

        for (int index = 0; index < letterIndices.length; ++index) {
            initials.append(ResourceLoader.letters[letterIndices[index]]);
        }

        return initials.toString();
    }

    /**
     * Prefills the boxes from playerName, or with the first letter four times when it is empty.
     * Each character is matched against the first character of each letter; the last match wins
     * and a character with no match leaves that box's previous index.
     */
    private void loadInitials() {
        StringBuffer initials = new StringBuffer(4);
        if (RaceSettings.playerName.length() > 0) {
            initials.append(RaceSettings.playerName);
        } else {
            initials.append(ResourceLoader.letters[0]).append(ResourceLoader.letters[0]).append(ResourceLoader.letters[0])
                    .append(ResourceLoader.letters[0]);
        }

        for (int position = 0; position < initials.length(); ++position) {
            char letter = initials.charAt(position);

            for (int index = 0; index < ResourceLoader.letters.length; ++index) {
                if (ResourceLoader.letters[index].charAt(0) == letter) {
                    letterIndices[position] = index;
                }
            }
        }

    }

    /**
     * Draws the wrapped title from the top, then centres the boxes vertically in the remaining
     * space; with a 10-pixel font, title bottom at 14 and height 59, boxes are 14 high at y 14 +
     * (59 - 14 - 14) / 2 = 29.
     */
    private final void drawInitialsEntry(Graphics g) {
        Font font = UiConstants.normalFont;
        clearScreen(g);
        g.setFont(font);
        g.setColor(11334911);
        String title = game.getResources().getString(34);
        String[] lines = TextUtil.wrapText(title, font, width);
        int titleX = (width - font.stringWidth(title)) / 2;
        short top = 2;
        int y = top + drawLines(lines, top, g);
        int boxHeight = font.getHeight() + 4;
        int boxX = boxStartX;
        int boxY = y + (height - y - boxHeight) / 2;

        for (int index = 0; index < letterIndices.length; ++index) {
            int letterWidth = font.stringWidth(ResourceLoader.letters[letterIndices[index]]);
            // The selected box is outlined in white and the others in black; each letter is
            // centred inside its box.
            if (index == cursor) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }

            g.drawRect(boxX, boxY, labelWidth + 3, boxHeight);
            g.setColor(11334911);
            g.drawString(ResourceLoader.letters[letterIndices[index]], boxX + 3 + (labelWidth - letterWidth) / 2, boxY + 3,
                    Graphics.TOP | Graphics.LEFT);
            boxX += labelWidth + 10;
        }

    }

    /**
     * Shows the title, then the time in the large font, and a record line only when finalTime
     * qualifies for the high-score list.
     */
    private final void drawResults(Graphics g) {
        Font font = UiConstants.normalFont;
        clearScreen(g);
        g.setColor(11334911);
        g.setFont(font);
        String title = game.getResources().getString(35);
        String timeLabel = game.getResources().getString(36) + " ";
        byte top = 2;
        int titleX = (width - font.stringWidth(title)) / 2;
        int y = top + drawLines(TextUtil.wrapText(title, font, width), top, g);
        font = UiConstants.largeFont;
        g.setFont(font);
        int recordY = y + drawLines(TextUtil.wrapText(timeLabel + TextUtil.formatTime(finalTime), font, width), y, g);
        if (RaceSettings.qualifiesForHighScore(finalTime)) {
            drawLines(TextUtil.wrapText(game.getResources().getString(37), font, width), recordY, g);
        }

    }

    private final void drawMessage(Graphics g) {
        Font font = UiConstants.largeFont;
        g.setFont(font);
        clearScreen(g);
        g.setColor(11334911);
        String message = game.getResources().getString(38);
        String[] lines = TextUtil.wrapText(message, font, width);
        drawLines(lines, 2, g);
    }

    /**
     * Shows the track name, a lap line numbered currentLap + 1, and finalTime, each wrapped and
     * stacked below the previous block.
     */
    private final void drawTrackInfo(Graphics g) {
        Font font = UiConstants.normalFont;
        clearScreen(g);
        g.setColor(11334911);
        g.setFont(font);
        StringBuffer text = new StringBuffer(raceState.trackNames[raceState.getTrackIndex()]);
        String[] lines = TextUtil.wrapText(text.toString(), font, width);
        int titleX = (width - font.stringWidth(text.toString())) / 2;
        byte top = 2;
        int y = top + drawLines(lines, top, g);
        font = UiConstants.largeFont;
        g.setFont(font);
        text.delete(0, text.length());
        text.append(game.getResources().getString(39)).append(" ").append(trackModel.currentLap + 1).append(" ")
                .append(game.getResources().getString(40));
        y += drawLines(TextUtil.wrapText(text.toString(), font, width), y, g);
        text.delete(0, text.length());
        text.append(game.getResources().getString(41)).append(" ").append(TextUtil.formatTime(finalTime));
        y += drawLines(TextUtil.wrapText(text.toString(), font, width), y, g);
    }

    // Draws the lines centred horizontally and returns their height, which callers add to y
    private int drawLines(String[] lines, int y, Graphics g) {
        // Uses whatever font g currently has, so callers set the font before calling; an empty
        // array draws nothing and returns 0.
        int x = 0;
        Font font = g.getFont();

        for (int index = 0; index < lines.length; ++index) {
            x = (width - font.stringWidth(lines[index])) / 2;
            g.drawString(lines[index], x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }

        return lines.length * font.getHeight();
    }

    /**
     * Draws over the race info left by phase 0 without clearing; with width 96 and loadStep 5 the
     * fill is (96 - 16) * 5 / 10 = 40 pixels wide.
     */
    private final void drawProgress(Graphics g) {
        g.setColor(11334911);
        int barTop = height / 2 - 4;
        g.drawRect(5, barTop, width - 10 - 2, 7);
        g.fillRect(7, barTop + 2, (width - 14 - 2) * loadStep / 10, 4);
    }

    /**
     * Shows the track name, the saved message after a save, the start hint only in phase 2, and a
     * bottom panel with lap target on the left and track length on the right.
     */
    private final void drawRaceInfo(Graphics g) {
        Font font = UiConstants.normalFont;
        clearScreen(g);
        g.setColor(11334911);
        String text = raceState.trackNames[raceState.getTrackIndex()];
        byte margin = 2;
        short barHeight = 5;
        int x = (width - font.stringWidth(text)) / 2;
        int y = margin;
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        if (saved) {
            g.setFont(UiConstants.largeFont);
            int savedY = y + font.getHeight();
            savedY += drawLines(TextUtil.wrapText(game.getResources().getString(46), UiConstants.largeFont, width), savedY,
                    g);
            g.setFont(font);
        }

        // Measured up from the bottom; with height 59 and a 10-pixel font, y is 59 - 5 - 2 - 30 =
        // 22, the divider lands at 32 and the panel fills from 33.
        y = height - barHeight - margin - font.getHeight() - font.getHeight() - font.getHeight();
        if (phase == 2) {
            drawLines(TextUtil.wrapText(game.getResources().getString(42), font, width), y - 2, g);
        }

        y += font.getHeight();
        g.drawLine(0, y, width, y);
        ++y;
        g.setColor(10858173);
        g.fillRect(0, y, width, height - y);
        g.setColor(11334911);
        y += 2;
        String leftLabel = game.getResources().getString(43);
        String rightLabel = game.getResources().getString(44);
        g.drawString(leftLabel, margin, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(rightLabel, width - margin, y, Graphics.TOP | Graphics.RIGHT);
        g.setFont(UiConstants.largeFont);
        g.setColor(0);
        text = trackModel.lapTarget + "";
        // The lap value is centred under the left label using normal-font widths even though it is
        // drawn in the large font.
        x = margin + (font.stringWidth(leftLabel) - font.stringWidth(text)) / 2;
        y += font.getHeight() + 2;
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        String length = raceState.getTrackLength() + " m";
        g.drawString(length, width - margin, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Shown while paused in phase 3: one line centred both ways.
     */
    private final void drawTitle(Graphics g) {
        g.setFont(UiConstants.normalFont);
        clearScreen(g);
        g.setColor(11334911);
        String title = game.getResources().getString(45);
        int x = (width - UiConstants.normalFont.stringWidth(title)) / 2;
        int y = (height - UiConstants.normalFont.getHeight()) / 2;
        g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Also resets the clip to the whole area so later drawing is not cut by an earlier clip.
     */
    private final void clearScreen(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(14698);
        g.fillRect(0, 0, width, height);
    }

    /**
     * The right slot gets cancel in phase 5 and in phase 6 with a qualifying time, close
     * otherwise; the phase's action command, if any, is added after it.
     */
    private final void updateSoftKeys() {
        removeNavCommands();
        if ((phase != 6 || !RaceSettings.qualifiesForHighScore(finalTime)) && phase != 5) {
            game.canvas.addCommand(game.closeCommand);
        } else {
            game.canvas.addCommand(game.cancelCommand);
        }

        Command command = commandForPhase();
        if (command != null) {
            game.canvas.addCommand(command);
        }

    }

    /**
     * Also used by keyPressed, so FIRE triggers the same command as this phase's action soft key;
     * phases 0 and 1 return null.
     */
    private final Command commandForPhase() {
        Command command = null;
        switch (phase) {
            case 1:
                break;
            case 2:
            case 4:
                command = game.startCommand;
                break;
            case 3:
                command = !game.isPaused() ? game.pauseCommand : game.resumeCommand;
                break;
            case 5:
                command = game.saveCommand;
                break;
            case 6:
                command = RaceSettings.qualifiesForHighScore(finalTime) ? game.saveCommand : null;
                break;
            case 7:
                command = game.backCommand;
        }

        return command;
    }

    private final void removeNavCommands() {
        removeActionCommands();
        game.canvas.removeCommand(game.closeCommand);
        game.canvas.removeCommand(game.cancelCommand);
    }

    private final void removeActionCommands() {
        game.canvas.removeCommand(game.pauseCommand);
        game.canvas.removeCommand(game.resumeCommand);
        game.canvas.removeCommand(game.startCommand);
        game.canvas.removeCommand(game.saveCommand);
        game.canvas.removeCommand(game.backCommand);
    }

    /**
     * Racing keys go to the track model unless paused; in phase 2 any key, and FIRE in every
     * non-racing phase, acts as this phase's command; other keys are kept only for initials entry.
     */
    public final void keyPressed(int keyCode) {
        if (active) {
            int gameAction = ((Canvas) game.canvas).getGameAction(keyCode);
            if (phase == 3) {
                if (!game.isPaused()) {
                    trackModel.setInput(keyCode, gameAction);
                }
            } else if (phase != 2 && gameAction != Canvas.FIRE) {
                if (phase == 7) {
                    pendingKey = gameAction;
                }
            } else {
                this.setCommand(commandForPhase());
            }

        }
    }

    public final void keyReleased(int keyCode) {
        if (active && !game.isPaused()) {
            if (phase == 3) {
                int gameAction = ((Canvas) game.canvas).getGameAction(keyCode);
                trackModel.clearInput(keyCode, gameAction);
            }

        }
    }

    /**
     * Only stores the command for handleInput, then wakes any threads waiting on RaceGame.lock;
     * ignored when inactive.
     */
    public final void setCommand(Command command) {
        if (active) {
            pendingCommand = command;

            synchronized (RaceGame.lock) {
                RaceGame.lock.notifyAll();
            }

        }
    }

    /**
     * Setting pauseStart lets the later resume add the hidden time to pausedTime.
     */
    public final void onHide() {
        this.pauseStart = this.elapsed;
        if (!this.isTrackFinished()) {
            this.game.pause();
        }
    }

    /**
     * The offscreen image is two pixels smaller than the screen both ways, so drawing it one pixel
     * in keeps the border visible.
     */
    public final void paintFrame(Graphics g) {
        g.setColor(11334911);
        g.drawRect(this.originX, this.originY, this.width - 1, this.height - 1);
        if (this.offscreen != null) {
            g.drawImage(this.offscreen, this.originX + 1, this.originY + 1, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void setGameMode(int gameMode) {
        this.gameMode = gameMode;
        // Game mode 1 sets a target of 5 laps and any other value sets 2.
        if (gameMode == 1) {
            this.trackModel.lapTarget = 5;
        } else {
            this.trackModel.lapTarget = 2;
        }

    }

    public final void setLevel(int level) {
        this.raceState.setLevel(level);
    }

    /**
     * For example elapsed 30000, trackStart 0 and pausedTime 2000 give a race time of 28000.
     */
    public final void finishRace() {
        int raceTime = this.elapsed - this.trackStart - this.pausedTime;
        // Game mode 0 keeps a single track time. Other modes add each track's time to the
        // total, then go to phase 5 while tracks remain and to the results otherwise.
        if (this.gameMode == 0) {
            this.finalTime = raceTime;
            this.phase = 4;
        } else {
            this.finalTime += raceTime;
            if (this.raceState.hasNextTrack()) {
                this.phase = 5;
            } else {
                this.phase = 6;
            }
        }

        this.updateSoftKeys();
    }

    /**
     * Clears all screen state and commands, wakes threads waiting on RaceGame.lock, and finishes
     * the track unless the game is paused.
     */
    public final void stop() {
        this.active = false;
        this.phase = 0;
        this.pendingCommand = null;
        this.pendingKey = 0;
        this.offscreen = null;
        this.offGraphics = null;
        this.saved = false;
        this.removeNavCommands();
        this.raceState.reset();
        this.trackModel.releaseAssets();

        synchronized (RaceGame.lock) {
            RaceGame.lock.notifyAll();
        }

        if (this.game != null && !this.game.isPaused()) {
            this.finishTrack();
        }

    }

    public final void finishTrack() {
        this.trackModel.finish();
    }

    public final void setFinalTime(int finalTime) {
        this.finalTime = finalTime;
    }

    /**
     * Called when a track starts, so every race time is measured from zero.
     */
    private void resetTimers() {
        this.trackModel.reset();
        this.saved = false;
        this.frames = 0;
        this.elapsed = 0;
        this.pauseStart = 0;
        this.trackStart = 0;
        this.pausedTime = 0;
    }

    /**
     * The offscreen graphics exist before active is set, so update never draws into a null
     * graphics.
     */
    public final void start() {
        this.offscreen = Image.createImage(this.width - 2, this.height - 2);
        this.offGraphics = this.offscreen.getGraphics();
        this.updateSoftKeys();
        this.active = true;
    }

    public final boolean isTrackFinished() {
        return this.trackModel.isFinished();
    }
}
