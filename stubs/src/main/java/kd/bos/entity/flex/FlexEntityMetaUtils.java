// Stand-in for the platform's FlexEntityMetaUtils: flex types and their items.
package kd.bos.entity.flex;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 弹性域元数据工具。
 */
public class FlexEntityMetaUtils {

    public static FlexType getFlexType(int flexTypeId) {
        throw new UnsupportedOperationException("getFlexType");
    }

    public static List<FlexProperty> getFlexProperties(int flexTypeId) {
        throw new UnsupportedOperationException("getFlexProperties");
    }

    public static DynamicProperty createProperty(String name, FlexProperty flexProperty) {
        throw new UnsupportedOperationException("createProperty");
    }
}
