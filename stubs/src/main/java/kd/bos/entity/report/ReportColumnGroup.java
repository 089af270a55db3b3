// Stand-in for the platform's ReportColumnGroup: a column header grouping child columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 报表列组。
 */
public class ReportColumnGroup extends AbstractReportColumn {
    private String fieldKey;
    private LocaleString caption;
    private List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
