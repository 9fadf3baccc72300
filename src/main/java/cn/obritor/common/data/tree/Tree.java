/*
 * Contract for node types whose children TreeUtils reads and assigns.
 */
package cn.obritor.common.data.tree;

import java.util.List;

public interface Tree<T> {
    List<T> getChildren();
    void setChildren(List<T> children);
}
