// Stand-in for the host's plug-in SDK: Javassist look-ups that answer false or null where
// Javassist would throw NotFoundException.
package org.zeroturnaround.javarebel.integration.util;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

/**
 * Wraps Javassist look-ups of classes, fields, methods and constructors into checks that return a
 * boolean or null, and clears the final modifier of a declared field, which still throws
 * NotFoundException when that field is missing.
 */
public class JavassistUtil {
    public static boolean hasClass(ClassPool cp, String className) {
        return cp.getOrNull(className) != null;
    }

    public static CtField getDeclaredField(CtClass ctClass, String name) {
        try {
            return ctClass.getDeclaredField(name);
        } catch (NotFoundException e) {
            return null;
        }
    }

    public static boolean hasDeclaredField(CtClass ctClass, String name) {
        return getDeclaredField(ctClass, name) != null;
    }

    /** Declared or inherited. */
    public static boolean hasMethod(CtClass ctClass, String name) {
        for (CtMethod m : ctClass.getMethods()) {
            if (m.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
        return getDeclaredMethod(ctClass, name) != null;
    }

    public static boolean hasDeclaredMethod(ClassPool cp, String className, String name) {
        CtClass ctClass = cp.getOrNull(className);
        return ctClass != null && hasDeclaredMethod(ctClass, name);
    }

    /** The first declared method of that name. */
    public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
        try {
            return ctClass.getDeclaredMethods(name)[0];
        } catch (NotFoundException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    public static CtMethod getDeclaredMethod(CtClass ctClass, String name, Class<?>[] params) {
        String[] names = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            names[i] = params[i].getName();
        }
        return getDeclaredMethod(ctClass, name, names);
    }

    public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] params) {
        try {
            return ctClass.getDeclaredMethod(name, ctClass.getClassPool().get(params));
        } catch (NotFoundException e) {
            return null;
        }
    }

    public static boolean hasDeclaredConstructor(ClassPool cp, String className, String[] params) {
        try {
            cp.get(className).getDeclaredConstructor(cp.get(params));
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    public static void removeFinalModifer(CtClass ctClass, String fieldName) throws NotFoundException {
        CtField field = ctClass.getDeclaredField(fieldName);
        field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
    }
}
