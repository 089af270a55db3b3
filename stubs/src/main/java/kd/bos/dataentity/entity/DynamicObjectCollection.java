// Stand-in for the platform's DynamicObjectCollection: a list of records.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * 动态实体数据集合。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
