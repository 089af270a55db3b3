// Stand-in for the platform SDK's SdkPublic marker annotation.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SDK公开类型的标记。
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
}
