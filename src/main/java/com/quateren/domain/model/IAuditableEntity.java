package com.quateren.domain.model;

import java.util.Date;

/**
 * IEntity extends this interface.
 * With this Entity, optimistic locking & auditing can be done.
 */
public interface IAuditableEntity {

    /**
     * Gets the version for this entity.
     * @return The optimistic locking ID for this entity.
     */
    public int getVersion();

    /**
     * Sets the optimistic lock Id of this entity.
     * @param version
     */
    public void setVersion(int version);

    /**
     * Get the created by user for this entity.
     * @return The createdByUser.
     */
    public String getCreatedByUser();

    /**
     * Gets the time when this entity was created.
     * @return creationTimestamp
     */
    public Date getCreationTimestamp();

    /**
     * Sets the created by user.
     * @param createdByUser The createdByUser to set.
     */
    public void setCreatedByUser(String createdByUser);

    /**
     * Sets the creation time.
     * @param creationTimestamp The creationTimestamp to set.
     */
    public void setCreationTimestamp(Date creationTimestamp);

}
