// Stand-in for the platform's IProgressRecorder: where a report plugin reports its progress.
package kd.bos.entity.report;

/**
 * 进度记录。
 */
public interface IProgressRecorder {

    void setProgress(int progress);
}
