package com.googlecode.elvora;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads annotated objects from a binary stream and saves them back.
 */
public class JAWB
{
    /**
     * Builds a new object of the class, through the constructor that the injected values select,
     * and loads its fields from the stream.
     */
    public static <T> T loadFrom(InputStream inputStream, Class<T> toClass, AnnotationParser.RTFieldBean... injectedValues)
    throws IOException
    {
        InputProcessor processor = new InputProcessor(inputStream,toClass,injectedValues);
        processor.process();
        return toClass.cast(processor.getResult());
    }
    
    public static void saveTo(OutputStream outputStream, Object savedObject) throws IOException
    {
        OutputProcessor processor = new OutputProcessor(outputStream,savedObject);
        processor.process();
        processor.getResult();
    }
}
