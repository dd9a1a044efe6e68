package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.example.Document;
import com.drarara.commons.mda.example.ExampleDatabase;
import com.drarara.commons.mda.example.Folder;
import com.drarara.commons.mda.example.Person;
import com.drarara.commons.mda.example.Report;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The object trees that the bulk-load, query and mass-delete tests read, persisted as the user's
 * program does it: one session (a persistence manager and its object manager) and one persist;
 * and the copy of an edition and the status providers that the persistence tests share.
 */
public final class ExampleTrees {

	private ExampleTrees() {
	}

	/**
	 * Starts the schema anew and persists, without editions when pEdition is null: folder Specs
	 * (Intro by Ada, Design by Bob, Report Review with summary "ok") and folder Archive (Old by
	 * Ada); Ada's home folder is Specs, Bob's is Archive. Returns the objects by name.
	 */
	public static Map<String, IDomainSubject> persist(DataSource pDataSource, MetaModel pMetaModel, ModelMapper pMapper,
			PersistenceEdition pEdition) {
		IPersistenceMgr pm;
		if (pEdition == null) {
			ExampleDatabase.runScript(pDataSource, "example_schema.sql");
			pm = new com.drarara.commons.mda.persistence.noneditioned.PersistenceMgr(pMapper, pDataSource,
					new InMemoryDataProvider(pMetaModel), List.of(), new AlwaysWritableStatusProvider(), "alice", null);
		} else {
			ExampleDatabase.runScript(pDataSource, "example_editioned_schema.sql");
			pm = new com.drarara.commons.mda.persistence.editioned.PersistenceMgr(pMapper, pDataSource,
					new InMemoryDataProvider(pMetaModel), List.of(), pEdition, new AlwaysWritableStatusProvider(), "alice", null);
		}
		ObjMgr om = new ObjMgr(pMetaModel, pm.getDataProvider(), false, null);
		om.registerChangeListener(pm.getChangeListener());
		Folder specs = new Folder(om);
		specs.setName("Specs");
		Folder archive = new Folder(om);
		archive.setName("Archive");
		Person ada = new Person(om);
		ada.setName("Ada");
		ada.setHomeFolder(specs);
		Person bob = new Person(om);
		bob.setName("Bob");
		bob.setHomeFolder(archive);
		Document intro = document(new Document(om, specs), "Intro", ada);
		Document design = document(new Document(om, specs), "Design", bob);
		Report review = (Report) document(new Report(om, specs), "Review", null);
		review.setSummary("ok");
		Document old = document(new Document(om, archive), "Old", ada);
		pm.persist();
		return Map.of("Specs", specs, "Archive", archive, "Ada", ada, "Bob", bob, "Intro", intro, "Design", design,
				"Review", review, "Old", old);
	}

	/**
	 * Copies every row of edition 1 of branch 1 into edition 2, with the same IDs, as a new edition
	 * of the model starts from the last one.
	 */
	public static void copyEdition(DataSource pDataSource) {
		for (String table : List.of("EX_FOLDER", "EX_PERSON", "EX_DOCUMENT")) {
			new JdbcTemplate(pDataSource).execute("create temporary table COPIED as select * from " + table
					+ " where BRANCHID = 1 and EDITIONID = 1; update COPIED set EDITIONID = 2; insert into " + table
					+ " select * from COPIED; drop table COPIED");
		}
	}

	/** A status provider that always answers pStatus and pLock, as the program's edition management would. */
	public static IPersistenceStatusProvider status(PersistenceStatus pStatus, PersistenceLock pLock) {
		return new IPersistenceStatusProvider() {

			@Override
			public PersistenceStatus getPersistenceStatus() {
				return pStatus;
			}

			@Override
			public PersistenceLock getPersistenceLock() {
				return pLock;
			}
		};
	}

	private static Document document(Document pDocument, String pName, Person pAuthor) {
		pDocument.setName(pName);
		pDocument.setAuthor(pAuthor);
		return pDocument;
	}
}
