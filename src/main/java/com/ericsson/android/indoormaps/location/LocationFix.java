/*
 * Plain holder for one position result, filled field by field by PositionClient.
 */
package com.ericsson.android.indoormaps.location;

final class LocationFix {
	double latitude;
	double longitude;
	int buildingId;
	int floorId;
	int horizontalAccuracy;
}
