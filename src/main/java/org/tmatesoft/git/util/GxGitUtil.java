/*
 * Static helpers for formatting identities and ref names, hashing bytes, reading and writing
 * blobs, and resolving a commit's tree id. Each I/O failure is rethrown as a GxException.
 * GxException is unchecked, because treeIdByCommit throws it without declaring it.
 */
package org.tmatesoft.git.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

public class GxGitUtil {

    @NotNull
    public static String format(@NotNull PersonIdent person) {
        // Produces the familiar "Name <email>" form.
        return person.getName() + " <" + person.getEmailAddress() + ">";
    }

    @NotNull
    public static String formatRef(@NotNull String ref) {
        // For example, "refs/heads/main" becomes "branch 'main'" and "refs/tags/v1" becomes "tag
        // 'v1'"; any other ref is returned unchanged.
        if (ref.startsWith(Constants.R_HEADS)) {
            final String branch = ref.substring(Constants.R_HEADS.length());
            return "branch '" + branch + "'";
        } else if (ref.startsWith(Constants.R_TAGS)) {
            final String tag = ref.substring(Constants.R_TAGS.length());
            return "tag '" + tag + "'";
        }
        return ref;
    }

    @SuppressWarnings("unused")
    @NotNull
    public static String hash(@NotNull byte[] data) {
        // Digests the raw bytes with no git object header, so the result differs from the blob id
        // that writeBlob returns for the same content.
        return ObjectId.fromRaw(Constants.newMessageDigest().digest(data)).name();
    }

    @NotNull
    public static String loadBlob(
        @NotNull ObjectId blobId,
        @NotNull ObjectReader reader
    ) throws GxException {
        try {
            final ObjectLoader loader = reader.open(blobId);
            // The object size sets the initial buffer capacity, cast to int, so the whole blob is
            // read into memory.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                (int) loader.getSize()
            );
            loader.copyTo(buffer);
            return GxUtil.decode(buffer.toByteArray());
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    public static ObjectId writeBlob(
        @NotNull ObjectInserter inserter,
        @NotNull byte[] content
    ) throws GxException {
        try {
            // The inserter computes the blob id; the object may not be readable until the inserter
            // is flushed.
            return inserter.insert(Constants.OBJ_BLOB, content);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    public static ObjectId treeIdByCommit(
        @NotNull RevWalk revWalk,
        @NotNull ObjectId commitId
    ) {
        try {
            final RevCommit revCommit = revWalk.parseCommit(commitId);
            // Parsing through the RevWalk fills in the commit, so its tree id is available
            // directly.
            return revCommit.getTree();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /*
     * copies name and e-mail into a new identity stamped with the current time
     */
    @NotNull
    public static PersonIdent updateTimestamps(@NotNull PersonIdent personIdent) {
        return new PersonIdent(personIdent.getName(), personIdent.getEmailAddress());
    }
}
