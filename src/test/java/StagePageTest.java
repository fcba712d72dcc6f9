/*
 * Checks the stage page's selection. An uncompleted stage offers two items that RIGHT and LEFT
 * toggle. Once unlockState marks it completed, six items sit in rows of three and wrap. RIGHT_SOFT
 * returns to the stage menu in mode 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StagePageTest {
    @Test
    public void offersStartAndDescriptionOrSixItemsOnceCompletedAndGoesBack() throws Exception {
        Game game = Game.atMainMenu(false);
        game.newGame();
        Object level = game.level();
        game.press(Game.KEY5);
        game.dismissHint(9);
        game.until("the stage page", () -> game.num(level, "subState") == 1);
        assertEquals(0, game.num(level, "subSelection"));
        game.press(Game.RIGHT);
        game.until("the description item", () -> game.num(level, "subSelection") == 1);
        game.press(Game.RIGHT);
        game.until("the start item", () -> game.num(level, "subSelection") == 0);
        // With two items DOWN has no row to reach, so the LEFT that follows wraps from 0 back to
        // 1.
        game.press(Game.DOWN);
        game.press(Game.LEFT);
        game.until("the description item", () -> game.num(level, "subSelection") == 1);
        game.press(Game.KEY5);
        game.dismissHint(15);

        game.set(level, "unlockState", new int[] { 2, 1, 0, 0, 0, 0 });
        game.press(Game.DOWN);
        // Rows of three: DOWN from item 1 gives 1 + 3 = 4.
        game.until("the item below", () -> game.num(level, "subSelection") == 4);
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        game.until("a wrap to the first item", () -> game.num(level, "subSelection") == 0);
        game.press(Game.LEFT);
        game.until("the sixth item", () -> game.num(level, "subSelection") == 5);

        game.press(Game.RIGHT_SOFT);
        game.until("the stage menu", () -> game.num(level, "subState") == 0);
        assertEquals(6, game.mode());
    }
}
