/*
 * Decodes BER-encoded bytes from a ByteBuffer into Asn1Object trees, guided by type models from an
 * Asn1World. A public decode call reads one tag and then a length. It then dispatches on the type:
 * a choice picks its alternative by tag, a primitive decodes its content bytes, an implicitly
 * tagged constructed value loops over member tags inside a length-limited slice, and an explicit
 * tag recursively decodes the wrapped type. Indefinite lengths are measured up front by scanning
 * to the end-of-contents marker. The marker itself is left in the buffer for decodeTag to skip.
 */
package com.norvilix.asn1;

import com.norvilix.ualib.syslib.uaLog;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BerDecoder {
	/**
	 * idx counts from 1 at the least significant bit, so idx 8 is the top bit. For example, 0xA0
	 * gives bit 8 = 1, bit 7 = 0 and bit 6 = 1.
	 */
	public static int bitAt(byte data, int idx){
		return (data>>(idx-1)) & 1;
	}
	static int num_decode = 0;
	static int num_primitive = 0;
	public static Asn1Tag decodeTag(ByteBuffer data){
		data.mark();
		byte tag = data.get();
		if(tag == 0) {
			// a 0x00 0x00 pair is an end-of-contents marker and is skipped
			byte next = data.get();
			if(next == 0){
				// Returns null when the end-of-contents marker is the last thing in the buffer.
				if(data.remaining() <= 0) return null;
				tag = data.get();
			}else{
				data.reset();
			}
		}
		int tagNumber = tag & 0x1f;
		// High tag number form: each following byte adds 7 bits until a byte with its top bit
		// clear. For example, 0x81 0x05 gives (1 << 7) + 5 = 133.
		if(tagNumber == 0x1f){
			tagNumber = 0;
			while(true){
				byte b = data.get();
				tagNumber <<= 7;
				tagNumber += b&0x7f;
				if(bitAt(b, 8) == 0) break;
			}
		}
		// The class comes from bits 8 and 7, and the constructed flag from bit 6.
		return new Asn1Tag(Asn1TagType.getTagType(bitAt(tag, 8), bitAt(tag, 7)), bitAt(tag, 6)!=0, tagNumber);
	}
	/**
	 * Short form returns 0 to 127 directly; for example, 0x05 gives 5. Long form reads the count
	 * of bytes in the low 7 bits, so 0x82 0x01 0x00 gives 256. It throws BufferUnderflowException
	 * if the value passes Integer.MAX_VALUE or exceeds what remains.
	 */
	public static int decodeLength(ByteBuffer data){
		byte length = data.get();
		if(bitAt(length, 8) == 0){
			return length;
		}else if(length == (byte)0x80){
			// indefinite length: count bytes up to the end-of-contents marker without consuming them
			data.mark();
			int start = data.position();
			skipIndefinite(data);
			int ret = data.position() - start;
			data.reset();
			// The scan consumed the two end-of-contents bytes, so they are subtracted. The
			// position is left just after the 0x80 byte.
			return ret-2;
		}else{
			int t = length & 0x7f;
			long ret = 0;
			for(int i=0 ;i < t;i++){
				byte b = data.get();
				ret = (ret << 8) + unsignedByteToInt(b);
				if(ret > Integer.MAX_VALUE) throw new BufferUnderflowException();
			}
			if(ret > data.remaining()) throw new BufferUnderflowException();
			return (int)ret;
		}
	}
	/**
	 * Advances past nested elements until the matching 0x00 0x00 marker is reached. An
	 * indefinite-length child recurses to consume its own marker first.
	 */
	private static void skipIndefinite(ByteBuffer data){
		while(true){
			byte tag = data.get();
			byte next = data.get();
			if(tag == 0 && next == 0) return;
			// Steps back so that the second byte is read again as a tag continuation byte or as
			// the length byte.
			data.position(data.position() - 1);
			if((tag & 0x1f) == 0x1f){
				while(bitAt(data.get(), 8) != 0);
			}
			byte len = data.get();
			if(len == (byte)0x80){
				skipIndefinite(data);
			}else{
				data.position(data.position() - 1);
				int l = decodeLength(data);
				data.position(data.position() + l);
			}
		}
	}
	public static int unsignedByteToInt(byte b){
		return b & 0xFF;
	}
	/**
	 * Any nonzero first content byte means true. length must be at least 1.
	 */
	public static boolean decodeBoolean(int length, ByteBuffer data){
		byte [] bytes = new byte[length];
		data.get(bytes);
		if(bytes[0] == 0) return false;
		else return true;		
	}
	/**
	 * Two's complement, big-endian. The cast of bytes[0] sign-extends, so 0xFF 0x00 gives (-1 <<
	 * 8) + 0 = -256. A length of 0 returns 0.
	 */
	public static int decodeInteger(int length, ByteBuffer stream){
		byte [] bytes = new byte[length];
		stream.get(bytes);
		if(length == 1){
			return (int)bytes[0];
		}else if (length == 2){
			return (bytes[0] << 8) + unsignedByteToInt(bytes[1]);
		}else if (length == 3){
			return (bytes[0] << 16) + (unsignedByteToInt(bytes[1]) << 8) + unsignedByteToInt(bytes[2]);
		}else if (length == 4){
			return (bytes[0] << 24) + (unsignedByteToInt(bytes[1]) << 16) + (unsignedByteToInt(bytes[2]) << 8) + unsignedByteToInt(bytes[3]);
		}
		int value = 0;
		for(int i=0;i<length;i++) value = (value << 8) + unsignedByteToInt(bytes[i]);
		return value;
	}
	public static Object decodePrimitive(Asn1World world, int universalTag, int length, ByteBuffer stream){
		switch(universalTag){
			case 1:{
				return decodeBoolean(length, stream);
			}
			case 2:
			case 10:{
				int value = decodeInteger(length, stream);
				return value;
			}
			case 3:{
				// The first content byte is the count of unused bits in the last byte. The result
				// holds one byte per bit, most significant first. For example, length 2, 3 unused
				// bits and the byte 0xA8 give 1,0,1,0,1.
				int ignoreBits = stream.get();
				byte [] bits = new byte[(length-1)*8 - ignoreBits];
				byte [] bytes = new byte[length-1];
				stream.get(bytes);
				int count=0;
				for(int i=0;i< length -1;i++){
					for(int j=0;j<8;j++){
						bits[count++] = (byte)((bytes[i]>>(7-j))&0x01);						
						if(count == bits.length) break;
					}
					if(count == bits.length) break;
				}
				return bits;
			}
			case 4:
			case 6:{
				byte [] str = new byte[length];
				stream.get(str);
				return str;
			}
			// Returns without consuming any bytes, so this relies on the length being 0.
			case 5:{
				return null;
			}
			case 7:
			case 18:
			case 19:
			case 23:
			case 24:
			case 25:
			case 26:
			{
				// These tags are decoded as UTF-8 text.
				byte [] str = new byte[length];
				stream.get(str);
				try {
					return new String(str, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return new String(str);
				}
			}
			// Unknown tags keep their raw content bytes.
			default:
			{
				byte [] str = new byte[length];
				stream.get(str);
				return str;
			}
		}
	}
	/**
	 * Resolves the name through the world's global type index; an unknown name returns null.
	 */
	public static Asn1Object decode(Asn1World world, String type, ByteBuffer stream){
		Asn1Type typeDef = world.getTypeDef(type);
		return decode(world, typeDef, stream);
	}
	/**
	 * Returns null for a null type, an empty buffer, or a trailing end-of-contents marker.
	 */
	public static Asn1Object decode(Asn1World world, Asn1Type type, ByteBuffer stream){
		if(type == null) return null;
		Asn1Object ret = null;
		if(type instanceof Asn1ReferenceType){
			type.isTypeResolved();
		}
		if(stream.remaining() > 0){
			Asn1Tag tag = decodeTag(stream);
			if(tag == null) return ret;
			ret = decode(world, type, tag, stream);
		}
		return ret;
	}
	private static Asn1Object decode(Asn1World world, Asn1Type type, Asn1Tag tag, ByteBuffer stream) {
		Asn1Object ret = null;
		int length = decodeLength(stream);
		ret = decode(world, type, tag, length, stream);
		return ret;
	}
	/**
	 * tag and length belong to the element whose content starts at the current position.
	 */
	private static Asn1Object decode(Asn1World world, Asn1Type type, Asn1Tag tag, int length, ByteBuffer stream) {
		Asn1Object ret = null;
		if(type.isChoice()){
			// For a tagged choice, the outer tag and length are already consumed, so the inner tag
			// is read to select the alternative.
			if(type instanceof Asn1TaggedType){
				tag = decodeTag(stream);
				length = decodeLength(stream);
			}
			// If no alternative matches the tag, ret is still null and the whole decode returns
			// null.
			ComponentsElement el = ((Asn1ChoiceType)type).getChoiceType(tag);
			if(el != null){
				ret = new Asn1Object(type, null, length);
				Asn1Object choice =  decode(world, el.getType(), tag, length, stream);
				if(choice == null) return null;
				ret.setMember(el, choice);
			
				return ret;
			}
			return ret;
		}else{
			ret = new Asn1Object(type, tag, length);
		}
		// For this implicit primitive type, the content is decoded by the wire tag's number rather
		// than by the type's own primitive type.
		if(type.getPrimitiveType() == 155 && !type.isExplicit()){
			Object object = decodePrimitive(world, tag.getTag(), length, stream);
			ret.setObject(tag, object);
		}else if(!tag.isConstructed()){
			// A known type decodes by its declared primitive type. The sentinel type falls back to
			// the wire tag for universal tags and to raw bytes for any other class.
			if(type != Asn1Type.UNKOWN_ASN1_TYPE){
				Object object = decodePrimitive(world, type.getPrimitiveType(), length, stream);
				ret.setObject(tag, object);
			}else{				
				if(tag.getTagType() == Asn1TagType.UNIVERSAL){
					Object object = decodePrimitive(world, tag.getTag(), length, stream);
					ret.setObject(tag, object);
				}else{
					byte [] object = new byte[length];
					stream.get(object);
					ret.setObject(tag, object);
				}
			}
		}else if(tag.isConstructed()){
			if(type == null || !type.isExplicit()){
				// The slice is limited to length, so member decoding cannot read past this
				// element. The stream position is advanced separately afterwards.
				ByteBuffer slice = stream.slice();
				slice.limit(length);
				while(slice.remaining()>0){
					Asn1Tag memberTag = decodeTag(slice);
					// ret tracks which members are already filled, so each tag is matched to the
					// next suitable member.
					ComponentsElement element = ret.getNextMemberType(world, memberTag);
					if(element != null){
						Asn1Object object = decode(world, element.getType(), memberTag, slice);
						if(object == null) return null;
						ret.setMember(element, object);
					}else{
						// A universal member whose tag equals the type's own primitive type is
						// taken as a repeated primitive segment and appended. Any other unmatched
						// tag ends the loop.
						if(memberTag.getTagType() == Asn1TagType.UNIVERSAL && type.getPrimitiveType() == memberTag.getTag()){
							int memberLength = decodeLength(slice);
							Object object = decodePrimitive(world, memberTag.getTag(), memberLength, slice);
							ret.addObject(memberTag, object);
						}else{
							break;
						}
					}
				}				
				// Skips the whole content whether or not the loop consumed all of it. With an
				// indefinite length, length excludes the marker, so the marker stays for the next
				// decodeTag.
				stream.position(stream.position() + length);
			}else{
				ByteBuffer slice = stream.slice();
				slice.limit(length);
				// Explicit tag: the content is a complete inner element with its own tag and
				// length, decoded from a slice. The result is then relabelled with the outer type
				// and the tag actually read.
				Asn1Object object = decode(world, type.getExplicitType(), slice);
				stream.position(stream.position() + length);
				object.setType(type);
				object.decodedTag = tag;
				ret = object;
			}
		}
		return ret;
	}
	/**
	 * Logs both counters and then resets them to 0.
	 */
	public static void printNumDecode() {
		uaLog.info("num decode = %d , num primitive = %d", num_decode, num_primitive);
		num_decode = 0;
		num_primitive = 0;
	}
	public static void main(String[] args) {

	}
}
