/*
 * Applies a batch of queued entry replacements and deletions to a git tree and writes out the
 * resulting trees. Edits are only recorded until commit runs. Commit first delivers the starting
 * tree id from its promise, then editPath walks down the tree one directory level per call. At
 * each level it rewrites the entries the edits touch and writes a new tree object only when
 * something changed. A directory left empty is reported upward as null so its parent drops it, and
 * the root falls back to a written empty tree.
 */
package org.tmatesoft.git.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxPath;

public class GxTreeEditor {

    @NotNull
    public static GxTreeEditor createForEmptyTree() {
        return createForTree(GxTreeIdPromise.empty());
    }

    @NotNull
    public static GxTreeEditor createForTree(@NotNull ObjectId treeId) {
        return createForTree(GxTreeIdPromise.create(treeId));
    }

    @NotNull
    public static GxTreeEditor createForTree(@NotNull GxTreeIdPromise treeIdPromise) {
        return new GxTreeEditor(treeIdPromise);
    }

    /*
     * fields
     */

    @NotNull
    private final GxTreeIdPromise originalTreeIdPromise;

    /**
     * Pending edits in the order they were queued. Edits to the same path are applied in that
     * order, so the last one wins.
     */
    private final List<ReplaceEdit> edits;

    /*
     * constructor
     */

    private GxTreeEditor(@NotNull GxTreeIdPromise originalTreeIdPromise) {
        this.originalTreeIdPromise = originalTreeIdPromise;
        this.edits = new ArrayList<>();
    }

    /*
     * public
     */

    public void replaceEntry(
        @NotNull GxPath entryPath,
        @NotNull GxEntryContent entryContent
    ) {
        // Only records the edit; the path and content are not checked until commit.
        edits.add(new ReplaceEdit(entryPath, entryContent));
    }

    @SuppressWarnings("unused")
    public void deleteEntry(
        @NotNull GxPath entryPath
    ) {
        // MISSING content is read by editPath as a removal, and removing an entry that is absent
        // is a no-op.
        replaceEntry(entryPath, GxEntryContent.MISSING);
    }

    @NotNull
    public ObjectId commit(
        @NotNull ObjectReader objectReader,
        @NotNull ObjectInserter objectInserter
    ) throws IOException {
        // The starting tree is produced here, so a tree, builder or editor behind the promise is
        // written through the same inserter before any edits run.
        final ObjectId originalTreeId = originalTreeIdPromise.deliver(objectReader, objectInserter);
        if (edits.isEmpty()) {
            return createEmptyTreeIfNull(objectInserter, originalTreeId);
        }
        // A null result means every entry was removed, so the root becomes a written empty tree
        // instead of null.
        return createEmptyTreeIfNull(
            objectInserter,
            editPath(objectReader, objectInserter, GxPath.ROOT, edits, originalTreeId)
        );
    }

    /*
     * private
     */

    @NotNull
    private ObjectId createEmptyTreeIfNull(
        @NotNull ObjectInserter objectInserter,
        ObjectId treeId
    ) {
        // The null check is the only source of an empty root tree; editPath itself never writes an
        // empty tree.
        return treeId == null ? GxTree.newEmptyTree().write(objectInserter) : treeId;
    }

    /**
     * Returns the new id of the tree at treePath, the unchanged originalTreeId (possibly null)
     * when nothing changed, or null when the tree ended up empty. For an edit to "a/b/c" it
     * recurses from ROOT into "a", then into "a/b", where the entry "c" is changed directly.
     */
    private ObjectId editPath(
        ObjectReader objectReader,
        ObjectInserter objectInserter,
        GxPath treePath,
        List<ReplaceEdit> edits,
        ObjectId originalTreeId
    ) throws IOException {
        try (TreeWalk treeWalk = createTreeWalk(objectReader, originalTreeId)) {
            final GxTree tree = GxTree.load(treeWalk, 0);
            // Keeps only edits strictly below treePath, so an edit naming treePath itself is
            // ignored at this level.
            final List<ReplaceEdit> editsForTree = edits.stream()
                .filter(edit -> treePath.isAncestorOf(edit.getEntryPath(), true))
                .collect(Collectors.toList());

            boolean treeModified = false;
            for (final ReplaceEdit edit : editsForTree) {
                final GxPath entryPath = edit.getEntryPath();

                // The edit targets something deeper than a direct child, so only the first segment
                // below treePath is handled here, via recursion.
                if (!treePath.equals(entryPath.getParent())) {
                    final GxPath name = treePath.instantChild(entryPath);
                    final GxEntry entry = tree.getEntry(name);
                    final ObjectId treeId;
                    // A file or other non-tree entry sitting where a directory is needed is
                    // replaced below only if the directory, built from an empty tree, changes.
                    if (entry == null || entry.getFileMode() != FileMode.TREE) {
                        treeId = null;
                    } else {
                        treeId = entry.getObjectId();
                    }

                    // The full edit list is passed down and refiltered in the callee against the
                    // child path.
                    final ObjectId modifiedTreeId = editPath(
                        objectReader,
                        objectInserter,
                        treePath.append(name),
                        edits,
                        treeId
                    );
                    // Equal ids mean the subtree came back unchanged, including both being null
                    // for a directory that never existed and gained nothing.
                    if (!Objects.equals(treeId, modifiedTreeId)) {
                        if (modifiedTreeId == null) {
                            // A null result means the subdirectory was emptied, so its entry is
                            // dropped rather than pointing to an empty tree.
                            tree.removeEntry(name);
                        } else {
                            tree.putEntry(GxEntry.newEntry(name, FileMode.TREE, modifiedTreeId));
                        }
                        treeModified = true;
                    }

                } else {
                    // The edit names a direct child of this tree, so the entry is changed in
                    // place.
                    final GxPath name = entryPath.getName();
                    final GxEntryContent entryContent = edit.getEntryContent();
                    final GxEntry entry = tree.getEntry(name);
                    if (entry == null) {
                        if (entryContent.getFileMode() == FileMode.MISSING) {
                            continue;
                        }
                        tree.addEntry(GxEntry.newEntry(name, entryContent));
                        treeModified = true;
                    } else {
                        if (entryContent.getFileMode() == FileMode.MISSING) {
                            tree.removeEntry(name);
                            treeModified = true;
                        } else {
                            // Content equal to what is already stored is left alone, so a no-op
                            // edit does not force a new tree to be written.
                            if (!entry.getContent().equals(entryContent)) {
                                tree.putEntry(GxEntry.newEntry(name, entryContent));
                                treeModified = true;
                            }
                        }
                    }
                }
            }

            // Returning the original id leaves the parent free to skip rewriting its own entry.
            if (!treeModified) {
                return originalTreeId;
            } else {
                if (tree.isEmpty()) {
                    // An emptied tree is reported as null so the caller removes it from its
                    // parent.
                    return null;
                } else {
                    return tree.write(objectInserter);
                }
            }
        }
    }

    @NotNull
    private TreeWalk createTreeWalk(ObjectReader objectReader, ObjectId originalTreeId) throws IOException {
        // A null id is walked as an empty tree, which lets edits create directories that do not
        // exist yet.
        final TreeWalk tw = new TreeWalk(objectReader);
        if (originalTreeId != null) {
            tw.addTree(originalTreeId);
        } else {
            tw.addTree(new EmptyTreeIterator());
        }
        return tw;
    }

    /*
     * internal types
     */

    private static class ReplaceEdit {

        @NotNull
        private final GxPath entryPath;

        @NotNull
        private final GxEntryContent entryContent;

        private ReplaceEdit(
            @NotNull GxPath entryPath,
            @NotNull GxEntryContent entryContent
        ) {
            this.entryPath = entryPath;
            this.entryContent = entryContent;
        }

        @NotNull
        public GxPath getEntryPath() {
            return entryPath;
        }

        @NotNull
        public GxEntryContent getEntryContent() {
            return entryContent;
        }
    }
}
