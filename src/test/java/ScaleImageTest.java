/*
 * Checks that GameCanvas.scaleImage builds each output pixel from whole source pixels. Every
 * source pixel encodes its own position, so each output value shows the row and column it came
 * from. The cases cover the same size, halving and doubling.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ScaleImageTest
{
	/** Scales an image whose pixel in row r, column c holds r * 16 + c, and returns the result's values. */
	static int[] scaled(GameCanvas canvas, int width, int height, int toWidth, int toHeight)
	{
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xFF000000 | (i / width * 16 + i % width);
		Image image = canvas.scaleImage(Image.createRGBImage(pixels, width, height, false), toWidth, toHeight);
		int[] out = new int[toWidth * toHeight];
		image.getRGB(out, 0, toWidth, 0, 0, toWidth, toHeight);
		for (int i = 0; i < out.length; i++)
			out[i] &= 0xFFFFFF;
		return out;
	}

	@Test
	public void everyRowAndColumnComesFromItsOwnSourceRowAndColumn() throws Exception
	{
		GameDriver game = GameDriver.start();
		assertArrayEquals("same size", new int[] {0, 1, 2, 16, 17, 18}, scaled(game.canvas, 3, 2, 3, 2));
		// A 4x4 image halved keeps source rows and columns 1 and 3: 1 * 16 + 1 = 17, 1 * 16 + 3 =
		// 19, 3 * 16 + 1 = 49, 3 * 16 + 3 = 51.
		assertArrayEquals("halved", new int[] {17, 19, 49, 51}, scaled(game.canvas, 4, 4, 2, 2));
		assertArrayEquals("doubled", new int[] {0, 0, 1, 1, 0, 0, 1, 1, 16, 16, 17, 17, 16, 16, 17, 17},
				scaled(game.canvas, 2, 2, 4, 4));
		game.stop();
	}
}
