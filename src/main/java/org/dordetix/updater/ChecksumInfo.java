package org.dordetix.updater;

/**
 * One line of the downloaded checksum list. It holds a known binary with its hex hash and byte
 * size, the patch that upgrades it, the hash of that patch once decompressed, and the hash the
 * patched output must have.
 */
class ChecksumInfo {

    private final String binaryName;
    private final String checksum;
    private final long binarySize;
    private final String patchFileName;
    private final String patchChecksum;
    private final String targetChecksum;

    public ChecksumInfo(String binaryName, String checksum, long binarySize,
                        String patchFileName, String patchChecksum, String targetChecksum) {
        this.binaryName = binaryName;
        this.checksum = checksum;
        this.binarySize = binarySize;
        this.patchFileName = patchFileName;
        this.patchChecksum = patchChecksum;
        this.targetChecksum = targetChecksum;
    }

    /**
     * @return the binaryName
     */
    public String getBinaryName() {
        return binaryName;
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {
        return checksum;
    }

    /**
     * @return the binarySize
     */
    public long getBinarySize() {
        return binarySize;
    }

    /**
     * @return the patchFileName
     */
    public String getPatchFileName() {
        return patchFileName;
    }

    /**
     * @return the patchChecksum
     */
    public String getPatchChecksum() {
        return patchChecksum;
    }

    /**
     * @return the targetChecksum
     */
    public String getTargetChecksum() {
        return targetChecksum;
    }

    /**
     * Determines whether this checksum and size match the specified checksum
     * and size
     *
     * @param chk1 the checksum to compare against
     * @param inputFileSize the file size to compare against
     * @return true if both checksum and size match
     */
    public boolean matches(String chk1, long inputFileSize) {
        // Both the hash and the exact byte length must agree. Comparing the size as well means a
        // file whose hash equals another entry's but whose length differs is not taken as that
        // binary. A null argument simply gives false.
        return checksum.equals(chk1) && binarySize == inputFileSize;
    }
}
