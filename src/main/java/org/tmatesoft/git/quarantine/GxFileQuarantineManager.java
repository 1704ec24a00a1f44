/*
 * Moves quarantined objects into a repository on the file system without running git. For a
 * quarantine directory, loose objects in two-character folders go to the matching objects folders.
 * The files of the pack folder follow, with index files last. A file is moved only when no file of
 * the same name is already at the target. For a pack file, JGit opens the resolved git directory,
 * and the pack parser of its inserter stores the pack, allowing thin packs. getRepositoryArea uses
 * the path itself when it is a git repository and path/.git otherwise, and it is resolved again on
 * each call.
 */
package org.tmatesoft.git.quarantine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PackParser;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.repository.GxGitRepositoryArea;
import org.tmatesoft.util.error.GxException;

/**
 * Moves quarantined objects with plain file moves into the object directory of the repository at
 * the given path (or of its .git directory, when the path is a work tree).
 */
public class GxFileQuarantineManager implements GxQuarantineManager {
    /**
     * Files with this suffix sort after all others in the pack folder.
     */
    private static final String IDX_EXTENSION = ".idx";

    @NotNull
    private final Path path;

    public GxFileQuarantineManager(@NotNull Path path) {
        this.path = path;
    }

    @Override
    public void moveQuarantineObjects(@NotNull Collection<GxRefDelta> refDeltas, @NotNull String quarantinePath) {
        final Path quarantine = Paths.get(quarantinePath);
        if (!Files.isDirectory(quarantine)) {
            throw new GxException("Quarantine path does not exist: %s", quarantinePath);
        }
        final GxGitRepositoryArea area = getRepositoryArea();
        try {
            // Loose objects sit in two-letter folders; an object that is already there is left.
            for (Path folder : list(quarantine)) {
                final String name = folder.getFileName().toString();
                // Only two-character folder names hold loose objects, so entries such as pack or
                // info are skipped here.
                if (name.length() == 2 && Files.isDirectory(folder)) {
                    for (Path object : list(folder)) {
                        // For example, quarantine/ab/cdef… moves to objects/ab/cdef…, and the ab
                        // folder is created when missing.
                        moveIfAbsent(object, area.getObjectsDirectoryPath().resolve(name));
                    }
                }
            }
            // A pack becomes visible through its index, so the index is moved after the rest.
            final Path packFolder = quarantine.resolve(area.getObjectsPackDirectoryPath().getFileName());
            if (Files.isDirectory(packFolder)) {
                final List<Path> packFiles = list(packFolder);
                // The key is a boolean and false sorts before true, so [x.idx, x.pack] becomes
                // [x.pack, x.idx]. The sort is stable, so the other files keep their listed order.
                packFiles.sort(Comparator.comparing(packFile -> packFile.getFileName().toString().endsWith(IDX_EXTENSION)));
                for (Path packFile : packFiles) {
                    moveIfAbsent(packFile, area.getObjectsPackDirectoryPath());
                }
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @Override
    public void moveQuarantineObjectsFromPackFile(@NotNull Collection<GxRefDelta> refDeltas, @NotNull Path packFile) {
        // The file repository's inserter writes the pack and its index into the pack folder.
        try (Repository repository = new FileRepositoryBuilder()
                .setGitDir(getRepositoryArea().getGitRepositoryRoot().toFile())
                .setMustExist(true)
                .build();
             ObjectInserter inserter = repository.newObjectInserter();
             InputStream in = Files.newInputStream(packFile)) {
            final PackParser parser = inserter.newPackParser(in);
            // A thin pack may name base objects it does not carry, and they are looked up in the
            // repository.
            parser.setAllowThin(true);
            parser.parse(NullProgressMonitor.INSTANCE);
            // The flush comes before the try block closes the inserter and repository, so the
            // parsed objects are written out.
            inserter.flush();
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    private GxGitRepositoryArea getRepositoryArea() {
        // A work tree path resolves to its .git folder; a bare repository path is used as given.
        return new GxGitRepositoryArea(GxGitRepositoryArea.isGitRepository(path) ? path : path.resolve(Constants.DOT_GIT));
    }

    @NotNull
    private static List<Path> list(@NotNull Path folder) throws IOException {
        // The stream is closed by try-with-resources so the directory handle is released once the
        // list is built.
        try (Stream<Path> files = Files.list(folder)) {
            return files.collect(Collectors.toList());
        }
    }

    private static void moveIfAbsent(@NotNull Path file, @NotNull Path targetFolder) throws IOException {
        final Path target = targetFolder.resolve(file.getFileName().toString());
        // An existing target is left untouched, and the quarantine file then stays where it was.
        if (!Files.exists(target)) {
            Files.createDirectories(targetFolder);
            Files.move(file, target);
        }
    }
}
