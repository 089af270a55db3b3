// Stand-in for the platform's IDataEntityType: an entity type with its properties and primary key.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 实体类型。
 */
public interface IDataEntityType {

    String getName();

    DynamicProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();
}
