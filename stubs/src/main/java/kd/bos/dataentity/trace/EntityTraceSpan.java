// Stand-in for the platform's EntityTraceSpan: a tracing span that records nothing.
package kd.bos.dataentity.trace;

/**
 * 跟踪片段；此处不记录任何内容。
 */
public class EntityTraceSpan implements AutoCloseable {

    public void addTag(String key, String value) {
    }

    public void addLocaleTag(String key, Object value) {
    }

    public boolean isRealtime() {
        return false;
    }

    @Override
    public void close() {
    }
}
