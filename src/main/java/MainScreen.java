/*
 * Actor that turns key steps into direction and mode changes through the inherited setMode. The
 * pointer handlers are empty and allowDrag accepts every position.
 */
import javax.microedition.lcdui.Canvas;

public class MainScreen extends Actor {
   private GameCanvas owner;

   public MainScreen(JigsawGame game) {
      super(game, 0, 0);
      this.owner = game.canvas;
   }

   void onPointerDown(int x, int y) {
   }

   void clearSequence() {
   }

   boolean allowDrag(int x, int y, boolean flag) {
      return true;
   }

   void onPointerDrag(int x, int y) {
   }

   void onStep(int key, boolean pressed) {
      // Key 0 pressed resets the second setMode argument to 0, and does nothing if state[10] is
      // already 0.
      if (key == 0) {
         if (pressed && this.state[10] != 0) {
            this.setMode(this.state[9], 0);
         }
      } else if (this.state[10] != 4) {
         int direction = -1;
         // Keys -1 to -4 map to direction codes 2, 0, 3 and 1. Number keys 3, 5 and 7 load a
         // sprite cache and then clear the key state instead.
         switch(key) {
         case -4:
            direction = 1;
            break;
         case -3:
            direction = 3;
            break;
         case -2:
            direction = 0;
            break;
         case -1:
            direction = 2;
            break;
         case Canvas.KEY_NUM3:
         case Canvas.KEY_NUM5:
            this.owner.loadSpriteCache(3, 4);
            this.owner.resetKeys();
            break;
         case Canvas.KEY_NUM7:
            this.owner.loadSpriteCache(3, 3);
            this.owner.resetKeys();
         }

         if (direction >= 0) {
            // A direction differing from state[9] keeps state[10]. Repeating the same one switches
            // state[10] to 1, sets state[6] and marks bit 1 of the world's dirtyFlags.
            if (this.state[9] != direction) {
               this.setMode(direction, this.state[10]);
            } else if (this.state[10] != 1) {
               this.setMode(direction, 1);
               this.state[6] = 1;
               this.world.dirtyFlags |= 1;
            }
         }
      }

   }
}
