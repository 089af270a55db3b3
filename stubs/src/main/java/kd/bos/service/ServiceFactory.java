// Stand-in for the platform's ServiceFactory: finds the service of an interface; only MetadataService is offered.
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;

/**
 * 服务工厂。
 */
public class ServiceFactory {
    private static final MetadataService METADATA_SERVICE = new MetadataServiceImpl();

    /**
     * The service implementing the interface; IllegalArgumentException for any other interface.
     */
    public static Object getService(Class<?> type) {
        if (type == MetadataService.class) {
            return METADATA_SERVICE;
        }
        throw new IllegalArgumentException("No service for " + type);
    }
}
