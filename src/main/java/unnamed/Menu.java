/*
 * Shows a list of MenuItem entries on screen and turns key and pointer input into selection,
 * scrolling and close actions. The type byte chosen at construction picks the form: a scrollable
 * list of word-wrapped lines, a bar of text tabs, a bar of icon cells, or a fixed 4-by-3 icon grid
 * for type 45. The constructor works out the geometry, and relayout must run before drawing
 * because it sets visibleCount, the tab widths and the window height. paint draws only when the
 * static repaintState allows it, and update or relayout lowers that value to ask for the next
 * frame. update reads the shared key buffer, maps pointer positions through hitTest, moves
 * selected, lineOffset or firstVisible, and can pass keys to a sub-menu, show the parent, hide
 * this menu or notify the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu extends Screen {

	/**
	 * Every element is cast to MenuItem. An item's slot means a different thing in each form: a
	 * colour index in scrollable lists, an icon index in grids and icon bars, and, in text bars,
	 * the label width plus 3 as set by relayout.
	 */
	public Vector items = new Vector();
	public boolean locked = false;
	public boolean selectable;
	public Screen listener;
	public byte type;
	public short startX;
	public short contentY;
	public short startY;
	public short rowHeight;
	public short width;
	public short contentWidth;
	public short posX;
	public short contentHeight;

	/**
	 * Index into items. For type 45 the modulo-12 moves in update keep it within 0..11.
	 */
	public byte selected;
	public String title;
	public int extraCount;
	public Menu parent;
	public short dataId;
	public boolean notifyListener;
	public Object target;
	public boolean horizontal;
	public boolean scrollable;

	/**
	 * Shared by all menus. paint draws only while this is at most 16, or for type 31, and then
	 * sets it to 32. update lowers it to 16 and relayout to 9 so the next paint draws again.
	 */
	public static byte repaintState;
	/**
	 * Side length of an icon cell in horizontal menus, and the row height of types 46 and 47.
	 */
	public static byte itemHeight = 24;
	public static boolean anyLocked;
	public boolean popupVisible;
	public static boolean prefixEnabled;

	public static Image[] icons = new Image[15];
	public static Image[] scrollImages = new Image[6];
	public static Image[] decorImages = new Image[7];
	/**
	 * Indexed by item.slot in scrollable lists, so slot must stay within 0..8 unless dataId is
	 * 5636, which uses MapScene.nameColors.
	 */
	public static int[] itemColors = {
		0xffffff,
		0x77eeff,
		0xffff00,
		0x8888ff,
		0x55cc55,
		0xffaa55,
		0xffbbaa,
		0xfbaf5c,
		0xe0a040
	};

	/**
	 * In bar menus, the first item drawn; later cells wrap round modulo items.size().
	 */
	public byte firstVisible;
	public byte visibleCount;
	/**
	 * Sum of the wrapped line counts of all items, added up in addItem.
	 */
	public short lineCount;
	/**
	 * Index, counted over all wrapped lines, of the first line shown in the list window.
	 */
	public short lineOffset;
	/**
	 * Index of the selected item's first wrapped line. paint recomputes it and the up and down
	 * keys step it.
	 */
	public short scrollLine;
	/**
	 * Line count of the selected item. paint sets it to -1 until that item is drawn.
	 */
	public byte currentItemLines;

	/**
	 * Set by paint, read by hitTest: 16 means scroll arrows just right of the box, 17 the same
	 * arrows moved 20 pixels left, 33 arrows inside the popup box; 0 means no arrows.
	 */
	public byte arrowFlags;
	public int pendingAction = -1;
	public MessageBox popup;
	public Menu sibling;
	public Menu subMenu;
	public String hint;

	// Maps a packed pointer position (x in the high word, y in the low word) to a key code or an item hit.
	private int hitTest(int encodedPos) {

		// x is taken from bits 16 to 29, so the bit 30 marker that update checks is masked away.
		// For example, (100 << 16) | 200 gives x 100 and y 200. A result of 268435456 + index is
		// an item hit, 536870912 is a miss inside the list, and returning encodedPos unchanged
		// tells update nothing was hit.
		short x = (short) ((encodedPos >>> 16) & 16383);
		short y = (short) (encodedPos & 65535);
		// Taps on the bottom bar become key codes. With charWidth 12 the button width is 34, so x
		// up to 34 gives 110, x from 35 to 68 gives 2, and the mirror zones at the right edge give
		// 111 and 5.
		if (y > GameController.screenHeight2
				- GameController.barHeight) {
			short buttonWidth = (short) (GameController.charWidth * 2 + 10);
			if (x <= buttonWidth)
				return 110;
			if (x >= GameController.screenWidth - buttonWidth)
				return 111;
			short arrowWidth = (short) (buttonWidth + 34);
			if (x <= arrowWidth)
				return 2;
			if (x >= GameController.screenWidth - arrowWidth)
				return 5;
		}

		// These zones match where paint drew the scroll arrows. A 24-pixel square at the top maps
		// to key 1 and one at the bottom maps to key 6.
		if (arrowFlags > 0) {
			short arrowX = (short) (posX + contentWidth + 4);
			if ((arrowFlags & 15) == 1)
				arrowX -= 20;
			if (x >= arrowX && x <= arrowX + 19) {
				if (y >= contentY && y <= contentY + 24)
					return 1;
				if (y <= contentY + contentHeight
						&& y >= contentY + contentHeight - 24)
					return 6;
			}
		}

		if (scrollable) {
			if (x <= posX || x >= posX + contentWidth || y <= contentY
					|| y >= contentY + contentHeight) {
				return encodedPos;
			}

			// Lines scrolled above the window count from above its top.
			short lineY = (short) (contentY - lineOffset * GameController.barHeight);
			// paint draws lists of one or two lines one row lower, so taps on the top or bottom
			// padding row count as misses.
			if (lineCount <= 2) {
				if (y < contentY + GameController.barHeight
						|| y > contentY + contentHeight
								- GameController.barHeight) {
					return 536870912;
				}
				lineY += GameController.barHeight;
			}
			byte itemIndex = 0;
			// Adds each item's height until the running bottom reaches y. With contentY 30,
			// barHeight 20, lineOffset 0 and items of 2 and 1 lines, a tap at y 55 stops after the
			// first item, whose bottom is at 70.
			while (true) {
				byte idx = (byte) (firstVisible + itemIndex);
				try {
					int numLines = ((MenuItem) items.elementAt(idx)).lines.length;
					lineY += numLines * GameController.barHeight;
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("data=" + dataId);
					return 536870912;
				}
				if (lineY >= y)
					return 268435456 + idx;
				itemIndex++;
			}
		}

		if (x <= startX || x >= startX + width || y <= startY
				|| y >= startY + rowHeight) {
			return encodedPos;
		}
		short relX = (short) (x - startX);

		if (horizontal) {
			// Cells are itemHeight wide. With 24 and relX 50 this hits cell 2, and a cell counts
			// only if it fits inside the bar completely.
			short itemIndex = (short) (relX / itemHeight);
			if (itemIndex < items.size()
					&& (itemIndex + 1) * itemHeight <= width) {
				byte idx = (byte) ((firstVisible + itemIndex) % items.size());
				return 268435456 + idx;
			} else {
				return encodedPos;
			}
		}

		short currentWidth = 0;
		// Adds tab widths, each slot + 1, going round from firstVisible. A full lap back to
		// firstVisible without reaching relX counts as a miss.
		for (byte offset = 0;; offset++) {
			byte idx = (byte) ((firstVisible + offset) % items.size());
			if (idx == firstVisible && offset != 0) {
				return 536870912;
			}
			currentWidth += ((MenuItem) items.elementAt(idx)).slot + 1;
			if (currentWidth >= relX) {
				return 268435456 + idx;
			}
		}
	}

	/**
	 * relayout runs first so visibleCount is up to date. Scrollable lists set lineOffset and
	 * return. Bars put the chosen item second, or first when the index is 0.
	 */
	public final void selectItem(byte index) {
		relayout();
		selected = index;

		if (scrollable) {
			// linesAbove counts the lines above item idx. With line counts 2, 3, 1, visibleCount 4
			// and index 2, five lines come first and 5 + 1 >= 4, so the field becomes 2 and the
			// item ends the window.
			short linesAbove = 0;
			byte idx = 0;
			while (true) {
				byte itemLines = (byte) ((MenuItem) items.elementAt(idx)).lines.length;
				if (idx == index) {
					// An item taller than the window is shown from its first line. One that
					// already fits in the first rows leaves lineOffset at 0.
					if (itemLines >= visibleCount) {
						this.lineOffset = linesAbove;
						return;
					}
					if (linesAbove + itemLines >= visibleCount) {
						this.lineOffset = (short) (linesAbove + itemLines - visibleCount);
						return;
					}
					this.lineOffset = 0;
					return;
				}
				linesAbove += itemLines;
				idx++;
			}
		}
		firstVisible = (byte) Math.max(0, index - 1);
	}

	public Menu(byte type, short dataId, String title) {
		// On pointer devices, types 31 and above reserve a row for the soft-key bar by shrinking
		// screenHeight2 for the duration of the layout. The last statement adds the row back, so
		// both steps must stay paired.
		if (GameController.hasPointer && type >= 31)
			GameController.screenHeight2 -= GameController.barHeight;
		this.slot = 1;
		this.type = type;
		this.listener = GameController.gameInstance;
		this.dataId = dataId;
		this.title = title;
		this.kind = 121;
		startX = 3;
		posX = (short) (startX + 2);
		rowHeight = GameController.barHeight;
		if (type == 47 || type == 46)
			rowHeight = itemHeight;
		startY = (short) (GameController.screenHeight2 - 4 - rowHeight);
		width = (short) (GameController.screenWidth - 6);
		contentWidth = (short) (width - 4);
		contentY = (short) (GameController.barHeight + 10);
		contentHeight = (short) (GameController.screenHeight2 - contentY
				- rowHeight - 11);
		// (type & 112) == 16 holds for types 16 to 31, which get a scrollable list. (type & 112)
		// == 32 covers the bar forms.
		if ((type & 112) == 16) {
			scrollable = true;

			if (type == 17 || type == 18 || type == 19) {
				contentWidth = (short) (GameController.charWidth * 4 + 28);
				if (type == 19)
					contentWidth = (short) (GameController.charWidth * 2 + 4 + GameController.screenWidth / 150 * 12);
				posX = (short) (GameController.centerX - contentWidth / 2);
				if (type == 17) {
					// Type 17 is a one-row box above the bar. With screenHeight2 320 and rowHeight
					// 20, contentY is 320 - 20 - 20 - 20 = 260.
					contentY = (short) (GameController.screenHeight2 - 20
							- GameController.screenHeight2 / 300 * 20 - rowHeight);
					contentHeight = GameController.barHeight;
					if (GameController.screenHeight2 < 150) {
						posX = (short) (50 + (GameController.screenWidth - 50 - contentWidth) / 2);
					}
				}
			}
			if (type == 31) {
				posX = 3;
				contentWidth = (short) (GameController.screenWidth - 6);
			}
		} else if ((type & 112) == 32) {
			// In this group, types from 46 up draw icon cells, and type 46 also shows the
			// description popup. Lower types are text tabs with a popup.
			if (type >= 46) {
				horizontal = true;
				if (type == 46)
					popupVisible = true;
			} else {
				popupVisible = true;
			}
		}
		if (GameController.hasPointer && type >= 31) {
			GameController.screenHeight2 += GameController.barHeight;
		}
	}

	public final MenuItem addItem(String label, String description) {
		MenuItem item = new MenuItem();
		// Null text becomes empty so that wrapping and the later length checks never see null.
		if (label == null) {
			label = "";
		}
		if (description == null) {
			description = "";
		}
		if (prefixEnabled) {
			label = " \u25c7 " + label;
		}
		// Scrollable lists keep only the wrapped label lines and drop the description. Bars keep
		// the label and description and leave lines unset.
		if (scrollable) {
			String[] lines = GameController.wrapText(label, contentWidth);
			item.lines = lines;
			lineCount += lines.length;
		} else {
			item.label = label;
			item.description = description;
		}
		items.addElement(item);
		return item;
	}

	public final void paint(Graphics g) {
		// Values other than 16, 32 and 9 are only logged; the check below still decides whether to
		// draw.
		if (repaintState == 16 || repaintState == 32 || repaintState == 9) {
		} else
			System.out.println("menu.draw error:needRepaint = " + repaintState);

		if (type == 31 || (repaintState <= 16)) {
			repaintState = 32;
		} else {
			return;
		}

		// Draws items 0 to 11 as 20-pixel icons, with the grid index row * 4 + col matching the ±1
		// and ±4 moves in update. A menu of this type needs at least 12 items.
		if (type == 45) {
			for (short row = 0; row < 3; row++) {
				for (short col = 0; col < 4; col++) {
					byte itemIndex = (byte) (row * 4 + col);
					MenuItem item = (MenuItem) items.elementAt(itemIndex);
					Image icon = icons[item.slot];
					short iconX = (short) (GameController.centerX - 40 + col * 20);
					short iconY = (short) (GameController.screenHeight / 2 - 40 + row * 20);
					if (itemIndex == selected) {
						g.setColor(0xff0000);
						g.drawRect(iconX, iconY, 20, 20);
					}
					g.drawImage(icon, iconX + 10, iconY + 10, 3);
				}
			}
			return;
		}

		if (!scrollable && !horizontal) {
			drawFrame(g, startX, startY,
					width, rowHeight, -2);
		}

		if (popupVisible || scrollable)
			drawFrame(g,
					posX, contentY,
					contentWidth, contentHeight, 9418396);

		currentItemLines = -1;

		if (scrollable && items.size() > 0) {
			short currentLine = 0;
			for (byte itemIndex = 0;; itemIndex++) {
				String[] firstLines = ((MenuItem) items.elementAt(itemIndex)).lines;
				if ((currentLine += firstLines.length) <= lineOffset)
					continue;

				// first line of this item that lies at or after lineOffset
				byte lineStart = (byte) (firstLines.length - currentLine + lineOffset);
				short lineY = contentY;
				if (lineCount <= 2)
					lineY += GameController.barHeight;
				// 0x11 is HCENTER | TOP. The x formula posX + anchor * contentWidth / 34 then
				// gives posX + contentWidth / 2 for centred text and posX itself for type 31's
				// anchor 0.
				int anchor = 0x11;
				if (type == 31)
					anchor = 0;
				do {
					MenuItem item = (MenuItem) items.elementAt(itemIndex);
					String[] lines = item.lines;
					for (; lineStart < lines.length; lineStart++) {
						if (itemIndex == selected) {
							if (currentItemLines < 0) {
								currentItemLines = (byte) lines.length;
								// Rows drawn so far plus lineOffset, minus lineStart, gives the
								// item's first line in the full list. In the example above, the
								// first row with lineStart 1 gives 3 + 0 - 1 = 2. The padding row
								// used for short lists is taken back off.
								scrollLine = (short) (lineOffset + (lineY - contentY) / GameController.barHeight - lineStart);
								if (lineCount <= 2)
									scrollLine--;
							}
							// The highlight image is clipped to one row, and the full-screen clip
							// is restored before the text is drawn.
							g.setClip(posX, lineY, contentWidth,
									GameController.barHeight);
							g.drawImage(decorImages[3], posX, lineY, 0);
							g.setClip(0, 0, GameController.screenWidth,
									GameController.screenHeight2);
						}

						short colorIndex = item.slot;
						String text = lines[lineStart];

						// a trailing " <digit>" on the last line is drawn as an icon
						if (lineStart == lines.length - 1) {
							short textLen = (short) text.length();
							short iconIdx;
							// The last character minus 48 must be 0 to 14 and follow a space. A
							// one-character line also counts when the previous line ends in a
							// space, since wrapping may split the pair. Two characters are
							// trimmed, so the icon x comes to the right end of the shortened text
							// for either anchor.
							if ((iconIdx = (short) (text.charAt(textLen - 1) - 48)) >= 0
									&& iconIdx <= 14
									&& ((textLen >= 2 && text.charAt(textLen - 2) == ' ') || (textLen == 1 && lineStart > 0 && lines[lineStart - 1]
											.charAt(lines[lineStart - 1]
													.length() - 1) == ' '))) {
								text = text.substring(0, Math.max(0, textLen - 2));
								g.drawImage(
										GameController.icons[iconIdx],
										posX + (anchor * contentWidth) / 34
												+ GameController.font.stringWidth(text) * (34 - anchor) / 34,
										lineY + (GameController.barHeight / 2),
										Graphics.LEFT | Graphics.VCENTER);
							}
						}

						if (dataId == 5636) {
							drawOutlinedText(g, text, posX + (anchor * contentWidth) / 34,
									lineY, 2763306,
									MapScene.nameColors[colorIndex], (byte) anchor);
						} else {
							drawOutlinedText(g, text, posX + (anchor * contentWidth) / 34,
									lineY, 2763306,
									itemColors[colorIndex], (byte) anchor);
						}
						lineY += GameController.barHeight;
						// Stops when the next row would not fit. The do-while condition then fails
						// too, ending the drawing.
						if (lineY + GameController.barHeight > contentY
								+ contentHeight) {
							break;
						}
					}

					lineStart = 0;
					itemIndex++;
				} while (lineY + GameController.barHeight <= contentY
						+ contentHeight && itemIndex < items.size());

				if (type == 17) {
					g.setColor(0xeedd00);
					// The two chevrons, above and below the single row, shift by one pixel every 6
					// frames.
					short blink = (short) (FrameTicker.frameCount / 6 % 2);
					short arrowX = (short) (posX + contentWidth / 2 - 6);
					short arrowY = (short) (contentY - 5);
					for (short i = 0; i < 4; i++) {
						g.drawLine(arrowX + 2 * i, arrowY - i
								- blink, arrowX + 12 - 2 * i,
								arrowY - i - blink);
					}
					short bottomY = (short) (arrowY + 27);
					for (short i = 0; i < 4; i++) {
						g.drawLine(arrowX + 2 * i, bottomY + i
								+ blink, arrowX + 12 - 2 * i, bottomY
								+ i + blink);
					}
				}
				// The outer loop only finds the first visible item and always ends after one
				// drawing pass.
				break;
			}
		}

		else if (!scrollable) {
			// In bar menus, itemIndex -1 marks the end. That pass still draws the closing
			// separator at itemX, then breaks. The end comes after a full lap back to
			// firstVisible, or when a cell would start past the bar or, for icon cells, cross the
			// right margin.
			short itemWidth = 0;
			MenuItem item = null;
			short itemX = (short) (startX - 1);
			for (short itemIndex = 0;; itemIndex++) {
				byte idx = (byte) ((firstVisible + itemIndex) % items.size());
				if (idx != firstVisible || itemIndex == 0) {
					item = ((MenuItem) items.elementAt(idx));

					itemWidth = (short) (item.slot + 1);
					if (horizontal) {
						itemWidth = itemHeight;
						if (itemX + itemWidth > GameController.screenWidth - 3)
							itemIndex = -1;
					}
					if (itemX >= startX + width) {
						itemIndex = -1;
					}
				} else {
					itemIndex = -1;
				}
				if (!horizontal) {
					if (idx == selected && itemIndex != -1) {
						g.setColor(0xff8833);
						g.fillRect(itemX + 1, startY, itemWidth - 1,
								rowHeight);
					}

					// separator line with dotted ends
					g.setColor(0x8fb69c);

					short lineY = startY;
					g.drawLine(itemX, startY + 1, itemX, startY + rowHeight - 2);
					// Dots 0 and 1 go at x - 1 and x + 1 on the top row; dots 2 and 3 go on the
					// bottom row.
					for (short dot = 0; dot < 4; dot++) {
						short dotX = (short) (itemX + (dot % 2) * 2 - 1);
						g.drawLine(dotX, lineY, dotX, lineY);
						if (dot == 1) {
							lineY = (short) (startY + rowHeight - 1);
						}
					}
				}
				if (itemIndex < 0) {
					break;
				}
				if (horizontal) {
					g.setColor(0x496864);
					g.drawLine(itemX + 1, startY, itemX + itemHeight - 2,
							startY);
					g.drawLine(itemX + 1, startY + itemHeight - 1, itemX
							+ itemHeight - 2, startY + itemHeight - 1);
					Image bgImage = decorImages[0];
					if (idx == selected) {
						bgImage = decorImages[1];
					}
					g.drawImage(bgImage, itemX, startY + 1, 0);
					g.drawImage(icons[item.slot], itemX + itemHeight / 2,
							startY + itemHeight / 2, Graphics.HCENTER
									| Graphics.VCENTER);
				} else {
					g.setClip(itemX, startY, Math.min(itemWidth,
							(GameController.screenWidth - 6) - itemX),
							rowHeight);
					String text = item.label;
					// Uses the same cut to three characters plus ".." as relayout, so the drawn
					// text matches the width stored in slot.
					if (text.length() > 4) {
						text = text.substring(0, 3) + "..";
					}
					drawOutlinedText(g, text, itemX + 3, startY,
							2763306, 13561765, (byte) 0);
					g.setClip(0, 0, GameController.screenWidth,
							GameController.screenHeight2);
				}
				itemX += itemWidth;
			}
		}

		if (popupVisible) {
			// The popup is created on the first paint, sized to the content box. Later selection
			// changes only call setLines on it.
			if (popup == null) {
				popup = new MessageBox((byte) 4);
				(popup).boxX = posX;
				(popup).width = contentWidth;
				(popup).boxY = contentY;
				(popup).height = contentHeight;
				(popup).maxVisible = visibleCount;
				popup.setLines(title,
						((MenuItem) items.elementAt(selected)).description);
			}
			popup.paint(g);
		}

		// Cleared on every paint so hitTest sees only arrows drawn in this frame.
		arrowFlags = 0;
		g.setColor(0x74ebf8);
		if (!scrollable && !horizontal && items.size() > 1) {
			// Splits the bar into equal segments and underlines the selected one. With width 234
			// and 3 items, item 1 gets the 78-pixel segment starting at startX + 78.
			short indicatorX = (short) (startX + selected * width
					/ items.size());
			short indicatorWidth = (short) (width / items.size());
			g.fillRect(indicatorX, startY + rowHeight + 1, indicatorWidth, 2);
		}

		if (scrollable && visibleCount < lineCount && visibleCount > 1) {
			// The thumb sits at scrollLine / lineCount of the track and is currentItemLines /
			// lineCount long. With a 100-pixel track, lineCount 10 and scrollLine 5, it starts 50
			// pixels down.
			short thumbY = (short) (contentY + 3 + scrollLine
					* (contentHeight - 6) / lineCount);
			short thumbHeight = (short) ((contentHeight - 6) * currentItemLines / lineCount + 1);
			g.fillRect(posX + contentWidth, thumbY, 2, thumbHeight);
			if (GameController.hasPointer) {
				arrowFlags = 16;
				short arrowX = (short) (posX + contentWidth + 5);
				if (GameController.screenWidth - arrowX < 20) {
					arrowFlags = 17;
					arrowX -= 20;
				}
				g.drawImage(scrollImages[0], arrowX, contentY + 2, 0);
				g.drawImage(scrollImages[1], arrowX, contentY + contentHeight
						- 2, 36);
			}
		}

		if (popup != null && (popup).lines != null
				&& (popup).lines.length > (popup).maxVisible) {
			short thumbY = (short) (contentY + 3 + (popup).scrollIndex
					* (contentHeight - 6) / (popup).lines.length);
			short thumbHeight = (short) ((contentHeight - 6) * (popup).maxVisible / (popup).lines.length);
			g.fillRect(posX + contentWidth, thumbY, 2, thumbHeight);
			if (GameController.hasPointer) {
				arrowFlags = 33;
				short arrowX = (short) (posX + contentWidth - 15);
				g.drawImage(scrollImages[0], arrowX, contentY + 2, 0);
				g.drawImage(scrollImages[1], arrowX, contentY + contentHeight
						- 2, 36);
			}
		}
		// Two two-character halves of one fixed string are drawn at the left (x 5, anchor 0) and
		// right (x screenWidth - 5, anchor 24 for RIGHT | TOP). These are the same zones hitTest
		// maps to 110 and 111.
		if (GameController.hasPointer) {
			if (type != 31 && type != 17) {
				byte side = 0;
				for (short i = 0; i < 2; i++) {
					drawOutlinedText(g,
							"\u9009\u62e9\u8fd4\u56de".substring(
									i * 2, i * 2 + 2), side
									* GameController.screenWidth - side
									* 10 + 5, GameController.screenHeight2
									- GameController.barHeight, 4473924,
							16755285, (byte) (side * 24));
					side = (byte) (1 - side);
				}
			}
			if (!scrollable) {
				Image arrow = scrollImages[0];
				short arrowY = (short) (GameController.screenHeight2 - GameController.barHeight / 2);
				short arrowX = (short) (GameController.charWidth * 2 + 16);

				// Transforms 6 and 5 rotate the arrow a quarter turn each way. The arrows sit in
				// the zones hitTest maps to keys 2 and 5.
				g.drawRegion(arrow, 0, 0, 13, 22, 6, arrowX, arrowY, 6);
				g.drawRegion(arrow, 0, 0, 13, 22, 5,
						GameController.screenWidth - arrowX, arrowY, 10);
			}
		}

		// The sub-menu is painted last so it covers this menu.
		if (subMenu != null) {
			subMenu.paint(g);
		}
	}

	/**
	 * With outlineColor 2763306, only a one-pixel shadow down and to the right is drawn. Any other
	 * colour gives an outline on all four sides. The main text is drawn last so it sits on top.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor,
			int textColor, byte anchor) {
		g.setColor(outlineColor);
		int shadowX = x;
		if (outlineColor != 2763306) {
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
		} else {
			shadowX = x + 1;
		}

		g.drawString(text, shadowX, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * style -2 draws the bottom-bar border across the whole screen width and uses only y. Any
	 * other value tiles decorImages[5] every barHeight rows and adds a three-line border and
	 * corner images.
	 */
	public static void drawFrame(Graphics g, short x, short y, short width, short height,
			int style) {
		short cornerY = y;
		Image bgImage = decorImages[5];
		if (style == -2) {
			g.setColor(0x9ad7cf);
			g.drawRect(3, y - 2, GameController.screenWidth - 7, GameController.barHeight + 3);

			g.setColor(0x496864);
			g.drawRect(2, y - 3, GameController.screenWidth - 5, GameController.barHeight + 5);
			g.drawImage(decorImages[6], x - 3, y - 1, 0);
		} else {
			g.setClip(x, y, width, height);
			// Fills the box with decorImages[5], tiled one bar height apart and clipped to the
			// box.
			for (; cornerY < y + height; cornerY += GameController.barHeight) {
				g.drawImage(bgImage, x, cornerY, 0);
			}
			g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight2);

			// Three rings are drawn just outside the box. The middle ring is the lighter colour.
			for (byte borderWidth = 1; borderWidth <= 3; borderWidth++) {
				g.setColor(0x496864);
				if (borderWidth == 2) {
					g.setColor(0x9ad7cf);
				}
				g.drawLine(x, y - borderWidth, x + width, y - borderWidth);
				g.drawLine(x, y + height + borderWidth - 1, x + width, y
						+ height + borderWidth - 1);
				g.drawLine(x - borderWidth, y, x - borderWidth, y + height);
				g.drawLine(x + width + borderWidth - 1, y, x + width
						+ borderWidth - 1, y + height);
			}

			// Corners 0 to 3 are top-left, bottom-left, top-right and bottom-right, taken from
			// scrollImages[2] to [5].
			for (byte corner = 0; corner < 4; corner++) {
				short cornerX = (short) (x - 3);
				cornerY = (short) (y - 3);
				if (corner % 2 == 1) {
					cornerY = (short) (y + height - 6);
				}
				if (corner >= 2) {
					cornerX = (short) (x + width - 6);
				}
				g.drawImage(scrollImages[2 + corner], cornerX, cornerY, 0);
			}
		}
	}

	/**
	 * Must run before the menu is shown. Setting repaintState to 9 makes the next paint draw, and
	 * prefixEnabled is switched off for items added afterwards.
	 */
	public final void relayout() {
		if (GameController.hasPointer && type >= 31)
			GameController.screenHeight2 -= GameController.barHeight;
		prefixEnabled = false;
		GameController.tipMessage = null;
		if (type != 31)
			repaintState = 9;
		if (horizontal) {
			startY = (short) (GameController.screenHeight2 - itemHeight - 3);
		} else if (!scrollable) {
			for (byte i = 0; i < items.size(); i++) {
				MenuItem item = (MenuItem) items.elementAt(i);
				String text = item.label;
				if (text.length() > 4) {
					text = text.substring(0, 3) + "..";
				}
				// Tab width is the truncated label width plus 3. paint and hitTest add 1 more for
				// the separator.
				item.slot = (short) (3 + (GameController.font.stringWidth(text)));
			}
		}

		if (type == 17) {
			visibleCount = 1;
		} else {
			// Counts whole rows that fit. Scrollable lists other than type 31 are capped at
			// lineCount; if that leaves 2 rows or fewer, two rows are added to hold the padding
			// paint draws for short lists. contentHeight is then cut to whole rows.
			visibleCount = (byte) (contentHeight / GameController.barHeight);
			if (scrollable && type != 31) {
				visibleCount = (byte) Math.min(lineCount, visibleCount);
				if (visibleCount <= 2)
					visibleCount += 2;
			}
			if (type == 19)
				visibleCount = 4;
			contentHeight = (short) (visibleCount * GameController.barHeight);
			// Takes the higher of the centred position and the spot just above the bar. With
			// screenHeight2 320, rowHeight 20 and contentHeight 100, that is min(189, 110) = 110.
			contentY = (short) Math.min((GameController.screenHeight2 - rowHeight - 11) - contentHeight,
							(GameController.screenHeight2 - contentHeight) / 2);
			if (type == 19)
				contentY += 20;
		}
		if (GameController.hasPointer && type >= 31)
			GameController.screenHeight2 += GameController.barHeight;

		anyLocked = false;
		if (GameController.activeMenu != null || parent == this)
			return;
		// anyLocked becomes true if this menu or any menu up its parent chain is locked. It is
		// left false while another menu is active or when parent points to itself.
		for (Menu menu = this; menu != null; menu = menu.parent) {
			if (menu.locked) {
				anyLocked = true;
				break;
			}
		}
	}

	public final void update() {
		short rowWidth = 0;
		int key;
		// Reading and redirecting keys happens under the keyBuffer lock. Keys 1, 6, 8 and 110 are
		// put into cachedKey and handed to a non-empty sub-menu instead.
		synchronized (GameController.keyBuffer) {
			key = GameController.keyBuffer.poll(GameController.lastInput, GameController.lastInputTime);

			if (subMenu != null && subMenu.items.size() > 0) {
				subMenu.parent = this;
				switch (key) {
				case 1:
				case 6:
				case 8:
				case 110:
					GameController.keyBuffer.cachedKey = key;
					subMenu.update();
					return;
				}
			}
			if (anyLocked) {
				GameController.keyBuffer.active = -2;
				if (dataId == 24320) {
					GameController.keyBuffer.active = -1;
				}
			} else {
				if (GameController.keyBuffer.active > 0) {
					GameController.keyBuffer.active = -1;
				}
			}
		}
		// A popup menu ignores input until its first paint has created the popup.
		if (popupVisible && popup == null) {
			return;
		}
		if (GameController.hasPointer) {
			// Values at or above 1073741824 are pointer positions. A miss goes to the sub-menu, or
			// hides this menu when the base layer is kind 120 and nothing else is open or locked.
			if (key >= 1073741824) {
				key = hitTest(key);
				if (key >= 1073741824) {
					if (subMenu != null) {
						GameController.keyBuffer.cachedKey = key;
						subMenu.update();
						return;
					}
					Screen baseLayer;
					if ((baseLayer = layers[0]) != null && baseLayer.kind == 120
							&& GameController.activeMenu == null && !popupVisible && !anyLocked) {
						hide();
						return;
					}
				} else if (key >= 268435456 && key < 536870912) {
					byte newIndex = (byte) (key - 268435456);
					// Tapping another item selects it and asks for a repaint. Tapping the current
					// item, or any item in type 17, becomes key 8, which hides the menu and
					// notifies the listener.
					if (newIndex != selected
							&& (popupVisible || scrollable)
							&& type != 17) {
						repaintState = 16;
						MenuItem item = (MenuItem) items.elementAt(newIndex);
						if (popup != null)
							popup.setLines(title, item.description);
					} else {
						key = 8;
					}
					if (type != 17)
						selected = newIndex;
					if (notifyListener) {
						listener.attach(this, (byte) 4);
					}
				}
			}
		}
		switch (key) {
		case 1:
			pendingAction = 1;
			if (type == 45) {
				selected = (byte) ((selected + 12 - 4) % 12);
			} else if (scrollable) {
				// If the selected item's top is scrolled out, one line is scrolled back. Otherwise
				// the selection moves to the previous item and the window shows its top, or its
				// last rows when it is taller than the window. Before the first item it wraps to
				// the last one with the window at the end.
				if (lineOffset > scrollLine) {
					lineOffset--;
				} else if (--selected >= 0) {
					currentItemLines = (byte) ((MenuItem) items.elementAt(selected)).lines.length;
					scrollLine -= currentItemLines;
					lineOffset = (short) Math.min(lineOffset, scrollLine);
					if (lineOffset > scrollLine)
						lineOffset = scrollLine;
					if (visibleCount <= currentItemLines)
						lineOffset = (short) (scrollLine + currentItemLines - visibleCount);
				} else {
					selected = (byte) (items.size() - 1);
					lineOffset = (short) Math.max(0, lineCount - visibleCount);
				}
			} else {
				if (popup != null && (popup).scrollIndex > 0) {
					(popup).scrollIndex--;
				}
			}
			break;
		case 2:
			pendingAction = 0;
			if (type == 45) {
				selected = (byte) ((selected + 12 - 1) % 12);
			} else if (scrollable) {
				// In scrollable lists, key 2 closes the menu unless it is locked, showing the
				// parent when there is one.
				if(!locked) {
				if (parent != null) {
					parent.show();
					parent = null;
				} else {
					hide();
				}}
			} else {
				// Wrapping to the last tab walks back from it until the widths reach screenWidth.
				// The tab that overflows is dropped, so the last tab ends the visible row.
				if (selected <= 0) {
					selected = (byte) (items.size() - 1);
					// scroll back so that the last item ends the visible row
					for (firstVisible = selected; firstVisible >= 0; firstVisible--) {
						MenuItem item = (MenuItem) items.elementAt(firstVisible);
						if (horizontal)
							rowWidth += itemHeight;
						else
							rowWidth += (item.slot + 1);
						if (rowWidth >= GameController.screenWidth) {
							firstVisible++;
							break;
						}
					}
					if (firstVisible < 0)
						firstVisible = 0;
				} else {
					selected--;
					if (selected < firstVisible) {
						firstVisible = selected;
					}
				}
				if (popup != null) {
					MenuItem item = (MenuItem) items.elementAt(selected);
					popup.setLines(title, item.description);
				}
				if (notifyListener) {
					listener.attach(this, (byte) 4);
				}
			}
			break;
		case 5:
			pendingAction = 3;
			if (type == 45) {
				selected = (byte) ((selected + 1) % 12);
			} else if (scrollable) {
			} else {
				// After a wrap to 0 the row restarts. Otherwise widths are added from
				// firstVisible; if they pass screenWidth - 1 before the selected tab, it is off
				// screen.
				selected = (byte) ((selected + 1) % items.size());
				if (selected == 0) {
					firstVisible = 0;
				} else {
					byte i = firstVisible;
					for (i = firstVisible; i <= selected; i++) {
						MenuItem item = (MenuItem) items.elementAt(i);
						if (horizontal)
							rowWidth += itemHeight;
						else
							rowWidth += (item.slot + 1);
						if (rowWidth >= GameController.screenWidth - 1) {
							break;
						}
					}
					// the selected item is off screen: make it end the visible row
					if (i <= selected) {
						rowWidth = 0;
						for (firstVisible = selected; firstVisible >= 0; firstVisible--) {
							MenuItem item = (MenuItem) items.elementAt(firstVisible);
							if (horizontal)
								rowWidth += itemHeight;
							else
								rowWidth += (item.slot + 1);
							if (rowWidth >= GameController.screenWidth) {
								firstVisible++;
								break;
							}
						}
						if (firstVisible < 0)
							firstVisible = 0;
					}
				}
				if (popup != null) {
					MenuItem item = (MenuItem) items.elementAt(selected);
					popup.setLines(title, item.description);
				}
				if (notifyListener) {
					listener.attach(this, (byte) 5);
				}
			}
			break;
		case 6:
			pendingAction = 2;
			if (type == 45) {
				selected = (byte) ((selected + 4) % 12);
			} else if (scrollable) {
				// If the selected item's last line is below the window, one line is scrolled.
				// Otherwise the next item is selected and the window moves down until its last
				// line shows, or to its top when it is taller than the window; past the end it
				// returns to the top.
				if (scrollLine + currentItemLines > lineOffset + visibleCount) {
					lineOffset++;
				} else if (++selected < items.size()) {
					scrollLine += currentItemLines;
					currentItemLines = (byte) ((MenuItem) items.elementAt(selected)).lines.length;
					lineOffset = (short) Math.max(lineOffset, scrollLine
							+ currentItemLines - visibleCount);
					if (visibleCount <= currentItemLines)
						lineOffset = scrollLine;
				} else {
					selected = 0;
					lineOffset = 0;
				}
			} else {if (popup != null
					&& (popup).lines != null
					&& (popup).scrollIndex + (popup).maxVisible < (popup).lines.length) {
				(popup).scrollIndex++;
			}
			else
				if (!scrollable && popup == null && !locked) {
					// With no popup text left to scroll, key 6 closes a bar menu unless it is
					// locked.
					if (parent != null) {
						parent.show();
						parent = null;
					} else {
						hide();
					}
				}}
			break;
		case 8:
		case 110:
			hide();
			listener.attach(this, (byte) 0);
			break;
		case 111:
			if(!locked) {
			if (parent != null) {
				parent.show();
				parent = null;
			} else {
				hide();
			}}
			break;
		}
		// Any arrow key sets pendingAction. It is cleared at once and repaintState lowered to 16
		// so the next paint draws the change.
		if (pendingAction != -1) {
			pendingAction = -1;
			if (repaintState > 16)
				repaintState = 16;
		}
	}
}
