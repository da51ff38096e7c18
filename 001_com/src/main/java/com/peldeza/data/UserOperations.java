package com.peldeza.data;

import com.peldeza.persistence.domain.User;

import java.util.List;

/**
 * A way of storing users and reading them back with the source data connected to them.
 */
public interface UserOperations {
    String getDatabaseName();

    void setDatabaseName(String databaseName);

    /**
     * @param collectionList names of the source collections whose documents link to the user by userid
     * @param firstname      firstname of the user
     * @return the user with the linked documents under userSourceMap, or null when none has that firstname
     */
    User createAggregateUserByFirstname(List<String> collectionList, String firstname);

    /**
     * @return the user with its connected fragments filled in
     */
    User populateConnected(User connectedUser);
}
