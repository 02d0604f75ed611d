package com.quateren.domain.model;

/**
 * Base class of the persistent entities. Its entity name is the class name, which is the key
 * of the DAO and business service registries.
 */
public abstract class Entity implements IEntity {

    private Long objectId;

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long longObj) {
        objectId = longObj;
    }

    public String getEntityName() {
        return getClass().getName();
    }
}
