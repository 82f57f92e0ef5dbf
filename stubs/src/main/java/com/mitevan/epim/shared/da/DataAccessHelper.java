// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.da;

import java.sql.Connection;
import java.sql.SQLException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import stubs.HostDb;

// JDBC connections and Hibernate sessions (no mappings) on the epim database.
public class DataAccessHelper {
	private static SessionFactory sessionFactory;

	public static Connection getCurrentConnection() {
		try {
			return HostDb.connect("epim");
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static synchronized Session openSession() {
		if (sessionFactory == null) {
			sessionFactory = new Configuration()
					.setProperty("hibernate.connection.driver_class", HostDb.config("epim.connection.driver_class", null))
					.setProperty("hibernate.connection.url", HostDb.config("epim.connection.url", null))
					.setProperty("hibernate.connection.username", HostDb.config("epim.connection.username", null))
					.setProperty("hibernate.connection.password", HostDb.config("epim.stub.password", null))
					.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect").buildSessionFactory();
		}
		return sessionFactory.openSession();
	}
}
