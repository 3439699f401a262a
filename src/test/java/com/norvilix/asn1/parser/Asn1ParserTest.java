/*
 * Tests the ASN.1 text parser by loading module text into a fresh Asn1World, then checking the
 * world's modules, type definitions and values, and decoding BER bytes against the loaded types.
 * load gives each test its own world, so no state is shared between tests. member casts a type to
 * a group to fetch a named member. The tests cover imports between modules of one text, line
 * numbers in syntax errors, enumeration and tag numbering, and class fields, objects, macros and
 * parameterized types.
 */
package com.norvilix.asn1.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvilix.asn1.Asn1GroupType;
import com.norvilix.asn1.Asn1Module;
import com.norvilix.asn1.Asn1Object;
import com.norvilix.asn1.Asn1Reference;
import com.norvilix.asn1.Asn1TagType;
import com.norvilix.asn1.Asn1Type;
import com.norvilix.asn1.Asn1World;
import com.norvilix.asn1.BerDecoder;
import com.norvilix.asn1.BerDecoderTest;
import com.norvilix.ualib.parser.ParseException;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

public class Asn1ParserTest {

	/**
	 * Parses the whole text into one new world, so a module declared earlier in the string can be
	 * imported by a later one.
	 */
	static Asn1World load(String text) throws Exception {
		Asn1World world = new Asn1World();
		Asn1ParserFactory.getAsn1Parser(new BufferedReader(new StringReader(text))).parse(world);
		return world;
	}

	/**
	 * Throws ClassCastException when the type is not an Asn1GroupType.
	 */
	static Asn1Type member(Asn1Type group, String name) {
		return ((Asn1GroupType) group).getMemberType(name);
	}

	/**
	 * Call uses State before State is defined, so lookups must not depend on definition order. The
	 * ENUMERATED type mixes unnumbered items, one numbered item and an extension marker, and the
	 * Number line checks that a comment closed by a second "--" ends before the line does.
	 */
	static final String TWO_MODULES =
			"Base-Types { 1 2 3 } DEFINITIONS IMPLICIT TAGS ::= BEGIN\n"
			+ "EXPORTS ALL;\n"
			+ "Number ::= [APPLICATION 3] OCTET STRING (SIZE (1..8)) -- a comment -- \n"
			+ "callTag INTEGER ::= 4\n"
			+ "END\n"
			+ "Call-Types DEFINITIONS ::= BEGIN\n"
			+ "IMPORTS Number, callTag FROM Base-Types { 1 2 3 };\n"
			+ "Call ::= SEQUENCE {\n"
			+ "  called-number Number,\n"
			+ "  state [callTag] IMPLICIT State OPTIONAL\n"
			+ "}\n"
			+ "Caller ::= Number\n"
			+ "State ::= ENUMERATED { idle, busy(3), ringing, ... }\n"
			+ "END\n";

	/** A module importing from another module of the same text: both land in the world at END. */
	@Test
	public void loadsModulesWithImports() throws Exception {
		Asn1World world = load(TWO_MODULES);
		assertNotNull(world.getModule("Base-Types"));
		Asn1Module calls = world.getModule("Call-Types");
		assertNotNull(calls);
		assertTrue(calls.isImportedSymbol("Number"));
		Asn1Type call = world.getTypeDef("Call");
		assertTrue(call.isSequence());
		// the imported type is used with its own [APPLICATION 3] tag, the hyphenated name stays one
		Asn1Type number = member(call, "called-number");
		assertEquals(Asn1TagType.APPLICATION, number.getTaggedTag().getTagType());
		assertEquals(3, number.getTaggedTag().getTag());
		// renaming keeps the other module's type under its own name
		assertEquals("Caller", world.getTypeDef("Caller").getTypeName());
		assertEquals("Number", world.getTypeDef("Number").getTypeName());
		// callTag is a value, not a type, so it is found by module and name through an
		// Asn1Reference.
		assertEquals(4, world.getValue(new Asn1Reference("Base-Types", "callTag")).getInt());

		// The state member's tag number is the imported value callTag, so this decode depends on
		// that value being resolved.
		Asn1Object value = BerDecoder.decode(world, "Call", BerDecoderTest.hex("30 07 43 02 12 34 84 01 03"));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, value.getBytes("called-number"));
		// An ENUMERATED member decodes to its item name, here busy, the item declared with number
		// 3.
		assertEquals("busy", value.getString("state"));
	}

	@Test
	public void syntaxErrorNamesTheLine() throws Exception {
		try {
			load("Bad DEFINITIONS ::= BEGIN\n"
					+ "A ::= INTEGER\n"
					+ "\n"
					+ "B ::= SEQUENCE { a INTEGER ; }\n"
					+ "END\n");
			fail("no ParseException");
		} catch(ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line no 4"));
		}
		try {
			// Text that ends inside an open SEQUENCE must be reported as an unexpected end of
			// input.
			load("Cut DEFINITIONS ::= BEGIN\nA ::= SEQUENCE {\n");
			fail("no ParseException");
		} catch(ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("eof"));
		}
	}

	/** Enumerations number unnamed items, tags default by module, AUTOMATIC TAGS numbers members. */
	@Test
	public void numbersAndTagsFollowTheNotation() throws Exception {
		// Appends two modules to TWO_MODULES, so State is also available. Auto uses AUTOMATIC TAGS
		// and Expl gives no tagging default, so Wrapped and Wrapped2 differ only in their module.
		// Late uses lateTag before its definition, and the runs of hyphens must close as comments
		// without swallowing the next line.
		Asn1World world = load(TWO_MODULES
				+ "Auto DEFINITIONS AUTOMATIC TAGS ::= BEGIN\n"
				+ "Pair ::= SEQUENCE { first INTEGER, second CHOICE { a INTEGER, b BOOLEAN } }\n"
				+ "Wrapped ::= [5] INTEGER\n"
				+ "Fixed ::= SEQUENCE { x [9] INTEGER, y BOOLEAN }\n"
				+ "Late ::= SEQUENCE { a [lateTag] INTEGER } ------\n"
				+ "lateTag INTEGER ::= 6 ----- a forward tag number\n"
				+ "END\n"
				+ "Expl DEFINITIONS ::= BEGIN\n"
				+ "Wrapped2 ::= [5] INTEGER\n"
				+ "Only ::= SEQUENCE { d SET OF INTEGER, z INTEGER }\n"
				+ "END\n");
		Asn1Type state = world.getTypeDef("State");
		assertEquals(Integer.valueOf(0), state.getEnumValue("idle"));
		assertEquals(Integer.valueOf(3), state.getEnumValue("busy"));
		// Unnumbered items take the lowest numbers not already used: idle gets 0, busy keeps its
		// declared 3, and ringing gets the next free number, 1.
		assertEquals(Integer.valueOf(1), state.getEnumValue("ringing"));

		Asn1Type pair = world.getTypeDef("Pair");
		// AUTOMATIC TAGS numbers an untagged group's members from 0 in order, so first is [0] and
		// second is [1].
		assertEquals(0, member(pair, "first").getTaggedTag().getTag());
		assertEquals(1, member(pair, "second").getTaggedTag().getTag());
		// second is a CHOICE, which has no tag of its own, so its automatic tag must be explicit.
		assertTrue(member(pair, "second").isExplicit());
		// A [5] in an AUTOMATIC TAGS module is implicit, while the same [5] in a module with no
		// tagging default is explicit.
		assertFalse(world.getTypeDef("Wrapped").isExplicit());
		assertTrue(world.getTypeDef("Wrapped2").isExplicit());
		// a group with a tagged member is not numbered
		assertEquals(Asn1TagType.UNIVERSAL, member(world.getTypeDef("Fixed"), "y").getTaggedTag().getTagType());

		Asn1Object decoded = BerDecoder.decode(world, "Pair", BerDecoderTest.hex("30 08 80 01 07 A1 03 81 01 FF"));
		assertEquals(7, decoded.getInt("first").intValue());
		assertTrue(decoded.getChoice("second").getBoolean());
		// The tag of member a is taken from lateTag, which is defined after Late.
		assertEquals(9, BerDecoder.decode(world, "Late", BerDecoderTest.hex("30 03 86 01 09")).getInt("a").intValue());
		// toString starts with the type name and prints a SET OF as a braced list; whitespace is
		// stripped before comparing.
		assertEquals("Only::={d{1,2},z9}", BerDecoder.decode(world, "Only", BerDecoderTest.hex("30 0B 31 06 02 01 01 02 01 02 02 01 09"))
				.toString().replaceAll("\\s", ""));
	}

	/** Class fields give a fixed type or an open type; objects, object sets and macros are read. */
	@Test
	public void classFieldsAndObjects() throws Exception {
		// One module holds a class with a type field &Arg and a value field &code plus its WITH
		// SYNTAX, one object written in that syntax, an extensible object set, a MACRO and a value
		// written with it, a type parameterized by an object set, and ANY DEFINED BY.
		Asn1World world = load("Ops DEFINITIONS IMPLICIT TAGS ::= BEGIN\n"
				+ "OP ::= CLASS { &Arg OPTIONAL, &code INTEGER UNIQUE } WITH SYNTAX { [ARGUMENT &Arg] CODE &code }\n"
				+ "op1 OP ::= { ARGUMENT OCTET STRING CODE 7 }\n"
				+ "Ops OP ::= { op1, ... }\n"
				+ "OLD MACRO ::= BEGIN TYPE NOTATION ::= \"X\" VALUE NOTATION ::= value(VALUE INTEGER) END\n"
				+ "old OLD ::= 5\n"
				+ "Msg {OP:Set} ::= SEQUENCE { code OP.&code ({Set}), arg [0] OP.&Arg ({Set}{@code}) OPTIONAL }\n"
				+ "Use ::= Msg {{Ops}}\n"
				+ "Any ::= SEQUENCE { kind INTEGER, body ANY DEFINED BY kind }\n"
				+ "END\n");
		Asn1Type msg = world.getTypeDef("Msg");
		// code refers to the value field &code, so it takes that field's fixed INTEGER type rather
		// than an open type.
		assertEquals(2, member(msg, "code").getPrimitiveType());
		// arg refers to the type field &Arg, so the type under its [0] is open.
		assertTrue(member(msg, "arg").getExplicitType().isOpenType());
		// Msg has a single formal parameter, the object set Set.
		assertEquals("Set", msg.getParameter().get(0).getName());
		assertTrue(world.getModule("Ops").getObjects()[0].toString().contains("INTEGER ::= 7"));

		// the open type keeps its inner encoding under the explicit [0]
		Asn1Object use = BerDecoder.decode(world, "Use", BerDecoderTest.hex("30 07 02 01 07 A0 02 04 00"));
		assertEquals(7, use.getInt("code").intValue());
		assertEquals(0, use.getBytes("arg").length);
		Asn1Object any = BerDecoder.decode(world, "Any", BerDecoderTest.hex("30 06 02 01 01 01 01 FF"));
		// body is ANY DEFINED BY kind, and the assertion expects it to decode as a boolean.
		assertTrue(any.getBoolean("body"));
	}
}
