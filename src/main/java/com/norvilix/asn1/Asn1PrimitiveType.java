/*
 * Concrete primitive type whose constructors pass straight to Asn1AbstractType; Asn1Object hands
 * out the no-argument form when a container has no usable type.
 */
package com.norvilix.asn1;

public class Asn1PrimitiveType extends Asn1AbstractType {
    /*
     * primitive constructor
     */
    public Asn1PrimitiveType() {
        super();
    }
    public Asn1PrimitiveType(int type, boolean isExplicit) {
        super(type, isExplicit);
    }
    public Asn1PrimitiveType(int type) {
        super(type);
    }
    public Asn1PrimitiveType(String typeName, int type, boolean isExplicit) {
        super(typeName, type, isExplicit);        
    }
    public Asn1PrimitiveType(String typeName, int type) {
        super(typeName, type);
    }
    public Asn1PrimitiveType(String typeName) {
        super(typeName);
    }
    
	/**
	 * Open only when the primitive code is 155 and the explicit flag is set; code 155 without it
	 * reports false.
	 */
	@Override
	public boolean isOpenType() {
		// 155 marks an open type
		if(this.getPrimitiveType()==155) {
			if(explicit==true) {
				return true;
			}
		}
		return false;
	}
}
