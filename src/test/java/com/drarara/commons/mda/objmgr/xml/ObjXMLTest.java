/*
 * Round-trip tests of the XML export and import of the example model. The constructor builds a
 * folder holding a plain Document and a Report, both written by one person whose home folder is
 * that folder; the values cover escaping, longs, dates, locales, enums and whitespace. The folder
 * tree and the person are exported to separate XML texts. These are read back in two ways: through
 * XMLDataProvider, and through ObjXMLReader with an in-memory store. The two stores are merged
 * into one object manager so that references can cross between them, and re-exporting must give
 * the same text. The second test validates the exports against the XSD generated from the
 * metamodel and expects three broken inputs to fail.
 */
package com.drarara.commons.mda.objmgr.xml;

import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.example.DocStatus;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.MergeDataProvider;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The example's folder tree exported to XML, read back and checked against the generated XSD.
 */
class ObjXMLTest {

	private final MetaModel mMetaModel = ExampleModel.createMetaModel();
	private final ObjMgr mObjMgr = new ObjMgr(mMetaModel, new InMemoryDataProvider(mMetaModel), false,
			new RealmID("example", "test"));
	private final Folder mFolder = new Folder(mObjMgr);
	private final Person mAuthor = new Person(mObjMgr);
	/**
	 * A fixed instant, so the date read back can be compared with this exact value.
	 */
	private final Date mPublishedOn = new Date(1709297110250L);

	ObjXMLTest() {
		// The ampersand and angle brackets must be escaped on export and restored on import.
		mFolder.setName("Specs & <drafts>");
		// Set by property name; InternalCreationDate is never set, so it must read back as null.
		mObjMgr.setPropVal(mFolder, "InternalRevisionID", 7L);
		mAuthor.setName("Alice");
		mAuthor.setHomeFolder(mFolder);
		Document doc = new Document(mObjMgr, mFolder);
		doc.setName("Guide");
		doc.setPosition(1);
		// 123456789012 is larger than the int maximum of 2147483647, so it checks that long values
		// survive.
		doc.setSize(123456789012L);
		doc.setPublished(true);
		doc.setPublishedOn(mPublishedOn);
		doc.setLanguage(Locale.CANADA_FRENCH);
		doc.setStatus(DocStatus.PUBLISHED);
		doc.setAuthor(mAuthor);
		// The author is also the reviewer, so both references must read back to one object.
		doc.setReviewer(mAuthor);
		Report report = new Report(mObjMgr, mFolder);
		report.setName("Q1");
		report.setPublished(false);
		// Leading and trailing spaces and a line break, which must come back unchanged.
		report.setSummary("  line one\nline two ");
		report.setAuthor(mAuthor);
	}

	/**
	 * Wraps one object's export in a start and an end document element on a string writer and
	 * returns the text.
	 */
	private String export(ObjMgr pObjMgr, Object pRoot) throws XMLStreamException {
		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		writer.writeStartDocument();
		new ObjXMLWriter(pObjMgr, mMetaModel).export(writer, pRoot);
		writer.writeEndDocument();
		// Closing the writer before reading the buffer ensures that all output has been written.
		writer.close();
		return out.toString();
	}

	private static XMLEventReader reader(String pXml) throws XMLStreamException {
		return XMLInputFactory.newInstance().createXMLEventReader(new StringReader(pXml));
	}

	@Test
	void exportsAndReadsBackTheFolderTree() throws XMLStreamException {
		String folderXml = export(mObjMgr, mFolder);
		// The person is exported on its own, so its home folder and the documents' author
		// references point into the other document.
		String personXml = export(mObjMgr, mAuthor);

		XMLDataProvider folderProvider = new XMLDataProvider(mMetaModel);
		folderProvider.importFromXml(reader(folderXml));
		ObjXMLReader personReader = new ObjXMLReader(mMetaModel);
		personReader.readFromXml(reader(personXml));
		InMemoryDataProvider personProvider = new InMemoryDataProvider(mMetaModel);
		personProvider.addAllObjInst(personReader.getObjInstList());

		// simpleMerge joins both stores, so the references from each side resolve to objects read
		// from the other.
		ObjMgr read = new ObjMgr(mMetaModel, MergeDataProvider.simpleMerge(mMetaModel, folderProvider, personProvider),
				true, new RealmID("example", "read"));
		Folder folder = read.getObjectByID(Folder.class, mFolder.getIDValue());
		assertEquals("Specs & <drafts>", folder.getName());
		assertEquals(7L, read.getPropVal(folder, "InternalRevisionID"));
		assertNull(read.getPropVal(folder, "InternalCreationDate"));
		assertEquals(2, folder.getDocuments().size());
		// An exact class match picks the plain Document, because the Report is also among the
		// folder's documents.
		Document doc = folder.getDocuments().stream().filter(d -> d.getClass() == Document.class).findAny().get();
		Report report = (Report) folder.getDocuments().stream().filter(Report.class::isInstance).findAny().get();
		// The seven values are compared as one list; 1 is an Integer and 123456789012L a Long,
		// which must match the types the getters return.
		assertEquals(List.of("Guide", 1, 123456789012L, true, mPublishedOn, Locale.CANADA_FRENCH, DocStatus.PUBLISHED),
				List.of(doc.getName(), doc.getPosition(), doc.getSize(), doc.getPublished(), doc.getPublishedOn(),
						doc.getLanguage(), doc.getStatus()));
		assertEquals("  line one\nline two ", report.getSummary());
		// The report never got a status or a reviewer, so these must stay null after reading.
		assertNull(report.getStatus());
		assertNull(report.getReviewer());
		Person author = doc.getAuthor();
		assertEquals("Alice", author.getName());
		assertSame(author, doc.getReviewer());
		assertSame(author, report.getAuthor());
		assertSame(folder, author.getHomeFolder());

		// Exporting the read objects must reproduce both texts exactly, which checks element order
		// and that nothing was lost.
		assertEquals(folderXml, export(read, folder));
		assertEquals(personXml, export(read, author));
	}

	@Test
	void theExportValidatesAgainstTheGeneratedXSD() throws Exception {
		// The schema is generated from the metamodel and compiled once; the same validator checks
		// every input below.
		String xsd = new XSDGenerator(mMetaModel).generateXSD();
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(new StreamSource(new StringReader(xsd))).newValidator();
		String folderXml = export(mObjMgr, mFolder);
		// Both valid exports must pass; validate throws on the first violation.
		validator.validate(new StreamSource(new StringReader(folderXml)));
		validator.validate(new StreamSource(new StringReader(export(mObjMgr, mAuthor))));

		// a value of the wrong type, an element out of the writer's order, a document that is no ownership root
		for (String broken : List.of(folderXml.replace("<published val=\"true\"/>", "<published val=\"yes\"/>"),
				folderXml.replace("<author ", "<nope/><author "),
				export(mObjMgr, mFolder.getDocuments().iterator().next()))) {
			// Each broken variant must be rejected with a SAXException.
			assertThrows(SAXException.class, () -> validator.validate(new StreamSource(new StringReader(broken))));
		}
	}
}
