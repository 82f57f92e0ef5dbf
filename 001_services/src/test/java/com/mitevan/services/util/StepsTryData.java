package com.mitevan.services.util;

import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Path;
import java.util.Map;

import stubs.HostDb;
import stubs.HostHttpServer;

/** The try data of the workflow-script step tests (stubs/db/try/steps.sql after try-data.sql). */
public final class StepsTryData {

	private StepsTryData() {}

	// other tests make repositories of the same names (DAMMaster, ...) otherwise: EpimHelper forgets what it has read of them
	public static void load() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		HostDb.runScript(Path.of("../stubs/db/try/steps.sql"));
		for (String cache : new String[] { "repositories", "attributes" }) {
			Field c = EpimHelper.class.getDeclaredField(cache);
			c.setAccessible(true);
			((Map<?, ?>) c.get(EpimHelper.getInstance())).clear();
		}
		try {
			HostHttpServer.start();
		} catch (BindException e) {
			// another Host serves the endpoints there
		}
	}
}
