/*
 * Introduction page of the step-by-step instructions. It inflates its layout and then rewrites the
 * instruction text so that figure references are set in italics.
 */
package com.brataza.android.widget.activities.stepbystepinstructions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brataza.android.widget.R;
import com.brataza.android.widget.utilities.TextFormattingUtility;

/**
 * Page for the Introduction instruction; the adapter creates it through the no-argument constructor.
 */
public class IntroductionFragment extends SherlockFragment {
	public IntroductionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the container's owner adds the returned view itself;
		// attaching it here as well would give the view a second parent.
		View rootView = inflater.inflate(R.layout.fragment_instruction_introduction, container, false);
		
		// Mark the figure references as italic
		TextView instructionText = (TextView) rootView.findViewById(R.id.instruction_text);
		if(instructionText != null) {
			// The pattern is a regex: "Figure" directly followed by digits, so "Figure12" matches
			// but "Figure 12" does not.
			CharSequence updatedInstructionText = TextFormattingUtility.markSubstringItalic(instructionText.getText(), "Figure\\d+");
			instructionText.setText(updatedInstructionText);
		}

		return rootView;
	}
}
