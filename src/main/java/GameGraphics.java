/*
 * Loads game images on demand, caches them with mirrored, flipped and rotated copies, and queues
 * drawing commands to paint later. Images are picked by id. Ids below mapBase index imageNames and
 * are cached per id. Ids of mapBase or above name a frame in one of the map groups that
 * loadMapImages or sliceFrames fills. Each add method writes one command's fields into slot
 * commandCursor of the parallel arrays, and pushCommand records that slot in commandQueue.
 * executeCommand later reads a slot back and draws it on a Graphics, sending images through
 * drawImageRegion. All state is static and shared by every caller.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameGraphics
{
    
    public static Random random = new Random();

    /**
     * Splits a map image id into group and index: id 203 is group 2, index 3. drawImageRegion
     * sends ids at or above this value to the map groups, so ids of imageNames must stay below it.
     */
    public static final int mapBase = 100;
    
	//图片索引
	public static final String[] imageNames = { "arrow", "askFrame", "bg0", "bomb",
			"button", "call", "callNum", "card", "cardJoker", "cp", "cursor",
			"desk", "down", "fog", "frame0", "frame1", "frame2", "frame",
			"headFrame", "holdBox", "iconFrame", "icons","lord",
			"menu", "menuBg", "midmenu", "missile","monternet","num",
			"numBox", "pass", "power","r0", "r1", "r2", "r3", "r4",
			"result", "select","selectBg", "selectFrame", "skillFrame", 
			"sp", "time", "titleBG",  "itemFrame", "items","cover",
            "skillbox","roleicon","dui","rolename","loading",
            "caidao","caidaoabout","shuangwang","shuangwangabout",
            "itembox","box","cardbg1","l","r"
	};

	/**
	 * Each id below is the position of its name in imageNames, and getImage loads it from
	 * /images/<name>.png. The id is also the row in variantCache, so a new name must go in at the
	 * position its id gives.
	 */
	public static final byte arrowImageId = 0;

	public static final byte askFrameImageId = 1;

	public static final byte bg0ImageId = 2;

	public static final byte bombImageId = 3;

	public static final byte buttonImageId = 4;

	public static final byte callImageId = 5;

	public static final byte callNumImageId = 6;

	public static final byte cardImageId = 7;

	public static final byte cardJokerImageId = 8;

	public static final byte cpImageId = 9;

	public static final byte cursorImageId = 10;

	public static final byte deskImageId = 11;

	public static final byte downImageId = 12;

	public static final byte fogImageId = 13;

	public static final byte frame0ImageId = 14;

	public static final byte frame1ImageId = 15;

	public static final byte frame2ImageId = 16;

	public static final byte frameImageId = 17;

	public static final byte headFrameImageId = 18;

	public static final byte holdBoxImageId = 19;

	public static final byte iconFrameImageId = 20;

	public static final byte lordImageId = 22;

	public static final byte menuImageId = 23;

	public static final byte menuBgImageId = 24;

	public static final byte midmenuImageId = 25;

	public static final byte missileImageId = 26;

	public static final byte monternetImageId = 27;

	public static final byte numImageId = 28;

	public static final byte numBoxImageId = 29;

	public static final byte passImageId = 30;

	public static final byte r0ImageId = 32;

	public static final byte r1ImageId = 33;

	public static final byte r2ImageId = 34;

	public static final byte r3ImageId = 35;

	public static final byte r4ImageId = 36;

	public static final byte resultImageId = 37;

	public static final byte selectImageId = 38;

	public static final byte selectBgImageId = 39;

	public static final byte selectFrameImageId = 40;

	public static final byte skillFrameImageId = 41;

	public static final byte spImageId = 42;

	public static final byte timeImageId = 43;

	public static final byte titleBgImageId = 44;

	public static final byte itemFrameImageId = 45;

	public static final byte itemsImageId = 46;
    
    public static final byte coverImageId = 47;

    public static final byte skillboxImageId = 48;

    public static final byte roleiconImageId = 49;
    
    public static final byte duiImageId = 50;
    
    public static final byte rolenameImageId = 51;
    
    public static final byte loadingImageId = 52;
    
    public static final byte caidaoImageId = 53;
    
    public static final byte caidaoAboutImageId = 54;
    
    public static final byte shuangwangImageId = 55;
    
    public static final byte shuangwangAboutImageId = 56;
    
    public static final byte itemboxImageId = 57;
    
    public static final byte boxImageId = 58;
    
    public static final byte cardbg1ImageId = 59;
    
    public static final byte lImageId = 60;
    
    public static final byte rImageId = 61;
    
	// Anchors
	public static final int anchorTopLeft = Graphics.TOP | Graphics.LEFT;

	/**
	 * For shapes, executeCommand treats any anchor other than anchorTopLeft, this one included, as
	 * a bottom edge and moves the shape up by its height.
	 */
	public static final int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;

	public static final int anchorBottomCenter = Graphics.BOTTOM
			| Graphics.HCENTER;

	public static final int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;

	public static final int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;

	/**
	 * In row id, slot 0 holds the loaded image and slots 1 to 3 hold its mirrored, flipped and
	 * rotated copies, each filled the first time it is asked for.
	 */
	private static Image[][] variantCache = new Image[imageNames.length][4];

	private static Image[] baseImages = new Image[imageNames.length];

	/**
	 * Five groups of map frames, indexed [group][index][variant] with the same four variant slots.
	 * A group stays null until loadMapImages or sliceFrames fills it, so getMapFrame on an
	 * unfilled group throws NullPointerException.
	 */
	private static Image[][][] mapImages = new Image[5][][];

	/**
	 * Loads the image the first time its id is asked for and caches it in slot 0. If loading
	 * fails, loadImage returns null, which is not cached, so each later call tries the file again.
	 */
	public static Image getImage(int id) {
		Image image = variantCache[id][0];
		if (image == null) {
			variantCache[id][0] = loadImage(imageNames[id]);
			image = variantCache[id][0];
		}

		return image;
	}

	/**
	 * Returns a new image reversed left to right; this is variant 1 in both caches.
	 */
	public static Image mirrorImage(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(), image
				.getHeight(), Sprite.TRANS_MIRROR);
	}

	/**
	 * Mirroring and then turning half round reverses the image top to bottom; this is variant 2.
	 */
	public static Image flipImage(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(), image
				.getHeight(), Sprite.TRANS_MIRROR_ROT180);
	}

	/**
	 * Variant 3: turned 180 degrees, so it is reversed both ways.
	 */
	public static Image rotateImage(Image image) {
		return Image.createImage(image, 0, 0, image.getWidth(), image
				.getHeight(), Sprite.TRANS_ROT180);
	}

	/**
	 * Variant 0 is the image itself. Variants 1 to 3 are built by mirrorImage, flipImage or
	 * rotateImage on first request and then served from variantCache. A variant outside 0 to 3
	 * throws ArrayIndexOutOfBoundsException, because each cache row has four slots.
	 */
	public static Image getImageVariant(int id, int variant) {
		Image image = getImage(id);
		if (variantCache[id][variant] == null) {
			switch (variant) {
			case 0:
				return image;
			case 1:
				variantCache[id][variant] = GameGraphics.mirrorImage(image);
				break;
			case 2:
				variantCache[id][variant] = GameGraphics.flipImage(image);
				break;
			case 3:
				variantCache[id][variant] = GameGraphics.rotateImage(image);
				break;
			}
		}
		return variantCache[id][variant];
	}

	/**
	 * frame picks the variant slot, 0 to 3, of the map image that mapId names.
	 */
	public static Image getMapFrame(int mapId, int frame) {
		int group = mapId / mapBase;
		int index = mapId % mapBase;
		return mapImages[group][index][frame];
	}

	/**
	 * Replaces the group with one row per name, loading /images/map/<name>.png and building its
	 * three transformed copies. An IOException is printed and leaves that row's slots null, while
	 * the other names are still loaded.
	 */
	public static Image[] loadMapImages(String names[], int group) {
		// Releasing the old group first lets its images be reclaimed if allocating the new array
		// needs the memory.
		mapImages[group] = null;
		mapImages[group] = new Image[names.length][4];
		for (int i = 0; i < names.length; i++) {
			try {
				mapImages[group][i][0] = Image.createImage("/images/map/"
						+ names[i] + ".png");
				mapImages[group][i][1] = GameGraphics
						.mirrorImage(mapImages[group][i][0]);
				mapImages[group][i][2] = GameGraphics
						.flipImage(mapImages[group][i][0]);
				mapImages[group][i][3] = GameGraphics
						.rotateImage(mapImages[group][i][0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}

	/**
	 * Returns null when the resource is missing or cannot be decoded; the exception is printed,
	 * not thrown.
	 */
	public static Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * 
	 * @param sourceId
	 * @param slices
	 *            切片后的图片生成索引得虚拟缓冲
	 * @param group
	 */
	public static void sliceFrames(int sourceId, short slices[][],
			int group) {
		// Each slice is {x, y, width, height} in the source image, and its frame goes to row i of
		// the group, so it is addressed as group * mapBase + i. Only slots 0 and 1 are filled
		// here; slots 2 and 3 stay null.
		mapImages[group] = new Image[slices.length][4];
		for (int i = 0; i < slices.length; i++) {
			// Cutting with transform 0 keeps the region as it is.
			mapImages[group][i][0] = Image.createImage(GameGraphics
					.getImage(sourceId), slices[i][0], slices[i][1],
					slices[i][2], slices[i][3], 0);

			// The mirror is taken before slot 0 is replaced on the next line.
			mapImages[group][i][1] = GameGraphics
					.mirrorImage(mapImages[group][i][0]);
			// Image.createImage(Image) makes an immutable copy of the cut region, which is kept in
			// slot 0.
			mapImages[group][i][0] = Image.createImage(mapImages[group][i][0]);
		}
		// The source image leaves the cache once it has been cut, so a later getImage of sourceId
		// loads it from the file again.
		clearImageSlot(sourceId);
	}

	/**
	 * Replaces the whole row, dropping the base image and all three variants, so the next getImage
	 * for this id reloads from the file.
	 */
	public static void clearImageSlot(int id) {
		variantCache[id] = null;
		variantCache[id] = new Image[4];
	}

	/**
	 * Clears the imageNames cache only; the map groups in mapImages are kept.
	 */
	public static void clearAllImages() {
		for (int i = 0; i < variantCache.length; i++) {
			clearImageSlot(i);
		}
	}

	// Draw command queue
	public static final int commandQueueSize = 200;

	/**
	 * Next slot to write in the parallel arrays. pushCommand advances it and wraps it from 199 to
	 * 0, so after 200 pushes the old slots are overwritten.
	 */
	static int commandCursor = 0;

	/**
	 * Slot indexes in the order the commands were pushed. queueHead counts the entries written so
	 * far and is the next index to fill.
	 */
	public static int[] commandQueue = new int[commandQueueSize];

	public static short queueHead = 0;

	/**
	 * Source rectangle and destination point for each slot. The typeImage case reads all of them,
	 * and every other type reads posX and posY.
	 */
	static short[] // rect,posX,posY
	srcX = new short[commandQueueSize], srcY = new short[commandQueueSize],
			srcWidth = new short[commandQueueSize],
			srcHeight = new short[commandQueueSize],
			posX = new short[commandQueueSize],
			posY = new short[commandQueueSize];

	/**
	 * Width and height for rects and arcs. arcStart and arcAngle hold the corner arc size for
	 * round rects and the start and sweep angles for arcs. layer is stored with every command.
	 */
	static short[] // rect,arc
	argWidth = new short[commandQueueSize],
			argHeight = new short[commandQueueSize],
			arcStart = new short[commandQueueSize],
			arcAngle = new short[commandQueueSize],
			layer = new short[commandQueueSize];

	static short[] // image
	imageId = new short[commandQueueSize];

	static int // all
	anchor[] = new int[commandQueueSize];

	static byte // all
	transform[] = new byte[commandQueueSize];

	static boolean[] // all
	filled = new boolean[commandQueueSize];

	static int // all
	color[] = new int[commandQueueSize];

	/**
	 * Text for typeText commands; executeCommand clears it after drawing.
	 */
	static String[] // drawString
	text = new String[commandQueueSize];

	/**
	 * Chooses which case of executeCommand draws the slot; its values are the type constants
	 * below.
	 */
	static byte[] commandType = new byte[commandQueueSize];

	public static final byte modeCode0 = 0;

	public static final byte modeCode1 = 1;

	public static final byte modeCode2 = 2;

	public static final byte modeCode3 = 3;

	/**
	 * Command types, stored in commandType and dispatched in executeCommand.
	 */
	public static final byte typeRoundRect = 0;

	public static final byte typeRect = 1;

	public static final byte typeArc = 2;

	public static final byte typeLine = 3;

	public static final byte typeText = 4;

	public static final byte typeImage = 5;

	public static final byte tileCode15 = 0xF;

	public static final byte tileCode14 = 0xE;

	public static final byte tileCode13 = 0xD;

	public static final byte tileCode12 = 0xC;

	public static final byte tileCode11 = 0xB;

	public static final byte tileCode10 = 0xA;

	public static final byte tileCode9 = 9;

	public static final byte tileCode8 = 8;

	public static final byte tileCode7 = 7;

	public static final byte tileCode6 = 6;

	public static final byte tileCode5 = 5;

	public static final byte tileCode4 = 4;

	public static final byte tileCode3 = 3;

	public static final byte tileCode2 = 2;

	public static final byte tileCode1 = 1;

	public static final byte tileCode0 = 0;

	/**
	 * Queues a string without the isVisible test. type should be typeText so that executeCommand
	 * draws it through drawText, where color 0xffff00 selects the two-tone style. Coordinates are
	 * cast to short, so values outside -32768 to 32767 wrap.
	 */
	public static void addText(byte type, String s, int x, int y,
			int anchor, int color, int layer) {
		text[commandCursor] = s;
		commandType[commandCursor] = type;
		posX[commandCursor] = (short) x;
		posY[commandCursor] = (short) y;
		GameGraphics.anchor[commandCursor] = anchor;
		GameGraphics.color[commandCursor] = color;
		GameGraphics.layer[commandCursor] = (short) layer;
		pushCommand();
	}

	/**
	 * Queues a rect, round rect or arc with every shape field set. For typeArc the two arc
	 * arguments land in arcStart and arcAngle, so they become the start angle and sweep.
	 */
	public static void addRectCommand(byte type, int x, int y, int width,
			int height, int arcWidth, int arcHeight, boolean filled,
			int anchor, int color, int layer) {
		if (!isVisible(x, y, width, height, anchor))
			return;

		commandType[commandCursor] = type;
		posX[commandCursor] = (short) x;
		posY[commandCursor] = (short) y;
		argWidth[commandCursor] = (short) width;
		argHeight[commandCursor] = (short) height;
		GameGraphics.arcStart[commandCursor] = (short) arcWidth;
		GameGraphics.arcAngle[commandCursor] = (short) arcHeight;
		GameGraphics.filled[commandCursor] = filled;
		GameGraphics.anchor[commandCursor] = anchor;
		GameGraphics.color[commandCursor] = color;
		GameGraphics.layer[commandCursor] = (short) layer;
		pushCommand();
	}

	/**
	 * Leaves filled, arcStart and arcAngle as the slot last held them, which suits typeLine
	 * because that case reads only position, size and color. For typeLine, width and height are
	 * the end point of the line, not a size.
	 */
	public static void addShapeCommand(byte type, int x, int y,
			int width, int height, int anchor, int color, int layer) {
		if (!isVisible(x, y, width, height, anchor))
			return;

		commandType[commandCursor] = type;
		posX[commandCursor] = (short) x;
		posY[commandCursor] = (short) y;
		argWidth[commandCursor] = (short) width;
		argHeight[commandCursor] = (short) height;
		GameGraphics.anchor[commandCursor] = anchor;
		GameGraphics.color[commandCursor] = color;
		GameGraphics.layer[commandCursor] = (short) layer;
		pushCommand();
	}

	/**
	 * Sets filled but not the arc fields. For typeRoundRect or typeArc, the arc values would be
	 * whatever the slot last held.
	 */
	public static void addFillCommand(byte type, int x, int y,
			int width, int height, boolean filled, int anchor, int color,
			int layer) {
		if (!isVisible(x, y, width, height, anchor))
			return;

		commandType[commandCursor] = type;
		posX[commandCursor] = (short) x;
		posY[commandCursor] = (short) y;
		argWidth[commandCursor] = (short) width;
		argHeight[commandCursor] = (short) height;
		GameGraphics.anchor[commandCursor] = anchor;
		GameGraphics.color[commandCursor] = color;
		GameGraphics.filled[commandCursor] = filled;
		GameGraphics.layer[commandCursor] = (short) layer;

		pushCommand();

	}

	/**
	 * Queues a whole image, taking the full image size through getImage, which loads the file now
	 * if needed. id must index imageNames. If the load fails, getImage returns null and reading
	 * the size throws NullPointerException.
	 */
	public static void addImageCommand(int id, int x, int y, int anchor,
			byte transform, int layer) {
		if (!isVisible(x, y, getImage(id).getWidth(), getImage(id).getHeight(),
				anchor))
			return;

		imageId[commandCursor] = (short) id;
		posX[commandCursor] = (short) x;
		posY[commandCursor] = (short) y;
		srcX[commandCursor] = 0;
		srcY[commandCursor] = 0;
		srcWidth[commandCursor] = (short) getImage(id).getWidth();
		srcHeight[commandCursor] = (short) getImage(id).getHeight();
		GameGraphics.anchor[commandCursor] = anchor;
		GameGraphics.transform[commandCursor] = transform;
		GameGraphics.layer[commandCursor] = (short) layer;

		commandType[commandCursor] = typeImage;

		pushCommand();

	}

	/**
	 * Queues part of an image. drawImageRegion clamps sx, sy, sw and sh to the image only at draw
	 * time. An id of mapBase or above draws slot 0 of that map frame.
	 */
	public static void addImageRegionCommand(int id, int x, int y,
			int sx, int sy, int sw, int sh, int anchor, byte transform,
			int layer) {
		if (!isVisible(x, y, sw, sh, anchor))
			return;

		imageId[commandCursor] = (short) id;
		posX[commandCursor] = (short) x;
		posY[commandCursor] = (short) y;
		srcX[commandCursor] = (short) sx;
		srcY[commandCursor] = (short) sy;
		srcWidth[commandCursor] = (short) sw;
		srcHeight[commandCursor] = (short) sh;
		GameGraphics.anchor[commandCursor] = anchor;
		GameGraphics.transform[commandCursor] = transform;
		GameGraphics.layer[commandCursor] = (short) layer;

		commandType[commandCursor] = typeImage;

		pushCommand();

	}

	/**
	 * rect is {x, y, width, height}. As signed bytes each value lies in -128 to 127, so regions
	 * past 127 pixels need the short or int version.
	 */
	public static void addByteRegionCommand(int id, int x, int y,
			byte[] rect, int anchor, byte transform, int layer) {
		if (!isVisible(x, y, rect[2], rect[3], anchor))
			return;

		imageId[commandCursor] = (short) id;
		posX[commandCursor] = (short) x;
		posY[commandCursor] = (short) y;
		srcX[commandCursor] = (short) rect[0];
		srcY[commandCursor] = (short) rect[1];
		srcWidth[commandCursor] = (short) rect[2];
		srcHeight[commandCursor] = (short) rect[3];
		GameGraphics.anchor[commandCursor] = anchor;
		GameGraphics.transform[commandCursor] = transform;
		GameGraphics.layer[commandCursor] = (short) layer;

		commandType[commandCursor] = typeImage;

		pushCommand();
	}

	/**
	 * Same as addByteRegionCommand, but takes int values and casts each to short.
	 */
	public static void addIntRegionCommand(int id, int x, int y,
			int[] rect, int anchor, byte transform, int layer) {
		if (!isVisible(x, y, rect[2], rect[3], anchor))
			return;

		imageId[commandCursor] = (short) id;
		posX[commandCursor] = (short) x;
		posY[commandCursor] = (short) y;
		srcX[commandCursor] = (short) rect[0];
		srcY[commandCursor] = (short) rect[1];
		srcWidth[commandCursor] = (short) rect[2];
		srcHeight[commandCursor] = (short) rect[3];
		GameGraphics.anchor[commandCursor] = anchor;
		GameGraphics.transform[commandCursor] = transform;
		GameGraphics.layer[commandCursor] = (short) layer;

		commandType[commandCursor] = typeImage;

		pushCommand();
	}

	public static void addShortRegionCommand(int id, int x, int y,
			short[] rect, int anchor, byte transform, int layer) {
		if (!isVisible(x, y, rect[2], rect[3], anchor))
			return;

		imageId[commandCursor] = (short) id;
		posX[commandCursor] = (short) x;
		posY[commandCursor] = (short) y;
		srcX[commandCursor] = rect[0];
		srcY[commandCursor] = rect[1];
		srcWidth[commandCursor] = rect[2];
		srcHeight[commandCursor] = rect[3];
		GameGraphics.anchor[commandCursor] = anchor;
		GameGraphics.transform[commandCursor] = transform;
		GameGraphics.layer[commandCursor] = (short) layer;

		commandType[commandCursor] = typeImage;

		pushCommand();
	}

	/**
	 * 裁剪上下左右边界
	 * 
	 * @param g
	 * @param id
	 * @param x
	 * @param y
	 * @param srcX
	 * @param srcY
	 * @param srcWidth
	 * @param srcHeight
	 * @param anchor
	 * @param trans
	 */
	public static void drawImageRegion(Graphics g, int id, int x, int y,
			int srcX, int srcY, int srcWidth, int srcHeight, int anchor,
			int trans) {
		// Map ids draw slot 0 of their frame and ignore the cached variants; drawRegion applies
		// the transform instead.
		Image image = id >= mapBase ? GameGraphics.getMapFrame(id, 0) : GameGraphics.getImage(id);
		// map the variant index (mirror, flip, rotate) to a drawRegion transform
		int transform = 0;
		// Any other value, 0 included, leaves the transform at 0, which draws the region
		// unchanged.
		switch (trans) {
		case 1:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 2:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 3:
			transform = Sprite.TRANS_ROT180;
			break;
		}

		// Clamps the region to the image's right and bottom edges: with image width 50, srcX 40
		// and srcWidth 20, srcWidth becomes 10. Because the test is >=, a region ending exactly on
		// the edge is recomputed to the same width.
		if (srcX + srcWidth >= image.getWidth())
			srcWidth = image.getWidth() - srcX;
		if (srcY + srcHeight >= image.getHeight())
			srcHeight = image.getHeight() - srcY;

		// A region that starts outside the image, or is empty after clamping, draws nothing rather
		// than being passed to drawRegion.
		if (srcWidth <= 0 || srcHeight <= 0 || srcX < 0 || srcY < 0)
			return;

		g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y,
				anchor);
	}

	public static final boolean isVisible(int x, int y, int width,
			int height, int anchor) {
		return true;
	}

	/**
	 * Both edges count as inside: with rectX 10 and rectWidth 20, x from 10 to 30 passes, which is
	 * one more value than the width.
	 */
	public static boolean inRect(int x, int y, int rectX, int rectY,
			int rectWidth, int rectHeight) {
		return x <= rectX + rectWidth && x >= rectX && y <= rectY + rectHeight
				&& y >= rectY;
	}

	/**
	 * Color 0xffff00 is not drawn as given; the string is drawn twice in two orange shades under
	 * clips.
	 */
	public static void drawText(Graphics g, String s, int x, int y,
			int anchor, int color) {
		if (color != 0xffff00) {
			g.setColor(color);
			g.drawString(s, x, y, anchor);
		} else {
			// two-tone text: lighter upper part, darker lower part
			g.setClip(0, y, 240, 20);
			g.setColor(255, 180, 21);
			g.drawString(s, x, y, anchor);
			g.setClip(0, y + 8, 240, 20);
			g.setColor(217, 128, 0);
			g.drawString(s, x, y, anchor);
			// Resets the clip to a fixed 240 by 320 area, not to the clip that was in force before
			// the call.
			g.setClip(0, 0, 240, 320);

		}
	}

	/**
	 * Must run after a slot's fields are written, since it moves commandCursor past them.
	 * queueHead is not wrapped here, so more than 200 pushes before it is reset throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void pushCommand() {
		commandQueue[queueHead++] = commandCursor++;
		if (commandCursor == commandQueueSize) {
			commandCursor = 0;
		}
	}

	/**
	 * command is a slot index, such as a value taken from commandQueue. A type other than the six
	 * known ones draws nothing.
	 */
	public static void executeCommand(Graphics g, int command) {
		switch (commandType[command]) {
		case typeRoundRect:
			int offsetY = 0;
			// Any anchor other than anchorTopLeft is treated as a bottom edge: with posY 100 and
			// height 30 the shape is drawn from y 70. Horizontal anchor bits are not applied.
			if (anchor[command] != GameGraphics.anchorTopLeft)
				offsetY = -argHeight[command];

			g.setColor(color[command]);
			if (filled[command])
				g.fillRoundRect(posX[command], posY[command] + offsetY,
						argWidth[command], argHeight[command],
						arcStart[command], arcAngle[command]);
			else
				g.drawRoundRect(posX[command], posY[command] + offsetY,
						argWidth[command], argHeight[command],
						arcStart[command], arcAngle[command]);
			break;

		case typeRect:
			offsetY = 0;
			if (anchor[command] != GameGraphics.anchorTopLeft)
				offsetY = -argHeight[command];

			g.setColor(color[command]);
			if (filled[command])
				g
						.fillRect(posX[command], posY[command] + offsetY,
								argWidth[command], argHeight[command]);
			else
				g.drawRect(posX[command], posY[command] + offsetY,
						argWidth[command], argHeight[command]);
			break;

		case typeArc:
			offsetY = 0;
			if (anchor[command] != GameGraphics.anchorTopLeft)
				offsetY = -argHeight[command];

			g.setColor(color[command]);
			if (filled[command])
				g.fillArc(posX[command], posY[command] + offsetY,
						argWidth[command], argHeight[command],
						arcStart[command], arcAngle[command]);
			else
				g.drawArc(posX[command], posY[command] + offsetY,
						argWidth[command], argHeight[command],
						arcStart[command], arcAngle[command]);
			break;

		// For lines, argWidth and argHeight are the end point, not a size, and the anchor is not
		// used.
		case typeLine:
			g.setColor(color[command]);
			g.drawLine(posX[command], posY[command], argWidth[command],
					argHeight[command]);
			break;

		case typeText:
			drawText(g, text[command], posX[command], posY[command],
					anchor[command], color[command]);
			// Clears the string once it is drawn, so the slot no longer refers to it.
			text[command] = null;
			break;

		case typeImage:
            drawImageRegion(g, imageId[command], posX[command], posY[command],
                    srcX[command], srcY[command], srcWidth[command],
                    srcHeight[command], anchor[command], transform[command]);

			break;

		default:
			break;
		}
		return;
	}

	/**
	 * Reads one bit, counting from 0 at the low end: value 6 (binary 110) gives true for bits 1
	 * and 2 and false for bit 0. The shift extends the sign, so for a negative value bits above 15
	 * read as 1.
	 */
	public static boolean testBit(short value, byte bit) {
		return ((value >> bit) & 1) == 1;
	}

}
