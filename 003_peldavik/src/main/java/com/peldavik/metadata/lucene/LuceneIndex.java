package com.peldavik.metadata.lucene;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The full-text index of one volume: documents (an id and their text, e.g. a file's path and
 * attributes) are kept in a file, one per line; a search returns the ids of the documents that
 * contain every word of the query.
 */
public class LuceneIndex {
    private final File file;
    private final Map<String, String> documents = new LinkedHashMap<>();

    LuceneIndex(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    documents.put(line.substring(0, tab), line.substring(tab + 1));
                }
            }
        }
    }

    /** Adds (or replaces) the document with the id. */
    public synchronized void add(String id, String text) throws IOException {
        String flat = text.replace('\n', ' ').replace('\t', ' ');
        documents.put(id, flat);
        Files.write(file.toPath(), (id + "\t" + flat + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The ids of at most max documents that contain every word of the query (case ignored). */
    public synchronized List<String> search(String query, int max) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<String> hits = new ArrayList<>();
        for (Map.Entry<String, String> document : documents.entrySet()) {
            String text = document.getValue().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all && hits.size() < max) {
                hits.add(document.getKey());
            }
        }
        return hits;
    }
}
