// Stand-in for the platform's AbstractReportTreeDataPlugin: the base of tree report query plugins.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 树报表取数插件基类。
 */
public abstract class AbstractReportTreeDataPlugin {
    private IProgressRecorder progerssRecorder;

    public IProgressRecorder getProgressRecorder() {
        return progerssRecorder;
    }

    public abstract List<TreeNode> query(ReportQueryParam queryParam, String otherParam);
}
