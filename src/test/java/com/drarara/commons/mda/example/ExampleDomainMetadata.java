package com.drarara.commons.mda.example;

import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.validation.ValidationRegistry;
import com.drarara.commons.mda.validation.validators.EmailValidator;
import com.drarara.commons.mda.validation.validators.MandatoryPropValidator;
import com.drarara.commons.mda.validation.validators.NameUnicityInOwnerValidator;

import static com.drarara.commons.mda.validation.MdaPropertyValidationTarget.mdaProperty;

/**
 * The metadata of the example domain: its metamodel, its persistence mapping and the validators
 * a program registers on it (mandatory names, unique document names in a folder, e-mail).
 */
public class ExampleDomainMetadata implements IMDADomainMetadata {

	private final MetaModel mMetaModel;

	private final ModelMapper mModelMapper;

	private final ValidationRegistry mValidationRegistry;

	/**
	 * @param pEditioned true for the metamodel and mapping with editions.
	 */
	public ExampleDomainMetadata(boolean pEditioned) {
		mMetaModel = ExampleModel.createMetaModel(pEditioned);
		mModelMapper = ExampleMapping.createModelMapper(mMetaModel);
		mValidationRegistry = new ValidationRegistry(mMetaModel);
		mValidationRegistry.registerValidator(mdaProperty(Folder.class, "Name"), MandatoryPropValidator.class);
		mValidationRegistry.registerValidator(mdaProperty(Person.class, "Name"), MandatoryPropValidator.class);
		mValidationRegistry.registerValidator(mdaProperty(Person.class, "Email"), EmailValidator.class);
		mValidationRegistry.registerValidator(mdaProperty(Document.class, "Name"), NameUnicityInOwnerValidator.class);
	}

	@Override
	public MetaModel getMetaModel() {
		return mMetaModel;
	}

	@Override
	public ModelMapper getModelMapper() {
		return mModelMapper;
	}

	@Override
	public ValidationRegistry getValidationRegistry() {
		return mValidationRegistry;
	}
}
