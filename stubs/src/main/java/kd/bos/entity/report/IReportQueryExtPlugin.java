// Stand-in for the platform's IReportQueryExtPlugin: a registered plugin that may replace any report's DataSet.
package kd.bos.entity.report;

import kd.bos.event.ReportQueryExtEvent;

/**
 * 报表查询扩展插件。
 */
public interface IReportQueryExtPlugin {

    void afterQuery(ReportQueryExtEvent event);
}
