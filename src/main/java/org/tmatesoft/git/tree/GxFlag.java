/*
 * Marks processing states on tree entries; toLetter gives each its initial, so I, P, B and U.
 */
package org.tmatesoft.git.tree;

public enum GxFlag
{
    INTERESTING,
    PROCESSED,
    BLOB_CONVERTED,
    UPDATE_ATTRIBUTES;

    public String toLetter()
    {
        String name = name();
        if(name.isEmpty())
        {
            return "_";
        }
        else
        {
            return String.valueOf(name.charAt( 0 ));
        }
    }
}
