/*
 * A ReflogReader that reports an empty reflog for every ref. The last or numbered entry is always
 * null and the entry lists are always empty. It holds no state and runs no git command.
 */
package org.tmatesoft.git.cmdline;

import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ReflogEntry;
import org.eclipse.jgit.lib.ReflogReader;

class GxCmdlineRefLogReader implements ReflogReader {

    public GxCmdlineRefLogReader() {

    }

    @Override
    public ReflogEntry getLastEntry() {
        // TODO: Implement
        return null;
    }

    @Override
    public List<ReflogEntry> getReverseEntries() {
        // TODO: Implement
        return Collections.emptyList();
    }

    @Override
    public ReflogEntry getReverseEntry(int number) {
        // TODO: Implement
        return null;
    }

    @Override
    public List<ReflogEntry> getReverseEntries(int max) {
        // TODO: Implement
        return Collections.emptyList();
    }

}
