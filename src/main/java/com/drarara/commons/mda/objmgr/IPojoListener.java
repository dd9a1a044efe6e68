package com.drarara.commons.mda.objmgr;

/**
 * Interface to observe changes in pojos
 * 
 * 
 *
 */
public interface IPojoListener {
	
	/**
	 * Tells whether this listener currently wants the property and collection change callbacks
	 * declared below.
	 */
	public boolean isListening();

	/**
	 * Called when the value of a property was changed
	 * @param pEvent the event that contains the necessary informations
	 */
	public void propertyChanged(PojoPropChangedEvent pEvent) ;

	/**
	 * Called when a collection is changed.
	 * This method is called once per add/remove operation
	 * on the collection.
	 * @param pEvent the event that contains the necessary informations
	 */
	public void collectionPropertyChanged(PojoCollectionPropChangedEvent pEvent);

}
