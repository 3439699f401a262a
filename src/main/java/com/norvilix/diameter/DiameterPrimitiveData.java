/*
 * A data holder for one scalar value that can be set from an object, a long or an int.
 */
package com.norvilix.diameter;

public interface DiameterPrimitiveData extends DiameterData {
	
	public void setData(Object data);
	public void setLong(long data);
	public void setInt(int data);
	

}
