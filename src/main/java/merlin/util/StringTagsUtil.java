package merlin.util;

import inferno.data2.PredefTag;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.PredefTags;

import thunderheadeng.util.Filters;

/**
 * Helpers for tag strings: splitting and validating user-entered tag lists and joining them back
 * for display.
 */
public class StringTagsUtil {
    /**
     * Built once in the static initializer below; holds the names from both predefined tag enums,
     * sorted case-insensitively.
     */
    private static final Set<String> DEFAULT_PREDEF_TAGS;

    public static Set<String> getDefaultPredefTags() {
        return DEFAULT_PREDEF_TAGS;
    }

    /**
     * Accepts a string only if it parses to exactly one tag equal to the input, so text containing
     * separators, upper case, padding or a reserved name is rejected.
     */
    public static Predicate<String> getValidTagNamePredicate() {
        return (String s) -> {
            try {
                Set<String> parsedTags = StringTagsUtil.parse(s, true, false, getDefaultPredefTags());
                if (parsedTags.isEmpty()) {
                    return false;
                }
                if (parsedTags.size() > 1) {
                    return false;
                }
                if (parsedTags.size() == 1) {
                    // Comparing with the raw input catches case changes: "Foo" parses to "foo",
                    // which differs, so it fails.
                    return parsedTags.iterator().next().equals(s);
                }
                // Unreachable: the three checks above cover every possible set size.
                assert false;
                return true;
            } catch (ParseException e) {
                return false;
            }
        };
    }

    private static final RejectReservedForFutureUse REJECT_RESERVED = new RejectReservedForFutureUse();
    
    /**
     * Tag starting with "pf_" are reserved for our use in the future.
     */
    private static final class RejectReservedForFutureUse implements Predicate<String> {
        @Override
        public boolean test(String t) {
            return !t.startsWith("pf_");
        }

        @Override
        public String toString() {
            return String.format(Intl.intl("Tags must not start with \"%s\"."), "pf_");
        }
    }

    /**
     * Parses a set of tags from a text string. Results will always be lower case.
     *
     * @param text         The input text to parse.
     * @param allowEmpty   If false, the parsed result must have at least one
     *                     tag (and therefore input text must not contain only
     *                     whitespace).
     * @param allowPredefs If false, {@code predefTags} and other reserved
     *                     tags cannot be used.
     * @param predefTags   Set of predefined tags (rejected and listed in error messages).
     * @return A lower case version of each tag in the input, with duplicates
     * removed. May be empty (unless {@code allowEmpty} is false).
     * @throws ParseException if a bad tag is found. See message for details.
     */
    public static Set<String> parse(String text, boolean allowEmpty, boolean allowPredefs, Set<String> predefTags)
            throws ParseException {
        // Any run of spaces, commas or semicolons separates tags, so "a,,b ; c" gives a, b, c. A
        // leading separator yields an empty first piece, which the filter drops.
        List<String> tags = Stream.of(text.split("[ ,;]+"))
                .map(s -> s.trim().toLowerCase(Locale.ROOT))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(() -> new ArrayList<>()));
        if (!allowEmpty && tags.isEmpty()) {
            throw new ParseException(Intl.intl("At least one tag must be specified."), 0);
        }
        if (!allowPredefs) {
            // A tag passes only if it is neither in predefTags nor prefixed with "pf_".
            Predicate<String> filter = Filters.<String>reject(predefTags).and(REJECT_RESERVED);
            Optional<String> badTag = tags.stream().filter(filter.negate()).findFirst();
            if (badTag.isPresent()) {
                String message;
                // The prefix rule is checked first, so a tag that is both predefined and prefixed
                // gets the prefix message.
                if (!REJECT_RESERVED.test(badTag.get())) {
                    message = REJECT_RESERVED.toString();
                } else {
                    message = String.format(Intl.intl("The following tags are reserved:\n    %s"),
                            String.join("\n    ", predefTags));
                }
                // The tag has been lower-cased, so if the input used upper case this search can
                // return -1 as the offset.
                int offset = text.indexOf(badTag.get());
                throw new ParseException(message, offset);
            }
        }
        if (tags.isEmpty()) {
            return Collections.emptySet();
        }
        // Duplicates collapse here in input order; a list with a single entry skips building a
        // LinkedHashSet.
        if (tags.size() == 1) {
            return Collections.singleton(tags.get(0));
        }
        return new LinkedHashSet<>(tags);
    }

    /**
     * String representation of tags.
     * @param val A non-null collection of tags.
     * @return tags joined by just a space.
     */
    public static String format(Set<String> val) {
        // The space separator makes the result parse back to the same tags.
        return String.join(" ", val);
    }

    static {
        // Sorting before collecting into a LinkedHashSet keeps that order when the set is
        // iterated, as in the reserved-tags message.
        DEFAULT_PREDEF_TAGS = Stream.concat(Stream.of(PredefTags.values()).map(t -> t.name),
                Stream.of(PredefTag.values()).map(t -> t.name))
                .sorted((t1, t2) -> t1.compareToIgnoreCase(t2))
                .collect(Collectors.toCollection(() -> new LinkedHashSet<>()));
    }
}
