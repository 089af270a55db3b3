// Stand-in for the platform's ReportList: a report list control with its columns, query plugin and extension plugins.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListDataPlugin;
import kd.bos.form.control.Control;

/**
 * 报表列表控件。
 */
public class ReportList extends Control {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<Plugin> reportExtPlugins = new ArrayList<>();
    private String queryPluginClassName;

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public List<Plugin> getReportExtPlugins() {
        return reportExtPlugins;
    }

    public void setQueryPluginClassName(String queryPluginClassName) {
        this.queryPluginClassName = queryPluginClassName;
    }

    /**
     * A new instance of the query plugin, null when the list has none.
     */
    public IReportListDataPlugin initQueryPlugin() {
        if (StringUtils.isBlank(queryPluginClassName)) {
            return null;
        }
        try {
            return (IReportListDataPlugin) TypesContainer.getOrRegister(queryPluginClassName).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
