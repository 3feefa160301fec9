/*
 * Replaces deployment's (uri, environment_id) unique constraint with a unique index on uri alone
 * that reuses the same name. The drop must run first so the name is free for the index. The index
 * cannot be built if rows in different environments already share a uri.
 */
package db.migration;

import org.flywaydb.core.api.migration.Context;

public final class V2020_06_11_1__DeploymentUriUniqueKey extends BaseJooqMigration {

	@Override
	public void migrate(final Context context) throws Exception {
		final var jooq = getJooqConfiguration(context);
		final var dsl = jooq.dsl();

		dsl.alterTable(DEPLOYMENT).dropConstraint("c_deployment__uri_environment_id__uindex").execute();
		dsl.createUniqueIndex("c_deployment__uri_environment_id__uindex").on(DEPLOYMENT, "uri").execute();
	}
}
