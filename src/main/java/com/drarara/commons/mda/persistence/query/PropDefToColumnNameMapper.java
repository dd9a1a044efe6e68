package com.drarara.commons.mda.persistence.query;

import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;

import javax.annotation.Nullable;

/**
 * Utility to compute the column name of a PropDef from a ModelMapper. Can either
 * produce simple column name or compile column name with a table alias prefix.
 */
public class PropDefToColumnNameMapper {

	private final ModelMapper modelMapper;
	private final String tableAlias;

	public PropDefToColumnNameMapper(ModelMapper modelMapper, @Nullable  String tableAlias) {
		this.modelMapper = modelMapper;
		this.tableAlias = tableAlias;
	}

	public PropDefToColumnNameMapper(ModelMapper modelMapper) {
		this(modelMapper, null);
	}

	/**
	 * Resolves the mapping under the PropDef's owner class. With alias "T1" and column "NAME" the
	 * result is "T1.NAME"; with a null alias it is just "NAME".
	 */
	public String columnName(PropDef propDef) {
		PropDefMapping mapping = modelMapper.getPropDefMapping(propDef.getOwnerClass(), propDef);

		if (tableAlias != null) {
			return tableAlias + "." + mapping.getRepoColumnName();
		} else {
			return mapping.getRepoColumnName();
		}
	}

}
