// Stand-in for the platform's BasedataProp: a property holding the id of a base data record.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 基础资料属性。
 */
public class BasedataProp extends DynamicProperty implements IBasedataField {
    private String baseEntityId;

    public BasedataProp() {
        setDbType(Types.BIGINT);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
