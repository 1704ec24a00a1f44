/*
 * Holds the file mode and object id of a tree entry as a value compared on both fields. It also
 * offers shared constants for the empty tree and for an absent entry. getContent maps a null entry
 * to MISSING, so callers can compare the contents of two possibly absent entries without null
 * checks.
 */
package org.tmatesoft.git.tree;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents git tree entry content: its file mode and object id.
 */
public class GxEntryContent
{

    /**
     * Tree mode paired with JGit's well-known id of the empty tree object.
     */
    public static GxEntryContent EMPTY_TREE = new GxEntryContent( FileMode.TREE,
            Constants.EMPTY_TREE_ID );

    public static @NotNull
    GxEntryContent getContent( @Nullable GxEntry entry )
    {
        return entry == null ? MISSING : entry.getContent();
    }

    /**
     * Missing mode with the all-zero id; isMissing and isTreeOrMissing are true for it.
     */
    public static final GxEntryContent MISSING = new GxEntryContent( FileMode.MISSING, ObjectId.zeroId() );

    private final @NotNull
    FileMode fileMode;
    private final @NotNull
    ObjectId objectId;

    public GxEntryContent( @NotNull FileMode fileMode, @NotNull ObjectId objectId )
    {
        this.fileMode = fileMode;
        this.objectId = objectId;
    }

    /**
     * True for trees and for absent entries, which lets callers treat an absent path like a
     * directory that may still be filled.
     */
    public boolean isTreeOrMissing()
    {
        return fileMode == FileMode.TREE || fileMode == FileMode.MISSING;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isFile()
    {
        return fileMode == FileMode.REGULAR_FILE || fileMode == FileMode.EXECUTABLE_FILE;
    }

    public boolean isMissing()
    {
        return fileMode == FileMode.MISSING;
    }

    public @NotNull
    FileMode getFileMode()
    {
        return fileMode;
    }

    public @NotNull
    ObjectId getObjectId()
    {
        return objectId;
    }

    /**
     * Both mode and id must match, so the same blob stored as regular and as executable counts as
     * different content.
     */
    @Override
    public boolean equals( Object o )
    {
        if( this == o ) return true;
        if( !( o instanceof GxEntryContent ) ) return false;
        GxEntryContent that = (GxEntryContent) o;
        if( !getFileMode().equals( that.getFileMode() ) ) return false;
        return getObjectId().equals( that.getObjectId() );
    }

    @Override
    public int hashCode()
    {
        int result = getFileMode().hashCode();
        result = 31 * result + getObjectId().hashCode();
        return result;
    }

    /**
     * Yields "[type mode id]", for example "[blob <mode> <id>]", or "[missing <mode> <id>]" for
     * MISSING.
     */
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder( "[" );

        // The missing mode has no object type that typeString accepts.
        buffer.append( isMissing() ? "missing" : Constants.typeString( getFileMode().getObjectType() ) );
        buffer.append( ' ' );

        buffer.append( getFileMode().toString() );
        buffer.append( ' ' );

        buffer.append( getObjectId() );
        buffer.append( ']' );

        return buffer.toString();
    }
}
