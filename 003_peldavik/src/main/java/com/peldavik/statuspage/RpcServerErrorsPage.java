/*
 * Lists the failed requests kept in the RPC server's call history, each HTML-escaped in its own
 * pre block and separated by rules, or prints "no errors sent" when there are none.
 */
package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.server.RpcServer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RpcServerErrorsPage extends StatusModule {
    /**
     * Fetched from the server once in the constructor; each render calls getFailedRequests on this
     * same history.
     */
    private final CallHistory errors;

    public RpcServerErrorsPage(RpcServer server) {
        errors = server.getCallHistory();
    }

    @Override
    public void render(String prefix, HttpServletRequest request,
            HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();

        HtmlWriter.writeHeader(builder, "RPC Server Errors");
        List<String> failedRequests = errors.getFailedRequests();
        for (String failedRequest : failedRequests) {
            builder.append("<pre>");
            builder.append(HtmlEscapers.htmlEscaper().escape(failedRequest.toString()));
            builder.append("</pre><hr>");
        }
        // Checked after the loop, so an empty list leaves only this text between header and
        // footer.
        if (failedRequests.isEmpty()) {
            builder.append("no errors sent");
        }

        HtmlWriter.writeFooter(builder);
        HtmlWriter.writeHtml(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "RPC Server Errors";
    }

    @Override
    public String getPath() {
        return "/rpc_server_errors";
    }

    @Override
    public boolean isPublic() {
        return false;
    }

}
