package com.drarara.commons.mda.core;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.validation.ValidationRegistry;

/**
 * MDADomainManager reads getMetaModel().getManagedClasses() from this metadata to map each managed
 * class to its domain.
 */
public interface IMDADomainMetadata {

	/**
	 * 
	 * @return the meta model associated with the domain.
	 */
	public MetaModel getMetaModel();

	/**
	 * 
	 * @return the model mapper persistence associated with the domain.
	 */
	public ModelMapper getModelMapper();
	
	/**
	 * @return the Validation Registry associated with the domain
	 */
	public ValidationRegistry getValidationRegistry();

}
