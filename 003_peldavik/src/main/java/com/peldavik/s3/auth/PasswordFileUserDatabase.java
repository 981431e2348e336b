/*
 * Reads the whole file again on every getUsers call and builds a fresh map from access key id to
 * the user data of that line, so edits to the file take effect at the next call. The counts from
 * that call are kept in volatile fields for getStatistics, which reports zeros before the first
 * call.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * S3 users from a text file (setting s3.passwd), one access key per line:
 * {@code accessKeyId:secretKey:tenant:userName[:email[:group,group...]]}. Empty lines and lines
 * starting with '#' are skipped.
 */
public class PasswordFileUserDatabase implements RequestInfo {
    private final String path;
    /**
     * Number of access keys read in the last getUsers call, not of distinct users.
     */
    private volatile int users;
    private volatile int invalidLines;

    public PasswordFileUserDatabase(String path) {
        this.path = path;
    }

    @Override
    @SneakyThrows
    public Map<String, UserData> getUsers() {
        Map<String, UserData> result = new HashMap<>();
        int invalid = 0;
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Each colon starts a new field and every field is trimmed, so "AK : SK : t : u" gives
            // four fields, and no field can hold a colon.
            List<String> f = Splitter.on(':').trimResults().splitToList(line);
            if (f.size() < 4 || Strings.isNullOrEmpty(f.get(0)) || Strings.isNullOrEmpty(f.get(1))) {
                invalid++;
                continue;
            }
            // A fifth field is passed on even when empty, so "AK:SK:t:u:" gives the email ""
            // rather than null.
            UserData data = new UserData(f.get(2), f.get(3), f.size() > 4 ? f.get(4) : null);
            data.putAccessKey(f.get(0), f.get(1));
            if (f.size() > 5) {
                for (String group : Splitter.on(',').omitEmptyStrings().split(f.get(5))) {
                    data.addGroup(group);
                }
            }
            // A later line with the same access key id replaces the earlier one.
            result.put(f.get(0), data);
        }
        users = result.size();
        invalidLines = invalid;
        return result;
    }

    @Override
    public String getConfiguration() {
        return "[password file]\n" + path;
    }

    @Override
    public String getStatistics() {
        return "accessKeys: " + users + "\ninvalidLines: " + invalidLines;
    }

    @Override
    public String toString() {
        return path;
    }
}
