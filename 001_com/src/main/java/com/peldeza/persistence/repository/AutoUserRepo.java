/*
 * Spring Data MongoDB repository for User documents keyed by String ids, offering derived
 * single-result finders, QueryDSL predicate queries and the UserRepoDynamic methods. By the Spring
 * Data Impl-suffix convention, AutoUserRepoImpl supplies those methods. JaVers audits its writes.
 */
package com.peldeza.persistence.repository;

import com.peldeza.persistence.domain.User;
import com.peldeza.stepsdsl.UserRepoDynamic;

import org.javers.spring.annotation.JaversSpringDataAuditable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;
import org.springframework.data.repository.query.Param;

@JaversSpringDataAuditable
public interface AutoUserRepo extends MongoRepository<User, String>, QueryDslPredicateExecutor<User>, UserRepoDynamic {
    /**
     * Each single-User finder returns null when nothing matches and fails with an
     * incorrect-result-size error when several documents match.
     */
    User findByEmail(@Param("email") String email);
    User findByEmailIgnoreCase(@Param("email") String email);
    User findByUid(@Param("uid") String uid);

    User findByFirstname(@Param("firstname")  String firstname);
    User findById(@Param("id")  String id);
    User findByUserName(@Param("userName")  String userName);
}
