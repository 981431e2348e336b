/*
 * Streams an HTML dump of one table straight to the response: first every primary record via
 * DumpRowVisitor, then one section per secondary index. Each index row shows the escaped secondary
 * key and the list of its primary keys, each escaped through KeyEscapeFunction. An
 * ErrorResponseException that ErrorCodes classifies as unavailable becomes an unavailable
 * response. Any other ErrorResponseException is rethrown as IOException, which SneakyThrows lets
 * propagate without a throws clause.
 */
package com.peldavik.registry;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.peldavik.core.errors.ErrorCodes;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$SecondaryIndexValue;
import com.peldavik.registry.database.Index;
import com.peldavik.registry.database.Table;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.OutputWriter;
import com.peldavik.statuspage.StatusModule;
import com.peldavik.statuspage.StatusStyles;
import com.peldavik.util.BinaryCodec;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * A dump of a table and its secondary indexes, called separately via the webpage.
 */
public class SecondaryIndexPage extends StatusModule {
    /**
     * A single shared instance; Lists.transform applies it lazily to each primary key when the
     * view is read.
     */
    private final static Function keyEscaper = new KeyEscapeFunction();

    private final Table table;
    private final String indexName;

    /**
     * indexName drives the page heading, the title used for sorting and link text, and the URL
     * path.
     */
    SecondaryIndexPage(String indexName, Table table) {
        this.indexName = indexName;
        this.table = table;
    }

    @Override
    @SneakyThrows
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        try {
            HtmlWriter.prepareResponse(response);
            // Output goes directly to the response stream, so rows already written stay sent if a
            // later step throws.
            final OutputWriter output = new OutputWriter(response.getOutputStream());

            output.print("<html><head><meta charset=\"UTF-8\"><title>");
            output.print("Example&nbsp;\u00b7 Registry Service");
            output.print("</title>");
            output.print(StatusStyles.styleSheet());
            output.print("</head>");
            output.print("<body>");
            output.print("<h1>Example&nbsp;\u00b7 " + indexName + " Index</h1>");

            output.print("<br><table class=\"mainTable\">");
            output.print("<tr class=\"mainTable\"><td style=\"font-weight:bold;font-size:16px;\">");
            output.print("Key");
            output.print("</td>");
            output.print("<td style=\"font-weight:bold;font-size:16px;\">"
                    + "Value" + "</td></tr>");
            output.print("<tr class=\"mainTable\"><td colspan=\"2\" style=\"font-weight:bold;\">");
            output.print("Value");
            output.print("</td></tr>\n");
            table.checkAvailable();
            // All primary records are written before any index section, so the table is read again
            // afterwards through getIndexes.
            table.visitAll(new DumpRowVisitor(this, output));
            output.print("</td></tr></table>\n");

            final List<Index> indexes = table
                    .getIndexes();
            for (final Index i : indexes) {
                output.print("<h2>" + "Secondary Index '" + i.getName() + "'"
                        + "</h2>");
                output.print("<br><table class=\"mainTable\">");
                output.print("<tr class=\"mainTable\"><td style=\"font-weight:bold;font-size:16px;\">");
                output.print("secondary key");
                output.print("</td>");
                output.print("<td style=\"font-weight:bold;font-size:16px;\">"
                        + "primary keys" + "</td></tr>");
                output.print("<tr class=\"mainTable\"><td colspan=\"2\" style=\"font-weight:bold;\">");
                output.print("Value");
                output.print("</td></tr>\n");
                for (Map.Entry<String, DIRDATAMODEL$SecondaryIndexValue> s
                        : i.getEntries().entrySet()) {
                    output.print("<tr class=\"mainTable\"><td class=\"uuid\"><nobr>");
                    output.print(BinaryCodec.escape(s.getKey()));
                    output.print("</nobr></td><td class=\"dump\"><pre>");
                    // Lists.transform yields a lazy escaped view; toArray materialises it, and
                    // Arrays.toString renders keys a and b as "[a, b]".
                    output.print(Arrays.toString(Lists.transform(s.getValue().getPrimaryKeyList(),
                                    keyEscaper).toArray()));
                    output.print("</pre></td></tr>\n");
                }
                output.print("</td></tr></table>\n");
            }

            output.print("</body></html>\n");
        } catch (final ErrorResponseException error) {
            if (ErrorCodes.isUnavailable(error)) {
                // Only unavailability is turned into a page; the error message is passed through
                // as its text.
                HtmlWriter.writeUnavailable(response, error.getMessage());
            } else {
                // Wrapping keeps the original error as the cause; SneakyThrows lets this checked
                // exception leave render.
                throw new IOException(error);
            }
        }
    }

    @Override
    public String getTitle() {
        // This title is both the link text on the listing page and the key PageTitleComparator
        // sorts by.
        return indexName + " Index Dump";
    }

    @Override
    public String getPath() {
        // The index name is lower-cased, so "Volumes" gives "/db/volumes". DatabaseTablesPage
        // compares case-insensitively, so "/db/Volumes" reaches this page as well.
        return DatabaseTablesPage.DB_PATH + "/" + indexName.toLowerCase();
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
