/*
 * Keeps one instance per converter class: it creates that instance on first request through the
 * class's no-argument constructor and returns the cached one on every later call.
 */
package com.googlecode.elvora;

import java.util.Hashtable;

public class ConverterFactory
{
    private Hashtable<Class<?>,Object> instancesPool = new Hashtable<Class<?>,Object>();
    
    public Object getInstance(Class<?> converterClass)
    {
        Object existingInstance = instancesPool.get(converterClass);
        
        if (existingInstance==null)
        {
            try
            {
                // The instance is stored only after construction succeeds, and every caller asking
                // for the same class shares it, so a converter holding state carries it between
                // uses.
                existingInstance = converterClass.newInstance();
                instancesPool.put(converterClass,existingInstance);
            } catch (IllegalAccessException cause)
            {
                throw new RuntimeException(new StringBuilder("Attempt to instantiate custom converter ")
                    .append(converterClass.getCanonicalName())
                    .append("caused a violation of access policy.").toString(),cause);
            } catch (InstantiationException cause)
            {
                throw new RuntimeException(new StringBuilder("Instance of a custom converter ")
                    .append(converterClass.getCanonicalName())
                    .append(" could not be created. ")
                    .append("This may be caused by missing non-parametric constructor").toString(),cause);
            }
        }
        
        return existingInstance;
    }
}
