/*
 * Converts a flat list of nodes linked by parent keys into a nested tree and back, using Tree's
 * children accessors.
 */
package cn.obritor.common.data.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TreeUtils {
    /**
     * 平铺数据转树
     * @param list 数据集
     * @param keyFunc key函数
     * @param pKeyFunc pKey函数
     * @param rootValue 根节点的 key
     * @return 树
     */
    public static <T extends Tree<T>, R> List<T> marshal(
            List<T> list,
            KeyFunc<T, R> keyFunc,
            KeyFunc<T, R> pKeyFunc,
            R rootValue
    ) {
        // Each call scans the whole list for nodes whose parent key equals rootValue, then
        // recurses with each match's own key, so every key must be non-null. Leaves get an empty
        // list. Example: A (key 1, parent 0) and B (key 2, parent 1) with rootValue 0 give [A],
        // with A's children [B].
        return list.stream()
                .filter(e -> rootValue.equals(pKeyFunc.get(e)))
                .peek(e -> e.setChildren(marshal(list, keyFunc, pKeyFunc, keyFunc.get(e))))
                .collect(Collectors.toList());
    }

    /**
     * 树转平铺数据
     * @param tree 树结构
     * @return 平铺结构
     */
    public static <T extends Tree<T>> List<T> unmarshal(List<T> tree) {
        List<T> result = new ArrayList<>();
        expand(tree, result);
        return result;
    }

    /**
     * Depth-first pre-order: each node is added before its descendants, and null child lists are
     * skipped.
     */
    public static <T extends Tree<T>> void expand(List<T> nodes, List<T> result) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        for (T node : nodes) {
            result.add(node);
            expand(node.getChildren(), result);
        }
    }

    public interface KeyFunc<T, R> {
        R get(T t);
    }
}
