/*
 * Serialises an object and its owned descendants to a StAX writer in the nested shape ObjXMLReader
 * parses. Each object becomes an element named after its runtime class's simple name. Inside it
 * come the properties sorted by bean name, then the non-ownership references carrying the target's
 * InternalID, then one wrapper element per ownership reference holding the recursively exported
 * children. All values are read through ObjMgr.
 */
package com.drarara.commons.mda.objmgr.xml;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.ObjMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This  class is used to export an instance of {@link ObjMgr} into an XML file..
 * By default, child objects are written in the order of their ID.
 *
 */
public class ObjXMLWriter {

	/**
	 * Orders objects by the InternalID UUID. UUID.compareTo compares the signed most-significant
	 * and then least-significant bits, which is not the order of their string forms.
	 */
	public class DefaultComp implements Comparator<Object> {

		@Override
		public int compare(Object pO1, Object pO2) {
			return getUUID(pO1).compareTo(getUUID(pO2));
		}

	}

	private ObjMgr mObjMgr;
	private MetaModel mMetaModel;
	private PropValueConverter mPropValueConverter;
	private MetaModelHelper mMetaModelHelper;

	/**
	 * Constructor
	 * @param pObjMgr The originating ObjMgr.
	 * @param pMetamodel The metamodel.
	 */
	public ObjXMLWriter(ObjMgr pObjMgr, MetaModel pMetamodel) {
		mObjMgr = pObjMgr;
		mMetaModel = pMetamodel;
		mMetaModelHelper = new MetaModelHelper(mMetaModel);
		mPropValueConverter = new PropValueConverter();
	}


	/**
	 * Returns the internal ID of an object.
	 */
	protected UUID getUUID(Object pObject) {
		// The cast assumes the InternalID property holds a UUID.
		return (UUID) mObjMgr.getPropVal(pObject, "InternalID");
	}


	/**
	 * Writes an element in a document..
	 * @param pWriter The destination document
	 * @param pObject The object to write.
	 * @throws XMLStreamException In case a stream exception occurs during the operation.
	 */
	public void export(XMLStreamWriter pWriter,Object pObject) throws XMLStreamException {
		Class<? extends Object> clazz = pObject.getClass();
		String simpleName = pObject.getClass().getSimpleName();
		// The reader resolves this element name through the metamodel's class definition, so the
		// simple name must match that lookup.
		pWriter.writeStartElement(simpleName);


		List<PropDef> props = mMetaModelHelper.getSortedPropDefs(clazz);
		for (PropDef prop : props) {
			// The value is read by property name but written under the bean property name.
			Object propValue = mObjMgr.getPropVal(pObject, prop.getName());
			// The null attribute written here is what the reader's isNull check detects.
			if (propValue == null) {
				pWriter.writeEmptyElement(prop.getBeanPropName());
				pWriter.writeAttribute("null", "true");
			}  else {

				// The converter decides between text content and a val attribute, matching how the
				// reader reads each type back.
				if (mPropValueConverter.requiresCData(prop.getPropType())) {
					pWriter.writeStartElement(prop.getBeanPropName());					
					pWriter.writeCharacters(mPropValueConverter.convertToXmlValue(prop.getPropType(), propValue));
					pWriter.writeEndElement();
				} else {
					pWriter.writeEmptyElement(prop.getBeanPropName());					
					pWriter.writeAttribute("val", mPropValueConverter.convertToXmlValue(prop.getPropType(), propValue));
				}
			}

		}

		List<RefDef> refs = mMetaModelHelper.getSortedNotOwnershipReferenced(clazz);
		for (RefDef ref : refs) {					
			// writeAttribute must directly follow writeEmptyElement, so the attribute is chosen
			// only after the element is opened.
			pWriter.writeEmptyElement(ref.getBeanToRefName());
			Object refObj = mObjMgr.getReferencedObject(ref.getRefName(), pObject);
			if (refObj == null) {
				pWriter.writeAttribute("null", "true");
			} else {
				pWriter.writeAttribute("ref", getUUID(refObj).toString());
			}
		}

		// The order follows whatever getToChildrenRefDefs returns.
		List<RefDef> owned = mMetaModelHelper.getSortedFromChildrenRefDefs(clazz);

		for (RefDef ownedRefs : owned) {

			if (exportChildren(ownedRefs)) {
				// A single-valued ownership gets a wrapper element that holds one object element,
				// or null="true" when there is no child.
				if (ownedRefs.getType() == RefDef.RefType.OWNERSHIP_PROP) {
					Object child = mObjMgr.getReferencingObject(ownedRefs.getRefName(), pObject);
					if (child == null) {
						pWriter.writeEmptyElement(ownedRefs.getBeanFromRefName());
						pWriter.writeAttribute("null", "true");
					} else {
						pWriter.writeStartElement(ownedRefs.getBeanFromRefName());
						export(pWriter,child);
						pWriter.writeEndElement();
					}
				} else {
					// The children are copied before sorting, so the collection ObjMgr returned is
					// not reordered. With no children, the wrapper element is left empty.
					List<Object> children = new ArrayList<Object>(mObjMgr.getReferencingObjects(ownedRefs.getRefName(), pObject));
					Collections.sort(children,new DefaultComp());

					pWriter.writeStartElement(ownedRefs.getBeanFromRefName());
					for (Object child : children) {
						export(pWriter,child);
					}
					pWriter.writeEndElement();
				}
			}

		}


		// Closes the element opened for this object's simple name.
		pWriter.writeEndElement();

	}


	/**
	 * Extension hook: an override that returns false for a reference drops its whole wrapper
	 * element and subtree from the output.
	 */
	protected boolean exportChildren(RefDef pOwnedRefs) {
		return true;
	}

}
