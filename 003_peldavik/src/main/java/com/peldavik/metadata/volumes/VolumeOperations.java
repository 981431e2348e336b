/*
 * Extends MetadataDevices with the collaborators that volumes need for replication, stubs,
 * accounting and authorization. The volume cache and the accounting tracker go to the base
 * constructor, and the other collaborators are kept in fields of this class. It overrides
 * policy-engine creation so that each volume's engine comes from the facade. The accounting
 * publisher is the only field set after construction.
 */
package com.peldavik.metadata.volumes;

import com.google.protobuf.ByteString;

import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.VolumeResolver;
import com.peldavik.metadata.accounting.AccountingTracker;
import com.peldavik.metadata.accounting.AccountingPublisher;
import com.peldavik.metadata.asyncreplication.AsyncCopyListener;
import com.peldavik.metadata.asyncreplication.PreprocessingStateChecker;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.facade.MetadataFacade;
import com.peldavik.metadata.filestub.FileStubResolverFactory;
import com.peldavik.metadata.operations.OperationAuthorizer;
import com.peldavik.rpc.RpcClient;

/**
 * The metadata devices and open volumes of the service, with the collaborators volumes need for
 * replication, stubs and accounting.
 */
public class VolumeOperations extends MetadataDevices {
    private final MetadataFacade facade;
    private final RpcClient rpcClient;
    private final PreprocessingStateChecker volumeSource;
    private final AsyncCopyListener copyListener;
    private final FileStubResolverFactory fileStubResolverFactory;
    private final OperationAuthorizer authorizer;
    private final VolumeResolver volumeResolver;
    /**
     * Not final, because it is set through setAccountingPublisher after construction. Until then
     * getAccountingPublisher returns null.
     */
    private AccountingPublisher accountingPublisher;

    public VolumeOperations(VolumeCache volumeCache, MetadataFacade facade, RpcClient rpcClient,
            PreprocessingStateChecker volumeSource, AsyncCopyListener copyListener,
            FileStubResolverFactory fileStubResolverFactory, AccountingTracker accountingCollector,
            OperationAuthorizer authorizer, VolumeResolver volumeResolver) {
        // Only the volume cache and the accounting tracker reach the base class; the third base
        // argument is null.
        super(volumeCache, accountingCollector, null);
        this.facade = facade;
        this.rpcClient = rpcClient;
        this.volumeSource = volumeSource;
        this.copyListener = copyListener;
        this.fileStubResolverFactory = fileStubResolverFactory;
        this.authorizer = authorizer;
        this.volumeResolver = volumeResolver;
    }

    /** Volumes get their policy engines from the facade (shared per volume, told of rule updates). */
    @Override
    protected com.peldavik.metadata.policy.PolicyContext createPolicyEngine(ByteString volumeUuid, ByteString tenantDomain) {
        // The engine is chosen by volume uuid alone, and tenantDomain plays no part. Two calls for
        // the same volume get whatever the facade returns for that uuid.
        return facade.forVolume(volumeUuid);
    }

    public void setAccountingPublisher(AccountingPublisher accountingPublisher) {
        this.accountingPublisher = accountingPublisher;
    }

    public AccountingPublisher getAccountingPublisher() {
        return accountingPublisher;
    }

    public VolumeResolver getVolumeResolver() {
        return volumeResolver;
    }
}
