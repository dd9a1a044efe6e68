/*
 * Adapts TypeDef-based property conversion to XMLConverter by passing on the TypeDef's Java type.
 * getXMLConverter exposes that same converter instance, and requiresCData reports true only for
 * String-typed properties.
 */
package com.drarara.commons.mda.objmgr.xml;

import com.drarara.commons.mda.metadata.TypeDef;

public class PropValueConverter {

	private XMLConverter mXMLConverter = new XMLConverter();

	public XMLConverter getXMLConverter() {
		return mXMLConverter;
	}

	public String convertToXmlValue(TypeDef pPropType, Object pPropValue) {
		return mXMLConverter.convertToXmlValue(pPropType.getJavaType(),
				pPropValue);
	}

	public Object convertFromXmlValue(TypeDef pPropType, String pXMLValue) {
		return mXMLConverter.convertFromXmlValue(pPropType.getJavaType(),
				pXMLValue);
	}

	/**
	 * Indicates whether the property is being surrounded with CDATA i.e: <x><![CDATA[y]]></x>
	 */
	public boolean requiresCData(TypeDef pTypeDef) {
		return pTypeDef.getJavaType().equals(String.class);
	}
}
