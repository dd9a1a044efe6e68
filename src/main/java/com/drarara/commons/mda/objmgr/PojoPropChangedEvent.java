package com.drarara.commons.mda.objmgr;

/**
 * Notifies that a single-valued property of the source changed from an old to a new value. Values
 * are set only in the constructor.
 */
public class PojoPropChangedEvent {
	private Object mSource;

	private String mPropertyName;

	private Object mOldVal;

	private Object mNewVal;

	public PojoPropChangedEvent(Object pSource, String pPropertyName, Object pOldVal, Object pNewVal) {
		super();
		this.mSource = pSource;
		this.mPropertyName = pPropertyName;
		this.mOldVal = pOldVal;
		this.mNewVal = pNewVal;
	}

	/**
	 * @return The object on which the change occured.
	 */
	public Object getSource() {
		return mSource;
	}

	/**
	 * @return The property that changed
	 */
	public String getPropertyName() {
		return mPropertyName;
	}

	/**
	 * @return The old property value
	 */
	public Object getOldVal() {
		return mOldVal;
	}

	/**
	 * @return The new property value
	 */
	public Object getNewVal() {
		return mNewVal;
	}

	@Override
	public String toString() {
		// Only the source needs a null check; null old or new values print as null through
		// concatenation.
		return "PropChangedEvent> {" + (mSource == null ? "null" : "[" + mSource.getClass().getSimpleName() + "]-" + mSource) + "}." + mPropertyName + ":{old=" + mOldVal + "}{new=" + mNewVal + "}";
	}

}
