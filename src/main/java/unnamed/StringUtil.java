package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/** Text helpers: the language file's lines, string replacement and raw resource reading. */
public final class StringUtil {

    /**
     * Decodes UTF-8 data and splits it at '\n' (a trailing '\r' of each line is dropped). Always
     * returns count entries: index 0 is the first line, missing lines are "", extra lines are
     * dropped.
     */
    public static String[] splitLines(byte[] data, int count) {
        String text = "";
        try {
            // Every MIDP platform supports UTF-8. Without it, text stays "" and every line comes
            // out empty.
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        String[] lines = new String[count];
        int n = 0;
        int start = 0;
        // i runs up to text.length so a last line without '\n' is still taken. "a\r\nb" with count
        // 3 gives "a", "b", "".
        for (int i = 0; i <= text.length() && n < count; i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                int end = i;
                if (end > start && text.charAt(end - 1) == '\r') {
                    end--;
                }
                lines[n++] = text.substring(start, end);
                start = i + 1;
            }
        }
        while (n < count) {
            lines[n++] = "";
        }
        return lines;
    }

    /** Replaces every occurrence of from in text with to. */
    public static String replace(String text, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        // from must not be empty: an empty match at start never moves start forward.
        while ((i = text.indexOf(from, start)) >= 0) {
            sb.append(text.substring(start, i)).append(to);
            // The search resumes after the match, so matches don't overlap and the inserted text
            // is never searched: replace("aaa", "aa", "b") gives "ba".
            start = i + from.length();
        }
        return sb.append(text.substring(start)).toString();
    }

    /** Reads the classpath resource at the absolute path fully; null when missing or unreadable. */
    public static byte[] readResource(String path) {
        InputStream in = StringUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads until -1, because a read may return any part of the data.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on success and on read errors alike.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
