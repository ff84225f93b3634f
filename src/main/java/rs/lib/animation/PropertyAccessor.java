/*
 * Resolves a target's accessor methods by reflection for the animation subclasses. The constructor
 * finds a setter that takes a value type and a no-argument getter, and caches both in static maps
 * keyed first by target class and then by property name. The setter search tries a fallback list
 * of numeric types and records the first type that matches in valueType. Subclasses then call
 * setter and getter with args and target.
 */
package rs.lib.animation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import rs.lib.Log2;

public abstract class PropertyAccessor extends Animation2 {

	private String propertyName;

	private static Class[] floatTypes = new Class[] {
			float.class, Float.class,
			double.class, int.class, Double.class, Integer.class
	};

	private static Class[] intTypes = new Class[] {
			int.class, Integer.class,
			float.class, double.class, Float.class, Double.class
	};

	private static Class[] doubleTypes = new Class[] {
			double.class, Double.class,
			float.class, int.class, Float.class, Integer.class
	};

	/**
	 * Shared across all instances; lookups are synchronized on the cache map itself.
	 */
	private static final HashMap<Class, HashMap<String, Method>> setterCache
			= new HashMap<Class, HashMap<String, Method>>();

	private static final HashMap<Class, HashMap<String, Method>> getterCache
			= new HashMap<Class, HashMap<String, Method>>();

	private Class valueType = Float.class;

	/**
	 * Builds, for example, "setX" from "set" and "x"; a null or empty name yields the prefix
	 * alone.
	 */
	static String accessorName(String prefix, String propertyName) {
		return (propertyName == null || propertyName.length() == 0)
				? prefix
				: prefix + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
	}

	protected Object target;
	protected Object[] args = new Object[1];

	public PropertyAccessor(Object target, String propertyName, Class valueType) {
		this.target = target;
		this.propertyName = propertyName;
		this.valueType = valueType;

		initSetter(target.getClass());
		initGetter(target.getClass());
	}

	protected Method setter = null, getter = null;

	/**
	 * This lock belongs to each instance; the shared caches are guarded by the synchronized block
	 * on each map.
	 */
	final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	void initSetter(Class targetClass) {
		setter = lookupCached(targetClass, setterCache, "set", valueType);
	}

	private void initGetter(Class targetClass) {
		getter = lookupCached(targetClass, getterCache, "get", null);
	}

	/**
	 * A cache hit returns the stored Method without searching, so valueType keeps the
	 * constructor's value. A miss runs findMethod and stores its result, even null, which makes
	 * the next lookup for that name search again.
	 */
	private Method lookupCached(Class targetClass,
								HashMap<Class, HashMap<String, Method>> cache,
								String prefix, Class valueType) {
		Method method = null;

		try {
			lock.writeLock().lock();
			synchronized (cache) {

			HashMap<String, Method> methods = cache.get(targetClass);

			if (methods != null)
				method = methods.get(propertyName);

			if (method == null) {
				method = findMethod(targetClass, prefix, valueType);

				if (methods == null) {
					methods = new HashMap<String, Method>();
					cache.put(targetClass, methods);
				}
				methods.put(propertyName, method);
			}
			}
		} finally {
			lock.writeLock().unlock();
		}

		return method;
	}

	private Method findMethod(Class targetClass, String prefix, Class valueType) {
		Method method = null;

		String methodName = accessorName(prefix, propertyName);

		if (valueType != null) {
			// Float, Integer and Double start with their own primitive and boxed forms and fall
			// back to the other numeric types; any other type is tried alone.
			Class[] typesToTry = valueType.equals(Float.class)
					? floatTypes
					: valueType.equals(Integer.class)
						? intTypes
						: valueType.equals(Double.class)
							? doubleTypes
							: new Class[] { valueType };

			for (Class type : typesToTry) {
				Class[] args = new Class[]{type};

				// getMethod finds public methods, including inherited ones; getDeclaredMethod then
				// finds a method of any access declared on targetClass itself, which is made
				// accessible.
				try {
					method = targetClass.getMethod(methodName, args);
					// Records the parameter type that matched, for example int.class when only
					// setX(int) exists.
					this.valueType = type;

					return method;
				} catch (NoSuchMethodException e) {
				}
				try {
					method = targetClass.getDeclaredMethod(methodName, args);
					method.setAccessible(true);
					this.valueType = type;

					return method;
				} catch (NoSuchMethodException e) {
				}
			}
			Log2.warning("PropertyValuesHolder, Couldn't find setter/getter for property " + propertyName +
					" with value type " + this.valueType);
		} else {
			// On the getter path a no-argument method is looked up, public first and then
			// declared.
			try {
				method = targetClass.getMethod(methodName);
			} catch (NoSuchMethodException e) {
				try {
					method = targetClass.getDeclaredMethod(methodName);
					method.setAccessible(true);
				} catch (NoSuchMethodException e2) {

					Log2.warning("PropertyValuesHolder, Couldn't find no-arg method for property " +
							propertyName + ": " + e);
				}
			}
		}

		return method;
	}

}
