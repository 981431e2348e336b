/*
 * Combines a FileScope with the client details of a GetPolicyRules request and exposes them
 * through PathResolver. The static create method parses the optional IP address and client type
 * once; after that each getter only returns a stored value. Either value is null when the request
 * leaves it out, and the client type is also null for any value other than NATIVE, S3 or NFS.
 */
package com.peldavik.registry.policies;

import com.peldavik.common.policy.FileProperties;
import com.peldavik.common.access.PathResolver;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.POLICIES$GetPolicyRulesRequest$PolicySubject$ClientPolicySubject;
import com.peldavik.proto.POLICIESDATAMODEL$ClientScope$ClientType;
import lombok.SneakyThrows;

import java.net.InetAddress;

public class ClientScope implements PathResolver {
    private final FileScope fileScope;
    private final InetAddress clientAddress;
    private final POLICIESDATAMODEL$ClientScope$ClientType clientType;

    public static ClientScope create(FileScope fileScope,
            POLICIES$GetPolicyRulesRequest$PolicySubject$ClientPolicySubject cs) {
        return new ClientScope(fileScope, parseClientAddress(cs),
                parseClientType(cs));
    }

    @SneakyThrows
    private static InetAddress parseClientAddress(
            POLICIES$GetPolicyRulesRequest$PolicySubject$ClientPolicySubject cs) {
        return cs.hasClientIpAddress()
                ? InetAddress.getByName(cs.getClientIpAddress()) : null;
    }

    private static POLICIESDATAMODEL$ClientScope$ClientType parseClientType(
            POLICIES$GetPolicyRulesRequest$PolicySubject$ClientPolicySubject cs) {
        if (!cs.hasClientType()) return null;

        // The request enum and the data-model enum are separate types, so each value is mapped by
        // hand. A value with no case lands in default, is logged at debug level and is then
        // treated as absent.
        switch (cs.getClientType()) {
        case NATIVE:
            return POLICIESDATAMODEL$ClientScope$ClientType.NATIVE;

        case S3:
            return POLICIESDATAMODEL$ClientScope$ClientType.S3;

        case NFS:
            return POLICIESDATAMODEL$ClientScope$ClientType.NFS;

        default:
            Logging.logMessage(Logging.LEVEL_DEBUG, null, "Unknown client type: %s",
                    cs.getClientType().toString());
            return null;
        }
    }

    /**
     * Private so that instances come only from create, which does the parsing.
     */
    private ClientScope(FileScope fs, InetAddress clientAddress,
                        POLICIESDATAMODEL$ClientScope$ClientType clientType) {
        this.fileScope = fs;
        this.clientAddress = clientAddress;
        this.clientType = clientType;
    }

    @Override
    public FileProperties getScope() {
        return fileScope;
    }

    @Override
    public InetAddress getClientAddress() {
        return clientAddress;
    }

    @Override
    public POLICIESDATAMODEL$ClientScope$ClientType getClientType() {
        return clientType;
    }
}
