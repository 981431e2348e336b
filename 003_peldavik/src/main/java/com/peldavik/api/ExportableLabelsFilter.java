package com.peldavik.api;

import com.peldavik.proto.LABEL$GetLabelsRequest;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.LABELServiceClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * Reads labels from the registry and leaves out those whose name marks them as holding a
 * credential, so the rest can leave the system (e.g. in a support dump).
 */
public class ExportableLabelsFilter {
  private static final String[] SECRET_NAME_PARTS = {"password", "secret", "token", "credential", "key"};

  private final LABELServiceClient labelClient;

  public ExportableLabelsFilter(LABELServiceClient labelClient) {
    this.labelClient = labelClient;
  }

  public Collection<LABEL$Label> getExportableLabels(LABEL$GetLabelsRequest request) {
    Collection<LABEL$Label> exportable = new ArrayList<>();
    for (LABEL$Label label : labelClient.getLabels(request).getLabelList()) {
      if (isExportable(label)) {
        exportable.add(label);
      }
    }
    return exportable;
  }

  static boolean isExportable(LABEL$Label label) {
    String name = label.getName().toLowerCase(Locale.ROOT);
    for (String part : SECRET_NAME_PARTS) {
      if (name.contains(part)) {
        return false;
      }
    }
    return true;
  }
}
