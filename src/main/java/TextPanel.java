/*
 * Reads the text between two closing tags in a little-endian UTF-16 resource, splits it into lines
 * and pages that fit a box, and draws one page, or a scrolling view, per call. load runs readText,
 * which fills textBuffer and textLength, and then layoutText, which fills the line and page
 * tables; draw needs both to have run. Line and page numbers in these tables are 1-based. In the
 * text, a backslash followed by 'n' ends a line, and a backslash followed by 'p' also starts a new
 * page.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Pages of text read from a section of a UTF-16 resource, laid out for a box and drawn a page at a
 * time.
 */
public final class TextPanel {
    /**
     * Indexed by the section argument of load; each tag is one character, matched against the name
     * inside a closing tag.
     */
    public static final char[][] sectionNames;
    /**
     * Escape codes read after a backslash: index 0 ends the line, index 1 ends the line and the
     * page.
     */
    public static final char[] lineBreakCodes;
    private char[] textBuffer;
    private int textLength;
    private int pageCount;
    private int lineTotal;
    private int scrollLimit;
    private int textWidth;
    private int textHeight;
    /**
     * Index of each line's first character in textBuffer; lineEnds holds the exclusive end, so an
     * escaped break or a trailing space is left out.
     */
    private int[] lineStarts;
    private int[] lineEnds;
    /**
     * 1-based number of the first line on each page, so page p starts at line pageStartLines[p -
     * 1].
     */
    private int[] pageStartLines;
    private int[] pageBreaks;
    private int charHeight;
    private int textAlign;
    private int scrollPos;
    private int wrapMode;

    static {
        sectionNames = new char[][]{{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}};
        lineBreakCodes = new char[]{'n', 'p'};
    }

    public TextPanel(int fontHeight, int mode) {
        // Line pitch: the font height plus three pixels of gap.
        charHeight = fontHeight + 3;
        wrapMode = mode;
    }

    public final void reset() {
        textLength = 0;
        textBuffer = null;
        lineStarts = null;
        pageStartLines = null;
        // Negative, so the next scrolling draw starts from the bottom again.
        scrollPos = -1;
    }

    public final int getPageCount() {
        return pageCount;
    }

    public final void draw(Graphics graphics, int page, int x, int y) {
        int baseLine = y;
        char[] chars = textBuffer;
        // page is 1-based; lines run from this page's first line to the line before the next
        // page's first line, or to the last line.
        int line = pageStartLines[page - 1];
        int lastLine = page < pageCount ? pageStartLines[page] - 1 : lineTotal;
        Font textFont = graphics.getFont();
        switch (textAlign) {
            case 3:
                // centered
                do {
                    int start = lineStarts[line - 1];
                    int count = lineEnds[line - 1] - start;
                    if (count != 0) {
                        graphics.drawChars(chars, start, count,
                                x + (textWidth - textFont.charsWidth(chars, start, count)) / 2, baseLine,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    baseLine += charHeight;
                } while (line++ < lastLine);
                return;
            case 4: {
                // scrolling credits
                int scrollLine = pageStartLines[0];
                int last = lineTotal;
                int bottom = y + textHeight;
                // Moves the text up one pixel per call; once scrollPos passes scrollLimit +
                // textHeight it restarts at charHeight, so the credits loop.
                scrollPos = scrollPos >= 0 && scrollPos <= scrollLimit + textHeight ? ++scrollPos : charHeight;
                int lineY = bottom - scrollPos;
                graphics.setClip(x, y, textWidth, textHeight);
                do {
                    int start = lineStarts[scrollLine - 1];
                    int count = lineEnds[scrollLine - 1] - start;
                    // Only lines that reach into the box are drawn; the clip trims the ones cut by
                    // its top or bottom edge.
                    if (count != 0 && lineY > y - charHeight && lineY < bottom) {
                        graphics.drawChars(chars, start, count,
                                x + (textWidth - textFont.charsWidth(chars, start, count)) / 2, lineY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += charHeight;
                } while (scrollLine++ < last);
                return;
            }
            default:
                do {
                    int start = lineStarts[line - 1];
                    int count = lineEnds[line - 1] - start;
                    if (count != 0) {
                        graphics.drawChars(chars, start, count, x, baseLine, Graphics.TOP | Graphics.LEFT);
                    }
                    baseLine += charHeight;
                } while (line++ < lastLine);
                return;
        }
    }

    private void layoutText(Font textFont, int align, int width, int height) {
        if (textBuffer == null) {
            throw new NullPointerException();
        }
        textWidth = width;
        textHeight = height;
        char[] chars = textBuffer;
        textAlign = align;
        // Fixed capacities: the text must fit in 100 lines and 30 pages.
        int[] starts = new int[100];
        int[] ends = new int[100];
        int[] pages = new int[30];
        int[] breaks = new int[100];
        int lines = 0;
        int pageNum = 0;
        int pos = 0;
        int breakCount = 0;
        int lineWidth = 0;
        // Starting full forces a page to open at the first line; after k lines on a page,
        // usedHeight is fontHeight + k * charHeight. With textHeight 60 and fontHeight 12, a page
        // takes 4 lines: 12 + 3 * 15 = 57 is still under 60.
        int usedHeight = textHeight;
        int length = textLength;
        boolean escaped = false;
        boolean newPage = true;
        if (wrapMode == 0) {
            // wrap at any character
            while (pos < length) {
                starts[lines++] = pos;
                if (usedHeight >= textHeight) {
                    pages[pageNum++] = lines;
                    usedHeight = charHeight - 3;
                    if (newPage) {
                        breaks[breakCount++] = pageNum;
                        newPage = false;
                    }
                }
                // w adds each following character's width, so characters are taken while their
                // running width stays under textWidth; the index is clamped to the last character
                // at the end of the text.
                for (int w = textFont.charWidth(chars[pos]); w < textWidth && pos < length;
                        w += textFont.charWidth(chars[pos < length ? pos : length - 1])) {
                    if (chars[pos++] == '\\') {
                        char code = chars[pos];
                        if (code == lineBreakCodes[0]) {
                            pos++;
                            escaped = true;
                            break;
                        }
                        if (code == lineBreakCodes[1]) {
                            pos++;
                            escaped = true;
                            // Marks the page as full, so the next line opens a new page and is
                            // also recorded in breaks.
                            usedHeight = textHeight;
                            newPage = true;
                            break;
                        }
                    }
                }
                // An escaped break leaves out the backslash and its code.
                ends[lines - 1] = escaped ? pos - 2 : pos;
                escaped = false;
                usedHeight += charHeight;
            }
        } else {
            // wrap at word boundaries
            int wordStart = 0;
            int lineEnd = 0;
            int wordWidth = 0;
            while (pos < length) {
                // wordStart is where the word being scanned began; it becomes the start of the
                // next line.
                starts[lines++] = wordStart;
                if (usedHeight >= textHeight) {
                    pages[pageNum++] = lines;
                    usedHeight = charHeight - 3;
                    if (newPage) {
                        breaks[breakCount++] = pageNum;
                        newPage = false;
                    }
                }
                while (pos < length) {
                    char c = chars[pos++];
                    if (c == '\\') {
                        char code = chars[pos];
                        if (code == lineBreakCodes[0]) {
                            pos++;
                            escaped = true;
                            wordStart = pos;
                            lineEnd = pos - 2;
                            lineWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                        if (code == lineBreakCodes[1]) {
                            pos++;
                            usedHeight = textHeight;
                            escaped = true;
                            newPage = true;
                            wordStart = pos;
                            lineEnd = pos - 2;
                            lineWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                    } else if (c == ' ' || pos >= length) {
                        // The word that has just ended does not fit: it goes to the next line as
                        // that line's width, and pos steps back so the space or last character is
                        // read again there.
                        if (lineWidth + wordWidth > textWidth) {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            pos--;
                            break;
                        }
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        // The word fits; the line now ends before the space, and the next word
                        // starts after it.
                        wordStart = pos;
                        lineEnd = pos - 1;
                    }
                    // Adds the width of the character at pos, the next one to be read, clamped to
                    // the last character.
                    wordWidth += textFont.charWidth(chars[pos < length ? pos : length - 1]);
                }
                // The text ran out without a break, so the last line reaches the end of the text.
                if (pos >= length && !escaped) {
                    lineEnd = length;
                }
                escaped = false;
                ends[lines - 1] = lineEnd;
                usedHeight += charHeight;
            }
        }
        lineStarts = new int[lines];
        System.arraycopy(starts, 0, lineStarts, 0, lines);
        lineEnds = new int[lines];
        System.arraycopy(ends, 0, lineEnds, 0, lines);
        pageStartLines = new int[pageNum];
        System.arraycopy(pages, 0, pageStartLines, 0, pageNum);
        pageBreaks = new int[breakCount];
        System.arraycopy(breaks, 0, pageBreaks, 0, breakCount);
        lineTotal = lines;
        pageCount = pageNum;
        // Scroll distance at which every line has passed the top of the box, plus ten pixels.
        scrollLimit = charHeight * lines + 10;
    }

    public final void load(String path, int section, Font textFont, int align, int width, int height) {
        readText(path, section, null);
        layoutText(textFont, align, width, height);
    }

    // copies the text between two closing tags named after the section
    private void readText(String path, int section, String insertion) {
        try {
            // Data is read as two-byte characters by readChar; an I/O failure is rethrown below as
            // IllegalArgumentException.
            DataInputStream in = new DataInputStream(TextPanel.class.getResourceAsStream(path));
            int tagLength = sectionNames[section].length;
            char[] tag;
            // Section 5's tag is its letter followed by the insertion string.
            if (section == 5) {
                int baseLength = tagLength;
                tag = new char[tagLength += insertion.length()];
                System.arraycopy(sectionNames[section], 0, tag, 0, baseLength);
                char[] extra = insertion.toCharArray();
                System.arraycopy(extra, 0, tag, baseLength, extra.length);
            } else {
                tag = new char[tagLength];
                System.arraycopy(sectionNames[section], 0, tag, 0, tagLength);
            }
            char[] tagBuffer = new char[10];
            char[] text = new char[1024];
            int tagPos = 0;
            int textPos = 0;
            boolean inSection = false;
            boolean sectionEnd = false;
            boolean hasText = false;
            // the first character is skipped
            readChar(in);
            try {
                while (true) {
                    char c;
                    // Carriage returns and line feeds are dropped; line breaks in the text come
                    // only from escape codes.
                    if ((c = readChar(in)) != '\n' && c != '\r') {
                        if (c == '<') {
                            if ((c = readChar(in)) == '/') {
                                do {
                                    tagBuffer[tagPos++] = readChar(in);
                                } while (tagBuffer[tagPos - 1] != '>');
                                // tagPos drops the '>'. A tag counts only if its length and every
                                // character match; the first match opens the section, the second
                                // ends it.
                                if (--tagPos == tagLength) {
                                    for (int i = 0; i < tagPos; i++) {
                                        if (tagBuffer[i] != tag[i]) {
                                            tagPos = 0;
                                            break;
                                        }
                                    }
                                    if (tagPos != 0) {
                                        if (inSection) {
                                            sectionEnd = true;
                                        } else {
                                            inSection = true;
                                        }
                                    }
                                }
                                tagPos = 0;
                            }
                        } else if (inSection) {
                            hasText = true;
                        }
                        // Text is kept from the first character after the opening tag that does
                        // not begin with '<', and reading stops at the closing tag. If the file
                        // ends first, whatever was read up to then is kept.
                        if (inSection && hasText) {
                            if (sectionEnd) {
                                break;
                            }
                            text[textPos++] = c;
                        }
                    }
                }
            } catch (EOFException e) {
            }
            in.close();
            // The old buffer is released before the new one is allocated, so its memory can be
            // reclaimed.
            textBuffer = null;
            textLength = textPos;
            textBuffer = new char[textLength];
            System.arraycopy(text, 0, textBuffer, 0, textLength);
            System.gc();
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    // little-endian 16 bit character
    private static char readChar(DataInputStream in) throws IOException {
        int low = in.read();
        int high = in.read();
        // Either read returns -1 at end of stream, which makes the OR negative, so a lone trailing
        // byte also ends the text.
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (char) ((high << 8) + (low << 0));
    }
}
