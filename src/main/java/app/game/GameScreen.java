package app.game;

import app.text.TextUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*! Lié à RaceController
 * \internal
 *
 * \details Écran présentant les donnée d'une course (position,
 * vitesse actuelle, temps passé) ainsi que l'écran de fin de course
 *
 */
public class GameScreen {

	//! La mémoire tampon dans laquelle dessiner
	private Image bufferImage;
	
	//! Un raccourci aux méthodes de dessin
	private Graphics graphics;
	
	//! Les marges en X, en Y, les dimensions celle de la zone d'affichage (en px)
	public final int marginX, marginY, width, height;
	
	////////////////////////////////////////////////////////////////////////////
	//!	Variables de timing
	////////////////////////////////////////////////////////////////////////////
	
	/*! Le nombre de frames depuis le début de la course
	 *  \internal
	 */
	private int frame;
	
	/*! Un compteur du temps de jeu
	 *	\internal
	 */
	private int tick;
	
	//! Référence au contrôleur
	public RaceController host;
	
	//! Le temps de départ de cette course
	private int startTick;
	
	////////////////////////////////////////////////////////////////////////////
	//! \name Variables de score
	////////////////////////////////////////////////////////////////////////////
	//@{
	
	/*! Le score actuel
	 *	\internal
	 */
	private int score;
	
	//! Le total des temps de pauses depuis le début de cette course
	private int pauseTicks;
	
	//! Le temps du tick d'horloge de la dernière pause
	private int lastTick;
	
	//@}
	
	//! \name Classes principales
	//@{
	
	/*! L'environnement nécessaire au traitement de la course
	 * \internal
	 */
	public final Level board;
	
	//! Le mode de la course (0 course simple, 1 championnat)
	private int raceMode;
	
	/*! La classe de traitement de la course
	 * \internal
	 */
	private final RoadScene session;
	
	//@}
	
	//! La machine à état du GameScreen
	/*!	\internal
	 *	Servant à répartir le code dans des sections propre à un écran
	 */
	public byte state;
	
	//! \name Variables de soutient
	//@{
	
	/*! La dernière action de jeu reçue, en attente de traitement
	 * \internal
	 */
	private int pendingKey;
	
	/*! La dernière commande reçue, en attente de traitement
	 * \internal
	 */
	private Command pendingCommand;
	
	/*! Détermine si :class:`GameScreen` est en cours d'exécution
	 * \details Les entrées et le rendu ne sont pas traités si :data:`active`
	 * est faux
	 * \internal
	 */
	private boolean active;
	
	/*! La progression du chargement (de 0 à 10)
	 * \internal
	 */
	private int entryStep;
	
	/*! Les lettres choisies par l'utilisateur
	 *	\internal
	 */
	private int[] letterIndices = new int[4];
	
	/*! Correspond à l'index dans le tableau @a letterIndices
	 *	\internal
	 */
	private int cursorPos;
	
	//! Contient la largeur de la plus large lettre de l'alphabet
	private final int letterWidth;
	
	//! La position en X du premier caractère à afficher
	private final int columnX;
	
	/*! Détermine si le message de record est affiché sur l'écran de statut
	 *	\internal
	 */
	private boolean newRecord;
	
	//@}
	
	//! Constructeur
	public GameScreen(RaceController controller) {
		// host.canvas must already exist, since the height reads its reserved height.
		host = controller;
		
		// Constantes de vue
		marginX = 2;
		marginY = marginX;
		// The screen is taken as 128 by 127 px with margins on both sides: width 124, height 123
		// minus the reserved height.
		width = 128 - (2 * marginX);
		height = 127 - host.canvas.reservedHeight() - (2 * marginY);
		
		// Initialisations de la classe
		board = new Level(controller);
		session = new RoadScene(this);
		
		// Largeur de la plus large lettre de l'alphabet
		int max = 0;
		Font f = Fonts.main;
		for (int i = 0; i < ResourceLoader.alphabet.length; i++) {
			if (f.stringWidth(ResourceLoader.alphabet[i]) > max) {
				max = f.stringWidth(ResourceLoader.alphabet[i]);
			}
		}
		letterWidth = max;
		// Centres four letters plus the three 10 px gaps between their boxes.
		columnX = (width - (letterWidth * 4) - 30) / 2;
	}
	
	/*! Appelé par RaceController à chaque frame
	 * 	Appelle une fonction de rendu selon state
	 * 	Incrémente la variable d'horloge tick
	 *	\internal
	 */
	public final void handleTick(int elapsed) {
		// An exception is printed and only this frame is lost, so the caller keeps calling.
		try {
			// Commands and keys received since the last frame take effect before this frame draws.
			processPending();
			
			if (!active) {
				return;
			}
			
			// Tick advances only while active, including while paused. finishRound measures race
			// time from it.
			tick += elapsed;

			// Le jeu est en Pause ET présentement en course
			if (host.isPaused() && state == 3) {
				drawPause(graphics);
				frame++;

				// le jeu n'est pas en pause
			} else {
				switch (state) {
				case 0:
					
					entryStep = 0;
					state = 1;
					
					// Enlève les éventuels messages de résultats de la partie
					// précédente
					clearStateCommands();

					// Trace l'écran de statut
					drawStatus(graphics);
					break;
					
					// Le jeu initialise
				case 1:
					
					// tant que les 10 étapes de chargement ne sont pas faites
					if (entryStep < 10) {
						board.loadSlot(entryStep);
						entryStep++;
						
						// Trace la barre de progression
						drawProgress(graphics);
						
					} else {
						
						// Conclut le procédé d'initialisation
						host.getResources().clearSprites();
						session.loadAssets(board);
						
						// When already paused, the start screen is skipped and the race state
						// shows the pause screen instead.
						if (!host.isPaused()) {
							
							// Entre sur la page message (avant d'aller jouer)
							state = 2;
						} else {
							
							// Si le jeu est en Pause, passe la page message
							state = 3;
						}
						
						// Réinitialise les commandes selon le status du jeu
						refreshCommands();
					}
					
					break;
					
					// Le jeu présente les informations de départ
				case 2:

					// répéte le sous-menu
					drawStatus(graphics);
					break;
					
					// Le jeu est en cours
				case 3:
					
					// Au travail!!
					session.update(tick, frame);
					
					// picture to the screen
					session.paint(graphics, tick);
					break;
					
					// Fin de manche
				case 4:
					
					drawRoundResult(graphics);
					break;
					
					// Niveau terminé, la partie continue
				case 5:
					drawTrackComplete(graphics);
					break;
					
					// Dernier niveau terminé
				case 6:
					
					drawResult(graphics);
					break;
					
				case 7:
					drawNameEntry(graphics);
					break;
				}
				
				// Frame counts every active frame, paused ones included.
				frame++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private final void processPending() {
		if (pendingCommand != null) {
			if (pendingCommand == host.startCommand) {

				// Starts a race. resetRound zeroes tick, so startTick becomes 0.
				resetRound();
				
				// Rend le jeu actif immédiatement
				state = 3;
				
				startTick = tick;
			} else if (pendingCommand == host.pauseCommand) {
				
				// Arrête le jeu
				host.pause();
				// lastTick marks the start of the pause. The resume command adds the paused span to
				// pauseTicks, which finishRound subtracts.
				lastTick = tick;
			} else if (pendingCommand == host.resumeCommand) {
				host.resume();
				pauseTicks += tick - lastTick;
			} else if (pendingCommand == host.backCommand
					|| (pendingCommand == host.skipCommand && state == 6)) {
				
				// Switch du mode jeu au mode menu
				host.showMenuFromIntro();
				return; // le menu a été tracé
			} else if (pendingCommand == host.saveCommand) {
				if (state == 6) {

					loadPlayerLetters();
					state = 7;
				} else if (state == 5) {
					// Saves the final total and frees the race. State 0 then shows the status
					// screen with the record message.
					SettingsStore.setLastRace(board.currentIndex(), score);
					SettingsStore.saveToStore();

					session.releaseAssets();
					System.gc();

					newRecord = true;
					state = 0;
				}
			} else if (pendingCommand == host.skipCommand && state == 5) {
				state = 0;
				session.releaseAssets();
				System.gc();
			} else if (pendingCommand == host.okCommand && state == 7) {
				SettingsStore.addRecord(enteredName(), score);
				host.showMenuFromGame();
				return; // le menu a été tracé
			}
			
			// The command set depends on state and pause, so it is rebuilt after every handled
			// command.
			refreshCommands();
			pendingCommand = null;

			// A frame that handles a command leaves any pending key for the next frame.
			return;
		}

		// Si une touche est en attente et que la saisie du code est active,
		// on la traite
		if (pendingKey != 0 && state == 7) {
			switch (pendingKey) {
			case Canvas.UP:
				
				// Letters wrap around the alphabet in both directions.
				if (letterIndices[cursorPos] == 0) {
					letterIndices[cursorPos] = (ResourceLoader.alphabet.length - 1);
				} else {
					letterIndices[cursorPos]--;
				}
				break;
				
			case Canvas.DOWN:
				letterIndices[cursorPos]
						= (letterIndices[cursorPos] + 1) % (ResourceLoader.alphabet.length);
				break;
				
			case Canvas.LEFT:
				
				// The cursor wraps over the four positions.
				if (cursorPos == 0) {
					cursorPos = letterIndices.length - 1;
				} else {
					cursorPos--;
				}
				break;
				
			case Canvas.RIGHT:
				cursorPos = (cursorPos + 1) % letterIndices.length;
				break;
			}
			
			pendingKey = 0;
		}
	}
	
	//! Traduit la combinaison des 4 lettres en texte
	private String enteredName() {
		StringBuffer sb = new StringBuffer(4);
		for (int i = 0; i < letterIndices.length; i++) {
			sb.append(ResourceLoader.alphabet[letterIndices[i]]);
		}
		return sb.toString();
	}
	
	//! Charge les caractères déjàs utilisés par le joueur, du moins ceux qui
	//! concordent avec le tableau d'alphabet
	private void loadPlayerLetters() {
		StringBuffer sb = new StringBuffer(4);
		
		// playerName must have at most four characters, one per entry of letterIndices.
		if (SettingsStore.playerName.length() > 0) {
			sb.append(SettingsStore.playerName);
		} else {
			sb
				.append(ResourceLoader.alphabet[0])
				.append(ResourceLoader.alphabet[0])
				.append(ResourceLoader.alphabet[0])
				.append(ResourceLoader.alphabet[0]);
		}
		
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			
			for (int j = 0; j < ResourceLoader.alphabet.length; j++) {
				
				// le premier caractère du String est celui du lettre
				if (ResourceLoader.alphabet[j].charAt(0) == c) {
					letterIndices[i] = j;
				}
			}
		}
	}
	
	private final void drawNameEntry(Graphics g) {
		Font f = Fonts.main;
		clearBackground(g);
		
		g.setFont(f);
		g.setColor(0xACF4FF);
		
		String s = host.getResources().getString(34);
		
		int y = 4;
		
		String[] lines = TextUtil.wrap(s, f, width);
		
		// Trace les textes et incrémente Y
		y += drawLines(lines, y, g);
		
		int h = f.getHeight() + 4;
		int w = letterWidth;
		int x = columnX;

		// Au milieu du reste de l'écran
		y += (height - y - h) / 2;

		for (int i = 0; i < letterIndices.length; i++) {
			w = f.stringWidth(ResourceLoader.alphabet[letterIndices[i]]);
			
			if (i == cursorPos) {
				
				// La trace en blanc
				g.setColor(0xFFFFFF);
				
			} else {
				
				// La trace en noir
				g.setColor(0x000000);
			}
			
			g.drawRect(x, y, letterWidth + 3, h);
			
			g.setColor(0xACF4FF);
			// Each letter is centred in the width of the widest letter, so all boxes line up.
			g.drawString(ResourceLoader.alphabet[letterIndices[i]], x + 3
					+ ((letterWidth - w) / 2), y + 3, 
					Graphics.LEFT | Graphics.TOP);
			
			// The box is letterWidth + 3 wide, which leaves a 7 px gap to the next box.
			x += letterWidth + 10;
		}
	}
	
	//! Dessine le message d'acclamations pour le présent joueur
	private final void drawResult(Graphics g) {
		Font f = Fonts.main;
		clearBackground(g);
		
		g.setColor(0xACF4FF);
		g.setFont(f);
		
		// Message final
		String s = host.getResources().getString(35);
		
		int y = 4;
		
		String[] lines = TextUtil.wrap(s, f, width);
		
		// Trace les textes et incrémente Y
		y += drawLines(lines, y, g);
		
		Font infoFont = Fonts.detail;
		
		g.setFont(infoFont);
		
		// Score holds milliseconds, hence the time format.
		s = new StringBuffer(host.getResources().getString(36).concat(" "))
			.append(TextUtil.formatTime(score)).toString();
		
		lines = TextUtil.wrap(s, infoFont, width);
		y += drawLines(lines, y, g);
		
		if (SettingsStore.isTimeQualified(score)) {
			s = host.getResources().getString(37);
			lines = TextUtil.wrap(s, infoFont, width);
			
			drawLines(lines, y, g);
		}
	}
	
	//! Dessine l'écran de fin de niveau quand un autre suit
	private final void drawTrackComplete(Graphics g) {
		Font f = Fonts.detail;
		g.setFont(f);
		
		clearBackground(g);
		
		g.setColor(0xACF4FF);
		String s = host.getResources().getString(38);

		drawLines(TextUtil.wrap(s, f, width), 4, g);
	}
	
	//! Dessine l'écran de fin de manche
	private final void drawRoundResult(Graphics g) {
		Font f = Fonts.main;
		clearBackground(g);
		
		g.setColor(0xACF4FF);
		g.setFont(f);
		
		StringBuffer sb
			= new StringBuffer(board.levelNames[board.currentIndex()]);
		
		int y = 4;
		
		String[] lines = TextUtil.wrap(sb.toString(), f, width);
		
		// Trace les textes et incrémente Y
		y += drawLines(lines, y, g);
		
		// Affiche le reste
		Font infoFont = Fonts.detail;
		g.setFont(infoFont);
		
		sb.delete(0, sb.length());
		sb
			.append(host.getResources().getString(39))
			.append(" ")
			.append(session.rivalsAhead + 1)
			.append(" ")
			.append(host.getResources().getString(40));
		
		lines = TextUtil.wrap(sb.toString(), infoFont, width);
		y += drawLines(lines, y, g);
		
		sb.delete(0, sb.length());
		
		sb
			.append(host.getResources().getString(41)).append(" ")
			.append(TextUtil.formatTime(score));
		
		lines = TextUtil.wrap(sb.toString(), infoFont, width);
		y += drawLines(lines, y, g);
	}
	
	//! Trace des lignes de texte centrées et retourne leur hauteur, que les appelants ajoutent à Y
	private int drawLines(String[] lines, int y, Graphics g) {
		// lines must not be null, and wrap returns null for empty text.
		Font f1 = g.getFont();
		
		for (int k = 0; k < lines.length; k++) {
			int lX = (width - f1.stringWidth(lines[k])) / 2;
			g.drawString(lines[k], lX, y, 
				Graphics.TOP | Graphics.LEFT);

			y += f1.getHeight();
		}

		return lines.length * f1.getHeight();
	}
	
	//! Dessine la barre de progression durant l'intialisation du jeu
	private final void drawProgress(Graphics g) {
		g.setColor(0xACF4FF);
		int y = ((height) / 2) - 4;
		
		g.drawRect(5, y, width - 10 - 2, 7);
		
		g.fillRect(7, y + 2, 
			(((width - 14 - 2) * entryStep) / 10), 4);
	}
	
	/**	\brief Dessine l'écran de statut du niveau (titre, tours, distance)
	 */
	private final void drawStatus(Graphics g) {
		Font f = Fonts.main;
		clearBackground(g);
		g.setColor(0xACF4FF);
		
		// Trace le titre du niveau
		String s = board.levelNames[board.currentIndex()];
		int x = (width - f.stringWidth(s)) / 2;
		int y = 4;
		g.setFont(f);
		g.drawString(s, x, y,
				Graphics.LEFT | Graphics.TOP);
		
		// Trace le message de record
		if (newRecord) {
			g.setFont(Fonts.detail);
			y += f.getHeight();
			String text = host.getResources().getString(46);
			String[] best = TextUtil.wrap(text, Fonts.detail, width);
			drawLines(best, y, g);
			
			// retablis la fonte normale
			g.setFont(f);
		}
		
		// Calcule la position en y du nombre de tours et de la distance à parcourir
		y = (height - 5) - 4 - f.getHeight() - f.getHeight() - f.getHeight();
		
		// Le message n'est tracé qu'à l'état 2
		if (state == 2) {
			
			// Trace le message au-dessus de la ligne
			s = host.getResources().getString(42);
			
			String[] text = TextUtil.wrap(s, f, width);
			drawLines(text, y - 2, g);
		}
		
		// Trace la ligne du bas et le fond
		x = 4;
		y = y + f.getHeight();
		
		g.drawLine(0, y, width, y);
		y++;
		g.setColor(0xA5AEBD);
		g.fillRect(0, y, width, height - y);
		g.setColor(0xACF4FF);
		
		// Trace le nombre de tours
		y = y + 2;
		
		g.drawString(host.getResources().getString(43), x, y,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(host.getResources().getString(44), width - 4, y,
				Graphics.RIGHT | Graphics.TOP);
		
		// Obtient les offsets nécessaires pour afficher le nombre de tours
		// sous la chaine
		g.setFont(Fonts.detail);
		g.setColor(0x000000);
		
		int offX = x;
		// Centres the lap count under its label.
		offX += (f.stringWidth(host.getResources()
			.getString(43))
			- f.stringWidth(String.valueOf(session.lapCount))) / 2;

		// Le prochain saut de ligne se fait à partir de la fin du dernier texte
		// sans prendre en compte notre courant Y
		int offY = y + (f.getHeight() + 2);
		g.drawString(String.valueOf(session.lapCount), offX, offY,
				Graphics.LEFT | Graphics.TOP);
		
		// Trace la distance à parcourir
		g.drawString(new StringBuffer().append(board.distanceLabel()).
			append(" m").toString(), width - 4, offY,
				Graphics.RIGHT | Graphics.TOP);
	}
	
	// Pause
	private final void drawPause(Graphics g) {
		g.setFont(Fonts.main);
		clearBackground(g);
		g.setColor(0xACF4FF);
		
		int x = (width - Fonts.main.stringWidth(host.getResources().getString(45)))
			/ 2;

		int y = (height - Fonts.main.getHeight()) / 2;
		
		g.drawString(host.getResources().getString(45), x, y, 
			Graphics.LEFT | Graphics.TOP);
	}
	
	//! Nettoie la zone de dessin
	private final void clearBackground(Graphics g) {
		// Resets the clip so the fill covers the whole buffer whatever clip was set before.
		g.setClip(0, 0, width, height);
		g.setColor(0x396A);
		g.fillRect(0, 0, width, height);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Gestion des commandes
	//
	////////////////////////////////////////////////////////////////////////////
	
	/*! Met à jour les commandes selon l'état
	 *  \internal
	 */
	private final void refreshCommands() {
		clearAllCommands();
		
		// Ajoute les commandes de statuts nécessaire
		if (((state == 6 && SettingsStore.isTimeQualified(score))) || state == 5) {
			host.canvas.addCommand(host.skipCommand);
		} else {
			host.canvas.addCommand(host.backCommand);
		}
		
		Command cmd = commandForState();
		
		if (cmd != null) {
			host.canvas.addCommand(cmd);
		}
	}
	
	//! Retourne la commande associée à l'état de gameScreen
	private final Command commandForState() {
		Command cmd = null;
		switch (state) {
			
			case 2:
			case 4:
				
				cmd = host.startCommand;
				break;
				
			case 3: // En course
				
				// One key slot toggles between pause and resume.
				cmd = host.isPaused() ? host.resumeCommand : host.pauseCommand;
				break;
				
			case 6:
				cmd = SettingsStore.isTimeQualified(score)
					? host.saveCommand : cmd;
				break;
			case 5:
				cmd = host.saveCommand;
				break;
			case 7:
				cmd = host.okCommand;
				break;
		}
		return cmd;
	}
	
	//! Retire toutes les commandes de l'écran
	private final void clearAllCommands() {
		clearStateCommands();
		host.canvas.removeCommand(host.backCommand);
		host.canvas.removeCommand(host.skipCommand);
	}
	
	//! Retire les commandes propres aux états
	private final void clearStateCommands() {
		host.canvas.removeCommand(host.pauseCommand);
		host.canvas.removeCommand(host.resumeCommand);
		host.canvas.removeCommand(host.startCommand);
		host.canvas.removeCommand(host.saveCommand);
		host.canvas.removeCommand(host.okCommand);
	}
	
	//! Gestionnaire d'entrées de clés
	public final void keyPressed(int k) {
		if (!active) {
			return;
		}
		
		int act = host.canvas.getGameAction(k);
		
		if (state == 3) { // session en cours
			if (!host.isPaused()) {
				session.updateKeys(k, act);
			}
		} else {
			// On the start screen any key triggers the state's command, elsewhere only FIRE does;
			// e.g. in state 2 that command starts the race.
			if (state == 2 || act == Canvas.FIRE) {
				
				// on a besoin de faire suivre la touche
				setPending(commandForState());
			} else if (state == 7) {
				
				// saisie du code, ne déclenche pas le traitement immédiat
				pendingKey = act;
			}
		}
	}
	
	//! \internal
	public final void keyReleased(int k) {
		if (active && !host.isPaused() && state == 3) {
			session.releaseKeys(k, host.canvas.getGameAction(k));
		}
	}
	
	//! Met la course en pause quand l'écran est caché
	public final void hideNotify() {
		
		// Unless the session has finished, the game is paused. lastTick makes a later resume add
		// only the paused span.
		lastTick = tick;
		
		// Met le jeu en pause
		if (! isSessionReady())
			host.pause();
	}
	
	//! Définit la commande \c receivedCommand en attente d'éxécution
	public final void setPending(Command receivedCmd) {
		// Input is dropped while inactive, so nothing queues up after stop.
		if (active) {
			pendingCommand = receivedCmd;
			
			// RaceController peut continuer son exécution normale si il était
			// en attente
			synchronized (RaceController.frameLock) {
				// Wakes the waiting frame loop so the command is handled without waiting.
				RaceController.frameLock.notifyAll();
			}
		}
	}
	
	//! Dessine notre buffer d'arrière-plan ainsi que les contours
	public final void paint(Graphics g) {
		g.setColor(0xACF4FF);
		g.drawRect(marginX, marginY, width - 1, height - 1);
		
		if (bufferImage != null) {
			// The buffer is 2 px smaller than the border and drawn 1 px inside it, so the frame
			// stays visible.
			g.drawImage(bufferImage, marginX + 1, marginY + 1, 
				Graphics.LEFT | Graphics.TOP);
		}
	}
	
	//! Définit le mode de la course
	public final void setRaceMode(int mode) {
		raceMode = mode;
		
		if (raceMode == 1) {
			// Mode 1, the championship, races five laps. Every other value races two.
			session.lapCount = 5;
		} else {
			session.lapCount = 2;
		}
	}
	
	//! Spécifie le point de départ par rapport au premier niveau
	public final void setPosition(int position) {
		board.setIndex(position);
	}
	
	//! Calcule le temps de la manche et passe à l'écran suivant
	public final void finishRound() {
		
		// Race time excludes paused spans; e.g. tick 95000, startTick 0 and pauseTicks 5000 give
		// 90000 ms.
		int time = tick - startTick - pauseTicks;
		
		// In mode 0 the score is this round alone. Other modes add rounds together.
		if (raceMode == 0) {
			
			// Contre la montre
			score = time;
			state = 4;
		} else {
			
			// sinon on continue le décompte de temps
			score += time;
			
			// S'il reste un niveau, propose de sauvegarder ; sinon, le résultat final
			if (board.hasNextTrack()) {
				state = 5;
			} else {
				state = 6;
			}
		}
		
		refreshCommands();
	}
	
	//! Arrête l'écran de jeu et libère ses ressources
	/*!	\brief Arrête l'écran de jeu et libère ses ressources
	 *	\internal
	 */
	public final void stop() {
		
		// Empêche l'écran de s'afficher
		active = false;
		
		// Force le retour au menu
		state = 0;
		
		// Prévient les pending de créer une course si on ferme la course
		pendingCommand = null;
		// Clearing pending input keeps a queued command from restarting a race after stop.
		pendingKey = 0;
		
		// Désengage le buffer d'arrière-plan pour le nettoyage
		bufferImage = null;
		graphics = null;
		
		newRecord = false;
		
		clearAllCommands();
		
		// Nettoie toutes les formes
		board.reset();
		session.releaseAssets();
		
		// RaceController peut continuer son éxécution normale si il était
		// en attente
		synchronized (RaceController.frameLock) {
			// Wakes the frame loop so it sees active set to false.
			RaceController.frameLock.notifyAll();
		}
		
		// Termine la session si le jeu n'est pas en pause
		if (host != null && !host.isPaused()) {
			// A paused session is not finished here.
			release();
		}
	}
	
	/*! Appelé par :func:`stop`
	 *	\internal
     */
	public final void release() {
		session.finish();
	}
	
	public final void setScore(int total) {
		// Overwrites the score, including any total from earlier rounds.
		score = total;
	}
	
	//! \name Fonctions accessoires
	//@{
	
	//! Réinitialise RoadScene pour une autre course
	private void resetRound() {

		session.reset();
		newRecord = false;
		frame = 0;
		tick = 0;
		lastTick = 0;
		startTick = 0;
		pauseTicks = 0;
	}

	//! Initialise le buffer du dessin
	/*! \internal
	 */
	public final void createBuffer() {
		
		// Crée un buffer et maintient un pointeur sur les fonctions de dessin
		bufferImage = Image.createImage(width - 2, height - 2);
		// Sized to fit inside the border drawn by paint.
		graphics = bufferImage.getGraphics();
		
		// Définit une première série de commandes pour les interractions futures
		refreshCommands();
		
		// Déclare que l'écran de jeu est en cours d'éxécution
		active = true;
	}
	
	//! \internal
	public final boolean isSessionReady() {
		return session.isFinished();
	}
	
	//@}

}
