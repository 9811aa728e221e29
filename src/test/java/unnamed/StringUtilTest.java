/*
 * Checks StringUtil: splitLines turns UTF-8 bytes into exactly the requested number of lines, and
 * replace swaps every match.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void splitLinesPadsAndDropsCr() throws Exception {
        String[] lines = StringUtil.splitLines("\u00e9\r\nb\n\nd".getBytes("UTF-8"), 6);
        // The CR before LF is dropped, the empty line is kept, and two blank lines pad the result
        // to six.
        assertArrayEquals(new String[] { "\u00e9", "b", "", "d", "", "" }, lines);
    }

    @Test
    public void splitLinesDropsExtra() throws Exception {
        assertArrayEquals(new String[] { "a", "b" }, StringUtil.splitLines("a\nb\nc".getBytes("UTF-8"), 2));
    }

    @Test
    public void replaceEveryOccurrence() {
        assertEquals("xAByABz", StringUtil.replace("x$S$y$S$z", "$S$", "AB"));
    }
}
