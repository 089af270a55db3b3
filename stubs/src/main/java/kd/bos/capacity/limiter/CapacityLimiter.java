// Stand-in for the platform's CapacityLimiter: logs a count over a scene's limit, and throws when the scene asks to.
package kd.bos.capacity.limiter;

import java.util.logging.Logger;

import kd.bos.exception.KDException;

/**
 * 容量限制。
 */
public class CapacityLimiter {
    private static final Logger LOG = Logger.getLogger(CapacityLimiter.class.getName());

    public static void limit(CapacityScene scene, int count, String message) {
        if (count <= scene.getLimit()) {
            return;
        }
        LOG.warning(scene.getCode() + " over capacity " + count + "/" + scene.getLimit() + ": " + message);
        if (scene.isThrowExceptionWhenOverLimit()) {
            throw new KDException(CapacityErrorCode.overCapacity, message);
        }
    }
}
