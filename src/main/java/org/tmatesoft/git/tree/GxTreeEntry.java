/*
 * Represents a tree entry that can carry its loaded subtree, so a loaded hierarchy can be
 * iterated, compared and printed. The subtree is null until setTree is called and is cleared again
 * by unload. Equality and hashing include the loaded subtree, and toString renders nested entries
 * with growing indentation.
 */
package org.tmatesoft.git.tree;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.repository.GxObjectType;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;

public class GxTreeEntry extends GxEntry implements Iterable<GxEntry> {

    /**
     * Null until setTree is called, and again after unload.
     */
    @Nullable
    private GxTree tree;

    /*
     * constructors
     */

    protected GxTreeEntry(
        @NotNull GxPath name,
        @NotNull GxEntryContent entryContent
    ) {
        super(name, entryContent);
    }

    public GxTreeEntry(
        @NotNull GxPath name,
        @NotNull FileMode fileMode,
        @NotNull ObjectId originalObjectId
    ) {
        super(name, fileMode, originalObjectId);
    }

    /*
     * getters
     */

    @Override
    @NotNull
    public GxObjectType getObjectType() {
        return GxObjectType.TREE;
    }

    /*
     * public API
     */

    @Override
    public void unload() {
        super.unload();
        this.tree = null;
    }

    /*
     * convenience generated methods
     */

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A loaded entry and an unloaded one with equal base fields hash differently, consistent
        // with equals.
        result = 31 * result + (tree != null ? tree.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        GxTreeEntry entry = (GxTreeEntry) o;

        // Entries are equal only if both are unloaded or both hold equal trees.
        if (tree != null) {
            if (!tree.equals(entry.tree)) return false;
        } else if (entry.tree != null) return false;

        return true;
    }

    @Override
    public String toString(String indent) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(indent);
        buffer.append(super.toString(indent));
        if (tree != null) {
            // Children are printed with two more spaces of indent, and nested tree entries recurse
            // the same way, so depth shows as indentation.
            for (GxEntry entry : tree) {
                buffer.append("\n");
                buffer.append(entry.toString(indent + "  "));
            }
        }
        return buffer.toString();
    }

    /*
     * getters
     */

    @Nullable
    public GxTree getTree() {
        return tree;
    }

    /*
     * setters
     */

    public void setTree(@NotNull GxTree tree) {
        this.tree = tree;
    }

    /*
     * techs
     */

    @NotNull
    public GxTree getLoadedTree() throws GxException {
        // Unlike getTree, this makes the unloaded state an error that names the entry, its mode
        // and its object id.
        if (tree == null) {
            throw new GxException(
                "Tree is not loaded for entry '%s' %s %s",
                getName(), getFileMode(), getObjectId()
            );
        }
        return tree;
    }

    @Override
    @NotNull
    public Iterator<GxEntry> iterator() {
        if (tree == null) {
            // An unloaded entry iterates as empty rather than failing.
            return Collections.emptyIterator();
        }
        return tree.iterator();
    }
}
