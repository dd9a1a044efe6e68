/*
 * Supplies realms to its caching superclass on request. Each qualifier becomes a RealmID under the
 * fixed domain ID, and every realm shares the factory's metadata and data source.
 */
package com.drarara.commons.mda.example;

import com.drarara.commons.mda.core.CachedRealmFactory;
import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.core.IMDARealm;
import com.drarara.commons.mda.core.RealmID;

import javax.sql.DataSource;

/**
 * The realms of the example domain: one per qualifier, each over the example's database.
 */
public class ExampleRealmFactory extends CachedRealmFactory {

	private final String mDomainID;

	private final IMDADomainMetadata mDomainMetaData;

	private final DataSource mDataSource;

	public ExampleRealmFactory(String pDomainID, IMDADomainMetadata pDomainMetaData, DataSource pDataSource) {
		mDomainID = pDomainID;
		mDomainMetaData = pDomainMetaData;
		mDataSource = pDataSource;
	}

	@Override
	protected IMDARealm doCreateRealm(String pRealmQualifier) {
		// With domain ID "example" and qualifier "test", the new realm's ID is RealmID("example",
		// "test").
		return new ExampleRealm(new RealmID(mDomainID, pRealmQualifier), mDomainMetaData, mDataSource);
	}

	@Override
	@Deprecated
	public DataSource getDataSource() {
		return mDataSource;
	}
}
