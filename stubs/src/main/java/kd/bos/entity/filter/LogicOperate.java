// Stand-in for the platform's LogicOperate: how a filter row joins the next.
package kd.bos.entity.filter;

/**
 * 逻辑连接符。
 */
public enum LogicOperate {
    AND, OR
}
