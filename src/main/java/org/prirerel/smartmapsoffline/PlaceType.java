/*
 * Three place kinds whose ordinals follow declaration order, City at 0 and House at 2.
 */
package org.prirerel.smartmapsoffline;

public enum PlaceType
{
    City,
    Street,
    House
}
