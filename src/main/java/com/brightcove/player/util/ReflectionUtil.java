/*
 * Static reflection helpers. One sets a public field by name and returns whether it worked. The
 * other checks that the method two frames up the stack carries a given annotation, and throws
 * UnsupportedOperationException otherwise.
 */
package com.brightcove.player.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * Frame 0 is assertCallerAnnotation, where the Throwable is created. Frame 1 is the method
     * that called it, and frame 2 is that method's own caller, which is the one checked.
     */
    private static final int CALLER_POSITION = 2;

    public static boolean setField(Object instance, String fieldName, Object fieldValue) {
        Field field;
        try {
            // getField finds only public fields, inherited ones included. Any failure, such as a
            // missing field, a wrong value type or a null instance, ends in the catch and returns
            // false.
            field = instance.getClass().getField(fieldName);
            field.setAccessible(true);
            field.set(instance, fieldValue);
            return true;
        } catch (Exception e) {
            // TODO: Should we log?
        }
        return false;
    }

    public static void assertCallerAnnotation(Class<? extends Annotation> annotation,
                                              String message) {
        try {
            StackTraceElement[] stackCallers = new Throwable().getStackTrace();

            if (stackCallers.length > CALLER_POSITION) {
                StackTraceElement caller = stackCallers[CALLER_POSITION];
                String callerClassName = caller.getClassName();
                String callerMethodName = caller.getMethodName();

                Class<?> callerClass = Class.forName(callerClassName);

                Method[] callerMethods = callerClass.getDeclaredMethods();
                for (Method method : callerMethods) {
                    // Methods are matched by name only, so an annotated overload with the same
                    // name also passes the check.
                    if (callerMethodName.equals(method.getName())) {
                        Annotation classAnnotation = method.getAnnotation(annotation);
                        if (classAnnotation != null) {
                            return;
                        }
                    }
                }
            }
        } catch (SecurityException | ClassNotFoundException e) {
            //Swallow intentionally
        }

        // Reached when no matching annotated method is found, the stack is too short, or the
        // caller's class cannot be loaded.
        throw new UnsupportedOperationException(message);
    }
}
