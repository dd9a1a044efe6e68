/*
 * Holds the MetaModel and RefDef a reference validator works on, and reads reference values from a
 * domain object by name. initialize must run first, because each reader throws a RuntimeException
 * while the RefDef is still null. The three readers differ only in which RefDef name they pass to
 * InvocationUtils and whether they read a single property or a collection.
 */
package com.drarara.commons.mda.validation;

import com.google.common.base.Preconditions;
import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.util.invocation.InvocationUtils;
import com.drarara.commons.validation.IValidator;

import java.util.Collection;

/**
 * Base class for RefDef value validations.
 */
public abstract class AbstractRefDefValidator implements IValidator {

	private MetaModel metaModel;

	private RefDef refDef;

	/**
	 * Null arguments fail with a NullPointerException. Calling it again replaces both values.
	 */
	public void initialize(MetaModel metaModel, RefDef refDef) {
		this.metaModel = Preconditions.checkNotNull(metaModel);
		this.refDef = Preconditions.checkNotNull(refDef);
	}

	public final MetaModel getMetaModel() {
		return this.metaModel;
	}

	public RefDef getRefDef() {
		return this.refDef;
	}

	/**
	 * Reads the bean property named by getBeanToRefName.
	 */
	protected Object getReferencedValue(IDomainSubject obj) {
		if (getRefDef() == null) {
			throw new RuntimeException("Null RefDef not supported in RefDefValidators");
		}

		return InvocationUtils.getSimpleProperty(obj, getRefDef().getBeanToRefName());
	}

	/**
	 * Reads the bean property named by getBeanFromRefName.
	 */
	protected Object getReferencingValue(IDomainSubject obj) {
		if (getRefDef() == null) {
			throw new RuntimeException("Null RefDef not supported in RefDefValidators");
		}
		return InvocationUtils.getSimpleProperty(obj, getRefDef().getBeanFromRefName());
	}

	/**
	 * Returns the collection obtained through the method whose name getToGetFromMethodName gives.
	 */
	protected Collection<?> getReferencingValues(IDomainSubject obj) {
		if (getRefDef() == null) {
			throw new RuntimeException("Null RefDef not supported in RefDefValidators");
		}
		return InvocationUtils.getCollection(obj, getRefDef().getToGetFromMethodName());
	}

}
