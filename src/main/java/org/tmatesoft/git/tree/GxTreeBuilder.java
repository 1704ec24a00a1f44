/*
 * Describes a tree of files and directories in memory and writes it as git objects in one call.
 * Entries are nested by hand through root, tree and file. write walks the hierarchy depth-first,
 * storing each file's blob, or reusing a given blob id, before writing the tree that lists it.
 * Each tree level is written through GxTree, which sorts entries into git order.
 */
package org.tmatesoft.git.tree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.GxUtil;

public class GxTreeBuilder
{
    public static @NotNull
    GxTreeBuilder emptyTree()
    {
        return new GxTreeBuilder();
    }

    /**
     * A named node with a mode. write stores whatever objects the node needs and returns the id to
     * record in the parent tree.
     */
    public abstract static class Entry
    {
        private final @NotNull GxPath name;
        private final @NotNull FileMode mode;

        public Entry( @NotNull GxPath name, @NotNull FileMode mode )
        {
            this.name = name;
            this.mode = mode;
        }

        public @NotNull GxPath getName()
        {
            return name;
        }

        public @NotNull FileMode getMode()
        {
            return mode;
        }

        public abstract @NotNull ObjectId write( @NotNull ObjectInserter objectInserter );
    }

    public static class FileEntry extends Entry
    {
        /**
         * Content is written as a new blob when the tree is written.
         */
        public static FileEntry create( GxPath name, FileMode mode, byte[] content )
        {
            return new FileEntry( name, mode, content, null );
        }

        /**
         * Reuses an existing blob; nothing is written for this entry.
         */
        public static FileEntry create( GxPath name, FileMode mode, ObjectId blobId )
        {
            return new FileEntry( name, mode, null, blobId );
        }

        private final byte[] content;
        private final ObjectId blobId;

        public FileEntry( @NotNull GxPath name, @NotNull FileMode mode, byte[] content, ObjectId blobId )
        {
            super( name, mode );
            this.content = content;
            this.blobId = blobId;
        }

        /**
         * A given blob id takes precedence over content, so an entry built with both never writes
         * its bytes.
         */
        @Override
        public @NotNull ObjectId write( @NotNull ObjectInserter objectInserter )
        {
            if( blobId != null )
            {
                return blobId;
            }
            return GxGitUtil.writeBlob( objectInserter, content );
        }
    }

    public static class TreeEntry extends Entry
    {

        private final @NotNull List<Entry> entries;

        public TreeEntry( @NotNull GxPath name )
        {
            super( name, FileMode.TREE );
            this.entries = new ArrayList<>();
        }

        public void addEntry( @NotNull Entry entry )
        {
            entries.add( entry );
        }

        /**
         * Children are written before their parent, because the parent's tree object must contain
         * their ids. Children with the same name collapse to the last one added, since
         * GxTree.addEntry replaces by name.
         */
        @Override
        public @NotNull ObjectId write( @NotNull ObjectInserter objectInserter )
        {
            GxTree tree = GxTree.newEmptyTree();
            for( Entry entry : entries )
            {
                ObjectId objectId = entry.write( objectInserter );
                tree.addEntry( entry.getName(), entry.getMode(), objectId );
            }
            return tree.write( objectInserter );
        }
    }

    /**
     * Serves only as a container; its name is never written.
     */
    private final @NotNull TreeEntry root = new TreeEntry( GxPath.ROOT );

    public @NotNull ObjectId write( @NotNull ObjectInserter objectInserter )
    {
        return root.write( objectInserter );
    }

    /**
     * May be called repeatedly; each call appends to the top level.
     */
    public void root( Entry... entries )
    {
        for( Entry entry : entries )
        {
            root.addEntry( entry );
        }
    }

    /**
     * Null children are skipped, which allows conditional entries in the argument list. The
     * returned entry is not attached anywhere until it is passed to root or to another tree call.
     */
    public Entry tree( @NotNull String name, Entry... entries )
    {
        TreeEntry tree = new TreeEntry( GxPath.create( name ) );
        for( Entry entry : entries )
        {
            if( entry != null )
            {
                tree.addEntry( entry );
            }
        }
        return tree;
    }

    /**
     * Defaults to a regular, non-executable file.
     */
    public @NotNull Entry file( @NotNull String name, @NotNull String text )
    {
        return file( name, FileMode.REGULAR_FILE, text );
    }

    public @NotNull Entry file( @NotNull String name, @NotNull FileMode mode, @NotNull String text )
    {
        byte[] data = GxUtil.encode( text );
        return FileEntry.create( GxPath.create( name ), mode, data );
    }

    /**
     * The blob id is recorded as given; it is not checked against the inserter.
     */
    public @NotNull Entry file( @NotNull String name, @NotNull ObjectId blobId )
    {
        return FileEntry.create( GxPath.create( name ), FileMode.REGULAR_FILE, blobId );
    }

    public @NotNull Entry file( @NotNull String name, @NotNull FileMode mode, @NotNull ObjectId blobId )
    {
        return FileEntry.create( GxPath.create( name ), mode, blobId );
    }

}
