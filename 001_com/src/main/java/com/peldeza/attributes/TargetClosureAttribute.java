/*
 * Field annotation kept at runtime that names a target and an attribute name, both empty by
 * default.
 */
package com.peldeza.attributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TargetClosureAttribute {
	String target() default "";
	String attributeName() default "";
}
