/*
 * Finds one named object literal in a script string and turns it into a JsObject tree. parseObject
 * first strips comments from the script. It then finds the name, skips spaces and '=' up to the
 * opening brace, and walks the characters while tracking the current name, value, quote state and
 * nesting level. stripComments and peekNextChar are helpers for these scans.
 */
package com.garrotor.capi;

public class JsObjectParser
{
	private String script;
	
	public JsObjectParser(String script)
	{
		super();
		this.script = script;
	}

	public JsObjectParser()
	{
		super();
	}

	public void setScript(String script)
	{
		this.script = script;
	}
	
	/**
	 * Returns the character after curPtr, or 0 when curPtr is the last index, so looking ahead
	 * from the end of the string never throws.
	 */
	private char peekNextChar(String s, int curPtr)
	{
		char c = 0;
		if (curPtr < s.length() - 1)
		{
			c = s.charAt(curPtr + 1);
		}
		
		return c;
	}

	private String stripComments(String scriptData)
	{
		StringBuilder cleanData = new StringBuilder();
		final int N = scriptData.length();
		boolean inStringLiteral = false;
		char stringDelimiterChar = 0;
		boolean inSingleLineComment = false;
		boolean inMultiLineComment = false;
		for (int curPtr = 0; curPtr < N; ++curPtr)
		{
			char curChar = scriptData.charAt(curPtr);
			if (inSingleLineComment)
			{
				if (curChar == '\n')
				{
					inSingleLineComment = false;
				}
			}
			else if (inMultiLineComment)
			{
				if (curChar == '*' && peekNextChar(scriptData, curPtr) == '/')
				{
					curPtr += 1;
					inMultiLineComment = false;
				}
			}
			else if (inStringLiteral)
			{
				if (curChar == stringDelimiterChar)
				{
					inStringLiteral = false;
				}
				cleanData.append(curChar);
			}
			else if (!inSingleLineComment && !inMultiLineComment && !inStringLiteral && (curChar == '"' || curChar == '\''))
			{
				cleanData.append(curChar);
				stringDelimiterChar = curChar;
				inStringLiteral = true;
			}
			else if (!inSingleLineComment && !inMultiLineComment && !inStringLiteral && curChar == '/' && peekNextChar(scriptData, curPtr) == '/')
			{
				curPtr += 1;
				inSingleLineComment = true;
			}
			else if (!inSingleLineComment && !inMultiLineComment && !inStringLiteral && curChar == '/' && peekNextChar(scriptData, curPtr) == '*')
			{
				curPtr += 1;
				inMultiLineComment = true;
			}
			else
			{
				cleanData.append(curChar);
			}
		}
		
		return cleanData.toString();
	}
	/**
	 * Finds encoded js/json object in string. Supports single line (//) and multiple lines comments (slash, star), comma and semicolon separators.
	 * @param objectName name of object to find in string. Mind case sensitivity
	 * @return object or null if nothing found or the data cannot be parsed
	 */
	public JsObject parseObject(String objectName)
	{
		JsObject res = null;
		
		// A null or empty script gives null without any search.
		if (script != null && script.length() != 0)
		{
			// The stripped text replaces the field, so a later call works on the comment-free
			// script.
			script = stripComments(script);
			
			// first, we find start
			int startIndex = script.indexOf(objectName);
			// indexOf finds only the first occurrence of the name; if that match is not followed
			// by spaces or '=' and then '{', the result is null and later matches are not tried.
			final int N = script.length();
			
			if (startIndex != -1)
			{
				// find opening brace
				int bracePtr = -1;
				// For cfg = { the scan reaches the brace; for cfg.x = { it stops at '.' and the
				// method returns null.
				for (int i = startIndex + objectName.length(); i < script.length(); ++i)
				{
					char c = script.charAt(i);
					
					if (c == '{')
					{
						bracePtr = i;
						break;
					}
					else if(Character.isWhitespace(c) || c == '=')
					{
						continue;
					}
					else
					{
						break;
					}
				}
				
				if (bracePtr == -1)
				{
					return null;
				}
				
				// now, get javascript root object
				res = new JsObject(null, objectName);
				
				// name and value collect the current pair's text, isNameNow says which buffer gets
				// plain characters, and curObject is the object whose brace is currently open.
				StringBuilder name = new StringBuilder();
				StringBuilder value = new StringBuilder();
				JsObject curObject = res;
				boolean inStringLiteral = false;
				char stringDelimiterChar = ' ';
				boolean isNameNow = true;
				
				for (int curPtr = bracePtr + 1; curPtr < N; ++curPtr)
				{
					char curChar = script.charAt(curPtr);
					// Whitespace outside quotes is dropped, so an unquoted a b is read as ab.
					if (!inStringLiteral)
					{
						if (Character.isWhitespace(curChar))
						{
							continue;
						}
					}
					
					// string delimiter characters can be ' or "; a literal ends only
					// at the same character that opened it
					boolean isDelimeter = curChar == '\'' || curChar == '"';
					if (isDelimeter && inStringLiteral && curChar == stringDelimiterChar)
					{
						inStringLiteral = false;
						continue;
					}
					else if (isDelimeter && !inStringLiteral)
					{
						inStringLiteral = true;
						stringDelimiterChar = curChar;
						continue;
					}
										
					if (inStringLiteral)
					{
						if (isNameNow)
							name.append(curChar);
						else
							value.append(curChar);
						continue;
					}
					
					if (curChar == '{')
					{
						// A '{' opens a child named by the text gathered so far, so inner:{ gives
						// a child object named inner.
						JsObject obj = new JsObject(curObject, name.toString());
						curObject.addMember(obj);
						name.setLength(0);
						value.setLength(0);
						
						curObject = obj;
						isNameNow = true;
					}
					else if (curChar == '}')
					{
						if (name.length() > 0)
						{
							curObject.addMember(new JsParam(name.toString(), value.toString()));
							name.setLength(0);
							value.setLength(0);
						}
						
						// A '}' closes the current object and climbs to its parent; reaching null
						// means the root brace closed, and scanning stops.
						curObject = curObject.getParent();
						if (curObject == null)
							break;
						isNameNow = true;
					}
						
					else if (curChar == ':')
					{
						// A colon with no name, or after a value has started, rejects the whole
						// parse; a:b:c fails at the second colon because the value b is already
						// set.
						if (name.length() == 0 || value.length() > 0)
							return null;	// we have senseless syntax
						
						isNameNow = false;
					}
					else if (curChar == ';' || curChar == ',')
					{
						// A ',' or ';' finishes the pending pair, so {a:1,b:'x y'} yields params
						// a=1 and b=x y; a separator with no pending name only clears the value.
						if (name.length() > 0)
						{
							curObject.addMember(new JsParam(name.toString(), value.toString()));
							name.setLength(0);
							isNameNow = true;
						}
						value.setLength(0);
					}
					else
					{
						if (isNameNow)
							name.append(curChar);
						else
							value.append(curChar);
					}
				}
				
				// if we ended parsing, but still in string literal or got
				// not null object, data is unhealthy
				if (inStringLiteral  || curObject != null)
				{
					res = null;
				}
			}
		}
		
		return res;
	}
}
