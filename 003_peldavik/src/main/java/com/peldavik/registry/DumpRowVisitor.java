/*
 * Writes each visited primary-table record as one HTML table row: the escaped key goes in the
 * first cell, and the protobuf text, HTML-escaped, goes in a pre block in the second.
 * SecondaryIndexPage creates it with its open output writer.
 */
package com.peldavik.registry;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.statuspage.OutputWriter;
import com.peldavik.util.BinaryCodec;
import com.peldavik.util.ProtoPrinter;

import java.io.IOException;

import lombok.SneakyThrows;

class DumpRowVisitor implements RecordVisitor {
    final OutputWriter output;
    final SecondaryIndexPage owner;

    DumpRowVisitor(SecondaryIndexPage owner, OutputWriter output) {
        this.owner = owner;
        this.output = output;
    }

    @Override
    @SneakyThrows
    public boolean visit(String key, Message value) {
        try {
            output.print("<tr class=\"mainTable\"><td class=\"uuid\"><nobr>");
            output.print(BinaryCodec.escape(key));
            output.print("</nobr></td><td class=\"dump\"><pre>");
            // The printed protobuf can contain quotes and angle brackets, so it is escaped before
            // it goes into the pre block.
            output.print(htmlEscape(ProtoPrinter.printToString(value)));
            output.print("</pre></td></tr>\n");

            return false;
        } catch (IOException e) {
            // Write failures become ErrorResponseException, which SneakyThrows lets escape visit
            // despite the interface signature.
            throw new ErrorResponseException(e);
        }
    }

    /**
     * The ampersand must be replaced first; otherwise the '&' of each entity added later would be
     * escaped again, turning "<" into "&amp;lt;".
     */
    private static String htmlEscape(String s) {
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
