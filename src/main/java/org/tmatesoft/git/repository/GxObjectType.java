/*
 * Maps between JGit's numeric object type codes, file modes, revision objects and the four git
 * object kinds. It also converts to and from their lowercase names. Any code outside the four
 * kinds makes the lookups throw GxException.
 */
package org.tmatesoft.git.repository;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.revwalk.RevObject;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxException;

public enum GxObjectType
{
    TAG( Constants.OBJ_TAG ), COMMIT( Constants.OBJ_COMMIT ), TREE( Constants.OBJ_TREE ), BLOB( Constants.OBJ_BLOB );

    /**
     * Uses the object type that JGit attaches to the mode. A gitlink mode carries the commit code
     * and so yields COMMIT. A mode whose type is none of the four, such as the missing mode,
     * throws.
     */
    public static GxObjectType fromFileMode( @NotNull FileMode fileMode ) throws GxException
    {
        return fromObjectType( fileMode.getObjectType() );
    }

    public static GxObjectType fromRevObject( @NotNull RevObject revObject )
    {
        return fromObjectType( revObject.getType() );
    }

    public static GxObjectType fromObjectType( int objectType ) throws GxException
    {
        switch( objectType )
        {
        case Constants.OBJ_COMMIT:
            return GxObjectType.COMMIT;

        case Constants.OBJ_TREE:
            return GxObjectType.TREE;

        case Constants.OBJ_BLOB:
            return GxObjectType.BLOB;

        case Constants.OBJ_TAG:
            return GxObjectType.TAG;

        default:
            throw new GxException( "Unknown object type: %s", objectType );
        }
    }

    /**
     * Matching is case-insensitive on the constant name, so "Blob" and "BLOB" both give BLOB. This
     * also reads back what toShortString produces. An unmatched string throws rather than
     * returning null.
     */
    public static GxObjectType fromString( @NotNull String objectType ) throws GxException
    {
        for( GxObjectType candidate : values() )
        {
            if( candidate.name().equalsIgnoreCase( objectType ) )
            {
                return candidate;
            }
        }
        throw new GxException( "Unknown object type: %s", objectType );
    }

    /**
     * The JGit numeric code the constant was declared with, returned unchanged by getType.
     */
    private final int type;

    GxObjectType( int type )
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    /**
     * The lowercase names match git's own object type words.
     */
    public String toShortString()
    {
        switch( this )
        {
        case TAG:
            return "tag";

        case COMMIT:
            return "commit";

        case TREE:
            return "tree";

        case BLOB:
            return "blob";

        default:
            return "unknown";
        }
    }
}
