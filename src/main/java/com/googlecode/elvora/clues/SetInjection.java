package com.googlecode.elvora.clues;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The nested object is built by its constructor whose parameters match the types of the named
 * fields of the outer object, in this order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SetInjection
{
    String[] fields();
}
