package com.googlecode.elvora;

import com.googlecode.elvora.clues.types.DynamicLengthType;
import com.googlecode.elvora.clues.types.StaticLengthType;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Writes the fields of an object to the stream in the form that InputProcessor loads them from.
 * getResult reports errors recorded during saving.
 */
public class OutputProcessor extends Processor
{
    private OutputStream outputStream = null;
    
    public OutputProcessor(OutputStream outputStream, Object savedObject)
    {
        super(savedObject);
        this.outputStream = outputStream;
    }
    
    @Override
    protected void onPrimitiveField(Field field, BinaryType asType)
    {
        save(valueOf(field),asType);
    }
    
    @Override
    protected void onObjectField(Field field, Class<?> asClass)
    {
        save(valueOf(field),BinaryType.OBJECT);
    }
    
    @Override
    protected void onPrimitiveArray(Field field, int length, BinaryType asType)
    {
        saveArray(valueOf(field),length,asType);
    }
    
    @Override
    protected void onObjectArray(Field field, int length, Class<?> asClass)
    {
        saveArray(valueOf(field),length,BinaryType.OBJECT);
    }
    
    @Override
    protected void onStaticallyConvertedField(Field field, StaticLengthType staticLengthType)
    {
        write(staticLengthType.toByteArray(valueOf(field)));
    }
    
    @Override
    protected void onDynamicallyConvertedField(Field field, DynamicLengthType dynamicLengthType)
    {
        write(dynamicLengthType.toByteArray(valueOf(field)));
    }
    
    /**
     * Length 0 saves the whole array. The item listener may move the index as on loading.
     */
    private void saveArray(Object array, int length, BinaryType asType)
    {
        if (length==0)
        length = Array.getLength(array);
        
        for (int i=0; i<length; i=annotationParser.callItemPostReadListener(i,ListenerTarget.OUTPUT), ++i)
        save(Array.get(array,i),asType);
    }
    
    /**
     * A number is written in the given type; with OBJECT the value is saved as a nested object.
     */
    private void save(Object value, BinaryType asType)
    {
        if (asType!=BinaryType.OBJECT)
        write(asType.toByteArray(((Number)value).longValue()));
        else
        {
            try
            {
                JAWB.saveTo(outputStream,value);
            } catch (IOException thrown)
            {
                setError(thrown);
                kill();
            }
        }
    }
    
    private void write(byte[] bytes)
    {
        try
        {
            outputStream.write(bytes);
        } catch (IOException thrown)
        {
            setError(thrown);
            kill();
        }
    }
    
    private Object valueOf(Field field)
    {
        try
        {
            return field.get(processedObject);
        } catch (IllegalAccessException thrown)
        {   //this should not be thrown when running properly
            throw new RuntimeException("Internal error: Field could not be read due to access policy.",thrown);
        }
    }
}
