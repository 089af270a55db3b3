// Stand-in for the platform's EntityTypeUtil: the display properties of a base data property.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体类型工具。
 */
public class EntityTypeUtil {

    public static String[] getBasedataDisplayProps(IDataEntityProperty prop) {
        throw new UnsupportedOperationException("getBasedataDisplayProps");
    }
}
