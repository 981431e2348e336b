package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class PolicyTextParserTest {

  @Test
  void splitsTopLevelPolicies() {
    List<String[]> policies = PolicyTextParser.split(
        "file_redundancy {\n  redundancy: EC\n}\nfile_tag_based_placement { required { tag: \"ssd\" } }");
    assertEquals(2, policies.size());
    assertArrayEquals(new String[] {"file_redundancy", "redundancy: EC"}, policies.get(0));
    assertArrayEquals(new String[] {"file_tag_based_placement", "required { tag: \"ssd\" }"},
        policies.get(1));
    assertEquals(0, PolicyTextParser.split(null).size());
  }
}
