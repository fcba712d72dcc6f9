/*
 * Runs a full-screen MIDP game canvas that loads packed binary resources, plays an intro, and then
 * drives menus, dialogs and a JigsawGame instance from one background thread. The constructor
 * parses the index in /res.png into lookup tables, text and shape data. Images in /resimg.png are
 * then loaded or dropped on demand through per-image reference counts; sprite sets come from
 * /resUI.bin and levels from /resmap<n>.bin. run() loops the intro until running turns false, then
 * enters a state loop of about 50 ms per pass, in which menus and text boxes block inside their
 * own polling loops. keyPressed and keyReleased latch key events from the UI thread for pollKey to
 * read, while paint renders the current state and any active overlays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements GameConfig, Runnable {
    
    private String imagePath="/res.png";// 资源文件
    private String resImagePath="/resimg.png";// 资源文件
	private String uiDataPath="/resUI.bin";// UI 数据路径
	private String dataSetsPath="/resDataSets.bin";// 数据集路径
	private String filesPath="/resFiles.bin";// 资源文件路径
	protected String platformUrl;// 平台地址
    
    /**
     * Indexed like resourceTables[3]; an entry is non-null only while its count in imageRefCounts
     * is positive and a sweep in adjustImageRefs has loaded it.
     */
    protected Image[] images;// 图像数组
	private boolean active=true;// 是否激活
	/**
	 * Signed byte counts per image, raised and lowered by adjustImageRefs. Only a sweep acts on
	 * them, so a count can sit at zero while its image is still held.
	 */
	private byte[] imageRefCounts;// 图像引用计数
	/**
	 * Tables read from the header. Index 1 gives byte offsets into the data set file, 3 gives each
	 * image's offset in the image file, and 4 gives each sprite set's offset in the UI file. The
	 * length of table 5 is the number of levels.
	 */
	private int[][] resourceTables;// 资源索引表
	/**
	 * Two ints per frame. The first packs an image index in its top byte and source x and y as
	 * 12-bit values biased by 2048. The second packs a transform code in its top byte and source
	 * width and height in 12 bits each.
	 */
	private int[] frameData;// 帧数据
	protected int[] values;// 值数据
	/**
	 * One lazily filled sprite set per entry of resourceTables[4], used by drawShapes for instance
	 * parts.
	 */
	private Vector[] spriteCaches;// 精灵缓存
	/**
	 * Each entry packs a sprite set number in bits 8-15 and a frame number in bits 0-7, read by
	 * instance parts in drawShapes.
	 */
	protected short[] tileIndex;// 瓦片索引
	/**
	 * Each shape is a list of packed parts. A non-negative value is a tile: frame index in bits
	 * 20-30, x and y offsets in 10 bits each, biased by 512. Top bits 11 mark an instance of
	 * another sprite set, and top bits 10 mark a flag value read by getShapeFlag.
	 */
	protected int[][] shapeParts;// 图形部件数据
	protected short[][][] animations;// 动画数据
    protected int[] ids;// ID 数组
	protected String[] texts;// 文本数组
	protected int[] offsets;// 偏移数组
    static short screenW=240;// 屏幕宽度
	static short screenH=320;// 屏幕高度
	static byte flagA = 0;// 标志 a
    private byte[] audioData = null;
    private Thread gameThread;// 主线程
	/**
	 * keyCode holds the normalised key latched by keyPressed until a pollKey call after
	 * keyReleased clears it. releaseFlag marks that release, and repeatTimer counts pollKey calls
	 * after a release, during which a new press stores keyDelay 0 instead of -1.
	 */
	private int keyCode = 0;// 当前按键
	private byte keyDelay = 0;// 按键延迟
	private byte repeatTimer = 0;// 重复计时器
	private int releaseFlag = 0;// 释放标志
	private int frameCounter = 0;// 帧计数
	private int selectedIndex;// 选中索引
	private int pageIndex;// 当前页索引
	private int menuX;// 菜单 X 坐标
	private int menuY;// 菜单 Y 坐标
	/**
	 * Starts at 0, is set to 3 and then to 10 through 100 while images load, and becomes -1 once a
	 * load finishes. paint shows the loading screen while it is positive, and keyPressed drops
	 * game keys while it is above -1.
	 */
	private byte loadProgress;// 加载进度
	private byte optionCount;// 选项数量
	protected Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);// 菜单字体
	protected byte lineHeight = (byte) (menuFont.getHeight() + 2);// 行高
	/**
	 * Holds one of the state constants below, or 5 for the help page and 6 for the about page as
	 * set by the menus.
	 */
	private byte gameState;// 游戏状态
	private Vector cursorSprites = new Vector();// 光标精灵
	private Vector titleSprites = new Vector();// 标题精灵
	protected Vector overlaySprites = new Vector();// 覆盖精灵
	private JigsawGame game;// 游戏
	private String[] helpLines;// 帮助文本
	private boolean finished=false;// 是否结束
	private boolean paused=false;// 是否暂停
    
    private final byte stateInit = 0;// 初始化
	private final byte stateSplash = 1;// 启动画面
	
	private final byte stateMenu = (byte) 100;// 主菜单
	private final byte stateGame = (byte) 101;// 游戏中
	private final byte stateStage = (byte) 102;
	private final byte stateQuiz = (byte) 103;
	private final byte stateTitle = (byte) 104;
	private final byte stateMoreGames = (byte) 105;
	
	private final byte modeNone = 0;// 0
	private final byte modeOne = 1;// 1
	private final byte modeTwo = 2;// 2
	private final byte modeThree = 3;// 3
	private final byte modeFour = 4;// 4
	private final byte modeFive = 5;// 5
	private final byte modeSix = 6;// 6
	private final byte modeSeven = 7;// 7
	
	/**
	 * When false, runMenu ignores keys -7 and -8, so the menu cannot be left without choosing an
	 * item.
	 */
	private boolean menuWrap = true;// 菜单是否可取消
	private String[] messageLines = null;// 消息行
    
	public static Image lastImage;// 最后一屏图像
	public static Image exitImage;// 退出图像缓存
	public static boolean showLastScreen = false;// 是否显示最后一屏
	public static boolean showExitPrompt = false;// 是否显示退出提示
	public static boolean exitRequested = false;// 是否请求退出
	public static boolean inLevelMenu = false;
	private String[] wrappedLines;// 换行后的文本
	private String[] choices;// 选择项
	private short boxWidth;// 盒子宽度
	private short boxHeight;// 盒子高度
	private short boxY;// 盒子 Y 坐标
	/**
	 * Mode bits of the open text box. 0x01 lets select return 1, 0x02 lets a right soft key return
	 * 2, 0x04 lets either key return 4, and 0x08 redraws the game afterwards; paint picks its
	 * button graphics from the low three bits.
	 */
	private byte boxFlags;// 盒子标志
	private byte selectedChoice;// 选中的选项
	/**
	 * Optional shape reference whose first entry names a shape; that shape's width narrows the
	 * text and its height sets the minimum box height.
	 */
	private short[] choiceBounds=null;// 选项边界
    
	String[] helpPages=null;// 帮助页
	int helpScroll = 0;// 帮助滚动
	int helpPageEnd = 0;// 帮助页结束
    
	public Vector objectList = new Vector();// 对象列表
	int animTick = 0;// 动画帧
    static int cursorFrame = 0;// 光标帧
    
    private boolean splashShown = false;// 启动画面已显示
    
    private Vector menuSprites = new Vector();// 菜单精灵
	Vector numberImage = new Vector();// 面板精灵
	private Vector backSprites = new Vector();// 背景精灵
	private Vector exitSprites = new Vector();// 退出精灵
	private Vector bottomSprites = new Vector();// 边框精灵

	// 槽位
	private final byte slot0 = 0;// 槽位 0
	private final byte slot1 = 1;// 槽位 1
	private final byte slot2 = 2;// 槽位 2
	private final byte slot3 = 3;// 槽位 3
	private final byte slot4 = 4;// 槽位 4
	boolean fromMenu = false;// 是否来自菜单
	private Vector listSprites=new Vector();// 列表精灵
    
	
    /**
     * -1 turns the stripe overlay off. 0 and 2 draw vertical bands from the left or right edge, 1
     * and 3 horizontal bands from the top or bottom edge.
     */
    private byte slideDirection=-1;// 滑动方向
	private byte slideOffset;// 滑动偏移
	public static String statusText= "";// 状态文本
	int stateTicks = 0;// 状态计时
	public static boolean hiddenInGame=false;// 游戏隐藏
	public static boolean showRetryPrompt=false;
	private Vector buttonSprites = new Vector();// 按钮精灵
	
	
    public static boolean running = true;// 是否运行
	public static String baseDir = "";// 基础目录
	public static int logoMode;// Logo模式
	/**
	 * Rows for the slide intro: image index into logoPaths, background fill colour or -1 for no
	 * fill, and display time in ms or -1 to wait for a left or right key.
	 */
	public static int[][] logoTimings = {// Logo时间
			// imgid bgColor time
			{ 0, 0, 1500 }, { 1, -1, -1 }, { 2, 0, 1500 }, { 3, 0xffffff, 1500 },
			{ 4, 0xffffff, 1500 } };
	/**
	 * Built when the class is initialised, while baseDir is still empty, so setLogoMode changing
	 * baseDir later does not alter these paths.
	 */
	public static String[] logoPaths = {baseDir + "/title.png", baseDir + "/sound.png",// Logo路径
			baseDir + "/xjoys.png", baseDir + "/sp.png", baseDir + "/cp.png" };
	public Image[] logoImages;// Logo图像
	public long logoStart;// 开始时间
	public long logoNow;// 现在时间
	public int logoIndex;// 索引
	public boolean logoWaiting;// 等待
	public boolean mirrored;// 镜像

	public static boolean soundEnabled = false;// 声音开启
	public static boolean logoRunning = true;// Logo播放
	public static boolean logoSplash = true;// Logo延迟
	public static boolean soundAsking = true;// 声音询问中

	int logoWidth;// Logo宽度
	int logoHeight;// Logo高度
	int screenWidth;// 屏幕宽度
	int screenHeight;// 屏幕高度

	Player logoPlayer;// Logo播放器
	Image logo51;// Logo图像
	Image logo52;// Logo图像
	Image background;// 背景图像
	Image[] logoFrames;// Logo帧
	Image gameLogo;// 游戏Logo
	Image soundAsk;// 声音询问

	long logoTime;// Logo时间
	public static int frameDelay = 40;// 帧延迟

	public static int logoStep = 0;// Logo步骤

	/**
	 * Centre x of the three columns drawn by paintLogoFrame inside the 176x208 logo area.
	 */
	int sceneX[] = { 35, 88, 140 };// 场景X坐标
	/**
	 * For ordinary image ids, paintLogoFrame adds these y offsets to 100.
	 */
	int tileOffsets[] = { 16, 14, 5, 1, -3, -2, 2 };// 瓷砖偏移
	int logoOffsets[] = { 16, 12, 2, -8, -12 };// Logo偏移
	/**
	 * For image id 5, the offset slot holds one of these codes instead of a y offset, selecting
	 * what paintLogoFrame draws.
	 */
	int logo5Codes[] = { 18, 15, -2, 0 };
	int logoSpacing = 72;// Logo间距
	// imgid1 offset imgid2 offset imgid3 offset time
	int[][] logoSteps = {// Logo步骤
			{ 2, tileOffsets[6], 0, tileOffsets[6], 1, tileOffsets[6], 500, },
			{ 2, tileOffsets[2], 0, tileOffsets[2], 1, tileOffsets[2], frameDelay },
			{ 2, tileOffsets[1], 0, tileOffsets[1], 1, tileOffsets[1], frameDelay },
			{ 2, tileOffsets[0], 0, tileOffsets[0], 1, tileOffsets[0], frameDelay, 2 },
			{ -1, logo5Codes[0], -1, logo5Codes[0], -1, logo5Codes[0], frameDelay },
			{ -1, logo5Codes[0], 5, logo5Codes[0], -1, logo5Codes[0], frameDelay },
			{ -1, logo5Codes[0], 5, logo5Codes[1], -1, logo5Codes[0], frameDelay },
			{ -1, logo5Codes[0], 5, logo5Codes[2], -1, logo5Codes[0], frameDelay },
			{ -1, logo5Codes[0], 5, logo5Codes[3], -1, logo5Codes[0], frameDelay },
			{ -1, logo5Codes[0], 5, logo5Codes[0], -1, logo5Codes[0], frameDelay },
			{ -1, logo5Codes[0], 5, logo5Codes[1], 5, logo5Codes[0], frameDelay, 1 },
			{ -1, logo5Codes[0], 5, logo5Codes[2], 5, logo5Codes[1], frameDelay },
			{ 5, logo5Codes[0], 5, logo5Codes[3], 5, logo5Codes[2], frameDelay },
			{ 5, logo5Codes[1], 5, logo5Codes[0], 5, logo5Codes[3], frameDelay },
			{ 5, logo5Codes[2], 5, logo5Codes[1], 5, logo5Codes[0], frameDelay },
			{ 5, logo5Codes[3], 5, logo5Codes[2], 5, logo5Codes[1], frameDelay },
			{ 5, logo5Codes[0], 5, logo5Codes[3], 5, logo5Codes[2], frameDelay },
			{ 5, logo5Codes[1], 5, logo5Codes[0], 5, logo5Codes[3], frameDelay },
			{ 5, logo5Codes[2], 2, tileOffsets[0], 5, logo5Codes[0], frameDelay },
			{ 5, logo5Codes[3], 2, tileOffsets[1], 5, logo5Codes[1], frameDelay },
			{ 5, logo5Codes[0], 2, tileOffsets[2], 5, logo5Codes[2], frameDelay },
			{ 5, logo5Codes[1], 2, tileOffsets[3], 5, logo5Codes[3], frameDelay },
			{ 5, logo5Codes[2], 2, tileOffsets[4], 5, logo5Codes[0], frameDelay },
			{ 5, logo5Codes[3], 2, tileOffsets[5], 5, logo5Codes[1], frameDelay },
			{ 3, tileOffsets[0], 2, tileOffsets[6], 5, logo5Codes[2], frameDelay },
			{ 3, tileOffsets[1], 2, tileOffsets[6], 5, logo5Codes[3], frameDelay },
			{ 3, tileOffsets[2], 2, tileOffsets[6], 5, logo5Codes[0], frameDelay },
			{ 3, tileOffsets[3], 2, tileOffsets[6], 5, logo5Codes[1], frameDelay },
			{ 3, tileOffsets[4], 2, tileOffsets[6], 5, logo5Codes[2], frameDelay },
			{ 3, tileOffsets[5], 2, tileOffsets[6], 5, logo5Codes[3], frameDelay },
			{ 4, tileOffsets[0], 2, tileOffsets[6], 3, tileOffsets[6], frameDelay },
			{ 4, tileOffsets[1], 2, tileOffsets[6], 3, tileOffsets[6], frameDelay },
			{ 4, tileOffsets[2], 2, tileOffsets[6], 3, tileOffsets[6], frameDelay },
			{ 4, tileOffsets[6], 2, tileOffsets[6], 3, tileOffsets[6], 1000 },
	};
    
    /**
     * The header's top byte gives the number of resource tables, and bit 23 says whether a trailer
     * with screen size and audio data follows. Every later read depends on the ones before it in
     * this exact order, since the stream has no other markers. Any exception silently ends the
     * rest, leaving later fields null and the game thread unstarted.
     */
    public GameCanvas() {
		
        try {
			setFullScreenMode(true);
			InputStream is=getClass().getResourceAsStream(imagePath);
			DataInputStream dis=new DataInputStream(is);
			
			// header
			int flag=dis.readInt();
			
			// For example, a header of 0x06800000 gives six tables with the trailer flag set.
			boolean hasTrailer = (flag >> 23 & 1) != 0;
			
			resourceTables=new int[flag >> 24][];
			for (int i=0; i<resourceTables.length; ++i)
				resourceTables[i]=(int[])readArray( dis, 0, 1);
			
			// Image count and sprite set count come from the lengths of tables 3 and 4, so both
			// tables must be present.
			images=new Image[resourceTables[3].length];
			imageRefCounts=new byte[images.length];
			
			spriteCaches=new Vector[resourceTables[4].length];
			for (int i=0; i<spriteCaches.length; i++)
			{
				spriteCaches[i]=new Vector();
			}
			
			for (int i=0; i<imageRefCounts.length; i++)
				imageRefCounts[i]=0;
			
			// The string read here is discarded; it is consumed only to keep the stream aligned.
			dis.readUTF();
			
			texts=(String[]) readArray( dis, 0, 0);
			offsets=(int[])readArray( dis, 0, 1);
			values=(int[])readArray( dis, 0, 1);
			tileIndex=(short[])readArray( dis, 0, 2);
			// The short holds a frame count, and two ints per frame are then read with an explicit
			// count. A count of 0 would instead make readArray take a length prefix from the
			// stream.
			frameData=new int[dis.readShort()<<1];
			frameData=(int[])readArray( dis, frameData.length, 1);
			short temp = dis.readShort();
			shapeParts=new int[temp][];
			for (int i=0; i<temp; ++i) 
			{
				shapeParts[i]=(int[])readArray( dis, 0, 1);
			}
			
			// Each animation group is an int id followed by a byte-counted list of length-prefixed
			// short arrays.
			byte b = dis.readByte();
			ids=new int[b];
			animations=new short[b][][];
			for (int i=0; i<b; ++i) 
			{
				ids[i]=dis.readInt();
				temp=dis.readByte();
				animations[i]=new short[temp][];
				for (int j0=0; j0<temp; ++j0)
				{
					animations[i][j0]=(short[])readArray(dis, 0, 2);
				}
			}
			
			// The trailer's screen size is read but replaced by 240x320 right after the stream is
			// closed.
			if (hasTrailer) 
			{
				flagA = dis.readByte();
				screenW = dis.readShort();
				screenH = dis.readShort();
				b = dis.readByte();
				if (b > 0) 
				{
					// b counts 16-bit units, so b = 3 reads 6 raw bytes.
					audioData = (byte[])readArray( dis, b << 1, 3);
				}
			}
			dis.close();
			screenW = 240;
			screenH = 320;
			if (running) {
				// Sets up the animated logo (mode 2) while running is still true, so run() plays
				// it before the game starts.
				setLogoMode(screenW, screenH, false, 2);
			}
			
			loadDataSet(0, new Vector());
			
			// The thread starts last, after every table it reads has been filled.
			gameThread = new Thread(this);
			gameThread.start();
			
		} catch (Exception e)
		{}
        
    }
    
    /**
     * Empties the level's sprite and piece lists and lowers the counts of its images without
     * sweeping, so those images stay loaded until a later adjustImageRefs call with bit 0x02 frees
     * them.
     */
    void clearLevel(JigsawGame level) {

		level.sortedSprites.removeAllElements();
		level.pieces.removeAllElements();
		adjustImageRefs(level.imageRefs, 0);

		level.imageRefs = null;
		level.title = null;
		level.tileConfig = null;
		level.bitMasks = null;
		level.edgeFlags = null;
		level.commandStrings = null;
		level.commandTable = null;
		level.cellGrid = null;
	}
    
    /**
     * Reads /resmap<t>.bin after clearing the previous level. It returns false only when t is
     * outside the range of resourceTables[5]; a read failure still returns true with whatever
     * fields were read. add selects mode 3 (count and load now) or mode 1 (count only).
     */
    boolean loadLevel(int t, JigsawGame level,boolean add) {
    	
		clearLevel(level);
		if (resourceTables[5] == null || t < 0 || t >= resourceTables[5].length) {
			return false;
		}
		
	    String fileName = "/resmap" + t+".bin";
		InputStream is = getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			try {
				level.title = dis.readUTF();
				// Lists the image indices whose reference counts this level holds.
				level.imageRefs = (short[]) readArray( dis, 0,  2);
				// These text and int lists become entry 0 of the command tables below, ahead of
				// the per-command entries.
				String[] texts = (String[]) readArray( dis, 0,0);
				int[] texts2 = (int[]) readArray( dis, 0,1);

				level.tileConfig = new byte[12];
				dis.readFully(level.tileConfig);

				// Exactly five ints are read, with no length prefix.
				level.bitMasks = (int[]) readArray( dis, 5, 1);
				short size = dis.readShort();
				if (size > 0) {
					// size counts pairs, so size 3 reads 6 shorts.
					level.edgeFlags = (short[]) readArray( dis, size * 2,2 );
				}
				for (int i = 0; i < 2; ++i) {
					size = dis.readShort();
					level.tileKinds[i] = new byte[size];
					dis.readFully(level.tileKinds[i]);
				}
				size = dis.readShort();
				// The arrays are one longer than size because slot 0 holds the header lists read
				// above.
				level.commandStrings = new String[size + 1][];
				level.commandTable = new int[size + 1][];
				level.commandStrings[0] = texts;
				level.commandTable[0] = texts2;
				for (int i = 0; i < size; ++i) {
					level.commandStrings[i + 1] = (String[]) readArray(dis,0, 0);
					level.commandTable[i + 1] = (int[]) readArray(dis,0, 1);
				}
				// Width and height are signed bytes, and each grid row is read with width as a
				// fixed count, so rows carry no length prefix.
				byte width = dis.readByte();
				byte height = dis.readByte();
				level.cellGrid = new int[height][];
				for (int i = 0; i < height; ++i) {
					level.cellGrid[i] = (int[]) readArray(dis,width, 1);
				}
				// For example, width 4, height 3, tileConfig[6] = 16 and tileConfig[9] = 8 give
				// 4*16 + 3*8 = 88.
				level.viewState[8] = (short) (width * level.tileConfig[6] + height* level.tileConfig[9]);
				level.viewState[9] = (short) (height * level.tileConfig[8] + width* level.tileConfig[7]);
				level.viewState[10] = width;
				level.viewState[11] = height;
			} catch (Exception e) {
			}
			// The inner catch lets close and the count update run even after a partial read.
			dis.close();
			adjustImageRefs(level.imageRefs, add ? 3 : 1);

		} catch (Exception e) {
		}
		return true;
	}
    
    /**
     * bytes is an element count, not a byte count, except for type 3, where the elements are
     * bytes. A count of 0 or less makes it read a short length prefix first, and a prefix of 0 or
     * less yields null. Type 0 reads UTF strings, 1 ints, 2 shorts and 3 raw bytes; any other type
     * returns null.
     */
    protected Object readArray(DataInputStream dis, int bytes, int type) throws IOException {
		Object array = null;
		if (bytes <= 0)
			bytes = dis.readShort();
		if (bytes <= 0)
			return null;
		switch (type) {
		case 0: {
			array =  new String[bytes];
			for (int n = 0; n < bytes; n++)
			{
				((String[]) array)[n]=dis.readUTF();
			}
		}
			break;
		case 1: {
			array =  new int[bytes];
			for (int n = 0; n < bytes; n++)
				((int[]) array)[n]=dis.readInt();
		}
			break;
		case 2: {
			array = new short[bytes];
			for (int n = 0; n < bytes; n++)
				((short[]) array)[n]=dis.readShort();
		}
			break;
		case 3: {
			array = new byte[bytes];
			dis.readFully((byte[]) array);
		}
			break;
		}
		return array;
	}


    /**
     * Bit 0x01 of mode raises each listed image's count; without it the counts are lowered.
     * Indices outside the image table are ignored, and a null list only skips this step. Bit 0x02
     * then sweeps all images: unreferenced ones are released, and referenced missing ones are read
     * from /resimg.png in index order.
     */
    void adjustImageRefs(short[] idxs, int mode) {
		if (idxs != null) {
			for (int i = 0; i < idxs.length; ++i) {
				short ri = idxs[i];
				if (ri >= 0 && ri < images.length) {
					if ((mode & 0x1) != 0) {
						imageRefCounts[ri]=  (byte) (imageRefCounts[ri]+1);
					} else {
						imageRefCounts[ri]=  (byte) (imageRefCounts[ri]-1);
					}
				}
			}
		}
		if ((mode & 0x2) != 0) {
			// needLoad counts the images to read, so progress can be scaled to it.
			int needLoad = 0;
			for (int i = 0; i < imageRefCounts.length; ++i) {
				if (imageRefCounts[i] <= 0) {
					images[i] = null;
				} else if (images[i] == null) {
					needLoad++;
				}
			}
			// load image
			if (needLoad > 0) {
				if (gameState > stateSplash) {
					loadProgress = (byte) 3;
					refresh();
				}
				int ok = 0;
				try {
					InputStream is=getClass().getResourceAsStream(resImagePath);
					DataInputStream dis=new DataInputStream(is);
					// The image file is walked forward once. The skip reaches the first image,
					// then each entry is either read or skipped by the offset difference to the
					// next. Every entry must therefore be a 2-byte length followed by that many
					// bytes for the stream to stay aligned.
					dis.skipBytes(resourceTables[3][0]);
					for (int i = 0; i < imageRefCounts.length; ++i) {
						if (imageRefCounts[i] > 0 && images[i] == null) {
							short len = dis.readShort();
							byte[] bs=new byte[len];
							dis.readFully(bs);
							images[i] = Image.createImage(bs,0,len);
							++ok;
							if (gameState > stateSplash) {
								// Scales progress into 10..100; with needLoad 4 it goes 32, 55,
								// 77, 100.
								loadProgress = (byte)  (10 + 90 * ok
										/ needLoad);
								refresh();
							}
						} else if (i + 1 < imageRefCounts.length) {
							dis.skipBytes(
									resourceTables[3][i + 1] - resourceTables[3][i]);
						}
					}
					// -1 marks loading as finished; keyPressed accepts game keys only after this.
					if (loadProgress >= 0) {
						loadProgress = (byte) -1;
						refresh();
					}
					dis.close();
				} catch (Exception ex) {
				}
			}
		}
	}
    
    /**
     * Element 0 of a sprite set vector is its image index list, so those counts are lowered before
     * the vector is emptied. No sweep runs here.
     */
    void releaseVector(Vector vct) {
		if (vct.size() > 0) 
		{
			adjustImageRefs( (short[]) vct.elementAt(0), 0);
		}
		vct.removeAllElements();
	}
    
    /**
     * Seeks to the set's offset from resourceTables[4] in /resUI.bin and stores two short arrays.
     * Element 0 lists the images the set uses, and element 1 maps each frame to a shapeParts
     * index. adj true adds the counts and loads the images at once; false only adds counts. Each
     * call first releases the vector's previous counts, so repeated loads do not stack them.
     */
    boolean loadSpriteSet(int t, Vector v, boolean adj) {
		releaseVector(v);

		InputStream is=getClass().getResourceAsStream(uiDataPath);
		DataInputStream dis=new DataInputStream(is);
		short[] refs = null;
		short[] shapes = null;
		try {
			try {
				dis.skip(resourceTables[4][t]);
				shapes = (short[]) readArray( dis, 0,  2);
				refs = (short[]) readArray( dis, 0,  2);
				v.addElement(shapes);
				v.addElement(refs);
			} catch (Exception e) {
			}
			dis.close();
			adjustImageRefs(shapes, adj ? 3 : 1);
		} catch (Exception t0) {
		}
		return true;
	}
    
    /**
     * Fills v with pairs of arrays: a header pair of col strings and col ints, then one pair per
     * row with the row's own string and int widths. For example, row = 2 gives six elements. A
     * header col of 0 or less makes readArray read its own length prefix.
     */
    boolean loadDataSet(int t, Vector v) {
		v.removeAllElements();

		InputStream is=getClass().getResourceAsStream(dataSetsPath);
		DataInputStream dis=new DataInputStream(is);
		try {
			try {
				dis.skip(resourceTables[1][t]);
				short col = dis.readShort();
				short row = dis.readShort();
				String[] texts = (String[]) readArray( dis, col,0);
				int[] nums = (int[]) readArray( dis, col, 1);
				v.addElement(texts);
				v.addElement(nums);

				col = dis.readShort();
				short dcol = dis.readShort();
				for (int i = 0; i < row; ++i) {
					texts = new String[col];
					for (int j = 0; j < col; ++j) {
						texts[j] = dis.readUTF();
					}
					v.addElement(texts);
					nums = new int[dcol];
					for (int j = 0; j < dcol; ++j)
						nums[j] = dis.readInt();
					v.addElement(nums);
				}
			} catch (Exception e) {
			}
			dis.close();
		} catch (Exception e) {
		}
		return true;
	}
    
    /**
     * Draws frame idx of a shape table, taken modulo the table length so it wraps. It draws all
     * parts when part < 0, or only the part at index part. Tile parts go to drawTile with clip,
     * while instance parts recurse through drawSprite into their own sprite set without the clip,
     * loading that set into spriteCaches on first use. Parts whose top bits are 10 match neither
     * branch and are not drawn.
     */
    void drawShapes(Graphics g, short[] refs, int x, int y, int idx, int part,
			short[] clip, int gw, int gh) {
		int[] shapes = shapeParts[refs[idx % refs.length]];
		// draw each part of shape
		for (int i = 0; i < shapes.length; ++i) {
			// masked
			if (part < 0 || i == part) {
				if (shapes[i] >> 31 != 0) {
					// instance
					if ((shapes[i] >> 30) == -1) {
						// For example, an instance part with k = 7 and both offset fields at 512
						// draws frame tileIndex[7] exactly at (x, y).
						int k = shapes[i] >> 20 & 0x3FF;
						int ox = (shapes[i] >> 10 & 0x3FF)- 512;
						int oy = (shapes[i] & 0x3FF) - 512;
						// sprite set and frame of the instance
						int t = tileIndex[k] >> 8 & 0xFF;
						int sub = tileIndex[k] & 0xFF;
						if (spriteCaches[t].size() <= 0) {
							loadSpriteSet(t, spriteCaches[t], true);
						}
						drawSprite(g, spriteCaches[t], x + ox, y + oy, sub, -1, gw, gh);
					}
				} else {
					// For example, (5<<20)|(520<<10)|500 draws tile 5 at (x+8, y-12).
					drawTile(g, shapes[i] >> 20 & 0x7FF, x
							+ ((shapes[i] >> 10 & 0x3FF) - 512), y
							+ ((shapes[i] & 0x3FF) - 512), clip, 0, gw, gh);
				}
			}
		}
	}
    
    /**
     * Draws nothing until the vector holds both arrays, so an unloaded or cleared set is skipped.
     */
    void drawSprite(Graphics g, Vector v, int x, int y, int idx, int part,
			int gw, int gh) {
		if (v.size() < 2) {
			return;
		}
		drawShapes(g, (short[]) v.elementAt(1), x, y, idx, part, null,
				gw, gh);
	}
    
    /**
     * Draws frame itemIdx centred on (x, y). edge, when given, is a clip rectangle as left, top,
     * right, bottom; tiles wholly outside it, or outside 0..gw by 0..gh, are skipped. fcorrect
     * shifts the source x. The clip is reset to the full screen afterwards, so callers do not
     * inherit it.
     */
    void drawTile(Graphics g, int itemIdx, int x, int y, short[] edge,
			int fcorrect, int gw, int gh) {
		int k = itemIdx << 1;
		Image img = images[frameData[k] >> 24 & 0xFF];
		int sx = (frameData[k] >> 12 & 0xFFF) - 2048 + fcorrect;
		int sy = (frameData[k] & 0xFFF) - 2048;
		int transform = frameData[k + 1] >> 24 & 0xFF;
		int sw = frameData[k + 1] >> 12 & 0xFFF;
		int sh = frameData[k + 1] & 0xFFF;
		// A tile whose image is not loaded, because its count is zero or no sweep has run, is
		// skipped rather than drawn.
		if (img == null) // skip
		{
			return;
		}
		int drawX = x - (sw >> 1);
		int drawY = y - (sh >> 1);
		int clipd[] = { drawX, drawY };
		int clipdwh[] = new int[2];
		clipdwh[0] = sw + clipd[0];
		clipdwh[1] = sh + clipd[1];
		if (edge != null) {
			// check edge
			if ((short) Math.min(clipdwh[0], edge[2]) <= (short) Math.max(
					clipd[0], edge[0])) {
				return;
			}
			if ((short) Math.min(clipdwh[1], edge[3]) <= (short) Math.max(
					clipd[1], edge[1])) {
				return;
			}
			// update
			if (clipd[0] < edge[0])
				clipd[0] = edge[0];
			if (clipd[1] < edge[1])
				clipd[1] = edge[1];
			if (clipdwh[0] > edge[2])
				clipdwh[0] = edge[2];
			if (clipdwh[1] > edge[3])
				clipdwh[1] = edge[3];
		}
		if (clipdwh[0] <= clipd[0] || clipdwh[1] <= clipd[1] || clipd[0] >= gw
				|| clipd[1] >= gh || clipdwh[0] <= 0 || clipdwh[1] <= 0)
			return;

		// check adjust image
		if (sx < 0) {
			sw += sx;
			drawX -= sx;
			sx = 0;
		}
		if (sy < 0) {
			sh += sy;
			drawY -= sy;
			sy = 0;
		}
		if (sx + sw > img.getWidth())
			sw = img.getWidth() - sx;
		if (sy + sh > img.getHeight())
			sh = img.getHeight() - sy;
		// set clip
		if ((transform == 3 && sw != sh)
				|| (transform == 1 && sw != sh)) {
			g.setClip(clipd[0] + (sw - sh) / 2,
					clipd[1] + (sh - sw) / 2, sh, sw);
		} else {
			g.setClip(clipd[0], clipd[1], clipdwh[0] - clipd[0], clipdwh[1]
					- clipd[1]);
		}
		// paint
		switch (transform) {
		case 0: // draw normal
			g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_NONE, drawX,
					drawY, (Graphics.TOP | Graphics.LEFT));
			break;
		case 1: // rotate 270
			g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_ROT270, drawX
					+ (sw - sh) / 2, drawY + (sh - sw) / 2,
					(Graphics.TOP | Graphics.LEFT));
			break;
		case 2: // rotate 180
			g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_ROT180,
					drawX, drawY, (Graphics.TOP | Graphics.LEFT));
			break;
		case 3: // rotate 90
			g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_ROT90, drawX
					+ (sw - sh) / 2, drawY + (sh - sw) / 2,
					(Graphics.TOP | Graphics.LEFT));
			break;
		case 4: // mirror
			g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_MIRROR,
					drawX, drawY, (Graphics.TOP | Graphics.LEFT));
			break;
		case 5: // mirror and rotate 180
			g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_MIRROR_ROT180,
					drawX, drawY, (Graphics.TOP | Graphics.LEFT));
			break;
		}
		 g.setClip(0,0,screenW,screenH);
	}
    
    /**
     * Writes the screen rectangle of a tile centred at (x, y) as left, top, right, bottom,
     * swapping width and height for transforms 1 and 3 to match drawTile. For example, a 20x10
     * frame with transform 0 at (100, 50) gives 90, 45, 110, 55.
     */
    void tileBounds(int x, int y, int idx, short[] tmpRect1) {
		idx <<= 1;
		int sw = frameData[idx + 1] >> 12 & 0xFFF;
		int sh = frameData[idx + 1] & 0xFFF;
		// transform
		int t = frameData[idx + 1] >> 24 & 0xFF;
		if (t == 1 || t == 3) {
			t = sw;
			sw = sh;
			sh = t;
		}
		tmpRect1[0] = (short) (x - (sw >> 1));
		tmpRect1[1] = (short) (y - (sh >> 1));
		tmpRect1[2] = (short) (tmpRect1[0] + sw);
		tmpRect1[3] = (short) (tmpRect1[1] + sh);
	}
    
    /**
     * Grows tmpRect1 to the union of the tile parts of one shape, after masking the sign bit off
     * ids. Instance and flag parts are ignored, and if no tile part matches the rectangle keeps
     * its previous contents.
     */
    void shapeBounds(int x, int y, int ids, short[] tmpRect1, int part) {
		short[] temp = { 0, 0, 0, 0 };
		int shapes[] = shapeParts[ids & 0x7FFFFFFF];
		if (shapes.length <= 0)
			return;
		int c = 0;
		for (int i = 0; i < shapes.length; ++i) {
			// masked
			if (part < 0 || i == part) {
				if (shapes[i] >= 0) {
					int k = shapes[i] >> 20 & 0x7FF; // shape part
					int ox = (shapes[i] >> 10 & 0x3FF) - 512;
					int oy = (shapes[i] & 0x3FF) - 512;
					if (c == 0) {
						tileBounds(x + ox, y + oy, k, tmpRect1);
						c = 1;
					} else {
						tileBounds(x + ox, y + oy, k, temp);
						// grow bounds
						if (tmpRect1[0] > temp[0])
							tmpRect1[0] = temp[0];
						if (tmpRect1[1] > temp[1])
							tmpRect1[1] = temp[1];
						if (tmpRect1[2] < temp[2])
							tmpRect1[2] = temp[2];
						if (tmpRect1[3] < temp[3])
							tmpRect1[3] = temp[3];
					}
				}
			}
		}
	}
    
    /**
     * Clips b2 to b1 in place and returns whether the result is non-empty. x is checked before y,
     * so on a false return b2 may be only partly updated.
     */
    static boolean intersectBounds(short[] b1, short[] b2) {
		b2[0] = (short) Math.max(b1[0], b2[0]);
		b2[2] = (short) Math.min(b1[2], b2[2]);
		if (b2[2] <= b2[0])
			return false;
		b2[1] = (short) Math.max(b1[1], b2[1]);
		b2[3] = (short) Math.min(b1[3], b2[3]);
		if (b2[3] <= b2[1])
			return false;
		return true;
	}
    
    /**
     * Replaces %0 to %9 with the matching entry of abc, dropping it when missing or null, and
     * emits any other character after % as itself, so %% yields %. For example, "Lv %0/%1" with
     * {"3","9"} gives "Lv 3/9". text must not end with a single %, since the lookahead would then
     * read past the end.
     */
    String formatText(String text, String[] abc) {
		String t = "";
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (c == '%') {
				c = text.charAt(++i);
				if (c >= '0' && c <= '9') {
					c = (char) (c - '0');
					if (c < abc.length && abc[c] != null)
						t += abc[c];
				} else {
					t += c;
				}
			} else {
				t += c;
			}
		}
		return t;
	}
    
    /**
     * Requests a repaint and waits for it, so paint runs before the caller continues; the blocking
     * loops use this to show each frame.
     */
    void refresh() {
		repaint();
		serviceRepaints();
	}
    
    void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}
    
    /**
     * A negative line returns the whole entry, otherwise only the numbered line; an out-of-range
     * idx gives null.
     */
    String getText(int idx, int line) {
		if (idx < 0 || idx >= texts.length) {
			return null;
		}
		if (line < 0) {
			return texts[idx];
		}
		return getLine(texts[idx], line);
	}
    
    String getLine(String text, int line) {
		while (text.length() > 0) {
			int nl = text.indexOf('\n');
			String subs;
			if (nl < 0) {
				subs = text;
				text = "";
			} else {
				subs = text.substring(0, nl);
				text = text.substring(nl + 1);
			}
			if (line <= 0) {
				return subs;
			}
			--line;
		}
		return "";
	}
    
    /**
     * Returns the widest line in the menu font and, if w is given, stores each line's width in it.
     * txt must hold at least one line.
     */
    int measureLines(String[] txt, int[] w) {
		if (txt == null)
			return 0;
		int xmax = menuFont.stringWidth(txt[0]);
		if (w != null) // save
			w[0] = xmax;
		for (int i = 1; i < txt.length; ++i) {
			int lw = menuFont.stringWidth(txt[i]);
			if (w != null) // save
				w[i] = lw;

			if (xmax < lw)
				xmax = lw;
		}
		return xmax;
	}
    
    /**
     * Always returns at least one element; "a\n" gives {"a", ""}.
     */
    String[] splitLines(String text) {

		Vector strs = new Vector();
		while (true) {
			int nl = text.indexOf('\n');
			if (nl < 0)
				break;
			strs.addElement(text.substring(0, nl));
			text = text.substring(nl + 1);
		}
		strs.addElement(text);

		String[] arrs = new String[strs.size()];
		for (int i = 0; i < strs.size(); ++i) {
			arrs[i] = (String) strs.elementAt(i);
		}
		strs.removeAllElements();
		return arrs;
	}
    
    /**
     * Greedy, one character at a time: when adding a character would exceed wlimit, the current
     * line is closed and the character starts the next. '\n' always closes a line, so blank lines
     * survive, but a trailing empty line is dropped. A first character wider than wlimit produces
     * a leading empty line.
     */
    String[] wrapText(String text, int wlimit) {

		Vector strs = new Vector();
		int l = text.length();
		String e = "";
		for (int i = 0; i < l; ++i) {
			char c = text.charAt(i);

			if (c == '\n') {
				strs.addElement(e);
				e = "";
				continue;
			}

			String tmp = e + c;
			if (menuFont.stringWidth(tmp) > wlimit) {
				strs.addElement(e);
				e = "" + c;
			} else {
				e = tmp;
			}
		}
		if (e.length() > 0) {
			strs.addElement(e);
		}

		String[] arrs = new String[strs.size()];
		for (int i = 0; i < strs.size(); ++i) {
			arrs[i] = (String) strs.elementAt(i);
		}
		strs.removeAllElements();
		return arrs;
	}
    
   /**
    * The shadow is drawn first, 1 px right and down, so the main colour lies on top of it.
    */
   static void drawText(String text, int x, int y, Graphics g, int textColor, int textShadow) {
		g.setColor(textShadow);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
    
    /**
     * Draws a framed box and, starting at line state, as many lines as fit. Two rows are reserved
     * for lists of more than two lines, and one more while a text box has button flags. Lines
     * starting with '#' are drawn without the '#' in a highlight colour, with an extra pixel above
     * and below. A single-line text is centred on the screen. cursor, when given, shifts the text
     * right by its shape's width.
     */
    void drawMenuBox(Graphics g, int x, int y, int w, int h, String[] lines, int state,
			short[] cursor) {
		drawFrame(g, x - 4, y, w + 8, h, 0xC3C3C3);
		int cx = 0;
		if (cursor != null) {
			short[] bds = { 0, 0, 0, 0 };
			shapeBounds(0, 0, cursor[0], bds, -1);
			// shift text right by the cursor width
			cx += bds[2] - bds[0];
		}
		// The clip keeps long lines inside the box; it is reset to the full screen after the loop.
		g.setClip(x, y, w, h);
		int itemY;
		itemY = y + 1 + 4;
		int ln;
		ln = h / lineHeight;
		if (lines.length > 2) {
			--ln;
			--ln;
		}
		if (wrappedLines != null && (boxFlags & 0x07) != 0) {
			--ln;
		}
		for (int i = 0; i < ln; ++i) {
			// find line
			int idx = i + state;
			if (idx >= lines.length) {
				break;
			}
			if (lines[idx].length() > 0 && lines[idx].charAt(0) == '#') {
				itemY++;
				drawText(lines[idx].substring(1), x + cx + 1, itemY, g, 0x0000BA,
						0x29CF8B);
				itemY++;
			} else {
				if (lines.length < 2) {
					drawText(lines[idx], (screenW-GameConfig.font.stringWidth(lines[idx]))/2, itemY + 6,
							g, 0x05293D, 0xCFCFCF);
				} else {
					drawText(lines[idx], cx + x + 1, itemY, g, 0x05293D,
							0xCFCFCF);
				}
			}
			itemY += lineHeight;
		}
		g.setClip(0,0,screenW,screenH);
		// The soft-key graphic is added for lists of more than two lines and for texts whose first
		// line ends with a space.
		if (lines.length > 2 || lines[0].endsWith(" ")) {
			drawTop(g);
		}
	}
    
    /**
     * Fills the box, then draws frame 0 of bottomSprites: parts 0-3 at the four corners, parts 4
     * and 6 along the top and bottom edges, and parts 5 and 7 along the sides, every 16 px. For
     * example, w = 64 places edge pieces at 16 and 32.
     */
    protected void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
		//solid box
    	g.setColor(color);
		g.fillRect(x,y,w,h);
		// frame
	 drawSprite(g, bottomSprites, x, y, 0, 0, screenW, screenH);
	 drawSprite(g, bottomSprites, x + w, y, 0, 1, screenW, screenH);
	 drawSprite(g, bottomSprites, x + w, y + h, 0, 2, screenW, screenH);
	 drawSprite(g, bottomSprites, x, y + h, 0, 3, screenW, screenH);
	 int c = 16;
	 for (int i = c; i < w - c; i += c) {
		 drawSprite(g, bottomSprites, i + x, y, 0, 4, screenW, screenH);
		 drawSprite(g, bottomSprites, i + x, y + h, 0, 6, screenW, screenH);
	 }
	 for (int i = c; i < h - c; i += c) {
		 drawSprite(g, bottomSprites, x, y + i, 0, 5, screenW, screenH);
		 drawSprite(g, bottomSprites, w + x, y + i, 0, 7, screenW, screenH);
	 }
	}
    
    /**
     * Flag 0x02 enables the vertical keys (-2 or 8 for next, -1 or 2 for previous), 0x01 the
     * horizontal ones (-4 next, -3 previous), and 0x04 wraps at the ends instead of stopping. For
     * example, moving next from idx 4 with size 5 gives 0 under 0x06 and stays at 4 under 0x02.
     * Each matching key resets cursorFrame, so the cursor animation restarts.
     */
    static int stepIndex(int idx, int size, int key, int flag) {
		if ((key == -2 || key == KEY_NUM8) && ((flag & 0x02) != 0)
				|| (key == -4) && ((flag & 0x01) != 0)) {
			cursorFrame = 0;
			if (idx + 1 < size) {
				idx++;
			} else if ((flag & 0x04) != 0) {
				idx = 0;
			}
		}
		if ((key == -1 || key == KEY_NUM2) && ((flag & 0x02) != 0)
				|| (key == -3) && ((flag & 0x01) != 0)) {
			cursorFrame = 0;
			if (idx > 0) {
				idx--;
			} else if ((flag & 0x04) != 0) {
				idx = size - 1;
			}
		}
		return idx;
	}
    
    /**
     * Blocks the game thread, showing text through paint's drawMessage and polling keys every 50
     * ms. Select returns the index; when wrap is true, a right soft key returns -1. While
     * hiddenInGame is set, navigation is off and select only unhides and resumes music. size is
     * capped at text.length, and game must already exist, since its dirty flags are set.
     */
    int runMenu(String[] text, int size, int x, int y, boolean wrap) {
		if (size > text.length) {
			size = text.length;
		}
		menuWrap = wrap;
		messageLines = text;
		selectedIndex = 0;
		frameCounter = 0;
		optionCount = (byte) size;
		menuX = x;
		menuY = y;
		game.dirtyFlags = (byte) 0x7F; // all flag
		resetKeys();
		boolean cont = true;
		while (cont) {
			frameCounter++;
			int key = pollKey();

			// process key
			if (key != 0) {
				if (!hiddenInGame) {
					// Navigation steps over all lines, not only the visible size.
					selectedIndex = stepIndex(selectedIndex, messageLines.length,
							key, modeSeven);
				}
				switch (key) {
				case -8:
				case -7:
					if (!menuWrap) {
						break;
					}
					cont = false;
					selectedIndex = -1;
					break;
				case -6:
				case KEY_NUM5:
					if (hiddenInGame) {
						hiddenInGame = false;
						if (SoundManager.playing && !hiddenInGame) {
							SoundManager.playTrack(SoundManager.currentTrack,
									true, false);
						}
						break;
					}
					cont = false;
					break;
				default:
					break;
				}
			}

			if (cont) {
				refresh();
				pause(50);
			}

			// Marking a release on every pass makes the next pollKey report the held key once and
			// then clear it, so holding a key moves the selection only one step.
			releaseFlag = -1;
		}
		resetKeys();
		messageLines = null;
		game.dirtyFlags = (byte) 0x7F; // all flag
		// Outside the main menu state the screen is redrawn here without the menu; in stateMenu
		// the caller's loop repaints.
		if (gameState != stateMenu) {
			refresh();
		}
		return selectedIndex;
	}
    
    /**
     * Mode 0x08 sets none of the three low bits, so any select or right soft key closes the box
     * with result 4, and the game is redrawn.
     */
    void showTextBox(String text, short[] spotPtr) {
		runTextBox(text, 0x08, 0, null, spotPtr);
	}
    
    /**
     * Mode 0x0B: select returns 1, giving true, and a right soft key returns 2.
     */
    boolean confirmText(String text) {
		return runTextBox(text, 0x0B, 0, null, null) == 1;
	}
    
    /**
     * Asks with texts[21] in mode 0x0D; select gives 1 (true) and a right soft key gives 4
     * (false).
     */
    boolean confirmSound() {
		return runTextBox(texts[21], 0x0D, 0, null, null) == 1;
	}
    
    /**
     * Returns the chosen button index from bits 8 and up when the box was confirmed, otherwise -1.
     */
    int askChoice(String text, String[] selBtns) {
		int r = runTextBox(text, 0x0B, 0, selBtns, null);
		if ((r & 0xFF) != 1) {
			return -1;
		}
		return r >> 8;
	}
    
    /**
     * Wraps text to the box, sizes it, slides it into place and blocks until a key or timeout sets
     * a non-zero result. The result is 1 for select under flag 0x01, 2 for a right soft key under
     * 0x02, and 4 for either key under 0x04 or when no low flag is set. With btns, the chosen
     * index is or-ed in from bit 8. A positive frames closes the box with 1 after that many 50 ms
     * ticks, but only under 0x04 or mode 0.
     */
    int runTextBox(String text, int mode, int frames, String[] btns, short[] spotPtr) {
		short[] bds = { 0, 0, 0, 0 };
		boxWidth = (short) (screenW - 8);
		choiceBounds = spotPtr;
		// calc width
		int width = boxWidth - 8;
		int nh = lineHeight * 2;
		if (choiceBounds != null) {
			shapeBounds(0, 0, choiceBounds[0], bds, -1);
			width -= bds[2] - bds[0];
			nh = bds[3] - bds[1];
		}
		// calc box parts
		boxFlags = (byte) mode;
		wrappedLines = wrapText(text, width);
		boxHeight = (short) Math.max(wrappedLines.length * lineHeight, nh);
		if ((boxFlags & 0x07) != 0) {
			boxHeight += lineHeight + 8;
		}
		// buttons
		if (btns != null) {
			choices = btns;
			boxHeight += choices.length * lineHeight;
		}
		// calc height
		if (boxHeight > screenH - 24) {
			// can't draw full text, draw some lines
			pageIndex = (short) ((boxHeight - screenH + 24 ) / lineHeight);
			boxHeight = (short) (screenH - 24);
			if ((boxFlags & 0x07) != 0) {
				pageIndex += 2;
			}
		} else {
			pageIndex = 0;
		}
		// animate
		int ret = 0;
		selectedIndex = 0;
		selectedChoice = (byte) 0;
		int v = 4;
		int y1 = screenH / 2;
		boxY = (short) ( y1- 40);
		// The box rises from screenH/2 - 40 in steps of 4, 8, 12 px and so on. screenH 320 with
		// boxHeight 296 gives a target of 20 and positions 116, 108, 96, 80, 60, 36, then 20. A
		// box whose target is not above the start stays at the start position.
		y1 = screenH - boxHeight - 4;
		while (boxY > y1) {
			boxY = (short) (boxY - v);
			if (boxY < y1) {
				boxY = (short) y1;
			}
			v += 4;
			refresh();
			pause(10);
		}
		// wait press key
		int sec = 0;
		resetKeys();
		while (ret == 0) {
			int key = pollKey();
			// process key
			if (key != 0) {
				if (choices != null) {
					selectedChoice = (byte) stepIndex(selectedChoice, choices
							.length, key, 0x06);
					// With buttons, the text scroll advances as the selection moves down, so the
					// chosen button stays visible.
					if (pageIndex > 0
							&& choices.length - selectedChoice > pageIndex
									- selectedIndex) {
						selectedIndex++;
					}
				} else if (pageIndex > 0) {
					selectedIndex = stepIndex(selectedIndex, pageIndex, key,
							0x02);
				}
				switch (key) {
				case -8:
				case -7:
					if ((boxFlags & 0x07) == 0)
						ret = 0x04;
					if ((boxFlags & 0x2) == 0x2) {
						ret = 0x2;
						break;
					}
					if ((boxFlags & 0x4) == 0x4) {
						ret = 0x4;
					}
					break;
				case -6:
				case KEY_NUM5:
					if ((boxFlags & 0x07) == 0)
						ret = 0x04;
					// The 0x01 check comes last, so under 0x0D select ends as 1 even though 0x04
					// set 4 first.
					if ((boxFlags & 0x4) == 0x4) {
						ret = 0x04;
					}
					if ((boxFlags & 0x1) == 0x1) {
						ret = 0x1;
					}
					break;
				}
			}
			refresh();

			pause(50);
			sec++;
			frameCounter++;
			if (frames > 0 && sec > frames) {
				if ((boxFlags & 0x4) == 0x4||boxFlags==0) {
					ret = 0x1;
				}
			}
		}
		resetKeys();
		choiceBounds = null;
		if (choices != null) {
			ret |= selectedChoice << 8;
		}
		wrappedLines = null;
		choices = null;
		// Under 0x08 all dirty flags are set and the screen is redrawn, so the game area behind
		// the box is restored.
		if ((mode & 0x08) != 0) {
			game.dirtyFlags = (byte) 0x7F;
			refresh();
		}
		return ret;
	}
    
    /**
     * Pages through wrapped text four lines at a time, matching the four lines drawHelp paints. It
     * closes only on a page key pressed after drawHelp has shown the last lines, since drawHelp is
     * what sets helpPageEnd. The page keys are left soft, down, 8 and 5.
     */
    public void showHelpPages(String text) {
		helpScroll = 0;
		helpPageEnd=0;
		helpPages = wrapText(text, screenW-20);
		resetKeys();
		boolean cont = true;
		while (cont) {
			int key = pollKey();
			// process key
			if (key != 0) {
				boolean pageKey = true;
				switch (key) {
				case -6:
				case -2:
				case KEY_NUM8:
					break;
				case KEY_NUM5:
					hiddenInGame = false;

					if (SoundManager.playing && !hiddenInGame) {
						SoundManager.playTrack(SoundManager.currentTrack, true,
								false);
					}
					break;
				default:
					pageKey = false;
					break;
				}
				if (pageKey) {
					// the left soft key does not turn pages while the level state is 0
					if ((game.state != 0 || key != -6) && !hiddenInGame) {
						if (helpPages.length != helpPageEnd) {
							helpScroll += 4;
						} else {
							helpPages = null;
							cont = false;
						}
					}
					resetKeys();
				}
			}
			refresh();
			pause(50);
		}
	}
    /**
     * Paints up to four lines from helpScroll below the screen middle and records helpPageEnd for
     * showHelpPages. A bobbing arrow, offset by animTick % 4, shows while more lines remain.
     */
    public void drawHelp(Graphics g) {
		int a=screenH/2+6;
		drawSprite(g, backSprites, 0, screenH/2, 0, 0, screenW, screenH);
		g.setColor(0);
		int fh=GameConfig.fontHeight;
		helpPageEnd=helpScroll+4;
		helpPageEnd=helpPageEnd > helpPages.length ? helpPages.length :helpPageEnd;
		for (int i=helpScroll; i <helpPageEnd; ++i) {
			g.setColor(0x2D2C2C);
			g.drawString(helpPages[i],10, (i-helpScroll)*(fh+2)+a,  Graphics.TOP|Graphics.LEFT);
		}
		if (helpPages.length != helpPageEnd)
		{
			animTick++;
			drawSprite(g, game.arrowSprites, screenW/2-6, screenH/2+120+animTick%4, 2, 1, screenW, screenH);
		}
	}
   
	/**
	 * Draws nb right-aligned leftwards from x, one sprite part per digit (part = digit value) of
	 * frame f, stepping left by the width of frame 0 part 0. For example, nb 57 with 8 px digits
	 * puts 7 at x-8 and 5 at x-16. Returns the digit count.
	 */
	public int drawNumber(Graphics g, int nb, int x, int y, Vector fnt, int f) {
		char[] nstr = String.valueOf(nb).toCharArray();
		short[] rect = spriteSize(null,  fnt, screenW/2, screenH/2, 0, 0);
	    for (int i=nstr.length-1; i >= 0; --i) {
	     drawSprite(g, fnt, x-rect[0]*( nstr.length-i), y, f, nstr[i]-48, screenW, screenH);
	    }
	    return nstr.length;
	   }
	/**
	 * Draws the open menu as a column of item sprites, each row lineHeight + 10 px tall, starting
	 * at y, or centred vertically when y < 0. txt is only measured for width. Each item is drawn
	 * as part idx of listSprites, using frame 1 when fromMenu is set and frame 0 otherwise. The
	 * selected row is shifted 20 px left and gets the animated cursor.
	 */
	protected void drawMessageBox(Graphics g, String[] txt, int x, int y, int size, int v) {
		int lx=0;
		int ly=0;
		int lo=35;
		
		 int tw=measureLines(txt,new int[txt.length])+16;
		if (size <= 0) {
			size = txt.length;
		}
		int lh = lineHeight + 10;
		int th = lh * size;
		if (x < 0) {
			x = (screenW - tw) >> 1;
		}
		if (y < 0) {
			y = (screenH - th) >> 1;
		}
		// Scrolls so the selection sits in the last visible row; size 5 with selectedIndex 6 gives
		// state 2, showing items 2 to 6.
		int state = selectedIndex - size + 1;
		if (state < 0) {
			state = 0;
		}
		int itemY = y + 1;
		int itemX = x + tw / 2;
		int ox=-20;
		// cursorFrame counts up to the cursor sprite's frame count and stays there until stepIndex
		// resets it.
		if (cursorFrame < getFrameCount(cursorSprites))
		{
			cursorFrame++;
		}
		for (int i = 0; i < size; ++i) {
			int idx = (i + state) % txt.length;
			short[] rect = spriteSize(null, cursorSprites,screenW/2, screenH/2, 4, 0);

			// cursor, shifted left on the selected item
			if (idx == selectedIndex) {
				ox = -20;
				drawSprite(g, cursorSprites, (screenW-rect[0])/2+6+ox+lx, itemY-3+ly, cursorFrame, -1, screenW, screenH);
			} else {
				ox = 0;
				drawSprite(g, cursorSprites, (screenW-rect[0])/2+6+lx, itemY-3+ly, 0, 0, screenW, screenH);					
			}
			
			rect = spriteSize(null, listSprites,screenW/2, screenH/2, 0, 0);
			
			drawSprite(g, listSprites, (screenW-rect[0])/2+ox+lx, itemY+ly, fromMenu ? 1 : 0, idx, screenW, screenH);
			itemY += lh;
		}
		// Two arrows, one above and one below the list, bob by animTick % 4.
		animTick++;
        drawSprite(g, game.arrowSprites, screenW/2-6, y-ly-70+lo-animTick%4, 2,0, screenW, screenH);
        drawSprite(g, game.arrowSprites, screenW/2-6, y+ly+lo+125+animTick%4, 2,1, screenW, screenH);
	}


	/**
	 * Sets up the slide intro (mode 1): loads the first slide image and starts its timer. Images
	 * for later slides are loaded as the index advances.
	 */
	public void initSlides(int w, int h, boolean mirrored) {
		screenWidth = w;
		screenHeight = h;
		logoImages = new Image[logoPaths.length];
		// init load
		try {
			logoImages[0] = Image.createImage(logoPaths[logoTimings[0][0]]);
		} catch (Exception e) {
		}
		logoStart = System.currentTimeMillis();
		logoNow = System.currentTimeMillis();
		logoIndex = 0;
		logoWaiting = true;
		this.mirrored = mirrored;
	}
	
	/**
	 * Acts only while a slide with time -1 is waiting. The left key sets soundEnabled true and the
	 * right key sets it false, with the two swapped when mirrored; either key advances to the next
	 * slide and loads its image.
	 */
	public void handleSlideKey(int keyCode,int keyLeft,int keyRight) {
		int left=keyLeft;
		int right=keyRight;
		if (mirrored) {
			int t = left;
			left = right;
			right = t;
		}
			if (!logoWaiting) {
				if (keyCode == left) {
					logoWaiting = true;
					logoStart = System.currentTimeMillis();
					++logoIndex;
					soundEnabled=mirrored?false:true;
					try {
						logoImages[logoIndex] = Image.createImage(logoPaths[logoTimings[logoIndex][0]]);
					} catch (IOException e) {
					}
				} else if (keyCode == right) {
					logoWaiting = true;
					logoStart = System.currentTimeMillis();
					++logoIndex;
					soundEnabled=mirrored?true:false;
					try {
						logoImages[logoIndex] = Image.createImage(logoPaths[logoTimings[logoIndex][0]]);
					} catch (IOException e) {
					}
				}
			}
	}
	
	/**
	 * Advances to the next slide once its time has passed; a slide with a background colour first
	 * frees all images up to itself. A failed image load, or running past the last row, sets
	 * running false, which ends the intro loop in run().
	 */
	public void updateSlides() {
		logoNow = System.currentTimeMillis();
		if (logoIndex < logoTimings.length) {
			if (logoTimings[logoIndex][2] == -1) {
				logoWaiting = false;
				return;
			}
			if (logoNow - logoStart > logoTimings[logoIndex][2]) {
				if (logoTimings[logoIndex][1] != -1) {
					for (int i = 0; i <= logoIndex; ++i) {
						logoImages[i] = null;
					}
				}
				++logoIndex;
				try {
					logoImages[logoIndex] = Image
							.createImage(logoPaths[logoTimings[logoIndex][0]]);
				} catch (Exception e) {
					running = false;
				}
				logoStart = System.currentTimeMillis();
			}
		} else {
			running = false;
		}
		repaint();
	}
	/**
	 * Fills the background when the slide has a colour, then places image 0 with its bottom at
	 * mid-screen, image 1 at the bottom edge, and others centred vertically, all centred
	 * horizontally.
	 */
	public void paintSlide(Graphics g,int imgId) {
		try {
			
			System.out.println("imgId:"+ imgId);
			if (logoTimings[imgId][1] != -1) {
				g.setColor(logoTimings[imgId][1]);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			switch (imgId) {
			case 0:
				g.drawImage(logoImages[imgId], screenWidth >> 1,
						screenHeight >> 1,
						Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 1:
				g.drawImage(logoImages[imgId], screenWidth >> 1,
						screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			default:
				g.drawImage(logoImages[imgId], screenWidth >> 1,
						(screenHeight - logoImages[imgId].getHeight()) >> 1,
						Graphics.TOP | Graphics.HCENTER);
				break;
			}
		} catch (Exception e) {
		e.printStackTrace();
		}
	}
	
/**
 * Sets up the animated logo (mode 2): loads the splash, sound prompt, background and logo frame
 * images from baseDir, plus a realized MIDI player at volume 60. A failed load stops the rest,
 * leaving those fields null.
 */
public void initLogo(int w,int h,boolean mirrored) {
		screenWidth=w;
		screenHeight=h;
		logoWidth=176;logoHeight=208;this.mirrored=mirrored;
		try {
			gameLogo=Image.createImage(baseDir+"/gameLogo.png");
			soundAsk=Image.createImage(baseDir+"/soundAsk.png");
			background = Image.createImage(baseDir+ "/bg.png");
			
			logoFrames = new Image[6];
			for (int i = 0; i < 6; ++i) {
				logoFrames[i] = Image.createImage(baseDir+ "/logo" + i + ".png");
			}
			
			logo51 = Image.createImage(baseDir + "/logo51.png");
			logo52 = Image.createImage(baseDir + "/logo52.png");
			logoPlayer = Manager
				.createPlayer(getClass().getResourceAsStream(
						baseDir + "/sound1.mid"), "audio/midi");
		logoPlayer.realize();
		VolumeControl vc = (VolumeControl) logoPlayer
				.getControl("VolumeControl");
		if (vc != null) {
			vc.setLevel(60);
		}
		} catch (Exception e) {System.out.println("there is a error when initSlots");
		}
	}

	/**
	 * Blocks until the intro ends. It shows a 2 s splash, then repaints every 200 ms until
	 * handleSoundKey clears soundAsking, then plays logoSteps, sleeping for column 6 of each step
	 * and at least frameDelay between steps. At step 0 the MIDI player starts or is closed
	 * according to soundEnabled. The finally block frees the assets and sets running false, so
	 * run() leaves its intro loop after one call.
	 */
	public void runLogoIntro() {

		try {
			if(logoSplash) {
				repaint();
				serviceRepaints();
				Thread.sleep(2000);
				logoSplash=false;	
			}
			while (soundAsking) {
				repaint();
				serviceRepaints();
				Thread.sleep(200);
			}
			
			while (logoRunning)
			{
				if (logoStep == 0) {
					try {

							if (soundEnabled) {
								if (this.logoPlayer != null) {
									this.logoPlayer.start();
								}
							} else {
								this.logoPlayer.close();
								this.logoPlayer = null;
							}

					} catch (Exception e) {
					}
				}
				
				repaint();
				serviceRepaints();
				Thread.sleep(logoSteps[logoStep][6]);
				++logoStep;
				
				// keep at least frameDelay between steps
				if (logoTime == 0) {
					logoTime = System.currentTimeMillis();
				} else {
					long timeLast = System.currentTimeMillis() - logoTime;
					if (timeLast < frameDelay) {
						Thread.sleep(frameDelay - timeLast);
					}
					logoTime = System.currentTimeMillis();
				}
					// With logoRunning false, paintLogoFrame draws plain black, so logoStep is no
					// longer used as an index.
					if (logoStep >= logoSteps.length) {
						if (gameLogo != null) {							
							gameLogo = null;
						System.out.println("gamelogo == null");							
						}
						if (soundAsk != null) {							
							soundAsk = null;
						System.out.println("soundask == null");							
						}
						logoRunning = false;
						Thread.sleep(500);
					}
			
			}
		} catch (Exception e) {
			return;
		} finally {
			releaseLogo();
			running = false;
		}
	}
	
	/**
	 * Answers the sound prompt: left enables sound and right disables it, swapped when mirrored.
	 * Either key ends the prompt, letting runLogoIntro start the animation.
	 */
	public void handleSoundKey(int keyCode,int keyLeft,int keyRight) {
		int left=keyLeft;
		int right=keyRight;
		if (mirrored) {
			int t = left;
			left = right;
			right = t;
		}
		if (soundAsking) {
			if (keyCode == left) {
				soundEnabled=true;
				logoRunning=true;
				soundAsking=false;
			} else if (keyCode == right) {
				soundEnabled=false;
				logoRunning=true;
				soundAsking=false;
			}
		}
	}
	/**
	 * Draws the current intro phase. During the animation it translates the graphics to centre the
	 * 176x208 logo area, draws the three columns of logoSteps[logoStep], and translates back. For
	 * example, on 240x320 it shifts by (32, 56) and then by (-32, -56).
	 */
	public void paintLogoFrame(Graphics g) {
		if(logoSplash) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth,screenHeight);
			g.drawImage(gameLogo, screenWidth/2, screenHeight/2, Graphics.VCENTER|Graphics.HCENTER);
			return;
		}
		if (soundAsking) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(gameLogo, screenWidth/2, screenHeight/2, Graphics.VCENTER|Graphics.HCENTER);
			g.drawImage(soundAsk, 0,screenHeight,Graphics.BOTTOM|Graphics.LEFT);	
			return;
		}
		if (logoRunning) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.translate((screenWidth-logoWidth)/2, (screenHeight-logoHeight)/2);
			g.setClip(0, 0, logoWidth, logoHeight);
			g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
			g.setColor(0xffffff);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			g.drawImage(background, 0, 0, 0);
			for (int i = 0; i < 3; ++i) {
				if (logoSteps[logoStep][i * 2] != -1) 
				{					
					int startX = sceneX[i];
					// Ids 3 and 4 are drawn at the first and third columns' x, whichever column
					// holds them.
					if (logoSteps[logoStep][i * 2] == 3)
					{
						startX = sceneX[0];
					}else if (logoSteps[logoStep][i * 2] == 4)
						{
						startX = sceneX[2];
					}
					if (logoSteps[logoStep][i * 2] == 5) {
						int[] cuts= {0,-1,-1};
						
						// For id 5, offset logo5Codes[0] draws logo51, [1] draws logo frame 5, [2]
						// draws logo52 and [3] draws nothing. cuts moves the last two columns 1 px
						// left.
						if (logoSteps[logoStep][i * 2 + 1] == logo5Codes[0]) 
						{
							g.drawImage(logo51, startX+cuts[i], 73, Graphics.TOP
									| Graphics.HCENTER);
						} else if (logoSteps[logoStep][i * 2 + 1] == logo5Codes[1])
						{
							
							g.drawImage(logoFrames[logoSteps[logoStep][i * 2]],
									startX, 100, Graphics.HCENTER
											| Graphics.VCENTER);
						} else if (logoSteps[logoStep][i * 2 + 1] == logo5Codes[2]) 
						{
							g.drawImage(logo52, startX+cuts[i], 72, Graphics.TOP
									| Graphics.HCENTER);
						}
					}
					else {
						// Ordinary ids draw logoFrames[id] centred at y = 100 plus the step's
						// offset.
						g.drawImage(logoFrames[
								logoSteps[logoStep][i * 2]], startX,
								(logoSteps[logoStep][i * 2 + 1])+100, Graphics.HCENTER
										| Graphics.VCENTER);
					}
				}
			}
			g.translate((logoWidth-screenWidth)/2, (logoHeight-screenHeight)/2);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}
	}

	/**
	 * Drops the intro images and closes the player; the splash and prompt images are cleared by
	 * runLogoIntro.
	 */
	public void releaseLogo() {
		background = null;
		logoFrames = null;
		logo51 = null;
		logo52 = null;
		try
		{
			if (logoPlayer != null)
			{
				logoPlayer.close();
				logoPlayer = null;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Any non-zero key unpauses and dismisses the notice that paint shows while splashShown is
	 * set.
	 */
	void resetState(int key) {
		if (key !=0) {
			paused=false;
			splashShown=false;
		}
	}
    
    
    /**
     * Thread body in two phases: the intro loop runs until running is false, then the game loop
     * runs until finished. The setup between them must run only once, since texts[3] is cleared
     * after being wrapped.
     */
    public void run() {

		while (running) {
			if (paused) {
				// While paused, the loop repeats at once without updating or drawing.
				continue;
			}
			
			updateLogoMode();
			refresh();
		}

		loadPanels();
		loadMenus();
		helpLines = wrapText(texts[3], screenW - 8);
		texts[3] = null;

		// The level count comes from resourceTables[5], or 0 when that table is absent.
		game = new JigsawGame(this, resourceTables[5] == null ? 0 : resourceTables[5].length);
		loadSpriteSet(6, game.arrowSprites, true);
		gameState = stateTitle;
		
		refresh();

		try {
			long time = System.currentTimeMillis();
			// Each pass handles one state; menus and dialogs block inside it, and the pacing below
			// pads the pass to 50 ms.
			while (!finished) 
			{
				if (paused) {
					pause(50);
				} else {
					switch (gameState) {
					case stateInit:
						if (confirmSound())
						{
							SoundManager.playing = true;
							SoundManager.playTrack(0, true, false);
							gameState = stateTitle;
						}
						else
						{
							SoundManager.playing = false;
							SoundManager.stopMusic();
							gameState = stateTitle;
						}
						refresh();
						break;
						
					case stateMenu: // menu 
						if (SoundManager.playing)
						{
							SoundManager.playTrack(0, true, false);
						}else {
							SoundManager.stopMusic();
						}
						fromMenu = false;
						showRetryPrompt=false;
						// The main menu is shown with 5 rows at y 75 and cannot be cancelled; the
						// chosen index goes to handleMainMenu.
						handleMainMenu(runMenu(splitLines(texts[0]), 5, -1, 75, false));
						
						refresh();
						resetKeys();
						break;
	
					case stateGame: // game
						int key = pollKey();
						// While hidden, only key 5 is handled: it unhides and resumes music, and
						// processInput is not called.
						if (hiddenInGame) {
							switch (key) {
							case KEY_NUM5:
								hiddenInGame = false;

								if (SoundManager.playing && !hiddenInGame) {
									SoundManager.playTrack(SoundManager.currentTrack, true,false);
								}
								resetKeys();

								break;
								default:
								break;
							}
							break;
						}
						 // processInput returning true ends play and returns to the menu with the
						 // panels reloaded.
						 boolean stop=game.processInput(key);
						 
						 if(!stop){
							 key=pollKey();
						 }
						 if(stop)
						 {
							 inLevelMenu = false;
							 gameState = stateMenu;
							 loadPanels();
						 }else if (key != 0 && !game.isOutsidePlay() && !game.showingScore && !game.timeUp && null == helpPages && wrappedLines ==null) {
						 switch (key) {
							case -9:
							case -6:
							 fromMenu = true;
							 handlePauseMenu(runMenu(splitLines(texts[1]), 0, -1, -1, true));
							 resetKeys();
							 break;
							}
						 }
						break;
					case stateTitle:
						// Music is re-applied from soundEnabled on every title frame; key 5 moves
						// to the menu.
						if (soundEnabled)
						{
							SoundManager.playing = true;
							SoundManager.playTrack(0, true, false);
							gameState = stateTitle;
						}
						else
						{
							SoundManager.playing = false;
							SoundManager.stopMusic();
							gameState = stateTitle;
						}
						
						stateTicks++;
						switch (pollKey())
						{
						case KEY_NUM5:
							gameState = stateMenu;
							resetKeys();
							break;
						}
						refresh();
						break;
					case stateMoreGames:
						SoundManager.stopMusic();
						refresh();
						pause(50);

						int fx = pollKey();
						// In the more-games state, key 5 returns to the menu and resumes the
						// current track.
						if (showRetryPrompt)
						{
							switch (fx)
							{
							case KEY_NUM5:
								showRetryPrompt = false;
								if ((SoundManager.playing) && (showRetryPrompt == false))
								{
									SoundManager.playTrack(SoundManager.currentTrack, true, false);
								}
								gameState = stateMenu;
								resetKeys();
								break;
							}
							
						}
							break;
						}
				}
				SoundManager.updateFade();

				 // Sleeps for the rest of a 50 ms frame; passes that took longer are not padded.
				 if(System.currentTimeMillis()-time<50)
				 {
					 pause(50-(int)(System.currentTimeMillis()-time));
				 }
				 time = System.currentTimeMillis();
				 frameCounter++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
    
    /**
     * Calls SoundManager.loadEffect for 10 to 12 and loads the UI sprite sets by fixed set
     * numbers, counting their images without loading them; a later sweep loads them.
     */
    public void loadMenus() {
		SoundManager.loadEffect(10);
		SoundManager.loadEffect(11);
		SoundManager.loadEffect(12);
		loadSpriteSet(5, buttonSprites, false);
		loadSpriteSet(4, cursorSprites, false);
		loadSpriteSet(45, listSprites, false);
		loadSpriteSet(32, objectList, false);
		loadSpriteSet(35, backSprites, false);
		loadSpriteSet(51, exitSprites, false);
		loadSpriteSet(53, bottomSprites, false);

	}
	/**
	 * Scrolls a page with up and down over size positions, without wrapping, until select or a
	 * right soft key sets gameState to nextState.
	 */
	private void runListMenu(int size, byte nextState) {
		// init
		pageIndex = (short) size;
		selectedIndex = 0;
		// loop
		boolean cont = true;
		frameCounter = 0;
		refresh();
		while (cont) {
			int key = pollKey();
			// process key
			if (key != 0) {
				selectedIndex = stepIndex(selectedIndex, size, key,
						0x02);
				switch (key) {
				case -8:
				case -7:
				case KEY_NUM5:
					cont = false;
					gameState = nextState;
					resetKeys();
					game.dirtyFlags = (byte) 0x7F; // all flag
					break;
				}
				refresh();
			}
			frameCounter++;
			pause(50);

		}
	}
	/**
	 * Handles a pause menu choice: 0 resumes play through game.onStep, 1 asks about sound, 2 and 3
	 * show the help and about pages, and 4 leaves after game.confirmLeave. After 1, 2 and 3 it
	 * shows the pause menu again and recurses on the new choice, so each such visit adds a stack
	 * frame. If hiddenInGame is set, it only unhides and resumes music.
	 */
	private void handlePauseMenu(int choice) {
		if (hiddenInGame == true) {
			hiddenInGame = false;

			if (SoundManager.playing && !hiddenInGame) {
				SoundManager.playTrack(SoundManager.currentTrack, true, false);
			}
			return;
		}
		switch (choice) {
		case 0:
			fromMenu = false;
			game.onStep(choice);
			break;
		case 1:
			if (confirmSound()) 
			{
        		SoundManager.playing = true;
                SoundManager.playTrack(SoundManager.currentTrack, true, false);
        	}
        	else 
        	{
        		SoundManager.playing = false;
        		SoundManager.stopMusic();
            }
			handlePauseMenu(runMenu(splitLines(texts[1]), 0, -1, -1, true));
			fromMenu = false;
			break;
		case 2:
			byte prv = gameState;
			// gameState 5 makes paint draw helpLines with drawMenuBox; runListMenu restores prv
			// when the page closes.
			gameState = 5; // help page
			// scroll list menu
			int ic = helpLines.length + 5
					- screenH / lineHeight;
			if (ic < 0) {
				ic = 0;
			}
			runListMenu(ic, prv);
			handlePauseMenu(runMenu(splitLines(texts[1]), 0, -1, -1, true));
			break;
		case 3:
			prv = gameState;
			gameState = 6; // about page
			// scroll list menu
			ic = splitLines(texts[2]).length + 5
					- screenH / lineHeight;
			if (ic < 0) {
				ic = 0;
			}
			runListMenu(ic, prv);
			handlePauseMenu(runMenu(splitLines(texts[1]), 0, -1, -1, true));

			break;
		case 4:
			if (game.confirmLeave(true))
			{
				game.releaseGameSprites();
				inLevelMenu = false;
				loadPanels();
				game.scrollX = 0;
				game.scrollY = 0;
				gameState = stateMenu;
			}
			fromMenu = false;
			break;
		default:
			break;
		}
	}
	public void returnToMenu() {
		game.releasePlaySprites();
		inLevelMenu = false;
		loadPanels();
		gameState = stateMenu;
		playSound(0);
	}
	/**
	 * Acts on the main menu index. Case 0 continues a saved game when one exists, otherwise shows
	 * getText(4, 2) and starts a new game; case 1 asks before overwriting a save. Case 3 opens
	 * platformUrl and shows the retry prompt in stateMoreGames. Case 7 only raises showExitPrompt,
	 * which keyPressed then answers.
	 */
	private void handleMainMenu(int action) {
		switch (action) {
			case 0:// resume
			{
				if (game.hasSave())
				{
					refresh();
					clearCurrent();
					gameState = stateGame;
					game.answerRevealed = false;
					fromMenu = false;
					game.resume();
					break;
				}
				game.answerRevealed = false;
				fromMenu = false;
				showTextBox(getText(4, 2), null);
				enterGame();
			}
			break;
		case 1:// new game
			{ 
				game.answerRevealed = false;
				fromMenu = false;
				if (game.hasSave() && !confirmText(getText(6, -1))) 
				{
				return;
				}
				enterGame();
			}
		break;
		case 2:
			{ 
				refresh();

				clearCurrent();
				game.answerRevealed = false;
				fromMenu = false;
				gameState = stateGame;
				game.startGame();
				playSound(3);
			}
		break;
		case 3:// get other games
			try {
				try {
					CatMID.instance.platformRequest(platformUrl);
				} catch (Exception ex) {}
				showRetryPrompt = true;
				gameState = stateMoreGames;
			} catch (Exception exf) {	
			}
			break;
			case 4:// sound
				if (confirmSound()) 
				{
	        		SoundManager.playing = true;
	                SoundManager.playTrack(SoundManager.currentTrack, true, false);
	        	}
	        	else 
	        	{
	        		SoundManager.playing = false;
	        		SoundManager.stopMusic();
	            }
			break;

		case 5: // help
			byte prv = gameState;
			gameState = 5;

			int ic = helpLines.length + 5 - screenH
					/ lineHeight;
			if (ic < 0) {
				ic = 0;
			}

			runListMenu(ic, prv);
			break;
		case 6:// about
			prv = gameState;
			gameState = 6;

			ic = splitLines(texts[2]).length + 5 - screenH
					/ lineHeight;
			if (ic < 0) {
				ic = 0;
			}

			runListMenu(ic, prv);
			break;
		case 7:// exit
			showExitPrompt = true;
			
			break;
		}
	}
	/**
	 * 進入遊戲
	 */
	public void enterGame()
	{
		refresh();
		clearCurrent();
		gameState = stateGame;
	     game.restartGame();
	}
   /**
    * 遊戲音效
    * @param num 音效id
    */
	public void playSound(int num) {
		if (SoundManager.playing)
		{
			SoundManager.playTrack(num, true, false);
		}
		else
		{
			SoundManager.stopMusic();
		}
	}
	/**
	 * Only the title set passes adj true, so this call sweeps and loads every counted image,
	 * including those of sets loaded earlier with false. The loading screen appears only once
	 * gameState is past the splash states.
	 */
	public void loadPanels() {
		loadSpriteSet(47, numberImage, false);
		loadSpriteSet(46, menuSprites, false);
		loadSpriteSet(1, titleSprites, true);
	}
	public void clearCurrent() {
		// The title set's counts are lowered, and its images are freed at the next sweep.
		releaseVector(titleSprites);
	}
	private void drawMessage(Graphics g) {
		if (messageLines != null) {
			drawMessageBox(g, messageLines, menuX, menuY, optionCount, frameCounter);
		}
	}
	/**
	 * Takes its direction from game.randomInt(4) and animates black stripes. For positive v they
	 * shrink from 9 px by v per 10 ms frame and are then removed; v = 3 gives 9, 6, 3, 0. For
	 * negative v they grow from 1 px until wider than 10 and stay on screen, since slideDirection
	 * is left set.
	 */
	void slideStripes(int v) {
		slideDirection = (byte) game.randomInt(4);
		if (v > 0) {
			slideOffset = 9;
			while (slideOffset >= 0) {
				game.dirtyFlags = (byte) 0x7F;
				
				refresh();
				pause(10);
				slideOffset -= v;
			}
			slideDirection = -1;
			game.dirtyFlags = (byte) 0x7F;
		}else {
			slideOffset = 1;
			while (slideOffset <= 10) {
				
				refresh();
				pause(10);
				slideOffset -= v;
				}
			}
	}
    
    /**
     * Draws the intro while running, otherwise the current state, then layered overlays in order.
     * The loading screen, help or text box is drawn (only the first that applies), then stripes,
     * the hidden or retry screen, the exit prompt and the last screen, each later one covering the
     * earlier.
     */
    protected void paint(Graphics g) {
    	if (running && splashShown) {
			
		g.setColor(0);
		g.fillRect(0, 0, screenW, screenH);
		g.setColor(0xFFFFFF);
		g.setClip(0, 0, screenW, screenH);
		g.drawString("按任意键继续", screenW / 2, screenH / 2, Graphics.HCENTER | Graphics.BOTTOM);
		return;
    	}else if(running){

    		paintLogo(g);

    		return;
    	}
		
        g.setFont(menuFont);

        switch (gameState) {
        
		case stateSplash:
		case stateInit:
			drawSprite(g, titleSprites, screenW/2, screenH/2, 1, -1, screenW, screenH);
			break;
		case 5:// help page
			drawMenuBox(g, 4, 0, screenW - 8, screenH,  helpLines, selectedIndex, null);
			drawSprite(g, cursorSprites, screenW - 4, screenH - 1, 1, 2, screenW, screenH);
			drawSprite(g, game.arrowSprites, screenW/2-6-10, screenH -25, 2, 0, screenW, screenH);
			drawSprite(g, game.arrowSprites, screenW/2-6+10, screenH-25, 2, 1, screenW, screenH);
			break;
		case 6:// about page
			// The about text is split again on every paint.
			drawMenuBox(g, 4, 0, screenW - 8, screenH,  splitLines(texts[2]), selectedIndex,
					null);	
			drawSprite(g, cursorSprites, screenW - 4, screenH - 1, 1, 2, screenW, screenH);
			break;
		case stateMenu: //Main Menu
			g.setClip(0, 0, screenW, screenH);
			if (titleSprites.size() > 0) {
				g.setColor(70, 189, 235);
				g.fillRect(0, 0, screenW, screenH);
				drawSprite(g, titleSprites, screenW / 2, screenH / 2, 0, -1, screenW, screenH);
			}
			if (gameState == stateMenu) {
				drawMessage(g);
			}
			break;
            
		case stateGame: // game
			// The game draws only while inLevelMenu is set. The menu layer is skipped when the
			// game reports isOutsidePlay and no menu is open.
			if (inLevelMenu) {
				game.paint(g);
			}
			if (game.isOutsidePlay() && messageLines ==null)
			{
				break;
			}
			drawMessage(g);
			break;
		case stateTitle:
			g.setColor(70, 189, 235);
			g.fillRect(0, 0, screenW, screenH);
			drawSprite(g, titleSprites, screenW/2, screenH/2, 1, -1, screenW, screenH);
			String text="按5键进入游戏";
			int tw=menuFont.stringWidth(text);
			drawText(text, (screenW-tw)/2, screenH-90, g, 0x05293D, 0xCFCFCF);
			break;
		default:
			break;
		}
		if (loadProgress > 0 && active) {
			drawLoading(g);
		} else if (null != helpPages) {
			drawHelp(g);
		} else if (wrappedLines != null) {
			int x = (screenW - boxWidth) / 2; 
			int y = boxY;
			int maxY = y + boxHeight;
			drawMenuBox(g, x, y, boxWidth, boxHeight, wrappedLines,
					selectedIndex, choiceBounds);
			g.setClip(x, y, boxWidth, boxHeight);
			if (choices != null) {
				// items below the text, inside the box
				int iy = (y + (wrappedLines.length * lineHeight)) + 2;
				int cx = x + boxWidth / 2;
				for (int i = 0; i < choices.length && iy < maxY; ++i) {
					int sx = menuFont.stringWidth(choices[i]);
					sx /= 2;
					drawText(choices[i], cx - sx, iy, g,
							(i == selectedChoice ? 0x9200B1 : 0x700088),
							0xCFCFCF);
					iy += lineHeight;
				}

			}
			int y1 = maxY - 2;
			g.setClip(0, 0, screenW, screenH);
			String[] temp = splitLines(texts[5]);
			// With no flags, the cursor blinks: frameCounter / 3 % 3 hides it for 3 of every 9
			// frames.
			if ((boxFlags & 0x07) == 0 && frameCounter / 3 % 3 != 0)
			{
				drawSprite(g, cursorSprites, screenW-1, maxY+2, 1, 3, screenW, screenH);
			}

			if ((boxFlags & 0x04) == 0x04) {
				drawRight(g, 6, y1 - 4);
			}
			if ((boxFlags & 0x02) == 0x2) {
				drawRight(g, 6, y1 - 4);
			}
			if ((boxFlags & 0x01) == 0x01) {
				drawAt(g, 6, y1 - 4);
			}

		}
		if (slideDirection >= 0) {
			boolean process = true;
			int ox = 0;
			int oy = 0;
			int ow = 0;
			int oh = 0;
			int cx = 0;
			int cy = 0;
			int cw = 0;
			int ch = 0;
			int fy = 0;
			// Bands are spaced 10 px apart, each slideOffset thick. The last one is drawn when fy
			// + 10 reaches the screen size, giving 24 bands across a width of 240.
			while (process) {
				switch (slideDirection) {
				case 1:
				case 3:
					if (fy + 10 >= screenH) {
						process = false;
					}
					oy = (slideDirection == 1 ? fy : screenH - fy
							- slideOffset);
					ox = 0;
					ow = screenW;
					oh = slideOffset;
					break;
				default: 
					if (fy + 10 >= screenW) {
						process = false;
					}
					ox = (slideDirection == 0 ? fy : screenW - fy
							- slideOffset);
					oy = 0;
					ow = slideOffset;
					oh = screenH;
					break;
				}
				g.setColor(0);
				g.fillRect(ox, oy, ow, oh);
				fy += 10;
			}

		}
		if (hiddenInGame || showRetryPrompt) {
			g.setColor(0);
			g.fillRect(0, 0, screenW, screenH);
			drawSprite(g, exitSprites, screenW/2, screenH/2, 0, -1, screenW, screenH);
			g.setColor(0xFFFFFF);
			g.drawString("按5键回到游戏", (screenW/2), screenH-GameConfig.fontHeight*2,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (showExitPrompt||exitRequested) {
			// The exit and last-screen images are loaded on first use and kept in static fields;
			// cancelling the exit prompt clears exitImage.
			if (exitImage == null) {
				try {
					exitImage = Image.createImage(baseDir+ "/exit.png");
				} catch (Exception ex) {
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, screenW, screenH);
			g.setClip(0, 0, screenW, screenH);
			g.drawImage(exitImage, 0, screenH, 
					Graphics.BOTTOM | Graphics.LEFT);
		}
	    if (showLastScreen) {
			if (lastImage == null) {
				try {
					lastImage = Image.createImage(baseDir+ "/last.png");
				} catch (Exception ex) {
				}
			}
			g.setColor(0);
			g.fillRect(0, 0, screenW, screenH);
			g.setClip(0, 0, screenW, screenH);
			g.drawImage(lastImage, 0, screenH, 
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	
	/**
	 * Shows the progress number with part 10 of numberImage frame 0 drawn beside it.
	 */
	public void drawLoading(Graphics g) {
		g.setColor(0x055D8A);
		g.fillRect(0, 0, screenW, screenH);
		drawSprite(g, menuSprites, screenW/2, screenH/2, 0, 0, screenW, screenH);
		drawSprite(g, numberImage, screenW/2+10, screenH/2-6, 0, 10, screenW, screenH);
		drawNumber(g,loadProgress, screenW/2+6, screenH/2-6, numberImage, 0);
	}
    
	/**
	 * Clears the latch, so a key held before a blocking loop is not taken as input inside it.
	 */
	protected void resetKeys() {
		releaseFlag = 0;
		keyCode = 0;
		keyDelay = 0;
		repeatTimer = 0;
	}
	
	/**
	 * Returns the latched key on every call until a release has been flagged. That call still
	 * returns the key, then clears the latch and sets repeatTimer to 16, so a press shorter than
	 * one frame is still seen once.
	 */
	protected int pollKey() {
		int key = 0;
		if (repeatTimer > 0) {
			repeatTimer--;
		}
		if (keyDelay > 0) {
			keyDelay--;
			key = 0;
		} else if (keyCode != 0) {
			key = keyCode;
			if (keyDelay < 0) {
				keyDelay = 0;
			}
		}
		if (releaseFlag != 0) {
			releaseFlag = 0;
			keyCode = 0;
			keyDelay = 0;
			repeatTimer = 16;
		}
		return key;
	}
	
	/**
	 * Only flags the release when a key is latched; the clearing itself happens in pollKey.
	 */
	protected void keyReleased(int keyCode) { 
		if (this.keyCode  != 0) {
			releaseFlag = -1;
			if (repeatTimer <= 0) {
				repeatTimer = 8;
			}
		}
	}
	
	/**
	 * Routes keys by screen. During the intro they go only to handleLogoKey, with -6 as left and
	 * -7 as right; while loading they are dropped. Under the exit prompt and the last screen, -6,
	 * -21 or 0x15 accept and -7, -22 or 0x16 decline. Otherwise the normalised key is latched for
	 * pollKey.
	 */
	protected void keyPressed(int key) {
		// While the press-any-key notice shows, the key only dismisses it and reaches the logo
		// handler as 0.
		if (running && splashShown) {
			resetState(key);
			key=0;
		}
		if (running) {
			handleLogoKey(key, -6, -7);
			return;
		}
		if (loadProgress >-1) {
			return;
		}
		if (showExitPrompt||exitRequested) {
			if (key == -6 || key == -21 || key == 0x0015) 
			{
				// With exitRequested set the app quits at once; a plain exit prompt first shows
				// the last screen.
				if(exitRequested){
					SoundManager.stopMusic();
					finished = true;
					CatMID.quit();
				}else{
					showLastScreen = true;
					showExitPrompt =false;
				}
				return;
				}
			if (key == -7 || key == -22 || key == 0x0016) 
				{
					gameState = stateMenu;
					exitImage=null;
					showExitPrompt =false;
					exitRequested=false;
					return;
				}
			}
		
		if (showLastScreen) {
			if (key == -6 || key == -21 || key == 0x0015) 
			{
				try {
					try {
						CatMID.instance.platformRequest(platformUrl);
						CatMID.instance.destroyApp(true);
					} catch (Exception ex) {
					}
					CatMID.instance.notifyDestroyed();// Exit
				} catch (Exception ex) {
				}
				return;
			}
			if (key == -7 || key == -22 || key == 0x0016) 
			{
				try {
					finished=true;
                    CatMID.quit();						               
				} catch (Exception ex) {
				}
				return;
			}
		}
		
		// Only fire is remapped, from -5 to KEY_NUM5, so the fire key and '5' act the same everywhere.
		// All other codes pass through unchanged.
		int k = normalizeKey(key);
		// Pressing the latched key again changes nothing; a different key replaces it.
		if (keyCode != k) {
			if (keyCode == 0 && repeatTimer <= 0) {
				// is first key, and delay repeat has ended
				keyDelay = -1;
			} else {
				keyDelay = 0; 
			}
			releaseFlag = 0;
			keyCode = k;
		} 
	}

	/**
	 * The locals name the game-action codes used throughout the class: -1 up, -2 down, -3 left, -4
	 * right, -5 fire, and -6 and -7 the soft keys.
	 */
	public int normalizeKey(int i) {
		int softLeft = -6, softRight = -7, up = -1, down = -2, left = -3, right = -4, fire = -5;
		if (i == softLeft)
			i = -6;
		else if (i == softRight)
			i = -7;
		else if (i == up)
			i = -1;
		else if (i == down)
			i = -2;
		else if (i == left)
			i = -3;
		else if (i == right)
			i = -4;
		else if (i == fire)
			i = KEY_NUM5;
		return i;
	}
	/**
	 * Sets paused, which the run loops check between passes, and stops music. hiddenInGame is set
	 * only during play, so on return the resume screen waits for key 5.
	 */
	protected void hideNotify() 
    {
    	paused = true;
       if(stateGame == gameState )
        {
          hiddenInGame = true;
        }
       SoundManager.stopMusic();
      }
    /**
     * Music resumes at once unless hiddenInGame is set, in which case it waits for key 5.
     */
    protected void showNotify() 
    {
    	paused = false;
   	 if (game != null) {
		 game.dirtyFlags = (byte) 0x7F;
	 }
	 
       if ((SoundManager.playing) && (hiddenInGame ==false))
       {
      	 SoundManager.playTrack(SoundManager.currentTrack, true, false);
       }
    }
	
    /**
     * The last part of a shape is a flag when its top two bits are 10, as in 0x80000005; the whole
     * value is returned, otherwise -1.
     */
    public int getShapeFlag(int idx) {
		int j = shapeParts[idx].length - 1;
		int k = shapeParts[idx][j];
		if ((k >> 30) == -2) {
			return k;
		}
		return -1;// not flag
	}
	
	/**
	 * Negative indices give 0.
	 */
	public int getValue(int idx) {
		return idx < 0 ? 0 : (values[ idx ]);
	}
	/**
	 * Loads UI set dn into cache slot sn together with its images; both indices must be below
	 * spriteCaches.length, or false is returned.
	 */
	public boolean loadSpriteCache(int sn, int dn) {
		if (sn < 0 || dn < 0 || sn >(spriteCaches.length-1) || dn >(spriteCaches.length-1))
		{
			return false;
		}
		loadSpriteSet(dn, spriteCaches[sn], true);
		return true;
	}
	
	/**
	 * Returns 0 for null or unloaded sets, else the length of the frame table in element 1.
	 */
	public int getFrameCount(Vector v1) 
	{
		if ((null == v1) || (v1.size() < 2))
		{
			return 0;
		}
		return ((short[]) v1.elementAt(1)).length;
	}
	
	
	// quick read widget value
	short[] spritePosition(short[] animPtr, Vector v, int x, int y, int idx, int part) {
		// Without animPtr, the frame table comes from element 1 of v. The result is the offset
		// point of part in frame idx, so part must not be negative.
		if (animPtr == null) {
			if (v.size() < 2) {
				return null;
			}
			animPtr = (short[]) v.elementAt(1);
		}
		int shapes[] = shapeParts[animPtr[idx % animPtr.length]];
		if (shapes.length <= 0)
			return null;
		// check part
		if (part > shapes.length - 1)
			return null;
		// get position
		int ox = (shapes[part] >> 10 & 0x3FF) - 512;
		int oy = (shapes[part] & 0x3FF) - 512;
		short[] pos = new short[2];
		pos[0] = (short) (ox + x);
		pos[1] = (short) (oy + y); // offset position
		return pos;
	}
	
	
	// quick read widget value
	short[] spriteSize(short[] animPtr, Vector v, int x, int y, int idx, int part) {
		// Each matching tile part overwrites rect through tileBounds, so with part < 0 the size is
		// that of the last tile part only; the calls in this class pass part 0. If no tile part
		// matches, the size is 0x0.
		short[] rect = { 0, 0, 0, 0 };
		if (animPtr == null) {
			if (v.size() < 2) {
				return null;
			}
			animPtr = (short[]) v.elementAt(1);
		}
		int shapes[] = shapeParts[animPtr[idx % animPtr.length]];
		// check part
		if (shapes.length <= 0)
			return null;
		// check part
		if (part > shapes.length - 1)
			return null;
		// get size
		for (int i = 0; i < shapes.length; ++i) {
			// masked
			if (part < 0 || i == part) {
				if (shapes[i] >= 0) {
					int k = shapes[i] >> 20 & 0x7FF;
					int ox = (shapes[i] >> 10 & 0x3FF) - 512;
					int oy = (shapes[i] & 0x3FF) - 512;
					tileBounds(x + ox, y + oy, k, rect);
				}
			}
		}
		short[] sz = new short[2];
		sz[0] = (short) (rect[2] - rect[0]); // width
		sz[1] = (short) (rect[3] - rect[1]); // height
		return sz;
	}

	/**
	 * These button helpers place frames of buttonSprites near the screen's bottom corners, sized
	 * by frame 0 part 0, and draw nothing while help pages are open. drawTop uses frame 4 at the
	 * lower right.
	 */
	public void drawTop(Graphics g) {
		if(null!=helpPages)
		{
			return;
		}
		short[] sz = spriteSize(null, buttonSprites, screenW/2, screenH/2, 0, 0);
		drawSprite(g, buttonSprites, screenW  - sz[0], screenH  - sz[1], 4, -1, screenW, screenH);
	}
	
	public void drawBottom(Graphics g) {
		if(null!=helpPages)
		{
			return;
		}
		short[] sz = spriteSize(null, buttonSprites, screenW/2, screenH/2, 0, 0);
		drawSprite(g, buttonSprites, 0, screenH  - sz[1], 0, -1, screenW, screenH);
		if(null==helpPages)
		{
			drawSprite(g, buttonSprites, screenW - sz[0], screenH  - sz[1], 4, -1, screenW, screenH);
		}
		
	}
	
	public void drawLeft(Graphics g) {
		if(null!=helpPages)
		{
			return;
		}	
		short[] sz = spriteSize(null, buttonSprites, screenW/2, screenH/2, 0, 0);
		drawSprite(g, buttonSprites, 0 , screenH  - sz[1], 2, -1, screenW, screenH);
	}
	
	/**
	 * Draws frame 6 with its bottom at oy; drawRight below draws frame 9 inset ox from the right
	 * edge.
	 */
	public void drawAt(Graphics g, int ox, int oy) {
		if(null!=helpPages)
		{
			return;
		}	
		short[] sz = spriteSize(null, buttonSprites, screenW/2, screenH/2, 0, 0);
		drawSprite(g, buttonSprites,ox, oy-sz[1], 6, -1, screenW, screenH);
	}
	
	public void drawRight(Graphics g, int ox, int oy) {
		if(null!=helpPages)
		{
			return;
		}
		short[] sz = spriteSize(null, buttonSprites, screenW/2, screenH/2, 0, 0);
		drawSprite(g, buttonSprites, screenW  - sz[0]-ox, oy-sz[1], 9, -1, screenW, screenH);
		}
	
	public void drawCenter(Graphics g) {
		if(null!=helpPages)
		{
			return;
		}
		short[] sz = spriteSize(null, buttonSprites, screenW/2, screenH/2, 0, 0);
		drawSprite(g, buttonSprites, 0, screenH  - sz[1], 0, -1, screenW, screenH);
		}
	
	/**
	 * Slot 1 sets up the timed slides, and slot 2 the animated logo, which also points baseDir at
	 * its folder. Any other slot sets up no intro, so run() keeps calling refresh until something
	 * clears running.
	 */
	public void setLogoMode(int w, int h, boolean mirrored, int slot) {
		logoMode = slot;
		switch (logoMode) {
		case 1:
			initSlides(w, h, mirrored);
			break;
		case 2:
			baseDir ="/slotsLogo";
			initLogo(w, h, mirrored);
			break;
		}
	}
	/**
	 * In mode 2 a single call blocks until the whole intro ends.
	 */
	public void updateLogoMode() {
		switch (logoMode) {
		case 1:
			updateSlides();
			break;
		case 2:
			runLogoIntro();
			break;
		}
	}
	public void handleLogoKey(int keyCode, int keyLeft, int keyRight) {
		switch (logoMode) {
		case 1:
			handleSlideKey(keyCode,keyLeft,keyRight);
			break;
		case 2:
			handleSoundKey(keyCode,keyLeft,keyRight);
			break;
		}
	}
	public void paintLogo(Graphics g) {
		switch (logoMode) {
		case 1:
			paintSlide(g,logoIndex);
			break;
		case 2:
			paintLogoFrame(g);
			break;
		}
	}
}
