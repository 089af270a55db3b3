// Stand-in for the platform SDK's HostObjectUtil: finds the object behind a script proxy, here its invocation handler.
package kd.sdk.kingscript.host;

import java.lang.reflect.Proxy;

/**
 * 脚本宿主对象工具。
 */
public class HostObjectUtil {

    public static Object getHostObject(Object obj) {
        return obj instanceof Proxy ? Proxy.getInvocationHandler(obj) : obj;
    }
}
