/*
 * Holds the fixed on-disk location for support-dump archives together with the user-management
 * client used to authorize callers. The constructor only resolves the path, so ensureDirectory
 * must run before anything is written there. checkSuperUserRole gates access by asking the
 * user-management service for the roles of the impersonated credentials. formatTimestamp renders
 * epoch milliseconds as compact local-time strings.
 */
package com.peldavik.api.supportdump;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMT$GetMyRolesRequest;
import com.peldavik.proto.USERMGMT$GetMyRolesResponse;
import com.peldavik.proto.USERMGMTServiceClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/*
 * The directory where support-dump zip files will be located.
 * Provides verification and IO checks for the support dump usage.
 */
public class SupportDumpDirectory {

  // format yyyyMMdd-HHmmss
  private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  static final String SUPPORT_DIR = "/tmp/peldavik/support/";

  File directory;
  final USERMGMTServiceClient userMgmtClient;

  /* ----------------------------------------------------------------------------------
   * Initialization methods
   */

  SupportDumpDirectory(USERMGMTServiceClient userMgmtClient) {
    this.userMgmtClient = userMgmtClient;
    this.directory = Paths.get(SUPPORT_DIR).toFile();
  }

  /**
   * Creates the support dump directory if it does not exist yet.
   */
  void ensureDirectory() throws IOException {

    // exists() is checked first so that an existing directory counts as present, because mkdirs()
    // returns false when the directory already exists.
    boolean isPresent = directory.exists() || directory.mkdirs();
    if (!isPresent) {
      throw new IOException(String.format("Failed to create directories at %s",
          directory.getAbsolutePath()));
    }
  }

  /* ----------------------------------------------------------------------------------
   * Access checks and helpers
   */

  void checkSuperUserRole(RPC$UserCredentials doAsCreds) throws AccessDeniedException {
    // The control carries the expected response prototype and overrides the credentials, so the
    // roles returned belong to doAsCreds.
    RpcControl ctrl = new RpcControl(USERMGMT$GetMyRolesResponse.getDefaultInstance());
    ctrl.setOverrideCredentials(doAsCreds);

    userMgmtClient.getMyRoles(USERMGMT$GetMyRolesRequest.getDefaultInstance(), ctrl);
    // The response is read back from the control and cast to the role response type.
    USERMGMT$GetMyRolesResponse response = (USERMGMT$GetMyRolesResponse) ctrl.get();

    // Either role is enough, so read-only super users pass as well.
    boolean isSupportedRole = response.getRoleList().contains(USERDATAMODEL$UserRole.SUPER_USER)
        || response.getRoleList().contains(USERDATAMODEL$UserRole.SUPER_USER_READONLY);
    if (!isSupportedRole) {
      throw new AccessDeniedException("Needs SUPER_USER or SUPER_USER_READONLY priviledges");
    }
  }

  /**
   * Uses the JVM default time zone, so the same instant can give different strings on different
   * hosts. The output is always 15 characters: eight date digits, a dash and six time digits.
   */
  static String formatTimestamp(long time) {
    return Instant.ofEpochMilli(time)
        .atZone(ZoneId.systemDefault())
        .toLocalDateTime()
        .format(TIMESTAMP_FORMAT);
  }

}
