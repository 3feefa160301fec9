/*
 * Adds a nullable deleted_at timestamp to environment, like the deleted_at columns deployment and
 * constant have had since the initial schema. Existing rows get null.
 */
package db.migration;

import org.flywaydb.core.api.migration.Context;
import org.jooq.impl.SQLDataType;

public final class V2020_06_29_1__DeleteFlagInEnvironment extends BaseJooqMigration {

	@Override
	public void migrate(final Context context) throws Exception {

		final var jooq = getJooqConfiguration(context);
		final var dsl = jooq.dsl();

		dsl
				.alterTable(ENVIRONMENT)
				.addColumn("deleted_at", SQLDataType.TIMESTAMP)
				.execute();
	}
}
