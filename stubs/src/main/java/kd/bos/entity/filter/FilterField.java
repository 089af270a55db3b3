// Stand-in for the platform's FilterField: a property path of an entity type that a filter compares.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * 过滤字段。
 */
public class FilterField {
    private final IDataEntityProperty fieldProp;
    private final IDataEntityProperty srcFieldProp;

    FilterField(IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        this.fieldProp = fieldProp;
        this.srcFieldProp = srcFieldProp;
    }

    public static FilterField create(MainEntityType entityType, String fieldName) {
        throw new UnsupportedOperationException("FilterField.create");
    }

    /**
     * The property the path ends at.
     */
    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /**
     * The property of the entity type where the path starts.
     */
    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }
}
