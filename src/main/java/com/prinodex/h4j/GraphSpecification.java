package com.prinodex.h4j;

/**
 * What a Graph is given to describe what it plots (see Graph.getGraphSpec).
 */
public interface GraphSpecification {
}
