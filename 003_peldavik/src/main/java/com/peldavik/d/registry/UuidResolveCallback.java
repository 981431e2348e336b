/*
 * Converts the answer to a uuid resolution into the list of endpoint address strings that the
 * wrapped callback expects, keeping list order. A resolution error is logged and passed on as a
 * success with null. Downstream handlers such as DeviceInfoCallback therefore only ever see
 * success and treat null as unresolved.
 */
package com.peldavik.d.registry;

import com.google.common.collect.Lists;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.ClientTarget;

import java.util.List;

class UuidResolveCallback extends ResultHandler<List<ClientTarget>, RPC$RPCHeader$ErrorResponse> {
    final DeviceRegistryClient owner;
    final ResultHandler callback;
    final String uuid;

    UuidResolveCallback(DeviceRegistryClient owner, ResultHandler callback, String uuid) {
        this.owner = owner;
        this.callback = callback;
        this.uuid = uuid;
    }

    @Override
    public void onResult(List<ClientTarget> maybeAddList) {
        // A null target list stays null; an empty target list becomes an empty address list.
        if (maybeAddList == null) {
            callback.succeed(null);
        } else {
            List<String> results = Lists.newArrayList();
            for (final ClientTarget maybeAdd : maybeAddList) {
                results.add(maybeAdd.getEndpoint().getAddress());
            }
            callback.succeed(results);
        }
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "UUID target %s could not be resolved because %s / %s",
                uuid,
                error.getErrorMessage(), error.getErrorType());
        callback.succeed(null);
    }
}
