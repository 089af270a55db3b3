// Stand-in for the platform's DateProp: a date property.
package kd.bos.entity.property;

import java.sql.Types;

/**
 * 日期属性。
 */
public class DateProp extends DateTimeProp {

    public DateProp() {
        setDbType(Types.DATE);
    }
}
