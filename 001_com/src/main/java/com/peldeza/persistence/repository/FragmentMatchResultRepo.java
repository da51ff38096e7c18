/*
 * Spring Data MongoDB repository for FragmentMatchResult documents keyed by String ids, with
 * derived list finders by userName and by id.
 */
package com.peldeza.persistence.repository;

import com.peldeza.stepsdsl.FragmentMatchResult;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface FragmentMatchResultRepo extends MongoRepository<FragmentMatchResult, String> {

    List<FragmentMatchResult> findByUserName(String userName);

    List<FragmentMatchResult> findAllById(String id);
}
