/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.binding.annotations;

import java.lang.reflect.Modifier;

import org.teleal.cling.binding.LocalServiceBindingException;
import org.teleal.cling.model.meta.LocalService;

/**
 * Binds a service class as a local service. The class must be one that a service manager can
 * create: public, not abstract, with a public constructor without arguments.
 */
public class AnnotationLocalServiceBinder {

    public <T> LocalService<T> read(Class<T> clazz) throws LocalServiceBindingException {
        int mod = clazz.getModifiers();
        if (!Modifier.isPublic(mod) || Modifier.isAbstract(mod) || clazz.isInterface()) {
            throw new LocalServiceBindingException("Not a public concrete class: " + clazz.getName());
        }
        try {
            clazz.getConstructor();
        } catch (NoSuchMethodException ex) {
            throw new LocalServiceBindingException("No public constructor without arguments: " + clazz.getName());
        }
        return new LocalService<T>();
    }
}
