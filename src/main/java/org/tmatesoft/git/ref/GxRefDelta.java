/*
 * Represents one ref change as a name plus old and new object ids, with the zero id standing for
 * an absent ref, and converts it to and from the one-line text form "<old> <new> <name>". The
 * parse methods take a whole string, a list of lines or a byte stream, run every line through
 * parseRefDelta and skip the lines it rejects. asRawString writes the same form back, one delta
 * per line. The classification methods compare the ids against ObjectId.zeroId(), and
 * toReceiveCommand hands the delta to JGit's receive machinery.
 */
package org.tmatesoft.git.ref;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

public class GxRefDelta implements Serializable {
    /**
     * Two groups of exactly 40 lowercase hex digits separated by whitespace, then the rest of the
     * line as the ref name; uppercase or abbreviated ids do not match.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+([0-9a-f]{40})\\s+(.+)$");
    @NotNull
    private final String refName;
    @NotNull
    private final ObjectId oldObjectId;
    @NotNull
    private final ObjectId newObjectId;

    public GxRefDelta(@NotNull String refName, @NotNull ObjectId oldObjectId, @NotNull ObjectId newObjectId) {
        this.refName = refName;
        // copy() yields an immutable ObjectId, so a mutable id passed in cannot later change this
        // delta.
        this.oldObjectId = oldObjectId.copy();
        this.newObjectId = newObjectId.copy();
    }

    @NotNull
    public static String asRawString(@NotNull List<GxRefDelta> refDeltas) {
        StringBuilder stringBuilder = new StringBuilder();
        for (GxRefDelta refDelta : refDeltas) {
            // Each line uses the toString format, which LINE_PATTERN accepts, so the parse methods
            // can read this output back.
            stringBuilder.append(refDelta.toString()).append('\n');
        }
        return stringBuilder.toString();
    }

    @NotNull
    public static List<GxRefDelta> parseRefDeltas(@NotNull String input) {
        List<GxRefDelta> refDeltas = new ArrayList<>();
        String[] lines = input.split("\n");
        for (String line : lines) {
            GxRefDelta refDelta = parseRefDelta(line);
            if (refDelta != null) {
                refDeltas.add(refDelta);
            }
        }
        return refDeltas;
    }

    @Nullable
    public static GxRefDelta parseRefDelta(String line) {
        // Trimming drops a trailing carriage return, so CRLF input parses the same way. A line
        // that does not match gives null rather than an exception.
        line = line.trim();
        Matcher matcher = LINE_PATTERN.matcher(line);
        boolean foundPattern = matcher.find();
        if (!foundPattern) {
            return null;
        }
        String oldCommitIdString = matcher.group(1);
        String newCommitIdString = matcher.group(2);
        String ref = matcher.group(3);
        ObjectId oldCommitId;
        ObjectId newCommitId;
        try {
            oldCommitId = ObjectId.fromString(oldCommitIdString);
            newCommitId = ObjectId.fromString(newCommitIdString);
        } catch (InvalidObjectIdException e) {
            return null;
        }
        return new GxRefDelta(ref, oldCommitId, newCommitId);
    }

    @NotNull
    public static List<GxRefDelta> parseRefDeltas(@NotNull List<String> lines) {
        List<GxRefDelta> refDeltas = new ArrayList<>();
        for (String line : lines) {
            GxRefDelta refDelta = parseRefDelta(line);
            if (refDelta != null) {
                refDeltas.add(refDelta);
            }
        }
        return refDeltas;
    }

    @NotNull
    public static List<GxRefDelta> parseRefDeltas(InputStream is) throws GxException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        List<GxRefDelta> deltas = new ArrayList<>();
        // Bytes are collected until '\n' and only then decoded and parsed, so bytes after the last
        // newline are discarded when the stream ends; the stream is not closed here.
        while (true) {
            int r;
            try {
                r = is.read();
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
            if (r < 0) {
                break;
            }
            if (r == '\n') {
                String line = new String(buffer.toByteArray(), GxUtil.DEFAULT_ENCODING);
                GxRefDelta refDelta = parseRefDelta(line);
                if (refDelta != null) {
                    deltas.add(refDelta);
                }
                buffer.reset();
                continue;
            }
            buffer.write(r);
        }
        return deltas;
    }

    /**
     * Both ids must be non-zero, though they may be equal. Addition and deletion below each need
     * exactly one zero side, so a delta with both ids zero is none of the three.
     */
    public boolean isRegularUpdate() {
        return !ObjectId.zeroId().equals(oldObjectId) && !ObjectId.zeroId().equals(newObjectId);
    }

    public boolean isAddition() {
        return ObjectId.zeroId().equals(oldObjectId) && !ObjectId.zeroId().equals(newObjectId);
    }

    public boolean isDeletion() {
        return !ObjectId.zeroId().equals(oldObjectId) && ObjectId.zeroId().equals(newObjectId);
    }

    /**
     * Checks whether the delta represents a bogus or erroneous ref change,
     * i.e. both the old and the new object ids are zero.
     * <p>
     * An example of a bogus ref change is a deletion of a ref that never existed.
     */
    public boolean isBogusChange() {
        return isNoChange() && ObjectId.zeroId().equals(newObjectId);
    }

    /**
     * True whenever the ids are equal, including both zero; GxRefMap.diff relies on this to drop
     * unchanged refs.
     */
    public boolean isNoChange() {
        return newObjectId.equals(oldObjectId);
    }

    @NotNull
    public ReceiveCommand toReceiveCommand() {
        // JGit derives the command type from the zero ids: a zero old id means create, a zero new
        // id means delete, otherwise update.
        return new ReceiveCommand(getOldObjectId(), getNewObjectId(), getRefName());
    }

    @NotNull
    public ObjectId getOldObjectId() {
        return oldObjectId;
    }

    @NotNull
    public ObjectId getNewObjectId() {
        return newObjectId;
    }

    @NotNull
    public String getRefName() {
        return refName;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal deltas hash alike.
        int result = refName.hashCode();
        result = 31 * result + oldObjectId.hashCode();
        result = 31 * result + newObjectId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GxRefDelta that = (GxRefDelta) o;
        if (!newObjectId.equals(that.newObjectId)) return false;
        if (!oldObjectId.equals(that.oldObjectId)) return false;
        return refName.equals(that.refName);
    }

    @Override
    public String toString() {
        return oldObjectId.name() + ' ' + newObjectId.name() + ' ' + refName;
    }
}
