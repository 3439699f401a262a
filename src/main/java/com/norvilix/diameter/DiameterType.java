/*
 * Maps Diameter data type names to factories for their value holders. Each constant carries an
 * anonymous DiameterDataConstructor, and newDiameterData delegates to it, so each call gives a
 * fresh holder, while Unknown yields null. Name lookups through isKnownType and toEnum ignore
 * case, and toEnum falls back to UTF8String for any name it does not match. isStringType checks a
 * separate list of extra type names.
 */
package com.norvilix.diameter;

// diameter의 데이터 타입을 정의하는 enumerator이다. 
public enum DiameterType
{
	Integer32(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterIntData();
		}
	} ),
	Integer64(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterLongData();
		}
	} ),
	UTF8String(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterUTF8StringData();
		}
	} ),
	OctetString(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterOctetStringData();
		}
	} ),
	Enumerated(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterEnumData();
		}
	} ),
	Grouped(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterGroupData();
		}
	} ),
	/**
	 * Unsigned32 uses the same holder class as Integer32, and Unsigned64 below uses the same one
	 * as Integer64.
	 */
	Unsigned32(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterIntData();
		}
	} ),
	Unsigned64(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterLongData();
		}
	} ),
	Float32(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterFloatData();
		}
	} ),
	Float64(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterDoubleData();
		}
	} ),
	Time(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() 
		{
			return (DiameterData) new DiameterTimeData();
		}
	} ),
	/**
	 * Unknown has no holder: its newDiameterData returns null, so callers must check the result
	 * before use.
	 */
	Unknown(new DiameterDataConstructor() {

		@Override
		public DiameterData newDiameterData() {
			return null;
		}
	} ),
	;
	
	/**
	 * Set once per constant by the constructor and called by newDiameterData.
	 */
	DiameterDataConstructor constructor;
	
	DiameterType(DiameterDataConstructor constructor) 
	{
		this.constructor = constructor;
	}
	
	/**
	 * Compares against constant names ignoring case, so "unknown" also returns true, and a null
	 * type returns false.
	 */
	static public boolean isKnownType(String type) {
		for (DiameterType enumType : values() )
			if ( enumType.name().equalsIgnoreCase(type) )
				return true;
		return false;
	}
	
	/**
	 * None of these names is a constant of this enum, so toEnum maps each of them to UTF8String
	 * through its fallback.
	 */
	static String[] stringTypes = {
			"DiameterIdentity", "DiameterURI", "IPFilterRule", "QOSFilterRule"
	};
	
	static public boolean isStringType(String type) {
		for (int i=0; i<stringTypes.length; i++)
			if ( stringTypes[i].equalsIgnoreCase(type) )
				return true;
		return false;
	}
	
	public DiameterData newDiameterData() 
	{
		return constructor.newDiameterData();
	}
	
	/**
	 * The loop matches constant names ignoring case, e.g. "integer32" gives Integer32, and
	 * "Address" reaches the final fallback and gives UTF8String; a null type passes the loop and
	 * throws NullPointerException at the type.equalsIgnoreCase call after it.
	 */
	static public DiameterType toEnum(String type)
	{
		for (DiameterType enumType : values() )
			if ( enumType.name().equalsIgnoreCase(type) )
				return enumType;
		
		if ( type.equalsIgnoreCase("Unsigned32") )
		{
			return DiameterType.Integer32;
		}
		else if ( type.equalsIgnoreCase("Unsigned64") )
		{
			return DiameterType.Integer64;
		}
		
		// unknown type names are handled as UTF8String
		return DiameterType.UTF8String;
	}
}
