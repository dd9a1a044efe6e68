/*
 * Parses objects from a StAX event stream into ObjInst instances and collects them in a list. Each
 * object element holds bean property elements, which MetaModelHelper resolves into a plain
 * property, a plain reference or an ownership reference. Ownership elements contain nested object
 * elements, which are read recursively and each get a reference back to the parent's ID. An object
 * is added only once its end element is reached, so its descendants precede it in the list. The ID
 * properties must appear before any ownership element, because the parent ID is built from the
 * values read so far.
 */
package com.drarara.commons.mda.objmgr.xml;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.util.conversion.XMLConversionUtils;
import com.drarara.commons.util.xml.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * This class imports objects from an XML stream.
 *
 */
public class ObjXMLReader {

	private MetaModelHelper mBeanPropMeta;
	private PropValueConverter mPropValueConverter;
	/**
	 * Accumulates the objects from every readFromXml call on this reader, as well as any added
	 * directly.
	 */
	private List<ObjInst> mObjInstList = new ArrayList<ObjInst>();
	private MetaModel mMetaModel;
	

	public List<ObjInst> getObjInstList() {
		return mObjInstList;
	}

	public void addObjInst(ObjInst pObjInst) {
		mObjInstList.add(pObjInst);
	}

	private MetaModelHelper mMetaModelHelper;

	/**
	 * 
	 * Constructor
	 * @param pMetaModel The metamodel.
	 */
	public ObjXMLReader(MetaModel pMetaModel) {
		mMetaModel = pMetaModel;
		mMetaModelHelper = new MetaModelHelper(mMetaModel);
		mBeanPropMeta = new MetaModelHelper(pMetaModel);
		mPropValueConverter = new PropValueConverter();
	}

	
	/**
	 * Maps an element's local name to a managed class through the metamodel's class definition.
	 */
	public Class<?> getClass(String pXmlElement) {
		return mMetaModel.getClassDef(pXmlElement).getManagedClass();
	}
	

	/**
	 * Reads exactly one top-level object tree. The next tag in the stream must be that object's
	 * start element.
	 */
	public void readFromXml(XMLEventReader pReader) throws XMLStreamException {
		readFromXml(pReader,null,null);
	}

	/**
	 * Both parent arguments are null for a top-level object and set together for an owned child.
	 */
	private void readFromXml(XMLEventReader pReader,RefDef pParentToChildRef,IDValue pParentIdValue) throws XMLStreamException {
		// StAX nextTag skips whitespace and comments and throws if it meets other content, such as
		// non-blank text.
		XMLEvent startObjectEvent = pReader.nextTag();

		StartElement startObjectElement = startObjectEvent.asStartElement();

		Class<?> currentObjClass = getClass(startObjectElement.getName().getLocalPart());

		Map<RefDef,IDValue> referencedRefIDs = new HashMap<RefDef,IDValue>();

		Map<PropDef,Object> propVals = new HashMap<>();

		IDValue currentObjectIDValue = null;

		// A child records its owner's ID under the ownership reference, and this is how the parent
		// link is kept.
		if (pParentToChildRef != null) {
			referencedRefIDs.put(pParentToChildRef,pParentIdValue);
		}

		XMLEvent nextTag = pReader.nextTag();
		// Each start element here is one bean property. The loop ends at the first end element,
		// which must close the object.
		while (nextTag.isStartElement()) {
			StartElement beanPropStartElement = nextTag.asStartElement();
			String beanPropName = beanPropStartElement.getName().getLocalPart();
			Object beanPropMetaObject = mBeanPropMeta.getMetaObject(currentObjClass,beanPropName);
			if (beanPropMetaObject != null) {
				if (beanPropMetaObject instanceof PropDef) {
					PropDef propDef = (PropDef) beanPropMetaObject;
					// A true null attribute stores an explicit null value, and the property
					// element must then close at once.
					if (isNull(beanPropStartElement)) {
						propVals.put(propDef, null);
						assertIsMatchingEndElement(pReader.nextTag(),beanPropStartElement);
					} else {

						String propXmlValue = null;
						// Types that need character data take their value from the element text.
						// Every other type reads the val attribute and must have no content.
						if (mPropValueConverter.requiresCData(propDef.getPropType())) {
							propXmlValue = XMLUtils.getElementText(pReader);
						} else {
							Attribute valAttribute = beanPropStartElement.getAttributeByName(new QName("val"));
							if (valAttribute == null) {
								throw new RuntimeException("Missing attribute val on "+beanPropStartElement.getName());
							}
							propXmlValue = valAttribute.getValue();
							assertIsMatchingEndElement(pReader.nextTag(),beanPropStartElement);
						}

						// The XML text is turned into the property's Java type by the same
						// converter the writer uses.
						propVals.put(propDef, mPropValueConverter.convertFromXmlValue(propDef.getPropType(), propXmlValue));
					}
				} else if (beanPropMetaObject instanceof RefDef) {
					RefDef refDef = (RefDef) beanPropMetaObject;

					if (refDef.getType() == RefDef.RefType.OWNERSHIP_PROP || refDef.getType() == RefDef.RefType.OWNERSHIP_REF) {

						// The ID is built only once, from the properties read so far.
						// buildIDValueFromPropDefMap throws if any ID property has not yet
						// appeared.
						if (currentObjectIDValue == null) {
							currentObjectIDValue = mMetaModelHelper.buildIDValueFromPropDefMap(currentObjClass, propVals);
						}

						// Read child objects until the end of the bean property element
						while (XMLUtils.peekNextStartOrEndElement(pReader).isStartElement()) {
							// Each nested start element is a child object. The recursion consumes
							// it up to its own end element.
							readFromXml(pReader, refDef, currentObjectIDValue);
						}
						
					} else {
						// A plain reference marked null is stored as an explicit null ID.
						if (isNull(beanPropStartElement)) {
							referencedRefIDs.put(refDef, null);
						} else {
							Attribute attr = beanPropStartElement.getAttributeByName((new QName("ref")));
							if (attr == null) {
								throw new RuntimeException("Missing attribute ref on "+beanPropStartElement.getName());
							}
							String xmlUUID =	attr.getValue();
							// UUID.fromString throws IllegalArgumentException if the ref text is
							// not a valid UUID.
							UUID uuid = UUID.fromString(xmlUUID);
							Class<?> toClass = refDef.getToClass();
							Map<String,Object> idPropValues = new HashMap<String, Object>();
							// The referenced ID is built from a single InternalID property holding
							// the UUID.
							idPropValues.put("InternalID", uuid);
							IDValue idValue = mMetaModel.buildIDValueFromPropNameMap(toClass, idPropValues);

							referencedRefIDs.put(refDef, idValue);
						}
					}
					// Both reference forms must then be followed by the end element of the
					// property element.
					assertIsMatchingEndElement(pReader.nextTag(),beanPropStartElement);


				}
			} else {
				// An unknown property name is reported on standard output, and its subtree is
				// consumed so that parsing continues.
				System.out.println("Unknwown beanPropName "+beanPropName+" for "+currentObjClass);
				// skip the unknown element
				XMLUtils.consumeAllSubElements(pReader);
				
			}
			
			nextTag = pReader.nextTag();
		}

		// The event that ended the loop must close this object's own element.
		assertIsMatchingEndElement(nextTag, startObjectElement);

		// The object is added after its children were read recursively, so children come earlier
		// in the list.
		addObjInst(new ObjInst(mMetaModel,currentObjClass,propVals,referencedRefIDs));

	}

	private void assertIsMatchingEndElement(XMLEvent pEvent, StartElement pStartElement) {
		// Names are compared as full QNames, so the namespace and local part must both match.
		if (!pEvent.isEndElement() || !pEvent.asEndElement().getName().equals(pStartElement.getName())) {
			throw new RuntimeException("Expecting end element for "+pStartElement.getName()+" but get "+pEvent);
		}
	}

	/**
	 * @param pStartElement The element to check.
	 * @return true if the element carries a true "null" attribute.
	 */
	private boolean isNull(StartElement pStartElement) {
		Attribute nullAttr = pStartElement.getAttributeByName(new QName("null"));
		if (nullAttr != null) {
			// Only a value that the XSD boolean conversion reads as true marks the element null. A
			// false or missing attribute means not null.
			if (XMLConversionUtils.convertFromXSDBoolean(nullAttr.getValue())) {
				return true;
			}				
		}
		return false;
	}


}
