package com.googlecode.elvora;

import com.googlecode.elvora.clues.types.DynamicLengthType;
import com.googlecode.elvora.clues.types.StaticLengthType;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Walks the fields declared on the processed object's class in declaration order and hands each
 * field that is to be set to the on... method that its annotations select. Subclasses load or save
 * the field there and record stream errors with setError.
 */
public abstract class Processor
{
    /**
     * Shared by all processors, so every field using a converter class shares one instance.
     */
    private static ConverterFactory converterFactory = new ConverterFactory();
    
    protected Object processedObject = null;
    protected AnnotationParser annotationParser = null;
    
    private Exception error = null;
    private boolean killed = false;
    
    public Processor(Object processedObject)
    {
        this.processedObject = processedObject;
        this.annotationParser = new AnnotationParser(processedObject);
    }
    
    protected void process()
    {
        for (Field field : this.processedObject.getClass().getDeclaredFields())
        {   //conditions, lengths and listeners see the fields processed before this one
            field.setAccessible(true);
            this.annotationParser.setField(field);
            if (!this.annotationParser.isToSet())
            continue;
            
            this.annotationParser.callPreVisitListener();
            dispatch(field);
            if (this.killed)
            return;
            this.annotationParser.callPostVisitListener();
        }
    }
    
    private void dispatch(Field field)
    {
        if (this.annotationParser.isArray())
        {
            if (this.annotationParser.isPrimitiveValue())
            onPrimitiveArray(field,this.annotationParser.getArrayLength(),this.annotationParser.getPrimitiveType());
            else
            onObjectArray(field,this.annotationParser.getArrayLength(),field.getType().getComponentType());
        }
        else if (this.annotationParser.isPrimitiveValue())
        onPrimitiveField(field,this.annotationParser.getPrimitiveType());
        else if (this.annotationParser.isCustomStaticType())
        onStaticallyConvertedField(field,
            (StaticLengthType)converterFactory.getInstance(this.annotationParser.getStaticType()));
        else if (this.annotationParser.isCustomDynamicType())
        onDynamicallyConvertedField(field,
            (DynamicLengthType)converterFactory.getInstance(this.annotationParser.getDynamicType()));
        else
        onObjectField(field,field.getType());
    }
    
    protected void setError(Exception error)
    {
        this.error = error;
    }
    
    protected Exception getError()
    {
        return this.error;
    }
    
    protected boolean hasError()
    {
        return this.error!=null;
    }
    
    /**
     * Stops the walk after the current field.
     */
    protected void kill()
    {
        this.killed = true;
    }
    
    /**
     * A recorded IOException is rethrown as it is. Any other recorded error is wrapped in
     * RuntimeException.
     */
    protected Object getResult() throws IOException
    {
        if (!hasError())
        return processedObject;
        else if (getError() instanceof IOException)
        throw (IOException)getError();
        else
        throw new RuntimeException("Unknown error has occurred.",getError());
    }
    
    protected abstract void onPrimitiveField(Field field, BinaryType asType);
    
    protected abstract void onObjectField(Field field, Class<?> asClass);
    
    protected abstract void onPrimitiveArray(Field field, int length, BinaryType asType);
    
    protected abstract void onObjectArray(Field field, int length, Class<?> asClass);
    
    protected abstract void onStaticallyConvertedField(Field field, StaticLengthType staticLengthType);
    
    protected abstract void onDynamicallyConvertedField(Field field, DynamicLengthType dynamicLengthType);
}
