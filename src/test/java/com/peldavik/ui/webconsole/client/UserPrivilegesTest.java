/*
 * Switches one UserPrivileges instance between users with setUser and checks what each role may
 * reach. A fresh instance grants nothing. SUPER_USER has full CONFIG access but not the
 * unprivileged-user feature-management view. The read-only super user gets VOLUMES only when
 * READONLY is accepted. A hardware operator has limited device actions and no volumes. An unknown
 * role gets nothing, so each setUser replaces the earlier user's access.
 */
package com.peldavik.ui.webconsole.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import org.junit.jupiter.api.Test;

class UserPrivilegesTest {

  @Test
  void accessFollowsTheRole() {
    UserPrivileges privileges = new UserPrivileges();
    assertFalse(privileges.hasAccessToFeature(UiFeature.DASHBOARD));

    privileges.setUser("admin", UserPrivileges.SUPER_USER, true, true);
    assertTrue(privileges.hasAccessToFeature(UiFeature.CONFIG, AccessType.FULL));
    assertTrue(privileges.isDefaultPeldavikUser());
    // Even the super user is refused this feature.
    assertFalse(privileges.hasAccessToFeature(UiFeature.FEATURE_MANAGEMENT_UNPRIVILEGED_USER));

    privileges.setUser("ro", UserPrivileges.SUPER_USER_READONLY, true, true);
    assertFalse(privileges.hasAccessToFeature(UiFeature.VOLUMES, AccessType.FULL));
    // With several access types the check passes if the role's access matches any of them. FULL
    // alone fails for this role, as the line above shows.
    assertTrue(privileges.hasAccessToFeature(UiFeature.VOLUMES, AccessType.FULL,
        AccessType.READONLY));
    assertFalse(privileges.hasAccessToFeature(UiFeature.SUPPORT_DUMP));

    privileges.setUser("hw", UserPrivileges.HARDWARE_OPERATOR, false, true);
    assertTrue(privileges.hasAccessToFeature(UiFeature.DEVICES, AccessType.LIMITED_ACTIONS));
    assertFalse(privileges.hasAccessToFeature(UiFeature.VOLUMES));

    // An unrecognised role string is taken without error and yields no access at all.
    privileges.setUser("x", "UNKNOWN_ROLE", false, false);
    assertFalse(privileges.hasAccessToFeature(UiFeature.DASHBOARD));
  }
}
