// Stand-in for the platform's ItemClassProp: a base data property whose entity is named by a type property of the same record.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 多类别基础资料属性。
 */
public class ItemClassProp extends DynamicProperty {
    private String typePropName;
    private ItemClassTypeProp typeProp;

    public ItemClassProp() {
        setDbType(Types.BIGINT);
    }

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    /**
     * The type property named by getTypePropName(), null when it is not known.
     */
    public ItemClassTypeProp getTypeProp() {
        return typeProp;
    }

    public void setTypeProp(ItemClassTypeProp typeProp) {
        this.typeProp = typeProp;
    }
}
