/**
 * Draws and animates a battle HUD layer: health and stamina bars, the health digits, up to eight
 * floating damage numbers, a timed message bubble, a dialog box that grows open and shrinks shut,
 * and a one-shot effect animation at the player. All state is static and shared by every method.
 * init loads the sheets and reset sizes the state, and both must run before update and render.
 * update eases the bars, ages the number slots and steps the bubble, dialog and effect timers by
 * DOSMidlet.clampedFrameTime, and render draws from that state. Callers drive it through
 * spawnSlot, showBubble, openDialog and its wrappers, startEffect and the query methods.
 */
final class BattleScene
{
	private static final int SLOT_COUNT         = 8;
	private static final int SLOT_FIELD_COUNT   = 4;    // index of the last scalar field (timer)
	private static final int SLOT_FRAME_COUNT   = 4;    // damage number frame indices per slot

	// Layout of one slot: [state, type, x, y, timer, frame0..frame3]
	private static final int SLOT_STATE  = 0;
	private static final int SLOT_TYPE   = 1;
	private static final int SLOT_X      = 2;
	private static final int SLOT_Y      = 3;
	private static final int SLOT_TIMER  = 4;
	private static final int SLOT_FRAMES = SLOT_FIELD_COUNT + 1; // = 5

	/**
	 * Slots are stored back to back in one int array, so slot i starts at i * SLOT_SIZE; slot 2,
	 * for example, occupies indices 18 through 26.
	 */
	private static final int SLOT_SIZE = SLOT_FRAMES + SLOT_FRAME_COUNT; // = 5+4 = 9


	/**
	 * A slot goes ACTIVE when spawned, DONE once its timer passes 700 and back to IDLE after 1000;
	 * IDLE slots are skipped by update and render and reused by spawnSlot.
	 */
	private static final int STATE_IDLE   = 0;
	private static final int STATE_ACTIVE = 1;
	private static final int STATE_DONE   = 2;

	public static TileSheet hudImage;
	private static TileSheet uiSprites;
	private static TileSheet tmt;
	private static TileSheet effectSheet;
	private static TileSheet glp;
	/**
	 * Bar lengths are kept with the pixel count in the upper 16 bits, which render shifts out;
	 * updateBars eases them toward their targets rather than jumping.
	 */
	private static int upperBarWidth;
	private static int lowerBarWidth;

	/**
	 * Glyph indices into glp for the HUD health digits, left to right, with -1 after the last
	 * digit; slotWidthTotal is their combined width after the one-pixel overlaps.
	 */
	private static int[] slotIcons;
	private static int slotWidthTotal;

	private static int[] slots;

	/**
	 * The bubble is shown while bubbleText is non-null, so clearing it hides the bubble; its size
	 * and position fields are only recomputed by showBubble.
	 */
	private static String bubbleText        = null;
	private static int bubbleStyle;
	private static int bubblePosition;
	private static int bubbleTimer;
	private static int bubbleWidth;
	private static int bubbleHeight;
	private static int bubbleX;
	private static int bubbleY;
	public static SpriteFrames[] cursorFrames;
	/**
	 * Width and height of frame 6 in uiSprites, read in init and used as the corner size for all
	 * four bubble corner tiles and the borders between them.
	 */
	private static int bubbleInset;
	private static int bubbleCorner;

	/**
	 * A dialog runs NONE, OPENING, OPEN, CLOSING and back to NONE; openDialog starts OPENING and
	 * only updateDialog moves it on from there.
	 */
	private static final int DIALOG_NONE     = 0;
	private static final int DIALOG_OPENING  = 1;
	private static final int DIALOG_OPEN     = 2;
	private static final int DIALOG_CLOSING  = 4;

	/**
	 * Kind 0 is a plain text box, YESNO adds two choices picked by key, and MENU is the taller box
	 * with a title line, placed at the bottom of the screen.
	 */
	private static final int DIALOG_YESNO  = 1;
	private static final int DIALOG_MENU   = 2;

	private static int dialogPhase;


	private static int dialogCount;

	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	/**
	 * Duration of the open and close animations; phaseTimer counts from 0 up to this limit in each
	 * animated phase.
	 */
	private static int animLimit;
	/**
	 * Full height the box grows to, copied from smallDialogHeight or largeDialogHeight by
	 * openDialog; dialogHeight is the current animated height.
	 */
	private static int dialogTargetHeight;

	private static int smallDialogHeight;
	private static int largeDialogHeight;

	private static int dialogKind;


	private static int phaseTimer;
	private static SpriteFrames blinkAnim;
	private static int animFrame;
	/**
	 * When true, a confirm press on a ready menu starts the closing animation; when false, no code
	 * here moves the dialog on from OPEN.
	 */
	private static boolean autoClose;
	private static int pendingStyle;
	/**
	 * Message queued by scheduleDialog; once the box finishes opening it is shown as a bubble, and
	 * it is dropped together with the bubble when the dialog is confirmed.
	 */
	private static String pendingText        = null;

	private static int choiceIndex;
	/**
	 * Handle returned by DOSMidlet.createMenu for the dialog's text area; it is passed back to the
	 * DOSMidlet menu calls and TextRenderer.drawTextLine, and closed on dialog close, replacement
	 * and release.
	 */
	private static int menuId;

	private static SpriteFrames effectAnim;
	/**
	 * Packed animation state for effectAnim; a SpriteFrames.unpackMode of 0 means the effect is
	 * not playing, and reset sets it to 0.
	 */
	private static int effectState;
	private static String dialogTitle;


	public static void init()
	{
		tmt = GameCanvas.loadSheet( 16777476, false );
		hudImage = GameCanvas.loadSheet( 16777480, false );
		// The array length follows the action table size, but four entries are filled here, so
		// actionTable must hold at least 12 elements or the fourth store throws.
		cursorFrames = new SpriteFrames[ PlayerController.actionTable.length / 3 ];
		cursorFrames[ 0 ] = SpriteFrames.load( 16777329, 1 );
		cursorFrames[ 1 ] = SpriteFrames.load( 16777331, 1 );
		cursorFrames[ 2 ] = SpriteFrames.load( 16777330, 1 );
		cursorFrames[ 3 ] = SpriteFrames.load( 16777332, 1 );
		uiSprites = GameCanvas.loadSheet( 16777477, false );
		glp = GameCanvas.loadSheet( 16777478, false );
		effectSheet = GameCanvas.loadSheet( 16777479, false );
		// The effect animation is picked once from the current palette index, so a later change of
		// paletteIndex has no effect here until init runs again.
		effectAnim = SpriteFrames.load( Palette.effectAnims[ DOSMidlet.paletteIndex ], 0 );
		bubbleInset = uiSprites.getFrameX( 6 );
		bubbleCorner = uiSprites.getFrameY( 6 );
		blinkAnim = SpriteFrames.load( 16777322, 1 );
		// The blink animation starts at frame state 1 and is advanced only while a dialog is open.
		animFrame = 1;
	}


	public static void reset()
	{
		// A fresh array already leaves every slot IDLE, since new int arrays are zero and
		// STATE_IDLE is 0.
		slots = new int[SLOT_COUNT * SLOT_SIZE];

		for (int i = 0; i < SLOT_COUNT; i++)
		{
			slots[ i * SLOT_SIZE + SLOT_STATE ] = STATE_IDLE;
		}

		// Bars start at their target length so they do not animate in at the start; the ratio is
		// integer division, so the product changes in whole steps of 39.
		upperBarWidth = 39 * ( PlayerController.getHealthFixed() / PlayerController.getMaxHealth() );
		lowerBarWidth = 39 * ( PlayerController.getStaminaFixed() / PlayerController.getMaxStamina() );
		// slotIcons is filled from the current health by updateBars on each update.
		slotIcons = new int[SLOT_FRAME_COUNT];
		bubbleText = null;
		// The dialog spans the screen width less a 1-pixel margin on each side.
		dialogWidth = DOSMidlet.screenWidth - 2;
		dialogX = 1;

		// Title height uses font 2, the font render uses for the menu title; the body lines use
		// font 1, which stays selected when reset returns.
		DOSMidlet.setFont( 2 );
		final int MARGIN = 2;
		int titleH = MARGIN + DOSMidlet.fontHeight;

		DOSMidlet.setFont( 1 );
		int innerPad    = 8;
		int lineSpacing = DOSMidlet.fontHeight + 2;
		int sepH        = 5;
		int optLines    = 3;
		int optH        = optLines * ( DOSMidlet.fontHeight + 2 );
		// Large box: 8 padding, the title line, 5 separator pixels, three body lines and 14 more;
		// with a font 1 height of 10 the body alone is 3 * 12 = 36. This must match the menu
		// rectangle built in openDialog, whose body starts at dialogY + 8 + titleH + 5.
		largeDialogHeight = innerPad + titleH + sepH + optH + 14;

		int linesPad     = lineSpacing * 2;
		// Small box: 8 padding, two body lines and 14 more, so a font 1 height of 10 gives 8 + 24
		// + 14 = 46.
		smallDialogHeight = innerPad + linesPad + 14;

		dialogPhase = DIALOG_NONE;
		effectState = 0;
	}


	public static void update()
	{
		// Bars and HUD digits are refreshed first, then the damage-number slots, then the bubble,
		// dialog and effect timers.
		updateBars();

		for (int i = 0; i < SLOT_COUNT; i++)
		{
			int base = i * SLOT_SIZE;

			if (slots[ base + SLOT_STATE ] == STATE_IDLE)
			{
				continue;
			}

			// The timer is not reset on the ACTIVE to DONE switch, so a slot is active for timer 0
			// to 700 and blinking from 700 to 1000 before it frees up.
			slots[ base + SLOT_TIMER ] += DOSMidlet.clampedFrameTime;

			if (slots[ base + SLOT_STATE ] == STATE_ACTIVE && slots[ base + SLOT_TIMER ] > 700)
			{
				slots[ base + SLOT_STATE ] = STATE_DONE;
			}
			else if (slots[ base + SLOT_STATE ] == STATE_DONE && slots[ base + SLOT_TIMER ] > 1000)
			{
				slots[ base + SLOT_STATE ] = STATE_IDLE;
			}

			// numbers drift upwards
			slots[ base + SLOT_Y ] += (int)( ( DOSMidlet.gameSpeed * -1572864L ) >> 16 );
		}

		updateBubble();
		updateDialog();
		updateEffect();
	}


	public static void updateBars()
	{
		// Each bar moves toward its target by a fixed step scaled by gameSpeed, then is clamped so
		// it never overshoots; when it already equals the target nothing changes.
		int targetUpper = 39 * ( PlayerController.getHealthFixed() / PlayerController.getMaxHealth() );

		if (upperBarWidth > targetUpper)
		{
			upperBarWidth -= (int)( ( DOSMidlet.gameSpeed * 964688L ) >> 16 );

			if (upperBarWidth < targetUpper)
			{
				upperBarWidth = targetUpper;
			}
		}
		else if (upperBarWidth < targetUpper)
		{
			upperBarWidth += (int)( ( DOSMidlet.gameSpeed * 964688L ) >> 16 );

			if (upperBarWidth > targetUpper)
			{
				upperBarWidth = targetUpper;
			}
		}

		int targetLower = 39 * ( PlayerController.getStaminaFixed() / PlayerController.getMaxStamina() );

		if (lowerBarWidth > targetLower)
		{
			lowerBarWidth -= (int)( ( DOSMidlet.gameSpeed * 964688L ) >> 16 );

			if (lowerBarWidth < targetLower)
			{
				lowerBarWidth = targetLower;
			}
		}
		else if (lowerBarWidth < targetLower)
		{
			lowerBarWidth += (int)( ( DOSMidlet.gameSpeed * 964688L ) >> 16 );

			if (lowerBarWidth > targetLower)
			{
				lowerBarWidth = targetLower;
			}
		}

		// The HUD digits are rebuilt on every update from the current health, using glyphs 0 to 9
		// of glp.
		slotWidthTotal = 0;

		int[] digits = splitDigits( PlayerController.getHealth() );

		for (int i = 0; i < SLOT_FRAME_COUNT; i++)
		{
			if (i < digits.length)
			{
				slotIcons[ i ] = 0 + digits[ i ];
				slotWidthTotal += glp.getFrameX( 0 + digits[ i ] );
			}
			else
			{
				slotIcons[ i ] = -1;
			}
		}

		// Adjacent digits overlap by one pixel, so three digits of width 6 total 18 - 2 = 16.
		slotWidthTotal -= ( digits.length - 1 );
	}


	public static void updateBubble()
	{
		// Only position-0 bubbles expire on their own, once the timer passes 2000; a position-1
		// bubble stays until bubbleText is cleared or replaced.
		if (bubbleText != null && bubblePosition == 0)
		{
			bubbleTimer += DOSMidlet.clampedFrameTime;

			if (bubbleTimer > 2000)
			{
				bubbleText = null;
			}
		}
	}


	public static void updateDialog()
	{
		if (dialogPhase == DIALOG_NONE)
		{
			return;
		}

		// phaseTimer counts in every phase, including OPEN, and is reset to 0 at each phase
		// change.
		phaseTimer += DOSMidlet.clampedFrameTime;

		switch (dialogPhase)
		{
			case DIALOG_OPENING:
			{
				if (phaseTimer > animLimit)
				{
					phaseTimer = 0;
					dialogHeight = dialogTargetHeight;
					dialogPhase = DIALOG_OPEN;

					if (pendingText != null)
					{
						// pendingStyle is passed as the bubble style. scheduleDialog sets it to 5,
						// which draws no icon and is centered above the dialog.
						showBubble( pendingText, pendingStyle, 1 );

						return;
					}
				}
				else
				{
					// Height grows linearly with time: with a target of 46, phaseTimer 125 and
					// animLimit 250 it is 46 * 125 / 250 = 23, and render keeps the box centred on
					// its final rectangle.
					dialogHeight = dialogTargetHeight * phaseTimer / animLimit;

					return;
				}

				// Without a pending message the new OPEN phase starts reading input on the next
				// update.
				break;
			}

			case DIALOG_OPEN:
			{
				animFrame = blinkAnim.translate( animFrame, DOSMidlet.clampedFrameTime );

				if (dialogKind == DIALOG_YESNO)
				{
					// Either bit of each mask picks a choice; when bits of both masks are set the
					// first test wins and choice 0 is kept.
					if (( GameCanvas.keys & 0x2020 ) != 0)
					{
						choiceIndex = 0;
					}
					else if (( GameCanvas.keys & 0x4080 ) != 0)
					{
						choiceIndex = 1;
					}
				}

				if (( GameCanvas.keys & 0x20000 ) != 0 || ( GameCanvas.keys & 0x40 ) != 0 || ( GameCanvas.keys & 0x80000 ) != 0)
				{
					// The first confirm on a menu that isMenuReady reports as not ready goes to
					// openMenu; later confirms return early while isMenuClosed reports true, and
					// otherwise may start the closing animation.
					if (DOSMidlet.isMenuReady( menuId ))
					{
						if (DOSMidlet.isMenuClosed( menuId ))
						{
							return;
						}

						if (autoClose)
						{
							dialogPhase = DIALOG_CLOSING;
							phaseTimer = 0;

							// The queued message and its bubble are cleared as the close begins,
							// so the bubble does not outlive the dialog.
							if (pendingText != null)
							{
								pendingText = null;
								bubbleText = null;

								return;
							}
						}
					}
					else
					{
						DOSMidlet.openMenu( menuId );
					}
				}

				return;
			}

			case DIALOG_CLOSING:
			{
				if (phaseTimer > animLimit)
				{
					phaseTimer = 0;
					// The menu handle is released only once the shrink animation has finished.
					dialogHeight = 0;
					DOSMidlet.closeMenu( menuId );
					dialogPhase = DIALOG_NONE;
				}
				else
				{
					// Height shrinks linearly back to 0: with target 46 and phaseTimer 125 of 250
					// it is 46 - 23 = 23.
					dialogHeight = dialogTargetHeight - ( dialogTargetHeight * phaseTimer ) / animLimit;

					return;
				}

			}
		}
	}


	public static void render()
	{
		// Clip to the full 176 by 220 canvas before drawing the HUD frame tile at (2, 2).
		GameCanvas.graphics.setClip( 0, 0, 176, 220 );
		tmt.drawTile( 0, 2, 2 );

		if (upperBarWidth > 0)
		{
			GameCanvas.graphics.setColor( 16742331 );
			// Each bar is two one-pixel lines starting at x = 20, as long as the integer part of
			// its width.
			GameCanvas.graphics.drawLine( 20, 5, 20 + ( upperBarWidth >> 16 ), 5 );
			GameCanvas.graphics.setColor( 15597619 );
			GameCanvas.graphics.drawLine( 20, 6, 20 + ( upperBarWidth >> 16 ), 6 );
		}

		if (lowerBarWidth > 0)
		{
			GameCanvas.graphics.setColor( 12320648 );
			GameCanvas.graphics.drawLine( 20, 8, 20 + ( lowerBarWidth >> 16 ), 8 );
			GameCanvas.graphics.setColor( 4513109 );
			GameCanvas.graphics.drawLine( 20, 9, 20 + ( lowerBarWidth >> 16 ), 9 );
		}

		// Health digits are centred on x = 11, and on y = 8 by the first glyph's height; each next
		// glyph starts one pixel before the previous one ends.
		int startX = 11 - ( slotWidthTotal >> 1 );
		int startY = 8 - ( glp.getFrameY( slotIcons[ 0 ] ) >> 1 );

		for (int i = 0; i < SLOT_FRAME_COUNT && slotIcons[ i ] != -1; i++)
		{
			glp.drawTile( slotIcons[ i ], startX, startY );
			startX += glp.getFrameX( slotIcons[ i ] ) - 1;
		}

		// Floating numbers are world-positioned, so they are drawn with the horizontal scroll
		// offset applied and the camera subtracted from the integer part of their positions.
		GameCanvas.graphics.translate( DOSMidlet.scrollOffsetX, 0 );

		for (int i = 0; i < SLOT_COUNT; i++)
		{
			int base = i * SLOT_SIZE;

			if (slots[ base + SLOT_STATE ] == STATE_IDLE)
			{
				continue;
			}

			boolean visible = true;

			// fading numbers blink
			if (slots[ base + SLOT_STATE ] == STATE_DONE)
			{
				// DONE numbers show only in the upper half of each 100-unit timer window: timer
				// 750 leaves 50 and is drawn, 720 leaves 20 and is skipped.
				visible = slots[ base + SLOT_TIMER ] % 100 >= 50;
			}

			if (!visible)
			{
				continue;
			}

			int drawX = slots[ base + SLOT_X ];

			// Types 1 and 0 draw a leading glyph, 41 or 40, and move the pen past it; other types
			// draw digits only, matching the widths summed in spawnSlot.
			if (slots[ base + SLOT_TYPE ] == 1)
			{
				glp.drawTile( 41, ( drawX >> 16 ) - DOSMidlet.cameraX, ( slots[ base + SLOT_Y ] >> 16 ) - DOSMidlet.cameraY );
				drawX += ( glp.getFrameX( 41 ) - 1 ) << 16;
			}
			else if (slots[ base + SLOT_TYPE ] == 0)
			{
				glp.drawTile( 40, ( drawX >> 16 ) - DOSMidlet.cameraX, ( slots[ base + SLOT_Y ] >> 16 ) - DOSMidlet.cameraY );
				drawX += ( ( glp.getFrameX( 40 ) - 1 ) << 16 ) - 1;
			}

			for (int j = 0; j < SLOT_FRAME_COUNT && slots[ base + SLOT_FRAMES + j ] != -1; j++)
			{
				glp.drawTile( slots[ base + SLOT_FRAMES + j ], ( drawX >> 16 ) - DOSMidlet.cameraX, ( slots[ base + SLOT_Y ] >> 16 ) - DOSMidlet.cameraY );
				drawX += ( ( glp.getFrameX( slots[ base + SLOT_FRAMES + j ] ) - 1 ) << 16 ) - 1;
			}
		}

		// The scroll shift is undone for negative offsets before the screen-space bubble and
		// dialog are drawn.
		if (DOSMidlet.scrollOffsetX < 0)
		{
			GameCanvas.graphics.translate( -DOSMidlet.scrollOffsetX, 0 );
		}

		if (bubbleText != null)
		{
			DOSMidlet.setFont( 2 );
			// The fill is inset 2 pixels, three-pixel border lines run between the corners, and
			// tiles 4 to 7 of uiSprites then cover the four corners.
			GameCanvas.graphics.setColor( Palette.bubbleColors[ bubbleStyle ] );
			GameCanvas.graphics.fillRect( bubbleX + 2, bubbleY + 2, bubbleWidth - 4, bubbleHeight - 4 );
			GameCanvas.graphics.setColor( 14731432 );
			GameCanvas.graphics.drawLine( bubbleX + bubbleInset, bubbleY, bubbleX + bubbleWidth - bubbleInset - 1, bubbleY );
			GameCanvas.graphics.drawLine( bubbleX + bubbleInset, bubbleY + bubbleHeight - 1, bubbleX + bubbleWidth - bubbleInset - 1, bubbleY + bubbleHeight - 1 );
			GameCanvas.graphics.setColor( 16777215 );
			GameCanvas.graphics.drawLine( bubbleX, bubbleY + bubbleCorner, bubbleX, bubbleY + bubbleHeight - bubbleCorner - 1 );
			GameCanvas.graphics.drawLine( bubbleX + bubbleWidth - 1, bubbleY + bubbleCorner, bubbleX + bubbleWidth - 1, bubbleY + bubbleHeight - bubbleCorner - 1 );
			GameCanvas.graphics.setColor( 14731432 );
			GameCanvas.graphics.drawLine( bubbleX + bubbleInset, bubbleY + 1, bubbleX + bubbleWidth - bubbleInset - 1, bubbleY + 1 );
			GameCanvas.graphics.drawLine( bubbleX + bubbleInset, bubbleY + bubbleHeight - 2, bubbleX + bubbleWidth - bubbleInset - 1, bubbleY + bubbleHeight - 2 );
			GameCanvas.graphics.drawLine( bubbleX + 1, bubbleY + bubbleCorner, bubbleX + 1, bubbleY + bubbleHeight - bubbleCorner - 1 );
			GameCanvas.graphics.drawLine( bubbleX + bubbleWidth - 2, bubbleY + bubbleCorner, bubbleX + bubbleWidth - 2, bubbleY + bubbleHeight - bubbleCorner - 1 );
			GameCanvas.graphics.setColor( 14731432 );
			GameCanvas.graphics.drawLine( bubbleX + bubbleInset, bubbleY + 2, bubbleX + bubbleWidth - bubbleInset - 1, bubbleY + 2 );
			GameCanvas.graphics.drawLine( bubbleX + bubbleInset, bubbleY + bubbleHeight - 3, bubbleX + bubbleWidth - bubbleInset - 1, bubbleY + bubbleHeight - 3 );
			GameCanvas.graphics.drawLine( bubbleX + 2, bubbleY + bubbleCorner, bubbleX + 2, bubbleY + bubbleHeight - bubbleCorner - 1 );
			GameCanvas.graphics.drawLine( bubbleX + bubbleWidth - 3, bubbleY + bubbleCorner, bubbleX + bubbleWidth - 3, bubbleY + bubbleHeight - bubbleCorner - 1 );
			uiSprites.drawTile( 4, bubbleX, bubbleY );
			uiSprites.drawTile( 5, bubbleX + bubbleWidth - bubbleInset, bubbleY );
			uiSprites.drawTile( 6, bubbleX, bubbleY + bubbleHeight - bubbleCorner );
			uiSprites.drawTile( 7, bubbleX + bubbleWidth - bubbleInset, bubbleY + bubbleHeight - bubbleCorner );

			switch (bubbleStyle)
			{
				case 1:
				{
					// Styles 1 to 3 draw an icon (tiles 14, 12 and 13) 5 pixels in with the text
					// after it; all three centre their icon by the height of tile 14.
					uiSprites.drawTile( 14, bubbleX + 2 + 3, bubbleY + ( ( bubbleHeight - uiSprites.getFrameY( 14 ) ) >> 1 ) );
					DOSMidlet.drawString( bubbleText, bubbleX + 4 + 3 + uiSprites.getFrameX( 14 ), bubbleY + ( ( bubbleHeight - DOSMidlet.fontHeight ) >> 1 ), 20 );

					break;
				}

				case 2:
				{
					uiSprites.drawTile( 12, bubbleX + 2 + 3, bubbleY + ( ( bubbleHeight - uiSprites.getFrameY( 14 ) ) >> 1 ) );
					DOSMidlet.drawString( bubbleText, bubbleX + 4 + 3 + uiSprites.getFrameX( 12 ), bubbleY + ( ( bubbleHeight - DOSMidlet.fontHeight ) >> 1 ), 20 );

					break;
				}

				case 3:
				{
					uiSprites.drawTile( 13, bubbleX + 2 + 3, bubbleY + ( ( bubbleHeight - uiSprites.getFrameY( 14 ) ) >> 1 ) );
					DOSMidlet.drawString( bubbleText, bubbleX + 4 + 3 + uiSprites.getFrameX( 13 ), bubbleY + ( ( bubbleHeight - DOSMidlet.fontHeight ) >> 1 ), 20 );

					break;
				}

				default:
				{
					// Any other style, including 5, draws the text alone 5 pixels from the left
					// edge.
					DOSMidlet.drawString( bubbleText, bubbleX + 2 + 3, bubbleY + ( ( bubbleHeight - DOSMidlet.fontHeight ) >> 1 ), 20 );

					break;
				}
			}
		}

		if (dialogPhase != DIALOG_NONE)
		{
			// The box is centred on its target rectangle, so it grows out from and shrinks into
			// the middle; at height 23 of 46, boxY is dialogY + 11.
			int boxY = dialogY + ( ( dialogTargetHeight - dialogHeight ) >> 1 );
			GameCanvas.graphics.setColor( 3351193 );
			GameCanvas.graphics.fillRect( dialogX + 3, boxY + 1, dialogWidth - 6, dialogHeight - 2 );
			int cornerW = uiSprites.getFrameX( 0 );
			int cornerH = uiSprites.getFrameY( 0 );
			uiSprites.drawTile( 0, dialogX, boxY );
			uiSprites.drawTile( 1, dialogX + dialogWidth - cornerW, boxY );
			uiSprites.drawTile( 2, dialogX, boxY + dialogHeight - cornerH );
			uiSprites.drawTile( 3, dialogX + dialogWidth - cornerW, boxY + dialogHeight - cornerH );
			GameCanvas.graphics.setColor( 10061875 );
			// Three coloured lines under the top edge and three above the bottom edge form the
			// frame between the corner tiles.
			GameCanvas.graphics.drawLine( dialogX + cornerW, boxY + 1, dialogX + dialogWidth - cornerW - 1, boxY + 1 );
			GameCanvas.graphics.setColor( 13417318 );
			GameCanvas.graphics.drawLine( dialogX + cornerW, boxY + 1 + 1, dialogX + dialogWidth - cornerW - 1, boxY + 1 + 1 );
			GameCanvas.graphics.setColor( 7820544 );
			GameCanvas.graphics.drawLine( dialogX + cornerW, boxY + 1 + 2, dialogX + dialogWidth - cornerW - 1, boxY + 1 + 2 );
			GameCanvas.graphics.setColor( 10061875 );
			GameCanvas.graphics.drawLine( dialogX + cornerW, boxY + dialogHeight - 1 - 1, dialogX + dialogWidth - cornerW - 1, boxY + dialogHeight - 1 - 1 );
			GameCanvas.graphics.setColor( 13417318 );
			GameCanvas.graphics.drawLine( dialogX + cornerW, boxY + dialogHeight - 1 - 2, dialogX + dialogWidth - cornerW - 1, boxY + dialogHeight - 1 - 2 );
			GameCanvas.graphics.setColor( 7820544 );
			GameCanvas.graphics.drawLine( dialogX + cornerW, boxY + dialogHeight - 1 - 3, dialogX + dialogWidth - cornerW - 1, boxY + dialogHeight - 1 - 3 );

			// Title, text and choices are drawn only in the OPEN phase, never while the box is
			// animating.
			if (dialogPhase == DIALOG_OPEN)
			{
				if ( dialogKind == DIALOG_MENU )
				{
					DOSMidlet.setFont( 2 );
					DOSMidlet.drawString( dialogTitle, dialogX + 8, dialogY + 8 - 1, 20 );
				}

				TextRenderer.drawTextLine( menuId );

				if (dialogKind == DIALOG_YESNO)
				{
					DOSMidlet.setFont( 1 );
					// The two choices are centred at one third and two thirds of the inner width,
					// and the selected one gets a filled highlight behind its text.
					int optionSpan   = dialogWidth - 16;
					int optionY      = dialogY + 8 + 8 + 4 + DOSMidlet.fontHeight + 2;
					int optionX1     = dialogX + 8 + ( optionSpan / 3 ) - ( DOSMidlet.stringWidth( DOSMidlet.getText( 40 ) ) >> 1 );
					int optionX2     = dialogX + 8 + ( 2 * ( optionSpan / 3 ) ) - ( DOSMidlet.stringWidth( DOSMidlet.getText( 41 ) ) >> 1 );
					GameCanvas.graphics.setColor( 10061875 );

					if (choiceIndex == 0)
					{
						GameCanvas.graphics.fillRect( optionX1 - 2, optionY - 1, DOSMidlet.stringWidth( DOSMidlet.getText( 40 ) ) + 4 - 1, DOSMidlet.fontHeight );
					}
					else
					{
						GameCanvas.graphics.fillRect( optionX2 - 2, optionY - 1, DOSMidlet.stringWidth( DOSMidlet.getText( 41 ) ) + 4 - 1, DOSMidlet.fontHeight );
					}

					DOSMidlet.drawString( DOSMidlet.getText( 40 ), optionX1, optionY - 1, 20 );
					DOSMidlet.drawString( DOSMidlet.getText( 41 ), optionX2, optionY - 1, 20 );
				}

				// The blinking indicator sits near the bottom-right corner of the box.
				blinkAnim.drawFrame( animFrame, uiSprites, dialogX + dialogWidth - 9, dialogY + dialogHeight - 6, 0 );
			}
		}

		// For negative offsets the scroll shift is reapplied for the effect, drawn at the player's
		// world position, and removed again for the level text.
		if (DOSMidlet.scrollOffsetX < 0)
		{
			GameCanvas.graphics.translate( DOSMidlet.scrollOffsetX, 0 );
		}

		if (SpriteFrames.unpackMode( effectState ) != 0)
		{
			effectAnim.drawFrame( effectState, effectSheet, PlayerController.posX - DOSMidlet.cameraX, PlayerController.posY - DOSMidlet.cameraY, 0 );
		}

		if (DOSMidlet.scrollOffsetX < 0)
		{
			GameCanvas.graphics.translate( -DOSMidlet.scrollOffsetX, 0 );
		}

		// The level is drawn as two separate digits at fixed positions, so level 7 shows 0 and 7;
		// a level of 100 or more makes the tens string two characters long.
		int tens = PlayerController.level / 10;
		int ones = PlayerController.level % 10;
		DOSMidlet.setFont( 1 );
		DOSMidlet.drawString( "LV", 3, 20, 0 );
		DOSMidlet.drawString( "" + tens, 23, 20, 0 );
		DOSMidlet.drawString( "" + ones, 31, 20, 0 );
		PlayerController.drawSelector();
	}


	public static boolean isDialogOpen()
	{
		return dialogPhase != DIALOG_NONE;
	}


	public static int getChoiceIndex()
	{
		return choiceIndex;
	}


	/**
	 * Drops three of the sheets and closes the dialog menu; init must run again before the next
	 * render.
	 */
	public static void release()
	{
		glp = null;
		tmt = null;
		uiSprites = null;
		DOSMidlet.closeMenu( menuId );
	}


	/**
	 * Opens a plain kind-0 dialog that closes on confirm and queues pendingMessage as a style-5
	 * bubble for when the box finishes opening; if a dialog is already OPEN, the opening step has
	 * passed and the queued message is not shown.
	 */
	public static void scheduleDialog(String text, String pendingMessage, int kind, boolean autoClose)
	{
		openDialog( null, text, 0, 0, true );
		pendingText = pendingMessage;
		pendingStyle = 5;
	}


	/**
	 * A yes/no dialog whose selection starts on choice 1; getChoiceIndex keeps returning the last
	 * choice after it closes.
	 */
	public static void showMessage(String text)
	{
		openDialog( null, text, DIALOG_YESNO, 0, true );
		choiceIndex = 1;
	}


	/**
	 * Geometry is set from kind first; a kind outside 0 to 2 keeps the previous height and
	 * position.
	 */
	public static void openDialog(String title, String text, int kind, int bgResourceId, boolean closeOnConfirm)
	{
		switch (kind)
		{
			case 0:
			case DIALOG_YESNO:
			{
				dialogTargetHeight = smallDialogHeight;
				// Small and plain boxes are centred vertically on the screen; menus sit 2 pixels
				// above the bottom edge.
				dialogY = DOSMidlet.centerY - ( dialogTargetHeight >> 1 );
				animLimit = 250;

				break;
			}

			case DIALOG_MENU:
			{
				dialogTargetHeight = largeDialogHeight;
				dialogY = DOSMidlet.screenHeight - ( 2 + dialogTargetHeight );
				animLimit = 250;

				break;
			}
		}

		DOSMidlet.setFont( 2 );
		final int MARGIN = 2;
		int titleH = MARGIN + DOSMidlet.fontHeight;
		DOSMidlet.setFont( 1 );

		// From NONE a new dialog starts opening; while OPEN only the text area is rebuilt, with no
		// new animation; during OPENING or CLOSING the text and kind are ignored, but the height
		// and position set above still change.
		switch (dialogPhase)
		{
			case DIALOG_NONE:
			{
				dialogTitle = title;
				dialogKind = kind;
				autoClose = closeOnConfirm;
				menuId = -1;
				phaseTimer = 0;
				dialogHeight = 0;
				dialogPhase = DIALOG_OPENING;
				dialogCount = 0;

				if (dialogKind == DIALOG_MENU)
				{
					// Menu text area: inset 8 pixels, below the title and separator, three lines
					// tall; other kinds use two lines starting 8 pixels below the top.
					menuId = DOSMidlet.createMenu( dialogX + 8, dialogY + 8 + titleH + 5, dialogWidth - 16, 3 * ( DOSMidlet.fontHeight + 2 ), text, 1, 2, true, 4 );
				}
				else
				{
					menuId = DOSMidlet.createMenu( dialogX + 8, dialogY + 8, dialogWidth - 16, 2 * ( DOSMidlet.fontHeight + 2 ), text, 1, 2, true, 4 );
				}

				break;
			}

			case DIALOG_OPEN:
			{
				dialogTitle = title;
				dialogKind = kind;
				autoClose = closeOnConfirm;

				if (dialogKind == DIALOG_MENU)
				{
					DOSMidlet.closeMenu( menuId );
					menuId = DOSMidlet.createMenu( dialogX + 8, dialogY + 8 + titleH + 5, dialogWidth - 16, 3 * ( DOSMidlet.fontHeight + 2 ), text, 1, 2, true, 4 );
				}
				else
				{
					DOSMidlet.closeMenu( menuId );
					menuId = DOSMidlet.createMenu( dialogX + 8, dialogY + 8, dialogWidth - 16, 2 * ( DOSMidlet.fontHeight + 2 ), text, 1, 2, true, 4 );
				}

				break;
			}
		}
	}


	public static void showBubble(String text, int style, int position)
	{
		bubbleTimer = 0;
		bubbleText = text;
		bubbleStyle = style;
		bubblePosition = position;

		DOSMidlet.setFont( 2 );
		// Width starts as the text width less one, and the height is the font 2 height plus 8,
		// raised to twice (corner + 1) if that is still smaller than one corner.
		bubbleWidth = DOSMidlet.stringWidth( text ) - 1;
		bubbleHeight = DOSMidlet.fontHeight;
		bubbleHeight += 8;

		if (bubbleHeight < bubbleCorner)
		{
			bubbleHeight = ( bubbleCorner + 1 ) << 1;
		}

		// Style 5 adds 10 pixels and styles 1 to 3 add the width of icon 12 plus 12, and only
		// these four styles honour position; every other style adds 10 and always goes to the
		// top-right.
		if (bubbleStyle == 1 || bubbleStyle == 2 || bubbleStyle == 3 || bubbleStyle == 5)
		{
			if (bubbleStyle == 5)
			{
				bubbleWidth += 4;
				bubbleWidth = bubbleWidth + 6;
			}
			else
			{
				bubbleWidth += uiSprites.getFrameX( 12 );
				bubbleWidth = bubbleWidth + 6;
				bubbleWidth += 6;
			}

			if (bubblePosition == 1)
			{
				bubbleX = DOSMidlet.centerX - ( bubbleWidth >> 1 );
				// Placed just above a small dialog's top edge: with centerY 110, smallDialogHeight
				// 46 and height 20, bubbleY is 110 - (23 + 1 + 20) = 66.
				bubbleY = DOSMidlet.centerY - ( ( smallDialogHeight >> 1 ) + 1 + bubbleHeight );
			}
			else
			{
				bubbleX = DOSMidlet.screenWidth - ( 2 + bubbleWidth );
				bubbleY = 2;
			}
		}
		else
		{
			bubbleWidth += 4;
			bubbleWidth = bubbleWidth + 6;
			bubbleX = DOSMidlet.screenWidth - ( 2 + bubbleWidth );
			bubbleY = 2;
		}
	}


	/**
	 * Takes the lowest-index IDLE slot; when all eight are in use, or the value has more than four
	 * digits, the number is dropped without notice.
	 */
	public static void spawnSlot(int type, int value, int x, int y)
	{
		int base = -1;

		for (int i = 0; i < SLOT_COUNT; i++)
		{
			if (slots[ i * SLOT_SIZE + SLOT_STATE ] == STATE_IDLE)
			{
				base = i * SLOT_SIZE;

				break;
			}
		}

		if (base == -1)
		{
			return;
		}

		int[] digits = splitDigits( value );

		if (digits.length > 4)
		{
			return;
		}

		int width = 0;
		int iconBase = 0;

		// Digit glyphs start at iconBase in glp; types 0 and 1 also reserve room for their leading
		// glyph, and a type outside 0 to 3 uses base 0 with no lead.
		switch (type)
		{
			case 0:
			{
				iconBase = 20;
				width += glp.getFrameX( 40 ) - 1;

				break;
			}

			case 1:
			{
				iconBase = 30;
				width += glp.getFrameX( 41 ) - 1;

				break;
			}

			case 2:
			{
				iconBase = 10;

				break;
			}

			case 3:
			{
				iconBase = 0;
			}
		}

		for (int i = 0; i < SLOT_FRAME_COUNT; i++)
		{
			if (i < digits.length)
			{
				width += glp.getFrameX( iconBase + digits[ i ] );
				slots[ base + SLOT_FRAMES + i ] = iconBase + digits[ i ];
			}
			else
			{
				slots[ base + SLOT_FRAMES + i ] = -1;
			}
		}

		// One-pixel overlaps between glyphs are taken off, as in updateBars.
		width -= ( digits.length - 1 );
		slots[ base + SLOT_STATE ] = STATE_ACTIVE;
		slots[ base + SLOT_TYPE ] = type;
		// centered on x, in 16.16 fixed point
		slots[ base + SLOT_X ] = ( x << 16 ) - ( width << 15 );
		// The start height is lifted by a fixed offset, and update then moves it upward on every
		// frame.
		slots[ base + SLOT_Y ] = ( y << 16 ) - 314560;
		slots[ base + SLOT_TIMER ] = 0;
	}


	/**
	 * Splits a non-negative value into decimal digits, most significant first: 305 counts three
	 * digits, then divides by 100, 10 and 1 to give 3, 0, 5, and 0 gives a single 0.
	 */
	private static int[] splitDigits(int value)
	{
		int length = 1;

		for (int tmp = value / 10; tmp != 0; length++)
		{
			tmp /= 10;
		}

		int[] result = new int[length];
		int remaining = value;

		for (int i = 0; i < length; i++)
		{
			int divisor = 1;
			int pow10 = 10;

			// Builds 10 to the power (length - i - 1) starting from 10, so the loop runs only for
			// 100 and above; power 0 is handled below as divisor 1.
			for (int index = length - i - 1; index > 1; --index)
			{
				pow10 *= 10;
			}

			if (length - i - 1 == 0)
			{
				divisor = 1;
			}
			else
			{
				divisor = pow10;
			}

			result[ i ] = remaining / divisor;
			remaining %= divisor;
		}

		return result;
	}


	/**
	 * Restarts the effect from state 1; render draws it while the mode of effectState is non-zero.
	 */
	public static void startEffect()
	{
		effectState = 1;
	}


	public static boolean isEffectDone()
	{
		return SpriteFrames.unpackMode( effectState ) == 0;
	}


	/**
	 * Runs on every update, even when no effect is playing.
	 */
	public static void updateEffect()
	{
		effectState = effectAnim.translate( effectState, DOSMidlet.clampedFrameTime );
	}
}
