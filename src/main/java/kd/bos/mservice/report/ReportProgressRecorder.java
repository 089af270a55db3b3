/*
 * Passes report progress values into the shared report cache, keyed by the page id given at
 * construction, so other callers of that cache can read a page's progress.
 */
package kd.bos.mservice.report;

import kd.bos.entity.report.IProgressRecorder;
import kd.bos.entity.report.ReportCacheManager;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class ReportProgressRecorder implements IProgressRecorder {
	private String pageId;

	protected ReportProgressRecorder(String pageId) {
		this.pageId = pageId;
	}

	@Override
	public void setProgress(int progress) {
		// The progress value is passed through unchanged.
		ReportCacheManager.getInstance().getCache().setProgress(pageId, progress);
	}

}
