/*
 * Creates the first schema: users, environments and modules, then deployments, then the tables
 * that belong to a deployment (constants, properties, credentials, replicas and logback
 * configurations). migrate sends one DDL statement at a time through the DSL from the base class.
 * Each table is created only after every table its foreign keys reference. The nested enums supply
 * the literals used as column defaults and mark the state and type columns as enum-typed for jOOQ.
 */
package db.migration;

import org.flywaydb.core.api.migration.Context;
import org.jooq.EnumType;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

public final class V2019_10_09_1__InitialMigration extends BaseJooqMigration {

	/**
	 * Values of deployment.state, where ACTIVE is the column default. Like every enum here,
	 * getName returns the fully qualified Java class name, which is what jOOQ's EnumType reports
	 * as the type name.
	 */
	enum DeploymentState implements EnumType {
		ACTIVE("ACTIVE"),
		DELETED("DELETED");

		private final String literal;

		DeploymentState(final String literal) {
			this.literal = literal;
		}

		@Override
		public String getLiteral() {
			return literal;
		}

		@Override
		public String getName() {
			return DeploymentState.class.getName();
		}
	}

	/**
	 * Values of property.state. A new property row starts as DRAFT through the column default.
	 */
	enum PropertyState implements EnumType {
		DRAFT("DRAFT"),
		PUBLISHED("PUBLISHED"),
		DELETED("DELETED");

		private final String literal;

		PropertyState(final String literal) {
			this.literal = literal;
		}

		@Override
		public String getLiteral() {
			return literal;
		}

		@Override
		public String getName() {
			return PropertyState.class.getName();
		}
	}

	/**
	 * Values of property.type. That column is not null and has no default, so every insert must
	 * supply one of these literals.
	 */
	enum PropertyType implements EnumType {
		PROPERTY("PROPERTY"),
		CONSTANT("CONSTANT"),
		PLATFORM_PROPERTY("PLATFORM_PROPERTY"),
		LOCAL_FILE_STORAGE("LOCAL_FILE_STORAGE"),
		COMMENT("COMMENT");


		private final String literal;

		PropertyType(final String literal) {
			this.literal = literal;
		}

		@Override
		public String getLiteral() {
			return literal;
		}

		@Override
		public String getName() {
			return PropertyType.class.getName();
		}
	}

	/**
	 * Values of logback.state. They mirror PropertyState, and DRAFT is the default.
	 */
	enum LogbackState implements EnumType {
		DRAFT("DRAFT"),
		PUBLISHED("PUBLISHED"),
		DELETED("DELETED");

		private final String literal;

		LogbackState(final String literal) {
			this.literal = literal;
		}

		@Override
		public String getLiteral() {
			return this.literal;
		}

		@Override
		public String getName() {
			return LogbackState.class.getName();
		}
	}

	/**
	 * Values of replica.state. A replica row defaults to RUNNING, not UNKNOWN.
	 */
	enum ReplicaState implements EnumType {
		UNKNOWN("UNKNOWN"),
		RUNNING("RUNNING");

		private final String literal;

		ReplicaState(final String literal) {
			this.literal = literal;
		}

		@Override
		public String getLiteral() {
			return this.literal;
		}

		@Override
		public String getName() {
			return ReplicaState.class.getName();
		}
	}

	/**
	 * Values of replica.property_state. PENDING is the default and exists only here; the logback
	 * counterpart has no PENDING value.
	 */
	enum ReplicaConfigurationState implements EnumType {
		PENDING("PENDING"),
		UP_TO_DATE("UP_TO_DATE"),
		INVALID("INVALID"),
		OUTDATED("OUTDATED");

		private final String literal;

		ReplicaConfigurationState(final String literal) {
			this.literal = literal;
		}

		@Override
		public String getLiteral() {
			return this.literal;
		}

		@Override
		public String getName() {
			return ReplicaConfigurationState.class.getName();
		}
	}

	/**
	 * Values of replica.logback_state. UNKNOWN is the default, so a new replica starts as UNKNOWN
	 * for logback but PENDING for properties.
	 */
	enum LogbackConfigurationState implements EnumType {
		UP_TO_DATE("UP_TO_DATE"),
		INVALID("INVALID"),
		UNKNOWN("UNKNOWN"),
		OUTDATED("OUTDATED");

		private final String literal;

		LogbackConfigurationState(final String literal) {
			this.literal = literal;
		}

		@Override
		public String getLiteral() {
			return this.literal;
		}

		@Override
		public String getName() {
			return LogbackConfigurationState.class.getName();
		}
	}

	/**
	 * Unlike the other enums, these literals differ from the constant names: MTLS is stored as
	 * "mTLS" and JWT as "jwt". Use getLiteral, not name(), to get the stored text.
	 */
	enum CredentialsType implements EnumType {
		MTLS("mTLS"),
		JWT("jwt");

		private final String literal;

		CredentialsType(final String literal) {
			this.literal = literal;
		}

		@Override
		public String getLiteral() {
			return this.literal;
		}

		@Override
		public String getName() {
			return CredentialsType.class.getName();
		}
	}

	@Override
	public void migrate(final Context context) throws Exception {

		// Every statement below shares this configuration, so all of them run on the one
		// connection Flyway handed to this migration.
		final var jooq = getJooqConfiguration(context);
		final var dsl = jooq.dsl();

		// The id identity column lets the database assign ids. created is filled with the current
		// time at insert, and modified stays null until something sets it.
		dsl
				.createTable(AUTH_USER)
				.column("id", SQLDataType.INTEGER.identity(true))
				.column("username", SQLDataType.VARCHAR.nullable(false))
				.column("password", SQLDataType.VARCHAR.nullable(false))
				.column("created", SQLDataType.TIMESTAMP.nullable(false).defaultValue(DSL.now()))
				.column("modified", SQLDataType.TIMESTAMP.nullable(true))
				.constraints(
						DSL.constraint("c_user_pk").primaryKey("id"),
						DSL.constraint("c_user_username").unique("username")
				)
				.execute();

		// This is an explicit index on username, in addition to the unique constraint declared
		// above.
		dsl.createIndex("i_user_username").on(AUTH_USER, "username").execute();

		// Names must be unique across environments. Deployments and local file systems reference
		// environment.id later on.
		dsl
				.createTable(ENVIRONMENT)
				.column("id", SQLDataType.INTEGER.identity(true))
				.column("name", SQLDataType.VARCHAR.nullable(false))
				.constraints(
						DSL.constraint("c_environment_pk").primaryKey("id"),
						DSL.constraint("c_environment__id_uindex").unique("id"),
						DSL.constraint("c_environment__name_uindex").unique("name")
				)
				.execute();

		// internal_name may be null but name may not. Only internal_name carries a unique
		// constraint.
		dsl
				.createTable(MODULE)
				.column("id", SQLDataType.INTEGER.identity(true))
				.column("internal_name", SQLDataType.VARCHAR)
				.column("name", SQLDataType.VARCHAR.nullable(false))
				.constraints(
					DSL.constraint("c_module_pk").primaryKey("id"),
					DSL.constraint("c_module__internal_name__uindex").unique("internal_name")
				)
				.execute();

		// This table is created after environment and module because its foreign keys point to
		// both. Here the pair (uri, environment_id) must be unique; the 2020-06-11 migration
		// replaces this with uniqueness on uri alone. state defaults to ACTIVE, and deleted_at
		// stays null until set.
		dsl
				.createTable(DEPLOYMENT)
				.column("id", SQLDataType.INTEGER.identity(true))
				.column("module_id", SQLDataType.INTEGER)
				.column("uri", SQLDataType.VARCHAR)
				.column("name", SQLDataType.VARCHAR)
				.column("public_url", SQLDataType.VARCHAR)
				.column("private_url", SQLDataType.VARCHAR)
				.column("environment_id", SQLDataType.INTEGER)
				.column("is_public", SQLDataType.BIT.nullable(false).defaultValue(false))
				.column("created", SQLDataType.TIMESTAMP.nullable(false).defaultValue(DSL.now()))
				.column("modified", SQLDataType.TIMESTAMP)
				.column("state", SQLDataType.VARCHAR.nullable(false).defaultValue(DeploymentState.ACTIVE.getLiteral()).asEnumDataType(DeploymentState.class))
				.column("deleted_at", SQLDataType.TIMESTAMP)
				.constraints(
						DSL.constraint("c_deployment_pk").primaryKey("id"),
						DSL.constraint("c_deployment__environment__id__fk").foreignKey("environment_id").references(ENVIRONMENT, "id"),
						DSL.constraint("c_deployment__module__id__fk").foreignKey("module_id").references(MODULE, "id"),
						DSL.constraint("c_deployment__uri_environment_id__uindex").unique("uri", "environment_id")
				)
				.execute();

		// The unique constraint covers name alone, so a constant name can appear only once across
		// all deployments. deployment_id is optional.
		dsl
				.createTable(CONSTANT)
				.column("id", SQLDataType.INTEGER.identity(true))
				.column("name", SQLDataType.VARCHAR.nullable(false))
				.column("value", SQLDataType.VARCHAR.nullable(false))
				.column("deployment_id", SQLDataType.INTEGER)
				.column("created", SQLDataType.TIMESTAMP.nullable(false).defaultValue(DSL.now()))
				.column("modified", SQLDataType.TIMESTAMP)
				.column("deleted_at", SQLDataType.TIMESTAMP)
				.constraints(
						DSL.constraint("c_constant_pk").primaryKey("id"),
						DSL.constraint("c_constant_name_uindex").unique("name"),
						DSL.constraint("c_constant_deployment_id__fk").foreignKey("deployment_id").references(DEPLOYMENT, "id")
				)
				.execute();

		// This table comes after auth_user, constant and deployment, which its foreign keys
		// reference. Each property must belong to a deployment, because deployment_id is not null,
		// and may point to a constant. type has no default, while state starts as DRAFT.
		dsl
				.createTable(PROPERTY)
				.column("id", SQLDataType.INTEGER.identity(true))
				.column("line_number", SQLDataType.INTEGER)
				.column("key", SQLDataType.VARCHAR.nullable(false))
				.column("value", SQLDataType.VARCHAR)
				.column("type", SQLDataType.VARCHAR.nullable(false).asEnumDataType(PropertyType.class))
				.column("deployment_id", SQLDataType.INTEGER.nullable(false))
				.column("constant_id", SQLDataType.INTEGER.nullable(true))
				.column("state", SQLDataType.VARCHAR.nullable(false).defaultValue(PropertyState.DRAFT.getLiteral()).asEnumDataType(PropertyState.class))
				.column("published_at", SQLDataType.TIMESTAMP)
				.column("created_by", SQLDataType.INTEGER)
				.column("published_by", SQLDataType.INTEGER)
				.column("created", SQLDataType.TIMESTAMP.nullable(false).defaultValue(DSL.now()))
				.column("modified", SQLDataType.TIMESTAMP)
				.constraints(
						DSL.constraint("c_property_pk").primaryKey("id"),
						DSL.constraint("c_property_created_by__user_id__fk").foreignKey("created_by").references(AUTH_USER, "id"),
						DSL.constraint("c_property_published_by__user_id__fk").foreignKey("published_by").references(AUTH_USER, "id"),
						DSL.constraint("c_property_constant_id__constant_id__fk").foreignKey("constant_id").references(CONSTANT, "id"),
						DSL.constraint("c_property_deployment_id__fk").foreignKey("deployment_id").references(DEPLOYMENT, "id")
				)
				.execute();

		// Two non-unique indexes, one on state and one on published_at.
		dsl.createIndex("i_property_state").on(PROPERTY, "state").execute();
		dsl.createIndex("i_property_published_at").on(PROPERTY, "published_at").execute();

		// A fingerprint is unique only within a deployment, so the same key_fp may appear under
		// different deployments. key_expired_at is a DATE with no default and must be given on
		// insert, while key_revoked starts as false.
		dsl
				.createTable(DEPLOYMENT_CREDENTIALS)
				.column("id", SQLDataType.INTEGER.identity(true))
				.column("deployment_id", SQLDataType.INTEGER.nullable(false))
				.column("description", SQLDataType.VARCHAR.nullable(false)) /* describes the key */
				.column("key_type", SQLDataType.VARCHAR.nullable(false).asEnumDataType(CredentialsType.class)) /* e.g., mTLS or jwt */
				.column("key_content", SQLDataType.VARCHAR.nullable(true)) /* the content of the key */
				.column("key_fp", SQLDataType.VARCHAR.nullable(false)) /* the key is uniquely identified by the fingerprint */
				.column("key_created", SQLDataType.TIMESTAMP.nullable(false).defaultValue(DSL.now())) /* creation date */
				.column("key_modified", SQLDataType.TIMESTAMP.nullable(true)) /* modified date */
				.column("key_revoked", SQLDataType.BOOLEAN.nullable(false).defaultValue(false)) /* revoked flag */
				.column("key_expired_at", SQLDataType.DATE.nullable(false)) /* date after which the key is no longer valid */
				.constraints(
						DSL.constraint("c_dep_credentials_pk").primaryKey("id"),
						DSL.constraint("c_deployment_id_key_uindex").unique("deployment_id", "key_fp"),
						DSL.constraint("c_deployment_credentials_deployment_id__fk").foreignKey("deployment_id").references(DEPLOYMENT, "id")
				)
				.execute();

		// A replica is identified by (deployment_id, identifier). A new row defaults to RUNNING,
		// with PENDING property state and UNKNOWN logback state. last_heartbeat is not null and
		// has no default, so each insert must supply it.
		dsl.createTable(REPLICA)
				.column("id", SQLDataType.INTEGER.identity(true))
				.column("deployment_id", SQLDataType.INTEGER.nullable(false))
				.column("identifier", SQLDataType.VARCHAR.nullable(false)) /* the identification of the replica within its deployment */
				.column("state", SQLDataType.VARCHAR.nullable(false).defaultValue(ReplicaState.RUNNING.getLiteral()).asEnumDataType(ReplicaState.class))
				.column("property_state", SQLDataType.VARCHAR.nullable(false).defaultValue(ReplicaConfigurationState.PENDING.getLiteral()).asEnumDataType(ReplicaConfigurationState.class))
				.column("property_version_timestamp", SQLDataType.TIMESTAMP)
				.column("logback_version_timestamp", SQLDataType.TIMESTAMP)
				.column("logback_state", SQLDataType.VARCHAR.nullable(false).defaultValue(LogbackConfigurationState.UNKNOWN.getLiteral()).asEnumDataType(LogbackConfigurationState.class))
				.column("last_heartbeat", SQLDataType.TIMESTAMP.nullable(false))
				.column("created", SQLDataType.TIMESTAMP.nullable(false).defaultValue(DSL.now()))
				.constraints(
						DSL.constraint("c_replica_pk").primaryKey("id"),
						DSL.constraint("c_replica_deployment_id_replica_identifier_uindex").unique("deployment_id", "identifier"),
						DSL.constraint("c_replica__deployment_id__fk").foreignKey("deployment_id").references(DEPLOYMENT, "id")
				)
				.execute();

		// This index covers the same two columns as the unique constraint on replica above.
		dsl.createIndex("i_replica_deployment_id_identifier").on(REPLICA, "deployment_id", "identifier").execute();

		// Logback configurations belong to a deployment. A row starts as DRAFT with apply set to
		// true. Unlike in property, created_by and published_by carry no foreign keys to auth_user
		// here.
		dsl
				.createTable(LOGBACK)
				.column("id", SQLDataType.INTEGER.identity(true))
				.column("deployment_id", SQLDataType.INTEGER.nullable(false))
				.column("content", SQLDataType.VARCHAR.nullable(false))
				.column("apply", SQLDataType.BOOLEAN.nullable(false).defaultValue(true))
				.column("created_by", SQLDataType.INTEGER)
				.column("published_at", SQLDataType.TIMESTAMP)
				.column("published_by", SQLDataType.INTEGER)
				.column("state", SQLDataType.VARCHAR.nullable(false).defaultValue(LogbackState.DRAFT.getLiteral()).asEnumDataType(LogbackState.class))
				.column("created", SQLDataType.TIMESTAMP.nullable(false).defaultValue(DSL.now()))
				.column("modified", SQLDataType.TIMESTAMP)
				.constraints(
						DSL.constraint("c_logback_pk").primaryKey("id"),
						DSL.constraint("c_logback__deployment_id__fk").foreignKey("deployment_id").references(DEPLOYMENT, "id")
				)
				.execute();
	}
}
