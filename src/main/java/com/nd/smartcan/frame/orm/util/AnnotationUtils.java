/*
 * Walks a class and then each of its superclasses, and reports true at the first level where
 * either the class carries ORMLite's DatabaseTable annotation or one of its own declared fields
 * carries DatabaseField or ForeignCollectionField. If a reflection call throws, it logs the error
 * and reports false instead of propagating.
 */
package com.nd.smartcan.frame.orm.util;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import com.nd.smartcan.log.Log2;

import java.lang.reflect.Field;

public final class AnnotationUtils
{
    public static boolean classHasOrmAnnotations(Class<?> classToLookFor)
    {
        Class<?> testClassFor = classToLookFor;
   
        // The loop ends when getSuperclass returns null, which happens after java.lang.Object.
        while (testClassFor != null)
        {

            if (testClassFor.getAnnotation(DatabaseTable.class) != null)
            {
                return true;
            }
            
            Field[] declaredFields = null;
            try 
            {
                declaredFields = testClassFor.getDeclaredFields();
            } 
            catch (Exception e) 
            {
                Log2.info(TAG, "Could not load get delcared fields from: " + testClassFor);
                Log2.info(TAG, " classHasAnnotations error is  " + e);
                return false;
            }
            
            // Only fields declared at this level are checked here; inherited fields are reached on
            // later passes as the loop climbs.
            for (Field field : declaredFields)
            {
                if (field.getAnnotation(DatabaseField.class) != null
                    || field.getAnnotation(ForeignCollectionField.class) != null) 
                {
                    return true;
                }
            }
            
            try 
            {
                // For an unannotated class extending Object, the next pass checks Object and then
                // gets null, so the method returns false.
                testClassFor = testClassFor.getSuperclass();
            } 
            catch (Exception e)
            {
                Log2.info(TAG, "Could not get super class for: " + testClassFor.toString());
                Log2.info(TAG, "     " + e);
                return false;
            }
        }
        return false;
    }

    private static final String TAG = "AnnotationUtils";

}
