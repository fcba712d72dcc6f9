/*
 * Plays stage 1 of a new game through to its win. Four quiz rounds each give 100 for a right
 * answer and are each followed by dropping one piece; the first round also takes a wrong answer
 * and a rotation. Swap mode then brings every piece to its own cell at rotation 0, and the win
 * opens the next stage and survives a reload.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayStageTest {
    Game game;
    Object level;

    @Test
    public void stageOneFromItsFirstQuestionToTheSolvedBoard() throws Exception {
        game = Game.atMainMenu(false);
        game.newGame();
        level = game.level();
        game.press(Game.KEY5);
        game.dismissHint(9);
        game.until("the stage page", () -> game.num(level, "subState") == 1);
        game.press(Game.KEY5);
        game.dismissHint(10);
        game.dismissHint(11);
        game.until("the puzzle", () -> game.mode() == 4 && state() == 0);

        for (int round = 0; round < 4; round++) {
            game.press(Game.KEY5);
            if (round == 0) {
                game.dismissHint(12);
                game.answer(false);
                assertFalse(game.flag(level, "answerCorrect"));
                assertEquals(0, game.num(level, "score"));
                game.next();
                // A wrong answer scores nothing and moves state to 1 until a right answer follows.
                assertEquals(1, state());
            }
            game.answer(true);
            // After round r the score is 100*(r+1), so 400 after the fourth round.
            assertEquals(100 * (round + 1), game.num(level, "score"));
            game.next();
            if (round == 0) {
                game.dismissHint(13);
            }
            game.until("piece placing", () -> state() == 2);
            int[][] ids = (int[][]) game.get(level, "pieceIds");
            if (round == 0) {
                int rotation = game.num(level, "curRotation");
                game.press(Game.KEY0);
                // 0 turns the current piece one step, modulo 4.
                assertEquals((rotation + 1) % 4, game.num(level, "curRotation"));
            } else {
                // Later rounds start on an empty cell (-1). 5 on the filled cell (0,0) must not
                // drop, so state stays 2. The drop then goes to cell round in row-major order,
                // e.g. round 3 to row 1, column 1.
                assertEquals(-1, ids[game.num(level, "cursorRow")][game.num(level, "cursorCol")]);
                moveTo("cursorRow", "cursorCol", 0, 0);
                game.press(Game.KEY5);
                Thread.sleep(300);
                assertEquals(2, state());
                moveTo("cursorRow", "cursorCol", round / 2, round % 2);
            }
            int piece = game.num(level, "curPiece");
            game.press(Game.KEY5);
            game.until("the drop", () -> state() != 2);
            assertEquals(piece, ids[round / 2][round % 2]);
        }

        assertEquals(3, state());
        // For each id: 5 marks the cell where that id belongs, selRow/selCol move to where the
        // piece lies, 0 turns it to rotation 0, and 5 swaps it home. The loop may end early once
        // state leaves 3.
        for (int cell = 0; cell < 4 && state() == 3; cell++) {
            moveTo("cursorRow", "cursorCol", cell / 2, cell % 2);
            game.press(Game.KEY5);
            assertTrue(game.flag(level, "moving"));
            int[][] ids = (int[][]) game.get(level, "pieceIds");
            int[][] rotations = (int[][]) game.get(level, "pieceRotations");
            int at = 0;
            while (ids[at / 2][at % 2] != cell) {
                at++;
            }
            moveTo("selRow", "selCol", at / 2, at % 2);
            while (rotations[at / 2][at % 2] != 0) {
                game.press(Game.KEY0);
            }
            game.press(Game.KEY5);
            assertEquals(cell, ids[cell / 2][cell % 2]);
        }
        game.until("the solved board", () -> state() == 4);

        game.press(Game.KEY5);
        game.until("the stage menu", () -> game.mode() == 6);
        assertArrayEquals(new int[] { 2, 1, 0, 0, 0, 0 }, (int[]) game.get(level, "unlockState"));
        assertEquals(1, game.num(level, "stageIndex"));
        game.set(level, "unlockState", new int[6]);
        game.call(level, "loadGame", false);
        assertArrayEquals(new int[] { 2, 1, 0, 0, 0, 0 }, (int[]) game.get(level, "unlockState"));
    }

    /**
     * The level's own state field, not the canvas's gameState.
     */
    int state() throws Exception {
        return game.num(level, "state");
    }

    /**
     * Presses one key at a time until the named row and column fields reach the target, rows
     * first.
     */
    void moveTo(String rowField, String colField, int row, int col) throws Exception {
        while (game.num(level, rowField) != row) {
            game.press(game.num(level, rowField) < row ? Game.DOWN : Game.UP);
        }
        while (game.num(level, colField) != col) {
            game.press(game.num(level, colField) < col ? Game.RIGHT : Game.LEFT);
        }
    }
}
