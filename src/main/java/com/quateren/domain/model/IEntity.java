package com.quateren.domain.model;

import java.io.Serializable;

/** All entities extend this marker interface.
 */
public interface IEntity extends Serializable {

    /**
     * Sets the entity identifier.
     * @param longObj The object ID for this entity.
     */
    public void setObjectId(Long longObj);

    /**
     * Get the entity identifier.
     * @return The objectId
     */
    public Long getObjectId();

    /**
     * Get the name for this entity.
     * @return The entity Name
     */
    public String getEntityName();
}
