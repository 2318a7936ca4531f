/*
 * Rebuilds PNG files in memory from a compact resource of palette-indexed frames and decodes each
 * one with Image.createImage. loadImages reads a shared palette, then for each frame its header
 * fields and compressed pixel data. It assembles the signature, IHDR, PLTE, optional tRNS, IDAT
 * and IEND chunks into the buffer field, while WriteInt fills in bytes and pos holds the write
 * offset that PNG_WriteChunk advances. The CRC table is built on first load and kept across calls
 * until releaseBuffers drops it.
 */
package app.image;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
	private byte buffer[];
	private int  pos, crc_table[];

	public final void releaseBuffers()
	{
		this.buffer = null;
		this.crc_table = null;
	}

	// computes the CRC-32 of length bytes starting at offset
	private int GetCrc(byte[] data, int offset, int length)
	{
		// Standard PNG CRC-32: start with all bits set, fold in each byte through the table, and
		// invert the result at the end.
		int c = 0xFFFFFFFF;

		for (int n = length, f = offset; n-- > 0;)
		{
			int v = (c ^ data[f++]) & 0xFF;
			c = crc_table[v] ^ (c >>> 8);
		}

		return ~c;
	}

	private void PNG_WriteChunk(int type, byte[] buffer1)
	{
		// Each chunk is a 4-byte length, a 4-byte type, the data, and then a CRC over type and
		// data but not length. Null data gives an empty chunk such as IEND.
		int length = buffer1 == null ? 0 : buffer1.length;

		WriteInt(buffer, pos, length);
		pos += 4;

		int startChunk = pos;

		WriteInt(buffer, pos, type);
		pos += 4;

		if (buffer1 != null)
		{
			System.arraycopy(buffer1, 0, buffer, pos, length);
			pos += length;
		}

		int crc = GetCrc(buffer, startChunk, length + 4);
		WriteInt(buffer, pos, crc);
		pos += 4;
	}

	// writes an int to the specified position (4 bytes, big-endian)
	private void WriteInt(byte[] buffer1, int pos, int number)
	{
		buffer1[pos + 3] = (byte) (number & 0xFF);
		number >>>= 8;
		buffer1[pos + 2] = (byte) (number & 0xFF);
		number >>>= 8;
		buffer1[pos + 1] = (byte) (number & 0xFF);
		number >>>= 8;
		buffer1[pos] = (byte) number;
	}

	public final Image[] loadImages(InputStream resource, byte[] customPalette)
	{
		DataInputStream stream = null;
		int palSize;
		byte[] palette;
		Image[] images = null;
		try
		{
			if (crc_table == null)
			{
				crc_table = new int[256];

				// Each entry is the CRC of one byte value, shifted eight times with the reflected
				// polynomial 0xEDB88320.
				for (int n = 0; n < 256; n++)
				{
					int c = n;
					for (int f = 8; f-- > 0;)
						c = (c & 1) == 1 ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
					crc_table[n] = c;
				}
			}

			stream = new DataInputStream(resource);

			palSize = stream.readShort();
			palette = new byte[palSize];

			for (int n = 0; n < palSize; n++)
				palette[n] = stream.readByte();

			// The stored palette is still read so the stream stays positioned at the frame count;
			// a custom palette only replaces what is written into PLTE.
			if (customPalette != null)
			{
				palSize = (short) customPalette.length;
				palette = customPalette;
			}

			int frameCount = stream.readByte() & 0xFF;
			images = new Image[frameCount];

			byte bitDepth = 0;

			for (int frame = 0; frame < frameCount; frame++)
			{
				bitDepth = stream.readByte();

				int transSize = (stream.readByte() & 0xFF);
				byte[] transColors = new byte[transSize];

				for (int n = 0; n < transSize; n++)
					transColors[n] = stream.readByte();

				int width = stream.readShort() & 0xFFFF;
				int height = stream.readShort() & 0xFFFF;
				int compressedLength = stream.readShort() & 0xFFFF;

				// png size
				int pngLength = 33 + (8 + palSize + 4) + ((transColors.length > 0) ? (8 + transSize + 4) : 0) + (8 + compressedLength + 4) + 12;
				// 33 covers the 8-byte signature plus IHDR (12 bytes of framing and 13 of data),
				// every other chunk adds 12 bytes of framing, and the final 12 is the empty IEND.
				// With a 48-byte palette, no transparency and 100 compressed bytes: 33 + 60 + 0 +
				// 112 + 12 = 217.
				buffer = new byte[pngLength];
				pos = 0;

				// write PNG signature
				WriteInt(buffer, pos, 0x89504E47);
				pos += 4;
				WriteInt(buffer, pos, 0x0D0A1A0A);
				pos += 4;

				// write IHDR chunk
				byte[] imageTypeChunk = new byte[13];
				WriteInt(imageTypeChunk, 0, width);
				WriteInt(imageTypeChunk, 4, height);
				imageTypeChunk[8] = bitDepth;
				// Color type 3 is indexed color; bytes 10 to 12 stay zero, which means default
				// compression, default filtering and no interlace.
				imageTypeChunk[9] = 3;
				PNG_WriteChunk(0x49484452, imageTypeChunk);

				// write PLTE chunk
				PNG_WriteChunk(0x504C5445, palette);

				// write tRNS chunk
				if (transColors.length > 0)
					PNG_WriteChunk(0x74524E53, transColors);

				// write IDAT chunk
				byte[] imageData = new byte[compressedLength];
				for (int n = 0; n < compressedLength; n++)
					imageData[n] = stream.readByte();
				PNG_WriteChunk(0x49444154, imageData);

				// write IEND chunk
				PNG_WriteChunk(0x49454E44, null);

				// Each frame gets a fresh buffer, so an exception partway through keeps the
				// earlier frames and leaves the later entries of images null.
				images[frame] = Image.createImage(buffer, 0, buffer.length);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
			buffer = null;
		}
		return images;
	}
}
