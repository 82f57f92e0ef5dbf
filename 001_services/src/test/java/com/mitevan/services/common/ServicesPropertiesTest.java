/*
 * Tests where ServicesProperties reads Mitevan.properties from and how getConfig answers. A folder
 * named by the application.properties.location system property takes precedence over the
 * class-path copy, and an absent key gives null or the given default.
 */
package com.mitevan.services.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicesPropertiesTest {

	// a fresh class loader per call, as the singleton reads its file once
	private static String config(String key, String defaultValue) throws Exception {
		URL classes = ServicesProperties.class.getProtectionDomain().getCodeSource().getLocation();
		// With a null parent, only the bootstrap loader is asked before this one, so
		// ServicesProperties is defined again from its own code source instead of reusing the copy
		// already loaded.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
			Class<?> c = loader.loadClass(ServicesProperties.class.getName());
			// Reflection is needed because this copy is a different class from the compiled-in
			// ServicesProperties, so a cast to it would fail; the String result still casts
			// because both loaders share String.
			Object instance = c.getMethod("getInstance").invoke(null);
			return (String) c.getMethod("getConfig", String.class, String.class).invoke(instance, key, defaultValue);
		}
	}

	@Test
	void folderWinsOverClassPath(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("Mitevan.properties"), "database.type=FromFolder\n");
		String old = System.setProperty("application.properties.location", dir.toString());
		try {
			assertEquals("FromFolder", config("database.type", null));
			System.clearProperty("application.properties.location");
			// Once the property is cleared, the value comes from the class-path file instead.
			assertEquals("PostgreSQL", config("database.type", null));
		} finally {
			if (old != null) System.setProperty("application.properties.location", old);
		}
	}

	@Test
	void absentKeyGivesNullOrDefault() {
		assertNull(ServicesProperties.getInstance().getConfig("no.such.key"));
		assertEquals("d", ServicesProperties.getInstance().getConfig("no.such.key", "d"));
	}
}
