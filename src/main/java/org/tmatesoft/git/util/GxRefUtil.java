/*
 * Converts a GxPath to a string usable as a git ref name and back. encodePath escapes each segment
 * with encodeString and joins them with '/', so the separators stay literal. decodePath splits on
 * '/' and URL-decodes each piece. Characters that git refs or Windows file names forbid are
 * percent-encoded, as are the cases set by position: a leading, trailing or doubled '.', "@{", and
 * a ".lock" ending. The root path and the empty string map to each other.
 */
package org.tmatesoft.git.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxException;

public class GxRefUtil {

    @NotNull
    public static String encodePath(@NotNull GxPath path) {
        // The root is returned as the empty string, which is what decodePath maps back to the
        // root.
        if (path.isRoot()) {
            return "";
        }

        final GxPath[] segments = path.splitIntoSegments();
        final StringBuilder refBuilder = new StringBuilder();
        for (GxPath segment : segments) {
            refBuilder.append(encodeString(segment.toString()));
            refBuilder.append('/');
        }

        // Drops the '/' appended after the last segment; for segments "a" and "b" the builder
        // holds "a/b/" and becomes "a/b".
        refBuilder.deleteCharAt(refBuilder.length() - 1);

        return refBuilder.toString();
    }

    @NotNull
    public static GxPath decodePath(@NotNull String refEncodedPath) {
        if (refEncodedPath.length() == 0) {
            return GxPath.ROOT;
        }

        // String.split drops trailing empty strings, so "a/b/" yields the same two segments as
        // "a/b".
        final String[] segments = refEncodedPath.split("/");
        final StringBuilder pathBuilder = new StringBuilder();
        for (String segment : segments) {
            // Each segment is decoded on its own; URLDecoder turns '+' into a space, which is why
            // encodeString always escapes a literal '+'.
            pathBuilder.append(decodeString(segment));
            pathBuilder.append('/');
        }

        pathBuilder.deleteCharAt(pathBuilder.length() - 1);

        return GxPath.create(pathBuilder.toString());
    }

    public static boolean isAscii(char c) {
        return c < 128;
    }

    // Percent-encodes every character that is not allowed in a git ref name
    // or in a Windows file name; '*' and '.' are encoded manually.
    @NotNull
    private static String encodeString(@NotNull final String s) {
        final StringBuilder encodedString = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (shouldBeEncoded(s, i, c)) {
                final String encodedChar;
                if (canBeEncodedByUrlEncoder(c)) {
                    try {
                        // URLEncoder writes non-ASCII characters as their UTF-8 bytes, e.g. 'é'
                        // becomes "%C3%A9"; a surrogate pair is encoded as one character.
                        final int end = i + Character.charCount(s.codePointAt(i));
                        encodedChar = URLEncoder.encode(s.substring(i, end), "UTF-8");
                        // Moves i to the last char consumed, so the loop's ++i skips the low
                        // surrogate instead of encoding it a second time.
                        i = end - 1;
                    } catch (UnsupportedEncodingException e) {
                        throw new GxInvalidUrlException(e, s);
                    }
                } else {
                    encodedChar = manuallyEncode(c);
                }
                encodedString.append(encodedChar);
            }
            else {
                encodedString.append(c);
            }
        }

        return encodedString.toString();
    }

    @NotNull
    private static String decodeString(@NotNull final String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (IllegalArgumentException e) {
            throw new GxInvalidUrlException(e, s);
        }
        catch (UnsupportedEncodingException e) {
            throw GxException.wrap(e);
        }
    }

    protected static boolean shouldBeEncoded(final String s, final int i, final char c) {
        return shouldBeEncoded(c) || !isWindowsValidFilenameChar(c) || shouldBeEncodedInContext(s, i, c);
    }

    private static boolean shouldBeEncodedInContext(final String s, final int i, final char c) {
        if (c == '.' && i == 0) {
            // can't start with .
            return true;
        }
        if (c == '.' && i == s.length() - 1) {
            // can't end with .
            return true;
        }
        // Only the first dot of a ".." run is escaped: "a..b" becomes "a%2E.b", which already
        // breaks up the pair.
        if (c == '.' && isNextCharacter(s, i, '.')) {
            return true;
        }
        if (c == '@' && isNextCharacter(s, i, '{')) {
            return true;
        }
        // Marks only the dot of a trailing ".lock": for "x.lock" (length 6) the check fires at i
        // == 1, giving "x%2Elock".
        if (s.endsWith(".lock") && i == s.length() - ".lock".length()) {
            // can't end with .lock
            return true;
        }
        return false;
    }

    private static boolean isNextCharacter(final String s, final int i, final char c) {
        return i + 1 < s.length() && s.charAt(i + 1) == c;
    }

    protected static boolean shouldBeEncoded(final char c) {
        // Besides git-forbidden characters, '%' and '+' are escaped because URLDecoder would
        // otherwise alter them on the way back; ';' and DEL (0x7F) are escaped as well.
        return !isValidGitRefChar(c) || (c == ';' || c == '%' || c == '+' || c == 0x7F);
    }

    private static boolean isValidGitRefChar(char c) {
        if (!isAscii(c)) {
            return false;
        }

        // Values up to 32 cover the control characters and the space.
        if (c <= 32 || c == '~' || c == '^' || c == ':' || c == '\\' || c == '?' || c == '[' || c == '*') {
            return false;
        }

        return true;
    }

    private static boolean isWindowsValidFilenameChar(char c) {
        if (c == '\\' || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|' || c == '`') {
            return false;
        }

        return true;
    }

    protected static boolean canBeEncodedByUrlEncoder(final char c) {
        // URLEncoder leaves '*' and '.' unchanged, so these two go through manuallyEncode instead.
        return !(c == '*' || c == '.');
    }

    protected static String manuallyEncode(final char c) {
        switch (c) {
            case '*':
                return "%2A";
            case '.':
                return "%2E";
            default:
                return String.valueOf(c);
        }
    }

}
