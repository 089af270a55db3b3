// Stand-in for the platform's IRefBillField: a field that refers to a bill.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 引用单据字段。
 */
public interface IRefBillField {

    IDataEntityType getComplexType();
}
