// Stand-in for the platform's DynamicObject: a record of an entity type, its values by property name.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 动态实体数据。
 */
public class DynamicObject {
    private final IDataEntityType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    /**
     * The value of the type's primary key, else of "id".
     */
    public Object getPkValue() {
        String pk = dataEntityType == null || dataEntityType.getPrimaryKey() == null ? "id"
                : dataEntityType.getPrimaryKey().getName();
        return get(pk);
    }
}
