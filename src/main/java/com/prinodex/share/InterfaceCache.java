package com.prinodex.share;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * General interface caching tool.
 * Use like:
 * <xmp>IFoo foo = InterfaceCache.getCache(IFoo.class, new Foo(123));</xmp>
 * This invokes the public parameterless get* methods declared on the interface once,
 * and caches their values; the returned proxy answers those getters from the cache.
 * Methods of Cached are handled by the cache itself.
 * 
 * If the underlying object is null, calling a cached getter throws a NullPointerException.
 */
public class InterfaceCache<T> implements InvocationHandler, Cached<T> {
	
	/**
	 * Only public, parameterless get* methods are stored. Any other interface method returns null
	 * from the proxy.
	 */
	Map<Method, Object> map = new HashMap<Method, Object>();
	private Class<?> inf;
	private boolean objectIsNull;

	private InterfaceCache(Class<T> inf, T object) {
		this.inf = inf;
		fillCache(object);
	}
	@Override
	public void fillCache(Object o) {
		// Only methods declared on inf itself are listed. Getters inherited from superinterfaces
		// are never cached.
		Method methods[] = inf.getDeclaredMethods();
		
		if(o == null) { 
			map.clear();
			objectIsNull = true;
			return;
		} else objectIsNull = false;
		
		for(Method m: methods) {
			int mod = m.getModifiers();
			if(Modifier.isPublic(mod)) {
				String name = m.getName();
				if(name.startsWith("get")) {
					
					Type [] types = m.getGenericParameterTypes();
					// only getters without parameters are cached
					if(types.length == 0) {
						try {
							map.put(m, m.invoke(o));
						} catch (Exception e) {
							throw new RuntimeException("Exception reading property accessor '" + name + "'", e);
						}
					}
				}
			}
		}
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Methods of Cached, such as fillCache, run on this handler, so a proxy can be refilled
		// from a new object.
		if(method.getDeclaringClass() == Cached.class) {
			return method.invoke(this, args);
		}
		if(method.getDeclaringClass() == Object.class) {
			if(method.getName().equals("equals")) return proxy == args[0];
			if(method.getName().equals("hashCode")) return System.identityHashCode(proxy);
		}
		if(objectIsNull) {
			throw new NullPointerException("Attempt to get cached result from null object");
		} else {
			return map.get(method);
		}
	}
	
	/**
	 * The proxy uses object's class loader and implements both inf and Cached, so callers can cast
	 * it to Cached to refresh it.
	 */
	public static <T> T getCache(Class<T> inf, T object) {
		return (T) Proxy.newProxyInstance(
				object.getClass().getClassLoader(), 
				new Class [] {inf, Cached.class} ,
				new InterfaceCache<T>(inf, object)
		);
	}
	
}
