package net.brinovan.core.rules.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reaches classes, constructors, methods and fields by name for the rules language. A Reflect
 * made by on() wraps a class, so call() reaches its static methods; one made by create() or
 * returned by call() wraps an object, so call() reaches its instance methods.
 */
public class Reflect {

	// primitive widening order
	private static final List<Class<?>> NUMBERS = Arrays.<Class<?>> asList(Byte.class, Short.class, Integer.class,
			Long.class, Float.class, Double.class);

	private final Class<?> type;
	private final Object object;
	private final boolean isClass;

	private Reflect(Class<?> type, Object object, boolean isClass) {
		this.type = type;
		this.object = object;
		this.isClass = isClass;
	}

	public static Reflect on(String className) throws ClassNotFoundException {
		return new Reflect(Class.forName(className), null, true);
	}

	/**
	 * Constructs an instance of the wrapped class with the public constructor that takes args.
	 */
	public Reflect create(Object... args) throws NoSuchMethodException {
		Constructor<?> found = null;
		for (int pass = 0; pass < 2 && found == null; pass++) {
			for (Constructor<?> c : type.getConstructors()) {
				if (matches(c.getParameterTypes(), args, pass == 0)) {
					found = c;
					break;
				}
			}
		}
		if (found == null)
			throw new NoSuchMethodException(type.getName() + ".<init>" + describe(args));
		try {
			Object obj = found.newInstance(args);
			return new Reflect(obj.getClass(), obj, false);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls the public method called name that takes args, static on a wrapped class, otherwise
	 * on the wrapped object. The result is wrapped in turn; get() gives it.
	 */
	public Reflect call(String name, Object... args) throws NoSuchMethodException {
		Method found = null;
		for (int pass = 0; pass < 2 && found == null; pass++) {
			for (Method m : type.getMethods()) {
				if (m.getName().equals(name) && matches(m.getParameterTypes(), args, pass == 0)) {
					found = m;
					break;
				}
			}
		}
		if (found == null)
			throw new NoSuchMethodException(type.getName() + "." + name + describe(args));
		try {
			Object result = found.invoke(isClass ? null : object, args);
			return new Reflect(result == null ? Object.class : result.getClass(), result, false);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the wrapped object, or the class when made by on()
	 */
	public Object get() {
		return isClass ? type : object;
	}

	/**
	 * Follows a dotted path: the first part is looked up in vars, each further part in a map
	 * (or Reflect around one) by key, otherwise as a public field.
	 *
	 * @return the value at the end of the path, or null where a part is missing
	 */
	@SuppressWarnings("unchecked")
	public static Object getFld(String dottedPath, Map<String, Object> vars) {
		String[] parts = dottedPath.split("\\.");
		Object obj = vars.get(parts[0]);
		for (int i = 1; i < parts.length && obj != null; i++) {
			if (obj instanceof Reflect)
				obj = ((Reflect) obj).get();
			if (obj instanceof Map) {
				obj = ((Map<String, Object>) obj).get(parts[i]);
			} else {
				try {
					Field fld = obj.getClass().getField(parts[i]);
					obj = fld.get(obj);
				} catch (ReflectiveOperationException e) {
					obj = null;
				}
			}
		}
		return obj;
	}

	/**
	 * In the exact pass each argument's class must be the parameter type (boxed); otherwise it
	 * may be a subclass, or a number that widens to a primitive parameter. Null fits any object
	 * parameter.
	 */
	private static boolean matches(Class<?>[] params, Object[] args, boolean exact) {
		if (params.length != args.length)
			return false;
		for (int i = 0; i < params.length; i++) {
			if (args[i] == null) {
				if (params[i].isPrimitive())
					return false;
				continue;
			}
			Class<?> p = boxed(params[i]);
			Class<?> a = args[i].getClass();
			if (exact) {
				if (p != a)
					return false;
			} else if (!p.isAssignableFrom(a)) {
				int from = NUMBERS.indexOf(a);
				int to = NUMBERS.indexOf(p);
				if (!params[i].isPrimitive() || from < 0 || to < from)
					return false;
			}
		}
		return true;
	}

	private static Class<?> boxed(Class<?> c) {
		if (!c.isPrimitive())
			return c;
		if (c == int.class)
			return Integer.class;
		if (c == long.class)
			return Long.class;
		if (c == double.class)
			return Double.class;
		if (c == boolean.class)
			return Boolean.class;
		if (c == float.class)
			return Float.class;
		if (c == short.class)
			return Short.class;
		if (c == byte.class)
			return Byte.class;
		if (c == char.class)
			return Character.class;
		return Void.class;
	}

	private static String describe(Object[] args) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(args[i] == null ? "null" : args[i].getClass().getSimpleName());
		}
		return sb.append(")").toString();
	}

}
