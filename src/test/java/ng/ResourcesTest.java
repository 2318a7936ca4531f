/*
 * Checks how the game's resources load: English strings stand in for a locale the game lacks,
 * images come out of an in-memory .img file, a sky colour stripe is drawn, and missing art stops
 * the load. The game is started once with a DE locale, and every test shares the ResourceLoader
 * the race controller holds. The image test builds its file with frame(), which deflates one
 * frame's rows. It then reads single ARGB pixels back through pixel().
 */
package ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.Fonts;
import app.game.RaceController;
import app.game.ResourceLoader;
import app.image.ImageLoader;

public class ResourcesTest {

	/**
	 * Taken once from the running controller, so every test reads the same loader.
	 */
	private static ResourceLoader resources;

	@BeforeClass
	public static void startWithAMissingLocale() throws Exception {
		// The test below expects the English strings back, so this DE request finds none of its
		// own.
		Phone.start("Speed-factor: 5", "Resources-locale: DE");
		Phone.waitForMenu();
		resources = ((RaceController) Phone.controller()).getResources();
	}

	@Test
	public void aMissingLocaleFallsBackToEnglish() throws Exception {
		assertEquals("Continue", resources.getString(0));
		assertEquals("Loading...", resources.getString(47));
		// Index 47 is the last string; 48 lies past it and yields null, not an exception.
		assertNull(resources.getString(48));
		assertEquals("[Exit, Select]", Phone.labels());
	}

	/** One frame of one palette index, in the .img layout. */
	private static void frame(DataOutputStream out, int w, int h, int index, byte[] trns) throws Exception {
		// Each row is one zero byte followed by w copies of index; for w 3, h 2 that is
		// 0,1,1,1,0,1,1,1.
		byte[] rows = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++) {
			for (int x = 1; x <= w; x++) {
				rows[y * (w + 1) + x] = (byte) index;
			}
		}
		Deflater zip = new Deflater();
		zip.setInput(rows);
		zip.finish();
		// 200 bytes hold the deflated output of the tiny frames built here; deflate returns how
		// many it filled, and only those are written.
		byte[] packed = new byte[200];
		int length = zip.deflate(packed);
		// The frame header runs in this order: the byte 8, the tRNS count and its entries, then
		// width, height and packed length as shorts, then the packed rows.
		out.writeByte(8);
		out.writeByte(trns.length);
		out.write(trns);
		out.writeShort(w);
		out.writeShort(h);
		out.writeShort(length);
		out.write(packed, 0, length);
	}

	/**
	 * Reads one pixel as ARGB, with a one-pixel region and scan length 1.
	 */
	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void imgFramesDecodeWithTheirOwnOrAGivenPalette() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A 6-byte palette of two RGB entries: red at index 0, green at index 1, then a count of 2
		// frames.
		out.writeShort(6);
		out.write(new byte[] {(byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0});
		out.writeByte(2);
		frame(out, 3, 2, 1, new byte[0]);
		frame(out, 2, 1, 0, new byte[] {0});
		byte[] file = bytes.toByteArray();

		ImageLoader loader = new ImageLoader();
		Image[] images = loader.loadImages(new ByteArrayInputStream(file), null);
		assertEquals(2, images.length);
		assertEquals(3, images[0].getWidth());
		assertEquals(2, images[0].getHeight());
		// Frame 0 is all index 1, green; with no tRNS entries it stays opaque, so 0xFF00FF00.
		assertEquals(0xFF00FF00, pixel(images[0], 2, 1));
		// Frame 1 uses index 0 with a tRNS entry of 0, so its alpha byte is 0.
		assertEquals("tRNS makes index 0 clear", 0, pixel(images[1], 0, 0) >>> 24);

		// A palette passed in replaces the file's: index 1 becomes FFFF00, so frame 0 reads
		// 0xFFFFFF00.
		byte[] palette = {0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0};
		images = loader.loadImages(new ByteArrayInputStream(file), palette);
		assertEquals(0xFFFFFF00, pixel(images[0], 0, 0));
	}

	@Test
	public void skyStripeGivesTheSpareRowToTheFirstColour() {
		Image sky = resources.createColorStripe(0);
		int[] colors = Fonts.colorStripes[0];
		// Eight rows but only colours 0 to 6 checked: colour 0 covers rows 0 and 1, and each later
		// colour takes one row, so row 7 is colour 6.
		assertEquals(8, sky.getHeight());
		// Masked to RGB because the colour table is compared without alpha.
		assertEquals(colors[0], pixel(sky, 5, 1) & 0xFFFFFF);
		assertEquals(colors[1], pixel(sky, 5, 2) & 0xFFFFFF);
		assertEquals(colors[6], pixel(sky, 5, 7) & 0xFFFFFF);
	}

	@Test
	public void missingArtStopsTheLoad() {
		try {
			resources.loadImage("nothing");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Track index 3 has no images, and the loader reports that as an illegal state, not an
			// argument error.
			resources.loadTrackImages(3);
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
