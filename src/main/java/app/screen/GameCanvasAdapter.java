package app.screen;

import app.game.GameLoop;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

/** Adaptador mínimo para repassar eventos/pintura entre canvas full-screen e o GameLoop. */
public class GameCanvasAdapter extends FullCn
{
   /**
    * Every input, tick and paint callback below is forwarded to this GameLoop.
    */
   private final GameLoop handler;

   public GameCanvasAdapter(GameLoop handler)
   {
      this.handler = handler;
   }

   public final void onResume() {}

   public final void setFocused(boolean focused) {}

   /**
    * Always 0. GameStatePanel subtracts the canvas's getSoftKeyHeight() value when it sizes the
    * panel height.
    */
   public final int getSoftKeyHeight()
   {
      return 0;
   }

   protected final void keyPressed(int key)
   {
      handler.handleKey(key);
   }

   protected final void keyReleased(int key)
   {
      handler.handleKeyReleased(key);
   }

   /**
    * Hiding the canvas pauses a running race.
    */
   protected final void hideNotify()
   {
      handler.onHide();
   }

   protected final void paint(Graphics g)
   {
      handler.paint(g);
   }
}
