/*
 * Creates GxDefaultGitCommand instances for URLs that are local paths but not self URLs. Each
 * command runs in that path, and all of them share one thread pool.
 */
package org.tmatesoft.git.cmdline;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxInvalidUrlException;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;

public class GxDefaultGitCommandFactory implements GxGitCommandFactory {

    @NotNull
    private final String gitCommand;
    private final ExecutorService pool;

    public GxDefaultGitCommandFactory(@NotNull String gitCommand) {
        this.gitCommand = gitCommand;
        // A cached pool adds threads on demand, which suits commands that each keep up to four
        // pool tasks blocked at once: three stream copies and the exit waiter.
        this.pool = Executors.newCachedThreadPool(GxUtil.newDaemonThreadFactory());
    }

    @Override
    public boolean supports(@NotNull GxUrl url) {
        return url.isLocalPath() && !url.isSelfUrl();
    }

    @Override
    @NotNull
    public GxGitCommand createGitCommand(@NotNull GxUrl url) {
        if (!supports(url)) {
            throw new GxInvalidUrlException(url.toString());
        }
        return new GxDefaultGitCommand(pool, gitCommand, url.getLocalPath(), null);
    }
}
