/*
 * Marks tree entries for regular and executable files, both of which point at a blob.
 */
package org.tmatesoft.git.tree;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.repository.GxObjectType;
import org.tmatesoft.git.util.GxPath;

/**
 * This class represents git tree file entry metadata (regular or executable file).
 */
public class GxFileEntry extends GxEntry
{
    protected GxFileEntry( @NotNull GxPath name, @NotNull GxEntryContent entryContent )
    {
        super( name, entryContent );
    }

    protected GxFileEntry( @NotNull GxPath name, @NotNull FileMode fileMode, @NotNull ObjectId originalObjectId )
    {
        super( name, fileMode, originalObjectId );
    }

    /**
     * Always BLOB, whether the mode is regular or executable.
     */
    @Override
    public @NotNull
    GxObjectType getObjectType()
    {
        return GxObjectType.BLOB;
    }

}
