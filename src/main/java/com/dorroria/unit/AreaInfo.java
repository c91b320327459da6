/*
 * Builds an area tree from a flat list of AreaNode records. Each node's parent is the first node
 * whose nodeCode equals its parentCode, and nodes are grouped by parent in a map. The first node
 * with no matching parent becomes root.
 */
package com.dorroria.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaInfo {

    public AreaNode root;

    public AreaInfo() {

    }

    /**
     * AreaNode keeps Object equality, so keys compare by identity. Nodes whose parentCode matches
     * no nodeCode go under the null key, which HashMap accepts.
     */
    public Map<AreaNode, List<AreaNode>> getMap(List<AreaNode> listOfTreeNodes) {

        Map<AreaNode, List<AreaNode>> map = new HashMap<AreaNode, List<AreaNode>>();
        for (AreaNode treeNode : listOfTreeNodes) {
            treeNode.setParent(getParent(treeNode, listOfTreeNodes));
            if (map.get(treeNode.getParent()) != null) {
                map.get(treeNode.getParent()).add(treeNode);
            } else {
                List<AreaNode> list = new ArrayList<AreaNode>();
                list.add(treeNode);
                map.put(treeNode.getParent(), list);
            }
        }
        return map;

    }

    public void soStuff(List<AreaNode> listOfTreeNode) {

        // Throws NullPointerException unless at least one node has no matching parent, because
        // get(null) then returns null.
        root = getMap(listOfTreeNode).get(null).get(0);

    }

    private AreaNode getParent(AreaNode areaNode,
                               List<AreaNode> listOfTreeNodes) {
        AreaNode parent = null;
        for (AreaNode treeNode : listOfTreeNodes) {
            // A null nodeCode in the list throws here. A null parentCode never matches, so that
            // node gets no parent.
            if (treeNode.nodeCode.equals(areaNode.parentCode)) {
                parent = treeNode;
                break;
            }
        }
        return parent;
    }
}
