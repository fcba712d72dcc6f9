/*
 * Checks that UP on the first main-menu item wraps to item 7, DOWN wraps back to 0, two DOWNs
 * reach item 2, and the game stays in MENU throughout.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void upAndDownMoveOverTheEightItemsAndWrap() throws Exception {
        Game game = Game.atMainMenu(true);
        assertEquals(0, game.num(game.canvas, "selectedIndex"));
        game.press(Game.UP);
        game.until("the last item", () -> game.num(game.canvas, "selectedIndex") == 7);
        game.press(Game.DOWN);
        game.until("the first item", () -> game.num(game.canvas, "selectedIndex") == 0);
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        game.until("the third item", () -> game.num(game.canvas, "selectedIndex") == 2);
        assertEquals(Game.MENU, game.state());
    }
}
