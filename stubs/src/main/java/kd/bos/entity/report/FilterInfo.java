// Stand-in for the platform's FilterInfo: the filters of a report page.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 报表过滤信息。
 */
public class FilterInfo implements Serializable {
    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private List<ReportBaseDataFilterInfo> bdRightQFilters = new ArrayList<>();
    private Map<String, QFilter> commFilters = new HashMap<>();
    private Map<String, Col2ndFilterOption> col2ndFilterOptions = new HashMap<>();
    private ReportFilterConfig reportFilterConfig;

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    public List<ReportBaseDataFilterInfo> getBdRightQFilters() {
        return bdRightQFilters;
    }

    /**
     * The common filter of the given entity, null when none is set.
     */
    public QFilter getCommFilter(String entityId) {
        return commFilters.get(entityId);
    }

    public void setCommFilter(String entityId, QFilter filter) {
        commFilters.put(entityId, filter);
    }

    public Col2ndFilterOption getCol2ndFilterOption(String ctrlId) {
        return col2ndFilterOptions.get(ctrlId);
    }

    public Map<String, Col2ndFilterOption> getCol2ndFilterOptions() {
        return col2ndFilterOptions;
    }

    public ReportFilterConfig getReportFilterConfig() {
        return reportFilterConfig;
    }

    public void setReportFilterConfig(ReportFilterConfig reportFilterConfig) {
        this.reportFilterConfig = reportFilterConfig;
    }
}
