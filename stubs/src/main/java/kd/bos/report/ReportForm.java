// Stand-in for the platform's ReportForm: the root container of a report form.
package kd.bos.report;

import kd.bos.form.container.Container;

/**
 * 报表表单。
 */
public class ReportForm extends Container {
}
