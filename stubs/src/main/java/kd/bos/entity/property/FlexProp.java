// Stand-in for the platform's FlexProp: a flex field of a flex type.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 弹性域属性。
 */
public class FlexProp extends DynamicProperty {
    private int flexTypeId;

    public FlexProp() {
        setDbType(Types.BIGINT);
    }

    public int getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(int flexTypeId) {
        this.flexTypeId = flexTypeId;
    }
}
