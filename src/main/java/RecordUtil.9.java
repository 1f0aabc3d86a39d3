import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RecordUtil
{
    public static int counter = 0;
    public static int buildId2 = 22015;
    public static boolean crlf = true;
    public static boolean codePage = false;
    public static boolean isfor2 = false;
    public static boolean dirty2 = false;
    public static boolean dataChanged = false;
    public static int timeoutMillis = 120000;
    public static boolean loading = false;
    public static int lastKey;
    public static boolean autoScroll = true;
    public static boolean darkTheme;
    public static boolean simpleFont;
    public static RecordUtil instance;
    public static char[] charBuffer = new char[512];
    private int[] indexTable;
    public static boolean ready;
    public static boolean fullScreenActive;
    public static int[] intBuffer = new int[30];
    private int hash2;
    private int hash1;
    public int byteCount;
    public int bufferUsed;
    public int dragMode;
    public int baseline2;
    public int hash6;
    public int hash5;
    public int viewWidth;
    public int viewHeight;
    private byte[] buffer3;
    public static Vector itemList;
    private static char[] tempChars;
    private int depth;
    public static Graphics graphics;
    public static BookmarkManager handler;
    public static Image[] images;
    public static Font font;
    public static byte[] byteBuffer;
    public static boolean[] flags = new boolean[0];
    public static PathUtil[] pathUtils = new PathUtil[2];
    public static Block[] blocks = new Block[2];
    public static Widget widget;
    public static Job job;
    public static String foldPrefix = "0/togglefold:";

    // ***************************************************
    private void writeDigest(byte b[], int off)
    {
        // padding
        int a = byteCount << 3;
        feedByte((byte)0x80);
        while(dragMode != 0)
        {
            feedByte((byte) 0x00);
        }
        // если остаток уже не позволяет впихнуть длину
        if (bufferUsed > 14)
        {
            processBlock();
        }
        indexTable[15] = a;
        processBlock();

        //copy
        writeInt(depth, b, off); off += 4;
        writeInt(hash1, b, off); off += 4;
        writeInt(hash2, b, off); off += 4;
        writeInt(viewHeight, b, off); off += 4;
        writeInt(viewWidth, b, off); off += 4;
        writeInt(hash5, b, off); off += 4;
        writeInt(hash6, b, off); off += 4;
        writeInt(baseline2, b, off); off += 4;

        resetHashState();
    }

    // ***************************************************
    private void resetHashState()
    {
        // размер общего потка
        byteCount = 0;
        // статус заполнения блока
        dragMode = 0;

        for(int i = 0; i < buffer3.length; i++)
        {
            buffer3[i] = 0;
        }

        bufferUsed = 0;

        for(int i = 0; i < indexTable.length; i++)
        {
            indexTable[i] = 0;
        }

        // первые 32 бита дробной части квадратных корней первых восьми простых чисел
        depth = 0x6a09e667;
        hash1 = 0xbb67ae85;
        hash2 = 0x3c6ef372;
        viewHeight = 0xa54ff53a;
        viewWidth = 0x510e527f;
        hash5 = 0x9b05688c;
        hash6 = 0x1f83d9ab;
        baseline2 = 0x5be0cd19;
    }

    // ***************************************************
    // сжатие одного блока SHA-256
    private void processBlock()
    {
        for(int a = 16; a <= 63; a++)
        {
            indexTable[a] = ((indexTable[a - 2] >>> 17 | indexTable[a - 2] << 15) ^ (indexTable[a - 2] >>> 19 | indexTable[a - 2] << 13) ^ indexTable[a - 2] >>> 10) + indexTable[a - 7] + ((indexTable[a - 15] >>> 7 | indexTable[a - 15] << 25) ^ (indexTable[a - 15] >>> 18 | indexTable[a - 15] << 14) ^ indexTable[a - 15] >>> 3) + indexTable[a - 16];
        }

        int ah0 = depth;
        int ah1 = hash1;
        int ah2 = hash2;
        int ah3 = viewHeight;
        int ah4 = viewWidth;
        int ah5 = hash5;
        int ah6 = hash6;
        int ah7 = baseline2;

        int sss = 0;
        for(int i = 0; i < 8; i++)
        {
            ah7 += sum1Ch(ah4, ah5, ah6) + sha256K[sss] + indexTable[sss++];
            ah3 += ah7;
            ah7 += sum0Maj(ah0, ah1, ah2);

            ah6 += sum1Ch(ah3, ah4, ah5) + sha256K[sss] + indexTable[sss++];
            ah2 += ah6;
            ah6 += sum0Maj(ah7, ah0, ah1);

            ah5 += sum1Ch(ah2, ah3, ah4) + sha256K[sss] + indexTable[sss++];
            ah1 += ah5;
            ah5 += sum0Maj(ah6, ah7, ah0);

            ah4 += sum1Ch(ah1, ah2, ah3) + sha256K[sss] + indexTable[sss++];
            ah0 += ah4;
            ah4 += sum0Maj(ah5, ah6, ah7);

            ah3 += sum1Ch(ah0, ah1, ah2) + sha256K[sss] + indexTable[sss++];
            ah7 += ah3;
            ah3 += sum0Maj(ah4, ah5, ah6);

            ah2 += sum1Ch(ah7, ah0, ah1) + sha256K[sss] + indexTable[sss++];
            ah6 += ah2;
            ah2 += sum0Maj(ah3, ah4, ah5);

            ah1 += sum1Ch(ah6, ah7, ah0) + sha256K[sss] + indexTable[sss++];
            ah5 += ah1;
            ah1 += sum0Maj(ah2, ah3, ah4);

            ah0 += sum1Ch(ah5, ah6, ah7) + sha256K[sss] + indexTable[sss++];
            ah4 += ah0;
            ah0 += sum0Maj(ah1, ah2, ah3);
        }

        depth += ah0;
        hash1 += ah1;
        hash2 += ah2;
        viewHeight += ah3;
        viewWidth += ah4;
        hash5 += ah5;
        hash6 += ah6;
        baseline2 += ah7;
        bufferUsed = 0;

        // clear block - 16 int
        for (int i = 0; i < 16; i++)
        {
            indexTable[i] = 0;
        }
    }

    // ***************************************************
    private static int sum0Maj(int a, int b, int c)
    {
        return ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + (a & b ^ a & c ^ b & c);
    }

    // ***************************************************
    private static int sum1Ch(int e, int f, int g)
    {
        return ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + (e & f ^ ~e & g);
    }

    // ***************************************************
    // дважды умножает на a, каждый раз приводя результат через bigSubtract
    private static int[] montgomeryMultiply(int a[], int b[])
    {
        int c[] = new int[b.length];
        int d[] = new int[b.length << 1];
        multiplyInto(d, a, a);
        bigSubtract(d, b);
        System.arraycopy(d, d.length - c.length, c, 0, c.length);
        for(int i = 0; i < d.length; i++)
        {
            d[i] = 0;
        }
        multiplyInto(d, c, a);
        bigSubtract(d, b);
        System.arraycopy(d, d.length - c.length, c, 0, c.length);
        return c;
    }

    // -----------------------------------------------
    //  Сборка заголовка и данных пунктов вида 85
    // -----------------------------------------------
    public static byte[] buildSerialized(MenuItem menuItems[])
    {
        StringBuffer stringbuffer = new StringBuffer();
        String s = null;

        byte data[] = null;
        int labelLen = 0;
        int i = 0;

        if(menuItems != null)
        {
            for(int j = 0; j < menuItems.length; j++)
            {
                if(menuItems[j] == null ||
                        menuItems[j].kind != 85 ||
                        menuItems[j].data == null) continue;
                if(i == 0)
                {
                    stringbuffer.append('I').append('=');
                }
                data = menuItems[j].data;
                int len = data.length;
                if(data[0] == 'f')
                {
                    s = new String(data, 0, data.length);
                    len = parseIntOrDefault(s.substring(s.indexOf(2) + 1, s.indexOf(3)), 0);
                }
                stringbuffer.append(
                    '\u0001').
                append(menuItems[j].action).
                append('\u0001').
                append(len).
                append(':');
                labelLen += data.length;
                i++;
            }
        }

        // за заголовком подряд идут данные пунктов
        if(i > 0)
        {
            stringbuffer.append('\0');
            data = new byte[labelLen + (s = stringbuffer.toString()).getBytes().length];
            System.arraycopy(s.getBytes(), 0, data, 0, s.getBytes().length);
            int k = s.getBytes().length;
            for(int i1 = 0; i1 < menuItems.length; i1++)
            {
                if(menuItems[i1] != null && menuItems[i1].kind == 85 && menuItems[i1].data != null)
                {
                    System.arraycopy(menuItems[i1].data, 0, data, k, menuItems[i1].data.length);
                    k += menuItems[i1].data.length;
                }
            }
        }
        return data;
    }

    public static Page createWwwLink()
    {
        Page fp = null;
        try
        {
            fp = new Page(RecordUtil.getStringEntry(42), "www.", 400, 524292);
        }
        catch (Exception e)
        {
            fp = new Page(RecordUtil.getStringEntry(42), "www.", 200, 0);
        }

        return fp;
    }

    public static String joinNames(MenuItem[] items, MenuItem selected)
    {
        StringBuffer buffer = new StringBuffer();

        for (MenuItem item : items) {

            MenuItem item2 = item;

            if ((
                    item2 != null
                            && ( selected == null  ||  item2.flags == selected.flags  ))
                    && ( item2.kind != 98 && item2.kind != 117
                    && item2.kind != 101 && item2.kind != 105
                    || item2 == selected ) && (item2.kind != 99
                    && item2.kind != 114 || item2.large)) {
                if (buffer.length() > 0) {
                    buffer.append('&');
                }
                buffer.append(item2.buildQuery());
            }
        }

        return buffer.toString();
    }

    /**--*--*--*-- Утилитный код --*--*--*--**/
    // ------------------------------------------------
    //     Функция разбиения строки по разделителю.
    // ------------------------------------------------
    public static String[] splitString(String input, int limit, char delimiter)
    {
        if (input == null)
        {
          return null;
        }
        Vector parts = new Vector(limit);
        StringBuffer currentPart = new StringBuffer(0);
        int partCount = 0;

        int length = input.length();
        for (int i = 0; i < length; i++)
        {
            if (input.charAt(i) == delimiter)
            {
                parts.insertElementAt(currentPart.toString(), partCount++);
                currentPart.setLength(0);
            }
            else
            {
                currentPart.append(input.charAt(i));
            }

            if ((input.charAt(i) != delimiter) && (i == length - 1))
            {
                parts.insertElementAt(currentPart.toString(), partCount++);
            }
        }

        String result[] = new String[limit != 0 ? limit : parts.size()];
        parts.copyInto((Object[])result);

        return result;
    }

    // ------------------------------------------------
    //     Функция приведения строки к нижнему регистру.
    // ------------------------------------------------
    public static String toLowerRange(char[] data, int start, int length)
    {
        char[] buffer = new char[length];
        System.arraycopy(data, start, buffer, 0, length);
        while(--length >= 0)
        {
            buffer[length] = toLowerChar(buffer[length]);
        }
        return new String(buffer);
    }

    // ------------------------------------------------
    //     Функция приведения строки к нижнему регистру.
    // ------------------------------------------------
    public static String toLowerString(String s)
    {
        char abyte0[] = s.toCharArray();
        int i = abyte0.length;
        while(--i >= 0)
        {
            abyte0[i] = toLowerChar(abyte0[i]);
        }
        return new String(abyte0);
    }

    // ------------------------------------------------
    //     Функция приведения символа к нижнему регистру.
    // ------------------------------------------------
    public static char toLowerChar(char ch)
    {
        return ch >= 'A' && ch <= 'Z' ||
                ch >= '\300' && ch <= '\326' ||
                ch >= '\330' && ch <= '\336' ||
                ch >= '\u0400' && ch <= '\u042f' ?
                ch > 'Z' && (ch < '\u0410' || ch > '\u042f') ? (ch < '\u0410' ? (char)(ch + 80) : (char)(ch + 32)) :
                (char)(ch + 32) : ch;
    }

    // ------------------------------------------------
    //     Upper a character
    // ------------------------------------------------
    public static char returnUpper2(char ch)
    {
        return ch >= 'a' && ch <= 'z' ||
                ch >= '\u00df' && ch <= '\u00f6' ||
                ch >= '\u00f8' && ch <= '\u00ff' ||
                ch >= '\u0430' && ch <= '\u045f' ?
                ch > 'z' && (ch < '\u0430' || ch > '\u044f') ? (ch > '\u042f' ? (char)(ch - 80) : (char)(ch - 32)) :
                (char)(ch - 32) : ch;
    }

    /**--*--*--*-- Сортировка вектора по имени-папкам--*--*--*--**/
    // ------------------------------------------------
    //     Сортировка вектора по имени-папкам
    // ------------------------------------------------
    public static void sortByName(Vector vector, int start, int length)
    {
        for(int i = 0; i < length; i++)
        {
            for(int j = 0; j < length - i - 1; j++)
            {
                Object item = (Object[])vector.elementAt(j);
                if(((Object[])item).length == 5 && (
                        PageLoader.matchesType((Object[])item, 3) || PageLoader.matchesType((Object[])item, 6)))
                    continue;

                Object currentItem = ((Object[])item)[1];
                Object nextItem = ((Object[])vector.elementAt(j + 1))[1];
                currentItem = (Object)toLowerString((String)currentItem);
                nextItem = (Object)toLowerString((String)nextItem);

                if(compareNames((String)currentItem, (String)nextItem) == 1)
                {
                    Object temp = vector.elementAt(j);
                    vector.setElementAt(vector.elementAt(j + 1), j);
                    vector.setElementAt(temp, j + 1);
                }
            }

        }

    }

    private static int compareNames(String a, String b)
    {
        if ((a == null) || (b == null)) return 0;

        if ((!endsWithChar(a, '/')) && (endsWithChar(b, '/'))) return 1;
        if ((endsWithChar(a, '/')) && (!endsWithChar(b, '/'))) return -1;

        char[] arrayA = a.toCharArray();
        char[] arrayB = b.toCharArray();
        int lengthA = arrayA.length;
        int lengthB = arrayB.length;
        int minLength = minInt(lengthA, lengthB);

        for (int i = 0; i < minLength; i++) {
            char charA = arrayA[i];
            char charB = arrayB[i];
            if (charA == '\u0451') charA = '\u0435';
            if (charB == '\u0451') charB = '\u0435';
            if (charA > charB) return 1;
            if (charA < charB) return -1;
        }

        if (lengthA > lengthB) return 1;
        if (lengthA < lengthB) return -1;
        return 0;
    }


    public static boolean charsEqual(char a, char b, boolean sensitive)
    {
        char c = sensitive ? a : RecordUtil.toLowerChar(a);
        char d = sensitive ? b : RecordUtil.toLowerChar(b);

        if (c == d) return true;

        return false;
    }

    /**--*--*--*-- Весьма сложная сортировка)) --*--*--*--**/
    // ------------------------------------------------
    //     Весьма сложная сортировка))
    // ------------------------------------------------
    public static void sortEntries(Vector entries, int startIndex, int count, int sortField, boolean descending)
    {
        // для режима 6 сравниваются значения из столбца 0
        int field = sortField == 6 ? 0 : sortField;

        for(int i = 0; i < count; i++) {
            for (int j = 0; j < count - i - 1; j++) {
                String base1 = (String) ((Object[])entries.elementAt(j))[field];
                String base2 = (String) ((Object[])entries.elementAt(j + 1))[field];

                boolean base4 = !RecordUtil.endsWithChar((String)((Object[])entries.elementAt(j))[0], '/') ?
                        RecordUtil.endsWithChar((String)((Object[])entries.elementAt(j + 1))[0], '/') : true;

                if( !descending && sortField == 0 && compareNames(toLowerString(base1), toLowerString(base2)) == 1
                        ||
                        descending && sortField == 0 && compareNames(toLowerString(base1), toLowerString(base2)) != 1
                        ||
                        !descending && sortField == 6 && compareNames(PathUtil.normalizeName(toLowerString(base1)), PathUtil.normalizeName(toLowerString(base2))) == 1
                        ||
                        descending && sortField == 6 && compareNames(PathUtil.normalizeName(toLowerString(base1)), PathUtil.normalizeName(toLowerString(base2))) != 1
                        ||
                        !descending && sortField == 1 && !base4 && parseIntOrDefault( base1, 0 ) > parseIntOrDefault( base2, 0 )
                        ||
                        descending && sortField == 1 && !base4 && parseIntOrDefault( base1, 0 ) < parseIntOrDefault( base2, 0 )
                        ||
                        !descending && sortField == 2 &&   base1.length() > 2 &&  base1.charAt(2) != '.' && parseLongOrDefault( base1, 0L )   >  parseLongOrDefault( base2, 0L )
                        ||
                        descending && sortField == 2 &&  base1.length() > 2 &&  base1.charAt(2) != '.' &&  parseLongOrDefault( base1, 0L )   <  parseLongOrDefault( base2, 0L )
                        ||
                        !descending && sortField == 2 &&   base1.length() > 2 && base1.charAt(2) == '.' && parseDateTime(base1) > parseDateTime(base2)
                        ||
                        descending && sortField == 2 &&  base1.length() > 2 && base1.charAt(2) == '.' && parseDateTime(base1) < parseDateTime(base2)
                        ||
                        !descending && sortField == 3 && parseIntOrDefault(Config.keyOf(base1), 0)  > parseIntOrDefault(Config.keyOf(base2), 0)
                        ||
                        descending && sortField == 3 && parseIntOrDefault(Config.keyOf(base1), 0)  < parseIntOrDefault(Config.keyOf(base2), 0)

                        )
                {
                    Object temp = entries.elementAt(j);
                    entries.setElementAt(entries.elementAt(j + 1), j);
                    entries.setElementAt(temp, j + 1);
                }
            }
        }
    }

    private static long parseDateTime(String dt)
    {
        long result =
                (long) parseIntOrDefault(dt.substring(14), 0) +
                (long) parseIntOrDefault(dt.substring(11, 13), 0) * 60L +
                (long) parseIntOrDefault(dt.substring(0, 2), 0) * 1440L +
                (long) parseIntOrDefault(dt.substring(3, 5), 0) * 43200L +
                (long) parseIntOrDefault(dt.substring(6, 10), 0) * 15768000L;

        return result;
    }

    /** --*--*--*--*-- Утилитный код --*--*--*--*--*--**/
    // ----------------------------------------------
    //      Функция нахождения максимума
    // ----------------------------------------------
    public static int maxInt(int a, int b)
    {
        int max = a;
        if (a < b) max = b;
        return max;
    }

    // ----------------------------------------------
    //      Функция нахождения максимума
    // ----------------------------------------------
    public static long maxLong(long a, long b)
    {
        long max = a;
        if (a < b) max = b;
        return max;
    }

    // ----------------------------------------------
    //      Функция нахождения минимума
    // ----------------------------------------------
    public static long minLong(long a, long b)
    {
        long min = a;
        if (a > b) min = b;
        return min;
    }

    // ----------------------------------------------
    //      Функция нахождения минимума
    // ----------------------------------------------
    public static int minInt(int a, int b)
    {
        int min = a;
        if (a > b) min = b;
        return min;
    }

    // ----------------------------------------------
    //      Функция нахождения abs
    // ----------------------------------------------
    public static int absInt(int a)
    {
        if (a >= 0) return a;
        return -a;
    }

    // ----------------------------------------------
    //      Функция нахождения abs
    // ----------------------------------------------
    public static long absLong(long a)
    {
        if (a >= 0L) return a;
        return -a;
    }

    // ---------------------------------------------------
    //   Проверяем, оканчивается ли строка символом
    // ---------------------------------------------------
    public static boolean endsWithChar(String str, char ch)
    {
        int l = str.length();
        if (l > 0 && str.charAt(l - 1) == ch) return true;
        return false;
    }

    // ---------------------------------------------------
    //   Проверяем, начинается ли строка с символа
    // ---------------------------------------------------
    public static boolean startsWithChar(String str, char ch)
    {
        if (str.length() > 0 && str.charAt(0) == ch) return true;
        return false;
    }

    // ---------------------------------------------------
    //   Добавляем завершающий слэш, если его нет
    // ---------------------------------------------------
    public static String ensureTrailingSlash(String str)
    {
        if (!endsWithChar(str, '/')) {
            str = joinParts(str, "/");
        }
        return str;
    }

    // ---------------------------------------------------
    //   Убираем завершающий слэш
    // ---------------------------------------------------
    public static String stripTrailingSlash(String str)
    {
        if (endsWithChar(str, '/')) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    // --------------------------------------------------------
    //    Если строка нулл.
    // --------------------------------------------------------
    public static String nullToEmpty(String str)
    {
        return str != null ? str : "";
    }

    // ---------------------------------------------------
    //   Проверка на пустоту или нул.
    // ---------------------------------------------------
    public static final boolean isEmptyString (String str)
    {
        return (str == null || str.length() == 0) ? true : false;
    }

    // ---------------------------------------------------
    //   Проверка на не пустоту или нул.
    // ---------------------------------------------------
    public static final boolean isNotEmptyString (String str)
    {
        return isEmptyString(str) ? false : true;
    }

    // ---------------------------------------------------
    //   Проверка на строку "true".
    // ---------------------------------------------------
    public static boolean isTrueString (String str)
    {
        return ("true".equals(str)) ? true : false;
    }

    // ---------------------------------------------------
    //   Проверка на служебную ссылку.
    // ---------------------------------------------------
    public static boolean isSpecialLink (String link)
    {
        if (link == null)  return false;
        if (parseOptionCode(link) != -1 ||
                link.startsWith("se:") ||
                link.startsWith("sk:") ||
                link.startsWith("<imgs>") ||
                link.startsWith("set") ||
                link.startsWith("feed:") ||
                link.startsWith(RecordUtil.foldPrefix))
        {
            return true;
        }
        return false;
    }


    // --------------------------------------------------------
    //      Отрезание хвостовых символов.
    // --------------------------------------------------------
    public static String truncateText (Font font, String s, int truncwidth, boolean wordwrap, boolean smilies)
    {
        String ellipsis = "...";
        String s1 = s.substring(0, minInt(s.length(), 4096));
        if(stringWidthOf(font, s1, wordwrap) <= truncwidth)
        {
            return s1;
        }
        int newWidth = truncwidth - stringWidthOf(font, ellipsis, wordwrap);
        char a[] = s1.toCharArray();
        int newlen = a.length;
        if(charsWidthOf(font, a, 0, newlen, wordwrap) > newWidth)
        {
            int i = 0;
            int j = 0;
            while(newlen - i > 1)
            {
                j = (newlen + i) / 2;
                if(charsWidthOf(font, a, 0, j, wordwrap) < newWidth)
                {
                    i = j;
                } else
                {
                    newlen = j;
                }
            }
            if(charsWidthOf(font, a, 0, j, wordwrap) > newWidth)
            {
                j = i;
            }
            newlen = j;
        }
        return joinParts(s1.substring(0, newlen), ellipsis);
    }

    // -------------------------------------------------
    //      Функция обрезания строки за исключением обоих концов.
    // -------------------------------------------------
    public static String abbreviateMiddle(String s, int maxLength)
    {
        if(s.length() <= maxLength)
        {
            return s;
        }
        int i = 2;
        int j = 5;
        StringBuffer strbuf = new StringBuffer(s);
        int k = -1;
        while(strbuf.length() + j > maxLength)
        {
            k = strbuf.length() >> 1;
            if(k > i)
            {
                strbuf.delete(k - i, k);
            } else
            {
                break;
            }
        }

        if(k != -1)
        {
            strbuf.insert(k - i, "...");
        }
        return strbuf.toString();
    }

    // --------------------------------------------------------
    //      Функция обрезания строки по ширине графическим шрифтом.
    // --------------------------------------------------------
    public static String abbreviateMiddleToWidth(Font font, String s, int i)
    {
        if(s == null)
        {
            return "";
        }
        if(stringWidthOf(font, s, false) <= i)
        {
            return s;
        }
        int j = stringWidthOf(font, ".....", false);
        int k = 2;
        StringBuffer strbuf = new StringBuffer(s);
        int l = -1;
        while(stringWidthOf(font, strbuf.toString(), false) + j > i)
        {
            l = strbuf.length() >> 1;
            if(l > k)
            {
                strbuf.delete(l - k, l);
            } else
            {
                break;
            }
        }

        if(l != -1)
        {
            strbuf.insert(l - k, "...");
        }
        return strbuf.toString();
    }

    // ----------------------------------------------
    //      Тихий разбор числ с возвратом числа по умолчанию.
    // ----------------------------------------------
    public static int parseIntOrDefault(String s, int defInt)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (Exception e)
        {
            return defInt;
        }
    }

    // ----------------------------------------------
    //      Тихий разбор числ с возвратом числа по умолчанию.
    // ----------------------------------------------
    public static final int parseNumberOrDefault(String str, int defVal)
    {
        if (str == null || str.length() == 0) return defVal;
        boolean flag = false;
        if ((flag = str.startsWith("0x")))
            str = str.substring(2);
        else if ((flag = str.startsWith("#")))
            str = str.substring(1);

        try
        {
          if (!flag) defVal = Integer.parseInt(str);
          else defVal = (int)Long.parseLong(str, 16);
        }
        catch (Exception e) {}

        return defVal;
    }

    // ----------------------------------------------
    //      Тихий разбор числ с возвратом числа по умолчанию.
    // ----------------------------------------------
    public static long parseLongOrDefault(String s, long defLong)
    {
        try
        {
            return Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            return defLong;
        }
    }


    // -------------------------------------------------
    //      Функция установки текущего экрана.
    // -------------------------------------------------
    public static void setCurrentDisplay(Displayable displayable)
    {
        if (displayable == null) displayable = BrowserCanvas.instance2;

        if (displayable instanceof Canvas)
        {
            TimerTask timertask = BrowserCanvas.instance2.idleTask;
            try {
                timertask.cancel();
            }catch( Throwable e )
            {
            }
            RecordUtil.resumeLight();
            if (RecordUtil.fullScreenActive)
            {
                ((Canvas)displayable).setFullScreenMode(RecordUtil.autoScroll);
            }

        }
        else
        {
            if (RecordUtil.fullScreenActive && BrowserCanvas.instance2.display.getCurrent() instanceof Canvas)
            {
                ((Canvas)BrowserCanvas.instance2.display.getCurrent()).setFullScreenMode(false);
            }
            flashBacklightContinuous();
        }

        if (BrowserCanvas.instance2.display.getCurrent() != displayable)
        {
            BrowserCanvas.instance2.display.setCurrent(displayable);
        }
        else
        {
            BrowserCanvas.instance2.repaint();
        }
    }

}
