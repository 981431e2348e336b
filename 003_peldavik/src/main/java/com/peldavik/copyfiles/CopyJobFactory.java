/*
 * Builds the source location, destination location and directory mapper for a copy job from
 * collaborators given once at construction. The source uses the shared registry channel factory
 * and client. The destination, for which only the Peldavik type is handled, either reuses those
 * or, when the job lists its own registries, gets a new channel factory, JNI-backed client and
 * forwarding client. The three metadata service clients of the destination come from a client
 * factory over whichever channel factory was chosen.
 */
package com.peldavik.copyfiles;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.client.JniClient;
import com.peldavik.client.MaintenanceClient;
import com.peldavik.common.ClientDefaults;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.common.clients.MetadataClientFactory;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.common.copyfiles.CopyFiles;
import com.peldavik.common.copyfiles.LocationType;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.PrioritizedExecutor;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.copyfiles2.CopyWorkerApi;
import com.peldavik.copyfiles2.CopyWorkerClient;
import com.peldavik.copyfiles2.DirectoryMapper;
import com.peldavik.copyfiles2.PeldavikCopyLocation;
import com.peldavik.copyfiles2.RemoteMrcFileSystem;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.mirror.RemoteVolume;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik;
import com.peldavik.proto.MRCEXTENDEDServiceClient;
import com.peldavik.proto.MRCHIGHLEVELServiceClient;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryProvider;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

/** Factory to create source and destination types fitting the type of copy job. */
public class CopyJobFactory {

    /**
     * Volume name passed to a destination's JniClient; the source location is named by the job's
     * volume bytes, not by this field.
     */
    private final String volumeName;
    private final MetadataRequestFactory metadataService;
    /**
     * Shared client, used for the source and for destinations that list no registries of their
     * own.
     */
    private final ForwardingClient client;
    private final RemoteEcRequestDispatcher scheduler;
    private final CopyRateLimiter transferFactory;
    /**
     * Supplies the registry addresses for the source location, and is the destination channel
     * factory when the job lists no registries.
     */
    private final ChannelFactory registryChannelFactory;
    /**
     * Builds channel factories for destinations that have their own registries; its registry
     * addresses are also passed to every RemoteMrcFileSystem.
     */
    private final ChannelFactoryProvider channelBuilder;
    private final TaskExecutor taskExecutor;
    private final PrioritizedExecutor scheduledExecutor;
    private final IdSource metadataCache;

    public CopyJobFactory(
            final String volumeName,
            final MetadataRequestFactory metadataService,
            final ForwardingClient client,
            final RemoteEcRequestDispatcher scheduler,
            final CopyRateLimiter transferFactory,
            final ChannelFactory registryChannelFactory,
            ChannelFactoryProvider channelBuilder,
            final TaskExecutor taskExecutor,
            final PrioritizedExecutor scheduledExecutor,
            final IdSource metadataCache) {
        this.volumeName = volumeName;
        this.metadataService = metadataService;
        this.client = client;
        this.scheduler = scheduler;
        this.transferFactory = transferFactory;
        this.registryChannelFactory = registryChannelFactory;
        this.channelBuilder = channelBuilder;
        this.taskExecutor = taskExecutor;
        this.scheduledExecutor = scheduledExecutor;
        this.metadataCache = metadataCache;
    }

    /**
     * The source is always a Peldavik volume, named by the job's source volume bytes. Each source
     * gets its own LocalRegistry.
     */
    PeldavikCopyLocation createSourceLocation(String name, MAINTENANCEDATAMODEL$CopyFilesSettings$Job job)
            throws ErrorResponseException {
        // The registry addresses are copied into a new list for the location.
        return new PeldavikCopyLocation(
                name,
                job.getSource().getPeldavik().getVolumeBytes(),
                Lists.newArrayList(registryChannelFactory.getRegistryAddresses()),
                new LocalRegistry(),
                taskExecutor,
                metadataService,
                transferFactory,
                scheduler,
                client);
    }

    CopyWorkerApi createDestinationLocation(String name, int retries, MAINTENANCEDATAMODEL$CopyFilesSettings$Job job)
            throws ErrorResponseException, DispatcherException {
        final LocationType locationType = CopyFiles.destinationType(job);
        // Only Peldavik destinations are supported. Any other type throws
        // UnsupportedOperationException.
        switch (locationType) {
            case PELDAVIK:
                return createPeldavikDestination(name, retries, job);
            default:
                throw new UnsupportedOperationException("Unknown destination type: " + locationType);
        }
    }

    private RemoteMrcFileSystem createPeldavikDestination(
            String name, int retries, MAINTENANCEDATAMODEL$CopyFilesSettings$Job job) {
        // The destination's registry list decides which channel factory and client the new file
        // system uses.
        final MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik peldavik =
                job.getDestination().getPeldavik();
        final ChannelFactory channelFactory;
        final ForwardingClient client;
        // With no registries listed, the destination is reached through this factory's own channel
        // factory and shared client.
        if (peldavik.getRegistryList().isEmpty()) {
            channelFactory = this.registryChannelFactory;
            client = this.client;
        } else {
            // With registries of its own, the destination gets a new channel factory over them,
            // and a RemoteVolume whose channel factory serves the metadata clients below.
            ChannelFactory destinationChannelBuilder =
                    this.channelBuilder.createChannelFactory(peldavik.getRegistryList());
            final RemoteVolume volume =
                    new RemoteVolume(peldavik.getVolume(), destinationChannelBuilder);
            channelFactory = volume.getChannelFactory();
            // The retry behaviour comes from MaintenanceClient.retryBehaviorSetting, parsed by
            // enum name when non-empty and passed as null otherwise; an unknown name makes valueOf
            // throw IllegalArgumentException.
            final JniClient jniClient = new JniClient(destinationChannelBuilder.getRegistryAddresses(), destinationChannelBuilder.getSSLOptions(), this.volumeName, DIRTYPES$ServiceOrDeviceType.METADATA_SERVICE, ClientDefaults.get(), 
                    !Strings.isNullOrEmpty(MaintenanceClient.retryBehaviorSetting.get()) ? RetryOptions$RetryBehavior.valueOf(MaintenanceClient.retryBehaviorSetting.get()) : null, false, false, true, null);
            final MaintenanceClient maintenanceClient =
                    new MaintenanceClient("JNI Client " + name, jniClient, taskExecutor, null, scheduledExecutor);
            // The new ForwardingClient wraps the maintenance client with the caller's retry count;
            // retries is used only in this branch.
            client = new ForwardingClient(name, retries, metadataCache, maintenanceClient);
        }
        // Client factory over the channel factory chosen above.
        ClientFactory clientFactory = new ClientFactory(channelFactory);
        final MetadataClientFactory metadataClientFactory = new MetadataClientFactory(clientFactory);
        MaintenanceEndpoint maintenanceEndpoint = new MaintenanceEndpoint(peldavik.getVolume());
        // The high-level, low-level and extended clients all target the destination volume's
        // maintenance endpoint and retry without limit.
        final MRCHIGHLEVELServiceClient highLevelClient =
                metadataClientFactory.createHighLevelClient(maintenanceEndpoint, RetryOptions$RetryBehavior.INFINITELY);
        final MRCLOWLEVELServiceClient lowLevelClient =
                metadataClientFactory.createLowLevelClient(maintenanceEndpoint, RetryOptions$RetryBehavior.INFINITELY);
        final MRCEXTENDEDServiceClient extendedClient =
                metadataClientFactory.createExtendedClient(maintenanceEndpoint, RetryOptions$RetryBehavior.INFINITELY);
        // The file system gets the job's create behaviour and the client chosen above, along with
        // two registry lists: this factory's own and the job's.
        RemoteMrcFileSystem remoteMrcFileSystem = new RemoteMrcFileSystem(
                name,
                Lists.newArrayList(this.channelBuilder.getRegistryAddresses()),
                job.getDestination().getPeldavik().getRegistryList(),
                job.getDestination().getPeldavik().getVolumeBytes(),
                    job.getDestinationFileSettings().getCreateBehavior(),
                    null,
                this.taskExecutor,
                lowLevelClient,
                highLevelClient,
                extendedClient,
                    client,
                this.metadataCache);
        return remoteMrcFileSystem;
    }

    DirectoryMapper createDirectoryMapper(
            String name,
            CopyWorkerClient workerClient,
            CopyWorkerApi mapper,
            boolean only_communication_test,
            ByteString vuuid) {
        // The mapper runs on this factory's task executor; the other arguments are passed through
        // unchanged.
        return new DirectoryMapper(name, taskExecutor, workerClient, mapper, only_communication_test, vuuid);
    }
}
