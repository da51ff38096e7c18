/*
 * Spring Data MongoDB repository for UserFragment documents that JaVers audits. It finds fragments
 * by userName, id, userid and instanceName, alone or paired, and supports counting and deleting by
 * those fields.
 */
package com.peldeza.persistence.repository;

import com.peldeza.stepsdsl.UserFragment;

import java.util.List;
import java.util.Optional;

import org.javers.spring.annotation.JaversSpringDataAuditable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

@JaversSpringDataAuditable
public interface UserFragmentRepo extends MongoRepository<UserFragment, String> {
    UserFragment findByUserName(String userName);

    Optional<UserFragment> findById(String id);

    /**
     * An explicit JSON query binds the first argument to the 'id' field instead of deriving the
     * query from the method name.
     */
    @Query("{ 'id' : ?0 }")
    UserFragment findUserFragmentById(String id);

    List<UserFragment> findByUserid(String id);

    /**
     * Single-result finders return null on no match and fail when more than one document matches.
     */
    UserFragment findByIdAndInstanceName(String id,String instanceName);

    /**
     * Counts the stored fragments for one instance name. The result is zero when there are none.
     */
    Long countByInstanceName(String name);

    UserFragment findByUserNameAndInstanceName(String userName, String instanceName);

    List<UserFragment> findByInstanceName(String instanceName);

    /**
     * This derived delete removes every document matching both fields, and nothing when none
     * match.
     */
    void deleteByUserNameAndInstanceName(String userName,String instanceName);
}
