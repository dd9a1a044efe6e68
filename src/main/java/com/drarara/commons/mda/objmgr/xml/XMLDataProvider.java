/*
 * An in-memory data provider filled from XML. importFromXml has the reader parse the stream into
 * object instances, adds them to the inherited store, and then empties the reader's list.
 */
package com.drarara.commons.mda.objmgr.xml;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

public class XMLDataProvider extends InMemoryDataProvider {

	private ObjXMLReader mObjXMLReader;

	public XMLDataProvider(MetaModel pMetaModel) {
		super(pMetaModel);
		mObjXMLReader = new ObjXMLReader(pMetaModel);
	}

	public void importFromXml(XMLEventReader pReader) throws XMLStreamException {
		mObjXMLReader.readFromXml(pReader);
		addObjInsts(mObjXMLReader.getObjInstList());
		mObjXMLReader.getObjInstList().clear();
	}

}
