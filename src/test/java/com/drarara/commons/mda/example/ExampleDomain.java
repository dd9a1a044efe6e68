package com.drarara.commons.mda.example;

import com.drarara.commons.mda.core.AbstractMDADomain;
import com.drarara.commons.mda.core.EmptyValidationContextFactory;
import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.persistence.MDAConsistencyChecker;

import javax.sql.DataSource;

/**
 * The example domain as a program registers it: its metadata, realms over its database and
 * empty validation contexts.
 */
public class ExampleDomain extends AbstractMDADomain {

	public static final String DOMAIN_ID = "example";

	private final DataSource mDataSource;

	public ExampleDomain(String pDomainID, IMDADomainMetadata pDomainMetaData, DataSource pDataSource) {
		super(pDomainID, pDomainMetaData, new ExampleRealmFactory(pDomainID, pDomainMetaData, pDataSource),
				new EmptyValidationContextFactory());
		mDataSource = pDataSource;
	}

	/** The domain without editions, under {@link #DOMAIN_ID}. */
	public ExampleDomain(DataSource pDataSource) {
		this(DOMAIN_ID, new ExampleDomainMetadata(false), pDataSource);
	}

	@Override
	public MDAConsistencyChecker getConsistencyChecker() {
		return new MDAConsistencyChecker(mDataSource, getDomainMetaData());
	}
}
