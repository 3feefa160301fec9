/*
 * Tests the database migrations by cleaning the schema, migrating it through Flyway to a chosen
 * version, then writing rows over one JDBC connection and checking defaults, constraints and
 * column types. Flyway uses its own data source, built in flyway(), while the test connection
 * opened after each clean only runs the inserts and queries. Tests that call migrateTo twice check
 * that rows written at an earlier version survive a later migration. assertRefused passes only
 * when the insert fails with the expected standard SQLSTATE.
 */
package db.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the migrations through Flyway, as the start does, on the database named by the flyway.url,
 * flyway.user and flyway.password properties. Each test begins on an empty schema.
 */
class MigrationsTest {
	/**
	 * Read once when the class loads; the same three values feed both Flyway and DriverManager, so
	 * both reach the same database.
	 */
	private static final String URL = System.getProperty("flyway.url");
	private static final String USER = System.getProperty("flyway.user");
	private static final String PASSWORD = System.getProperty("flyway.password");
	private static final String UNIQUE_VIOLATION = "23505";
	private static final String CHECK_VIOLATION = "23514";
	private static final String NOT_NULL_VIOLATION = "23502";
	/**
	 * key_expired_at is filled with current_date, so callers pass exactly four values in column
	 * order.
	 */
	private static final String INSERT_CREDENTIALS = "insert into deployment_credentials"
			+ " (deployment_id, description, key_type, key_fp, key_expired_at) values (?, ?, ?, ?, current_date)";

	private Connection db;

	@BeforeEach
	void emptySchema() throws SQLException {
		// clean() works only because flyway() turns cleanDisabled off; the "latest" target plays
		// no part in cleaning.
		flyway("latest").clean();
		db = DriverManager.getConnection(URL, USER, PASSWORD);
	}

	@AfterEach
	void close() throws SQLException {
		db.close();
	}

	@Test
	void initialMigrationCreatesTablesWithDefaultsAndEnumChecks() throws SQLException {
		migrateTo("2019.10.09.1");
		update("insert into environment (name) values (?)", "dev");
		update("insert into deployment (uri, environment_id) values (?, 1)", "svc");
		update("insert into property (key, type, deployment_id) values (?, ?, 1)", "k", "PROPERTY");
		// Lower-case "mTLS" is accepted here, while "MTLS" is refused below, so the key_type check
		// compares case-sensitively.
		update(INSERT_CREDENTIALS, 1, "key", "mTLS", "fp");

		assertEquals(List.of("ACTIVE"), strings("select state from deployment"));
		assertEquals(List.of("DRAFT"), strings("select state from property"));
		assertRefused(CHECK_VIOLATION, INSERT_CREDENTIALS, 1, "other", "MTLS", "fp2");
		// DRAFT is the default state, and this insert shows ACTIVE is not among the allowed
		// property states at this version.
		assertRefused(CHECK_VIOLATION, "insert into property (key, type, deployment_id, state) values (?, ?, 1, ?)", "k", "PROPERTY", "ACTIVE");
		assertRefused(UNIQUE_VIOLATION, "insert into environment (name) values (?)", "dev");
	}

	@Test
	void deploymentUriIsUniqueAcrossEnvironments() throws SQLException {
		migrateTo("2020.06.11.1");
		update("insert into environment (name) values (?), (?)", "dev", "prod");
		update("insert into deployment (uri, environment_id) values (?, 1)", "svc");

		// The second row differs only in environment_id, yet it is refused, so uri alone must be
		// unique.
		assertRefused(UNIQUE_VIOLATION, "insert into deployment (uri, environment_id) values (?, 2)", "svc");
	}

	@Test
	void localFileSystemUriIsUniqueWithinAnEnvironment() throws SQLException {
		migrateTo("2020.06.18.1");
		update("insert into environment (name) values (?), (?)", "dev", "prod");
		// The same uri in environments 1 and 2 is accepted, so uniqueness here covers uri together
		// with environment_id.
		update("insert into local_file_system (uri, environment_id) values (?, 1), (?, 2)", "files", "files");

		assertRefused(UNIQUE_VIOLATION, "insert into local_file_system (uri, environment_id) values (?, 1)", "files");
	}

	@Test
	void deletedAtIsAddedAsNullForExistingEnvironments() throws SQLException {
		migrateTo("2020.06.18.1");
		update("insert into environment (name) values (?)", "dev");
		// The "dev" row existed before this migration and must come out with a null deleted_at.
		migrateTo("2020.06.29.1");
		update("insert into environment (name, deleted_at) values (?, now())", "old");

		assertEquals(List.of("dev"), strings("select name from environment where deleted_at is null"));
	}

	@Test
	void credentialDescriptionIsUniqueWithinADeployment() throws SQLException {
		migrateTo("2020.12.28.1");
		// environment_id is left out, so deployments can have no environment at this version.
		update("insert into deployment (uri) values (?), (?)", "a", "b");
		update(INSERT_CREDENTIALS, 1, "key", "jwt", "fp1");
		update(INSERT_CREDENTIALS, 2, "key", "jwt", "fp2");

		assertRefused(UNIQUE_VIOLATION, INSERT_CREDENTIALS, 1, "key", "jwt", "fp3");
	}

	@Test
	void duplicateLocalFileSystemUrisAreRenamedThenRefused() throws SQLException {
		migrateTo("2020.12.28.1");
		update("insert into environment (name) values (?), (?), (?)", "dev", "test", "prod");
		update("insert into local_file_system (uri, environment_id) values (?, 1), (?, 2), (?, 3), (?, 1), (?, 2), (?, 1)",
				"a", "a", "a", "b", "b", "c");
		// Six rows: "a" three times, "b" twice and "c" once, spread over environments. The
		// expected list shows one row of each uri kept and the others suffixed from one shared
		// counter: a-0, a-1, then b-2.
		migrateTo("2021.03.12.1");

		assertEquals(List.of("a", "a-0", "a-1", "b", "b-2", "c"), strings("select uri from local_file_system order by uri"));
		// "c" exists only in environment 1, so refusing it in environment 2 shows uri is now
		// unique on its own.
		assertRefused(UNIQUE_VIOLATION, "insert into local_file_system (uri, environment_id) values (?, 2)", "c");
	}

	@Test
	void timestampsBecomeZonedWithValuesAndDefaultsKept() throws SQLException {
		migrateTo("2021.03.12.1");
		// The row is written while created is still a plain timestamp, so the checks that follow
		// show its value survives the type change.
		update("insert into auth_user (username, password, created) values (?, ?, timestamp '2021-04-01 12:00:00')", "old", "pw");
		migrateTo("latest");
		update("insert into auth_user (username, password) values (?, ?)", "new", "pw");

		assertEquals(List.of("old"), strings("select username from auth_user where created = timestamp '2021-04-01 12:00:00'"));
		assertEquals(List.of("new"), strings("select username from auth_user where created > now() - interval '1 hour'"));
		// Joins type, nullability and default into one string, so one assertion checks all three.
		assertEquals(List.of("timestamp with time zone NO CURRENT_TIMESTAMP"),
				strings("select data_type || ' ' || is_nullable || ' ' || column_default from information_schema.columns"
						+ " where table_name = ? and column_name = ?", "auth_user", "created"));
		assertEquals(List.of("date", "timestamp with time zone"), strings("select data_type from information_schema.columns"
				+ " where table_name = ? and column_name in (?, ?) order by column_name", "deployment_credentials", "key_expired_at", "key_modified"));
		assertRefused(NOT_NULL_VIOLATION, "insert into auth_user (username, password, created) values (?, ?, null)", "none", "pw");
	}

	/**
	 * Each call builds a new Flyway with its own target. "latest" applies every migration under
	 * classpath:db/migration.
	 */
	private static Flyway flyway(final String target) {
		return Flyway.configure()
				.dataSource(URL, USER, PASSWORD)
				.locations("classpath:db/migration")
				.cleanDisabled(false)
				.target(target)
				.load();
	}

	private static void migrateTo(final String target) {
		flyway(target).migrate();
	}

	/**
	 * JDBC parameter indexes start at 1, hence i + 1; each value is bound by setObject, so its
	 * Java type sets the SQL type.
	 */
	private PreparedStatement prepare(final String sql, final Object... params) throws SQLException {
		final var statement = db.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}

	private void update(final String sql, final Object... params) throws SQLException {
		try (var statement = prepare(sql, params)) {
			statement.executeUpdate();
		}
	}

	/**
	 * Collects the first column of every row as a string, in result order; with no rows the list
	 * is empty.
	 */
	private List<String> strings(final String sql, final Object... params) throws SQLException {
		try (var statement = prepare(sql, params)) {
			final List<String> values = new ArrayList<>();
			try (var result = statement.executeQuery()) {
				while (result.next()) {
					values.add(result.getString(1));
				}
			}
			return values;
		}
	}

	private void assertRefused(final String sqlState, final String sql, final Object... params) {
		// assertThrows fails the test if the insert succeeds; otherwise it returns the
		// SQLException so its SQLSTATE can be compared.
		assertEquals(sqlState, assertThrows(SQLException.class, () -> update(sql, params)).getSQLState());
	}
}
