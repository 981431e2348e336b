/*
 * Renders an internal (non-public) status page at /quotas listing each consuming entity's limit
 * and current usage, followed by tables of resources that are out of quota and resources that are
 * low on quota. The three data sets come from QuotaManager and are cached in fields shared by all
 * requests. Every getter is synchronized and first calls refreshQuotas, which reloads all three
 * sets together once the refresh interval has passed. render calls the getters in turn, so each
 * table reads the cache under its own lock.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.QUOTA$EntitiesByResource;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web page listing quota limits with their usage, and the entities that are
 * out of or low on quota.
 */
public class QuotaStatusPage extends StatusModule {
    private final QuotaManager quotaSource;
    private final RegistryDatabase database;
    /**
     * Cached query results. They are replaced only inside refreshQuotas while the monitor is held,
     * and are read through the synchronized getters.
     */
    private Collection<QUOTADATAMODEL$QuotaResourceUsage> resourceUsages;
    private Collection<QUOTA$EntitiesByResource> outOfQuota, lowOnQuota;
    /**
     * Time of the last reload, taken from TimeSync.getMicros(). Zero until the first refresh.
     */
    private long lastRefreshMs;
    
    /**
     * Minimum gap between reloads. It defaults to 30 seconds and is read through the named
     * setting.
     */
    private static final TimeConstant refreshInterval =
        new TimeConstant("dir.quotaStatusPage.refresh_interval", 30L, TimeUnit.SECONDS);

    public QuotaStatusPage(RegistryDatabase database,
                           QuotaManager quotaSource) {
        this.quotaSource = quotaSource;
        this.database = database;
    }

    @Override
    public String getTitle() {
        return "Quota Limits";
    }

    @Override
    public String getPath() {
        return "/quotas";
    }

    @Override
    public boolean isPublic() {
        return false;
    }

    /**
     * Builds the whole page in one StringBuilder and writes it only at the end. A failure partway
     * through therefore sends no partial HTML.
     */
    @Override
    public void render(String path, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        try {
            // Runs before any HTML is built, so a database that is not ready ends the request
            // through the catch below.
            database.checkReady();

            StringBuilder sb = new StringBuilder();
            HtmlWriter.writeHeader(sb, getTitle());
            sb.append("<br><table class=\"mainTable\">");
            sb.append("<tr class=\"mainTable\">");
            sb.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Consuming entity</td>");
            sb.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Limit</td>");
            sb.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Current usage</td>");
            sb.append("</tr>");
            // Each getter call may trigger a reload. If the interval passes between two getters,
            // the three tables can come from different reloads.
            for (QUOTADATAMODEL$QuotaResourceUsage usage : getResourceUsages()) {
                sb.append("<tr class=\"mainTable\">");
                sb.append("<td class=\"uuid\"><nobr>");
                sb.append(usage.getConsumingEntity());
                sb.append("</nobr></td>");
                sb.append("<td class=\"dump\"><nobr>");
                sb.append(usage.getLimit());
                sb.append("</nobr></td>");
                sb.append("<td class=\"dump\"><nobr>");
                sb.append(usage.getCurrentUsage());
                sb.append("</nobr></td>");
                sb.append("</tr>");
            }
            sb.append("</table>");
            sb.append("</br>");

            sb.append("<h2>Out of Quota</h2>");
            sb.append("<table class=\"mainTable\">");
            sb.append("<tr class=\"mainTable\">");
            sb.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Resource</td>");
            sb.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Consumer</td>");
            sb.append("</tr>");
            // The consumers of one resource share a single cell, formatted by Arrays.toString as,
            // for example, "[a, b]".
            for (QUOTA$EntitiesByResource outOfQuotaResource : getOutOfQuota()) {
                sb.append("<tr class=\"mainTable\">");
                sb.append("<td class=\"uuid\">");
                sb.append(outOfQuotaResource.getResourceUnit());
                sb.append("</td>");
                sb.append("<td class=\"dump\">");
                sb.append(Arrays.toString(
                    outOfQuotaResource.getConsumingEntityList().toArray()));
                sb.append("</td>");
                sb.append("</tr>");
            }
            sb.append("</table>");
            sb.append("</br>");

            sb.append("<h2>Low on Quota</h2>");
            sb.append("<table class=\"mainTable\">");
            sb.append("<tr class=\"mainTable\">");
            sb.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Resource</td>");
            sb.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Consumer</td>");
            sb.append("</tr>");
            for (QUOTA$EntitiesByResource lowOnQuotaResource : getLowOnQuota()) {
                sb.append("<tr class=\"mainTable\">");
                sb.append("<td class=\"uuid\">");
                sb.append(lowOnQuotaResource.getResourceUnit());
                sb.append("</td>");
                sb.append("<td class=\"dump\">");
                sb.append(Arrays.toString(
                    lowOnQuotaResource.getConsumingEntityList().toArray()));
                sb.append("</td>");
                sb.append("</tr>");
            }
            // Closes the last table together with the body and html elements opened by
            // HtmlWriter.writeHeader.
            sb.append("</table></body></html>\n");
            HtmlWriter.writeHtml(response, sb.toString());
        } catch (ErrorResponseException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the cached collection itself after any needed reload. The caller iterates it after
     * the lock is released.
     */
    private synchronized Collection<QUOTADATAMODEL$QuotaResourceUsage> getResourceUsages() {
        refreshQuotas();
        return resourceUsages;
    }

    private synchronized Collection<QUOTA$EntitiesByResource> getOutOfQuota() {
        refreshQuotas();
        return outOfQuota;
    }

    private synchronized Collection<QUOTA$EntitiesByResource> getLowOnQuota() {
        refreshQuotas();
        return lowOnQuota;
    }

    /**
     * Reloads only when the stored time plus the interval is below the current TimeSync reading.
     * Otherwise all three cached sets are kept unchanged.
     */
    private synchronized void refreshQuotas() {
        long time = TimeSync.getMicros();
        if (lastRefreshMs + refreshInterval.getInMs() < time) {
            // Passing null for every filter argument asks QuotaManager for its unfiltered data.
            resourceUsages = quotaSource.loadEntities((Collection) null, (Collection) null, (ByteString) null);
            outOfQuota = quotaSource.loadEntitiesByResource((Set) null);
            lowOnQuota = quotaSource.collectEntities(null);
            // Enforced entries are appended to the collections just loaded. Out-of-quota and
            // low-on-quota each hold both the plain and the enforced results.
            outOfQuota.addAll(quotaSource.loadEnforcedEntitiesByResource(null));
            lowOnQuota.addAll(quotaSource.collectEnforcedEntities(null));
            // Set only after every load has returned. A load that throws leaves the old time in
            // place, so the next call tries again.
            lastRefreshMs = time;
        }
    }
}
