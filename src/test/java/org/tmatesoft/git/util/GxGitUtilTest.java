/*
 * Checks the GxGitUtil helpers and the GxObjectType conversions, using the git command line as the
 * reference where a repository is involved. gitHelpers first checks the pure helpers for
 * formatting, hashing and timestamps. It then writes a blob through an inserter, reads it back
 * with git cat-file, and compares commit tree ids with git rev-parse. objectTypes maps names, file
 * modes and jgit type constants to types, and requires GxException for inputs that match no type.
 */
package org.tmatesoft.git.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.Test;
import org.tmatesoft.git.GxTestSupport;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.repository.GxObjectType;
import org.tmatesoft.util.error.GxException;

public class GxGitUtilTest extends GxTestSupport {

    @Test
    public void gitHelpers() throws Exception {
        assertEquals("Jane Doe <jane@example.com>", GxGitUtil.format(AUTHOR));
        // Branch and tag refs get a readable label, while any other ref comes back as its full
        // name.
        assertEquals("branch 'main'", GxGitUtil.formatRef("refs/heads/main"));
        assertEquals("tag 'v1'", GxGitUtil.formatRef("refs/tags/v1"));
        assertEquals("refs/notes/x", GxGitUtil.formatRef("refs/notes/x"));
        // SHA-1 of the bytes alone, not git's blob id
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", GxGitUtil.hash("hello".getBytes(StandardCharsets.UTF_8)));

        // Only the time changes, and the strict after() check needs AUTHOR's time to be earlier
        // than the moment of this call.
        PersonIdent updated = GxGitUtil.updateTimestamps(AUTHOR);
        assertEquals(AUTHOR.getName(), updated.getName());
        assertEquals(AUTHOR.getEmailAddress(), updated.getEmailAddress());
        assertTrue(updated.getWhen().after(AUTHOR.getWhen()));

        try (GxGitRepository repository = createRepository(false)) {
            ObjectId blob;
            try (ObjectInserter inserter = repository.newObjectInserter()) {
                blob = GxGitUtil.writeBlob(inserter, "hello\n".getBytes(StandardCharsets.UTF_8));
                // Flushing makes the inserted blob visible to other readers, so the external git
                // cat-file below can find it.
                inserter.flush();
            }
            // The blob holds "hello\n", but the expected text has no trailing newline.
            assertEquals("hello", git(path(repository), "cat-file", "blob", blob.name()));
            ObjectId commit = commit(repository, null, "a.txt", "a");
            try (RevWalk walk = repository.newRevWalk()) {
                // git rev-parse with ^{tree} gives the commit's tree id independently of jgit.
                assertEquals(git(path(repository), "rev-parse", commit.name() + "^{tree}"),
                        GxGitUtil.treeIdByCommit(walk, commit).name());
                try {
                    // A blob id where a commit id is expected must raise GxException.
                    GxGitUtil.treeIdByCommit(walk, blob);
                    fail();
                } catch (GxException expected) {
                    // not a commit
                }
            }
        }
    }

    @Test
    public void objectTypes() {
        // A capitalised name still maps to BLOB.
        assertEquals(GxObjectType.BLOB, GxObjectType.fromString("Blob"));
        assertEquals(GxObjectType.TREE, GxObjectType.fromFileMode(FileMode.TREE));
        assertEquals(GxObjectType.COMMIT, GxObjectType.fromObjectType(Constants.OBJ_COMMIT));
        assertEquals("tag", GxObjectType.fromObjectType(Constants.OBJ_TAG).toShortString());
        assertNotEquals(GxObjectType.BLOB.getType(), GxObjectType.TREE.getType());
        // Each lambda passes an input with no matching type. Catching GxException around
        // Runnable.run compiles only because GxException is unchecked.
        for (Runnable unknown : new Runnable[]{() -> GxObjectType.fromString("note"),
                () -> GxObjectType.fromObjectType(Constants.OBJ_BAD), () -> GxObjectType.fromFileMode(FileMode.MISSING)}) {
            try {
                unknown.run();
                fail();
            } catch (GxException expected) {
                // refused
            }
        }
    }
}
