package com.quateren.tree;

/**
 * A node handed to TreeInterface.addChild.
 */
public class TreeObject {
}
