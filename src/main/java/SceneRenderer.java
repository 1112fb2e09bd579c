/*
 * Draws the screen for DOSMidlet's current gameState from DOSMidlet's shared fields. The screen is
 * a title with a three-row rotating menu, a scrolling item list with a cursor sprite, a paged text
 * box, or a blinking prompt. drawScene picks the layout, and clearScreen fills the background and,
 * for non-shop screens, the frame images. drawTextLine lays out one page of a text box.
 */
import javax.microedition.lcdui.Graphics;

final class SceneRenderer {
	/**
	 * Each box owns a 16-int record in textBoxes at lineIndex*16: [0] is nonzero to draw, [1] is
	 * the left x, [2] the top y, [3] the width, [5] the page shown, [6] the font and [10] the
	 * extra gap between lines.
	 */
	public static void drawTextLine (int lineIndex) {
		if (DOSMidlet.textBoxes [ (lineIndex << 4)] == 0) return;

		DOSMidlet.setFont ( DOSMidlet.textBoxes [ (lineIndex << 4) + 6] );
		// The page's first line is the sum of the earlier pages' counts. With counts {4, 3, 5} and
		// page 2, start is 7 and num is 5.
		int start = 0;
		for (int j=0 ; j < DOSMidlet.textBoxes [ (lineIndex << 4) + 5] ; j++)
			start += DOSMidlet.pageLineCounts[lineIndex] [ j];

		int num = DOSMidlet.pageLineCounts[lineIndex] [ DOSMidlet.textBoxes [ (lineIndex << 4) + 5] ];

		int i = 0, f = -1;

		int right = DOSMidlet.textBoxes [ (lineIndex << 4) + 1];
		char [] str;

		while (i < num) {
			// The x anchor is recomputed only when the alignment flags differ from the previous
			// line's: the box's left for LEFT, its middle for HCENTER, its right edge for RIGHT.
			if (f != DOSMidlet.lineAlign[lineIndex][start + i] ) {
				f = DOSMidlet.lineAlign[lineIndex] [start + i];
				if ( (f & Graphics.LEFT ) != 0) {
					right = DOSMidlet.textBoxes [ (lineIndex << 4) + 1];
				} else

				if ( (f & Graphics.HCENTER ) != 0) {
					right = DOSMidlet.textBoxes [ (lineIndex << 4) + 1] + (DOSMidlet.textBoxes [ (lineIndex << 4) + 3] >> 1);
				} else

				if ( (f & Graphics.RIGHT) != 0) {
					right = DOSMidlet.textBoxes [ (lineIndex << 4) + 1] + DOSMidlet.textBoxes [ (lineIndex << 4) + 3];
				}
			}
			
			str = (char[]) DOSMidlet.textLines[lineIndex].elementAt(start + i);
			// Line i is drawn at top + i * (lineHeight + gap).
			DOSMidlet.drawText (str, 0, str.length, right, DOSMidlet.textBoxes [ (lineIndex << 4) + 2] + i *
							(DOSMidlet.lineHeight +
							DOSMidlet.textBoxes [ (lineIndex << 4) + 10]),
							f);
			i++;
		}
	}
	
	public static void drawScene ( ) {
		switch ( DOSMidlet.gameState ) {

			case 1: {
				clearScreen ( false );
				int y = DOSMidlet.menuY;
				DOSMidlet.setFont( 0);

				for (int i = 0; i < 3; i ++) {
					// Shows the items before, at and after menuIndex, wrapping around: with 5
					// items and menuIndex 0, the rows are items 4, 0 and 1.
					int index = ( DOSMidlet.menuItems.length + ( DOSMidlet.menuIndex + i - 1)) % DOSMidlet.menuItems.length;
					int prev = DOSMidlet.textColor;
					GameScreen.graphics.setColor ( 0xffffff);
					// Items with id 30 are drawn in red, and textColor is restored afterwards.
					if ( DOSMidlet.menuItemIds[index] == 30 )
						DOSMidlet.textColor = 0xff0000;
					DOSMidlet.drawText ( DOSMidlet.menuItems[index], DOSMidlet.centerX, y - 1, Graphics.TOP | Graphics.HCENTER);
					if ( DOSMidlet.menuItemIds[index] == 30 )
						DOSMidlet.textColor = prev;
					// Only the middle row gets the cursor sprite, 7 px left of its centered text.
					if (i == 1) DOSMidlet.uiSprites[0].drawFrame ( DOSMidlet.uiFrames[0], DOSMidlet.uiSheet, DOSMidlet.centerX - ( DOSMidlet.stringWidth ( DOSMidlet.menuItems[index]) >> 1) - 7, y + ( DOSMidlet.lineHeight >> 1) - 1, 0);
					y += DOSMidlet.lineHeight;
					if (i < 2) y ++;
				}


				break;
			}
			case 5:
			case 8:
			case 9:
			case 10:
			case 14:
			case 17:
			case 18: {
				clearScreen ( true );
				drawHeader( );
				drawItemList( );

				DOSMidlet.uiSprites[0].drawFrame ( DOSMidlet.uiFrames[0], DOSMidlet.uiSheet, DOSMidlet.cursorX >> 16, DOSMidlet.cursorY >> 16, 0);
				break;
			}

			case 6: {
				clearScreen ( true );
				drawHeader();
				drawItemList( );

				DOSMidlet.uiSprites[0].drawFrame ( DOSMidlet.uiFrames[0], DOSMidlet.uiSheet, DOSMidlet.cursorX >> 16, DOSMidlet.cursorY >> 16, 0);
				break;
			}

			case 7:
			case 11:
			case 12:
			case 13: {
				clearScreen ( true );
				drawHeader( );
				drawTextLine ( DOSMidlet.textBoxIds[DOSMidlet.textBoxIndex] );
				break;
			}

			case 16: {
				clearScreen ( true );
				drawHeader( );
				drawTextLine ( DOSMidlet.activeTextBox );
				break;
			}

			case 0: {
				clearScreen ( false );
				// blinking prompt
				if ( DOSMidlet.stateTimer % 600 < 300 )
					DOSMidlet.drawText ( DOSMidlet.getString (7), DOSMidlet.centerX, DOSMidlet.screenHeight * 78 / 100 - 1, Graphics.TOP | Graphics.HCENTER);
				break;
			}

			case 19:
			case 20: {
				drawMenuScreen ( );
				break;
			}
		}
	}

	private static void clearScreen (boolean isShop) {
		GameScreen.graphics.setColor ( 0x110022 );
		GameScreen.graphics.fillRect ( 0, 0, DOSMidlet.screenWidth, DOSMidlet.screenHeight);

		// Non-shop screens also draw three frame images: one at (3, 3), one centered at 13% of the
		// height, and one centered 3 px above the bottom.
		if (!isShop ) {
			DOSMidlet.frameImages.draw ( 0, 3, 3);
			DOSMidlet.frameImages.draw ( 1, ( DOSMidlet.screenWidth - DOSMidlet.frameImages.getWidth ( 1)) >> 1, ( 13 * DOSMidlet.screenHeight) / 100);
			DOSMidlet.frameImages.draw ( 2, ( DOSMidlet.screenWidth - DOSMidlet.frameImages.getWidth ( 2)) >> 1, DOSMidlet.screenHeight - (DOSMidlet.frameImages.getHeight ( 2) + 3) );
		}
	}

	private static void drawItemList ( ) {
		int i;
		DOSMidlet.setFont( 0);

		// Rows are 8% of the screen height apart, e.g. 25 px on a 320 px screen.
		int skip = ( 8 * DOSMidlet.screenHeight / 100);

		if ( ! DOSMidlet.hideArrows) {

			// An up arrow shows when items are scrolled off above. A down arrow (transform 2)
			// shows when items remain below.
			if (DOSMidlet.listOffset > 0)
				DOSMidlet.uiSprites[1].drawFrame ( DOSMidlet.uiFrames[1], DOSMidlet.uiSheet, DOSMidlet.centerX, DOSMidlet.menuY - 4, 0);

			if (DOSMidlet.listOffset + DOSMidlet.visibleItems < DOSMidlet.menuItemIds.length)
				DOSMidlet.uiSprites[1].drawFrame ( DOSMidlet.uiFrames[1], DOSMidlet.uiSheet, DOSMidlet.centerX, DOSMidlet.menuY + ( DOSMidlet.visibleItems - 1) * skip + DOSMidlet.lineHeight + 4, 2);
		}

		// A non-null notice shows the wrapped string 34 five rows above the list.
		if (DOSMidlet.notice != null) {
			DOSMidlet.setFont (1);
			DOSMidlet.drawText ( DOSMidlet.wrapText ( DOSMidlet.getString (34), DOSMidlet.screenWidth), 0, 0, DOSMidlet.centerX, DOSMidlet.menuY - skip * 5, Graphics.TOP | Graphics.HCENTER);
			DOSMidlet.setFont ( 0);
		}

		for (i = 0; i < DOSMidlet.visibleItems; i++)
			DOSMidlet.drawText ( DOSMidlet.menuItems[ (DOSMidlet.listOffset + i) % DOSMidlet.menuItemIds.length], DOSMidlet.centerX , DOSMidlet.menuY + i  * skip, Graphics.TOP | Graphics.HCENTER);
			
	}

	private static void drawHeader () {
		DOSMidlet.setFont( 0);
		DOSMidlet.drawText ( DOSMidlet.headerText, DOSMidlet.centerX, 1, Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawMenuScreen () {
		clearScreen ( true );
		drawTextLine(DOSMidlet.menuTextBox);
	}
}
