package com.googlecode.elvora.clues;

import com.googlecode.elvora.BinaryType;
import com.googlecode.elvora.clues.types.DynamicLengthType;
import com.googlecode.elvora.clues.types.StaticLengthType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Required on every field that is loaded or saved. An OBJECT field is a nested object unless it
 * names a custom converter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SetType
{
    /**
     * Stands for "no custom converter"; it is never instantiated.
     */
    abstract class DefaultClass implements StaticLengthType, DynamicLengthType
    {
    }
    
    BinaryType type();
    
    Class<? extends StaticLengthType> staticLengthType() default DefaultClass.class;
    
    Class<? extends DynamicLengthType> dynamicLengthType() default DefaultClass.class;
}
