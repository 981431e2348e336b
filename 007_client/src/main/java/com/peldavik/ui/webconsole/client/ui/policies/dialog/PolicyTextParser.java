package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits policies in protobuf text format into their top-level blocks, e.g.
 * "file_redundancy { redundancy: EC } file_recode { target_redundancy: EC }" into the names
 * file_redundancy and file_recode with their settings.
 */
class PolicyTextParser {
  private PolicyTextParser() {
  }

  /** Pairs of {name, settings}; text outside "name { ... }" blocks is ignored. */
  static List<String[]> split(String text) {
    List<String[]> result = new ArrayList<>();
    if (text == null) {
      return result;
    }
    int depth = 0;
    int nameStart = 0;
    int bodyStart = 0;
    String name = null;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '{') {
        if (depth == 0) {
          name = text.substring(nameStart, i).replace(":", "").trim();
          bodyStart = i + 1;
        }
        depth++;
      } else if (c == '}') {
        depth--;
        if (depth == 0) {
          result.add(new String[] {name, text.substring(bodyStart, i).trim()});
          nameStart = i + 1;
        }
      }
    }
    return result;
  }
}
