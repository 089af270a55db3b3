// Stand-in for the platform's FilterField: a property path of an entity type that a filter compares.
package kd.bos.entity.filter;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.formula.Expression;
import kd.bos.utils.DbTypeConverter;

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

    /**
     * Resolves a path such as "customer", "customer.number", "entry.qty", "tags.name" or a bare entry
     * field; null when it does not resolve.
     */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        if (entityType == null || fieldName == null || fieldName.trim().isEmpty()) {
            return null;
        }
        String[] segs = fieldName.trim().split("\\.");
        IDataEntityProperty prop = child(entityType, segs[0]);
        if (prop == null && segs.length == 1) {
            prop = entityType.findProperty(segs[0]);
        }
        IDataEntityProperty src = prop;
        for (int i = 1; i < segs.length && prop != null; i++) {
            if (prop instanceof MulBasedataProp && "fbasedataid".equalsIgnoreCase(segs[i])) {
                continue;
            }
            boolean entry = prop instanceof EntryProp;
            prop = child(refType(prop), segs[i]);
            if (entry && i == 1) {
                src = prop;
            }
        }
        return prop == null ? null : new FilterField(prop, src);
    }

    /**
     * The property of that name on the type, else its primary key when the name is the key's.
     */
    static IDataEntityProperty child(IDataEntityType type, String name) {
        if (type == null) {
            return null;
        }
        IDataEntityProperty prop = type.getProperties().get(name);
        DynamicProperty pk = type.getPrimaryKey();
        return prop == null && pk != null && name.equalsIgnoreCase(pk.getName()) ? pk : prop;
    }

    /**
     * The type a path continues in after the property: an entry's rows or the referenced base data.
     */
    static IDataEntityType refType(IDataEntityProperty prop) {
        if (prop instanceof EntryProp) {
            return ((EntryProp) prop).getDynamicCollectionItemPropertyType();
        } else if (prop instanceof IBasedataField) {
            return ((IBasedataField) prop).getComplexType();
        } else if (prop instanceof IRefBillField) {
            return ((IRefBillField) prop).getComplexType();
        } else if (prop instanceof MulBasedataProp) {
            return EntityMetadataCache.getDataEntityType(((MulBasedataProp) prop).getBaseEntityId());
        }
        return null;
    }

    /**
     * The java.sql.Types number kind of the property (BIGINT, INTEGER or DECIMAL), 0 when it is not a number;
     * base data properties hold ids.
     */
    static int numberType(IDataEntityProperty prop) {
        int dbType = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDbType() : Types.VARCHAR;
        switch (dbType) {
            case Types.BIGINT:
                return Types.BIGINT;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Types.INTEGER;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return Types.DECIMAL;
            default:
                boolean ids = prop instanceof BasedataProp || prop instanceof MulBasedataProp
                        || prop instanceof ItemClassProp;
                return ids ? Types.BIGINT : 0;
        }
    }

    /**
     * Whether the property holds dates or date-times.
     */
    static boolean isDate(IDataEntityProperty prop) {
        int dbType = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDbType() : Types.VARCHAR;
        return prop instanceof DateTimeProp || dbType == Types.DATE || dbType == Types.TIMESTAMP;
    }

    /**
     * The value as the property's type: numbers (ids as Long), java.util.Date for dates and Timestamp for
     * date-times (from "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"), Boolean, else text; a value that does not
     * convert is returned as it is.
     */
    public static Object toPropertyType(IDataEntityProperty prop, Object value) {
        if (value == null || prop == null) {
            return value;
        }
        String text = value.toString().trim();
        int dbType = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDbType() : Types.VARCHAR;
        if (isDate(prop)) {
            Date date = value instanceof Date ? null : Expression.toDate(text);
            if (date == null) {
                return value;
            }
            return prop instanceof DateProp || dbType == Types.DATE ? date : new Timestamp(date.getTime());
        } else if (numberType(prop) != 0) {
            return DbTypeConverter.safeConvert(numberType(prop), text);
        } else if (dbType == Types.BOOLEAN || dbType == Types.BIT) {
            return value instanceof Boolean ? value : Boolean.valueOf(text);
        }
        return value instanceof Date ? value : value.toString();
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
