/*
 * Streams user configurations. onUserUpdated passes a user's full id to the UserResponder, which
 * looks it up in the DAO set by setDatabase. Going inactive closes every subscription.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.status.QueueStatistics;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.proto.USERMGMT$StreamUserConfigurationsResponse;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.UserConfigurationDao;
import com.peldavik.rpc.RpcCall;

import java.util.concurrent.ExecutorService;

/** Pushes user configuration to subscribers. */
public class UserStream implements DatabaseListener, UserListener {
  private final CredentialNotifier stream;
  private final CredentialResponseStream responder;

  /**
   * Package-private so UserResponder can read it; setDatabase must run before any message is
   * built.
   */
  UserConfigurationDao database;

  public UserStream(ExecutorService executor) {
    this.stream = new CredentialNotifier("users", executor);
    this.responder =
        new UserResponder(this, USERMGMT$StreamUserConfigurationsResponse.getDefaultInstance());
  }

  public void setDatabase(UserConfigurationDao database) {
    this.database = database;
  }

  public void subscribe(String uuid, RpcCall call) {
    stream.subscribe(uuid, call, responder, null);
  }

  @Override
  public void onUserUpdated(String fullId) {
    // Only the full id travels as the update; UserResponder fetches the current user when it
    // builds the message.
    responder.publish(stream, fullId);
  }

  @Override
  public void onActiveChanged(boolean isActive) {
    if (!isActive) {
      stream.closeAll();
    }
  }

  public StreamRegistry getStream() {
    return this.stream;
  }

  /** The queue statistics of this stream's subscribers, for the queue status page. */
  public QueueStatistics getQueueStats() {
    return stream.getQueueStats();
  }
}
