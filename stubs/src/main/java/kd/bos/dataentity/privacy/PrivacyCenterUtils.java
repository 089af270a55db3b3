// Stand-in for the platform's PrivacyCenterUtils: no field is desensitized or encrypted here.
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 隐私字段判断；此处没有隐私策略。
 */
public class PrivacyCenterUtils {

    public static boolean isDesensitizeField(IDataEntityProperty prop, String lang, String scene, Object option) {
        return false;
    }

    public static boolean isEncryptField(IDataEntityProperty prop) {
        return false;
    }
}
