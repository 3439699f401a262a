/*
 * A directed edge between two vertices; two edges are equal when both endpoints are equal by
 * vertex key.
 */
package com.norvilix.graph;

public class GraphEdge<VertexKey> {

	GraphVertex<VertexKey> from;
	GraphVertex<VertexKey> to;

	public GraphEdge(GraphVertex<VertexKey> from, GraphVertex<VertexKey> to) {
		this.from = from;
		this.to = to;
	}

	public GraphVertex<VertexKey> getFrom() {
		return from;
	}
	
	public GraphVertex<VertexKey> getTo() {
		return to;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GraphEdge) {
			if (this.from.equals(((GraphEdge<VertexKey>) obj).from)
					&& this.to.equals(((GraphEdge<VertexKey>) obj).to)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums the endpoint hashes, consistent with equals; A→B and B→A share a hash but are not
	 * equal.
	 */
	@Override
	public int hashCode() {
		return this.from.hashCode() + this.to.hashCode();
	}
}
