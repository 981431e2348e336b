package com.peldavik.metadata.dump;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/** Accepts the block files of an index checkpoint directory ("blockfile_<n>.idx"). */
class CheckpointFileFilter implements FileFilter {

    static final Pattern BLOCK_FILE = Pattern.compile("blockfile_(\\d+)\\.idx");

    @Override
    public boolean accept(File file) {
        return file.isFile() && BLOCK_FILE.matcher(file.getName()).matches();
    }
}
