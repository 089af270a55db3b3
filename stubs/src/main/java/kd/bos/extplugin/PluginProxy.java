// Stand-in for the platform's PluginProxy: the plugins of a type, found with java.util.ServiceLoader.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * 扩展插件代理；所有扩展点共用 META-INF/services 中登记的插件。
 */
public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String caseName) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (T plugin : ServiceLoader.load(type)) {
            proxy.plugins.add(plugin);
        }
        return proxy;
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
