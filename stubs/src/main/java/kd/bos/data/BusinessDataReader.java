// Stand-in for the platform's BusinessDataReader: reads entity records by filter.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据读取。
 */
public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("BusinessDataReader.loadFromCache");
    }
}
