// Stand-in for the platform SDK's ScriptDeprecated marker annotation.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 脚本中不推荐使用的标记。
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ScriptDeprecated {
}
