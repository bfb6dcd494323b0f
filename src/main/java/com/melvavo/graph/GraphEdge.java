/*
 * A directed, labelled link between two node ids. Record equality lets builder sets drop duplicate
 * edges.
 */
package com.melvavo.graph;

public record GraphEdge(String from, String to, GraphRelation relation) {
}
