package com.drarara.commons.mda.objmgr.xml;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;

import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Generates the XSD for a metamodel.
 *
 */
public class XSDGenerator {

	private MetaModel mMetaModel;
	private MetaModelHelper mMetaModelHelper;
	private PropValueConverter mPropValueConverter;

	public XSDGenerator(MetaModel pMetaModel) {
		mMetaModel = pMetaModel;
		mMetaModelHelper = new MetaModelHelper(mMetaModel);
		mPropValueConverter = new PropValueConverter();
	}

	/**
	 * Generates the XSD of what {@link ObjXMLWriter} writes: a global element for each ownership
	 * root, and a complex type for each concrete managed class. A type holds, in the writer's order,
	 * the properties (a text element for CDATA types, else a val attribute), the references (a ref
	 * attribute) and the ownership wrappers holding the child elements; each may carry null="true".
	 * @return The XSD text.
	 * @throws XMLStreamException In case a stream exception occurs during the operation.
	 */
	public String generateXSD() throws XMLStreamException {
		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		writer.writeStartDocument();
		writer.writeStartElement("xsd:schema");
		writer.writeAttribute("xmlns:xsd", XMLConstants.W3C_XML_SCHEMA_NS_URI);

		for (Class<?> root : sortBySimpleName(getOwnershipRoots())) {
			writeElementOfType(writer, root);
		}

		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> clazz : mMetaModel.getManagedClasses()) {
			if (!clazz.isEnum() && !Modifier.isAbstract(clazz.getModifiers())) {
				classes.add(clazz);
			}
		}
		for (Class<?> clazz : sortBySimpleName(classes)) {
			writeClassType(writer, clazz);
		}

		writer.writeEndElement();
		writer.writeEndDocument();
		writer.close();
		return out.toString();
	}

	/**
	 * Writes the complex type of a class, with its elements in the order ObjXMLWriter.export uses.
	 */
	private void writeClassType(XMLStreamWriter pWriter, Class<?> pClass) throws XMLStreamException {
		pWriter.writeStartElement("xsd:complexType");
		pWriter.writeAttribute("name", getTypeName(pClass));
		pWriter.writeStartElement("xsd:sequence");

		for (PropDef prop : mMetaModelHelper.getSortedPropDefs(pClass)) {
			String xsdType = mPropValueConverter.getXMLConverter().getXSDType(prop.getPropType().getJavaType());
			pWriter.writeStartElement("xsd:element");
			pWriter.writeAttribute("name", prop.getBeanPropName());
			pWriter.writeStartElement("xsd:complexType");
			if (mPropValueConverter.requiresCData(prop.getPropType())) {
				pWriter.writeStartElement("xsd:simpleContent");
				pWriter.writeStartElement("xsd:extension");
				pWriter.writeAttribute("base", xsdType);
				writeAttribute(pWriter, "null", "xsd:boolean");
				pWriter.writeEndElement();
				pWriter.writeEndElement();
			} else {
				writeAttribute(pWriter, "val", xsdType);
				writeAttribute(pWriter, "null", "xsd:boolean");
			}
			pWriter.writeEndElement();
			pWriter.writeEndElement();
		}

		// The ref attribute holds the target's InternalID.
		for (RefDef ref : mMetaModelHelper.getSortedNotOwnershipReferenced(pClass)) {
			pWriter.writeStartElement("xsd:element");
			pWriter.writeAttribute("name", ref.getBeanToRefName());
			pWriter.writeStartElement("xsd:complexType");
			writeAttribute(pWriter, "ref", mPropValueConverter.getXMLConverter().getXSDType(UUID.class));
			writeAttribute(pWriter, "null", "xsd:boolean");
			pWriter.writeEndElement();
			pWriter.writeEndElement();
		}

		// A wrapper holds the children, of the child class or any concrete subclass: at most one for
		// an OWNERSHIP_PROP, which may instead be marked null.
		for (RefDef owned : mMetaModelHelper.getSortedFromChildrenRefDefs(pClass)) {
			pWriter.writeStartElement("xsd:element");
			pWriter.writeAttribute("name", owned.getBeanFromRefName());
			pWriter.writeStartElement("xsd:complexType");
			pWriter.writeStartElement("xsd:choice");
			pWriter.writeAttribute("minOccurs", "0");
			if (owned.getType() != RefDef.RefType.OWNERSHIP_PROP) {
				pWriter.writeAttribute("maxOccurs", "unbounded");
			}
			List<Class<?>> children = new ArrayList<Class<?>>();
			for (Class<?> child : mMetaModel.getClassDescendants(owned.getFromClass())) {
				if (!Modifier.isAbstract(child.getModifiers())) {
					children.add(child);
				}
			}
			for (Class<?> child : sortBySimpleName(children)) {
				writeElementOfType(pWriter, child);
			}
			pWriter.writeEndElement();
			if (owned.getType() == RefDef.RefType.OWNERSHIP_PROP) {
				writeAttribute(pWriter, "null", "xsd:boolean");
			}
			pWriter.writeEndElement();
			pWriter.writeEndElement();
		}

		pWriter.writeEndElement();
		pWriter.writeEndElement();
	}

	/**
	 * Writes an element named after the simple class name, as ObjXMLWriter names it, of the class type.
	 */
	private void writeElementOfType(XMLStreamWriter pWriter, Class<?> pClass) throws XMLStreamException {
		pWriter.writeEmptyElement("xsd:element");
		pWriter.writeAttribute("name", pClass.getSimpleName());
		pWriter.writeAttribute("type", getTypeName(pClass));
	}

	private void writeAttribute(XMLStreamWriter pWriter, String pName, String pXSDType) throws XMLStreamException {
		pWriter.writeEmptyElement("xsd:attribute");
		pWriter.writeAttribute("name", pName);
		pWriter.writeAttribute("type", pXSDType);
	}

	/**
	 * Returns the name of the complex type of a class.
	 */
	private String getTypeName(Class<?> pClass) {
		return pClass.getSimpleName() + "Type";
	}

	/**
	 * Returns the classes sorted by simple name, so the XSD text does not depend on set order.
	 */
	private List<Class<?>> sortBySimpleName(Collection<Class<?>> pClasses) {
		List<Class<?>> sorted = new ArrayList<Class<?>>(pClasses);
		Collections.sort(sorted, Comparator.comparing(Class::getSimpleName));
		return sorted;
	}

	/**
	 * Roots are the concrete, non-enum managed classes that have no ownership reference. Abstract
	 * classes and enums are never roots, even without an owner.
	 */
	public Set<Class<?>> getOwnershipRoots() {
		Set<Class<?>> rootClasses = new HashSet<Class<?>>();

		Set<Class<?>> classes = mMetaModel.getManagedClasses();
		for (Class<?> clazz : classes) {
			if (clazz.isEnum() || Modifier.isAbstract(clazz.getModifiers())) {
				continue;
			}
			Collection<RefDef> referencedClasses = mMetaModel
					.getReferencedClasses(clazz);
			RefDef refDef = getToParentRefDef(referencedClasses);
			if (refDef == null) {
				rootClasses.add(clazz);
			} else {
				System.out.println(clazz + " " + refDef);
			}
		}
		return rootClasses;
	}

	/**
	 * Returns the first OWNERSHIP_PROP or OWNERSHIP_REF reference found. Returns null for an empty
	 * collection or when none is an ownership reference.
	 */
	private RefDef getToParentRefDef(Collection<RefDef> pValues) {
		Iterator<RefDef> iterator = pValues.iterator();
		while (iterator.hasNext()) {
			RefDef refDef = iterator.next();
			if (refDef.getType() == RefDef.RefType.OWNERSHIP_PROP
					|| refDef.getType() == RefDef.RefType.OWNERSHIP_REF) {
				return refDef;
			}
		}
		return null;
	}

}
