import java.io.DataInputStream;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RecordUtil {
    public static int grayColor = 10066329;
    public static int counter = 0;
    public static int buildId2 = 22015;
    public static boolean initialized;
    public static boolean failed;
    public static boolean currentFailed;
    public static boolean active3 = true;
    public static int timeoutSeconds = 120000;
    public static String currentLink3 = "";
    public static boolean invalidated = false;
    public static int bufferSize = 32;
    private int[] indexTable;
    public static int altBaseline;
    public static RecordUtil instance2;
    public static boolean stripWhitespace;
    private MenuItem canvas;
    public static boolean invertColors;
    public boolean scrollbarShown;
    private boolean hasFocus;
    public static int[] palette;
    public static boolean fixedWidth;
    public static int baseline;
    private int backgroundColor;
    public int stackTop;
    public int contentWidth;
    public int leftMargin;
    public int viewWidth;
    public DataInputStream input;
    public boolean compressedFlag;
    public int cacheSize2;
    public boolean ignoreCase;
    private TextRun[] textRuns;
    public PageLoader page;
    public static int scrollbarWidth = 6;
    public int barOffset;
    public int activeLink;
    private static char[] charBuffer3;
    public static Graphics graphics;
    public static Font titleFont;
    public static Font boldFont;
    private int lastY = -1;
    private boolean linkMarked;
    private boolean suppressTooltip;
    private int codeCache = -1;
    private boolean compressed;
    public static int currentLink = -1;
    public boolean currentFind3;
    public boolean currentFind2;
    public boolean currentFind4;
    public String currentFind;
    public static String statusText = "";
    public static Vector bookmarks;

    private void drawRow(Graphics graphics, int index, int x, int y, boolean highlighted, boolean active) {
        if (page == null || page.rawData == null || page.lineStarts == null) return;

        // drop a pending tooltip task that belongs to another element
        if (BrowserCanvas.instance2.tooltipTask != null && BrowserCanvas.instance2.tooltipTask.targetOffset != cacheSize2) {
            TimerTask task = BrowserCanvas.instance2.tooltipTask;
            try { task.cancel(); } catch (Throwable t) { }
            BrowserCanvas.instance2.tooltipTask = null;
            BrowserCanvas.instance2.tooltipVisible = false;
            BrowserCanvas.instance2.hoverActive = false;
        }

        int rowStartX = x;
        int fontIndex = -1;
        int startOffset = page.lineStarts[index];
        if (!highlighted) {
            if (!page.secure) {
                drawRowBackground(initialized ? grayColor : 16777215, graphics, x, y, index);
            }
        }
        int penX = x + (leftMargin + page.widths[index]);
        int truncateNext = 0;
        int truncated = 0;

        while (true) {
            char type = (char) page.rawData[startOffset];
            ++startOffset;

            // link active check
            if (activeLink >= 0 && (!page.flushed && activeLink < page.heights2.length
                    && startOffset >= page.heights2[activeLink] && startOffset <= page.codes[activeLink]
                    || page.flushed && index >= page.indices[activeLink] && index <= page.lengths2[activeLink])) {
                compressedFlag = true;
                ignoreCase = true;
            } else {
                ignoreCase = false;
            }

            switch (type) {
                case '\b':
                    truncateNext = 1;
                case '\t':
                case 'T': {
                    // a tab marks right-aligned text
                    int rightAligned = type == '\t' ? 1 : 0;
                    int textWidth = readShort2(page.rawData, startOffset);
                    startOffset += 2;
                    int byteLength = readShort2(page.rawData, startOffset);
                    startOffset += 2;
                    int charCount = decodeUtf8(page.rawData, startOffset, byteLength, charBuffer3);
                    startOffset += byteLength;
                    if (fontIndex != -1 && page.fonts != null && page.fonts[fontIndex] != null) {
                        graphics.setFont(page.fonts[fontIndex]);
                        graphics.setColor(page.colors[fontIndex]);
                        int textHeight = heightOf(page.fonts[fontIndex], page.fullscreen);
                        if (textWidth >= 255) {
                            textWidth = charsWidthOf(page.fonts[fontIndex], charBuffer3, 0, charCount, page.fullscreen);
                        }

                        if (truncateNext != 0) {
                            truncateNext = 0;
                            String shortened;
                            if ((shortened = truncateText(page.fonts[fontIndex], new String(charBuffer3, 0, charCount), this.viewWidth - scrollbarWidth - penX - 2, page.fullscreen, null)).length() < charCount) {
                                charCount = shortened.length();
                                truncated = 1;
                                System.arraycopy(shortened.toCharArray(), 0, charBuffer3, 0, charCount);
                            }
                        }

                        int savedY = y;
                        int textY = y + (page.lengths[index] - textHeight >> 1);
                        if (rightAligned != 0) {
                            int rightX = this.viewWidth - 2 - textWidth;
                            if (scrollbarShown) {
                                rightX -= scrollbarWidth;
                            }

                            if (rightX <= penX - 5) {
                                textY += textHeight;
                            }

                            penX = rightX;
                        }

                        if ((rightAligned != 0 && !BrowserCanvas.instance2.hideRightText || rightAligned == 0) && highlighted == ignoreCase && !active || page.flushed) {
                            int savedBackground = this.backgroundColor;
                            if (ignoreCase) {
                                if (page.flushed) {
                                    graphics.setColor(page.baseline);
                                } else {
                                    if (page.byteAt(cacheSize2) == 80) {
                                        this.backgroundColor = palette[11];
                                        graphics.setColor(this.backgroundColor);
                                        fillRect(graphics, penX - 1, textY, textWidth + 2, textHeight, palette[11]);
                                        graphics.setColor(palette[12]);
                                    } else {
                                        this.backgroundColor = palette[10];
                                        graphics.setColor(this.backgroundColor);
                                        fillRect(graphics, penX - 1, textY, textWidth + 2, textHeight, palette[10]);
                                        graphics.setColor(palette[12]);
                                        this.lastY = textY;
                                    }
                                }
                            }

                            if (!ignoreCase && (currentFailed || failed) && !page.bold) {
                                if (codeCache < startOffset && codeCache != -1) {
                                    if (currentFailed) {
                                        graphics.setColor(buildId2);
                                    }
                                } else if (failed) {
                                    graphics.setColor(counter);
                                }
                            }

                            drawHighlightedText(graphics, penX, textY, charCount, textHeight, fontIndex);
                            if (ignoreCase) {
                                this.backgroundColor = savedBackground;
                            }
                        }

                        if (!page.flushed) {
                            addPointerRegion(penX, textY, textWidth, textHeight, highlighted);
                        }

                        penX += textWidth;
                        y = savedY;
                    }
                    break;
                }
                case '\f':
                    startOffset += 4;
                    break;
                case '%':
                case 'U':
                case 'c':
                case 'i':
                case 'p':
                case 'r':
                case 's':
                case 'u':
                case 'x': {
                    int entryIndex = readShort2(page.rawData, startOffset);
                    MenuItem menuItem;
                    if ((menuItem = page.entries[entryIndex]).alignRight) {
                        penX = this.viewWidth - menuItem.getWidth(false) - scrollbarWidth - 5;
                    }

                    if (page.flushed && ignoreCase) {
                        drawRowBackground(page.backColor, graphics, penX - leftMargin, y, index);
                    }

                    startOffset += 2;
                    if (type == '%') {
                        if (page.cached) {
                            ++penX;
                        }

                        ++penX;
                    }

                    if (highlighted) {
                        if (ignoreCase && active) {
                            if (type == 'i') {
                                hasFocus = true;
                            } else {
                                drawBorder(graphics, penX + 2, y + 2 + menuItem.topMargin, menuItem.getWidth(true) - 4, menuItem.getHeight() - 4, 0);
                            }
                        }
                    } else {
                        menuItem.paint(graphics, penX, y, page.lengths[index]);
                    }

                    indexTable[++stackTop] = page.heights2[menuItem.linkIndex];
                    if (type == 'i') {
                        // the following image or box takes this entry's pointer region
                        canvas = menuItem;
                    } else {
                        addPointerRegion(penX, y, menuItem.getWidth(false), page.lengths[index], highlighted);
                        stackTop--;
                        penX += menuItem.getWidth(false);
                        ignoreCase = false;
                    }
                    break;
                }
                case 'B':
                    linkMarked = ignoreCase;
                    break;
                case 'D':
                    if (!highlighted) {
                        if (!page.secure) {
                            drawRowBackground(readInt2(page.rawData, startOffset), graphics, barOffset, y, index);
                        }
                    }

                    startOffset += 4;
                    break;
                case 'E':
                    codeCache = -1;
                    if (ignoreCase && !suppressTooltip && BrowserCanvas.instance2.hoverActive && !BrowserCanvas.instance2.menuOpen && !BrowserCanvas.instance2.dialogOpen && page.byteAt(cacheSize2) == 76 && BrowserCanvas.instance2.tooltipTask != null && BrowserCanvas.instance2.tooltipTask.targetOffset == cacheSize2) {
                        try {
                            if (truncated != 0 && page.flushed || !page.flushed || page.atRoot || page.clearKeys || page.initialized) {
                                BrowserCanvas.instance2.tooltipShown = true;
                                int tooltipWidth = BrowserCanvas.screenWidth() - 6;
                                if (this.scrollbarShown) {
                                    tooltipWidth -= scrollbarWidth;
                                }

                                String text = null;
                                if (page.initialized) {
                                    int bookmarkIndex;
                                    if ((bookmarkIndex = bookmarkIndexOf(page.readString(cacheSize2))) > -1 && bookmarkIndex < bookmarks.size()) {
                                        text = splitString((String) ((Object[]) bookmarks.elementAt(bookmarkIndex))[15], 2, '\u0000')[1];
                                    }
                                } else if (page.clearKeys) {
                                    text = statusText;
                                } else {
                                    text = stripPrefixChecked(statusText, false);
                                }

                                drawTooltip(graphics, 2, y, tooltipWidth, index, text, this.lastY, linkMarked);
                            }

                            truncated = 0;
                            this.lastY = -1;
                        } catch (Throwable e) { }
                    }

                    suppressTooltip = false;
                    ignoreCase = false;
                    stackTop--;
                    if (stackTop < -1) {
                        stackTop = -1;
                    }
                    break;
                case 'F':
                    startOffset += readShort2(page.rawData, startOffset) + 2 + 1;
                    break;
                case 'I':
                case 'K': {
                    startOffset += 2;
                    startOffset += 2;
                    int imageId = readShort2(page.rawData, startOffset);
                    startOffset += 2;
                    byte flags = page.rawData[startOffset];
                    startOffset++;
                    if (type == 'I') {
                        if (compressed) {
                            short skipLength = (short) readShort2(page.rawData, startOffset);
                            startOffset += 2;
                            startOffset += skipLength;
                        }

                        int dataLength = readInt2(page.rawData, startOffset);
                        startOffset += 4;
                        startOffset += dataLength;
                    }

                    Image image;
                    if ((image = page.getImage(imageId)) != null) {
                        if ((flags & 1) != 0) {
                            penX = rowStartX + (contentWidth - image.getWidth() >> 1);
                        } else if ((flags & 2) != 0) {
                            penX -= leftMargin;
                        }

                        // bit 4: only when not in the active link, bit 8: only when in it
                        if ((flags & 4) == 0 ? (flags & 8) == 0 || ignoreCase : !ignoreCase) {
                            if ((flags & 16) != 0) {
                                penX = rowStartX + this.viewWidth - image.getWidth();
                            } else if ((flags & 32) != 0) {
                                penX = rowStartX + leftMargin;
                            } else if ((flags & 64) != 0) {
                                penX = this.barOffset + this.viewWidth - image.getWidth();
                            } else if ((flags & 128) != 0) {
                                penX = this.barOffset + 2;
                            }

                            if ((flags & 0xff) == 129) {
                                penX = 0;
                            }

                            int savedY = y;
                            int imageY = y + (page.lengths[index] - image.getHeight() >> 1);
                            if (highlighted && !page.flushed) {
                                if (ignoreCase && active || active && hasFocus) {
                                    currentLink = imageId;
                                    drawBorder(graphics, penX - 1, imageY - 1, image.getWidth() + 2, image.getHeight() + 2, headerSize());
                                    hasFocus = false;
                                    if (BrowserCanvas.instance2.tooltipTask == null && page.byteAt(cacheSize2) == 90) {
                                        BrowserCanvas.instance2.tooltipTask = new DelayedTask(13);
                                        BrowserCanvas.instance2.tooltipTask.targetOffset = cacheSize2;
                                        BrowserCanvas.instance2.tooltipVisible = true;
                                        BrowserCanvas.instance2.timer.schedule(BrowserCanvas.instance2.tooltipTask, 2500L);
                                    }

                                    if (BrowserCanvas.instance2.tooltipVisible && !BrowserCanvas.instance2.menuOpen && page.byteAt(cacheSize2) == 90) {
                                        String caption = getString(120);
                                        String entry;
                                        String title = (entry = page.readString(cacheSize2)).substring(0, entry.indexOf(0));
                                        int boxWidth = stringWidthOf(titleFont, caption, true);
                                        int titleWidth;
                                        if ((titleWidth = stringWidthOf(titleFont, title, true)) > boxWidth) {
                                            boxWidth = titleWidth;
                                        }

                                        int boxX = penX + image.getWidth() - boxWidth;
                                        int boxY = imageY + image.getHeight() - (heightOf(titleFont, true) << 1);
                                        int centerX = boxX + penX + image.getWidth() >> 1;
                                        int color = graphics.getColor();
                                        int fillColor = palette[35];
                                        int textColor = palette[36];
                                        if (fillColor == textColor) {
                                            fillColor = 16777215;
                                            textColor = 0;
                                        }

                                        fillRect(graphics, boxX, boxY, boxWidth + 1, (heightOf(titleFont, true) << 1) + 1, fillColor);
                                        graphics.setColor(textColor);
                                        drawLabel(graphics, titleFont, caption, centerX, boxY, 17, 11277844, true, true);
                                        drawLabel(graphics, titleFont, title, centerX, boxY + heightOf(titleFont, true), 17, 11277844, true, false);
                                        graphics.setColor(color);
                                    }

                                    this.lastY = imageY;
                                }
                            } else if (image != null) {
                                graphics.drawImage(image, penX, imageY, 20);
                            }

                            if (canvas != null) {
                                ignoreCase = false;
                                addPointerRegion(penX, imageY, canvas.getWidth(false), canvas.getHeight(), highlighted);
                                stackTop--;
                                canvas = null;
                            } else if (!page.flushed) {
                                addPointerRegion(penX, imageY, image.getWidth(), image.getHeight(), highlighted);
                            }

                            penX += image.getWidth();
                            y = savedY;
                        }
                    }
                    break;
                }
                case 'J': {
                    int boxWidth = readShort2(page.rawData, startOffset);
                    startOffset += 2;
                    int boxHeight = readShort2(page.rawData, startOffset);
                    startOffset += 2;
                    if (boxWidth > 38 || boxHeight > 38) {
                        penX = rowStartX + (contentWidth - boxWidth >> 1);
                    }

                    if (!BrowserCanvas.instance2.tooltipShown && ignoreCase || !ignoreCase) {
                        graphics.setColor(palette[25]);
                        graphics.drawRect(penX, y, boxWidth - 1, boxHeight - 1);
                    }

                    if (highlighted && !page.flushed && (ignoreCase && active || active && hasFocus)) {
                        drawBorder(graphics, penX - 1, y - 1, boxWidth + 2, boxHeight + 2, headerSize());
                        hasFocus = false;
                        this.lastY = y;
                    }

                    if (canvas != null) {
                        ignoreCase = false;
                        addPointerRegion(penX, y, canvas.getWidth(false), canvas.getHeight(), highlighted);
                        stackTop--;
                        canvas = null;
                    } else if (!page.flushed) {
                        addPointerRegion(penX, y, boxWidth, boxHeight, highlighted);
                    }

                    penX += boxWidth;
                    break;
                }
                case 'P':
                    suppressTooltip = true;
                case 'L':
                    codeCache = startOffset;
                case 'W':
                case 'Z':
                case '^':
                case 'm':
                    linkMarked = false;
                    this.indexTable[++stackTop] = startOffset - 1;
                    if (page.flushed) {
                        int linkNumber = page.indexOfOffset(startOffset - 1);
                        int blockHeight = 0;
                        if (linkNumber >= 0) {
                            for (int row = page.indices[linkNumber]; row <= page.lengths2[linkNumber]; ++row) {
                                blockHeight += page.lengths[row];
                            }
                        }

                        addPointerRegion(penX - leftMargin, y, this.viewWidth, blockHeight, highlighted);
                        if (ignoreCase) {
                            if (page.secure) {
                                int areaX = penX - leftMargin;
                                int areaWidth = this.viewWidth;
                                if (scrollbarShown) {
                                    areaWidth -= scrollbarWidth;
                                }
                                fillGradient(graphics, areaX, y, areaWidth, blockHeight, palette[7], palette[8]);
                            } else {
                                drawRowBackground(page.backColor, graphics, penX - leftMargin, y, index);
                            }

                            this.lastY = y;
                        }
                    }

                    startOffset += readShort2(page.rawData, startOffset) + 2;
                    break;
                case 'O':
                    startOffset += 2;
                    break;
                case 'R': {
                    int lineColor = readInt2(page.rawData, startOffset);
                    startOffset += 4;
                    graphics.setColor(lineColor);
                    graphics.drawLine(this.barOffset + 2, y + 1,
                            (this.scrollbarShown ? this.viewWidth - scrollbarWidth : this.viewWidth) + this.barOffset - 3,
                            y + 1);
                    break;
                }
                case 'Y':
                    fontIndex = page.rawData[startOffset] & 255;
                    ++startOffset;
                    break;
                case 'h':
                    startOffset += 2;
                    break;
                case 'y':
                    fontIndex = readShort2(page.rawData, startOffset);
                    startOffset += 2;
                    break;
                case 'z':
                    penX += readShort2(page.rawData, startOffset);
                    startOffset += 2;
                    break;
                default:
                    break;
            }

            if (page == null || page.lineStarts == null) {
                return;
            }

            if (startOffset >= page.lineStarts[index + 1]) {
                return;
            }
        }
    }

    private int drawText(Graphics graphics, int x, int y, int offset, int length, int fontIndex) {
        if (fixedWidth && !page.fullscreen) {
            RecordUtil glyphs;
            (glyphs = forFont(page.fonts[fontIndex])).selectPalette(graphics.getColor(), backgroundColor);

            for (int i = offset; i < offset + length; ++i) {
                x += glyphs.drawGlyph(graphics, charBuffer3[i], x, y);
            }
        } else {
            if (invertColors) {
                graphics.drawString(new String(charBuffer3, offset, length), x,
                        y + (page.fonts[fontIndex] != boldFont ? baseline : altBaseline),
                        20);
            } else {
                graphics.drawChars(charBuffer3, offset, length, x,
                        y + (page.fonts[fontIndex] != boldFont ? baseline : altBaseline),
                        20);
            }

            x += charsWidthOf(page.fonts[fontIndex], charBuffer3, offset, length, page.fullscreen);
        }
        return x;
    }

    private void drawHighlightedText(Graphics graphics, int x, int y, int totalLen, int height, int fontIndex) {
        int drawn = 0;
        String needle;
        int length;
        if ((needle = currentFind) != null && (length = needle.length()) > 0 && (currentFind3 || page.highlightMatches)) {
            String str;
            if (currentFind2) {
                str = new String(charBuffer3, 0, totalLen);
            } else {
                str = toLowerRange(charBuffer3, 0, totalLen);
                needle = toLowerString(needle);
            }

            int from = 0;
            int found;
            // with whole-word search, stop at the first match not followed by a delimiter
            while (from < str.length() && (found = str.indexOf(needle, from)) != -1 && (!currentFind4 || found == -1
                    || found + length >= str.length()
                    || " !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".indexOf(str.charAt(found + length)) != -1)) {
                int matchX = drawText(graphics, x, y, drawn, found - drawn, fontIndex);
                int color = graphics.getColor();
                int savedBackground = this.backgroundColor;
                if (fixedWidth && !page.fullscreen) {
                    this.backgroundColor = palette[55];
                } else {
                    fillRect(graphics, matchX, y, charsWidthOf(page.fonts[fontIndex], charBuffer3, found, length, page.fullscreen), height, palette[55]);
                }

                graphics.setColor(palette[54]);
                x = drawText(graphics, matchX, y, found, length, fontIndex);
                graphics.setColor(color);
                this.backgroundColor = savedBackground;
                drawn = from = found + length;
            }
        }

        drawText(graphics, x, y, drawn, totalLen - drawn, fontIndex);
    }

    private void drawRowBackground(int color, Graphics graphics, int x, int y, int rowIndex) {
        int width = this.viewWidth;
        if (scrollbarShown) {
            width -= scrollbarWidth;
        }

        int height = minInt(page.lengths[rowIndex], graphics.getClipY() + graphics.getClipHeight() - y);
        this.backgroundColor = color;
        fillRect(graphics, x, y, width, height, color);
    }

    private static void drawBorder(Graphics graphics, int x, int y, int width, int height, int style) {
        graphics.setColor(palette[style + 13]);
        graphics.drawLine(x - 2, y - 2, x - 2, y - 2);
        graphics.drawLine(x - 2, y + height + 1, x - 2, y + height + 1);
        graphics.drawLine(x + width + 1, y - 2, x + width + 1, y - 2);
        graphics.drawLine(x + width + 1, y + height + 1, x + width + 1, y + height + 1);
        graphics.drawLine(x - 1, y + height, x + width, y + height);
        graphics.drawLine(x + width, y + height, x + width, y - 1);
        graphics.setColor(palette[style + 14]);
        graphics.drawLine(x - 2, y + height, x - 2, y - 1);
        graphics.drawLine(x - 1, y - 2, x + width, y - 2);
        graphics.setColor(palette[style + 15]);
        graphics.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
        graphics.drawLine(x + width + 1, y + height, x + width + 1, y - 1);
        graphics.drawLine(x - 1, y + height - 1, x - 1, y - 1);
        graphics.drawLine(x, y - 1, x + width - 1, y - 1);
    }

}
