/*
 * Starts the RPC consumer on a one-thread pool, then waits for one line on standard input; a line
 * shuts the pool down and exits the process, while closed input only prints a notice.
 */
package com.mitevan.services.microservice;

import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Microservice {
	static RPC rpc = RPC.getInstance();

	public static void main(String[] args) {
		ExecutorService executorService = Executors.newFixedThreadPool(1);
		executorService.execute(rpc);

		scanner = new Scanner( System.in);
		try {
			System.out.println("Please input a line"); //$NON-NLS-1$
			scanner.nextLine();
			executorService.shutdown();
			System.exit(0);
		} catch ( final IllegalStateException | NoSuchElementException e) {
			System.out.println("System.in was closed; exiting"); //$NON-NLS-1$
		}
	}

	private static Scanner scanner;
}
