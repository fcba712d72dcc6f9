/*
 * Runs a quiz-driven jigsaw: correct answers earn the right to place pieces of a split image, and
 * once all are dealt the player swaps and turns pieces until each sits at home. processInput is
 * the per-key entry and paint the per-frame one; both dispatch on the mode byte in packedState
 * slot 0 (4 play, 6 menu). Inside play, the state field moves through start, quiz, place, swap and
 * win, with key handlers starting animations that updateGame and updateMenu finish. Stage unlocks,
 * score and the hint switch persist in the record store EXPO, written by saveGame and read by
 * loadGame in the same field order. A second part loads tile maps and runs packed int scripts
 * against them: loadLevel, runScript, hitTest, moveView and the toScreen and toGrid projections
 * share tileConfig, cellGrid and the viewState scratch array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements GameConfig, from which levelIndices, scoreTables, font, fontHeight and charWidth are
 * read.
 */
public class JigsawGame implements GameConfig {
	
	protected GameCanvas canvas;

	/**
	 * Written first by saveGame and read back first by loadGame; nothing else in this class reads
	 * it.
	 */
	private boolean initialized = true;

	/**
	 * Actors in draw order, ascending by getCost for the projection type in tileConfig[0].
	 * insertSprite keeps that order, and processInput rebuilds the list when dirtyFlags bit 1 is
	 * set.
	 */
	protected Vector sortedSprites;
	protected short[] imageRefs;

	protected String title;
	protected byte[] tileConfig;
	/**
	 * Pixel width and height of one map cell for collision. loadLevel derives them from
	 * tileConfig, so the 24 by 24 start only matters before the first level loads.
	 */
	protected byte[] tileSize = { 24, 24 };
	protected int[] bitMasks;
	/**
	 * Indexed by twice the base layer value minus one. hitTest treats bits 0 to 3 as blocked
	 * quarter cells in shadowShape order, and 15 as a fully blocked cell.
	 */
	protected short[] edgeFlags;
	protected byte[][] tileKinds;
	protected String[][] commandStrings;
	protected int[][] commandTable;
	/**
	 * Map cells row by row; each int packs up to five layers, layer n at shift tileConfig[n + 1]
	 * with width bitMasks[n], as setCell writes them.
	 */
	protected int[][] cellGrid;
	/**
	 * Shared scratch and view record: slots 0 and 1 hold the last point from toScreen, toGrid or
	 * offsetPoint, 2 to 5 the visible cell range, 6 and 7 the view offset, 8 and 9 the limits
	 * moveView clamps against, and 10 and 11 the column and row counts.
	 */
	protected short[] viewState;
	/**
	 * Bit 0 marks a view move and bit 1 asks processInput to rebuild sortedSprites; any set bit
	 * triggers a refresh, and paint clears them all. 0x7F sets every such bit.
	 */
	protected byte dirtyFlags = (byte) 0x7F;
	/**
	 * Visible screen rectangle as left, top, right, bottom, used to centre and clamp the view and
	 * to leave off-screen actors out of the draw list.
	 */
	private short[] viewBounds;

	/**
	 * While true, processInput returns at once and paintMenu draws nothing; the stage menu's back
	 * key sets it.
	 */
	private boolean stopped = true;
	private boolean ready = false;

	/**
	 * Per-level state bytes, one row per level number, created on the first visit with every byte
	 * 1. pieceState and script commands 3 and 8 read and write them.
	 */
	private byte[][] pieceStates;

	/**
	 * 1024 one-bit flags in 32 words, written by script command 10.
	 */
	private int[] bitSet = new int[32];

	/**
	 * Index 0 counts processInput calls; 1 and 2 hold the packed slots of packedState, 8-bit slots
	 * 0 to 3 in index 1 and 16-bit slots 4 and 5 in index 2.
	 */
	protected int[] counters = new int[3];

	protected MainScreen camera;
	protected Vector pieces;
	private Random random = new Random();
	private boolean animating = false;

	/**
	 * Unit steps for directions 0 to 3 as (dx, dy), read by offsetPoint.
	 */
	static byte[][] DIRECTIONS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	int scrollX = 0;
	int scrollY = 0;
	int score = 0;
	boolean hintsOn = true;
	boolean timed = false;
	boolean showOverlay = false;
	int overlayFrame = 0;
	boolean showingScore = false; // 是否显示积分界面
	boolean timeUp = false;
	int timeLimit = 0; // 答题限时

	int progress = 0; // 已用时间
	int totalScore = 0; // 计算总共得分
	int bonusScore = 0; // 总共答对题奖励积分
	int correctCount = 0; // 答对题数
	int wrongCount = 0; // 答错题数

	int streak = 0; // 连续答对题计数，在答题出错时清零
	int streakBonus = 0; // 连续对的积分奖励
	int streakCount = 0; // 总共的连续答对次数
	int streakBreaks = 0; // 连续答对中断次数

	int state = 0; // 0开始；	1答题；	2放置图块；		3移动图块；		4胜利；

	String jigsawProps = null;
	String questionLib = null;
	int pieceCount = 0;
	boolean rotate = false;

	Image puzzleImage = null;
	/**
	 * Piece id placed in each cell, -1 when empty. Id r * columns + c is the image region from row
	 * r and column c, so a cell holding its own index shows the right part.
	 */
	int[][] pieceIds;
	/**
	 * Quarter-turn count per cell, passed to drawClippedRegion; the rotate keys keep it in 0 to 3
	 * by modulo 4.
	 */
	int[][] pieceRotations;
	int tileWidth;
	int tileHeight;

	int cursorRow;
	int cursorCol;

	/**
	 * Ids of pieces not yet dealt, as Integer; pickNextPiece removes one at random.
	 */
	Vector freeSlots = new Vector();
	int curPiece = 0;
	int curRotation = 0;

	int questionCount = 0;
	int answered = 0;
	int rounds = 0;
	int panelFrame = 0;

	int animFrame = 0;

	boolean moving = false;
	int selRow;
	int selCol;

	boolean introShown = false;
	boolean hintShown = false;

	int numQuestions = 0;

	String[] topics;
	String[] asks;
	/**
	 * Indices of questions not yet asked since the last refill; pickQuestion draws without
	 * repetition until it is empty.
	 */
	Vector questionOrder = new Vector();
	int questionIdx = 0;

	String[] questionLines;
	/**
	 * Parallel to questionLines: true marks the entry drawn as questionImage instead of text.
	 */
	boolean[] isImage;
	Image questionImage;

	String[] answers;

	/**
	 * Shuffled permutation: row l on screen shows answers[answerOrder[l]]. The answer listed first
	 * in the question data, index 0, is the correct one.
	 */
	int[] answerOrder;

	int selectedAnswer = 0;
	int targetScore = 0; // 过关所需分数
	/**
	 * How many answer rows paintQuiz shows; it grows by one per paint until all are visible, and
	 * selecting is refused before that.
	 */
	int visibleAnswers = 0;
	int revealIdx = 0;
	boolean answerRevealed = false;
	boolean answerCorrect = false;
	/**
	 * Set while the correct or wrong animation is on screen; the next key in handleKeyQuiz clears
	 * it, and 5 also moves on to the next question.
	 */
	boolean pendingInput = false;
	int idleFrames = 0;

	private Vector optionSprites = new Vector();
	private Vector hintSprites = new Vector();

	private Vector numberSprites = new Vector();
	int animTick = 0;
	int subState = 0;

	private Vector pieceSprites = new Vector();
	public Vector arrowSprites = new Vector();
	private Vector cursorSprites = new Vector();

	private Vector titleSprites = new Vector();
	private Vector bgSprites = new Vector();
	private Vector headerSprites = new Vector();
	private Vector buttonSprites = new Vector();
	private Vector badgeSprites = new Vector();
	private Vector ribbonSprites = new Vector();

	private Vector resultSprites = new Vector();
	private Vector correctSprites = new Vector();
	private Vector wrongSprites = new Vector();

	/**
	 * Per stage: 0 locked, 1 playable, 2 completed. The menus and completeStage read and write
	 * these values, and saveGame stores them.
	 */
	int[] unlockState = new int[levelIndices.length];
	int stageIndex = 0;
	int spinCounter = 0;
	/**
	 * Item under the cursor on the stage description screen: 0 and 1 for an uncompleted stage, 0
	 * to 5 for a completed one.
	 */
	int subSelection = 0;
	
	private Vector introSprites = new Vector();

	private Vector answerBgSprites = new Vector();
	private Vector scoreBarSprites = new Vector();
	private Vector knobSprites = new Vector();

	private Vector wrongMarkSprites = new Vector();
	private Vector selectSprites = new Vector();
	private Vector errorSprites = new Vector();
	private Vector flashSprites = new Vector();
	private Vector lightSprites = new Vector();

	public JigsawGame(GameCanvas canvas, int maxLevel) {
		// Props are read before anything else so loadStage and loadQuestions find their text; the
		// view then starts as the whole screen, and pieceStates gets one slot per level below
		// maxLevel.
		loadProps();

		this.canvas = canvas;
		viewState = new short[12];
		tileKinds = new byte[2][];
		viewBounds = new short[4];
		viewBounds[0] = 0;
		viewBounds[1] = 0;
		// 地图可视范围
		viewBounds[2] = GameCanvas.screenW;
		viewBounds[3] = GameCanvas.screenH;
		pieceStates = new byte[maxLevel][];
		pieces = new Vector();
		sortedSprites = new Vector();
		camera = new MainScreen(this);

		// Seeding from the clock gives a different randomInt sequence per run.
		random.setSeed(System.currentTimeMillis());
	}

	// 执行脚本：高4位为触发类型，24-26位为条件，20-23位为指令
	boolean runScript(int[] commands, int param, int state, int prev, String[] params, Actor actor) {
		// State 7 is what pieceState returns when a level has no piece data or the index is out of
		// range, so such a call runs nothing.
		if ((commands == null) || state == 7){
			return false;
		}
		
		boolean keysReset = false;
		// Commands run in array order, and only those whose top four bits equal param are
		// considered. A condition of 0 always passes; otherwise bit 27 clear compares it with
		// state and bit 27 set with prev, and a mismatch skips the command. A command with top
		// nibble 4, bit 27 clear and condition 1 runs on trigger 4 only when state is 1.
		for (int k = 0; k < commands.length; k++) {
			if (((commands[k] >> 28) & 0xF) == param) {
				int condition = (commands[k] >> 24) & 0x7;
				
				if ((condition != 0)
						&& ((((commands[k] >> 27) & 0x1) == 0) ? condition != state : condition != prev)){
					continue;
				}

				// Trigger 4 puts the camera in its mode camera.state[9] and clears pressed keys
				// for each matching command, and the true result tells the caller that happened.
				if (param == 4) {
					camera.setMode(camera.state[9], 0);
					canvas.resetKeys();
					keysReset = true;
				}

				switch ((commands[k] >> 20) & 0xF) {
				// Bits 10 to 17 pick a text from params. Each split line becomes a text box,
				// anchored to the actor's bounds when it starts with '@' and an actor is given, or
				// to the camera's when it starts with '^'; the marker is removed first.
				case 0: {
					String[] lines = canvas.splitLines(params[((commands[k] >> 10) & 0xFF)]);
					for (int l = 0; l < lines.length; l++) {
						short[] anchor = null;
						if (lines[l].charAt(0) == '@' && actor != null) {
							anchor = actor.getBounds();
							lines[l] = lines[l].substring(1);
						} else if (lines[l].charAt(0) == '^') {
							anchor = camera.getBounds();
							lines[l] = lines[l].substring(1);
						}
						canvas.showTextBox(lines[l], anchor);
					}
					continue;
				}

				// Level change: bits 12 to 19 level, 7 to 11 column, 2 to 6 row, 0 to 1 facing.
				// Leave triggers (3) run on the old level script and actors first, animating makes
				// the next processInput play the stripe slide, and returning at once stops the
				// rest of this array, which belonged to the old level.
				case 1: {
					int ln = ((commands[k] >> 12) & 0xFF);
					int sx = ((commands[k] >> 7) & 0x1F);
					int sy = ((commands[k] >> 2) & 0x1F);
					int d = (commands[k] & 0x3);

					runTrigger(3, true);
					this.tick(3, 0);
					animating = true;

					loadLevel(ln, sx, sy, d);
					moveView(sx, sy, true, true);
					sortedSprites.removeAllElements();
					insertSprite(camera);
					dirtyFlags = (byte) 0x7F;
					return true;
				}

				// The low 20 bits are a value: given an actor it goes into position[2]; otherwise
				// it starts a countdown, slot 5 for the level script commandTable[0] and slot 4
				// for any other array. processInput lowers these each call and at zero runs
				// trigger 8 on the matching script.
				case 2: {
					int target = (commands[k] & 0xFFFFF);
					if (actor != null) {
						actor.position[2] = (short) target;
					} else {
						int[] t = commandTable[0];
						if (commands == t) {
							packedState(5, target, true);
						} else {
							packedState(4, target, true);
						}
					}
					continue;
				}

				case 3: {
					// The level field is stored plus one, so a field of 0 gives -1, which pieceState
					// reads as the loaded level. Live actors are told only when s equals the
					// loaded level's number.
					int s = ((commands[k] >> 12) & 0xFF) - 1;
					int p = ((commands[k] >> 4) & 0xFF);
					int value = (commands[k] & 0xF);
					pieceState(s, p, value, true);
					if (s == packedState(2, 0, false))
						for (int j = 0; j < pieces.size(); j++) {
							Actor sprite = (Actor) pieces.elementAt(j);
							if (sprite.state[8] == p)
								sprite.onEvent(value);
						}
					continue;
				}
				case 4: {
					camera.onPointerDown(0, commands[k] & 0xFF);
					continue;
				}
				// Only with an actor: bits 12 to 19, and bits 8 to 15 minus 25 (a range of -25 to
				// 230), go to setDuration together with camera.state[5]; then the low three bits
				// set the actor's mode.
				case 5: {
					if (actor != null) {
						actor.setDuration(((commands[k] >> 12) & 0xFF), ((commands[k] >> 8) & 0xFF) - 25,
								camera.state[5]);
						actor.setMode((commands[k] & 0x7), 0);
					}
					continue;
				}
				// Bits 10 to 19, and the low ten bits minus 500 (a range of -500 to 523), go to
				// camera.allowDrag with true.
				case 6: {
					int x = (commands[k] >> 10) & 0x3FF;
					int y = (commands[k] & 0x3FF) - 500;
					camera.allowDrag(x, y, true);
					continue;
				}
				case 7: {
					int x = (commands[k] >> 14) & 0x3F;
					int y = (commands[k] & 0x3FF);
					camera.onPointerDrag(x, y);
					continue;
				}

				// Level bits 10 to 17, byte index bits 0 to 4, value bits 5 to 9. A value of 0
				// leaves the byte as is, and a level never visited is skipped. When the level is
				// the loaded one, each live actor whose state[8] equals the index gets state[7]
				// set to -1.
				case 8: {
					int b = packedState(2, 0, false);
					int m = ((commands[k] >> 10) & 0xFF);
					int i = commands[k] & 0x1F;
					int v = (commands[k] >> 5) & 0x1F;
					if (pieceStates[m] == null) {
						continue;
					}
					if (v > 0) {
						pieceStates[m][i] = (byte) v;
					}
					if (m == b) {
						for (int j = 0; j < pieces.size(); j++) {
							Actor sprite = (Actor) pieces.elementAt(j);
							if (sprite.state[8] == i) {
								sprite.state[7] = -1;
							}
						}
					}

					continue;
				}
				case 9: {
					saveGame(commands[k] & 0xFF);
					continue;
				}
				// Writes bit 0 into the flag numbered by bits 1 to 10. The bit is cleared and then
				// ORed, so both 0 and 1 take effect; flag 37 is word 1, bit 5.
				case 10: {
					int i = ((commands[k] >> 1) & 0x3FF);
					int bu = commands[k] & 0x1;
					bitSet[i / 32] &= (~(1 << (i % 32)));
					bitSet[i / 32] |= (bu << (i % 32));
					continue;
				}
				// Branch: bits 14 to 19 pick a prompt from params. If a positive y is given and
				// camera.allowDrag(x, -y, false) fails, or the prompt is declined, this same array
				// runs again with trigger 10, otherwise with trigger 9, under the same state and
				// prev.
				case 11: {
					int i = (commands[k] >> 14) & 0x3F;
					int x = (commands[k] >> 8) & 0x3F;
					int y = commands[k] & 0xFF;

					if ((y > 0 && !camera.allowDrag(x, -y, false)) || !canvas.confirmText(params[i])) {
						runScript(commands, 10, state, prev, params, actor);
					} else {
						runScript(commands, 9, state, prev, params, actor);
					}

					continue;
				}
				// Menu: the first split line of params[i] is the prompt and the rest are choices.
				// A non-negative choice runs this array with trigger 11 and state and prev both
				// set to it, so the three condition bits pick the branch. Choice 0 reaches only
				// commands with condition 0, which also run for every other choice.
				case 12: {
					int i = (commands[k] >> 14) & 0x3F;
					int x = (commands[k] >> 8) & 0x3F;
					int y = commands[k] & 0xFF;

					if (y > 0 && !camera.allowDrag(x, y, false)) {
						continue;
					}
					String[] split = canvas.splitLines(params[i]);
					if (split.length > 1) {
						String flag = split[0];
						String[] flags = new String[split.length - 1];
						for (int l = 0; l < flags.length; l++)
							flags[l] = split[(l + 1)];
						int result = canvas.askChoice(flag, flags);
						if (result >= 0) {
							runScript(commands, 11, result, result, params, actor);
						}
					}
					continue;
				}
				case 13: {
					// Bits 10-15 column, 0-5 row.
					byte col = (byte) ((commands[k] >> 10) & 0x3F);
					byte row = (byte) (commands[k] & 0x3F);
					camera.state[0] = col;
					camera.state[1] = row;
					toScreen(col, row, camera.position);
					continue;
				}
				// Sets one map field: column bits 15 to 19, row bits 10 to 14, layer bits 7 to 9,
				// value in the low seven bits. setCell refuses out-of-range cells and layers.
				case 14:
					setCell((commands[k] >> 15) & 0x1F, (commands[k] >> 10) & 0x1F, (commands[k] >> 7) & 0x7,
							commands[k] & 0x7F);
					continue;
				}
			}
		}
		// True only when a matching trigger-4 command ran; the level change above returns true on
		// its own.
		return keysReset;
	}

	private boolean loadLevel(int level, int gridX, int gridY, int dir) {
		
		// On failure shows text 9 formatted with the level number and stops input.
		if (!canvas.loadLevel(level, this, true)) {
			String[] args = { (level + "") };
			canvas.showTextBox(canvas.formatText(canvas.texts[9], args), (short[]) null);
			stopped = true;
			return false;
		}

		// Collision cell size depends on the projection type in tileConfig[0]. Types 2, 3 and 4
		// scale tileConfig[10] by 24/44, 24/42 and 24/33; type 5 uses it as is for both sides;
		// other types take width and height from tileConfig[10] and [11]. A type 2 map with
		// tileConfig[10] of 44 gets 24 by 24.
		switch (tileConfig[0]) {
		case 2:
			tileSize[0] = tileSize[1] = (byte) (tileConfig[10] * 24 / 44);
			break;
		case 3:
			tileSize[0] = tileSize[1] = (byte) (tileConfig[10] * 24 / 42);
			break;
		case 4:
			tileSize[0] = tileSize[1] = (byte) (tileConfig[10] * 24 / 33);
			break;
		case 5:
			tileSize[0] = tileSize[1] = tileConfig[10];
			break;
		default:
			tileSize[0] = tileConfig[10];
			tileSize[1] = tileConfig[11];
		}

		// Slot 2 holds the loaded level, which pieceState and runScript treat as current. Clearing
		// counters[2] cancels both countdowns left from the previous level.
		packedState(2, level, true);
		counters[2] = 0;

		// The camera uses preset tileKinds[1][0]; a negative gridX keeps its position and facing
		// and only swaps its animations and id.
		if (tileKinds[1].length > 0) {
			byte preset = tileKinds[1][0];
			if (gridX >= 0) {
				camera.setup(gridX, gridY, canvas.animations[preset], canvas.ids[preset], 0, null);
				camera.setMode(dir, 0);
			} else {
				camera.sequences = canvas.animations[preset];
				camera.config = canvas.ids[preset];
			}
		}

		pieces.removeAllElements();

		// A first visit creates the state bytes, all 1, and writes 2 into slot 0; a revisit keeps
		// the stored bytes and writes 1. The array has one byte more than commandTable has
		// scripts.
		if (pieceStates[level] == null) {
			pieceStates[level] = new byte[commandTable.length + 1];
			for (int i = 0; i < pieceStates[level].length; i++) {
				pieceStates[level][i] = 1;
			}
			packedState(0, 2, true);
		} else {
			packedState(0, 1, true);
		}

		// Shifts bind tighter than &, so each field is (cell >> shift) & mask. A cell with a
		// nonzero kind (layer 2) or variant (layer 3) gets an actor; kind k uses tileKinds[1][k -
		// 1], so 0 means no animation.
		for (int row = 0; row < cellGrid.length; row++) {
			for (int col = 0; col < cellGrid[row].length; col++) {
				int kind = cellGrid[row][col] >> tileConfig[3] & this.bitMasks[2];
				int var = cellGrid[row][col] >> tileConfig[4] & this.bitMasks[3];

				if (kind > 0 || var > 0) {
					Actor sprite = new Actor(this, 0, 0);

					int preset = 0;
					short[][] frames = null;
					if (kind > 0) {
						byte type = tileKinds[1][(kind - 1)];

						preset = canvas.ids[type];
						frames = canvas.animations[type];
					}

					sprite.setup(col, row, frames, preset, var, pieceStates[level]);
					pieces.addElement(sprite);
				}
			}
		}

		return true;
	}

	/**
	 * toGrid with grid false turns the point into map pixel units. A box of half-size hw by hh
	 * around it is tested against the map edge, the camera, each actor, then the 2 by 2 block of
	 * cells nearest the point. Being blocked by the map or its edge returns skip, being blocked by
	 * an actor returns that actor, and a free box returns null.
	 */
	Actor hitTest(int x, int y, int hw, int hh, Actor skip, boolean strict) {
		short[] pos = toGrid(x, y, null, false);
		short tx = pos[0];
		short ty = pos[1];

		int tileX = pos[0] / tileSize[0];
		int tileY = pos[1] / tileSize[1];

		short[] rect = { (short) (pos[0] - hw), (short) (pos[1] - hh), (short) (pos[0] + hw),
				(short) (pos[1] + hh) };

		// A box reaching past the map, whose size is viewState[10] by viewState[11] cells, counts
		// as blocked.
		if ((rect[0] < 0) || (rect[1] < 0) || (rect[2] >= viewState[10] * tileSize[0])
				|| (rect[3] >= viewState[11] * tileSize[1])) {
			return skip;
		}

		// The camera is tested first unless it is the mover.
		if ((skip != camera) && (camera.overlaps(rect, tileX, tileY))) {
			return camera;
		}

		Actor actor;
		for (int d = 0; d < pieces.size(); d++) {
			actor = (Actor) pieces.elementAt(d);
			if ((actor == skip) || (!actor.overlaps(rect, tileX, tileY))) {
				continue;
			}
			// With strict set, an actor without sequences blocks only when its tick(4, 0) returns
			// true; otherwise it is passed over.
			if ((!strict) || (actor.sequences != null)) {
				return actor;
			}
			if (actor.tick(4, 0)) {
				return actor;
			}
		}

		byte halfW = (byte) (tileSize[0] >> 1);
		byte halfH = (byte) (tileSize[1] >> 1);

		// Offset from the centre of the cell under the point. A positive value means the right or
		// lower half, so the 2 by 2 scan starts at this cell instead of the one before. With
		// 24-pixel cells and tx 30, tileX is 1 and rx is -6, so columns 0 and 1 are checked from
		// startX 0.
		int rx = tx - (tileX * tileSize[0] + halfW);
		int ry = ty - (tileY * tileSize[1] + halfH);

		int extraX = -1;
		int extraY = -1;

		int startX = (tileX - 1) * tileSize[0];
		int startY = (tileY - 1) * tileSize[1];
		if (rx > 0) {
			extraX++;
			startX += tileSize[0];
		}
		if (ry > 0) {
			extraY++;
			startY += tileSize[1];
		}

		// Top-left offsets of the four quarter cells, in the order of edgeFlags bits 0 to 3.
		byte[][] shadowShape = { { 0, 0 }, { halfW, 0 }, { halfW, halfH }, { 0, halfH } };
		for (int h = 0; h < 2; h++) {
			for (int w = 0; w < 2; w++) {
				int cx = tileX + extraX + w;
				if ((cx < 0) || (cx >= viewState[10])) {
					continue;
				}
				int cy = tileY + extraY + h;
				if ((cy < 0) || (cy >= viewState[11])) {
					continue;
				}

				// Layer 1 holds obstacle kinds. Bits 4 to 9 of the kind's id word select a
				// full-cell box (0), or a box with half-sizes from bits 16 to 23 and 24 to 31
				// around the cell centre.
				int kindId = cellGrid[cy][cx] >> tileConfig[2] & this.bitMasks[1];
				if (kindId > 0) {
					byte kindB = tileKinds[0][(kindId - 1)];
					int pack = canvas.ids[kindB];
					int shape = pack >> 4 & 0x3F;
					if (shape == 0) {
						short[] box = { (short) (startX + w * tileSize[0]), (short) startY, 0, 0 };
						box[2] = (short) (box[0] + tileSize[0]);
						box[3] = (short) (box[1] + tileSize[1]);

						if (GameCanvas.intersectBounds(rect, box)) {
							return skip;
						}
					} else {
						int radiusX = pack >> 16 & 0xFF;
						int radiusY = pack >> 24 & 0xFF;

						int cx2 = startX + (tileSize[0] >> 1) + w * tileSize[0];
						int cy2 = startY + (tileSize[1] >> 1);

						short[] dest = { (short) (cx2 - radiusX), (short) (cy2 - radiusY),
								(short) (cx2 + radiusX), (short) (cy2 + radiusY) };

						if (GameCanvas.intersectBounds(rect, dest)) {
							return skip;
						}
					}
				}

				// The base layer value is doubled to index edgeFlags, so 0 blocks the whole cell
				// and value 1 uses edgeFlags[1]. Each listed quarter is shrunk by 2 pixels on
				// every side before testing.
				short[] box2 = { (short) (startX + w * tileSize[0]), (short) startY, 0, 0 };
				box2[2] = (short) (box2[0] + tileSize[0]);
				box2[3] = (short) (box2[1] + tileSize[1]);
				if (GameCanvas.intersectBounds(rect, box2)) {
					int kind = cellGrid[cy][cx] >> tileConfig[1] & this.bitMasks[0];
					kind *= 2;
					if (kind < 2) {
						return skip;
					}
					if (edgeFlags[(kind - 1)] == 15) {
						return skip;
					}
					if (edgeFlags[(kind - 1)] != 0) {
						for (int sub = 0; sub < 4; sub++) {
							if ((edgeFlags[(kind - 1)] >> sub & 0x1) != 0) {
								short[] box3 = {
										(short) (startX + w * tileSize[0] + shadowShape[sub][0] + 2),
										(short) (startY + shadowShape[sub][1] + 2), 0, 0 };
								box3[2] = (short) (box3[0] + halfW - 4);
								box3[3] = (short) (box3[1] + halfH - 4);
								if (GameCanvas.intersectBounds(rect, box3)) {
									return skip;
								}
							}
						}
					}
				}
			}

			// Next row of the 2 by 2 block.
			startY += tileSize[1];
		}

		return null;
	}
	
	// 设置地图中某格的值
	boolean setCell(int col, int row, int level, int kind) {
		// Layer n uses bitMasks[n] and shift tileConfig[n + 1]; a zero mask means the map has no
		// such layer.
		if ((level < 0) || (level > 4)) {
			return false;
		}
		int bitMask = this.bitMasks[level];
		if (bitMask == 0) {
			return false;
		}
		byte shift = tileConfig[(level + 1)];

		if ((col < 0) || (row < 0) || (row >= this.cellGrid.length)
				|| (col >= this.cellGrid[row].length)) {
			return false;
		}
		// The value is cut to the field width, then the field is cleared and refilled. With mask 7
		// and shift 3, kind 9 stores 1 in bits 3 to 5 and leaves the other bits alone.
		kind &= bitMask;

		this.cellGrid[row][col] &= (bitMask << shift ^ 0xFFFFFFFF);
		this.cellGrid[row][col] |= kind << shift;
		return true;
	}

	short[] offsetPoint(int x, int y, int step, int dir) {
		int dx = step * DIRECTIONS[dir][0];
		int dy = step * DIRECTIONS[dir][1];

		// The step is projected with tileConfig[6] to [9] divided by tileConfig[11]. The result
		// lands in viewState[0] and [1], which the next toScreen or toGrid call without a result
		// array overwrites.
		int x2 = dx * tileConfig[6] / tileConfig[11] + dy * tileConfig[9] / tileConfig[11];
		int y2 = dy * tileConfig[8] / tileConfig[11] + -dx * tileConfig[7] / tileConfig[11];
		this.viewState[0] = ((short) (x + x2));
		this.viewState[1] = ((short) (y + y2));
		return this.viewState;
	}

	short[] toScreen(int col, int row, short[] result) {
		if (result == null) {
			result = this.viewState;
		}

		// Linear projection: column and row each add a screen vector from tileConfig[6] to [9],
		// and the row term uses the column count minus col minus 1. Type 5 shifts by one more half
		// tile, then the point moves to the cell centre. With [6] and [8] at 24, [7] and [9] at 0
		// and 24-pixel cells, cell (2, 3) gives (60, 84).
		result[0] = ((short) (tileConfig[6] * col + tileConfig[9] * row));
		result[1] = ((short) (tileConfig[8] * row + tileConfig[7] * (this.viewState[10] - col - 1)));

		if (tileConfig[0] == 5) {
			result[0] = ((short) (result[0] + (tileConfig[10] >> 1)));
		}

		result[0] = ((short) (result[0] + (tileConfig[10] >> 1)));
		result[1] = ((short) (result[1] + (tileConfig[11] >> 1)));

		return result;
	}

	short[] toGrid(int u, int v, short[] result, boolean grid) {
		if (result == null) {
			result = this.viewState;
		}
		// Inverts the toScreen projection by solving its 2 by 2 system. With grid true the
		// quotient is a cell index; with grid false the numerator is scaled by tileSize first, so
		// the result is in collision pixels. Negative cells become -1 because integer division
		// truncates toward zero and would turn -0.5 into 0. With the toScreen example, (60, 84)
		// gives cell (2, 3).
		int row = tileConfig[7] * u + tileConfig[6] * v - this.viewState[10] * tileConfig[7] * tileConfig[6];

		if (!grid) {
			row *= this.tileSize[1];
		}
		if ((row < 0) && (grid)) {
			result[1] = -1;
		} else {
			result[1] = ((short) (row / (tileConfig[7] * tileConfig[9] + tileConfig[6] * tileConfig[8])));
		}

		if (tileConfig[0] == 5) {
			u -= tileConfig[10] >> 1;
		}

		int col = tileConfig[8] * u - tileConfig[9] * v + tileConfig[9] * tileConfig[7] * this.viewState[10];

		if (!grid) {
			col *= this.tileSize[0];
		}
		if ((col < 0) && (grid)) {
			result[0] = -1;
		} else {
			result[0] = ((short) (col / (tileConfig[6] * tileConfig[8] + tileConfig[9] * tileConfig[7])));
		}

		return result;
	}

	boolean moveView(int col, int row, boolean useTile, boolean force) {
		if (useTile) {
			toScreen(col, row, this.viewState);
			col = this.viewState[0];
			row = this.viewState[1];
		}

		short oldX = this.viewState[6];
		short oldY = this.viewState[7];

		// The offset centres the point on screen and is then clamped so the view never shows past
		// the map: no further right or down than the left and top bounds, and no further left or
		// up than the extents in viewState[8] and [9]. On a 240-wide screen, a point at x 50 asks
		// for offset 70, clamped to 0.
		this.viewState[6] = ((short) ((viewBounds[2] + viewBounds[0] >> 1) - col));

		if (this.viewState[6] > viewBounds[0]) {
			this.viewState[6] = viewBounds[0];
		}
		if (viewBounds[2] - this.viewState[6] > this.viewState[8]) {
			this.viewState[6] = ((short) (viewBounds[2] - this.viewState[8]));
		}

		this.viewState[7] = ((short) ((viewBounds[3] + viewBounds[1] >> 1) - row));

		if (this.viewState[7] > viewBounds[1]) {
			this.viewState[7] = viewBounds[1];
		}
		if (viewBounds[3] - this.viewState[7] > this.viewState[9]) {
			this.viewState[7] = ((short) (viewBounds[3] - this.viewState[9]));
		}

		// 无需重绘
		if ((!force) && (oldX == this.viewState[6]) && (oldY == this.viewState[7])) {
			return false;
		}

		// Orthogonal types (below 2) keep only the cells under the screen, rounding the far edge
		// up so a partial cell is included; other projections treat the whole map as visible.
		if (tileConfig[0] < 2) {
			this.viewState[2] = ((short) ((viewBounds[0] - this.viewState[6]) / tileConfig[10]));
			this.viewState[4] = ((short) (
					(viewBounds[2] - this.viewState[6] + tileConfig[10] - 1) / tileConfig[10]));

			this.viewState[3] = ((short) ((viewBounds[1] - this.viewState[7]) / tileConfig[11]));
			this.viewState[5] = ((short) (
					(viewBounds[3] - this.viewState[7] + tileConfig[11] - 1) / tileConfig[11]));

			if (this.viewState[2] < 0) {
				this.viewState[2] = 0;
			}
			if (this.viewState[3] < 0) {
				this.viewState[3] = 0;
			}
			if (this.viewState[5] > this.viewState[11]) {
				this.viewState[5] = this.viewState[11];
			}
			if (this.viewState[4] > this.viewState[10]) {
				this.viewState[4] = this.viewState[10];
			}
		} else {
			this.viewState[3] = (this.viewState[2] = 0);
			this.viewState[4] = this.viewState[10];
			this.viewState[5] = this.viewState[11];
		}

		dirtyFlags = ((byte) (dirtyFlags | 0x1));
		return true;
	}

	// 按绘制顺序二分插入
	private boolean insertSprite(Actor entry) {

		// Actors outside viewBounds are left out of the list.
		if (!entry.updateInView(viewBounds)) {
			return false;
		}
		if (this.sortedSprites.size() == 0) {
			this.sortedSprites.addElement(entry);
		} else {
			// Binary search by cost: a cost not above the first goes in front, and one not below
			// the last goes at the end. Otherwise the search narrows to neighbours l and r, and
			// the entry goes right after l, or right after an equal cost it meets.
			int cost = entry.getCost(this.tileConfig[0]);

			int l = 0;
			int r = this.sortedSprites.size() - 1;
			int m = (l + r) / 2;

			if (cost <= ((Actor) this.sortedSprites.elementAt(l)).getCost(this.tileConfig[0])) {
				this.sortedSprites.insertElementAt(entry, l);
			} else {
				if (cost < ((Actor) this.sortedSprites.elementAt(r)).getCost(this.tileConfig[0])) {
					while (r - l > 1) {
						int test = ((Actor) this.sortedSprites.elementAt(m))
								.getCost(this.tileConfig[0]);
						if (cost == test) {
							l = m;
							break;
						}
						if (cost > test) {
							l = m;
						} else {
							r = m;
						}
						m = (l + r) / 2;
					}
					this.sortedSprites.insertElementAt(entry, l + 1);
					return true;
				}
				this.sortedSprites.insertElementAt(entry, r + 1);
			}
		}
		return true;
	}

	/**
	 * Each actor gets the event in list order until one returns true, which consumes it.
	 */
	private void tick(int state, int prev) {
		for (int i = 0; i < this.pieces.size(); i++) {
			if (((Actor) this.pieces.elementAt(i)).tick(state, prev))
				return;
		}
	}

	/**
	 * levelScript true runs the level script commandTable[0], with state from the level's piece
	 * byte 0 and prev from slot 1. false runs the global script with slot 1 for both.
	 */
	private void runTrigger(int param, boolean levelScript) {
		int stt = this.packedState(1, 0, false);
		if (levelScript) {
			if (commandTable == null) {
				return;
			}
			this.runScript(commandTable[0], param, this.pieceState(-1, 0, 0, false), stt,
					commandStrings[0], null);
		} else {
			this.runScript(canvas.offsets, param, stt, stt,
					canvas.texts, null);
		}
	}

	void onStep(int dir) {

	}

	/**
	 * Entry point per key: does nothing while stopped, plays the pending level-change slide once,
	 * hands the key to the play or menu handlers by the mode in slot 0, ticks both countdowns and
	 * redraws when anything is dirty. Mode 5 returns before the countdowns and redraw. Only the
	 * stopped case returns true.
	 */
	boolean processInput(int key) {
		if (stopped) {
			return true;
		}

		this.counters[0] += 1;
		int state = packedState(0, 0, false);

		if (animating) {
			this.canvas.slideStripes(-1);
			this.animating = false;
			this.canvas.slideStripes(1);
			this.canvas.resetKeys();
		}

		switch (state) {
		case 4:
			handleKey(key);
			updateGame();
			break;
		case 5:
			return false;
		case 6:
			handleKeyMenu(key);
			updateMenu();
			break;
		}

		// Slots 4 and 5 count down once per call, and 0 means idle. Reaching 0 runs trigger 8 on
		// the global script (slot 4) or the level script (slot 5).
		for (int i = 4; i <= 5; i++) {
			int val = packedState(i, 0, false);
			if (val > 0) {
				val -= 1;
				packedState(i, val, true);
				if (val <= 0)
					runTrigger(8, i == 5);
			}
		}

		// Bit 1 rebuilds the draw order from the camera and every actor; any dirty bit asks for a
		// refresh.
		if (dirtyFlags != 0) {
			if ((dirtyFlags & 0x2) != 0) {
				this.sortedSprites.removeAllElements();
				insertSprite(this.camera);
				for (int j = 0; j < this.pieces.size(); j++) {
					insertSprite((Actor) this.pieces.elementAt(j));
				}
			}
			canvas.refresh();
		}

		return false;
	}

	// 每帧更新答题与放置图块的动画
	public void updateGame() {
		switch (state) {
		case 1:
			// In timed mode the intro flash plays to its last frame before the quiz reacts at all.
			if (timed && showOverlay) {
				overlayFrame++;
				if (overlayFrame > canvas.getFrameCount(flashSprites) - 1) {
					showOverlay = false;
					overlayFrame = 0;
				}
				return;
			}
			// animTick counts the selection animation started by handleKeyQuiz; after its last
			// frame the answer is judged.
			if (0 != animTick) {
				canvas.refresh();
				animTick++;
				if (animTick > canvas.getFrameCount(wrongMarkSprites) - 1) {
					animTick = 0;
					// 打乱后原序号为0的答案为正确答案
					if (0 == answerOrder[selectedAnswer]) {
						answerCorrect = true;
						SoundManager.playEffect(10);
						// Timed scoring uses the streak from before this answer: with a streak of
						// 2, totalScore gains 300, streakBonus 200 and bonusScore 100. The timer
						// is pushed back by 60, 40 or 20 frames depending on answered, never below
						// 0.
						if (timed) {
							streakBonus += 100 * streak;
							bonusScore += 100;
							totalScore += 100 + 100 * streak;
							if (answered < 11) {
								progress -= 60;
							} else if (answered < 21) {
								progress -= 40;
							} else {
								progress -= 20;
							}
							progress = progress < 0 ? 0 : progress;
							streakCount++;
							streak++;
							correctCount++;
						} else {
							// Untimed play adds 100 times the stage number plus one (stage 0 gives
							// 100) and counts correct answers only; advanceQuiz compares that
							// count with questionCount.
							score += (stageIndex + 1) * 100;
							answered++;
						}
					} else {
						answerCorrect = false;
						SoundManager.playEffect(11);
						if (timed) {
							// A wrong timed answer costs 40 frames of time and breaks any streak.
							progress += 40;
							if (streak > 0) {
								streakBreaks++;
								streak = 0;
							}
							wrongCount++;
						}
					}
					// Starts the correct or wrong animation, which paintQuiz advances through
					// revealIdx.
					revealIdx = 0;
					answerRevealed = true;
				}
			}
			// The timer runs only while a question is open. Reaching the limit holds progress one
			// below it and sets timeUp.
			if (timed && !answerRevealed && 0 == animTick) {
				progress++;
				if (progress >= timeLimit && !showingScore) {
					progress = timeLimit - 1;
					timeUp = true;
				}
			}
			break;
		// When the drop animation ends, the dealt piece and its rotation are written into the
		// cursor cell. If no piece is left, the board either wins or goes to swap mode 3 for
		// rearranging; otherwise state 0 returns to the start screen, so each further piece needs
		// another quiz round.
		case 2:
			if (0 != animTick) {
				animTick++;
				if (animTick > canvas.getFrameCount(numberSprites) - 1) {
					animTick = 0;
					pieceIds[cursorRow][cursorCol] = curPiece;
					pieceRotations[cursorRow][cursorCol] = curRotation;
					if (cursorRow * pieceIds[0].length + cursorCol == curPiece && 0 == curRotation) {
						System.out.println("curPiece: " + curPiece);
					}
					if (!pickNextPiece()) {
						if (isSolved()) {
							win();
							break;
						}
						state = 3;
						break;
					}
					state = 0;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Once the stage confirm animation has run past its frames, the description screen opens with
	 * item 0 selected and its sprites loaded.
	 */
	public void updateMenu() {
		switch (subState) {
		case 0:
			if (0 != animTick) {
				animTick++;
				if (animTick > canvas.getFrameCount(numberSprites)) {
					animTick = 0;
					subState = 1;
					subSelection = 0;
					canvas.loadSpriteSet(16 + stageIndex, buttonSprites, false);
					canvas.loadSpriteSet(3, bgSprites, true);
					if (hintsOn) {
						canvas.showHelpPages(canvas.texts[9]);
					}
					canvas.playSound(2);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True whenever mode slot 0 is not 4, the play mode.
	 */
	protected boolean isOutsidePlay() {
		return this.packedState(0, 0, false) != 4;
	}

	/**
	 * Starts over with only the first stage unlocked, score 0 and hints on; saving at once
	 * replaces any earlier record.
	 */
	boolean restartGame() {
		stopped = false;
		timed = false;
		hintsOn = true;
		introShown = false;
		hintShown = false;
		showingScore = false;
		score = 0;

		initUnlock(); // 关卡解锁状态设为第一关
		enterMenu();
		saveGame(0);
		return true;
	}

	// 从保存的存档继续游戏
	public void resume() {
		timed = false;
		showingScore = false; // 不显示游戏积分界面

		// The menu opens whether or not loadGame succeeds.
		loadGame(false);
		enterMenu();
	}

	/**
	 * Timed quiz: question set 7, 400 frames, mode 4 and quiz state 1. timed must be true before
	 * nextQuestion runs, so that it does not take a target score from scoreTables.
	 */
	public void startGame() {
		stopped = false;
		loadPlaySprites();
		loadQuestions(7);
		packedState(0, 4, true);
		state = 1;
		answered = 0;
		timed = true;

		nextQuestion();
		showingScore = false;
		showOverlay = true;
		timeUp = false;
		GameCanvas.inLevelMenu = true;
		overlayFrame = 0;

		timeLimit = 400;
		progress = 0;
		totalScore = 0; // 计算总共得分清零
		bonusScore = 0; // 总共答对题奖励积分清零
		correctCount = 0; // 答对题数清零
		wrongCount = 0; // 答错题数清零

		streak = 0; // 连续答对题计数，在答题出错时清零
		streakBonus = 0; // 连续对的积分奖励清零
		streakCount = 0; // 总共的连续答对次数清零
		streakBreaks = 0; // 连续答对中断次数清零
		canvas.showHelpPages(this.canvas.texts[14]);
	}

	/**
	 * After the player confirms text 7, leave trigger 3 runs on the global script, then the level
	 * script, then the actors.
	 */
	boolean confirmLeave(boolean param) {
		if (param && canvas.confirmText(canvas.getText(7, -1))) {
			runTrigger(3, false);
			runTrigger(3, true);
			this.tick(3, 0);
			return true;
		} else {
			return false;
		}
	}

	// 保存游戏
	boolean saveGame(int map) {
		boolean success = false;
		RecordStore rs = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		try {
			try {
				// Record layout: initialized, hintsOn, score, then one int per unlockState entry.
				// loadGame reads in the same order, so both must change together.
				dos.writeBoolean(initialized);
				dos.writeBoolean(hintsOn);
				dos.writeInt(score);

				for (int i = 0; i < unlockState.length; i++) {
					dos.writeInt(unlockState[i]);
				}

				// Deleting first means the reopened store is new. On a first save the store is
				// missing, and the empty catch absorbs that exception so saving goes on.
				RecordStore.deleteRecordStore("EXPO");
			} catch (Exception localException) {
			}
			dos.close();
			byte[] bs = os.toByteArray();

			// 保存记录
			rs = RecordStore.openRecordStore("EXPO", true);
			// A new store has no records, so the record is added; setRecord on record 1 covers a
			// store that still exists.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, bs, 0, bs.length);
			} else {
				rs.addRecord(bs, 0, bs.length);
			}

			rs.closeRecordStore();
			success = true;
		} catch (Exception localException2) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return success;
	}

	// 读取存档
	boolean loadGame(boolean check) {
		boolean success = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("EXPO", true);
			// Record ids start at 1. The first non-empty record is read and the scan stops there,
			// even when reading it failed.
			for (int i = 1; i < rs.getNextRecordID(); i++) {
				if (rs.getRecordSize(i) > 0) {
					byte[] bs = rs.getRecord(i);
					if (bs != null) {
						ByteArrayInputStream is = new ByteArrayInputStream(bs, 0,
								bs.length);
						DataInputStream dis = new DataInputStream(is);

						try {
							initialized = dis.readBoolean();
							hintsOn = dis.readBoolean();
							score = dis.readInt();

							// With hintsOn false, both hint pages count as already shown.
							if (!hintsOn) {
								introShown = true;
								hintShown = true;
							}

							for (int c = 0; c < unlockState.length; c++) {
								unlockState[c] = dis.readInt();
							}
							// A truncated record fails partway: fields read so far keep their new
							// values while success stays false, and only a complete read
							// re-enables input.
							success = true;
							stopped = false;
						} catch (Exception localException) {
						}

						dis.close();
						break;
					}
				}
			}
			rs.closeRecordStore();
			return success;
		} catch (Exception localException2) {
		}
		return success;
	}

	// 判断是否存在存档
	public boolean hasSave() {
		RecordStore rs;
		try {
			// Opening with create true makes an empty store when none exists, so a missing store
			// reports false through the record count.
			rs = RecordStore.openRecordStore("EXPO", true);
			if (rs.getNumRecords() <= 0) {
				rs.closeRecordStore();
				return false;
			}

			rs.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * With a positive limit the value is below it, so limit 4 gives one of 0 to 3; with limit 0 or
	 * less the absolute value comes back unreduced.
	 */
	protected int randomInt(int limit) {
		int v = Math.abs(this.random.nextInt());
		if (limit > 0) {
			v %= limit;
		}
		return v;
	}

	void paint(Graphics g) {
		// Nothing is drawn during the level-change slide; otherwise drawing clears every dirty bit
		// and dispatches by mode slot 0.
		if (animating) {
			return;
		}

		dirtyFlags = 0;

		int state = packedState(0, 0, false);
		switch (state) {
		case 4:
			paintGame(g);
			break;
		case 6:
			paintMenu(g);
			break;
		}
	}

	/**
	 * Reads or writes one byte of a level's piece state. A negative level means the loaded
	 * level. It returns 7 when the level has no state or index is out of range. With write set,
	 * value is stored and 0 is returned.
	 */
	byte pieceState(int level, int index, int value, boolean write) {

		if (level < 0) {
			level = packedState(2, 0, false);
		}

		byte[] states = pieceStates[level];

		if (states == null) {
			return 7;
		}

		if ((index < 0) || (index >= states.length)) {
			return 7;
		}

		if (states == null) {
			return 0;
		}
		if (write) {
			states[index] = ((byte) value);
			return 0;
		}
		return states[index];
	}

	// counters[1]按8位、counters[2]按16位存放多个状态值
	int packedState(int type, int var, boolean update) {
		int r = 0;
		if (update) {
			if (type < 4) {
				int shift = type * 8;
				this.counters[1] &= (255 << shift ^ 0xFFFFFFFF);
				this.counters[1] |= var << shift;
			} else {
				// Java uses only the low five bits of an int shift count, so type 4 shifts by 64 &
				// 31 = 0 and type 5 by 80 & 31 = 16: slot 4 is the low half of counters[2] and
				// slot 5 the high half. var must fit its 8 or 16 bits, as it is ORed in unmasked.
				int shift = type * 16;
				this.counters[2] &= (65535 << shift ^ 0xFFFFFFFF);
				this.counters[2] |= var << shift;
			}
		} else if (type < 4) {
			r = this.counters[1] >> type * 8 & 0xFF;
		} else {
			r = this.counters[2] >> type * 16 & 0xFFFF;
		}
		return r;
	}

	// 读取剧本
	public void loadProps() {
		// Both text resources stay in memory; loadStage reads J tags from the first and
		// loadQuestions reads Q tags from the second.
		jigsawProps = SoundManager.readResourceText(
				"/Jigsaw.prop");
		questionLib = SoundManager
				.readResourceText("/Question.lib");
	}

	public void loadStage(int level) {
		state = 0;

		// The stage block J<level> gives num, the pieces per side; qusNum, the correct answers
		// needed per round; rotate; question, the question set; and img, the image index.
		String jigsaw = SoundManager.getTagContent(
				jigsawProps, "J" + level);

		pieceCount = SoundManager.getTagInt(jigsaw, "num");
		questionCount = SoundManager.getTagInt(jigsaw, "qusNum");
		int type = 0;
		// Sides 2, 3 and 4 choose cursor sprite sets 40 to 42 and drop sprite sets 37 to 39; any
		// other count keeps the first set.
		switch (pieceCount) {
		case 2:
			type = 0;
			break;
		case 3:
			type = 1;
			break;
		case 4:
			type = 2;
			break;
		}
		canvas.loadSpriteSet(40 + type, cursorSprites, false);
		canvas.loadSpriteSet(37 + type, numberSprites, false);
		answered = 0;
		rounds = 0;
		rotate = SoundManager.getBoolean(jigsaw, "rotate");
		loadQuestions(SoundManager.getTagInt(jigsaw, "question"));
		canvas.loadSpriteSet(10 + level, pieceSprites, true);
		puzzleImage = canvas.images[SoundManager.getTagInt(
				jigsaw, "img")];
		// Each piece is an equal share of the image: a 240 by 240 image with num 3 gives 80 by 80
		// pieces.
		tileWidth = puzzleImage.getWidth() / pieceCount;
		tileHeight = puzzleImage.getHeight() / pieceCount;
		pieceIds = new int[pieceCount][pieceCount];
		pieceRotations = new int[pieceCount][pieceCount];
		freeSlots.removeAllElements();
		int index = 0;
		// Every cell starts empty and its index joins the deal pool. With rotate set, the rotation
		// stored at a cell later applies, through pickNextPiece, to the piece whose home is that
		// cell.
		for (int r = 0; r < pieceIds.length; r++) {
			for (int c = 0; c < pieceIds[0].length; c++) {
				pieceIds[r][c] = -1;
				if (rotate) {
					pieceRotations[r][c] = SoundManager.randomInt(3);
				} else {
					pieceRotations[r][c] = 0;
				}
				freeSlots.addElement(new Integer(index++));
			}
		}
		// Deals the first piece before the first quiz round; the cursor starts top left.
		pickNextPiece();
		cursorCol = 0;
		cursorRow = 0;
	}

	/**
	 * Deals a random remaining piece and takes its rotation from its home cell; on a 3 by 3 board
	 * piece 5 is home at row 1, column 2. Returns false once all are dealt.
	 */
	public boolean pickNextPiece() {
		if (0 == freeSlots.size()) {
			return false;
		}
		int id = SoundManager.randomInt(freeSlots.size());
		curPiece = ((Integer) freeSlots.elementAt(id)).intValue();
		int col = curPiece % pieceIds[0].length;
		int row = curPiece / pieceIds[0].length;
		curRotation = pieceRotations[row][col];
		freeSlots.removeElementAt(id);
		return true;
	}

	public void paintGame(Graphics g) {
		g.setColor(-1);
		g.fillRect(0, 0, GameCanvas.screenW, GameCanvas.screenH);
		switch (state) {
		case 0:
			paintIntro(g);
			break;
		case 1:
			paintQuiz(g);
			break;
		case 2:
			paintPlace(g);
			break;
		case 3:
			paintSwap(g);
			break;
		case 4:
			paintWin(g);
			break;
		}
		// The left soft-key label is hidden on the score and time-up screens.
		if ((!showingScore) && (!timeUp)) {
			canvas.drawLeft(g);
		}
	}

	public void paintWin(Graphics g) {
		paintGrid(g, (GameCanvas.screenW - puzzleImage.getWidth()) / 2, 48, false);
		canvas.drawSprite(g, resultSprites, 50, GameCanvas.screenH / 2, panelFrame, -1,
				GameCanvas.screenW, GameCanvas.screenH);
		// The result panel animates for ten frames by asking for more repaints.
		if (panelFrame < 10) {
			panelFrame += 1;
			canvas.refresh();
		}
	}

	public void paintSwap(Graphics g) {
		int cenX = (GameCanvas.screenW - puzzleImage.getWidth()) / 2;
		int cenY = 48;
		paintGrid(g, cenX, cenY, true);
		canvas.drawSprite(g, cursorSprites, cursorCol * tileWidth + cenX, cursorRow
				* tileHeight + cenY, animFrame, -1, GameCanvas.screenW, GameCanvas.screenH);
		// While a selection is open, its cell gets a rectangle and marker and the rotate hint is
		// shown.
		if (moving) {
			g.setColor(65280);
			g.drawRect(selCol * tileWidth + cenX, selRow * tileHeight + cenY, tileWidth,
					tileHeight);
			canvas.drawSprite(g, selectSprites, selCol * tileWidth + cenX, selRow
					* tileHeight + cenY, animFrame, -1, GameCanvas.screenW, GameCanvas.screenH);
			g.setColor(0);
			g.drawString("按0键可旋转图块", GameCanvas.screenW / 2, GameCanvas.screenH - 40, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public void paintPlace(Graphics g) {
		int col = (GameCanvas.screenW - this.puzzleImage.getWidth()) / 2;
		int row = 48;
		paintGrid(g, col, row, true);
		// The dealt piece is previewed at the cursor with its current rotation, and the drop
		// animation plays over it while animTick runs.
		paintPiece(g, this.cursorCol * this.tileWidth + col, this.cursorRow * this.tileHeight
				+ row, this.curPiece, this.curRotation);
		canvas.drawSprite(g, this.cursorSprites, this.cursorCol * this.tileWidth + col, this.cursorRow
				* this.tileHeight + row, this.animFrame, -1, GameCanvas.screenW, GameCanvas.screenH);
		if (0 != this.animTick) {
			canvas.drawSprite(g, this.numberSprites, this.cursorCol * this.tileWidth + col, this.cursorRow
					* this.tileHeight + row, this.animTick, -1, GameCanvas.screenW, GameCanvas.screenH);
		}
		canvas.drawSprite(g, this.selectSprites, this.cursorCol * this.tileWidth + col, this.cursorRow
				* this.tileHeight + row, this.animFrame, -1, GameCanvas.screenW, GameCanvas.screenH);
		g.setColor(0);
		g.drawString("按0键可旋转图块", GameCanvas.screenW / 2, GameCanvas.screenH - 40, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public void paintIntro(Graphics g) {
		paintGrid(g, (GameCanvas.screenW - this.puzzleImage.getWidth()) / 2, 48, true);
		canvas.drawSprite(g, this.introSprites, GameCanvas.screenW / 2, GameCanvas.screenH
				/ 2, this.animFrame, -1, GameCanvas.screenW, GameCanvas.screenH);
		// The hint sprite shows only while help pages are set on the canvas.
		if (hintsOn && null != this.canvas.helpPages) {
			canvas.drawSprite(g, this.hintSprites, GameCanvas.screenW / 2, GameCanvas.screenH
					/ 2 + 100, this.animFrame, -1, GameCanvas.screenW, GameCanvas.screenH);
		}
	}

	public void paintPiece(Graphics g, int x, int y, int id, int rot) {
		// The id picks the source region the same way as its home cell: id 7 on a 3 by 3 board is
		// row 2, column 1, drawn with rot quarter turns.
		int col = id % pieceIds[0].length;
		int row = id / pieceIds[0].length;
		SoundManager.drawClippedRegion(g, puzzleImage, x, y, col
				* this.tileWidth, row * this.tileHeight, this.tileWidth,
				this.tileHeight, 0, rot);
	}

	public void paintGrid(Graphics g, int cenX, int cenY, boolean showBorder) {
		// animFrame advances once per grid paint and drives every looping sprite on the play
		// screens.
		animFrame += 1;
		canvas.drawSprite(g, bgSprites, GameCanvas.screenW / 2, GameCanvas.screenH / 2, animFrame,
				-1, GameCanvas.screenW, GameCanvas.screenH);
		for (int r = 0; r < pieceIds.length; r++) {
			for (int c = 0; c < pieceIds[0].length; c++) {
				if ((null != puzzleImage) && (-1 != pieceIds[r][c])) {
					paintPiece(g, c * tileWidth + cenX, r * tileHeight + cenY, pieceIds[r][c],
							pieceRotations[r][c]);
				}
				if (showBorder) {
					g.setColor(0);
					g.drawRect(c * tileWidth + cenX, r * tileHeight + cenY, tileWidth,
							tileHeight);
				}
			}
		}
		paintStageTitle(g);
	}

	/**
	 * Solved means each cell holds its own index with rotation 0; on a 3 by 3 board, cell (1, 2)
	 * must hold 5.
	 */
	public boolean isSolved() {
		for (int r = 0; r < pieceIds.length; r++) {
			for (int c = 0; c < pieceIds[0].length; c++) {
				int value = r * pieceIds[0].length + c;
				if ((value != pieceIds[r][c]) || (0 != pieceRotations[r][c]))
					return false;
			}
		}
		return true;
	}

	/**
	 * Swaps the id and rotation of cell (r, c) with those of the cursor cell.
	 */
	private void swapPieces(int r, int c) {
		int tmp = pieceIds[r][c];
		pieceIds[r][c] = pieceIds[cursorRow][cursorCol];
		pieceIds[cursorRow][cursorCol] = tmp;
		int tmp2 = pieceRotations[r][c];
		pieceRotations[r][c] = pieceRotations[cursorRow][cursorCol];
		pieceRotations[cursorRow][cursorCol] = tmp2;
	}

	public void handleKey(int key) {
		switch (state) {
		case 0:
			handleKeyStart(key);
			break;
		case 1:
			handleKeyQuiz(key);
			break;
		case 2:
			handleKeyPlace(key);
			break;
		case 3:
			handleKeySwap(key);
			break;
		case 4:
			handleKeyWin(key);
			break;
		}
	}

	public void handleKeyWin(int key) {
		switch (key) {
		case Canvas.KEY_NUM5:
			GameCanvas.inLevelMenu = false;
			// enterMenu resets stageIndex to 0, so the finished stage is kept beforehand and the
			// next one is selected afterwards, wrapping to 0 after the last.
			int done = stageIndex;
			completeStage(stageIndex);
			enterMenu();
			GameCanvas.inLevelMenu = true;
			stageIndex = done + 1;
			if (stageIndex > unlockState.length - 1) {
				stageIndex = 0;
			}
			canvas.resetKeys();
			break;
		}

		canvas.refresh();
	}

	public void handleKeySwap(int key) {
		// 2, 4, 6 and 8 move, and each negative code does the same as the digit beside it.
		switch (key) {
		case -3:
		case Canvas.KEY_NUM4:
			if (moving) {
				selCol -= 1;
				selCol = selCol < 0 ? 0 : selCol;
			} else {
				cursorCol -= 1;
				cursorCol = cursorCol < 0 ? 0 : cursorCol;
			}
			canvas.resetKeys();
			break;
		case -2:
		case Canvas.KEY_NUM8:
			if (moving) {
				selRow += 1;
				selRow = selRow >= pieceIds.length ? selRow - 1 : selRow;
			} else {
				cursorRow += 1;
				cursorRow = cursorRow >= pieceIds.length ? cursorRow - 1 : cursorRow;
			}
			canvas.resetKeys();
			break;
		case -4:
		case Canvas.KEY_NUM6:
			if (moving) {
				selCol += 1;
				selCol = selCol >= pieceIds[0].length ? selCol - 1 : selCol;
			} else {
				cursorCol += 1;
				cursorCol = cursorCol >= pieceIds[0].length ? cursorCol - 1 : cursorCol;
			}
			canvas.resetKeys();
			break;
		case -1:
		case Canvas.KEY_NUM2:
			if (moving) {
				selRow -= 1;
				selRow = selRow < 0 ? 0 : selRow;
			} else {
				cursorRow -= 1;
				cursorRow = cursorRow < 0 ? 0 : cursorRow;
			}
			canvas.resetKeys();
			break;
		// The first 5 opens a selection at the cursor; arrows then move the selection while the
		// cursor stays, and a second 5 swaps the two cells and moves the cursor onto the
		// selection. The board is checked for a win after each 5.
		case Canvas.KEY_NUM5:
			if (!moving) {
				moving = true;
				selRow = cursorRow;
				selCol = cursorCol;
			} else {
				swapPieces(selRow, selCol);
				cursorRow = selRow;
				cursorCol = selCol;
				moving = false;
			}
			if (isSolved()) {
				win();
			}
			canvas.resetKeys();
			break;
		// 0 turns the selected piece a quarter turn, with 3 wrapping to 0.
		case Canvas.KEY_NUM0:
			if (moving) {
				pieceRotations[selRow][selCol] = (++pieceRotations[selRow][selCol] % 4);
			}
			canvas.resetKeys();
		}

		canvas.refresh();
	}

	public void handleKeyPlace(int key) {
		// Keys are ignored while the drop animation runs. 5 starts it only on an empty cell, and
		// updateGame places the piece when it ends.
		if (0 == animTick) {
			switch (key) {
			case Canvas.KEY_NUM5:
				if ((-1 == pieceIds[cursorRow][cursorCol]) && (0 == animTick)) {
					animTick += 1;
				}
				canvas.resetKeys();
				break;
			case -3:
			case Canvas.KEY_NUM4:
				cursorCol -= 1;
				cursorCol = cursorCol < 0 ? 0 : cursorCol;
				canvas.resetKeys();
				break;
			case -4:
			case Canvas.KEY_NUM6:
				cursorCol += 1;
				cursorCol = cursorCol >= pieceIds[0].length ? cursorCol - 1 : cursorCol;
				canvas.resetKeys();
				break;
			case -1:
			case Canvas.KEY_NUM2:
				cursorRow -= 1;
				cursorRow = cursorRow < 0 ? 0 : cursorRow;
				canvas.resetKeys();
				break;
			case -2:
			case Canvas.KEY_NUM8:
				cursorRow += 1;
				cursorRow = cursorRow >= pieceIds.length ? cursorRow - 1 : cursorRow;
				canvas.resetKeys();
				break;
			case Canvas.KEY_NUM0:
				// Turns the dealt piece before it is placed, with 3 wrapping to 0.
				curRotation = (++curRotation % 4);
				canvas.resetKeys();
			}

		}
		canvas.refresh();
	}

	public void win() {
		System.out.println("win~~~~~~");
		state = 4;
		SoundManager.playEffect(12);
	}

	public void handleKeyStart(int key) {
		switch (key) {
		// 5 opens a quiz round; while hints are on, its help appears only until introShown is set.
		case Canvas.KEY_NUM5:
			state = 1;
			answered = 0;
			nextQuestion();

			if ((hintsOn) && (!introShown)) {
				this.canvas.showHelpPages(this.canvas.texts[12]);
				introShown = true;
			}
			canvas.resetKeys();
		}

		canvas.refresh();
	}

	public void loadQuestions(int index) {
		String q = SoundManager.getTagContent(questionLib, "Q"
				+ index);

		// Splitting on "topic" yields one part before the first question plus one per question,
		// hence the minus one; questions are then looked up as topic1, ask1, topic2 and so on.
		String[] qs = SoundManager.split(q, "topic");
		numQuestions = (qs.length - 1);

		System.out.println("numQus: " + numQuestions);
		topics = new String[numQuestions];
		asks = new String[numQuestions];
		questionOrder.removeAllElements();
		for (int i = 0; i < numQuestions; i++) {
			topics[i] = SoundManager.getValue(q, "topic" + (i + 1));
			asks[i] = SoundManager.getValue(q, "ask" + (i + 1));

			questionOrder.addElement(new Integer(i));
		}
	}

	public void nextQuestion() {
		visibleAnswers = 0;
		pickQuestion();
		int qi = questionIdx;
		System.out.println("nq:" + qi);
		// A topic of the form text[name]text becomes three lines, the middle one drawn as the
		// image loaded from name plus ".png"; a topic without '[' stays one text line.
		String[] topic = SoundManager.split(topics[qi], "[");

		if (1 == topic.length) {
			questionLines = topic;
			isImage = new boolean[1];
			isImage[0] = false;
		} else {
			questionLines = new String[3];
			questionLines[0] = topic[0];

			String[] inTopic = SoundManager.split(
					topic[1], "]");
			try {
				questionImage = Image.createImage(inTopic[0] + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			questionLines[1] = inTopic[0];
			questionLines[2] = inTopic[1];

			isImage = new boolean[3];
			isImage[0] = false;
			isImage[1] = true;
			isImage[2] = false;
		}

		// Answers are separated by '|'.
		answers = SoundManager.split(asks[qi], "|");

		// 打乱答案顺序
		answerOrder = new int[answers.length];
		// Shuffles by drawing each slot from the ids still unused, so every answer appears exactly
		// once.
		Vector ids = new Vector();
		for (int i = 0; i < answers.length; i++)
			ids.addElement(new Integer(i));
		for (int i = 0; i < answerOrder.length; i++) {
			int id = SoundManager.randomInt(ids.size());
			answerOrder[i] = ((Integer) ids.elementAt(id)).intValue();
			ids.removeElementAt(id);
		}

		selectedAnswer = 0;
		// Untimed rounds take their target score from scoreTables by stage and round; out of
		// range, or in timed mode, the previous target stays.
		if ((!timed) && (stageIndex < GameConfig.scoreTables.length)
				&& (rounds < GameConfig.scoreTables[stageIndex].length)) {
			targetScore = GameConfig.scoreTables[stageIndex][rounds];
		}
		System.out.println("nextJigsawScore: " + targetScore);
	}

	public boolean pickQuestion() {
		// An empty pool is refilled, so questions repeat only after all have been asked.
		if (0 == questionOrder.size()) {
			for (int i = 0; i < numQuestions; i++) {
				questionOrder.addElement(new Integer(i));
			}
		}
		int id = SoundManager.randomInt(questionOrder.size());
		questionIdx = ((Integer) questionOrder.elementAt(id)).intValue();
		questionOrder.removeElementAt(id);
		return true;
	}

	public void paintQuiz(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenW, GameCanvas.screenH);

		// End-of-run statistics for timed mode; accuracy is a whole percent, so 7 right and 3
		// wrong shows 70.
		if (showingScore) {
			int left = 10;
			int top = 30;

			GameCanvas.drawText("获得分数：", left, top, g, -1, 3354929);
			canvas.drawNumber(g, bonusScore, GameCanvas.screenW - 10, top, canvas.numberImage, 0);
			top += GameConfig.fontHeight + 2;

			GameCanvas.drawText("连续回答奖励：", left, top, g, -1, 3354929);
			canvas.drawNumber(g, streakBonus, GameCanvas.screenW - 10, top, canvas.numberImage, 0);
			top += GameConfig.fontHeight + 2;

			GameCanvas.drawText("总共得分：", left, top, g, -1, 3354929);
			canvas.drawNumber(g, totalScore, GameCanvas.screenW - 10, top, canvas.numberImage, 0);
			top += GameConfig.fontHeight + 2;

			GameCanvas.drawText("回答题数：", left, top, g, -1, 3354929);
			canvas.drawNumber(g, correctCount + wrongCount, GameCanvas.screenW - 10, top, canvas.numberImage, 0);
			top += GameConfig.fontHeight + 2;

			GameCanvas.drawText("回答正确：", left, top, g, -1, 3354929);
			canvas.drawNumber(g, correctCount, GameCanvas.screenW - 10, top, canvas.numberImage, 0);
			top += GameConfig.fontHeight + 2;

			GameCanvas.drawText("连续答对次数：", left, top, g, -1, 3354929);
			canvas.drawNumber(g, streakCount, GameCanvas.screenW - 10, top, canvas.numberImage, 0);
			top += GameConfig.fontHeight + 2;

			GameCanvas.drawText("正确率：", left, top, g, -1, 3354929);
			if (0 == correctCount + wrongCount) {
				canvas.drawNumber(g, 0, GameCanvas.screenW - 10, top, canvas.numberImage, 0);
			} else {
				canvas.drawNumber(g, correctCount * 100 / (correctCount + wrongCount), GameCanvas.screenW - 10, top,
						canvas.numberImage, 0);
			}
			canvas.drawCenter(g);
			return;
		}

		canvas.drawSprite(g, this.headerSprites, GameCanvas.screenW / 2, GameCanvas.screenH
				/ 2, 0, -1, GameCanvas.screenW, GameCanvas.screenH);

		canvas.drawSprite(g, this.answerBgSprites, 4, 4, 1, 0, GameCanvas.screenW, GameCanvas.screenH);

		g.setColor(255);
		g.setFont(GameConfig.font);

		int ax = 14; // 文字绘制X坐标
		int ay = 10; // 文字绘制Y坐标
		int ah = 0; // 总高度，统计所有文字行
		String[] lines;

		// Question lines are clipped to a band from y 10, 75 pixels high. When the text is taller
		// than three lines it scrolls up one pixel per paint unless fromMenu is set, and restarts
		// from 50 once fully past.
		for (int l = 0; l < this.questionLines.length; l++) {
			if (!this.isImage[l]) {
				int nh = 0;

				lines = canvas.wrapText(this.questionLines[l], 220);
				for (int n = 0; n < lines.length; n++) {
					g.setClip(0, 10, GameCanvas.screenW, 75);
					GameCanvas.drawText(lines[n], ax, ay + ah + this.scrollY, g, -1, 3354929);

					//内容超行数，换行
						if (lines.length > 1) {
							ay += GameConfig.fontHeight - 3;
							nh += GameConfig.fontHeight - 3;
						}
				}
				ah += GameConfig.fontHeight + nh;
				// 超过三行时纵向滚动
				if (ah > 3 * GameConfig.fontHeight) {
					if (!this.canvas.fromMenu) {
						this.scrollY -= 1;
					}
					if (this.scrollY < -ah) {
						this.scrollY = 50;
					}
				}
				ah += GameConfig.fontHeight + nh;

			} else {
				g.drawImage(this.questionImage, ax, ay + ah, 0);
				ah += this.questionImage.getHeight();
			}

		}

		int answerX = 40; // 界面上答案句的首个显示的x坐标
		int answerY = 100; // 界面上答案句的首个显示的y坐标
		int answerH = 0;
		int str = 0;
		int sx;
		// Answers appear one per paint, with pause(500) before each after the first, and only
		// while no help pages are open.
		if ((this.visibleAnswers < this.answers.length) && (null == this.canvas.helpPages)) {
			if (0 != this.visibleAnswers) {
				this.canvas.pause(500);
			}
			this.visibleAnswers += 1;
			this.visibleAnswers = this.visibleAnswers > this.answers.length ? this.answers.length
					: this.visibleAnswers;
		}

		for (int l = 0; l < this.visibleAnswers; l++) {
			canvas.drawSprite(g, this.answerBgSprites, 4, answerY + l * 40, 0, this.selectedAnswer == l ? 1 : 0,
					GameCanvas.screenW, GameCanvas.screenH);

			if (0 != this.animTick) {
				canvas.drawSprite(g, this.wrongMarkSprites, 20, answerY + this.selectedAnswer * 40 + 10, this.animTick,
						-1, GameCanvas.screenW, GameCanvas.screenH);
			}

			lines = canvas.wrapText(this.answers[this.answerOrder[l]], 600);
			// Each row is labelled with a letter from A by its screen position, not its original
			// index.
			lines[0] = ((char) (65 + l)) + "." + lines[0];

			int nh = 0;
			//将每行包含字符加入字符串
			String allStr = "";
			for (str = 0; str < lines.length; str++) {
				allStr = allStr + lines[str];
			}

			for (str = 0; str < lines.length; str++) {
				g.setClip(30, answerY + nh + answerH, 150, answerY + nh + answerH + 25);
				// Answers wider than 140 pixels scroll left one pixel per paint and wrap from -146
				// to 156; scrollX is shared by all rows.
				sx = GameConfig.font.stringWidth(allStr);
				//横行滚动
					if (sx > 140) {
						if (!this.canvas.fromMenu) {
							this.scrollX -= 1;
						}
						if (this.scrollX < -146) {
							this.scrollX = 156;
						}
						GameCanvas.drawText(lines[str], answerX + this.scrollX, answerY + nh + answerH, g,
								this.selectedAnswer == l ? 16637336 : -1, 3354929);
						GameCanvas.drawText(lines[str], answerX + this.scrollX, answerY + nh + answerH, g,
								this.selectedAnswer == l ? 16637336 : -1, 3354929);
				} else {
					GameCanvas.drawText(lines[str], answerX, answerY + nh + answerH, g,
							this.selectedAnswer == l ? 16637336 : -1, 3354929);
				}

				// 答错时以红色标出正确答案
				if (!this.answerCorrect && this.answerRevealed && (!this.timed) && (0 == this.answerOrder[l])) {
					if (sx > 140) {
						if (!this.canvas.fromMenu) {
							this.scrollX -= 1;
						}
						if (this.scrollX < -146) {
							this.scrollX = 156;
						}
						GameCanvas.drawText(lines[str], answerX + this.scrollX, answerY + nh + answerH, g, 16711680,
								3354929);
					} else {
						GameCanvas.drawText(lines[str], answerX, answerY + nh + answerH, g, 16711680, 3354929);
					}
				}

				if ((lines.length > 1) && (str != lines.length - 1)) {
					nh += GameConfig.fontHeight - 4;
				}

			}

			answerH += 40;
		}

		if (this.timed) {
			canvas.drawSprite(g, this.scoreBarSprites, 70, GameCanvas.screenH - 40, 0, 0, GameCanvas.screenW,
					GameCanvas.screenH);

			// Timer bar of 149 pixels: progress 200 against a 400 limit draws 74.
			int progressWid = 149 * this.progress / this.timeLimit;
			if (null != this.canvas.images[86]) {
				SoundManager.drawClippedRegion(g, this.canvas.images[86], 73, GameCanvas.screenH - 40 + 3, 0, 0,
						progressWid, 8, 0, 0);
			}

			canvas.drawSprite(g, this.knobSprites, 70 + progressWid, GameCanvas.screenH - 40, this.spinCounter++, -1,
					GameCanvas.screenW, GameCanvas.screenH);

			canvas.drawNumber(g, this.totalScore, 60, GameCanvas.screenH - 40 + 4, canvas.numberImage, 1);
		} else {
			// 非计时模式答题进度条
			int x = 50;
			int y = GameCanvas.screenH - 40 + 4;
			canvas.drawSprite(g, this.scoreBarSprites, x, y, 1, 0, GameCanvas.screenW, GameCanvas.screenH);

			// Untimed bar: correct answers over questionCount, capped at 149 pixels, with the
			// count still needed printed above it.
			int barWidth;

			if (0 == this.questionCount) {
				barWidth = 0;
			} else {
				barWidth = 149 * this.answered / this.questionCount;
			}

			barWidth = barWidth > 149 ? 149 : barWidth;

			if (null != this.canvas.images[86]) {
				SoundManager.drawClippedRegion(g, this.canvas.images[86], x + 3, y + 3, 0, 8, barWidth, 16, 0, 0);
			}

			canvas.drawSprite(g, this.knobSprites, x + barWidth, y + 4, this.spinCounter++, -1, GameCanvas.screenW,
					GameCanvas.screenH);

			String pattern = "还需要答对题";
			int width = (GameCanvas.screenW - GameConfig.font.stringWidth(pattern) + 8) / 2;

			int height = y - GameConfig.fontHeight;
			GameCanvas.drawText("还需要答对", width, height, g, -1, 3354929);
			width = (GameCanvas.screenW - GameConfig.font.stringWidth(pattern)
					+ GameConfig.charWidth) / 2
					+ GameConfig.font.stringWidth("还需要答对");
			g.setColor(2416112);
			g.drawString(String.valueOf(this.questionCount - this.answered), width, height, 0);
			GameCanvas.drawText("题", width + GameConfig.charWidth, height, g, -1, 3354929);
		}

		if (this.showOverlay) {
			canvas.drawSprite(g, this.flashSprites, GameCanvas.screenW / 2, GameCanvas.screenH / 2,
					this.overlayFrame, -1, GameCanvas.screenW, GameCanvas.screenH);
		}

		if (this.answerRevealed) {
			int lastFrame;
			if (this.answerCorrect) {
				canvas.drawSprite(g, this.correctSprites, GameCanvas.screenW / 2, GameCanvas.screenH / 2,
						this.revealIdx, -1, GameCanvas.screenW, GameCanvas.screenH);

				lastFrame = this.canvas.getFrameCount(this.correctSprites) - 1;
			} else {
				canvas.drawSprite(g, this.wrongSprites, GameCanvas.screenW / 2, GameCanvas.screenH / 2,
						this.revealIdx, -1, GameCanvas.screenW, GameCanvas.screenH);

				lastFrame = this.canvas.getFrameCount(this.wrongSprites) - 1;
			}
			// The result animation stops on its last frame.
			if (this.revealIdx < lastFrame) {
				this.revealIdx += 1;
			}

			if (this.idleFrames < 15) {
				this.pendingInput = true;
			}
		}

		// Time-up hides the result animation and shows its own.
		if (this.timeUp) {
			this.answerRevealed = false;
			canvas.drawSprite(g, this.lightSprites, GameCanvas.screenW / 2, GameCanvas.screenH / 2,
					this.revealIdx, -1, GameCanvas.screenW, GameCanvas.screenH);
		}
	}

	/**
	 * Untimed flow: while correct answers number fewer than questionCount, the quiz goes on. After
	 * that the round passes only when score, which is not reset between rounds here, reaches
	 * targetScore; that opens placing with the cursor on the first empty cell. Otherwise each
	 * further question re-checks the score.
	 */
	public void advanceQuiz() {
		if (answered < questionCount) {
			nextQuestion();
			answerRevealed = false;
		} else if (score >= targetScore) { //答对所有题
			rounds += 1;
			state = 2;
			cursorCol = 0;
			cursorRow = 0;
			answerRevealed = false;
			if ((hintsOn) && (!hintShown)) {
				hintShown = true;
				this.canvas.showHelpPages(this.canvas.texts[13]);
			}
			for (int r = 0; r < pieceIds.length; r++) {
				for (int c = 0; c < pieceIds[0].length; c++) {
					if (-1 == pieceIds[r][c]) {
						cursorRow = r;
						cursorCol = c;
						this.canvas.refresh();
						this.canvas.resetKeys();
						return;
					}
				}
			}
		} else {	//分数不足，继续答题
			answerRevealed = false;
			nextQuestion();
		}
	}

	public void nextRound() {
		nextQuestion();
		answerRevealed = false;
	}

	/**
	 * Keys are taken in priority order: the time-up screen, then the score screen, then the pause
	 * after a result, then answer selection. -6 acts like 5 on the first two.
	 */
	public void handleKeyQuiz(int key) {
		GameCanvas.statusText = "" + key;
		if (timeUp) {
			switch (key) {
			case -6:
			case Canvas.KEY_NUM5:
				showingScore = true;
				timeUp = false;
				canvas.resetKeys();
				break;
			}
			scrollY = 0;
			scrollX = 0;
			canvas.refresh();
			return;
		}
		// Leaving the score screen runs leave trigger 3 on the level script and the actors before
		// returning to the menu.
		if (showingScore) {
			switch (key) {
			case -6:
			case Canvas.KEY_NUM5:
				scrollY = 0;
				scrollX = 0;
				runTrigger(3, true);
				tick(3, 0);
				canvas.returnToMenu();
				canvas.resetKeys();
				break;
			}
			canvas.refresh();
			return;
		}
		// Any key ends the result pause; only 5 also moves on to the next question.
		if (pendingInput) {
			switch (key) {
			case Canvas.KEY_NUM5:
				scrollY = 0;
				scrollX = 0;
				if (timed) {
					nextRound();
				} else {
					advanceQuiz();
				}
				canvas.resetKeys();
				break;
			}
			pendingInput = false;
			canvas.refresh();
			return;
		}
		if (0 == animTick) {
			switch (key) {
			case -1:
			case Canvas.KEY_NUM2:
				selectedAnswer -= 1;
				// Selection wraps in both directions; 5 is accepted only when every answer is
				// shown, and it starts the judging animation.
				selectedAnswer = selectedAnswer < 0 ? answers.length - 1 : selectedAnswer;
				canvas.resetKeys();
				break;
			case -2:
			case Canvas.KEY_NUM8:
				selectedAnswer = (++selectedAnswer % answers.length);
				canvas.resetKeys();
				break;
			case Canvas.KEY_NUM5:
				if ((visibleAnswers == answers.length) && (0 == animTick)) {
					animTick += 1;
				}
				canvas.resetKeys();
				break;
			}
		}
		canvas.refresh();
	}

	public void enterMenu() {

		// Play sprites are released before menu sprites load; stageIndex restarts at 0, and mode 6
		// makes processInput and paint use the menu handlers.
		releaseGameSprites();
		stopped = false;
		subState = 0;

		this.loadMenuSprites();
		stageIndex = 0;

		canvas.loadSpriteSet(34, this.hintSprites, false);
		canvas.loadSpriteSet(8, this.titleSprites, false);
		canvas.loadSpriteSet(22, this.buttonSprites, false);
		canvas.loadSpriteSet(26, this.badgeSprites, false);
		canvas.loadSpriteSet(27, this.ribbonSprites, false);
		canvas.loadSpriteSet(9, this.bgSprites, true);

		packedState(0, 6, true);
		GameCanvas.inLevelMenu = true;
		if (hintsOn) {
			canvas.showHelpPages(canvas.texts[8]);
		}
		canvas.playSound(1);
	}

	public void loadMenuSprites() {
		canvas.loadSpriteSet(48, optionSprites, false);
		canvas.loadSpriteSet(7, cursorSprites, false);
		canvas.loadSpriteSet(43, numberSprites, false);
		// Clearing animTick stops any confirm animation left running.
		animTick = 0;
	}

	public void releaseMenuSprites() {
		canvas.releaseVector(optionSprites);
		canvas.releaseVector(cursorSprites);
		canvas.releaseVector(numberSprites);
	}

	public void initUnlock() {
		// A fresh array is all 0, locked, except the first stage.
		unlockState = new int[levelIndices.length];
		unlockState[0] = 1;
	}

	//界面显示
	public void paintMenu(Graphics g) {
		if (stopped) {
			return;
		}

		short[] w = canvas.spriteSize(null, this.titleSprites, GameCanvas.screenW / 2,
				GameCanvas.screenH / 2, 0, 0);

		canvas.drawSprite(g, this.bgSprites, GameCanvas.screenW / 2, GameCanvas.screenH / 2, 0, -1,
				GameCanvas.screenW, GameCanvas.screenH);

		this.spinCounter += 1;

		if (null != w) {
			canvas.drawSprite(g, this.arrowSprites, (GameCanvas.screenW - w[0]) / 2 + w[0] + 10
					- spinCounter % 4, 14, 0, 0, GameCanvas.screenW, GameCanvas.screenH);

			canvas.drawSprite(g, this.arrowSprites, (GameCanvas.screenW - w[0]) / 2 - 30 + spinCounter % 4,
					14, 0, 1, GameCanvas.screenW, GameCanvas.screenH);
		}
		
		int i;
		switch (subState) {
		case 0:	//选关

			//绘制标题
			if (null != w) {
				canvas.drawSprite(g, this.titleSprites, (GameCanvas.screenW - w[0]) / 2, 10,
						this.spinCounter, -1, GameCanvas.screenW, GameCanvas.screenH);
			}

			//选关按钮
			int startX = 15;
			int startY = 49;
			int GapX = 110;
			int GapY = 57;
			// Stages are laid out in two columns 110 pixels apart, with rows 57 apart: stage 3
			// sits at (125, 106) before the 4-pixel button inset. Locked stages get badge frame 0
			// and completed ones frame 1.
			for (i = 0; i < levelIndices.length; i++) {

				canvas.drawSprite(g, this.buttonSprites, startX + 4 + i % 2 * GapX, startY + 4
						+ i / 2 * GapY, levelIndices[i], i == stageIndex ? 0 : 1, GameCanvas.screenW,
						GameCanvas.screenH);
				if (unlockState[i] != 1) {
					canvas.drawSprite(g, this.badgeSprites, startX + 4 + i % 2 * GapX,
							startY + 4 + i / 2 * GapY, 0, unlockState[i] == 0 ? 0 : 1,
							GameCanvas.screenW, GameCanvas.screenH);
				}
			}

			//跳动箭头
			canvas.drawSprite(g, this.cursorSprites, startX + stageIndex % 2 * GapX,
					startY + stageIndex / 2 * GapY, this.spinCounter, -1, GameCanvas.screenW, GameCanvas.screenH);

			//level描述框
			canvas.drawSprite(g, this.optionSprites, GameCanvas.screenW / 2, GameCanvas.screenH
					- 70, 0, stageIndex, GameCanvas.screenW, GameCanvas.screenH);

			if (0 != this.animTick) {
				canvas.drawSprite(g, this.numberSprites, startX + stageIndex % 2 * GapX,
						startY + stageIndex / 2 * GapY, this.animTick, -1, GameCanvas.screenW,
						GameCanvas.screenH);
			}
			break;
		case 1:	//关卡描述界面

			//本关描述
			paintStageTitle(g);

			if (subSelection > 1) {
				canvas.drawSprite(g, this.buttonSprites, 0, 60, 0, subSelection - 2,
						GameCanvas.screenW, GameCanvas.screenH);
			} else {
				canvas.drawSprite(g, this.buttonSprites, 0, 60, 0, 0, GameCanvas.screenW,
						GameCanvas.screenH);
			}

			// The selection marker is placed at the bgSprites position for item 1 + subSelection,
			// centred by the size of item 1, with bobbing arrows on either side; stages not yet
			// completed get an extra overlay.
			w = canvas.spritePosition(null, this.bgSprites, GameCanvas.screenW / 2,
					GameCanvas.screenH / 2, 0, 1 + subSelection);
			short[] bounds = canvas.spriteSize(null, this.bgSprites, GameCanvas.screenW / 2,
					GameCanvas.screenH / 2, 0, 1);
			if (null != w) {
				canvas.drawSprite(g, this.bgSprites, w[0] - bounds[0] / 2, w[1] - bounds[1] / 2, 1,
						subSelection, GameCanvas.screenW, GameCanvas.screenH);

				canvas.drawSprite(g, this.arrowSprites, w[0] - bounds[0] / 2 - 10 - spinCounter % 4,
						w[1] - 4, 1, 0, GameCanvas.screenW, GameCanvas.screenH);

				canvas.drawSprite(g, this.arrowSprites, w[0] + bounds[0] / 2 + 4 + spinCounter % 4, w[1] - 4,
						1, 1, GameCanvas.screenW, GameCanvas.screenH);

				if (unlockState[stageIndex] != 2) {
					canvas.drawSprite(g, this.bgSprites, GameCanvas.screenW / 2,
							GameCanvas.screenH / 2, 2, -1, GameCanvas.screenW, GameCanvas.screenH);
				}

				if (hintsOn) {
					canvas.drawSprite(g, this.hintSprites, 60, 200, this.spinCounter, -1, GameCanvas.screenW,
							GameCanvas.screenH);
				}
			}
			break;
		}

		canvas.drawBottom(g);
	}

	public void paintStageTitle(Graphics g) {
		short[] w = canvas.spriteSize(null, this.titleSprites, GameCanvas.screenW / 2,
				GameCanvas.screenH / 2, 0, 0);

		canvas.drawSprite(g, this.titleSprites, (GameCanvas.screenW - w[0]) / 2, 10, 0, 1,
				GameCanvas.screenW, GameCanvas.screenH);
		w = canvas.spriteSize(null, this.ribbonSprites, GameCanvas.screenW / 2,
				GameCanvas.screenH / 2, 0, stageIndex);

		canvas.drawSprite(g, this.ribbonSprites, (GameCanvas.screenW - w[0]) / 2, 16, 0, stageIndex,
				GameCanvas.screenW, GameCanvas.screenH);
	}

	// 标记本关完成并解锁下一关
	public void completeStage(int stage) {
		// Only the first completion unlocks the next stage and saves. hintsOn is cleared before
		// that save.
		if (2 != unlockState[stage]) {
			unlockState[stage] = 2;
			if (stage + 1 < unlockState.length) {
				unlockState[stage + 1] = 1;
			}
			hintsOn = false;
			saveGame(0);
		}
	}

	public void handleKeyMenu(int key) {
		switch (this.subState) {
		case 0:
			handleKeyStage(key);
			break;
		case 1:
			handleKeyMenuSub(key);
		}
	}

	public void handleKeyMenuSub(int key) {
		switch (key) {
		// 5 or -6 on item 0 starts the puzzle, and on item 1 shows this stage's description text;
		// other items do nothing here.
		case -6:
		case Canvas.KEY_NUM5:
			if (0 == subSelection) {
				canvas.releaseVector(this.buttonSprites);
				startPuzzle();
				canvas.resetKeys();
			} else if (1 == subSelection) {
				canvas.showHelpPages(canvas.texts[(15 + stageIndex)]);
			}
			canvas.resetKeys();
			break;
		case -7:
			// -7 goes back to the stage grid and reloads its sprites.
			subState = 0;

			canvas.loadSpriteSet(22, this.buttonSprites, false);
			canvas.loadSpriteSet(9, this.bgSprites, true);
			canvas.playSound(1);
			canvas.resetKeys();
			break;
		case -2:
		case Canvas.KEY_NUM8:
			// An uncompleted stage offers two items (0 start, 1 description). A completed one offers six
			// items in two rows of three, so up and down move by 3.
			if (unlockState[stageIndex] != 2) {
				canvas.resetKeys();
			} else {
				subSelection += 3;
				if (subSelection > 5)
					subSelection -= 3;
				canvas.resetKeys();
			}
			break;
		case -1:
		case Canvas.KEY_NUM2:
			if (unlockState[stageIndex] != 2) {
				canvas.resetKeys();
			} else {
				subSelection -= 3;
				if (subSelection < 0) {
					subSelection += 3;
				}
				canvas.resetKeys();
			}
			break;
		case -3:
		case Canvas.KEY_NUM4:
			// Left and right wrap: between 0 and 1 for two items, and across 0 to 5 for six.
			if (unlockState[stageIndex] != 2) {
				subSelection -= 1;
				subSelection = subSelection < 0 ? 1 : subSelection;
				canvas.resetKeys();
			} else {
				subSelection -= 1;
				subSelection = subSelection < 0 ? 5 : subSelection;
				canvas.resetKeys();
			}
			break;
		case -4:
		case Canvas.KEY_NUM6:
			if (unlockState[stageIndex] != 2) {
				subSelection += 1;
				subSelection %= 2;
				canvas.resetKeys();
			} else {
				subSelection += 1;
				subSelection %= 6;
				canvas.resetKeys();
			}
			break;
		}

		canvas.refresh();
	}

	/**
	 * Sprite sets for puzzle play; releaseGameSprites frees these along with pieceSprites.
	 */
	public void loadPuzzleSprites() {
		canvas.loadSpriteSet(29, this.correctSprites, false);
		canvas.loadSpriteSet(30, this.wrongSprites, false);
		canvas.loadSpriteSet(28, this.resultSprites, false);
		canvas.loadSpriteSet(24, this.headerSprites, false);
		canvas.loadSpriteSet(23, this.bgSprites, false);
		canvas.loadSpriteSet(36, this.introSprites, false);
		canvas.loadSpriteSet(44, this.answerBgSprites, false);
		canvas.loadSpriteSet(25, this.scoreBarSprites, false);
		canvas.loadSpriteSet(31, this.knobSprites, false);
		canvas.loadSpriteSet(49, this.wrongMarkSprites, false);
		canvas.loadSpriteSet(54, this.selectSprites, false);
	}

	public void releaseGameSprites() {
		canvas.releaseVector(this.correctSprites);
		canvas.releaseVector(this.wrongSprites);
		canvas.releaseVector(this.resultSprites);
		canvas.releaseVector(this.headerSprites);
		canvas.releaseVector(this.pieceSprites);
		canvas.releaseVector(this.bgSprites);
		canvas.releaseVector(this.introSprites);
		canvas.releaseVector(this.answerBgSprites);
		canvas.releaseVector(this.scoreBarSprites);
		canvas.releaseVector(this.knobSprites);
		canvas.releaseVector(this.wrongMarkSprites);
		canvas.releaseVector(this.selectSprites);
	}

	/**
	 * Sprite sets for the timed quiz, freed by releasePlaySprites.
	 */
	public void loadPlaySprites() {
		canvas.loadSpriteSet(29, this.correctSprites, false);
		canvas.loadSpriteSet(30, this.wrongSprites, false);
		canvas.loadSpriteSet(28, this.resultSprites, false);
		canvas.loadSpriteSet(24, this.headerSprites, false);
		canvas.loadSpriteSet(44, this.answerBgSprites, false);
		canvas.loadSpriteSet(25, this.scoreBarSprites, false);
		canvas.loadSpriteSet(31, this.knobSprites, false);
		canvas.loadSpriteSet(50, this.errorSprites, false);
		canvas.loadSpriteSet(33, this.flashSprites, false);
		canvas.loadSpriteSet(52, this.lightSprites, false);
		canvas.loadSpriteSet(49, this.wrongMarkSprites, true);
	}

	public void releasePlaySprites() {
		canvas.releaseVector(this.correctSprites);
		canvas.releaseVector(this.wrongSprites);
		canvas.releaseVector(this.resultSprites);
		canvas.releaseVector(this.headerSprites);
		canvas.releaseVector(this.answerBgSprites);
		canvas.releaseVector(this.scoreBarSprites);
		canvas.releaseVector(this.knobSprites);
		canvas.releaseVector(this.errorSprites);
		canvas.releaseVector(this.flashSprites);
		canvas.releaseVector(this.lightSprites);
		canvas.releaseVector(this.wrongMarkSprites);
	}

	public void startPuzzle() {
		// Menu sprites are freed before puzzle sprites load, and loadStage reads stageIndex before
		// mode 4 starts play.
		releaseMenuSprites();
		loadPuzzleSprites();
		loadStage(stageIndex);
		packedState(0, 4, true);
		if (hintsOn) {
			canvas.showHelpPages(canvas.texts[10]);
			canvas.showHelpPages(canvas.texts[11]);
		}
	}

	public void handleKeyStage(int key) {
		// Stages form a two-column grid. Left from the left column undoes itself: from 2 the step
		// gives 1, which is odd, so it returns to 2; from 0 the step gives -1, whose Java
		// remainder is -1, and the clamp returns 0. Right from the right column is undone the same
		// way, and up and down move by 2 inside the list.
		int oldStage = stageIndex;
		switch (key) {
		case -3:
		case Canvas.KEY_NUM4:
			stageIndex -= 1;
			stageIndex = stageIndex % 2 == 1 ? stageIndex + 1 : stageIndex;
			stageIndex = stageIndex < 0 ? 0 : stageIndex;
			canvas.resetKeys();
			break;
		case -4:
		case Canvas.KEY_NUM6:
			stageIndex += 1;
			stageIndex = stageIndex % 2 == 0 ? stageIndex - 1 : stageIndex;
			canvas.resetKeys();
			break;
		case -1:
		case Canvas.KEY_NUM2:
			stageIndex -= 2;
			stageIndex = stageIndex < 0 ? stageIndex + 2 : stageIndex;
			canvas.resetKeys();
			break;
		case -2:
		case Canvas.KEY_NUM8:
			stageIndex += 2;
			stageIndex = stageIndex > levelIndices.length - 1 ? stageIndex - 2 : stageIndex;
			canvas.resetKeys();
			break;
		case -6:
		case Canvas.KEY_NUM5:
			// 5 or -6 starts the confirm animation only on an unlocked stage; updateMenu opens the
			// description when it ends.
			if ((0 != unlockState[stageIndex]) && (0 == animTick)) {
				animTick += 1;
			}
			canvas.resetKeys();
			break;
		case -7:
			// -7 frees the menu sprites and stops input.
			canvas.releaseVector(buttonSprites);
			canvas.releaseVector(cursorSprites);
			canvas.releaseVector(titleSprites);
			canvas.releaseVector(bgSprites);
			releaseMenuSprites();
			stopped = true;
			canvas.playSound(0);
			canvas.resetKeys();
			break;
		}

		// 未解锁的关卡不可选
		if (0 == unlockState[stageIndex]) {
			stageIndex = oldStage;
		}
		canvas.refresh();
	}
}
