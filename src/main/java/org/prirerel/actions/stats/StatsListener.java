/*
 * Callback that receives a finished StatsLoadTask and reads its computed values.
 */
package org.prirerel.actions.stats;

public interface StatsListener {

    void showStatistics(StatsLoadTask task);
}
