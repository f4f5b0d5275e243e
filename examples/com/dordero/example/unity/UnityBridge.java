package com.dordero.example.unity;

import java.lang.reflect.Method;

/**
 * What Unity's Java bridge does for the game's C# scripts: it calls a static method of a Java
 * class by its name, private ones too.
 */
public final class UnityBridge {

	private UnityBridge() {
	}

	public static Object callStatic(String className, String methodName, Object... args) throws Exception {
		for (Method method : Class.forName(className).getDeclaredMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + methodName);
	}
}
