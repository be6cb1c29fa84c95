/*
 * Command-line tool that builds and applies binary patches checked by SHA-256 hashes. The create
 * mode writes a GDiff delta between an old and a new file, makes a gzipped copy, and appends a
 * six-field CSV record (old name, old hash, old size, patch name, patch hash, new hash) to a
 * database file. The update mode downloads such a list, finds the record whose hash and size match
 * the input file, downloads and gunzips that record's patch, checks the patch hash, applies it and
 * checks the output hash. Every hash comes from getChecksum, so the values create stores have the
 * same lowercase hex form that update compares.
 */
package org.dordetix.updater;

import com.nothome.delta.Delta;
import com.nothome.delta.GDiffPatcher;
import com.nothome.delta.GDiffWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The class holds no instance state; main creates a fresh instance for each mode and calls one
 * public method on it.
 */
@SuppressWarnings("CallToThreadDumpStack")
public class SpecUpdater {

    // Updater version and date
    private static final String VERSION = "0.8";
    private static final String VERSION_DATE = "2020-12-11";
    private static final String COPYRIGHT_YEARS = "2016-2020";

    /**
     * These exit codes have the sysexits values for success, usage error, internal error and I/O
     * error.
     */
    private static final int EX_OK = 0;       // successful termination 	
    private static final int EX_USAGE = 64;   // command line usage error 	
    private static final int EX_SOFTWARE = 70; // internal software error 	
    private static final int EX_IOERR = 74;   // input/output error 	

    public static void showUsage() {
        System.err.println("Usage : EBC-updater update [infilename] [outfilename] [optional proxy host] [optional proxy port]");
    }

    public static void main(String[] args) {
        System.out.println("EBC Binary Update Utility, Version " + VERSION + ", " + VERSION_DATE);
        System.out.println("Copyright " + COPYRIGHT_YEARS + " Example Benchmark Consortium (EBC)");
        System.out.println();

        // args[0] picks the mode; each branch checks the argument count before indexing, and
        // showUsage is followed by System.exit so no out-of-range index is reached.
        if (args.length < 1) {
            showUsage();
            System.exit(EX_USAGE);
        } else {
            String proxyHost;
            int proxyPort;
            try {
                if ("create".equals(args[0])) {
                    // create needs the mode plus four paths: old file, new file, patch output and
                    // database file.
                    if (args.length != 5) {
                        showUsage();
                        System.exit(EX_USAGE);
                    }

                    new SpecUpdater().create(args[1], args[2], args[3], args[4]);
                } else if ("localupdate".equals(args[0])) {
                    if (args.length != 4) {
                        showUsage();
                        System.exit(EX_USAGE);
                    }

                    new SpecUpdater().localupdate(args[1], args[2], args[3]);
                } else if ("checksum".equals(args[0])) {
                    if (args.length != 3) {
                        showUsage();
                        System.exit(EX_USAGE);
                    }

                    new SpecUpdater().checksum(args[1], args[2]);
                } else if ("update".equals(args[0])) {
                    // update takes the input and output paths plus an optional proxy host and
                    // port; the port defaults to 80, so "update a.bin b.bin proxyhost" uses port
                    // 80, while adding "3128" uses 3128.
                    if (args.length < 3 || args.length > 5) {
                        showUsage();
                        System.exit(EX_USAGE);
                    }

                    proxyHost = (args.length < 4) ? null : args[3];
                    proxyPort = (args.length < 5) ? 80 : Integer.parseInt(args[4]);

                    new SpecUpdater().update(args[1], args[2], null, proxyHost, proxyPort);
                } else if ("update-test".equals(args[0])) {
                    // update-test shifts every argument by one: args[1] names the remote test
                    // list, and the input, output and proxy values follow it.
                    if (args.length < 4 || args.length > 6) {
                        showUsage();
                        System.exit(EX_USAGE);
                    }

                    proxyHost = (args.length < 5) ? null : args[4];
                    proxyPort = (args.length < 6) ? 80 : Integer.parseInt(args[5]);

                    new SpecUpdater().update(args[2], args[3], args[1], proxyHost, proxyPort);
                } else {
                    showUsage();
                    System.exit(EX_USAGE);
                }
            } catch (IOException x) {
                System.err.println("Exception processing " + args[0] + ": " + x);
                x.printStackTrace();
                System.exit(EX_IOERR);
            } catch (Exception x) {
                System.err.println("Exception processing " + args[0] + ": " + x);
                x.printStackTrace();
                System.exit(EX_SOFTWARE);
            }

            // This is reached only when the chosen mode returns without throwing.
            System.exit(EX_OK);
        }
    }

    public void create(String oldfilename, String newfilename,
                       String gdiffname, String dbname) throws NoSuchAlgorithmException, IOException {
        File oldfile = new File(oldfilename);
        File newfile = new File(newfilename);

        // Try-with-resources closes the delta stream before gzipFile reads the file, so the
        // compressed copy holds the complete delta.
        try (OutputStream out = new FileOutputStream(gdiffname)) {
            GDiffWriter writer = new GDiffWriter(out);

            new Delta().compute(oldfile, newfile, writer);
        }

        // The gzipped copy is what gets uploaded, but the hash is taken from the uncompressed
        // delta; update hashes the patch after gunzipping, so the two values match.
        gzipFile(gdiffname, gdiffname + ".gz");

        String chk1 = getChecksum(oldfilename);
        String chk2 = getChecksum(gdiffname);
        String chk3 = getChecksum(newfilename);

        System.out.println("chk1 " + chk1 + ", chk2 " + chk2 + ", chk3 " + chk3 + "\n");

        // The database is opened in append mode, so repeated runs add lines; the fields are
        // written in the same order as ChecksumInfo's constructor arguments that update reads
        // back.
        try (FileOutputStream db = new FileOutputStream(new File(dbname), true);
             PrintWriter pw = new PrintWriter(db)) {

            pw.println(oldfilename + "," + chk1 + "," + String.valueOf(oldfile.length()) + "," + gdiffname + "," + chk2 + "," + chk3);
        }
    }

    /**
     * Appends "name,hash" to a fixed file in the working directory, keeping lines from earlier
     * runs.
     */
    @Deprecated
    public void checksum(String filename, String outfilename) throws NoSuchAlgorithmException, IOException {
        String chk1 = getChecksum(filename);

        System.out.println("chk1 " + chk1 + "\n");

        try (FileOutputStream out = new FileOutputStream(new File("ptd-checksums.chk"), true);
             PrintWriter pw = new PrintWriter(out)) {

            pw.println(filename + "," + chk1);
        }
    }

    public void update(String filename, String outfilename, String testFile,
                       String proxyHost, int proxyPort) throws IOException {

        // A null proxy makes fetchFile open a direct connection.
        Proxy proxy = (proxyHost == null) ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));

        // Check to see if the input file exists
        File infile = new File(filename);
        if (!infile.exists()) {
            throw new FileNotFoundException("Input file " + filename + " does not exist; aborting.");
        }

        // The size is taken before any download, and a record matches only when both this size and
        // the hash agree.
        long inputFileSize = infile.length();

        // Check to see if the output file doesn't already exist
        File outfile = new File(outfilename);
        // An existing output file stops the run before any download, so an earlier result is never
        // overwritten.
        if (outfile.exists()) {
            throw new IOException("Output file " + outfilename + " already exists; aborting.");
        }

        // Both branches save to the same local name, so the parsing below reads the test list and
        // the normal list the same way.
        if (testFile == null) {
            System.out.println("Fetching latest update file from updates.example");

            try {
                fetchFile("http://updates.example/power/ptd_patches/spec-chksums.gdiff.bin", "spec-chksums.gdiff.bin", proxy);
            } catch (IOException x) {
                throw new IOException("Error fetching update file from updates.example", x);
            }
        } else {
            System.out.println("Fetching test update file " + testFile);

            try {
                fetchFile("http://updates.example/power/ptd_patches/" + testFile, "spec-chksums.gdiff.bin", proxy);
            } catch (IOException x) {
                throw new IOException("Error fetching test update file from updates.example", x);
            }
        }

        List<ChecksumInfo> checksums = new ArrayList<>();

        // Read in the file that lists all known binary checksums,
        // creating a ChecksumInfo object per line
        try (FileReader fr = new FileReader("spec-chksums.gdiff.bin");
             BufferedReader br = new BufferedReader(fr)) {

            // The first line must start with "SPEC"; each later line must have at least six
            // comma-separated fields with a long in the third, else an unchecked exception passes
            // up to main.
            String firstLine = br.readLine();

            // Verify this is a checksums file
            if (!firstLine.startsWith("SPEC")) {
                System.err.println("Did not receive a valid updates file from updates.example, exiting.");
                System.err.println("First line was '" + firstLine + "'");

                throw new IOException("Invalid file format for spec-chksums.gdiff.bin");
            }

            String line;
            while ((line = br.readLine()) != null) {
                String[] csvparts = line.split(",");

                checksums.add(new ChecksumInfo(csvparts[0], csvparts[1], Long.parseLong(csvparts[2]), csvparts[3], csvparts[4], csvparts[5]));
            }

        } catch (IOException x) {
            // The format error thrown above is also caught here and becomes the cause of this
            // wrapped exception.
            throw new IOException("Exception reading spec-chksums.gdiff.bin", x);
        }

        // Search for a checksum, created from the input file,
        // that matches the checksum and file size of one of the known
        // binaries
        ChecksumInfo matchedChecksum = null;
        try {
            System.out.println("Calculating checksum for input file " + filename + "...");
            String chk1 = getChecksum(filename);

            // The first record matching both hash and size wins; later duplicates are ignored.
            for (ChecksumInfo checksum : checksums) {
                if (checksum.matches(chk1, inputFileSize)) {
                    System.out.println("Checksum and size of " + checksum.getBinaryName() + " are a match to input file.\n");
                    matchedChecksum = checksum;

                    // Check to see if the input file is already the current version
                    if (chk1.equals(checksum.getTargetChecksum())) {
                        System.out.println("Hello McFly! " + filename + " is already current version!!!!!\n");
                        System.out.println("Nothing to do here, exiting!!!!!\n");
                        System.exit(EX_OK);
                    }

                    break;
                }
            }
        } catch (IOException x) {
            throw new IOException("Exception calculating checksum for input file " + filename, x);
        }

        // With no match only a message is printed and the method returns normally, so main exits
        // with code 0.
        if (matchedChecksum == null) {
            System.err.println("Unable to identify " + filename + " as a released EBC binary!");
        } else {
            // the patch is written to the current folder under its name alone
            String gdiffFile = new File(matchedChecksum.getPatchFileName()).getName();
            String gdiffZip = gdiffFile + ".gz";

            System.out.println("Fetching patch file from updates.example");

            try {
                fetchFile("http://updates.example/power/ptd_patches/" + matchedChecksum.getPatchFileName() + ".gz", gdiffZip, proxy);
            } catch (IOException x) {
                throw new IOException("Exception fetching patch file from updates.example: " + gdiffZip, x);
            }

            unGzipFile(gdiffZip, gdiffFile);

            File patchfile = new File(gdiffFile);
            if (!patchfile.exists()) {
                throw new FileNotFoundException("Patch file " + gdiffFile + " not found; aborting");
            }

            String chk2 = getChecksum(gdiffFile);

            System.out.println("Calculating checksum for patch file " + gdiffFile + "...");

            // Validate the checksum of the downloaded patch file
            if (!chk2.equals(matchedChecksum.getPatchChecksum())) {
                patchfile.delete();
                throw new IOException("Patch file is corrupt; please try again.");
            }

            System.out.println("Patch file is valid.\n");

            System.out.println("Applying patch " + gdiffFile);

            // Apply the patch
            try {
                // The input file is the GDiff source and the output file receives the rebuilt
                // result.
                new GDiffPatcher().patch(infile, patchfile, outfile);
            } catch (IOException x) {
                patchfile.delete();
                throw new IOException("Exception applying patch", x);
            }

            System.out.println("New file " + outfilename + " created");
            String chk3 = getChecksum(outfilename);

            System.out.println("Calculating checksum for newly created file " + outfilename + "...");

            // The target hash is the one create computed from the new file, so a match means the
            // rebuilt output is byte-identical to it.
            if (!chk3.equals(matchedChecksum.getTargetChecksum())) {
                patchfile.delete();
                throw new IOException("Created file is corrupt; please try again.");
            }

            System.out.println("Created file is valid.\n");

            // clean up the used files
            patchfile.delete();
            File gzfile = new File(gdiffZip);
            if (gzfile.exists()) {
                gzfile.delete();
            }
            File binfile = new File("spec-chksums.gdiff.bin");
            if (binfile.exists()) {
                binfile.delete();
            }
        }
    }

    /**
     * Applies a local GDiff patch with the same existence checks as update but with no hash or
     * size check on any file.
     */
    public void localupdate(String infilename, String patchfilename, String outfilename) throws IOException {
        // check to see if the input file exists: if input file doesn't exist, fatal
        File infile = new File(infilename);

        if (!infile.exists()) {
            throw new FileNotFoundException("Input file " + infilename + " does not exist; aborting.");
        }

        // check to see if the output file doesn't already exist: if output file exist, fatal
        File outfile = new File(outfilename);

        if (outfile.exists()) {
            throw new IOException("Output file " + outfilename + " already exists; aborting.");
        }

        // check to see if the patch exists: it not, fatal
        File patchfile = new File(patchfilename);

        if (!patchfile.exists()) {
            throw new FileNotFoundException("Patch file " + patchfilename + " not found; aborting");
        }

        System.out.println("Applying patch...");

        try {
            new GDiffPatcher().patch(infile, patchfile, outfile);
        } catch (IOException x) {
            throw new IOException("Exception applying patch", x);
        }

        System.out.println("New file " + outfilename + " successfully created!");
    }

    /**
     * The whole body is buffered in memory in an array sized to the reported length, then written
     * to the named file.
     */
    public void fetchFile(String URLstring, String filename,
                          Proxy proxy) throws IOException {
        URL u = new URL(URLstring);
        URLConnection uc;
        if (proxy != null) {
            uc = u.openConnection(proxy);
        } else {
            uc = u.openConnection();
        }

        // URLConnection returns -1 when the length is unknown or larger than an int, so such
        // responses, as well as empty ones, are rejected here.
        int contentLength = uc.getContentLength();
        if (contentLength <= 0) {
            throw new FileNotFoundException("Patch file " + URLstring + " not found; aborting");
        }

        int offset = 0;
        int bytesRead;
        byte[] data = new byte[contentLength];

        // Read in the data
        try (InputStream raw = uc.getInputStream();
             BufferedInputStream in = new BufferedInputStream(raw)) {
            // A single read may return fewer bytes than asked, so the loop keeps filling from the
            // current offset until the array is full or the stream ends.
            while (offset < contentLength) {
                bytesRead = in.read(data, offset, data.length - offset);

                if (bytesRead == -1) // i.e. end reached
                {
                    break;
                }

                offset += bytesRead;
            }
        }

        // A body cut short leaves offset below contentLength; the exception is thrown before the
        // file is opened, so an existing local copy is left untouched.
        if (offset != contentLength) {
            throw new IOException("Only read " + offset
                                  + " bytes; Expected " + contentLength + " bytes");
        }

        System.out.println("Read " + contentLength + " bytes from updates.example");

        // FileOutputStream truncates any existing file of this name before writing.
        try (FileOutputStream out = new FileOutputStream(filename)) {
            out.write(data);
            out.flush();
        }
    }

    /**
     * Create a checksum of given filename.
     *
     * @param filename the name of the file to calculate the checksum on
     * @return the bytes fro the checksum
     * @throws NoSuchAlgorithmException if SHA-256 is not available
     * @throws IOException if the file cannot be read
     */
    public byte[] createChecksum(String filename) throws NoSuchAlgorithmException, IOException {
        // The file is read in 1024-byte chunks and only the bytes actually read are fed to the
        // digest; the loop ends when read returns -1, and the result is the 32-byte SHA-256
        // digest.
        try (FileInputStream fis = new FileInputStream(filename)) {
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("SHA-256");
            int numRead;
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return complete.digest();
        }

    }

    /**
     * Gets the hexadecimal checksum of the given filename.
     *
     * @param filename the filename of the file calculate the checksum
     * @return the checksum as hex string
     */
    public String getChecksum(String filename) throws IOException {
        try {
            byte[] b = createChecksum(filename);

            String result = "";
            for (int i = 0; i < b.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving two lowercase digits per byte: 0x0a becomes 266, "10a", "0a", and 0xff
                // becomes 511, "1ff", "ff", so the full hash is 64 characters.
                result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
            }
            return result;
        } catch (NoSuchAlgorithmException x) {
            // Wrapping lets callers handle only IOException.
            throw new IOException("Exception calculating checksum", x);
        } // end try catch
    } // end method

    /**
     * Gzips a given file.
     *
     * @param source_filepath path to the source file that needs to be
     * compressed
     * @param destination_zip_filepath path to the gzipped output file
     */
    public void gzipFile(String source_filepath, String destination_zip_filepath) throws IOException {
        byte[] buffer = new byte[1024];

        try (FileOutputStream fileOutputStream = new FileOutputStream(destination_zip_filepath);
             GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream);
             FileInputStream fileInput = new FileInputStream(source_filepath)) {

            int bytes_read;
            // The loop ends when read returns -1 at end of file; finish writes the gzip trailer
            // before the streams close.
            while ((bytes_read = fileInput.read(buffer)) > 0) {
                gzipOutputStream.write(buffer, 0, bytes_read);
            }
            gzipOutputStream.finish(); // or closing the streams
        }

    }

    /**
     * Decompress a gzipped file.
     *
     * @param compressedFile path to the input gzip file
     * @param decompressedFile path to the file decompressed file
     */
    public void unGzipFile(String compressedFile, String decompressedFile) throws IOException {

        byte[] buffer = new byte[1024];

        try (FileInputStream fileIn = new FileInputStream(compressedFile);
             GZIPInputStream gZIPInputStream = new GZIPInputStream(fileIn);
             FileOutputStream fileOutputStream = new FileOutputStream(decompressedFile)) {

            int bytes_read;
            // GZIPInputStream returns -1 at the end of the data and throws an IOException if the
            // input is truncated or is not gzip data.
            while ((bytes_read = gZIPInputStream.read(buffer)) > 0) {

                fileOutputStream.write(buffer, 0, bytes_read);
            }

        }

    }

}
