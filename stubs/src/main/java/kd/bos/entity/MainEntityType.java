// Stand-in for the platform's MainEntityType: an entity type whose data lives in the table named after it.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 主实体类型。
 */
public class MainEntityType implements IDataEntityType, Serializable {
    private String name;
    private String dbRouteKey;
    private DynamicProperty primaryKey;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * A property of this type, null when there is none.
     */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        return property instanceof DynamicProperty ? (DynamicProperty) property : null;
    }

    /**
     * A property of this type or of one of its entries, null when there is none.
     */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty item : properties) {
            if (item instanceof EntryProp) {
                property = ((EntryProp) item).getDynamicCollectionItemPropertyType().getProperties().get(name);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }
}
