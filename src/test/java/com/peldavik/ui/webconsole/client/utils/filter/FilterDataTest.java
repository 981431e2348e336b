/*
 * Parses filter-box text through an anonymous FilterData subclass. It checks prefixed keys, free
 * text, and the text form written back.
 */
package com.peldavik.ui.webconsole.client.utils.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class FilterDataTest {

  private static FilterData parse(String text) {
    return new FilterData(text, FilterConstants.Format.FILTERBOX_TEXT) {
    };
  }

  @Test
  void parsesPrefixedValuesAndFreeText() {
    // "name: a , b" and the later "name:c" merge under the upper-cased key NAME as a, b, c, with
    // blanks around commas dropped. The unprefixed words form the full text "tier ssd".
    FilterData filter = parse("name: a , b tier ssd name:c");
    assertEquals(Arrays.asList("a", "b", "c"), filter.getValuesByKey("NAME"));
    assertEquals("tier ssd", filter.getFullText());
    assertEquals("NAME:a,b,c tier ssd", filter.toTextFormat());

    assertNull(parse("").getValuesByKey("NAME"));
    // A colon with no key before it yields neither a key nor free text.
    assertEquals("", parse(":x").toTextFormat());
    // Only the first colon splits key from value, so "12:30" stays whole.
    assertEquals(Arrays.asList("12:30"), parse("time:12:30").getValuesByKey("TIME"));
  }
}
