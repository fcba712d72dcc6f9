/*
 * Each test writes the fields it needs through Game, calls one level or canvas method such as
 * isSolved, handleKeySwap, updateGame, completeStage, packedState, pollKey or runScript, and reads
 * the fields back. This avoids the key timing that the other tests depend on. All tests share the
 * one level made in boot(), and JUnit runs them in no set order, so several put back what they
 * change, such as counters, animTick and inLevelMenu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running game's own objects. The game is left in its
 * stage menu, hidden (hideNotify), so its thread waits and paints nothing of the stage.
 */
public class RulesTest {
    static Game game;
    static Object level;

    @BeforeClass
    public static void boot() throws Exception {
        game = Game.atMainMenu(false);
        game.newGame();
        level = game.level();
        game.call(game.canvas, "hideNotify");
        game.set("GameCanvas", "inLevelMenu", false);
    }

    @Test
    public void solvedNeedsEveryPieceInItsCellWithRotationZero() throws Exception {
        // Three cases: ids in order with all rotations 0 pass, a rotation of 2 in the last cell
        // fails, and ids 0 and 1 swapped fail.
        assertTrue(solved(new int[][] { { 0, 1 }, { 2, 3 } }, new int[][] { { 0, 0 }, { 0, 0 } }));
        assertFalse(solved(new int[][] { { 0, 1 }, { 2, 3 } }, new int[][] { { 0, 0 }, { 0, 2 } }));
        assertFalse(solved(new int[][] { { 1, 0 }, { 2, 3 } }, new int[][] { { 0, 0 }, { 0, 0 } }));
    }

    /**
     * Installs the two arrays and returns isSolved. The swap test calls it only to install arrays
     * it keeps references to.
     */
    boolean solved(int[][] ids, int[][] rotations) throws Exception {
        game.set(level, "pieceIds", ids);
        game.set(level, "pieceRotations", rotations);
        return (Boolean) game.call(level, "isSolved");
    }

    @Test
    public void swapModeSwapsPieceAndRotationAndRotatesTheMarkedPiece() throws Exception {
        int[][] ids = { { 1, 0 }, { 2, 3 } };
        int[][] rotations = { { 0, 0 }, { 0, 3 } };
        // The assertions below read ids and rotations directly, so they expect the level to change
        // these arrays in place.
        solved(ids, rotations);
        game.set(level, "state", 3);
        game.set(level, "cursorRow", 0);
        game.set(level, "cursorCol", 0);
        // Trace: 5 at (0,0) marks it and starts moving. The two RIGHTs move selCol to 1 and hold
        // there at the edge. 0 turns the selected piece, so rotations[0][1] goes from 0 to 1,
        // while cursorCol stays 0.
        keys(Game.KEY5, Game.RIGHT, Game.RIGHT, Game.KEY0);
        assertEquals(0, game.num(level, "cursorCol"));
        assertEquals(1, game.num(level, "selCol"));
        assertEquals(1, rotations[0][1]);
        // 5 swaps the marked cell with the selection, ids and rotations together, so row 0 becomes
        // ids {0,1} and rotations {1,0}. The cursor follows to column 1 and moving ends.
        keys(Game.KEY5);
        assertArrayEquals(new int[] { 0, 1 }, ids[0]);
        assertArrayEquals(new int[] { 1, 0 }, rotations[0]);
        assertEquals(1, game.num(level, "cursorCol"));
        assertFalse(game.flag(level, "moving"));

        // LEFT goes back to (0,0), 5 marks it, and three 0s turn that piece 1, 2, 3, 0. 5 on the
        // same cell ends the move. Rotation 3 is still at (1,1), so state stays 3.
        keys(Game.LEFT, Game.KEY5, Game.KEY0, Game.KEY0, Game.KEY0, Game.KEY5);
        assertEquals(0, rotations[0][0]);
        assertEquals(3, game.num(level, "state"));
        // DOWN and RIGHT reach (1,1). 5 marks it, one 0 turns 3 to 0, and 5 completes the board,
        // so state becomes 4.
        keys(Game.DOWN, Game.RIGHT, Game.KEY5, Game.KEY0, Game.KEY5);
        assertEquals(4, game.num(level, "state"));
    }

    /**
     * Sends each key straight to handleKeySwap, past the canvas's key queue.
     */
    void keys(int... keys) throws Exception {
        for (int key : keys) {
            game.call(level, "handleKeySwap", key);
        }
    }

    @Test
    public void passMarkComesFromTheStagesTierByRound() throws Exception {
        game.call(level, "loadQuestions", 0);
        game.set(level, "timed", false);
        // Untimed marks rise with stage and round: stage 0 gives 100 at round 0 and 400 at rounds
        // 3 and 4, stage 2 round 5 gives 4800, and stage 5 round 15 gives 62000. Timed play asks
        // 62000 even at stage 0 round 0.
        assertEquals(100, passMark(0, 0));
        assertEquals(400, passMark(0, 3));
        assertEquals(400, passMark(0, 4));
        assertEquals(4800, passMark(2, 5));
        assertEquals(62000, passMark(5, 15));
        game.set(level, "timed", true);
        assertEquals(62000, passMark(0, 0));
    }

    /**
     * The mark is whatever nextQuestion leaves in targetScore for that stageIndex and rounds.
     */
    int passMark(int stage, int round) throws Exception {
        game.set(level, "stageIndex", stage);
        game.set(level, "rounds", round);
        game.call(level, "nextQuestion");
        return game.num(level, "targetScore");
    }

    @Test
    public void timedAnswersScoreByStreakAndMoveTheClockAndAccuracyIsAWholePercent() throws Exception {
        game.set(level, "state", 1);
        game.set(level, "timed", true);
        game.set(level, "showOverlay", false);
        game.set(level, "totalScore", 0);
        game.set(level, "streak", 2);
        // With streak 2, a right answer makes it 3 and adds 300 to totalScore; the next three add
        // 400, 500 and 600. Progress 100 drops by 60 when answered is 0, by 40 at 15 and by 20 at
        // 25. From 10 it stops at 0. A wrong answer adds 40 and resets the streak.
        assertEquals(40, check(true, 0, 100));
        assertEquals(300, game.num(level, "totalScore"));
        assertEquals(3, game.num(level, "streak"));
        assertEquals(60, check(true, 15, 100));
        assertEquals(80, check(true, 25, 100));
        assertEquals(0, check(true, 0, 10));
        assertEquals(140, check(false, 0, 100));
        assertEquals(0, game.num(level, "streak"));
        assertEquals(300 + 400 + 500 + 600, game.num(level, "totalScore"));

        // One update with progress one short of timeLimit sets timeUp and leaves progress at 399.
        game.set(level, "answerRevealed", false);
        game.set(level, "timeLimit", 400);
        game.set(level, "progress", 399);
        game.call(level, "updateGame");
        assertTrue(game.flag(level, "timeUp"));
        assertEquals(399, game.num(level, "progress"));

        // Untimed, a right answer at stageIndex 2 adds 300 to score rather than totalScore, and
        // answered goes from 0 to 1.
        game.set(level, "timed", false);
        game.set(level, "stageIndex", 2);
        game.set(level, "score", 0);
        check(true, 0, 0);
        assertEquals(300, game.num(level, "score"));
        assertEquals(1, game.num(level, "answered"));

        // Accuracy is shown as a whole percent cut down, not rounded: 7 right of 9 is 77.7, shown
        // as 77; 3 of 3 is 100, and no answers show 0.
        assertEquals(77, accuracy(7, 2));
        assertEquals(100, accuracy(3, 0));
        assertEquals(0, accuracy(0, 0));
    }

    /** One answer judged by updateGame; gives the time used after it. */
    int check(boolean right, int answered, int progress) throws Exception {
        // Entry 0 of answerOrder marks the right answer, the same rule Game.select uses. With
        // selectedAnswer 0, putting 0 first gives a right answer and putting 1 first gives a wrong
        // one.
        game.set(level, "answerOrder", right ? new int[] { 0, 1, 2 } : new int[] { 1, 0, 2 });
        game.set(level, "selectedAnswer", 0);
        game.set(level, "answered", answered);
        game.set(level, "progress", progress);
        game.set(level, "animTick", 1);
        game.call(level, "updateGame");
        assertEquals(right, game.flag(level, "answerCorrect"));
        return game.num(level, "progress");
    }

    /** Paints the timed score screen and reads the accuracy row's digits by their colours. */
    int accuracy(int correct, int wrong) throws Exception {
        game.set(level, "correctCount", correct);
        game.set(level, "wrongCount", wrong);
        game.set(level, "showingScore", true);
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        game.call(level, "paintQuiz", g);
        // The accuracy row's y is a 30 px top, then six rows of fontHeight+2, then 6 px; with a 16
        // px font that is 30+108+6 = 144.
        int y = 30 + 6 * (game.num("GameConfig", "fontHeight") + 2) + 6;
        int value = 0;
        // Digits are read right to left, one per 8 px, at x = 234-8k, so k=1 reads at x 226. A
        // digit is expected in a colour with green 0x90 and red 0x30 plus 16 times the digit, so
        // red 0x70 reads as 4. The first pixel without that green ends the number.
        for (int k = 1, scale = 1;; k++, scale *= 10) {
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 240 - 10 - 8 * k + 4, y, 1, 1);
            if ((pixel[0] >> 8 & 0xFF) != 0x90) {
                return value;
            }
            value += Math.round(((pixel[0] >> 16 & 0xFF) - 0x30) / 16f) * scale;
        }
    }

    @Test
    public void completingAStageUnlocksTheNextOnceAndTheSaveRoundTrips() throws Exception {
        // Completing stage 0 sets it to 2 and opens stage 1; stage 5, the last, just becomes 2;
        // hintsOn ends up false. A second completion of stage 0, already at 2, opens nothing, as
        // the reset stage 1 shows.
        game.set(level, "unlockState", new int[] { 1, 0, 0, 0, 0, 1 });
        game.set(level, "hintsOn", true);
        game.call(level, "completeStage", 0);
        game.call(level, "completeStage", 5);
        assertArrayEquals(new int[] { 2, 1, 0, 0, 0, 2 }, (int[]) game.get(level, "unlockState"));
        assertFalse(game.flag(level, "hintsOn"));
        ((int[]) game.get(level, "unlockState"))[1] = 0;
        game.call(level, "completeStage", 0);
        assertArrayEquals(new int[] { 2, 0, 0, 0, 0, 2 }, (int[]) game.get(level, "unlockState"));

        // Round trip: unlocks, score, hintsOn and introShown are cleared after saveGame and must
        // all come back from loadGame.
        game.set(level, "unlockState", new int[] { 2, 2, 1, 0, 0, 0 });
        game.set(level, "score", 1234);
        game.set(level, "hintsOn", true);
        game.set(level, "introShown", false);
        assertTrue((Boolean) game.call(level, "saveGame", 0));
        game.set(level, "unlockState", new int[6]);
        game.set(level, "score", 0);
        game.set(level, "hintsOn", false);
        assertTrue((Boolean) game.call(level, "loadGame", false));
        assertArrayEquals(new int[] { 2, 2, 1, 0, 0, 0 }, (int[]) game.get(level, "unlockState"));
        assertEquals(1234, game.num(level, "score"));
        assertTrue(game.flag(level, "hintsOn"));
        assertFalse(game.flag(level, "introShown"));

        // Saving with hintsOn false makes loadGame return introShown and hintShown both true.
        game.set(level, "hintsOn", false);
        game.call(level, "saveGame", 0);
        game.call(level, "loadGame", false);
        assertTrue(game.flag(level, "introShown"));
        assertTrue(game.flag(level, "hintShown"));

        // 5 on the win screen moves stageIndex from 2 to the next stage, 3; inLevelMenu is then
        // put back to false, as boot left it.
        game.set(level, "unlockState", new int[] { 2, 2, 1, 0, 0, 0 });
        game.set(level, "stageIndex", 2);
        game.call(level, "handleKeyWin", Game.KEY5);
        assertEquals(3, game.num(level, "stageIndex"));
        game.set("GameCanvas", "inLevelMenu", false);
    }

    @Test
    public void stageMenuMovesByColumnAndRowAndSkipsLockedStages() throws Exception {
        // The expected values fit a grid two stages wide (0 1 / 2 3 / 4 5) with no wrapping. From
        // 3, LEFT gives 2 and holds, RIGHT returns to 3 and holds, UP reaches 1 and holds, and
        // DOWN goes 3 then 5 and holds. LEFT from 5 stays put because stage 4 is locked.
        game.set(level, "unlockState", new int[] { 1, 1, 1, 1, 0, 1 });
        game.set(level, "stageIndex", 3);
        int[] moves = { Game.LEFT, Game.LEFT, Game.RIGHT, Game.RIGHT, Game.UP, Game.UP, Game.DOWN, Game.DOWN, Game.DOWN, Game.LEFT };
        int[] expected = { 2, 2, 3, 3, 1, 1, 3, 5, 5, 5 };
        for (int i = 0; i < moves.length; i++) {
            game.call(level, "handleKeyStage", moves[i]);
            assertEquals("move " + i, expected[i], game.num(level, "stageIndex"));
        }
        // 5 on an open stage sets animTick to 1, which is put back to 0 for the other tests.
        game.call(level, "handleKeyStage", Game.KEY5);
        assertEquals(1, game.num(level, "animTick"));
        game.set(level, "animTick", 0);
    }

    @Test
    public void packedStateKeepsEachSlotApart() throws Exception {
        // The six slots share counters. Writes up to 60000 in slot 5 and 1000 in slot 4, and
        // rewriting slot 1 from 200 to 7, must leave every other slot as written. counters is
        // restored afterwards because Game.mode reads slot 0.
        int[] counters = ((int[]) game.get(level, "counters")).clone();
        int[][] writes = { { 0, 6 }, { 1, 200 }, { 2, 3 }, { 3, 255 }, { 4, 1000 }, { 5, 60000 }, { 1, 7 } };
        for (int[] write : writes) {
            game.call(level, "packedState", write[0], write[1], true);
        }
        int[] expected = { 6, 7, 3, 255, 1000, 60000 };
        for (int slot = 0; slot < expected.length; slot++) {
            assertEquals("slot " + slot, expected[slot], Game.num(game.call(level, "packedState", slot, 0, false)));
        }
        game.set(level, "counters", counters);
    }

    @Test
    public void stepIndexMovesOnItsAxesAndWrapsOnlyWithTheWrapFlag() throws Exception {
        // Each case is {index, key, flags, expected} with a count of 5. Going by the cases, flag 2
        // lets UP/DOWN and the digit keys 2 and 8 (50, 56) step by one, and flag 1 lets
        // LEFT/RIGHT. Flags 7 add wrapping, so DOWN from 4 gives 0 and UP from 0 gives 4; without
        // wrapping both ends hold.
        int[][] cases = { { 4, Game.DOWN, 7, 0 }, { 0, Game.UP, 7, 4 }, { 4, Game.DOWN, 2, 4 }, { 0, Game.UP, 2, 0 },
                { 2, Game.RIGHT, 2, 2 }, { 2, Game.RIGHT, 1, 3 }, { 2, Game.LEFT, 1, 1 }, { 2, 56, 2, 3 }, { 2, 50, 2, 1 } };
        for (int[] c : cases) {
            assertEquals(c[3], Game.num(game.call("GameCanvas", "stepIndex", c[0], 5, c[1], c[2])));
        }
    }

    @Test
    public void pollKeyRepeatsAHeldKeyAndDropsItAfterRelease() throws Exception {
        // pollKey keeps returning a held key, returns it once more after release, and then returns
        // 0.
        game.call(game.canvas, "resetKeys");
        game.call(game.canvas, "keyPressed", Game.RIGHT);
        assertEquals(Game.RIGHT, poll());
        assertEquals(Game.RIGHT, poll());
        game.call(game.canvas, "keyReleased", Game.RIGHT);
        assertEquals(Game.RIGHT, poll());
        assertEquals(0, poll());
        // -5 comes back as KEY5 (53).
        game.call(game.canvas, "keyPressed", -5);
        assertEquals(Game.KEY5, poll());
        // resetKeys drops a key that is still held.
        game.call(game.canvas, "resetKeys");
        assertEquals(0, poll());
    }

    int poll() throws Exception {
        return Game.num(game.call(game.canvas, "pollKey"));
    }

    @Test
    public void runScriptRunsTheCommandsOfItsTriggerWhoseConditionMatches() throws Exception {
        // bitSet holds 32 bits an int, so bit 40 is bit 8 of word 1.
        int[] bits = (int[]) game.get(level, "bitSet");
        // Trigger 3, state 1: the condition-0 command sets bit 5, and the trigger-2 command is
        // skipped.
        script(new int[] { command(3, 0, false, 5, 1), command(2, 0, false, 6, 1) }, 3, 1, 2);
        assertEquals(1 << 5, bits[0]);
        // Condition 2 on state 2 passes (bit 7) and condition 1 fails. With the prev flag the same
        // pair is tested on prev 1, so only bit 10 is set.
        script(new int[] { command(3, 2, false, 7, 1), command(3, 1, false, 8, 1) }, 3, 2, 1);
        script(new int[] { command(3, 2, true, 9, 1), command(3, 1, true, 10, 1) }, 3, 2, 1);
        // Value 0 clears bit 5, set by the first script.
        script(new int[] { command(9, 0, false, 40, 1), command(9, 0, false, 5, 0) }, 9, 1, 1);
        assertEquals(1 << 7 | 1 << 10, bits[0]);
        assertEquals(1 << 8, bits[1]);
        // With state 7 the condition-0 command does not run and runScript returns false; trigger 4
        // with state 1 returns true after its command.
        assertFalse(script(new int[] { command(3, 0, false, 11, 1) }, 3, 7, 1));
        assertEquals(0, bits[0] & 1 << 11);
        assertTrue(script(new int[] { command(4, 0, false, 12, 1) }, 4, 1, 1));
        assertEquals(1 << 12, bits[0] & 1 << 12);
    }

    @Test
    public void scriptPlacesTheCameraOnItsCellAndAsksWithALinePerChoice() throws Exception {
        // The camera's state array is read once; the script is expected to change it in place.
        byte[] camera = (byte[]) game.get(game.get(level, "camera"), "state");
        game.set(level, "tileConfig", new byte[12]);
        // Opcode 13 carries 2 in bits 10-19 and 5 in bits 0-9, which end up in camera state bytes
        // 0 and 1. The 12-byte tileConfig is set for this command and cleared after.
        script(new int[] { 3 << 28 | 13 << 20 | 2 << 10 | 5 }, 3, 1, 1);
        assertEquals(2, camera[0]);
        assertEquals(5, camera[1]);
        game.set(level, "tileConfig", null);

        // Opcode 12 asks a question and blocks until it is answered, so it runs on its own thread
        // while the test waits for choices and presses 5. The string's first line is the text, and
        // each further line is a choice.
        Thread ask = new Thread(() -> {
            try {
                game.call(level, "runScript", new int[] { 3 << 28 | 12 << 20 }, 3, 1, 1, new String[] { "选哪个？\nA\nB" }, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ask.start();
        game.until("the choices", () -> game.get(game.canvas, "choices") != null);
        Thread.sleep(100);
        int line = game.num(game.canvas, "lineHeight");
        // Two lines at the least for the text, one for the buttons and 8 px, then one a choice.
        assertEquals(2 * line + line + 8 + 2 * line, game.num(game.canvas, "boxHeight"));
        game.press(Game.KEY5);
        // join waits at most 5 s; a thread still alive means 5 did not end the question.
        ask.join(5000);
        assertFalse(ask.isAlive());
    }

    /** Opcode 10 sets bit `bit` of bitSet to value; bit 27 matches the condition on prev. */
    static int command(int trigger, int condition, boolean onPrev, int bit, int value) {
        // Example: command(3, 2, true, 9, 1) is 3<<28 | 1<<27 | 2<<24 | 10<<20 | 9<<1 | 1.
        return trigger << 28 | (onPrev ? 1 << 27 : 0) | condition << 24 | 10 << 20 | bit << 1 | value;
    }

    boolean script(int[] commands, int trigger, int state, int prev) throws Exception {
        // Passes null for the last two arguments; the question test puts its strings in the first
        // of them.
        return (Boolean) game.call(level, "runScript", commands, trigger, state, prev, null, null);
    }
}
