/*
 * Four search modes whose ordinals follow declaration order, Saved at 0 through All at 3.
 */
package org.prirerel.smartmapsoffline;

public enum SearchMode
{
    Saved,
    First50,
    ByOneLetter,
    All
}
