// Stand-in for the platform's EntryProp: an entry of an entity, rows in table <entity>_<entry>.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 分录属性。
 */
public class EntryProp extends DynamicProperty {
    private IDataEntityType itemType;

    /**
     * The type of the entry's rows.
     */
    public IDataEntityType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setDynamicCollectionItemPropertyType(IDataEntityType itemType) {
        this.itemType = itemType;
    }
}
