// Stand-in for the platform's ReportTaskParam: how a report control queries, and the plugins it creates from class names.
package kd.bos.entity.report;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.ds.DataSource;

/**
 * 报表查询任务参数。
 */
public class ReportTaskParam implements Serializable {
    private String reportName;
    private String pluginClassName;
    private String queryDataSource;
    private String dataSource;
    private Object otherParam;
    private boolean reportTree;
    private boolean asyncTotal;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private List<Plugin> pluginExtplugins = new ArrayList<>();

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    public boolean existQueryPlugin() {
        return StringUtils.isNotEmpty(pluginClassName);
    }

    /**
     * A new instance of the query plugin class.
     */
    public IReportListDataPlugin initQueryPlugin() {
        return (IReportListDataPlugin) newInstance(pluginClassName);
    }

    /**
     * The id of the entity whose data the report selects.
     */
    public String getQueryDataSource() {
        return queryDataSource;
    }

    public void setQueryDataSource(String queryDataSource) {
        this.queryDataSource = queryDataSource;
    }

    /**
     * The class name of the report's DataSource.
     */
    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * A new DataSource of the configured class, built with (ReportQueryParam, Object) when the
     * class has that constructor, else with none.
     */
    public DataSource getDataSource(ReportQueryParam queryParam, Object selectedObj) {
        Class<?> type = TypesContainer.getOrRegister(dataSource);
        try {
            Constructor<?> constructor = type.getConstructor(ReportQueryParam.class, Object.class);
            return (DataSource) constructor.newInstance(queryParam, selectedObj);
        } catch (NoSuchMethodException e) {
            return (DataSource) newInstance(dataSource);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(String className) {
        try {
            return TypesContainer.getOrRegister(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getOtherParam() {
        return otherParam;
    }

    public void setOtherParam(Object otherParam) {
        this.otherParam = otherParam;
    }

    public boolean isReportTree() {
        return reportTree;
    }

    public void setReportTree(boolean reportTree) {
        this.reportTree = reportTree;
    }

    public boolean isAsyncTotal() {
        return asyncTotal;
    }

    public void setAsyncTotal(boolean asyncTotal) {
        this.asyncTotal = asyncTotal;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public List<Plugin> getPluginExtplugins() {
        return pluginExtplugins;
    }
}
