// Stand-in for the platform's DynamicProperty: a property with a name and a database column type (java.sql.Types).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.sql.Types;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态属性。
 */
public class DynamicProperty implements IDataEntityProperty, Serializable {
    private String name;
    private int dbType = Types.VARCHAR;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, int dbType) {
        this.name = name;
        this.dbType = dbType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }
}
