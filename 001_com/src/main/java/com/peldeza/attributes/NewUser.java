/*
 * Method annotation kept at runtime, with an optional target string that is empty by default.
 */
package com.peldeza.attributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NewUser {
	String target() default "";
}
