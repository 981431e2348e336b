/*
 * Decides whether a policy rule matches a filter string that the superclass parses from either
 * filter-box text or a URI fragment. When a NAME prefix is present, the rule's name is checked
 * against the prefixed values, ignoring case. Otherwise any remaining full text is matched as a
 * case-insensitive substring of the rule name or of its prior scope. With neither, every rule
 * passes.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.StringUtil;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.List;

@Deprecated
public class PolicyFilter extends FilterData {
  public static enum Prefix {
    NAME,
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Looks for matches in policy <i>name</i>, <i>scope</i>.<br>"
        + "Use following prefixed filters to get exact matches (case insensitive):<br>"
        + "<b>Name:&ltpolicy rule name&gt</b><br>" )
    @LocalizableResource.Description("Dialog message")
    String filterHelpText();
  }

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Field initializers run after the super constructor, so the parsed prefix values already exist
   * here; test treats null as "no name prefix given".
   */
  private List<String> names = super.getValuesByKey(Prefix.NAME.name());

  protected PolicyFilter(String filterText, FilterConstants.Format format) {
    super(filterText, format);
  }

  /**
   * @return true if <tt>policyRule</tt> passes filter test.
   */
  public boolean test(PolicyRule policyRule) {
    // A name prefix takes precedence, so any free text beside it is ignored.
    if (names != null) {
      return StringUtil.containsIgnoreCase(names, policyRule.getName());
    }
    if (!Strings.isNullOrEmpty(getFullText())) {
      // Both sides are uppercased, which makes the match case-insensitive: the text "db" matches a
      // rule named "MyDB", and it also matches a rule whose prior scope name contains "DB".
      String fullCompareText = getFullText().toUpperCase();
      return policyRule.getName().toUpperCase().indexOf(fullCompareText) >= 0
          || policyRule.getPriorScope().name().toUpperCase().indexOf(fullCompareText) >= 0;
    }

    return true;
  }

  /**
   * @param text filter text typed by the user
   */
  public static PolicyFilter parseTextFormat(String text) {
    // Both factories share one constructor and differ only in the format the superclass parses.
    return new PolicyFilter(text, FilterConstants.Format.FILTERBOX_TEXT);
  }

  public static PolicyFilter parseUrlFormat(String text) {
    return new PolicyFilter(text, FilterConstants.Format.URI_FRAGMENT);
  }
}
