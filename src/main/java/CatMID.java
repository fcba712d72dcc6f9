/*
 * MIDlet entry point: the constructor creates the GameCanvas, stores itself in the static
 * instance, sets the canvas's platformUrl and makes the canvas current. The lifecycle callbacks
 * are empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
   public static CatMID instance;
   private GameCanvas canvas;

   public CatMID() {
      this.canvas = new GameCanvas();
      instance = this;
      this.canvas.platformUrl = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   public void startApp() {
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }

   /**
    * Needs instance to have been set by the constructor, and leaves it null afterwards.
    */
   public static void quit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }
}
