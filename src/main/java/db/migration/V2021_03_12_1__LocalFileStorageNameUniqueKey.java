/*
 * migrate first rewrites repeated uri values in local_file_system so that every uri becomes
 * distinct. It then drops the old composite constraint if it is present and creates a unique index
 * on uri. The renaming has to come first, because the index cannot be built over repeated values.
 * renameDuplicates reads every affected row before updating any of them, and the loop relies on
 * rows with the same uri arriving next to each other.
 */
package db.migration;

import java.util.List;
import java.util.stream.Collectors;

import org.flywaydb.core.api.migration.Context;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Table;
import org.jooq.impl.DSL;

/**
 * This Flyway Migration renames duplicate uris in the local_file_system table and replaces the
 * (uri, environment_id) unique constraint with a unique index on the uri alone.
 */
public final class V2021_03_12_1__LocalFileStorageNameUniqueKey extends BaseJooqMigration {
	@Override
	public void migrate(final Context context) throws Exception {
		final var jooq = getJooqConfiguration(context);
		final var dsl = jooq.dsl();

		renameDuplicates(dsl);
		dsl.alterTable(LOCAL_FILE_SYSTEM).dropConstraintIfExists("c_local_file_system__uri_environment_id__uindex").execute();
		dsl.createUniqueIndex("c_local_file_system__uri__uindex").on(LOCAL_FILE_SYSTEM, "uri").execute();
	}

	/**
	 * The table is joined to a subquery of the uris that occur more than once, so only rows from
	 * duplicate groups come back. Ordering by uri keeps each group's rows adjacent. Within a group
	 * the order is not fixed, so which row keeps the original uri is not determined.
	 */
	private void renameDuplicates(final DSLContext dsl) {
		final String lfsAlias = "lfs";
		final String nestedAlias = "nested";

		final Table<Record> lfsTab = DSL.table(DSL.name(LOCAL_FILE_SYSTEM));

		// This is the SELECT Query on the INNER JOIN
		final Table<Record1<String>> subQuery = dsl.select(LOCAL_FILE_SYSTEM_URI)
								.from(lfsTab)
								.groupBy(LOCAL_FILE_SYSTEM_URI)
								.having(DSL.count(LOCAL_FILE_SYSTEM_URI).gt(1))
								.getQuery()
								.asTable(nestedAlias);

		final Table<Record> lfsTabAliased = lfsTab.as(lfsAlias);

		final Field<String> lfsTabUri = DSL.field(DSL.name(lfsAlias, LOCAL_FILE_SYSTEM_URI.getName()), String.class); // aliased
		final Field<Integer> lfsTabId = DSL.field(DSL.name(lfsAlias, LOCAL_FILE_SYSTEM_ID.getName()), Integer.class);

		final Field<String> nestedTabUri = DSL.field(DSL.name(nestedAlias, LOCAL_FILE_SYSTEM_URI.getName()), String.class);

		final List<Record> list  = dsl.select()
				.from(lfsTabAliased
					.join(subQuery)
					.on(lfsTabUri
						.eq(nestedTabUri))
				)
				.orderBy(lfsTabUri)
				.stream()
				.collect(Collectors.toList());

		// The first row of each group is left unchanged.
		String previousUri = null;
		// suffix is shared by all groups and never reset, so numbering continues across groups.
		// For example, uris a, a, b, b become a, a-0, b, b-1.
		int suffix = 0;

		for (final Record r : list) {
			final var currentUri = r.get(LOCAL_FILE_SYSTEM_URI);
			System.out.println("URI -- :" + previousUri);
			if (previousUri != null && previousUri.equals(currentUri)) {
				// The update targets a single row by its id, so the other rows that share the uri
				// stay untouched.
				dsl.update(lfsTabAliased)
						.set(LOCAL_FILE_SYSTEM_URI, previousUri + "-" + (suffix++))
						.where(lfsTabId.eq(r.getValue(LOCAL_FILE_SYSTEM_ID)))
						.execute();
			}
			// previousUri keeps the original value rather than the renamed one, so the next row in
			// the same group still compares equal and also gets renamed.
			previousUri = currentUri;
		}
	}
}
