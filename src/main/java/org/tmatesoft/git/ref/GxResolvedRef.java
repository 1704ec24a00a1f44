/*
 * Immutable pairing of a ref name with the object id it points to, built either from a JGit Ref or
 * from a text line of the form "<hex id> <name>". Equality and hashing use both fields. toString()
 * writes the same layout that fromString() reads, so a value survives a round trip through text.
 */
package org.tmatesoft.git.ref;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxException;

public class GxResolvedRef {
    @NotNull private final String name;
    @NotNull private final ObjectId objectId;

    public GxResolvedRef(@NotNull String name, @NotNull ObjectId objectId) {
        this.name = name;
        this.objectId = objectId;
    }

    public static GxResolvedRef fromRef(Ref ref) {
        return new GxResolvedRef(ref.getName(), ref.getObjectId());
    }

    @NotNull
    public static GxResolvedRef fromString(@NotNull String line) throws GxException {
        // The line must be at least long enough to hold a full hex id, one separator and the
        // "refs/" prefix. Anything shorter is rejected before substring() could fail.
        if (line.length() < Constants.OBJECT_ID_STRING_LENGTH + " refs/".length()) {
            throw new GxException("Invalid name line: %s", line);
        }
        try {
            final ObjectId objectId = ObjectId.fromString(line.substring(0, Constants.OBJECT_ID_STRING_LENGTH));
            // Skips exactly one character after the id without checking that it is a space, then
            // trims the rest to get the name.
            final String ref = line.substring(Constants.OBJECT_ID_STRING_LENGTH + " ".length()).trim();
            if (!ref.startsWith("refs/")) {
                throw new GxException("Invalid name line, name does not start with 'refs/': %s", line);
            }
            return new GxResolvedRef(ref, objectId);
        } catch (IllegalArgumentException iae) {
            throw GxException.wrap(iae);
        }
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public ObjectId getObjectId() {
        return objectId;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + objectId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final GxResolvedRef that = (GxResolvedRef) o;

        return name.equals(that.name)
                && objectId.equals(that.objectId);
    }

    @Override
    public String toString() {
        // Id first, then a space, then the name: the layout fromString() parses.
        return objectId.name() + ' ' + name;
    }
}
