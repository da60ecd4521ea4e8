/*
 * Enum of exactly two constants, WGS84 and KKJ, with no fields or methods.
 */
package fi.sydevex.utils.coordinate;

public enum CoordinateReferenceSystem { WGS84, KKJ };
