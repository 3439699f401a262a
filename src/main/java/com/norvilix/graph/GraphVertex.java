/*
 * A graph node identified by vertexName, carrying an untyped value and the list of edges leaving
 * it. equals and hashCode use the key alone and ignore value and edges, so edge lookups and
 * removals match any vertex with the same key.
 */
package com.norvilix.graph;

import java.util.ArrayList;
import java.util.Iterator;

public class GraphVertex<VertexKey> {
	
	VertexKey vertexName;
	/**
	 * addEdgeTo keeps this list free of repeated targets.
	 */
	ArrayList<GraphEdge> outgoingEdge = new ArrayList<GraphEdge>();
	Object value;

	public GraphVertex(VertexKey vertexName, Object value) {
		this.vertexName = vertexName;
		this.value = value;
	}

	/**
	 * Returns the existing edge when one already targets a vertex with the same key, so adding A→B
	 * twice leaves one edge.
	 */
	@SuppressWarnings("unchecked")
	public GraphEdge addEdgeTo(GraphVertex to) {
		for (GraphEdge edge : outgoingEdge) {
			if (edge.getTo().equals(to)) {
				return edge;
			}
		}
		GraphEdge edge = new GraphEdge(this, to);
		outgoingEdge.add(edge);
		return edge;
	}
	
	/**
	 * Removes every edge to that key through the iterator, which lets the list shrink while it is
	 * being traversed.
	 */
	public void removeEdgeTo(GraphVertex to)  {
		Iterator<GraphEdge> itr = outgoingEdge.iterator();
		while (itr.hasNext()) {
			GraphEdge<VertexKey> edge = itr.next();
			if (edge.getTo().equals(to)) {
				itr.remove();
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GraphVertex) {
			return this.vertexName.equals(((GraphVertex<VertexKey>) obj).vertexName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.vertexName.hashCode();
	}

	public boolean hasOutgoingEdge() {
		return outgoingEdge.size() > 0;
	}

	public VertexKey getVertexKey() {
		return vertexName;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Returns the live list, so callers see the vertex's edges and can change them.
	 */
	public ArrayList<GraphEdge> getOutgoingEdges() {
		return outgoingEdge;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Formats as "key -> t1 t2 ", with a trailing space after each target.
	 */
	public String printVertex() {
		StringBuffer buf = new StringBuffer();
		buf.append(vertexName).append(" -> ");
		for (GraphEdge<VertexKey> edge : outgoingEdge) {
			buf.append(edge.getTo().getVertexKey()).append(" ");
		}
		return buf.toString();
	}
}
