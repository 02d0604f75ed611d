package com.quateren.domain.model;

/**
 * Adds a user name to the object ID and entity name inherited from IEntity.
 */
public interface IUserEntity extends IEntity {

    /**
     * Get the user name for his entity
     * @return String
     */
    public String getUserName();

    /**
     * Set the user name for this entity
     * @param userName the user name
     */
    public void setUserName(String userName);
}
