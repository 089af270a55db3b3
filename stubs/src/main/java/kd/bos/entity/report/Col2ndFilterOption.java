// Stand-in for the platform's Col2ndFilterOption: a page's column header filter and sort on a report control.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.List;

/**
 * 列头二次过滤选项。
 */
public class Col2ndFilterOption implements Serializable {
    private final List<FilterItemInfo> filterItemInfos;
    private final String[] orderbys;
    private TreeDataMode col2ndResultMode = TreeDataMode.TREE;
    private boolean baseCol2FilterResult;
    private boolean only2ndFilter;

    public Col2ndFilterOption(List<FilterItemInfo> filterItemInfos, String[] orderbys) {
        this.filterItemInfos = filterItemInfos;
        this.orderbys = orderbys;
    }

    public List<FilterItemInfo> getFilterItemInfos() {
        return filterItemInfos;
    }

    public String[] getOrderbys() {
        return orderbys;
    }

    public TreeDataMode getCol2ndResultMode() {
        return col2ndResultMode;
    }

    public void setCol2ndResultMode(TreeDataMode col2ndResultMode) {
        this.col2ndResultMode = col2ndResultMode;
    }

    public boolean isBaseCol2FilterResult() {
        return baseCol2FilterResult;
    }

    public void setBaseCol2FilterResult(boolean baseCol2FilterResult) {
        this.baseCol2FilterResult = baseCol2FilterResult;
    }

    public boolean isOnly2ndFilter() {
        return only2ndFilter;
    }

    public void setOnly2ndFilter(boolean only2ndFilter) {
        this.only2ndFilter = only2ndFilter;
    }
}
