// Stand-in for the platform's MulComboProp: a multi-select combo property, its value the selected items joined by commas.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 多选下拉属性。
 */
public class MulComboProp extends DynamicProperty {
}
