package com.peldavik.metadata.dump;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Orders block files by their number (the pattern's first group), so blockfile_2 comes before blockfile_10. */
class BlockFileComparator implements Comparator<File> {

    private final Pattern pattern;

    BlockFileComparator(Pattern pattern) {
        this.pattern = pattern;
    }

    private long number(File file) {
        Matcher m = pattern.matcher(file.getName());
        return m.matches() ? Long.parseLong(m.group(1)) : Long.MAX_VALUE;
    }

    @Override
    public int compare(File a, File b) {
        int byNumber = Long.compare(number(a), number(b));
        return byNumber != 0 ? byNumber : a.getName().compareTo(b.getName());
    }
}
