/*
 * Runs the front-end menu as a state machine keyed by the screen field. Its screens are timed
 * splash pages, a music prompt, a language list, the main option list, scrolling text pages and a
 * stage-select wheel, and on screen 12 list events are forwarded to the game. Apart from the
 * constructor, only changeScreen assigns screen, and it prepares soft keys, fades, dialogs and
 * touch pads for the new one. Each frame the owner calls update(elapsed) to advance timers,
 * overlay animations and the drifting icons, then paint(Graphics) to draw. Key codes arrive
 * through handleCommand, and the OptionMenu reports list changes back through paint(events, group,
 * id, value). loadResources must run its steps in order first, and release clears the static game
 * reference that every instance shares.
 */
import java.util.Random;
import app.ui.Graphics;
import app.ui.Image;
import app.platform.system.SystemSettings;

public final class MainMenu implements Paintable
{
	/**
	 * Holds one x,y pair per icon at indices i<<1 and (i<<1)+1. Each update on an icon screen adds
	 * game.deltaX and game.deltaY to every pair, and loadResources case 7 seeds each y with the
	 * screen height minus the bottom band height.
	 */
	private int[] spriteOffsets;
	/**
	 * Holds the animation id of each icon slot. randomizeIcon keeps the ids pairwise distinct
	 * within 15..25, and -1 marks a slot not yet chosen while loading.
	 */
	private int[] spriteIds;
	/**
	 * buttonLayout holds seven pairs but wheelLayout only six, and drawIcons loops over pairs, so
	 * screen 11 draws six icons and the other icon screens draw seven.
	 */
	private static final int ICON_COUNT = 7;
	/**
	 * Counts the frames during which the pressed-arrow sprite is still drawn on screen 11. A press
	 * sets it to 4 and each paint takes one off, so the highlight lasts four frames.
	 */
	private int leftArrowTimer;
	private int rightArrowTimer;
	private Image stageSelectImage;
	/**
	 * Holds fourteen values, seven x,y pairs. loadResources case 7 replaces them with the offsets
	 * of menuSprites 30 to 36, so these literals apply only before that step.
	 */
	private int[] buttonLayout = new int[]
	{ 27, 148, 201, 119, 20, 226, 87, 272, 127, 276, 163, 277, 214, 276 };
	/**
	 * Holds six x,y pairs, which loadResources case 7 replaces with the offsets of menuSprites 37
	 * to 42.
	 */
	private int[] wheelLayout = new int[]
	{ 24, 259, 81, 279, 129, 279, 163, 276, 216, 273, 116, 153, };
	/**
	 * Its first frame is drawn along the screen bottom. Its height also sets the starting icon y
	 * and the stage-select touch pad y, so loadResources case 1 must precede case 7.
	 */
	private SpriteFrame[] bottomBandSprites;
	private SpriteFrame[] buttonSprites;
	private SpriteFrame[] screenSprites;
	private SpriteFrame[] overlaySprites;
	private SpriteFrame[] backgroundSprites;
	private SpriteFrame[] spareSprites;
	private SpriteFrame[] menuSprites;
	/**
	 * The field is static, so every instance shares it and each constructor overwrites it. release
	 * sets it to null, which makes release the last call any instance can take.
	 */
	private static GameCanvas game;
	private String titleText;
	/**
	 * Static, so the demo banner text is localized once, on the first move to screen 2 in demo
	 * mode, and reused afterwards.
	 */
	private static String demoText = null;
	/**
	 * Set by buildMenu to the number of stage records read, which is at least 1 and at most 20, or
	 * the demo limit. Screen 11 wraps selectedIndex within 0..itemCount-1.
	 */
	private int itemCount = 0;

	/**
	 * Leaves list, menuItems and the layout unset, so loadResources case 6 must create the list
	 * before any list-based screen is used.
	 */
	public MainMenu(GameCanvas canvas)
	{
		game = canvas;
	}

	/**
	 * update clears this at the start of every call. Only the screens that animate each frame set
	 * it again.
	 */
	public boolean needsRepaint;

	/**
	 * Row capacity computed by setLayout from the available height and capped at the list's
	 * largest group size.
	 */
	private int maxVisibleRows;

	private int visibleRows;

	/**
	 * Index of the list item drawn in the top row. paint moves it down to follow the cursor, and
	 * drawList moves it up.
	 */
	private int scrollOffset;

	/**
	 * viewX..viewHeight cache the last rectangle passed to game.setViewport, so that call is made
	 * only when it changes. selectAtPointer also maps taps through viewY and viewHeight.
	 */
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;

	/**
	 * Starts on screen 12 with no overlay animation. There handleCommand passes keys to the list,
	 * and paint forwards the list's events to the game.
	 */
	public MainMenu(GameCanvas canvas, OptionMenu options)
	{
		game = canvas;
		// menuItems must be set before layout work, because setLayout reads its length.
		menuItems = options.getVisibleItems();
		list = options;
		// Registering this object means the list reports its events through paint(events, group,
		// id, value).
		list.setListener(this);
		computeLayout();
		screen = 12;
		screenState = -1;
	}

	/**
	 * Static copy of the stage index confirmed on screen 11, kept when the selection later
	 * changes.
	 */
	static int savedIndex = 0;

	/**
	 * menuWidth is static and shared by drawItem. computeLayout only ever raises it, while
	 * setLayout assigns it outright.
	 */
	private static int menuWidth = 0;
	private static int contentHeight = 0;

	/**
	 * Label of the upsell entry. drawList compares each row's text with it to decide which row
	 * blinks.
	 */
	private static String gluWapLabel = null;

	/**
	 * Number of middle tiles between the two end caps of each row. It is static because drawItem
	 * is static.
	 */
	private static int columnCount;

	public static int focusIndex = 0;

	/**
	 * Every branch tests newScreenRequest while `screen` still holds the old screen, and `screen`
	 * is assigned only at the end. So the check for 18 or 15 under screen 2 sees the screen being
	 * left. setupTouchPads runs after the assignment, so hit areas always match the new screen.
	 */
	private void changeScreen(int newScreenRequest, int i)
	{
		// The checks for 11 and 2 below test this field, which holds the same value as the
		// parameter at this point.
		this.requestedScreen = newScreenRequest;
		// Splash screens hide both soft keys, start a fade and restart idleTimer, which update
		// counts toward its 4000 and 5000 ms marks.
		if (newScreenRequest == 8)
		{
			game.setSoftKeys(-1, -1);
			game.startFade(1, 2000);
			idleTimer = 0;
		}
		if (newScreenRequest == 9)
		{
			game.setSoftKeys(-1, -1);
			game.startFade(1, 2000);
			idleTimer = 0;
		}
		// Rebuilds the list from the saved records so the first entry and the stage count reflect
		// current progress, then lays it out below the top band and opens group 1.
		if (newScreenRequest == 18)
		{
			game.startFade(1, 2000);
			idleTimer = 0;
			buildMenu();
			computeLayout();
			// The bottom edge of the top band sprite. The list area runs from there down to
			// fontGapX above the screen bottom.
			int topBandBottom = topBandSprites[0].offsetY + topBandSprites[0].height;
			setLayout(GameConfig.screenWidth / 2, topBandBottom, 0, GameConfig.screenHeight - topBandBottom - game.getInstance().fontGapX);
			list.selectGroup(1, 0);
		}
		if (newScreenRequest == 15)
		{
			game.startFade(1, 2000);
			idleTimer = 0;
		}
		// Text-page screens set screenState 0 so update plays opening animation 90. The page text
		// appears only once that animation ends and screenState turns 1.
		if (newScreenRequest == 3)
		{
			game.setFrameData(90, 7169, 3);
			screenState = 0;
			game.setSoftKeys(-1, 24);

			// yy sits below the screen by the bottom of overlay sprite 4, ss is the gap from that
			// bottom to the top of sprite 5, and xx centres sprite 4's width hh. Example: screen
			// 240 wide and hh 200 give xx = 40 >> 1 = 20.
			int yy = GameConfig.screenHeight + game.overlaySprites[4].offsetY + game.overlaySprites[4].height;
			int ss = game.overlaySprites[5].offsetY - game.overlaySprites[4].offsetY - game.overlaySprites[4].height;

			short hh = game.overlaySprites[4].width;
			int xx = GameConfig.screenWidth - hh >> 1;
			// A missing version property appends nothing rather than the text null.
			String versionStr = SystemSettings.getProperty("MIDlet-Version");
			// The finished flag is read once: it swaps the version text for message 101 and is
			// cleared at once, so the next visit shows the version again.
			if (GameCanvas.finished)
			{
				String stateMsg = game.localize(101);

				GameCanvas.finished = false;

				dialog = new TextPager(game, game.hudSprites, stateMsg, xx, yy, hh, ss);
			}
			else
			{
				dialog = new TextPager(game, game.hudSprites, ( game.localize(84)) + (versionStr == null ? "" : versionStr) + "\n" + (game.localize(12)), xx, yy, hh, ss);
			}
		}

		if (newScreenRequest == 16)
		{
			game.setFrameData(90, 7169, 3);
			screenState = 0;
			game.setSoftKeys(27, 28);

			int yy = GameConfig.screenHeight + game.overlaySprites[4].offsetY + game.overlaySprites[4].height;
			int ss = game.overlaySprites[5].offsetY - game.overlaySprites[4].offsetY - game.overlaySprites[4].height;

			short hh = game.overlaySprites[4].width;
			int xx = GameConfig.screenWidth - hh >> 1;

			dialog = new TextPager(game, game.hudSprites, ( game.localize(44)), xx, yy, hh, ss);
		}

		if (newScreenRequest == 20)
		{
			game.setFrameData(90, 7169, 3);
			screenState = 0;
			game.setSoftKeys(98, 96);

			int yy = GameConfig.screenHeight + game.overlaySprites[4].offsetY + game.overlaySprites[4].height;
			int ss = game.overlaySprites[5].offsetY - game.overlaySprites[4].offsetY - game.overlaySprites[4].height;

			short hh = game.overlaySprites[4].width;
			int xx = GameConfig.screenWidth - hh >> 1;
			String str = game.localize(91);
			// The %U placeholder in string 91 is filled with the demo game limit.
			str = TrigMath.replaceFirst(str, "%U", Integer.toString(game.demoGameLimit));
			dialog = new TextPager(game, game.hudSprites, str, xx, yy, hh, ss);
		}

		if (newScreenRequest == 21)
		{
			game.setFrameData(90, 7169, 3);
			screenState = 0;
			game.setSoftKeys(100, 39);

			int yy = GameConfig.screenHeight + game.overlaySprites[4].offsetY + game.overlaySprites[4].height;
			int ss = game.overlaySprites[5].offsetY - game.overlaySprites[4].offsetY - game.overlaySprites[4].height;

			short hh = game.overlaySprites[4].width;
			int xx = GameConfig.screenWidth - hh >> 1;

			dialog = new TextPager(game, game.hudSprites, game.localize(94) + "! " + (game.localize(90)), xx, yy, hh, ss);

		}
		if (newScreenRequest == 13)
		{
			game.setFrameData(90, 7169, 3);
			screenState = 0;
			game.setSoftKeys(27, 28);

			int yy = GameConfig.screenHeight + game.overlaySprites[4].offsetY + game.overlaySprites[4].height;
			int ss = game.overlaySprites[5].offsetY - game.overlaySprites[4].offsetY - game.overlaySprites[4].height;

			short hh = game.overlaySprites[4].width;
			int xx = GameConfig.screenWidth - hh >> 1;

			dialog = new TextPager(game, game.hudSprites, game.localize(43), xx, yy, hh, ss);

		}
		if (newScreenRequest == 14)
		{
			game.setFrameData(90, 7169, 3);
			screenState = 0;
			game.setSoftKeys(27, 28);

			int yy = GameConfig.screenHeight + game.overlaySprites[4].offsetY + game.overlaySprites[4].height;
			int ss = game.overlaySprites[5].offsetY - game.overlaySprites[4].offsetY - game.overlaySprites[4].height;

			short hh = game.overlaySprites[4].width;
			int xx = GameConfig.screenWidth - hh >> 1;

			dialog = new TextPager(game, game.hudSprites, ( game.localize(45)), xx, yy, hh, ss);

		}

		// Language selection sets the busy flag and gives only a left soft key.
		if (newScreenRequest == 17)
		{
			game.setBusy(true);
			game.startFade(1, 2000);
			game.setSoftKeys(23, -1);

		}
		// musicChosen stays false until a key on screen 10 picks a music setting.
		if (newScreenRequest == 10)
		{
			game.musicChosen = false;
			game.setBusy(false);
			game.startFade(1, 2000);

			titleText = game.localize(26);

			game.setSoftKeys(27, 28);
		}

		// Generic text page. The string id comes from the caller, for example 19, 21 or 22 from
		// paint's selection cases.
		if (newScreenRequest == 4)
		{
			game.setFrameData(90, 7169, 3);
			screenState = 0;

			int yy = GameConfig.screenHeight + game.overlaySprites[4].offsetY + game.overlaySprites[4].height;
			int ss = game.overlaySprites[5].offsetY - game.overlaySprites[4].offsetY - game.overlaySprites[4].height;

			short hh = game.overlaySprites[4].width;
			int xx = GameConfig.screenWidth - hh >> 1;

			dialog = new TextPager(game, game.hudSprites, game.localize(i), xx, yy, hh, ss);
			game.setSoftKeys(-1, 24);
		}
		// screen is set early so handleCommand(1) runs the screen 11 branch. Code 1 matches no key
		// test there, so it only clamps the index and loads the selected stage's statistics.
		if (requestedScreen == 11)
		{
			game.setSoftKeys(25, 24);
			screen = newScreenRequest;
			handleCommand(1);

			game.setBusy(true);
		}

		if (requestedScreen == 2)
		{
			if (game.demoMode && demoText == null)
			{
				demoText = game.localize(95);
			}
			game.musicChosen = false;
			// Group 1 is the top-level list, where the right soft key is hidden.
			if (list.getGroupKey() == 1)
			{
				game.setSoftKeys(25, -1);
			}
			else
			{
				game.setSoftKeys(25, 24);
			}
			// The fade and music restart only when arriving from splash 18 or page 15, not when
			// returning from a text page.
			if ((screen == 18) || (screen == 15))
			{
				game.startFade(1, 2000);
				game.setMusic(0);
			}
			game.setBusy(true);
		}
		screen = newScreenRequest;
		setupTouchPads();
	}

	private Object[] menuItems;

	/**
	 * Draws one row: left cap fontSprites[0], columnCount middle tiles of fontSprites[1], right
	 * cap fontSprites[2], then the centred label. Its width comes from the static menuWidth and
	 * columnCount set by setLayout.
	 */
	private static void drawItem(
			Graphics g,
			String label,
			int type,
			int value,
			int min,
			int limit,
			int x, int y)
	{
		// Centres the text vertically with rounding in 12-bit fixed point. Example: tile height 20
		// and text height 13 give (7 << 12) / 2 + 2048 = 16384, and 16384 >> 12 = 4, so 3.5 rounds
		// up to 4.
		int oy = ( (game.fontSprites[1].height - game.textHeight()) << 12) / 2 + 2048 >> 12;

		int offy = (game.fontSprites[1].height / 2);

		game.fontSprites[0].draw(g, x, y, 0);

		int tx = 0;
		// Slider rows reserve a 50 px track on the right, so their label centres in the width that
		// remains.
		if (type == 2)
		{
			tx = (menuWidth - game.measureText(label) - 50) / 2;
		}
		else
		{
			tx = (menuWidth - game.measureText(label)) / 2 + 1;
		}

		for (int i = 0; i < columnCount; i++)
		{
			game.fontSprites[1].draw(g, GameCanvas.itemCapWidth + x + GameCanvas.lineHeight * i, y, 0);
		}

		game.fontSprites[2].draw(g, GameCanvas.itemCapWidth + x + columnCount * GameCanvas.lineHeight, y, 0);

		game.drawText(g, label, x + tx, y + oy, 0);

		// slider track and knob for value items
		if (type == 2)
		{
			g.fillRect(menuWidth + x - 50 - tx,
					y + offy - 1, 50,
					3);
			// The knob x uses a 16.16 step of 50 / (limit - min) px per unit of value, so limit -
			// min must be nonzero. Example: limit - min = 5 and value 2 give 655360 * 2 >> 16 = 20
			// px into the 50 px track.
			g.fillRect(menuWidth + x - 50 - tx + ( (50 << 16) / (limit - min) * value >> 16) - 1,
					y + offy - 3, 3,
					7);
		}
	}

	/**
	 * With useLayout false it clears the screen to black and places the icons in a row 30 px
	 * apart, two thirds down. Otherwise it takes positions from the layout that matches the
	 * current screen.
	 */
	private void drawIcons(Graphics g, boolean useLayout)
	{
		if (useLayout == false)
		{
			g.setColor(0);
			g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			for (int i = 0; i < ICON_COUNT; i++)
			{
				// Example: screen height 320 gives 320 / 3 = 106, shifted left to 212 px, before
				// the icon's drifting offset is added.
				game.drawSprite(g, menuSprites, spriteIds[i], 10 + i * 30 + spriteOffsets[i << 1], (GameConfig.screenHeight / 3 << 1) + spriteOffsets[(i << 1) + 1]);
			}
		}
		else
		{
			int[] icons = null;

			if (screen == 2 || screen == 4 || screen == 3 || screen == 14 || screen == 13 || screen == 16 || screen == 17 || screen == 20 || screen == 21)
			{
				icons = buttonLayout;
			}

			else if (screen == 11)
			{
				icons = wheelLayout;
			}

			for (int i = 0; i < icons.length / 2; i++)
			{
				// On screen 11 the icons shift by (458 - screenHeight) * 70 / 190. Example: height
				// 268 gives 70 px. The same term appears in paint and setupTouchPads and must stay
				// identical.
				int y = (screen == 11 ? ( (458 - GameConfig.screenHeight) * 70 / 190) : 0);

				game.drawSprite(g, menuSprites, spriteIds[i], icons[i << 1] + spriteOffsets[(i << 1)], icons[(i << 1) + 1] + spriteOffsets[(i << 1) + 1] + y);
			}
		}

	}

	/**
	 * Picks an animation id in 15..25 that no other slot holds, retrying until it finds one. With
	 * eleven ids and seven slots a free id always exists.
	 */
	private void randomizeIcon(int n)
	{
		Random r = new Random();
		boolean success = false;
		while (success == false)
		{
			// Each pass reseeds from the clock, so a retry gives a different value only once the
			// millisecond count has changed.
			r.setSeed(System.currentTimeMillis());
			spriteIds[n] = Math.abs(r.nextInt() % 11) + 15;
			success = true;
			for (int q = 0; q < ICON_COUNT; q++)
			{
				if (n != q)
				{
					if (spriteIds[n] == spriteIds[q])
					{
						success = false;
					}
				}
			}
		}
		// Registers the chosen animation with frame index id - 15, which lies in 0..10.
		game.setFrameData(spriteIds[n], 7168, spriteIds[n] - 15);
	}

	OptionMenu list;

	/**
	 * Rebuilds every list entry from the saved records. The order of additions fixes each item's
	 * position in its group.
	 */
	private void buildMenu()
	{
		game.saveInputState();
		list.reset();
		itemCount = 0;
		// Reads stage records in order until 20 have been read, a record is missing or its first
		// int is 0, and the failing slot is still counted. Example: records 0 and 1 present and
		// nonzero, record 2 missing give itemCount 3.
		do
		{
			game.dataBuffer = game.readRecord(game.stageRecordIds[itemCount]);
			game.dataPosition = 0;
			itemCount++;
		}
		while (itemCount != 20 && game.dataBuffer != null && GameCanvas.readInt() != 0);
		if (game.demoMode && itemCount > game.demoGameLimit)
		{
			itemCount = game.demoGameLimit;
		}
		// Record 20 holds the sound setting in its first byte, where 1 means on. When the record
		// is absent, soundEnabled keeps its value.
		game.dataBuffer = game.readRecord(20);
		game.dataPosition = 0;
		if (game.dataBuffer != null)
		{
			int v = GameCanvas.readByte();
			if (v == 1)
			{
				game.soundEnabled = true;
			}
			else
			{
				game.soundEnabled = false;
			}
		}
		// Demo builds get two entries, ids 15 and 16. Otherwise id 5 uses label 41 while
		// playerSpeed is 0 and fewer than 20 slots were counted, and label 40 in every other case.
		if (game.demoMode)
		{
			list.add(game.localize(93), 1, 15);
			list.add(game.localize(97), 1, 16);
		}
		else if (game.playerSpeed == 0 && itemCount != 20)
		{
			list.add(game.localize(41), 1, 5);
		}
		else
		{
			list.add(game.localize(40), 1, 5);
		}
		if (LocoRocoMIDlet.upsellEnabled)
		{
			// A system property can override the upsell label. String 7 is used when the property
			// is absent.
			gluWapLabel = SystemSettings.getProperty("Glu-Wap-Menu");
			if (gluWapLabel == null)
			{
				gluWapLabel = game.localize(7);
			}
			list.add(gluWapLabel, 1, 13);
		}
		// The second argument matches the group numbers used elsewhere: 3 for the ids 7 and 12
		// that paint checks under group 3, and 5 for the language entries that loadResources
		// selects when multiLocale is set.
		list.add(game.localize(9), 1, 1, 1, 3);
		list.add(game.localize(6), 1, 2, 1, 2);
		list.add(game.localize(5), 1, 3);
		list.add(game.localize(8), 1, 4);
		// The two-label choice starts at index 0 when music is on, which matches paint enabling
		// music for value 0.
		list.add(new Object[]
		{ game.localize(36), game.localize(37) }, 3, 7, 3, game.musicEnabled ? 0 : 1, 2);
		list.add(game.localize(42), 3, 11, 0, 0, 5);
		list.add(new Object[]
		{ game.localize(70), game.localize(71) }, 3, 12, 3, game.isSoundEnabled() ? 0 : 1, 2);
		list.add(game.localize(13), 2, 8);
		list.add(game.localize(14), 2, 9);
		list.add(game.localize(15), 2, 10);
		if (game.multiLocale)
		{
			list.add(game.localize(0), 5, 6, 0, 0);
			list.add(game.localize(2), 5, 6, 0, 1);
			list.add(game.localize(3), 5, 6, 0, 2);
			list.add(game.localize(1), 5, 6, 0, 3);
			list.add(game.localize(4), 5, 6, 0, 4);
			list.add(game.localize(85), 5, 6, 0, 5);
		}
		list.build();
		// No overlay animation runs on the rebuilt list.
		screenState = -1;
	}

	private int minWidth = 0, originX = 0, originY = 0, scrollX = 0, scrollY = 0;

	/**
	 * Measures the widest label to size the rows: types 0, 1 and 4 get 24 px of padding and
	 * sliders 24 plus the 50 px track. Choice items, which hold label arrays, are not measured.
	 */
	private void computeLayout()
	{
		game.setGlyphs(game.menuSprites);
		int minw = 0;
		Object[] items = list.items;
		int types[] = list.getAllTypes();
		for (int i = 0; i < items.length; i++)
		{
			if (types[i] == 0 || types[i] == 1
					|| types[i] == 4)
			{
				if (game.measureText((String) items[i]) +
						24 > minw)
					minw = game.measureText((String) items[i]) +
							24;
			}
			else if (types[i] == 2)
			{
				if (game.measureText((String) items[i]) +
						50 + 24 >
						minw)
					minw = game.measureText((String) items[i]) +
							50 + 24;
			}
		}
		// Rounds the tile count up so the row fits the widest label. Example: minw 130, cap 10,
		// margin 10 and tile 16 give (130 - 20 + 15) / 16 = 7 tiles and minWidth 132.
		columnCount = ( (minw) -
				GameCanvas.itemCapWidth - game.menuMargin + GameCanvas.lineHeight - 1) /
				GameCanvas.lineHeight;
		minWidth = GameCanvas.itemCapWidth +
				columnCount * GameCanvas.lineHeight + game.menuMargin;
		if (menuWidth < minWidth)
			menuWidth = minWidth;
	}

	/**
	 * Fits the viewport to the visible rows, starting 5 px above the first row, and makes stroke
	 * recording start afresh.
	 */
	private void updateViewport()
	{
		game.resetStrokeQueue();
		game.setStrokeRecording(true);
		int newViewportX = originX + scrollX;
		int newViewportY = originY + scrollY - 5;
		int newViewportW = menuWidth;
		int newViewportH =
				visibleRows * (game.fontGapX +
						GameConfig.rowStep);

		if (newViewportX != viewX ||
				newViewportY != viewY ||
				newViewportW != viewWidth ||
				newViewportH != viewHeight)
		{
			viewX = newViewportX;
			viewY = newViewportY;
			viewWidth = newViewportW;
			viewHeight = newViewportH;
			game.setViewport(viewX,
					viewY, viewWidth,
					viewHeight);
		}
	}

	/**
	 * Drops the sprite arrays and the list. Because game is static, this also cuts the reference
	 * for every other instance.
	 */
	public final void release()
	{
		game.setGlyphs(null);
		list = null;
		game = null;
		TrigMath.clearArray(buttonSprites);
		TrigMath.clearArray(menuSprites);
		TrigMath.clearArray(bottomBandSprites);
		TrigMath.clearArray(topBandSprites);

		buttonSprites = null;
		overlaySprites = null;
		backgroundSprites = null;
		spareSprites = null;

		menuSprites = null;
		topBandSprites = null;

		stageSelectImage = null;
		bottomBandSprites = null;
	}

	/**
	 * Public entry for a screen change. It passes text id 0, which only screen 4 reads.
	 */
	public final void showScreen(int i)
	{
		changeScreen(i, 0);
	}

	private static int frameCounter = 0;

	@Override
	public final void paint(int events, int group, int id, int value)
	{
		// A music toggle comes from command 7 with event bits 2 or 4 on any screen but 12. Command 7
		// with group 3 sets music explicitly from value.
		if (screen != 12 && id == 7 && ( (events & 6) != 0))
		{
			game.toggleMusic();
		}
		// Bit 8 reports that the visible items changed. The arrays are refreshed, the row count is
		// clamped to the item count, and the rows are centred in contentHeight. Example:
		// contentHeight 180 with 4 rows of 30 px and step 10 gives (180 - 110) / 2 = 35.
		if ( (events & (8)) != 0)
		{
			menuItems = list.getVisibleItems();
			itemTypes = list.getVisibleTypes();
			visibleRows = maxVisibleRows;
			if (menuItems.length < maxVisibleRows)
				visibleRows = menuItems.length;
			scrollY = ( (contentHeight -
					(visibleRows *
							(game.fontGapX +
									GameConfig.rowStep) -
							GameConfig.rowStep)) / 2);

			if (screen == 2)
			{
				if (group == 1)
				{
					game.setSoftKeys(25, -1);
				}
				else
				{
					game.setSoftKeys(25, 24);
				}
			}
		}
		// Bit 32 reports a cursor move, and the window follows it down. Example: 5 visible rows
		// and cursor 7 give scrollOffset 3, so rows 3 to 7 show.
		if ( (events & (32)) != 0)
		{
			int sel = list.cursor;

			if (visibleRows != 0)
				if (sel <= visibleRows - 1)
					scrollOffset = 0;
				else if (sel > visibleRows - 1)
					scrollOffset = sel - visibleRows +
							1;
		}
		// Bit 1 reports a selection. Group 4 is excluded here and handled on screen 12 through
		// handleCommand.
		if ( (events & (1)) != 0 && group != 4)
		{
			switch (id)
			{
				case 13:
					changeScreen(16, 0);
					break;
				case 8:
					if (!GameCanvas.controlSwapped)
						changeScreen(4, 19);
					else
						changeScreen(4, 19);
					break;
				case 16:
					changeScreen(20, 0);
					break;
				case 9:
					changeScreen(4, 21);
					break;
				case 4:
					changeScreen(14, 0);
					break;

				case 3:
					changeScreen(3, 0);
					break;
				case 5:
					// Under the same condition that chose label 41 in buildMenu, this sets
					// pendingMenu to 1 and does not open stage select.
					if (game.playerSpeed == 0 && itemCount != 20)
					{
						pendingMenu = 1;
					}
					else
					{
						changeScreen(11, 0);
					}
					break;
				case 15:
					changeScreen(2, 0);
					pendingMenu = 5;
					break;
				case 10:
					changeScreen(4, 22);
					break;
				case 11:
					changeScreen(13, 0);
					break;
				// value indexes the six language entries in the order buildMenu added them. Screen
				// 17 follows, whatever the value.
				case 6:
					if (value == 0)
					{
						game.getInstance().setLocale("en");
					}
					else if (value == 1)
					{
						game.getInstance().setLocale("fr");
					}
					else if (value == 2)
					{
						game.getInstance().setLocale("it");
					}
					else if (value == 3)
					{
						game.getInstance().setLocale("de");
					}
					else if (value == 4)
					{
						game.getInstance().setLocale("es");
					}
					else if (value == 5)
					{
						game.getInstance().setLocale("pt");
					}

					changeScreen(17, 0);
					break;
			}
		}

		// Value 0 of the music choice enables music and starts track 0. Any other value disables
		// it and resets the player.
		if (id == 7 && group == 3)
		{
			if (value == 0)
			{
				game.enableMusic();
				game.setMusic(0);
			}
			else
			{
				game.disableMusic();
				game.soundPlayer.reset();
			}
		}

		if (id == 12 && group == 3)
		{
			game.toggleSound();
		}

		// Screen 12 forwards every list event to the game after the handling above.
		if (screen == 12)
		{
			game.paint(events, group, id,
					value);
			return;
		}
	}

	public final void paint(Graphics g)
	{
		// Stage select draws its image flush with the screen bottom in place of the two bands. The
		// bands are skipped until loadResources case 1 has loaded them.
		if (screen == 11)
			g.drawImage(stageSelectImage, 0,
					GameConfig.screenHeight -
							stageSelectImage.getHeight(),
					0);
		else
		{
			if (bottomBandSprites != null)
			{
				bottomBandSprites[0].draw(g, 0, GameConfig.screenHeight - bottomBandSprites[0].height, 0);

				topBandSprites[0].draw(g, GameConfig.screenWidth >> 1, 0, 0);
			}
		}

		// While screenState is 0 (opening, overlay 90) or 2 (closing, overlay 92), only the icons
		// and overlay are drawn, so no dialog or list shows mid-animation.
		if (screenState == 0)
		{
			drawIcons(g, true);
			game.drawSprite(g, game.overlaySprites, 90, GameConfig.screenWidth >> 1, GameConfig.screenHeight);
		}
		else if (screenState == 2)
		{
			drawIcons(g, true);
			game.drawSprite(g, game.overlaySprites, 92, GameConfig.screenWidth >> 1, GameConfig.screenHeight);
		}
		else
		{
			switch (screen)
			{
				case 8:
				case 9:
				case 18:
				{

					g.setColor(0);
					g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					game.setGlyphs(screenSprites);
					if (screen == 8)
					{

						game.drawText(g, game.localize(29), GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 33);
						game.drawText(g, game.localize(30), GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 17);
					}
					else if (screen == 9)
					{
						// Screens 9, 18 and 15 build a new full-screen TextPager on every paint.
						dialog = new TextPager(game, screenSprites, game.localize(31), 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
						dialog.paint(g);
					}
					else if (screen == 18)
					{
						dialog = new TextPager(game, screenSprites, ( game.localize(89)), 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
						dialog.paint(g);
					}
				}
					break;
				case 10:
					g.setColor(0);
					g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					game.setGlyphs(screenSprites);
					game.drawText(g, titleText, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 65);
					break;
				case 1:
					drawIcons(g, false);
					break;
				case 2:
					drawIcons(g, true);
					if (GameCanvas.demoMode && demoText != null)
					{
						game.setGlyphs(game.hudSprites);
						game.drawText(g, demoText, GameConfig.screenWidth - 3, 1, 24);
					}
					drawList(g);
					break;

				case 17:
					drawIcons(g, true);
					drawList(g);
					break;
				case 3:
					drawIcons(g, true);
					if (screenState == 1)
					{
						game.drawSprite(g, game.overlaySprites, 91, GameConfig.screenWidth >> 1, GameConfig.screenHeight);
						dialog.paint(g, buttonSprites[1], buttonSprites[2]);
					}
					break;
				case 15:
				{
					g.setColor(0);
					g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					game.setGlyphs(screenSprites);
					dialog = new TextPager(game, screenSprites, game.localize(83), 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					dialog.paint(g);
				}
					break;
				case 16:
					drawIcons(g, true);
					if (screenState == 1)
					{
						game.drawSprite(g, game.overlaySprites, 91, GameConfig.screenWidth >> 1, GameConfig.screenHeight);
						dialog.paint(g, buttonSprites[1], buttonSprites[2]);
					}

					break;
				case 4:
					drawIcons(g, true);
					if (screenState == 1)
					{
						game.drawSprite(g, game.overlaySprites, 91, GameConfig.screenWidth >> 1, GameConfig.screenHeight);
						dialog.paint(g, buttonSprites[1], buttonSprites[2]);
					}
					break;
				case 13:
					drawIcons(g, true);
					if (screenState == 1)
					{
						game.drawSprite(g, game.overlaySprites, 91, GameConfig.screenWidth >> 1, GameConfig.screenHeight);
						dialog.paint(g, buttonSprites[1], buttonSprites[2]);
					}
					break;
				case 21:
					drawIcons(g, true);
					if (screenState == 1)
					{
						game.drawSprite(g, game.overlaySprites, 91, GameConfig.screenWidth >> 1, GameConfig.screenHeight);
						dialog.paint(g, buttonSprites[1], buttonSprites[2]);
					}

					break;
				case 20:
					drawIcons(g, true);
					if (screenState == 1)
					{
						game.drawSprite(g, game.overlaySprites, 91, GameConfig.screenWidth >> 1, GameConfig.screenHeight);
						dialog.paint(g, buttonSprites[1], buttonSprites[2]);
					}

					break;
				case 14:
					drawIcons(g, true);
					if (screenState == 1)
					{
						game.drawSprite(g, game.overlaySprites, 91, GameConfig.screenWidth >> 1, GameConfig.screenHeight);
						dialog.paint(g, buttonSprites[1], buttonSprites[2]);
					}

					break;
				case 11:
				{
					// Everything up to the matching translate is drawn 138 px lower, including the
					// icons.
					g.translate(0, 138);
					int offset = GameConfig.screenHeight - stageSelectImage.getHeight() + ( (458 - GameConfig.screenHeight) * 70 / 190);
					// Five wheel frames, sprites 8 to 12, cycle with the selection. Example:
					// selectedIndex 7 draws sprite 10.
					buttonSprites[ (selectedIndex % 5) + 8].draw(g, 0, offset, 0);
					buttonSprites[15].draw(g, 0, offset, 0);

					buttonSprites[17].draw(g, 0, offset, 0);

					if (leftArrowTimer > 0)
					{
						buttonSprites[14].draw(g, 0, offset, 0);
						leftArrowTimer--;
					}
					if (rightArrowTimer > 0)
					{
						buttonSprites[16].draw(g, 0, offset, 0);
						rightArrowTimer--;
					}

					game.setGlyphs(game.hudSprites);

					// margin is half a text line and spacing is 1.5 lines. Example: text
					// height 12 gives 6 and 18.
					int margin = game.textHeight() >> 1;
					int spacing = (game.textHeight() * 3) / 2;

					// Stage numbers are shown from 1 while selectedIndex counts from 0.
					game.drawText(g, game.localize(82) + ( (selectedIndex + 1)), margin, margin, 0);

					game.drawText(g, "" + (fruitCount) + "/" +
							(10), GameConfig.screenWidth - margin, margin, 24);

					// The icon is placed left of the right-aligned count by measuring that count's
					// text.
					buttonSprites[4].draw(g, GameConfig.screenWidth - margin -
							buttonSprites[4].width - game.measureText("" + fruitCount + "/" + 10), margin + (buttonSprites[4].height >> 1), 0);

					game.drawText(g, "" + (markerCount) + "/" +
							(markerTotal), buttonSprites[5].width + margin + (spacing >> 1), margin + spacing, 20);

					buttonSprites[5].draw(g, margin + (buttonSprites[5].width >> 1), margin + spacing + (buttonSprites[5].height >> 1), 0);

					game.drawText(g, "" + (chasersBeaten) + "/" +
							(3), GameConfig.screenWidth - margin, margin + spacing, 24);

					buttonSprites[6].draw(g, GameConfig.screenWidth - margin - buttonSprites[6].width -
							game.measureText("" + chasersBeaten + "/" + 3), margin + spacing + (buttonSprites[6].height >> 1), 0);

					buttonSprites[7].draw(g, margin + (buttonSprites[5].width >> 1), margin + spacing * 2 + (buttonSprites[7].height >> 1), 0);

					game.drawText(g, game.timeText, buttonSprites[5].width + margin + (spacing >> 1), margin + spacing * 2, 20);

					game.drawText(g, game.localize(78) + ( (pendulumCount)), margin, margin + spacing * 3, 20);

					drawIcons(g, true);
					g.translate(0, -138);
				}
					break;
				case 5:
					// Screens 5 and 6 fill with whatever colour the graphics context already
					// holds.
					g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					game.setGlyphs(GameCanvas.iconSprites);
					game.drawText(g, game.localize(77),
							GameConfig.screenWidth / 2,
							GameConfig.screenHeight / 2, 33);
					break;

				case 6:
					g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					game.setGlyphs(game.hudSprites);
					game.drawText(g, ( game.localize(81)),
							GameConfig.screenWidth / 2,
							GameConfig.screenHeight / 2, 33);
					break;
			}
		}
	}

	public final int getSelected()
	{
		return selectedIndex;
	}

	private int[] itemTypes;

	private int idleTimer;

	public final void update(int elapsed)
	{
		needsRepaint = false;
		// The opening animation hands over to state 1, which shows the page. The closing one
		// returns to -1.
		if (screenState == 0)
		{
			if (!game.stepAnimation(90, elapsed))
			{
				screenState = 1;
			}
		}
		else if (screenState == 2)
		{
			if (!game.stepAnimation(92, elapsed))
			{
				screenState = -1;
			}
		}
		switch (screen)
		{
			// The splash timeline works like this. After 4000 ms, if getFadePhase() reports 2, the
			// delay changes to (3, 1000). After 5000 ms the screen moves on: 8 to 9 to 18 to the
			// menu.
			case 8:
			{
				idleTimer += elapsed;
				if ( (idleTimer > 4000) && game.getFadePhase() == 2)
					game.startFade(3, 1000);
				if (idleTimer > 5000)
					changeScreen(9, 0);
				needsRepaint = true;
			}
				break;
			case 9:
			{
				idleTimer += elapsed;
				if ( (idleTimer > 4000) && game.getFadePhase() == 2)
					game.startFade(3, 1000);
				if (idleTimer > 5000)
					changeScreen(18, 0);
				needsRepaint = true;
			}
				break;
			case 18:
			{
				idleTimer += elapsed;
				if ( (idleTimer > 4000) && game.getFadePhase() == 2)
					game.startFade(3, 1000);
				if (idleTimer > 5000)
					changeScreen(2, 0);
				needsRepaint = true;
			}
				break;
			case 10:
			{
				// The music prompt waits for fade phase 4 before moving to the first splash
				// screen.
				if (game.getFadePhase() == 4)
				{
					changeScreen(8, 0);
				}
				needsRepaint = true;
			}
				break;

			case 15:
			{
				// Unlike the splash screens this one leaves needsRepaint false, and it resets
				// idleTimer after leaving.
				idleTimer += elapsed;
				if ( (idleTimer > 4000) && game.getFadePhase() == 2)
					game.startFade(3, 1000);
				if (idleTimer > 5000)
				{
					changeScreen(2, 0);
					idleTimer = 0;
				}
			}
				break;
			case 17:
			{
				if (game.getFadePhase() == 4)
				{
					changeScreen(10, 0);
				}
				// Once languageChosen is set, this screen returns early. That skips needsRepaint
				// and the icon animation below.
				if (GameCanvas.languageChosen)
					return;
				if (game.pollStroke())
					if (game.lastStrokeKind() == 1)
						selectAtPointer();
				needsRepaint = true;
			}
				break;
			case 2:
			{
				// Soft keys are recomputed every frame from the item under the cursor: items 7 and
				// 12 get their own pair, and group 1 gets a different right key.
				if (list.getCurrentId() == 7 || list.getCurrentId() == 12)
				{
					game.setSoftKeys(38,
							24);
				}
				else
				{
					if (list.getGroupKey() == 1)
					{
						game.setSoftKeys(25,
								72);
					}
					else
					{
						game.setSoftKeys(25,
								24);
					}
				}
				// Only strokes of kind 1 count as taps that select a row.
				if (game.pollStroke())
					if (game.lastStrokeKind() == 1)
						selectAtPointer();
			}

				break;
		}
		// On icon screens, a slot whose animation has ended gets a new distinct id, and every icon
		// drifts by the game's delta.
		if ( (screen == 1) || (screen == 2) || (screen == 11) ||
				screen == 4 || screen == 3 || screen == 14 || screen == 13 || screen == 16 || screen == 17 || screen == 20 || screen == 21)
		{
			for (int i = 0; i < ICON_COUNT; i++)
			{
				if (!game.stepAnimation(spriteIds[i], elapsed))
				{
					randomizeIcon(i);
				}
				spriteOffsets[i << 1] +=
						game.deltaX;
				spriteOffsets[ (i << 1) + 1] += game.deltaY;
			}
		}
	}

	public final void setLayout(int x, int y, int width, int height)
	{
		// Uses minWidth once computeLayout has run and the given width before that, rounding down.
		// Example: minWidth 132 with cap 10, margin 10 and tile 16 gives 7 tiles and menuWidth 132
		// again.
		columnCount = ( (minWidth > 0 ? minWidth : width) -
				GameCanvas.itemCapWidth - game.menuMargin) /
				GameCanvas.lineHeight;
		menuWidth = GameCanvas.itemCapWidth +
				columnCount * GameCanvas.lineHeight + game.menuMargin;
		// The up and down arrow sprites plus 20 px are taken from the height before rows are
		// counted.
		int usableHeight = height - game.fontSprites[4].height -
				game.fontSprites[3].height - 20;
		maxVisibleRows = usableHeight / (game.fontGapX + GameConfig.rowStep);
		maxVisibleRows = Math.min(maxVisibleRows, list.maxGroupSize);

		visibleRows = Math.min(menuItems.length,
				maxVisibleRows);
		contentHeight = maxVisibleRows *
				(game.fontGapX + GameConfig.rowStep) -
				20;
		scrollY = 0;
		// A negative half width, so the row's left edge sits menuWidth / 2 left of originX and the
		// list centres on x.
		scrollX = (0 - menuWidth) / 2;
		originX = x;
		// Centres contentHeight in the given height. Example: height 250 and contentHeight 180
		// place the list 35 px below y.
		originY = y + (height - contentHeight) / 2;
	}

	private int dragStart = 0;

	private void drawList(Graphics g)
	{
		int sel = list.cursor;
		// Scrolls up when the cursor is above the window. Scrolling down happens in paint on bit
		// 32.
		scrollOffset =
				(sel < scrollOffset ? sel : scrollOffset);
		for (int i = scrollOffset; i < scrollOffset + visibleRows; i++)
		{
			// The cursor row uses the icon glyph set and white, and the other rows use menu glyphs
			// and brown.
			if (sel == i)
			{
				game.setGlyphs(GameCanvas.iconSprites);
				g.setColor(0xffffff);
			}
			else
			{
				game.setGlyphs(game.menuSprites);
				g.setColor(0x5a3100);
			}

			// Type 3 items store an array of labels, and the label at the item's current value is
			// drawn.
			if (itemTypes[i] != 3)
			{

				// the upsell entry blinks: it is skipped every tenth frame
				if ( ( (String) menuItems[i]).equals(gluWapLabel))
				{

					if ( (++frameCounter) % 10 != 0)
					{

						drawItem(g,
								(String)
										menuItems[i],
								itemTypes[i],
								list.getValue(
										i),
								list.getMin(
										i),
								list.getLimit(
										i),
								originX + scrollX,
								originY + scrollY +
										(i - scrollOffset) *
												(game.fontGapX +
														GameConfig.rowStep));
					}
					else
					{
						frameCounter = 0;
					}
				}
				else
				{
					drawItem(g,
							(String)
									menuItems[i],
							itemTypes[i],
							list.getValue(
									i),
							list.getMin(
									i),
							list.getLimit(
									i),
							originX + scrollX,
							originY + scrollY +
									(i - scrollOffset) *
											(game.fontGapX +
													GameConfig.rowStep));
				}
			}
			else
			{
				drawItem(g,
						(String) ( (Object[]) menuItems[i])[
								list.getValue(
										i)],
						itemTypes[i],
						list.getValue(i),
						list.getMin(i),
						list.getLimit(i),
						originX + scrollX,
						originY + scrollY +
								(i - scrollOffset) *
										(game.fontGapX +
												GameConfig.rowStep));
			}
		}
		// The up arrow shows unless the cursor is on the first item, and the down arrow unless it
		// is on the last.
		if (list.cursor > 0)
			game.fontSprites[3].draw(g,
					originX + menuWidth /
							2 + scrollX,
					originY + scrollY -
							game.fontSprites[3].height -
							20, 0);
		if (list.cursor < menuItems.length - 1)
			game.fontSprites[4].draw(g,
					originX + menuWidth /
							2 + scrollX,
					originY + scrollY +
							(game.fontGapX +
									GameConfig.rowStep) *
									visibleRows +
							20, 0);
	}

	public final int getScreen()
	{
		return screen;
	}

	private int chasersBeaten;
	private int pendulumCount;
	private int markerTotal;
	private int fruitCount;
	private int markerCount;
	private int screen;

	/**
	 * Dispatches a key code by the current screen. Several screens accept 64 only once their page
	 * is open (screenState 1).
	 */
	public final void handleCommand(int cmd)
	{
		switch (screen)
		{
			case 8:
			{
				changeScreen(9, 0);
			}
				break;
			case 9:
			{
				changeScreen(18, 0);
			}
				break;
			case 12:
			{
				// On screen 12, code 32 in group 4 sends a selection event to the game and resets
				// the cursor without passing the key to the list.
				if (cmd == 32 && list.getGroupKey() == 4)
				{
					game.paint(1, 4, 0, 0);
					list.cursor = 0;
					return;
				}

				list.handleKey(cmd);
			}
				break;
			case 13:
			{

				if (cmd == 32)
				{
					// Closing plays animation 92, returns to the menu and opens group 3 with the
					// cursor on its second item.
					screenState = 2;
					game.setFrameData(92, 7169, 5);
					changeScreen(2, 0);
					list.selectGroup(3, 0);
					list.cursor = 1;
					updateViewport();
				}
				else if (cmd == 64 && screenState == 1)
				{
					// Every stage slot and the settings slot are touched. The settings slot is the
					// one loadResources reads as stageRecordIds[19] + 1.
					for (int i = 0; i < 20; i++)
					{
						game.recordExists(game.stageRecordIds[i]);
					}

					game.recordExists(
							game.stageRecordIds[19] +
									1);

					// After touching the records the game is asked for its menu state, and the
					// stage index and speed return to 0.
					game.requestMenuState();
					selectedIndex = 0;
					game.playerSpeed = 0;
				}
				else
				{
					dialog.scroll(cmd);
				}
			}
				break;
			case 14:
			{
				if (cmd == 32)
				{
					screenState = 2;
					game.setFrameData(92, 7169, 5);
					changeScreen(2, 0);
				}
				else if (cmd == 64 && screenState == 1)
				{
					// Confirming here only sets pendingMenu to 3. The screen stays as it is.
					pendingMenu = 3;
				}
				else
				{
					dialog.scroll(cmd);
				}
			}
				break;
			case 16:
			{
				if (cmd == 32)
				{
					screenState = 2;
					game.setFrameData(92, 7169, 5);
					changeScreen(2, 0);
				}
				else if (cmd == 64 && screenState == 1)
				{
					screenState = 2;
					changeScreen(2, 0);
					pendingMenu = 4;
				}
				else
				{
					dialog.scroll(cmd);
				}
			}
				break;
			case 20:
			{
				if (cmd == 32)
				{
					screenState = 2;
					game.setFrameData(92, 7169, 5);
					changeScreen(2, 0);
				}
				else if (cmd == 64)
				{
					if (screenState == 1)
					{
						screenState = 2;
						changeScreen(11, 0);
					}
				}
			}
				break;
			case 21:
			{
				if (cmd == 32)
				{
					screenState = 2;
					changeScreen(2, 0);
				}
				else if (cmd == 64)
				{
					if (screenState == 1)
					{
						screenState = 2;
						changeScreen(2, 0);
						pendingMenu = 5;
					}
				}
				// The page scrolls for every code, including 32 and 64, after the screen change
				// above.
				dialog.scroll(cmd);
			}
				break;
			case 2:
			{
				if (cmd == 32)
				{
					// break leaves the whole switch, so group 1 skips the fade and list handling
					// below.
					if (list.getGroupKey() == 1)
					{
						changeScreen(14, 0);
						break;
					}
					else if (list.getGroupKey() == 2 || list.getGroupKey() == 3)
					{
						list.handleKey(cmd);
						int topBandBottom = topBandSprites[0].offsetY + topBandSprites[0].height;
						setLayout(GameConfig.screenWidth / 2, topBandBottom, 0, GameConfig.screenHeight - topBandBottom - game.getInstance().fontGapX);
						scrollOffset = 0;
						changeScreen(2, 0);
						System.out.println("menuList.length   " + menuItems.length);
					}
				}
				game.startFade(0, 0);
				// Code 64 reaches the list as 16.
				if (cmd == 64)
				{
					list.handleKey(16);
				}
				else
				{
					list.handleKey(cmd);
				}
				if ( (cmd == 16) || (cmd == 64))
				{
					if ( (list.getGroupKey() == 1) || (list.getGroupKey() == 3) || (list.getGroupKey() == 2))
					{
						setupTouchPads();

						if (dialog != null)
						{
							short hh = game.fontSprites[4].width;
							short dh = game.fontSprites[3].height;
							// Converts the dialog centre into coordinates for a 360 px wide
							// layout. Example: screen width 240 gives (240 - 360) >> 1 = -60, so
							// xx is the centre plus 60.
							int xx = dialog.x + dialog.width / 2 - (GameConfig.screenWidth - 360 >> 1);

							game.addTouchPad(xx - hh / 2 - 20, dialog.y - dh - 15, hh + 40, dh + 30, (byte) 18);

							game.addTouchPad(xx - hh / 2 - 20, dialog.y + dialog.height - 15, hh + 40, dh + 30, (byte) 24);
						}
					}
				}
			}
				break;
			case 3:
			{
				if (cmd == 32)
				{
					screenState = 2;
					game.setFrameData(92, 7169, 5);
					changeScreen(2, 0);
				}
				else
				{
					dialog.scroll(cmd);
				}
			}
				break;
			case 4:
			{
				if (cmd == 32)
				{
					screenState = 2;
					game.setFrameData(92, 7169, 5);
					changeScreen(2, 0);
				}
				else
				{
					dialog.scroll(cmd);
				}
			}
				break;
			case 11:
			{
				// Demo builds clamp the selection to the last playable stage before any move.
				if (game.demoMode && selectedIndex > game.demoGameLimit - 1)
					selectedIndex = game.demoGameLimit - 1;
				if (cmd == 32)
				{
					screenState = -1;
					game.setFrameData(92, 7169, 5);
					changeScreen(2, 0);
				}
				if (cmd == 4)
				{
					selectedIndex--;
					leftArrowTimer = 4;
					// Wraps around: with itemCount 3, moving left from 0 selects 2, and moving
					// right from 2 selects 0.
					selectedIndex = selectedIndex < 0 ?
							itemCount - 1 : selectedIndex;
				}
				if (cmd == 8)
				{
					selectedIndex++;
					rightArrowTimer = 4;
					selectedIndex = selectedIndex >
							itemCount - 1 ? 0 : selectedIndex;
				}
				// Confirming saves the index in the static savedIndex and sets pendingMenu to 1.
				if ( (cmd == 16) || (cmd == 64))
				{
					pendingMenu = 1;
					savedIndex = selectedIndex;
				}
				// stage record: play time followed by five counters
				game.dataBuffer = game.readRecord(game.stageRecordIds[selectedIndex]);
				game.dataPosition = 0;
				if (game.dataBuffer == null)
				{
					markerCount = 0;
					markerTotal = 0;
					chasersBeaten = 0;
					fruitCount = 0;
					pendulumCount = 0;
					game.timeText = "0:00:00";
				}
				else
				{
					int stageTime = GameCanvas.readInt();
					markerCount = GameCanvas.readInt();
					markerTotal = GameCanvas.readInt();
					chasersBeaten = GameCanvas.readInt();
					fruitCount = GameCanvas.readInt();
					pendulumCount = GameCanvas.readInt();
					game.timeText = GameCanvas.formatTime(stageTime);
				}
			}
				break;
			case 6:
			{
				changeScreen(2, 0);
			}
				break;
			case 7:
			{
				// Advances to the next stage while one remains below 20. After stage 19 it returns
				// to the menu.
				if (selectedIndex < 19)
				{
					selectedIndex++;
					changeScreen(11, 0);
				}
				else
				{
					changeScreen(2, 0);
				}
			}
				break;
			case 10:
			{
				// 64 turns music on and 32 turns it off. Either one starts the closing fade that
				// update waits on.
				if (cmd == 64)
				{
					// Presses are ignored while getFadePhase() reports 3 or 4, so a repeated key
					// cannot restart the transition.
					if (game.getFadePhase() != 3 && game.getFadePhase() != 4)
					{
						game.enableMusic();
						game.startFade(3, 2000);
						game.musicChosen = true;
					}
				}
				else if (cmd == 32)
				{
					if (game.getFadePhase() != 3 && game.getFadePhase() != 4)
					{
						game.disableMusic();

						game.startFade(3, 2000);
						game.musicChosen = true;
					}
				}
			}
				break;
			case 15:
			{
				changeScreen(2, 0);
				idleTimer = 0;
			}
				break;
			case 17:
			{
				if (GameCanvas.languageChosen)
					return;

				if ( (cmd == 16) || (cmd == 64))
				{
					if (game.getFadePhase() != 3 && game.getFadePhase() != 4)
					{
						game.startFade(3, 2000);
						// The locale comes from the cursor position, in the order the language
						// entries were added.
						int sl = list.cursor;
						if (sl == 0)
						{
							game.getInstance().setLocale("en");
						}
						else if (sl == 1)
						{
							game.getInstance().setLocale("fr");
						}
						else if (sl == 2)
						{
							game.getInstance().setLocale("it");
						}
						else if (sl == 3)
						{
							game.getInstance().setLocale("de");
						}
						else if (sl == 4)
						{
							game.getInstance().setLocale("es");
						}
						else if (sl == 5)
						{
							game.getInstance().setLocale("pt");
						}
					}
					// The flag is set even when a fade was already running, so later keys and taps
					// on this screen are ignored.
					GameCanvas.languageChosen = true;
				}
				else
				{

					list.handleKey(cmd);
				}
			}
				break;
			case 18:
			{
				changeScreen(2, 0);
			}
				break;
		}
	}

	int selectedIndex;

	SpriteFrame[] topBandSprites;

	private TextPager dialog;

	/**
	 * Removes the pads of every id this class adds, then adds the pads for the current screen.
	 * changeScreen calls it after setting screen.
	 */
	public final void setupTouchPads()
	{
		game.clearInputState();
		game.removeTouchPads((byte) 8);
		game.removeTouchPads((byte) 2);
		game.removeTouchPads((byte) 5);
		game.removeTouchPads((byte) 18);
		game.removeTouchPads((byte) 24);
		game.removeTouchPads(
				(byte) 20);
		game.removeTouchPads((byte) 22);
		game.resetStrokeQueue();
		if (screen == 8 ||
				screen == 9 ||
				screen == 18)
		{
			game.setStrokeRecording(false);
			// Splash screens get one full-screen pad, so any tap advances them, and stroke
			// recording is off.
			game.addTouchPad(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, (byte) 8);
		}
		else if ( (screen == 2) || (screen == 12) || screen == 17)
		{
			// The arrow pads sit above and below the list. Each is 40 px wider and 30 px taller
			// than the arrow sprite and pushed 20 px further out.
			short hh = game.fontSprites[4].width;
			short dh = game.fontSprites[3].height;
			int xx = (originX + menuWidth / 2 + scrollX);
			xx -= hh / 2;
			int uy = originY + scrollY -
					game.fontSprites[3].height -
					dh;
			int ul = originY + scrollY +
					(game.fontGapX +
							GameConfig.rowStep) *
							visibleRows;

			game.addTouchPad(
					xx - 20,
					uy - 15 - 20,
					hh + 40,
					dh + 30, (byte) 18);

			game.addTouchPad(
					xx - 20, ul - 15 + 20, hh + 40,
					dh + 30, (byte) 24);
			updateViewport();
		}
		else if (screen == 11)
		{
			game.removeTouchPads((byte) 2);
			game.removeTouchPads((byte) 5);
			game.removeTouchPads(
					(byte) 20);
			game.removeTouchPads((byte) 22);
			game.removeTouchPads(
					(byte) 21);
			game.removeTouchPads((byte) 18);

			game.setStrokeRecording(false);
			// Two pads, each three times the size of arrow sprite 15, sit under the left and right
			// wheel arrows. Their y repeats the screen-11 shift used in drawIcons.
			int width = buttonSprites[15].width * 3;
			int height = buttonSprites[15].height * 3;
			int offy = GameConfig.screenHeight - bottomBandSprites[0].height +
					( (458 - GameConfig.screenHeight) * 70 / 190) + 275 + 150;
			game.addTouchPad(buttonSprites[15].offsetX - buttonSprites[15].width, offy, width, height, (byte) 20);
			game.addTouchPad(buttonSprites[17].offsetX - buttonSprites[15].width, offy, width, height, (byte) 22);
		}
	}

	/**
	 * Steps depend on each other. Case 7 reads bottomBandSprites from case 1, and case 8 needs the
	 * list created in case 6, so callers must load those first.
	 */
	public final void loadResources(int i)
	{
		switch (i)
		{
			case 0:
				screenSprites = ResourceLoader.loadSprites(
						6144, ResourceLoader.readBytes(6146));
				break;
			case 1:
				bottomBandSprites = ResourceLoader.loadSprites(4106);
				topBandSprites = ResourceLoader.loadSprites(4107);
				break;

			case 2:
				stageSelectImage = ResourceLoader.loadImage(4121);
				break;
			case 3:
				buttonSprites = ResourceLoader.loadSprites(4105);
				break;
			case 6:
				game.setGlyphs(game.menuSprites);
				list = new OptionMenu(this);
				break;
			case 7:
				menuSprites = ResourceLoader.loadSprites(7170);
				game.loadStageData(7168);
				// Icon positions come from the loaded sprites' own offsets.
				buttonLayout = new int[]
				{ menuSprites[30].offsetX, menuSprites[30].offsetY, menuSprites[31].offsetX, menuSprites[31].offsetY, menuSprites[32].offsetX, menuSprites[32].offsetY, menuSprites[33].offsetX, menuSprites[33].offsetY, menuSprites[34].offsetX, menuSprites[34].offsetY, menuSprites[35].offsetX, menuSprites[35].offsetY, menuSprites[36].offsetX, menuSprites[36].offsetY };
				wheelLayout = new int[]
				{ menuSprites[37].offsetX, menuSprites[37].offsetY, menuSprites[38].offsetX, menuSprites[38].offsetY, menuSprites[39].offsetX, menuSprites[39].offsetY, menuSprites[40].offsetX, menuSprites[40].offsetY, menuSprites[41].offsetX, menuSprites[41].offsetY, menuSprites[42].offsetX, menuSprites[42].offsetY, };

				spriteIds = new int[ICON_COUNT];
				spriteOffsets = new int[ICON_COUNT << 1];
				// Only the y offsets are seeded, at the top of the bottom band. The x offsets
				// start at 0.
				for (int n = 1; n < spriteOffsets.length; n += 2)
				{
					spriteOffsets[n] = GameConfig.screenHeight - bottomBandSprites[0].height;
				}
				for (int j = 0; j < ICON_COUNT; j++)
				{
					// -1 lies outside 15..25, so an unset slot never matches during
					// randomizeIcon's uniqueness check.
					spriteIds[j] = -1;
				}

				for (int n = 0; n < ICON_COUNT; n++)
				{
					randomizeIcon(n);
				}
				break;

			case 8:
			{
				// The record after the last stage slot holds settings: byte 0 is the player speed,
				// and a 1 in byte 1 sets invulnerable.
				byte[] data = game.readRecord(game.stageRecordIds[19] + 1);
				if (data != null)
				{
					game.playerSpeed = data[0];
					if (data[1] == 1)
						game.invulnerable = true;
				}
				buildMenu();
				computeLayout();
				// Multi-language builds open on the language group, and the others on the main
				// group.
				if (game.multiLocale)
				{
					list.selectGroup(5, 0);
				}
				else
				{

					list.selectGroup(1, 0);
				}
			}
				break;
		}
	}

	/**
	 * Restores a full-screen viewport above the soft keys, turns stroke recording on and removes
	 * the list pads.
	 */
	public final void resetViewport()
	{
		game.resetStrokeQueue();
		game.removeTouchPads((byte) 2);
		game.removeTouchPads((byte) 5);
		game.removeTouchPads((byte) 20);
		game.removeTouchPads((byte) 22);
		game.removeTouchPads((byte) 21);
		game.removeTouchPads((byte) 18);
		game.setStrokeRecording(true);

		int newViewportX = 0;
		int newViewportY = 0;
		int newViewportW = GameConfig.screenWidth;
		int newViewportH = GameConfig.screenHeight - GameConfig.softkeyHeight;
		if (newViewportX != viewX ||
				newViewportY != viewY ||
				newViewportW != viewWidth ||
				newViewportH != viewHeight)
		{
			viewX = newViewportX;
			viewY = newViewportY;
			viewWidth = newViewportW;
			viewHeight = newViewportH;
			game.setViewport(viewX, viewY, viewWidth, viewHeight);
		}
	}

	public final void selectAtPointer()
	{
		int py = game.lastStrokeY();
		game.resetStrokeQueue();
		int topIdx = scrollOffset;
		int vRows = visibleRows;
		int tapY = py - viewY;
		// Maps the tap's y into a row. Example: viewY 50, viewHeight 150 and 5 rows put a tap at y
		// 110 in row 60 * 5 / 150 = 2, so idx is scrollOffset + 2.
		int relY = tapY * vRows / viewHeight;
		int idx = topIdx + relY;
		if (idx >= 0 && idx < list.visibleCount)
		{
			// A tap on the row under the cursor selects it with code 16. A tap on any other row
			// only moves the cursor there.
			if (list.cursor == idx)
			{
				handleCommand(16);
			}
			else
			{
				list.cursor = idx;
			}
		}
	}

	public final void resetDrag()
	{
		// -1 marks that the next drag sample only records a start point.
		dragStart = -1;
	}

	public final void handleDrag()
	{
		int curY = game.lastStrokeY();
		// The first sample after resetDrag only records the start. Each step of more than 15 px
		// presses key 18 or 24, the same codes as the arrow pads setupTouchPads adds above and below
		// the list, and restarts from the current position. A long drag therefore steps several
		// times.
		if (dragStart == -1)
		{
			dragStart = curY;
			return;
		}
		int delta = curY - dragStart;
		if (delta > 15)
		{
			game.pressKey((byte) 18);
			game.releaseKey((byte) 18);
			dragStart = curY;
		}
		else if (delta < -15)
		{
			game.pressKey((byte) 24);
			game.releaseKey((byte) 24);
			dragStart = curY;
		}
	}

	/**
	 * Static overlay state shared by every instance: -1 none, 0 opening, 1 page open, 2 closing.
	 */
	public static int screenState;

	/**
	 * Copy of the last screen passed to changeScreen, tested there for screens 11 and 2.
	 */
	private int requestedScreen = -1;

	/**
	 * Set to 1, 3, 4 or 5 by menu actions in place of a screen change. -1 means none is set.
	 */
	int pendingMenu = -1;
}
