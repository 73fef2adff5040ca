package com.googlecode.elvora;

import java.io.IOException;
import java.io.InputStream;

/**
 * Numeric types are read big-endian, most significant byte first, and returned as non-negative
 * longs.
 */
public enum BinaryType
/*  Since we are dealing with a byte stream, all numeric types are of little interest to us.
    For easier marshaling, all standard numeric types are replaced with simulated unsigned */    
{
    OBJECT
    {   //when OBJECT type is given, further processing is required
        public long loadNumericValue(InputStream inputStream)
        {   //this method should never get called when OBJECT type is being processed
            throw new UnsupportedOperationException();
        }
        
        public byte[] toByteArray(long value)
        {   //this method should never get called when OBJECT type is being processed
            return null;
        }
    },
    UINT_8
    {
        public long loadNumericValue(InputStream inputStream) throws IOException
        {
            return nextByte(inputStream);
        }
        
        public byte[] toByteArray(long value)
        {
            return Type.BYTE.toByteArray(value);
        }
    },
    UINT_16
    {
        public long loadNumericValue(InputStream inputStream) throws IOException
        {
            // Java evaluates operands left to right, so the first byte read is the high byte: 0x12
            // then 0x34 gives 0x1234.
            return (nextByte(inputStream)<<8) + nextByte(inputStream);
        }
        
        public byte[] toByteArray(long value)
        {
            return Type.SHORT.toByteArray(value);
        }
    },
    UINT_32
    {
        public long loadNumericValue(InputStream inputStream) throws IOException
        {   //widen before shifting so the top byte does not turn the value negative
            // For example, a first byte 0xFF shifted as int would go negative; widened, it gives
            // 4278190080. The lower three terms stay below 2^24, so int arithmetic is enough for
            // them.
            return  ((long)nextByte(inputStream)<<24) +
                    (nextByte(inputStream)<<16) +
                    (nextByte(inputStream)<<8) +
                    nextByte(inputStream);
        }
        
        public byte[] toByteArray(long value)
        {
            return Type.INT.toByteArray(value);
        }
    };
    
    private static int nextByte(InputStream inputStream) throws IOException
    {
        // End of stream becomes a RuntimeException, not an IOException, so callers that only catch
        // IOException let it through.
        int value = inputStream.read();
        if (value==-1) //this should never happen at proper run
        throw new RuntimeException("End of stream is reached, but loading has not been completed."); 
        return value;
    }
    
    public abstract long loadNumericValue(InputStream inputStream) throws IOException;
    
    public abstract byte[] toByteArray(long value);
}
