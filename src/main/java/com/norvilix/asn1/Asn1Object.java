/*
 * Holds one ASN.1 value with its type, either as a plain value (number, string, byte array or bit
 * flags) or as an ordered list of child objects that are also indexed by member name. While
 * decoding, a caller asks getNextMemberType with a tag which sequence, set or sequence-of member
 * comes next, then attaches the decoded child with setMember. The shared cursor
 * indexToDecodeMember lets sequence members match only in forward order. For values built before
 * their type is known, setType later gives each child its member type, reusing the same cursor.
 * Named accessors read from the member map, and the string methods render the value in ASN.1-like
 * value notation.
 */
package com.norvilix.asn1;

import com.norvilix.utms.uTMS_Util.ByteUtil;
import com.norvilix.utms.uTMS_Util.IntUtil;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class Asn1Object {
    /**
     * Decides how children are matched and how the value is printed; getNextMemberType treats null
     * like the unknown type and matches nothing.
     */
    Asn1Type type;
    String name;
    Object value;
    /**
     * Either the raw BIT STRING content stored by setObject or, after setType, one byte per named
     * bit holding 0 or 1; when non-null, valueToString prints this instead of value.
     */
    byte[] bitString;
    /**
     * Set by addObject and setObject; isConstructed falls back to this tag's constructed flag when
     * the type alone does not decide.
     */
    Asn1Tag decodedTag;
    int decodedLength;
	ArrayList<Boolean> paramBitMask;
    /**
     * Named children only; a later child with the same name replaces the earlier entry here, while
     * sequenceOf keeps both.
     */
    HashMap<String, Asn1Object> member = new HashMap<String, Asn1Object>();
    int indexToDecodeMember = 0; // 디코딩할때 다음 인덱스 값을 가리킴
    /**
     * Every attached child in order, named or not; this list, not the map, drives printing,
     * getArray, getValue and getChoice.
     */
    ArrayList<Asn1Object> sequenceOf = new ArrayList<Asn1Object>();
    /**
     * Starts a value that is being decoded, with the tag and content length already read.
     */
    public Asn1Object(Asn1Type asn1Type, Asn1Tag tag, int dataLen) {
    	this.paramBitMask = new ArrayList<>();
        this.type = asn1Type;
        this.decodedTag = tag;
        this.decodedLength = dataLen;
    }

    /**
     * Builds a primitive value directly from a numeric type code; the code goes straight to
     * Asn1PrimitiveType and no tag is recorded.
     */
    public Asn1Object(int type, Object obj) {
    	this.paramBitMask = new ArrayList<>();
        this.type = new Asn1PrimitiveType(type);
        this.value = obj;
    }
    /**
     * Type-only constructor, used by setValue; value and tag stay null until set.
     */
    public Asn1Object(Asn1Type asn1Type) {
    	this.paramBitMask = new ArrayList<>();
    	this.type = asn1Type;
    }
    public void setBitString(byte[] bytes) {
        this.bitString = bytes;
    }
    /**
     * Picks the member type that a newly decoded element with this tag belongs to. A null or
     * unknown type yields an empty ComponentsElement, so decoding can go on without a schema. A
     * sequence-of yields its element type on every call, and a set hands the tag and world to
     * typeAtSet. For a plain sequence, a member found by tag is taken only if it is not before the
     * cursor; otherwise members from the cursor on are scanned with isTagMatch. The cursor then
     * moves past the chosen member, so no sequence member is returned twice.
     */
    public ComponentsElement getNextMemberType(Asn1World asn1World, Asn1Tag tag) {
        if (type == null) {
            return new ComponentsElement();
        } else if(type == Asn1Type.UNKOWN_ASN1_TYPE) {
            return new ComponentsElement();            
        }
        if (type.isSequence() || type.isSequenceOf()) {
            if (type.isSequenceOf()) {
                return new ComponentsElement(((Asn1SequenceOf) type).getSequenceOfType());
            } else { // sequence
                Asn1SequenceType seq = (Asn1SequenceType)type;
                ComponentsElement member;
                int i = 0;
                member = seq.getMemberByTag(tag);
                // Example: members at indexes 0, 1 and 2 with the cursor at 1; a tag mapping to
                // index 2 returns it and sets the cursor to 3, while a tag mapping only to index 0
                // falls through to the scan, which starts at 1.
                if (member != null && member.getIndex() >= indexToDecodeMember) {
                    indexToDecodeMember = member.getIndex() + 1;
                    return member;
                }
                // Covers tags that getMemberByTag does not map, stopping at the first member from
                // the cursor that isTagMatch accepts.
                for (i = indexToDecodeMember; i < seq.numMembers(); i++) {
                    if (seq.isTagMatch(tag, i)) {
                        indexToDecodeMember = i + 1;
                        return seq.typeAtSequence(i);
                    }
                }
                // No remaining member accepts the tag; the cursor is left where it was.
                return null;
            }
        } else if (type.isSet()) {
            return ((Asn1SetType)type).typeAtSet(asn1World, tag);
        }
        return null;
    }
    /**
     * Decides whether a value with primitive code objType may fill a member with primitive code
     * toType. Four source codes each accept a fixed list of target codes, and any other code must
     * match exactly. Example: objType 4 with toType 3 gives true, but objType 3 with toType 4
     * gives false, because 3 falls to the equality check. The relation is not symmetric, so
     * argument order matters.
     */
    public boolean isObjectAssignableToType(int objType, int toType) {
        boolean isTypeEqual = false;
        
        // primitivetype prefer strictly equal
        switch (objType){
        case 4: // OCTET STRING
            switch (toType) {
            case 3:
            case 4:
                isTypeEqual = true;
                break;
            }
            break;
        case 10: // ENUMERATED
            switch (toType) {
            case 2:
            case 3:
            case 10:
                isTypeEqual = true;
                break;
            }
            break;
        case 16: // SEQUENCE
            switch (toType) {
            case 8:
            case 16:
            case 17:
            case 153:
                isTypeEqual = true;
                break;
            }
            break;
        case 19: // character string types
            switch (toType) {
            case 7:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                isTypeEqual = true;
                break;
            }
            break;
        default:
            if (objType == toType) {
                isTypeEqual = true;
            }
            break;
        }
        return isTypeEqual;
    }
    /**
     * Finds the member type for an already-built child when types are attached after the fact,
     * advancing the same cursor used in decoding. Null or unknown type yields a bare
     * Asn1PrimitiveType. For a sequence, a named child is matched by name from the cursor on.
     * Failing that, the first later member whose code isObjectAssignableToType accepts is taken. A
     * set resolves only named children. Null means nothing fits, and setType then leaves the
     * child's type as it was.
     */
    public Asn1Type getNextMemberType(Asn1Object object) {
        if (type == null) {
            return new Asn1PrimitiveType();
        } else if(type == Asn1Type.UNKOWN_ASN1_TYPE) {
            return new Asn1PrimitiveType();            
        }
        if (type.isSequence()) {
            if (type.isSequenceOf()) {
                return ((Asn1SequenceOf) type).getSequenceOfType();
            } else { // sequence
                Asn1SequenceType seq = (Asn1SequenceType)type;
                ComponentsElement memberType;
                int i = 0;
                if (object.getName() != null) {
                    for (i = indexToDecodeMember; i < seq.numMembers(); i++) {
                        memberType = seq.typeAtSequence(i);
                        if (memberType.getName() != null && memberType.getName().equals(object.getName())) {
                            indexToDecodeMember = i + 1;
                            return memberType.getType();
                        }
                    }
                }
                // Reached by unnamed children and by named ones whose name was not found after the
                // cursor; for example a child of code 10 takes the next member of code 2, 3 or 10.
                for (i = indexToDecodeMember; i < seq.numMembers(); i++) {
                    memberType = seq.typeAtSequence(i);
                    if (isObjectAssignableToType(object.type.getPrimitiveType(), memberType.getType().getPrimitiveType())) {
                        indexToDecodeMember = i + 1;
                        return seq.typeAtSequence(i).getType();
                    }
                }
                return null;
            }
        } else if (type.isSet()) {
            if (object.getName() != null) {
                return ((Asn1SetType)type).getMemberType(object.getName());
            }
        }
        return null;
    }
    /**
     * Attaches a decoded child; when the member type carries a name, the child is indexed by it
     * and takes it as its own name, and in every case it is appended to sequenceOf, so unnamed
     * sequence-of items stay reachable by position.
     */
    public void setMember(ComponentsElement memberType, Asn1Object object) {
        if (memberType != null && memberType.getName() != null) {
            member.put(memberType.getName(), object);
            object.name = memberType.getName();
        }
        sequenceOf.add(object);
    }

    /**
     * Same as setMember but keyed by the child's own existing name rather than a member type's.
     */
    public void addMember(Asn1Object object) {
        if (object.getName() != null) {
            member.put(object.getName(), object);
        }
        sequenceOf.add(object);
    }

    /**
     * Gathers content that arrives in pieces: the first call stores the object, and later byte
     * arrays are appended to the stored bytes, e.g. {0x01,0x02} then {0x03} gives
     * {0x01,0x02,0x03}. If either side is not a byte array, only the tag is updated and the new
     * object is ignored.
     */
    public void addObject(Asn1Tag tag, Object object) {
        this.decodedTag = tag;
        // constructed type
        if (value == null) {
            this.value = object;
        } else if (value instanceof byte[] && object instanceof byte[]) {
            byte[] temp = (byte[])this.value;
            byte[] new_byte = new byte[temp.length + ((byte[])object).length];
            for (int i = 0; i < temp.length; i++) {
                new_byte[i] = ((byte[]) temp)[i];
            }
            for (int i = 0; i < ((byte[]) object).length; i++) {
                new_byte[i + temp.length] = ((byte[]) object)[i];
            }
            this.value = new_byte;
        }
    }    
    /**
     * Replaces the value outright and, for a byte array, also keeps it as bitString when the
     * type's primitive code is 3, or when the type is null or of another code and the tag is
     * universal 3.
     */
    public void setObject(Asn1Tag tag, Object object) {
        this.decodedTag = tag;
        this.value = object;
        // 3 is BIT STRING
        if (this.type != null && this.type.getPrimitiveType() == 3) {
            if (object instanceof byte[] ) {
                this.bitString = (byte[]) object;
            }
        } else if (tag.getTagType() == Asn1TagType.UNIVERSAL && tag.getTag() == 3) {
            if (object instanceof byte[] ) {
                this.bitString = (byte[]) object;
            }
        }
    }

    /**
     * Decides whether this value holds children rather than a plain value. Sequence and set types
     * always count as constructed, and an explicit universal non-choice type never does. Otherwise
     * the decoded tag's constructed flag decides. Without a tag, only a choice counts, since its
     * alternative is held as a child.
     */
    public boolean isConstructed() {
        if (this.type.isSequence() || this.type.isSet()) {
            return true;
        } else if (this.type.isExplicit() && this.type.isUniversal() && !this.type.isChoice()) {
            return false;
        }
        if (this.decodedTag != null) {
            if (this.decodedTag.isConstructed()) {
                return true;
            } else {
                return false;
            }
        } else {
            if (this.type.isChoice()) {
                // choice should be set...
                return true;
            }
            return false;
        }
    }

    /**
     * Renders the value in value notation. A primitive prints bitString as a braced list, a byte
     * array as quoted uppercase hex ending in H, an enumeration as name(number), and anything else
     * through %s. A choice with exactly one child prints as name : value. Other constructed values
     * print one child per tab-indented line, separated by commas.
     */
    public String valueToString() {
        StringBuilder ret = new StringBuilder();
        if (isConstructed() == false) {
            if (this.bitString != null) {
                ret.append(StringUtil.sprintf("{ "));
                boolean valueAppended = false;
                for (int i = 0; i < this.bitString.length; i++) {
                    if (valueAppended == true) {
                        ret.append(" , ");
                        valueAppended = false;
                    }
                        // For an enumerated type only non-zero positions are listed, by bit name:
                        // bytes {1,0,1} with names a, b, c print "{ a , c }". For other types
                        // every byte is printed in hex.
                        if (type.isEnumerated() == true) {
                            if (this.bitString[i] != 0) {
                                if (type.getEnumName((int)i) != null) {
                                    ret.append(type.getEnumName((int)i));
                                } else {
                                    ret.append(StringUtil.sprintf("%2x", this.bitString[i]));
                                }
                                valueAppended = true;
                            }
                        } else {
                            ret.append(StringUtil.sprintf("%x", this.bitString[i]));
                            valueAppended = true;
                        }

                }
                ret.append(StringUtil.sprintf(" }"));
            } else if (this.value instanceof byte[]) {
                // Example: bytes {0x0a, 0x1b} print as '0A1B'H.
                ret.append(StringUtil.sprintf("'"));
                byte[] data = (byte[]) this.value;
                for (int i = 0; i < data.length; i++) {
                    ret.append(StringUtil.sprintf("%02x", data[i]).toUpperCase());
                }
                ret.append(StringUtil.sprintf("'H"));
            } else if (this.type.isEnumerated() && this.value != null) {
                // A numeric value looks up its name and a textual one looks up its number, so both
                // forms print alike, e.g. red(1).
                if (this.value instanceof Number) {
                    ret.append(StringUtil.sprintf("%s(%d)", this.type.getEnumName(((Number)this.value).intValue()), ((Number)this.value).intValue()));
                } else {
                    ret.append(StringUtil.sprintf("%s(%d)", this.value, this.type.getEnumValue(this.value.toString())));
                }
            } else {
                ret.append(StringUtil.sprintf("%s", this.value));
            }
        } else if (this.type != null && this.type.isChoice() && this.sequenceOf.size() == 1) {
            ret.append(this.sequenceOf.get(0).toStringAsChoiceMember());
        } else {
            if (this.name != null) {
                // A named value opens its braces on a new line so they sit below the name printed
                // by toStringAsMember.
                ret.append("\n");
            }
            ret.append("{\n");
            for (int i = 0 ; i < this.sequenceOf.size(); i++) {
                ret.append("\t");
                // Indents every line of the child's text, so each nesting level gains one more
                // tab.
                ret.append(this.sequenceOf.get(i).toStringAsMember().replaceAll("\n", "\n\t"));
                if (i != this.sequenceOf.size() - 1) {
                    ret.append(" ,");
                }
                ret.append("\n");
            }
            ret.append("}");
        }
        return ret.toString();
    }

    /**
     * Prints the chosen alternative as "name : value"; without a name only " : value" remains.
     */
    public String toStringAsChoiceMember() {
        StringBuilder ret = new StringBuilder();
        if (name != null) {
            ret.append(name);
        }
        ret.append(" : ");
        ret.append(valueToString());
        return ret.toString();
    }

    public String toStringAsMember() {
        StringBuilder ret = new StringBuilder();
        if (name != null) {
            ret.append(name);
            ret.append(" ");
        }
        ret.append(valueToString());
        return ret.toString();
    }

    /**
     * Prints a full assignment "name TypeName ::= value"; when the type has no name, the universal
     * tag name of its explicit type's primitive code stands in.
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        if (this.name != null) {
            ret.append(this.name);
        }
        if (this.type != null) {
            if (this.type.getTypeName() != null) {
                ret.append(" ").append(this.type.getTypeName());
            } else {
                ret.append(" ").append(UniversalTag.toString(this.type.getExplicitType().getPrimitiveType()));
            }
        }
        ret.append(" ::= ");
        ret.append(valueToString());
        return ret.toString();
    }


    /*
     * value part functions
     */

    public int getInt() {
        // Numbers convert directly, byte arrays through ByteUtil.toInt, and anything else by
        // parsing its text with IntUtil.parseInt.
        if (value instanceof Number) {
            return ((Number)value).intValue();
        } else if (value instanceof byte[]) {
            return ByteUtil.toInt((byte[]) value);
        } else {
            return IntUtil.parseInt(value.toString());
        }
    }

    public void setName(String name) {        
        this.name = name;
    }

    public String getName() {        
        return this.name;
    }
    /**
     * Attaches a type after the value was built and pushes member types down to the children, each
     * child's setType recursing in turn. For a BIT STRING, a list of named items becomes one 0/1
     * byte per named bit, and a missing value becomes all zeros. For a sequence-of, every list
     * item gets the element type. For a sequence or set, each item gets its type through
     * getNextMemberType and is registered with addMember. For a choice, children already in the
     * map are retyped by name.
     */
    public void setType(Asn1Type newType) {
        this.type = newType;
        if (this.type == null) {
            return;
        }
        // 3 is BIT STRING
        if (this.type.getPrimitiveType() == 3) {
            if (this.value instanceof ArrayList ) {
                // Example: four named bits and a value listing b and d, numbered 1 and 3, give
                // {0,1,0,1}; items whose name has no number are skipped.
                this.bitString = new byte[this.type.getEnumCount()];
                for (int i = 0 ; i < this.bitString.length; i++) {
                    this.bitString[i] = 0;
                }
                ArrayList<Asn1Object> list = (ArrayList<Asn1Object>) this.value;
                for (Asn1Object item : list) {
                    Integer intValue = this.type.getEnumValue(item.getString());
                    if (intValue != null) {
                        this.bitString[intValue] = 1;
                    }
                }
                return;
            } else if (this.value == null) {
                this.bitString = new byte[this.type.getEnumCount()];
                for (int i = 0 ; i < this.bitString.length; i++) {
                    this.bitString[i] = 0;
                }
                return;
            }
        } else if (this.type.isSequence() ) {
             if (this.type.isSequenceOf()) {
                // sequenceof
                if (this.value instanceof ArrayList) {
                    ArrayList<Asn1Object> list = (ArrayList<Asn1Object>) this.value;
                    for (Asn1Object obj : list) {
                        obj.setType(((Asn1SequenceOf)this.type).getSequenceOfType());
                    }
                    this.sequenceOf = list;
                    return;
                } 
             } else {
                 // sequence
                 if (this.value instanceof ArrayList) {
                     // The cursor is not reset here, so member matching starts wherever earlier
                     // calls on this object left it.
                     ArrayList<Asn1Object> list = (ArrayList<Asn1Object>) this.value;
                     for (int i = 0; i < list.size(); i++) {
                         Asn1Object  obj = list.get(i);
                         Asn1Type member = getNextMemberType(obj);
                         if (member != null) {
                             obj.setType(member);
                         }
                         addMember(obj);
                     }
                     // Replaces the list that addMember just appended to, so only the map entries
                     // from addMember remain and the order is that of the parsed list.
                     this.sequenceOf = list;
                     return;
                 }
             }
        } else if (this.type.isSet()) {
            if (this.value instanceof ArrayList) {
                ArrayList<Asn1Object> list = (ArrayList<Asn1Object>) this.value;
                for (Asn1Object obj : list) {
                    Asn1Type memberType = getNextMemberType(obj);
                    if (memberType != null) {
                        obj.setType(memberType);
                    }
                    addMember(obj);
                }
                return;
            }
        } else if (this.type.isChoice()) {
            // Only children already stored by name are retyped; the value field is not consulted
            // for a choice.
            for (Asn1Object mem : this.member.values()) {
                if (mem.getName() != null) {
                    Asn1Type memberType = ((Asn1ChoiceType)this.type).getMemberType(mem.getName());
                    if (memberType != null) {
                        mem.setType(memberType);
                    }
                }
            }
            return;
        }
    }
    
    /**
     * Byte arrays convert through ByteUtil.toString, numeric enumerations become their name, and
     * anything else uses toString().
     */
    public String getString() {
        if (this.value instanceof byte[]) {
            return ByteUtil.toString((byte[])this.value);
        }
        if (this.type.isEnumerated() && this.value instanceof Number) {
            return this.type.getEnumName(((Number)this.value).intValue());
        }
        return this.value.toString();
    }
    /**
     * Only byte arrays convert, through ByteUtil.toNBCDString; any other value gives null.
     */
    public String getNBCDString() {
        if (this.value instanceof byte[]) {
            return ByteUtil.toNBCDString((byte[])this.value);
        }
        return null;
    }

    /**
     * The named accessors share one pattern: look the child up in the member map and return null
     * when no child has that name (false in getBoolean).
     */
    public Integer getInt(String name) {
        Asn1Object object = this.member.get(name);
        if (object != null) {
            return object.getInt();
        }
        return null;
    }

    public String getNBCDString(String name) {
        Asn1Object object = this.member.get(name);
        if (object != null) {
            return object.getNBCDString();
        }
        return null;
    }

    public Asn1Object[] getArray(String fieldName) {
        Asn1Object object = this.member.get(fieldName);
        if (object != null) {
            return object.getArray();
        }
        return null;
    }

    /**
     * Children in attachment order for constructed values; null for primitive ones.
     */
    public Asn1Object[] getArray() {
        if (isConstructed()) {
            return this.sequenceOf.toArray(new Asn1Object[]{});
        } else {
            return null;
        }
    }

    /**
     * Declared as Object, but the result is the child's getString text.
     */
    public Object getString(String name) {        
        Asn1Object object = this.member.get(name);
        if (object != null) {
            return object.getString();
        }
        return null;
    }

    public byte[] getBytes(String name) {        
        Asn1Object object = this.member.get(name);
        if (object != null) {
            return object.getBytes();
        }
        return null;
    }

    /**
     * Strings use the platform default charset; numbers become ByteUtil.toMinimumBytes of their
     * int value; other values give null.
     */
    public byte[] getBytes() {
        if (this.value instanceof byte[]) {
            return (byte[])this.value;
        } else if (this.value instanceof String) {
            return ((String)this.value).getBytes();
        } else if (this.value instanceof Number) {
            return ByteUtil.toMinimumBytes(((Number)this.value).intValue());
        } else {            
            return null;
        }
    }

    public Object getValue(String name) {
        Asn1Object object = this.member.get(name);
        if (object != null) {
            return object.getValue();
        }
        return null;
    }

    /**
     * A single-alternative choice unwraps to the chosen child's value, recursing through nested
     * choices; other constructed values give their children as an array and primitive ones the raw
     * value.
     */
    public Object getValue() {
        if (this.type != null && this.type.isChoice() && this.sequenceOf.size() == 1) {
            return this.sequenceOf.get(0).getValue();
        }
        if (this.isConstructed()) {
            return this.sequenceOf.toArray(new Asn1Object[]{});
        } else {
            return this.value;
        }
    }

    public Asn1Object getMember(String name) {
        Asn1Object object = this.member.get(name);
        return object;
    }    

    public boolean isChoice() {
        if (this.type != null && this.type.isChoice()) {
            return true;
        }
        return false;
    }

    /**
     * Null when the named child is missing or is not a choice.
     */
    public Asn1Object getChoice(String name) {
        Asn1Object object = this.member.get(name);
        if (object != null && object.isChoice()) {
            return object.getChoice();
        }
        return null;
    }
    /**
     * The chosen alternative is the first attached child; null when none was attached.
     */
    public Asn1Object getChoice() {
        if (this.sequenceOf.size() > 0) {
            return this.sequenceOf.get(0);
        }
        return null;
    }

    public boolean has(String name) {
        if (member.containsKey(name)) {
            return true;
        }
        return false;
    }

    public boolean getBoolean(String name) {
        Asn1Object object = this.member.get(name);
        if (object != null) {
            return object.getBoolean();
        }
        return false;
    }

    /**
     * Booleans pass through, numbers are true when non-zero, and strings are true only for exactly
     * "true", case included; anything else is false.
     */
    public boolean getBoolean() {
        if (this.value instanceof Boolean) {
            return (Boolean)this.value;
        } else if (this.value instanceof Number) {
            if (((Number)this.value).intValue() == 0) {
                return false;
            } else {
                return true;
            }
        } else if (this.value instanceof String) {
            if (this.value.equals("true")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Looks up the bit's number by name and tests that byte of bitString for exactly 1.
     */
    public boolean isBitSet(String name) {
        if (this.type != null && this.bitString != null) {
            Integer idx = this.type.getEnumValue(name);
            if (idx != null) {
                if (this.bitString[idx] == 1 ) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Creates a child for a named member, typed by the group's lookup of that name, and stores it
     * under the name and at the end of the list; this object's type must implement Asn1GroupType
     * or the cast fails.
     */
    public void setValue(String name, Object value) {
        Asn1Type memberType = ((Asn1GroupType)this.type).getMemberType(name);
        Asn1Object object = new Asn1Object(memberType);
        object.value = value;
        object.setName(name);
        this.member.put(name, object);
        this.sequenceOf.add(object);
    }
}
