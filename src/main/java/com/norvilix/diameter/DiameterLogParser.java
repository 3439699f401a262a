/*
 * Parses Diameter messages from a text log format into DiameterCommand and DiameterParameter
 * objects. command reads a name and an AVP code and builds the command through
 * DiameterParameterDict. members then reads a bracketed header and a braced list, handing each
 * child to para. para either recurses into members for a grouped value or reads a scalar value up
 * to the end of the line. Parameters are built by dictionary lookup, so the dictionaries must be
 * loaded first, as main does.
 */
package com.norvilix.diameter;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.parser.AbstractParser;
import com.norvilix.ualib.parser.LexToken;
import com.norvilix.ualib.parser.ParseException;
import com.norvilix.ualib.parser.PredefinedToken;
import com.norvilix.ualib.syslib.Environment;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.IntUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class DiameterLogParser extends AbstractParser {

	
	public DiameterLogParser(InputStream in) {
		super(DiameterLogToken.class, in);
	}

	public DiameterLogParser(StringReader in, int lineNo) {
		super(DiameterLogToken.class, in, lineNo);
	}
	
	public static DiameterCommand parseCommand(String log) throws IOException, ParseException, InvalidParameterException {
		DiameterLogParser parser = new DiameterLogParser(new StringReader(log), 0);
		return parser.command();
	}
	
	public static DiameterParameter parsePara(String log) throws IOException, ParseException, InvalidParameterException {
		DiameterLogParser parser = new DiameterLogParser(new StringReader(log), 0);
		return parser.para();
	}

	
	/**
	 * Accepts (code), (vendor, code) or (vendor, code, x); for example, (10415, 628) gives vendor
	 * 10415 and code 628, and (0, 263) gives code 263 with no vendor.
	 */
	AvpCode avpCode() throws IOException, ParseException {
		LexToken token = null;
		
		token = this.getTokenExpect(DiameterLogToken.LPAREN);
		token = this.getTokenExpect(PredefinedToken.NUMBER);
		String num = token.getValue();		
		
		token = this.getNextToken();
		if ( token.getToken() != DiameterLogToken.COMMA )  {
			if ( token.getToken() == DiameterLogToken.RPAREN ) {
				return new AvpCode(IntUtil.parseInt(num));
			} else {
				throw new ParseException(DiameterLogToken.COMMA.value() + " or " + DiameterLogToken.RPAREN.value(), token.getValue(), token.getLineNo());
			}			
		}
		
		Integer vendorId = null;
		
		token = this.getNextToken();

		if ( token.getToken() == PredefinedToken.NUMBER) {
			// first number is the vendor id (0 means none), second is the AVP code
			vendorId = IntUtil.parseInt(num);
			if ( vendorId == 0 )
				vendorId = null;
			Integer avpCode = IntUtil.parseInt(token.getValue());
			token = this.getNextToken();
			if ( token.getToken() == DiameterLogToken.COMMA ) {
				this.getNextToken();
			} else {
				// If the token is neither a comma nor a closing paren, it is dropped and a closing
				// paren must follow.
				if ( token.getToken() == DiameterLogToken.RPAREN ) {
					return new AvpCode(vendorId, avpCode);
				}
			}
			this.getTokenExpect(DiameterLogToken.RPAREN);
			return new AvpCode(vendorId, avpCode);			
			
		}
		
		// The second item was not a number: it is dropped, the first number becomes the code, and
		// a closing paren must follow.
		this.getTokenExpect(DiameterLogToken.RPAREN);
		return new AvpCode(IntUtil.parseInt(num));
	}
	
	public DiameterCommand command() throws IOException, ParseException, InvalidParameterException {
		
		LexToken token = this.getTokenExpect(PredefinedToken.IDENTIFIER);
		String commandName = token.getValue();
		boolean requestFlag = false;
		
		// A -Request suffix sets the request flag; a name with neither suffix is treated as an
		// answer.
		if ( commandName.endsWith("-Request") ) {
			commandName = commandName.substring(0, commandName.indexOf("-Request"));
			requestFlag = true;
		} else if ( commandName.endsWith("-Answer") ) {
			commandName = commandName.substring(0, commandName.indexOf("-Answer"));
			requestFlag = false;
		}

		AvpCode avp = avpCode();
		DiameterParameter command = DiameterParameterDict.newDiameterCommandParameter(avp.getAvpCode());
		
		// This token is read even when it is not a bracket, so whatever follows the code is
		// consumed when it is not a member block.
		token = this.getNextToken();
		if ( token != null && token.getToken() == DiameterLogToken.LBRACKET ) {
			this.members(command);
		}
		
		DiameterCommand diaCommand = new DiameterCommand(command);
		if ( requestFlag )
			diaCommand.setRequest();
		else
			diaCommand.setResponse();
		return diaCommand;
	}
	
	private void members(DiameterParameter parent) throws IOException, ParseException, InvalidParameterException {
		// The header of the form [name:number] = { is checked for shape only; its values are not
		// kept.
		LexToken token = this.getTokenExpect(PredefinedToken.IDENTIFIER);
		token = this.getTokenExpect(DiameterLogToken.COLON);
		token = this.getTokenExpect(PredefinedToken.NUMBER);
		token = this.getTokenExpect(DiameterLogToken.RBRACKET);
		
		token = this.getTokenExpect(DiameterLogToken.EQUAL);
		token = this.getTokenExpect(DiameterLogToken.LBRACE);
		
		while ( true ) {
			token = this.getNextToken();
			// Running out of input before the closing brace reports eof with line -1.
			if ( token == null )
				throw new ParseException(DiameterLogToken.RBRACE.value(), "eof", -1);
			if ( token.getToken()  ==  DiameterLogToken.RBRACE )
				break;
			// Each token here is a child's name; para parses the code and value that follow it.
			DiameterParameter para = para(token.getValue());
			
			parent.add(para);
		}
	}

	public DiameterParameter para(String value) throws IOException, ParseException, InvalidParameterException {
		AvpCode avp = avpCode();
		DiameterParameter para = DiameterParameterDict.newDiameterParameter(avp);
		
		LexToken token = this.getNextToken();
		if ( token.getToken() == DiameterLogToken.LBRACKET ) {
			this.members(para);
		} else if ( token.getToken() == DiameterLogToken.LPAREN ) {
			token = this.getTokenExpect(PredefinedToken.NUMBER);
			token = this.getTokenExpect(DiameterLogToken.RPAREN);
			token = this.getTokenExpect(DiameterLogToken.EQUAL);

			String val = this.getLexer().getStringUntilNewLine();
			// enumerated values are logged as "name(number)"; keep only the name
			if ( para.getType() == DiameterType.Enumerated ) {
				// For example, 'DIAMETER_SUCCESS (2001)' becomes 'DIAMETER_SUCCESS' after the trim
				// below; a line with no ( gives lastIndexOf -1, and substring throws.
				val = val.substring(0, val.lastIndexOf("("));
			}
			
			para.setValue(val.trim());
		} 
		
		// Called whether the value was grouped, scalar or absent.
		para.decodeCompleted();
		
		
		return para;
	}

	public DiameterParameter para() throws IOException, ParseException, InvalidParameterException {		
		LexToken token = this.getTokenExpect(PredefinedToken.IDENTIFIER);
		return para(token.getValue());
	}

	public static void main(String[] args) throws IOException, ParseException, InvalidParameterException, XPathExpressionException, ParserConfigurationException, SAXException {
		// Both dictionaries are loaded before parsing because command and para build parameters
		// through DiameterParameterDict.
		DiameterParameterDict.loadDictionary(Environment.dataDir() + "/dict_base.xml");
		DiameterParameterDict.loadDictionary(Environment.dataDir() + "/dict_re.xml");
		DiameterLogParser parser = new DiameterLogParser(new FileInputStream(Environment.dataDir() + "/diameter_message"));
		
		DiameterCommand command = parser.command();
		uaLog.info("command = %s", command);		
	}


}
