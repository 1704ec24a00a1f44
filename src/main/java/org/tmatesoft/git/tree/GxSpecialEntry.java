package org.tmatesoft.git.tree;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.repository.GxObjectType;
import org.tmatesoft.git.util.GxPath;

/**
 * This class represents metadata of git tree entries that are neither files nor trees, such as submodules.
 */
public class GxSpecialEntry extends GxEntry
{

    /**
     * Holds every entry that newEntry treats as neither a file nor a tree.
     */
    protected GxSpecialEntry( @NotNull GxPath name, @NotNull GxEntryContent entryContent )
    {
        super( name, entryContent );
    }

    protected GxSpecialEntry( @NotNull GxPath name, @NotNull FileMode fileMode, @NotNull ObjectId originalObjectId )
    {
        super( name, fileMode, originalObjectId );
    }

    /**
     * Returns COMMIT, the type a submodule entry's id refers to, for every entry routed here.
     */
    @Override
    public @NotNull
    GxObjectType getObjectType()
    {
        return GxObjectType.COMMIT;
    }

}
