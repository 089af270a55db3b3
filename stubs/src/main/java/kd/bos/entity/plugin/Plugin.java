// Stand-in for the platform's Plugin: a plugin registration naming the plugin's class.
package kd.bos.entity.plugin;

import java.io.Serializable;

/**
 * 插件注册信息。
 */
public class Plugin implements Serializable {
    private String className;

    public Plugin() {
    }

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
