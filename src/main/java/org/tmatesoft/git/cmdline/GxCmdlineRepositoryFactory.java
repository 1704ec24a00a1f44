/*
 * Builds repositories for URLs that the command factory accepts. Each one is a GxGitRepository
 * that wraps a GxOptimizedCmdlineRepository, which runs git as external processes, plus a
 * GxCmdlineQuarantineManager over that same repository. The URL's string form serves as the name.
 * supports only defers to the command factory, so both agree on which URLs are valid.
 */
package org.tmatesoft.git.cmdline;

import java.nio.file.Path;
import java.util.function.Function;

import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.quarantine.GxCmdlineQuarantineManager;
import org.tmatesoft.git.quarantine.GxQuarantineManager;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.repository.GxGitRepositoryFactory;
import org.tmatesoft.git.util.GxUrl;

public class GxCmdlineRepositoryFactory implements GxGitRepositoryFactory {

    @NotNull
    private final GxGitCommandFactory commandFactory;
    @NotNull
    private final Function<GxUrl, Path> tempFileFactory;

    public GxCmdlineRepositoryFactory(@NotNull GxGitCommandFactory commandFactory,
                                      @NotNull Function<GxUrl, Path> tempFileFactory) {
        this.commandFactory = commandFactory;
        this.tempFileFactory = tempFileFactory;
    }

    @Override
    public boolean supports(@NotNull GxUrl url) {
        return commandFactory.supports(url);
    }

    @Override
    @NotNull
    public GxGitRepository createGitRepository(@NotNull GxUrl url) {
        assertSupportedUrl(url);
        // setMustExist(false) keeps the builder from failing when no repository is present at the
        // path yet.
        BaseRepositoryBuilder<?,?> builder = new FileRepositoryBuilder()
                .setMustExist(false);
        // Both factories are passed as suppliers bound to this url, so each time the repository
        // needs a git command or a temporary path, it asks the factories again.
        GxCmdlineRepository cmdlineRepository = new GxOptimizedCmdlineRepository(builder, url,
                () -> commandFactory.createGitCommand(url), () -> tempFileFactory.apply(url));
        @NotNull GxQuarantineManager quarantineManager = new GxCmdlineQuarantineManager(cmdlineRepository, url);
        return new GxGitRepository(url, url.toString(), cmdlineRepository, quarantineManager);
    }
}
