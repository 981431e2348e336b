/*
 * Builds user stream messages from UserStream's configuration DAO. A full response holds every
 * user from getUsers(null). An update for one full id holds either that user or, if it is no
 * longer found, the id marked as deleted.
 */
package com.peldavik.registry.streaming;

import com.google.protobuf.Message;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERMGMT$StreamUserConfigurationsResponse;
import com.peldavik.proto.USERMGMT$StreamUserConfigurationsResponse$Builder;

class UserResponder extends CredentialResponseStream {
  final UserStream userStream;

  UserResponder(
      UserStream userStream,
      USERMGMT$StreamUserConfigurationsResponse initialResponse) {
    super(initialResponse);
    this.userStream = userStream;
  }

  public USERMGMT$StreamUserConfigurationsResponse buildFullResponse() {
    USERMGMT$StreamUserConfigurationsResponse$Builder builder =
        USERMGMT$StreamUserConfigurationsResponse.newBuilder();
    builder.addAllUser(this.userStream.database.getUsers(null));
    return builder.build();
  }

  public USERMGMT$StreamUserConfigurationsResponse buildUpdateResponse(String fullId) {
    USERDATAMODEL$UserConfiguration user = this.userStream.database.findUser(fullId);
    USERMGMT$StreamUserConfigurationsResponse$Builder builder =
        USERMGMT$StreamUserConfigurationsResponse.newBuilder();
    // A user that findUser no longer returns is reported through userDeletedId, carrying the same
    // id that was looked up.
    if (user == null) {
      builder.setUserDeletedId(fullId);
    } else {
      builder.addUser(user);
    }
    return builder.build();
  }

  @Override
  public Message getUpdateMessage(Object fullId) {
    // The update object must be a String full id; any other type throws ClassCastException.
    return buildUpdateResponse((String) fullId);
  }

  @Override
  public Message getFullMessage() {
    return buildFullResponse();
  }
}
