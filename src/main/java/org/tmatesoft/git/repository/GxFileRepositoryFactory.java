/*
 * Opens file-system Git repositories for local-path URLs and pairs each with a quarantine manager
 * rooted at the same path. createGitRepository() searches for a .git directory starting at the
 * path and falls back to the path itself. createExactGitRepository() takes the path as the Git
 * directory with no search. Both set mustExist to false, so a repository that is not yet on disk
 * can still be opened and then created through GxGitRepository.createOnFileSystem().
 */
package org.tmatesoft.git.repository;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.quarantine.GxFileQuarantineManager;
import org.tmatesoft.git.quarantine.GxQuarantineManager;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxException;

public class GxFileRepositoryFactory implements GxGitRepositoryFactory {
    @Override
    public boolean supports(@NotNull GxUrl url) {
        return url.isLocalPath()
                && !url.isSelfUrl();
    }

    @Override
    @NotNull
    public GxGitRepository createGitRepository(@NotNull final GxUrl url) {
        assertSupportedUrl(url);

        final File path = url.getLocalPath().toFile();

        try {
            FileRepositoryBuilder builder = new FileRepositoryBuilder()
                    .findGitDir(path)
                    .setMustExist(false);
            if (builder.getGitDir() == null) {
                // no .git directory found, use the path itself as the git directory
                builder.setGitDir(path);
            }

            // The quarantine manager gets the path as given, not the discovered Git directory.
            final GxQuarantineManager quarantineManager = new GxFileQuarantineManager(path.toPath());

            return new GxGitRepository(
                    url,
                    path.toString(),
                    builder.build(),
                    quarantineManager
            );
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    public GxGitRepository createExactGitRepository(@NotNull final GxUrl url) {
        assertSupportedUrl(url);

        final File path = url.getLocalPath().toFile();

        try {
            FileRepositoryBuilder builder = new FileRepositoryBuilder()
                .setGitDir(path)
                .setMustExist(false);

            final GxQuarantineManager quarantineManager = new GxFileQuarantineManager(path.toPath());

            return new GxGitRepository(
                url,
                path.toString(),
                builder.build(),
                quarantineManager
            );
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }
}
