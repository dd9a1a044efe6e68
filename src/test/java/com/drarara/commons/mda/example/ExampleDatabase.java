package com.drarara.commons.mda.example;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import javax.sql.DataSource;

/**
 * The example's database: PostgreSQL reached through the settings <code>MDA_JDBC_URL</code>,
 * <code>MDA_JDBC_USER</code> and <code>MDA_JDBC_PASSWORD</code> (environment variables, or system
 * properties of the same names), which default to this machine.
 */
public final class ExampleDatabase {

	public static final String DEFAULT_URL = "jdbc:postgresql://localhost:5432/test";

	private ExampleDatabase() {
	}

	public static DataSource dataSource() {
		return new DriverManagerDataSource(setting("MDA_JDBC_URL", DEFAULT_URL), setting("MDA_JDBC_USER", "postgres"),
				setting("MDA_JDBC_PASSWORD", ""));
	}

	/**
	 * Runs a SQL script of the example package (statements separated by <code>;</code>).
	 */
	public static void runScript(DataSource pDataSource, String pScriptName) {
		new ResourceDatabasePopulator(new ClassPathResource(pScriptName, ExampleDatabase.class)).execute(pDataSource);
	}

	private static String setting(String pName, String pDefault) {
		String value = System.getProperty(pName, System.getenv(pName));
		return value != null ? value : pDefault;
	}
}
