package com.belronor.android.framework.map.overlay.geodata;

import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.utils.ServiceUtils;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Loads the callout data as an XML document from the URL the subclass builds.
 */
abstract class AbstractWSIMapGeoCalloutContentDataXmlLoaderImpl implements WSIMapGeoCalloutContentDataLoader {

	protected abstract XmlDataParser createXmlDataLoadController();

	protected abstract String getLoadDataURL(WSIMapSettingsHolder settingsManager, List<GeoOverlayItem> overlayItems);

	@Override
	public Object loadData(final WSIMapSettingsHolder settingsHolder, final List<GeoOverlayItem> items)
			throws ConnectionException {
		final String url = getLoadDataURL(settingsHolder, items);
		final byte[] data = ServiceUtils.loadResource(url);
		final XmlDataParser parser = createXmlDataLoadController();
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			final XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(parser.getDataContentHandler());
			reader.parse(new InputSource(new ByteArrayInputStream(data)));
		} catch (Exception e) {
			throw new ConnectionException(url + ": unreadable answer", e);
		}
		return parser.getParseResult();
	}
}
