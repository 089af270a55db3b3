// Stand-in for the platform's ReportQueryParam: what the page asks a report query for.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.queryds.ReportFilterFieldConfig;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

/**
 * 报表查询参数。
 */
public class ReportQueryParam implements Serializable {
    private FilterInfo filter = new FilterInfo();
    private List<QFilter> customFilter = new ArrayList<>();
    private Map<String, Object> customParam = new HashMap<>();
    private ReportFilterFieldConfig reportFilterFieldConfig = new ReportFilterFieldConfig();
    private final ReportBatchQueryInfo byBatchInfo = new ReportBatchQueryInfo();
    private Lang mulLang = Lang.zh_CN;
    private boolean treeReportList;
    private String message;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public ReportFilterFieldConfig getReportFilterFieldConfig() {
        return reportFilterFieldConfig;
    }

    public ReportBatchQueryInfo byBatchInfo() {
        return byBatchInfo;
    }

    public Lang getMulLang() {
        return mulLang;
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
