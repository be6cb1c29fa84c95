/*
 * Exercises SpecUpdater's create, localupdate, checksum and update on real files in the working
 * folder. update fetches from an HttpServer started once for the class on a free local port, which
 * serves a temporary folder. Each test builds two related binaries, then either calls the updater
 * directly or lays out a release in the served folder and has update rebuild the new binary from
 * it. The release is a gzipped patch plus a list whose first line is the SPEC header and whose
 * second is create's database line. The server and both folders are shared by every test, so the
 * per-instance prefix keeps their files apart.
 */
package org.dordetix.updater;

import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.*;

/**
 * Runs the jobs in the current folder, as the program does (surefire puts it under target/);
 * each test names its files with a prefix of its own.
 */
public class SpecUpdaterTest {

    @ClassRule
    public static TemporaryFolder served = new TemporaryFolder();

    private static HttpServer server;

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh prefix. Files left in
     * the working folder therefore never collide with another test's files.
     */
    private final String prefix = "t" + System.nanoTime() + "-";
    private final SpecUpdater updater = new SpecUpdater();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port; the tests read it back through
        // server.getAddress().getPort().
        server = UpdateServerStub.start(served.getRoot(), 0);
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once rather than waiting for open exchanges.
        server.stop(0);
    }

    private static byte[] randomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        // The same seed always yields the same bytes. Buffers drawn with one seed share their
        // common prefix, because nextBytes fills four bytes per nextInt.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static String sha256(Path file) throws Exception {
        // Lowercase hex of the whole file's SHA-256, the form the tests expect in the database and
        // checksum lines.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    /** An old and a new version of a binary: the new one changes a stretch and grows. */
    private Path[] versions() throws IOException {
        byte[] old = randomBytes(20000, 1);
        byte[] changed = randomBytes(23000, 1);
        // Seed 1 makes the first 20000 bytes of both versions equal. Bytes 9000 to 9699 are then
        // overwritten with seed-2 data, and 3000 extra bytes follow, so the patch must carry one
        // changed stretch and a tail.
        System.arraycopy(randomBytes(700, 2), 0, changed, 9000, 700);
        Path oldFile = Files.write(Paths.get(prefix + "old.bin"), old);
        Path newFile = Files.write(Paths.get(prefix + "new.bin"), changed);
        return new Path[]{oldFile, newFile};
    }

    /** Lays out a release on the server as an operator would: list and gzipped patch. */
    private void release(Path oldFile, Path newFile, String listName) throws Exception {
        String db = prefix + "db.csv";
        // create writes p.gdiff, its gzipped copy p.gdiff.gz, and a line in the database file, all
        // in the working folder.
        updater.create(oldFile.toString(), newFile.toString(), prefix + "p.gdiff", db);
        Files.move(Paths.get(prefix + "p.gdiff.gz"), served.getRoot().toPath().resolve(prefix + "p.gdiff.gz"));
        // The local patch is removed so update has to download the gzipped one from the server.
        Files.delete(Paths.get(prefix + "p.gdiff"));
        // With a fresh prefix, the database holds just this release's line.
        String line = Files.readAllLines(Paths.get(db)).get(0);
        Files.write(served.getRoot().toPath().resolve(listName), List.of("SPEC checksums", line));
    }

    @Test
    public void createWritesPatchGzipAndDbLine() throws Exception {
        Path[] files = versions();
        updater.create(files[0].toString(), files[1].toString(), prefix + "p.gdiff", prefix + "db.csv");

        Path patch = Paths.get(prefix + "p.gdiff");
        try (GZIPInputStream gz = new GZIPInputStream(Files.newInputStream(Paths.get(prefix + "p.gdiff.gz")))) {
            assertArrayEquals(Files.readAllBytes(patch), gz.readAllBytes());
        }
        List<String> lines = Files.readAllLines(Paths.get(prefix + "db.csv"));
        assertEquals(1, lines.size());
        // Expected fields: old path, old hash, old size (20000), patch path, patch hash, new-file
        // hash.
        assertArrayEquals(new String[]{files[0].toString(), sha256(files[0]), "20000",
                                       patch.toString(), sha256(patch), sha256(files[1])},
                          lines.get(0).split(","));
    }

    @Test
    public void localupdateRebuildsNewFile() throws Exception {
        Path[] files = versions();
        updater.create(files[0].toString(), files[1].toString(), prefix + "p.gdiff", prefix + "db.csv");

        // Applies the patch to the old file and writes the result under a new name.
        updater.localupdate(files[0].toString(), prefix + "p.gdiff", prefix + "out.bin");

        assertArrayEquals(Files.readAllBytes(files[1]), Files.readAllBytes(Paths.get(prefix + "out.bin")));
    }

    @Test
    public void localupdateRefusesExistingOutputAndMissingFiles() throws Exception {
        Path[] files = versions();
        updater.create(files[0].toString(), files[1].toString(), prefix + "p.gdiff", prefix + "db.csv");
        String patch = prefix + "p.gdiff";
        String out = prefix + "out.bin";

        try {
            // The new version already exists on disk, so it serves as an output that must be
            // refused.
            updater.localupdate(files[0].toString(), patch, files[1].toString());
            fail("existing output accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("already exists"));
        }
        try {
            updater.localupdate(prefix + "missing.bin", patch, out);
            fail("missing input accepted");
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage().startsWith("Input file"));
        }
        try {
            updater.localupdate(files[0].toString(), prefix + "missing.gdiff", out);
            fail("missing patch accepted");
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage().startsWith("Patch file"));
        }
        // None of the refused calls may leave a partial output behind.
        assertFalse(new File(out).exists());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void checksumAppendsNameAndSha256() throws Exception {
        Path file = Files.write(Paths.get(prefix + "file.bin"), randomBytes(5000, 3));

        updater.checksum(file.toString(), prefix + "unused");

        // The checksum file is shared by every run and appended to, so only its last line belongs
        // to this test.
        List<String> lines = Files.readAllLines(Paths.get("ptd-checksums.chk"));
        assertEquals(file + "," + sha256(file), lines.get(lines.size() - 1));
    }

    @Test
    public void updateFetchesVerifiesAppliesAndCleansUp() throws Exception {
        Path[] files = versions();
        release(files[0], files[1], "spec-chksums.gdiff.bin");

        // A null list name makes update fetch the default list. The test expects the downloaded
        // list, the patch and its gzip to be deleted once the output is built.
        updater.update(files[0].toString(), prefix + "out.bin", null, "127.0.0.1", server.getAddress().getPort());

        assertArrayEquals(Files.readAllBytes(files[1]), Files.readAllBytes(Paths.get(prefix + "out.bin")));
        assertFalse(new File(prefix + "p.gdiff").exists());
        assertFalse(new File(prefix + "p.gdiff.gz").exists());
        assertFalse(new File("spec-chksums.gdiff.bin").exists());
    }

    @Test
    public void updateTestUsesNamedList() throws Exception {
        Path[] files = versions();
        release(files[0], files[1], prefix + "list.bin");

        updater.update(files[0].toString(), prefix + "out.bin", prefix + "list.bin", "127.0.0.1", server.getAddress().getPort());

        assertArrayEquals(Files.readAllBytes(files[1]), Files.readAllBytes(Paths.get(prefix + "out.bin")));
    }

    @Test
    public void updateFetchesPatchNamedInServerFolderIntoCurrentFolder() throws Exception {
        Path[] files = versions();
        release(files[0], files[1], prefix + "list.bin");
        Path root = served.getRoot().toPath();
        // The patch moves into a subfolder of the served folder, named with the test's prefix.
        Files.move(root.resolve(prefix + "p.gdiff.gz"), Files.createDirectory(root.resolve(prefix + "rel")).resolve("p.gdiff.gz"));
        Path list = root.resolve(prefix + "list.bin");
        // The surrounding commas pin the replacement to the patch-name field, which becomes
        // "<prefix>rel/p.gdiff".
        Files.writeString(list, Files.readString(list).replace("," + prefix + "p.gdiff,", "," + prefix + "rel/p.gdiff,"));

        updater.update(files[0].toString(), prefix + "out.bin", prefix + "list.bin", "127.0.0.1", server.getAddress().getPort());

        assertArrayEquals(Files.readAllBytes(files[1]), Files.readAllBytes(Paths.get(prefix + "out.bin")));
        // The download lands in the working folder under the full prefixed name, so no bare
        // p.gdiff.gz may appear there.
        assertFalse(new File("p.gdiff.gz").exists());
    }

    @Test
    public void updateRefusesListWithoutSpecHeader() throws Exception {
        Path in = Files.write(Paths.get(prefix + "in.bin"), randomBytes(100, 5));
        Files.write(served.getRoot().toPath().resolve(prefix + "list.bin"), List.of("NOT A LIST"));

        try {
            updater.update(in.toString(), prefix + "out.bin", prefix + "list.bin", "127.0.0.1", server.getAddress().getPort());
            fail("list without SPEC accepted");
        } catch (IOException expected) {
            // The format error reaches the caller as the cause of the thrown IOException.
            assertEquals("Invalid file format for spec-chksums.gdiff.bin", expected.getCause().getMessage());
        }
        assertFalse(new File(prefix + "out.bin").exists());
    }

    @Test
    public void updateRefusesCorruptPatch() throws Exception {
        Path[] files = versions();
        release(files[0], files[1], prefix + "list.bin");
        Path gz = served.getRoot().toPath().resolve(prefix + "p.gdiff.gz");
        // Replaces the served patch with a gzip of the new file. Its bytes no longer match the
        // patch hash recorded in the list.
        updater.gzipFile(files[1].toString(), gz.toString());

        try {
            updater.update(files[0].toString(), prefix + "out.bin", prefix + "list.bin", "127.0.0.1", server.getAddress().getPort());
            fail("corrupt patch accepted");
        } catch (IOException expected) {
            assertEquals("Patch file is corrupt; please try again.", expected.getMessage());
        }
        assertFalse(new File(prefix + "out.bin").exists());
    }

    @Test
    public void updateLeavesUnknownInputAlone() throws Exception {
        Path[] files = versions();
        release(files[0], files[1], prefix + "list.bin");
        // Same size as the old file but different bytes, so its hash matches no list entry.
        Path unknown = Files.write(Paths.get(prefix + "unknown.bin"), randomBytes(20000, 4));

        updater.update(unknown.toString(), prefix + "out.bin", prefix + "list.bin", "127.0.0.1", server.getAddress().getPort());

        // update returns normally and writes no output for an input it doesn't recognise.
        assertFalse(new File(prefix + "out.bin").exists());
    }
}
