/*
 * Tests WorkflowUtils locks: exclusive locks with acquire and free, group locks with attach and
 * detach, a waiting acquire, and takeover of a stale lock. It also tests ServicesSubstitution on a
 * trailing delimiter. Each lock step returns a Hashtable whose "action" is "SUCCESS" or "FAIL".
 */
package com.mitevan.services.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mitevan.services.db.DBQueryTest;

class WorkflowUtilsTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets its own random lock
	 * name and the tests cannot collide.
	 */
	String lock = "test-" + UUID.randomUUID();

	static String action(java.util.Hashtable<String, String> result) {
		return result.get("action");
	}

	@Test
	void exclusiveLockIsHeldUntilFreed() throws Exception {
		WorkflowUtils w = new WorkflowUtils();
		assertEquals("SUCCESS", action(w.acquireLock(lock, false, 60, "1")));
		assertEquals("FAIL", action(w.acquireLock(lock, false, 60, "2")));
		assertEquals("FAIL", action(w.attachLock(lock, false, 60, "2")));
		assertEquals("FAIL", action(w.freeLock(lock, "2")));
		assertEquals("SUCCESS", action(w.freeLock(lock, "1")));
		assertEquals("SUCCESS", action(w.acquireLock(lock, false, 60, "2")));
		// "*" frees the lock whatever holder it has.
		assertEquals("SUCCESS", action(w.freeLock(lock, "*")));
	}

	@Test
	void groupLockAdmitsManyAndKeepsOutTheExclusiveOne() throws Exception {
		WorkflowUtils w = new WorkflowUtils();
		assertEquals("SUCCESS", action(w.attachLock(lock, false, 60, "1")));
		assertEquals("SUCCESS", action(w.attachLock(lock, false, 60, "2")));
		assertEquals("FAIL", action(w.acquireLock(lock, false, 60, "3")));
		assertEquals("SUCCESS", action(w.detachLock(lock, "1")));
		// One group member still holds the lock, so an exclusive acquire keeps failing until the
		// last one detaches.
		assertEquals("FAIL", action(w.acquireLock(lock, false, 60, "3")));
		assertEquals("SUCCESS", action(w.detachLock(lock, "*")));
		// Once every member is detached, detaching again fails.
		assertEquals("FAIL", action(w.detachLock(lock, "*")));
		assertEquals("SUCCESS", action(w.acquireLock(lock, false, 60, "3")));
		w.freeLock(lock, "3");
	}

	@Test
	void waitsForTheLockToBeFreed() throws Exception {
		assertEquals("SUCCESS", action(WorkflowUtils.doAcquireLock(lock, false, 60, 50, "1")));
		Thread holder = new Thread(() -> {
			try {
				Thread.sleep(300);
				WorkflowUtils.doFreeLock(lock, "1");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		holder.start();
		// This acquire waits while holder 1 keeps the lock and succeeds after the other thread
		// frees it 300 ms later.
		assertEquals("SUCCESS", action(WorkflowUtils.doAcquireLock(lock, true, 60, 50, "2")));
		holder.join();
		WorkflowUtils.doFreeLock(lock, "2");
	}

	@Test
	void staleLockIsTakenOver() throws Exception {
		assertEquals("SUCCESS", action(WorkflowUtils.doAcquireLock(lock, false, 60, 50, "1")));
		// Moves the lock's time 61 minutes back, past the 60 given to acquire, so holder 2 can
		// take the lock over from holder 1.
		DBQueryTest.query("update WorkflowActivityLock set lockDatetime = now() - interval '61 minutes' where lockName = '" + lock + "'").executeUpdate();
		assertEquals("SUCCESS", action(WorkflowUtils.doAcquireLock(lock, false, 60, 50, "2")));
		WorkflowUtils.doFreeLock(lock, "2");
	}

	@Test
	void substitutionResolvesAReferenceBeforeATrailingDelimiter() {
		HashMap<String, String> row = new HashMap<>(Map.of("sku", "A1"));
		assertEquals("file_A1.csv", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> ServicesSubstitution.substituteParameters(row, "fileName", "file_||sku||.csv||")));
	}
}
