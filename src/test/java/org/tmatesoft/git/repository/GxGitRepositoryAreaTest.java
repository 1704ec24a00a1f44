/*
 * Tests GxGitRepositoryArea on repositories made with git init. One test checks bare detection,
 * the standard file paths, and the upward search for a repository with a list of folders that
 * bounds it. The other sets up the markers the class reads for its service kind: a config key, a
 * hooks folder linked to one whose pre-receive names the service, and a repository-config file. It
 * then checks the detected GxGitRepositoryService and the hook paths that follow from it.
 */
package org.tmatesoft.git.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;
import org.tmatesoft.git.GxTestSupport;

public class GxGitRepositoryAreaTest extends GxTestSupport {

    /**
     * Each call uses a new temporary folder, so repositories never share state; git init creates
     * the repo.git folder inside it.
     */
    private Path bareRepository() throws Exception {
        Path path = temp.newFolder().toPath().resolve("repo.git");
        git(path.getParent(), "init", "-q", "--bare", path.toString());
        return path;
    }

    @Test
    public void findsRepositoriesAndTheirPaths() throws Exception {
        Path bare = bareRepository();
        GxGitRepositoryArea area = new GxGitRepositoryArea(bare);
        assertTrue(GxGitRepositoryArea.isGitRepository(bare));
        assertTrue(area.isBare());
        assertTrue(Files.isRegularFile(area.getConfigFilePath()));
        assertTrue(Files.isDirectory(area.getObjectsPackDirectoryPath()));
        // With no service detected, hooks live in the plain hooks folder.
        assertEquals(bare.resolve("hooks/pre-receive"), area.getPreReceiveHookPath());
        assertEquals(bare.resolve("hooks/post-receive"), area.getDefaultPostReceiveHookPath());
        assertEquals(GxGitRepositoryService.UNKNOWN, area.getGitService());

        // A folder inside the repository is not one itself, and with an empty list the search
        // climbs from it up to the bare repository.
        Path nested = bare.resolve("refs/heads/deep");
        Files.createDirectories(nested);
        assertFalse(GxGitRepositoryArea.isGitRepository(nested));
        assertEquals(bare, GxGitRepositoryArea.findGitRepository(nested, Collections.emptyList()));
        // Listing bare/refs bounds the climb, so bare above it is never reached and the result is
        // null; starting at a listed folder that is itself a repository still finds it.
        assertNull(GxGitRepositoryArea.findGitRepository(nested, Collections.singletonList(bare.resolve("refs"))));
        assertEquals(bare, GxGitRepositoryArea.findGitRepository(bare, Collections.singletonList(bare)));

        Path workTree = temp.newFolder().toPath();
        git(workTree, "init", "-q");
        // The .git folder of a work tree is reported as not bare.
        assertFalse(new GxGitRepositoryArea(workTree.resolve(".git")).isBare());
    }

    @Test
    public void detectsHostingService() throws Exception {
        Path gitlab = bareRepository();
        // The gitlab.fullpath config key marks GITLAB, and pre-receive then resolves under
        // CUSTOM_HOOKS instead of hooks.
        git(gitlab, "config", "gitlab.fullpath", "group/project");
        GxGitRepositoryArea gitlabArea = new GxGitRepositoryArea(gitlab);
        assertEquals(GxGitRepositoryService.GITLAB, gitlabArea.getGitService());
        assertEquals(gitlab.resolve(GxGitRepositoryArea.CUSTOM_HOOKS).resolve("pre-receive"), gitlabArea.getPreReceiveHookPath());

        // hooks linked to a GitLab hooks folder whose pre-receive names GitLab
        Path linked = bareRepository();
        // newFolder with two names creates both nested folders; the pre-receive text below is what
        // names the service.
        Path gitlabHooks = temp.newFolder("gitlab-shell", "hooks").toPath();
        write(gitlabHooks.resolve("pre-receive"), "#!/bin/sh\n# GitLab pre-receive\n");
        // The hooks folder must be removed first, since a symbolic link cannot be created over an
        // existing path; detection then follows the link.
        deleteFolder(linked.resolve("hooks"));
        Files.createSymbolicLink(linked.resolve("hooks"), gitlabHooks);
        assertEquals(GxGitRepositoryService.GITLAB, new GxGitRepositoryArea(linked).getGitService());

        Path bitbucket = bareRepository();
        // A repository-config file with a bitbucket section marks BITBUCKET, whose hooks folder
        // stays the plain one.
        write(bitbucket.resolve("repository-config"), "[bitbucket]\n\trepository = 1\n");
        GxGitRepositoryArea bitbucketArea = new GxGitRepositoryArea(bitbucket);
        assertEquals(GxGitRepositoryService.BITBUCKET, bitbucketArea.getGitService());
        assertEquals(bitbucket.resolve("hooks"), bitbucketArea.getHooksDirectoryPath());
    }

    private static void deleteFolder(Path folder) throws Exception {
        try (java.util.stream.Stream<Path> files = Files.walk(folder)) {
            // Sorting paths in reverse puts children before their parents, so each folder is empty
            // by the time it is deleted; failed deletes are ignored.
            files.sorted(Collections.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }
}
