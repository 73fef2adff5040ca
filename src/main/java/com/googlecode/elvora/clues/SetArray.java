package com.googlecode.elvora.clues;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is an array of the SetType type. An empty dynamicLength selects staticLength;
 * otherwise the named field, loaded before this one, holds the length. Length 0 loads as many
 * items as the stream reports available and saves the whole array.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SetArray
{
    int staticLength() default 0;
    
    String dynamicLength() default "";
}
