/*
 * Loads game resources from the application jar: a locale-specific string table, single PNG
 * images, and image archives decoded by ImageLoader, optionally with a substitute palette and in
 * reversed order. The locale path comes from the "Resources-locale" application property and falls
 * back to "/en". The string table is static and shared, so loadStrings must run before getString
 * returns anything, and unload releases the ImageLoader buffers once loading is over.
 */
package app.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.image.ImageLoader;

/**
 * Used to load resources from the .jar file.
 */
public class ResourceLoader
{
	/**
	 * Shared by all instances; it stays null until loadStrings has run.
	 */
	private static String[] strings;
	private final ImageLoader imageLoader = new ImageLoader();

	/**
	 * Twenty-six lowercase letters followed by a space, 27 entries in all.
	 */
	public static final String[] letters = new String[] { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", " " };

	private String localePath;

	public ResourceLoader(MIDlet midlet)
	{
		localePath = midlet.getAppProperty("Resources-locale");

		try
		{
			// A missing property leaves localePath null, so toLowerCase throws and the catch falls
			// back to "/en". A value of "DE" becomes "/de".
			localePath = new StringBuffer().append("/").append(localePath.toLowerCase()).toString();
		}
		catch (Exception e)
		{
			localePath = "/en";
		}
	}

	/**
	 * Loads all strings.
	 */
	public final void loadStrings()
	{
		DataInputStream inputStream = null;

		try
		{
			InputStream stringStream = getClass().getResourceAsStream(localePath);
			if (stringStream == null)
			{
				// Falls back to the English table when the locale's resource is absent.
				stringStream = getClass().getResourceAsStream("/en");
			}

			inputStream = new DataInputStream(stringStream);
			// Table layout is an int count followed by that many UTF strings; a failed read leaves
			// the remaining entries null.
			strings = new String[inputStream.readInt()];
			for (int i = 0; i < strings.length; i++)
			{
				strings[i] = inputStream.readUTF();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (Exception e1)
			{
			}
		}
	}

	/**
	 * Releases the image loader's buffers.
	 */
	public final void unload()
	{
		imageLoader.releaseBuffers();
	}

	/**
	 * Returns the given string.
	 */
	public final String getString(int index)
	{
		try
		{
			// Returns null for an index out of range or before the table is loaded, because the
			// exception is swallowed.
			return strings[index];
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Loads a .png image.
	 */
	public final Image loadImage(String filename)
	{
		try
		{
			// A name such as "dsp" resolves to "/dsp.png" at the jar root; a failed load surfaces
			// as IllegalArgumentException.
			return Image.createImage(new StringBuffer().append("/").append(filename).append(".png").toString());
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e.toString());
		}
	}

	/**
	 * Loads the screen images.
	 */
	public final Image[] loadScreenImages()
	{
		return loadImageSet("/sc.img", false, null);
	}

	/**
	 * Loads the image shown while loading.
	 */
	public final Image loadProgressImage()
	{
		return loadImageSet("/pr.img", false, null)[0];
	}

	/**
	 * Helper for loading images.
	 * 
	 * @param path Image archive path
	 * @param reverse Return the images in reverse order?
	 * @param plt Palette file
	 * @return Loaded images.
	 */

	private Image[] loadImageSet(String path, boolean reverse, byte[] plt)
	{
		Image[] origImages = null;

		try
		{
			origImages = imageLoader.loadImages(getClass().getResourceAsStream(path), plt);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}

		// Reversal writes element i to position length-1-i, so images A, B, C come back as C, B,
		// A.
		if (!reverse)
		{
			return origImages;
		}

		Image[] reversedImages = new Image[origImages.length];
		for (int i = 0; i < origImages.length; i++)
		{
			reversedImages[origImages.length - i - 1] = origImages[i];
		}

		return reversedImages;
	}

	/**
	 * Creates a 96x1 image filled with the given color band.
	 */
	public final Image createColorBand(int id)
	{
		Image colorBand = Image.createImage(96, 1);
		Graphics colorGraphics = colorBand.getGraphics();
		// The id picks a row of UiConstants.colorBands.
		int[] colors = UiConstants.colorBands[id];
		int yPos = 0;
		// The height is split evenly between the colours and any leftover rows go to the first
		// colour. At this 1-pixel height with one colour, colorHeight is 1 and delta 0; with two
		// colours, colorHeight is 0 and delta 1, so the single row takes colors[0].
		int colorHeight = colorBand.getHeight() / colors.length;
		int delta = colorBand.getHeight() - colorHeight * colors.length;
		if (delta > 0)
		{
			colorGraphics.setColor(colors[0]);
			colorGraphics.fillRect(0, yPos, colorBand.getWidth(), delta);
			yPos += delta;
		}

		for (int i = 0; i < colors.length; i++)
		{
			colorGraphics.setColor(colors[i]);
			colorGraphics.fillRect(0, yPos, colorBand.getWidth(), colorHeight);

			yPos += colorHeight;
		}

		return colorBand;
	}

	/**
	 * Loads car images with palette substitution
	 */
	public final Image[] loadPlayerImages(int paletteId)
	{
		Image[] playerImages;
		try
		{
			byte[] palette = null;
			// Palette ids 1 and 2 choose a substitute palette; any other id keeps the archive's
			// own colours.
			if (paletteId == 1)
			{
				palette = readPalette(getClass().getResourceAsStream("/c.plt"));
			}
			else if (paletteId == 2)
			{
				palette = readPalette(getClass().getResourceAsStream("/i.plt"));
			}
			playerImages = loadImageSet("/pl.img", false, palette);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}

		// Expands seven archive frames into eleven slots by repeating the first and last frames
		// three times each, so slots 0 to 2 share frame 0 and slots 8 to 10 share frame 6. The
		// archive must hold at least seven images.
		Image[] carImages = new Image[11];
		carImages[0] = playerImages[0];
		carImages[1] = playerImages[0];
		carImages[2] = playerImages[0];
		carImages[3] = playerImages[1];
		carImages[4] = playerImages[2];
		carImages[5] = playerImages[3];
		carImages[6] = playerImages[4];
		carImages[7] = playerImages[5];
		carImages[8] = playerImages[6];
		carImages[9] = playerImages[6];
		carImages[10] = playerImages[6];

		return carImages;
	}

	/**
	 * Loads opponent images with palette substitution.
	 */
	public final Image[] loadOpponentImages(int paletteId)
	{
		try
		{
			byte[] palette = null;
			if (paletteId == 1)
			{
				palette = readPalette(getClass().getResourceAsStream("/co.plt"));
			}
			else if (paletteId == 2)
			{
				palette = readPalette(getClass().getResourceAsStream("/io.plt"));
			}

			return loadImageSet("/op.img", true, palette);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Loads background images.
	 */
	public final Image[] loadBackgrounds()
	{
		return loadImageSet("/b.img", true, null);
	}

	/**
	 * Loads effect images.
	 */
	public final Image[] loadEffects()
	{
		return loadImageSet("/et.img", true, null);
	}

	/**
	 * Loads miscellaneous images.
	 */
	public final Image[] loadOtherImages()
	{
		return loadImageSet("/ot.img", true, null);
	}

	/**
	 * Loads the key images
	 */
	public final Image[] loadButtons()
	{
		return loadImageSet("/bu.img", false, null);
	}

	/**
	 * Loads objects.
	 */
	public final Image[] loadObjects()
	{
		return loadImageSet("/ob.img", true, null);
	}

	/**
	 * Loads the car graphics.
	 */
	public final Image[] loadCarGraphics()
	{
		return loadImageSet("/cg.img", false, null);
	}

	/**
	 * Loads the given track.
	 */
	public final Image[] loadTrackImages(int trackNumber)
	{
		// Track 3 resolves to "/tr3.img".
		return loadImageSet(new StringBuffer().append("/tr").append(trackNumber).append(".img").toString(), false, null);
	}

	/**
	 * Helper method for reading a palette from the .jar file.
	 */
	private byte[] readPalette(InputStream inputStream) throws IOException
	{
		DataInputStream dataInputStream = null;

		try
		{
			dataInputStream = new DataInputStream(inputStream);
			// Palette layout is a short byte count followed by that many bytes.
			byte[] paletteBytes = new byte[dataInputStream.readShort()];
			for (int i = 0; i < paletteBytes.length; i++)
			{
				paletteBytes[i] = dataInputStream.readByte();
			}

			return paletteBytes;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				dataInputStream.close();
			}
			catch (Exception e1)
			{
			}
		}
	}
}
