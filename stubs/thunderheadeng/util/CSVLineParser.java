// Small replacement of the vendor class thunderheadeng.util.CSVLineParser, written from its callers.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Splits a line into tokens at delimiter characters. Runs of delimiters separate once. Quote
 * characters group text that holds delimiters: a quote string of one character opens and closes
 * with that character, a longer one is a list of open/close pairs ("\"\"()" groups with double
 * quotes and with parentheses, which nest). An escape character makes the next character plain.
 */
public class CSVLineParser {
    /** Option: keep a token that is empty but was quoted (""). */
    public static final int KEEP_EMPTY_QUOTED = 1;
    /** Option: keep the quote characters and escapes in the tokens. */
    public static final int KEEP_QUOTES = 2;
    /** Option: every delimiter separates (empty fields are kept) and tokens are trimmed (CSV). */
    public static final int EACH_DELIMITER = 4;

    public static List<String> parse(String line, String delims, String quotes) {
        return parse(new ArrayList<>(), line, delims, "", quotes, null, null, 0);
    }

    /** Also sets the bit of each token that was quoted. */
    public static List<String> parse(String line, String delims, String quotes, BitSet quotedVals) {
        return parse(new ArrayList<>(), line, delims, "", quotes, quotedVals, null, 0);
    }

    /** Tokens are trimmed of the whitespace characters. */
    public static List<String> parse(String line, String delims, String whitespace, String quotes, BitSet quotedVals,
            Character escape, int options) {
        return parse(new ArrayList<>(), line, delims, whitespace, quotes, quotedVals, escape, options);
    }

    /** Adds the tokens to the list and returns it. */
    public static List<String> parse(List<String> out, String line, String delims, String quotes, BitSet quotedVals,
            Character escape, int options) {
        return parse(out, line, delims, "", quotes, quotedVals, escape, options);
    }

    private static List<String> parse(List<String> out, String line, String delims, String whitespace, String quotes,
            BitSet quotedVals, Character escape, int options) {
        if (line == null)
            return out;
        String opens, closes;
        if (quotes == null || quotes.isEmpty()) {
            opens = closes = "";
        } else if (quotes.length() == 1) {
            opens = closes = quotes;
        } else {
            StringBuilder o = new StringBuilder(), c = new StringBuilder();
            for (int i = 0; i + 1 < quotes.length(); i += 2) {
                o.append(quotes.charAt(i));
                c.append(quotes.charAt(i + 1));
            }
            opens = o.toString();
            closes = c.toString();
        }
        boolean keepQuotes = (options & KEEP_QUOTES) != 0;
        boolean keepEmptyQuoted = (options & KEEP_EMPTY_QUOTED) != 0;
        boolean eachDelim = (options & EACH_DELIMITER) != 0;
        String ws = whitespace == null ? "" : whitespace;

        StringBuilder tok = new StringBuilder();
        boolean quoted = false, started = false;
        int group = -1, depth = 0;
        int n = line.length();
        for (int i = 0; i < n; i++) {
            char ch = line.charAt(i);
            if (escape != null && ch == escape && i + 1 < n) {
                if (keepQuotes)
                    tok.append(ch);
                tok.append(line.charAt(++i));
                started = true;
                continue;
            }
            if (group >= 0) {
                char open = opens.charAt(group), close = closes.charAt(group);
                if (ch == close) {
                    if (open != close && depth > 0) {
                        depth--;
                        tok.append(ch);
                        continue;
                    }
                    group = -1;
                    if (keepQuotes)
                        tok.append(ch);
                } else {
                    if (ch == open && open != close)
                        depth++;
                    tok.append(ch);
                }
                continue;
            }
            int q = opens.indexOf(ch);
            if (q >= 0) {
                group = q;
                depth = 0;
                quoted = true;
                started = true;
                if (keepQuotes)
                    tok.append(ch);
                continue;
            }
            if (delims != null && delims.indexOf(ch) >= 0) {
                if (eachDelim || started || tok.length() > 0)
                    finish(out, tok, quoted, quotedVals, keepEmptyQuoted, eachDelim, ws);
                tok.setLength(0);
                quoted = started = false;
                continue;
            }
            tok.append(ch);
            started = true;
        }
        if (eachDelim || started || tok.length() > 0)
            finish(out, tok, quoted, quotedVals, keepEmptyQuoted, eachDelim, ws);
        return out;
    }

    private static void finish(List<String> out, StringBuilder tok, boolean quoted, BitSet quotedVals,
            boolean keepEmptyQuoted, boolean eachDelim, String ws) {
        String s = tok.toString();
        if (!ws.isEmpty()) {
            int b = 0, e = s.length();
            while (b < e && ws.indexOf(s.charAt(b)) >= 0)
                b++;
            while (e > b && ws.indexOf(s.charAt(e - 1)) >= 0)
                e--;
            s = s.substring(b, e);
        }
        if (s.isEmpty() && !eachDelim && !(quoted && keepEmptyQuoted))
            return;
        if (quoted && quotedVals != null)
            quotedVals.set(out.size());
        out.add(s);
    }
}
