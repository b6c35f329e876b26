/*
 * Shows wrapped text in a box that pages through its lines; the style set at construction decides
 * the layout. Style 12 fits at most four lines near the bottom, and style 14 fills most of the
 * screen with a curtain effect and an optional letter-by-letter reveal. Style 13 hides itself when
 * the pauseTicks from showTimed run out. paint draws and moves the animations on each frame, while
 * update reads keys and taps to scroll, close or pass input on. scrollPos is shared by the
 * curtain, the loading bar and the value 4096, which marks the text as fully shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 弹窗/对话框
public final class MessageBox extends Screen {

	/**
	 * The style is kept in boxStyle: 12 is a bottom box, 14 a near full-screen page, and 13 uses
	 * slot 5.
	 */
	public MessageBox(byte style) {
		slot = 1;
		if (style == 13) {
			slot = 5;
		}
		boxStyle = style;
		switch (style) {
		case 12:
			boxX = 5;
			width = (short) (GameController.screenWidth - 10);
			break;
		case 14:
			boxX = 4;
			boxY = 4;
			width = (short) (GameController.screenWidth - 6);
			height = (short) (GameController.screenHeight2 - 12);
			break;
		}
		closeFlag = false;
		// Styles other than 12 and 14 leave width and height at zero here, so maxVisible starts at
		// zero.
		maxVisible = (byte) (height / GameController.barHeight);
	}

	public final void show(String text) {
		setLines(text, null);
		if (boxStyle == 12) {
			// Style 12 grows to fit the text, up to four rows, and sits 5 pixels above the bottom.
			// With a bar height of 16 and three lines, height is 48 and boxY is screenHeight2 -
			// 53.
			maxVisible = (byte) lines.length;
			if (maxVisible > 4) {
				maxVisible = 4;
			}
			height = (short) (GameController.barHeight * maxVisible);
			boxY = (short) (GameController.screenHeight2 - height - 5);
		}
		listener = GameController.gameInstance;
		Screen top = Screen.layers[0];
		// On a battle screen (kind 0-59) at full power, optionBits bit 4096 is set when
		// swapMiddleBytes of the first stat value is not positive.
		if (top != null && top.kind >= 0 && top.kind < 60
				&& BattleScreen.power == 100) {
			FrameTicker.tickCount++;
			BattleScreen battle = (BattleScreen) top;
			if (BattleScreen.swapMiddleBytes(battle.statValues[0][0], 0) <= 0) {
				GameController.player.optionBits |= 4096;
			}
		}
	}

	public final void showTimed(String text, byte frames) {
		pauseTicks = frames;
		boxX = 8;
		boxY = (short) (GameController.barHeight + 2);
		// Width is set before setLines because wrapping uses it. Each row here takes barHeight + 2
		// pixels.
		width = (short) (GameController.screenWidth - 12 - 4);
		setLines(text, null);
		maxVisible = (byte) lines.length;
		height = (short) ((GameController.barHeight + 2) * maxVisible);
	}

	public final void paint(Graphics g) {
		int center = 0;
		int partialLine = 0;
		switch (boxStyle) {
		case 12:
			Menu.drawFrame(g, boxX, boxY, width, height, 9418396);
			break;
		case 14:
			g.setColor(64);
			switch (effectType) {
			case 0:
				g.fillRect(0, 0, GameController.screenWidth,
						GameController.screenHeight2);
				break;
			case 1:
				// Effect 1 closes two bars in from the top and bottom, 9 pixels per frame. It
				// returns before drawing any text until the bars pass mid-height.
				g.fillRect(0, 0, GameController.screenWidth, scrollPos);
				g.fillRect(0, GameController.screenHeight2 - scrollPos,
						GameController.screenWidth,
						GameController.screenHeight2);
				if (scrollPos <= GameController.screenHeight2 / 2) {
					scrollPos = (short) (scrollPos + 9);
					return;
				}
				break;
			case 2:
				// Effect 2 grows a stripe up and down from each odd eighth of the height, 4 pixels
				// per frame, until each reaches one eighth.
				short step = (short) (GameController.screenHeight2 / 8);
				byte col = 0;
				while (col < 4) {
					g.fillRect(0, step * (col * 2 + 1),
							GameController.screenWidth, scrollPos);
					g.fillRect(0, step * (col * 2 + 1) - scrollPos,
							GameController.screenWidth, scrollPos);
					col = (byte) (col + 1);
				}
				if (scrollPos <= step) {
					scrollPos = (short) (scrollPos + 4);
					return;
				}
			}
		}
		short drawY = boxY;
		// When fewer lines remain than a page holds, the text moves down by half the shortfall in
		// rows. maxVisible 4 with 2 lines gives one row of barHeight + 2, while a shortfall of 1
		// gives none.
		if (lines != null && lines.length < scrollIndex + maxVisible) {
			drawY = (short) (drawY + (scrollIndex + maxVisible - lines.length)
					/ 2 * (GameController.barHeight + 2));
		}
		if (lines != null) {
			// A first line of "x" draws a framed bar instead of text. A 12-pixel marker steps one
			// pixel per frame and wraps after 52, so it stays inside the 65-pixel track.
			if (lines[0].equals("x")) {
				g.setColor(7624242);
				byte col = 0;
				while (col < 2) {
					g.drawLine(GameController.centerX - 32 - col, boxY + 15
							+ col * 4, GameController.centerX + 32 + col,
							boxY + 15 + col * 4);
					g.drawLine(
							GameController.centerX - 32 - 1 + col, boxY + 15
									+ 1 + col * 4,
							GameController.centerX + 32 + 1 - col, boxY + 15
									+ 1 + col * 4);
					g.fillRect(GameController.centerX - 34 + 68 * col,
							boxY + 15 + 2, 1, 2);
					col = (byte) (col + 1);
				}
				g.setColor(14467669);
				byte row = 0;
				while (row < 2) {
					g.drawLine(GameController.centerX - 32, boxY + 15 + 1
							+ row * 3, GameController.centerX + 32, boxY
							+ 15 + 1 + row * 3);
					g.fillRect(GameController.centerX - 33 + 66 * row,
							boxY + 15 + 2, 1, 2);
					row = (byte) (row + 1);
				}
				g.setColor(2236962);
				g.fillRect(GameController.centerX - 32, boxY + 15 + 2, 65, 2);
				g.setColor(14526208);
				g.fillRect(GameController.centerX - 32 + scrollPos, boxY
						+ 15 + 2, 12, 2);
				scrollPos = (short) (scrollPos + 1);
				if (scrollPos > 52) {
					scrollPos = 0;
				}
			} else {
				// A single line in a style 12 box is centred: x moves to half the width and anchor
				// 17 is HCENTER|TOP.
				if (boxStyle == 12 && lines.length == 1) {
					center = 1;
				}
				if (boxStyle == 14 && speed > 0) {
					// charPos counts the characters shown across the visible rows. Full rows are
					// drawn while it lasts, and the row where it runs out is cut short.
					short remaining = charPos;
					byte i = scrollIndex;
					while (i < lines.length && i < scrollIndex + maxVisible) {
						String visible;
						if (remaining >= lines[i].length()) {
							remaining = (short) (remaining - lines[i].length());
							visible = lines[i];
						} else {
							visible = lines[i].substring(0, remaining);
							partialLine = 1;
						}
						Menu.drawOutlinedText(g, visible, boxX + 1 + center
								* width / 2, drawY + GameController.barHeight
								* (i - scrollIndex), 2236962, 16777215,
								(byte) (center * 17));
						if (partialLine == 0 && remaining != 0) {
							i = (byte) (i + 1);
							continue;
						}
						// When the reveal reaches the last row of a full page and more lines
						// follow, the page scrolls by one line. The first line's length is taken
						// off both counters, so charPos stays relative to the top row.
						if (scrollIndex + maxVisible < lines.length
								&& i == scrollIndex + maxVisible - 1) {
							charPos = (short) (charPos - lines[scrollIndex]
									.length());
							totalChars = (short) (totalChars - lines[scrollIndex]
									.length());
							scrollIndex = (byte) (scrollIndex + 1);
						}
						break;
					}
					// One more character appears every speed frames. Past totalChars the reveal
					// stops and scrollPos 4096 tells update the text is complete.
					if (FrameTicker.frameCount % speed == 0) {
						charPos = (short) (charPos + 1);
						if (charPos > totalChars) {
							speed = 0;
							scrollPos = 4096;
						}
					}
				} else {
					byte i = scrollIndex;
					while (i < lines.length && i < scrollIndex + maxVisible) {
						Menu.drawOutlinedText(g, lines[i], boxX + 1 + center
								* width / 2, drawY + GameController.barHeight
								* (i - scrollIndex), 2236962, 16777215,
								(byte) (center * 17));
						i = (byte) (i + 1);
					}
					scrollPos = 4096;
				}
			}
		}
		// Styles 4 and 5 draw no arrows until closeFlag is set.
		if ((boxStyle == 5 || boxStyle == 4) && !closeFlag)
			return;
		if (lines != null && boxStyle != 13) {
			if (boxStyle == 12 || boxStyle == 14) {
				g.setColor(16777215);
			} else {
				g.setColor(10040064);
			}
			if (boxStyle == 12)
				return;
			// A down arrow at the bottom right means more pages follow, and an up arrow at the
			// bottom left means earlier ones exist.
			if (scrollIndex + maxVisible < lines.length) {
				g.fillTriangle(boxX + width - 5, boxY + height, boxX
						+ width - 17, boxY + height, boxX + width - 11,
						boxY + height + 4);
			}
			if (scrollIndex > 0) {
				g.fillTriangle(boxX + 13, boxY + height + 4, boxX + 1,
						boxY + height + 4, boxX + 7, boxY + height);
			}
		}
	}

	public final void update() {
		if (boxStyle == 13) {
			if (closeFlag) {
				GameController.keyBuffer.active = -2;
			}
			if (pauseTicks > 0) {
				pauseTicks = (byte) (pauseTicks - 1);
				if (pauseTicks == 0) {
					Screen.redraw = false;
					hide();
					Screen.redraw = true;
				}
			}
		} else {
			int k;
			synchronized (GameController.keyBuffer) {
				k = GameController.keyBuffer.poll(GameController.lastInput,
						GameController.lastInputTime);
				// Pointer events arrive as values from 1073741824 up, with x in bits 16-29 and y
				// in the low 16 bits. A tap inside a style 12 or 14 box becomes key 8.
				if (GameController.hasPointer && k >= 1073741824
						&& (boxStyle == 12 || boxStyle == 14)) {
					short px = (short) (k >>> 16 & 16383);
					short py = (short) (k & 65535);
					if (px > boxX && px < boxX + width && py > boxY
							&& py < boxY + height) {
						k = 8;
					}
				}
				// An open style 12 box reacts only to keys 8 and 110, which close it and go on to
				// the switch. Any other key is stored in cachedKey and the method returns.
				if (boxStyle == 12 && !closeFlag) {
					if (k == 8 || k == 110) {
						closeFlag = true;
						GameController.keyBuffer.clear();
					} else {
						GameController.keyBuffer.cachedKey = k;
						return;
					}
				} else if (boxStyle == 14 && scrollPos != 4096) {
					GameController.keyBuffer.clear();
					return;
				}
				GameController.keyBuffer.active = -2;
				if (scrollPos < 0 || boxStyle == 14) {
					GameController.keyBuffer.active = -1;
				}
			}
			switch (k) {
			case 1:
				if (boxStyle != 12 && scrollIndex > 0) {
					// Paging back stops at the top: scrollIndex 3 with 4 rows per page goes to 0.
					scrollIndex = (byte) Math.max(0, scrollIndex - maxVisible);
				}
				break;
			case 5:
				if (boxStyle == 5) {
					closeFlag = false;
				}
				break;
			case 6:
				if (boxStyle == 12
						|| scrollIndex + maxVisible >= lines.length)
					break;
				scrollIndex = (byte) (scrollIndex + maxVisible);
				break;
			case 111:
				if (boxStyle == 14) {
					hide();
				}
				// fall through
			case 2:
				if (boxStyle == 4) {
					closeFlag = false;
				}
				break;
			case 8:
				// Key 8 pages forward. On the last page, styles 12 and 14 close and notify
				// listener.
				if (scrollIndex + maxVisible < lines.length) {
					scrollIndex = (byte) (scrollIndex + maxVisible);
				} else if (boxStyle == 12 || boxStyle == 14) {
					hide();
					if (listener != null) {
						listener.attach(this, (byte) 16);
					}
				}
				break;
			case 1049:
				if (boxStyle == 14) {
					hide();
				}
			}
		}
	}

	public final void setLines(String line1, String line2) {
		String text;
		if (line1 == null) {
			text = line2;
		} else if (line2 != null) {
			text = new StringBuffer().append(line1).append(line2).toString();
		} else {
			text = line1;
		}
		lines = GameController.wrapText(text, width);
		byte i = 0;
		while (i < lines.length) {
			// Each wrapped line adds to totalChars, the limit that the reveal in paint counts up
			// to.
			totalChars += lines[i].length();
			i = (byte) (i + 1);
		}
		scrollIndex = 0;
	}

	public byte boxStyle;

	/**
	 * Rows shown per page.
	 */
	public byte maxVisible;

	/**
	 * Frames per revealed character in style 14; 0 turns the reveal off.
	 */
	public byte speed;

	/**
	 * Receives attach(this, 16) when key 8 closes a style 12 or 14 box on its last page.
	 */
	public Screen listener;

	public boolean closeFlag;

	public short totalChars;

	public short boxX;

	public short boxY;

	public byte effectType;

	/**
	 * Curtain offset for effects 1 and 2, marker offset for the loading bar, and 4096 once the
	 * text is fully shown.
	 */
	public short scrollPos;

	public String[] lines;

	public byte pauseTicks;

	public short charPos;

	public byte scrollIndex;

	public short width;

	public short height;
}
