/*
 * Maps a portable class in a .mobile. package to its platform counterpart and creates it through a
 * pluggable ReflectionProvider. Both setPlatform and setReflectionProvider must be called first.
 * Singleton accessors such as Preferences.getInstance then call getInstance with their own class.
 */
package net.brivomex.mobile.util;

abstract public class PlatformImplementation {

	public static int PLATFORM_UNDEFINED = 0;

	public static int PLATFORM_IOS = 1;

	public static int PLATFORM_ANDROID = 2;

	public static int PLATFORM_JS = 3;

	private static String[] platforms = { "undefined", "ios", "android", "js" };

	private static int platform = PLATFORM_UNDEFINED;

	public static void setPlatform(int p) {
		platform = p;
	}

	public static int getPlatform() {
		return platform;
	}

	protected static ReflectionProvider reflectionProvider;

	public static void setReflectionProvider(ReflectionProvider r) {
		reflectionProvider = r;
	}

	@SuppressWarnings("rawtypes")
	protected static Object getInstance(Class c) {
		if (platform == PLATFORM_UNDEFINED)
			throw new RuntimeException(
					"Must call PlatformImplementation.setPlatform() before calling getInstance()");
		// Example: with platform 2, net.brivomex.mobile.util.StringUtil becomes
		// net.brivomex.android.util.StringUtil, and every occurrence of .mobile. is replaced.
		String className = c.getName().replace(".mobile.",
				"." + platforms[platform] + ".");
		try {
			return (reflectionProvider.newInstance(className));
		} catch (Exception e) {
			throw new RuntimeException("Cannot instantiate class: " + className);
		}
	}

	public interface ReflectionProvider {
		public boolean isInstance(Object obj, Class<?> cl);

		public Object newInstance(String className) throws Exception;
	}

	public static class StandardReflectionProvider implements ReflectionProvider {

		public Object newInstance(String className)
				throws ClassNotFoundException, InstantiationException,
				IllegalAccessException {
			return Class.forName(className).newInstance();
		}

		public boolean isInstance(Object obj, Class<?> cl) {
			return cl.isInstance(obj);
		}
	}
}
