// Stand-in for the platform's AbstractReportColumn: the base of every report column kind.
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * 报表列基类。
 */
public abstract class AbstractReportColumn implements Serializable {
}
