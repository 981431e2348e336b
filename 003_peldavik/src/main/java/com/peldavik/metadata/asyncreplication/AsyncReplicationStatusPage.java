/*
 * Renders an HTML status page. For each replica device known to the registered VolumeManager, it
 * writes the device's status and then one table row per subscription of that device. The registry
 * is set once through setStreamRegistry; until then the page shows only the heading, header and
 * footer. The page is not public and is served under the mirroring path.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.subscription.Subscription;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncReplicationStatusPage extends StatusModule {
  private VolumeManager streamRegistry;

  public void setStreamRegistry(VolumeManager registry) {
    // The registry may be set only once; a second call fails when assertions are enabled.
    assert this.streamRegistry == null;
    this.streamRegistry = registry;
  }

  @Override
  public void render(String path, HttpServletRequest request,
                     HttpServletResponse response) {
    StringBuilder sb = new StringBuilder();
    HtmlWriter.writeHeader(sb, "Async. replication");
    sb.append("<h2>Asynchronous Replication Streams</h2>\n");
    if (streamRegistry != null) {
      sb.append("<table class=\"mainTable\"><tr>\n");
      sb.append("<th>Type</th>\n");
      sb.append("<th>ID</th>\n");
      sb.append("<th>Source Volume UUID</th>\n");
      sb.append("<th>Target Device ID</th>\n");
      sb.append("<th>Last Seen LSN</th>\n");
      sb.append("<th>Internal State</th></tr>\n");
      for (long deviceId : streamRegistry.getMetadataDevices().getDeviceIds()) {
        ReplicaDevice replicaDevice = streamRegistry.getMetadataDevices().getDevice(deviceId);
        // The device's status goes inside the table, ahead of that device's subscription rows.
        replicaDevice.getStatus().appendHtml(sb);
        for (final Subscription subscription : replicaDevice.getReplicationManager()
                .getSubscriptionManager().getSubscriptions().values()) {
          sb.append("<tr><td>");
          sb.append("Async. replication source");
          sb.append("</td>\n");

          sb.append("<td>");
          sb.append(subscription.getId());
          sb.append("</td>\n");

          sb.append("<td>");
          sb.append(subscription.getDatabaseName());
          sb.append("</td>\n");

          // A source stream has no target device or last seen LSN, so these columns show n/a and
          // an empty cell.
          sb.append("<td>n/a</td>\n");
          sb.append("<td></td>\n");
          sb.append("<td><pre>");
          sb.append(subscription.toString());
          sb.append("</pre></td>\n");
          sb.append("</tr>\n");
        }
      }
      sb.append("</table><br><br>\n");
    }
    HtmlWriter.writeFooter(sb);
    HtmlWriter.writeHtml(response, sb.toString());
  }

  @Override
  public String getTitle() {
    return "Async. replication";
  }

  @Override
  public String getPath() {
    return "/mirroring";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
