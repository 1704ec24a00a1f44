/*
 * Base for tests on real repositories. A JUnit rule gives each test a fresh temporary folder,
 * which holds both the repositories and the files the command-line factory asks for.
 * createRepository opens repo.git through either the command-line factory or the file factory and
 * creates it on disk. commit writes one-file commits with a fixed author. git and gitWithInput run
 * the git executable directly, so results can be checked outside the library.
 */
package org.tmatesoft.git;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.git.cmdline.GxCmdlineRepositoryFactory;
import org.tmatesoft.git.cmdline.GxDefaultGitCommandFactory;
import org.tmatesoft.git.repository.GxFileRepositoryFactory;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.tree.GxTreeBuilder;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxException;

/**
 * Real repositories in a temporary folder, opened as a caller opens them.
 */
public abstract class GxTestSupport {
    /**
     * A fixed timestamp and a zero offset make commits of the same content get the same ids on
     * every run.
     */
    protected static final PersonIdent AUTHOR = new PersonIdent("Jane Doe", "jane@example.com", 1700000000000L, 0);
    protected static final GxDefaultGitCommandFactory GIT = new GxDefaultGitCommandFactory("git");

    /**
     * JUnit 4 rules must be public fields; the folder is new for each test and deleted after it.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    protected GxCmdlineRepositoryFactory cmdlineFactory() {
        // Each URL gets a new file inside the temporary folder, so these files are removed with
        // it. The IOException is wrapped as GxException to leave the lambda unchecked.
        return new GxCmdlineRepositoryFactory(GIT, url -> {
            try {
                return temp.newFile().toPath();
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
        });
    }

    protected GxGitRepository createRepository(boolean cmdline) throws IOException {
        // A new folder per call keeps two repositories in one test apart. repo.git itself does not
        // exist until createOnFileSystem makes it.
        Path path = temp.newFolder().toPath().resolve("repo.git");
        GxUrl url = GxUrl.fromPath(path);
        GxGitRepository repository = cmdline ? cmdlineFactory().createGitRepository(url)
                : new GxFileRepositoryFactory().createExactGitRepository(url);
        repository.createOnFileSystem(true);
        return repository;
    }

    protected static Path path(GxGitRepository repository) {
        return repository.getUrl().getLocalPath();
    }

    /**
     * A commit with one file at the root, written through the repository's own inserter.
     */
    protected static ObjectId commit(GxGitRepository repository, ObjectId parent, String file, String text) throws IOException {
        try (ObjectInserter inserter = repository.newObjectInserter()) {
            GxTreeBuilder tree = GxTreeBuilder.emptyTree();
            tree.root(tree.file(file, text));
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(tree.write(inserter));
            commit.setAuthor(AUTHOR);
            commit.setCommitter(AUTHOR);
            commit.setMessage("add " + file);
            // A null parent makes a root commit.
            if (parent != null) {
                commit.setParentId(parent);
            }
            ObjectId id = inserter.insert(commit);
            // The flush before returning lets the caller, or git itself, read the commit by its
            // id.
            inserter.flush();
            return id;
        }
    }

    /**
     * Runs the real git in a folder, independently of the library, and returns its trimmed output.
     */
    protected static String git(Path dir, String... args) throws IOException, InterruptedException {
        return gitWithInput(dir, "", args);
    }

    protected static String gitWithInput(Path dir, String input, String... args) throws IOException, InterruptedException {
        // -C makes git run as if started in dir.
        List<String> command = new ArrayList<>(Arrays.asList("git", "-C", dir.toString()));
        command.addAll(Arrays.asList(args));
        // Error output is merged into the captured output so a failure message shows what git
        // printed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin after writing signals end of input; the empty input from git() closes it
        // at once.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All output is read before waitFor, so a process blocked on a full pipe cannot stall the
        // wait.
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Trimming drops the trailing newline, so callers compare against plain values such as
        // "true".
        String output = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        // A nonzero exit becomes an IOException naming the command and its output.
        if (process.waitFor() != 0) {
            throw new IOException(command + " failed: " + output);
        }
        return output;
    }

    protected static void write(Path file, String text) throws IOException {
        // Parent folders are created first so nested paths can be written in one call.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
