/*
 * Keeps one git tree level as a name-sorted map of entries, plus an unmodifiable snapshot of the
 * entries it started with. isModified compares the two maps. Trees come from a TreeWalk, from an
 * empty start or from copy. write serializes the current entries in git's canonical order through
 * an ObjectInserter and returns the new tree id.
 */
package org.tmatesoft.git.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;

public class GxTree implements Iterable<GxEntry>
{

    /**
     * The snapshot is empty, so adding any entry makes isModified return true.
     */
    private GxTree()
    {
        this.originalEntries = Collections.emptyMap();
        this.entries = new TreeMap<>();
    }

    // NOTE: it makes a copy of entries
    private GxTree( Map<GxPath, GxEntry> entries )
    {
        this.originalEntries = Collections.unmodifiableMap( new TreeMap<>( entries ) );

        // NOTE: We deliberately  make a copy, because this map will be modified
        this.entries = new TreeMap<>( originalEntries );
    }

    /**
     * The copy's baseline is this tree's current state, so it starts unmodified even if this tree
     * is modified. Entry objects, and hence their flags, stay shared.
     */
    public @NotNull
    GxTree copy()
    {
        return new GxTree( entries );
    }

    /**
     * Each step of the walk becomes one entry, keyed by the result of GxPath.getName on the raw
     * path. idx picks which of the walk's trees supplies mode and id. If two steps give the same
     * key, the later one wins.
     */
    public static @NotNull
    GxTree load( @NotNull TreeWalk treeWalk, int idx ) throws GxException
    {
        TreeMap<GxPath, GxEntry> entries = new TreeMap<>();
        try
        {
            while( treeWalk.next() )
            {
                GxPath name = GxPath.create( treeWalk.getRawPath() ).getName();
                entries.put( name, GxEntry.newEntry( name, treeWalk.getFileMode( idx ), treeWalk.getObjectId( idx ) ) );
            }
        }
        catch( IOException e )
        {
            throw GxException.wrap( e );
        }
        return new GxTree( entries );
    }

    public static @NotNull
    GxTree newEmptyTree()
    {
        return new GxTree();
    }

    /**
     * The map's key order does not take file modes into account. Entries are therefore re-sorted
     * with GxEntry.compareTo, which gives the order TreeFormatter must receive. An empty map
     * writes the empty tree object.
     */
    public @NotNull
    ObjectId write( @NotNull ObjectInserter objectInserter ) throws GxException
    {
        final TreeFormatter formatter = new TreeFormatter();
        @NotNull GxEntry[] buffer = entries.values().toArray( new GxEntry[entries.size()] );
        Arrays.sort( buffer );
        for( GxEntry entry : buffer )
        {
            formatter.append( entry.getName().toByteArray(), entry.getFileMode(), entry.getObjectId() );
        }
        try
        {
            return formatter.insertTo( objectInserter );
        }
        catch( IOException e )
        {
            throw GxException.wrap( e );
        }
    }

    /**
     * Returns the live map; changes through it are seen by write and isModified.
     */
    public @NotNull
    Map<GxPath, GxEntry> getEntries()
    {
        return entries;
    }

    public boolean isEmpty()
    {
        return entries.isEmpty();
    }

    public GxEntry addEntry( @NotNull GxPath name, @NotNull FileMode mode, @NotNull ObjectId objectId )
    {
        return addEntry( GxEntry.newEntry( name, mode, objectId ) );
    }

    /**
     * An existing entry with the same name is replaced, not duplicated.
     */
    public GxEntry addEntry( @NotNull GxEntry entry )
    {
        entries.put( entry.getName(), entry );
        return entry;
    }

    public GxEntry putEntry( @NotNull GxEntry entry )
    {
        return addEntry( entry );
    }

    public @Nullable
    GxEntry getEntry( @NotNull GxPath name )
    {
        return entries.get( name );
    }

    public GxEntry removeEntry( GxPath name )
    {
        return entries.remove( name );
    }

    /**
     * Drops keys whose value is null, which can only get in through direct puts on the map from
     * getEntries.
     */
    public void removeDeletedEntries()
    {
        entries.entrySet().removeIf( e -> e.getValue() == null );
    }

    /**
     * Iterates over a snapshot list, so entries may be added or removed during the loop without
     * concurrent-modification failures.
     */
    @Override
    public @NotNull
    Iterator<GxEntry> iterator()
    {
        List<GxEntry> copy = new ArrayList<>( entries.values()
        );
        return copy.iterator();
    }

    /**
     * Uses GxEntry.equals, so a flag change alone does not count. Removing an entry and re-adding
     * an equal one leaves the tree unmodified.
     */
    public boolean isModified()
    {
        return !originalEntries.equals( entries );
    }

    private final @NotNull
    Map<GxPath, GxEntry> originalEntries;
    private final @NotNull
    Map<GxPath, GxEntry> entries;

    @Override
    public int hashCode()
    {
        // must agree with equals, which compares the current entries only
        return entries.hashCode();
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( o == null || getClass() != o.getClass() )
        {
            return false;
        }

        GxTree otherTree = (GxTree) o;

        return entries.equals( otherTree.entries );
    }

}
