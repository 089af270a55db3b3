/*
 * Runs the report query extension plugins registered under a case name. `create` wraps a
 * `PluginProxy` for `IReportQueryExtPlugin`, and `fireAfterQuery` passes one event to every plugin
 * inside a trace span.
 */
package kd.bos.mservice.report;

import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.report.IReportQueryExtPlugin;
import kd.bos.event.ReportQueryExtEvent;
import kd.bos.extplugin.PluginProxy;

/**
 * <p>报表查询扩展插件执行点代理类</p>
 *
 */
public class ReportQueryExtPluginProxy {

    private static final String SPAN_TYPE_NAME = "reportextplugin";

    private PluginProxy<IReportQueryExtPlugin> proxy;

    /**
     * The proxy field is set only here, so instances must come from this factory method.
     */
    public static ReportQueryExtPluginProxy create(String caseName) {
        ReportQueryExtPluginProxy reportQueryExtPluginProxy = new ReportQueryExtPluginProxy();
        reportQueryExtPluginProxy.proxy = PluginProxy.create(IReportQueryExtPlugin.class, caseName);
        return reportQueryExtPluginProxy;
    }

    public void fireAfterQuery(ReportQueryExtEvent event) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_NAME, "fireAfterQuery")) {
            span.addLocaleTag("entityType", event.getEntityType());
            span.addLocaleTag("plugins", proxy.getPlugins());
            // Plugins run one after another in the order `getPlugins` returns them; an exception
            // stops the remaining plugins, and the span still closes.
            for (IReportQueryExtPlugin plugin : proxy.getPlugins()) {
                plugin.afterQuery(event);
            }
        }
    }

}
