/*
 * Works through the pause menu that the left soft key opens during play (main-menu item 2). Item 0
 * with 5 resumes mode 4. Item 1 opens the sound question, and 5 there leaves music playing. Items
 * 2 and 3 open help and about, and 5 returns to the pause menu. Item 4 asks with text 7 before
 * going to the main menu, and the right soft key there declines and returns to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    Game game;

    @Test
    public void resumeSoundHelpAboutAndMainMenuAfterConfirming() throws Exception {
        game = Game.atMainMenu(false);
        game.choose(2);
        game.dismissHint(14);
        open();
        // The pause menu has five lines, items 0 to 4 as used below.
        assertEquals(5, ((String[]) game.get(game.canvas, "messageLines")).length);
        game.press(Game.KEY5);
        game.until("the game", () -> game.get(game.canvas, "messageLines") == null);
        assertEquals(4, game.mode());

        open();
        game.choose(1);
        game.until("the sound question", () -> game.get(game.canvas, "wrappedLines") != null);
        game.press(Game.KEY5);
        game.until("the pause menu again", () -> game.get(game.canvas, "messageLines") != null);
        assertTrue(game.flag("SoundManager", "playing"));

        for (int item = 2; item <= 3; item++) {
            int page = item == 2 ? Game.HELP : Game.ABOUT;
            game.choose(item);
            game.until("page " + page, () -> game.state() == page);
            game.press(Game.KEY5);
            game.until("the pause menu again", () -> game.state() == Game.PLAY && game.get(game.canvas, "messageLines") != null);
        }

        game.choose(4);
        game.until("the confirmation", () -> game.get(game.canvas, "wrappedLines") != null);
        game.press(Game.RIGHT_SOFT);
        game.until("the game", () -> game.get(game.canvas, "messageLines") == null);
        assertEquals(Game.PLAY, game.state());
        open();
        game.choose(4);
        game.until("the confirmation", () -> game.get(game.canvas, "wrappedLines") != null);
        assertEquals(game.call(game.canvas, "getText", 7, -1), String.join("", (String[]) game.get(game.canvas, "wrappedLines")));
        game.press(Game.KEY5);
        game.untilMenu();
        // Leaving through the pause menu leaves no hint page open.
        assertNull(game.get(game.canvas, "helpPages"));
    }

    /**
     * fromMenu is checked too, because the main menu also fills messageLines.
     */
    void open() throws Exception {
        game.untilAnswersShown();
        game.press(Game.LEFT_SOFT);
        game.until("the pause menu", () -> game.get(game.canvas, "messageLines") != null && game.flag(game.canvas, "fromMenu"));
    }
}
