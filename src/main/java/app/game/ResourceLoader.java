/*
 * Loads game resources from the application jar. It reads a per-locale string table into a shared
 * static array and loads PNG images and packed image sets. The packed sets are decoded by
 * ImageLoader, can be recoloured with a palette file and can be returned in reverse order.
 * getString returns null until loadStrings has run. The player and opponent loaders choose a
 * palette by model number, and any other model keeps the default colours.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.image.ImageLoader;

public class ResourceLoader {
	// Language strings -------------------------------------------------------------------------------------------
	private static String[] strings;

	/**
	 * Twenty-six lowercase letters followed by a space, 27 entries.
	 */
	public static final String[] alphabet = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", " "};

	private String localePath;

	private final ImageLoader decoder = new ImageLoader();

	/**
	 * If the property is absent, toLowerCase on null throws and the path falls back to "/en"; a
	 * value "DE" gives "/de".
	 */
	public ResourceLoader(MIDlet midlet) {
		localePath = midlet.getAppProperty("Resources-locale");
		try {
			localePath = "/" + localePath.toLowerCase();
		} catch (Exception e) {
			localePath = "/en";
		}
	}

	public final void loadStrings() {
		DataInputStream dis = null;
		try {
			InputStream is = getClass().getResourceAsStream(localePath);
			// A locale with no matching file falls back to the English table.
			if (null == is) {
				is = getClass().getResourceAsStream("/en");
			}
			// The table is an int count followed by that many UTF strings; a read failure is
			// swallowed and leaves the array null or partly filled.
			dis = new DataInputStream(is);
			strings = new String[dis.readInt()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = dis.readUTF();
			}
		} catch (Exception e) {
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}

	public final void clearSprites() {
		decoder.releaseBuffers();
	}

	/**
	 * An unloaded table or an out-of-range id gives null instead of an exception.
	 */
	public final String getString(int id) {
		try {
			return strings[id];
		} catch (Exception e) {
			return null;
		}
	}

	// Graphics -------------------------------------------------------------------------------------------
	public final Image loadImage(String filename) {
		Image img = null;
		try {
			img = Image.createImage("/" + filename + ".png");
		} catch (Exception e) {
			// A missing or unreadable PNG becomes an IllegalArgumentException; RaceController.run
			// catches it to skip the splash.
			throw new IllegalArgumentException(e.toString());
		}
		return img;
	}

	public final Image loadPreviewImage() {
		return loadImages("/pr.img", false, null)[0];
	}

	/**
	 * With invert the order is reversed, so images a, b, c come back as c, b, a. Decode failures
	 * are rethrown as IllegalStateException.
	 */
	private Image[] loadImages(String filename, boolean invert, byte[] palette) {
		Image[] images;
		InputStream input = null;

		try {
			input = getClass().getResourceAsStream(filename);
			images = decoder.loadImages(input, palette);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}

		// Invert array if needed
		if (invert) {
			Image[] invertedImages = new Image[images.length];
			for (int j = 0; j < images.length; j++) {
				invertedImages[invertedImages.length - j - 1] = images[j];
			}
			return invertedImages;
		}

		return images;
	}

	/**
	 * Builds a 124 by 8 image of equal horizontal bands, one for each colour of
	 * Fonts.colorStripes[type]. The rows left over go to the top in the first colour: three
	 * colours give bands of 2, so the first colour covers rows 0 to 3.
	 */
	public final Image createColorStripe(int type) {
		int height = 8;
		int width = 124;

		Image normal = Image.createImage(width, height);

		Graphics g = normal.getGraphics();

		int[] colors = Fonts.colorStripes[type];

		int position = 0;
		int bandHeight = height / colors.length;
		int remainder = height - colors.length * bandHeight;

		if (remainder > 0) {
			g.setColor(colors[0]);
			g.fillRect(0, position, width, remainder);
			position += remainder;
		}

		// Draw one band per color
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.fillRect(0, position, width, bandHeight);
			position += bandHeight;
		}

		return normal;
	}

	/**
	 * Spreads seven decoded frames over 11 slots: frame 0 fills slots 0 to 2, frames 1 to 6 fill
	 * slots 3 to 8, and frame 6 repeats in slots 9 and 10. The set needs at least seven images.
	 */
	public final Image[] loadPlayerImages(int model) {
		Image[] loadedImages, modelImages;
		try {
			byte[] palette = null;
			if (model == 1) {
				palette = readPalette(getClass().getResourceAsStream("/c.plt"));
			} else
			 if (model == 2) {
				palette = readPalette(getClass().getResourceAsStream("/i.plt"));
			}

			loadedImages = loadImages("/pl.img", false, palette);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}

		modelImages = new Image[11];

		modelImages[0] = loadedImages[0];
		modelImages[1] = loadedImages[0];
		modelImages[2] = loadedImages[0];
		modelImages[3] = loadedImages[1];
		modelImages[4] = loadedImages[2];
		modelImages[5] = loadedImages[3];
		modelImages[6] = loadedImages[4];
		modelImages[7] = loadedImages[5];
		modelImages[8] = loadedImages[6];

		modelImages[9] = loadedImages[6];
		modelImages[10] = loadedImages[6];

		return modelImages;
	}

	public final Image[] loadOpponentImages(int model) {
		try {
			byte[] palette = null;
			if (model == 1) {
				palette = readPalette(getClass().getResourceAsStream("/co.plt"));
			} else
			 if (model == 2) {
				palette = readPalette(getClass().getResourceAsStream("/io.plt"));
			}
			// Opponent frames come back in reverse order of the file.
			return loadImages("/op.img", true, palette);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public final Image[] loadBackgroundImages() {
		return loadImages("/b.img", true, null);
	}

	public final Image[] loadDustImages() {
		return loadImages("/et.img", true, null);
	}

	public final Image[] loadHudImages() {
		return loadImages("/ot.img", true, null);
	}

	public final Image[] loadBumperImages() {
		return loadImages("/bu.img", false, null);
	}

	public final Image[] loadObstacleImages() {
		return loadImages("/ob.img", true, null);
	}

	public final Image[] loadRoadsideImages() {
		return loadImages("/cg.img", false, null);
	}

	/**
	 * The track number goes into the file name, so track 3 reads "/tr3.img".
	 */
	public final Image[] loadTrackImages(int track) {
		return loadImages("/tr" + track + ".img", false, null);
	}

	/**
	 * The format is a short length followed by that many bytes; the stream is closed either way
	 * and read errors reach the caller, which wraps them.
	 */
	private byte[] readPalette(InputStream fis) throws IOException {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(fis);
			byte[] palette = new byte[dis.readShort()];
			for (int i = 0; i < palette.length; i++) {
				palette[i] = dis.readByte();
			}
			return palette;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}
}
