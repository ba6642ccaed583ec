/*
 * Loads sections of /t.txt into a TextPanel and reads back each page by drawing it into a Graphics
 * that records every string passed to drawChars, so line breaks, page breaks, wrapping and a
 * missing section can be checked as plain lists of strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lays out sections of t.txt: H holds "abcdefgh\nabcdefgh x\pthree", S one long sentence, E is missing.
 */
public class TextPanelTest {

    /**
     * Sections are picked by index; LEFT and the 60 px width are passed to load along with the
     * section.
     */
    private static final int H = 0, S = 2, E = 4, LEFT = 1, WIDTH = 60;
    private static Font font;

    /** Keeps the lines that a page draws. */
    private static final class Lines extends Graphics {
        /**
         * Gets one entry per drawChars call, so text drawn through other Graphics calls would not
         * be recorded.
         */
        final List<String> drawn = new ArrayList<String>();

        /**
         * Hands back the emulator's font, the same one the panel is loaded with.
         */
        public Font getFont() {
            return font;
        }

        public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
            drawn.add(new String(data, offset, length));
        }
    }

    @BeforeClass
    public static void startEmulator() {
        Emulator.launch();
        font = Emulator.game.font;
    }

    private static List<String> page(TextPanel panel, int page) {
        Lines g = new Lines();
        // Pages are numbered from 1; the last two arguments are passed as 0, 0.
        panel.draw(g, page, 0, 0);
        return g.drawn;
    }

    @Test
    public void escapesEndLinesAndPages() {
        TextPanel panel = new TextPanel(font.getHeight(), 1);
        panel.load("/t.txt", H, font, LEFT, WIDTH, 100);
        assertEquals(2, panel.getPageCount());
        // the second line starts empty after the break, so "abcdefgh x" fits the 60 px
        assertEquals("[abcdefgh, abcdefgh x]", page(panel, 1).toString());
        assertEquals("[three]", page(panel, 2).toString());
    }

    @Test
    public void wordsWrapWithinTheWidthAndPagesFillTheHeight() {
        TextPanel panel = new TextPanel(font.getHeight(), 1);
        int linesPerPage = 3;
        // The height leaves room for three lines of font height plus 3 px each, and the loop
        // checks that no page draws more than three.
        panel.load("/t.txt", S, font, LEFT, WIDTH, (font.getHeight() + 3) * linesPerPage);
        StringBuilder text = new StringBuilder();
        for (int p = 1; p <= panel.getPageCount(); p++) {
            List<String> lines = page(panel, p);
            assertTrue(lines.size() <= linesPerPage);
            for (String line : lines) {
                assertTrue(line, font.stringWidth(line.trim()) <= WIDTH);
                // Trimmed lines are joined with single spaces, so the whole sentence must come
                // back with no word lost, split or repeated.
                text.append(line.trim()).append(' ');
            }
        }
        // More than one page, so the sentence also runs across a page break.
        assertTrue(panel.getPageCount() > 1);
        assertEquals("the quick brown fox jumps over the lazy dog and keeps on running far away",
                text.toString().trim());
    }

    @Test
    public void aMissingSectionHasNoPages() {
        TextPanel panel = new TextPanel(font.getHeight(), 1);
        panel.load("/t.txt", E, font, LEFT, WIDTH, 100);
        assertEquals(0, panel.getPageCount());
    }
}
