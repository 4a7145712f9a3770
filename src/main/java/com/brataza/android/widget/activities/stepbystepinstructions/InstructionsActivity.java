package com.brataza.android.widget.activities.stepbystepinstructions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brataza.android.widget.InitialActivityLauncher;
import com.brataza.android.widget.R;

import java.util.Locale;

/**
 * Pager with one page and one action bar tab per instruction; swiping selects the tab and tab
 * selection moves the pager, so index i of the adapter and tab i must stay the same instruction.
 */
public class InstructionsActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	// Intent extras
	private static final String EXTRA_SHOW_ALL_SLIDES = "ShowAllSlides";

	private SectionsPagerAdapter _sectionsPagerAdapter;
	private ViewPager _viewPager;
	private ActionBar _actionBar;
	private MenuItem _nextAction;
	private MenuItem _skipAction;
	private InstructionsController _instructionsController;
	
	/**
	 * Pass showAllSlides true to show every instruction; false shows only those added since the
	 * last viewed version, or all of them if none are new.
	 */
	public static void start(Context fromContext, boolean showAllSlides) {
		Intent start = new Intent(fromContext, InstructionsActivity.class);
		start.putExtra(EXTRA_SHOW_ALL_SLIDES, showAllSlides);
		fromContext.startActivity(start);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the action bar.
		setContentView(R.layout.activity_step_by_step_instructions);
		_actionBar = getSupportActionBar();
		_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Create the adapter that will return a fragment for each of the
		// instructions to show.
		_instructionsController = new InstructionsController(this);
		InstructionsController.Instructions stepByStepInstructions;

		// The extra defaults to false, so an intent without it shows only the new instructions.
		if (getIntent().getBooleanExtra(EXTRA_SHOW_ALL_SLIDES, false)) {
			stepByStepInstructions = _instructionsController.getAllInstructions();
		} else {
			stepByStepInstructions = _instructionsController.getModifiedInstructions();
			// An empty list happens once the stored version is already current; all instructions
			// are shown then, so the pager is never empty.
			if (stepByStepInstructions.isEmpty()) {
				stepByStepInstructions = _instructionsController.getAllInstructions();
			}
		}
		
		_sectionsPagerAdapter = new SectionsPagerAdapter(stepByStepInstructions, getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		_viewPager = (ViewPager) findViewById(R.id.pager);
		_viewPager.setAdapter(_sectionsPagerAdapter);

		// When swiping between different sections, select the corresponding
		// tab. We can also use ActionBar.Tab#select() to do this if we have
		// a reference to the Tab.
		_viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				_actionBar.setSelectedNavigationItem(position);
				// Last tab index is getTabCount() - 1; with six tabs, position 5 turns Next off
				// and shows Done in place of Skip.
				updateActionAppearence(position >= _actionBar.getTabCount() - 1);
			}
		});

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < _sectionsPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter. Also specify this Activity object, which implements
			// the TabListener interface, as the callback (listener) for when
			// this tab is selected.
			ActionBar.Tab newTab = _actionBar.newTab();
			newTab.setText(_sectionsPagerAdapter.getPageTitle(i));
			newTab.setTabListener(this);
			_actionBar.addTab(newTab);
		}
	}
	
	@Override
	protected void onPause() {
		// Marking viewed on every pause means leaving the screen once, even mid-way, stops it from
		// showing on startup again.
		_instructionsController.setInstructionsViewed();
		
		super.onPause();	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		getSupportMenuInflater().inflate(R.menu.step_by_step_instruction, menu);
		_nextAction = menu.findItem(R.id.action_next);
		_skipAction = menu.findItem(R.id.action_skip);
		
		// The menu may be built after onCreate has added the tabs, so the state is set here as
		// well; a single tab counts as the last slide.
		updateActionAppearence(_actionBar.getTabCount() <= 1);
			
		return true;
	}
	
	private void updateActionAppearence(boolean isLastSlide) {
		// Both items are null until onCreateOptionsMenu runs, and page changes before that are
		// ignored.
		if (_nextAction != null && _skipAction != null) {
			if (isLastSlide) {
				_nextAction.setEnabled(false);
				_skipAction.setTitle(R.string.instructions_done_action_title);
			} else {
				_nextAction.setEnabled(true);
				_skipAction.setTitle(R.string.instructions_skip_action_title);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledAction = true;
		int id = item.getItemId();

		switch (id) {
		case R.id.action_skip: {
			// Launch the main activity
			InitialActivityLauncher.launchActivity(this);
		}
			break;
		case R.id.action_next: {
			int nextPosition = _actionBar.getSelectedNavigationIndex() + 1;
			// Next does nothing on the last tab, so the index never goes past the tab count.
			if (nextPosition < _actionBar.getTabCount()) {
				_actionBar.setSelectedNavigationItem(nextPosition);
			}
		}
			break;
		default:
			handledAction = super.onOptionsItemSelected(item);
			break;
		}
		
		return handledAction;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		_viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * A FragmentPagerAdapter that returns a fragment corresponding to one of
	 * the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Order here fixes both page order and tab order.
		 */
		InstructionsController.Instructions _instructions;
		
		public SectionsPagerAdapter(InstructionsController.Instructions instructions, FragmentManager fragmentManager) {
			super(fragmentManager);
			_instructions = instructions;
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			InstructionsController.Instruction instruction = _instructions.get(position);
			Fragment instructionFragment = InstructionsFactory.createInstructionFragment(instruction);
			
			return instructionFragment;
		}

		@Override
		public int getCount() {
			return _instructions.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale locale = Locale.getDefault();
			
			InstructionsController.Instruction instruction = _instructions.get(position);
			String instructionTitle = InstructionsFactory.createInstructionTitle(instruction, InstructionsActivity.this);
			
			// Titles are upper-cased using the default locale, so the result follows the device
			// language rules.
			String pageTitle = instructionTitle.toUpperCase(locale);
			
			return pageTitle;
		}
	}


}
