/*
 * Checks the command-line repository against the real git executable. Each test either writes
 * through the library and reads back with git, or writes with git and reads through the JGit
 * Repository, ObjectReader, RefDatabase and StoredConfig views the repository returns. Together
 * they cover creation, object reading and writing, ref updates and symbolic refs, ref listing, and
 * configuration editing.
 */
package org.tmatesoft.git.cmdline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.IO;
import org.junit.Test;
import org.tmatesoft.git.GxTestSupport;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.git.util.GxUrl;

public class GxCmdlineRepositoryTest extends GxTestSupport {

    @Test
    public void createsRepositoryThroughGit() throws Exception {
        // The path is under the temporary root and not yet created, so exists starts out false.
        Path path = temp.getRoot().toPath().resolve("new.git");
        try (GxGitRepository repository = cmdlineFactory().createGitRepository(GxUrl.fromPath(path))) {
            assertFalse(repository.exists());
            repository.createOnFileSystem(true);
            assertTrue(repository.exists());
            // After createOnFileSystem(true), git itself must report the repository as bare.
            assertEquals("true", git(path, "rev-parse", "--is-bare-repository"));
        }
        // A folder below a work tree is not a repository of its own.
        Path workTree = temp.newFolder().toPath();
        git(workTree, "init", "-q");
        Files.createDirectories(workTree.resolve("sub"));
        try (GxGitRepository sub = cmdlineFactory().createGitRepository(GxUrl.fromPath(workTree.resolve("sub")))) {
            assertFalse(sub.exists());
        }
    }

    @Test
    public void readsObjectsThroughGit() throws Exception {
        try (GxGitRepository repository = createRepository(true)) {
            byte[] large = new byte[100_000];
            for (int i = 0; i < large.length; i++) {
                // The cast wraps, so the bytes run 0 to 127, then -128 to -1, and repeat; for
                // example, index 256 holds 0 again.
                large[i] = (byte) i;
            }
            ObjectId blob;
            ObjectId largeBlob;
            try (ObjectInserter inserter = repository.newObjectInserter()) {
                blob = inserter.insert(Constants.OBJ_BLOB, "hello".getBytes(StandardCharsets.UTF_8));
                largeBlob = inserter.insert(Constants.OBJ_BLOB, large);
            }
            try (ObjectReader reader = repository.newObjectReader()) {
                assertEquals("hello", GxGitUtil.loadBlob(blob, reader));

                // A threshold of 1000, far below 100000, makes the loader report the blob as
                // large, so its bytes must be streamed.
                reader.setStreamFileThreshold(1000);
                ObjectLoader loader = reader.open(largeBlob);
                assertTrue(loader.isLarge());
                assertEquals(large.length, loader.getSize());
                // The stream must yield exactly the inserted bytes.
                assertArrayEquals(large, IO.readWholeStream(loader.openStream(), large.length).array());

                try {
                    // This is a well-formed id that no object in the new repository has.
                    reader.open(ObjectId.fromString("1234567890123456789012345678901234567890"));
                    fail();
                } catch (MissingObjectException expected) {
                    // the batch process stays in step after a missing object
                }
                assertEquals("hello", GxGitUtil.loadBlob(blob, reader));

                // A 12-character prefix of the blob id must resolve to that single blob.
                assertEquals(Collections.singletonList(blob),
                        reader.resolve(AbbreviatedObjectId.fromString(blob.name().substring(0, 12))));
            }
        }
    }

    @Test
    public void writesObjectsThroughGit() throws Exception {
        try (GxGitRepository repository = createRepository(true)) {
            // A null parent makes this the root commit.
            ObjectId commit = commit(repository, null, "a.txt", "text");
            ObjectId tag;
            try (ObjectInserter inserter = repository.newObjectInserter()) {
                TagBuilder tagBuilder = new TagBuilder();
                tagBuilder.setObjectId(commit, Constants.OBJ_COMMIT);
                tagBuilder.setTag("v1");
                tagBuilder.setTagger(AUTHOR);
                tagBuilder.setMessage("release");
                tag = inserter.insert(tagBuilder);
            }
            Path path = path(repository);
            // git show with id:path prints the file content, which git() trims before comparing.
            assertEquals("text", git(path, "show", commit.name() + ":a.txt"));
            assertEquals("tag", git(path, "cat-file", "-t", tag.name()));
            // ^{commit} peels the annotated tag down to the commit it names.
            assertEquals(commit.name(), git(path, "rev-parse", tag.name() + "^{commit}"));
        }
    }

    @Test
    public void refsThroughGit() throws Exception {
        try (GxGitRepository repository = createRepository(true)) {
            Repository jgit = repository.getRepository();
            ObjectId c1 = commit(repository, null, "a.txt", "1");
            ObjectId c2 = commit(repository, c1, "a.txt", "2");

            RefUpdate create = jgit.updateRef("refs/heads/master");
            create.setNewObjectId(c1);
            // A zero expected old id means the ref must not exist yet; the test expects FORCED for
            // this creation.
            create.setExpectedOldObjectId(ObjectId.zeroId());
            assertEquals(RefUpdate.Result.FORCED, create.update());

            RefUpdate stale = jgit.updateRef("refs/heads/master");
            stale.setNewObjectId(c2);
            // The ref holds c1 while c2 is expected, so the update is refused with LOCK_FAILURE
            // and master keeps c1.
            stale.setExpectedOldObjectId(c2);
            assertEquals(RefUpdate.Result.LOCK_FAILURE, stale.update());

            RefUpdate update = jgit.updateRef("refs/heads/master");
            update.setNewObjectId(c2);
            update.setExpectedOldObjectId(c1);
            // The expected old id now matches, so master moves to c2, and git confirms it at 876.
            assertEquals(RefUpdate.Result.FORCED, update.update());
            assertEquals(c2.name(), git(path(repository), "rev-parse", "refs/heads/master"));

            // link points HEAD itself at another branch and leaves the branch it named alone
            jgit.updateRef(Constants.HEAD).link("refs/heads/master");
            // refs/heads/dev does not exist, yet HEAD may still name it.
            assertEquals(RefUpdate.Result.FORCED, jgit.updateRef(Constants.HEAD).link("refs/heads/dev"));
            assertEquals("refs/heads/dev", git(path(repository), "symbolic-ref", "HEAD"));
            assertEquals(c2.name(), git(path(repository), "rev-parse", "refs/heads/master"));
            assertEquals(RefUpdate.Result.FORCED, jgit.updateRef(Constants.HEAD).link("refs/heads/master"));
            // Resolving HEAD follows the link to master and gives c2.
            assertEquals(c2, repository.resolve(Constants.HEAD));
            // The short name master expands to its full ref name, while HEAD stays HEAD.
            assertEquals("refs/heads/master", repository.resolveRefName("master"));
            assertEquals(Constants.HEAD, repository.resolveRefName(Constants.HEAD));
            // The log starts at HEAD, and its first entry is the newest commit.
            RevCommit last = new Git(jgit).log().call().iterator().next();
            assertEquals(c2, last);

            // an existing ref is no conflict with itself; its parent and child names are
            RefDatabase refDatabase = jgit.getRefDatabase();
            assertFalse(refDatabase.isNameConflicting("refs/heads/master"));
            assertTrue(refDatabase.isNameConflicting("refs/heads/master/topic"));
            assertTrue(refDatabase.isNameConflicting("refs/heads"));
            // ORIG_HEAD is written by git alone and must come first among the additional refs.
            git(path(repository), "update-ref", "ORIG_HEAD", c1.name());
            assertEquals("ORIG_HEAD", refDatabase.getAdditionalRefs().get(0).getName());


            // The -c identity gives git a tagger for the annotated tag even where no user is
            // configured.
            git(path(repository), "-c", "user.name=Git", "-c", "user.email=git@example.com", "tag", "-a", "-m", "release", "v1", c1.name());
            Ref tag = jgit.getRefDatabase().exactRef("refs/tags/v1");
            // Peeling the annotated tag gives the commit c1 it points at.
            assertEquals(c1, jgit.getRefDatabase().peel(tag).getPeeledObjectId());
            // HEAD and ORIG_HEAD must not appear among these names; only the branch and the tag
            // do.
            assertEquals(Arrays.asList("refs/heads/master", "refs/tags/v1"), sorted(repository.getRefs()));
            // The prefix limits resolution to branches, which still finds master at c2.
            assertEquals(c2, repository.resolveRefs("refs/heads/").getObjectId("refs/heads/master"));

            RefUpdate delete = jgit.updateRef("refs/heads/master");
            delete.setExpectedOldObjectId(c2);
            // The delete is forced and checked against c2, and the test expects FORCED.
            delete.setForceUpdate(true);
            assertEquals(RefUpdate.Result.FORCED, delete.delete());
            // Only the tag remains after master is deleted.
            assertEquals(Collections.singletonList("refs/tags/v1"), sorted(repository.getRefs()));
        }
    }

    @Test
    public void configThroughGit() throws Exception {
        try (GxGitRepository repository = createRepository(true)) {
            Path path = path(repository);
            git(path, "config", "user.name", "Jane");
            git(path, "config", "user.email", "jane@example.com");
            git(path, "config", "remote.origin.url", "/tmp/origin");
            git(path, "config", "--add", "remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*");
            git(path, "config", "gone.key", "x");
            // Git splits at the first and last dots, so release-1.0 is the subsection and merge
            // the key even though the name contains a dot.
            git(path, "config", "branch.release-1.0.merge", "refs/heads/release-1.0");

            StoredConfig config = repository.getRepository().getConfig();
            assertEquals("Jane", config.getString("user", null, "name"));
            assertEquals("/tmp/origin", config.getString("remote", "origin", "url"));
            assertEquals("refs/heads/release-1.0", config.getString("branch", "release-1.0", "merge"));
            config.setString("user", null, "name", "Jane Doe");
            config.unset("user", null, "email");
            // Two values replace the single fetch line written by git, and their order must be
            // kept.
            config.setStringList("remote", "origin", "fetch", Arrays.asList(
                    "+refs/heads/*:refs/remotes/origin/*", "+refs/tags/*:refs/tags/*"));
            config.setStringList("branch", "master", "merge", Arrays.asList("a", "b"));
            // unsetSection removes every key under gone, which git must no longer list.
            config.unsetSection("gone", null);
            config.save();

            assertEquals("Jane Doe", git(path, "config", "user.name"));
            // The check looks through the whole local listing, so any leftover user.email line
            // fails it.
            assertFalse(git(path, "config", "--list", "--local").contains("user.email"));
            assertEquals("+refs/heads/*:refs/remotes/origin/*\n+refs/tags/*:refs/tags/*",
                    git(path, "config", "--get-all", "remote.origin.fetch"));
            assertEquals("a\nb", git(path, "config", "--get-all", "branch.master.merge"));
            assertFalse(git(path, "config", "--list", "--local").contains("gone."));

            // a value that drops the first of several is replaced whole, in order
            config = repository.getRepository().getConfig();
            config.setStringList("branch", "master", "merge", Collections.singletonList("b"));
            // Removing the origin subsection drops both its url and fetch lines.
            config.unsetSection("remote", "origin");
            config.save();
            assertEquals("b", git(path, "config", "--get-all", "branch.master.merge"));
            assertFalse(git(path, "config", "--list", "--local").contains("remote.origin"));
        }
    }

    /**
     * Copying and sorting makes the comparison independent of the order getRefs returns.
     */
    private static List<String> sorted(Collection<String> names) {
        List<String> list = new ArrayList<>(names);
        Collections.sort(list);
        return list;
    }
}
