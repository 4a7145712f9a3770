/*
 * Decides which instruction slides to show by comparing a version name saved in private
 * SharedPreferences with the configured INSTRUCTIONS_VERSION. getAllInstructions and
 * getModifiedInstructions both collect the instructions introduced from a starting version onward
 * and then sort them by each constant's _displayOrder. getAllInstructions starts from the earliest
 * version. getModifiedInstructions starts from the version after the last one viewed and returns
 * an empty list when no later version exists. After setInstructionsViewed stores the current
 * version, showInstructionsOnStartup returns false and getModifiedInstructions returns empty.
 */
package com.brataza.android.widget.activities.stepbystepinstructions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class InstructionsController {

	// Constant
	private static final String PREFERENCE_LAST_VIEWED_INSTRUCTION_VERSION = "LastViewedInstructionVersion";
	/**
	 * Renaming this file or the key orphans the saved value, so every user reads the default and
	 * is shown the instructions again.
	 */
	private static final String PREFERENCE_NAME = "BrataZaStepByStepInstructionsPrefenrences";

	// Configuration
	private static final InstructionVersion INSTRUCTIONS_VERSION = InstructionVersion.VERSION_1;

	// Settings
	private SharedPreferences _preferences;

	/**
	 * getNextVersion and getInstructionsForVersionAndLater list each constant explicitly, so a new
	 * version needs cases in both switches.
	 */
	private enum InstructionVersion {
		// Add new versions in numeric ascending order
		preIntroductionOfStepByStepInstructions, VERSION_1,
	}

	/**
	 * Display order comes from _displayOrder through DisplayOrderComparator, not from the order of
	 * declaration.
	 */
	public enum Instruction {
		// This is the order the instructions should be displayed in
		Introduction(1), SignUp(2), VerifyUser(3), SendMessage(4), ReplyMessage(5), MessageOptions(6),
		;

		// Settings
		private final int _displayOrder;

		private Instruction(int displayOrder) {
			_displayOrder = displayOrder;
		}
	}
	
	/**
	 * A non-static inner class, so a new Instructions can only be created from within a controller
	 * instance.
	 */
	public class Instructions extends ArrayList<Instruction> {}

	public InstructionsController(Context context) {
		_preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Any stored value other than INSTRUCTIONS_VERSION returns true, including a missing or
	 * unreadable one, since both read as the earliest version.
	 */
	public boolean showInstructionsOnStartup() {
		boolean showInstructions;

		InstructionVersion versionWhenLastViewed = getVersionWhenLastViewed();

		if (versionWhenLastViewed == INSTRUCTIONS_VERSION) {
			showInstructions = false;
		} else {
			showInstructions = true;
		}

		return showInstructions;
	}

	public void setInstructionsViewed() {
		setVersionWhenLastViewed(INSTRUCTIONS_VERSION);
	}
	
	/**
	 * Starting at the earliest version falls through to every case, so all six instructions are
	 * returned.
	 */
	public Instructions getAllInstructions() {
		Instructions modifiedInstructions = getInstructionsForVersionAndLater(InstructionVersion.preIntroductionOfStepByStepInstructions);
		Instructions displayInstructions = sortInstructionsInDisplayOrder(modifiedInstructions);
		
		return displayInstructions;
	}
	
	/**
	 * With nothing stored, the last viewed version is the earliest one, the next is VERSION_1, and
	 * all six instructions are returned. With VERSION_1 stored, getNextVersion throws and the
	 * result is empty.
	 */
	public Instructions getModifiedInstructions() {
		
		Instructions displayInstructions;
		
		try {
			InstructionVersion versionWhenLastViewed = getVersionWhenLastViewed();
			InstructionVersion firstNonViewedVersion = getNextVersion(versionWhenLastViewed);
			
			Instructions modifiedInstructions = getInstructionsForVersionAndLater(firstNonViewedVersion);
			displayInstructions = sortInstructionsInDisplayOrder(modifiedInstructions);
		} catch (IndexOutOfBoundsException e) {
			displayInstructions = new Instructions();
		}
		
		return displayInstructions;
	}
	
	/**
	 * The initial value is returned only for a constant that has no case below.
	 */
	private InstructionVersion getNextVersion(InstructionVersion initialVersion) {
		InstructionVersion nextVersion = InstructionVersion.preIntroductionOfStepByStepInstructions;
		switch (initialVersion) {
		case preIntroductionOfStepByStepInstructions:
			// Update if the 'pre-' no longer exists
			nextVersion = InstructionVersion.VERSION_1;

			break;
		case VERSION_1: {
			// VERSION_1 is the newest version, so throwing is how the caller learns that nothing
			// follows it.
			throw new IndexOutOfBoundsException();
		}
		}		
		
		return nextVersion;
	}

	/**
	 * The earliest version falls through into VERSION_1, so starting from an older version
	 * includes everything added later. The HashSet has no defined order, so callers must sort the
	 * result.
	 */
	private Instructions getInstructionsForVersionAndLater(InstructionVersion version) {
		Set<Instruction> modifiedInstructions = new HashSet<Instruction>();

		switch (version) {
		case preIntroductionOfStepByStepInstructions:
			// Update to have same code as version 1 if the 'pre-' no longer exists
		case VERSION_1:
			modifiedInstructions.add(Instruction.Introduction);
			modifiedInstructions.add(Instruction.SignUp);
			modifiedInstructions.add(Instruction.VerifyUser);
			modifiedInstructions.add(Instruction.SendMessage);
			modifiedInstructions.add(Instruction.ReplyMessage);
			modifiedInstructions.add(Instruction.MessageOptions);

			break;
		}

		// At this point the list order comes from the set and is arbitrary.
		Instructions actualInstructions = new Instructions();
		actualInstructions.addAll(modifiedInstructions);
		
		return actualInstructions;
	}

	/**
	 * The input list is copied, so the caller's list keeps its original order.
	 */
	private Instructions sortInstructionsInDisplayOrder(Instructions instructions) {
		Instructions displayInstructions = new Instructions();
		displayInstructions.addAll(instructions);
		// Ascending _displayOrder places Introduction(1) first and MessageOptions(6) last.
		Collections.sort(displayInstructions, new DisplayOrderComparator());
		
		return displayInstructions;
	}

	/**
	 * When the key is absent, the default is the earliest version's name.
	 */
	private InstructionVersion getVersionWhenLastViewed() {
		String version = _preferences.getString(PREFERENCE_LAST_VIEWED_INSTRUCTION_VERSION,
				InstructionVersion.preIntroductionOfStepByStepInstructions.toString());

		InstructionVersion versionWhenLastViewed;
		try {
			// valueOf throws on an unknown or null name, and the catch maps that to the earliest
			// version so the instructions show again.
			versionWhenLastViewed = InstructionVersion.valueOf(version);
		} catch (Exception e) {
			versionWhenLastViewed = InstructionVersion.preIntroductionOfStepByStepInstructions;
		}

		return versionWhenLastViewed;
	}

	private void setVersionWhenLastViewed(InstructionVersion version) {
		SharedPreferences.Editor preferencesEditor = _preferences.edit();
		preferencesEditor.putString(PREFERENCE_LAST_VIEWED_INSTRUCTION_VERSION, version.toString());
		// commit writes synchronously, so the value is saved before this call returns.
		preferencesEditor.commit();
	}
	
	/**
	 * Orders by ascending _displayOrder and returns 0 when two values are equal.
	 */
	private class DisplayOrderComparator implements Comparator<Instruction> {
		@Override
		public int compare(Instruction lhs, Instruction rhs) {
			int result = 0;
			if (lhs._displayOrder < rhs._displayOrder) {
				result = -1;
			} else if (lhs._displayOrder > rhs._displayOrder) {
				result = 1;
			}
			
			return result;
		}
		
	}
}
