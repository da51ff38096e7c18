/*
 * Groovy Script base class that gives scripts two user helpers: adjustName returns the last name
 * with ", III" appended and leaves the user unchanged, while smithTheThird overwrites the last
 * name.
 */
package com.peldeza.attributes;

import com.peldeza.persistence.domain.User;

import groovy.lang.Script;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AttributesBaseClass extends Script {
	private static final Logger log = LoggerFactory.getLogger(AttributesBaseClass.class);

	String adjustName(User user) {
		return user.getLastname()+", III";
	}

	void smithTheThird(User user) {
		user.setLastname("Smith, III");
	}
}
