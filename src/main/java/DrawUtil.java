/*
 * Wraps Graphics calls so callers draw in coordinates local to a 176x208 area whose origin is
 * offsetX, offsetY. Most methods reset the clip to that whole area before drawing, which drops any
 * clipping set earlier. drawImage and drawRegion leave the current clip as it is, and setClipRect
 * sets a shifted clip that lasts until the next call that resets it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil
{
	// Origin of the 176x208 drawing area; added to every coordinate
	static int offsetY = 0;
	static int offsetX = 0;

	static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2)
	{
		// Only the origin is shifted, never the size; for example, with offsetX 10 the clip covers
		// device x from 10 to 185.
		graphics.setClip(offsetX, offsetY, 176, 208);
		graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
	}

	static void drawImage(Graphics graphics, Image img, int x, int y, int anchor)
	{
		// Does not reset the clip, so a rectangle set by setClipRect still limits this image.
		graphics.drawImage(img, x + offsetX, y + offsetY, anchor);
	}

	static void drawText(Graphics graphics, String text, int x, int y, int anchor)
	{
		graphics.setClip(offsetX, offsetY, 176, 208);
		graphics.drawString(text, x + offsetX, y + offsetY, anchor);
	}

	static void fillRect(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(offsetX, offsetY, 176, 208);
		g.fillRect(x + offsetX, y + offsetY, width, height);
	}

	static void drawRect(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(offsetX, offsetY, 176, 208);
		g.drawRect(x + offsetX, y + offsetY, width, height);
	}

	static void fillRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		g.setClip(offsetX, offsetY, 176, 208);
		g.fillRoundRect(x + offsetX, y + offsetY, width, height, arcWidth, arcHeight);
	}

	static void drawRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		g.setClip(offsetX, offsetY, 176, 208);
		g.drawRoundRect(x + offsetX, y + offsetY, width, height, arcWidth, arcHeight);
	}

	static void setClipRect(Graphics g, int x, int y, int width, int height)
	{
		// For example, with offsets (4, 8), setClipRect(g, 0, 0, 20, 20) clips to the device
		// rectangle (4, 8, 20, 20).
		g.setClip(x + offsetX, y + offsetY, width, height);
	}

	/**
	 * Only the destination pair is shifted; srcX and srcY pick pixels inside the image. The clip
	 * is left unchanged.
	 */
	static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor)
	{
		g.drawRegion(image, srcX, srcY, width, height, transform, destX + offsetX, destY + offsetY, anchor);
	}

	static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		g.setClip(offsetX, offsetY, 176, 208);
		g.fillTriangle(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY, x3 + offsetX, y3 + offsetY);
	}

	static void drawRGB(Graphics g, int rgbData[], int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		g.setClip(offsetX, offsetY, 176, 208);
		// The source array is read with offset and scanlength unchanged; only the destination
		// corner moves.
		g.drawRGB(rgbData, offset, scanlength, x + offsetX, y + offsetY, width, height, processAlpha);
	}
}
