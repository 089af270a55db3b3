// Stand-in for the platform's CapacityScene: a named capacity limit and how going over it is reported.
package kd.bos.capacity.limiter;

/**
 * 容量限制场景。
 */
public class CapacityScene {
    private final String code;
    private final String name;
    private final int limit;
    private boolean messageAppend = true;
    private boolean throwExceptionWhenOverLimit = true;

    public CapacityScene(String code, String name, int limit, boolean enabled, boolean log, boolean monitor) {
        this.code = code;
        this.name = name;
        this.limit = limit;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isMessageAppend() {
        return messageAppend;
    }

    public void setMessageAppend(boolean messageAppend) {
        this.messageAppend = messageAppend;
    }

    public boolean isThrowExceptionWhenOverLimit() {
        return throwExceptionWhenOverLimit;
    }

    public void setThrowExceptionWhenOverLimit(boolean throwExceptionWhenOverLimit) {
        this.throwExceptionWhenOverLimit = throwExceptionWhenOverLimit;
    }
}
