/*
 * Holds the MetaModel and PropDef a property validator works on, and reads that property's value
 * from a domain object by bean property name. initialize must be called before getPropValue, which
 * throws while the PropDef is still null. A class-wide flag records at load time whether plugin
 * validation was switched off through a system property, for subclasses to consult.
 */
package com.drarara.commons.mda.validation;

import com.google.common.base.Preconditions;
import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.util.invocation.InvocationUtils;
import com.drarara.commons.util.lang.SystemProperties;
import com.drarara.commons.validation.IValidator;

import org.slf4j.LoggerFactory;

/**
 * Base class for PropDef value validations.
 */
public abstract class AbstractPropDefValidator implements IValidator {

	public static final String NO_PLUGIN_VALIDATION_PROPERTY_NAME = "com.drarara.platform.md.validation.validators.noPluginValidation";

	/**
	 * True when the system property is set to any value, even an empty one. It is read once when
	 * the class loads, so later changes to the property have no effect.
	 */
	protected static final boolean NO_PLUGIN_VALIDATION;

	static {
		NO_PLUGIN_VALIDATION = SystemProperties.stringProp(NO_PLUGIN_VALIDATION_PROPERTY_NAME) != null;
		if (NO_PLUGIN_VALIDATION) {
			LoggerFactory.getLogger(AbstractPropDefValidator.class).warn("Plugin validation has been deactivated (property {} set)",
					NO_PLUGIN_VALIDATION_PROPERTY_NAME);
		}
	}

	private MetaModel metaModel;

	private PropDef propDef;

	/**
	 * Null arguments fail with a NullPointerException. Calling it again replaces both values.
	 */
	public void initialize(MetaModel metaModel, PropDef propDef) {
		this.metaModel = Preconditions.checkNotNull(metaModel);
		this.propDef = Preconditions.checkNotNull(propDef);
	}

	public final MetaModel getMetaModel() {
		return this.metaModel;
	}

	public PropDef getPropDef() {
		return this.propDef;
	}

	/**
	 * Reads the value through the bean property named by the PropDef's getBeanPropName.
	 */
	protected Object getPropValue(IDomainSubject obj) {
		if (getPropDef() == null) {
			throw new RuntimeException("Null PropDef not supported in PropDefValidators");
		}
		return InvocationUtils.getSimpleProperty(obj, getPropDef().getBeanPropName());
	}

}
