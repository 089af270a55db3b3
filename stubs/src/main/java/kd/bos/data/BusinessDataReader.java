// Stand-in for the platform's BusinessDataReader: reads entity records by filter.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据读取。
 */
public class BusinessDataReader {

    /**
     * The records meeting the filters, each with its primary key and the select fields, keyed by primary key.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type == null) {
            throw new KDBizException("No metadata for entity: " + entityName);
        }
        String pk = type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
        String fields = selectFields == null || selectFields.trim().isEmpty() ? pk : pk + "," + selectFields;
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        // The platform's reader serves these records from its cache, but this stub queries the
        // database afresh on every call and keeps nothing.
        try (DataSet ds = ORM.create().queryDataSet(BusinessDataReader.class.getName(), entityName, fields, filters)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < names.length; i++) {
                    obj.set(names[i], row.get(i));
                }
                result.put(obj.getPkValue(), obj);
            }
        }
        return result;
    }
}
