/*
 * Compiles the expression once, in the constructor, so a bad pattern throws PatternSyntaxException
 * there and not at match time.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A compiled regular expression. */
public final class TextPattern {
    public final Pattern pattern;

    public TextPattern(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /** Every match of pattern in text, left to right. */
    public static List<String> findAll(TextPattern pattern, CharSequence text) {
        List<String> found = new ArrayList<>();
        Matcher m = pattern.pattern.matcher(text);
        // Matches never overlap, and after an empty match the search moves on, so the loop always
        // ends.
        while (m.find()) {
            found.add(m.group());
        }
        return found;
    }
}
