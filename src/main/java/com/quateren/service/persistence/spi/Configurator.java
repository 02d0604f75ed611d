/*
 * Abstract pair of hooks: one configures a given DAOFactory, the other returns a DAOFactory.
 */
package com.quateren.service.persistence.spi;

import com.quateren.service.persistence.DAOFactory;

public abstract class Configurator {
	
	public abstract void configure(DAOFactory daoFactory); 

	public abstract DAOFactory getDAOFactory();
}
