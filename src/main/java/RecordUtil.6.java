import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

public final class RecordUtil {
    public static int counter = 0;
    public static int versionCode = 22015;
    public static boolean ready;
    public static boolean visible = true;
    public static boolean enabled = true;
    public static boolean paused = false;
    public static boolean busy = false;
    public static int timeoutMillis = 120000;
    public static Vector pending;
    public static String basePath = "/";
    public static String prefix = "";
    public static String suffix = "";
    public static boolean running = false;
    public static long lastTime;
    public static boolean fullScreen;
    // Maximum number of items in the URL history list
    public static int maxHistory = 30;
    private static byte[] keyBytes;
    private byte[] charOffsetsX;
    private static byte[] emptyBytes = new byte[ 0 ];
    private byte[] glyphWidths;
    public char[] charBuffer2;
    public static DataOutputStream outStream;
    public static RecordUtil instance2;
    public static RecordUtil clientCipher;
    public PageLoader ownerPage;
    public static RecordUtil activeView;
    public static RecordUtil decoder;
    public static boolean commandAttached;
    public boolean needsRepaint;
    private static int[] pixelBuffer;
    public int historyIndex;
    private static byte[] iconBytes = new byte[ 32 ];
    private static byte[] ivBuffer = new byte[ 16 ];
    private static RecordUtil cipherA = new RecordUtil();
    private static int nextId;
    private static RecordUtil blankSettings = new RecordUtil( (byte) 0 );
    private static int counter2;
    public static int cursor;
    public int scrollOffset;
    public int baselineIndex;
    public int glyphCount;
    public int columnWidth;
    public int byteCount;
    public int bufferUsed;
    public int dragMode;
    public int glyphStride;
    public int baseline2;
    public int hash6;
    public int hash5;
    public int viewWidth;
    public int viewHeight;
    public int borderWidth;
    public String label;
    public DataInputStream input;
    private InputStream rawStream;
    public int cursorX;
    public int cacheCursor;
    public int cacheSize2;
    public int advanceOffset;
    public boolean closed;
    public static RuntimeException baseException = new RuntimeException();
    // Glyph cache
    private byte[] glyphIndexMap;
    private byte[] buffer3;
    private CacheSlot[] fonts;
    private CacheSlot currentSlot;
    public PageLoader page;
    public Vector history;
    public int activeLink;
    public static Graphics graphics;
    public static DelayedTask appContext;
    // Whether the font holds the German umlaut glyphs.
    private static boolean extendedCharset;
    // Character map
    public static short[] charMap;
    private boolean compressed;
    private int formatVersion;
	public boolean historyLocked;

	/** Fills a rectangle with a vertical colour gradient. */
	public static void fillGradient( Graphics g, int x, int y, int width, int height, int fromColor, int toColor ) {
		int red = fromColor >> 8 & 0xff00;
		int green = fromColor & 0xff00;
		int blue = fromColor << 8 & 0xff00;
		int redStep = ((toColor >> 8 & 0xff00) - red) / height;
		int greenStep = ((toColor & 0xff00) - green) / height;
		int blueStep = ((toColor << 8 & 0xff00) - blue) / height;
		int right = x + width - 1;
		int bottom = y + height - 1;
		for (; y < bottom; y++) {
			g.setColor( (red & 0xff00) << 8 | green & 0xff00 | blue >> 8 );
			g.drawLine( x, y, right, y );
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}
	}

	/** Scales an image with bilinear filtering.
	 * 
	 */
	public static Image scaleImage( Image src, int height, int targetHeight, int targetWidth ) {
		int[] argb = new int[ 0 ];
		
		try {

			int scaledImageHeight = src.getHeight() - height;
		
			int w = src.getWidth();
			
			if (targetWidth == 0) {
				targetWidth = (w * targetHeight) / scaledImageHeight;
			}
			

			int ratioY = (scaledImageHeight << 8) / targetHeight;
			int ratioX = ratioY;
			if (targetWidth != 0) {
				ratioX = (w << 8) / targetWidth;
			}

			int[] pixels = new int[w * scaledImageHeight];
			argb = new int[targetWidth * targetHeight];
			src.getRGB( pixels, 0, w, 0, 0, w, scaledImageHeight );
			
			for (int i = 0; i < targetHeight; i++) {
				int ri = minInt( (i * ratioY) >> 8, scaledImageHeight );
				int of = (i * ratioY) - (ri << 8);
				for (int j = 0; j < targetWidth; j++) {
					int rj = minInt( (j * ratioX) >> 8, w );
					int or = (j * ratioX) - (rj << 8);
					int rj1 = minInt( rj+1, w-1 );
					int ri1 = minInt( ri+1, scaledImageHeight-1 );
					int p0 = pixels[ ( ri * w ) + rj ];
					int p1 = pixels[ ( ri * w ) + rj1 ];
					int p2 = pixels[ ( ri1 * w ) + rj ];	
					int p3 = pixels[ ( ri1 * w ) + rj1 ];
					int a = (i * targetWidth) + j;
					argb[a] = 0;
					for(int i_ = 0; i_ <= 16; i_+=8) {
						argb[a] += (
							( (p0 >> (0+i_)&0xff)*(255-or)*(255-of) + 
							(p1 >> (0+i_)&0xff)*  or   *(255-  of) + 
							(p2 >>     i_ &0xff)*(255-or)*       of  + 
							(p3 >>     i_ &0xff)*  or   *  of 
							)	/65025
						) << i_
						;
					}
					argb[a] |= 0xff000000;
				}
			}
			
		} catch( Throwable e ) {
		}
		return createRgbImage( argb, targetWidth, targetHeight, true );
	}

	/** Builds a Huffman decoding tree from the code lengths of the first count symbols. */
	public static void buildHuffmanTable( byte[] codeLengths, int count, short[] tree ) {
		for (int i = 0; i < tree.length; i++) {
			tree[i] = 0;
		}
		short nextNode = 2;
		int code = 0;
		for (int len = 1; len <= 16; len++) {
			for (short symbol = 0; symbol < count; symbol++) {
				if (codeLengths[symbol] == len) {
					int node = 0;
					int bit = len - 1;
					while (bit >= 0) {
						if ((code & 1 << bit) != 0) {
							node++;
						}
						if (bit == 0) {
							break;
						}
						if (tree[node] == 0) {
							tree[node] = nextNode;
							node = nextNode;
							nextNode += 2;
							bit--;
							continue;
						}
						node = tree[node];
						bit--;
					}
					// leaves are marked with the high bit
					tree[node] = (short) (symbol | 0x8000);
					code++;
				}
			}
			code <<= 1;
		}
	}

	/** Selects (or recycles) the cached glyph palette for the given colours. */
	private void selectColors( int foreground, int background ) {
		if (currentSlot != null && currentSlot.foreground == foreground && currentSlot.background == background) {
			return;
		}
		for (int i = 0; i < cacheSize2; i++) {
			if (foreground == fonts[i].foreground && background == fonts[i].background) {
				currentSlot = fonts[i];
				return;
			}
		}
		cacheCursor = (cacheCursor + 1) % cacheSize2;
		currentSlot = fonts[cacheCursor];
		currentSlot.glyphImages = new Image[glyphCount];
		if (pixelBuffer == null || pixelBuffer.length < glyphStride * baselineIndex) {
			pixelBuffer = new int[glyphStride * baselineIndex];
		}
		currentSlot.foreground = foreground;
		currentSlot.background = background;
		currentSlot.palette = new int[8];
		int fgRed = foreground >> 16 & 0xff;
		int fgGreen = foreground >> 8 & 0xff;
		int fgBlue = foreground & 0xff;
		int bgRed = background >> 16 & 0xff;
		int bgGreen = background >> 8 & 0xff;
		int bgBlue = background & 0xff;
		currentSlot.palette[0] = background;
		// intermediate shades between background and foreground
		for (int i = 1; i < 7; i++) {
			currentSlot.palette[i] = bgRed * (8 - i) + fgRed * i >> 3 << 16 | bgGreen * (8 - i) + fgGreen * i >> 3 << 8
					| bgBlue * (8 - i) + fgBlue * i >> 3;
		}
		currentSlot.palette[7] = foreground;
	}

	/** Draws one character and returns its advance width. */
	private int drawChar( Graphics g, int ch, int x, int y ) {
		char index;
		if ((index = mapChar( (char) ch )) != '\0') {
			byte glyph = glyphIndexMap[index];
			if (currentSlot.glyphImages[glyph] == null) {
				int size = baselineIndex * glyphStride;
				int start = glyph * size;
				for (int i = 0; i < size; i++) {
					pixelBuffer[i] = currentSlot.palette[buffer3[i + start]];
				}
				currentSlot.glyphImages[glyph] = createRgbImage( pixelBuffer, glyphStride, baselineIndex, false );
			}
			g.drawRegion( currentSlot.glyphImages[glyph], charOffsetsX[index], 0, glyphWidths[index], baselineIndex, 0, x, y, 0 );
		}
		return glyphWidths[index] + advanceOffset;
	}

	/** Maps a character to its glyph index in the font. */
	private static char mapChar( char c ) {
		if (charMap != null) {
			for (int i = 0; i < charMap.length; i++) {
				if (charMap[i] == c) {
					return (char) i;
				}
			}
			return 'x';
		}
		if (c >= ' ' && c <= '~') {
			return (char) (c - 32);
		}
		if (c >= '\u0410' && c <= '\u044f') {
			return (char) (c - 880);
		}
		switch (c) {
			case '\u0086':
				return 'g';
			case '\u0087':
				return 'h';
			case '\u00a0':
				return '\u0080';
			case '\u00a4':
				return '\u0084';
			case '\u00a6':
				return '\u0086';
			case '\u00a7':
				return '\u0087';
			case '\u00a9':
				return '\u0089';
			case '\u00ab':
				return '\u008b';
			case '\u00ac':
				return '\u008c';
			case '\u00ad':
				return '\u008d';
			case '\u00ae':
				return '\u008e';
			case '\u00b0':
				return '\u0090';
			case '\u00b1':
				return '\u0091';
			case '\u00b5':
				return '\u0095';
			case '\u00b6':
				return '\u0096';
			case '\u00b7':
			case '\u2192':
				return '\u0097';
			case '\u00bb':
				return '\u009b';
			case '\u00c4':
				if (extendedCharset) {
					return '\u00e0';
				}
				return 'x';
			case '\u00d6':
				if (extendedCharset) {
					return '\u00e1';
				}
				return 'x';
			case '\u00dc':
				if (extendedCharset) {
					return '\u00e2';
				}
				return 'x';
			case '\u00df':
				if (extendedCharset) {
					return '\u00e3';
				}
				return 'x';
			case '\u00e4':
				if (extendedCharset) {
					return '\u00e4';
				}
				return 'x';
			case '\u00f6':
				if (extendedCharset) {
					return '\u00e5';
				}
				return 'x';
			case '\u00fc':
				if (extendedCharset) {
					return '\u00e6';
				}
				return 'x';
			case '\u0401':
				return '\u0088';
			case '\u0402':
				return '`';
			case '\u0403':
				return 'a';
			case '\u0404':
				return '\u008a';
			case '\u0405':
				return '\u009d';
			case '\u0406':
				return '\u0092';
			case '\u0407':
				return '\u008f';
			case '\u0408':
				return '\u0083';
			case '\u0409':
				return 'j';
			case '\u040a':
				return 'l';
			case '\u040b':
				return 'n';
			case '\u040c':
				return 'm';
			case '\u040e':
				return '\u0081';
			case '\u040f':
				return 'o';
			case '\u0451':
				return '\u0098';
			case '\u0452':
				return 'p';
			case '\u0453':
				return 'c';
			case '\u0454':
				return '\u009a';
			case '\u0455':
				return '\u009e';
			case '\u0456':
				return '\u0093';
			case '\u0457':
				return '\u009f';
			case '\u0458':
				return '\u009c';
			case '\u0459':
				return 'z';
			case '\u045a':
				return '|';
			case '\u045b':
				return '~';
			case '\u045c':
				return '}';
			case '\u045e':
				return '\u0082';
			case '\u045f':
				return '\u007f';
			case '\u0490':
				return '\u0085';
			case '\u0491':
				return '\u0094';
			case '\u08a4':
				return '\r';
			case '\u2013':
				return 'w';
			case '\u2014':
				return 'x';
			case '\u2018':
				return 'r';
			case '\u2019':
				return 's';
			case '\u201a':
				return 'c';
			case '\u201c':
				return 't';
			case '\u201d':
				return 'u';
			case '\u201e':
				return 'e';
			case '\u2020':
				return 'g';
			case '\u2021':
				return 'h';
			case '\u2022':
				return 'u';
			case '\u2026':
				return 'f';
			case '\u2030':
				return 'i';
			case '\u2039':
				return 'l';
			case '\u203a':
				return '{';
			case '\u20ac':
				return 'h';
			case '\u2116':
				return '\u0099';
			case '\u2122':
				return 'x';
			default:
				return 'x';
		}
	}
    
    public static Thread startThread( Runnable runnable ) {
	
	Thread running_thread;
	running_thread = new Thread( runnable );
	
	running_thread.start();
	
	return running_thread;
    }
    
    public static void waitOn( Object monitor, int timeoutInMilliSeconds ) {
        synchronized (monitor) {
            try { monitor.wait( timeoutInMilliSeconds ); } catch (InterruptedException ie) {}
        }
    }
    
    public static void sleepBriefly() {
        try { Thread.sleep( 30 ); } catch (InterruptedException e) {}
    }
    
    public static void cancelTask( TimerTask task ) {
        
    	try {
    		task.cancel();
        } catch (Throwable t) {
        	
        }
    }
    
    private static synchronized int initSession() {
    	int v;
        
        if (keyBytes == null) {
        	return -1;
        }
        
        byte[] buffer_;
        
        buffer_ = new byte[ 1024 ];
        
        buffer_[ 0 ] = (byte) (counter2 >> 16);
        buffer_[ 1 ] = (byte) counter2;
        
        blankSettings.applyKeyBytes( buffer_, 2 );
        
        blankSettings.nextBlock( buffer_, 0 );
        
        activeView = new RecordUtil( buffer_, 0 );
            
        blankSettings.nextBlock( buffer_, 0 );
        
        instance2 = new RecordUtil( buffer_, 0 );
        
        blankSettings.nextBlock( buffer_, 0 );
        
        decoder = new RecordUtil( buffer_ );
        
        decoder.applyKeystream( buffer_, 0, 1024 );
        
        blankSettings.nextBlock( buffer_, 0 );
        
        clientCipher = new RecordUtil( buffer_ );
        
        clientCipher.applyKeystream( buffer_, 0, 1024 );
        
        cursor = 0;
        
        v = (short) counter2++;
        return v;
    }
    
    
	public static boolean hasMatch(String orig, String test) {
		if (PageLoader.getParam(orig, test) != null) {
			return true;
		}
		return false;
	}
    
    public static int parseIndex( String subString ) {
    	int x;
    	try {
    		
    		x = Integer.parseInt( subString.substring( 10, subString.length() ) ); 
        	
    	} catch (Exception e ) {
    		x = -1;
    	}
    	
        return x;
    }
    
    private static byte[] intsToBytes( int[] ints ) {
    	
    	int length;
    	byte[] bytes;
    	
    	length = ints.length << 2;
    	bytes = new byte[length];
        --length;
        while (length >= 0) {
            bytes[length] = (byte) (ints[length >> 2] >> (8 * (3 - (length % 4))));
            --length;
        }
        return bytes;
    }

    
    public static int[] bytesToInts( byte[] bytes, int length ) {
    	
    	int[] ints;
    	
    	ints = new int[length >> 2];
        
        length = ints.length;
        --length;
        while (length >= 0) {
            ints[length] = bytes[length << 2] << 24 |
                (bytes[(length << 2) + 1] & 0xFF) << 16 |
                (bytes[(length << 2) + 2] & 0xFF) << 8 |
                bytes[(length << 2) + 3] & 0xFF;
            
            --length;
        }
        return ints;
    }
    
    public static void updateSession( byte[] message ) {
        writeRecordBlock( nextId++ );
        cipherA.writeDigest( message, 0 );
        cipherA.mixInto( message, 0, 32 );
        blankSettings.absorbBlock( message, 0 );
        blankSettings.applyKeyBytes( emptyBytes,
            emptyBytes.length );
        blankSettings.nextBlock( message, 0 );
    }
    
    private int getCharWidth( int i ) {
        
        try {
    		if (i < 0) {
    			return -1;
    		}
    		if ( (i >= this.page.rawData.length)) {
    			return -1;
    		}
    		if ((this.page.rawData[i] == (byte) 'L') 
    		|| (this.page.rawData[i] == (byte) 'W')
    		|| (this.page.rawData[i] == (byte) '^')
    		|| (this.page.rawData[i] == (byte) 'm')
    		|| (this.page.rawData[i] == (byte) 'Z')
    		) {
    			int indexOf_ = this.page.indexOfOffset(i);
    			if (indexOf_ < 0) {
    				return -1;
    			}
    			if (indexOf_ >= this.page.heights2.length) {
    				return -1;
    			}
    			return this.page.heights[this.page.lengths2[indexOf_]] - this.page.heights[this.page.indices[indexOf_]] + this.page.lengths[this.page.indices[indexOf_]]; 			
    		}
    		int line;
    		if ( ((line = this.page.findLineAt(i)) < 0)
    		|| (line > this.page.currentOffset) ) {
    			return -1;
    		}
    		return this.page.lengths[line];
    	} catch (Exception e) {
    		return -1;
    	}
    }
    
    public static DataOutputStream writeHandshake( DataOutputStream out ) {
        try {
            outStream = out;
            
            PageLoader.sharedBuffer.reset();
        
            int sessionIdCache;
            
            if ( ( sessionIdCache = initSession() ) < 0 ) {
                // without a stored key only a marker byte and a fresh 16-byte block are sent
                out.write( 0 );
                
                updateSession( iconBytes );
                
                System.arraycopy( iconBytes, 0, ivBuffer, 0, 16 );
                
                out.write( ivBuffer );
                
                addResponseBytes( 32 );
                
                return null;
            }
            
            byte[] session_id_cipher_iv;
            
            session_id_cipher_iv = new byte[ 32 + emptyBytes.length ];
            session_id_cipher_iv[ 0 ] = 1;
            System.arraycopy( iconBytes, 0, session_id_cipher_iv, 1, 16 );
            System.arraycopy( emptyBytes, 0, session_id_cipher_iv, 17, emptyBytes.length );
            session_id_cipher_iv[ 17 + emptyBytes.length ] = (byte) (sessionIdCache >> 8);
            session_id_cipher_iv[ 18 + emptyBytes.length ] = (byte) sessionIdCache;
            activeView.updateMacPart( ivBuffer, 0, 16 );
            
            instance2.updateMacPart( ivBuffer, 0, 16 );
            
            activeView.updateMacPart( session_id_cipher_iv, 0, 19 + emptyBytes.length );
            
            instance2.updateMacPart( session_id_cipher_iv, 0, 19 + emptyBytes.length );
            
            out.write( session_id_cipher_iv, 0, 19 + emptyBytes.length );
            
            activeView.updateMacPart( keyBytes, 0, keyBytes.length );
            
            instance2.updateMacPart( keyBytes, 0, keyBytes.length );
            
            out.write( keyBytes, 0, keyBytes.length );
            
            activeView.updateMac( session_id_cipher_iv, 0 );
            
            decoder.applyKeystream( session_id_cipher_iv, 0, 32 );
            out.write( session_id_cipher_iv, 0, 32 );
             return new DataOutputStream( PageLoader.sharedBuffer );
       } catch (Throwable t) {
			throw rethrow$( t );
		}
        
    }
    
    private int headerSize() {
    	if (page.byteAt(cacheSize2) != (byte) 'Z') {
			return 0;
		}
    	return 19;
    }
    
    public RecordUtil(  InputStream bis2, PageLoader page  ) {
        
        super();
        
        try {
            needsRepaint = true;
            
            charOffsetsX = new byte[ 512*3];
            
            rawStream = bis2;
      
            input = new DataInputStream( bis2 );
            formatVersion = input.readUnsignedByte();
            if (formatVersion == 13) {
            	BrowserCanvas.instance2.showInfo( joinText( getStringEntry( 610 ), "\nVersion 1.xx (GZip)" ) );
            	throw new IOException();
            }
            if (formatVersion == 24) {
            	compressed = true;
            	if (page != null) {
            		page.dirty2 = true;
            	}
            }
            
            charBuffer2 = new char[ 512 ];
        } catch (Throwable t) {
			throw rethrow$( t );
		}
    }
    
    // RC4 key schedule; only the first 32 key bytes are used
    private RecordUtil( byte[] key ) {
        charOffsetsX = new byte[ 256 ];
        int k = 0;
        for (int i = 0; i < 256; i++) {
            charOffsetsX[i] = (byte) i;
        }
        int j = 0;
        int i =0;
        while (i < 256) {
            j = (charOffsetsX[i] + j + key[k]) & 0xFF;
            byte t = charOffsetsX[i];
            charOffsetsX[i] = charOffsetsX[j];
            charOffsetsX[j] = t;
            k = ((k + 1) % 32);
            ++i;
        }
        
    }
    
    
    // XORs the data with the RC4 keystream
    public final void applyKeystream( byte[] data, int offset, int length ) {
        for (int z = 0; z < length; z++) {
            
            advanceOffset = (advanceOffset + 1) & 0xFF;
            glyphStride = (charOffsetsX[advanceOffset] + glyphStride) & 0xFF;
            byte t = charOffsetsX[advanceOffset];
            charOffsetsX[advanceOffset] = charOffsetsX[glyphStride];
            charOffsetsX[glyphStride] = t;
            byte s = charOffsetsX[(charOffsetsX[advanceOffset] + charOffsetsX[glyphStride]) & 0xFF];
            data[offset + z] = (byte) (data[offset + z] ^ s);
        }
    }

    
    private void appendHistory(String url) {
        historyIndex++;
        if (historyIndex >= maxHistory && !history.isEmpty()) {
            history.removeElementAt(0);
            historyIndex--;
        }
        final char[] chars = url.toCharArray();
        final byte[] buffer = new byte[encodeUtf8(chars, 0, url.length(), null, 6, true) + 4 + 2];
        // store linkIndex
        writeShort((short) this.activeLink, buffer, 0);
        // ... + scrollOffset
        writeShort((short) scrollOffset, buffer, 2);
        encodeUtf8(chars, 0, url.length(), buffer, 6, false);
        writeShort((short) url.length(), buffer, 4);
        if ((historyIndex > -1) && (historyIndex < history.size())) {
            history.setElementAt(buffer, historyIndex);
        } else {
            history.addElement(buffer);
        }
        for (int i = history.size() - 1; i > historyIndex; --i) {
            history.removeElementAt(i);
        }
        cursorX = historyIndex;
    }

    

    private void saveHistoryEntry() {
    	if (page == null) {
    		return;
    	}
        if ((page.state2 != 2) && !closed && (historyIndex > -1) && (historyIndex < history.size()) && !historyLocked) {
          // historyIndex must be >= 0 and <= (history.size()-1)
            final String url = page.getUrl(true);
            if (url == null) {
                return;
            }
            if (stripIndexPrefix(url).startsWith("eula:")) {
                return;
            }
            final char[] chars = url.toCharArray();
            final byte[] buffer = new byte[encodeUtf8(chars, 0, chars.length, null, 6, true) + 4 + 2];
            if (buffer.length >= 4) {
                // store linkIndex
                writeShort((short) this.activeLink, buffer, 0);
                // ... + scrollOffset
                writeShort((short) scrollOffset, buffer, 2);
                // ... + encoded history entry
                encodeUtf8(chars, 0, chars.length, buffer, 6, false);
                // ... + entry length
                writeShort((short) chars.length, buffer, 4);
                // replace element in history
                history.setElementAt(buffer, historyIndex);
            }
        }
    }
    
    /* Adds the extra command to the screen when it is enabled. */
    public static void attachCommand(Screen canvas) {
    	if (canvas != null) {
    		if (commandAttached) {
    			canvas.addCommand( BrowserCanvas.commands[ 13 ] );
    		}
    	}
    }

    public final void readHeader() throws IOException {
            baselineIndex = input.readInt();
            glyphCount = input.readUnsignedShort();
            input.readUnsignedShort();
            byteCount = input.readUnsignedShort();
            bufferUsed = input.readUnsignedShort();
            input.readUnsignedShort();
            input.readInt();
            hash6 = input.readUnsignedShort();
            viewWidth = input.readUnsignedShort();
            columnWidth = input.readUnsignedShort();
            input.readUnsignedShort();
            hash5 = input.readUnsignedShort();
            dragMode = input.readUnsignedShort();
            baseline2 = input.readByte();
            borderWidth = input.readUnsignedShort();
            viewHeight = input.readUnsignedShort();
            label = input.readUTF();
    }
    
}
