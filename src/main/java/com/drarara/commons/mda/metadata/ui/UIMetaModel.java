/*
 * Holds the UI metadata layered on a MetaModel: actions, components, sections, pages, form-page
 * sections, editors and navigation nodes, each registered through an add method and looked up by
 * ID or managed class. Class names are resolved through the MetaModel, and component, section,
 * page and nav node IDs are checked for duplicates, which throw. Registration order matters: a
 * table page needs its table section first, addSectionComponent needs both ends registered, and
 * addFormSection needs the page, the section and, for table sections, the nav node. Linked maps
 * make the collection getters return definitions in insertion order.
 */
package com.drarara.commons.mda.metadata.ui;

import com.drarara.commons.mda.metadata.ClassDef;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.exception.MDPropertyNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDReferenceNotFoundException;
import com.drarara.commons.mda.metadata.ui.UINavNodeDef.Cardinality;
import com.drarara.commons.mda.metadata.ui.UIPropComponentDef.MDAProperty;
import com.drarara.commons.util.collections.IndexedList;
import com.drarara.commons.util.i18n.LocalizationSupport;
import com.drarara.commons.util.invocation.InvocationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class UIMetaModel {

	private MetaModel mMetaModel;
	/**
	 * One editor per managed class; a later addEditorDef for the same class replaces the earlier
	 * entry.
	 */
	private Map<Class<?>, UIEditorDef> mEditorByClass = new LinkedHashMap<Class<?>, UIEditorDef>();
	/**
	 * Nav nodes grouped by parent class; each group is a TreeSet, so iteration follows the nodes'
	 * compareTo order rather than insertion order.
	 */
	private Map<Class<?>, SortedSet<UINavNodeDef>> mNavNodesByClass = new LinkedHashMap<Class<?>, SortedSet<UINavNodeDef>>();
	/**
	 * Every nav node by node ID, filled by both addNavNodeDef overloads and used by addFormSection
	 * to resolve table-section nodes.
	 */
	private Map<String, UINavNodeDef> mAllNavNodes = new LinkedHashMap<String, UINavNodeDef>();
	/**
	 * Actions in add order, also indexed by action ID so getActionDef can find them by key.
	 */
	private IndexedList<String, UIActionDef> mActionDefs = IndexedList.create(UIActionDef::getActionID);
	private Map<String, UIComponentDef> mComponents = new LinkedHashMap<String, UIComponentDef>();
	private Map<String, UISectionDef> mSections = new LinkedHashMap<String, UISectionDef>();
	private Map<String, UIPageDef> mPages = new LinkedHashMap<String, UIPageDef>();
	/**
	 * Form and custom (non-table) pages keyed by exact managed class; addPageDef allows at most
	 * one per class.
	 */
	private Map<Class<?>, UINonTablePageDef> mFormPagesByClass = new LinkedHashMap<Class<?>, UINonTablePageDef>();
	/**
	 * Table pages keyed by managed class, filled by both the table and custom table page branches
	 * of addPageDef.
	 */
	private Map<Class<?>, UITablePageDef> mTablePagesByClass = new LinkedHashMap<Class<?>, UITablePageDef>();
	/**
	 * Components per section in the order addSectionComponent added them; a section with none has
	 * no entry here.
	 */
	private Map<UISectionDef, List<UIComponentDef>> mSectionComponents = new LinkedHashMap<UISectionDef, List<UIComponentDef>>();
	/**
	 * Placed sections per form page, in call order; only UIFormPageDef pages receive entries.
	 */
	private Map<UINonTablePageDef, List<UIFormPageSection>> mFormSections = new LinkedHashMap<UINonTablePageDef, List<UIFormPageSection>>();
	private LocalizationSupport mLocalizationSupport = null;

	/**
	 * The bundle name and class loader go to LocalizationSupport, which serves both getActionLabel
	 * and getMsgString.
	 */
	public UIMetaModel(MetaModel pMetaModel, String pBundleName, ClassLoader pBundleClassLoader) {
		mMetaModel = pMetaModel;
		mLocalizationSupport = new LocalizationSupport(pBundleName, pBundleClassLoader);
	}

	/**
	 * Copies the menu IDs into a set, dropping nulls and repeats; a null varargs array gives an
	 * empty set, and ("main", null, "main") gives {"main"}.
	 */
	public UIActionDef addActionDef(String pActionID, String pActionClassName, String pIconKey, int pPosition, String... pMenuIDs) {

		Set<String> menuIDs = new HashSet<String>();
		if (pMenuIDs != null) {
			for (String menuID : pMenuIDs) {
				if (menuID != null) {
					menuIDs.add(menuID);
				}
			}
		}

		UIActionDef actionDef = new UIActionDef(this, pActionID, pActionClassName, menuIDs, pIconKey, pPosition);

		mActionDefs.add(actionDef);

		return actionDef;
	}

	/**
	 * Resolves the action's label key in the given locale with an empty argument array.
	 */
	public String getActionLabel(UIActionDef pActionDef, Locale pLocale) {
		return mLocalizationSupport.getMessage(pActionDef.getLabelKey(), new Object[] {}, pLocale);
	}

	/**
	 * Returns the internal IndexedList itself, so callers see actions added later and share its
	 * order.
	 */
	public List<UIActionDef> getActionDefs() {
		return mActionDefs;

	}

	public UIActionDef getActionDef(String pActionID) {
		return mActionDefs.getByKey(pActionID);

	}

	public MetaModel getMetaModel() {
		return mMetaModel;
	}

	public LocalizationSupport getLocalizationSupport() {
		return mLocalizationSupport;
	}

	/**
	 * Builds one component definition from string attributes and registers it under its ID. The
	 * type name is matched against the simple class names of the supported definition classes, the
	 * class name resolves through the MetaModel to the managed class, and pName names either a
	 * metamodel property or a plain bean property. A duplicate ID or an unsupported type throws
	 * RuntimeException.
	 */
	public UIComponentDef addComponentDef(String pComponentID, String pComponentType, String pClassName,
			String pName, boolean pEnabled, String pCandidatesMethodName, String pEnabledExpression,
			String pEnabledDepString) {

		UIComponentDef comp = null;

		// Checked before any lookup, so a duplicate ID fails without touching the MetaModel or the
		// registry.
		if (mComponents.containsKey(pComponentID)) {
			throw new RuntimeException("Duplicate Component ID: " + pComponentID);
		}

		ClassDef classDef = mMetaModel.getClassDef(pClassName);

		String[] enabledDependencies;
		// Splits on commas and trims each entry, so "a, b ,c" gives {"a","b","c"}; StringTokenizer
		// skips empty tokens, so "a,,b" gives two entries, and null gives an empty array.
		if (pEnabledDepString != null) {
			StringTokenizer tokenizer = new StringTokenizer(pEnabledDepString, ",");
			enabledDependencies = new String[tokenizer.countTokens()];
			int i = 0;
			while (tokenizer.hasMoreTokens()) {
				enabledDependencies[i] = tokenizer.nextToken().trim();
				i++;
			}
		} else {
			enabledDependencies = new String[0];
		}

		// One condition object built from the static flag, the expression and its dependencies,
		// passed to every component branch below.
		Condition enabledCondition = Condition.condition(pEnabled, pEnabledExpression, enabledDependencies);

		Class<?> managedClass = classDef.getManagedClass();
		// Text-like components fall back to a String bean property when pName is not a metamodel
		// property.
		if (pComponentType.equals(UITextBoxDef.class.getSimpleName())) {
			MDAProperty mdaProperty = getMDAProperty(managedClass, pName, String.class);
			comp = new UITextBoxDef(this, pComponentID, enabledCondition, managedClass, mdaProperty);
		} else if (pComponentType.equals(UITextCapitalizerBoxDef.class.getSimpleName())) {
			MDAProperty mdaProperty = getMDAProperty(managedClass, pName, String.class);
			comp = new UITextCapitalizerBoxDef(this, pComponentID, enabledCondition, managedClass, mdaProperty);
		} else if (pComponentType.equals(UITextAreaDef.class.getSimpleName())) {
			MDAProperty mdaProperty = getMDAProperty(managedClass, pName, String.class);
			comp = new UITextAreaDef(this, pComponentID, enabledCondition, managedClass, mdaProperty);
		} else if (pComponentType.equals(UIExpressionDef.class.getSimpleName())) {
			MDAProperty mdaProperty = getMDAProperty(managedClass, pName, String.class);
			comp = new UIExpressionDef(this, pComponentID, enabledCondition, managedClass, mdaProperty);
		} else if (pComponentType.equals(UIInterpretedValueDef.class.getSimpleName())) {
			MDAProperty mdaProperty = getMDAProperty(managedClass, pName, String.class);
			comp = new UIInterpretedValueDef(this, pComponentID, enabledCondition, managedClass, mdaProperty);
		} else if (pComponentType.equals(UISecretValueDef.class.getSimpleName())) {
				MDAProperty mdaProperty = getMDAProperty(managedClass, pName, String.class);
				comp = new UISecretValueDef(this, pComponentID, enabledCondition, managedClass, mdaProperty);
		} else if (pComponentType.equals(UIMaybeSecretValueDef.class.getSimpleName())) {
				MDAProperty mdaProperty = getMDAProperty(managedClass, pName, String.class);
				comp = new UIMaybeSecretValueDef(this, pComponentID, enabledCondition, managedClass, mdaProperty);
		} else if (pComponentType.equals(UICheckBoxDef.class.getSimpleName())) {
			// Check boxes fall back to a boolean bean property instead of String.
			MDAProperty mdaProperty = getMDAProperty(managedClass, pName, boolean.class);
			comp = new UICheckBoxDef(this, pComponentID, enabledCondition, managedClass, mdaProperty);
		} else if (pComponentType.equals(UIEnumDef.class.getSimpleName())) {
			// No fallback type is given, so pName must be a metamodel property or getMDAProperty
			// throws.
			MDAProperty mdaProperty = getMDAProperty(managedClass, pName, null);
			comp = new UIEnumDef(this, pComponentID, enabledCondition, managedClass, mdaProperty, pCandidatesMethodName);
		} else if (pComponentType.equals(UIComboDef.class.getSimpleName())) {
			// The fallback type comes from the bean property type that InvocationUtils reports for
			// pName on the managed class.
			MDAProperty mdaProperty = getMDAProperty(managedClass, pName, InvocationUtils.getPropertyType(managedClass, pName));
			comp = new UIComboDef(this, pComponentID, enabledCondition, managedClass, mdaProperty);
		} else if (pComponentType.equals(UIRefPickerDef.class.getSimpleName())) {
			// Uses the metamodel reference when pName names one; otherwise the picker is built
			// from the managed class, pName and the candidates method name.
			RefDef refDef = mMetaModel.getRefDef(pName);
			if (refDef != null) {
				comp = new UIRefPickerDef(this, pComponentID, refDef, enabledCondition);
			} else {
				comp = new UIRefPickerDef(this, pComponentID, classDef.getManagedClass(), pName,
						pCandidatesMethodName, enabledCondition);
			}
		} else if (pComponentType.equals(UIPropRefPickerDef.class.getSimpleName())) {
			// Unlike UIRefPickerDef there is no bean fallback, so a missing reference is an error.
			RefDef refDef = mMetaModel.getRefDef(pName);
			if (refDef == null) {
				throw new RuntimeException("Cannot add UIPropRefPickerDef for component " + pComponentID
						+ " because RefDef " + pName + "not found in meta model");
			}
			comp = new UIPropRefPickerDef(this, pComponentID, refDef, enabledCondition);
		} else if (pComponentType.equals(UIColorPickerDef.class.getSimpleName())) {
			MDAProperty mdaProperty = getMDAProperty(managedClass, pName, String.class);
			comp = new UIColorPickerDef(this, pComponentID, enabledCondition, managedClass, mdaProperty);
		} else {
			throw new RuntimeException(
					"Cannot add component " + pComponentID + ": Type " + pComponentType + " not supported");
		}

		// Reached only when a branch built a component, since every failing branch throws first.
		mComponents.put(pComponentID, comp);

		return comp;
	}

	/**
	 * Prefers the metamodel PropDef for the class and falls back to a bean property of the given
	 * type only when the MetaModel throws MDPropertyNotFoundException. A null type means no
	 * fallback is allowed, so the lookup failure becomes a RuntimeException.
	 */
	private MDAProperty getMDAProperty(Class<?> pManagedClass, String pPropDefOrBeanPropName, Class<?> pBeanPropType) {
		try {
			PropDef propDef = mMetaModel.getPropDef(pManagedClass, pPropDefOrBeanPropName);
			return new MDAProperty(propDef);
		} catch (MDPropertyNotFoundException pnfe) {
			if (pBeanPropType != null) {
				return new MDAProperty(pPropDefOrBeanPropName, pBeanPropType);
			} else {
				// pBeanPropType required for properties not found in the metamodel
				throw new RuntimeException(
						"Bean Prop Type required for metamodel defined property " + pPropDefOrBeanPropName);
			}
		}
	}

	/**
	 * Unlike getSectionDef and getPageDef, an unknown ID throws rather than returning null.
	 */
	public UIComponentDef getComponentDef(String pComponentID) {
		UIComponentDef comp = mComponents.get(pComponentID);
		if (comp == null) {
			throw new RuntimeException("Invalid component ID: " + pComponentID);
		}
		return comp;
	}

	public Collection<UIComponentDef> getComponentDefs() {
		// A view of the map's values in registration order, reflecting later additions.
		return mComponents.values();
	}

	/**
	 * Creates a form or table section for the class's managed class; pEditable reaches only table
	 * sections, and any other type name or a duplicate ID throws.
	 */
	public UISectionDef addSectionDef(String pSectionID, String pSectionType, String pClassName, boolean pEditable) {

		UISectionDef section = null;

		if (mSections.containsKey(pSectionID)) {
			throw new RuntimeException("Duplicate Section ID: " + pSectionID);
		}

		ClassDef classDef = mMetaModel.getClassDef(pClassName);

		if (pSectionType.equals(UIFormSectionDef.class.getSimpleName())) {
			section = new UIFormSectionDef(this, pSectionID, classDef.getManagedClass());
		} else if (pSectionType.equals(UITableSectionDef.class.getSimpleName())) {
			section = new UITableSectionDef(this, pSectionID, classDef.getManagedClass(), pEditable);
		} else {
			throw new RuntimeException("Unsupported section type: " + pSectionType);
		}

		mSections.put(pSectionID, section);

		return section;
	}

	public UISectionDef getSectionDef(String pSectionID) {
		// Null for an unknown ID; addPageDef checks for that before building a table page.
		return mSections.get(pSectionID);
	}

	public Collection<UISectionDef> getSectionDefs() {
		return mSections.values();
	}

	/**
	 * Registers a page by ID and indexes it by managed class. Form and custom pages share the
	 * non-table index with a one-per-class check, table pages need a table section already added
	 * under pTableSectionID, and custom table pages are indexed without any section.
	 * pCustomPageClassName is read only by the two custom types.
	 */
	public UIPageDef addPageDef(String pPageID, String pPageType, String pClassName, String pTableSectionID,
			String pCustomPageClassName) {

		UIPageDef page = null;

		if (mPages.containsKey(pPageID)) {
			throw new RuntimeException("Duplicate Page ID: " + pPageID);
		}

		ClassDef classDef = mMetaModel.getClassDef(pClassName);

		// Form and custom pages both count as the class's single non-table page, so one class
		// cannot have both.
		if (pPageType.equals(UICustomPageDef.class.getSimpleName()) || pPageType.equals(UIFormPageDef.class.getSimpleName())) {

			if (mFormPagesByClass.containsKey(classDef.getManagedClass())) {
				throw new RuntimeException("Duplicate form page definition for class "
						+ classDef.getManagedClass().getSimpleName() + " form page id: " + pPageID);
			}

			if (pPageType.equals(UIFormPageDef.class.getSimpleName())) {
				page = new UIFormPageDef(this, pPageID, classDef.getManagedClass());
			} else {
				page = new UICustomPageDef(this, pPageID, classDef.getManagedClass(), pCustomPageClassName);
			}

			mFormPagesByClass.put(classDef.getManagedClass(), (UINonTablePageDef) page);
		} else if (pPageType.equals(UITablePageDef.class.getSimpleName())) {

			// The section must be registered beforehand, so addSectionDef has to run before the
			// table page that uses it.
			UISectionDef section = getSectionDef(pTableSectionID);

			if (section == null) {
				throw new RuntimeException("Couldn't find section " + pTableSectionID
						+ " while defining TablePageDef " + pPageID);
			}
			if (!(section instanceof UITableSectionDef)) {
				throw new RuntimeException(
						"Section " + pTableSectionID + " for TablePageDef " + pPageID + " Must be a TableSectionDef");
			}

			if (mTablePagesByClass.containsKey(classDef.getManagedClass())) {
				throw new RuntimeException("Duplicate table page definition for class "
						+ classDef.getManagedClass().getSimpleName() + " table page id: " + pPageID);
			}

			page = new UITablePageDef(this, pPageID, classDef.getManagedClass(), (UITableSectionDef) section);

			mTablePagesByClass.put(classDef.getManagedClass(), (UITablePageDef) page);
		} else if (pPageType.equals(UICustomTablePageDef.class.getSimpleName())) {
			page = new UICustomTablePageDef(this, pPageID, classDef.getManagedClass(), pCustomPageClassName);

			mTablePagesByClass.put(classDef.getManagedClass(), (UITablePageDef) page);
		} else {
			throw new RuntimeException("Unsupported page type: " + pPageType);
		}

		// Every check above runs before any map is written, so a failed call leaves all page maps
		// unchanged.
		mPages.put(pPageID, page);

		return page;
	}

	public UINonTablePageDef getFormPageDefs(Class<?> pClass) {
		// The key is the exact class, so a subclass of a registered class gets null.
		return mFormPagesByClass.get(pClass);
	}

	public Collection<UINonTablePageDef> getFormPageDefs() {
		return mFormPagesByClass.values();
	}

	public UITablePageDef getTablePageDef(Class<?> pClass) {
		return mTablePagesByClass.get(pClass);
	}

	public UIPageDef getPageDef(String pPageID) {
		return mPages.get(pPageID);
	}

	public Collection<UIPageDef> getPageDefs() {
		return mPages.values();
	}

	/**
	 * Appends a registered component to a registered section. The asSubclass check requires the
	 * section's object class to be the component's object class or a subclass of it: a component
	 * on a superclass fits a section on its subclass, not the reverse. Adding the same pair twice
	 * lists the component twice.
	 */
	public void addSectionComponent(String pSectionID, String pComponentID) {

		if (!mSections.containsKey(pSectionID)) {
			throw new RuntimeException("Cannot add section component " + pComponentID + " to section " + pSectionID
					+ ": Section ID not found");
		}
		if (!mComponents.containsKey(pComponentID)) {
			throw new RuntimeException("Cannot add section component " + pComponentID + " to section " + pSectionID
					+ ": Component ID not found");
		}

		UISectionDef section = getSectionDef(pSectionID);
		UIComponentDef comp = getComponentDef(pComponentID);

		try {
			section.getObjectClass().asSubclass(comp.getObjectClass());
		} catch (ClassCastException cce) {
			throw new RuntimeException(
					"Class mismatch between section " + pSectionID + " and component " + pComponentID, cce);
		}

		if (!mSectionComponents.containsKey(section)) {
			mSectionComponents.put(section, new ArrayList<UIComponentDef>());
		}
		mSectionComponents.get(section).add(comp);
	}

	public List<UIComponentDef> getSectionComponents(UISectionDef pSectionDef) {
		// Null, not an empty list, for a section that never got a component.
		return mSectionComponents.get(pSectionDef);
	}

	/**
	 * Places a registered section on a UIFormPageDef page, in call order. Table sections need a
	 * nav node already registered under pNavNodeID, and other sections ignore pNavNodeID and store
	 * null. A missing page or section ID throws before the page type is checked.
	 */
	public void addFormSection(String pFormPageID, String pSectionID, String pNavNodeID, boolean pExpanded) {

		if (!mPages.containsKey(pFormPageID)) {
			throw new RuntimeException("Cannot add form section " + pSectionID + " to form page " + pFormPageID
					+ ": Page ID not found");
		}
		if (!mSections.containsKey(pSectionID)) {
			throw new RuntimeException("Cannot add form section " + pSectionID + " to form page " + pFormPageID
					+ ": Section ID not found");
		}

		UIPageDef page = mPages.get(pFormPageID);
		UISectionDef section = mSections.get(pSectionID);

		if (!(page instanceof UIFormPageDef)) {
			throw new RuntimeException("Cannot add form section " + pSectionID + " to form page " + pFormPageID
					+ ": Page must be a FormPageDef to add sections to it");
		}

		UIFormPageDef form = (UIFormPageDef) page;

		if (section instanceof UITableSectionDef) {

			// The nav node must be added before the form section that refers to it; a null
			// pNavNodeID also ends in the not-found error.
			UINavNodeDef node = mAllNavNodes.get(pNavNodeID);

			if (node == null) {
				throw new RuntimeException("Cannot add form section " + pSectionID + " to form page " + pFormPageID
						+ ": Nav Node ID not found for: " + pNavNodeID);
			}

			UIFormPageSection pageSec = new UIFormPageSection(section, node, pExpanded);

			if (!mFormSections.containsKey(form)) {
				mFormSections.put(form, new ArrayList<UIFormPageSection>());
			}
			mFormSections.get(form).add(pageSec);
		} else {
			// Non-table sections carry no node, which matches what UIFormPageSection would hand
			// out for them anyway.
			UIFormPageSection pageSec = new UIFormPageSection(section, null, pExpanded);

			if (!mFormSections.containsKey(form)) {
				mFormSections.put(form, new ArrayList<UIFormPageSection>());
			}
			mFormSections.get(form).add(pageSec);
		}

	}

	public List<UIFormPageSection> getFormPageSections(UINonTablePageDef pFormPageDef) {
		// Null for a page with no placed sections; the key is the page object, so pass the
		// instance addPageDef returned or getPageDef yields.
		return mFormSections.get(pFormPageDef);
	}

	/**
	 * No duplicate check: a second editor for the same managed class replaces the first, and the
	 * editor ID is not indexed anywhere here.
	 */
	public UIEditorDef addEditorDef(String pClassName, String pEditorID) {
		ClassDef classDef = mMetaModel.getClassDef(pClassName);
		UIEditorDef editor = new UIEditorDef(mMetaModel, this, classDef, pEditorID);
		mEditorByClass.put(classDef.getManagedClass(), editor);
		return editor;
	}

	public UIEditorDef getEditorDef(Class<?> pClass) {
		return mEditorByClass.get(pClass);
	}

	public Collection<UIEditorDef> getEditorDefs() {
		return mEditorByClass.values();
	}

	/**
	 * Defines a nav node whose children follow the metamodel reference pRefName, found from the
	 * parent class through getReferencingRefDef; a missing reference throws
	 * MDReferenceNotFoundException. The node joins both the per-class sorted set and the by-ID
	 * map.
	 */
	public UINavNodeDef addNavNodeDef(String pNodeID, String pParentClassName, String pRefName, int pPosition,
			boolean pStopDrillDown, boolean pLabelNodeVisible, String pDefaultSort, boolean pChildVisible) {

		if (mAllNavNodes.containsKey(pNodeID)) {
			throw new RuntimeException("Duplicate Nave Node Key: " + pNodeID);
		}

		ClassDef classDef = mMetaModel.getClassDef(pParentClassName);
		Class<?> parentClass = classDef.getManagedClass();

		RefDef refDef = mMetaModel.getReferencingRefDef(parentClass, pRefName);
		if (refDef == null) {
			throw new MDReferenceNotFoundException(pRefName);
		}

		UINavNodeDef node = new UINavNodeDef(mMetaModel, this, pNodeID,
				parentClass, refDef, pPosition, pStopDrillDown,
				pLabelNodeVisible, pDefaultSort, pChildVisible);

		// Per-class nodes sit in a TreeSet ordered by UINavNodeDef's natural order (position, then
		// node ID).
		if (!mNavNodesByClass.containsKey(parentClass)) {
			mNavNodesByClass.put(parentClass, new TreeSet<UINavNodeDef>());
		}
		// If compareTo reports the new node equal to one already in the set, TreeSet keeps only
		// the existing one, while mAllNavNodes still records the new node.
		mNavNodesByClass.get(parentClass).add(node);
		mAllNavNodes.put(pNodeID, node);

		return node;
	}

	public Collection<UINavNodeDef> getNavNodeDefs(Class<?> pClass) {
		return mNavNodesByClass.get(pClass);
	}

	public Collection<UINavNodeDef> getNavNodeDefs() {
		return mAllNavNodes.values();
	}

	/**
	 * Resolves a message key in the given locale with no arguments; visible only within this
	 * package.
	 */
	String getMsgString(String pMsgKey, Locale pLocale) {
		return mLocalizationSupport.getMessage(pMsgKey, new Object[] {}, pLocale);
	}

	/**
	 * Defines a nav node whose children come from a named method on the parent class, typed by a
	 * children superclass and a cardinality, instead of from a metamodel reference; it is
	 * registered in the same two maps as the reference-based overload.
	 */
	public UINavNodeDef addNavNodeDef(String pNodeID, String pParentClassName, String pChildrenSuperClassName,
			String pGetChildrenMethodName, String pCardinality,
			int pPosition, boolean pStopDrillDown, boolean pLabelNodeVisible, String pDefaultSort,
			boolean pChildVisible) {

		if (mAllNavNodes.containsKey(pNodeID)) {
			throw new RuntimeException("Duplicate Nave Node Key: " + pNodeID);
		}

		ClassDef parentClassDef = mMetaModel.getClassDef(pParentClassName);
		Class<?> parentClass = parentClassDef.getManagedClass();
		ClassDef childSuperClassDef = mMetaModel.getClassDef(pChildrenSuperClassName);
		Class<?> childrenSuperClass = childSuperClassDef.getManagedClass();
		// pCardinality must match a Cardinality constant name exactly, or valueOf throws
		// IllegalArgumentException.
		Cardinality cardinality = Cardinality.valueOf(pCardinality);

		UINavNodeDef node = new UINavNodeDef(mMetaModel, this, pNodeID,
				parentClass, childrenSuperClass, pGetChildrenMethodName, cardinality, pPosition, pStopDrillDown,
				pLabelNodeVisible, pDefaultSort, pChildVisible);

		if (!mNavNodesByClass.containsKey(parentClass)) {
			mNavNodesByClass.put(parentClass, new TreeSet<UINavNodeDef>());
		}
		mNavNodesByClass.get(parentClass).add(node);
		mAllNavNodes.put(pNodeID, node);

		return node;

	}

	public UINavNodeDef getNavNodeDef(String pNodeID) {
		// Null for an unknown node ID.
		return mAllNavNodes.get(pNodeID);
	}

	public UITableSectionDef getTableSectionDef(String sectionId) {
		// Casts whatever section has this ID, so a form section ID throws ClassCastException and
		// an unknown ID yields null.
		return  (UITableSectionDef) getSectionDef(sectionId);

	}

}
