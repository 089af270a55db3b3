// Stand-in for the platform's ConcurrencyLimiter: counts the slots in use per scene and refuses one past the scene's maximum.
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;

/**
 * 并发限流；关闭时归还许可。
 */
public class ConcurrencyLimiter implements AutoCloseable {
    private static final Map<String, AtomicInteger> IN_USE = new ConcurrentHashMap<>();
    private final String sceneCode;
    private final String concurrentID = UUID.randomUUID().toString();
    private boolean closed;

    private ConcurrencyLimiter(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    /**
     * An empty scene code takes no slot.
     */
    public static ConcurrencyLimiter acquire(String sceneCode, String resource) throws AcquireFailedException {
        if (StringUtils.isEmpty(sceneCode)) {
            return new ConcurrencyLimiter(null);
        }
        ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);
        AtomicInteger used = IN_USE.computeIfAbsent(sceneCode, k -> new AtomicInteger());
        if (used.incrementAndGet() > scene.getMaxConcurrency()) {
            used.decrementAndGet();
            throw new AcquireFailedException("No free slot in scene " + sceneCode + " for " + resource);
        }
        return new ConcurrencyLimiter(sceneCode);
    }

    public String getConcurrentID() {
        return concurrentID;
    }

    public boolean getNoLimit() {
        return sceneCode == null;
    }

    @Override
    public void close() {
        if (!closed && sceneCode != null) {
            IN_USE.get(sceneCode).decrementAndGet();
        }
        closed = true;
    }
}
