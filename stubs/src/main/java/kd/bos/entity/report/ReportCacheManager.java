// Stand-in for the platform's ReportCacheManager: one in-memory report cache for the process.
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 报表缓存管理。
 */
public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final IReportCache cache = new MemoryReportCache();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }

    /**
     * Keeps every value in a map under "page/control/kind".
     */
    private static class MemoryReportCache implements IReportCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        private Object get(String pageId, String ctrlId, String kind) {
            return values.get(pageId + "/" + ctrlId + "/" + kind);
        }

        private void put(String pageId, String ctrlId, String kind, Object value) {
            String key = pageId + "/" + ctrlId + "/" + kind;
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public ReportTaskParam getReportTaskParam(String pageId, String ctrlId) {
            return (ReportTaskParam) get(pageId, ctrlId, "taskParam");
        }

        @Override
        public void setReportTaskParam(String pageId, String ctrlId, ReportTaskParam param) {
            put(pageId, ctrlId, "taskParam", param);
        }

        @Override
        public ReportQueryParam getReportQueryParam(String pageId) {
            return (ReportQueryParam) get(pageId, null, "queryParam");
        }

        @Override
        public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
            put(pageId, null, "queryParam", queryParam);
        }

        @Override
        public Object getOtherQueryParam(ReportTaskParam param, String pageId) {
            Object value = get(pageId, null, "selectedObj");
            return value != null || param == null ? value : param.getOtherParam();
        }

        @Override
        public void setOtherQueryParam(String pageId, Object value) {
            put(pageId, null, "selectedObj", value);
        }

        @Override
        public ReportTaskResult getReportTaskResult(String pageId, String ctrlId) {
            return (ReportTaskResult) get(pageId, ctrlId, "taskResult");
        }

        @Override
        public void setReportTaskResult(String pageId, String ctrlId, ReportTaskResult result) {
            put(pageId, ctrlId, "taskResult", result);
        }

        @Override
        public ReportResultLimit getReportResultLimit(String pageId, String ctrlId) {
            return (ReportResultLimit) get(pageId, ctrlId, "resultLimit");
        }

        @Override
        public void setReportResultLimit(String pageId, String ctrlId, ReportResultLimit limit) {
            put(pageId, ctrlId, "resultLimit", limit);
        }

        @Override
        public boolean isLargeData(String pageId) {
            return Boolean.TRUE.equals(get(pageId, null, "largeData"));
        }

        @Override
        public void setLargeData(String pageId, boolean largeData) {
            put(pageId, null, "largeData", largeData);
        }

        @Override
        public int getProgress(String pageId) {
            Object progress = get(pageId, null, "progress");
            return progress == null ? 0 : (Integer) progress;
        }

        @Override
        public void setProgress(String pageId, int progress) {
            put(pageId, null, "progress", progress);
        }

        @Override
        public String getMessage(String pageId) {
            return (String) get(pageId, null, "message");
        }

        @Override
        public void setMessage(String pageId, String message) {
            put(pageId, null, "message", message);
        }

        @Override
        public String getExcptionMsg(String pageId) {
            ReportException exception = (ReportException) get(pageId, null, "exception");
            return exception == null ? null : exception.getMessage();
        }

        @Override
        public void setException(String pageId, ReportException exception) {
            put(pageId, null, "exception", exception);
        }

        @Override
        public TreeModel getReportTreeModel(String pageId) {
            return (TreeModel) get(pageId, null, "treeModel");
        }

        @Override
        public void setReportTreeModel(String pageId, TreeModel treeModel) {
            put(pageId, null, "treeModel", treeModel);
        }
    }
}
