/*
 * Represents a slash-separated repository path as an array of raw byte segments, with ROOT as the
 * path of no segments. Paths are built from strings or bytes and combined through append,
 * getParent, getRelativePathOf and instantChild. Ancestry checks compare whole segments. Equality
 * and hashing compare segment bytes, while ordering follows git's path order on the joined bytes.
 */
package org.tmatesoft.git.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.util.Paths;
import org.eclipse.jgit.util.RawParseUtils;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;

public class GxPath implements Comparable<GxPath> {

    /**
     * The only shape with zero segments; isRoot, the ancestry checks and append all treat it
     * specially.
     */
    public static final GxPath ROOT = new GxPath(new byte[][]{});

    /*
     * static constructors
     */

    @NotNull
    public static GxPath create(@NotNull String path) {
        if (path.length() == 0) {
            return ROOT;
        }

        // Segments are encoded with git's default charset; "a//b" yields an empty middle segment.
        final String[] stringSegments = path.split("/");
        final byte[][] segments = Arrays.stream(stringSegments)
            .map(Constants::encode)
            .toArray(byte[][]::new);
        return new GxPath(segments);
    }

    @NotNull
    public static GxPath create(@NotNull byte[] path, int offset, int length) {
        if (length == 0) {
            return ROOT;
        }

        int segmentStart = offset;
        final List<byte[]> segmentsList = new ArrayList<>();
        // The extra pass with i equal to length closes the last segment. For "a/b", one segment
        // ends at the slash and one at the end, giving ["a", "b"].
        for (int i = 0; i <= length; i++) {
            if (i == length || path[i + offset] == '/') {
                final int segmentEnd = i + offset;
                final byte[] segment = new byte[segmentEnd - segmentStart];
                System.arraycopy(path, segmentStart, segment, 0, segment.length);
                segmentsList.add(segment);
                segmentStart = segmentEnd + 1;
            }
        }
        final byte[][] segments = segmentsList.toArray(new byte[segmentsList.size()][]);
        return new GxPath(segments);
    }

    @NotNull
    public static GxPath create(@NotNull byte[] path) {
        return create(path, 0, path.length);
    }

    /**
     * Rejects a leading slash, a trailing slash and doubled slashes; the empty path is accepted.
     */
    public static boolean hasCorrectFormat(@NotNull byte[] path) {
        if (path.length == 0) {
            return true;
        } else if (path[0] == '/') {
            return false;
        } else if (path[path.length - 1] == '/') {
            return false;
        }

        for (int i = 0; i < path.length; i++) {
            if (path[i] == '/') {
                // Reading past the slash is within bounds because a trailing slash was already
                // rejected.
                if (path[i + 1] == '/') {
                    return false;
                }
                // Skips the byte just checked, which is known not to be a slash.
                ++i;
            }
        }
        return true;
    }

    /*
     * internals
     */

    private final byte[][] segments;

    private GxPath(byte[][] segments) {
        this.segments = segments;
    }

    /*
     * public API
     */

    public boolean isRoot() {
        return this.segments.length == 0;
    }

    @NotNull
    public GxPath getParent() throws GxException {
        if (isRoot()) {
            // The root has no parent, which is reported through GxAssert.fail.
            GxAssert.fail("Unable to get parent of a root path");
            return null;
        }

        GxAssert.assertTrue(this.segments.length > 0);

        final byte[][] segments = new byte[this.segments.length - 1][];
        System.arraycopy(this.segments, 0, segments, 0, segments.length);

        return new GxPath(segments);
    }

    /**
     * Returns the last segment as a one-segment path; the root returns itself.
     */
    public GxPath getName() {
        if (isRoot()) {
            return this;
        }

        GxAssert.assertTrue(segments.length > 0);
        final byte[] lastSegment = segments[segments.length - 1];
        return createSingleSegmentPath(lastSegment);
    }

    /**
     * With strict set, a path is not its own ancestor. ROOT is an ancestor of every path, and a
     * strict ancestor of every non-root path. Whole segments are compared, so "a/b" is not an
     * ancestor of "a/bc".
     */
    public boolean isAncestorOf(
        @NotNull GxPath path,
        boolean strict
    ) {
        if (segments.length > path.segments.length) {
            return false;
        }

        if (segments.length == 0) {
            return path.segments.length != 0 || !strict;
        } else if (segments.length == path.segments.length && strict) {
            return false;
        }

        for (int i = 0; i < segments.length; i++) {
            if (!Arrays.equals(segments[i], path.segments[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Strips this path's segments from the front, so "a" applied to "a/b/c" gives "b/c", and a
     * path applied to itself gives ROOT.
     */
    @NotNull
    public GxPath getRelativePathOf(@NotNull GxPath path) {
        GxAssert.assertTrue(isAncestorOf(path, false));

        if (this.segments.length == 0) {
            return path;
        } else if (this.segments.length == path.segments.length) {
            return ROOT;
        }

        final byte[][] segments = new byte[path.segments.length - this.segments.length][];
        System.arraycopy(path.segments, this.segments.length, segments, 0, segments.length);
        return new GxPath(segments);
    }

    @NotNull
    public GxPath append(@NotNull GxPath path) {
        // Appending to or with ROOT returns the other operand itself.
        if (isRoot()) {
            return path;
        } else if (path.isRoot()) {
            return this;
        }

        final byte[][] segments = new byte[this.segments.length + path.segments.length][];
        System.arraycopy(this.segments, 0, segments, 0, this.segments.length);
        System.arraycopy(path.segments, 0, segments, this.segments.length, path.segments.length);
        return new GxPath(segments);
    }

    @NotNull
    public GxPath[] splitIntoSegments() {
        if (isRoot()) {
            return new GxPath[]{};
        }

        return Arrays.stream(segments)
            .map(GxPath::createSingleSegmentPath)
            .toArray(GxPath[]::new);
    }

    /*
     * relative to the current path
     */
    @NotNull
    public GxPath instantChild(@NotNull GxPath descendantPath) {
        GxAssert.assertTrue(isAncestorOf(descendantPath, true));
        GxAssert.assertTrue(descendantPath.segments.length > 0);

        return createSingleSegmentPath(descendantPath.segments[segments.length]);
    }

    @NotNull
    private static GxPath createSingleSegmentPath(@NotNull byte[] segment) {
        return new GxPath(new byte[][]{segment});
    }

    /*
     * jgit methods
     */

    @NotNull
    public byte[] toByteArray() {
        if (isRoot()) {
            return new byte[]{};
        } else if (segments.length == 1) {
            return segments[0];
        }

        int totalLength = 0;
        for (byte[] segment : segments) {
            totalLength += segment.length;
        }
        // Adds one separator byte between each pair of segments, so ["ab", "c"] needs 4 bytes.
        totalLength += (segments.length - 1);
        final byte[] byteArray = new byte[totalLength];
        System.arraycopy(segments[0], 0, byteArray, 0, segments[0].length);
        int offset = segments[0].length;
        for (int i = 1; i < segments.length; i++) {
            byteArray[offset] = '/';
            System.arraycopy(segments[i], 0, byteArray, offset + 1, segments[i].length);
            offset += segments[i].length + 1;
        }
        return byteArray;
    }

    /*
     * object techs
     */

    @Override
    @NotNull
    public String toString() {
        if (isRoot()) {
            return "";
        }

        GxAssert.assertTrue(segments.length > 0);
        final StringBuilder stringBuilder = new StringBuilder(toString(segments[0]));
        for (int i = 1; i < segments.length; i++) {
            stringBuilder.append('/');
            stringBuilder.append(toString(segments[i]));
        }
        return stringBuilder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxPath)) return false;
        GxPath gxPath = (GxPath) o;
        return Arrays.deepEquals(segments, gxPath.segments);
    }

    @Override
    public int compareTo(@NotNull GxPath o) {
        if (o == this) {
            return 0;
        }

        final byte[] rawName1 = toByteArray();
        final byte[] rawName2 = o.toByteArray();
        // Both paths are compared with mode 0, so they are ordered as plain files, with no
        // tree-style trailing slash.
        return Paths.compare(
            rawName1, 0,
            rawName1.length, 0,
            rawName2, 0,
            rawName2.length, 0
        );
    }

    @Override
    public int hashCode() {
        // Hashes segment contents, matching equals, so equal paths can be used as map keys.
        return Arrays.deepHashCode(segments);
    }

    /*
     * private
     */

    private static String toString(@NotNull byte[] path) {
        return toString(path, 0, path.length);
    }

    public static String toString(@NotNull byte[] path, int offset, int length) {
        // Decodes the bytes from offset up to offset plus length using git's default charset.
        return RawParseUtils.decode(Constants.CHARSET, path, offset, offset + length);
    }
}
