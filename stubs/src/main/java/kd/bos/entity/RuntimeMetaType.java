// Stand-in for the platform's RuntimeMetaType: kinds of runtime metadata.
package kd.bos.entity;

/**
 * 运行时元数据类型。
 */
public enum RuntimeMetaType {
    Form(1);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
