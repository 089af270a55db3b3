// Stand-in for the platform's MulBasedataProp: a property holding several base data ids, kept in table <entity>_<property>.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 多选基础资料属性。
 */
public class MulBasedataProp extends DynamicProperty {
    private String baseEntityId;

    public MulBasedataProp() {
        setDbType(Types.BIGINT);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
