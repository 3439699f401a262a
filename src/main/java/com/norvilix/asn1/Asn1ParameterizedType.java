/*
 * Wraps an underlying ASN.1 type together with the actual parameters it was instantiated with, and
 * forwards almost every type, choice, sequence, sequence-of and set query to that wrapped type.
 * Group operations first check that the wrapped type supports the interface; otherwise they return
 * a neutral result: this for addMember, null for lookups, 0 for numMembers, false for isTagMatch.
 * Only the type name is held locally, as an override that getTypeName prefers. Because the class
 * implements every group interface, instanceof checks and casts on it always succeed, so callers
 * must ask isChoice, isSequence and the like for the real kind.
 */
package com.norvilix.asn1;

import java.util.ArrayList;

public class Asn1ParameterizedType implements Asn1Type, Asn1ChoiceType, Asn1SequenceType, Asn1SequenceOf, Asn1SetType {

    /**
     * Target of every forwarded call; must be non-null, since the unconditional forwards
     * dereference it.
     */
    Asn1Type type;
    /**
     * Arguments of the instantiation, read only by toString.
     */
    ArrayList<Asn1ActualParameter> actualParameter;
    /**
     * Name override; null makes getTypeName fall back to the wrapped type's name.
     */
    String typeName;

    public Asn1ParameterizedType(Asn1Type type,
            ArrayList<Asn1ActualParameter> actualParameter) {
        this.type = type;
        this.actualParameter = actualParameter;
    }

    public Asn1ParameterizedType(String typeName, Asn1Type type,
            ArrayList<Asn1ActualParameter> actualParameter) {
        this.typeName = typeName;
        this.type = type;
        this.actualParameter = actualParameter;        
    }

    @Override
    public int getEnumCount() {
        return type.getEnumCount();
    }

    @Override
    public String getEnumName(int value) {
        return type.getEnumName(value);
    }

    @Override
    public Integer getEnumValue(String name) {
        return type.getEnumValue(name);
    }

    @Override
    public Asn1Type getExplicitType() {
        return type.getExplicitType();
    }

    @Override
    public int getPrimitiveType() {
        return type.getPrimitiveType();
    }

    @Override
    public Asn1Tag getTag() {
        return type.getTag();
    }

    @Override
    public Asn1Type getTagRemovedType() {
        return type.getTagRemovedType();
    }

    @Override
    public Asn1Tag getTaggedTag() {
        return type.getTaggedTag();
    }

    @Override
    public String getTypeName() {
        if (typeName != null) {
            return this.typeName;
        }
        return type.getTypeName();
    }

    @Override
    public boolean isChoice() {
        return type.isChoice();
    }

    @Override
    public boolean isComponentsOf() {
        return type.isComponentsOf();
    }

    @Override
    public boolean isConstructed() {
        return type.isConstructed();
    }

    @Override
    public boolean isEnumerated() {
        return type.isEnumerated();
    }

    @Override
    public boolean isExplicit() {
        return type.isExplicit();
    }

    @Override
    public boolean isReferenceType() {
        return type.isReferenceType();
    }

    @Override
    public boolean isSequence() {
        return type.isSequence();
    }

    @Override
    public boolean isSequenceOf() {
        return type.isSequenceOf();
    }

    @Override
    public boolean isSet() {
        return type.isSet();
    }

    @Override
    public boolean isTypeResolved() {
        return type.isTypeResolved();
    }

    @Override
    public boolean isUniversal() {
        return type.isUniversal();
    }

    /**
     * Changes land on the wrapped instance, not on this wrapper; setModule and setParameter behave
     * the same way.
     */
    @Override
    public void setEnumeration(ArrayList<Asn1Enumeration> enums) {
        type.setEnumeration(enums);
    }

    @Override
    public void setModule(Asn1Module module) {
        type.setModule(module);
    }

    /**
     * Unlike the other setters, this changes only the wrapper's own name and leaves the wrapped
     * type's name alone.
     */
    @Override
    public void setTypeName(String name) {
        this.typeName = name;
    }

    /**
     * Null when the wrapped type is not a choice, meaning no alternative for the tag.
     */
    @Override
    public ComponentsElement getChoiceType(Asn1Tag tag) {
        if (type instanceof Asn1ChoiceType) {
            return ((Asn1ChoiceType) type).getChoiceType(tag);
        }
        return null;
    }

    /**
     * Returns whatever the wrapped type's addMember returns, so chaining continues on the wrapped
     * type rather than on this wrapper; a non-group wrapped type makes the call a no-op that
     * returns this.
     */
    @Override
    public Asn1Type addMember(String name, Asn1Type type) {
        if (this.type instanceof Asn1GroupType) {
            return ((Asn1GroupType)this.type).addMember(name, type);
        }
        return this;
    }

    @Override
    public Asn1Type addMember(Asn1Type type) {
        if (this.type instanceof Asn1GroupType) {
            return ((Asn1GroupType)this.type).addMember(type);
        }
        return this;
    }

    @Override
    public Asn1Type addMember(String name, Asn1TagType tagType, int tag,
            Asn1Type type) {
        if (this.type instanceof Asn1GroupType) {
            return ((Asn1GroupType)this.type).addMember(name, tagType, tag, type);
        }
        return this;
    }

    @Override
    public Asn1Type addMember(String name, Asn1Type type, boolean optional) {
        if (this.type instanceof Asn1GroupType) {
            return ((Asn1GroupType)this.type).addMember(name, type, optional);
        }
        return this;
    }

    @Override
    public Asn1Type addMember(String name, Asn1TagType tagType, int tag,
            Asn1Type type, boolean explicit, boolean optional) {
        if (this.type instanceof Asn1GroupType) {
            return ((Asn1GroupType) this.type).addMember(name, tagType, tag, type, explicit, optional);
        }
        return this;
    }

    @Override
    public Asn1Type addMember(ComponentsElement member) {
        if (type instanceof Asn1GroupType) {
            return ((Asn1GroupType) type).addMember(member);
        }
        return this;
    }

    @Override
    public Asn1Type getMemberType(String name) {
        if (type instanceof Asn1GroupType) {
            return ((Asn1GroupType)type).getMemberType(name);
        }
        return null;
    }

    /**
     * Zero for a non-group wrapped type, so member loops such as the cursor scan in Asn1Object do
     * nothing.
     */
    @Override
    public int numMembers() {
        if (type instanceof Asn1GroupType) {
            return ((Asn1GroupType)type).numMembers();
        }
        return 0;
    }

    @Override
    public boolean isTagMatch(Asn1Tag tag, int memberIdx) {
        if (type instanceof Asn1SequenceType) {
            return ((Asn1SequenceType)type).isTagMatch(tag, memberIdx);
        }
        return false;
    }

    @Override
    public Asn1Tag tagAtSequence(int memberIdx) {
        if (type instanceof Asn1SequenceType) {
            return ((Asn1SequenceType)type).tagAtSequence(memberIdx);
        }
        return null;
    }

    @Override
    public ComponentsElement typeAtSequence(int memberIdx) {
        if (type instanceof Asn1SequenceType) {
            return ((Asn1SequenceType)type).typeAtSequence(memberIdx);
        }
        return null;
    }

    @Override
    public ComponentsElement getMemberByTag(Asn1Tag tag) {
        if (type instanceof Asn1SequenceType) {
            return ((Asn1SequenceType)type).getMemberByTag(tag);
        }
        return null;
    }

    @Override
    public Asn1Type getSequenceOfType() {
        if (type instanceof Asn1SequenceOf) {
            return ((Asn1SequenceOf)type).getSequenceOfType();
        }
        return null;
    }

    @Override
    public ComponentsElement typeAtSet(Asn1World asn1World, Asn1Tag tag) {
        if (type instanceof Asn1SetType) {
            return ((Asn1SetType)type).typeAtSet(asn1World, tag);
        }
        return null;
    }

    @Override
    public void setParameter(ArrayList<Asn1Parameter> parameter) {
        type.setParameter(parameter);
    }

    /**
     * Uses the wrapped type's name, not typeName. Parameters are separated by commas, e.g.
     * "T { A , B } ".
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        String str = type.getTypeName();
        buf.append(str);
        buf.append(" { ");
        boolean first = true;
        // Each parameter prints through its actualParameter field; an empty list gives "T {  } ".
        for (Asn1ActualParameter para : this.actualParameter) {
            if (!first)
                buf.append(" , ");
            first = false;
            buf.append(para.actualParameter);
        }
        buf.append(" } ");
        return buf.toString();
    }

    @Override
    public ArrayList<Asn1Parameter> getParameter() {        
        return type.getParameter();
    }

    /**
     * Always false, whatever the wrapped type reports, unlike the other queries, which forward.
     */
    @Override
    public boolean isOpenType() {
        return false;
    }

}
