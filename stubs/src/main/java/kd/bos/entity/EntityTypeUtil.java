// Stand-in for the platform's EntityTypeUtil: the number and name properties that display a base data property.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;

/**
 * 实体类型工具。
 */
public class EntityTypeUtil {

    /**
     * For a base data (or organization) property the referenced type's number and name
     * properties; for an item class property those of the first entity its type property allows;
     * "number" and "name" when the referenced type is no base data type; null for other properties.
     */
    public static String[] getBasedataDisplayProps(IDataEntityProperty prop) {
        if (prop instanceof BasedataProp) {
            return displayProps(((BasedataProp) prop).getComplexType());
        }
        if (prop instanceof ItemClassProp) {
            ItemClassTypeProp typeProp = ((ItemClassProp) prop).getTypeProp();
            if (typeProp == null || typeProp.getBaseEntityIds().isEmpty()) {
                return displayProps(null);
            }
            return displayProps(EntityMetadataCache.getDataEntityType(typeProp.getBaseEntityIds().get(0)));
        }
        return null;
    }

    private static String[] displayProps(IDataEntityType type) {
        if (type instanceof BasedataEntityType) {
            BasedataEntityType basedataType = (BasedataEntityType) type;
            return new String[]{basedataType.getNumberProperty(), basedataType.getNameProperty()};
        }
        return new String[]{"number", "name"};
    }
}
