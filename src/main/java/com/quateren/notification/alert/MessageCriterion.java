package com.quateren.notification.alert;

/**
 * Class to represent a criteria for querying messages 
 */
public class MessageCriterion {
    
    /**
     * A raw SQL condition, used as given.
     */
    String whereClause;
    
    /**
     * Constructor, to take the criterion to select messages
     * @param whereClause SQL condition selecting the messages
     */
    public MessageCriterion(String whereClause) {
        this.whereClause = whereClause;
    }
    
    public String getWhereClause() {
        return whereClause;
    }
    
    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    /**
     * Selects email messages whose type and name are not processing-disabled ('P' or 'A'). This
     * SQL matches status values by exact case, unlike the Java checks.
     */
    public static MessageCriterion getEnabledEmailMessageCriterion() {
        return new MessageCriterion("method='email' and (alerttypeid, messagename) in "+
                              " (select alerttypeid, messagename from arafalerttype " +
                "where disabledstatus not in ('P', 'A'))");
    }
}
