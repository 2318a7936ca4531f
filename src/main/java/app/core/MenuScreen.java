/*
 * Runs a 96x65 game menu drawn into an off-screen image that paint() only copies to the display.
 * Input arrives through postKeyCode and postCommand, which store one pending value and wake
 * threads waiting on RaceGame.lock; update() then consumes it in processInput, redraws the panel
 * and steps the arrow animation. menuType picks the screen (1 is a row of tabs, 2 is a race-choice
 * list) and selection picks the tab or page, and setSelection rebuilds the rows and soft-key
 * commands on each change. Nothing is posted or drawn until initialize() sets ready, and reset()
 * clears that state again.
 */
package app.core;

import java.util.Vector;

import app.text.TextUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
{
  private final RaceGame owner;
  private Image splashImage;
  private Image buffer;
  private Graphics bufferGraphics;
  private final Image arrowImage;
  /**
   * Width of one animation frame, because the arrow sheet holds six frames side by side.
   */
  private final int arrowWidth, arrowHeight;
  /**
   * Cycles 0, 1, 2 in update() and picks which arrow frames drawLabelBox shows.
   */
  private int animFrame;
  private final int panelWidth;
  private final int textWidth;
  /**
   * 1 selects the tabbed main menu and 2 the secondary list; update() draws nothing for any other
   * value.
   */
  public byte menuType;
  /**
   * Tab index in menu 1 (0 to 6, one per main label) or page index in menu 2 (0 or 1).
   */
  private int selection;
  /**
   * Highlighted row in items, kept between 0 and items.size() - 1 by processInput.
   */
  private int cursor;
  /**
   * Pixels the text on tabs 4 to 6 has scrolled; drawTextLines advances it and setSelection resets
   * it.
   */
  private int scrollOffset;
  /**
   * One String[] per tab label, shown as the header of the current selection.
   */
  private Vector selectionLabels;
  /**
   * One String[] per row: the label, plus a value when the row has one.
   */
  private Vector items;
  private String[] descriptionLines;
  private String[] headingLines;
  private String[] trackLines;
  public String[] highScoreLines;
  private final String[] mainLabels;
  private final String[] sideLabels;
  private final String[] optionNames;
  private final String[] optionValues;
  private final String[] pageLabels;
  /**
   * Key code waiting for update(); 0 means no key is pending.
   */
  private int pendingKey;
  private Command pendingCommand;
  /**
   * Set by initialize() and cleared by reset(); it gates both the posting of input and all
   * drawing.
   */
  private boolean ready;
  
  public MenuScreen(RaceGame game)
  {
    owner = game;
    menuType = 1;
    
    // Load the shared arrow image (6-frame animation sheet)
    Image arrowsSheet = game.getResources().getImage("arr");
    // A 60-pixel-wide sheet, for example, gives 10-pixel frames.
    arrowWidth = arrowsSheet.getWidth() / 6;
    arrowHeight = arrowsSheet.getHeight();
    arrowImage = arrowsSheet;
    
    panelWidth = 96;
    // Leaves the 2-pixel margin that the list and text drawing keep on each side (x from 2 to 94).
    textWidth = panelWidth - 4;
    // These texts never change, so they are wrapped once here and not on every frame.
    descriptionLines = TextUtil.wrapText(game.getResources().getString(33), UiConstants.largeFont, textWidth);
    headingLines = TextUtil.wrapText(game.getResources().getString(32), UiConstants.largeFont, textWidth);
    
    // Main menu labels (indices 0-6)
    mainLabels = new String[] {
      game.getResources().getString(0),
      game.getResources().getString(1),
      game.getResources().getString(2),
      game.getResources().getString(3),
      game.getResources().getString(4),
      game.getResources().getString(5),
      game.getResources().getString(6)
    };
    
    // Side menu labels (indices 7-8)
    sideLabels = new String[] {
      game.getResources().getString(7),
      game.getResources().getString(8)
    };
    
    // Option group names - used as submenu options and settings headers
    optionNames = new String[] {
      /* [0] */ game.getResources().getString(9),
      /* [1] */ game.getResources().getString(10),
      /* [2] */ game.getResources().getString(12),
      /* [3] */ game.getResources().getString(11)
    };
    
    // Option values - used for toggle display
    optionValues = new String[] {
      /* [0] */ game.getResources().getString(13),
      /* [1] */ game.getResources().getString(14),
      /* [2] */ game.getResources().getString(15),
      /* [3] */ game.getResources().getString(16),
      /* [4] */ game.getResources().getString(17),
      /* [5] */ game.getResources().getString(18),
      /* [6] */ game.getResources().getString(19)
    };
    
    // Level selection page labels
    pageLabels = new String[] {
      game.getResources().getString(20),
      game.getResources().getString(21)
    };
  }
  
  /**
   * Selection must be stored before buildItems and registerCommands run, because both read it.
   */
  public final void setSelection(int newSelection)
  {
    // Tab 0 can only be reached while paused, so closing menu 2 through setScreen(1, 0) lands on
    // tab 1 unless the game is paused.
    if (menuType == 1 && !owner.isPaused() && newSelection == 0) {
      selection = 1;
    } else {
      selection = newSelection;
    }
    if (selection >= 4 && selection <= 6) {
      scrollOffset = 0;
    }
    items = buildItems();
    cursor = 0;
    registerCommands();
  }
  
  /**
   * Returns null when menuType is neither 1 nor 2.
   */
  private final Vector buildSelectionLabels()
  {
    Vector result = null;
    String[] labels = null;
    if (menuType == 1) {
      labels = mainLabels;
    } else if (menuType == 2) {
      labels = sideLabels;
    }
    if (labels != null) {
      result = new Vector(labels.length);
      for (int i = 0; i < labels.length; i++) {
        result.addElement(TextUtil.splitLines(labels[i]));
      }
    }
    return result;
  }
  
  /**
   * Returns null for tabs without rows. Tab 3 reads trackLines when this runs, so it has rows only
   * if buildTrackLines ran first.
   */
  private final Vector buildItems()
  {
    Vector result = null;
    String[] labels = null;
    if (menuType == 1) {
      if (selection == 2) {
        // Game options submenu - build from item descriptions
        Vector temp = new Vector(4);
        int idx = 0;
        // Stops at the first null text, so the row index always equals the itemText index that
        // toggleOption uses. If sound is unavailable, the list ends at row 1 and the vibration row
        // is left out as well.
        for (String text = itemText(idx++); text != null; text = itemText(idx++)) {
          temp.addElement(text);
        }
        labels = new String[temp.size()];
        temp.copyInto(labels);
      } else if (selection == 3) {
        // Track info page
        labels = trackLines;
      }
    } else if (menuType == 2) {
      if (selection == 0) {
        // Page selection
        labels = pageLabels;
      } else if (selection == 1) {
        // Level list
        labels = owner.raceScreen.levels.names;
      }
    }
    if (labels != null) {
      result = new Vector(labels.length);
      for (int i = 0; i < labels.length; i++) {
        result.addElement(TextUtil.splitLines(labels[i]));
      }
    }
    return result;
  }
  
  /**
   * Joins label and current value with a newline so the row splits into the two-entry form
   * drawItemList draws with a value. Returns null for an unavailable feature or for an index above
   * 3.
   */
  private final String itemText(int index)
  {
    String result = null;
    switch (index) {
    case 0:
      {
        result = optionNames[0] + '\n';
        result += Settings.altMode ? optionValues[0] : optionValues[1];
        break;
      }
    case 1:
      {
        result = optionNames[1] + '\n';
        // Difficulty 0 to 2 maps to value slots 2 to 4; difficulty 1, for example, shows
        // optionValues[3].
        result += optionValues[2 + Settings.difficulty];
        break;
      }
    case 2:
      if (owner.transitionScreen.isSoundAvailable()) {
        result = optionNames[2] + '\n';
        result += Settings.soundOn ? optionValues[5] : optionValues[6];
      }
      break;
    case 3:
      if (owner.transitionScreen.isVibrationAvailable()) {
        result = optionNames[3] + '\n';
        result += Settings.vibrationOn ? optionValues[5] : optionValues[6];
      }
    }
    return result;
  }
  
  /**
   * Changes the setting behind a row and returns that row's new text. Returns null for indexes
   * above 3.
   */
  private final String toggleOption(int index)
  {
    switch (index) {
    case 0:
      Settings.altMode = !Settings.altMode;
      break;
    case 1:
      // Cycles 0, 1, 2, 0.
      Settings.difficulty = (Settings.difficulty + 1) % 3;
      break;
    case 2:
      if (owner.transitionScreen.isSoundAvailable()) {
        Settings.soundOn = !Settings.soundOn;
        // Starts or stops playback at once, so the audio matches the new flag.
        if (Settings.soundOn) {
          owner.transitionScreen.startSound();
        } else {
          owner.transitionScreen.stopSound();
        }
      }
      break;
    case 3:
      if (owner.transitionScreen.isVibrationAvailable()) {
        Settings.vibrationOn = !Settings.vibrationOn;
      }
    }
    return itemText(index);
  }
  
  /**
   * menuType is set before setSelection so that registerCommands adds the commands for the new
   * screen.
   */
  public final void setScreen(int type, int sel)
  {
    menuType = (byte) type;
    setSelection(sel);
    selectionLabels = buildSelectionLabels();
  }
  
  public final void update()
  {
    processInput();
    if (menuType == 1) {
      if (ready) {
        // The splash is loaded only once tab 0 or 1 is shown, and it is kept until reset().
        if (selection <= 1 && splashImage == null) {
          splashImage = owner.getResources().getImage("splash");
        }
        drawPanel(bufferGraphics);
      }
    } else if (menuType == 2 && ready) {
      drawPanel(bufferGraphics);
    }
    animFrame++;
    if (animFrame == 3) {
      animFrame = 0;
    }
  }
  
  /**
   * Handles at most one key and one command per call. A key that maps to FIRE produces a command
   * that is acted on later in this same call.
   */
  private final void processInput()
  {
    if (pendingKey != 0) {
      int action = ((Canvas) owner.canvas).getGameAction(pendingKey);
      int current = selection;
      if (action != 0) {
        if (menuType == 1) {
          if (action == Canvas.LEFT) {
            // Left wraps from the lowest reachable tab (0 when paused, else 1) to the last tab.
            if (current == (owner.isPaused() ? 0 : 1)) {
              current = selectionLabels.size() - 1;
            } else {
              current--;
            }
            setSelection(current);
          } else if (action == Canvas.RIGHT) {
            // Right wraps by modulo. From tab 6 it goes to 0, which setSelection turns into 1 when
            // not paused.
            setSelection((current + 1) % selectionLabels.size());
          }
        }
        if (action == Canvas.FIRE) {
          pendingCommand = commandForSelection();
        } else if (items != null) {
          // Clamps the cursor. With an empty list, size - 1 is -1, so Math.max keeps the cursor at
          // 0.
          if (action == Canvas.UP && --cursor < 0) {
            cursor = 0;
          } else if (action == Canvas.DOWN && ++cursor > items.size() - 1) {
            cursor = Math.max(items.size() - 1, 0);
          }
        }
      }
      pendingKey = 0;
    }
    if (pendingCommand != null) {
      if (pendingCommand == owner.exitCommand) {
        owner.quit();
      } else if (pendingCommand == owner.closeCommand) {
        setScreen(1, 0);
      } else if (pendingCommand == owner.changeCommand && items != null && cursor < items.size()) {
        items.setElementAt(TextUtil.splitLines(toggleOption(cursor)), cursor);
      } else if (pendingCommand == owner.selectCommand) {
        if (menuType == 1) {
          if (selection == 0) {
            owner.beginRace();
          } else if (selection == 1) {
            // Resuming from tab 1 switches to the race-choice screen on page 0.
            owner.resume();
            setScreen(2, 0);
          }
        } else if (menuType == 2) {
          if (selection == 0) {
            // Row 0 of page 0 opens the level list; any other row starts a championship.
            if (cursor == 0) {
              setSelection(1);
            } else {
              owner.startChampionship();
            }
          } else if (selection == 1) {
            // The cursor row is used directly as an index into levels.names.
            owner.startSingleRace(cursor);
          }
        }
      } else if (pendingCommand == owner.startCommand) {
        owner.continueSavedGame(cursor);
      }
      pendingCommand = null;
    }
  }
  
  /**
   * Draws the tab header centred at the top, then a framed box that runs down to 65 minus the
   * canvas bottom margin, and fills that box with content.
   */
  private final void drawPanel(Graphics g)
  {
    fillBackground(g);
    g.setColor(11334911);
    g.setFont(UiConstants.smallFont);
    int yPos = drawLabelBox(g, (String[]) selectionLabels.elementAt(selection), 0, 1, 96, 1);
    yPos += 0;
    // For example, a header ending at y 12 with a bottom margin of 10 gives a box 43 pixels tall.
    int height = 65 - owner.canvas.getBottomMargin() - 0 - yPos;
    g.setColor(14698);
    g.fillRect(0, yPos, panelWidth - 1, height - 1);
    g.setColor(11334911);
    g.drawRect(0, yPos, panelWidth - 1, height - 1);
    // Shrinks the content area to sit inside the 1-pixel frame.
    height -= 2;
    ++yPos;
    if (menuType == 1) {
      drawSelectionContent(g, yPos, height);
    } else if (menuType == 2) {
      drawSecondary(g, yPos, height);
    }
  }
  
  private final void drawSecondary(Graphics g, int yPos, int height)
  {
    drawItemList(g, yPos, height);
  }
  
  private final void drawSelectionContent(Graphics g, int yPos, int height)
  {
    switch (selection) {
    case 0:
    case 1:
    {
      // Save the current clip, clip to the panel, draw the splash centered, then restore
      int savedClipX = g.getClipX();
      int savedClipY = g.getClipY();
      int savedClipW = g.getClipWidth();
      int savedClipH = g.getClipHeight();
      int xPos = (96 - splashImage.getWidth()) / 2;
      g.setClip(1, yPos, panelWidth - 2, height);
      yPos += (height - splashImage.getHeight()) / 2;
      g.drawImage(splashImage, xPos, yPos, Graphics.TOP | Graphics.LEFT);
      g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
      break;
    }
    
    case 2:
      g.setFont(UiConstants.normalFont);
      drawItemList(g, yPos, height);
      break;
      
    case 3:
      g.setFont(UiConstants.largeFont);
      drawItemList(g, yPos, height);
      break;
      
    case 4: // High scores
      g.setFont(UiConstants.largeFont);
      drawTextLines(highScoreLines, g, yPos, height, 1);
      break;
      
    case 5:
      g.setFont(UiConstants.largeFont);
      drawTextLines(descriptionLines, g, yPos, height, 1);
      break;
      
    case 6:
      g.setFont(UiConstants.largeFont);
      drawTextLines(headingLines, g, yPos, height, 1);
    }
  }
  
  /**
   * Scrolls the text up from the bottom of the area by one pixel per call. Only lines strictly
   * between the top and the last full line position are drawn. align 1 centres each line on the
   * 96-pixel width, 8 right-aligns it at x 94, and any other value draws it at x 2.
   */
  private final void drawTextLines(String[] lines, Graphics g, int yPos, int height, int align)
  {
    Font font = g.getFont();
    int lineHeight = font.getHeight();
    int totalSegments = lines.length * lineHeight;
    // Restarts when the last line leaves the area. With 5 lines of 10 px in a 40 px area, the
    // reset comes at offset 70; at that point the last line sits at yPos and is no longer drawn.
    if (scrollOffset - totalSegments + lineHeight + lineHeight - height >= 0) {
      scrollOffset = 0;
    } else {
      ++scrollOffset;
    }
    int xPos = 2;
    int curY = yPos + height - lineHeight - scrollOffset;
    int bottomY = yPos + height - lineHeight;
    for (int i = 0; i < lines.length; i++) {
      if (curY > yPos && curY < bottomY) {
        if (align == 8) { // RIGHT alignment
          xPos = 94 - font.stringWidth(lines[i]);
        } else if (align == 1) { // HCENTER alignment
          xPos = (96 - font.stringWidth(lines[i])) / 2;
        }
        g.drawString(lines[i], xPos, curY, Graphics.TOP | Graphics.LEFT);
      }
      curY += lineHeight;
    }
  }
  
  private final void drawItemList(Graphics g, int yPos, int height)
  {
    // Keeps a 2-pixel inset at both the top and the bottom of the area.
    height -= 4;
    Font font = g.getFont();
    int lineHeight = font.getHeight();
    int totalHeight = items.size() * lineHeight;
    int startY = yPos + 2;
    int endY = startY + height - lineHeight;
    // Shifts the list up so the cursor row is the last visible one. With startY 20, endY 50, rows
    // of 10 px and cursor 5, the offset is 20, so row 5 is drawn at y 50.
    int offset = startY + cursor * lineHeight - endY;
    if (offset > 0) {
      startY -= offset;
    }
    int xPos = 2;
    // Vertical shift that centres the highlight bar around the text
    int penOffset = (lineHeight - font.getBaselinePosition()) / 2;
    String[] labelLines = null;
    int curY = startY;
    for (int i = 0; i < items.size(); i++) {
      if (curY >= yPos && curY <= endY) {
        labelLines = (String[]) items.elementAt(i);
        // The selected row gets a highlight bar, and its value is drawn right-aligned in an arrow
        // box next to the label.
        if (i == cursor) {
          // Highlight the selected row
          g.setColor(10858173);
          g.fillRect(xPos, curY - penOffset, textWidth, lineHeight);
          g.setColor(11334911);
          g.drawString(labelLines[0], xPos, curY, Graphics.TOP | Graphics.LEFT);
          int labelWidth = font.stringWidth(labelLines[0]);
          if (labelLines.length == 2) {
            drawLabelBox(g, new String[]{labelLines[1]}, xPos + labelWidth + 2, curY, textWidth - 2 - labelWidth, 8);
          }
        } else {
          g.setColor(39372);
          g.drawString(labelLines[0], xPos, curY, Graphics.TOP | Graphics.LEFT);
          if (labelLines.length == 2) {
            // The right edge leaves room for an arrow, so unselected values line up with the boxed
            // value of the selected row.
            g.drawString(labelLines[1], 94 - arrowWidth - 1, curY, Graphics.TOP | Graphics.RIGHT);
          }
        }
      }
      curY += lineHeight;
    }
  }
  
  /**
   * Sizes a box to fit the widest line plus one arrow frame on each side plus 2 px, places it
   * inside width by alignment, draws the lines centred in it, and returns the y just below it.
   */
  private final int drawLabelBox(Graphics g, String[] labelLines, int xPos, int yPos, int width, int alignment)
  {
    // Save clip and reset for label box drawing
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipW = g.getClipWidth();
    int savedClipH = g.getClipHeight();
    
    Font font = g.getFont();
    int maxLineWidth = 0;
    for (int i = 0; i < labelLines.length; i++) {
      if (maxLineWidth < font.stringWidth(labelLines[i])) {
        maxLineWidth = font.stringWidth(labelLines[i]);
      }
    }
    // For example, a widest line of 40 px with 6-pixel arrows gives a 54-pixel box.
    int boxWidth = maxLineWidth + (arrowWidth + arrowWidth + 2);
    int boxHeight = labelLines.length * font.getHeight();
    int effectiveX = xPos;
    if (alignment == 8) { // RIGHT
      effectiveX += width - boxWidth;
    } else if (alignment == 1) { // HCENTER
      effectiveX += (width - boxWidth) / 2;
    }
    g.setClip(effectiveX, yPos, width, boxHeight);
    for (int i = 0; i < labelLines.length; i++) {
      g.drawString(labelLines[i], effectiveX + (boxWidth - font.stringWidth(labelLines[i])) / 2, yPos + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    
    // Draw animated arrows on left and right
    int frameIndex = (animFrame <= 2) ? animFrame : (3 - animFrame + 1);
    // Clipping to one frame and shifting the whole sheet left shows just the chosen frame.
    g.setClip(effectiveX, yPos + (boxHeight - arrowHeight) / 2, arrowWidth, arrowHeight);
    g.drawImage(arrowImage, effectiveX - arrowWidth * frameIndex, yPos + (boxHeight - arrowHeight) / 2, Graphics.TOP | Graphics.LEFT);
    // The right arrow is drawn only when the box fits inside both the given width and the screen.
    if (boxWidth <= width && effectiveX + boxWidth <= 96) {
      g.setClip(effectiveX + boxWidth - arrowWidth, yPos + (boxHeight - arrowHeight) / 2, arrowWidth, arrowHeight);
      // Picks frames 3 to 5 in reverse order, so frameIndex 0 shows frame 5.
      g.drawImage(arrowImage, effectiveX + boxWidth - arrowWidth - arrowWidth * (2 - frameIndex) - arrowWidth * 3, yPos + (boxHeight - arrowHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    return yPos + boxHeight;
  }
  
  /**
   * Keeps only the latest command, so a second post before update() replaces the first. Posts are
   * ignored until initialize().
   */
  public final void postCommand(Command command)
  {
    if (ready) {
      pendingCommand = command;
      synchronized (RaceGame.lock) {
        RaceGame.lock.notifyAll();
      }
    }
  }
  
  /**
   * Like postCommand, only the latest key is kept.
   */
  public final void postKeyCode(int keyCode)
  {
    if (ready) {
      pendingKey = keyCode;
      synchronized (RaceGame.lock) {
        RaceGame.lock.notifyAll();
      }
    }
  }
  
  public final void paint(Graphics g)
  {
    if (buffer != null) {
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  /**
   * ready is cleared first, so posts are ignored while the state is torn down. menuType is left
   * unchanged.
   */
  public final void reset()
  {
    ready = false;
    splashImage = null;
    buffer = null;
    bufferGraphics = null;
    selection = 0;
    cursor = 0;
    items = null;
    selectionLabels = null;
    pendingKey = 0;
    pendingCommand = null;
    highScoreLines = null;
    trackLines = null;
    clearCommands();
    System.gc();
  }
  
  private final void fillBackground(Graphics g)
  {
    g.setColor(0x555555);
    g.fillRect(0, 0, 96, 65);
  }
  
  /**
   * The text is built before ready is set, so update() never draws null score or track lines.
   */
  public final void initialize()
  {
    buffer = Image.createImage(96, 65);
    bufferGraphics = buffer.getGraphics();
    fillBackground(bufferGraphics);
    buildHighScoreLines();
    buildTrackLines();
    ready = true;
  }
  
  /**
   * Makes one line per record: the name and the time, padded with dots to textWidth. recordTimes
   * must be at least as long as recordNames.
   */
  private final void buildHighScoreLines()
  {
    highScoreLines = new String[Settings.recordNames.length];
    String timeStr = null;
    for (int i = 0; i < highScoreLines.length; i++) {
      timeStr = TextUtil.formatTime(Settings.recordTimes[i]);
      highScoreLines[i] = TextUtil.padText(Settings.recordNames[i].trim(), timeStr, textWidth, UiConstants.largeFont, '.');
    }
  }
  
  /**
   * Leaves an empty array when there is no last result, so tab 3 gets zero rows rather than none.
   */
  private final void buildTrackLines()
  {
    int trackTextMaxWidth;
    if (Settings.hasLastResult()) {
      trackLines = new String[1];
      String levelName = owner.raceScreen.levels.names[Settings.lastLevel];
      String timeStr = TextUtil.formatTime(Settings.lastTime);
      Font font = UiConstants.largeFont;
      trackTextMaxWidth = font.stringWidth(timeStr);
      // When the name and time do not fit, characters are cut from the end of the name until name,
      // "... " and time fit. For example, with textWidth 92, a 30-px time and a 12-px marker, the
      // name is cut to at most 50 px.
      if (font.stringWidth(levelName) + trackTextMaxWidth >= textWidth) {
        int trunc = trackTextMaxWidth + font.stringWidth("... ");
        StringBuffer buf = new StringBuffer(levelName);
        while (font.stringWidth(buf.toString()) + trunc > textWidth) {
          buf.deleteCharAt(buf.length() - 1);
        }
        buf.append("... ").append(timeStr);
        trackLines[0] = buf.toString();
      } else {
        trackLines[0] = TextUtil.padText(levelName, timeStr, textWidth, UiConstants.largeFont, '.');
      }
    } else {
      trackLines = new String[0];
    }
  }
  
  /**
   * Tabs 4 to 6 return null, so they get no action key and FIRE does nothing there.
   */
  private final Command commandForSelection()
  {
    Command result = null;
    if (menuType == 1) {
      switch (selection) {
      case 0:
      case 1:
        result = owner.selectCommand;
        break;
      case 2:
        result = owner.changeCommand;
        break;
      case 3:
        result = owner.startCommand;
      }
    } else if (menuType == 2) {
      result = owner.selectCommand;
    }
    return result;
  }
  
  /**
   * Clears all five commands before adding back the ones for the current screen, so no stale soft
   * key is left.
   */
  private final void registerCommands()
  {
    clearCommands();
    if (menuType == 1) {
      owner.canvas.addCommand(owner.exitCommand);
    } else if (menuType == 2) {
      owner.canvas.addCommand(owner.closeCommand);
    }
    Command cmd = commandForSelection();
    if (cmd != null) {
      owner.canvas.addCommand(cmd);
    }
  }
  
  private final void clearCommands()
  {
    owner.canvas.removeCommand(owner.exitCommand);
    owner.canvas.removeCommand(owner.changeCommand);
    owner.canvas.removeCommand(owner.selectCommand);
    owner.canvas.removeCommand(owner.closeCommand);
    owner.canvas.removeCommand(owner.startCommand);
  }
}
