// Stand-in for the platform's DbTypeConverter: converts a value to the Java type of a database column type.
package kd.bos.utils;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * 数据库类型转换。
 */
public class DbTypeConverter {

    /**
     * Null stays null; a value that does not convert is returned as it is.
     */
    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        try {
            switch (dbType) {
                case Types.BIGINT:
                    return Long.valueOf(value.toString().trim());
                case Types.INTEGER:
                case Types.SMALLINT:
                    return Integer.valueOf(value.toString().trim());
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return new BigDecimal(value.toString().trim());
                case Types.VARCHAR:
                case Types.NVARCHAR:
                case Types.CHAR:
                    return value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
