package com.peldavik.data.ondisk;

/** The logical size kept in the file metadata differs from the size found in the data file. */
public class LogicalSizeMismatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public LogicalSizeMismatchException(long persistedSize, long actualSize) {
        super("logical file size " + persistedSize + " in the metadata, " + actualSize
                + " in the data file");
    }
}
