// Stand-in for the platform's DataEntityPropertyCollection: an entity type's properties, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 属性集合。
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    /**
     * The property of that name, ignoring case; null when there is none.
     */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }
}
