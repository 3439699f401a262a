/*
 * Records which parameter names a grouped Diameter parameter may contain, split into fixed,
 * required and optional lists, with minimum and maximum occurrence counts per name. Every add also
 * appends to all_member, which keeps the overall order across categories.
 */
package com.norvilix.diameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DiameterGroupMembers implements Serializable {

	private static final long serialVersionUID = -3242740321982503194L;
	
	ArrayList<String> fixed = new ArrayList<>();
	ArrayList<String> required = new ArrayList<>();
	ArrayList<String> optional = new ArrayList<>();
	ArrayList<String> all_member = new ArrayList<>();
	HashMap<String,Integer> maximum = new HashMap<>();
	HashMap<String,Integer> minimum = new HashMap<>();
	
	public void addFixedMember(String paraName) {
		this.fixed.add(paraName);
		this.all_member.add(paraName);
	}
	
	public void addRequiredMember(String paraName) {
		this.required.add(paraName);
		this.all_member.add(paraName);
	}
	
	public void addOptionalMember(String paraName) {
		this.optional.add(paraName);
		this.all_member.add(paraName);
	}
	
	/**
	 * An unrecognised type puts the name only in all_member, so numMembers does not count it while
	 * getMemberNames still returns it.
	 */
	public void addMember(String type, String paraName) {
		if ( type.equals("fixed"))
			this.addFixedMember(paraName);
		else if ( type.equals("required"))
			this.addRequiredMember(paraName);
		else if ( type.equals("optional"))
			this.addOptionalMember(paraName);
		else
			this.all_member.add(paraName);
	}
	
	public void setMemberNumber(String paraName, int minimum, int maximum) {
		this.minimum.put(paraName, minimum);
		this.maximum.put(paraName, maximum);

	}
	
	/**
	 * The name must have been given to setMemberNumber first; a missing entry unboxes null and
	 * throws NullPointerException.
	 */
	public int getMemberMaximum(String paraName) {
		return this.maximum.get(paraName);
	}

	public int getMemberMinimum(String paraName) {
		return this.minimum.get(paraName);
	}

	public int numMembers() {
		return fixed.size() + required.size() + optional.size();
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter this object.
	 */
	public ArrayList<String> getMemberNames() {
		return all_member;
	}
}
