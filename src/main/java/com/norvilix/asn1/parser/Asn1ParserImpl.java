/*
 * Turns ASN.1 text into model objects by recursive descent. parse treats each top-level token as a
 * module name, and moduleDefinition reads the header, imports and assignments up to END.
 * assignment dispatches to value, type, class or skip handling, and these call type() and value()
 * recursively. Module, imported and the tagging flags are reset at each module header, and params
 * is cleared around each assignment so formal parameters resolve only inside their own definition.
 * Names resolve against what was read so far, locally first and then through imports; names not
 * yet known become references carrying a module name.
 */
package com.norvilix.asn1.parser;

import com.norvilix.asn1.Asn1AbstractGroupType;
import com.norvilix.asn1.Asn1ActualParameter;
import com.norvilix.asn1.Asn1ChoiceTypeImpl;
import com.norvilix.asn1.Asn1ClassObject;
import com.norvilix.asn1.Asn1ClassSyntax;
import com.norvilix.asn1.Asn1ClassType;
import com.norvilix.asn1.Asn1ClassTypeMember;
import com.norvilix.asn1.Asn1ComponentsOf;
import com.norvilix.asn1.Asn1Enumeration;
import com.norvilix.asn1.Asn1Module;
import com.norvilix.asn1.Asn1Object;
import com.norvilix.asn1.Asn1Parameter;
import com.norvilix.asn1.Asn1ParameterizedType;
import com.norvilix.asn1.Asn1PrimitiveType;
import com.norvilix.asn1.Asn1Reference;
import com.norvilix.asn1.Asn1ReferenceType;
import com.norvilix.asn1.Asn1SequenceOfTypeImpl;
import com.norvilix.asn1.Asn1SequenceTypeImpl;
import com.norvilix.asn1.Asn1SetTypeImpl;
import com.norvilix.asn1.Asn1Tag;
import com.norvilix.asn1.Asn1TagType;
import com.norvilix.asn1.Asn1TaggedType;
import com.norvilix.asn1.Asn1Type;
import com.norvilix.asn1.Asn1World;
import com.norvilix.asn1.ComponentsElement;
import com.norvilix.asn1.UniversalTag;
import com.norvilix.ualib.parser.AbstractParser;
import com.norvilix.ualib.parser.LexToken;
import com.norvilix.ualib.parser.LexTokenManager;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.parser.PredefinedToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Reads modules into a world. Types, values, classes and information objects go into the model;
 * constraints, object sets, value sets and macros are read over.
 */
class Asn1ParserImpl extends AbstractParser<Asn1Symbol, Asn1Keyword> implements Asn1Parser {

	/**
	 * Built once from the symbol and keyword enum classes and shared by every parser instance
	 * through the superclass constructor.
	 */
	public static LexTokenManager<Asn1Symbol, Asn1Keyword> tokenManager =
			new LexTokenManager<Asn1Symbol, Asn1Keyword>(Asn1Symbol.class, Asn1Keyword.class);

	Asn1World world;
	Asn1Module module;
	/**
	 * Default for a tag written without IMPLICIT or EXPLICIT; set by IMPLICIT or AUTOMATIC in the
	 * module header and reset to false for each new module.
	 */
	boolean implicitTags;
	/**
	 * When true, group() numbers the members of an untagged SEQUENCE, SET or CHOICE itself.
	 */
	boolean automaticTags;
	/** imported symbol -> module it comes from */
	HashMap<String, String> imported = new HashMap<String, String>();
	/**
	 * Names of MACRO assignments. moduleDefinition does not clear this set, so a macro defined in
	 * an earlier module still makes valueAssignment skip values written in that macro's notation.
	 */
	HashSet<String> macros = new HashSet<String>();
	/** formal parameters of the assignment being read */
	HashMap<String, Asn1Parameter> params = new HashMap<String, Asn1Parameter>();
	/** the last type returned as an existing definition rather than built here */
	Asn1Type lastReferenced;
	/**
	 * Kept so next() can report a line at end of input, when there is no token left to take one
	 * from.
	 */
	int lastLine = 1;

	public Asn1ParserImpl(StringReader in, int lineNo) {
		super(tokenManager, in, lineNo);
		enableCStyleComment();
	}

	public void parse(Asn1World world) throws IOException, ParseException {
		this.world = world;
		LexToken tok;
		// getNextToken gives null only after the last module, so a loose token after an END is
		// read as the next module's name.
		while((tok = getNextToken()) != null) {
			lastLine = tok.getLineNo();
			moduleDefinition(tok);
		}
		close();
	}

	private LexToken next() throws IOException, ParseException {
		// Unlike getNextToken, this treats end of input as an error, so a caller inside a
		// construct can always use the token it gets.
		LexToken tok = getNextToken();
		if(tok == null)
			throw new ParseException("more input", "eof", lastLine);
		lastLine = tok.getLineNo();
		return tok;
	}

	private boolean is(LexToken tok, Enum<?> token) {
		// Tolerates null so that a lookAheadToken() test at end of input is simply false.
		return tok != null && tok.getToken() == token;
	}

	private LexToken expect(Enum<?> token) throws IOException, ParseException {
		LexToken tok = next();
		if(tok.getToken() != token)
			throw newParseException(token, tok);
		return tok;
	}

	private void expectAssign() throws IOException, ParseException {
		// The lexer delivers "::=" as two tokens, "::" followed by "=".
		expect(Asn1Symbol.DCOLON);
		expect(Asn1Symbol.EQUAL);
	}

	private static boolean isLower(LexToken tok) {
		// Lower-case identifiers are value references, member names or field names, while
		// upper-case ones are types. The parser uses this to tell "name Type" from a bare "Type".
		return tok.getToken() == PredefinedToken.IDENTIFIER && Character.isLowerCase(tok.getValue().charAt(0));
	}

	/**
	 * The next item of a brace list, commas skipped; null at the closing brace.
	 */
	private LexToken item() throws IOException, ParseException {
		LexToken tok = next();
		// Repeated or trailing commas are skipped. For example "{ a , , b , }" yields a, b and
		// then null.
		while(is(tok, Asn1Symbol.COMMA))
			tok = next();
		return is(tok, Asn1Symbol.RBRACE) ? null : tok;
	}

	/**
	 * Reads up to the bracket that closes the one just read, returning the words in between.
	 */
	private ArrayList<String> skipBalanced() throws IOException, ParseException {
		ArrayList<String> ret = new ArrayList<String>();
		// The caller has already consumed the opening bracket, so counting starts at 1. All three
		// kinds of bracket share one counter. After "{", the tokens "a ( 1 ) }" return [a, (, 1,
		// )].
		int depth = 1;
		while(true) {
			LexToken tok = next();
			if(is(tok, Asn1Symbol.LBRACE) || is(tok, Asn1Symbol.LPAREN) || is(tok, Asn1Symbol.LBRACKET))
				depth++;
			else if(is(tok, Asn1Symbol.RBRACE) || is(tok, Asn1Symbol.RPAREN) || is(tok, Asn1Symbol.RBRACKET))
				depth--;
			if(depth == 0)
				return ret;
			ret.add(tok.getValue());
		}
	}

	private void skipConstraints() throws IOException, ParseException {
		// Reads over any run of parenthesized constraints, such as "(0..255)(CONSTRAINED BY {})".
		// Only the brackets are matched, not their content.
		while(is(lookAheadToken(), Asn1Symbol.LPAREN)) {
			next();
			skipBalanced();
		}
	}

	private void moduleDefinition(LexToken nameTok) throws IOException, ParseException {
		if(nameTok.getToken() != PredefinedToken.IDENTIFIER)
			throw new ParseException("module name", nameTok.getValue(), nameTok.getLineNo());
		module = new Asn1Module(world, nameTok.getValue());
		// Clears the previous module's imports and tagging defaults so they do not carry into this
		// one.
		imported.clear();
		implicitTags = false;
		automaticTags = false;
		// The module's object identifier, if present, is read over.
		if(is(lookAheadToken(), Asn1Symbol.LBRACE)) {
			next();
			skipBalanced();
		}
		expect(Asn1Keyword.DEFINITIONS);
		LexToken tok;
		// Only IMPLICIT and AUTOMATIC change anything here. EXPLICIT, EXTENSIBILITY IMPLIED and
		// any other header words leave the defaults in place. AUTOMATIC also makes
		// untagged-by-rule tags implicit.
		while(!is(tok = next(), Asn1Symbol.DCOLON)) {
			if(is(tok, Asn1Keyword.IMPLICIT))
				implicitTags = true;
			else if(is(tok, Asn1Keyword.AUTOMATIC))
				implicitTags = automaticTags = true;
		}
		expect(Asn1Symbol.EQUAL);
		expect(Asn1Keyword.BEGIN);
		// The EXPORTS list is discarded up to its semicolon.
		if(is(lookAheadToken(), Asn1Keyword.EXPORTS)) {
			while(!is(next(), Asn1Symbol.SEMI));
		}
		if(is(lookAheadToken(), Asn1Keyword.IMPORTS)) {
			next();
			imports();
		}
		while(!is(tok = next(), Asn1Keyword.END))
			assignment(tok);
		// Reached only after END, so a module that fails part way through never reaches the world.
		world.addModule(module);
	}

	private void imports() throws IOException, ParseException {
		// Symbols collect until a FROM names their module. For example "A, b FROM M1 {oid} C FROM
		// M2;" maps A and b to M1 and C to M2.
		ArrayList<String> symbols = new ArrayList<String>();
		while(true) {
			LexToken tok = next();
			if(is(tok, Asn1Symbol.SEMI))
				return;
			if(is(tok, Asn1Keyword.FROM)) {
				String from = next().getValue();
				if(is(lookAheadToken(), Asn1Symbol.LBRACE)) {
					next();
					skipBalanced();
				}
				module.importSymbols(from, symbols);
				for(String symbol : symbols)
					imported.put(symbol, from);
				symbols = new ArrayList<String>();
			} else if(is(tok, Asn1Symbol.LBRACE)) {
				// An empty "{}" after a symbol marks a parameterized import and is read over.
				expect(Asn1Symbol.RBRACE);
			} else if(tok.getToken() == PredefinedToken.IDENTIFIER) {
				symbols.add(tok.getValue());
			} else if(!is(tok, Asn1Symbol.COMMA)) {
				throw new ParseException("imported symbol", tok.getValue(), tok.getLineNo());
			}
		}
	}

	private void assignment(LexToken nameTok) throws IOException, ParseException {
		if(nameTok.getToken() != PredefinedToken.IDENTIFIER)
			throw new ParseException("assignment", nameTok.getValue(), nameTok.getLineNo());
		String name = nameTok.getValue();
		ArrayList<Asn1Parameter> formal = null;
		// Clears the previous assignment's parameters so their names do not shadow types in this
		// one.
		params.clear();
		if(is(lookAheadToken(), Asn1Symbol.LBRACE)) {
			next();
			formal = formalParameters();
		}
		// Formal parameters have already been consumed at this point, so the lookahead tests below
		// see what follows them, such as "::=".
		if(isLower(nameTok)) {
			valueAssignment(name);
		} else if(is(lookAheadToken(), Asn1Symbol.DCOLON)) {
			expectAssign();
			if(is(lookAheadToken(), Asn1Keyword.CLASS)) {
				next();
				classAssignment(name);
			} else {
				Asn1Type type = type(next());
				// When type() returned an existing definition, as in "B ::= A", it is wrapped so
				// that naming it B does not rename A's own object.
				if(type == lastReferenced)
					type = new Asn1ReferenceType(world, type);
				type.setTypeName(name);
				if(formal != null)
					type.setParameter(formal);
				module.addType(type);
			}
		} else if(is(lookAheadToken(), Asn1Keyword.MACRO)) {
			// Only the name is kept; the macro body is read over up to its END.
			macros.add(name);
			while(!is(next(), Asn1Keyword.END));
		} else {
			// value set or object set
			while(!is(next(), Asn1Symbol.DCOLON));
			expect(Asn1Symbol.EQUAL);
			if(is(next(), Asn1Symbol.LBRACE))
				skipBalanced();
		}
		params.clear();
	}

	private ArrayList<Asn1Parameter> formalParameters() throws IOException, ParseException {
		ArrayList<Asn1Parameter> ret = new ArrayList<Asn1Parameter>();
		LexToken tok;
		while((tok = item()) != null) {
			// With no colon, the governor stays null, which marks a dummy type parameter.
			Object governor = null;
			if(is(lookAheadToken(), Asn1Symbol.COLON)) {
				next();
				// With a governor, a known class is used first. Next comes an identifier not yet
				// defined as a local type, kept as a String for later resolution. Otherwise the
				// governor is read as a type.
				Asn1ClassType cls = module.getClassType(tok.getValue());
				if(cls != null)
					governor = cls;
				else if(tok.getToken() == PredefinedToken.IDENTIFIER && module.getType(tok.getValue()) == null)
					governor = tok.getValue();
				else
					governor = type(tok);
				tok = next();
			}
			Asn1Parameter para = new Asn1Parameter(governor, tok.getValue());
			// Registered in params so referencedType can resolve the parameter name while the body
			// is read.
			params.put(para.getName(), para);
			ret.add(para);
		}
		return ret;
	}

	private void valueAssignment(String name) throws IOException, ParseException {
		LexToken tok = next();
		// Checked before the macro and type branches, so "obj CLASS-NAME ::= {...}" becomes an
		// information object when the class is already known.
		Asn1ClassType cls = tok.getToken() == PredefinedToken.IDENTIFIER ? module.getClassType(tok.getValue()) : null;
		// A value in macro notation is read over up to "::=", and then either a braced block or a
		// single number.
		if(macros.contains(tok.getValue())) {
			while(!is(next(), Asn1Symbol.DCOLON));
			expect(Asn1Symbol.EQUAL);
			if(is(next(), Asn1Symbol.LBRACE))
				skipBalanced();
			else if(lookAheadToken() != null && lookAheadToken().getToken() == PredefinedToken.NUMBER)
				next();
		} else if(cls != null) {
			expectAssign();
			expect(Asn1Symbol.LBRACE);
			objectDefinition(name, cls);
		} else {
			// Ordinary value assignment: the value is built first, then given its name and type.
			Asn1Type type = type(tok);
			expectAssign();
			Asn1Object value = value(next());
			value.setName(name);
			value.setType(type);
			module.addValue(value);
		}
	}

	/**
	 * A defined value: local first, then imported.
	 */
	private Asn1Object lookupValue(String name) {
		Asn1Object ret = module.getValue(name);
		if(ret == null && imported.containsKey(name))
			ret = world.getValue(new Asn1Reference(imported.get(name), name));
		return ret;
	}

	private String moduleOf(String name) {
		// Gives the imported module name, or the current module name, for references that must be
		// resolved later.
		if(imported.containsKey(name))
			return imported.get(name);
		return module.getModuleName();
	}

	Asn1Type type(LexToken tok) throws IOException, ParseException {
		Asn1Type ret = null;
		if(is(tok, Asn1Symbol.LBRACKET)) {
			ret = taggedType();
		} else if(is(tok, Asn1Keyword.SEQUENCE) || is(tok, Asn1Keyword.SET)) {
			if(is(lookAheadToken(), Asn1Symbol.LBRACE)) {
				next();
				// "SEQUENCE {" and "SET {" are structures. Without a brace the form is "SEQUENCE
				// [SIZE] (..) OF element".
				ret = group(is(tok, Asn1Keyword.SEQUENCE) ? new Asn1SequenceTypeImpl() : new Asn1SetTypeImpl());
			} else {
				if(is(lookAheadToken(), Asn1Keyword.SIZE))
					next();
				skipConstraints();
				expect(Asn1Keyword.OF);
				LexToken elem = next();
				// In "SEQUENCE OF item Type" the lower-case element name is dropped. A following
				// "<" marks a selection type instead, so the name is kept for type().
				if(isLower(elem) && !is(lookAheadToken(), Asn1Symbol.LT))
					elem = next();
				// SEQUENCE OF gets 16 and SET OF gets 17, the universal numbers of SEQUENCE and
				// SET.
				ret = new Asn1SequenceOfTypeImpl(is(tok, Asn1Keyword.SEQUENCE) ? 16 : 17, type(elem));
			}
		} else if(is(tok, Asn1Keyword.CHOICE)) {
			expect(Asn1Symbol.LBRACE);
			ret = group(new Asn1ChoiceTypeImpl());
		} else if(is(tok, Asn1Keyword.INTEGER) || is(tok, Asn1Keyword.ENUMERATED)) {
			ret = new Asn1PrimitiveType(is(tok, Asn1Keyword.INTEGER) ? 2 : 10);
			if(is(lookAheadToken(), Asn1Symbol.LBRACE)) {
				next();
				ret.setEnumeration(namedNumbers());
			}
		} else if(is(tok, Asn1Keyword.BIT)) {
			expect(Asn1Keyword.STRING);
			ret = new Asn1PrimitiveType(3);
			if(is(lookAheadToken(), Asn1Symbol.LBRACE)) {
				next();
				ret.setEnumeration(namedNumbers());
			}
		} else if(is(tok, Asn1Keyword.OCTET) || is(tok, Asn1Keyword.CHARACTER)) {
			expect(Asn1Keyword.STRING);
			ret = new Asn1PrimitiveType(is(tok, Asn1Keyword.OCTET) ? 4 : 29);
		} else if(is(tok, Asn1Keyword.OBJECT)) {
			expect(Asn1Keyword.IDENTIFIER);
			ret = new Asn1PrimitiveType(6);
		} else if(is(tok, Asn1Keyword.EMBEDDED)) {
			expect(Asn1Keyword.PDV);
			ret = new Asn1PrimitiveType(11);
		} else if(is(tok, Asn1Keyword.ANY)) {
			// In "ANY DEFINED BY field" the field name is read and discarded; the result is the
			// open type 155.
			if(is(lookAheadToken(), Asn1Keyword.DEFINED)) {
				next();
				expect(Asn1Keyword.BY);
				next();
			}
			ret = new Asn1PrimitiveType(155);
		} else if(is(tok, Asn1Keyword.BOOLEAN) || is(tok, Asn1Keyword.NULL) || is(tok, Asn1Keyword.REAL)
				|| is(tok, Asn1Keyword.EXTERNAL)) {
			// These four spellings are in UniversalTag's table, so for example BOOLEAN maps to 1
			// and REAL to 9.
			ret = new Asn1PrimitiveType(UniversalTag.toTag(tok.getValue()));
		} else if(tok.getToken() == PredefinedToken.IDENTIFIER) {
			// Built-in names that the lexer reads as identifiers, such as IA5String (22) or
			// UTCTime (23), become primitives. toTag returns -1 for anything else, and its loop
			// never returns 0, so "> 0" only filters -1.
			if(UniversalTag.toTag(tok.getValue()) > 0)
				ret = new Asn1PrimitiveType(UniversalTag.toTag(tok.getValue()));
			else
				ret = referencedType(tok);
		} else {
			throw new ParseException("type", tok.getValue(), tok.getLineNo());
		}
		// Skips constraints after any type, so "INTEGER (0..255)" gives a plain INTEGER.
		skipConstraints();
		return ret;
	}

	private Asn1Type taggedType() throws IOException, ParseException {
		LexToken tok = next();
		// Without a class keyword, tok is already the tag number or name. For example
		// "[APPLICATION 3] IMPLICIT INTEGER" gives APPLICATION, 3 and explicit false.
		Asn1TagType tagType = Asn1TagType.CONTEXT_SPECIFIC;
		if(is(tok, Asn1Keyword.APPLICATION))
			tagType = Asn1TagType.APPLICATION;
		else if(is(tok, Asn1Keyword.PRIVATE))
			tagType = Asn1TagType.PRIVATE;
		else if(is(tok, Asn1Keyword.UNIVERSAL))
			tagType = Asn1TagType.UNIVERSAL;
		if(tagType != Asn1TagType.CONTEXT_SPECIFIC)
			tok = next();
		expect(Asn1Symbol.RBRACKET);
		// Explicit by default unless the module header chose IMPLICIT or AUTOMATIC; a written
		// IMPLICIT or EXPLICIT overrides that.
		boolean explicit = !implicitTags;
		if(is(lookAheadToken(), Asn1Keyword.IMPLICIT) || is(lookAheadToken(), Asn1Keyword.EXPLICIT))
			explicit = is(next(), Asn1Keyword.EXPLICIT);
		Asn1Type type = type(next());
		// a tag on a CHOICE is always explicit
		if(type.isChoice())
			explicit = true;
		// The tag number is a literal, or else the int of a value defined earlier. If neither, it
		// is a reference resolved later in the module that moduleOf gives.
		if(tok.getToken() == PredefinedToken.NUMBER)
			return new Asn1TaggedType(new Asn1Tag(tagType, type.isConstructed(), Integer.parseInt(tok.getValue())), type, explicit);
		Asn1Object value = lookupValue(tok.getValue());
		if(value != null)
			return new Asn1TaggedType(new Asn1Tag(tagType, type.isConstructed(), value.getInt()), type, explicit);
		return new Asn1TaggedType(new Asn1Tag(tagType, type.isConstructed(),
				new Asn1Reference(moduleOf(tok.getValue()), tok.getValue())), type, explicit);
	}

	private Asn1Type referencedType(LexToken tok) throws IOException, ParseException {
		String name = tok.getValue();
		Asn1Parameter para = params.get(name);
		// Selection type "name < Type". The reference points at the Type after "<" and keeps the
		// chosen alternative's name.
		if(is(lookAheadToken(), Asn1Symbol.LT)) {
			next();
			String of = next().getValue();
			if(is(lookAheadToken(), Asn1Symbol.LBRACE)) {
				next();
				skipBalanced();
			}
			return new Asn1ReferenceType(world, new Asn1Reference(moduleOf(of), of), name);
		}
		// "Module.Type" looks the type up in the world by module and name, and becomes a deferred
		// reference if that module or type is not there yet.
		if(is(lookAheadToken(), Asn1Symbol.DOT)) {
			next();
			String field = next().getValue();
			if(!field.startsWith("&")) {
				Asn1Type ret = world.getTypeDef(name, field);
				if(ret == null)
					return new Asn1ReferenceType(world, new Asn1Reference(name, field));
				lastReferenced = ret;
				return ret;
			}
			// For a chain such as "CLASS.&a.&b", only the last field name is kept.
			while(is(lookAheadToken(), Asn1Symbol.DOT)) {
				next();
				field = next().getValue();
			}
			// A class-governed parameter takes precedence over a module class of the same name.
			Asn1ClassType cls = para != null && para.getType() instanceof Asn1ClassType ?
					(Asn1ClassType) para.getType() : module.getClassType(name);
			Asn1ClassTypeMember member = cls != null ? cls.getMember(field.substring(1)) : null;
			if(member != null && member.getType() != null) {
				lastReferenced = member.getType();
				return lastReferenced;
			}
			// A class field with no known type falls back to the open type 155.
			return new Asn1PrimitiveType(155, true);
		}
		// A dummy type parameter, one with no governor, also reads as the open type.
		if(para != null && para.getType() == null)
			return new Asn1PrimitiveType(155, true);
		Asn1Type ret = module.getType(name);
		// A name not yet defined locally becomes a reference in the current module.
		if(ret == null)
			ret = new Asn1ReferenceType(world, new Asn1Reference(module.getModuleName(), name));
		if(is(lookAheadToken(), Asn1Symbol.LBRACE)) {
			next();
			ArrayList<Asn1ActualParameter> actual = new ArrayList<Asn1ActualParameter>();
			LexToken p;
			while((p = item()) != null)
				actual.add(new Asn1ActualParameter(is(p, Asn1Symbol.LBRACE) ? skipBalanced() : p.getValue()));
			return new Asn1ParameterizedType(ret, actual);
		}
		lastReferenced = ret;
		return ret;
	}

	/**
	 * Members of SEQUENCE, SET or CHOICE, after the opening brace. Under AUTOMATIC TAGS a group
	 * with no tagged member numbers its members [0], [1], ...
	 */
	private Asn1Type group(Asn1AbstractGroupType group) throws IOException, ParseException {
		group.setModule(module);
		// Members are collected first and added after the closing brace, because any tagged member
		// anywhere in the list turns off automatic tagging for the whole group. Entries of length
		// 1 are COMPONENTS OF and entries of length 3 are name, type and optional.
		ArrayList<Object[]> members = new ArrayList<Object[]>();
		boolean tagged = false;
		LexToken tok;
		while((tok = item()) != null) {
			// "..." arrives as ".." plus "."; an exception specification such as "! 5" or "! (x)"
			// after it is read over.
			if(is(tok, Asn1Symbol.DDOT)) {
				expect(Asn1Symbol.DOT);
				// an exception specification after the marker
				while(!is(lookAheadToken(), Asn1Symbol.COMMA) && !is(lookAheadToken(), Asn1Symbol.RBRACE)
						&& !is(lookAheadToken(), Asn1Symbol.RBRACKET)) {
					if(is(next(), Asn1Symbol.LPAREN))
						skipBalanced();
				}
			} else if(is(tok, Asn1Symbol.LBRACKET)) {
				// "[[" version brackets: the second "[" is expected, and an optional "n:" version
				// number is read over; "]]" is handled below.
				expect(Asn1Symbol.LBRACKET);
				if(lookAheadToken() != null && lookAheadToken().getToken() == PredefinedToken.NUMBER) {
					next();
					expect(Asn1Symbol.COLON);
				}
			} else if(is(tok, Asn1Symbol.RBRACKET)) {
				expect(Asn1Symbol.RBRACKET);
			} else if(is(tok, Asn1Keyword.COMPONENTS)) {
				expect(Asn1Keyword.OF);
				members.add(new Object[] { new Asn1ComponentsOf(type(next())) });
			} else if(tok.getToken() == PredefinedToken.IDENTIFIER) {
				String name = null;
				// "id INTEGER" gives a member named id, while a leading upper-case type gives an
				// unnamed member.
				if(isLower(tok) && !is(lookAheadToken(), Asn1Symbol.LT)) {
					name = tok.getValue();
					tok = next();
				}
				// Only a tag written directly on the member counts here.
				tagged |= is(tok, Asn1Symbol.LBRACKET);
				Asn1Type type = type(tok);
				boolean optional = false;
				if(is(lookAheadToken(), Asn1Keyword.OPTIONAL)) {
					next();
					optional = true;
				} else if(is(lookAheadToken(), Asn1Keyword.DEFAULT)) {
					next();
					// The DEFAULT value is parsed to move past it and then discarded; the member
					// is recorded as optional.
					value(next());
					optional = true;
				}
				members.add(new Object[] { name, type, optional });
			} else {
				throw new ParseException("member", tok.getValue(), tok.getLineNo());
			}
		}
		int tag = 0;
		for(Object[] member : members) {
			if(member.length == 1) {
				group.addMember((ComponentsElement) member[0]);
				continue;
			}
			Asn1Type type = (Asn1Type) member[1];
			// For example "{a INTEGER, b CHOICE{...}}" gives a [0] implicit and b [1] explicit.
			// COMPONENTS OF entries take no number.
			if(automaticTags && !tagged)
				type = new Asn1TaggedType(new Asn1Tag(Asn1TagType.CONTEXT_SPECIFIC, type.isConstructed(), tag++), type, type.isChoice());
			group.addMember((String) member[0], type, (Boolean) member[2]);
		}
		return group;
	}

	/**
	 * Named numbers of INTEGER, ENUMERATED or BIT STRING. ENUMERATED items without a number get
	 * the lowest numbers not yet used, and items after the extension marker follow the largest.
	 */
	private ArrayList<Asn1Enumeration> namedNumbers() throws IOException, ParseException {
		ArrayList<Asn1Enumeration> ret = new ArrayList<Asn1Enumeration>();
		ArrayList<Asn1Enumeration> root = new ArrayList<Asn1Enumeration>();
		ArrayList<Asn1Enumeration> additions = new ArrayList<Asn1Enumeration>();
		HashSet<Integer> used = new HashSet<Integer>();
		boolean extension = false;
		LexToken tok;
		while((tok = item()) != null) {
			if(is(tok, Asn1Symbol.DDOT)) {
				expect(Asn1Symbol.DOT);
				extension = true;
				continue;
			}
			Asn1Enumeration item = new Asn1Enumeration(tok.getValue(), (Asn1Reference) null);
			if(is(lookAheadToken(), Asn1Symbol.LPAREN)) {
				next();
				LexToken num = next();
				expect(Asn1Symbol.RPAREN);
				// A literal number is used as is; a name takes a defined value's int, or failing
				// that a deferred reference.
				if(num.getToken() == PredefinedToken.NUMBER) {
					item.setEnumValue(Integer.parseInt(num.getValue()));
				} else {
					Asn1Object value = lookupValue(num.getValue());
					if(value != null)
						item.setEnumValue(value.getInt());
					else
						item.setEnumeratedRef(new Asn1Reference(moduleOf(num.getValue()), num.getValue()));
				}
				// Only explicitly numbered items go into used, so they are never renumbered, even
				// after the extension marker.
				if(item.getEnumValue() != null)
					used.add(item.getEnumValue());
			} else {
				(extension ? additions : root).add(item);
			}
			ret.add(item);
		}
		// Numbering runs after the whole list is read, so numbers given later are avoided too. For
		// example "{a, b(0), c, ..., d}" gives a=1, c=2 and d=3.
		int number = 0;
		for(Asn1Enumeration item : root) {
			while(used.contains(number))
				number++;
			item.setEnumValue(number);
			used.add(number);
		}
		for(Asn1Enumeration item : additions) {
			int max = -1;
			// The maximum is recomputed for each addition, so successive additions count upward
			// from the largest number so far.
			for(Integer n : used)
				max = Math.max(max, n);
			item.setEnumValue(max + 1);
			used.add(max + 1);
		}
		return ret;
	}

	Asn1Object value(LexToken tok) throws IOException, ParseException {
		if(tok.getToken() == PredefinedToken.NUMBER) {
			try {
				// A number that does not fit an Integer, such as "3.14" or a very large one, is
				// kept as text under 9, REAL's number.
				return new Asn1Object(2, Integer.valueOf(tok.getValue()));
			} catch(NumberFormatException e) {
				return new Asn1Object(9, tok.getValue());
			}
		} else if(is(tok, Asn1Keyword.TRUE) || is(tok, Asn1Keyword.FALSE)) {
			return new Asn1Object(1, Boolean.valueOf(is(tok, Asn1Keyword.TRUE)));
		} else if(is(tok, Asn1Keyword.NULL)) {
			return new Asn1Object(5, null);
		} else if(is(tok, Asn1Symbol.QUOT)) {
			StringBuilder digits = new StringBuilder();
			for(LexToken t = next(); !is(t, Asn1Symbol.QUOT); t = next())
				digits.append(t.getValue());
			// The token after the closing quote is the suffix letter: B means bits and anything
			// else hex. For 'A1'H, one byte is built: 0xA0, then 0xA1. For '101'B, one byte 0xA0
			// is built, packed from the high bit.
			boolean binary = next().getValue().equalsIgnoreCase("B");
			int bits = binary ? 1 : 4;
			byte[] bytes = new byte[(digits.length() * bits + 7) / 8];
			for(int i = 0; i < digits.length(); i++) {
				int d = Character.digit(digits.charAt(i), binary ? 2 : 16);
				bytes[i * bits / 8] |= d << (8 - bits - (i * bits) % 8);
			}
			return new Asn1Object(4, bytes);
		} else if(is(tok, Asn1Symbol.DQUOT)) {
			StringBuilder text = new StringBuilder();
			for(LexToken t = next(); !is(t, Asn1Symbol.DQUOT); t = next())
				text.append(text.length() > 0 ? " " : "").append(t.getValue());
			return new Asn1Object(19, text.toString());
		} else if(is(tok, Asn1Symbol.LBRACE)) {
			ArrayList<Asn1Object> list = new ArrayList<Asn1Object>();
			LexToken t;
			while((t = item()) != null) {
				// "|" and "..." inside braces are read over.
				if(is(t, Asn1Symbol.BAR))
					continue;
				if(is(t, Asn1Symbol.DDOT)) {
					expect(Asn1Symbol.DOT);
					continue;
				}
				LexToken la = lookAheadToken();
				Asn1Object item;
				// The form "iso(1)" gives the value 1 named iso.
				if(isLower(t) && is(la, Asn1Symbol.LPAREN)) {
					next();
					item = value(next());
					expect(Asn1Symbol.RPAREN);
					item.setName(t.getValue());
				} else if(isLower(t) && !is(la, Asn1Symbol.COMMA) && !is(la, Asn1Symbol.RBRACE) && !is(la, Asn1Symbol.COLON)) {
					LexToken v = next();
					// "name value" is a named member unless it reads as object identifier arcs. It
					// is arcs when the value is itself "x(n)", or when a number follows a name
					// that is a defined list value or is followed by more than one number. So "{
					// iso 2 840 }" is arcs, while "{ version 2 }" with version undefined is
					// version=2.
					boolean arcs = isLower(v) && is(lookAheadToken(), Asn1Symbol.LPAREN);
					if(!arcs && v.getToken() == PredefinedToken.NUMBER) {
						Asn1Object defined = lookupValue(t.getValue());
						arcs = (defined != null && defined.getValue() instanceof ArrayList)
								|| (!is(lookAheadToken(), Asn1Symbol.COMMA) && !is(lookAheadToken(), Asn1Symbol.RBRACE));
					}
					if(arcs) {
						// object identifier components: the bare name is an arc of its own
						list.add(value(t));
						if(isLower(v)) {
							next();
							item = value(next());
							expect(Asn1Symbol.RPAREN);
							item.setName(v.getValue());
						} else {
							item = value(v);
						}
					} else {
						item = value(v);
						item.setName(t.getValue());
					}
				} else {
					item = value(t);
				}
				list.add(item);
			}
			return new Asn1Object(16, list);
		} else if(tok.getToken() == PredefinedToken.IDENTIFIER) {
			// "alt : value" is a CHOICE value: code 153 with the alternative as its single named
			// member.
			if(is(lookAheadToken(), Asn1Symbol.COLON)) {
				next();
				Asn1Object ret = new Asn1Object(153, null);
				Asn1Object alternative = value(next());
				alternative.setName(tok.getValue());
				ret.addMember(alternative);
				return ret;
			}
			Asn1Object defined = lookupValue(tok.getValue());
			// A name that is a defined number is copied as INTEGER 2; any other name is kept as
			// text under 10, ENUMERATED's number.
			if(defined != null && defined.getValue() instanceof Number)
				return new Asn1Object(2, defined.getValue());
			return new Asn1Object(10, tok.getValue());
		}
		throw new ParseException("value", tok.getValue(), tok.getLineNo());
	}

	private void classAssignment(String name) throws IOException, ParseException {
		Asn1ClassType cls = new Asn1ClassType(name);
		expect(Asn1Symbol.LBRACE);
		LexToken tok;
		while((tok = item()) != null) {
			if(!tok.getValue().startsWith("&"))
				throw new ParseException("field", tok.getValue(), tok.getLineNo());
			String field = tok.getValue().substring(1);
			LexToken la = lookAheadToken();
			// A field with nothing after it becomes an untyped member.
			if(la == null || is(la, Asn1Symbol.COMMA) || is(la, Asn1Symbol.RBRACE) || is(la, Asn1Keyword.OPTIONAL)
					|| is(la, Asn1Keyword.DEFAULT)) {
				cls.addMember(new Asn1ClassTypeMember(field));
			} else if(la.getValue().startsWith("&")) {
				next();
				cls.addMember(new Asn1ClassTypeMember(field, la.getValue().substring(1)));
			} else if(la.getToken() == PredefinedToken.IDENTIFIER
					&& (la.getValue().equals(name) || module.getClassType(la.getValue()) != null)) {
				next();
				cls.addMember(new Asn1ClassTypeMember(field));
			} else {
				cls.addMember(new Asn1ClassTypeMember(field, type(next())));
			}
			// UNIQUE, OPTIONAL, DEFAULT value
			while(!is(lookAheadToken(), Asn1Symbol.COMMA) && !is(lookAheadToken(), Asn1Symbol.RBRACE)) {
				LexToken t = next();
				if(is(t, Asn1Symbol.LBRACE) || is(t, Asn1Symbol.LPAREN))
					skipBalanced();
			}
		}
		if(is(lookAheadToken(), Asn1Keyword.WITH)) {
			next();
			expect(Asn1Keyword.SYNTAX);
			expect(Asn1Symbol.LBRACE);
			cls.setSyntax(syntax());
		}
		module.addClass(cls);
	}

	private Asn1ClassSyntax syntax() throws IOException, ParseException {
		// Nested "[ ... ]" optional groups become nested syntax lists, and both "]" and "}" end a
		// list. For example "ID &code [PRIORITY &p] }" gives [ID, &code, [PRIORITY, &p]].
		Asn1ClassSyntax ret = new Asn1ClassSyntax();
		while(true) {
			LexToken tok = next();
			if(is(tok, Asn1Symbol.RBRACE) || is(tok, Asn1Symbol.RBRACKET))
				return ret;
			if(is(tok, Asn1Symbol.LBRACKET))
				ret.addSyntax(syntax());
			else
				ret.addSyntax(tok.getValue());
		}
	}

	private static void keywords(Asn1ClassSyntax syntax, HashSet<String> words) {
		// Collects literal words from all nesting levels, leaving out "&" field placeholders; for
		// the example above this gives ID and PRIORITY.
		for(Object item : syntax.getSyntaxList()) {
			if(item instanceof Asn1ClassSyntax)
				keywords((Asn1ClassSyntax) item, words);
			else if(!((String) item).startsWith("&"))
				words.add((String) item);
		}
	}

	/**
	 * The body of an information object, after its opening brace: keywords of the class syntax as
	 * strings, each setting as a type, value, reference or list of words.
	 */
	private void objectDefinition(String name, Asn1ClassType cls) throws IOException, ParseException {
		HashSet<String> words = new HashSet<String>();
		if(cls.getSyntax() != null)
			keywords(cls.getSyntax(), words);
		Asn1ClassObject object = new Asn1ClassObject(cls, name);
		ArrayList<Object> defines = new ArrayList<Object>();
		LexToken tok;
		while((tok = item()) != null) {
			// Syntax keywords are kept as strings so the settings between them can be matched to
			// fields by position.
			if(words.contains(tok.getValue())) {
				defines.add(tok.getValue());
			} else if(cls.getSyntax() == null && tok.getValue().startsWith("&")) {
				object.setField(tok.getValue().substring(1), setting(next()));
			} else {
				defines.add(setting(tok));
			}
		}
		object.setFieldByDefinedSyntax(defines);
		module.addObject(object);
	}

	private Object setting(LexToken tok) throws IOException, ParseException {
		// A braced setting is kept as its raw words; literals become values.
		if(is(tok, Asn1Symbol.LBRACE))
			return skipBalanced();
		if(tok.getToken() == PredefinedToken.NUMBER || is(tok, Asn1Symbol.QUOT) || is(tok, Asn1Symbol.DQUOT)
				|| is(tok, Asn1Keyword.TRUE) || is(tok, Asn1Keyword.FALSE))
			return value(tok);
		if(isLower(tok)) {
			// "alt : value" is a CHOICE value. Otherwise a lower-case name is a defined value, or
			// a reference resolved later; any remaining token is read as a type.
			if(is(lookAheadToken(), Asn1Symbol.COLON))
				return value(tok);
			Asn1Object defined = lookupValue(tok.getValue());
			if(defined != null)
				return defined;
			return new Asn1Reference(moduleOf(tok.getValue()), tok.getValue());
		}
		return type(tok);
	}
}
