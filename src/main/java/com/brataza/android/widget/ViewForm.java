/*
 * Shows one stored form from the local database as an on-screen questionnaire and saves each
 * answer as the user types, taps or drags. onCreate reads the form and conversation ids from the
 * launching Intent, and getForm loads the form's flags and starting path. getQuestion loads one
 * path, builds its view through displayQuestion and then either waits for the next/prev buttons
 * (sequential forms) or follows the path chain so the whole form is built at once. The visited
 * paths are kept as a comma-joined pathHistory string, mirrored to the database; submitAnswer
 * walks it to validate answers, build a JSON answer list and hand it to JobService. A free-text
 * field can be filled from a barcode scan through IntentIntegrator, with qrMode and qrEditText
 * carrying the target across the scanner round trip.
 */
package com.brataza.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one form; every answer change is written straight to the database through
 * appContext.dbAdapter, so the views themselves hold no unsaved state.
 */
public class ViewForm extends Activity {
  String TAG = "ViewForm";
  BratazaApp appContext;
  Context thisContext;
  SharedPreferences bratazaPreferences;

  String activeConversationId;
  String activeInboxId;
  String activeParticipantPhone;
  String activeParticipantName;

  LinearLayout viewform_form_layout;
  ScrollView viewform_form_scrollview;
  Button viewform_next_button;
  Button viewform_prev_button;
  /**
   * Next-path ids of the question now shown in a sequential form; the next button follows only the
   * first entry.
   */
  ArrayList<String> currentQPaths = new ArrayList<String>();
  /**
   * Shown while the scanner is being launched; dismissed either in onPostExecute or in
   * onActivityResult, whichever applies.
   */
  ProgressDialog initiateBarcodeScannerDialog;

  /**
   * Set to "textinput" when a free-text scan starts; onActivityResult appends the scan only in
   * that mode.
   */
  String qrMode;
  EditText qrEditText; // the free-text field whose scan button was tapped

  String formId;
  String receiverId;
  String fName;
  /**
   * Sequential forms show one question at a time with next/prev buttons; otherwise every question
   * on the path chain is stacked in the scroll view.
   */
  boolean fIsSequential;
  boolean fIsUpdateable;
  boolean fAllowMultipleAnswers;
  boolean fIsSubmitted;
  boolean fIsAnswered;
  /**
   * Path id of the first question; the prev button is hidden on it.
   */
  String startPath;
  /**
   * Comma-joined path ids visited so far, in order, e.g. "p1,p2,p3"; null until the first question
   * is added, and written to the database after every change.
   */
  String pathHistory;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.viewform);

    this.appContext = (BratazaApp) this.getApplicationContext();
    this.thisContext = this;
    this.bratazaPreferences = this.getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE);
    // Restores the scan mode so a scan result delivered to a recreated instance still reaches the
    // text-input branch.
    if (savedInstanceState != null) this.qrMode = savedInstanceState.getString("qrMode");

    Intent intent = getIntent(); // get Intent which we set from Previous Activity
    if (intent != null) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        if (extras.getString("formId") != null) {
          this.formId = extras.getString("formId");
        }
        if (extras.getString("activeConversationId") != null) {
          this.activeConversationId = extras.getString("activeConversationId");
        }
        if (extras.getString("activeInboxId") != null) {
          this.activeInboxId = extras.getString("activeInboxId");
        }
        if (extras.getString("activeParticipantPhone") != null) {
          this.activeParticipantPhone = extras.getString("activeParticipantPhone");
        }
        if (extras.getString("activeParticipantName") != null) {
          this.activeParticipantName = extras.getString("activeParticipantName");
        }
      }
    }

    this.viewform_form_scrollview = (ScrollView) findViewById(R.id.viewform_form_scrollview);
    this.viewform_form_layout = (LinearLayout) findViewById(R.id.viewform_form_layout);
    this.viewform_next_button = (Button) findViewById(R.id.viewform_next_button);
    this.viewform_prev_button = (Button) findViewById(R.id.viewform_prev_button);

    // Builds the first question (or the whole form) right away; the form id may be null if the
    // Intent carried none.
    this.getForm(this.formId);
  }

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// A scan can end in a new instance, e.g. after the device is rotated, which needs the mode.
		outState.putString("qrMode", qrMode);
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Returns null for results that did not come from the scanner, so other request codes fall
		// through untouched.
		IntentResult scanResult=IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
		if(scanResult!=null){
			// an instance recreated during the scan has no dialog, nor the field that was tapped
			if(initiateBarcodeScannerDialog!=null) initiateBarcodeScannerDialog.dismiss();
			if(scanResult.getContents()!=null){
				String scanData=scanResult.getContents().toString();
				// qrEditText is only set by a tap in this instance, so after recreation it is null
				// and the scan is dropped by the check below.
				if(qrMode.equals("textinput")){
					if(BratazaApp.DEBUG){Log.v(TAG, "scanData: "+scanData);}
					EditText viewform_edittext=qrEditText;
					if(viewform_edittext!=null){
						String content=viewform_edittext.getText().toString();
						// The scan is appended to whatever was already typed; setText fires the
						// field's TextWatcher, which stores the new text as the answer.
						content+=scanData;
						viewform_edittext.setText(content);
					}
				}
			}
		}
	}

  /**
   * Reads the form row, fills the form flags and shows the starting question; if no row matches,
   * nothing is shown and the buttons keep their layout defaults.
   */
  public void getForm(String formId) {
    Cursor cursorForms = appContext.dbAdapter.fetchPostFormsByFormId(formId);
    // Lets the activity manage the cursor until it is closed and released at the end of the
    // method.
    startManagingCursor(cursorForms);
    if (cursorForms.getCount() != 0) {
      this.receiverId = cursorForms.getString(cursorForms.getColumnIndexOrThrow("receiverId"));
      this.fName = cursorForms.getString(cursorForms.getColumnIndexOrThrow("fName"));
      // form options
      this.fIsSequential = Boolean.valueOf(
              cursorForms.getString(cursorForms.getColumnIndexOrThrow("isSequential"))
      );
      this.fIsUpdateable = Boolean.valueOf(
              cursorForms.getString(cursorForms.getColumnIndexOrThrow("isUpdateable"))
      );
      this.fAllowMultipleAnswers = Boolean.valueOf(
              cursorForms.getString(cursorForms.getColumnIndexOrThrow("allowMultipleAnswers"))
      );
      // status
      this.fIsSubmitted = Boolean.valueOf(
              cursorForms.getString(cursorForms.getColumnIndexOrThrow("isSubmitted"))
      );
      this.fIsAnswered = Boolean.valueOf(
              cursorForms.getString(cursorForms.getColumnIndexOrThrow("isAnswered"))
      );
      // data
      this.startPath = cursorForms.getString(cursorForms.getColumnIndexOrThrow("startPath"));
      // pathHistory comes back as stored, so a sequential form reopened later resumes where the
      // user left it.
      this.pathHistory = cursorForms.getString(cursorForms.getColumnIndexOrThrow("pathHistory"));

      // handle sequential form
      if (this.fIsSequential) {
        // check if db contains pathhistory
        if (this.pathHistory != null) {
          // get pathId from last element in pathHistory
          String [] pathHistoryArray = this.pathHistory.split(",");
          // The last visited path is the question the user was on, e.g. "p1,p2,p3" resumes at p3.
          String lastPath = pathHistoryArray[pathHistoryArray.length - 1];
          // "resume" shows the question without appending it to pathHistory again, since it is
          // already the last entry.
          this.getQuestion(lastPath, "resume");
        }
        else {
          // No history yet, so the form starts at its first question and "forward" records it.
          this.getQuestion(this.startPath, "forward");
        }
      }
      else {
        // clear db pathhistory
        this.pathHistory = null;
        // A non-sequential form is rebuilt from the start every time, so the stored history is
        // reset before getQuestion appends each path anew.
        appContext.dbAdapter.updatePostFormsPathHistory(formId, this.pathHistory);

        // Starts the chain; for a non-sequential form getQuestion recurses through getNextPath
        // until the last question is reached.
        this.getQuestion(this.startPath, "forward");
      }
    }

    cursorForms.close();
    stopManagingCursor(cursorForms);
  }

  /**
   * Loads one path row, parses its question settings, shows it and then sets up the buttons or
   * continues the chain. direction is "forward" (record in pathHistory), "backward" or "resume"
   * (do not record).
   */
  public void getQuestion(String pathId, String direction) {
    // get paths according to pathId passed on
    Cursor cursorFormPaths = appContext.dbAdapter.fetchPostFormPathsByPathId(this.formId, pathId);
    startManagingCursor(cursorFormPaths);
    if (cursorFormPaths.getCount() != 0) {
      // prepare in parameters
      String pPathsString = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("pPaths"));
      ArrayList<String> pPaths = new ArrayList<String>();
      // A path with no successor stores an empty pPaths string; "".split(",") yields one empty
      // element, so pPaths.get(0) is "" and marks the last question.
      String [] pPathsArray = pPathsString.split(",");
      for (int pppos = 0; pppos < pPathsArray.length; pppos ++) {
        pPaths.add(pPathsArray[pppos]);
      }
      String qName = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qName"));
      String qText = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qText"));
      if (qText != null) {
        qText = qText.replace("\r", "");
      }
      // Boolean.valueOf gives true only for "true" in any case; null or any other text gives
      // false.
      boolean qIsRequired = Boolean.valueOf(cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qIsRequired")));
      String qType = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qType"));
      String qMinimumValueString = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qMinimumValue"));
      boolean qAllowQrCodeInput = Boolean.valueOf(cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qAllowQrCodeInput")));
      // Numeric limits stay null when the column is null; the scale widget below unboxes these
      // without a null check, so scale paths need min, max and steps set.
      Double qMinimumValue = null;
      if (qMinimumValueString != null){
        qMinimumValue = Double.valueOf(qMinimumValueString);
      }
      String qMaximumValueString = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qMaximumValue"));
      Double qMaximumValue = null;
      if (qMaximumValueString != null) {
        qMaximumValue = Double.valueOf(qMaximumValueString);
      }
      String qMinimumText = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qMinimumText"));
      String qMaximumText = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qMaximumText"));
      String qStepsString = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qSteps"));
      Double qSteps = null;
      if (qStepsString != null) {
        qSteps = Double.valueOf(qStepsString);
      }
      boolean qIsMultipleAlternativesAllowed = Boolean.valueOf(cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qIsMultipleAlternativesAllowed")));
      String qMinimumAlternativesString = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qMinimumAlternatives"));
      Integer qMinimumAlternatives = null;
      if (qMinimumAlternativesString != null){
        qMinimumAlternatives = Integer.valueOf(qMinimumAlternativesString);
      }
      String qMaximumAlternativesString = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qMaximumAlternatives"));
      Integer qMaximumAlternatives = null;
      if (qMaximumAlternativesString != null){
        qMaximumAlternatives = Integer.valueOf(qMaximumAlternativesString);
      }
      // Stored answer: free text, a comma-joined list of alternative ids for choices, or a number
      // as text for scales; null when unanswered.
      String qAnswer = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qAnswer"));

      ArrayList<Alternative> alternatives = new ArrayList<Alternative>();
      // if multiple choice, get alternatives
      if (qType.equals("choice")) {
        // Alternatives are loaded only for choice questions; other types pass an empty list.
        Cursor cursorFormPathAlternatives = appContext.dbAdapter.fetchPostFormPathAlternativesByPathId(this.formId, pathId);
        startManagingCursor(cursorFormPathAlternatives);
        if (cursorFormPathAlternatives.getCount() != 0) {
          // get alternative information:
          for (int apos = 0; apos < cursorFormPathAlternatives.getCount(); apos++) {
            cursorFormPathAlternatives.moveToPosition(apos);
            String qAlternativeId = cursorFormPathAlternatives.getString(cursorFormPathAlternatives.getColumnIndexOrThrow("alternativeId"));
            String qAlternativeText = cursorFormPathAlternatives.getString(cursorFormPathAlternatives.getColumnIndexOrThrow("aText"));
            String qAlternativeOrderString = cursorFormPathAlternatives.getString(cursorFormPathAlternatives.getColumnIndexOrThrow("aOrder"));
            Integer qAlternativeOrder = null;
            if (qAlternativeOrderString != null){
              qAlternativeOrder = Integer.valueOf(qAlternativeOrderString);
            }

            // Each row becomes an Alternative; a null aOrder is kept as null in the object.
            Alternative alternative = new Alternative();
            alternative.setId(qAlternativeId);
            alternative.setText(qAlternativeText);
            alternative.setOrder(qAlternativeOrder);

            alternatives.add(alternative);

            // Sorts with Alternative's own ordering after each add, so the finished list is in
            // that order; checkbox ids in displayQuestion are indexes into this sorted list.
            Collections.sort(alternatives);
          }
        }
        // Closed inside the choice branch so the cursor is released before displayQuestion runs.
        cursorFormPathAlternatives.close();
        stopManagingCursor(cursorFormPathAlternatives);
      }

      // The question box is appended to viewform_form_layout; sequential forms clear that layout
      // before the next question so only one box is present.
      this.displayQuestion(
        pathId,
        qName,
        qType,
        qText,
        qIsRequired,
        qIsMultipleAlternativesAllowed,
        qAllowQrCodeInput,
        qMinimumAlternatives,
        qMaximumAlternatives,
        qMinimumValue,
        qMaximumValue,
        qMinimumText,
        qMaximumText,
        qSteps,
        alternatives,
        qAnswer
      );

      // if traversing forward, update pathHistory
      if (direction.equals("forward")) {
        // Only forward moves extend the history; backward and resume keep it as the prev button or
        // getForm left it.
        this.addPathHistory(pathId);
      }

      // create next button if sequential
      if (this.fIsSequential) {
        // Kept for nextButtonListener, which reads it after this method has returned.
        this.currentQPaths = pPaths;
        if ("".equals(pPaths.get(0))) {
          // no next path, show submit button. Don't show button if form is submitted and not
          // allowed to update
          if ((this.fIsSubmitted || this.fIsAnswered) && (!this.fIsUpdateable && !this.fAllowMultipleAnswers)) {
            // Last question of a form already submitted or answered that may neither be updated
            // nor answered again: no submit button.
            this.viewform_next_button.setVisibility(View.INVISIBLE);
          }
          else {
            this.viewform_next_button.setVisibility(View.VISIBLE);
            // On the last question the next button doubles as the submit button.
            this.viewform_next_button.setText(String.format(getResources().getString(R.string.submit)));
            this.viewform_next_button.setOnClickListener(submitButtonListener);
          }
        }
        else {
          // Not the last question, so the same button moves forward after validation.
          this.viewform_next_button.setVisibility(View.VISIBLE);
          this.viewform_next_button.setText(String.format(getResources().getString(R.string.next)));
          this.viewform_next_button.setOnClickListener(nextButtonListener);
        }
        // need back button if not first question
        if (pathId.equals(startPath)) {
          // No earlier question to go back to from the first one.
          this.viewform_prev_button.setVisibility(View.INVISIBLE);
        }
        else {
          // The same prev listener is attached again on each question; setting it replaces the old
          // one.
          this.viewform_prev_button.setVisibility(View.VISIBLE);
          this.viewform_prev_button.setOnClickListener(prevButtonListener);
        }
      }
      else {
        // load the next question unless this is the last one
        if ("".equals(pPaths.get(0))) {
          // no next path, show submit button. Don't show button if form is submitted and not
          // allowed to update
          if ((this.fIsSubmitted || this.fIsAnswered) && (!this.fIsUpdateable && !this.fAllowMultipleAnswers)) {
            // Same rule as the sequential branch: a locked form shows no submit button at its end.
            this.viewform_next_button.setVisibility(View.INVISIBLE);
          }
          else {
            this.viewform_next_button.setVisibility(View.VISIBLE);
            this.viewform_next_button.setText(String.format(getResources().getString(R.string.submit)));
            this.viewform_next_button.setOnClickListener(submitButtonListener);
          }
        }
        else {
          // Recurses into the next path, so one call from getForm builds all questions down to the
          // last one, recording each in pathHistory.
          this.getNextPath(pPaths);
        }
      }
    }
    else {
      // The path id had no row, e.g. a bad pPaths value or a null start path; an error dialog is
      // shown and no question box is added.
      if (BratazaApp.DEBUG) {Log.v(TAG, "invalid pathId");}
      appContext.showDialog(this.thisContext, "ok", String.format(getResources().getString(R.string.error_form_invalid_pathid)));
    }

    cursorFormPaths.close();
    stopManagingCursor(cursorFormPaths);
  }

  /**
   * Builds one question box (header, text and an answer widget chosen by qType) and appends it to
   * the form layout. Each widget writes its answer to the database as soon as it changes; inputs
   * are disabled when the form is submitted or answered and neither updateable nor open to
   * multiple answers.
   */
  public void displayQuestion(
    String pathId,
    String qName,
    String qType,
    String qText,
    boolean qIsRequired,
    boolean qIsMultipleAlternativesAllowed,
    boolean qAllowQrCodeInput,
    Integer qMinimumAlternatives,
    Integer qMaximumAlternatives,
    Double qMinimumValue,
    Double qMaximumValue,
    String qMinimumText,
    String qMaximumText,
    Double qSteps,
    ArrayList<Alternative> alternatives,
    String prevAnswer
  ) {
    // setting up question frame
    final LinearLayout viewform_question_box = new LinearLayout(this.thisContext);
    viewform_question_box.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams paramsQuestionBox = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    paramsQuestionBox.setMargins(0, 0, 0, appContext.pxFromDip(10));
    viewform_question_box.setLayoutParams(paramsQuestionBox);
    viewform_question_box.setBackgroundResource(R.drawable.bubble);
    viewform_question_box.setPadding(
      appContext.pxFromDip(20),
      appContext.pxFromDip(10),
      appContext.pxFromDip(20),
      appContext.pxFromDip(10)
    );
    // Tagged with the path id so nextButtonListener can find which path the on-screen box belongs
    // to.
    viewform_question_box.setTag(R.id.formQuestionPathId, pathId);

    // setting up question header
    final TextView viewform_header_text = new TextView(this.thisContext);
    viewform_header_text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    viewform_header_text.setGravity(Gravity.LEFT);
    viewform_header_text.setPadding(0, 0, 0, appContext.pxFromDip(10));
    viewform_header_text.setText(qName);
    viewform_header_text.setTextColor(Color.WHITE);
    viewform_header_text.setShadowLayer(2.0f, 0.0f, 0.0f, -15445902);
    viewform_question_box.addView(viewform_header_text);

    // setting up question text
    final TextView viewform_question_text = new TextView(this.thisContext);
    viewform_question_text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    viewform_question_text.setGravity(Gravity.LEFT);
    viewform_question_text.setPadding(0, 0, 0, appContext.pxFromDip(10));
    viewform_question_text.setText(qText);
    viewform_question_text.setTextColor(Color.WHITE);
    viewform_question_text.setShadowLayer(2.0f, 0.0f, 0.0f, -15445902);
    viewform_question_box.addView(viewform_question_text);

    // setting up question answer
    if (!qType.equals("information")) {
      // Any qType other than freeText, choice or scale (and "information", which has no input)
      // gets only the header and text.
      if (qType.equals("freeText")) {
        final EditText viewform_edittext = new EditText(this.thisContext);
        // Fixed id lets the scan button find this field by searching only inside its own question
        // box.
        viewform_edittext.setId(R.id.viewformFreetextAnswer);
        viewform_edittext.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        viewform_edittext.setGravity(Gravity.TOP);
        viewform_edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        viewform_question_box.addView(viewform_edittext);
        // Prefills the stored answer before the watcher is attached, so restoring it does not
        // write it back.
        if (prevAnswer != null) {
          viewform_edittext.setText(prevAnswer);
        }
        viewform_edittext.addTextChangedListener(new TextWatcher() {
          public void afterTextChanged(Editable arg0) {}
  
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke stores the full current text; clearing the field stores "", which the
            // required check treats as empty.
            appContext.dbAdapter.updatePostFormPathsQAnswer(formId, pathId, s.toString());
          }
        });
        // if form is submitted and not allowed to update, disable input
        if ((fIsSubmitted || fIsAnswered) && (!fIsUpdateable && !fAllowMultipleAnswers)) {
          // Locked forms keep the previous answer visible but not editable and get no scan button.
          viewform_edittext.setEnabled(false);
        }
        else {
          // should qrcode input be displayed?
          if (qAllowQrCodeInput) {
            final ImageButton viewform_imagebutton_qr = new ImageButton(this.thisContext);
            viewform_imagebutton_qr.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            viewform_imagebutton_qr.setImageResource(R.drawable.qr);
            viewform_imagebutton_qr.setBackgroundResource(R.drawable.button_white_selector);
            viewform_imagebutton_qr.setPadding(0, 0, 0, 0);
            viewform_question_box.addView(viewform_imagebutton_qr);
            // The scan button sits in the same box as its field; freetextQRListener uses that
            // parent to pick the right field.
            viewform_imagebutton_qr.setOnClickListener(freetextQRListener);
          }
        }
      }
      else if (qType.equals("choice")) {
        LinearLayout viewform_multipleanswer_form_layout = new LinearLayout(this.thisContext);
        viewform_multipleanswer_form_layout.setOrientation(LinearLayout.VERTICAL);
        viewform_multipleanswer_form_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Tags carry the limits to the click listener, which reads them from the layout;
        // single-choice questions leave them unset.
        if (qIsMultipleAlternativesAllowed) {
          viewform_multipleanswer_form_layout.setTag(R.id.formQuestionMinimumAlternatives, qMinimumAlternatives);
          viewform_multipleanswer_form_layout.setTag(R.id.formQuestionMaximumAlternatives, qMaximumAlternatives);
        }
        // One horizontal row per alternative, each holding a checkbox and its text, so the
        // layout's child count equals the number of alternatives.
        for (int alternativeIndex = 0; alternativeIndex < alternatives.size(); alternativeIndex ++) {
          // create view which contains checkbox and text
          LinearLayout viewform_multipleanswer_option_layout = new LinearLayout(this.thisContext);
          viewform_multipleanswer_option_layout.setOrientation(LinearLayout.HORIZONTAL);
          viewform_multipleanswer_option_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

          // create checkbox
          CheckBox viewform_multipleanswer_checkbox = new CheckBox(this.thisContext);
          viewform_multipleanswer_checkbox.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
          // findViewById is called on this question's own layout, so ids 0..n-1 can repeat across
          // questions without clashing.
          viewform_multipleanswer_checkbox.setId(alternativeIndex); // set checkbox id to match alternative index
          viewform_multipleanswer_option_layout.addView(viewform_multipleanswer_checkbox);
          if (prevAnswer != null) {
            // A stored answer "a2,a5" checks every checkbox whose alternative id appears in that
            // list.
            String [] qAnswerArray = prevAnswer.split(",");
            for (int ans = 0; ans < qAnswerArray.length; ans++) {
              Alternative alternative = alternatives.get(alternativeIndex);
              if (qAnswerArray[ans].equals(alternative.getId())) {
                viewform_multipleanswer_checkbox.setChecked(true);
                break;
              }
            }
          }
          // create onClick action which limits the number of selected checkboxes
          // if creation of question dictates so
          viewform_multipleanswer_checkbox.setOnClickListener(new View.OnClickListener() {
            // Enforces the maximum for multi-select questions or single selection otherwise, then
            // stores the checked alternative ids.
            public void onClick(View v) {
              CheckBox cBox = (CheckBox) v;
              // checkbox -> row layout -> the question's alternatives layout, which holds the
              // limit tags and all sibling checkboxes.
              LinearLayout viewform_multipleanswer_form_layout = (LinearLayout) cBox.getParent().getParent();
              appContext.hideKeyboard(thisContext);
              // limit number of selected choices by original user specification
              if (qIsMultipleAlternativesAllowed) {
                Integer minAlt = (Integer) viewform_multipleanswer_form_layout.getTag(R.id.formQuestionMinimumAlternatives);
                Integer maxAlt = (Integer) viewform_multipleanswer_form_layout.getTag(R.id.formQuestionMaximumAlternatives);
                // If either limit is missing, no maximum is enforced but the answer is still saved
                // below.
                if ((minAlt != null) && (maxAlt != null)) {
                  // check selected
                  boolean isChecked = cBox.isChecked();
                  if (isChecked) {
                    int selectedAlts = 0;
                    int cBoxId = cBox.getId();
                    // Counts the other checked boxes; the one just tapped is skipped since it is
                    // counted as the +1 below.
                    for (int checkboxIndex = 0; checkboxIndex < viewform_multipleanswer_form_layout.getChildCount(); checkboxIndex++) {
                      if (checkboxIndex != cBoxId) {
                        CheckBox viewform_multipleanswer_checkbox = (CheckBox) viewform_multipleanswer_form_layout.findViewById(checkboxIndex);
                        if (viewform_multipleanswer_checkbox.isChecked()) {
                          selectedAlts ++;
                        }
                      }
                    }
                    // E.g. maxAlt 2 with two others already checked gives 2 + 1 > 2, so the new
                    // tick is undone before the answer is saved.
                    if (selectedAlts + 1 > maxAlt) {
                      cBox.setChecked(false);
                    }
                  }
                }
                // register db update
                String tempAnswer = null;
                // Rebuilds the answer from every checked box in list order, e.g. "a1,a3"; with
                // none checked it stays null.
                for (int checkboxIndex = 0; checkboxIndex < viewform_multipleanswer_form_layout.getChildCount(); checkboxIndex++) {
                  CheckBox viewform_multipleanswer_checkbox = (CheckBox) viewform_multipleanswer_form_layout.findViewById(checkboxIndex);
                  if (viewform_multipleanswer_checkbox.isChecked()) {
                    Alternative alternative = alternatives.get(viewform_multipleanswer_checkbox.getId());
                    if (tempAnswer == null) {
                      tempAnswer = alternative.getId();
                    }
                    else {
                      tempAnswer += "," + alternative.getId();
                    }
                  }
                }
                // Stored after the limit check, so an undone tick never reaches the database.
                appContext.dbAdapter.updatePostFormPathsQAnswer(formId, pathId, tempAnswer);
              }
              else {
                // Single choice: ticking a box makes it the only answer, unticking the selected
                // box clears the answer.
                boolean isChecked = cBox.isChecked();
                if (isChecked) {
                  int cBoxId = cBox.getId();
                  // The checkbox id is the index of its alternative in the sorted list.
                  Alternative alternative = alternatives.get(cBoxId);
                  // register db update
                  appContext.dbAdapter.updatePostFormPathsQAnswer(formId, pathId, alternative.getId());
                  // uncheck all other options
                  for (int o = 0; o < viewform_multipleanswer_form_layout.getChildCount(); o++) {
                    // setChecked on the others does not fire their click listeners, so only this
                    // box's answer is written.
                    if (o != cBoxId) {
                      CheckBox viewform_multipleanswer_checkbox = (CheckBox) viewform_multipleanswer_form_layout.findViewById(o);
                      viewform_multipleanswer_checkbox.setChecked(false);
                    }
                  }
                }
                else {
                  // Unticking leaves no selection, so the stored answer becomes null and a
                  // required check will fail.
                  appContext.dbAdapter.updatePostFormPathsQAnswer(formId, pathId, null);
                }
              }
            }
          });

          // create alternative text
          TextView viewform_multipleanswer_text = new TextView(this.thisContext);
          viewform_multipleanswer_text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
          viewform_multipleanswer_text.setText(alternatives.get(alternativeIndex).getText());
          viewform_multipleanswer_text.setTextColor(Color.WHITE);
          viewform_multipleanswer_text.setShadowLayer(2.0f, 0.0f, 0.0f, -15445902);
          viewform_multipleanswer_text.setPadding(
            appContext.pxFromDip(5),
            0,
            0,
            appContext.pxFromDip(15)
          );
          viewform_multipleanswer_option_layout.addView(viewform_multipleanswer_text);
          viewform_multipleanswer_form_layout.addView(viewform_multipleanswer_option_layout);

          // if form is submitted and not allowed to update, disable checkbox
          if ((fIsSubmitted || fIsAnswered) && (!fIsUpdateable && !fAllowMultipleAnswers)) {
            // Disabled per checkbox, inside the loop, for locked forms.
            viewform_multipleanswer_checkbox.setEnabled(false);
          }
        }
        viewform_question_box.addView(viewform_multipleanswer_form_layout);
      }
      else if (qType.equals("scale")) {
        // create selectedvalue text
        final TextView viewform_selectedvalue_text = new TextView(this.thisContext);
        // Shows "-" until a value is chosen or a stored one is restored.
        viewform_selectedvalue_text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        viewform_selectedvalue_text.setGravity(Gravity.LEFT);
        viewform_selectedvalue_text.setPadding(0, 0, 0, appContext.pxFromDip(10));
        viewform_selectedvalue_text.setText("-");
        viewform_selectedvalue_text.setTextColor(Color.WHITE);
        viewform_selectedvalue_text.setShadowLayer(2.0f, 0.0f, 0.0f, -15445902);
        viewform_selectedvalue_text.setId(R.id.viewformSelectedvalueText);
        viewform_question_box.addView(viewform_selectedvalue_text);

        // create seekbar
        SeekBar viewform_seekbar = new SeekBar(this.thisContext);
        viewform_seekbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // The seekbar always runs 0..100; the listener maps that onto the question's min..max
        // range.
        viewform_seekbar.setMax(100);
        viewform_seekbar.setThumbOffset(appContext.pxFromDip(8));
        viewform_question_box.addView(viewform_seekbar);
        if (prevAnswer != null) {
          float value = Float.valueOf(prevAnswer);
          // Maps the stored value into 0..100, e.g. min 0, max 10, answer "3.5" gives (3.5 - 0) /
          // 10 * 100 = 35.
          int progress = Math.round(((value - qMinimumValue.floatValue()) / (qMaximumValue.floatValue() - qMinimumValue.floatValue())) * 100.0f);
          viewform_seekbar.setProgress(progress);
          viewform_selectedvalue_text.setText(prevAnswer);
        }
        viewform_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          // Computed once when the listener is created, from the step size.
          int roundRatio = getRoundRatio(qSteps);

          // Returns 10 to the power of the digits after the decimal point of the step's string
          // form, e.g. 0.25 gives 100 and 0.5 gives 10; a Double such as 1.0 still prints as
          // "1.0", giving 10.
          public int getRoundRatio(Double qSteps) {
            String qStepsString = String.valueOf(qSteps);
            if (qStepsString.indexOf(".") == -1) {
              return 1;
            }
            int diff = qStepsString.substring(qStepsString.indexOf(".") + 1, qStepsString.length()).length();
            int roundRatio = (int) Math.pow(10, diff);

            return roundRatio;
          }

          // Last computed values, kept between calls so onStopTrackingTouch can store what
          // onProgressChanged showed.
          float value;
          float valueFloat;
          float valueStep;
          float valueMultiplied;
          float valueRounded;

          // Snaps the slider position to the nearest step and shows it. E.g. min 0, max 10, step
          // 0.5, progress 37: 3.7 / 0.5 = 7.4 rounds to 7, 7 * 0.5 = 3.5, then 3.5 * 10 = 35, / 10
          // gives 3.5.
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // convert progress in range 0-100 to actual range from minimum to maximum
            float ratio = progress / 100.0f;
            this.valueFloat = qMinimumValue.floatValue() + (qMaximumValue.floatValue() - qMinimumValue.floatValue()) * ratio;
            // Rounds to a whole number of steps, so the value is always min-anchored range times a
            // multiple of the step.
            this.valueStep = Math.round(this.valueFloat / qSteps.doubleValue());
            this.value = this.valueStep * qSteps.floatValue();
            // Multiplying by roundRatio, rounding and dividing back trims float noise to the
            // step's number of decimals.
            this.valueMultiplied = Math.round(this.value * roundRatio);
            this.valueRounded = this.valueMultiplied / roundRatio;
            // Looks the label up by id inside this seekbar's own question box.
            TextView viewform_selectedvalue_text = (TextView) ((LinearLayout) seekBar.getParent()).findViewById(R.id.viewformSelectedvalueText);
            viewform_selectedvalue_text.setText(String.valueOf(this.valueRounded));
          }

          public void onStartTrackingTouch(SeekBar seekBar) {
            appContext.hideKeyboard(thisContext);
          }

          // On release the thumb jumps to the snapped value's position, e.g. 3.5 in 0..10 gives
          // progress 35, and the rounded value is stored.
          public void onStopTrackingTouch(SeekBar seekBar) {
            // convert actual range from minimum to maximum to progress in range 0-100
            float progressFloat = (this.value - qMinimumValue.floatValue()) / (qMaximumValue.floatValue() - qMinimumValue.floatValue()) * 100.0f;
            int progress = Math.round(progressFloat);
            seekBar.setProgress(progress);
            // Only the release writes to the database; dragging alone only updates the label.
            appContext.dbAdapter.updatePostFormPathsQAnswer(formId, pathId, String.valueOf(this.valueRounded));
          }
        });

        // Min and max captions are pinned to the left and right edges under the seekbar.
        RelativeLayout viewform_minmax_layout = new RelativeLayout(this.thisContext);
        viewform_minmax_layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        // create min/max information
        TextView viewform_min_text = new TextView(this.thisContext);
        RelativeLayout.LayoutParams paramsMinText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsMinText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        viewform_min_text.setLayoutParams(paramsMinText);
        viewform_min_text.setGravity(Gravity.LEFT);
        // String.valueOf shows "null" if the caption column is empty.
        viewform_min_text.setText(String.valueOf(qMinimumText));
        viewform_min_text.setTextColor(Color.WHITE);
        viewform_min_text.setShadowLayer(2.0f, 0.0f, 0.0f, -15445902);
        viewform_minmax_layout.addView(viewform_min_text);

        TextView viewform_max_text = new TextView(this.thisContext);
        RelativeLayout.LayoutParams paramsMaxText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsMaxText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        viewform_max_text.setLayoutParams(paramsMaxText);
        viewform_max_text.setGravity(Gravity.RIGHT);
        viewform_max_text.setText(String.valueOf(qMaximumText));
        viewform_max_text.setTextColor(Color.WHITE);
        viewform_max_text.setShadowLayer(2.0f, 0.0f, 0.0f, -15445902);
        viewform_minmax_layout.addView(viewform_max_text);
        viewform_question_box.addView(viewform_minmax_layout);

        // if form is submitted and not allowed to update, disable seekbar
        if ((fIsSubmitted || fIsAnswered) && (!fIsUpdateable && !fAllowMultipleAnswers)) {
          // Locked forms show the stored value but cannot move the seekbar.
          viewform_seekbar.setEnabled(false);
        }
      }
    }
    // Appended after any earlier boxes, so a non-sequential form stacks questions in path order.
    viewform_form_layout.addView(viewform_question_box);
  }

  /**
   * Follows only the first next-path entry; any further entries in pPaths are not used here.
   */
  public void getNextPath(ArrayList<String> pPaths) {
    String nextPath = pPaths.get(0);
    if (nextPath != null) {
      this.getQuestion(nextPath, "forward");
    }
  }

  /**
   * Appends one path id to the history and writes the whole string to the database, e.g. "p1,p2"
   * plus "p3" gives "p1,p2,p3".
   */
  public void addPathHistory(String pathId) {
    if (this.pathHistory == null) {
      this.pathHistory = pathId;
    }
    else {
      this.pathHistory += (","+pathId);
    }
    appContext.dbAdapter.updatePostFormsPathHistory(this.formId, this.pathHistory);
  }

  /**
   * Validates every visited path in pathHistory order, stopping at the first failure; if all pass,
   * builds {"answers":[...]}, marks the form submitted and sends it through JobService. On failure
   * it highlights the failing box, shows the message and stays open.
   */
  public void submitAnswer() {
    JSONArray jArrayAnswers = new JSONArray();
    Cursor cursorForms = appContext.dbAdapter.fetchPostFormsByFormId(this.formId);
    startManagingCursor(cursorForms);

    cursorForms.close();
    stopManagingCursor(cursorForms);

    boolean continueAllowed = true;
    String errorMessage = null;
    LinearLayout viewform_question_box = null;

    // Only paths on the recorded route are checked and sent, so skipped branches never contribute
    // answers.
    String [] pathHistoryArray = this.pathHistory.split(",");
    for (int ppos = 0; ppos < pathHistoryArray.length; ppos++) {
      if (this.fIsSequential) {
        // A sequential form has only the current question on screen, so any failing entry marks
        // that one box.
        viewform_question_box = ((LinearLayout)viewform_form_layout.getChildAt(0));
      }
      else {
        // In a non-sequential form the children match pathHistory in order; resetting the
        // background clears a highlight from an earlier failed submit.
        viewform_question_box = ((LinearLayout)viewform_form_layout.getChildAt(ppos));
        viewform_question_box.setBackgroundResource(R.drawable.bubble);
      }
      Cursor cursorFormPaths = appContext.dbAdapter.fetchPostFormPathsByPathId(this.formId, pathHistoryArray[ppos]);
      startManagingCursor(cursorFormPaths);
      if (cursorFormPaths.getCount() != 0) {
        // Same three checks as nextButtonListener, applied here to each path in turn.
        String qType = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qType"));
        boolean qIsRequired = Boolean.valueOf(cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qIsRequired")));
        String qAnswer = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qAnswer"));
        boolean qIsMultipleAlternativesAllowed = Boolean.valueOf(cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qIsMultipleAlternativesAllowed")));

        // check for isrequired, informative is not checked
        if (qIsRequired && (qAnswer == null) && !qType.equals("information")) {
          // A required question (other than information) with no stored answer stops the submit.
          continueAllowed = false;
          errorMessage = String.format(getResources().getString(R.string.error_form_question_isrequired));
          // Marks the failing box red; the loop then breaks so only the first failure is flagged.
          viewform_question_box.setBackgroundResource(R.drawable.bubble_error);
          cursorFormPaths.close();
          stopManagingCursor(cursorFormPaths);
          break;
        }
        else if (qIsRequired && qType.equals ("freeText")) {
          // answer should not be empty
          if (qAnswer.length() == 0) {
            // A required free-text answer that was typed then erased is stored as "" and fails
            // here.
            continueAllowed = false;
            errorMessage = String.format(getResources().getString(R.string.error_form_question_isrequired));
            viewform_question_box.setBackgroundResource(R.drawable.bubble_error);
            cursorFormPaths.close();
            stopManagingCursor(cursorFormPaths);
            break;
          }
        }
        // limit number of selected choices by original user specification
        else if (qType.equals ("choice") && qIsMultipleAlternativesAllowed) {
          // Only the minimum is checked at submit; the maximum is enforced as boxes are ticked.
          String qMinimumAlternativesString = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qMinimumAlternatives"));
          Integer qMinimumAlternatives = null;
          if (qMinimumAlternativesString != null){
            qMinimumAlternatives = Integer.valueOf(qMinimumAlternativesString);
          }
          int selectedAlts = 0;
          if (qAnswer == null) {
            selectedAlts = 0;
          }
          else {
            String [] qAnswerArray = qAnswer.split(",");
            // Counts comma-separated ids, e.g. "a1,a4" gives 2.
            selectedAlts = qAnswerArray.length;
          }
          if (qMinimumAlternatives != null && selectedAlts < qMinimumAlternatives) {
            continueAllowed = false;
            // Message is built as first text, the minimum, then second text, separated by spaces.
            errorMessage = String.format(getResources().getString(R.string.error_form_question_toofew1)) + " " + qMinimumAlternatives + " " + String.format(getResources().getString(R.string.error_form_question_toofew2));
            viewform_question_box.setBackgroundResource(R.drawable.bubble_error);
            cursorFormPaths.close();
            stopManagingCursor(cursorFormPaths);
            break;
          }
        }
        // all checks pass, add answer to the form answer array
        if (!qType.equals("information")) {
          // Reached only for paths that passed the checks above; information questions contribute
          // nothing.
          try {
            if (qType.equals("choice")) {
              // check for empty multiple choice answers
              if (qAnswer == null) {
                // An unanswered choice still yields one entry; putting a null value removes the
                // key in org.json, so it carries only pathId.
                JSONObject jObjectAnswer = new JSONObject();
                jObjectAnswer.put("pathId", pathHistoryArray[ppos]);
                jObjectAnswer.put("value", qAnswer);
                jArrayAnswers.put(jObjectAnswer);
              }
              else {
              // query db for each alternative and create one object per answer string
                String [] qAnswerArray = qAnswer.split(",");
                // One JSON entry per selected alternative, holding its id and display text; ids
                // with no matching alternative row are left out.
                for (int ans = 0; ans < qAnswerArray.length; ans++) {
                  Cursor cursorFormPathAlternatives = appContext.dbAdapter.fetchPostFormPathAlternativesByAlternativeId(this.formId, pathHistoryArray[ppos], qAnswerArray[ans]);
                  startManagingCursor(cursorFormPathAlternatives);
                  if (cursorFormPathAlternatives.getCount() != 0) {
                    String qAlternativeText = cursorFormPathAlternatives.getString(cursorFormPathAlternatives.getColumnIndexOrThrow("aText"));
                    JSONObject jObjectAnswer = new JSONObject();
                    jObjectAnswer.put("pathId", pathHistoryArray[ppos]);
                    jObjectAnswer.put("alternativeId", qAnswerArray[ans]);
                    jObjectAnswer.put("value", qAlternativeText);
                    jArrayAnswers.put(jObjectAnswer);
                  }
                  cursorFormPathAlternatives.close();
                  stopManagingCursor(cursorFormPathAlternatives);
                }
              }
            }
            else {
              // Free text and scale answers are sent as the stored string under "value".
              JSONObject jObjectAnswer = new JSONObject();
              jObjectAnswer.put("pathId", pathHistoryArray[ppos]);
              jObjectAnswer.put("value", qAnswer);
              jArrayAnswers.put(jObjectAnswer);
            }
          } catch (JSONException e) {
              // A JSON error only drops this question's entry; the loop and the submit go on.
              if (BratazaApp.DEBUG) {Log.v(TAG, "submitAnswer, JSONException: " + e);}
          }
        }
      }
      cursorFormPaths.close();
      stopManagingCursor(cursorFormPaths);
    }
    // Reached with continueAllowed still true only when no path failed.
    if (continueAllowed) {
      JSONObject formAnswerJSONObject = new JSONObject();
      try {
        formAnswerJSONObject.put("answers", jArrayAnswers);
        String formAnswer = formAnswerJSONObject.toString();

        // Marks the form submitted before sending, so a reopened form is locked unless updateable
        // or multi-answer.
        appContext.dbAdapter.updatePostFormsIsSubmitted(this.formId);
        // clean up answers on forms allowed multiple submissions
        if (this.fAllowMultipleAnswers) {
          // Multi-answer forms are reset so the next visit starts empty and at the first question.
          appContext.dbAdapter.clearFormQAnswers(this.formId);
          appContext.dbAdapter.updatePostFormsPathHistory(this.formId, null);
        }

        // setup and start JobService
        Intent i = new Intent();
        // The answer is handed to JobService as a JSON string in the Intent extras, along with
        // form and receiver ids.
        i.setClass(thisContext, JobService.class);
        i.putExtra("type", "form");
        i.putExtra("formId", this.formId);
        i.putExtra("receiverId", this.receiverId);
        i.putExtra("formAnswer", formAnswer);

        this.startService(i);

        // Tells the calling activity the form was submitted.
        setResult(RESULT_OK);
        finish();

      } catch (JSONException e) {
          if (BratazaApp.DEBUG) {Log.v(TAG, "submitAnswer, JSONException: " + e);}
          setResult(RESULT_CANCELED);
          finish();
      }
    }
    else {
      // Shows the message set by the failing check.
      appContext.showDialog(this.thisContext, "ok", errorMessage);
      if (!fIsSequential) {
        // Scrolls the failing question into view, 8 px below the top edge; sequential forms
        // already show it.
        viewform_form_scrollview.scrollTo(0, viewform_question_box.getTop() - 8);
      }
    }
  }

  /**
   * Submits from the last question of either form layout.
   */
  private OnClickListener submitButtonListener = new OnClickListener() {
    public void onClick(View v) {
      if (BratazaApp.DEBUG) {Log.v(TAG, "submit");}
      appContext.hideKeyboard(thisContext);
      submitAnswer();
    }
  };

  /**
   * Validates the single visible question against its stored answer and, if it passes, clears the
   * screen and moves to the first next path.
   */
  private OnClickListener nextButtonListener = new OnClickListener() {
    public void onClick(View v) {
      appContext.hideKeyboard(thisContext);

      // check form requirements are fullfilled before moving on
      LinearLayout viewform_question_box = (LinearLayout) viewform_form_layout.getChildAt(0);
      // The only child is the current question box, tagged with its path id in displayQuestion.
      String pathId = viewform_question_box.getTag(R.id.formQuestionPathId).toString();
      boolean continueAllowed = true;
      String errorMessage = null;

      // get paths according to pathId
      Cursor cursorFormPaths = appContext.dbAdapter.fetchPostFormPathsByPathId(formId, pathId);
      // Reads the stored answer rather than the widgets, since every widget saves on change.
      startManagingCursor(cursorFormPaths);
      if (cursorFormPaths.getCount() != 0) {
        // get path information
        String qType = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qType"));
        boolean qIsRequired = Boolean.valueOf(cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qIsRequired")));
        String qAnswer = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qAnswer"));
        boolean qIsMultipleAlternativesAllowed = Boolean.valueOf(cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qIsMultipleAlternativesAllowed")));

        // Same rules as submitAnswer: required and unanswered fails, required free text must be
        // non-empty, multi-choice must meet its minimum.
        if (qIsRequired && (qAnswer == null) && !qType.equals("information")) {
          continueAllowed = false;
          errorMessage = String.format(getResources().getString(R.string.error_form_question_isrequired));
        }
        else if (qIsRequired && qType.equals ("freeText")) {
          // answer should not be empty
          if (qAnswer.length() == 0) {
            continueAllowed = false;
            errorMessage = String.format(getResources().getString(R.string.error_form_question_isrequired));
          }
        }
        // limit number of selected choices by original user specification
        else if (qType.equals ("choice") && qIsMultipleAlternativesAllowed) {
          String qMinimumAlternativesString = cursorFormPaths.getString(cursorFormPaths.getColumnIndexOrThrow("qMinimumAlternatives"));
          Integer qMinimumAlternatives = null;
          if (qMinimumAlternativesString != null){
            qMinimumAlternatives = Integer.valueOf(qMinimumAlternativesString);
          }
          int selectedAlts = 0;
          if (qAnswer == null) {
            selectedAlts = 0;
          }
          else {
            String [] qAnswerArray = qAnswer.split(",");
            selectedAlts = qAnswerArray.length;
          }
          // The maximum needs no check here; the checkbox listener never lets it be exceeded.
          if (qMinimumAlternatives != null && selectedAlts < qMinimumAlternatives) {
            continueAllowed = false;
            errorMessage = String.format(getResources().getString(R.string.error_form_question_toofew1)) + " " + qMinimumAlternatives + " " + String.format(getResources().getString(R.string.error_form_question_toofew2));
          }
        }
      }
      cursorFormPaths.close();
      stopManagingCursor(cursorFormPaths);

      // all checks pass, continue to next question
      if (continueAllowed) {
        // Sequential forms show one box at a time, so the old box is removed before the next is
        // added.
        viewform_form_layout.removeAllViews();
        // currentQPaths was set by getQuestion for the question now being left.
        getNextPath(currentQPaths);
      }
      else {
        // The box stays on screen, marked red, until the answer passes.
        viewform_question_box.setBackgroundResource(R.drawable.bubble_error);
        appContext.showDialog(thisContext, "ok", errorMessage);
      }
    }
  };

  /**
   * Drops the last path id from the history and reshows the new last one without recording it
   * again.
   */
  private OnClickListener prevButtonListener = new OnClickListener() {
    public void onClick(View v) {
      // clean view and remove the last pathId from pathHistory
      appContext.hideKeyboard(thisContext);
      viewform_form_layout.removeAllViews();
      // E.g. "p1,p2,p3" becomes "p1,p2"; the button is hidden on the start question, so the
      // history here has at least two entries.
      pathHistory = (pathHistory).substring(0, pathHistory.lastIndexOf(","));
      String [] pathHistoryArray = pathHistory.split(",");
      String lastPath = pathHistoryArray[pathHistoryArray.length - 1];
      // The shortened history is saved first, so a resumed form reopens on the question shown
      // next.
      appContext.dbAdapter.updatePostFormsPathHistory(formId, pathHistory);
      // "backward" keeps getQuestion from appending lastPath, which is already the last entry.
      getQuestion(lastPath, "backward");
    }
  };

  public void backClick(View v) {
    finish();
  }

	/**
	 * Starts a scan for the free-text field next to the tapped button.
	 */
	private OnClickListener freetextQRListener=new OnClickListener(){
		public void onClick(View v){
			qrMode="textinput";
			// Searches only the button's own question box, so the right field is found even when
			// several free-text questions share the id.
			qrEditText=(EditText) ((View) v.getParent()).findViewById(R.id.viewformFreetextAnswer);
			gotoScanBarcode();
		}
	};

	public void gotoScanBarcode(){
		// The task only shows the progress dialog and then starts the scanner on the main thread.
		new initiateBarcodeScanner(this).execute(null,null,null);
	}

  /**
   * Shows a progress dialog, does no background work, then opens the scanner through
   * IntentIntegrator in onPostExecute; the activity argument is not kept, the enclosing instance
   * is used instead.
   */
  public class initiateBarcodeScanner extends AsyncTask<Void,Void,Void>{
    public initiateBarcodeScanner(ViewForm activityContext){}
    @Override
    protected void onPreExecute(){
      super.onPreExecute();
      initiateBarcodeScannerDialog=new ProgressDialog(thisContext);
      initiateBarcodeScannerDialog.setMessage(getResources().getString(R.string.initiatingbarcodescanner_message));
      initiateBarcodeScannerDialog.show();
    }
    @Override
    protected Void doInBackground(Void... params){
      // No background work; the task only orders the dialog before the scanner launch.
      return null;
    }
    @Override
    protected void onPostExecute(Void result){
      super.onPostExecute(result);
      IntentIntegrator integrator=new IntentIntegrator((Activity)thisContext);
      // A non-null return from initiateScan dismisses the dialog here; otherwise it stays until
      // onActivityResult dismisses it.
      if(integrator.initiateScan()!=null) initiateBarcodeScannerDialog.dismiss();
    }
  }

}
