package com.mitevan.services.util;

import java.net.BindException;
import java.nio.file.Path;

import stubs.HostDb;
import stubs.HostHttpServer;

/** The try data of the workflow-script step tests (stubs/db/try/steps.sql after try-data.sql). */
public final class StepsTryData {

	private StepsTryData() {}

	public static void load() throws Exception {
		HostDb.runScript(Path.of("../stubs/db/try/try-data.sql"));
		// steps.sql runs after try-data.sql, so it can rely on the rows that script creates.
		HostDb.runScript(Path.of("../stubs/db/try/steps.sql"));
		try {
			HostHttpServer.start();
		} catch (BindException e) {
			// another Host serves the endpoints there
		}
	}
}
