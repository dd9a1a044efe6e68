/*
 * Writes the example trees to the database, then reads the ownership tree under folder Specs back
 * as ObjInst instances with ObjInstBulkLoader and checks which classes arrive. The loaded
 * instances are handed to an InMemoryDataProvider under an ObjMgr, so the later assertions
 * navigate the tree from memory. A second test persists edition (1,1), copies it to edition 2 and
 * checks that a loader bound to (1,2) returns only rows of that edition.
 */
package com.drarara.commons.mda.persistence.bulkloader;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleDatabase;
import com.drarara.commons.mda.example.ExampleMapping;
import com.drarara.commons.mda.example.ExampleModel;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import com.drarara.commons.mda.persistence.ExampleTrees;
import com.drarara.commons.mda.persistence.PersistenceEdition;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.google.common.collect.ImmutableSet;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * An ownership tree of the example domain bulk-loaded from PostgreSQL.
 */
class ObjInstBulkLoaderTest {

	private final DataSource mDataSource = ExampleDatabase.dataSource();

	@Test
	void loadsTheOwnershipTreeIntoMemory() {
		MetaModel mm = ExampleModel.createMetaModel();
		ModelMapper mapper = ExampleMapping.createModelMapper(mm);
		// The map returned by persist is keyed by object name; null is passed for the edition,
		// matching the meta model built here without the editioned flag.
		Map<String, IDomainSubject> o = ExampleTrees.persist(mDataSource, mm, mapper, null);
		IDValue specsID = o.get("Specs").getIDValue();
		ObjInstBulkLoader loader = new ObjInstBulkLoader(mDataSource, mm, mapper, null);

		// Four instances come back: Specs itself and its documents Design, Intro and Review,
		// Review being a Report.
		List<ObjInst> tree = loader.loadOwnershipTree(Folder.class, specsID);
		assertEquals(List.of("Document", "Document", "Folder", "Report"),
				tree.stream().map(i -> i.getObjectClass().getSimpleName()).sorted().collect(Collectors.toList()));
		InMemoryDataProvider memory = new InMemoryDataProvider(mm);
		memory.addAllObjInst(tree);
		// Built over the memory provider filled from the loaded tree, so the lookups below are
		// answered from the bulk-loaded instances.
		ObjMgr om = new ObjMgr(mm, memory, false, null);
		Folder specs = om.getObjectByID(Folder.class, specsID);
		assertEquals(List.of("Design", "Intro", "Review"),
				specs.getDocuments().stream().map(Document::getName).sorted().collect(Collectors.toList()));
		// Summary belongs to Report, so "ok" shows the subclass column was read as well.
		assertEquals("ok", om.getObjectByID(Report.class, o.get("Review").getIDValue()).getSummary());

		// an ignored class is left out
		assertEquals(List.of(Folder.class), loader.loadOwnershipTree(Folder.class, specsID, ImmutableSet.of(Document.class))
				.stream().map(ObjInst::getObjectClass).collect(Collectors.toList()));
	}

	@Test
	void staysInsideTheEdition() {
		MetaModel mm = ExampleModel.createMetaModel(true);
		ModelMapper mapper = ExampleMapping.createModelMapper(mm);
		// After copyEdition the same IDs exist in edition 2 too, so Specs' ID alone would match
		// rows of both editions.
		IDValue specsID = ExampleTrees.persist(mDataSource, mm, mapper, new PersistenceEdition(1, 1)).get("Specs").getIDValue();
		ExampleTrees.copyEdition(mDataSource);

		List<ObjInst> tree = new ObjInstBulkLoader(mDataSource, mm, mapper, new PersistenceEdition(1, 2))
				.loadOwnershipTree(Folder.class, specsID);
		assertEquals(4, tree.size());
		// All four rows carry InternalEditionID 2: none of the edition 1 rows sharing those IDs is
		// included.
		assertEquals(Set.of(2L), tree.stream().map(i -> i.getPropVal("InternalEditionID")).collect(Collectors.toSet()));
	}
}
