package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;
import com.peldavik.common.accounting.AccountingSnapshot;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage$EntityUsage;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage$Usage;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The accounting of the service's volumes: per volume the total file, directory and error
 * counts and the usage per user, group, device and failure domain. The volumes are collected anew
 * on every render; the index page shows the number of volumes and files of the last refresh.
 */
public class AccountingPage extends StatusModule implements ComponentStatus {

  private final AccountingSnapshot snapshot;
  private volatile String summary = "not collected yet";

  public AccountingPage(AccountingSnapshot snapshot) {
    this.snapshot = snapshot;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    Collection<MRCMANAGEMENT$VolumeUsage> volumes;
    try {
      volumes = snapshot.getVolumeUsage();
    } catch (RuntimeException e) {
      page.append("Accounting is not available: ").append(escape(String.valueOf(e)));
      HtmlWriter.writeFooter(page);
      HtmlWriter.writeHtml(response, page.toString());
      return;
    }
    if (volumes.isEmpty()) {
      page.append("No volumes.");
    }
    for (MRCMANAGEMENT$VolumeUsage volume : volumes) {
      page.append("<h2>Volume ").append(escape(volume.getVolumeUuid())).append("</h2>\n");
      page.append("<table class=\"mainTable\">\n");
      header(page, "Entity");
      row(page, "total", volume.getTotalUsage());
      entities(page, "user", volume.getUserUsageList());
      entities(page, "group", volume.getGroupUsageList());
      entities(page, "device", volume.getDeviceUsageList());
      entities(page, "failure domain", volume.getFailureDomainUsageList());
      entities(page, "snapshot", volume.getVolumeSnapshotUsageList());
      page.append("</table>\n");
      if (volume.getCatchUpRequiredFileCount() > 0) {
        page.append("Files waiting for catch-up: ").append(volume.getCatchUpRequiredFileCount())
            .append("<br>\n");
      }
    }
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  private static void header(StringBuilder page, String first) {
    page.append("<tr class=\"mainTable\"><th>").append(first)
        .append("</th><th>Files</th><th>Directories</th><th>Special files</th><th>Errors</th>")
        .append("<th>Deleted after retention</th></tr>\n");
  }

  private static void entities(StringBuilder page, String kind,
      List<MRCMANAGEMENT$VolumeUsage$EntityUsage> usages) {
    for (MRCMANAGEMENT$VolumeUsage$EntityUsage usage : usages) {
      row(page, kind + " " + usage.getEntity(), usage.getUsage());
    }
  }

  private static void row(StringBuilder page, String entity, MRCMANAGEMENT$VolumeUsage$Usage usage) {
    page.append("<tr class=\"mainTable\"><td>").append(escape(entity)).append("</td><td>")
        .append(usage.getFileCount()).append("</td><td>")
        .append(usage.getDirectoryCount()).append("</td><td>")
        .append(usage.getSpecialFilesCount()).append("</td><td>")
        .append(usage.getErrorCount()).append("</td><td>")
        .append(usage.getDeleteAfterRetentionFileCount()).append("</td></tr>\n");
  }

  private static String escape(String text) {
    return HtmlEscapers.htmlEscaper().escape(text);
  }

  @Override
  public void refresh() {
    long files = 0;
    Collection<MRCMANAGEMENT$VolumeUsage> volumes = snapshot.getVolumeUsage();
    for (MRCMANAGEMENT$VolumeUsage volume : volumes) {
      files += volume.getTotalUsage().getFileCount();
    }
    summary = volumes.size() + " volumes, " + files + " files";
  }

  @Override
  public String summary() {
    return summary;
  }

  @Override
  public String getTitle() {
    return "Accounting";
  }

  @Override
  public String getPath() {
    return "/accounting";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
