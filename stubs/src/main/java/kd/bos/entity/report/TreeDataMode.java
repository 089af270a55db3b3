// Stand-in for the platform's TreeDataMode: how a tree-shaped list shows second-pass filter results.
package kd.bos.entity.report;

/**
 * 树形数据展示模式。
 */
public enum TreeDataMode {
    FLAT, TREE
}
