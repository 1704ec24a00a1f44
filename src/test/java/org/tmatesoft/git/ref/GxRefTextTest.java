/*
 * Tests the text and map forms of refs. A GxRefMap is read from "<id> <name>" lines, compared,
 * diffed, merged, filtered and inverted. GxRefDelta lines are written, parsed, classified by their
 * zero sides and turned into JGit receive commands. GxRefSpec patterns are matched and expanded in
 * both directions. Each method needs only in-memory values, so no repository is involved.
 */
package org.tmatesoft.git.ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdRef;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.junit.Test;
import org.tmatesoft.util.error.GxException;

public class GxRefTextTest {
    /**
     * Each id repeats one hex digit, so a failing comparison is easy to read.
     */
    private static final ObjectId A = ObjectId.fromString("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
    private static final ObjectId B = ObjectId.fromString("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
    private static final ObjectId C = ObjectId.fromString("cccccccccccccccccccccccccccccccccccccccc");
    /**
     * The all-zero id marks the absent side of a delta: zero as old means an addition and zero as
     * new means a deletion.
     */
    private static final ObjectId ZERO = ObjectId.zeroId();

    @Test
    public void refMaps() {
        // A is used by two refs here, which is what makes the reverse map below group two names
        // under A.
        GxRefMap old = GxRefMap.readFrom(new ByteArrayInputStream((A.name() + " refs/heads/a\n"
                + B.name() + " refs/heads/b\n" + A.name() + " refs/tags/t\n").getBytes(StandardCharsets.UTF_8)));
        // toString writes the same line format readFrom parses, and maps compare by content, so a
        // round trip gives an equal map.
        assertEquals(old, GxRefMap.readFrom(new ByteArrayInputStream(old.toString().getBytes(StandardCharsets.UTF_8))));

        // Compared with old, current moves refs/heads/b from B to C, adds refs/heads/c at A, and
        // drops refs/heads/a and refs/tags/t.
        Map<String, Ref> refs = new LinkedHashMap<>();
        refs.put("b", new ObjectIdRef.Unpeeled(Ref.Storage.LOOSE, "refs/heads/b", C));
        refs.put("c", new ObjectIdRef.Unpeeled(Ref.Storage.LOOSE, "refs/heads/c", A));
        GxRefMap current = GxRefMap.create(refs);
        assertEquals(C, current.getObjectId("refs/heads/b"));

        // old names first, then new ones; unchanged refs are left out
        assertEquals(Arrays.asList(
                new GxRefDelta("refs/heads/a", A, ZERO),
                new GxRefDelta("refs/heads/b", B, C),
                new GxRefDelta("refs/tags/t", A, ZERO),
                new GxRefDelta("refs/heads/c", ZERO, A)), old.diff(current));
        // Applying old's own diff to old yields exactly current's refs; the deleted a and t are
        // gone, leaving b then c.
        GxRefMap applied = old.applyRefDeltas(old.diff(current));
        assertEquals(current.getRefs(), applied.getRefs());
        assertEquals(Arrays.asList("refs/heads/b", "refs/heads/c"), Arrays.asList(applied.getRefNames().toArray()));

        // A merge keeps every name from both maps, old names first, and on a shared name the
        // second map's id wins, so b is C rather than B.
        GxRefMap merged = old.mergeWith(current);
        assertEquals(Arrays.asList("refs/heads/a", "refs/heads/b", "refs/tags/t", "refs/heads/c"),
                Arrays.asList(merged.getRefNames().toArray()));
        assertEquals(C, merged.getObjectId("refs/heads/b"));

        assertEquals(Collections.singleton("a"), merged.stripPrefix("refs/heads").filterByPrefix("a").getRefNames());
        // On A the merged map has refs/heads/a, refs/tags/t and refs/heads/c; keeping only heads
        // leaves 2.
        assertEquals(2, merged.getRefsOnCommit(A).filterBy(ref -> ref.getName().startsWith("refs/heads/")).getRefNames().size());
        // Keys come out in the order their ids first appear, A then C; B is absent because the
        // merged b points at C, and A collects 3 names.
        Map<ObjectId, GxRefMap> reverse = merged.reverseMap();
        assertEquals(Arrays.asList(A, C), Arrays.asList(reverse.keySet().toArray()));
        assertEquals(3, reverse.get(A).getRefNames().size());

        // Each line must be refused: too short, a name not under "refs/", and an id whose first
        // two characters are not hex.
        for (String bad : new String[]{"short", A.name() + " heads/a", "zz" + A.name().substring(2) + " refs/heads/a"}) {
            try {
                GxResolvedRef.fromString(bad);
                fail(bad);
            } catch (GxException expected) {
                // refused
            }
        }
    }

    @Test
    public void refDeltasAsText() {
        // A space inside the ref name checks that the name survives the text round trip whole.
        GxRefDelta update = new GxRefDelta("refs/heads/with space", A, B);
        GxRefDelta addition = new GxRefDelta("refs/heads/new", ZERO, B);
        GxRefDelta deletion = new GxRefDelta("refs/heads/old", A, ZERO);
        // asRawString and parseRefDeltas are inverses and keep the order of the list.
        String raw = GxRefDelta.asRawString(Arrays.asList(update, addition, deletion));
        assertEquals(Arrays.asList(update, addition, deletion), GxRefDelta.parseRefDeltas(raw));

        // CRLF is accepted; malformed, upper-case and blank lines are skipped
        String messy = update + "\r\n" + "not a delta\n" + A.name().toUpperCase() + " " + B.name() + " refs/x\n\n" + addition;
        // The update line ends in CRLF and the addition ends the text with no newline; the line
        // with an upper-case id is dropped like the plain text and blank lines.
        assertEquals(Arrays.asList(update, addition), GxRefDelta.parseRefDeltas(messy));
        // Splitting on "\n" leaves "\r" on the first element and it is still accepted; the stream
        // form below drops the addition because messy has no final newline.
        assertEquals(Arrays.asList(update, addition), GxRefDelta.parseRefDeltas(Arrays.asList(messy.split("\n"))));
        // from a stream only lines that end in a newline count
        assertEquals(Collections.singletonList(update),
                GxRefDelta.parseRefDeltas(new ByteArrayInputStream(messy.getBytes(StandardCharsets.UTF_8))));
        // Two ids with no name give null rather than an exception.
        assertNull(GxRefDelta.parseRefDelta(A.name() + " " + B.name()));

        // Both ids non-zero is a regular update; both zero is a bogus change, which counts as none
        // of the other three kinds.
        assertTrue(update.isRegularUpdate() && !update.isAddition() && !update.isDeletion());
        assertTrue(addition.isAddition() && !addition.isRegularUpdate());
        assertTrue(deletion.isDeletion() && !deletion.isBogusChange());
        GxRefDelta bogus = new GxRefDelta("refs/heads/never", ZERO, ZERO);
        assertTrue(bogus.isBogusChange() && !bogus.isAddition() && !bogus.isDeletion() && !bogus.isRegularUpdate());

        // The receive command carries the old id, new id and name unchanged, and a delta with a
        // zero new id becomes a DELETE.
        ReceiveCommand command = update.toReceiveCommand();
        assertEquals(A, command.getOldId());
        assertEquals(B, command.getNewId());
        assertEquals("refs/heads/with space", command.getRefName());
        assertEquals(ReceiveCommand.Type.DELETE, deletion.toReceiveCommand().getType());
    }

    @Test
    public void refSpecs() {
        // The left side of the spec is matched against repository refs and the right side against
        // module refs, so refs/tags/v1 matches neither.
        GxRefSpec spec = GxRefSpec.parse("+refs/heads/*:refs/remotes/origin/*");
        assertTrue(spec.isWildcard());
        assertTrue(spec.matchesRepositoryRef("refs/heads/main"));
        assertFalse(spec.matchesRepositoryRef("refs/tags/v1"));
        assertTrue(spec.matchesModuleRef("refs/remotes/origin/main"));
        // Expansion puts the part matched by "*" into the other side: "main" goes to
        // refs/remotes/origin/main, and "dev" comes back as refs/heads/dev.
        assertEquals("refs/remotes/origin/main", spec.matchAndExpandRepositoryRef("refs/heads/main").getModulePart());
        assertEquals("refs/heads/dev", spec.matchAndExpandModuleRef("refs/remotes/origin/dev").getRepositoryPart());
        assertNull(spec.matchAndExpandRepositoryRef("refs/tags/v1"));
        // toString gives text that parses back to an equal spec, leading "+" included.
        assertEquals(spec, GxRefSpec.parse(spec.toString()));

        try {
            GxRefSpec.parse("refs/heads/*:refs/remotes/origin/x");
            fail();
        } catch (GxException expected) {
            // a wildcard on one side only
        }
    }
}
