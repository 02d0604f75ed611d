/*
 * Supplies primary keys for Hibernate from a named database sequence. Hibernate calls configure
 * first, which picks the database-specific SequenceGenerator and stores the sequence name and
 * identifier type. generate then fetches the next value and boxes it as that type.
 */
package com.quateren.service.persistence.hibernate;

import com.quateren.dboperations.DBOperationFactory;
import com.quateren.dboperations.SequenceGenerator;
import com.quateren.domain.exception.BaseRuntimeException;
import com.quateren.services.exception.FetchException;

import java.io.Serializable;
import java.util.Properties;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.Configurable;
import org.hibernate.id.IdentifierGenerationException;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.type.Type;

public class HibernateSequenceGenerator implements IdentifierGenerator,
        Configurable {

    private String seqId;

    private SequenceGenerator delegate;

    private Class clazz;

    public void configure(Type type, Properties params, Dialect dialect) {

        // Defaults to 1 when the Hibernate configuration has no dbtype property. A non-numeric
        // value makes parseInt throw NumberFormatException.
        int dbType = 1;
        String dbTypeString = HibernateUtil.getConfiguration().getProperty(
                "dbtype");
        if (dbTypeString != null) {
            dbType = Integer.parseInt(dbTypeString);
        }

        // The factory must be initialized before getSequenceGenerator is asked for the delegate.
        DBOperationFactory.initFactory(dbType);

        this.delegate = DBOperationFactory.getSequenceGenerator();
        // Name of the sequence, taken from the SEQID parameter in the identifier mapping.
        this.seqId = params.getProperty("SEQID");
        this.clazz = type.getReturnedClass();
    }

    public Serializable generate(SessionImplementor session, Object obj) {
        long value = 0;
        try {
            value = this.delegate.getNextValForSequence(seqId);
        } catch (FetchException fe) {
            // Wrapped as unchecked because generate cannot declare the checked FetchException.
            throw new BaseRuntimeException(fe, "could not get next sequence value");
        }

        // Integer and Short narrow the long by cast, so large values wrap: 70000 as a Short
        // becomes 4464.
        if (clazz == Long.class) {
            return new Long(value);
        } else if (clazz == Integer.class) {
            return new Integer((int) value);
        } else if (clazz == Short.class) {
            return new Short((short) value);
        } else {
            throw new IdentifierGenerationException(
                    "this id generator generates long, integer, short");
        }
    }

}
