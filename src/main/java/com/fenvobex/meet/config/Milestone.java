/*
 * Groups named int constants, which as interface fields are implicitly public static final.
 */
package com.fenvobex.meet.config;

public interface Milestone {

	int KIWI = 5;

	int SNOW_BERRY = 17;

	int JACKFRUIT = 24;

	int PITAYA = 25;

}
