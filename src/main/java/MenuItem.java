/*
 * Models a single form control whose behaviour is chosen by the numeric kind. It holds the
 * control's name and value, or its option arrays, plus the sizes and decorations worked out at
 * construction. The main constructor sets defaults, then picks an icon, hint, caption or fill
 * colour from the target or name, and may shrink maxWidth. The other two constructors delegate to
 * it and then add their own fields. measureWidth and measureHeight give the box that paint draws
 * into. paint caches the truncated label in cachedLabel, and buildQuery turns the current state
 * into a URL-encoded query fragment.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
    /**
     * Compared against fixed codes (37, 85, 97-120) throughout sizing, painting and query
     * building.
     */
    public int kind;
    public String name;
    public String target;
    public int formId;
    public int constraints;
    public int padding;
    public String value;
    public String cachedLabel;
    private Image icon;
    /**
     * Column count for kind 115; measureWidth multiplies the width of "x" by it. Defaults to 13.
     */
    public int columns;
    public int fixedHeight;
    public int optionScroll;
    public boolean pressed;
    private String hint;
    public int fixedWidth;
    /**
     * Upper bound of the option loop in buildQuery. No constructor shown sets it, so it stays 0
     * until assigned.
     */
    public int total;
    String caption;
    public int selectedIndex;
    public String[] options;
    public String[] values;
    public boolean[] checked;
    public boolean[] selected;
    public boolean multiSelect;
    /**
     * For kind 85, paint derives the displayed size from these bytes.
     */
    public byte[] data;
    /**
     * Width limit for sized kinds. The constructor may reduce it to leave room for an icon, a
     * suffix or a colour swatch.
     */
    private int maxWidth;
    public boolean ticked;
    public int optionIndex;
    public int itemIndex;
    /**
     * Written by paint for kind 99: the vertical offset that centres the control in its row.
     */
    public int offsetY;
    public boolean filled;
    private int fillColor;
    public boolean compact;
    public boolean secured;
    /**
     * Length used for the four option arrays by the option constructor.
     */
    int optionCount;
    /** Set when an option of the item was changed and has not been submitted. */
    public boolean modified;

    /**
     * Delegates with constraints 0, then sets ticked and optionIndex after the shared setup has run.
     */
    public MenuItem(final int kind, final String name, final String value, final String target, final boolean ticked, final int formId, final int maxWidth, final int optionIndex) {
        this(kind, name, value, target, formId, maxWidth, 0);
        this.ticked = ticked;
        this.optionIndex = optionIndex;
    }

    /**
     * Allocates options, values, checked and selected with optionCount slots each. total is left
     * at 0.
     */
    public MenuItem(final int kind, final String name, final String value, final String target, final int formId, final int maxWidth, final boolean secured, final int optionCount) {
        this(kind, name, value, target, formId, maxWidth, 0);
        this.secured = secured;
        this.optionCount = optionCount;
        this.options = new String[optionCount];
        this.values = new String[optionCount];
        this.checked = new boolean[optionCount];
        this.selected = new boolean[optionCount];
    }

    /**
     * Clears only checked. selected and cachedLabel are untouched, so update must be called for
     * the drawn label to change.
     */
    public final void clearSelection() {
        if (checked != null) {
            for (int i = 0; i < checked.length; ++i) {
                checked[i] = false;
            }
        }
    }

    public MenuItem(final int kind, final String name, final String value, final String target, final int formId, final int maxWidth, final int constraints) {
        // Defaults are set first because the target and name checks below may override them.
        columns = 13;
        fillColor = 13421772;
        selectedIndex = -1;
        this.kind = kind;
        this.name = name;
        this.value = value;
        this.target = target;
        this.formId = formId;
        this.maxWidth = maxWidth;
        this.constraints = constraints;
        if (target != null) {
            if (target.equals("goto:///")) {
                icon = (RecordUtil.icons[16]);
                hint = "www.";
            }
            else if (target.startsWith("search:///") && kind == 120) {
                // An index of -1 gives the generic search hint, caption and icon. -2 only marks
                // the item as pressed. Any other index reads field 1 of that search engine as
                // caption and hint, and field 2 as icon bytes.
                final int index = RecordUtil.parseIndex(target);
                if (index == -1) {
                    hint = RecordUtil.getStringEntry(90);
                    caption = RecordUtil.getStringEntry(50);
                    icon = (RecordUtil.icons2[0]);
                }
                else {
                    if (index == -2) {
                        pressed = true;
                    }
                    else {
                        hint = (caption = (String)RecordUtil.searchEngineField(index, 1));
                        final byte[] iconBytes;
                        if ((iconBytes = (byte[])RecordUtil.searchEngineField(index, 2)) != null) {
                            // decoded search icons are cached on the current page
                            final String cacheKey = RecordUtil.joinParts("setsrh:///", String.valueOf(index));
                            // Requires a current page. Without its iconCache table the icon is
                            // decoded again for every item.
                            if (BrowserCanvas.instance2.currentPage.iconCache != null && BrowserCanvas.instance2.currentPage.iconCache.containsKey(cacheKey)) {
                                icon = (Image)(BrowserCanvas.instance2.currentPage.iconCache.get(cacheKey));
                            }
                            else {
                                icon = RecordUtil.createImage(iconBytes, 0, iconBytes.length);
                                if (BrowserCanvas.instance2.currentPage.iconCache != null) {
                                    BrowserCanvas.instance2.currentPage.iconCache.put(cacheKey, icon);
                                }
                            }
                        }
                    }
                    // Both the -2 case and the engine case lose a square of measureHeight plus one
                    // pixel. With a 14 px font and no icon, the height is 14 + 8 = 22, so maxWidth
                    // drops by 23.
                    this.maxWidth -= this.measureHeight() + 1;
                }
            }
            else if (target.equals(RecordUtil.optionKey(101)) && name.equals("t") && RecordUtil.outputBuffer != null && RecordUtil.outputBuffer.length > 0) {
                icon = RecordUtil.createImage(RecordUtil.outputBuffer, 0, RecordUtil.outputBuffer.length);
            }
        }
        // Path and time settings reserve the width of string 623 plus 10 px. The early return
        // skips the kind 85 hint check.
        if (kind == 120 && this.name != null && (this.name.startsWith("setpath///") || this.name.startsWith("settime///"))) {
            this.maxWidth -= RecordUtil.stringWidth(RecordUtil.smallFont, RecordUtil.getStringEntry(623), false) + 10;
            return;
        }
        // Colour settings take their colour from colorIndexes at the index parsed from the name,
        // and draw as a filled swatch. The width comes from the rotated screen width minus the
        // scrollbar, 5 px and the width of "XXXX" in bold.
        if (kind == 120 && this.name != null && this.name.startsWith("setcol:///")) {
            this.fillColor = RecordUtil.colorIndexes[RecordUtil.parseIndex(this.name)];
            pressed = true;
            filled = true;
            this.maxWidth = BrowserCanvas.getRotatedWidth() - RecordUtil.scrollbarWidth - 5 - RecordUtil.stringWidth(RecordUtil.boldFont, "XXXX", false);
            return;
        }
        // Only kind 85 gets this hint from the constructor's own code path.
        if (kind == 85) {
            hint = RecordUtil.getStringEntry(123);
        }
    }

    /** Called after options or values changed: the label is measured and cut again when drawn. */
    public final void update() {
        cachedLabel = null;
    }

    public final String getCaption() {
        if (caption != null) {
            return caption;
        }
        return RecordUtil.getStringEntry(43);
    }

    /**
     * Null when icons are not loaded or for kinds other than 99 and 114; ticked picks the second
     * icon of each pair.
     */
    private Image pickIcon() {
        if (RecordUtil.icons == null) {
            return null;
        }
        if (kind == 99) {
            if (!ticked) {
                return RecordUtil.icons[25];
            }
            return RecordUtil.icons[26];
        }
        else {
            if (kind == 114) {
                if (!ticked) {
                    return RecordUtil.icons[27];
                }
                return RecordUtil.icons[28];
            }
            else {
                return null;
            }
        }
    }

    /**
     * narrow drops the 4 px gap after a checkbox or radio icon. Kind 104 takes no space, kind 105
     * uses fixedWidth, and kind 37 is a square as wide as it is high.
     */
    public final int measureWidth(boolean narrow) {
        if (kind == 104) {
            return 0;
        }
        if (kind == 105) {
            return fixedWidth;
        }
        if (kind == 37) {
            return this.measureHeight();
        }
        // Text inputs fill their allowed width, minus 6 px when compact.
        if (kind == 120 || kind == 112 || kind == 97) {
            return maxWidth - (compact ? 6 : 0);
        }
        if (kind == 99 || kind == 114) {
            final Image image;
            if ((image = this.pickIcon()) != null) {
                if (narrow) {
                    return image.getWidth() + 1;
                }
                return image.getWidth() + 4 + 1;
            }
            else {
                return RecordUtil.fontHeight(RecordUtil.smallFont, false);
            }
        }
        else {
            int width;
            if (kind == 85) {
                // Kind 85 reserves room for string 124 followed by ", XXX KB", plus a square
                // button as wide as the item's height.
                width = RecordUtil.stringWidth(RecordUtil.smallFont, RecordUtil.joinParts(RecordUtil.getStringEntry(124), ", XXX KB"), false) + this.measureHeight();
            }
            else {
                width = RecordUtil.stringWidth(RecordUtil.smallFont, (kind == 115) ? "x" : value, false);
            }
            if (kind == 115) {
                // The width of "x" times columns sets the text area, e.g. 6 px by 13 gives 78,
                // plus a square for the arrow button.
                width = width * columns + this.measureHeight();
            }
            // Adds 9 px of padding and caps the result at maxWidth. For example, a value 50 px
            // wide gives 59, and a maxWidth of 40 cuts that to 40.
            return RecordUtil.minInt(width + 8 + 1, maxWidth);
        }
    }

    /**
     * Icon kinds use the icon height plus 2. Other kinds use the small font height, raised to the
     * icon height for kind 120 and to at least 12 for kind 37, plus 8 px. A 14 px font gives 22.
     */
    public final int measureHeight() {
        if (kind == 104) {
            return 0;
        }
        if (kind == 105) {
            return fixedHeight;
        }
        if (kind == 99 || kind == 114) {
            final Image image;
            if ((image = this.pickIcon()) != null) {
                return image.getHeight() + 1 + 1;
            }
            return RecordUtil.fontHeight(RecordUtil.smallFont, false);
        }
        else {
            short height = (short)RecordUtil.fontHeight(RecordUtil.smallFont, false);
            if (kind == 120 && icon != null) {
                height = (short)RecordUtil.maxInt(icon.getHeight(), height);
            }
            if (kind == 37) {
                height = (short)RecordUtil.maxInt(12, height);
            }
            return (short)(height + 4 + 4);
        }
    }

    public final void paint(final Graphics graphics, int x, int y, final int rowHeight) {
        // Kinds 104 and 105 reserve space but draw nothing.
        if (kind == 104 || kind == 105) {
            return;
        }
        // The drawn rectangle sits one pixel inside the measured box. A 60 px measured width gives
        // a 57 px rectangle starting at x + 1.
        int width = this.measureWidth(false) - 1;
        int height = this.measureHeight() - 1;
        ++x;
        ++y;
        width -= 2;
        height -= 2;
        int borderColor = 0;
        int backColor = 16316664;
        int textColor = 2236962;
        if (kind == 98 || kind == 117 || kind == 101) {
            backColor = 16777215;
        }
        if (kind == 115 || kind == 37 || kind == 85) {
            borderColor = 5592405;
        }
        if (kind == 99) {
            // Centres vertically in the row; rowHeight 30 and height 22 give offsetY 4.
            offsetY = (rowHeight - this.measureHeight() >> 1);
            y += offsetY;
            final Image image;
            if ((image = this.pickIcon()) != null) {
                graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // Without an icon, a checkbox is a plain box, and a ticked one gets a cross drawn with
            // two diagonals 2 px inside the box.
            RecordUtil.drawInputBox(graphics, backColor, x, y, width, height, image);
            if (ticked) {
                x += 2;
                y += 2;
                width -= 4;
                height -= 4;
                graphics.setColor(textColor);
                graphics.drawLine(x, y, x + width, y + height);
                graphics.drawLine(x + width, y, x, y + height);
                return;
            }
        }
        else {
            if (kind == 114) {
                final Image image;
                if ((image = this.pickIcon()) != null) {
                    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                // Without an icon, the radio button is an 8 px circle offset by (width - 8) / 2 on
                // both axes, so width 13 gives an inset of 2. A ticked button gets a 6 px filled
                // dot.
                final int inset = width - 8 >> 1;
                graphics.setColor(backColor);
                graphics.fillArc(x + inset, y + inset, 8, 8, 0, 360);
                graphics.setColor(borderColor);
                graphics.drawArc(x + inset, y + inset, 8, 8, 0, 360);
                if (ticked) {
                    graphics.setColor(textColor);
                    graphics.fillArc(x + inset + 1, y + inset + 1, 6, 6, 0, 360);
                    return;
                }
                return;
            }
            else {
                // The grey hint replaces an empty value. With a hint and a value the text is
                // black, and without a hint the default dark grey stays.
                String text = value;
                if (hint != null) {
                    if (text == null || text.length() == 0) {
                        textColor = 8947848;
                        text = hint;
                    }
                    else {
                        textColor = 0;
                    }
                }
                // Masks every character, so kind 112 needs a non-null value.
                if (kind == 112) {
                    final StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < value.length(); ++i) {
                        sb.append('*');
                    }
                    text = sb.toString();
                }
                // Input-like kinds get a box: a colour swatch with a black outline when filled, or
                // else an input box, darker when pressed. Kind 37 draws no box of its own.
                if (kind == 120 || kind == 112 || kind == 97 || kind == 115 || kind == 37 || kind == 85) {
                    if (kind != 37) {
						if(filled){
							RecordUtil.fillBox(graphics, x + 2, y + 2, width - 3, height - 3, fillColor);
							graphics.setColor(0);
							graphics.drawRect(x, y, width, height);
						} else {
							RecordUtil.drawInputBox(graphics, pressed ? 13421772 : backColor, x, y, width, height, icon);
						}
                    }
					
                    // Kinds 115, 37 and 85 get a square button at the right edge, as wide as the
                    // height. Kind 115's button is one pixel narrower.
                    if (kind == 115 || kind == 37 || kind == 85) {
                        if (kind != 115) {
                            RecordUtil.drawFrame(graphics, x + width - height, y, height + 1, height);
                        }
                        else {
                            RecordUtil.drawFrame(graphics, x + width - height + 1, y, height, height);
                        }
                        graphics.setColor(0);
                        if(kind == 85){
							if(value != null && data != null){
								int size;
								// data starting with 'f' carries its size between the characters 2 and 3
								if(data[0] == 'f'){
									String dataText = new String(data,0,data.length);
									size = RecordUtil.parseIntOrDefault(dataText.substring(dataText.indexOf((char)2)+1,dataText.indexOf((char)3)),0);
								} else {
									size = data.length;
								}
								text = RecordUtil.joinParts(text, ", ", RecordUtil.formatSize(size));
							}
							// The kind 85 glyph is built from fractions of the height. For height
							// 16, height >> 3 is 2 and height >> 2 is 4. That gives tabWidth 16 -
							// 12 + 1 = 5, bodyHeight 9, bodyWidth 13 and tabHeight 4.
							final int tabWidth = height-(((height>>3)+(height>>2)) << 1)+1;
							final int bodyHeight = height-((height>>2) << 1)+1;
							final int bodyWidth = height-((height>>3) << 1)+1;
							final int tabHeight = (height>>2);
							RecordUtil.fillBox(graphics, x + width - height+(height>>3), y + (height>>2), bodyWidth, bodyHeight, 0);
							RecordUtil.fillBox(graphics, x + width - height+(height>>3)+(height>>2), y + (height>>3), tabWidth, tabHeight, 0);
							graphics.setColor(0xffffff);
							graphics.fillRoundRect(x + width - height+(height>>3)+(height>>2), y + (height>>2)+(height>>3), tabWidth, tabWidth, tabWidth, tabWidth);
						}
						else {
                            int arrowX = x + width - (height >> 1) - 3;
                            int arrowY = y + (height >> 1) - 1;
                            for (int j = 6; j >= 0; j -= 2) {
                                graphics.drawLine(arrowX, arrowY, arrowX + j, arrowY);
                                ++arrowX;
                                ++arrowY;
                            }
                        }
                        // The button width is taken off so the label cannot run into it.
                        width -= height;
                    }
                    // A 3 px padding on every side separates the label from the box border.
                    x += 3;
                    y += 3;
                    width -= 6;
                    height -= 6;
                }
                if (kind == 98 || kind == 117 || kind == 101) {
                    RecordUtil.drawFrame(graphics, x, y, width + 1, height);
                    x += 3;
                    y += 3;
                    width -= 6;
                    height -= 6;
                }
                graphics.setColor(textColor);
                // The clip is saved here and restored after the label, so the narrowed clip does
                // not affect later drawing.
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                graphics.clipRect(x, y, width + 1, height + 1);
                // For option lists, "hk1" shows string 16. Otherwise the label is the first
                // checked option, or "..." once a second checked option is found.
                if (kind == 115 && checked != null && options != null) {
                    int found = 0;
                    if ("hk1".equals(name)) {
                        text = RecordUtil.getStringEntry(16);
                    }
                    else {
                        for (int k = 0; k < checked.length; ++k) {
                            if (checked[k] && options[k] != null) {
                                if (found != 0) {
                                    text = "...";
                                    break;
                                }
                                text = options[k];
                                found = 1;
                            }
                        }
                    }
                }
				
                if (text != null && text.length() > 0) {
                    // Computed once; after value, hint, options or size change, cachedLabel must
                    // be reset to null or the old text is drawn.
                    if (cachedLabel == null) {
                        cachedLabel = RecordUtil.truncateText(RecordUtil.smallFont, text, width, false, null);
                    }
					
                    // With an icon, the label starts after the icon's width plus 3 px.
                    RecordUtil.drawText(graphics, RecordUtil.smallFont, cachedLabel, (icon == null) ? x : (x + icon.getWidth() + 3), y, Graphics.TOP | Graphics.LEFT, backColor, false, false);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * For kind 115 each checked index below total yields name=value joined by '&': name "c"
     * with "a" and "b" checked gives "c=a&c=b". total must not exceed the array lengths.
     */
    public final String buildQuery() {
        if (kind == 115) {
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < total; ++i) {
                final String optionValue = values[i];
                if (checked[i]) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(RecordUtil.urlEncode(name, true, true)).append('=').append(RecordUtil.urlEncode(optionValue, true, true));
                }
            }
            return sb.toString();
        }
        // Null name or value, and kinds 111 and 85, yield an empty string.
        if (name != null && value != null && kind != 111 && kind != 85) {
            return RecordUtil.joinParts(RecordUtil.urlEncode(name, true, true), "=", RecordUtil.urlEncode(value, true, true));
        }
        return "";
    }
}
