/*
 * Identifies an AVP by its code and an optional vendor id. Two instances are equal only when the
 * codes match and the vendor ids are both null or equal. hashCode uses the code alone, so equal
 * objects share a hash. isSameVendor applies the same vendor test without comparing codes.
 */
package com.norvilix.diameter;

import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.Serializable;

public class AvpCode implements Serializable {
	private static final long serialVersionUID = -151744328716494672L;
	Integer vendorId;
	int avpCode;

	public AvpCode(int avpCode) {
		super();
		this.avpCode = avpCode;
	}

	public AvpCode(Integer vendorId, int avpCode) {
		super();
		this.vendorId = vendorId;
		this.avpCode = avpCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AvpCode) {
			AvpCode other = (AvpCode)obj;
			if (this.avpCode != other.avpCode)
				return false;
			
			if (this.vendorId == null) {
				if (other.vendorId == null)
					return true;
				else
					return false;
			} else {
				return this.vendorId.equals(other.vendorId); 					
			}
		} else {
			return false;
		}
	}
	
	public Integer getVendorId() {
		return vendorId;
	}

	/**
	 * Either setter changes equality or the hash, so an instance must not be changed while it is a
	 * key in a hash map.
	 */
	public void setVendorId(Integer vendorId) {
		this.vendorId = vendorId;
	}

	public int getAvpCode() {
		return avpCode;
	}

	public void setAvpCode(int avpCode) {
		this.avpCode = avpCode;
	}
	
	public boolean isSameVendor(AvpCode other) {
		if (other.vendorId != null) {
			if (this.vendorId == null) 
				return false;
			
			if (!other.vendorId.equals(this.vendorId)) 
				return false;
		} 
		else
		{
			if (this.vendorId != null)
				return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		return avpCode;
	}

	@Override
	public String toString() {
		if (vendorId != null)
			return StringUtil.sprintf("%d,%d", vendorId, avpCode);
		else
			return StringUtil.sprintf("%d", avpCode);
	}

}
