package app.view;

import app.game.RaceController;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Forwards key and paint events to the controller. The show and focus hooks do nothing.
 */
public class GameCanvas extends Canvas {

	private final RaceController controller;
	
	/*! \internal
	 *  \brief Constructeur de la classe
	 */
	public GameCanvas(RaceController controller){
		this.controller = controller;
	}

	//! Sans effet
	public final void onShow() {}

	/*!	\brief Sans effet
	 *	\param gained a vrai quand le focus est obtenu, faux sinon
	 */
	public final void onFocus(boolean gained) {}

	//! Hauteur réservée sous la zone de jeu (toujours 0)
	public final int reservedHeight(){
		// GameScreen subtracts this from its height, so any nonzero value shrinks the play area.
		return 0;
	}

	/*! \brief Appelé quand une touche est pressée
	 *  \param k le code de la touche pressée
	 */
	public final void keyPressed(int k) {controller.keyPressed(k);}

	public final void keyReleased(int k) {controller.keyReleased(k);}

	/*! \internal
	 *	\brief Appelé quand cette instance de Canvas est amenée dans les
	 * 	coulisses
	 */
	public final void hideNotify() {controller.hideNotify();}

	/*! \internal
	 *	\brief Rends ce Canvas
	 */
	public final void paint(Graphics g) {controller.paint(g);}
}
