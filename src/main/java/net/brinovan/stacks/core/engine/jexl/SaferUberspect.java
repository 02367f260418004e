/*
 * Narrows the sandboxed JEXL introspection so that only the Functions class can be constructed and
 * no expression can reach an object's class through a getClass call or a "class" property. Each
 * refused lookup throws a SecurityException, and all other lookups fall through to the sandbox
 * implementation.
 */
package net.brinovan.stacks.core.engine.jexl;

import net.brinovan.stacks.core.engine.support.Functions;

import org.apache.commons.jexl2.JexlInfo;
import org.apache.commons.jexl2.introspection.JexlMethod;
import org.apache.commons.jexl2.introspection.JexlPropertyGet;
import org.apache.commons.jexl2.introspection.Sandbox;
import org.apache.commons.jexl2.introspection.SandboxUberspectImpl;
import org.apache.commons.logging.Log;

public class SaferUberspect extends SandboxUberspectImpl {
    public SaferUberspect(Log runtimeLogger, Sandbox theSandbox) {
		super(runtimeLogger, theSandbox);
	}

	@Override
	public JexlMethod getConstructorMethod(Object ctorHandle, Object[] args, JexlInfo info) {
    	// The handle is compared by reference, so only the Functions class object itself passes
    	// this check.
    	if (ctorHandle != Functions.class)
    		throw new SecurityException("Creating new object not permitted");

		return super.getConstructorMethod(ctorHandle, args, info);
	}

	@Override
	public JexlMethod getMethod(Object obj, String method, Object[] args, JexlInfo info) {
		if ("getClass".equals(method))
    		throw new SecurityException("Getting class of object not permitted");

		return super.getMethod(obj, method, args, info);
	}

	@Override
	public JexlPropertyGet getPropertyGet(Object obj, Object identifier, JexlInfo info) {
		if ("class".equals(identifier))
    		throw new SecurityException("Accessing class of object not permitted");

		return super.getPropertyGet(obj, identifier, info);
	}
}
