/*
 * Tests GxFileRepositoryFactory on local paths. It creates a bare repository at an exact path,
 * then a non-bare one whose git dir is later found by searching upward from a folder in the work
 * tree. Git itself confirms what was created. The checks end with which URLs the factory supports
 * and how it refuses one it does not.
 */
package org.tmatesoft.git.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.jgit.lib.Constants;
import org.junit.Test;
import org.tmatesoft.git.GxTestSupport;
import org.tmatesoft.git.util.GxInvalidUrlException;
import org.tmatesoft.git.util.GxUrl;

public class GxFileRepositoryFactoryTest extends GxTestSupport {

    @Test
    public void opensAndCreatesFileRepositories() throws Exception {
        GxFileRepositoryFactory factory = new GxFileRepositoryFactory();
        Path bare = temp.getRoot().toPath().resolve("bare.git");
        // The exact form opens the given path without searching, so the repository reports absent
        // until createOnFileSystem(true) makes a bare one; try-with-resources closes it before git
        // inspects the folder.
        try (GxGitRepository repository = factory.createExactGitRepository(GxUrl.fromPath(bare))) {
            assertFalse(repository.exists());
            repository.createOnFileSystem(true);
            assertTrue(repository.exists());
        }
        assertEquals("true", git(bare, "rev-parse", "--is-bare-repository"));

        // the git dir is searched upward from a folder inside a work tree
        Path workTree = temp.newFolder().toPath();
        try (GxGitRepository repository = factory.createGitRepository(GxUrl.fromPath(workTree.resolve(Constants.DOT_GIT)))) {
            // false makes a non-bare repository whose git dir is the .git folder named in the URL.
            repository.createOnFileSystem(false);
        }
        Files.createDirectories(workTree.resolve("src/main"));
        // Starting two levels below the work tree, the search climbs to the .git folder; a new
        // repository has no refs.
        try (GxGitRepository repository = factory.createGitRepository(GxUrl.fromPath(workTree.resolve("src/main")))) {
            assertTrue(repository.exists());
            assertEquals(workTree.resolve(Constants.DOT_GIT).toFile(), repository.getRepository().getDirectory());
            assertEquals(Collections.emptyList(), repository.getRefs());
        }

        // Only local path URLs are supported; SELF_URL and https are not.
        assertTrue(factory.supports(GxUrl.fromPath(bare)));
        assertFalse(factory.supports(GxUrl.SELF_URL));
        assertFalse(factory.supports(GxUrl.parse("https://example.com/repo.git")));
        try {
            // An unsupported URL raises GxInvalidUrlException carrying the URL text exactly as
            // given.
            factory.createGitRepository(GxUrl.parse("ssh://example.com/repo.git"));
            fail();
        } catch (GxInvalidUrlException e) {
            assertEquals("ssh://example.com/repo.git", e.getUrl());
        }
    }
}
