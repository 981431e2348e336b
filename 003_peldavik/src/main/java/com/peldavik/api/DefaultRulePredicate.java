/*
 * Guava predicate that keeps policy rules whose default flag equals the boolean fixed at
 * construction; for example, new DefaultRulePredicate(true) matches only rules whose getDefault()
 * is true.
 */
package com.peldavik.api;

import com.google.common.base.Predicate;
import com.peldavik.proto.MGMTAPI$PolicyRule;

class DefaultRulePredicate implements Predicate<MGMTAPI$PolicyRule> {
  private final boolean expectedDefault;

  DefaultRulePredicate(boolean expectedDefault) {
    super();
    this.expectedDefault = expectedDefault;
  }

  @Override
  public boolean apply(MGMTAPI$PolicyRule rule) {
    return matchesDefault(rule);
  }

  public boolean matchesDefault(MGMTAPI$PolicyRule rule) {
    return rule.getDefault() == expectedDefault;
  }
}
