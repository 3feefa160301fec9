/*
 * Converts each TIMESTAMP column created by the earlier migrations to jOOQ's OFFSETDATETIME type;
 * the DATE column key_expired_at is left as it is. Columns that were declared not null with a
 * now() default go through changeToZonedDateTimeDefault, which alters the type as not null and
 * then sets a current offset date-time default. All other columns go through the plain overload,
 * which only changes the type. Every change is its own ALTER TABLE statement, run in the order
 * listed.
 */
package db.migration;

import java.time.OffsetDateTime;

import org.flywaydb.core.api.migration.Context;
import org.jooq.DSLContext;
import org.jooq.DataType;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

public final class V2021_04_22_1__MigrateToZonedTimestamps extends BaseJooqMigration {
	public static final String CREATED = "created";
	public static final String MODIFIED = "modified";
	public static final String DELETED_AT = "deleted_at";
	public static final String PUBLISHED_AT = "published_at";
	/**
	 * Used only for the columns that had a current-time default, all of which were declared not
	 * null.
	 */
	public static final DataType<OffsetDateTime> OFFSETDATETIME_NOT_NULL = SQLDataType.OFFSETDATETIME.nullable(false);

	@Override
	public void migrate(final Context context)  {
		final var jooq = getJooqConfiguration(context);
		final var dsl  = jooq.dsl();

		changeToZonedDateTimeDefault(dsl, AUTH_USER, CREATED);
		changeToZonedDateTime(dsl, AUTH_USER, MODIFIED);

		changeToZonedDateTimeDefault(dsl, CONSTANT, CREATED);
		changeToZonedDateTime(dsl, CONSTANT, MODIFIED);
		changeToZonedDateTime(dsl, CONSTANT, DELETED_AT);

		changeToZonedDateTimeDefault(dsl, DEPLOYMENT, CREATED);
		changeToZonedDateTime(dsl, DEPLOYMENT, MODIFIED);
		changeToZonedDateTime(dsl, DEPLOYMENT, DELETED_AT);

		changeToZonedDateTimeDefault(dsl, DEPLOYMENT_CREDENTIALS, "key_created");
		changeToZonedDateTime(dsl, DEPLOYMENT_CREDENTIALS, "key_modified");

		changeToZonedDateTime(dsl, ENVIRONMENT, DELETED_AT);

		changeToZonedDateTimeDefault(dsl, LOGBACK, CREATED);
		changeToZonedDateTime(dsl, LOGBACK, MODIFIED);
		changeToZonedDateTime(dsl, LOGBACK, PUBLISHED_AT);

		changeToZonedDateTimeDefault(dsl, PROPERTY, CREATED);
		changeToZonedDateTime(dsl, PROPERTY, MODIFIED);
		changeToZonedDateTime(dsl, PROPERTY, PUBLISHED_AT);

		changeToZonedDateTimeDefault(dsl, REPLICA, CREATED);
		changeToZonedDateTime(dsl, REPLICA, "property_version_timestamp");
		changeToZonedDateTime(dsl, REPLICA, "logback_version_timestamp");
		// last_heartbeat is not null but had no default, so it takes the plain path.
		changeToZonedDateTime(dsl, REPLICA, "last_heartbeat");
	}

	private void changeToZonedDateTime(DSLContext dsl, final String tableName, final String columnName) {
		changeToZonedDateTime(dsl, tableName, columnName, SQLDataType.OFFSETDATETIME);
	}

	/**
	 * Both paths end here, and each call issues one ALTER TABLE ... ALTER COLUMN statement that
	 * sets the given type.
	 */
	private void changeToZonedDateTime(DSLContext dsl, final String tableName, final String columnName, final DataType<OffsetDateTime> dataType) {
		dsl
				.alterTable(tableName)
				.alterColumn(columnName)
				.set(dataType)
				.execute();
	}

	/**
	 * The default is set in a second statement after the type change, so the column ends up with a
	 * current-time default that matches its new offset type.
	 */
	private void changeToZonedDateTimeDefault(DSLContext dsl, final String tableName, final String columnName) {
		changeToZonedDateTime(dsl, tableName, columnName, OFFSETDATETIME_NOT_NULL);
		dsl
				.alterTable(tableName)
				.alterColumn(columnName)
				.setDefault(DSL.currentOffsetDateTime())
				.execute();
	}
}
