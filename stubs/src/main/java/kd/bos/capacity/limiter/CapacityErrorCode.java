// Stand-in for the platform's CapacityErrorCode: the over-capacity error code.
package kd.bos.capacity.limiter;

import kd.bos.exception.ErrorCode;

/**
 * 容量限制错误码。
 */
public class CapacityErrorCode {
    public static final ErrorCode overCapacity = new ErrorCode("bos.capacity.overCapacity", "{0}");
}
