/*
 * Shows the cached state of RPC target resolution for every ChannelFactory the source returns. For
 * each factory, appendResolverCache writes the registry addresses; a table of cached targets with
 * their endpoints or failure state and last access; the resolver's refresh times and last fallback
 * result; and a pending-resolution table when any exist. All sections go into one StringBuilder
 * that is written to the response at the end.
 */
package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;
import com.peldavik.foundation.Clock;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactorySource;
import com.peldavik.rpc.resolver.CachingRpcTargetResolver;
import com.peldavik.rpc.resolver.TargetCacheEntry;
import com.peldavik.util.DurationFormat;
import com.peldavik.util.IsoTimestamp;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RpcTargetResolverPage extends StatusModule {

    /**
     * Asked for its factories on every render, so the page always reflects the current set.
     */
    private final ChannelFactorySource channelSource;

    /**
     * @param channelSource
     *            must return the {@link ChannelFactory} linked to the
     *            registries for which to show the targets.
     */
    public RpcTargetResolverPage(ChannelFactorySource channelSource) {
        this.channelSource = channelSource;
    }

    @Override
    public String getTitle() {
        return "RPC Target Resolver";
    }

    @Override
    public String getPath() {
        return "/resolver";
    }

    @Override
    public void render(String prefix, HttpServletRequest request,
            HttpServletResponse response) {
        final StringBuilder builder = new StringBuilder();
        HtmlWriter.writeHeader(builder, getTitle());

        // Each factory gets its own block; with no factories the page has no resolver sections.
        for (ChannelFactory cf : channelSource.getChannelFactories()) {
            appendResolverCache(builder, cf);
        }

        builder.append("</body></html>\n");
        HtmlWriter.writeHtml(response, builder.toString());
    }

    @Override
    public boolean isPublic() {
        return false;
    }

    /**
     * String.valueOf makes null values print as "null" before escaping.
     */
    private static String escape(Object value) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }

    private static void appendResolverCache(StringBuilder builder,
            ChannelFactory cf) {

        // The factory's resolver must be a CachingRpcTargetResolver; any other implementation
        // makes this cast throw ClassCastException and the render fails.
        final CachingRpcTargetResolver resolver = (CachingRpcTargetResolver) cf.getRpcTargetResolver();
        builder.append("<h3>Rpc Target Resolver Cache</h3>");
        builder.append("<p>Registry:"
                + Arrays.toString(cf.getRegistryAddresses()));
        builder.append("<table class=\"mainTable\">");
        builder.append("<tr class=\"mainTable\">");
        builder.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Target</td>");
        builder.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Endpoints</td>");
        builder.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Accessed</td>");

        for (Map.Entry<String, TargetCacheEntry> e : resolver.getTargetCache().asMap()
                .entrySet()) {
            builder.append("<tr class=\"mainTable\"><td class=\"uuid\">");
            builder.append(escape(e.getKey()));
            builder.append("</td><td class=\"dump\">");
            // Non-existence is checked first, so a target marked nonexistent is reported that way
            // whatever isResolved returns. The duration is Clock.getMillis() minus
            // getNonExistentSince; a target marked 90000 ms ago shows formatDuration(90000).
            if (e.getValue().isNonExistent()) {
                builder.append("RPC_TARGET_DOES_NOT_EXIST for "
                        + DurationFormat
                                .formatDuration(
                                        Clock.getMillis()
                                                - e.getValue().getNonExistentSince()));
            } else if (!e.getValue().isResolved()) {
                // Entries that are neither nonexistent nor resolved sit in the cache with no
                // endpoints to show.
                builder.append("NOT_RESOLVED_YET");
            } else {
                builder.append(escape(e.getValue().getEndpoints()));
            }
            builder.append("</td>");
            builder.append("<td class=\"dump\">");
            // Last access is appended in its own string form, not formatted as an ISO timestamp
            // like the refresh times below.
            builder.append(e.getValue().getLastAccess());
            builder.append("</td></tr>");
        }
        builder.append("</table>");
        builder.append("<br/>last refresh of resolvable targets: ");
        builder.append(
                IsoTimestamp.getIsoTimestampWithSeconds(resolver.getLastResolvableRefresh()));
        builder.append("<br/>last refresh of unresolvable targets: ");
        builder.append(
                IsoTimestamp.getIsoTimestampWithSeconds(resolver.getLastUnresolvableRefresh()));
        builder.append(
                "<br/>Last fallback-resolver/DNS registry: target resolution result: ");
        builder.append(resolver.getLastFallbackResult());

        final Map<String, AtomicInteger> resolutionQueue = resolver.getPendingResolutions();
        // The pending table, heading included, is left out when no resolutions are queued; each
        // count shows the AtomicInteger's value at render time.
        if (resolutionQueue.size() > 0) {
            builder.append("<h3>Pending Resolutions</h3>");
            builder.append("<table class=\"mainTable\">");
            builder.append("<tr class=\"mainTable\">");
            builder.append(
                    "<td style=\"font-weight:bold;font-size:16px;\">Target</td>");
            builder.append(
                    "<td style=\"font-weight:bold;font-size:16px;\">Count</td>");

            for (Map.Entry<String, AtomicInteger> e : resolutionQueue
                    .entrySet()) {
                builder.append("<tr class=\"mainTable\"><td class=\"uuid\">");
                builder.append(escape(e.getKey()));
                builder.append("</td><td class=\"dump\">");
                builder.append(e.getValue());
                builder.append("</td></tr>");
            }
            builder.append("</table>");
        }
    }
}
