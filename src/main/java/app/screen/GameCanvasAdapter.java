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
    * Always 0. GameStatePanel subtracts the canvas's getState() value when it sizes the panel
    * height.
    */
   public final int getState()
   {
      return 0;
   }

   protected final void keyPressed(int key)
   {
      handler.handleKey(key);
   }

   protected final void keyReleased(int key)
   {
      handler.handlePointer(key);
   }

   /**
    * Hiding the canvas runs one GameLoop update.
    */
   protected final void hideNotify()
   {
      handler.update();
   }

   protected final void paint(Graphics g)
   {
      handler.paint(g);
   }
}
