// Stand-in for the platform's EntityTracer: hands out spans that record nothing.
package kd.bos.dataentity.trace;

/**
 * 跟踪器；此处不做跟踪。
 */
public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan();
    }

    public static boolean isRealtime() {
        return false;
    }
}
