// Stand-in for the platform's DataType: the fixed set of column types.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * A column type. Only the constants exist.
 */
public final class DataType {
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType StringType = new DataType("String");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The type that fits a value; AnyType for null or other classes. */
    static DataType of(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        } else if (v instanceof Long || v instanceof BigInteger) {
            return LongType;
        } else if (v instanceof BigDecimal) {
            return BigDecimalType;
        } else if (v instanceof Double || v instanceof Float) {
            return DoubleType;
        } else if (v instanceof String) {
            return StringType;
        } else if (v instanceof Boolean) {
            return BooleanType;
        } else if (v instanceof java.sql.Timestamp) {
            return TimestampType;
        } else if (v instanceof Date) {
            return DateType;
        }
        return AnyType;
    }
}
