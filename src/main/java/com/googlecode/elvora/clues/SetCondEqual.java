package com.googlecode.elvora.clues;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is processed only when the named field, loaded before this one, equals value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SetCondEqual
{
    String fieldName();
    
    long value();
}
