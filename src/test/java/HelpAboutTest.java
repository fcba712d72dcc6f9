/*
 * Opens help (main-menu item 5) and about (item 6) in turn. Each page starts with selectedIndex 0
 * as its scroll position and moves with DOWN. Help closes with 5, while about is scrolled back to
 * the top with UP before the right soft key closes it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpAndAboutOpenScrollAndClose() throws Exception {
        Game game = Game.atMainMenu(false);
        game.choose(5);
        game.until("the help page", () -> game.state() == Game.HELP);
        assertEquals(0, game.num(game.canvas, "selectedIndex"));
        game.press(Game.DOWN);
        game.until("a scroll", () -> game.num(game.canvas, "selectedIndex") > 0);
        game.press(Game.KEY5);
        game.untilMenu();

        game.choose(6);
        game.until("the about page", () -> game.state() == Game.ABOUT);
        game.press(Game.DOWN);
        game.until("a scroll", () -> game.num(game.canvas, "selectedIndex") > 0);
        game.press(Game.UP);
        game.press(Game.UP);
        game.until("the top", () -> game.num(game.canvas, "selectedIndex") == 0);
        game.press(Game.RIGHT_SOFT);
        game.untilMenu();
    }
}
