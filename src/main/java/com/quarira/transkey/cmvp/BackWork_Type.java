/*
 * A two-step contract: one work step and one GUI-update step.
 */
package com.quarira.transkey.cmvp;

public interface BackWork_Type {
	public void doWork();
	public void updateGUI();
}
