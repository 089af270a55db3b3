// Stand-in for the platform's IBasedataField: a field that refers to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 基础资料字段。
 */
public interface IBasedataField {

    IDataEntityType getComplexType();
}
