/*
 * Specializes the string-keyed directed graph for resources. An edge from a user to a resource
 * records a dependency, and the reverse topological order lists each resource before anything that
 * uses it.
 */
package com.norvilix.graph;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;

import java.util.ArrayList;
import java.util.Collections;

// 该class用于规划资源imple struct/package的loading 顺序
public class ResourceGraph<ResourceType> extends SimpleDirectionGraph<String> {
	
	public void addResource(String resourceName, ResourceType resourceInfo) {
		addVertex(resourceName, resourceInfo);
	}

	@SuppressWarnings("unchecked")
	public ResourceType getResource(String resourceName) {
		return (ResourceType) getVertexValue(resourceName);
	}

	/**
	 * Adds the edge userName → resourceName and creates either vertex if it is missing.
	 */
	public void resourceUsedBy(String userName, String resourceName) {
		addEgde(userName, resourceName);
	}

	/**
	 * Throws InvalidParameterException when the dependencies form a cycle.
	 */
	public ArrayList<String> getLoadingOrder() throws InvalidParameterException {
		return getTopologicalReverseOrder();
	}

	public void removeResource(String resourceName) {
		removeVertex(resourceName);
	}

	
	/**
	 * Only A has no incoming edge here, and the queue yields A C B D E F G, so the reversed list
	 * logged is G F E D B C A.
	 */
	public static void main(String[] args) throws InvalidParameterException {
		
		ResourceGraph<String> graph = new ResourceGraph<String>();
		graph.resourceUsedBy("A", "B");
		graph.resourceUsedBy("A", "C");
		graph.resourceUsedBy("B", "D");
		graph.resourceUsedBy("B", "E");
		graph.resourceUsedBy("B", "F");
		graph.resourceUsedBy("C", "B");
		graph.resourceUsedBy("C", "D");
		graph.resourceUsedBy("C", "E");
		graph.resourceUsedBy("D", "F");
		graph.resourceUsedBy("D", "G");
		
		uaLog.info(graph.printGraph());
		uaLog.info("has cycle = %s", graph.hasCycle());
		
		ArrayList<String> list = graph.getTopologicalOrder();
		Collections.reverse(list);
		for(int i=0; i< list.size(); i++) {
			uaLog.info("%d : %s", i, list.get(i));
		}
	}
}
