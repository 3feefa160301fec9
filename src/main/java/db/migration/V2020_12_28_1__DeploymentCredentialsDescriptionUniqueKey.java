/*
 * Adds a unique index so each description can be used only once among a deployment's credentials.
 * Creating it fails if existing rows already repeat a (description, deployment_id) pair.
 */
package db.migration;

import org.flywaydb.core.api.migration.Context;

public final class V2020_12_28_1__DeploymentCredentialsDescriptionUniqueKey extends BaseJooqMigration {

	@Override
	public void migrate(final Context context) throws Exception {
		final var jooq = getJooqConfiguration(context);
		final var dsl = jooq.dsl();

		dsl.createUniqueIndex("c_deployment_credentials__description__uindex")
		.on(DEPLOYMENT_CREDENTIALS, "description", "deployment_id").execute();
	}
}
