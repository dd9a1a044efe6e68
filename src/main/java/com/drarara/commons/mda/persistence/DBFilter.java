/*
 * Turns an object filter tree into a parenthesised SQL condition with named parameters. The
 * constructor builds the clause at once by recursing over property, reference, and, or and not
 * filters. Each bound value is first converted through its column mapping and then stored under a
 * generated name. The getters only return the built results. One counter is shared across the
 * whole tree, so parameter names are unique within one instance.
 */
package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.AbstractFilter;
import com.drarara.commons.mda.objmgr.AndFilter;
import com.drarara.commons.mda.objmgr.NotFilter;
import com.drarara.commons.mda.objmgr.OrFilter;
import com.drarara.commons.mda.objmgr.PropFilter;
import com.drarara.commons.mda.objmgr.RefFilter;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.util.lang.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds an SQL where clause and its variable bindings from an object filter.
 */
public class DBFilter {

	private ModelMapper mModelMapper;
	private MetaModel mMetaModel;
	private AbstractFilter mFilter;
	private Class<?> mClass;
	private Map<String, Object> mSQLBindings = new HashMap<String, Object>();
	private String mSQLClause;
	/**
	 * Starts at 0 and goes up by one for each value bound, giving names such as V0, V1, V2.
	 */
	private int mVariableIncrement;
	private String mVariablePrefix = "V";
	
    public DBFilter(ModelMapper pModelMapper, Class<?> pClass, AbstractFilter pFilter){
    	mModelMapper = pModelMapper;
    	mMetaModel = mModelMapper.getMetaModel();
    	mClass = pClass;
    	mFilter = pFilter;
    	// The SQL is built here, after the mapper, meta model and class are set, because the
    	// building reads all three.
    	mSQLClause = getFilterSQL( mFilter);
    }
    
    public DBFilter(ModelMapper pModelMapper, Class<?> pClass, AbstractFilter pFilter, String pVariablePrefix){
    	mModelMapper = pModelMapper;
    	mMetaModel = mModelMapper.getMetaModel();
    	mClass = pClass;
    	mFilter = pFilter;
    	// The prefix must be set before the clause is built so the generated names use it; a
    	// distinct prefix keeps names apart when two filters share one statement.
    	mVariablePrefix = pVariablePrefix;
    	mSQLClause = getFilterSQL( mFilter);
    }    
    
    public Map<String, Object> getSQLBindings(){
    	return mSQLBindings;
    }
    
    public String getSQLClause(){
    	return mSQLClause;
    }
    
    private String getFilterSQL( AbstractFilter pFilter){
    	
    	StringBuffer buff = new StringBuffer();
    	
    	if (pFilter instanceof PropFilter){
    		PropFilter filter = (PropFilter)pFilter;
    		PropDef propdef = mMetaModel.getPropDef(mClass, filter.getPropName());
    		PropDefMapping propmap = mModelMapper.getPropDefMapping(mClass, propdef);
    		String colname = propmap.getRepoColumnName();
    		Object val = filter.getValue();
    		String sqlOp = getSQLOp(filter.getOperator());
    		

    		buff.append("(");
    		buff.append(colname);
    		
			// A null compared with EQUALS or NOT_EQUALS becomes "is null" or "is not null",
			// because "= null" never matches in SQL. No parameter is used in these cases.
			if(val == null && filter.getOperator().equals(PropFilter.Operator.EQUALS))
    		{
    			buff.append(" is null");
    		}
    		else if(val == null && filter.getOperator().equals(PropFilter.Operator.NOT_EQUALS))
    		{
    			buff.append(" is not null");
    		}
    		else
    		{
	    		// With prefix "V" and counter 0, a GT filter on column age gives "(age > :V0)" and
	    		// binds V0 to the converted value.
	    		String variablename = mVariablePrefix + mVariableIncrement++;
	    		
	    		mSQLBindings.put(variablename, ConversionUtil.convertToDB(propmap, val));
	    		buff.append(" ").append(sqlOp).append(" ");
	    		buff.append(":").append(variablename);
    		}

    		buff.append(")");

    	}

    	
    	// This is a plain if rather than else-if, so once the PropFilter branch has run, control
    	// still passes through this chain.
    	if (pFilter instanceof RefFilter){
    		RefFilter refFilter = (RefFilter)pFilter;
    		
    		RefDef refdef = mMetaModel.getReferencedRefDef(mClass, refFilter.getRefName());
    		// A HashSet gives no fixed order for the column clauses, so the column order in the
    		// output can vary.
    		Set<String> joinclause = new HashSet<String>();
    		
    		RefDefMapping refmap = mModelMapper.getRefDefMapping(mClass, refdef);

    		for(PropDefMapping propmap :  refmap.getPropDefMappings()){
    			
    			StringBuffer clausebuff = new StringBuffer();
    			
    			String colname = propmap.getRepoColumnName();
    			
    			// The value for each key column is looked up from the referenced ID's property
    			// values. A missing or null value becomes "is null" and uses no parameter.
    			Object val = refFilter.getIDValue().getIdPropValues().get(propmap.getPropDef());
    			
    			clausebuff.append("(").append(colname);
    			
    			if(val == null)
    			{
    				clausebuff.append(" is null");
    			}
    			else
    			{
	    			String variablename = mVariablePrefix + mVariableIncrement++;
	    			clausebuff.append(" = :").append(variablename);

	    			mSQLBindings.put(variablename, ConversionUtil.convertToDB(propmap, val));
    			}
    			
    			clausebuff.append(")");
    			
    			joinclause.add(clausebuff.toString());
    		}
    		

    		buff.append("(");
    		// All key columns are joined with "and", so a multi-column reference matches only when
    		// every column matches.
    		buff.append(StringUtils.join(joinclause, " and "));
    		buff.append(")");

    	}     	
    	else if (pFilter instanceof AndFilter){
    		
    		AndFilter andFilter = (AndFilter)pFilter;
    		
    		// Child clauses go into a HashSet, so their order is not fixed and identical clause
    		// strings appear once. An empty child list yields "()".
    		Set<String> andclauses = new HashSet<String>();
    		for(AbstractFilter childfilter : andFilter.getFilters()){
    			andclauses.add(getFilterSQL(childfilter));
    		}

    		buff.append("(");
    		buff.append(StringUtils.join(andclauses, " and "));
    		buff.append(")");
    		
    	} else if (pFilter instanceof OrFilter){
    		
    		OrFilter orFilter = (OrFilter)pFilter;
    		
    		Set<String> orclauses = new HashSet<String>();
    		for(AbstractFilter childfilter : orFilter.getFilters()){
    			orclauses.add(getFilterSQL(childfilter));
    		}

    		buff.append("(");
    		buff.append(StringUtils.join(orclauses, " or "));
    		buff.append(")");
    	}
    	else if(pFilter instanceof NotFilter)
    	{
    		NotFilter notFilter = (NotFilter) pFilter;
    		
    		buff.append("(not (");
    		
    		// The child is wrapped in its own parentheses, so "not" applies to the whole child
    		// clause.
    		buff.append(getFilterSQL(notFilter.getFilter()));
    		
    		buff.append("))");
    		
    	}
    	
    	// A filter of none of the handled types adds nothing, so it yields an empty string.
    	return buff.toString();
    	
    }

    /**
     * Maps each comparison operator to its SQL token. An operator not listed maps to an empty
     * string.
     */
    private String getSQLOp(PropFilter.Operator pOp){
    	
    	switch (pOp){
    	case EQUALS:
    		return "=";
    	case GT:
    		return ">";
    	case GTE:
    		return ">=";
    	case LT:
    		return "<";
    	case LTE:
    		return "<=";
    	case NOT_EQUALS:
    		return "<>";
    	case LIKE:
    		return "LIKE";
    	default:
    		return "";	
    	}
    	
    }
}
