/*
 * Builds and edits git trees in a file repository and checks the results with git. GxTreeEditor
 * starts from the empty tree, a tree id or a GxTreeIdPromise, collects replace and delete calls,
 * and writes new trees when committed. GxTreeBuilder describes a tree that a promise delivers;
 * GxTree loads one through a TreeWalk, copies it and writes it back. Objects go through one
 * ObjectInserter and are flushed before git reads them, since git sees inserted objects only after
 * flush.
 */
package org.tmatesoft.git.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Test;
import org.tmatesoft.git.GxTestSupport;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.repository.GxObjectType;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.git.util.GxPath;

public class GxTreeTest extends GxTestSupport {

    private static GxEntryContent file(ObjectInserter inserter, String text) {
        // The blob is written at once, so two calls with the same text give the same id.
        return new GxEntryContent(FileMode.REGULAR_FILE, GxGitUtil.writeBlob(inserter, text.getBytes()));
    }

    @Test
    public void editsTrees() throws Exception {
        try (GxGitRepository repository = createRepository(false);
             ObjectReader reader = repository.newObjectReader();
             ObjectInserter inserter = repository.newObjectInserter()) {
            Path path = path(repository);
            // One nested path creates the folders a and a/b along with the file.
            GxTreeEditor create = GxTreeEditor.createForEmptyTree();
            create.replaceEntry(GxPath.create("a/b/c.txt"), file(inserter, "c"));
            create.replaceEntry(GxPath.create("d.txt"), file(inserter, "d"));
            ObjectId tree = create.commit(reader, inserter);
            inserter.flush();
            assertEquals("a/b/c.txt\nd.txt", git(path, "ls-tree", "-r", "--name-only", tree.name()));

            // unchanged content keeps the tree id; deleting the only file drops its folders
            GxTreeEditor same = GxTreeEditor.createForTree(tree);
            same.replaceEntry(GxPath.create("a/b/c.txt"), file(inserter, "c"));
            same.deleteEntry(GxPath.create("x/missing.txt"));
            assertEquals(tree, same.commit(reader, inserter));
            GxTreeEditor empty = GxTreeEditor.createForTree(tree);
            // Removing c.txt leaves a/b and then a empty, and empty folders are dropped.
            empty.deleteEntry(GxPath.create("a/b/c.txt"));
            ObjectId emptied = empty.commit(reader, inserter);
            inserter.flush();
            assertEquals("d.txt", git(path, "ls-tree", "-r", "--name-only", emptied.name()));

            // a file where a folder is needed is replaced by the folder; editors chain through a promise
            GxTreeEditor first = GxTreeEditor.createForTree(tree);
            // d.txt is a file, so it is replaced by a folder holding e.txt.
            first.replaceEntry(GxPath.create("d.txt/e.txt"), file(inserter, "e"));
            // first is never committed by the test; second's commit gets first's tree through the
            // promise.
            GxTreeEditor second = GxTreeEditor.createForTree(GxTreeIdPromise.create(first));
            // Deleting a/b empties a, so only d.txt/e.txt remains.
            second.deleteEntry(GxPath.create("a/b"));
            ObjectId chained = second.commit(reader, inserter);
            inserter.flush();
            assertEquals("d.txt/e.txt", git(path, "ls-tree", "-r", "--name-only", chained.name()));

            // edits of one path apply in call order; deleting below a file leaves the file
            GxTreeEditor ordered = GxTreeEditor.createForTree(tree);
            // All eight edits target one path, and the last, "n7", is the one written.
            for (int i = 0; i < 8; i++) {
                ordered.replaceEntry(GxPath.create("a/n.txt"), file(inserter, "n" + i));
            }
            // d.txt is still a file in tree, so there is nothing below it to delete.
            ordered.deleteEntry(GxPath.create("d.txt/e.txt"));
            ObjectId orderedTree = ordered.commit(reader, inserter);
            inserter.flush();
            assertEquals("n7", git(path, "show", orderedTree.name() + ":a/n.txt"));
            assertEquals("a/b/c.txt\na/n.txt\nd.txt", git(path, "ls-tree", "-r", "--name-only", orderedTree.name()));
            assertTrue(GxEntryContent.MISSING.toString().contains(ObjectId.zeroId().name()));

            GxTreeEditor all = GxTreeEditor.createForTree(chained);
            // Deleting the only entry of chained gives the empty tree's id.
            all.deleteEntry(GxPath.create("d.txt"));
            assertEquals(GxEntryContent.EMPTY_TREE.getObjectId(), all.commit(reader, inserter));
        }
    }

    @Test
    public void buildsAndLoadsTrees() throws Exception {
        try (GxGitRepository repository = createRepository(false);
             ObjectReader reader = repository.newObjectReader();
             ObjectInserter inserter = repository.newObjectInserter()) {
            GxTreeBuilder builder = GxTreeBuilder.emptyTree();
            ObjectId blob = GxGitUtil.writeBlob(inserter, "shared".getBytes());
            // The root gets a folder a holding x.txt, an executable a.txt, and a-b pointing at the
            // blob written above.
            builder.root(
                    builder.tree("a", builder.file("x.txt", "x"), null),
                    builder.file("a.txt", FileMode.EXECUTABLE_FILE, "run"),
                    builder.file("a-b", blob));
            ObjectId tree = GxTreeIdPromise.create(builder).deliver(reader, inserter);
            inserter.flush();
            // git's order puts the file "a.txt" and "a-b" before the folder "a" ('/' sorts after '-' and '.')
            Path path = path(repository);
            assertEquals("a-b\na.txt\na", git(path, "ls-tree", "--name-only", tree.name()));
            // EXECUTABLE_FILE is written with mode 100755.
            assertTrue(git(path, "ls-tree", tree.name(), "a.txt").startsWith("100755 blob"));
            // a-b keeps the id of the blob it was given.
            assertEquals(blob.name(), git(path, "rev-parse", tree.name() + ":a-b"));
            assertEquals("x", git(path, "show", tree.name() + ":a/x.txt"));

            GxTree loaded;
            try (TreeWalk walk = new TreeWalk(reader)) {
                walk.addTree(tree);
                // Index 0 is the only tree added to the walk.
                loaded = GxTree.load(walk, 0);
            }
            // Writing an unchanged loaded tree gives back the same id.
            assertEquals(tree, loaded.write(inserter));
            GxEntry folder = loaded.getEntry(GxPath.create("a"));
            assertTrue(folder instanceof GxTreeEntry);
            assertEquals(GxObjectType.TREE, folder.getObjectType());
            assertEquals(GxObjectType.BLOB, loaded.getEntry(GxPath.create("a.txt")).getObjectType());
            // A GITLINK entry reports COMMIT even though the id given is a blob's.
            assertEquals(GxObjectType.COMMIT, GxEntry.newEntry(GxPath.create("m"), FileMode.GITLINK, blob).getObjectType());

            List<GxEntry> entries = new ArrayList<>();
            loaded.forEach(entries::add);
            // Sorting entries gives git's order, the same as ls-tree showed.
            Collections.sort(entries);
            assertEquals(Arrays.asList("a-b", "a.txt", "a"), Arrays.asList(
                    entries.get(0).getName().toString(), entries.get(1).getName().toString(), entries.get(2).getName().toString()));

            // The copy is independent: removing from it marks only the copy as modified and gives
            // it a new id.
            GxTree copy = loaded.copy();
            assertFalse(copy.isModified());
            copy.removeEntry(GxPath.create("a"));
            assertTrue(copy.isModified());
            assertFalse(loaded.isModified());
            assertNotEquals(tree, copy.write(inserter));
            // The empty promise delivers the empty tree's id.
            assertEquals(GxEntryContent.EMPTY_TREE.getObjectId(), GxTreeIdPromise.empty().deliver(reader, inserter));
        }
    }
}
