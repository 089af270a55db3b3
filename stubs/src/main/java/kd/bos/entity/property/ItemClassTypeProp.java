// Stand-in for the platform's ItemClassTypeProp: the type property of an item-class property, listing the entities it allows.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 多类别基础资料类型属性。
 */
public class ItemClassTypeProp extends DynamicProperty {
    private List<String> baseEntityIds = new ArrayList<>();

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }
}
