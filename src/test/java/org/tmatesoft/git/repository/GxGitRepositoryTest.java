/*
 * Runs the same repository jobs against both a "file" and a "cmdline" repository through JUnit's
 * Parameterized runner. The jobs are single ref updates with expected old ids, snapshot checks,
 * batch updates that publish a GxRefsUpdatedEvent, moving a quarantine folder of objects into the
 * repository, and importing a pack file. Commits are made either by the shared helpers or by plain
 * git through commitWithGit, and the results are checked with git itself or the JGit object
 * database. Each test builds its own repository and closes it at the end.
 */
package org.tmatesoft.git.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.tmatesoft.git.GxTestSupport;
import org.tmatesoft.git.event.GxRefsUpdatedEvent;
import org.tmatesoft.git.ref.GxBatchRefUpdate;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.util.error.GxException;

/**
 * The jobs that work on both kinds of repository, run on each.
 */
@RunWith(Parameterized.class)
public class GxGitRepositoryTest extends GxTestSupport {

    @Parameterized.Parameters(name = "{0}")
    public static List<Object[]> kinds() {
        // Each array is one constructor argument, and "{0}" puts the kind into the test name, so
        // every test runs and reports twice.
        return Arrays.asList(new Object[]{"file"}, new Object[]{"cmdline"});
    }

    private final boolean cmdline;

    public GxGitRepositoryTest(String kind) {
        // Any value other than "cmdline" selects the file kind.
        this.cmdline = kind.equals("cmdline");
    }

    @Test
    public void updatesRefs() throws Exception {
        try (GxGitRepository repository = createRepository(cmdline)) {
            ObjectId c1 = commit(repository, null, "a.txt", "1");
            ObjectId c2 = commit(repository, c1, "a.txt", "2");

            // With null as the expected id the ref is created; the call at the stale check shows
            // that a non-null expected id must match the current one.
            assertTrue(repository.updateRef("refs/heads/master", c1, null).isSuccessful());
            assertEquals(c1, repository.resolve("refs/heads/master"));
            assertEquals("refs/heads/master", repository.resolveRefName("master"));
            assertNull(repository.resolve("refs/heads/none"));
            // resolveOrZero gives the zero id where resolve gives null.
            assertEquals(ObjectId.zeroId(), repository.resolveOrZero("refs/heads/none"));

            // The snapshot records master at c1, so a delta from c1 passes the check.
            GxRefMap snapshot = repository.resolveAllRefs();
            repository.checkExpectedRefs(snapshot, Collections.singletonList(
                    new GxRefDelta("refs/heads/master", c1, c2)));

            // a stale expected id is refused and the ref keeps its id
            try {
                // master is at c1, not the expected c2, so the update is refused with a message
                // naming the ref.
                repository.updateRef("refs/heads/master", c2, c2);
                fail();
            } catch (GxException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("refs/heads/master"));
            }
            GxRefDelta stale = new GxRefDelta("refs/heads/master", c2, c1);
            // run(false) returns the failure as a result instead of raising, and the ref keeps c1.
            assertEquals(RefUpdate.Result.LOCK_FAILURE, repository.newRefUpdate(stale).run(false).getActualResult());
            assertEquals(c1, repository.resolve("refs/heads/master"));

            assertTrue(repository.newRefUpdate(new GxRefDelta("refs/heads/master", c1, c2)).run(true).isSuccessful());
            assertEquals(c2, repository.resolve("refs/heads/master"));
            // The snapshot still says c1 while master is now c2, so the same check now fails.
            try {
                repository.checkExpectedRefs(snapshot, Collections.singletonList(
                        new GxRefDelta("refs/heads/master", c1, c2)));
                fail();
            } catch (GxException expected) {
                assertEquals("Ref refs/heads/master updated externally", expected.getMessage());
            }

            assertTrue(repository.deleteRef("refs/heads/master", c2).isSuccessful());
            assertEquals(Collections.emptyList(), new ArrayList<>(repository.getRefs()));
            // a missing ref counts as deleted
            assertTrue(repository.deleteRef("refs/heads/master", c2).isSuccessful());
        }
    }

    @Test
    public void batchUpdatePublishesProgress() throws Exception {
        try (GxGitRepository repository = createRepository(cmdline)) {
            ObjectId c1 = commit(repository, null, "a.txt", "1");
            ObjectId c2 = commit(repository, c1, "a.txt", "2");
            repository.updateRef("refs/heads/old", c1, null);
            List<Object> events = new ArrayList<>();

            GxRefDelta add = new GxRefDelta("refs/heads/master", ObjectId.zeroId(), c2);
            GxRefDelta delete = new GxRefDelta("refs/heads/old", c1, ObjectId.zeroId());
            // One event covers the whole batch and carries the repository's URL, display name and
            // the deltas in the order given.
            GxBatchRefUpdate.Result result = repository.newBatchRefUpdate(Arrays.asList(add, delete)).run(true, events::add);

            assertFalse(result.isFailure());
            assertEquals(1, events.size());
            GxRefsUpdatedEvent event = (GxRefsUpdatedEvent) events.get(0);
            assertEquals(repository.getUrl(), event.getUrl());
            assertEquals(repository.getDisplayName(), event.getDisplayName());
            assertEquals(Arrays.asList(add, delete), event.getRefDeltas());
            assertEquals(Collections.singletonList("refs/heads/master"), new ArrayList<>(repository.getRefs()));

            // every delta is tried; one failure raises its own message, two are combined
            GxRefDelta staleOne = new GxRefDelta("refs/heads/master", c1, c1);
            // staleOne expects master at c1 while it is at c2; staleTwo expects a ref that does
            // not exist to be at c1.
            GxRefDelta staleTwo = new GxRefDelta("refs/heads/other", c1, c2);
            GxRefDelta good = new GxRefDelta("refs/heads/next", ObjectId.zeroId(), c1);
            events.clear();
            try {
                // A single failure raises that delta's own message; good is still applied, but the
                // failed call publishes no event.
                repository.newBatchRefUpdate(Arrays.asList(staleOne, good)).run(true, events::add);
                fail();
            } catch (GxException e) {
                assertEquals("failed to update ref 'refs/heads/master' to " + c1.name() + ": LOCK_FAILURE", e.getMessage());
            }
            assertEquals(c1, repository.resolve("refs/heads/next"));
            assertTrue(events.isEmpty());
            try {
                repository.newBatchRefUpdate(Arrays.asList(staleOne, staleTwo)).run(true, events::add);
                fail();
            } catch (GxException e) {
                // Two or more failures give a count line, then each message on its own line
                // indented two spaces.
                assertEquals("failed to update 2 refs:\n"
                        + "  failed to update ref 'refs/heads/master' to " + c1.name() + ": LOCK_FAILURE\n"
                        + "  failed to update ref 'refs/heads/other' to " + c2.name() + ": LOCK_FAILURE", e.getMessage());
            }
            GxRefDelta next = new GxRefDelta("refs/heads/next", c1, c2);
            // Here next moves refs/heads/next from c1, where the first failing batch left it, to
            // c2; with false the one failure is returned and the event lists only the applied
            // delta.
            GxBatchRefUpdate.Result partial = repository.newBatchRefUpdate(Arrays.asList(staleOne, next)).run(false, events::add);
            assertEquals(1, partial.getFailures().size());
            assertEquals(Collections.singletonList(next), ((GxRefsUpdatedEvent) events.get(0)).getRefDeltas());
        }
    }

    @Test
    public void movesQuarantinedObjects() throws Exception {
        try (GxGitRepository repository = createRepository(cmdline)) {
            ObjectId base = commit(repository, null, "a.txt", "base");
            repository.updateRef("refs/heads/master", base, null);

            // a quarantine as receive-pack leaves it: a pack and loose objects beside it
            Path quarantine = temp.newFolder().toPath().resolve("objects");
            // The work repository borrows the main repository's objects through an alternates
            // file, so new commits can have base as parent without copying it.
            Path work = temp.newFolder().toPath();
            git(work, "init", "-q", "--bare");
            Files.write(work.resolve("objects/info/alternates"), path(repository).resolve("objects").toString().getBytes());
            String packed = commitWithGit(work, base.name(), "packed");
            // pack-objects reads the revision on stdin and writes a pack under the prefix "pack";
            // prune-packed then removes loose copies, so packed exists only in that pack.
            gitWithInput(work, packed + "\n", "pack-objects", "--revs", "-q", work.resolve("objects/pack/pack").toString());
            git(work, "prune-packed");
            String loose = commitWithGit(work, packed, "loose");
            // Moving the objects folder makes the quarantine, and removing its alternates file
            // leaves it holding only its own objects.
            Files.move(work.resolve("objects"), quarantine);
            Files.delete(quarantine.resolve("info/alternates"));

            assertFalse(hasObject(repository, packed));
            GxRefDelta delta = new GxRefDelta("refs/heads/master", base, ObjectId.fromString(loose));
            // The delta names loose as its new id; after the move both the packed and the loose
            // commit are in the repository.
            repository.moveQuarantineObjects(Collections.singletonList(delta), quarantine.toString());

            assertTrue(hasObject(repository, packed));
            assertTrue(repository.updateRef("refs/heads/master", ObjectId.fromString(loose), base).isSuccessful());
            assertEquals("loose", git(path(repository), "show", "master:a.txt"));
            // fsck prints nothing only if every object reachable from the refs is present.
            assertEquals("", git(path(repository), "fsck", "--connectivity-only", "--no-dangling"));

            try {
                repository.moveQuarantineObjects(Collections.singletonList(delta), quarantine.resolve("none").toString());
                fail();
            } catch (GxException expected) {
                // a quarantine that is not there
            }
        }
    }

    @Test
    public void importsPackFile() throws Exception {
        try (GxGitRepository repository = createRepository(cmdline)) {
            Path work = temp.newFolder().toPath();
            git(work, "init", "-q", "--bare");
            String commit = commitWithGit(work, null, "from pack");
            Path pack = temp.newFolder().toPath().resolve("in.pack");
            // pack-objects prints the pack's hash, and the file is written as in-<hash>.pack
            // beside the prefix; in.pack itself is never created and serves below as a missing
            // file.
            String name = gitWithInput(work, commit + "\n", "pack-objects", "--revs", "-q", pack.getParent().resolve("in").toString());
            Path written = pack.resolveSibling("in-" + name + ".pack");

            assertFalse(hasObject(repository, commit));
            GxRefDelta delta = new GxRefDelta("refs/heads/master", ObjectId.zeroId(), ObjectId.fromString(commit));
            repository.moveQuarantineObjectsFromPackFile(Collections.singletonList(delta), written);
            // The imported objects let the ref be created at the new commit.
            assertTrue(repository.newRefUpdate(delta).run(true).isSuccessful());
            assertEquals("from pack", git(path(repository), "show", "master:a.txt"));

            try {
                repository.moveQuarantineObjectsFromPackFile(Collections.singletonList(delta), pack);
                fail();
            } catch (GxException expected) {
                // no such pack file
            }
        }
    }

    private static boolean hasObject(GxGitRepository repository, String id) throws Exception {
        // The JGit object database is present for both kinds, so the same check works for each.
        return repository.getRepository().getObjectDatabase().has(ObjectId.fromString(id));
    }

    /**
     * A commit of one file made by git alone, with the parent given or none.
     */
    private static String commitWithGit(Path dir, String parent, String text) throws Exception {
        // The text goes in with no newline, so show prints exactly it back.
        String blob = gitWithInput(dir, text, "hash-object", "-w", "--stdin");
        // mktree reads lines of mode, type, id, a tab, then the name.
        String tree = gitWithInput(dir, "100644 blob " + blob + "\ta.txt\n", "mktree");
        // Name and email are set with -c so commit-tree works without any configured identity.
        List<String> args = new ArrayList<>(Arrays.asList("-c", "user.name=Git", "-c", "user.email=git@example.com",
                "commit-tree", tree, "-m", text));
        // Without a parent the commit is a root commit.
        if (parent != null) {
            args.addAll(Arrays.asList("-p", parent));
        }
        return git(dir, args.toArray(new String[0]));
    }
}
