// Stand-in for the platform's TextProp: a text property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 文本属性。
 */
public class TextProp extends DynamicProperty {
}
