/*
 * Declares a single operation for attaching a TreeObject as a child.
 */
package com.quateren.tree;

public interface TreeInterface 
{
	public void addChild(TreeObject obj);
}
