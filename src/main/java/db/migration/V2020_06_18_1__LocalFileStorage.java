/*
 * Creates local_file_system, which stores a uri and an allowed_roles string and may point to an
 * environment through environment_id. Each (uri, environment_id) pair may appear only once. A
 * later migration narrows this rule to uri alone after renaming duplicates.
 */
package db.migration;

import org.flywaydb.core.api.migration.Context;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

public final class V2020_06_18_1__LocalFileStorage extends BaseJooqMigration {
	@Override
	public void migrate(final Context context) throws Exception {
		final var jooq = getJooqConfiguration(context);
		final var dsl = jooq.dsl();

		dsl
				.createTable(LOCAL_FILE_SYSTEM)
				.column("id", SQLDataType.INTEGER.identity(true))
				.column("uri", SQLDataType.VARCHAR)
				.column("allowed_roles", SQLDataType.VARCHAR)
				.column("environment_id", SQLDataType.INTEGER)
				.constraints(
						DSL.constraint("c_local_file_system_pk").primaryKey("id"),
						DSL.constraint("c_local_file_system__environment__id__fk").foreignKey("environment_id").references(ENVIRONMENT, "id"),
						DSL.constraint("c_local_file_system__uri_environment_id__uindex").unique("uri", "environment_id")
				)
				.execute();
	}
}
