/*
 * Maps each Instruction constant to a new slide fragment and to its title from string resources.
 * InstructionsActivity's pager adapter calls both methods once per page position.
 */
package com.brataza.android.widget.activities.stepbystepinstructions;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.brataza.android.widget.R;

public class InstructionsFactory {
	/**
	 * A new fragment is built on each call. A constant with no case returns null.
	 */
	public static Fragment createInstructionFragment(InstructionsController.Instruction instruction) {
		Fragment instructionFragment = null;
		
		switch (instruction) {
		case Introduction:
			instructionFragment = new IntroductionFragment();
			break;
		case SignUp:
			instructionFragment = new SignupFragment();
			break;
		case VerifyUser:
			instructionFragment = new VerifyUserFragment();
			break;
		case SendMessage:
			instructionFragment = new SendMessageFragment();
			break;
		case ReplyMessage:
			instructionFragment = new ReplyMessageFragment();
			break;
		case MessageOptions:
			instructionFragment = new MessageOptionsFragment();
			break;
		}
		
		return instructionFragment;
	}
	
	/**
	 * The title comes from the given context's resources, so it follows the device language. A
	 * constant with no case returns null.
	 */
	public static String createInstructionTitle(InstructionsController.Instruction instruction, Context context) {
		String instructionTitle = null;
		
		switch (instruction) {
		case Introduction:
			instructionTitle = context.getResources().getString(R.string.instruction_introduction_title);
			break;
		case SignUp:
			instructionTitle = context.getResources().getString(R.string.instruction_signup_title);
			break;
		case VerifyUser:
			instructionTitle = context.getResources().getString(R.string.instruction_verify_user_title);
			break;
		case SendMessage:
			instructionTitle = context.getResources().getString(R.string.instruction_send_message_title);
			break;
		case ReplyMessage:
			instructionTitle = context.getResources().getString(R.string.instruction_reply_message_title);
			break;
		case MessageOptions:
			instructionTitle = context.getResources().getString(R.string.instruction_message_actions_title);
			break;
		}
		
		return instructionTitle;
	}
}
