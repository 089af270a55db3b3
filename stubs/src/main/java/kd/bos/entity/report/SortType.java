// Stand-in for the platform's sort type of a configured field sort: 0 ascending, 1 descending.
package kd.bos.entity.report;

/**
 * 排序方式。
 */
public enum SortType {
    ASC(0), DESC(1);

    private final int value;

    SortType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
