/*
 * Converts property values between Java objects and their XML text, and names the XSD type for
 * each Java class. The three public conversions branch on the same chain of class tests: Boolean,
 * Integer and Long with their primitives, then String, UUID, Date, Locale, and finally any enum.
 * Any other class throws a RuntimeException, so a type added to one chain must be added to all
 * three.
 */
package com.drarara.commons.mda.objmgr.xml;

import com.drarara.commons.mda.metadata.TypeDef;
import com.drarara.commons.util.conversion.ConversionUtils;
import com.drarara.commons.util.conversion.XMLConversionUtils;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class XMLConverter {

	public String getXSDType(Class<?> pClass) {
		if (pClass.equals(Boolean.class) || pClass.equals(Boolean.TYPE)) {
			return "xsd:boolean";
		} else if (pClass.equals(Integer.class) || pClass.equals(Integer.TYPE)) {
			return "xsd:int";
		} else if (pClass.equals(String.class)) {
			return "xsd:string";
		} else if (pClass.equals(UUID.class)) {
			// UUID, Locale and enums have no XSD type of their own and are declared as xsd:string.
			return "xsd:string";
		} else if (pClass.equals(Long.class) || pClass.equals(Long.TYPE)) {
			return "xsd:long";
		} else if (pClass.equals(Date.class)) {
			return "xsd:dateTime";
		} else if (pClass.equals(Locale.class)) {
			return "xsd:string";
		} else if (pClass.isEnum()) {
			return "xsd:string";
		} else {
			throw new RuntimeException("Unsupported pClass type " + pClass);
		}
	}

	/**
	 * Boxed and primitive classes share a branch because the value always arrives as an Object, so
	 * it is boxed.
	 */
	public String convertToXmlValue(Class<?> pClass, Object pPropValue) {
		if (pClass.equals(Boolean.class) || pClass.equals(Boolean.TYPE)) {
			return XMLConversionUtils
					.convertToXSDBoolean((Boolean) pPropValue);
		} else if (pClass.equals(Integer.class) || pClass.equals(Integer.TYPE)) {
			return XMLConversionUtils.convertToXSDInt((Integer) pPropValue);
		} else if (pClass.equals(String.class)) {
			return (String) pPropValue;
		} else if (pClass.equals(UUID.class)) {
			return ((UUID) pPropValue).toString();
		} else if (pClass.equals(Long.class) || pClass.equals(Long.TYPE)) {
			return XMLConversionUtils.convertToXSDLong((Long) pPropValue);
		} else if (pClass.equals(Date.class)) {
			return XMLConversionUtils.convertToXSDDateTime((Date) pPropValue);
		} else if (pClass.equals(Locale.class)) {
			return ((Locale) pPropValue).toString();
		} else if (pClass.isEnum()) {
			// An enum is written as its constant name, not its toString; e.g. a constant RED gives
			// "RED".
			return ((Enum<?>) pPropValue).name();
		} else {
			throw new RuntimeException("Unsupported pClass type " + pClass);
		}
	}

	public Object convertFromXmlValue(Class<?> pClass, String pXMLValue) {
		if (pClass.equals(Boolean.class) || pClass.equals(Boolean.TYPE)) {
			return XMLConversionUtils.convertFromXSDBoolean(pXMLValue);
		} else if (pClass.equals(Integer.class) || pClass.equals(Integer.TYPE)) {
			return XMLConversionUtils.convertFromXSDInt(pXMLValue);
		} else if (pClass.equals(String.class)) {
			return pXMLValue;
		} else if (pClass.equals(UUID.class)) {
			// UUID.fromString throws IllegalArgumentException for text that is not in UUID form.
			return UUID.fromString(pXMLValue);
		} else if (pClass.equals(Long.class) || pClass.equals(Long.TYPE)) {
			return XMLConversionUtils.convertFromXSDLong(pXMLValue);
		} else if (pClass.equals(Date.class)) {
			return XMLConversionUtils.convertFromXSDDateTime(pXMLValue);
		} else if (pClass.equals(Locale.class)) {
			return ConversionUtils.convertStringToLocale(pXMLValue);
		} else if (pClass.isEnum()) {
			// pClass itself is passed so the text is looked up among that enum's constants.
			return ConversionUtils.convertStringToEnum(pXMLValue, pClass);
		} else {
			throw new RuntimeException("Unsupported pClass type " + pClass);
		}
	}

	/**
	 * Indicates whether the property is being surrounded with CDATA i.e: <x><![CDATA[y]]></x>
	 */
	public boolean requiresCData(TypeDef pTypeDef) {
		// This is the same test as PropValueConverter.requiresCData: only String-typed properties
		// are CDATA-wrapped.
		return pTypeDef.getJavaType().equals(String.class);
	}
}
