package com.drarara.commons.sql.spring.jdbc;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Builds Spring JDBC templates on a data source; their SQLExceptions are translated by Spring's
 * error codes of the database behind it. Each call returns a new template, so a caller may change
 * its settings (e.g. the fetch size) without affecting others.
 */
public abstract class CustomExceptionTranslatorSupport {

	public static JdbcTemplate jdbcTemplate(DataSource pDataSource) {
		return new JdbcTemplate(pDataSource);
	}

	public static NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource pDataSource) {
		return new NamedParameterJdbcTemplate(jdbcTemplate(pDataSource));
	}
}
