package com.belronor.android.framework.map.overlay.geodata;

import org.xml.sax.ContentHandler;

/**
 * Parses one XML answer: SAX events go to the content handler, the result is read afterwards.
 */
interface XmlDataParser {

	ContentHandler getDataContentHandler();

	Object getParseResult();
}
