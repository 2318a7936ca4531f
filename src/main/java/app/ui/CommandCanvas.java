/*
 * Stands in for the platform soft keys on a full-screen canvas: it keeps one left and one right
 * command, sends soft-key presses to the command listener and every other key, release and hide
 * event to the game. paint lets the game draw first, then overlays a bar of images whose look
 * depends on which slots are filled.
 */
package app.ui;

import app.core.RaceGame;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CommandCanvas extends FullCanvas {
    private final RaceGame game;
    private Command leftCommand;
    private Command rightCommand;
    private CommandListener listener;
    private int barY;
    private boolean showHud;
    /**
     * 1 when the right command is an EXIT, so its image is drawn; -1 otherwise, which draws
     * nothing over the bar.
     */
    private int rightImageIndex;
    private Image[] images;

    public CommandCanvas(RaceGame game) {
        this.game = game;
        // This is 65 minus the 6-pixel bar height reported by getBarHeight.
        this.barY = 59;
    }

    public final void loadSoftKeyImages() {
        this.images = this.game.getResources().getSoftKeyImages();
    }

    public final void setShowHud(boolean showHud) {
        this.showHud = showHud;
    }

    public final void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * OK commands take the left slot and all other types the right; adding another command of the
     * same side replaces the previous one.
     */
    public final void addCommand(Command command) {
        if (command.getCommandType() == Command.OK)
            this.leftCommand = command;
        else if (command.getCommandType() == Command.EXIT) {
            this.rightCommand = command;
            this.rightImageIndex = 1;
        } else {
            this.rightCommand = command;
            this.rightImageIndex = -1;
        }

    }

    /**
     * Compares by identity and clears only the slot holding this exact command; other commands are
     * left untouched.
     */
    public final void removeCommand(Command command) {
        if (this.leftCommand != null && this.leftCommand == command)
            this.leftCommand = null;
        else if (this.rightCommand != null && this.rightCommand == command)
            this.rightCommand = null;

    }

    public final int getBarHeight() {
        return 6;
    }

    protected final void keyPressed(int keyCode) {
        // -6 and -7 are the left and right soft keys
        if (keyCode == -6)
            this.commandAction(this.leftCommand);
        else if (keyCode == -7)
            this.commandAction(this.rightCommand);
        else
            this.game.keyPressed(keyCode);

    }

    /**
     * Presses on an empty slot, or before a listener is set, are dropped.
     */
    private final void commandAction(Command command) {
        if (command != null && this.listener != null)
            this.listener.commandAction(command, this);

    }

    protected final void keyReleased(int keyCode) {
        this.game.keyReleased(keyCode);
    }

    /**
     * Fills the whole 96 by 65 screen grey before the game paints, so areas the game leaves
     * untouched show the background.
     */
    protected final void paint(Graphics g) {
        g.setColor(5592405);
        g.fillRect(0, 0, 96, 65);
        this.game.paint(g);
        if (this.showHud) {
            // loadSoftKeyImages must have filled images before the bar is shown.
            g.drawImage(this.images[0], 0, this.barY, Graphics.TOP | Graphics.LEFT);
            // images[2] covers an empty slot, drawn at the left edge or right-aligned at the right
            // edge.
            if (this.leftCommand == null)
                g.drawImage(this.images[2], 0, this.barY, Graphics.TOP | Graphics.LEFT);
            if (this.rightCommand == null)
                g.drawImage(this.images[2], 96, this.barY, Graphics.TOP | Graphics.RIGHT);
            else if (this.rightImageIndex > 0)
                g.drawImage(this.images[this.rightImageIndex], 96 - this.images[this.rightImageIndex].getWidth(),
                        this.barY, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Forwards the hide event so the game can react when the canvas leaves the screen.
     */
    protected final void hideNotify() {
        this.game.onHide();
    }
}
