/*
 * Defers producing a tree id until an object reader and inserter are available, so a tree can be
 * supplied as a fixed id, an in-memory tree, a builder or another editor. Only the fixed-id
 * variant avoids writing; the others write or commit their tree on every call to deliver.
 * GxTreeEditor uses a promise as its starting tree, which lets editors be chained.
 */
package org.tmatesoft.git.tree;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;

public abstract class GxTreeIdPromise {

    @NotNull
    public static GxTreeIdPromise empty() {
        // The empty tree is only written when deliver is called.
        return create(GxTree.newEmptyTree());
    }

    @NotNull
    public static GxTreeIdPromise create(@NotNull ObjectId treeId) {
        return new TreeId(treeId);
    }

    @NotNull
    public static GxTreeIdPromise create(@NotNull GxTree tree) {
        return new Tree(tree);
    }

    @NotNull
    public static GxTreeIdPromise create(@NotNull GxTreeBuilder treeBuilder) {
        return new TreeBuilder(treeBuilder);
    }

    /**
     * Lets one editor's result serve as another editor's starting tree.
     */
    @NotNull
    public static TreeEditor create(@NotNull GxTreeEditor treeEditor) {
        return new TreeEditor(treeEditor);
    }

    /*
     * public
     */

    public abstract ObjectId deliver(
        ObjectReader objectReader,
        ObjectInserter objectInserter
    ) throws IOException;

    /*
     * internal classes
     */

    private static class TreeId extends GxTreeIdPromise {

        private final ObjectId treeId;

        private TreeId(ObjectId treeId) {
            this.treeId = treeId;
        }

        @Override
        public ObjectId deliver(ObjectReader objectReader, ObjectInserter objectInserter) {
            // Returns the stored id without touching the reader or inserter.
            return treeId;
        }
    }

    private static class TreeBuilder extends GxTreeIdPromise {

        private final GxTreeBuilder treeBuilder;

        private TreeBuilder(GxTreeBuilder treeBuilder) {
            this.treeBuilder = treeBuilder;
        }

        @Override
        public ObjectId deliver(ObjectReader objectReader, ObjectInserter objectInserter) {
            // Writes again on each call, so a builder changed between calls yields a different id.
            return treeBuilder.write(objectInserter);
        }
    }

    private static class Tree extends GxTreeIdPromise {

        private final GxTree tree;

        private Tree(GxTree tree) {
            this.tree = tree;
        }

        @Override
        public ObjectId deliver(ObjectReader objectReader, ObjectInserter objectInserter) {
            return tree.write(objectInserter);
        }
    }

    private static class TreeEditor extends GxTreeIdPromise {

        private final GxTreeEditor treeEditor;

        private TreeEditor(GxTreeEditor treeEditor) {
            this.treeEditor = treeEditor;
        }

        @Override
        public ObjectId deliver(
            ObjectReader objectReader,
            ObjectInserter objectInserter
        ) throws IOException {
            // Runs the whole edit batch of the wrapped editor each time a caller asks for the id.
            return treeEditor.commit(objectReader, objectInserter);
        }
    }
}
