/*
 * Drives a new game's stage menu through its reflected level object. Moves reach only stages whose
 * unlockState entry is non-zero, KEY5 opens a stage page, and RIGHT_SOFT backs out twice to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageMenuTest {
    @Test
    public void movesInTwoColumnsSkipsLockedStagesOpensAPageAndGoesBack() throws Exception {
        Game game = Game.atMainMenu(false);
        game.newGame();
        Object level = game.level();
        game.press(Game.RIGHT);
        game.press(Game.DOWN);
        assertEquals(0, game.num(level, "stageIndex"));

        game.set(level, "unlockState", new int[] { 2, 2, 1, 0, 0, 0 });
        game.press(Game.RIGHT);
        game.until("stage 2", () -> game.num(level, "stageIndex") == 1);
        game.press(Game.DOWN);
        // The wait gives a move time to happen before asserting that none did: DOWN from index 1
        // would land on index 3, whose entry is 0.
        Thread.sleep(200);
        assertEquals(1, game.num(level, "stageIndex"));
        game.press(Game.LEFT);
        game.press(Game.DOWN);
        game.until("stage 3", () -> game.num(level, "stageIndex") == 2);

        game.press(Game.KEY5);
        game.dismissHint(9);
        game.until("the stage page", () -> game.num(level, "subState") == 1);
        game.press(Game.RIGHT_SOFT);
        game.until("the stage menu", () -> game.num(level, "subState") == 0);
        game.press(Game.RIGHT_SOFT);
        game.untilMenu();
    }
}
