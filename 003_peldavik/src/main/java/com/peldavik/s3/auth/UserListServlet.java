/*
 * Renders a non-public status page for the S3 user store. It always shows the store's
 * configuration and statistics text. Unless the request path ends with the privacy suffix, it also
 * shows a table of every access key with its user record. The page is built in one StringBuilder
 * between HtmlWriter's header and the final HTML write.
 */
package com.peldavik.s3.auth;

import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserListServlet extends StatusModule
{
    private static final String USERS_PATH = "users";
    /**
     * Requests whose URI ends with users/privacy get the page without the access key table.
     */
    public static final String PRIVACY_PATH = USERS_PATH + "/privacy";

    private final UserStore2 userStore;

    public UserListServlet(final UserStore2 userStore)
    {
        this.userStore = userStore;
    }

    @Override
    public void render(final String path,
                       final HttpServletRequest req, final HttpServletResponse resp)
    {
        final StringBuilder builder = new StringBuilder();
        HtmlWriter.writeHeader(builder, getTitle());
        builder.append("<h2>Extractor Configuration</h2>");
        builder.append("<pre>" + userStore.getConfiguration() + "</pre>");

        builder.append("<h2>Extractor Statistics</h2>");
        builder.append("<pre>" + userStore.getStatistics() + "</pre>");

        // The URI is lower-cased before the check, so the suffix match ignores case; PRIVACY_PATH
        // itself is lower case.
        if (!req.getRequestURI().toString().toLowerCase().endsWith(PRIVACY_PATH))
        {
            builder.append("<h2>AccessKeys</h2>");
            builder.append("<table class=\"mainTable\">");
            builder.append("<tr class=\"mainTable\"><td style=\"font-weight:bold;font-size:16px;\">");
            builder.append("AccessKeyId</td>");
            builder.append("<td style=\"font-weight:bold;font-size:16px;\">User Data</td></tr>");
            builder.append("</td></tr>");

            // Expects getUsers to map access key ids to UserData. The interface default returns
            // null, so a store used with this page must override it, or entrySet throws
            // NullPointerException.
            final Set<Map.Entry<String, UserData>> entries = userStore.getUsers().entrySet();
            for (Map.Entry<String, UserData> entry : entries)
            {
                final UserData userData = entry.getValue();
                builder.append("<tr class=\"mainTable\"><td class=\"uuid\">");
                builder.append("<nobr>");
                builder.append(entry.getKey());
                builder.append("</nobr>");
                builder.append("</td><td class=\"dump\"><pre>");
                // Each row shows the record through UserData.toString, including groups and the
                // (INCOMPLETE) marker.
                builder.append(userData.toString());
                builder.append("</pre></td></tr>");
            }

            builder.append("</table></body></html>\n");
        }

        HtmlWriter.writeHtml(resp, builder.toString());
    }

    @Override
    public String getTitle()
    {
        return "S3 User Backend";
    }

    @Override
    public String getPath()
    {
        // Served at /users; the privacy view is the /users/privacy subpath.
        return '/' + USERS_PATH;
    }

    @Override
    public boolean isPublic()
    {
        return false;
    }
}
