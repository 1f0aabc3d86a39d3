import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Decodes JPEGs that ImageIO writes (colour with and without 4:2:0 chroma subsampling, and grey)
 * at full and half size, and compares them with ImageIO's own decoding.
 */
@RunWith(Phone.class)
public class JpegDecoderTest
{
	/** The decoder's tables, as the program loads them from the registration record "r". */
	@BeforeClass
	public static void loadTables() throws Exception
	{
		Phone.canvas();
		// The record must exist before the tables load; rangeTable is set to null so loadTables
		// reads them from this record.
		RecordUtil.writeRecord(-1, Files.readAllBytes(new File("stubs/record-r1.bin").toPath()), "r", true);
		JpegDecoder.rangeTable = null;
		DelayedTask.loadTables();
	}

	// A smooth 45 by 30 picture (not a whole number of blocks); ImageIO subsamples colour 4:2:0
	// unless every component is given one sample per pixel, and then restart markers are added
	private static byte[] encode(int type, boolean fullChroma) throws Exception
	{
		// 45 by 30 leaves partial blocks at the right and bottom. Channels stay in 0..255: red up
		// to 44 * 5 = 220, green up to 29 * 8 = 232, blue from 200 down to 200 - 88 - 58 = 54.
		BufferedImage image = new BufferedImage(45, 30, type);
		for(int y = 0; y < 30; ++y)
			for(int x = 0; x < 45; ++x)
				image.setRGB(x, y, x * 5 << 16 | y * 8 << 8 | 200 - x * 2 - y * 2);

		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
		if(fullChroma)
		{
			IIOMetadataNode tree = (IIOMetadataNode)metadata.getAsTree("javax_imageio_jpeg_image_1.0");
			for(int i = 0; i < 3; ++i)
			{
				// Setting all three components to 1 by 1 gives full-resolution chroma.
				IIOMetadataNode component = (IIOMetadataNode)tree.getElementsByTagName("componentSpec").item(i);
				component.setAttribute("HsamplingFactor", "1");
				component.setAttribute("VsamplingFactor", "1");
			}
			// Restart markers every 5 MCUs
			IIOMetadataNode restart = new IIOMetadataNode("dri");
			restart.setAttribute("interval", "5");
			IIOMetadataNode markers = (IIOMetadataNode)tree.getElementsByTagName("markerSequence").item(0);
			// The restart interval goes first in the marker sequence, ahead of the scan that uses
			// it.
			markers.insertBefore(restart, markers.getFirstChild());
			metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.setOutput(ImageIO.createImageOutputStream(out));
		writer.write(new IIOImage(image, null, metadata));
		writer.dispose();
		return out.toByteArray();
	}

	// ImageIO's sample; grey is read from the raster, as getRGB changes its gamma
	private static int expected(BufferedImage image, int x, int y, int shift)
	{
		// Grey images have one band.
		return image.getRaster().getNumBands() == 1 ? image.getRaster().getSample(x, y, 0) : image.getRGB(x, y) >> shift & 255;
	}

	// Decodes the data placed at an offset, reduced 2^scale times, and returns the largest
	// difference of a channel to ImageIO's decoding averaged over the same pixels
	private static int compare(byte[] jpeg, int scale) throws Exception
	{
		// Five bytes before and two after the JPEG, so the decoder must keep to the given offset
		// and length.
		byte[] data = new byte[jpeg.length + 7];
		System.arraycopy(jpeg, 0, data, 5, jpeg.length);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		JpegDecoder decoder = new JpegDecoder();
		int worst = 0;

		// The header-only call returns width << 16 | height: 45 * 65536 + 30 = 2949150.
		assertEquals(45 << 16 | 30, decoder.decode(data, 5, jpeg.length, 0, true));
		assertEquals(0, decoder.decode(data, 5, jpeg.length, scale, false));
		assertEquals(45, decoder.width);
		assertEquals(30, decoder.height);
		// Half size rounds up: 45 gives 23, 30 gives 15.
		assertEquals(scale == 0 ? 45 : 23, decoder.outputWidth);
		assertEquals(scale == 0 ? 30 : 15, decoder.outputHeight);

		for(int y = 0; y < decoder.outputHeight; ++y)
			for(int x = 0; x < decoder.outputWidth; ++x)
				for(int shift = 0; shift < 24; shift += 8)
				{
					int sum = 0;
					int n = 0;
					// Math.min clips the last block: at scale 1, column 22 covers only source
					// column 44, so n is 1 there.
					for(int i = y << scale; i < Math.min(30, y + 1 << scale); ++i)
						for(int j = x << scale; j < Math.min(45, x + 1 << scale); ++j, ++n)
							sum += expected(image, j, i, shift);
					// Pixels are packed 0xRRGGBB: shift 0 is blue, 8 green, 16 red.
					worst = Math.max(worst, Math.abs((decoder.pixels[y * decoder.outputWidth + x] >> shift & 255) - sum / n));
				}
		return worst;
	}

	@Test
	public void decodesLikeImageIO() throws Exception
	{
		byte[] full = encode(BufferedImage.TYPE_INT_RGB, true);
		byte[] subsampled = encode(BufferedImage.TYPE_INT_RGB, false);
		byte[] grey = encode(BufferedImage.TYPE_BYTE_GRAY, false);
		// The luma sampling factors in the frame header: 1x1 and 2x2; and a restart marker
		assertEquals(0x11, full[new String(full, "ISO-8859-1").indexOf("\u00FF\u00C0") + 11]);
		// With 1x1 sampling there are 6 * 4 = 24 MCUs; an interval of 5 gives four restarts, RST0
		// to RST3, so RST3 is the last one.
		assertTrue(new String(full, "ISO-8859-1").indexOf("\u00FF\u00D3") > 0);
		assertEquals(0x22, subsampled[new String(subsampled, "ISO-8859-1").indexOf("\u00FF\u00C0") + 11]);

		for(int scale = 0; scale < 2; ++scale)
		{
			assertTrue(compare(full, scale) <= 3);
			assertTrue(compare(grey, scale) <= 2);
		}
		// Chroma is repeated where ImageIO interpolates it, which evens out at half size
		assertTrue(compare(subsampled, 0) <= 10);
		assertTrue(compare(subsampled, 1) <= 4);
	}

	@Test
	public void rejectsOtherData()
	{
		// A PNG signature; -1 means the data is not taken as a JPEG.
		assertEquals(-1, new JpegDecoder().decode(new byte[] {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8, 0, false));
	}
}
