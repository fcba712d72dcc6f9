/*
 * Drives main-menu item 0 twice in one boot: with no save it shows text 4 as wrapped lines, then 5
 * and hint 8 lead to the stage menu of a new game; once a save exists it leads straight to the
 * stage menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void withoutASaveStartsANewGameAndWithOneOpensTheSavedStageMenu() throws Exception {
        Game game = Game.atMainMenu(false);
        game.choose(0);
        game.until("the no-save message", () -> game.get(game.canvas, "wrappedLines") != null);
        assertEquals(game.call(game.canvas, "getText", 4, 2), String.join("", (String[]) game.get(game.canvas, "wrappedLines")));
        game.press(Game.KEY5);
        game.dismissHint(8);
        game.until("the stage menu of a new game", () -> game.mode() == 6);
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0 }, (int[]) game.get(game.level(), "unlockState"));

        game.press(Game.RIGHT_SOFT);
        game.untilMenu();
        // The in-memory unlocks are overwritten first, so the later assertion shows that item 0
        // replaces them with the first game's unlocks rather than keeping the live array.
        game.set(game.level(), "unlockState", new int[] { 2, 2, 1, 0, 0, 0 });
        game.choose(0);
        game.dismissHint(8);
        game.until("the stage menu", () -> game.mode() == 6 && game.state() == Game.PLAY);
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0 }, (int[]) game.get(game.level(), "unlockState"));
    }
}
