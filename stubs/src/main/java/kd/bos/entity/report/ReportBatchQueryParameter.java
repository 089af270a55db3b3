// Stand-in for the platform's ReportBatchQueryParameter: which batch of which page's report to load.
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * 分批查询参数。
 */
public class ReportBatchQueryParameter implements Serializable {
    private final String pageId;
    private final String ctrlId;
    private final int batchIndex;

    public ReportBatchQueryParameter(String pageId, String ctrlId, int batchIndex) {
        this.pageId = pageId;
        this.ctrlId = ctrlId;
        this.batchIndex = batchIndex;
    }

    public String getPageId() {
        return pageId;
    }

    public String getCtrlId() {
        return ctrlId;
    }

    public int getBatchIndex() {
        return batchIndex;
    }
}
