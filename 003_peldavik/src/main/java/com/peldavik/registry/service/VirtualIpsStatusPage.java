/*
 * Non-public status page at /virtualips that renders the virtual IP leases in the lease table as
 * an HTML table. render reads leases inside one database transaction, maps each IP to its lease's
 * string form, and writes the table between the standard header and footer. A database error
 * replaces the table with an error message, but the page is still written.
 */
package com.peldavik.registry.service;

import com.google.common.collect.Maps;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.dao.LeaseDatabase;
import com.peldavik.registry.database.dao.VirtualIpLease;
import com.peldavik.statuspage.HtmlTables;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dump all currently registered virtual IPs
 */
class VirtualIpsStatusPage extends StatusModule {
    
    private final LeaseDatabase<VirtualIpLease, String> virtualIpTable;

    VirtualIpsStatusPage(LeaseDatabase<VirtualIpLease, String> virtualIpTable) {
        this.virtualIpTable = virtualIpTable;
    }
        
    @Override
    public void render(String request, HttpServletRequest req,
            HttpServletResponse resp) {
        StringBuilder sb = new StringBuilder();
        HtmlWriter.writeHeader(sb, getTitle());

        try {           
            // Keyed by IP, so a later lease with the same IP replaces an earlier one in the table.
            Map<String, String> virtualIps = Maps.newHashMap();
            // try-with-resources closes the transaction once the leases have been copied, before
            // any HTML is built.
            try (DatabaseTransaction dt = virtualIpTable.beginTransaction()) {
                // The current time in microseconds is the reference time passed to getLeases.
                long now = TimeSync.getMicros();
                for (VirtualIpLease virtualIp : virtualIpTable.getLeases(now, dt)) {
                    virtualIps.put(virtualIp.getIp(), virtualIp.toString());
                }
            }
            sb.append(HtmlTables.altMapTable(virtualIps, true));
        } catch (ErrorResponseException erEx) {
            // The error text is shown in place of the table; header and footer are still written
            // below.
            sb.append("Could not retrieve data: " + erEx.toString());
        }

        HtmlWriter.writeFooter(sb);
        HtmlWriter.writeHtml(resp, sb.toString());
    }

    @Override
    public String getTitle() {
        return "Virtual IPs";
    }

    @Override
    public String getPath() {
        return "/virtualips";
    }

    @Override
    public boolean isPublic() {
        // Marks the page as not public.
        return false;
    }
    
}
