/*
 * A RefRename whose rename step always throws UnsupportedOperationException, so it never applies
 * its two updates.
 */
package org.tmatesoft.git.cmdline;

import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.RefUpdate;

class GxCmdlineRefRename extends RefRename {

    protected GxCmdlineRefRename(RefUpdate src, RefUpdate dst) {
        super(src, dst);
    }

    @Override
    protected RefUpdate.Result doRename() {
        throw new UnsupportedOperationException("Branch renaming is not supported");
    }

}
