// Stand-in for the platform's RWScenes: read/write splitting scenes.
package kd.bos.db.splittingread;

/**
 * 读写分离场景。
 */
public enum RWScenes {
    report
}
