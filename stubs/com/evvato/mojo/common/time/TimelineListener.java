/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.common.time;

public interface TimelineListener {
    void handleTimelineEvent(Timeline timeline);
}
