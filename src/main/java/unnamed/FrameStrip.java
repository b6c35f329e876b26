/*
 * Loads a layered sprite group from a binary stream and draws it anchored at a point. readFrom
 * fills parallel per-frame arrays (image, offsets, transform, size) and must run before draw. draw
 * walks those arrays in an order set by the static mode, cycles animated head frames from
 * FrameTicker.frameCount, and may draw a label from the map scene variables picked by tagIndex.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameStrip {
    public short flags;
    public byte headIndex;
	public byte[] offsetX;
    public byte[] offsetY;
    public byte[] transforms;
    public byte[] heights;
    public byte[] widths;
    public byte tagIndex;
    public byte maxDescent;
    public Image[] images;
    public static byte mode;
    
    public final void readFrom(final DataInputStream dataInputStream) throws Exception {
        this.flags = dataInputStream.readShort();
        // The low three bits give the number of body frames; frames from this index onward form
        // the head group.
        this.headIndex = (byte)(this.flags & 0x7);
        // For example, flags 0x1A gives head index 2, and bits 3 to 5 give 3 head frames, so 5
        // frames in total.
        final byte count = (byte)((this.flags >>> 3 & 0x7) + this.headIndex);
        this.images = new Image[count];
        this.transforms = new byte[count];
        this.offsetY = new byte[count];
        this.offsetX = new byte[count];
        this.widths = new byte[count];
        this.heights = new byte[count];
        for (byte i = 0; i < count; ++i) {
            final short spriteId = dataInputStream.readShort();
            this.images[i] = MapScene.getSpriteImage(spriteId);
            // Stored bytes are biased by 127, so 127 means no offset and 100 means -27.
            this.offsetY[i] = (byte)(dataInputStream.readUnsignedByte() - 127);
            this.offsetX[i] = (byte)(dataInputStream.readUnsignedByte() - 127);
            // The top three bits of the sprite id carry the transform that is passed to
            // drawRegion.
            this.transforms[i] = (byte)(spriteId >>> 13 & 0x7);
            this.widths[i] = (byte)this.images[i].getWidth();
            this.heights[i] = (byte)this.images[i].getHeight();
            this.maxDescent = (byte)Math.max(this.maxDescent, this.heights[i] - this.offsetY[i]);
        }
        // Bit 7 marks that a tag byte follows; tagIndex is 1-based, and 0 means no tag.
        if ((this.flags & 0x80) != 0x0) {
            this.tagIndex = dataInputStream.readByte();
        }
    }
    
    public final void draw(final Graphics graphics, final short x, final short y) {
        byte start = 0;
        byte end = this.headIndex;
        // Mode 2 draws only the head group; every other mode starts with the body frames.
        if (FrameStrip.mode == 2) {
            start = this.headIndex;
            end = (byte)this.images.length;
        }
        boolean finished = false;
        // in mode 16 the head frames are drawn in a second pass after the body
        while (true) {
            for (byte index = start; index < end; ++index) {
                byte frame = index;
                if (index == this.headIndex) {
                    // In mode 16, a tagged strip skips its head. In mode 2, the head is hidden
                    // when the tag variable is 10.
                    if (this.tagIndex > 0 && (FrameStrip.mode == 16 || GameController.mapScene.variables[this.tagIndex - 1] == 10)) {
                        finished = true;
                        break;
                    }
                    final byte animFrames;
                    // Bits 8 to 11 give the animated run length. For example, with 3 frames and
                    // frameCount 7, 7/3 % 3 = 2, so index+2 is drawn and the rest of the run is
                    // skipped.
                    if ((animFrames = (byte)(this.flags >>> 8 & 0xF)) >= 2) {
                        frame = (byte)(index + FrameTicker.frameCount / 3 % animFrames);
                        index += animFrames - 1;
                    }
                }
                // The anchor is bottom-centre, so the offsets are relative to x,y at the sprite's
                // foot.
                graphics.drawRegion(this.images[frame], 0, 0, this.widths[frame], this.heights[frame], this.transforms[frame], x + this.offsetX[frame], y + this.offsetY[frame], Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (FrameStrip.mode != 16 || finished) {
                break;
            }
            start = this.headIndex;
            end = (byte)this.images.length;
            finished = true;
        }
        final byte tag;
        // Labels appear only in mode 2, and only when the tag's string is set.
        if (this.tagIndex > 0 && FrameStrip.mode == 2 && GameController.mapScene.variableStrings[tag = (byte)(this.tagIndex - 1)] != null) {
            final short iconType = GameController.mapScene.variables[tag];
            if (iconType != 10) {
                final String label = GameController.mapScene.variableStrings[tag];
                int halfWidth = 0;
                if (iconType > 1) {
                    halfWidth = GameController.font.stringWidth(label) / 2;
                    // Anchor 40 is BOTTOM|RIGHT, so the icon ends left of the label centred near
                    // x.
                    graphics.drawImage(Menu.icons[iconType - 2], x + 4 - halfWidth, y - 35, 40);
                }
                Menu.drawOutlinedText(graphics, label, x + 5, y - 35, 4473924, 7859967, (byte)65);
            }
        }
    }
}
