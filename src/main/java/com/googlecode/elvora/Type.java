package com.googlecode.elvora;

/**
 * The integer field types that numbers are kept in, each with its width in bytes.
 */
public enum Type
{
    BYTE(byte.class,1)
    {
        public Object castFromLong(long value)
        {
            return (byte)value;
        }
    },
    SHORT(short.class,2)
    {
        public Object castFromLong(long value)
        {
            return (short)value;
        }
    },
    INT(int.class,4)
    {
        public Object castFromLong(long value)
        {
            return (int)value;
        }
    },
    LONG(long.class,8)
    {
        public Object castFromLong(long value)
        {
            return value;
        }
    };
    
    private Class<?> fieldType = null;
    private int length = 0;
    
    private Type(Class<?> fieldType, int length)
    {
        this.fieldType = fieldType;
        this.length = length;
    }
    
    /**
     * A value too wide for the type keeps its lowest bits, so an unsigned 200 in a byte reads -56.
     */
    public abstract Object castFromLong(long value);
    
    /**
     * The lowest bytes of the value, most significant first: INT gives 0x12345678 as 12 34 56 78.
     */
    public byte[] toByteArray(long value)
    {
        byte[] bytes = new byte[this.length];
        for (int i=bytes.length-1; i>=0; --i, value>>=8)
        bytes[i] = (byte)value;
        return bytes;
    }
    
    public static Type getTypeOf(Class<?> fieldType)
    {
        for (Type type : values())
        if (type.fieldType==fieldType)
        return type;
        
        throw new RuntimeException(new StringBuilder("A number can not be kept in a field of type ")
            .append(fieldType.getName()).append(".").toString());
    }
}
