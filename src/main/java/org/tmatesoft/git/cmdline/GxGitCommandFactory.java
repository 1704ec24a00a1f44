package org.tmatesoft.git.cmdline;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxUrl;

/**
 * Creates commands bound to a repository URL. Check supports first, because createGitCommand
 * throws for unsupported URLs.
 */
public interface GxGitCommandFactory {

    /**
     * @param url The repository URL
     * @return if this repository URL is supported by this factory
     */
    boolean supports(@NotNull GxUrl url);

    /**
     * Create and return git command instance
     * @param url The repository URL
     * @throws org.tmatesoft.git.util.GxInvalidUrlException if passed URL is not supported by this factory
     * @return The git command instance
     */
    @NotNull
    GxGitCommand createGitCommand(@NotNull GxUrl url);
}
