/*
 * Holds a directed graph as a map from key to vertex, with each vertex owning its outgoing edges.
 * Edges are added by key and their endpoints are created on demand; removeVertex also strips edges
 * that point at the removed key. getTopologicalOrder calls hasCycle first and rejects cyclic
 * graphs, then runs an in-degree count, and getTopologicalReverseOrder reverses that list.
 * Iteration follows HashMap order, so ties among ready vertices and the order of printGraph lines
 * are not fixed.
 */
package com.norvilix.graph;

import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

public class SimpleDirectionGraph<VertexKey> {

	HashMap<VertexKey, GraphVertex<VertexKey>> vertexMap = new HashMap<>();

	/**
	 * Returns an existing vertex untouched and keeps its value; the two-argument form overwrites
	 * the value instead.
	 */
	public GraphVertex<VertexKey> addVertex(VertexKey key) {
		if (vertexMap.containsKey(key)) {
			return vertexMap.get(key);
		} else {
			GraphVertex<VertexKey> vertex = new GraphVertex<VertexKey>(key, null);
			vertexMap.put(key, vertex);
			return vertex;
		}
	}

	public GraphVertex<VertexKey> addVertex(VertexKey key, Object value) {
		if (!vertexMap.containsKey(key)) {
			GraphVertex<VertexKey> vertex = new GraphVertex<VertexKey>(key, value);
			vertexMap.put(key, vertex);
			return vertex;
		} else {
			GraphVertex<VertexKey> vertex = vertexMap.get(key);
			vertex.setValue(value);
			return vertex;
		}
	}

	public Object getVertexValue(VertexKey key) {
		GraphVertex<VertexKey> vertex = vertexMap.get(key);
		if (vertex != null) {
			return vertex.getValue();
		}
		return null;
	}

	/**
	 * A missing endpoint is created with a null value; a repeated edge is not duplicated.
	 */
	public void addEgde(VertexKey from, VertexKey to) {
		GraphVertex<VertexKey> fromVertex = vertexMap.get(from);
		if (fromVertex == null) {
			fromVertex = addVertex(from);
		}
		GraphVertex<VertexKey> toVertex = vertexMap.get(to);
		if (toVertex == null) {
			toVertex = addVertex(to);
		}
		fromVertex.addEdgeTo(toVertex);
	}

	/**
	 * Each vertex with outgoing edges starts its own depth-first search with empty sets, so every
	 * cycle is searched from its own vertices.
	 */
	public boolean hasCycle() {
		for (GraphVertex<VertexKey> vertex : vertexMap.values()) {
			HashSet<VertexKey> visitedVertex = new HashSet<VertexKey>();
			HashSet<VertexKey> onThePath = new HashSet<VertexKey>();
			if (vertex.hasOutgoingEdge()) {
				if (!visitedVertex.contains(vertex)) {
					if (findCycle(vertex, onThePath, visitedVertex)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * onThePath holds the keys on the current recursion stack and visitedVertex every key reached
	 * in this search. For A→B→A, the search from A reaches B, and B's edge leads back to A while A
	 * is still on the path, so the result is true.
	 */
	private boolean findCycle(GraphVertex<VertexKey> vertex, 
			HashSet<VertexKey> onThePath, HashSet<VertexKey> visitedVertex) {
		onThePath.add(vertex.getVertexKey());
		visitedVertex.add(vertex.getVertexKey());
		for (GraphEdge<VertexKey> edge : vertex.getOutgoingEdges()) {
			if (!visitedVertex.contains(edge.getTo().getVertexKey())) {
				if (findCycle(edge.to, onThePath, visitedVertex)) {
					return true;
				}
			}
			// an edge back to a vertex still on the current path closes a cycle
			if (onThePath.contains(edge.to.getVertexKey())) {
				return true;
			}
		}
		// Leaving the stack removes the key from the path but not from visited, so a vertex
		// reached again by another route is not searched again and does not count as a cycle.
		onThePath.remove(vertex.getVertexKey());
		return false;
	}

	public ArrayList<VertexKey> getTopologicalReverseOrder() throws InvalidParameterException {
		ArrayList<VertexKey> list = getTopologicalOrder();
		Collections.reverse(list);
		return list;
	}

	/**
	 * The cycle check first ensures that every vertex reaches in-degree zero and so appears in the
	 * result.
	 */
	public ArrayList<VertexKey> getTopologicalOrder() throws InvalidParameterException {
		if (hasCycle()) {
			throw new InvalidParameterException("graph has cycle, can't determine loading order");
		}
		ArrayList<VertexKey> ret = new ArrayList<>();
		HashMap<VertexKey, Integer> inDegree = new HashMap<>();
		// Only targets of edges get an entry; a key missing from inDegree has in-degree zero.
		for (GraphVertex<VertexKey> vertex : vertexMap.values()) {
			if (vertex.hasOutgoingEdge()) {
				for (GraphEdge<VertexKey> edge : vertex.getOutgoingEdges()) {
					Integer count = inDegree.get(edge.getTo().getVertexKey());
					if (count == null) {
						inDegree.put(edge.getTo().getVertexKey(), 1);
					} else {
						inDegree.put(edge.getTo().getVertexKey(), count + 1);
					}
				}
			}
		}
		Queue<GraphVertex> queue = new LinkedList<>();
		for (GraphVertex vertex : vertexMap.values()) {
			Integer count = inDegree.get((VertexKey) vertex.getVertexKey());
			if (count == null || count == 0) {
				queue.add(vertex);
			}
		}
		while (!queue.isEmpty()) {
			GraphVertex<VertexKey> vertex = queue.poll();
			ret.add(vertex.getVertexKey());
			if (vertex.hasOutgoingEdge()) {
				for (GraphEdge<VertexKey> edge : vertex.getOutgoingEdges()) {
					Integer count = inDegree.get((VertexKey) edge.getTo().getVertexKey());
					// The target becomes ready when its last incoming edge is consumed. For A→B,
					// A→C, C→B, B starts at 2 and is queued only after both A and C are polled.
					if (count == 1) {
						queue.add(edge.getTo());
						inDegree.put(edge.getTo().getVertexKey(), 0);
					} else {
						inDegree.put(edge.getTo().getVertexKey(), count - 1);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * An absent key gives null, which matches no edge, so the graph is unchanged and null is
	 * returned.
	 */
	public GraphVertex<VertexKey> removeVertex(VertexKey vertexKey) {
		GraphVertex<VertexKey> removed = vertexMap.remove(vertexKey);
		for (GraphVertex<VertexKey> vertex : vertexMap.values()) {
			vertex.removeEdgeTo(removed);
		}
		return removed;
	}

	/**
	 * Writes one line per vertex in printVertex format.
	 */
	public String printGraph() {
		StringBuffer buf = new StringBuffer();
		for (GraphVertex<VertexKey> vertex : vertexMap.values()) {
			buf.append(vertex.printVertex()).append("\n");
		}
		return buf.toString();
	}
	
}
