package com.peldavik.registry.database.maintenance.tasks.client;

/**
 * The maintenance clients by service: the registry's own tasks (no service, or the registry's
 * uuid) go to its local task manager, all others to the MAINTENANCE service of their service.
 */
public class TaskDispatchPool extends ServiceClientPool {
    private final LocalServiceClient local;

    public TaskDispatchPool(ServiceClient root, LocalServiceClient local) {
        super(root);
        this.local = local;
    }

    @Override
    public ServiceClient getClient(String serviceUuid) {
        if (serviceUuid == null || serviceUuid.isEmpty() || serviceUuid.equals(local.getServiceUuid())) {
            return local;
        }
        return super.getClient(serviceUuid);
    }
}
