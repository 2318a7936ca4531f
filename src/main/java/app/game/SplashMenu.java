/*
 * Runs a paged menu drawn into a 128 by 127 off-screen buffer. Key and soft-key input arrive
 * through setPendingKey and setPendingCommand, which store one pending value and wake threads
 * waiting on GameLoop.lock. tick then handles that input and redraws the buffer, and paint copies
 * the buffer to the canvas. screen 0 asks the next tick to build the buffer and open screen 1, a
 * row of pages with their own items; screen 2 is a sub-list reached with the select command. init
 * must fill the record and saved-game lines before that tick, and reset drops buffers and
 * commands.
 */
package app.game;

import app.text.TextUtil;
import com.hellomoto.fullscreen.FullCn;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashMenu {
	private final GameLoop host;
	private Image splashImage;
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * Horizontal strip of six equal-width frames; the constructor divides its width by 6, and
	 * drawArrowLine shows one frame at a time through a clip.
	 */
	private final Image arrowStrip;
	private final int arrowFrameWidth;
	private final int arrowFrameHeight;
	private int animFrame;
	private final int panelWidth;
	private final int textWidth;
	/**
	 * 0 means the buffer must be rebuilt on the next tick, 1 is the page row, 2 is the sub-list;
	 * buildTitles, buildItems and pickCommand all branch on it.
	 */
	public byte screen;
	/**
	 * Index of the current page in titles, and also the branch key for buildItems, drawContent and
	 * pickCommand.
	 */
	private int selection;
	/**
	 * Highlighted row in items; processInput keeps it between 0 and the last row.
	 */
	private int cursor;
	/**
	 * Pixels the text pages have scrolled; drawLines advances it once per draw and selectIndex
	 * zeroes it on pages 4 to 6.
	 */
	private int scrollOffset;
	private Vector titles;
	/**
	 * Each element is the String[] from splitLines, so element 0 is a row's label and element 1,
	 * when present, its value.
	 */
	private Vector items;
	private String[] hintLines;
	private String[] aboutLines;
	private String[] savedGameLines;
	public String[] recordLines;
	private final String[] mainTitles;
	private final String[] subTitles;
	private final String[] optionNames;
	private final String[] optionValues;
	private final String[] modeItems;
	/**
	 * 0 means no key is waiting; processInput clears it after handling it.
	 */
	private int pendingKey;
	private Command pendingCommand;
	/**
	 * Set by the first tick after screen 0; until then the input setters ignore events, and
	 * drawPanel is not called.
	 */
	private boolean initialized;

	public SplashMenu(GameLoop host) {
		this.host = host;
		this.screen = 0;
		this.arrowStrip = host.resources.getImage("arr");
		this.arrowFrameWidth = this.arrowStrip.getWidth() / 6;
		this.arrowFrameHeight = this.arrowStrip.getHeight();
		this.panelWidth = 124;
		// Text width leaves 4 pixels on each side of the 124-pixel panel, so 116 pixels are used
		// by every wrapped and padded line.
		this.textWidth = this.panelWidth - 8;
		this.hintLines = TextUtil.wrapText(host.resources.getText(33),
				GameConstants.largeFont, this.textWidth);
		this.aboutLines = TextUtil.wrapText(host.resources.getText(32),
				GameConstants.largeFont, this.textWidth);
		this.mainTitles = new String[] { host.resources.getText(0),
				host.resources.getText(1), host.resources.getText(2),
				host.resources.getText(3), host.resources.getText(4),
				host.resources.getText(5), host.resources.getText(6) };
		this.subTitles = new String[] { host.resources.getText(7),
				host.resources.getText(8) };
		this.optionNames = new String[] { host.resources.getText(9),
				host.resources.getText(10), host.resources.getText(12),
				host.resources.getText(11) };
		this.optionValues = new String[] { host.resources.getText(13),
				host.resources.getText(14), host.resources.getText(15),
				host.resources.getText(16), host.resources.getText(17),
				host.resources.getText(18), host.resources.getText(19) };
		this.modeItems = new String[] { host.resources.getText(20),
				host.resources.getText(21) };
	}

	/**
	 * On screen 1, page 0 is not offered while the host is not paused, so asking for it yields
	 * page 1. Every page change rebuilds items, moves the cursor to the top and swaps in that
	 * page's soft-key command.
	 */
	public final void selectIndex(int index) {
		if (this.screen == 1 && !this.host.isPaused() && index == 0) {
			this.selection = 1;
		} else {
			this.selection = index;
		}
		if (this.selection >= 4 && this.selection <= 6) {
			this.scrollOffset = 0;
		}
		this.items = this.buildItems();
		this.cursor = 0;
		this.attachCommands();
	}

	/**
	 * Each title becomes a String[] of lines. Screen 0 yields null, which is harmless because
	 * titles is only read on screens 1 and 2.
	 */
	private final Vector buildTitles() {
		Vector result = null;
		String[] keys = null;
		if (this.screen == 1) {
			keys = this.mainTitles;
		} else if (this.screen == 2) {
			keys = this.subTitles;
		}
		if (keys != null) {
			result = new Vector(keys.length);
			for (int i = 0; i < keys.length; ++i) {
				result.addElement(TextUtil.splitLines(keys[i]));
			}
			return result;
		}
		return result;
	}

	/**
	 * Page 2 lists option rows and page 3 the saved-game line. On screen 2, page 0 lists the mode
	 * choices and page 1 the race view entries. Any other page leaves items null, which turns off
	 * cursor movement and the change command.
	 */
	private final Vector buildItems() {
		Vector result = null;
		String[] keys = null;
		if (this.screen == 1) {
			if (this.selection == 2) {
				Vector collected = new Vector(4);
				int i = 0;
				// Collection stops at the first null row, so when hints are absent row 3 is not
				// listed even if extras exist.
				for (String row = this.rowText(i); row != null; row = this.rowText(i)) {
					collected.addElement(row);
					++i;
				}
				keys = new String[collected.size()];
				collected.copyInto(keys);
			} else if (this.selection == 3) {
				keys = this.savedGameLines;
			}
		} else if (this.screen == 2) {
			if (this.selection == 0) {
				keys = this.modeItems;
			} else if (this.selection == 1) {
				keys = this.host.raceView.content.entries;
			}
		}
		if (keys != null) {
			result = new Vector(keys.length);
			for (int i = 0; i < keys.length; ++i) {
				result.addElement(TextUtil.splitLines(keys[i]));
			}
			return result;
		}
		return result;
	}

	/**
	 * Builds "name\nvalue" so splitLines gives a label and value pair; for example modeIndex 2
	 * gives optionValues[4]. It returns null for indexes above 3 and for rows whose feature is
	 * absent.
	 */
	private final String rowText(int i) {
		String s = null;
		switch (i) {
		case 0: {
			String s2 = new StringBuffer().append(this.optionNames[0])
					.append('\n').toString();
			s = new StringBuffer().append(s2)
					.append(Config.optionOn ? this.optionValues[0]
							: this.optionValues[1]).toString();
			break;
		}
		case 1: {
			String s2 = new StringBuffer().append(this.optionNames[1])
					.append('\n').toString();
			s = new StringBuffer().append(s2)
					.append(this.optionValues[2 + Config.modeIndex]).toString();
			break;
		}
		case 2:
			if (this.host.mainMenu.hasHints()) {
				String s2 = new StringBuffer().append(this.optionNames[2])
						.append('\n').toString();
				s = new StringBuffer().append(s2)
						.append(Config.hintsOn ? this.optionValues[5]
								: this.optionValues[6]).toString();
			}
			break;
		case 3:
			if (this.host.mainMenu.hasExtras()) {
				String s2 = new StringBuffer().append(this.optionNames[3])
						.append('\n').toString();
				s = new StringBuffer().append(s2)
						.append(Config.extrasOn ? this.optionValues[5]
								: this.optionValues[6]).toString();
			}
			break;
		}
		return s;
	}

	/**
	 * Flips one setting and returns that row's new text, so the caller replaces only that row.
	 */
	private final String toggleOption(int i) {
		switch (i) {
		case 0:
			Config.optionOn = !Config.optionOn;
			break;
		case 1:
			// Cycles 0, 1, 2, 0, which matches the three mode values at optionValues[2] to [4].
			Config.modeIndex = (Config.modeIndex + 1) % 3;
			break;
		case 2:
			if (this.host.mainMenu.hasHints()) {
				Config.hintsOn = !Config.hintsOn;
				if (Config.hintsOn) {
					// Turning hints on or off also starts or stops mainMenu, which tick starts
					// again whenever the buffer is rebuilt.
					this.host.mainMenu.activate();
				} else {
					this.host.mainMenu.deactivate();
				}
			}
			break;
		case 3:
			if (this.host.mainMenu.hasExtras()) {
				Config.extrasOn = !Config.extrasOn;
			}
			break;
		}
		return this.rowText(i);
	}

	private final void enterScreen(int newScreen, int index) {
		// The screen must be set first, because selectIndex and buildTitles both branch on it.
		this.screen = (byte) newScreen;
		this.selectIndex(index);
		this.titles = this.buildTitles();
	}

	public final void tick() {
		// Input is handled before drawing, so a page change is visible in the same tick.
		this.processInput();
		switch (this.screen) {
		case 0:
			this.host.mainMenu.activate();
			this.buffer = Image.createImage(128, 127);
			this.bufferGraphics = this.buffer.getGraphics();
			this.clearBackground(this.bufferGraphics);
			this.splashImage = this.host.resources.getImage("splash");
			// Keeps the current selection, which is 0 after reset; selectIndex turns that into 1
			// when the host is not paused.
			this.enterScreen(1, this.selection);
			this.initialized = true;
			break;
		case 1:
			if (this.initialized) {
				this.drawPanel(this.bufferGraphics);
			}
			break;
		case 2:
			if (this.initialized) {
				this.drawPanel(this.bufferGraphics);
			}
			break;
		}
		// animFrame cycles 0, 1, 2 and picks the arrow frame in drawArrowLine.
		++this.animFrame;
		if (this.animFrame == 3) {
			this.animFrame = 0;
		}
	}

	private final void processInput() {
		if (this.pendingKey != 0) {
			// Left and right change pages, up and down move the cursor, and fire acts like the
			// page's soft key.
			int gameAction = ((FullCn) this.host.canvas).getGameAction(this.pendingKey);
			int current = this.selection;
			if (gameAction != 0) {
				if (this.screen == 1) {
					if (gameAction == Canvas.LEFT) {
						// LEFT wraps from the first page on offer, which is 0 when paused and 1
						// otherwise, to the last page. RIGHT wraps modulo the title count: with 7
						// titles, page 6 goes to 0, which selectIndex turns into 1 when not
						// paused.
						if (current == (this.host.isPaused() ? 0 : 1)) {
							current = this.titles.size() - 1;
						} else {
							--current;
						}
						this.selectIndex(current);
					} else if (gameAction == Canvas.RIGHT) {
						this.selectIndex((current + 1) % this.titles.size());
					}
				}
				if (gameAction == Canvas.FIRE) {
					this.pendingCommand = this.pickCommand();
				} else if (this.items != null) {
					// UP stops at row 0 and DOWN stops at the last row. With an empty item list
					// DOWN leaves the cursor at 0.
					if (gameAction == Canvas.UP && --this.cursor < 0) {
						this.cursor = 0;
					} else if (gameAction == Canvas.DOWN && ++this.cursor > this.items
							.size() - 1) {
						this.cursor = Math.max(this.items.size() - 1, 0);
					}
				}
			}
			this.pendingKey = 0;
		}
		if (this.pendingCommand != null) {
			if (this.pendingCommand == this.host.cmdExit) {
				this.host.finish();
			} else if (this.pendingCommand == this.host.cmdBack) {
				// Back always returns to screen 1 page 0, which becomes page 1 when the host is
				// not paused.
				this.enterScreen(1, 0);
			} else if (this.pendingCommand == this.host.cmdChange
					&& this.items != null && this.cursor < this.items.size()) {
				this.items.setElementAt(TextUtil.splitLines(this
						.toggleOption(this.cursor)), this.cursor);
			} else if (this.pendingCommand == this.host.cmdSelect) {
				if (this.screen == 1) {
					if (this.selection == 0) {
						this.host.continueRace();
					} else if (this.selection == 1) {
						// Select on page 1 resumes the host and opens screen 2 at its mode page.
						this.host.resume();
						this.enterScreen(2, 0);
					}
				} else if (this.screen == 2) {
					if (this.selection == 0) {
						// Mode row 0 opens the race list page; any other mode row starts a
						// championship.
						if (this.cursor == 0) {
							this.selectIndex(1);
						} else {
							this.host.startChampionship();
						}
					} else if (this.selection == 1) {
						this.host.startSingleRace(this.cursor);
					}
				}
			} else if (this.pendingCommand == this.host.cmdStart) {
				this.host.startLevel(this.cursor);
			}
			// Cleared here so that each command acts only once.
			this.pendingCommand = null;
		}
	}

	/**
	 * Draws the page title with arrows at the top, then a framed panel that runs down to just
	 * above the soft keys. For example, with a title ending at y 18 and 20-pixel soft keys, the
	 * panel starts at 20 and h is 127 - 20 - 2 - 20 = 85.
	 */
	private final void drawPanel(Graphics graphics) {
		this.clearBackground(graphics);
		graphics.setColor(11334911);
		graphics.setFont(GameConstants.boldFont);
		int y = this.drawArrowLine(graphics,
				(String[]) this.titles.elementAt(this.selection), 0, 2, 128, 1);
		y += 2;
		int h = 127 - this.host.canvas.getSoftKeyHeight() - 2 - y;
		graphics.setColor(14698);
		graphics.fillRect(2, y, this.panelWidth - 1, h - 1);
		graphics.setColor(11334911);
		graphics.drawRect(2, y, this.panelWidth - 1, h - 1);
		// Content gets the panel interior, shrunk by the one-pixel border.
		h -= 2;
		++y;
		if (this.screen == 1) {
			this.drawContent(graphics, y, h);
		} else if (this.screen == 2) {
			this.drawRowList(graphics, y, h);
		}
	}

	private final void drawRowList(Graphics graphics, int y, int h) {
		this.drawRows(graphics, y, h);
	}

	private final void drawContent(Graphics graphics, int y, int h) {
		switch (this.selection) {
		case 0:
		case 1: {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			// The splash is centred across the full 128-pixel width and vertically within the
			// panel. The previous clip is saved and put back so later drawing is not cut off.
			int x = (128 - this.splashImage.getWidth()) / 2;
			graphics.setClip(3, y, this.panelWidth - 2, h);
			int imageY = y + (h - this.splashImage.getHeight()) / 2;
			// Clipping keeps a large splash inside the panel.
			graphics.drawImage(this.splashImage, x, imageY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			break;
		}
		case 2:
			graphics.setFont(GameConstants.plainFont);
			this.drawRows(graphics, y, h);
			break;
		case 3:
			graphics.setFont(GameConstants.largeFont);
			this.drawRows(graphics, y, h);
			break;
		case 4:
			graphics.setFont(GameConstants.largeFont);
			this.drawLines(this.recordLines, graphics, y, h, 1);
			break;
		case 5:
			graphics.setFont(GameConstants.largeFont);
			this.drawLines(this.hintLines, graphics, y, h, 1);
			break;
		case 6:
			graphics.setFont(GameConstants.largeFont);
			this.drawLines(this.aboutLines, graphics, y, h, 1);
			break;
		}
	}

	// Scrolls the lines upward one pixel per call, restarting once all have passed.
	private final void drawLines(String[] lines, Graphics graphics, int y,
			int h, int align) {
		// Lines start one line above the panel bottom and rise by scrollOffset. Only lines
		// strictly between y and bottomY are drawn.
		Font font = graphics.getFont();
		int height = font.getHeight();
		int totalHeight = lines.length * height;
		// Restarts once the offset reaches totalHeight - 2*height + h. For example, 10 lines of
		// height 12 in an 80-pixel panel restart at offset 120 - 24 + 80 = 176.
		if ((this.scrollOffset - totalHeight + height + height) - h >= 0) {
			this.scrollOffset = 0;
		} else {
			++this.scrollOffset;
		}
		int x = 6;
		int lineY = ((y + h) - height) - this.scrollOffset;
		int bottomY = y + h - height;
		for (int j = 0; j < lines.length; ++j) {
			if (lineY > y && lineY < bottomY) {
				// align 8 right-aligns at x 122, align 1 centres on the screen, and any other
				// value keeps x at 6.
				if (align == 8) {
					x = 122 - font.stringWidth(lines[j]);
				} else if (align == 1) {
					x = (128 - font.stringWidth(lines[j])) / 2;
				}
				graphics.drawString(lines[j], x, lineY, Graphics.TOP | Graphics.LEFT);
			}
			lineY += height;
		}
	}

	private final void drawRows(Graphics graphics, int y, int h) {
		// Keeps a 4-pixel margin above and below the rows.
		h -= 8;
		Font font = graphics.getFont();
		int height = font.getHeight();
		int totalHeight = this.items.size() * height;
		int rowY = y + 4;
		int lastY = rowY + h - height;
		// Shifts the list up just enough to keep the cursor row at or above lastY. For example, y
		// 20 and h 85 give rowY 24 and lastY 89 with 12-pixel rows; cursor 7 gives offset 24 + 84
		// - 89 = 19, so the cursor row lands on 89.
		int offset = rowY + this.cursor * height - lastY;
		if (offset > 0) {
			rowY -= offset;
		}
		int labelX = 6;
		// Raises the highlight bar by half the gap between font height and baseline so that it
		// sits around the text.
		int baseline = (height - font.getBaselinePosition()) / 2;
		for (int j = 0; j < this.items.size(); ++j) {
			if (rowY >= y && rowY <= lastY) {
				String[] pair = (String[]) this.items.elementAt(j);
				if (j == this.cursor) {
					graphics.setColor(10858173);
					graphics.fillRect(labelX, rowY - baseline, this.textWidth,
							height);
					graphics.setColor(11334911);
					graphics.drawString(pair[0], labelX, rowY, Graphics.TOP | Graphics.LEFT);
					int stringWidth = font.stringWidth(pair[0]);
					// The selected row's value is drawn right-aligned with animated arrows in the
					// space after its label.
					if (pair.length == 2) {
						this.drawArrowLine(graphics, new String[] { pair[1] },
								labelX + stringWidth + 2, rowY, this.textWidth
										- 2 - stringWidth, 8);
					}
				} else {
					graphics.setColor(39372);
					graphics.drawString(pair[0], labelX, rowY, Graphics.TOP | Graphics.LEFT);
					if (pair.length == 2) {
						// This keeps unselected values clear of where the arrows appear on the
						// selected row.
						graphics.drawString(pair[1], 122 - this.arrowFrameWidth
								- 1, rowY, Graphics.TOP | Graphics.RIGHT);
					}
				}
			}
			rowY += height;
		}
	}

	/**
	 * Sizes a box to the widest line plus two arrow frames and 2 pixels, places it by align (8
	 * right, 1 centre, otherwise at x), and centres each line in it. It draws the left arrow and,
	 * only when the box fits both the width and the screen, the right arrow. It returns the y just
	 * below the box.
	 */
	private final int drawArrowLine(Graphics graphics, String[] lines, int x,
			int y, int width, int align) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		Font font = graphics.getFont();
		int maxWidth = 0;
		for (int j = 0; j < lines.length; ++j) {
			if (maxWidth < font.stringWidth(lines[j])) {
				maxWidth = font.stringWidth(lines[j]);
			}
		}
		int boxWidth = maxWidth
				+ (this.arrowFrameWidth + this.arrowFrameWidth + 2);
		int boxHeight = lines.length * font.getHeight();
		int startX = x;
		if (align == 8) {
			startX += width - boxWidth;
		} else if (align == 1) {
			startX += (width - boxWidth) / 2;
		}
		graphics.setClip(startX, y, width, boxHeight);
		for (int k = 0; k < lines.length; ++k) {
			graphics.drawString(lines[k],
					startX + (boxWidth - font.stringWidth(lines[k])) / 2, y
							+ k * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		// Animation frame of the arrow strip, cycling through the first frames.
		int frame = (this.animFrame <= 2) ? this.animFrame : (3 - this.animFrame)
				+ 1;
		graphics.setClip(startX, y + (boxHeight - this.arrowFrameHeight) / 2,
				this.arrowFrameWidth, this.arrowFrameHeight);
		// Moving the strip left by frame widths puts frame number frame under the one-frame clip.
		graphics.drawImage(this.arrowStrip, startX - this.arrowFrameWidth
				* frame, y + (boxHeight - this.arrowFrameHeight) / 2, Graphics.TOP | Graphics.LEFT);
		if (boxWidth <= width && startX + boxWidth <= 128) {
			graphics.setClip(startX + boxWidth - this.arrowFrameWidth, y
					+ (boxHeight - this.arrowFrameHeight) / 2,
					this.arrowFrameWidth, this.arrowFrameHeight);
			// The right-hand clip shows strip frame 5 - frame, so frame 0 pairs strip frames 0 and
			// 5.
			graphics.drawImage(this.arrowStrip, startX + boxWidth
					- this.arrowFrameWidth
					- this.arrowFrameWidth * (2 - frame)
					- this.arrowFrameWidth * 3, y
					+ (boxHeight - this.arrowFrameHeight) / 2, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		return y + boxHeight;
	}

	/**
	 * Only the latest command is kept until the next tick; events before initialization are
	 * dropped.
	 */
	public final void setPendingCommand(Command command) {
		if (this.initialized) {
			this.pendingCommand = command;
			synchronized (GameLoop.lock) {
				GameLoop.lock.notifyAll();
			}
		}
	}

	/**
	 * Only the latest key is kept until the next tick; events before initialization are dropped.
	 */
	public final void setPendingKey(int key) {
		if (this.initialized) {
			this.pendingKey = key;
			synchronized (GameLoop.lock) {
				GameLoop.lock.notifyAll();
			}
		}
	}

	public final void paint(Graphics graphics) {
		if (this.buffer != null) {
			graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.setColor(5592405);
			graphics.fillRect(0, 0, 128, 127 - this.host.canvas.getSoftKeyHeight());
			graphics.setFont(GameConstants.plainFont);
			graphics.setColor(11334911);
			graphics.drawString(this.host.resources.getText(47), 64, (127 - GameConstants.plainFont
					.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * The screen value is not changed here; init sets it to 0 so the next tick rebuilds
	 * everything.
	 */
	public final void reset() {
		this.initialized = false;
		this.splashImage = null;
		this.buffer = null;
		this.bufferGraphics = null;
		this.selection = 0;
		this.cursor = 0;
		this.items = null;
		this.titles = null;
		this.pendingKey = 0;
		this.pendingCommand = null;
		this.recordLines = null;
		this.savedGameLines = null;
		this.detachCommands();
		System.gc();
	}

	private final void clearBackground(Graphics graphics) {
		graphics.setColor(5592405);
		graphics.fillRect(0, 0, 128, 127);
	}

	public final void init() {
		// Screen 0 makes the next tick rebuild the buffer. Records and saved game must exist
		// before that.
		this.screen = 0;
		this.buildRecordLines();
		this.buildSavedGame();
	}

	private final void buildRecordLines() {
		// One line for each Config.texts entry, with its matching Config.keys value formatted and
		// padded with dots to the text width. Config.keys must hold at least as many entries.
		this.recordLines = new String[Config.texts.length];
		for (int i = 0; i < this.recordLines.length; ++i) {
			String s = TextUtil.formatValue(Config.keys[i]);
			this.recordLines[i] = TextUtil.padText(Config.texts[i].trim(), s,
					this.textWidth, GameConstants.largeFont, '.');
		}
	}

	private final void buildSavedGame() {
		if (Config.isFooterShown()) {
			this.savedGameLines = new String[1];
			String s = this.host.raceView.content.entries[Config.selectedIndex];
			String s1 = TextUtil.formatValue(Config.footerKey);
			Font font = GameConstants.largeFont;
			int stringWidth = font.stringWidth(s1);
			if (font.stringWidth(s) + stringWidth >= this.textWidth) {
				// Too wide: shorten the entry and join it with an ellipsis.
				int i = stringWidth + font.stringWidth("... ");
				StringBuffer buffer = new StringBuffer(s);
				// Removes trailing characters until the entry, "... " and the value fit in
				// textWidth together.
				while (font.stringWidth(buffer.toString()) + i > this.textWidth) {
					buffer.deleteCharAt(buffer.length() - 1);
				}
				buffer.append("... ").append(s1);
				this.savedGameLines[0] = buffer.toString();
				return;
			}
			this.savedGameLines[0] = TextUtil.padText(s, s1, this.textWidth,
					GameConstants.largeFont, '.');
		} else {
			// With no saved game, the saved game page has no items.
			this.savedGameLines = new String[0];
		}
	}

	/**
	 * The command that fire triggers and that is shown as the page's soft key. Pages 4 to 6 get
	 * none, so fire does nothing there and only exit is shown.
	 */
	private final Command pickCommand() {
		Command command = null;
		if (this.screen == 1) {
			switch (this.selection) {
			case 0:
			case 1:
				command = this.host.cmdSelect;
				break;
			case 2:
				command = this.host.cmdChange;
				break;
			case 3:
				command = this.host.cmdStart;
				break;
			}
		} else if (this.screen == 2) {
			command = this.host.cmdSelect;
		}
		return command;
	}

	private final void attachCommands() {
		// Clearing first leaves one exit or back command plus at most one page command. MIDP
		// ignores removal of a command that is not present.
		this.detachCommands();
		if (this.screen == 1) {
			((Displayable) this.host.canvas).addCommand(this.host.cmdExit);
		} else if (this.screen == 2) {
			((Displayable) this.host.canvas).addCommand(this.host.cmdBack);
		}
		Command command = this.pickCommand();
		if (command != null) {
			((Displayable) this.host.canvas).addCommand(command);
		}
	}

	/**
	 * Removes all five menu commands, so reset leaves the canvas with none of them.
	 */
	private final void detachCommands() {
		((Displayable) this.host.canvas).removeCommand(this.host.cmdExit);
		((Displayable) this.host.canvas).removeCommand(this.host.cmdChange);
		((Displayable) this.host.canvas).removeCommand(this.host.cmdSelect);
		((Displayable) this.host.canvas).removeCommand(this.host.cmdBack);
		((Displayable) this.host.canvas).removeCommand(this.host.cmdStart);
	}
}
