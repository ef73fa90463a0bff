/*
 * Walks a polyline's geo points in order, projects each one to screen coordinates, and cuts the
 * resulting line into consecutive tokens of tokenLength screen units, handing each token's point
 * list to a processor. A segment that overshoots the length is split, and the split point becomes
 * the first point of the next token. Every PointF and point list comes from the
 * GeoDataModelUtilityStuff pools. Ownership is tracked by nulling local references, so that each
 * pooled object is returned exactly once in the finally blocks. stopProcessing is polled before
 * each step; once it turns true, the partial token is still delivered before the walk ends.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.utils.ServiceUtils;

import java.util.List;

class PolylineGeoOverlayItemTokinizationUtils {

	/**
	 * processToken receives the requested token length as its third argument and the length
	 * actually gathered as its fourth. These differ only for a final token that runs out of
	 * points.
	 */
	interface PolylineGeoOverlayItemTokenProcessor {
		
		void processToken(List<PointF> tokenPoints, int tokenIndex, double tokenSegmentLength, double pointSegmentLength);
		boolean stopProcessing();
		
	}
	
	private PolylineGeoOverlayItemTokinizationUtils() {
	}

	static void tokenizePolyline(PolylineGeoOverlayItem polylineGeoOverlayItem, WSIMapProjection projection, double tokenLength, PolylineGeoOverlayItemTokenProcessor tokenProcessor) {
		if(tokenProcessor.stopProcessing()) {
			return;
		}
		
		if(projection.isReleased()) {
			return;
		}
		
		List<LatLng> geoPoints = polylineGeoOverlayItem.getGeoObject().asPolylineGeoObject().getPoints();
		
		int maxPointIndex = geoPoints.size() - 1;
		// Fewer than two geo points cannot form a segment, so nothing is processed.
		if(maxPointIndex < 1) {
			return;
		}

		PointF prevPointPerformed = null;
		int pointIndex = 0;
		int tokenIndex = 0;
		try {
			while (pointIndex <= maxPointIndex && !tokenProcessor.stopProcessing()) {
				double tokenSegmentLength = 0;
				boolean tokenComplete = false;
				List<PointF> tokenPoints = GeoDataModelUtilityStuff.POINTS_LISTS_INSTANCES_POOL.takeInstance();
				try {
					do {
						// A complete token, or a stop request, delivers the points gathered so
						// far; tokenIndex advances only when processing continues.
						if (tokenComplete || tokenProcessor.stopProcessing()) {
							tokenProcessor.processToken(tokenPoints, tokenIndex,
									tokenLength, tokenSegmentLength);
							if(tokenProcessor.stopProcessing()) {
								break;
							}
							
							tokenIndex++;
							break;
						}

						// Adding it to tokenPoints moves ownership to the token list, which
						// releases it, so nulling it prevents a second release.
						if (null != prevPointPerformed) {
							// The end point left by the previous token opens this one, so
							// neighbouring tokens share an end point.
							tokenPoints.add(prevPointPerformed);
							prevPointPerformed = null;
						}

						PointF secondPoint = (tokenPoints.isEmpty()) ? null
								: tokenPoints.get(tokenPoints.size() - 1);

						PointF firstPoint = GeoDataModelUtilityStuff.POINTS_INSTANCES_POOL.takeInstance();
						try {
							projection.toOnScreenCoordinates(
									geoPoints.get(pointIndex), firstPoint);

							if (null == secondPoint && !tokenProcessor.stopProcessing()) {
								tokenPoints.add(firstPoint);
								// Nulling hands the point to the token list so the inner finally
								// does not return it to the pool.
								firstPoint = null;

								pointIndex++;
							} else if (!tokenProcessor.stopProcessing()) {
								double spanSegmentLength = ServiceUtils
										.calculateSegmentLength(secondPoint,
												firstPoint);
								tokenSegmentLength += spanSegmentLength;
								double deltaTokenLength = tokenSegmentLength
										- tokenLength;
								// An exact hit ends the token on the projected point itself; the
								// point is copied into a fresh pooled instance because the token
								// list releases its own points when the token ends.
								tokenComplete = (0 == deltaTokenLength);
								if (tokenComplete && !tokenProcessor.stopProcessing()) {
									tokenPoints.add(firstPoint);
									prevPointPerformed = GeoDataModelUtilityStuff.POINTS_INSTANCES_POOL
											.takeInstance();
									prevPointPerformed.set(firstPoint);
									firstPoint = null;
									pointIndex++;
								} else {
									tokenComplete = (0 < deltaTokenLength);
									if (tokenComplete && !tokenProcessor.stopProcessing()) {
										// the token is longer than required: split the segment and
										// start the next token from the split point
										tokenSegmentLength = tokenLength;

										// Here firstPoint is not consumed and pointIndex stays
										// put. The same geo point is therefore projected again for
										// the next token, which starts at the split point. With
										// tokenLength 10 and a 25-unit segment, the overshoot is
										// 15; tokenSegmentLength is capped at 10, and the split
										// lies 15 units from the projected point along the
										// direction that calculateCos and calculateSin give for
										// the two points.
										PointF splitPoint = GeoDataModelUtilityStuff.POINTS_INSTANCES_POOL
												.takeInstance();
										splitPoint.x = (float) (firstPoint.x + ServiceUtils
												.calculateCos(firstPoint,
														secondPoint)
												* deltaTokenLength);
										splitPoint.y = (float) (firstPoint.y + ServiceUtils
												.calculateSin(firstPoint,
														secondPoint)
												* deltaTokenLength);

										prevPointPerformed = GeoDataModelUtilityStuff.POINTS_INSTANCES_POOL
												.takeInstance();
										prevPointPerformed.set(splitPoint);

										tokenPoints.add(splitPoint);
									} else if(!tokenProcessor.stopProcessing()) {
										tokenPoints.add(firstPoint);
										firstPoint = null;

										pointIndex++;
										tokenComplete = (pointIndex > maxPointIndex);
									}
								}
							}
						} finally {
							if (null != firstPoint) {
								GeoDataModelUtilityStuff.POINTS_INSTANCES_POOL
										.notifyInstanceNotInUse(firstPoint);
							}
						}

					} while (true);
				} finally {
					// This releases every point the token owned, including split points and
					// carried-over start points, before the list itself is returned.
					for(PointF tokenPoint : tokenPoints) {
						GeoDataModelUtilityStuff.POINTS_INSTANCES_POOL.notifyInstanceNotInUse(tokenPoint);
					}
					GeoDataModelUtilityStuff.POINTS_LISTS_INSTANCES_POOL.notifyInstanceNotInUse(tokenPoints);
				}
			}
		} finally {
			// An end point is left over when processing or the polyline ends before the next token consumes it.
			if (null != prevPointPerformed) {
				GeoDataModelUtilityStuff.POINTS_INSTANCES_POOL.notifyInstanceNotInUse(prevPointPerformed);
			}
		}
		
	}

}
