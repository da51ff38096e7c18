/*
 * Records which user name belongs to which named instance in a MongoDB document, together with the
 * Java class name of the object.
 */
package com.peldeza.persistence.domain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class UserAccount {
    private static final Logger log = LoggerFactory.getLogger(UserAccount.class);

    /**
     * getClass() gives the runtime class, so a subclass records its own name, and this initializer
     * runs before the constructor body that logs it.
     */
    protected String accountType = this.getClass().getName();
    private String userName;
    private String instanceName;

    public UserAccount() {
        log.info("created UserAccount: " + accountType);
    }

    public String getAccountType() {
        return accountType;
    }


    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getInstanceName() {
        return instanceName;
    }
}
