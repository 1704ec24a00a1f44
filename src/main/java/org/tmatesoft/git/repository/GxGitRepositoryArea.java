/*
 * Resolves well-known paths inside one Git directory (config, objects, pack, hooks) and works out
 * which hosting service manages it. getGitService() detects the service on the first call and
 * caches it. The hooks path depends on that result, because GitLab repositories use custom_hooks
 * instead of hooks. Detection reads files on disk: a hooks symlink and its pre-receive script, or
 * the config, for GitLab, and repository-config for Bitbucket. I/O and parse errors are logged and
 * count as not detected.
 */
package org.tmatesoft.git.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.stream.Collectors;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

public class GxGitRepositoryArea {
    private static final Logger LOG = LoggerFactory.getLogger(GxGitRepositoryArea.class);

    private static final String OBJECTS = "objects";
    private static final String PACK = "pack";
    private static final String HOOKS = "hooks";
    public static final String CUSTOM_HOOKS = "custom_hooks";
    private static final String PRE_RECEIVE = "pre-receive";
    private static final String POST_RECEIVE = "post-receive";

    private static final String CONFIG = "config";
    private static final String GITLAB_SECTION_NAME = "gitlab";
    private static final String GITLAB_FULLPATH_OPTION_NAME = "fullpath";

    private static final String REPOSITORY_CONFIG = "repository-config";
    private static final String BITBUCKET_SECTION_NAME = "bitbucket";
    private static final String REPOSITORY_OPTION_NAME = "repository";

    @NotNull
    private final Path gitRepositoryRoot;
    /**
     * Lazily filled by getGitService() and never reset, so later changes on disk are not picked
     * up.
     */
    private GxGitRepositoryService gitService;

    public static boolean isGitRepository(@NotNull Path path) {
        return RepositoryCache.FileKey.isGitRepository(
                path.toFile(),
                FS.DETECTED
        );
    }

    @Nullable
    public static Path findGitRepository(
            @NotNull Path path,
            @NotNull Collection<Path> ceilingPaths
    ) {
        if (isGitRepository(path)) {
            return path;
        } else {
            // Made absolute so that it compares equal to the ceilings, which are made absolute as
            // well.
            path = path.toAbsolutePath().getParent();
            ceilingPaths = ceilingPaths.stream()
                    .map(Path::toAbsolutePath)
                    .collect(Collectors.toList());

            while (path != null && !ceilingPaths.contains(path)) {
                if (isGitRepository(path)) {
                    return path;
                } else {
                    path = path.getParent();
                }
            }

            return null;
        }
    }

    public GxGitRepositoryArea(@NotNull Path gitRepositoryRoot) {
        this.gitRepositoryRoot = gitRepositoryRoot;
    }

    @NotNull
    public Path getGitRepositoryRoot() {
        return gitRepositoryRoot;
    }

    public boolean isBare() {
        // Opens a repository for each call and closes it through try-with-resources.
        try (FileRepository fileRepository = new FileRepository(gitRepositoryRoot.toFile())) {
            return fileRepository.isBare();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    public Path getConfigFilePath() {
        return gitRepositoryRoot.resolve(CONFIG);
    }

    @NotNull
    public Path getObjectsDirectoryPath() {
        return gitRepositoryRoot.resolve(OBJECTS);
    }

    @NotNull
    public Path getObjectsPackDirectoryPath() {
        return getObjectsDirectoryPath().resolve(PACK);
    }

    @NotNull
    public Path getDefaultHooksDirectoryPath() {
        return gitRepositoryRoot.resolve(HOOKS);
    }

    @NotNull
    public Path getHooksDirectoryPath() {
        // Triggers service detection on the first call.
        if (getGitService() == GxGitRepositoryService.GITLAB) {
            return gitRepositoryRoot.resolve(CUSTOM_HOOKS);
        } else {
            return getDefaultHooksDirectoryPath();
        }
    }

    @NotNull
    public Path getPreReceiveHookPath() {
        return getHooksDirectoryPath().resolve(PRE_RECEIVE);
    }

    @NotNull
    public Path getDefaultPostReceiveHookPath() {
        return getDefaultHooksDirectoryPath().resolve(POST_RECEIVE);
    }

    @NotNull
    public Path getBitbucketRepositoryConfigPath() {
        return gitRepositoryRoot.resolve(REPOSITORY_CONFIG);
    }

    @Nullable
    public GxGitRepositoryService getGitService() {
        // Every branch assigns a value, so once computed the method returns UNKNOWN rather than
        // null when no service is recognised.
        if (gitService == null) {
            // GitLab is tested before Bitbucket, so a repository matching both is reported as
            // GitLab.
            if (isGitLab()) {
                gitService = GxGitRepositoryService.GITLAB;
            } else {
                if (isBitbucket()) {
                    gitService = GxGitRepositoryService.BITBUCKET;
                } else {
                    gitService = GxGitRepositoryService.UNKNOWN;
                }
            }
        }
        return gitService;
    }

    private boolean isGitLab() {
        try {
            final Path hooksDirectoryPath = getDefaultHooksDirectoryPath();
            // When hooks is a symlink, GitLab is recognised only if the link target contains the
            // lowercased name of the GITLAB constant and the pre-receive script also contains it.
            // Otherwise detection falls back to the config file.
            if (Files.isSymbolicLink(hooksDirectoryPath)) {
                final String symlinkName = Files.readSymbolicLink(hooksDirectoryPath).toString();
                final String gitLabLowerCase = GxGitRepositoryService.GITLAB.toString().toLowerCase();
                if (symlinkName != null && symlinkName.toLowerCase().contains(gitLabLowerCase)) {
                    final Path preReceiveHookPath = hooksDirectoryPath.resolve(PRE_RECEIVE);
                    if (Files.isRegularFile(preReceiveHookPath)) {
                        final byte[] bytes = Files.readAllBytes(preReceiveHookPath);
                        // The hook text is lowercased with a fixed locale, so the match is
                        // case-insensitive and does not depend on the system locale.
                        final String preReceiveHook = GxUtil.decode(bytes).toLowerCase(Locale.ENGLISH);
                        return preReceiveHook.contains(gitLabLowerCase);
                    }
                }
            } else {
                final Path gitConfigFilePath = getConfigFilePath();
                if (Files.isRegularFile(gitConfigFilePath)) {
                    final FileBasedConfig gitConfig = new FileBasedConfig(gitConfigFilePath.toFile(), FS.DETECTED);
                    try {
                        gitConfig.load();
                        final String gitlabFullPathValue = gitConfig.getString(
                                GITLAB_SECTION_NAME,
                                null,
                                GITLAB_FULLPATH_OPTION_NAME
                        );
                        // Only the presence of gitlab.fullpath matters. Its value is not used.
                        if (gitlabFullPathValue != null) {
                            return true;
                        }
                    } catch (ConfigInvalidException e) {
                        // A malformed config is logged and treated as not GitLab.
                        LOG.error(e.getMessage(), e);
                    }
                }
            }

            return false;
        } catch (IOException e) {
            // Failures reading the link or the hook are logged and treated as not GitLab.
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    private boolean isBitbucket() {
        // Bitbucket is recognised by a repository.* option in the bitbucket section of
        // repository-config. Parse or read errors are logged and give false.
        final Path repositoryConfigPath = getBitbucketRepositoryConfigPath();
        if (Files.isRegularFile(repositoryConfigPath)) {
            final FileBasedConfig repositoryConfig = new FileBasedConfig(repositoryConfigPath.toFile(), FS.DETECTED);
            try {
                repositoryConfig.load();
                final String repositoryOptionValue = repositoryConfig.getString(
                        BITBUCKET_SECTION_NAME,
                        null,
                        REPOSITORY_OPTION_NAME
                );
                if (repositoryOptionValue != null) {
                    return true;
                }
            } catch (ConfigInvalidException e) {
                LOG.error(e.getMessage(), e);
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }

        return false;
    }
}
