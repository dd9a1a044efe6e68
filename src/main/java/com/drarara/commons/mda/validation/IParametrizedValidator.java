/*
 * Contract for validators that get positional parameters and a meta model before use, plus an
 * initialization hook.
 */
package com.drarara.commons.mda.validation;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.validation.IValidator;

public interface IParametrizedValidator extends IValidator {
	
	public void setParameters(Object... pParams);
	
	public Object[] getParameters();
	
	public void setMetaModel(MetaModel pMetaModel);
	
	public void initialize();
	
}
