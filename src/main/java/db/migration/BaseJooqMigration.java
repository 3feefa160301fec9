/*
 * Shared base for the Flyway Java migrations in this package. It holds the table names and two
 * field references that the migrations share. It also builds a jOOQ configuration bound to the
 * connection Flyway supplies for the running migration. Each subclass calls getJooqConfiguration
 * inside migrate and sends its statements through that configuration's DSL, so all of its SQL runs
 * on Flyway's connection.
 */
package db.migration;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.jooq.tools.jdbc.JDBCUtils;

public abstract class BaseJooqMigration extends BaseJavaMigration {
	public static final String PROPERTY = "property";
	public static final String AUTH_USER = "auth_user";
	public static final String DEPLOYMENT_CREDENTIALS = "deployment_credentials";
	public static final String CONSTANT = "constant";
	public static final String DEPLOYMENT = "deployment";
	public static final String ENVIRONMENT = "environment";
	public static final String REPLICA = "replica";
	public static final String LOGBACK = "logback";
	public static final String MODULE = "module";
	public static final String LOCAL_FILE_SYSTEM = "local_file_system";
	/**
	 * These are unqualified fields for the uri and id columns of local_file_system. Because only
	 * the column names are used, they can be paired with a table alias, as the duplicate-renaming
	 * migration does.
	 */
	public static final Field<String> LOCAL_FILE_SYSTEM_URI = DSL.field(DSL.name("uri"), String.class);
	public static final Field<Integer> LOCAL_FILE_SYSTEM_ID = DSL.field(DSL.name("id"), Integer.class);

	/**
	 * The SQL dialect is read from the connection's metadata, so the DDL that jOOQ renders fits
	 * the database behind Flyway's connection. Each call builds a new configuration.
	 */
	protected DefaultConfiguration getJooqConfiguration(final Context context) {
		final var connection = context.getConnection();
		final var dialect = JDBCUtils.dialect(connection);
		final var jooqConfiguration = new DefaultConfiguration();
		jooqConfiguration.set(connection);
		jooqConfiguration.set(dialect);
		return jooqConfiguration;
	}
}
