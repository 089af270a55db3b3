// Stand-in for the platform's ORM: queries entity property paths from the database.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 实体查询。
 */
public interface ORM {

    static ORM create() {
        return new SqlORM();
    }

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet);
}
