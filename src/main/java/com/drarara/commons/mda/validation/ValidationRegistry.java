package com.drarara.commons.mda.validation;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.validation.IValidator;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Keeps each validator indexed twice, by validation target and by validated class; both lists keep
 * registration order and allow duplicates.
 */
public class ValidationRegistry
{
    /**
     * Applied when a registration passes no scope, so the validator runs in both FULL and UI
     * scopes.
     */
    private static final EnumSet<Scope>           DEFAULT_SCOPES       = EnumSet.of(Scope.FULL, Scope.UI);
    private final MetaModel                       metaModel;
    private final ListMultimap<Class<?>, ValidatorWithScopes>       validatorsByClass;
    private final ListMultimap<ValidationTarget, ValidatorWithScopes>  validatorsByValidationTarget;

    
	public ValidationRegistry(MetaModel metaModel) {
		super();
		this.metaModel = metaModel;
		this.validatorsByClass = ArrayListMultimap.create();
		this.validatorsByValidationTarget = ArrayListMultimap.create();
	}

    /**
     * Register a validator with a given scope on an object. 
     * @param target the validated object target.
     */
    public void registerValidator(MdaObjectValidationTarget target, Class<? extends IValidator> validatorClass, Scope... scopes){
        // A new instance is created on each call, so registering the same class twice yields two
        // validators.
        IValidator validator = createValidatorInstance(validatorClass);
        doRegisterValidatorInstance(validator, target, scopes);
    }

    public void registerValidator(MdaPropertyValidationTarget propertyTarget, Class<? extends AbstractPropDefValidator> validatorClass, Scope... scopes){
        AbstractPropDefValidator validator = createValidatorInstance(validatorClass);
        registerValidator(propertyTarget, validator, scopes);
    }

    public void registerValidator(MdaPropertyValidationTarget propertyTarget, AbstractPropDefValidator validator, Scope... scopes){
        PropDef propDef = metaModel.getPropDef(propertyTarget.validatedObjectClass(), propertyTarget.mdaPropertyName());
        // The validator is bound to the PropDef of the target's class and property before it
        // becomes visible to lookups.
        validator.initialize(metaModel, propDef);
        doRegisterValidatorInstance(validator, propertyTarget,  scopes);
    }

    public void registerValidator(
    		MdaReferenceValidationTarget referenceTarget, 
    		Class<? extends AbstractRefDefValidator> validatorClass, 
    		Scope... scopes){
        AbstractRefDefValidator validator = createValidatorInstance(validatorClass);
        registerValidator(referenceTarget, validator, scopes);
    }

    public void registerValidator(
    		MdaReferenceValidationTarget referenceTarget, 
    		AbstractRefDefValidator validator, 
    		Scope... scopes){
        // An unknown reference name throws IllegalArgumentException before anything is stored; the
        // lookup uses only the reference name, not the class.
        RefDef refDef = validateReferenceValidationTarget(referenceTarget);
        validator.initialize( metaModel, refDef);
        doRegisterValidatorInstance(validator, referenceTarget,  scopes);
    }

    /**
     * Return an immutable list of validator for a given mda reference.
     * @param scope an optional scope for the validators. If null, all scopes are used.
     */
    public List<IValidator> getRefValidators(Class<?> mdaSubjectClass, String mdaReferenceName, Scope scope){
        return getValidators(MdaReferenceValidationTarget.mdaReference(mdaSubjectClass, mdaReferenceName), scope);
    }
    
    /**
     * Return an immutable list of validator for a given mda property.
     * @param scope an optional scope for the validators. If null, all scopes are used.
     */
    public List<IValidator> getPropValidators(Class<?> mdaSubjectClass, String mdaPropertyName, Scope scope){
        return getValidators(MdaPropertyValidationTarget.mdaProperty(mdaSubjectClass, mdaPropertyName), scope);
    }

    /**
     * Return an immutable list of validator for a class and optional scope.
     * @param validatedSubjectClass The object class.
     * @param validationScope an optional scope for the validators. If null, all scopes are used.
     */
    public ImmutableList<IValidator> getValidators(Class<?> validatedSubjectClass, Scope validationScope){
    	// Matching is by exact class, so validators registered on a superclass are not returned;
    	// an unknown class yields an empty list.
    	FluentIterable<ValidatorWithScopes> validatorsWithScope = FluentIterable.from(validatorsByClass.get(validatedSubjectClass));
    	// A null scope returns every validator for the class, whatever scopes it was registered
    	// with.
    	if (validationScope != null){
    		validatorsWithScope = validatorsWithScope.filter(
    				validatorWithScopes -> validatorWithScopes.scopes().contains(validationScope));
    	}
    	return validatorsWithScope.transform(ValidatorWithScopes::validator).toList();
    }

    /**
     * Return an immutable list of validator for a validation target and optional scope.
     * @param validationTarget The validation target.
     * @param validationScope an optional scope for the validators. If null, all scopes are used.
     */
    public ImmutableList<IValidator> getValidators(ValidationTarget validationTarget, Scope validationScope){
    	FluentIterable<ValidatorWithScopes> validatorsWithScope = FluentIterable.from(validatorsByValidationTarget.get(validationTarget));
    	if (validationScope != null){
    		validatorsWithScope = validatorsWithScope.filter(
    				validatorWithScopes -> validatorWithScopes.scopes().contains(validationScope));
    	}
    	return validatorsWithScope.transform(ValidatorWithScopes::validator).toList();
    }

    private RefDef validateReferenceValidationTarget(MdaReferenceValidationTarget referenceTarget) {

        RefDef refDef = metaModel.getRefDef(referenceTarget.mdaReferenceName());
        if (refDef == null){
            throw new IllegalArgumentException("NoSuch reference: " + referenceTarget);
        }

        return refDef;
    }

    /**
     * The class needs an accessible no-argument constructor; the checked reflection failures are
     * rethrown as RuntimeException.
     */
    private <T extends IValidator> T createValidatorInstance(Class<T> validatorClass) {
        T validator;
        try
        {
        	validator = validatorClass.newInstance();
        } catch (InstantiationException e)
        {
			throw new RuntimeException("Instantiation exception while registring validator.", e);
        } catch (IllegalAccessException e)
        {
        	throw new RuntimeException("Illegal access exception while registring validator.", e);
        }
        // A class registration passes no parameters.
        if (validator instanceof IParametrizedValidator) {
        	IParametrizedValidator parametrizedValidator = (IParametrizedValidator) validator;
        	parametrizedValidator.setMetaModel(metaModel);
        	parametrizedValidator.setParameters();
        	parametrizedValidator.initialize();
        }
        return validator;
    }

    private void doRegisterValidatorInstance(IValidator validator, ValidationTarget validationTarget, Scope ... scopes) {
    	EnumSet<Scope> enumSet;
    	// Repeated scopes in the arguments collapse into one entry of the EnumSet.
    	if (scopes.length == 0){
    		enumSet = DEFAULT_SCOPES;
    	} else {    		
    		enumSet = EnumSet.copyOf(Arrays.asList(scopes));
    	}
    	ValidatorWithScopes validatorWithScopes = ValidatorWithScopes.create(validator, enumSet);
    	// The same ValidatorWithScopes instance goes into both maps, so both lookups see identical
    	// scopes.
    	validatorsByValidationTarget.put(validationTarget, validatorWithScopes);
    	// Note that we have a list multimap since the order of validators may be important.
    	validatorsByClass.put(validationTarget.validatedObjectClass(), validatorWithScopes);
    }

    @AutoValue
    protected static abstract class ValidatorWithScopes {
    	public abstract IValidator validator();
    	public abstract EnumSet<Scope> scopes();

    	public static ValidatorWithScopes create(IValidator validator, EnumSet<Scope> scopes){
    		return new AutoValue_ValidationRegistry_ValidatorWithScopes(validator, scopes);
    	}
    }

	public interface ValidationTarget {
		public Class<?> validatedObjectClass();
	}

}
