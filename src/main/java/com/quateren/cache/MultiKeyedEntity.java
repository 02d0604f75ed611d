/*
 * Objects MultiKeyedCache can index; getKeys supplies their KeyInfo list.
 */
package com.quateren.cache;

import java.util.List;

public interface MultiKeyedEntity extends Cloneable{
	List getKeys();
}
