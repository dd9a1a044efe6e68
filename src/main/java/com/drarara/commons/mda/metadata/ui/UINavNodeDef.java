package com.drarara.commons.mda.metadata.ui;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.util.lang.PropertyComparator;

import java.beans.Introspector;
import java.util.Comparator;
import java.util.Locale;

/**
 * This class defines a node in a navigation tree. It may contain the following
 * information: <br>
 * <ul>
 * <li>a label</li>
 * <li>a method that returns the children from a parent</li>
 * <li>a condition to display the child:<br>
 * <ul>
 * <li>if cardinality is ONE_TO_ONE, will display the child if it is not
 * null</li>
 * <li>if cardinality is ONE_TO_MANY, will display the child if it is not empty
 * </li>
 * </ul>
 * </li>
 * </ul>
 * 
 * @see UINavTreeDef
 * @see UIPageDef
 * 
 */
public class UINavNodeDef implements Comparable<UINavNodeDef>, Cloneable {

	/**
	 * Relation cardinality used to display relations.
	 */
	public enum Cardinality {

		/**
		 * {@link Cardinality} for relations pointing on a single object.
		 */
		ONE_TO_ONE,

		/**
		 * {@link Cardinality} for relations pointing on multiple objects.
		 */
		ONE_TO_MANY,

		/**
		 * {@link Cardinality} not applicable or not defined.
		 */
		UNKNOWN

	}

	/**
	 * Used only to look up the message for the node label when there is no RefDef.
	 */
	private UIMetaModel mUIMetaModel;

	private MetaModel mMetaModel;

	/**
	 * If this node defines a relation, this property contains the class from
	 * which the data is requested
	 */
	private Class<?> mParentClass;

	/**
	 * This contains the supertype of the returned object(s).
	 */
	private Class<?> mChildrenSuperClass;

	/**
	 * If not empty, an object of type mParentClass must implement directly or
	 * indirectly a method having this signature :<br>
	 * <br>
	 * &lt;return_type&gt; method_name();<br>
	 * <br>
	 * Where return_type is defined in mChildrenSuperClass, and return_type may
	 * be a java.util.List
	 */
	private String mGetChildrenMethodName;

	/**
	 * Derived from mGetChildrenMethodName (si that the getter name "getX()" is
	 * converted to "x").
	 */
	private String mChildrenPropertyName;

	/**
	 * Cardinality of the relation between the parent and its children.
	 */
	private Cardinality mCardinality;

	/**
	 * Specify the position at which the child node should be displayed
	 */
	private int mPosition;

	/**
	 * Contains the relation from which children are returned. Methods from this
	 * {@link RefDef} will be used to get children objects.
	 */
	private RefDef mRefDef;

	/**
	 * Does not display children objects of this node (example: do not display
	 * attributes)
	 */
	private boolean mStopDrillDown;

	/**
	 * Message key of the label used when there is no relation (used to get the
	 * children).
	 */
	private String mNodeLabelKey;

	/**
	 * Used as the prefix of the label message key, e.g. ID "attributes" gives key
	 * "attributes_Label".
	 */
	private String mNodeID;

	/**
	 * Specifies that the node must be displayed, even if it only has one child
	 * (in order to get a coherent tree).
	 */
	private boolean mLabelNodeVisible;

	/**
	 * Set only from the constructor argument; no method here changes it afterwards.
	 */
	private boolean mChildVisible;

	/**
	 * Final and created per instance, but clone() copies the reference, so a clone shares this
	 * comparator and its sort expression.
	 */
	private final PropertyComparator mDefaultSort = new PropertyComparator();

	// this one uses mGetChildrenMethodName
	UINavNodeDef(MetaModel pMetaModel, UIMetaModel pUIMetaModel, String pNodeID, Class<?> pParentClass,
			Class<?> pChildrenSuperClass, String pGetChildrenMethodName, Cardinality pCardinality, int pPosition,
			boolean pStopDrillDown, boolean pLabelNodeVisible, String pDefaultSortExpression, boolean pChildVisible) {
		super();

		mMetaModel = pMetaModel;
		mUIMetaModel = pUIMetaModel;

		mParentClass = pParentClass;
		mChildrenSuperClass = pChildrenSuperClass;
		// The method name must be a getter of at least three characters, or substring(3) throws;
		// null throws a NullPointerException. Example: "getChildren" gives "Children", then
		// "children". Introspector.decapitalize leaves a name like "URL" unchanged when its first
		// two letters are upper case.
		mGetChildrenMethodName = pGetChildrenMethodName;
		// strips the "get" prefix of the getter name
		mChildrenPropertyName = Introspector.decapitalize(mGetChildrenMethodName.substring(3));
		mCardinality = pCardinality;
		mPosition = pPosition;
		mStopDrillDown = pStopDrillDown;
		mNodeID = pNodeID;
		// Only this constructor sets the key; a node built from a RefDef keeps it null and takes
		// its label from the RefDef.
		mNodeLabelKey = pNodeID + "_Label";
		mLabelNodeVisible = pLabelNodeVisible;
		// An empty expression leaves the node unsorted; see isSortedByDefault().
		mDefaultSort.setSortExpression(pDefaultSortExpression);
		mChildVisible = pChildVisible;

	}

	// Creates a navnodedef for drilling down a ref
	// the cardinality to set here will determine how you go down from the drilled parent
	// -> 1:1 means that by selecting an element you will go to a form
	// -> 1:N means that by selecting an element you will go to a table (this element is used as the parent)
	UINavNodeDef(MetaModel pMetaModel, UIMetaModel pUIMetaModel, String pNodeID, Class<?> pParentClass, RefDef pRefDef,
			int pPosition, boolean pStopDrillDown, boolean pLabelNodeVisible, String pDefaultSortExpression,
			boolean pChildVisible) {
		super();

		this.mMetaModel = pMetaModel;
		this.mUIMetaModel = pUIMetaModel;
		this.mParentClass = pParentClass;
		this.mRefDef = pRefDef;
		this.mPosition = pPosition;
		this.mStopDrillDown = pStopDrillDown;
		this.mLabelNodeVisible = pLabelNodeVisible;
		mDefaultSort.setSortExpression(pDefaultSortExpression);
		this.mNodeID = pNodeID;
		this.mChildVisible = pChildVisible;

		// initFromRefDef reads the field, not its argument, so mRefDef must be assigned first. A
		// null RefDef fails here with a NullPointerException.
		initFromRefDef(mRefDef);
	}

	/**
	 * Init the navNode from the refDef
	 * 
	 * @param pRefDef
	 */
	private void initFromRefDef(RefDef pRefDef) {
		// Cardinality that will determine how you go down from the parent drilled element
		// The element you reach by selecting the parent drilled element will be:
		// - the root node of a tree if cardinality 1:1 -> Form
		// - the header of a table if cardinality 1:N -> Table
		if (this.mRefDef.getType().equals(RefDef.RefType.MANDATORY_PROP)
				|| this.mRefDef.getType().equals(RefDef.RefType.NULLABLE_PROP)
				|| this.mRefDef.getType().equals(RefDef.RefType.OWNERSHIP_PROP)) {
			// PROP reference types point at a single object, so selecting one leads to a form.
			this.mCardinality = Cardinality.ONE_TO_ONE;
		} else if (this.mRefDef.getType().equals(RefDef.RefType.MANDATORY_REF)
				|| this.mRefDef.getType().equals(RefDef.RefType.NULLABLE_REF)
				|| this.mRefDef.getType().equals(RefDef.RefType.OWNERSHIP_REF)) {
			// REF reference types point at several objects, so selecting one leads to a table.
			this.mCardinality = Cardinality.ONE_TO_MANY;
		} else {
			this.mCardinality = Cardinality.UNKNOWN;
		}

		// The children are taken from the "from" side of the relation, which overwrites any
		// method-name based values.
		this.mChildrenSuperClass = this.mRefDef.getFromClass();
		this.mGetChildrenMethodName = this.mRefDef.getToGetFromMethodName();
		this.mChildrenPropertyName = this.mRefDef.getBeanFromRefName();
	}

	/**
	 * The service to get the children in the bean is linked to a refDef.
	 * 
	 * @return the name of the reference if there is one
	 */
	public String getRefName() {
		// Nodes built from a getter method name have no RefDef, so they return null here.
		if (mRefDef != null) {
			return mRefDef.getRefName();
		}
		return null;
	}

	/**
	 * If this node defines a relation, this property contains the class from
	 * which the data is requested
	 * 
	 * @return
	 */
	public Class<?> getParentClass() {
		return mParentClass;
	}

	public int getPosition() {
		return mPosition;
	}

	/**
	 * Stop drilling down even if relations exist. This is used to stop
	 * displaying attributes.
	 * 
	 * @return true if the children of this node are not displayed
	 */
	public boolean isStopDrillDown() {
		return mStopDrillDown;
	}

	public String getLabel(Locale pLocale) {
		// RefDef labels take precedence; the message key is used only by nodes built from a method
		// name.
		if (mRefDef != null) {
			return mRefDef.getLabelFrom(pLocale);
		}
		if (mNodeLabelKey != null) {
			return mUIMetaModel.getMsgString(mNodeLabelKey, pLocale);
		}

		return null;
	}

	@Override
	public int compareTo(UINavNodeDef obj) {
		// Orders by position, comparing explicitly to avoid overflow from subtraction. Nodes with
		// the same position are ordered by node ID, so a sorted set keeps each of them.
		if (mPosition < obj.mPosition) {
			return -1;
		}
		if (mPosition > obj.mPosition) {
			return 1;
		}
		return mNodeID.compareTo(obj.mNodeID);
	}

	/**
	 * If not empty, contains the super type of returned object(s).
	 * 
	 * @return
	 */
	public Class<?> getChildrenSuperClass() {
		return mChildrenSuperClass;
	}

	public String getGetChildrenMethodName() {
		return mGetChildrenMethodName;
	}

	/**
	 * @return the cardinality of the relation to the children
	 */
	public Cardinality getCardinality() {
		return mCardinality;
	}

	public UIMetaModel getUIMetaModel() {
		return mUIMetaModel;
	}

	public MetaModel getMetaModel() {
		return mMetaModel;
	}

	/**
	 * @return the node ID
	 */
	public String getNodeID() {
		return mNodeID;
	}

	/**
	 * If the node has only one child, should it be displayed ?
	 */
	public boolean isLabelNodeVisible() {
		return mLabelNodeVisible;
	}

	/**
	 * Get the property comparator for that node
	 * 
	 * @return
	 */
	public PropertyComparator getDefaultSort() {
		return mDefaultSort;
	}

	/**
	 * the navnode is sorted by default
	 * 
	 * @return boolean
	 */
	public boolean isSortedByDefault() {
		// True as soon as a non-empty sort expression was given at construction.
		return !getDefaultSort().isEmpty();
	}

	/**
	 * create a comparator to sort objects
	 * 
	 * @return a comparator
	 */
	public Comparator<Object> getDefaultSortComparator() {
		return getDefaultSort().createComparator();
	}

	/**
	 * 
	 * @return the child property name
	 */
	public String getChildrenPropertyName() {
		return mChildrenPropertyName;
	}

	/**
	 * 
	 * @return whether the children are visible
	 */
	public boolean isChildVisible() {
		return mChildVisible;
	}

	/**
	 * 
	 * @return a clone of the navnode
	 */
	@Override
	public UINavNodeDef clone() {
		try {
			// Object.clone makes a shallow copy: the models, RefDef, classes and default sort are
			// shared with the original.
			return (UINavNodeDef) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Should never occur
			throw new RuntimeException(ex);
		}
	}

}
