/*
 * Answers JGit ref queries by running git each time, with nothing cached. Single names go through
 * `git rev-parse` and listings through `git for-each-ref`. Each public method first checks that
 * the repository and this database are open. Update and rename requests return GxCmdlineRefUpdate
 * and GxCmdlineRefRename objects that run git later, when JGit applies them. Refs built here are
 * GxCmdlineGitRef, unpeeled except those returned by peel.
 */
package org.tmatesoft.git.cmdline;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.RefUpdate;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxExitCodeException;

class GxCmdlineRefDatabase extends RefDatabase {

    /**
     * Pseudo-refs outside refs/ that for-each-ref never lists. getAdditionalRefs looks each one up
     * by name.
     */
    private static final String[] additionalRefsNames = {
            Constants.MERGE_HEAD,
            Constants.FETCH_HEAD,
            Constants.ORIG_HEAD,
            Constants.CHERRY_PICK_HEAD,
    };

    private final GxCmdlineRepository repository;
    private final AtomicBoolean isOpen;

    public GxCmdlineRefDatabase(GxCmdlineRepository repository) {
        this.repository = repository;
        this.isOpen = new AtomicBoolean(true);
    }

    @Override
    public void create() {
        // Only the open checks run; no git command is issued.
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");
        GxUtil.assertCallState(isOpen::get, true, "RefDatabase is closed");

        // Do nothing
    }

    @Override
    public void close() {
        // Only this instance is marked closed; the repository stays open.
        isOpen.set(false);
    }

    @Override
    public boolean isNameConflicting(String name) throws IOException {
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");
        GxUtil.assertCallState(isOpen::get, true, "RefDatabase is closed");

        // A ref exactly matching the name (keyed "" once getRefs strips the name) is not a
        // conflict; any other ref found under the name (a child ref name) is, and so is a ref
        // named like one of the name's folders (a parent ref name).
        for (int slash = name.lastIndexOf('/'); slash > 0; slash = name.lastIndexOf('/', slash - 1)) {
            // The loop tries each parent name, longest first. For refs/heads/a/b it checks
            // refs/heads/a, then refs/heads, then refs.
            if (exactRef(name.substring(0, slash)) != null) {
                return true;
            }
        }

        // The keys are ref names with the given name stripped off the front. If only refs/heads/a
        // exists, the single key is "" and there is no conflict. If refs/heads/a/x exists, the key
        // "/x" makes the name conflicting.
        Map<String, Ref> refs = getRefs(name);
        Set<String> refNames = refs.keySet();

        return refNames.size() > 1 || (refNames.size() != 0 && !refNames.contains(""));
    }

    @Override
    public RefUpdate newUpdate(String name, boolean detach) {
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");
        GxUtil.assertCallState(isOpen::get, true, "RefDatabase is closed");

        // The ref starts with no object id and unpeeled. GxCmdlineRefUpdate reads its name when
        // running git.
        GxCmdlineGitRef ref = new GxCmdlineGitRef(repository, name, null, false);
        return new GxCmdlineRefUpdate(repository, ref, detach);
    }

    @Override
    public RefRename newRename(String fromName, String toName) {
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");
        GxUtil.assertCallState(isOpen::get, true, "RefDatabase is closed");

        // Both sides are built without detach. GxCmdlineRefRename.doRename always throws
        // UnsupportedOperationException, so these updates are not applied by a rename.
        RefUpdate from = newUpdate(fromName, false);
        RefUpdate to = newUpdate(toName, false);

        return new GxCmdlineRefRename(from, to);
    }

    @Override
    public Ref exactRef(String name) throws IOException {
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");
        GxUtil.assertCallState(isOpen::get, true, "RefDatabase is closed");

        try {
            // -q makes rev-parse fail quietly with a non-zero exit when the name does not resolve.
            // Output that is not an object id yields a ref with no id. The second line is the full
            // name rev-parse found: a short name or an expression gives another one, or none.
            byte[] output = repository.createCommand().command("rev-parse", "-q", name, "--symbolic-full-name", name).call();
            // The first line carries the object id and the second line the full name.
            String[] lines = new String(output).split("\n");
            String fullName = lines.length > 1 ? lines[1] : "";
            // A name of main whose full name is refs/heads/main returns null. refs/heads/main
            // matching itself returns a ref. An empty second line also returns null.
            if (!fullName.equals(name) && (fullName.isEmpty() || fullName.endsWith("/" + name))) {
                return null;
            }
            try {
                // The first 40 bytes of the output are read as the hex id.
                ObjectId objectId = ObjectId.fromString(output, 0);
                return new GxCmdlineGitRef(repository, name, objectId, false);
            } catch (InvalidObjectIdException ignored) {
                return new GxCmdlineGitRef(repository, name, null, false);
            }
        } catch (GxExitCodeException ignored) {
            return null;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    @Override
    public Ref firstExactRef(String... refs) throws IOException {
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");
        GxUtil.assertCallState(isOpen::get, true, "RefDatabase is closed");

        // A null array returns null, and an empty array falls through the loop to null as well.
        if (refs == null) {
            return null;
        }

        // Lists all refs once, then checks the candidates in argument order. The first name found
        // wins, even if a later one also exists. for-each-ref lists only refs/, so a name in
        // capitals outside it (HEAD, FETCH_HEAD, ...) is looked up by itself.
        List<Ref> ourRefs = getRefs();

        for (String ref : refs) {
            Ref foundRef = ourRefs.stream()
                                  .filter(ourRef -> ourRef.getName().equals(ref))
                                  .findFirst()
                                  .orElse(null);
            // HEAD, if absent from the list, has no refs/ prefix and is all capitals, so it gets
            // its own lookup. A lowercase name such as main does not.
            if (foundRef == null && !ref.startsWith(Constants.R_REFS) && ref.equals(ref.toUpperCase(Locale.ROOT))) {
                foundRef = exactRef(ref);
            }
            if (foundRef != null) {
                return foundRef;
            }
        }

        return null;
    }

    @Override
    public Map<String, Ref> getRefs(String prefix) throws IOException {
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");
        GxUtil.assertCallState(isOpen::get, true, "RefDatabase is closed");

        // Each line of the default output is "<id> <type>\t<name>": the tab split isolates the
        // name, and a space split isolates the id.
        GxGitCommand command = repository.createCommand().command("for-each-ref");
        // A null or empty prefix lists every ref; otherwise the prefix is passed to git as the
        // pattern.
        if (prefix != null && prefix.length() > 0)
            command.command(prefix);

        try {
            byte[] output = command.call();
            String outputString = new String(output).trim();

            Map<String, Ref> refs = new HashMap<>();
            if (outputString.length() > 0) {
                for (String line : outputString.split("\n")) {
                    String[] fields = line.split("\t");
                    String objectIdString = fields[0].split(" ")[0];
                    String refName = fields[1];

                    String key;
                    // With the prefix refs/heads/, the ref refs/heads/main is keyed main. A name
                    // not starting with the prefix keeps its full name as its key.
                    if (prefix != null && refName.startsWith(prefix)) {
                        key = refName.substring(prefix.length());
                    } else {
                        key = refName;
                    }

                    refs.put(key, new GxCmdlineGitRef(repository,
                                                      refName,
                                                      ObjectId.fromString(objectIdString),
                                                      false));
                }
            }

            return refs;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    @Override
    public List<Ref> getAdditionalRefs() throws IOException {
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");
        GxUtil.assertCallState(isOpen::get, true, "RefDatabase is closed");

        List<Ref> ret = new LinkedList<>();
        for (String name : additionalRefsNames) {
            Ref r = getRef(name);
            // Names whose lookup returns null are left out, so the list holds only the pseudo-refs
            // that were found.
            if (r != null) {
                ret.add(r);
            }
        }

        return ret;
    }

    @Override
    public Ref peel(Ref ref) {
        GxUtil.assertCallState(repository::isOpen, true, "Repository is closed");
        GxUtil.assertCallState(isOpen::get, true, "RefDatabase is closed");

        if (ref.isPeeled()) {
            return ref;
        }

        // The ref is marked peeled without running git, and its object id is kept as is.
        return new GxCmdlineGitRef(repository, ref.getName(), ref.getObjectId(), true);
    }

}
