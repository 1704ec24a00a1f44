/*
 * Tree entries pair a name with shared mode-and-id content and a mutable set of processing flags.
 * The newEntry factories choose the subclass from the file mode. Regular and executable files
 * become file entries and trees become tree entries; every other mode becomes a special entry.
 * Entries sort in git's canonical tree order, and equality takes the concrete class, name and
 * content into account while ignoring flags.
 */
package org.tmatesoft.git.tree;

import java.util.EnumSet;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.util.Paths;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.repository.GxObjectType;
import org.tmatesoft.git.util.GxPath;

/**
 * This class represents git tree entry metadata.
 * <p>
 * Tree entries can represent files, trees or special entries such as symbolic links or submodules.
 */
public abstract class GxEntry implements Comparable<GxEntry>
{
    /**
     * Fixed by each subclass rather than derived from the file mode.
     */
    public abstract @NotNull GxObjectType getObjectType();

    public @NotNull ObjectId getObjectId()
    {
        return content.getObjectId();
    }

    public boolean hasFlag( GxFlag flag )
    {
        return getFlags().contains( flag );
    }

    /**
     * Returns the live set, so changes made through it, addFlag or removeFlag alter this entry's
     * flags in place.
     */
    public @NotNull EnumSet<GxFlag> getFlags()
    {
        return flags;
    }

    public void addFlag( @NotNull GxFlag flag )
    {
        getFlags().add( flag );
    }

    public void removeFlag( @NotNull GxFlag flag )
    {
        getFlags().remove( flag );
    }

    /**
     * Hook with no effect here; subclasses may override it to release loaded data.
     */
    public void unload()
    {
        // do nothing
    }

    /**
     * Paths.compare uses the mode bits so a tree sorts as if its name ended in '/'. For example, a
     * file "a.txt" sorts before a tree "a", because '.' (0x2E) is lower than '/' (0x2F). This is
     * the order git requires inside tree objects.
     */
    @Override
    public int compareTo( @NotNull GxEntry e )
    {
        byte[] rawName1 = name.toByteArray();
        byte[] rawName2 = e.name.toByteArray();
        return Paths.compare( //
                      rawName1, 0, rawName1.length, //
                      getFileMode().getBits(), //
                      rawName2, 0, rawName2.length, //
                      e.getFileMode().getBits() );
    }

    private final @NotNull GxPath name;
    private final @NotNull GxEntryContent content;
    /**
     * Starts empty for every new entry; flags are not part of equals or hashCode.
     */
    private final @NotNull EnumSet<GxFlag> flags;

    protected GxEntry( @NotNull GxPath name, @NotNull FileMode fileMode, @NotNull ObjectId objectId )
    {
        this( name, new GxEntryContent( fileMode, objectId ) );
    }

    protected GxEntry( @NotNull GxPath name, @NotNull GxEntryContent content )
    {
        this.name = name;
        this.content = content;
        this.flags = EnumSet.noneOf( GxFlag.class );
    }

    public static @NotNull GxEntry newEntry( @NotNull GxPath name, @NotNull FileMode mode, @NotNull ObjectId objectId )
    {
        return newEntry( name, new GxEntryContent( mode, objectId ) );
    }

    /**
     * Uses identity comparison against JGit's FileMode constants. Symlinks, gitlinks and the
     * missing mode all fall through to GxSpecialEntry.
     */
    public static @NotNull GxEntry newEntry( @NotNull GxPath name, @NotNull GxEntryContent entryContent )
    {
        GxEntry entry;
        FileMode fileMode = entryContent.getFileMode();
        if( fileMode == FileMode.EXECUTABLE_FILE || fileMode == FileMode.REGULAR_FILE )
        {
            entry = new GxFileEntry( name, entryContent );
        }
        else if( fileMode == FileMode.TREE )
        {
            entry = new GxTreeEntry( name, entryContent );
        }
        else
        {
            entry = new GxSpecialEntry( name, entryContent );
        }
        return entry;
    }

    public @NotNull GxPath getName()
    {
        return name;
    }

    public @NotNull FileMode getFileMode()
    {
        return content.getFileMode();
    }

    public @NotNull GxEntryContent getContent()
    {
        return content;
    }

    /**
     * Hashes only name and mode, a subset of what equals compares, so equal entries always hash
     * alike.
     */
    @Override
    public int hashCode()
    {
        int result = name.hashCode();
        result = 31 * result + getFileMode().hashCode();
        return result;
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        // The exact class is compared, so a file entry and a special entry with the same name and
        // content are not equal.
        if( o == null || getClass() != o.getClass() )
        {
            return false;
        }

        GxEntry entry = (GxEntry) o;

        if( !name.equals( entry.name ) )
        {
            return false;
        }

        if( !content.equals( entry.content ) )
        {
            return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        return toString( "" );
    }

    /**
     * Produces "[" + indent + name + " " + mode + " " + flag letters + " " + object id + "]". The
     * flag letters and their trailing space appear only when at least one flag is set. For
     * example, INTERESTING and PROCESSED add "IP ".
     */
    public String toString( String indent )
    {
        StringBuilder buffer = new StringBuilder( "[" );
        buffer.append( indent );
        buffer.append( name );

        buffer.append( ' ' );
        buffer.append( getFileMode().toString() );

        buffer.append( ' ' );
        if( !flags.isEmpty() )
        {
            for( GxFlag flag : flags )
            {
                buffer.append( flag.toLetter() );
            }
            buffer.append( ' ' );
        }

        buffer.append( getObjectId() );
        buffer.append( ']' );

        return buffer.toString();
    }
}
