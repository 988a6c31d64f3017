/*
 * Exposes the provider given to setReflectionProvider, which is null until that call.
 */
package net.brivomex.mobile.util;

public class ReflectionUtil extends PlatformImplementation {

	public static ReflectionProvider getReflectionProvider() {
		return reflectionProvider;
	}

}
