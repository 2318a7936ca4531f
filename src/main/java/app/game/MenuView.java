/*
 * Runs a menu on a 128-by-127 off-screen buffer. Each frame, update first applies the key or
 * command queued by setPendingKey or setPendingCommand, then redraws the buffer, and paint copies
 * it to the screen. Mode 0 is a one-shot setup step that switches to mode 1. Mode 1 pages left and
 * right through seven pages (splash, settings, saved game, best times, help, about), and mode 2
 * lists race choices. Every page change rebuilds the selectable rows and the canvas softkeys.
 * showMainMenu prepares the saved-game and best-time text and returns to mode 0; reset drops the
 * buffers, rows and softkeys.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.text.TextUtil;

public class MenuView {

    /**
     * Supplies resources, the canvas, audio, the softkey commands and the game actions that menu
     * choices trigger.
     */
    private final RaceController game;

    private Image splashImage;
    /**
     * Created in the mode 0 step of update; while it is null, paint shows a placeholder text
     * instead.
     */
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * A horizontal strip of six equal frames: drawOptions shows frames 0 to 2 for the left arrow
     * and frames 5 down to 3 for the right arrow.
     */
    private final Image arrowImage;
    private final int arrowWidth;
    private final int arrowHeight;
    /**
     * Cycles 0, 1, 2 in update and picks which arrow frame drawOptions shows.
     */
    private int animFrame;

    private final int contentWidth = 124;
    /**
     * Width used for wrapping help and about text, for the row highlight and for fitting
     * saved-game and best-time lines.
     */
    private final int textWidth = contentWidth - 8;

    public byte mode; // 0=intro, 1=main, 2=sub
    /**
     * Current page: in mode 1 it selects what drawPage draws (0 to 6), and in mode 2 it is 0 for
     * the mode choice and 1 for the level list.
     */
    private int index;
    /**
     * Row within rows that is highlighted; handleInput keeps it between 0 and the last row.
     */
    private int selected;
    /**
     * Pixel offset of the scrolling text in drawLines, set back to 0 when one of pages 4 to 6 is
     * opened.
     */
    private int scrollOffset;

    /**
     * One String[] per page, indexed by index, holding that page's header drawn by drawPanel.
     */
    private Vector items;
    /**
     * The rows of the current page as String[] entries (label, then an optional value), or null on
     * pages without selectable rows.
     */
    private Vector rows;
    private String[] helpLines;
    private String[] aboutLines;
    private String[] savedGameLines;

    public String[] bestTimeLines;

    private final String[] mainItems;
    private final String[] subItems;
    private final String[] rowLabels;
    private final String[] rowValues;
    private final String[] modeItems;

    /**
     * Raw key code waiting for handleInput; 0 means no key is pending.
     */
    private int pendingKey;
    private Command pendingCommand;

    /**
     * Set once the mode 0 setup has built the buffer; until then the key and command setters
     * discard their input.
     */
    private boolean ready;

    /**
     * Loads the arrow strip, wraps help and about text to textWidth in the detail font, and caches
     * menu strings by resource index.
     */
    public MenuView(RaceController game) {
        this.game = game;
        mode = 0;

        arrowImage = game.getResources().loadImage("arr");
        arrowWidth = arrowImage.getWidth() / 6;
        arrowHeight = arrowImage.getHeight();

        helpLines = TextUtil.wrap(game.getResources().getString(33), Fonts.detail, textWidth);
        aboutLines = TextUtil.wrap(game.getResources().getString(32), Fonts.detail, textWidth);

        mainItems = new String[] {
            game.getResources().getString(0),
            game.getResources().getString(1),
            game.getResources().getString(2),
            game.getResources().getString(3),
            game.getResources().getString(4),
            game.getResources().getString(5),
            game.getResources().getString(6)
        };

        subItems = new String[] {
            game.getResources().getString(7),
            game.getResources().getString(8)
        };

        // Order follows the rows of rowText: sound is row 2 and vibration is row 3, so resources
        // 12 and 11 are swapped here.
        rowLabels = new String[] {
            game.getResources().getString(9),
            game.getResources().getString(10),
            game.getResources().getString(12),
            game.getResources().getString(11)
        };

        // Values 0 and 1 are the assist on/off texts, 2 to 4 the three difficulty levels, and 5
        // and 6 the on/off texts shared by sound and vibration.
        rowValues = new String[] {
            game.getResources().getString(13),
            game.getResources().getString(14),
            game.getResources().getString(15),
            game.getResources().getString(16),
            game.getResources().getString(17),
            game.getResources().getString(18),
            game.getResources().getString(19)
        };

        modeItems = new String[] {
            game.getResources().getString(20),
            game.getResources().getString(21)
        };
    }

    /**
     * In mode 1, page 0 is redirected to page 1 unless the game is paused, so the race-screen page
     * 0 can be reached only during a pause.
     */
    public final void setPage(int page) {
        if (mode == 1 && !game.isPaused() && page == 0) {
            index = 1;
        } else {
            index = page;
        }
        if (index >= 4 && index <= 6) {
            scrollOffset = 0;
        }
        // Must come after index is set, because buildRows branches on index; a fresh row set also
        // restarts selection at the top.
        rows = buildRows();
        selected = 0;
        updateCommands();
    }

    /**
     * Returns the headers for mode 1 (seven, one per page) or mode 2 (two), each split by
     * TextUtil.splitLines; in mode 0 it returns null.
     */
    private final Vector buildMainItems() {
        Vector v1 = null;
        String[] strings = null;

        if (mode == 1) {
            strings = mainItems;
        } else if (mode == 2) {
            strings = subItems;
        }

        if (strings != null) {
            v1 = new Vector(strings.length);
            for (int i = 0; i < strings.length; i++) {
                v1.addElement(TextUtil.splitLines(strings[i]));
            }
            return v1;
        }
        return v1;
    }

    private final Vector buildRows() {
        Vector v1 = null;
        String[] strings = null;

        if (mode == 1) {
            // The loop stops at the first row rowText reports as null. For example, with sound
            // unavailable but vibration available, only the assist and difficulty rows are listed.
            if (index == 2) {
                Vector values = new Vector(4);
                int i = 0;
                for (String value = rowText(i); value != null; value = rowText(i)) {
                    values.addElement(value);
                    i++;
                }
                strings = new String[values.size()];
                values.copyInto(strings);
            } else if (index == 3) {
                strings = savedGameLines;
            }
        } else if (mode == 2) {
            if (index == 0) {
                strings = modeItems;
            } else if (index == 1) {
                strings = game.raceScreen.board.levelNames;
            }
        }

        if (strings != null) {
            v1 = new Vector(strings.length);
            for (int i = 0; i < strings.length; i++) {
                v1.addElement(TextUtil.splitLines(strings[i]));
            }
            return v1;
        }
        return v1;
    }

    /**
     * Builds a settings row as label, newline, current value; drawRows draws the part before the
     * newline as the label and the part after it as the value.
     */
    private final String rowText(int row) {
        String text = null;

        switch (row) {
            case 0:
                text = rowLabels[0] + '\n';
                text = text + (SettingsStore.assistEnabled ? rowValues[0] : rowValues[1]);
                break;
            case 1:
                text = rowLabels[1] + '\n';
                // SettingsStore.difficulty is kept in 0..2 by applyToggle, so this picks rowValues
                // 2 to 4.
                text = text + rowValues[2 + SettingsStore.difficulty];
                break;
            case 2:
                if (game.audio.isSoundAvailable()) {
                    text = rowLabels[2] + '\n';
                    text = text + (SettingsStore.soundEnabled ? rowValues[5] : rowValues[6]);
                }
                break;
            case 3:
                if (game.audio.isVibrationAvailable()) {
                    text = rowLabels[3] + '\n';
                    text = text + (SettingsStore.vibrateEnabled ? rowValues[5] : rowValues[6]);
                }
                break;
            default:
                break;
        }

        return text;
    }

    /**
     * Flips the setting behind a settings row and returns its new text, which handleInput puts
     * back into rows at the same position.
     */
    private final String applyToggle(int row) {
        switch (row) {
            case 0:
                SettingsStore.assistEnabled = !SettingsStore.assistEnabled;
                break;
            case 1:
                // Cycles the difficulty 0 → 1 → 2 → 0.
                SettingsStore.difficulty = (SettingsStore.difficulty + 1) % 3;
                break;
            case 2:
                if (game.audio.isSoundAvailable()) {
                    SettingsStore.soundEnabled = !SettingsStore.soundEnabled;
                    // Sound takes effect at once: music starts when sound is turned on and stops
                    // when it is turned off.
                    if (SettingsStore.soundEnabled) {
                        game.audio.playMusic();
                    } else {
                        game.audio.stop();
                    }
                }
                break;
            case 3:
                if (game.audio.isVibrationAvailable()) {
                    SettingsStore.vibrateEnabled = !SettingsStore.vibrateEnabled;
                }
                break;
            default:
                break;
        }
        return rowText(row);
    }

    /**
     * mode is assigned first because setPage, buildRows and commandForMode all branch on it; items
     * is rebuilt last for the new mode.
     */
    private final void switchMode(int newMode, int page) {
        mode = (byte) newMode;
        setPage(page);
        items = buildMainItems();
    }

    /**
     * Input is handled before drawing, so a key press shows up in the same frame.
     */
    public final void update() {
        handleInput();

        switch (mode) {
            case 0:
                // One-shot setup: starts the music, builds and clears the buffer, loads the
                // splash, enters mode 1 on the current page, then sets ready so input is accepted.
                game.audio.playMusic();
                buffer = Image.createImage(128, 127);
                bufferGraphics = buffer.getGraphics();
                clearBackground(bufferGraphics);
                splashImage = game.getResources().loadImage("splash");
                switchMode(1, index);
                ready = true;
                break;
            case 1:
                if (ready) {
                    drawPanel(bufferGraphics);
                }
                break;
            case 2:
                if (ready) {
                    drawPanel(bufferGraphics);
                }
                break;
            default:
                break;
        }

        animFrame++;
        // Wraps the arrow animation through 0, 1, 2.
        if (animFrame == 3) {
            animFrame = 0;
        }
    }

    private final void handleInput() {
        if (pendingKey != 0) {
            // Turns the raw key into a game action; 0 means the key has no game action and is
            // ignored.
            int action = game.canvas.getGameAction(pendingKey);
            int page = index;

            if (action != 0) {
                if (mode == 1) {
                    if (action == Canvas.LEFT) {
                        // The first page you can reach is 0 while paused and 1 otherwise; pressing
                        // left there wraps to the last page.
                        if (page == (game.isPaused() ? 0 : 1)) {
                            page = items.size() - 1;
                        } else {
                            page--;
                        }
                        setPage(page);
                    } else if (action == Canvas.RIGHT) {
                        // Wraps forward: with seven pages, page 6 goes to 0, and setPage then
                        // turns that into 1 when the game is not paused.
                        setPage((page + 1) % items.size());
                    }
                }
                if (action == Canvas.FIRE) {
                    // Fire becomes the same command the page's softkey offers, and it is carried
                    // out below in this same call.
                    pendingCommand = commandForMode();
                } else if (rows != null) {
                    if (action == Canvas.UP && --selected < 0) {
                        selected = 0;
                    } else if (action == Canvas.DOWN && ++selected > rows.size() - 1) {
                        // The Math.max keeps selected at 0 when rows is empty.
                        selected = Math.max(rows.size() - 1, 0);
                    }
                }
            }
            pendingKey = 0;
        }

        if (pendingCommand != null) {
            if (pendingCommand == game.exitCommand) {
                game.stop();
            } else if (pendingCommand == game.backCommand) {
                // Back returns to the main menu at page 0, which setPage redirects to page 1 when
                // not paused.
                switchMode(1, 0);
            } else if (pendingCommand == game.changeCommand && rows != null && selected < rows.size()) {
                // Replaces only the toggled row, so the selection stays where it is.
                rows.setElementAt(TextUtil.splitLines(applyToggle(selected)), selected);
            } else if (pendingCommand == game.selectCommand) {
                if (mode == 1) {
                    if (index == 0) {
                        game.showRaceScreen();
                    } else if (index == 1) {
                        game.resume();
                        switchMode(2, 0);
                    }
                } else if (mode == 2) {
                    if (index == 0) {
                        // On the mode choice, the first entry opens the level list (page 1) and
                        // any other entry starts a championship.
                        if (selected == 0) {
                            setPage(1);
                        } else {
                            game.startChampionship();
                        }
                    } else if (index == 1) {
                        game.startSingleRace(selected);
                    }
                }
            } else if (pendingCommand == game.startCommand) {
                game.continueChampionship(selected);
            }
            // Cleared here so each command acts only once.
            pendingCommand = null;
        }
    }

    /**
     * The header is drawn at the top with arrows; the panel fills the space from below the header
     * down to the bottom of the 127-pixel area, less the canvas's reserved height and a 2-pixel
     * margin.
     */
    private final void drawPanel(Graphics g) {
        clearBackground(g);
        g.setColor(0xACF4FF); // header color
        g.setFont(Fonts.headerFont);

        int headerHeight = 2;

        // Draw header options
        int y = drawOptions(g, (String[]) items.elementAt(index), 0, headerHeight, 128, Graphics.HCENTER);
        y += 2;

        int panelHeight = 127 - game.canvas.reservedHeight() - headerHeight - y;

        // Draw panel background
        g.setColor(0x396A);
        g.fillRect(2, y, contentWidth - 1, panelHeight - 1);

        // Draw panel border
        g.setColor(0xACF4FF);
        g.drawRect(2, y, contentWidth - 1, panelHeight - 1);

        // Moves the content area inside the 1-pixel border: one pixel down, with the height
        // reduced by two.
        panelHeight -= 2;
        y++;

        if (mode == 1) {
            drawPage(g, y, panelHeight);
        } else if (mode == 2) {
            drawBody(g, y, panelHeight);
        }
    }

    private final void drawBody(Graphics g, int y, int height) {
        drawRows(g, y, height);
    }

    private final void drawPage(Graphics g, int y, int height) {
        switch (index) {
            case 0:
                // fall through
            case 1: {
                // The clip is saved so it can be restored after the splash is cropped to the
                // panel's inside (x 3, width 122).
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();

                int x = (128 - splashImage.getWidth()) / 2;
                g.setClip(3, y, contentWidth - 2, height);
                // Centres the splash vertically in the panel; if the splash is taller, the offset
                // is negative and the clip crops its top and bottom.
                y += (height - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, x, y, Graphics.TOP | Graphics.LEFT);

                g.setClip(clipX, clipY, clipW, clipH);
                break;
            }
            case 2:
                g.setFont(Fonts.main);
                drawRows(g, y, height);
                break;
            case 3:
                g.setFont(Fonts.detail);
                drawRows(g, y, height);
                break;
            case 4:
                g.setFont(Fonts.detail);
                drawLines(bestTimeLines, g, y, height, Graphics.HCENTER);
                break;
            case 5:
                g.setFont(Fonts.detail);
                drawLines(helpLines, g, y, height, Graphics.HCENTER);
                break;
            case 6:
                g.setFont(Fonts.detail);
                drawLines(aboutLines, g, y, height, Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Auto-scrolls upward by one pixel per call, starting with the first line at the bottom of the
     * area.
     */
    private final void drawLines(String[] lines, Graphics g, int startY, int height, int align) {
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int totalHeight = lines.length * lineHeight;

        // The scroll restarts once scrollOffset reaches totalHeight + height − 2·lineHeight. For
        // example, 10 lines of 10 pixels in a 50-pixel area restart at offset 130.
        if (scrollOffset - totalHeight + lineHeight + lineHeight - height >= 0) {
            scrollOffset = 0;
        } else {
            scrollOffset++;
        }

        int y = startY + height - lineHeight - scrollOffset;
        int maxY = startY + height - lineHeight;
        int x = 6;

        for (int i = 0; i < lines.length; i++) {
            // Only lines strictly between the top edge and one line above the bottom are drawn, so
            // no line overlaps the panel edges.
            if (y > startY && y < maxY) {
                // align is a Graphics anchor: RIGHT ends each line at x=122, and HCENTER centres it on the
                // 128-pixel width.
                if (align == Graphics.RIGHT) {
                    x = 122 - font.stringWidth(lines[i]);
                } else if (align == Graphics.HCENTER) {
                    x = (128 - font.stringWidth(lines[i])) / 2;
                }
                g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
    }

    /**
     * Leaves a 4-pixel margin above and below the rows.
     */
    private final void drawRows(Graphics g, int startY, int height) {
        height -= 8;

        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int y = startY + 4;
        int maxY = y + height - lineHeight;

        int selectedY = y + selected * lineHeight;
        // If the selected row would be below the last visible slot, the whole list shifts up. For
        // example, startY 30, height 60, lineHeight 12 gives maxY 74; with selected 5, selectedY
        // is 94, so y moves to 14 and row 5 lands at 74.
        int overflow = selectedY - maxY;
        if (overflow > 0) {
            y = y - overflow;
        }

        int x = 6;
        String[] optionValues = null;
        // Offset used to line the highlight bar up vertically with the text of the selected row.
        int baselineOffset = (lineHeight - font.getBaselinePosition()) / 2;

        for (int i = 0; i < rows.size(); i++) {
            if (y >= startY && y <= maxY) {
                String[] rowText = (String[]) rows.elementAt(i);

                if (i == selected) {
                    // Selected row
                    g.setColor(0xA5AEBD);
                    g.fillRect(x, y - baselineOffset, textWidth, lineHeight);

                    g.setColor(0xACF4FF);
                    g.drawString(rowText[0], x, y, Graphics.TOP | Graphics.LEFT);
                    int labelWidth = font.stringWidth(rowText[0]);

                    if (rowText.length == 2) {
                        optionValues = new String[1];
                        optionValues[0] = rowText[1];
                        // The selected row's value is drawn with animated arrows, right-aligned in
                        // the width left after the label.
                        drawOptions(g, optionValues, x + labelWidth + 2, y, textWidth - 2 - labelWidth, Graphics.RIGHT);
                    }
                } else {
                    // Normal row
                    g.setColor(0x99CC);
                    g.drawString(rowText[0], x, y, Graphics.TOP | Graphics.LEFT);

                    if (rowText.length == 2) {
                        // Unselected values end one arrow width plus a pixel before x 122, close
                        // to where the arrowed value ends when the row is selected.
                        g.drawString(rowText[1], 122 - arrowWidth - 1, y, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            y += lineHeight;
        }
    }

    /**
     * Lays out a block as wide as the widest item plus an arrow on each side and 2 spare pixels,
     * then places it within width by align. It centres each item in the block, draws the arrows,
     * and returns the y just below the last item.
     */
    private final int drawOptions(Graphics g, String[] items, int x, int y, int width, int align) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        Font font = g.getFont();
        int maxItemWidth = 0;

        for (int i = 0; i < items.length; i++) {
            if (maxItemWidth < font.stringWidth(items[i])) {
                maxItemWidth = font.stringWidth(items[i]);
            }
        }

        maxItemWidth += arrowWidth + arrowWidth + 2;
        int totalHeight = items.length * font.getHeight();

        if (align == Graphics.RIGHT) {
            x = x + width - maxItemWidth;
        } else if (align == Graphics.HCENTER) {
            x = x + (width - maxItemWidth) / 2;
        }

        // setClip replaces the clip, which is why the caller's clip is saved above and restored
        // before returning.
        g.setClip(x, y, width, totalHeight);

        // Draw option items
        for (int i = 0; i < items.length; i++) {
            g.drawString(items[i], x + (maxItemWidth - font.stringWidth(items[i])) / 2, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        // Animate arrow frame
        int frame = animFrame <= 2 ? animFrame : 3 - animFrame + 1;

        // Draw left arrow
        g.setClip(x, y + (totalHeight - arrowHeight) / 2, arrowWidth, arrowHeight);
        g.drawImage(arrowImage, x - arrowWidth * frame, y + (totalHeight - arrowHeight) / 2, Graphics.TOP | Graphics.LEFT);

        // Draw right arrow if space permits
        if (maxItemWidth <= width && x + maxItemWidth <= 128) {
            g.setClip(x + maxItemWidth - arrowWidth, y + (totalHeight - arrowHeight) / 2, arrowWidth, arrowHeight);
            // The image is shifted by arrowWidth·(5 − frame) relative to the clip, so frames 5, 4
            // and 3 show as frame goes 0, 1, 2.
            g.drawImage(arrowImage,
                x + maxItemWidth - arrowWidth - arrowWidth * (2 - frame) - arrowWidth * 3,
                y + (totalHeight - arrowHeight) / 2, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipW, clipH);
        return y + totalHeight;
    }

    /**
     * Keeps only the latest command and wakes every thread waiting on frameLock so the next update
     * can act on it.
     */
    public final void setPendingCommand(Command command) {
        if (ready) {
            pendingCommand = command;
            synchronized (RaceController.frameLock) {
                RaceController.frameLock.notifyAll();
            }
        }
    }

    /**
     * Same as setPendingCommand, but for a raw key code that handleInput later maps to a game
     * action.
     */
    public final void setPendingKey(int key) {
        if (ready) {
            pendingKey = key;
            synchronized (RaceController.frameLock) {
                RaceController.frameLock.notifyAll();
            }
        }
    }

    public final void paint(Graphics g) {
        // Until the first update builds the buffer, a centred resource text is shown.
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x555555); // MENU_BG_COLOR
            g.fillRect(0, 0, 128, 127 - game.canvas.reservedHeight());
            g.setFont(Fonts.main);
            g.setColor(0xACF4FF); // MENU_HEADER_COLOR
            // Centred horizontally at x 64, half of the 128-pixel width.
            g.drawString(game.getResources().getString(47), 64, (127 - Fonts.main.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Goes back to the state before setup but leaves mode as it is; showMainMenu sets mode to 0 so
     * that the next update rebuilds the buffer.
     */
    public final void reset() {
        ready = false;
        splashImage = null;
        buffer = null;
        bufferGraphics = null;
        index = 0;
        selected = 0;
        rows = null;
        items = null;
        pendingKey = 0;
        pendingCommand = null;
        bestTimeLines = null;
        savedGameLines = null;
        removeCommands();
        System.gc();
    }

    private final void clearBackground(Graphics g) {
        g.setColor(0x555555); // MENU_BG_COLOR
        g.fillRect(0, 0, 128, 127);
    }

    /**
     * Must run before the pages that show saved-game or best-time text are drawn, since those
     * arrays are null after reset.
     */
    public final void showMainMenu() {
        mode = 0;
        buildBestTimeLines();
        buildSavedGameLine();
    }

    private final void buildBestTimeLines() {
        bestTimeLines = new String[SettingsStore.recordNames.length];

        for (int i = 0; i < bestTimeLines.length; i++) {
            String timeStr = TextUtil.formatTime(SettingsStore.recordTimes[i]);
            // Each record's trimmed name and formatted time are joined by TextUtil.padTo into one
            // line of textWidth, with '.' passed as the fill character.
            bestTimeLines[i] = TextUtil.padTo(SettingsStore.recordNames[i].trim(), timeStr, textWidth, Fonts.detail, '.');
        }
    }

    private final void buildSavedGameLine() {
        if (SettingsStore.hasLastRace()) {
            savedGameLines = new String[1];
            String trackName = game.raceScreen.board.levelNames[SettingsStore.lastTrackId];
            String timeStr = TextUtil.formatTime(SettingsStore.lastTotalTime);
            Font font = Fonts.detail;
            int timeWidth = font.stringWidth(timeStr);

            // When name and time together reach textWidth, the name is cut one character at a time
            // until name, "... " and time fit, then they are joined with "... ".
            if (font.stringWidth(trackName) + timeWidth >= textWidth) {
                int spaceNeeded = timeWidth + font.stringWidth("... ");

                while (font.stringWidth(trackName) + spaceNeeded > textWidth) {
                    trackName = trackName.substring(0, trackName.length() - 1);
                }
                savedGameLines[0] = trackName + "... " + timeStr;
            } else {
                savedGameLines[0] = TextUtil.padTo(trackName, timeStr, textWidth, Fonts.detail, '.');
            }
        } else {
            // With no last race, the page gets an empty array and so shows no rows.
            savedGameLines = new String[0];
        }
    }

    /**
     * The fire key and the visible softkey share this mapping; pages 4 to 6 return null, so fire
     * does nothing there.
     */
    private final Command commandForMode() {
        Command cmd = null;

        if (mode == 1) {
            switch (index) {
                case 0:
                case 1:
                    cmd = game.selectCommand;
                    break;
                case 2:
                    cmd = game.changeCommand;
                    break;
                case 3:
                    cmd = game.startCommand;
                    break;
                default:
                    break;
            }
        } else if (mode == 2) {
            cmd = game.selectCommand;
        }

        return cmd;
    }

    private final void updateCommands() {
        // All five commands are removed first, so the canvas holds only Exit (mode 1) or Back
        // (mode 2) plus the current page's command.
        removeCommands();

        if (mode == 1) {
            game.canvas.addCommand(game.exitCommand);
        } else if (mode == 2) {
            game.canvas.addCommand(game.backCommand);
        }

        Command cmd = commandForMode();
        if (cmd != null) {
            game.canvas.addCommand(cmd);
        }
    }

    private final void removeCommands() {
        game.canvas.removeCommand(game.exitCommand);
        game.canvas.removeCommand(game.changeCommand);
        game.canvas.removeCommand(game.selectCommand);
        game.canvas.removeCommand(game.backCommand);
        game.canvas.removeCommand(game.startCommand);
    }
}
