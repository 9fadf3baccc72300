/*
 * Checks that TreeUtils links flat nodes into a tree by parent id and flattens the tree back, each
 * parent before its children.
 */
package cn.obritor.common.data.tree;

import cn.obritor.common.example.Example.Node;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TreeUtilsTest {

    @Test
    void marshalLinksByParentKeyAndUnmarshalFlattensInPreOrder() {
        Node a = new Node(1L, 0L), b = new Node(2L, 1L), c = new Node(3L, 2L), d = new Node(4L, 1L), e = new Node(5L, 0L);
        // Children keep input order, so d comes before b under a; leaf c gets an empty list rather
        // than null.
        List<Node> tree = TreeUtils.marshal(List.of(d, c, b, a, e), Node::getId, Node::getParentId, 0L);

        assertEquals(List.of(a, e), tree);
        assertEquals(List.of(d, b), a.getChildren());
        assertEquals(List.of(c), b.getChildren());
        assertEquals(List.of(), c.getChildren());
        assertEquals(List.of(a, d, b, c, e), TreeUtils.unmarshal(tree));
    }
}
