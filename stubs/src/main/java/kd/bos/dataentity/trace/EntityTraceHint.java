// Stand-in for the platform's EntityTraceHint: a tracing option that does nothing here.
package kd.bos.dataentity.trace;

/**
 * 跟踪选项。
 */
public class EntityTraceHint {
    private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint();

    public static EntityTraceHint getHintDisLinkAPM() {
        return DIS_LINK_APM;
    }
}
