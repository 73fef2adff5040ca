/*
 * Answers, field by field, whether and how one field of a given object is to be processed, by
 * reading that field's annotations and reflecting on the object that owns it. The constructor
 * fixes the object and its class. setField must then be called for each field: it caches that
 * field's annotations and builds its table of comparison conditions. Every other query reads those
 * cached values, so before the first setField every annotation is still null. isToSet,
 * getArrayLength and getInjectedValues read sibling fields or call methods of the same object. The
 * listener methods invoke methods declared on the object's class, and reflective failures are
 * wrapped in RuntimeException.
 */
package com.googlecode.elvora;

import com.googlecode.elvora.clues.SetArray;
import com.googlecode.elvora.clues.SetCondBigger;
import com.googlecode.elvora.clues.SetCondEqual;
import com.googlecode.elvora.clues.SetCondLesser;
import com.googlecode.elvora.clues.SetCondNotEqual;
import com.googlecode.elvora.clues.SetCondition;
import com.googlecode.elvora.clues.SetIgnored;
import com.googlecode.elvora.clues.SetInjection;
import com.googlecode.elvora.clues.SetItemPostVisitListener;
import com.googlecode.elvora.clues.SetPostVisitListener;
import com.googlecode.elvora.clues.SetPreVisitListener;
import com.googlecode.elvora.clues.SetType;
import com.googlecode.elvora.clues.types.DynamicLengthType;
import com.googlecode.elvora.clues.types.StaticLengthType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class AnnotationParser
{
    /**
     * Each constant ties one comparison annotation to a test of a named field's current value, as
     * lhs, against the annotation's constant, as rhs. getConditionsOf collects the constants whose
     * annotation is present on a field, and evaluate runs one of them against the object.
     */
    protected enum Condition
    {
        EQUAL(SetCondEqual.class)
        {
            @Override
            protected boolean compare(long lhs, long rhs)
            {
                if (lhs==rhs)
                return true;
                else
                return false;
            }
        },
        NOT_EQUAL(SetCondNotEqual.class)
        {
            @Override
            protected boolean compare(long lhs, long rhs) {
                if (lhs!=rhs)
                return true;
                else
                return false;
            }
        },
        BIGGER(SetCondBigger.class)
        {
            @Override
            protected boolean compare(long lhs, long rhs) {
                // With the field value as lhs and the constant as rhs, a field holding 5 under a
                // constant of 3 yields true, and a field holding 3 yields false.
                if (lhs>rhs)
                return true;
                else
                return false;
            }
        },
        LESSER(SetCondLesser.class)
        {
            @Override
            protected boolean compare(long lhs, long rhs) {
                if (lhs<rhs)
                return true;
                else
                return false;
            }
        };
        
        /**
         * Set once per constant by the constructor; getConditionsOf uses it to probe a field for
         * the matching annotation.
         */
        private Class<? extends Annotation> annotationType = null;
        
        private Condition(Class<? extends Annotation> annotationType)
        {
            this.annotationType = annotationType;
        }
        
        private Class<? extends Annotation> getAnnotationType()
        {
            return this.annotationType;
        }
        
        /**
         * Implemented by each constant; evaluate passes the field's run-time value first and the
         * annotation constant second.
         */
        protected abstract boolean compare(long lhs, long rhs);
        
        /**
         * Looks up this constant's annotation in the table, reads its fieldName and value elements
         * reflectively, and compares the named field of parsedObject against value; parsedField is
         * not consulted. Any failure gives false rather than an exception: no entry for this
         * constant, a missing field or a non-numeric field.
         */
        public boolean evaluate(Hashtable<Condition,Object> conditions, Object parsedObject, Field parsedField)
        {
            try
            {
                Object annotation = conditions.get(this);
                
                String fieldName = annotationGetFieldName(annotation);
                long constantValue = annotationGetValue(annotation);
                long runtimeValue = getValueOfField(parsedObject,fieldName);
                
                return compare(runtimeValue,constantValue);
            } catch (Exception thrown)
            {
                return false;
            }
        }
        
        private Object annotationCall(Object annotation, String methodName) throws Exception
        {
            // Calls the annotation element by name through the annotation instance's own class, so
            // the same code serves all four annotation types without a shared interface.
            return annotation.getClass().getDeclaredMethod(methodName)
                        .invoke(annotation);
        }
        
        private String annotationGetFieldName(Object annotation) throws Exception
        {
            
            return (String)annotationCall(annotation,"fieldName");
        }
        
        private long annotationGetValue(Object annotation) throws Exception
        {
            // The element result arrives boxed, and the cast requires a Long: an element declared
            // with another type fails here, so the condition evaluates to false.
            return (Long)annotationCall(annotation,"value");
        }
        
        private long getValueOfField(Object object, String fieldName) throws Exception
        {

            Class<?> objectClass = object.getClass();
            // Only fields declared directly on the object's class are found, not inherited ones.
            // setAccessible lets private fields be read.
            Field requiredField = objectClass.getDeclaredField(fieldName);
            requiredField.setAccessible(true);
            
            // Any Number subtype is converted through longValue, so an int field holding 7
            // compares as 7L. A String or Boolean field throws here, and the condition is false.
            return ((Number)requiredField.get(object)).longValue();
        }
        
        /**
         * Builds a new table for one field, with an entry only for each condition annotation
         * actually present; a field with none yields an empty table.
         */
        public static Hashtable<Condition,Object> getConditionsOf(Field parsedField)
        {
            Hashtable<Condition,Object> conditions = new Hashtable<Condition,Object>();
            
            for (Condition conditionType : values())
            {
                Class<? extends Annotation> annotationType = conditionType.getAnnotationType();
                Annotation annotation = parsedField.getAnnotation(annotationType);
                
                if (annotation!=null)
                conditions.put(conditionType,annotation);
            }
            
            return conditions;
        }
    }
    
    /**
     * Target object and its class stay fixed for the parser's life, while parsedField changes with
     * each setField call.
     */
    private Object parsedObject = null;
    private Class<?> parsedClass = null;
    private Field parsedField = null;
    
    /**
     * Cached annotations of the current field; each is null when the field lacks it, and the query
     * methods test for that.
     */
    private SetIgnored paramSetIgnored = null;
    private SetType paramSetType = null;
    private SetArray paramSetArray = null;
    private SetCondition paramSetCondition = null;
    private SetInjection paramSetInjection = null;
    private SetPreVisitListener paramSetPreVisitListener = null;
    private SetPostVisitListener paramSetPostVisitListener = null;
    private SetItemPostVisitListener paramSetItemPostVisitListener = null;
    
    /**
     * Condition annotations of the current field, replaced wholesale by setField.
     */
    private Hashtable<Condition,Object> conditions = new Hashtable<Condition,Object>();
    
    /**
     * Pairs a field's declared type with its current value. The constructor lookup in
     * InputProcessor can then use the declared type, for example int.class, rather than the class
     * of the boxed Integer the value arrives as.
     */
    public class RTFieldBean
    {
        private Class<?> fieldType = null;
        private Object fieldValue = null;
        
        public RTFieldBean(Class<?> fieldType, Object fieldValue)
        {
            this.fieldType = fieldType;
            this.fieldValue = fieldValue;
        }
        
        public Class<?> getFieldType()
        {
            return this.fieldType;
        }
        
        public Object getFieldValue()
        {
            return this.fieldValue;
        }
    }
    
    /**
     * The object must be non-null, since its class is taken at once.
     */
    public AnnotationParser(Object parsedObject)
    {   //set object to be parsed as well as its class
        this.parsedObject = parsedObject;
        this.parsedClass = parsedObject.getClass();
    }
    
    public void setField(Field parsedField)
    {   //update field to be parsed; scan for all actual annotations
    	this.parsedField = parsedField;
        
        // Every annotation is read again here, so a value left from the previous field is
        // overwritten with null when the new field lacks it.
        this.paramSetIgnored = this.parsedField.getAnnotation(SetIgnored.class);
        this.paramSetType = this.parsedField.getAnnotation(SetType.class);
        this.paramSetArray = this.parsedField.getAnnotation(SetArray.class);
        this.paramSetCondition = this.parsedField.getAnnotation(SetCondition.class);
        this.paramSetInjection = this.parsedField.getAnnotation(SetInjection.class);
        this.paramSetPreVisitListener = this.parsedField.getAnnotation(SetPreVisitListener.class);
        this.paramSetPostVisitListener = this.parsedField.getAnnotation(SetPostVisitListener.class);
        this.paramSetItemPostVisitListener = this.parsedField.getAnnotation(SetItemPostVisitListener.class);
        
        this.conditions = Condition.getConditionsOf(this.parsedField);
    }
    
    public boolean isToSet()
    {   //field is not to be set if it is explicitly forbidden or missing required parameters or metalanguage conditions are not met
        // A field without SetType is never set, and SetIgnored overrides everything else,
        // conditions included.
        if ((this.paramSetType==null) || (this.paramSetIgnored!=null))
        return false;
        else
        {   //complex condition takes precedence over standard metalangage conditions
            if (this.paramSetCondition!=null)
            return evaluateComplexCondition();
            else    //if standard languages constructs give no relevant conditions, default condition is returned
            {
                // Only the one condition picked by getCondition is evaluated; with no condition
                // annotation the field is set.
                Condition condition = getCondition();
                if (condition!=null)
                return condition.evaluate(this.conditions,this.parsedObject,this.parsedField);
                else
                return true;
            }
        }
    }
    
    /**
     * A SetType field is either a single value or, with SetArray, an array, so isValue and isArray
     * are never both true; both are false without SetType.
     */
    public boolean isValue()
    {
        if ((this.paramSetType!=null) && (this.paramSetArray==null))
        return true;
        else
        return false;
    }
    
    public boolean isArray()
    {
        if ((this.paramSetType!=null) && (this.paramSetArray!=null))
        return true;
        else
        return false;
    }
    
    public boolean isPrimitiveValue()
    {   //field is of a primitive type if it packed as SetType annotation
        if ((this.paramSetType!=null) && (this.paramSetType.type()!=BinaryType.OBJECT))
        return true;
        else
        return false;
    }
    
    public boolean isObject()
    {   //field is of object type if it has SetType with type param set to object
        if ((this.paramSetType!=null) && (this.paramSetType.type()==BinaryType.OBJECT))
        return true;
        else
        return false;
    }
    
    /**
     * A custom converter is flagged by a staticLengthType or dynamicLengthType other than the
     * SetType.DefaultClass sentinel, and only for OBJECT fields. The two checks are independent,
     * so both can be true for one field.
     */
    public boolean isCustomStaticType()
    {
        if ((this.paramSetType!=null) && (this.paramSetType.type()==BinaryType.OBJECT) &&
            (this.paramSetType.staticLengthType()!=SetType.DefaultClass.class))
        return true;
        else
        return false;
    }
    
    public boolean isCustomDynamicType()
    {
        if ((this.paramSetType!=null) && (this.paramSetType.type()==BinaryType.OBJECT) &&
            (this.paramSetType.dynamicLengthType()!=SetType.DefaultClass.class))
        return true;
        else
        return false;
    }
    
    /**
     * Precondition: setField was given a SetType field, otherwise paramSetType is null and this
     * throws NullPointerException; the same holds for getDynamicType and getPrimitiveType.
     */
    public Class<? extends StaticLengthType> getStaticType()
    {
        return this.paramSetType.staticLengthType();
    }
    
    public Class<? extends DynamicLengthType> getDynamicType()
    {
        return this.paramSetType.dynamicLengthType();
    }
    
    public RTFieldBean[] getInjectedValues()
    {   //retrieve all fields to be injected to new object
        try
        {
            // The array size follows the names listed in SetInjection.fields(). Without
            // SetInjection the array is empty and returned at once, which makes InputProcessor
            // look up a no-argument constructor.
            RTFieldBean injectedValues[] = new RTFieldBean[
                (this.paramSetInjection!=null)?
                (this.paramSetInjection.fields().length):(0)];
            
            if (injectedValues.length==0)
            return injectedValues;
            
            //obtain field type and value for each injected field
            for (int i=0; i<injectedValues.length; ++i)
            {   //disable argument check/evaluate to allow access to private stuff
                // Names are resolved on the object's own class only, and the listed order is kept.
                // The receiving constructor must therefore declare its parameters in the same
                // order, with exactly these declared types.
                Field field = parsedClass.getDeclaredField(this.paramSetInjection.fields()[i]);
                field.setAccessible(true);
                //wrap field value in proper bean
                injectedValues[i] = new RTFieldBean(field.getType(),field.get(this.parsedObject));
            }
            
            return injectedValues;
        } catch (IllegalAccessException|SecurityException thrown)
        {
            throw new RuntimeException("Injection error: Access policy violation.",thrown);
        } catch (IllegalArgumentException thrown)
        {   //this should never happen when running properly
            throw new RuntimeException("Internal error: Invalid argument has been passed while obtaining values to be injected.",thrown);
        } catch (NoSuchFieldException thrown)
        {
            throw new RuntimeException("Injection error: Field to be injected does not exist.",thrown);
        }
    }
    
    /**
     * Precondition: the current field carries SetArray. An empty dynamicLength selects the fixed
     * staticLength. Otherwise the named sibling field supplies the count at the moment of the
     * call, for example a count field already read from the stream.
     */
    public int getArrayLength()
    {
        if (paramSetArray.dynamicLength().length()==0)
        return paramSetArray.staticLength();
        else
        {
            try
            {   //disable argument check/evaluate to allow access to private stuff
                // Like the condition lookup, this finds only fields declared directly on the
                // object's class.
                Field requiredField = parsedClass.getDeclaredField(paramSetArray.dynamicLength());
                requiredField.setAccessible(true);
                //requested field is supposed to contain the length of array
                //therefore, it should be an integer type
                Object value = requiredField.get(parsedObject);
                //since requested value is integer type, it is supposed
                //to derive from number, so this is safe
                return ((Number)value).intValue();
            } catch (NoSuchFieldException thrown)
            {
                throw new RuntimeException("Length of array is proclaimed to be found in the field which does not exists.",thrown);
            } catch (SecurityException|IllegalAccessException thrown)
            {
                throw new RuntimeException("Length of array is proclaimed to be found in the field which is not accessible.",thrown);
            } catch (IllegalArgumentException thrown)
            {   //this should never happen
                throw new RuntimeException("JAWB internal error: Application has passed an invalid argument while trying to read a field with length of array.",thrown);
            }
        }
    }
    
    /**
     * Returns a condition present on the current field, or null when the table is empty.
     */
    private Condition getCondition()
    {
        for (Condition condition : conditions.keySet())
        if (conditions.get(condition)!=null)
        return condition;
        
        return null;
    }
    
    protected BinaryType getPrimitiveType()
    {
        return paramSetType.type();
    }
    
    /**
     * The method named by SetCondition is called with no arguments, and its result is cast to
     * Boolean, so it must return boolean. Any other return type ends in ClassCastException, which
     * these handlers do not catch.
     */
    private boolean evaluateComplexCondition()
    {
        try
        {   //conditional method must return boolean value
            return (Boolean)callMethod(this.paramSetCondition.methodName());
        } catch (IllegalAccessException|SecurityException thrown)
        {
            throw new RuntimeException("Conditional method could not be called due to access policy.",thrown);
        } catch (NoSuchMethodException thrown)
        {
            throw new RuntimeException("Required conditional method does not exist.",thrown);
        } catch (IllegalArgumentException thrown)
        {   //this should never happen if exception is thrown here
            throw new RuntimeException("Application has passed an invalid argument while trying to call a conditional method",thrown);
        } catch (InvocationTargetException thrown)
        {
            throw new RuntimeException("Conditional method has thrown an exception.",thrown);
        }
    }
    
    /**
     * Looks up a no-argument method declared on the object's class itself and makes it accessible,
     * so private methods work. It then invokes the method on parsedObject and leaves the result
     * and the checked exceptions to the caller.
     */
    private Object callMethod(String methodName)
    throws NoSuchMethodException,
    SecurityException,
    IllegalAccessException,
    IllegalArgumentException,
    InvocationTargetException
    {
            Method method = parsedClass.getDeclaredMethod(methodName);
            method.setAccessible(true);
            
            return method.invoke(parsedObject);
    }
    
    /**
     * Does nothing without SetPreVisitListener. An explicit methodName wins; otherwise the name is
     * derived from the field, so a field named length leads to a call of onPreVisitLength.
     */
    protected void callPreVisitListener()
    {
        try
        {
             if (this.paramSetPreVisitListener!=null)
             {
                 if (!this.paramSetPreVisitListener.methodName().isEmpty())
                 callMethod(this.paramSetPreVisitListener.methodName());
                 else
                 {   //method name is not provided; derive method name from field name and call it
                     String fieldName = this.parsedField.getName();
                     callMethod(new StringBuilder("onPreVisit")
                         .append(Character.toUpperCase(fieldName.charAt(0)))
                         .append(fieldName.substring(1)).toString());
                 }
             }
        } catch (NoSuchMethodException thrown)
        {
            throw new RuntimeException("PreVisitListener: Requested method could not be found.",thrown);
        } catch (SecurityException|IllegalAccessException thrown)
        {
            throw new RuntimeException("PreVisitListener: Requested method could not be called due to access policy.",thrown);
        } catch (IllegalArgumentException thrown)
        {   //this can be thrown if method is declared with some parameters
            //since its construction ensures this can not happen, this is internal error
            throw new RuntimeException("Internal error: An invalid argument has been passed while trying to invoke PreVisitListener.",thrown);
        } catch (InvocationTargetException thrown)
        {
            throw new RuntimeException("PreVisitListener: Invoked method has thrown an exception.",thrown);
        }
    }
    
    /**
     * Follows the rules of callPreVisitListener with the onPostVisit prefix, so a field named
     * count without methodName calls onPostVisitCount.
     */
    protected void callPostVisitListener()
    {
        try
        {
             if (this.paramSetPostVisitListener!=null)
             {
                 if (!this.paramSetPostVisitListener.methodName().isEmpty())
                 callMethod(this.paramSetPostVisitListener.methodName());
                 else
                 {   //method name is not provided; derive method name from field name and call it
                     String fieldName = this.parsedField.getName();
                     callMethod(new StringBuilder("onPostVisit")
                         .append(Character.toUpperCase(fieldName.charAt(0)))
                         .append(fieldName.substring(1)).toString());
                 }
             }
        } catch (NoSuchMethodException thrown)
        {
            throw new RuntimeException("PostVisitListener: Requested method could not be found.",thrown);
        } catch (SecurityException|IllegalAccessException thrown)
        {
            throw new RuntimeException("PostVisitListener: Requested method could not be called due to access policy.",thrown);
        } catch (IllegalArgumentException thrown)
        {   //this can be thrown if method is declared with some parameters
            //since its construction ensures this can not happen, this is internal error
            throw new RuntimeException("Internal error: An invalid argument has been passed while trying to invoke PostVisitListener.",thrown);
        } catch (InvocationTargetException thrown)
        {
            throw new RuntimeException("PostVisitListener: Invoked method has thrown an exception.",thrown);
        }
    }
    
    /**
     * Invokes the per-item listener with the current index and operation and returns the method's
     * int result as the new index; without SetItemPostVisitListener the index comes back
     * unchanged. Unlike the other listeners, the target method must take (int, ListenerTarget).
     */
    protected int callItemPostVisitListener(int index, ListenerTarget currentOperation)
    {
        try
        {
            if (this.paramSetItemPostVisitListener==null)
            return index;
            
            //if ItemPostVisitListener is present, method which name is either specified
            //or given after the field name should be called
            String methodName = "";
            
            if (!(this.paramSetItemPostVisitListener.methodName().isEmpty()))
            methodName = this.paramSetItemPostVisitListener.methodName();
            else
            {   //formulate method name and get it
                String fieldName = this.parsedField.getName();
                // Derived as for the other listeners: a field named items calls
                // onItemPostVisitItems.
                methodName = new StringBuilder("onItemPostVisit")
                    .append(Character.toUpperCase(fieldName.charAt(0)))
                    .append(fieldName.substring(1)).toString();
            }
            
            //method must accept two parameters: int and ListenerTarget
            Method method = parsedClass.getDeclaredMethod(methodName,int.class,ListenerTarget.class);
            // Private listener methods are reachable through setAccessible. Its Integer result is
            // unboxed into the returned index, so the method must return int.
            method.setAccessible(true);
            
            //current operation is passed; method return value becomes current value of index
            return (Integer)method.invoke(this.parsedObject,index,currentOperation);
        } catch (NoSuchMethodException thrown)
        {
            throw new RuntimeException("ItemPostVisitListener: Requested method could not be found.",thrown);
        } catch (SecurityException|IllegalAccessException thrown)
        {
            throw new RuntimeException("ItemPostVisitListener: Requested method could not be called due to access policy.",thrown);
        } catch (IllegalArgumentException thrown)
        {   //this can be thrown if method is declared with some parameters
            //since its construction ensures this can not happen, this is internal error
            throw new RuntimeException("Internal error: An invalid argument has been passed while trying to invoke ItemPostVisitListener.",thrown);
        } catch (InvocationTargetException thrown)
        {
            throw new RuntimeException("ItemPostVisitListener: Invoked method has thrown an exception.",thrown);
        }
    }
    
    /**
     * Filters the item listener by its declared target. Only ALL or INPUT invoke it here; any
     * other target returns index unchanged, so a loop calling this keeps its own counting.
     */
    protected int callItemPostSetListener(int index, ListenerTarget currentOperation)
    {   //call item post set listener
        //this will be if annotation is present and capable of listening input processing or all operations
        if (paramSetItemPostVisitListener!=null)
        {
            ListenerTarget target = paramSetItemPostVisitListener.target();
            if ((target==ListenerTarget.ALL) || (target==ListenerTarget.INPUT))
            return callItemPostVisitListener(index,currentOperation);
        }
        
        return index;
    }
    
    /**
     * Mirrors callItemPostSetListener for output: only ALL or OUTPUT reach the listener, and any
     * other target returns index unchanged.
     */
    protected int callItemPostReadListener(int index, ListenerTarget currentOperation)
    {   //call item post read listener
        //this will be if annotation is present and capable of listening output
        if (paramSetItemPostVisitListener!=null)
        {
            ListenerTarget target = paramSetItemPostVisitListener.target();
            if ((target==ListenerTarget.ALL) || (target==ListenerTarget.OUTPUT))
            return callItemPostVisitListener(index,currentOperation);
        }
        
        return index;
    }
}
