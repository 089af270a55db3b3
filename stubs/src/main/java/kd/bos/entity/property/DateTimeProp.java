// Stand-in for the platform's DateTimeProp: a date-time property.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 日期时间属性。
 */
public class DateTimeProp extends DynamicProperty {

    public DateTimeProp() {
        setDbType(Types.TIMESTAMP);
    }
}
