/*
 * Runs real git processes through GIT.createGitCommand against two empty bare repositories made in
 * temporary folders. The checks cover stdin reaching git, stdout coming back, -c values and
 * environment variables passed through, alternates given by path or URL, and a pipe that feeds one
 * repository's output into another while tee copies it. They also cover a process started with its
 * streams exposed and then awaited, and how exit codes are returned or raised. Objects written by
 * one step are read back by the next, so the order of the steps matters.
 */
package org.tmatesoft.git.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.util.IO;
import org.junit.Test;
import org.tmatesoft.git.GxTestSupport;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxExitCodeException;

public class GxDefaultGitCommandTest extends GxTestSupport {

    /**
     * Git ends its output with a newline, so trimming lets each result be compared with a plain
     * string.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    @Test
    public void runsGitCommands() throws Exception {
        Path source = temp.newFolder().toPath();
        Path target = temp.newFolder().toPath();
        // Both repositories start bare and empty, so any object found later must have been written
        // by this test.
        git(source, "init", "-q", "--bare");
        git(target, "init", "-q", "--bare");
        GxUrl sourceUrl = GxUrl.fromPath(source);
        GxUrl targetUrl = GxUrl.fromPath(target);

        // call(in, err): the input reaches git and the output comes back
        byte[] blobId = GIT.createGitCommand(sourceUrl).command("hash-object", "-w", "--stdin")
                .call(new ByteArrayInputStream("hello\n".getBytes(StandardCharsets.UTF_8)), GxUtil.DUMMY_OUT);
        // hash-object -w prints the id of the blob it stored; reading that id back with cat-file
        // proves the bytes fed on stdin reached git.
        String blob = text(blobId);
        assertEquals("hello", git(source, "cat-file", "blob", blob));

        // the value of -c reaches git unchanged, spaces and all
        assertEquals("Jane Doe", text(GIT.createGitCommand(sourceUrl)
                .configuration("user.name", "Jane Doe").command("config", "user.name").call()));
        // GIT_AUTHOR_IDENT prints the name, the email, then a timestamp and zone, so only the
        // prefix is checked.
        Map<String, String> environment = new HashMap<>();
        environment.put("GIT_AUTHOR_NAME", "Env Name");
        environment.put("GIT_AUTHOR_EMAIL", "env@example.com");
        assertTrue(text(GIT.createGitCommand(sourceUrl).environment(environment)
                .command("var", "GIT_AUTHOR_IDENT").call()).startsWith("Env Name <env@example.com>"));

        // another repository's objects are seen through an alternate, by path or by URL
        assertEquals("blob", text(GIT.createGitCommand(targetUrl)
                .alternate(source.resolve("objects")).command("cat-file", "-t", blob).call()));
        // The target holds no objects of its own, so a "blob" answer can only come through the
        // alternate; this form passes the objects folder as a URL rather than a path.
        assertEquals("blob", text(GIT.createGitCommand(targetUrl)
                .alternates(GxUrl.fromPath(source.resolve("objects"))).command("cat-file", "-t", blob).call()));

        // a pipe feeds one repository's output to a command in another; tee copies the output
        ByteArrayOutputStream tee = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // cat-file prints "hello\n" from the source, and hash-object in the target hashes those
        // same bytes, so the id it writes to out equals the source blob's id.
        GIT.createGitCommand(sourceUrl).command("cat-file", "blob", blob).tee(tee)
                .pipe(targetUrl).command("hash-object", "-w", "--stdin")
                .call(GxUtil.DUMMY_IN, out, GxUtil.DUMMY_OUT);
        assertEquals(blob, text(out.toByteArray()));
        assertEquals("hello", text(tee.toByteArray()));
        assertEquals("hello", git(target, "cat-file", "blob", blob));

        // start with exposed streams, then wait for the exit code
        GxGitCommand started = GIT.createGitCommand(sourceUrl).command("cat-file", "--batch-check")
                .start(true, true, false);
        // batch-check reads one id per line and answers "<id> <type> <size>"; "hello\n" is 6
        // bytes, hence "blob 6".
        started.getInput().write((blob + "\n").getBytes(StandardCharsets.UTF_8));
        // Closing stdin ends the batch loop, so the output can be read to its end and the process
        // can exit; without it the read below would block.
        started.getInput().close();
        // ByteBuffer.array() returns the whole backing array, which can hold unused zero bytes
        // past the data, so the NULs are stripped before comparing.
        assertEquals(blob + " blob 6", text(IO.readWholeStream(started.getOutput(), 64).array()).replace("\0", ""));
        assertEquals(0, started.awaitTermination());

        // an expected non-zero code is returned; an unexpected one raises with git's stderr
        assertEquals(1, GIT.createGitCommand(sourceUrl).command("symbolic-ref", "-q", "refs/heads/none")
                .exitCodes(0, 1).call(GxUtil.DUMMY_IN, GxUtil.DUMMY_OUT, GxUtil.DUMMY_OUT));
        // No object with this id exists in the source, so cat-file exits with 128; no exitCodes
        // were given, so call raises GxExitCodeException, and both its stderr and its message
        // carry git's text.
        try {
            GIT.createGitCommand(sourceUrl).command("cat-file", "-t", "1234567890123456789012345678901234567890").call();
            fail();
        } catch (GxExitCodeException e) {
            assertEquals(128, e.getCode());
            assertTrue(e.getStderr(), e.getStderr().contains("could not get object info"));
            assertTrue(e.getMessage(), e.getMessage().contains("could not get object info"));
        }
    }
}
