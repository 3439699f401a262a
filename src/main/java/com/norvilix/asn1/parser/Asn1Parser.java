package com.norvilix.asn1.parser;

import com.norvilix.asn1.Asn1World;
import com.norvilix.ualib.parser.ParseException;

import java.io.IOException;

/**
 * Reads ASN.1 notation into a world: each module is added to it at its END.
 */
public interface Asn1Parser {
	void parse(Asn1World world) throws IOException, ParseException;
}
