package com.googlecode.elvora.clues;

import com.googlecode.elvora.ListenerTarget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The named method (int index, ListenerTarget operation) is called after each item of an array
 * and returns the index to go on from. Without a name, field "length" calls
 * onItemPostVisitLength. The target tells whether it fires on loading, saving or both.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SetItemPostVisitListener
{
    String methodName() default "";
    
    ListenerTarget target() default ListenerTarget.ALL;
}
