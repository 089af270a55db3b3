// Stand-in for the platform's ReportServiceProxyPlugin: creates a report's extension plugins from their class names and calls their event methods.
package kd.bos.entity.report;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.plugin.Plugin;
import kd.bos.event.AfterQueryEvent;

/**
 * 报表扩展插件代理；插件类中公开的 afterQuery(AfterQueryEvent) 与
 * getDynamicColumns(DynamicReportColumnEvent) 方法按注册顺序调用。
 */
public class ReportServiceProxyPlugin {
    private final List<Object> plugins = new ArrayList<>();

    public ReportServiceProxyPlugin(List<Plugin> plugins) {
        for (Plugin plugin : plugins) {
            try {
                this.plugins.add(TypesContainer.getOrRegister(plugin.getClassName()).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public ReportServiceProxyPlugin(List<Plugin> plugins, int index) {
        this(plugins);
    }

    public void fireAfterQuery(AfterQueryEvent event) {
        fire("afterQuery", AfterQueryEvent.class, event);
    }

    public void fireGetDynamicColumns(DynamicReportColumnEvent event) {
        fire("getDynamicColumns", DynamicReportColumnEvent.class, event);
    }

    private void fire(String name, Class<?> eventType, Object event) {
        for (Object plugin : plugins) {
            Method method;
            try {
                method = plugin.getClass().getMethod(name, eventType);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                method.invoke(plugin, event);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
