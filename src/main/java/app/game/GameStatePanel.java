/*
 * Drives the game panel through a byte state machine: asset loading, countdown, race, result,
 * record and name-entry screens, each drawn into an off-screen image that paintBorder copies
 * inside a framed rectangle. Key and command callbacks only store a pending command or game
 * action; update, called with a time delta, applies them first in handleCommand, then advances the
 * clock and runs or draws the current state. start must run before update does any work, because
 * it creates the back buffer and sets active; reset clears both. Race time is clock minus
 * startTime minus pausedTime, and outside mode 0 it adds up across choices.
 */
package app.game;

import app.text.TextUtil;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Controla a máquina de estados do painel de jogo, incluindo carregamento, contagem e feedback.
 */
public class GameStatePanel
{
   /**
    * State codes kept in state; update switches on them, and updateCommands and getCommandForState
    * choose the soft commands from them.
    */
   public static final byte INITIALIZING = 0;
   public static final byte LOAD_ASSETS = 1;
   public static final byte COUNT_DOWN = 2;
   public static final byte RUNNING = 3;
   public static final byte RESULT = 4;
   public static final byte TITLE = 5;
   public static final byte RECORD = 6;
   public static final byte NAME_ENTRY = 7;
   /**
    * Off-screen buffer made by start and set to null by reset; every draw method paints into
    * backGraphics, and paintBorder shows the image only when it is not null.
    */
   private Image backImage;
   private Graphics backGraphics;
   public final int width;
   public final int height;
   public final int marginX;
   public final int marginY;
   public GameLoop game;
   public final OptionPicker optionPicker;
   private final GameLogic gameLogic;
   public byte state;
   /**
    * frame counts active ticks and clock sums their deltas; resetRound sets both to zero when a
    * race starts.
    */
   private int frame;
   private int clock;
   private int startTime;
   /**
    * pauseStart marks the clock at the latest pause, and pausedTime adds up pauses so they are
    * left out of the race time.
    */
   private int pauseStart;
   private int pausedTime;
   /**
    * 0 keeps only the last race time and shows RESULT; any other value adds race times together,
    * see onRaceFinished.
    */
   private int mode;
   /**
    * Four indices into ResourceLoader.alphabet, one for each name cell; selectedLetter picks the
    * cell that UP and DOWN change.
    */
   private int[] letterIndices = new int[4];
   private int selectedLetter;
   /**
    * letterWidth is the widest alphabet entry in the plain font, so every cell fits any letter;
    * nameStartX centers the row of four cells.
    */
   private final int letterWidth;
   private final int nameStartX;
   private int elapsed;
   /**
    * Set after a score is saved from TITLE; while it is set, drawStatus adds resource string 46
    * under the map name.
    */
   private boolean newRecord;
   /**
    * Gates update and every input callback; start sets it and reset clears it.
    */
   private boolean active;
   /**
    * Game action stored by onKeyPressed in NAME_ENTRY and used by handleCommand; 0 means none.
    */
   private int pendingAction;
   /**
    * Counts loading steps from 0 to 10; drawProgressBar fills in proportion to it.
    */
   private int loadStep;
   /**
    * Set by onCommand and used on the next update, so commands always take effect on the update
    * thread.
    */
   private Command pendingCommand;

   /** Define os limites de desenho e inicializa os serviços compartilhados do painel. */
   public GameStatePanel(GameLoop gameLoop) {
      game = gameLoop;
      marginX = 2;
      marginY = 2;
      // 128 minus both margins gives 124. The height is 127 minus the canvas's soft-key height
      // minus both margins.
      width = 128 - 2 * marginX;
      height = 127 - gameLoop.canvas.getSoftKeyHeight() - marginY * 2;
      optionPicker = new OptionPicker(gameLoop);
      gameLogic = new GameLogic(this);
      // Scans the alphabet for its widest entry, so cells keep one width whichever letter they
      // show.
      Font font = GameConstants.plainFont;
      int maxWidth = 0;

      for (int i = 0; i < ResourceLoader.alphabet.length; i++) {
         if (font.stringWidth(ResourceLoader.alphabet[i]) > maxWidth) {
            maxWidth = font.stringWidth(ResourceLoader.alphabet[i]);
         }
      }

      letterWidth = maxWidth;
      // Four cells plus three 10 px gaps are centered. With letterWidth 8: (124 - 32 - 30) / 2 =
      // 31.
      nameStartX = (width - letterWidth * 4 - 30) / 2;
   }

   /**
    * Runs one tick. Pending input goes first, so a command takes effect in the same tick; the
    * method then returns when inactive. Any exception is printed and not passed to the caller.
    */
   public final void update(int delta) {
      try {
         handleCommand();

         if (!active) {
            return;
         }

         // The clock also runs during a pause; pausedTime later takes that span off the race time.
         clock += delta;

         // While paused in RUNNING only the pause message is drawn and gameLogic.update is not
         // called, so the race does not advance.
         if (game.isPaused() && state == RUNNING) {
            drawCenteredMessage(backGraphics);
         } else {
            switch (state) {
            // Resets loadStep, draws the status screen once and removes the action commands, so
            // the round cannot start during loading.
            case INITIALIZING:
               loadStep = 0;
               state = LOAD_ASSETS;
               removeActionCommands();
               drawStatus(backGraphics);
               break;
            case LOAD_ASSETS:
               // Loading is spread over ten ticks with one optionPicker.load step each, and the
               // bar grows a tenth per tick.
               if (loadStep < 10) {
                  optionPicker.load(loadStep);
                  loadStep++;
                  drawProgressBar(backGraphics);
               } else {
                  // After the tenth step the resource decoder is released and gameLogic loads its
                  // assets for the chosen option.
                  game.getResources().releaseDecoder();
                  gameLogic.loadAssets(optionPicker);

                  // If the game was paused during loading, the state goes straight to RUNNING,
                  // which then shows the pause message; otherwise COUNT_DOWN waits for cmdStart.
                  if (!game.isPaused()) {
                     state = COUNT_DOWN;
                  } else {
                     state = RUNNING;
                  }

                  // Sets the soft commands for the new state.
                  updateCommands();
               }
               break;
            case COUNT_DOWN:
               drawStatus(backGraphics);
               break;
            case RUNNING:
               // gameLogic gets the clock and frame count, then paints the race into the back
               // buffer.
               gameLogic.update(clock, frame);
               gameLogic.paint(backGraphics, clock);
               break;
            case RESULT:
               drawResults(backGraphics);
               break;
            case TITLE:
               drawTitle(backGraphics);
               break;
            case RECORD:
               drawRecordInfo(backGraphics);
               break;
            case NAME_ENTRY:
               drawNameEntry(backGraphics);
            }
         }

         // frame counts every active tick, paused ones included.
         frame++;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /** Aplica comandos pendentes de navegação e UI. */
   private final void handleCommand() {
      // A pending command wins over a pending key action; the action waits for a tick with no
      // command.
      if (pendingCommand == null) {
         // Edits to the name apply only in NAME_ENTRY. Both the letter and the selection wrap
         // around.
         if (pendingAction != 0 && state == NAME_ENTRY) {
            switch (pendingAction) {
            // UP steps the letter back. With n letters, index 0 wraps to n - 1.
            case Canvas.UP:
               if (letterIndices[selectedLetter] == 0) {
                  letterIndices[selectedLetter] = ResourceLoader.alphabet.length - 1;
               } else {
                  letterIndices[selectedLetter]--;
               }
               break;
            case Canvas.LEFT:
               if (selectedLetter == 0) {
                  selectedLetter = letterIndices.length - 1;
               } else {
                  selectedLetter--;
               }
               break;

            case Canvas.RIGHT:
               selectedLetter = (selectedLetter + 1) % letterIndices.length;
               break;
            case Canvas.DOWN:
               // DOWN steps the letter forward modulo the alphabet size, so the last index wraps
               // to 0.
               letterIndices[selectedLetter] = (letterIndices[selectedLetter] + 1) % ResourceLoader.alphabet.length;
            }

            // Cleared so that one key press changes one letter once.
            pendingAction = 0;
         }
      } else {
         // Starts a race: resetRound zeroes the clock, so startTime becomes 0.
         if (pendingCommand == game.cmdStart) {
            resetRound();
            state = RUNNING;
            startTime = clock;
         } else if (pendingCommand == game.cmdPause) {
            // Marks where the pause begins; resume adds the span to pausedTime.
            game.pause();
            pauseStart = clock;
         } else if (pendingCommand == game.cmdResume) {
            game.resume();
            // Adds this pause to pausedTime so onRaceFinished leaves it out. A pause from 5000 to
            // 8000 adds 3000.
            pausedTime = pausedTime + (clock - pauseStart);
         } else {
            // cmdBack always, and cmdSkip in RECORD, leave through openMenu.
            if (pendingCommand != game.cmdBack && (pendingCommand != game.cmdSkip || state != RECORD)) {
               // In RECORD, cmdSave opens name entry, preloaded with the last saved name. In TITLE
               // it saves elapsed under the selected option index, frees assets and restarts
               // loading with newRecord set.
               if (pendingCommand == game.cmdSave) {
                  if (state == RECORD) {
                     loadName();
                     state = NAME_ENTRY;
                  } else if (state == TITLE) {
                     ScoreStore.saveScore(optionPicker.getSelectedIndex(), elapsed);
                     ScoreStore.close();
                     gameLogic.releaseAssets();
                     System.gc();
                     newRecord = true;
                     state = INITIALIZING;
                  }
               } else if (pendingCommand == game.cmdSkip && state == TITLE) {
                  state = INITIALIZING;
                  gameLogic.releaseAssets();
                  System.gc();
               } else if (pendingCommand == game.cmdOk && state == NAME_ENTRY) {
                  // The four-letter name is saved, then control moves to the records page.
                  ScoreStore.saveScore(getName(), elapsed);
                  game.openRecords();
                  return;
               }
            } else {
               // Leaves the panel; the return skips the command refresh below.
               game.openMenu();

               return;
            }

            // Commands follow the new state, and the used command is cleared.
            updateCommands();

            pendingCommand = null;
            return;
         }

         // After start, pause or resume, the commands are refreshed so pause and resume swap.
         updateCommands();

         pendingCommand = null;
      }
   }

   /** Retorna o nome atual selecionado pelo usuário. */
   private String getName() {
      // Joins the selected alphabet entries in cell order.
      StringBuffer sb = new StringBuffer(4);

      for (int i = 0; i < letterIndices.length; i++) {
         sb.append(ResourceLoader.alphabet[letterIndices[i]]);
      }

      return sb.toString();
   }

   /** Recupera o último nome salvo no record store. */
   private void loadName() {
      // Seeds the cells from ScoreStore.savedName if it is not empty, else four copies of the
      // first alphabet entry.
      StringBuffer sb = new StringBuffer(4);

      if (ScoreStore.savedName.length() > 0) {
         sb.append(ScoreStore.savedName);
      } else {
         sb.append(ResourceLoader.alphabet[0])
            .append(ResourceLoader.alphabet[0])
            .append(ResourceLoader.alphabet[0])
            .append(ResourceLoader.alphabet[0]);
      }

      // Each character is matched against the first character of every alphabet entry; a later
      // match overwrites an earlier one, and a character with no match leaves the cell's index as
      // it was.
      for (int i = 0; i < sb.length(); i++) {
         char letter = sb.charAt(i);

         for (int j = 0; j < ResourceLoader.alphabet.length; j++) {
            if (ResourceLoader.alphabet[j].charAt(0) == letter) {
               letterIndices[i] = j;
            }
         }
      }
   }

   /** Renderiza a tela de entrada do nome do ranking. */
   private final void drawNameEntry(Graphics g) {
      Font smallFont = GameConstants.plainFont;
      clearBackground(g);
      g.setFont(smallFont);
      g.setColor(11334911);

      String enterNameLabel = game.getResources().getString(34);
      int labelX = (width - smallFont.stringWidth(enterNameLabel)) / 2;
      int labelY = marginY + 2;
      // textHeight is the y just below the wrapped label: its start y plus the height drawLines
      // returns.
      int textHeight = labelY + drawLines(TextUtil.wrapText(enterNameLabel, smallFont, width), labelY, g);

      int cellSize = smallFont.getHeight() + 4;
      int cellX = nameStartX;
      // Centers the row of cells in the space left below the label.
      int cellY = textHeight + (height - textHeight - cellSize) / 2;

      for (int i = 0; i < letterIndices.length; i++) {
         String letter = ResourceLoader.alphabet[letterIndices[i]];
         int charWidth = smallFont.stringWidth(letter);

         // Only the selected cell's outline gets the second color, which marks the cell being
         // edited.
         if (i == selectedLetter) {
            g.setColor(16777215);
         } else {
            g.setColor(0);
         }

         g.drawRect(cellX, cellY, letterWidth + 3, cellSize);
         g.setColor(11334911);
         // Centers the glyph in its cell: a 3 px inset plus half the spare width. With letterWidth
         // 8 and a 6 px glyph, it starts at cellX + 4.
         g.drawString(
            ResourceLoader.alphabet[letterIndices[i]],
            cellX + 3 + (letterWidth - charWidth) / 2,
            cellY + 3,
            Graphics.TOP | Graphics.LEFT
         );

         // Cells are letterWidth + 3 wide and step by letterWidth + 10, leaving a 7 px gap.
         cellX += letterWidth + 10;
      }
   }

   /** Mostra a tela de novo recorde. */
   private final void drawRecordInfo(Graphics g) {
      Font normalFont = GameConstants.plainFont;
      clearBackground(g);
      g.setColor(11334911);
      g.setFont(normalFont);

      // Stacks three wrapped blocks, each starting where the last one ended.
      String title = game.getResources().getString(35);
      int wrapX = (width - normalFont.stringWidth(title)) / 2;
      int wrapY = marginY + 2;
      int titleBottom = wrapY + drawLines(TextUtil.wrapText(title, normalFont, width), wrapY, g);

      Font largeFont = GameConstants.largeFont;
      g.setFont(largeFont);

      String recordTitle = game.getResources().getString(36).concat(" ");
      String timeLabel = TextUtil.formatTime(elapsed);
      String info = recordTitle + timeLabel;
      int infoBottom = titleBottom + drawLines(TextUtil.wrapText(info, largeFont, width), titleBottom, g);

      // The third block appears only when ScoreStore.isNewRecord accepts this time.
      if (ScoreStore.isNewRecord(elapsed)) {
         String newRecordLabel = game.getResources().getString(37);
         drawLines(TextUtil.wrapText(newRecordLabel, largeFont, width), infoBottom, g);
      }
   }

   /** Desenha o título quando não há recorde salvo. */
   private final void drawTitle(Graphics g) {
      Font largeFont = GameConstants.largeFont;
      g.setFont(largeFont);
      clearBackground(g);
      g.setColor(11334911);

      // Draws only wrapped resource string 38 at the top of a cleared panel.
      String name = game.getResources().getString(38);
      drawLines(TextUtil.wrapText(name, largeFont, width), marginY + 2, g);
   }

   /** Exibe o resultado da volta anterior. */
   private final void drawResults(Graphics g) {
      Font smallFont = GameConstants.plainFont;
      clearBackground(g);
      g.setColor(11334911);
      g.setFont(smallFont);

      // One buffer is reused for the three lines; the first holds the selected option's name.
      StringBuffer sb = new StringBuffer(optionPicker.options[optionPicker.getSelectedIndex()]);
      int mapNameX = (width - smallFont.stringWidth(sb.toString())) / 2;
      int mapNameY = marginY + 2;

      int wrapY = mapNameY + drawLines(TextUtil.wrapText(sb.toString(), smallFont, width), mapNameY, g);

      Font largeFont = GameConstants.largeFont;
      g.setFont(largeFont);

      // The second line shows gameLogic.lap + 1 between resource strings 39 and 40.
      sb.delete(0, sb.length());
      sb.append(game.getResources().getString(39))
         .append(" ")
         .append(gameLogic.lap + 1)
         .append(" ")
         .append(game.getResources().getString(40));

      wrapY += drawLines(
         TextUtil.wrapText(sb.toString(), largeFont, width),
         wrapY,
         g
      );

      sb.delete(0, sb.length());
      sb.append(game.getResources().getString(41)).append(" ").append(TextUtil.formatTime(elapsed));

      wrapY += drawLines(
         TextUtil.wrapText(sb.toString(), largeFont, width),
         wrapY,
         g
      );
   }

   /** Auxiliar genérico para desenhar linhas centralizadas. */
   private int drawLines(String[] text, int placeY, Graphics g) {
      // Uses the font already set on g, so callers must set the font before calling.
      Font font = g.getFont();

      for (int i = 0; i < text.length; i++) {
         // Each line is centered across the panel width.
         int placeX = (width - font.stringWidth(text[i])) / 2;
         g.drawString(text[i], placeX, placeY, Graphics.TOP | Graphics.LEFT);
         placeY += font.getHeight();
      }

      // Returns the height drawn, which callers add to the start y.
      return text.length * font.getHeight();
   }

   /** Renderiza a barra de progresso enquanto os recursos são carregados. */
   private final void drawProgressBar(Graphics g) {
      g.setColor(11334911);
      // With width 124 the outline is 112 px wide and the fill grows to 108 px. At step 5, 108 * 5
      // / 10 = 54; multiplying before dividing keeps precision.
      int barY = height / 2 - 4;
      g.drawRect(5, barY, width - 10 - 2, 7);
      g.fillRect(7, barY + 2, (width - 14 - 2) * loadStep / 10, 4);
   }

   /** Exibe o status principal antes do início da corrida. */
   private final void drawStatus(Graphics g) {
      Font normalFont = GameConstants.plainFont;
      clearBackground(g);
      g.setColor(11334911);

      String mapName = optionPicker.options[optionPicker.getSelectedIndex()];
      int mapNameX = (width - normalFont.stringWidth(mapName)) / 2;
      int mapNameY = marginY + 2;
      g.setFont(normalFont);
      g.drawString(mapName, mapNameX, mapNameY, Graphics.TOP | Graphics.LEFT);
      // Where the content under the single-line map name begins.
      int offsetY = mapNameY + normalFont.getHeight();

      if (newRecord) {
         Font largeFont = GameConstants.largeFont;
         g.setFont(largeFont);
         String recordLabel = game.getResources().getString(46);
         drawLines(
            TextUtil.wrapText(recordLabel, largeFont, width),
            offsetY,
            g
         );

         g.setFont(normalFont);
      }

      // Starts the footer three plain-font rows plus 9 px above the bottom, making room for the
      // wait text, labels and values.
      offsetY = height - 5 - 4 - normalFont.getHeight() - normalFont.getHeight() - normalFont.getHeight();

      // The wait text appears only in COUNT_DOWN, not when this screen is drawn in INITIALIZING.
      if (state == COUNT_DOWN) {
         String waitText = game.getResources().getString(42);
         drawLines(TextUtil.wrapText(waitText, normalFont, width), offsetY - 2, g);
      }

      mapNameX = 4;
      mapNameY = offsetY + normalFont.getHeight();
      // A divider line, then a filled band from under it to the panel bottom.
      g.drawLine(0, mapNameY, width, mapNameY);
      mapNameY++;
      g.setColor(10858173);
      g.fillRect(0, mapNameY, width, height - mapNameY);
      g.setColor(11334911);
      mapNameY += 2;
      g.drawString(game.getResources().getString(43), mapNameX, mapNameY, Graphics.TOP | Graphics.LEFT);
      // This text right-aligns 4 px from the edge.
      g.drawString(game.getResources().getString(44), width - 4, mapNameY, Graphics.TOP | Graphics.RIGHT);
      g.setFont(GameConstants.largeFont);
      g.setColor(0);
      // Centers the target-lap value under label 43: x = 4 + (label width - value width) / 2.
      mapNameX = mapNameX + (normalFont.stringWidth(game.getResources().getString(43)) - normalFont.stringWidth(
         String.valueOf(gameLogic.targetLap)
      )) / 2;
      mapNameY = mapNameY + (normalFont.getHeight() + 2);

      g.drawString(String.valueOf(gameLogic.targetLap), mapNameX, mapNameY, Graphics.TOP | Graphics.LEFT);
      int mapLengthX = width - 4;
      // The distance gets a " m" suffix and is right-aligned 4 px from the edge, under label 44.
      String metersText = new StringBuffer().append(optionPicker.getDistance()).append(" m").toString();
      g.drawString(metersText, mapLengthX, mapNameY, Graphics.TOP | Graphics.RIGHT);
   }

   /** Desenha uma mensagem centralizada para ações temporárias (ex.: pausado). */
   private final void drawCenteredMessage(Graphics g) {
      g.setFont(GameConstants.plainFont);
      clearBackground(g);
      g.setColor(11334911);
      // Centers resource string 45 on both axes.
      int x = (width - GameConstants.plainFont.stringWidth(game.getResources().getString(45))) / 2;
      int y = (height - GameConstants.plainFont.getHeight()) / 2;
      g.drawString(game.getResources().getString(45), x, y, Graphics.TOP | Graphics.LEFT);
   }

   /** Limpa a área do painel antes de desenhar novos elementos. */
   private final void clearBackground(Graphics g) {
      // The clip stays set after return, so later drawing in the same pass stays within the panel.
      g.setClip(0, 0, width, height);
      g.setColor(14698);
      g.fillRect(0, 0, width, height);
   }

   /** Atualiza os comandos disponíveis conforme o estado atual. */
   private final void updateCommands() {
      // Removes every command this class adds, so only the current state's set remains.
      removeBackCommands();

      // cmdSkip appears in TITLE, and in RECORD only for a new record. Every other state gets
      // cmdBack.
      if ((state == RECORD && ScoreStore.isNewRecord(elapsed)) || state == TITLE) {
         ((Displayable) game.canvas).addCommand(game.cmdSkip);
      } else {
         ((Displayable) game.canvas).addCommand(game.cmdBack);
      }

      // Adds the state's action command, if it has one.
      Command command = getCommandForState();

      if (command != null) {
         ((Displayable) game.canvas).addCommand(command);
      }
   }

   /** Retorna o comando apropriado para o estado atual. */
   private final Command getCommandForState() {
      // Stays null in INITIALIZING and LOAD_ASSETS, and in RECORD without a new record.
      Command command = null;

      switch (state) {
      case COUNT_DOWN:
      case RESULT:
         command = game.cmdStart;
         break;
      // One toggle command: cmdPause while running, cmdResume while paused.
      case RUNNING:
         if (!game.isPaused()) {
            command = game.cmdPause;
         } else {
            command = game.cmdResume;
         }
         break;
      case TITLE:
      case RECORD:
         // TITLE always gets cmdSave, and RECORD only for a new record.
         if (state == TITLE || ScoreStore.isNewRecord(elapsed)) {
            command = game.cmdSave;
         }
         break;
      case NAME_ENTRY:
         command = game.cmdOk;
      }

      return command;
   }

   /** Remove comandos de retorno registrados no canvas. */
   private final void removeBackCommands() {
      // Together with removeActionCommands this removes all seven commands.
      removeActionCommands();
      ((Displayable) game.canvas).removeCommand(game.cmdBack);
      ((Displayable) game.canvas).removeCommand(game.cmdSkip);
   }

   /** Remove comandos contextuais exibidos no canvas. */
   private final void removeActionCommands() {
      ((Displayable) game.canvas).removeCommand(game.cmdPause);
      ((Displayable) game.canvas).removeCommand(game.cmdResume);
      ((Displayable) game.canvas).removeCommand(game.cmdStart);
      ((Displayable) game.canvas).removeCommand(game.cmdSave);
      ((Displayable) game.canvas).removeCommand(game.cmdOk);
   }

   /** Processa o evento de tecla, encaminhando para a lógica correta. */
   public final void onKeyPressed(int keyCode) {
      // Callbacks are ignored while inactive, for example between reset and start.
      if (active) {
         // Raw key codes are mapped to MIDP game actions.
         int action = ((FullCn) game.canvas).getGameAction(keyCode);

         // In RUNNING, keys go to gameLogic only while not paused.
         if (state == RUNNING) {
            if (!game.isPaused()) {
               gameLogic.onKeyPressed(keyCode, action);
            }
         } else if (state == COUNT_DOWN || action == Canvas.FIRE) {
            onCommand(getCommandForState());
         } else if (state == NAME_ENTRY) {
            // Other keys in NAME_ENTRY are stored for handleCommand; a newer key overwrites an
            // unused one.
            pendingAction = action;
         }
      }
   }

   /** Processa a soltura de tecla enquanto a corrida está em andamento. */
   public final void onKeyReleased(int keyCode) {
      // Releases reach gameLogic only while running and unpaused.
      if (active && !game.isPaused() && state == RUNNING) {
         gameLogic.onKeyReleased(keyCode, ((FullCn) game.canvas).getGameAction(keyCode));
      }
   }

   /** Recebe o comando de usuário e interrompe a thread principal para processá-lo. */
   public final void onCommand(Command command) {
      // Commands arriving while inactive are dropped.
      if (active) {
         // A second command before the next update replaces the first.
         pendingCommand = command;

         // notifyAll needs the monitor of GameLoop.lock, hence the synchronized block.
         synchronized (GameLoop.lock) {
            GameLoop.lock.notifyAll();
         }
      }
   }

   /** Cria o buffer de renderização, atualiza os comandos e ativa o painel. */
   public final void start() {
      // The buffer is 2 px smaller than the frame on each axis, so it fits inside the border that
      // paintBorder draws one pixel in.
      backImage = Image.createImage(width - 2, height - 2);
      backGraphics = backImage.getGraphics();
      updateCommands();
      // Set last, so update never draws before backGraphics exists.
      active = true;
   }

   /** Solicita pausa e marca o tempo de início da pausa interna. */
   public final void pauseRound() {
      // pauseStart is recorded even when finished, but the game is paused only while the session
      // is running.
      pauseStart = clock;

      if (!isFinished()) {
         game.pause();
      }
   }

   /** Reseta objetos auxiliares e volta ao estado inicial. */
   public final void reset() {
      // Deactivates first, so callbacks are ignored during teardown; the state then starts over at
      // INITIALIZING.
      active = false;
      state = INITIALIZING;
      pendingCommand = null;
      pendingAction = 0;
      backImage = null;
      backGraphics = null;
      newRecord = false;
      removeBackCommands();
      optionPicker.clear();
      gameLogic.releaseAssets();

      // Wakes threads waiting on GameLoop.lock after the teardown.
      synchronized (GameLoop.lock) {
         GameLoop.lock.notifyAll();
      }

      // gameLogic.finish runs only when the game exists and is not paused.
      if ((game != null) && !game.isPaused()) {
         finishGame();
      }
   }

   public final void finishGame() {
      gameLogic.finish();
   }

   public final void setElapsed(int value) {
      elapsed = value;
   }

   /** Restaura os estados internos para um novo jogo. */
   private void resetRound() {
      // Clears race timing, so handleCommand's startTime = clock gives 0.
      gameLogic.reset();

      newRecord = false;
      frame = 0;
      clock = 0;
      pauseStart = 0;
      startTime = 0;
      pausedTime = 0;
   }

   /** Pinta a borda ao redor do painel de informações. */
   public final void paintBorder(Graphics g) {
      // The frame sits at the margins and the buffer is drawn one pixel inside it.
      g.setColor(11334911);
      g.drawRect(marginX, marginY, width - 1, height - 1);

      if (backImage != null) {
         g.drawImage(backImage, marginX + 1, marginY + 1, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Mode 1 sets five target laps and any other mode two; mode also decides what onRaceFinished
    * does.
    */
   public final void setMode(int value) {
      mode = value;

      if (mode == 1) {
         gameLogic.targetLap = 5;
      } else {
         gameLogic.targetLap = 2;
      }
   }

   /** Rola o seletor de opções com o deslocamento informado. */
   public final void scrollPicker(int value) {
      optionPicker.scroll(value);
   }

   /** Encerra uma rodada, atualiza os tempos e avança o estado conforme o modo. */
   public final void onRaceFinished() {
      // Race time without pauses. With clock 42000, startTime 0 and pausedTime 3000 it is 39000.
      int newElapsed = clock - startTime - pausedTime;

      // Mode 0 replaces elapsed and shows RESULT. Other modes add to elapsed and move to TITLE
      // after the last choice, otherwise to RECORD.
      if (mode == 0) {
         elapsed = newElapsed;
         state = RESULT;
      } else {
         elapsed += newElapsed;

         if (optionPicker.isLastChoice()) {
            state = TITLE;
         } else {
            state = RECORD;
         }
      }

      updateCommands();
   }

   /** Indica se a sessão do jogo atual já terminou. */
   public final boolean isFinished() {
      return gameLogic.isFinished();
   }
}
