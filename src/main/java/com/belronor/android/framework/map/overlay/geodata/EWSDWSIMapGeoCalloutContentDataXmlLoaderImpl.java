/*
 * Loads detailed data for one storm cell. getLoadDataURL builds the request address from the
 * services settings and the first overlay item's storm id, and createXmlDataLoadController
 * supplies an android.sax based parser for the reply. The parser's content handler matches Cell
 * elements under a StormCells root and copies each Cell's attributes into a shared builder as
 * floats. When the element ends, it builds an EWSDStormCellDetails, which getParseResult returns.
 * getParseResult yields null until a Cell element has ended, so it is meaningful only after
 * parsing finishes.
 */
package com.belronor.android.framework.map.overlay.geodata;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.text.TextUtils;

import com.belronor.android.framework.map.overlay.geodata.model.EWSDStormCellDetails;
import com.belronor.android.framework.map.overlay.geodata.model.EWSDStormCellDetailsBuilder;
import com.belronor.android.framework.map.overlay.geodata.model.EWSDStormCellDetailsBuilderFactory;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.services.WSIMapServicesSettings;
import com.belronor.android.framework.utils.ParserUtils;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

class EWSDWSIMapGeoCalloutContentDataXmlLoaderImpl extends
		AbstractWSIMapGeoCalloutContentDataXmlLoaderImpl {

	/**
	 * Appended after the storm id; its leading slash supplies the separator between the id and the
	 * file name.
	 */
	private final static String STORM_CELL_DETAILS_REQUEST_URL_SUFFIX = "/stormcells.xml";
	private static final String E_STORM_CELLS = "StormCells";
	private static final String E_CELL = "Cell";

	/**
	 * Attribute names read from each Cell element; each one feeds exactly one builder setter in
	 * start.
	 */
	private static final String A_HS = "hs";
	private static final String A_TP = "tp";
	private static final String A_HP = "hp";
	private static final String A_WP = "wp";
	private static final String A_LP = "lp";
	private static final String A_FP = "fp";
	private static final String A_MC = "mc";
	private static final String A_MN = "mn";
	private static final String A_MI = "mi";
	private static final String A_S1 = "s1";
	private static final String A_S6 = "s6";
	private static final String A_H3 = "h3";
	private static final String A_FH = "fh";
	private static final String A_EH = "eh";
	private static final String A_VIL = "vil";
	private static final String A_HZ = "hz";
	private static final String A_H5 = "h5";
	private static final String A_R2 = "r2";
	private static final String A_MZ = "mz";
	private static final String A_MH = "mh";
	private static final String A_POSH = "posh";
	private static final String A_POH = "poh";
	private static final String A_PRATE = "prate";
	private static final String A_ETOP = "etop";
	private static final String A_SV = "sv";
	private static final String A_MV = "mv";
	private static final String A_MG = "mg";
	private static final String A_T1 = "t1";
	private static final String A_CT = "ct";

	@Override
	protected XmlDataParser createXmlDataLoadController() {
		return new EWSDXmlDataParserImpl();
	}

	@Override
	protected String getLoadDataURL( WSIMapSettingsHolder settingsManager, List<GeoOverlayItem> overlayItems) {
		final WSIMapServicesSettings servicesSettings = settingsManager.getSettings(WSIMapServicesSettings.class);
		String serviceUrl = servicesSettings.getServicesUrl();
		String serviceId = servicesSettings.getServiceId();

		// TextUtils.isEmpty covers both null and empty, so either missing part fails at once with
		// IllegalArgumentException, and the message carries both values.
		if( TextUtils.isEmpty(serviceUrl) || TextUtils.isEmpty(serviceId)) {
			throw new IllegalArgumentException("Service URL and service ID can't be empty: "
											   + "serviceUrl = " + serviceUrl + "; "
											   + "servicesId = " + serviceId);
		}

		// No separator is inserted between the URL and the id, so any separator must already end
		// the services URL. For example, URL "A/", id "B" and storm id 7 give
		// "A/B/7/stormcells.xml".
		final StringBuilder builder = new StringBuilder(serviceUrl + serviceId);
		builder.append("/");
		// Only the first overlay item is used, so the list must be non-empty and its geo object
		// must be a storm cell.
		builder.append(overlayItems.get(0).getGeoObject().asStormCellBase().getStormId());
		builder.append(STORM_CELL_DETAILS_REQUEST_URL_SUFFIX);

		return builder.toString();
	}

	private static class EWSDXmlDataParserImpl implements XmlDataParser {

		/**
		 * Written by the Cell end listener; it stays null if no Cell element completes.
		 */
		private EWSDStormCellDetails mStormCellDetails;

		@Override
		public Object getParseResult() {
			return mStormCellDetails;
		}

		@Override
		public ContentHandler getDataContentHandler() {

			// Only Cell elements that are direct children of a StormCells root get the listener;
			// other elements in the reply trigger nothing.
			RootElement root = new RootElement(E_STORM_CELLS);
			Element cellElem = root.getChild(E_CELL);

			// One builder per content handler, shared by every Cell element parsed through that
			// handler.
			final EWSDStormCellDetailsBuilder builder = EWSDStormCellDetailsBuilderFactory.createEWSDStormCellDetailsBuilder();

			cellElem.setElementListener(new ElementListener() {

				@Override
				public void start(Attributes attributes) {

					// When an attribute is absent, SAX getValue returns null, and that null is
					// passed to floatValue together with the 0f fallback.
					builder.setHotStormIndex(ParserUtils.floatValue(
							attributes.getValue(A_HS), 0f));
					builder.setTornadoImpact(ParserUtils.floatValue(
							attributes.getValue(A_TP), 0f));
					builder.setHailImpact(ParserUtils.floatValue(
							attributes.getValue(A_HP), 0f));
					builder.setWindImpact(ParserUtils.floatValue(
							attributes.getValue(A_WP), 0f));
					builder.setLightingImpact(ParserUtils.floatValue(
							attributes.getValue(A_LP), 0f));
					builder.setFloodingImpact(ParserUtils.floatValue(
							attributes.getValue(A_FP), 0f));

					builder.setMixedLayerCAPE(ParserUtils.floatValue(
							attributes.getValue(A_MC), 0f));
					builder.setMixedLayerCIN(ParserUtils.floatValue(
							attributes.getValue(A_MN), 0f));
					builder.setMixedLayerLiftedIndex(ParserUtils.floatValue(
							attributes.getValue(A_MI), 0f));

					builder.setShear01KM(ParserUtils.floatValue(
							attributes.getValue(A_S1), 0f));
					builder.setShear06KM(ParserUtils.floatValue(
							attributes.getValue(A_S6), 0f));
					builder.setStmRelativeHelicity03KM(ParserUtils
							.floatValue(attributes.getValue(A_H3), 0f));
					builder.setFreezingLevelHeight(ParserUtils.floatValue(
							attributes.getValue(A_FH), 0f));
					builder.setEnergyHelicityIndex(ParserUtils.floatValue(
							attributes.getValue(A_EH), 0f));

					builder.setVIL(ParserUtils.floatValue(
							attributes.getValue(A_VIL), 0f));
					builder.setHeightOfMaxDBZ(ParserUtils.floatValue(
							attributes.getValue(A_HZ), 0f));
					builder.setHeightOf50DBZ(ParserUtils.floatValue(
							attributes.getValue(A_H5), 0f));
					builder.setReflectivityAtn20Isotherm(ParserUtils
							.floatValue(attributes.getValue(A_R2), 0f));
					builder.setMaxDBZ(ParserUtils.floatValue(
							attributes.getValue(A_MZ), 0f));

					builder.setMaxHailSize(ParserUtils.floatValue(
							attributes.getValue(A_MH), 0f));
					builder.setProbOfSevereHail(ParserUtils.floatValue(
							attributes.getValue(A_POSH), 0f));
					builder.setProbOfHail(ParserUtils.floatValue(
							attributes.getValue(A_POH), 0f));
					builder.setPrecipRate(ParserUtils.floatValue(
							attributes.getValue(A_PRATE), 0f));
					builder.setStormTopAt30DBZ(ParserUtils.floatValue(
							attributes.getValue(A_ETOP), 0f));
					builder.setStormVolume(ParserUtils.floatValue(
							attributes.getValue(A_SV), 0f));

					builder.setMesoLowLevelVelocity(ParserUtils
							.floatValue(attributes.getValue(A_MV), 0f));
					builder.setMesoMaxGateToGateShear(ParserUtils
							.floatValue(attributes.getValue(A_MG), 0f));
					builder.setTVSLowLevelGateToGateShear(ParserUtils
							.floatValue(attributes.getValue(A_T1), 0f));
					builder.setTotalCGLightningStrikes(ParserUtils
							.floatValue(attributes.getValue(A_CT), 0f));
				}

				@Override
				public void end() {
					// Each ended Cell replaces the previous result, so when the reply holds
					// several cells only the last one is kept. The reset clears the builder so
					// that values from one cell do not carry into the next.
					mStormCellDetails = builder.build();
					builder.reset();
				}

			});

			// The returned handler is bound to this call's builder and listener, so each call to
			// this method starts with a fresh builder.
			return root.getContentHandler();
		}

	}

}
