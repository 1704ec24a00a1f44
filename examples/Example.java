/*
 * The repository factory gets a git command factory and a function that gives a new temporary file
 * for a URL. The repository is opened for the path and created on disk, and its inserter stores a
 * two-file tree and a commit. The commit is flushed before a batch ref update points
 * refs/heads/master at it, and that update hands its event to the lambda monitor. The
 * try-with-resources block closes the repository after the refs are printed.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.git.cmdline.GxCmdlineRepositoryFactory;
import org.tmatesoft.git.cmdline.GxDefaultGitCommandFactory;
import org.tmatesoft.git.event.GxRefsUpdatedEvent;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.tree.GxTreeBuilder;
import org.tmatesoft.git.util.GxUrl;

/**
 * Creates a bare repository at the given path through the git executable, commits a small tree,
 * sets refs/heads/master with a batch ref update and prints the event and the refs.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The path comes from the first argument, so running with no argument throws
        // ArrayIndexOutOfBoundsException.
        Path path = Paths.get(args[0]).toAbsolutePath();
        // The lambda wraps the IOException of createTempFile in an UncheckedIOException so it
        // leaves the lambda unchecked.
        GxCmdlineRepositoryFactory factory = new GxCmdlineRepositoryFactory(new GxDefaultGitCommandFactory("git"), url -> {
            try {
                return Files.createTempFile("example", ".tmp");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        try (GxGitRepository repository = factory.createGitRepository(GxUrl.fromPath(path))) {
            // The true argument creates it bare; createsRepositoryThroughGit checks the same call
            // with git rev-parse.
            repository.createOnFileSystem(true);

            ObjectId commitId;
            try (ObjectInserter inserter = repository.newObjectInserter()) {
                GxTreeBuilder tree = GxTreeBuilder.emptyTree();
                // This builds README.md at the root and a src folder that holds hello.txt.
                tree.root(tree.file("README.md", "# Example\n"),
                        tree.tree("src", tree.file("hello.txt", "Hello, world!\n")));
                PersonIdent author = new PersonIdent("Example", "example@example.com");
                CommitBuilder commit = new CommitBuilder();
                // write stores the tree objects through the inserter and returns the root tree id
                // the commit points at.
                commit.setTreeId(tree.write(inserter));
                commit.setAuthor(author);
                commit.setCommitter(author);
                commit.setMessage("Initial commit\n");
                commitId = inserter.insert(commit);
                // The flush comes before the ref update so the commit is stored by the time the
                // ref names it.
                inserter.flush();
            }

            // The zero id as the old value expresses that the ref is expected to be absent, so the
            // delta creates it.
            GxRefDelta delta = new GxRefDelta("refs/heads/master", ObjectId.zeroId(), commitId);
            repository.newBatchRefUpdate(Collections.singletonList(delta)).run(true, event -> {
                // The cast expects every event reaching this monitor to be a GxRefsUpdatedEvent;
                // another type would throw ClassCastException.
                GxRefsUpdatedEvent updated = (GxRefsUpdatedEvent) event;
                System.out.print("refs updated in " + updated.getDisplayName() + ":\n"
                        + GxRefDelta.asRawString(updated.getRefDeltas()));
            });
            System.out.print("refs:\n" + repository.resolveAllRefs());
        }
    }
}
