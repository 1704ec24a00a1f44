/*
 * Tests GxPath, the ref-safe path encoding in GxRefUtil, and GxUrl. Two cases use git as the
 * judge. In paths, git ls-files supplies the expected sort order. In refSafePathEncoding, git
 * check-ref-format must accept every encoded name. paths covers navigation, ancestry, relative
 * paths and format rules. urls covers local and remote parsing, protocol checks, numeric id URLs
 * and the self URL.
 */
package org.tmatesoft.git.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.tmatesoft.git.GxTestSupport;
import org.tmatesoft.util.error.GxException;

public class GxPathAndUrlTest extends GxTestSupport {

    @Test
    public void paths() throws Exception {
        GxPath path = GxPath.create("a/b/c.txt");
        // A path built from UTF-8 bytes equals one built from the same string, so equality depends
        // on content, not on how the path was made.
        assertEquals(path, GxPath.create("a/b/c.txt".getBytes(StandardCharsets.UTF_8)));
        assertEquals(GxPath.create("a/b"), path.getParent());
        assertEquals(GxPath.create("c.txt"), path.getName());
        // A single-segment path has ROOT as its parent.
        assertEquals(GxPath.ROOT, GxPath.create("a").getParent());
        try {
            GxPath.ROOT.getParent();
            fail();
        } catch (GxException expected) {
            // the root has no parent
        }
        // With true the check is strict, so a path is not its own ancestor (compare the two checks
        // below).
        assertTrue(GxPath.create("a").isAncestorOf(path, true));
        // Ancestry follows segment boundaries: "a" is not an ancestor of "ab/c", even in the
        // non-strict form.
        assertFalse(GxPath.create("a").isAncestorOf(GxPath.create("ab/c"), false));
        assertFalse(path.isAncestorOf(path, true));
        assertTrue(path.isAncestorOf(path, false));
        assertTrue(GxPath.ROOT.isAncestorOf(path, true));
        assertEquals(GxPath.create("b/c.txt"), GxPath.create("a").getRelativePathOf(path));
        assertEquals(path, GxPath.create("a/b").append(GxPath.create("c.txt")));
        // This gives the direct child of "a" on the way to a/b/c.txt, which is "b".
        assertEquals(GxPath.create("b"), GxPath.create("a").instantChild(path));
        assertEquals("a/b/c.txt", path.toString());

        // The empty byte array, the root form, is accepted. Leading, trailing or doubled slashes
        // are rejected.
        assertTrue(GxPath.hasCorrectFormat(new byte[0]));
        assertTrue(GxPath.hasCorrectFormat("a/b".getBytes()));
        for (String bad : new String[]{"/a", "a/", "a//b"}) {
            assertFalse(bad, GxPath.hasCorrectFormat(bad.getBytes()));
        }

        // byte order, as git sorts paths: '-' < '.' < '/' and UTF-8 bytes rather than UTF-16 chars
        List<String> names = Arrays.asList("ab", "a/b", "a.txt", "a-b", "\uD83D\uDE00", "\uFF61");
        // Files with these names are added to a fresh repository so that git's index order becomes
        // the expected order. The UTF-8 lead byte of U+FF61 (EF) is below that of the emoji (F0),
        // so U+FF61 sorts first. In UTF-16 the surrogate D83D would sort first.
        Path work = temp.newFolder().toPath();
        git(work, "init", "-q");
        for (String name : names) {
            write(work.resolve(name), name);
        }
        git(work, "add", ".");
        List<GxPath> paths = new ArrayList<>();
        for (String name : names) {
            paths.add(GxPath.create(name));
        }
        Collections.sort(paths);
        List<String> sorted = new ArrayList<>();
        for (GxPath sortedPath : paths) {
            sorted.add(sortedPath.toString());
        }
        // core.quotePath=false makes ls-files print non-ASCII names as raw text instead of octal
        // escapes, so they match toString.
        assertEquals(git(work, "-c", "core.quotePath=false", "ls-files"), String.join("\n", sorted));
    }

    @Test
    public void refSafePathEncoding() throws Exception {
        Path repository = temp.newFolder().toPath();
        git(repository, "init", "-q", "--bare");
        // These names hit ref-name rules: a leading or trailing dot, "..", a ".lock" suffix (also
        // inside a middle segment), "@{", spaces, "*", ":", "\", "?", "~", "^" and non-ASCII text.
        String[] names = {".hidden", "end.", "a..b", "x.lock", "a@{1}", "100%", "a+b", "with space", "star*",
                "colon:", "caf\u00e9", "smile\uD83D\uDE00", "back\\slash", "q?", "tilde~^", "semi;", "d/e.lock/f"};
        for (String name : names) {
            GxPath path = GxPath.create(name);
            String encoded = GxRefUtil.encodePath(path);
            // git checks each encoded name as a branch ref, then decoding must give back the
            // original path.
            git(repository, "check-ref-format", "refs/heads/" + encoded);
            assertEquals(name, path, GxRefUtil.decodePath(encoded));
        }
        // The dot becomes %2E, so the ".lock" suffix no longer appears.
        assertEquals("x%2Elock", GxRefUtil.encodePath(GxPath.create("x.lock")));
        assertEquals("", GxRefUtil.encodePath(GxPath.ROOT));
        assertEquals(GxPath.ROOT, GxRefUtil.decodePath(""));
        try {
            // "%G1" is not a valid escape because G is not a hex digit. The exception reports only
            // that segment, not the whole input.
            GxRefUtil.decodePath("a/%G1");
            fail();
        } catch (GxInvalidUrlException e) {
            assertEquals("%G1", e.getUrl());
        }
    }

    @Test
    public void urls() {
        // A relative path is made absolute against the current working directory.
        GxUrl local = GxUrl.fromPath(Paths.get("repo"));
        assertTrue(local.isLocalPath());
        assertEquals(Paths.get("repo").toAbsolutePath(), local.getLocalPath());
        assertEquals(Paths.get("/srv/repo.git"), GxUrl.parse("file:///srv/repo.git").getLocalPath());
        // The scheme is matched without regard to case.
        assertTrue(GxUrl.parse("FILE:///srv/repo.git").isLocalPath());

        GxUrl remote = GxUrl.parse("https://example.com/group/repo.git");
        assertEquals("https", remote.getProtocol());
        assertEquals("example.com", remote.getHost());
        assertEquals("/group/repo.git", remote.getPath());
        assertFalse(remote.isLocalPath());
        assertFalse(remote.isId());
        assertTrue(remote.matchesProtocol("HTTPS"));
        // On a match, assertProtocol returns the same URL, so it can be chained.
        assertEquals(remote, remote.assertProtocol("https"));
        // Each call must throw GxException: a wrong protocol, an id requested from an https URL, a
        // local path requested from a remote URL, and parsing an empty string.
        for (Runnable failing : new Runnable[]{
                () -> remote.assertProtocol("ssh"), remote::getValidId, remote::getLocalPath, () -> GxUrl.parse("")}) {
            try {
                failing.run();
                fail();
            } catch (GxException expected) {
                // refused
            }
        }

        GxUrl id = GxUrl.fromId("repo", 42);
        assertEquals("repo://42", id.toString());
        assertTrue(id.isId());
        assertEquals(42, id.getValidId());
        // A bare filesystem path parses with a null protocol, not "file".
        assertNull(GxUrl.parse("/srv/repo.git").getProtocol());
        // Parsing "." does not give the self URL, so only SELF_URL itself counts.
        assertFalse(GxUrl.parse(".").isSelfUrl());
        assertTrue(GxUrl.SELF_URL.isSelfUrl());
    }
}
