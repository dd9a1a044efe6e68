package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.sql.exception.SQLCoreException;

/**
 * Utility to effectively convert the property values based on the mapping
 */
public abstract class ConversionUtil {
	
	/**
	 * Converts the value from the DB to java bean property
	 */
	public static Object convertFromDB(PropDefMapping pPropMap, Object pValue){
		Object convertedValue = pValue;
		if(pPropMap.isConversionRequired()){
			try
			{
				convertedValue = pPropMap.getConverter().convertFromDB(pValue, pPropMap.getPropDef().getPropType().getJavaType());
			}
			catch(RuntimeException e)
			{
				throw SQLCoreException.conversionError(e, pValue, getObjectClass(pValue), pPropMap.getConverter().getClass().getName());
			}
		}
		
		return convertedValue;
		
	}

	/**
	 * Class name used in conversion errors, or "N/A" when the value is null.
	 */
	private static String getObjectClass(Object pValue)
	{
		return (pValue == null) ? "N/A" : pValue.getClass().getName();
	}
	
	/**
	 * Converts the value to the format required by the DB 
	 */
	public static Object convertToDB(PropDefMapping pPropMap, Object pValue){
		Object convertedValue = pValue;
		if(pPropMap.isConversionRequired()){
			try
			{
				convertedValue = pPropMap.getConverter().convertToDB(pValue);
			}
			catch(RuntimeException e)
			{
				throw SQLCoreException.conversionError(e, pValue, getObjectClass(pValue), pPropMap.getConverter().getClass().getName());
			}
		}
		
		return convertedValue;
		
	}
	
	
}
