// Stand-in for the platform's MulBasedataReportColumn: a column of a multi base data field.
package kd.bos.entity.report;

/**
 * 多选基础资料列。
 */
public class MulBasedataReportColumn extends ReportColumn {
}
