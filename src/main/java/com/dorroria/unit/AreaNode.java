/*
 * Tree node for an area, carrying public code and name fields plus parent and child links;
 * AreaInfo fills in the parent link.
 */
package com.dorroria.unit;

import java.util.List;

public class AreaNode {

    private AreaNode parent;
    private List<AreaNode> children;
    public String aid;
    public String nodeCode;
    public String nodeName;
    public String parentCode;
    public String nationalCode;

    /**
     * Copies only nodeCode; every other field starts null.
     */
    public AreaNode(AreaNode node) {
        nodeCode = node.nodeCode;
    }

    public AreaNode getParent() {
        return parent;
    }

    public void setParent(AreaNode parent) {
        this.parent = parent;
    }

    public void setChildren(List<AreaNode> nodeList) {
        children = nodeList;
    }

    public List<AreaNode> getChildren() {
        return children;
    }

}
