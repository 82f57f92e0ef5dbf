package com.mitevan.services.db;

/**
 * Daemon thread that lets a JDCConnectionPool close its stale and idle connections every 5 minutes
 */
class ConnectionReaper extends Thread {

    private JDCConnectionPool pool;
    private final long delay = 300000;

    ConnectionReaper(JDCConnectionPool pool) {
        this.pool = pool;
        setDaemon(true);
    }

    public void run() {
        while (true) {
            try {
                sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            pool.reapConnections();
        }
    }
}
