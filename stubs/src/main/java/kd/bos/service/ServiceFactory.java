// Stand-in for the platform's ServiceFactory: finds the service of an interface.
package kd.bos.service;

/**
 * 服务工厂。
 */
public class ServiceFactory {

    public static Object getService(Class<?> type) {
        throw new UnsupportedOperationException("ServiceFactory.getService");
    }
}
