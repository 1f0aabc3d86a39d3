/**
 * Software decoder for baseline JPEG: sequential DCT, Huffman coding, 8-bit samples, greyscale or
 * YCbCr in one interleaved scan, with restart markers. DelayedTask.decodeImage uses it where the
 * platform does not decode JPEG, and task 23 to show a camera snapshot scaled to the screen.
 *
 * decode(..) returns width << 16 | height for a probe; otherwise it returns 0 once pixels holds
 * the image, and -1 for data it cannot decode. With scale s the output is the image reduced
 * 2^s times in each direction, each output pixel the average of the image pixels it covers.
 */
public final class JpegDecoder
{
	// The five tables below are filled by DelayedTask.loadTables.

	// rangeTable[v + 256] is v limited to 0..255, for v from -256 to 511.
	public static short[] rangeTable;
	// Red offset for each Cr value: 1.402 * (Cr - 128), rounded.
	public static short[] crTable;
	// Blue offset for each Cb value: 1.772 * (Cb - 128), rounded.
	public static short[] cbTable;
	// Block position (row * 8 + column) of the k-th coefficient in zigzag order.
	public static int[] zigzagOrder;
	// IDCT basis: entry x * 8 + u is 8192 * C(u) / 2 * cos((2x + 1) * u * pi / 16), with
	// C(0) = 1 / sqrt(2) and C(u) = 1 otherwise.
	public static int[] idctBasis;

	public int[] pixels;
	public int width;
	public int height;
	public int outputWidth;
	public int outputHeight;

	private byte[] data;
	private int pos;
	private int end;

	// Quantization tables in zigzag order, by table id
	private final int[][] quant = new int[4][];

	// Huffman tables, DC 0-3 and AC 4-7: the values, and by code length the largest code (-1
	// for none), the first code and the index of its value
	private final byte[][] huffValues = new byte[8][];
	private final int[][] maxCode = new int[8][];
	private final int[][] minCode = new int[8][];
	private final int[][] valueIndex = new int[8][];

	// Frame components: id, sampling factors and quantization table
	private int components;
	private final int[] compId = new int[3];
	private final int[] compH = new int[3];
	private final int[] compV = new int[3];
	private final int[] compQ = new int[3];
	private int hMax;
	private int vMax;

	private int restartInterval;

	// Entropy-coded bits not yet used
	private int bits;
	private int bitCount;

	// The tables come with the registration record; loadTables reads them the first time
	public JpegDecoder()
	{
		DelayedTask.loadTables();
	}

	public int decode(byte[] data, int offset, int length, int scale, boolean probeOnly)
	{
		this.data = data;
		// Skips the SOI marker already checked below.
		this.pos = offset + 2;
		this.end = offset + length;
		this.restartInterval = 0;

		if(length < 4 || (data[offset] & 0xFF) != 0xFF || (data[offset + 1] & 0xFF) != 0xD8)
			return -1;

		boolean frame = false;

		// Four bytes are needed for the marker and its length field.
		while(pos + 4 <= end)
		{
			if((data[pos] & 0xFF) != 0xFF)
				return -1;

			int marker = data[pos + 1] & 0xFF;

			// Fill byte before a marker
			if(marker == 0xFF)
			{
				// Moves by one byte only, so the next 0xFF is taken as the marker's first byte.
				++pos;
				continue;
			}

			int start = pos + 4;
			// The length counts its own two bytes but not the marker: length 0x0043 at pos gives
			// next = pos + 0x45.
			int next = pos + 2 + readShort(pos + 2);

			if(marker == 0xDB)
				readQuantTables(start, next);
			else if(marker == 0xC4)
				readHuffmanTables(start, next);
			else if(marker == 0xDD)
				restartInterval = readShort(start);
			else if(marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
			{
				// Start of frame
				height = readShort(start + 1);
				// The frame header is precision, height, width, component count, so height comes
				// first.
				width = readShort(start + 3);

				if(probeOnly)
					return width << 16 | height;

				components = data[start + 5] & 0xFF;

				// Only baseline and extended sequential Huffman frames of 8-bit samples
				if(marker > 0xC1 || data[start] != 8 || components != 1 && components != 3)
					return -1;

				hMax = vMax = 1;

				for(int i = 0; i < components; ++i)
				{
					int p = start + 6 + i * 3;

					compId[i] = data[p] & 0xFF;
					compH[i] = data[p + 1] >> 4 & 15;
					compV[i] = data[p + 1] & 15;
					compQ[i] = data[p + 2] & 3;

					// A single component is coded one block at a time whatever its factors
					if(components == 1)
						compH[i] = compV[i] = 1;

					// A zero factor would leave an empty sample buffer and a zero multiplier in
					// sample(..).
					if(compH[i] == 0 || compV[i] == 0)
						return -1;

					hMax = Math.max(hMax, compH[i]);
					vMax = Math.max(vMax, compV[i]);
				}

				frame = true;
			}
			else if(marker == 0xDA)
				return frame ? decodeScan(start, next, scale) : -1;
			else if(marker == 0xD9)
				return -1;

			pos = next;
		}

		return -1;
	}

	private int readShort(int p)
	{
		return (data[p] & 0xFF) << 8 | data[p + 1] & 0xFF;
	}

	private void readQuantTables(int p, int next)
	{
		while(p < next)
		{
			// A non-zero high nibble means 16-bit entries, 128 bytes per table instead of 64.
			boolean wide = (data[p] & 0xF0) != 0;
			int[] q = new int[64];

			quant[data[p] & 3] = q;
			++p;

			for(int k = 0; k < 64; ++k)
				q[k] = wide ? readShort(p + k * 2) : data[p + k] & 0xFF;

			p += wide ? 128 : 64;
		}
	}

	// Builds the decoding tables of JPEG annex F.2.2.3 from the code counts per length
	private void readHuffmanTables(int p, int next)
	{
		while(p < next)
		{
			// The class bit 0x10 marks an AC table, stored at 4 plus its id.
			int t = (data[p] & 0x10) != 0 ? 4 + (data[p] & 3) : data[p] & 3;
			int[] max = new int[17];
			int[] min = new int[17];
			int[] index = new int[17];
			int code = 0;
			int count = 0;

			for(int l = 1; l <= 16; ++l)
			{
				int n = data[p + l] & 0xFF;

				index[l] = count;
				min[l] = code;
				// Canonical codes: counts 0, 2, 1 for lengths 1 to 3 give codes 00 and 01 (min 0,
				// max 1) and 100 (min 4, max 4, value index 2).
				code += n;
				count += n;
				// -1 is below every code, so decodeHuffman moves on past a length with no codes.
				max[l] = n == 0 ? -1 : code - 1;
				code <<= 1;
			}

			maxCode[t] = max;
			minCode[t] = min;
			valueIndex[t] = index;
			huffValues[t] = new byte[count];
			System.arraycopy(data, p + 17, huffValues[t], 0, count);

			p += 17 + count;
		}
	}

	private int decodeScan(int start, int next, int scale)
	{
		int count = data[start] & 0xFF;

		// Components coded in separate scans are not handled
		if(count != components)
			return -1;

		int[] order = new int[count];
		int[] dcTable = new int[count];
		int[] acTable = new int[count];

		for(int i = 0; i < count; ++i)
		{
			int c = 0;

			// An id that matches no component stops at the last one.
			while(c < components - 1 && compId[c] != (data[start + 1 + i * 2] & 0xFF))
				++c;

			order[i] = c;
			dcTable[c] = data[start + 2 + i * 2] >> 4 & 3;
			// DC table id in the high nibble, AC in the low; AC tables sit at 4 and up.
			acTable[c] = 4 + (data[start + 2 + i * 2] & 3);
		}

		// Entropy-coded data starts right after the scan header.
		pos = next;
		bitCount = 0;

		int mcuWidth = hMax * 8;
		int mcuHeight = vMax * 8;
		int[][] samples = new int[components][];

		for(int c = 0; c < components; ++c)
			samples[c] = new int[compH[c] * compV[c] * 64];

		// Rounds up: width 101 at scale 2 gives 26 output columns, the last covering one image
		// column.
		outputWidth = (width + (1 << scale) - 1) >> scale;
		outputHeight = (height + (1 << scale) - 1) >> scale;
		pixels = new int[outputWidth * outputHeight];

		// Colour sums of the output pixels when scaling
		int[] sums = scale > 0 ? new int[pixels.length * 3] : null;
		int[] block = new int[64];
		int[] rows = new int[64];
		int[] prediction = new int[3];
		// Counts the MCUs left before the next restart marker; the first interval starts without
		// one.
		int restarts = restartInterval;

		for(int my = 0; my * mcuHeight < height; ++my)
			for(int mx = 0; mx * mcuWidth < width; ++mx)
			{
				if(restartInterval > 0)
				{
					if(restarts == 0)
					{
						// Continue after the restart marker with fresh bits and DC predictions
						while(pos + 1 < end && ((data[pos] & 0xFF) != 0xFF || (data[pos + 1] & 0xF8) != 0xD0))
							++pos;

						pos += 2;
						// Drops the padding bits left from the data before the marker.
						bitCount = 0;
						prediction[0] = prediction[1] = prediction[2] = 0;
						restarts = restartInterval;
					}

					--restarts;
				}

				for(int i = 0; i < count; ++i)
				{
					int c = order[i];
					// Row length of this component's sample buffer, one row of its blocks.
					int stride = compH[c] * 8;

					for(int by = 0; by < compV[c]; ++by)
						for(int bx = 0; bx < compH[c]; ++bx)
						{
							prediction[c] = decodeBlock(block, prediction[c], dcTable[c], acTable[c], quant[compQ[c]]);
							inverseDct(block, rows, samples[c], by * 8 * stride + bx * 8, stride);
						}
				}

				// MCU samples past the right or bottom edge are decoded but not drawn.
				for(int y = 0; y < mcuHeight && my * mcuHeight + y < height; ++y)
					for(int x = 0; x < mcuWidth && mx * mcuWidth + x < width; ++x)
					{
						int r = sample(samples, 0, x, y);
						int g = r;
						int b = r;

						if(components == 3)
						{
							int luma = r;
							int cb = cbTable[sample(samples, 1, x, y)];
							int cr = crTable[sample(samples, 2, x, y)];

							// Green is Y - 0.344136 (Cb - 128) - 0.714136 (Cr - 128), taken from the
							// blue and red offsets (0.344136 / 1.772 and 0.714136 / 1.402 in 1/32768)
							r = rangeTable[luma + cr + 256];
							g = rangeTable[luma - ((cb * 6364 + cr * 16691 + 16384) >> 15) + 256];
							b = rangeTable[luma + cb + 256];
						}

						int ix = mx * mcuWidth + x;
						int iy = my * mcuHeight + y;

						if(sums == null)
							pixels[iy * width + ix] = 0xFF000000 | r << 16 | g << 8 | b;
						else
						{
							int o = ((iy >> scale) * outputWidth + (ix >> scale)) * 3;

							sums[o] += r;
							sums[o + 1] += g;
							sums[o + 2] += b;
						}
					}
			}

		if(sums != null)
			for(int oy = 0; oy < outputHeight; ++oy)
				for(int ox = 0; ox < outputWidth; ++ox)
				{
					// Pixels on the right and bottom edges cover fewer image pixels
					int n = Math.min(1 << scale, width - (ox << scale)) * Math.min(1 << scale, height - (oy << scale));
					int o = oy * outputWidth + ox;

					// Each sum divided by n is at most 255, so the three shifted parts do not
					// overlap.
					pixels[o] = 0xFF000000 | sums[o * 3] / n << 16 | sums[o * 3 + 1] / n << 8 | sums[o * 3 + 2] / n;
				}

		return 0;
	}

	// The sample of component c at (x, y) in the MCU; subsampled components repeat theirs
	private int sample(int[][] samples, int c, int x, int y)
	{
		// Cb with factors 1x1 in a 2x2 MCU: (13, 9) reads row 4, column 6, index 38.
		return samples[c][y * compV[c] / vMax * compH[c] * 8 + x * compH[c] / hMax];
	}

	// Decodes one block into dequantized coefficients in natural order and returns its DC value
	private int decodeBlock(int[] block, int dc, int dcTable, int acTable, int[] q)
	{
		for(int i = 0; i < 64; ++i)
			block[i] = 0;

		dc += receive(decodeHuffman(dcTable));
		// The coded DC is the difference from the previous block of this component.
		block[0] = dc * q[0];

		for(int k = 1; k < 64; ++k)
		{
			int rs = decodeHuffman(acTable);

			// A zero size ends the block, except for a run of 16 zeros (0xF0)
			if((rs & 15) == 0)
			{
				if(rs != 0xF0)
					break;

				// Together with the loop step this skips 16 positions.
				k += 15;
			}
			else
			{
				// The high nibble is the run of zero coefficients before this one.
				k += rs >> 4;

				// A run past the last position ends the block instead of writing outside it.
				if(k > 63)
					break;

				// q is in zigzag order like k; only the block position goes through zigzagOrder.
				block[zigzagOrder[k]] = receive(rs & 15) * q[k];
			}
		}

		return dc;
	}

	private int decodeHuffman(int t)
	{
		int[] max = maxCode[t];
		int code = readBit();
		int l = 1;

		while(code > max[l])
		{
			// No code is longer than 16 bits
			if(++l > 16)
				return 0;

			code = code << 1 | readBit();
		}

		return huffValues[t][valueIndex[t][l] + code - minCode[t][l]] & 0xFF;
	}

	// Reads an s-bit value and extends it to its signed value
	private int receive(int s)
	{
		int v = 0;

		for(int i = 0; i < s; ++i)
			v = v << 1 | readBit();

		// Values with a clear top bit are negative: s = 3, v = 2 gives -5, v = 5 gives 5.
		return s > 0 && v < 1 << (s - 1) ? v - (1 << s) + 1 : v;
	}

	private int readBit()
	{
		if(bitCount == 0)
		{
			bits = 0;

			// A stuffed zero after 0xFF is dropped; at a marker or the end of the data the bits
			// are zero
			if(pos < end && (data[pos] & 0xFF) != 0xFF)
				bits = data[pos++] & 0xFF;
			else if(pos + 1 < end && data[pos + 1] == 0)
			{
				bits = 0xFF;
				pos += 2;
			}

			bitCount = 8;
		}

		// Bits are used from the most significant first.
		return bits >> --bitCount & 1;
	}

	// Inverse DCT of a block, separable: rows keep 2 fraction bits, then columns give samples
	private static void inverseDct(int[] block, int[] rows, int[] out, int offset, int stride)
	{
		int[] basis = idctBasis;

		for(int v = 0; v < 64; v += 8)
			for(int x = 0; x < 8; ++x)
			{
				int sum = 0;

				for(int u = 0; u < 8; ++u)
					sum += basis[x * 8 + u] * block[v + u];

				// The basis carries 13 fraction bits; shifting by 11 with rounding leaves 2.
				rows[v + x] = (sum + 1024) >> 11;
			}

		for(int y = 0; y < 8; ++y)
			for(int x = 0; x < 8; ++x)
			{
				int sum = 0;

				for(int v = 0; v < 8; ++v)
					sum += basis[y * 8 + v] * rows[v * 8 + x];

				// Level shift by 128, then limit through the range table
				int s = ((sum + 16384) >> 15) + 128;

				// Clamps s to the table's range -256..511 before the lookup.
				out[offset + y * stride + x] = rangeTable[(s < -256 ? -256 : s > 511 ? 511 : s) + 256];
			}
	}
}
