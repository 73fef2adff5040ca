/*
 * Fills a newly constructed object from an input stream as the Processor callbacks are invoked.
 * The constructor builds the target through newInstance, passing any injected values to a matching
 * constructor, and only then hands it to the superclass. Each on* method reads the bytes for one
 * field from the shared stream and stores the result into processedObject by reflection, so the
 * order of the callbacks is the order of the bytes. Nested objects recurse through JAWB.loadFrom
 * on the same stream. IOException is recorded with setError followed by kill; other failures
 * become RuntimeException.
 */
package com.googlecode.elvora;

import com.googlecode.elvora.clues.types.DynamicLengthType;
import com.googlecode.elvora.clues.types.StaticLengthType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class InputProcessor extends Processor
{
    private InputStream inputStream = null;
    
    /**
     * newInstance is static because it must run inside the super call, before this object exists;
     * inputStream is assigned only afterwards.
     */
    public InputProcessor(InputStream inputStream, Class<?> toClass, AnnotationParser.RTFieldBean... injectedValues)
    {
        super(newInstance(toClass,injectedValues));
        this.inputStream = inputStream;
    }
    
    /**
     * Parameter types come from the declared field types in each RTFieldBean, so an int field
     * makes the lookup seek an int parameter, and Constructor.newInstance unboxes the Integer
     * value. No injected values means the no-argument constructor is looked up.
     */
    protected static Object newInstance(Class<?> toClass, AnnotationParser.RTFieldBean... injectedValues)
    {
        try
        {
            Class<?> paramTypes[] = new Class<?>[injectedValues.length];
            Object paramValues[] = new Object[injectedValues.length];
            
            //obtain types and values for injected values
            for (int i=0; i<injectedValues.length; ++i)
            {
                paramTypes[i] = injectedValues[i].getFieldType();
                paramValues[i] = injectedValues[i].getFieldValue();
            }
            //get constructor to be called
            Constructor<?> constructor = toClass.getDeclaredConstructor(paramTypes);
            //disable argument check/evaluate for allowing access to private constructors
            constructor.setAccessible(true);
            
            //instantiate class using this constructor and injected values
            return constructor.newInstance(paramValues);
        } catch (NoSuchMethodException thrown)
        {
            throw new RuntimeException("Invalid injection: Constructor meeting given criteria could not be found.",thrown);
        } catch (SecurityException|IllegalAccessException thrown)
        {
            throw new RuntimeException("Invalid injection: Access policy violation.",thrown);
        } catch (InstantiationException thrown)
        {
            throw new RuntimeException("Invalid injection: Could not instantiate an abstract class.",thrown);
        } catch (IllegalArgumentException thrown)
        {   //this should never happen when running properly                
            throw new RuntimeException("Internal error: Invalid argument has been passed while trying to instantiate object with injected arguments",thrown);
        } catch (InvocationTargetException thrown)
        {
            throw new RuntimeException("Invalid injection: Constructor has thrown an exception.",thrown);
        }
        
    }
    
    /**
     * Reads the number in the width given by asType, then converts it through Type to the field's
     * own Java type before setting it.
     */
    @Override
    protected void onPrimitiveField(Field field, BinaryType asType)
    {
        try
        {
            long longValue = asType.loadNumericValue(inputStream);
            Object converted = Type.getTypeOf(field.getType()).castFromLong(longValue);
            field.set(processedObject,converted);
        } catch (IOException thrown)
        {
            setError(thrown);
            kill();
        } catch (IllegalArgumentException thrown)
        {
            throw new RuntimeException("Internal error: An invalid argument has been passed while trying to set a field.",thrown);
        } catch (IllegalAccessException thrown)
        {   //this should not be thrown when running properly
            throw new RuntimeException("Internal error: Field could not be set due to access policy.",thrown);
        }
    }
    
    /**
     * The nested object is loaded from the current stream position. Its injected values come from
     * the current field's SetInjection, so they are read from fields of the enclosing object.
     */
    @Override
    protected void onObjectField(Field field, Class<?> asClass)
    {
        try
        {
            Object createdObject = JAWB.loadFrom(inputStream,asClass,annotationParser.getInjectedValues());
            field.set(processedObject,createdObject);
        } catch (IllegalArgumentException thrown)
        {
            throw new RuntimeException("Internal error: An invalid argument has been passed while trying to set a field.",thrown);
        } catch (IllegalAccessException thrown)
        {   //this should not be thrown when running properly
            throw new RuntimeException("Internal error: Field could not be set due to access policy.",thrown);
        } catch (IOException thrown)
        {
            setError(thrown);
            kill();
        }
    }
    
    @Override
    protected void onPrimitiveArray(Field field, int length, BinaryType asType)
    {
        try
        {   //in this case, annotation dimension mismatches field type
            if (!field.getType().isArray())
            throw new RuntimeException(new StringBuilder("Field ")
                .append(field.getName())
                .append(" is requested to be loaded as an array, but it has different type.").toString());
            
            if (length<0)
            throw new RuntimeException(new StringBuilder("Field ")
                .append(field.getName())
                .append(" is requested to be loaded as an array of negative length.").toString());
            
            // A length of 0 is replaced by the stream's available() count.
            if (length==0)
            length = inputStream.available();
            
            //instantiate an array of certain format; it grows as items are actually loaded
            Object array = Array.newInstance(field.getType().getComponentType(),Math.min(length,inputStream.available()));
            
            // After each item the listener may replace i, then i is incremented. Returning i
            // unchanged moves to the next slot; returning 5 at i=2 continues with i=6, leaving
            // slots 3 to 5 at their default value.
            for (int i=0; i<length; i=annotationParser.callItemPostSetListener(i,ListenerTarget.INPUT), ++i)
            {   //load each item and convert it to the component type of the array
                long longValue = asType.loadNumericValue(inputStream);
                Object converted = Type.getTypeOf(field.getType().getComponentType()).castFromLong(longValue);
                // Capacity starts at min(length, available) and grows on demand: with length 10
                // and 3 bytes available it is 3, becomes 6 at i=3 and 10 at i=6.
                array = growArray(array,i,length);
                Array.set(array,i,converted);
            }
            
            // If the listener skipped past the end, the array can still be shorter than length;
            // growing for index length-1 makes it exactly length long.
            if (Array.getLength(array)<length)
            array = growArray(array,length-1,length);
            
            //finally set field to be its loaded array
            field.set(processedObject,array);
        } catch (IOException thrown)
        {
            setError(thrown);
            kill();
        } catch (IllegalArgumentException thrown)
        {
            throw new RuntimeException("Internal error: An invalid argument has been passed while trying to set a field.",thrown);
        } catch (IllegalAccessException thrown)
        {   //this should not be thrown when running properly
            throw new RuntimeException("Internal error: Field could not be set due to access policy.",thrown);
        }
    }
    
    /**
     * Follows the same sequence as onPrimitiveArray, but each item is a nested object loaded
     * through JAWB.loadFrom with the current field's injected values.
     */
    @Override
    protected void onObjectArray(Field field, int length, Class<?> asClass)
    {
        try
        {
            if (!field.getType().isArray())
            throw new RuntimeException(new StringBuilder("Field ")
                .append(field.getName())
                .append(" is requested to be loaded as an array, but it has different type.").toString());
            
            if (length<0)
            throw new RuntimeException(new StringBuilder("Field ")
                .append(field.getName())
                .append(" is requested to be loaded as an array of negative length.").toString());
            
            if (length==0)
            length = inputStream.available();
            
            Object array = Array.newInstance(field.getType().getComponentType(),Math.min(length,inputStream.available()));
            
            for (int i=0; i<length; i=annotationParser.callItemPostSetListener(i,ListenerTarget.INPUT), ++i)
            {   //load every item from current array to newly created one
                Object createdObject = JAWB.loadFrom(inputStream,asClass,annotationParser.getInjectedValues());
                array = growArray(array,i,length);
                Array.set(array,i,createdObject);
            }
            
            if (Array.getLength(array)<length)
            array = growArray(array,length-1,length);
            
            field.set(processedObject,array);
        } catch (IOException thrown)
        {
            setError(thrown);
            kill();
        } catch (IllegalArgumentException thrown)
        {
            throw new RuntimeException("Internal error: An invalid argument has been passed while trying to set a field.",thrown);
        } catch (IllegalAccessException thrown)
        {   //this should not be thrown when running properly
            throw new RuntimeException("Internal error: Field could not be set due to access policy.",thrown);
        }
    }
    
    @Override
    protected void onStaticallyConvertedField(Field field, StaticLengthType staticLengthType)
    {
        try
        {
            // The buffer size is fixed by the converter's accepted length, whatever the field
            // holds. readNBytes keeps reading until the buffer is full or the stream ends.
            byte[] rawBytes = new byte[staticLengthType.getAcceptedLength()];
            // A short read is thrown as RuntimeException instead of going through setError and
            // kill. An accepted length of 0 reads nothing and succeeds.
            if (inputStream.readNBytes(rawBytes,0,rawBytes.length)<rawBytes.length)
            throw new RuntimeException("End of stream is reached, but loading has not been completed.");
            Object convertedValue = staticLengthType.fromByteArray(rawBytes);
            field.set(processedObject,convertedValue);
        } catch (IllegalArgumentException thrown)
        {
            throw new RuntimeException("Internal error: An invalid argument has been passed while trying to set a field (custom static converter)",thrown);
        } catch (IllegalAccessException thrown)
        {   //this should not be thrown when running properly
            throw new RuntimeException("Internal error: Field could not be set due to access policy (custom static converter).",thrown);
        } catch (IOException thrown)
        {
            setError(thrown);
            kill();
        }
    }
    
    @Override
    protected void onDynamicallyConvertedField(Field field, DynamicLengthType dynamicLengthType)
    {
        try
        {
            // The converter reads as many bytes as it needs from the stream itself, and the next
            // field starts wherever it stops.
            Object convertedValue = dynamicLengthType.fromByteArray(inputStream);
            field.set(processedObject,convertedValue);
        } catch (IllegalArgumentException thrown)
        {
            throw new RuntimeException("Internal error: An invalid argument has been passed while trying to set a field (custom dynamic converter)",thrown);
        } catch (IllegalAccessException thrown)
        {   //this should not be thrown when running properly
            throw new RuntimeException("Internal error: Field could not be set due to access policy (custom dynamic converter).",thrown);
        }
    }
    
    private static Object growArray(Object array, int index, int length)
    {   //enlarge array so that index fits, never beyond requested length
        int capacity = Array.getLength(array);
        if (index<capacity)
        return array;
        // Long arithmetic keeps index+1 and capacity*2 from overflowing int, and the min with
        // length fits back into int. An empty array asked for index 0 grows to 1.
        int newCapacity = (int)Math.min(length,Math.max(index+1L,capacity*2L));
        Object grown = Array.newInstance(array.getClass().getComponentType(),newCapacity);
        // Only the existing elements are copied; new slots keep the component type's default
        // value.
        System.arraycopy(array,0,grown,0,capacity);
        return grown;
    }
}
