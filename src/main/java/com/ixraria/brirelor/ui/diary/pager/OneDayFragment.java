/*
 * Shows one diary day as two linked pagers over a 365-day window: a narrow date strip and a full
 * day pager, both built from the same start date `day0` and day count. Whichever pager the user
 * touches becomes the master, and `changePositionFrom` pushes only the master's page changes to
 * the other pager. While the day pager is dragged by hand, the date pager is fake-dragged by a
 * scaled amount so the strip follows. Menu actions and pull-to-refresh pass refresh or reload on
 * to the `DayPageFragment` children. `setup` runs once, from `onActivityCreated`, after the
 * injected views exist.
 */
package com.ixraria.brirelor.ui.diary.pager;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.diary.DiaryActivity;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.diary.pager.date.DatePageFragment;
import com.ixraria.brirelor.ui.diary.pager.day.DayPageFragment;
import com.ixraria.brirelor.ui.shared.ReloadableFragment;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.util.PagerContainer;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.List;

import org.joda.time.DateTime;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class OneDayFragment extends BrireLorFragment implements PositionChangeListener, ReloadableFragment   {

	/**
	 * Date at pager index 0 for both pagers; index i shows `day0.plusDays(i)`. It is saved with
	 * the instance state so a restored fragment keeps the same index-to-date mapping.
	 */
	private DateTime day0;

    @InjectView(R.id.datePager) private ViewPager datePager;
    @InjectView(R.id.dayPager) private ViewPager dayPager;
    @InjectView(R.id.datePagerContainer) private PagerContainer datePagerContainer;
    @InjectView(R.id.ptr_layout) private   PullToRefreshLayout ptr_layout;
    
	/**
	 * Set once the date pager is built; the day pager's touch handler checks it before driving the
	 * date pager.
	 */
	boolean hasDates = false;
	boolean hasDays = false;

	/**
	 * Page count of both adapters; the middle index is 365 / 2 = 182.
	 */
	private int maxNumberOfDays =  365;
	
	/**
	 * Last day-pager index set through `changePositionFrom`; "add new" uses it to pick the date.
	 */
	private int currentPosition;
	/**
	 * Number of date pages that fit across the screen; the date pager's width is the screen width
	 * divided by this.
	 */
	private int visibleDates = 3;
	/**
	 * Shift from a day index to the date pager's current item: with 3 visible dates it is -(3 / 2)
	 * = -1, so day 182 puts the date pager on item 181.
	 */
	private int dateOffset;
	private int middlePosition;

    public enum Master { None, Bar, Date, Day};
	
	/**
	 * Stays `None` until a touch or `changePosition` picks a sender.
	 */
	private Master master = Master.None;

	
	/**
	 * `position` is a day offset from today that `onCreate` reads back from the arguments.
	 */
	public static OneDayFragment instance(int position) {
		OneDayFragment fragment = new OneDayFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
        int position = args.getInt("position", 0);
        
		// For example, position -2 centres the window on the day before yesterday.
		DateTime today = DateTime.now().plusDays(position);
		
		middlePosition = maxNumberOfDays / 2;
		currentPosition = middlePosition;
		
		if (savedInstanceState == null) {
			// With middle 182, index 182 maps to the centre day, index 0 to 182 days before it,
			// and index 364 to 182 days after it.
			day0 = today.minusDays(middlePosition);
		}
		else {
			// Restoring the saved `day0` keeps the pages on the same dates even when a new day has
			// started since the state was saved.
			day0 = (DateTime) savedInstanceState.getSerializable("day0");
		}
	
		dateOffset =  -(visibleDates / 2);
		
        setHasOptionsMenu(true);        
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("day0", day0);
		super.onSaveInstanceState(outState);
	};
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diary_fragment, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pull-to-refresh layout is attached to the activity and handed to the manager before
        // the pagers are built.
        PullToRefreshLayout ptr = this.ptr_layout;
        
        // We can now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                .setup(ptr);
        DefaultHeaderTransformer t = (DefaultHeaderTransformer) ptr.getHeaderTransformer();
        t.setRefreshingText(getString(R.string.Refreshing_dot_dot));
        
        getBrireLorManager().setPullToRefresher(ptr); 
        
        setup();
        
        // On recreation, a workout edit persisted under `background_data_workout` is opened again
        // through the activity.
        if (savedInstanceState != null) {
        	Model backgroundData = BackgroundData.getPersisted("background_data_workout");
            if (backgroundData != null) { 
            	BrireLorActivity act = (BrireLorActivity)getActivity();
            	act.editNotation(backgroundData, false);
            }
        }
    }
	
	/**
	 * Guards `setup` so the adapters and listeners are installed only on the first call.
	 */
	boolean setupDone = false;
    
    public void setup() {
    	if (!setupDone) {
        	setupDone = true;
	        setupDates();
	        setupDays();
    	}
    }   
    
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops any items already in the menu, so only the diary menu's items
		// remain.
		menu.clear();
		inflater.inflate(R.menu.diary, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			refresh();
		}
		else if (item.getItemId() == R.id.action_trigger_import) {
			Utilities.triggerImports((BrireLorActivity)getActivity(), false, new Utilities.TriggerImportsNotifier() {

				
				@Override
				public void onRefresh() {
					refresh();
				}
				
			});
		}
		else if (item.getItemId() == R.id.action_add_new) {
            DiaryActivity act = (DiaryActivity)getActivity();
            // For example, with `currentPosition` 182 the new entry gets the centre day of the
            // window.
            act.onAddNewAction(day0.plusDays(currentPosition));
		}
		// Every item, handled or not, also goes to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only `DayPageFragment` children are refreshed; date pages in the same child manager are
	 * skipped, and a null manager or list does nothing.
	 */
	public void refresh() {
		FragmentManager fm = this.getChildFragmentManager();
		if (fm != null) {
			List<Fragment> list = fm.getFragments();
			if (list != null) {
				for (Fragment fragment : list) {
					if (fragment instanceof DayPageFragment) {
						DayPageFragment dayPageFragment = (DayPageFragment)fragment;
						dayPageFragment.refresh();
					}
				}
			}
		}
	}
	
	@Override
	public void reload () {
		FragmentManager fm = this.getChildFragmentManager();
		List<Fragment> list = fm.getFragments();
		if (list != null) {
			for (Fragment fragment : list) {
				if (fragment instanceof DayPageFragment) {
					DayPageFragment dayPageFragment = (DayPageFragment)fragment;
					dayPageFragment.reload();
				}
			}
		}
	}
	
	private void setupDates() {
    	hasDates = true;
		
		final ViewPager self = datePager;
		
		final PagerContainer pagerContainer = datePagerContainer;
		final int visible = this.visibleDates;
		final int offset = this.dateOffset;

		FragmentProvider provider = new FragmentProvider() {
			@Override
			public Fragment getFragment() {
				return new DatePageFragment();
			}
		};
		PagerAdapter pagerAdapter = new DiaryFragmentStatePagerAdapter(getChildFragmentManager(),  maxNumberOfDays, day0, provider);
		self.setAdapter(pagerAdapter);
		// With 3 visible dates, 6 pages are kept alive on each side of the current item.
		self.setOffscreenPageLimit(visible * 2);
		// Starts on item 181, one to the left of the centre day.
		self.setCurrentItem(middlePosition + offset);
		// If resources are unavailable the width becomes 0.
		self.getLayoutParams().width = getScreenWidth() / visible; 
		self.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
				if (pagerContainer!=null) pagerContainer.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) 
            {
				// Subtracting the negative offset turns the date item back into a day index, for
				// example 181 into 182.
				OneDayFragment.this.changePositionFrom(Master.Date, self.getCurrentItem() - offset);
			}
            
			@Override
            public void onPageScrollStateChanged(int state) 
			{
				if (pagerContainer!=null) pagerContainer.onPageScrollStateChanged(state);

			}
		});
		self.setOnTouchListener(new View.OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A fake drag means the day pager is driving this pager, so only a real touch
				// makes the date pager the master.
				if (!self.isFakeDragging()) {
					master = Master.Date;
				}
				// Returning false lets the pager still handle the touch itself.
				return false;
			}
		});
    }
	

	
	private void setupDays() {
    	hasDays = true;

    	final ViewPager self = dayPager;
    	FragmentProvider provider = new FragmentProvider() {
			@Override
			public Fragment getFragment() {
				return new DayPageFragment();
			}
		};
		final ViewPager other = datePager;
		final int otherVisible = visibleDates;
		
		PagerAdapter dayPagerAdapter = new DiaryFragmentStatePagerAdapter(getChildFragmentManager(), maxNumberOfDays, day0, provider);
		
		this.dayPager.setOffscreenPageLimit(1);
		this.dayPager.setAdapter(dayPagerAdapter);
		// Opens on the centre day, matching the date pager's item plus the offset.
		this.dayPager.setCurrentItem(middlePosition);
		this.dayPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				OneDayFragment.this.changePositionFrom(Master.Day, self.getCurrentItem());
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// When scrolling stops, the date pager is set again without animation so it lands
				// on the exact page after any fake drag.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					OneDayFragment.this.changePositionFrom(Master.Day, self.getCurrentItem(), false);
				}
			}
		
		});
		
		dayPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Lifting or cancelling the finger ends the fake drag that `dragOther` started
					// on the date pager.
					if (hasDates && other.isFakeDragging()) {
						other.endFakeDrag();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Moving a finger on the day pager makes it the master, so its page changes
					// reach the date pager.
					master = Master.Day;
					if (hasDates)
						dragOther(other, otherVisible);
					break;
				}
				return false;
			}

			// Mirrors the day pager's scroll onto the date pager, scaled by the number of visible dates
			private void dragOther(ViewPager other, int otherVisible) {
				if (!other.isFakeDragging()) {
					// `beginFakeDrag` can fail while the date pager is itself being dragged, which
					// is why the state is checked again before dragging.
					other.beginFakeDrag();
				}
				int current = other.getScrollX();
				float f = 1f/otherVisible;
				// The target scroll is the day pager's scroll divided by the visible count: a day
				// scroll of 900 px gives 300 px, and from a current 200 px the drag is 200 - 300 =
				// -100.
				int target = (int)((self.getScrollX() * f));
				
				if (other.isFakeDragging()) {
					other.fakeDragBy(current - target);
				}
			}
		});
	}
	
	private int getScreenWidth() {
		Resources r = getResources();
		if (r != null) {
			DisplayMetrics metrics = r.getDisplayMetrics();
			
			
			return metrics.widthPixels;
		}
		else {
			// Callers then get zero, which sizes the date pager to zero width.
			return 0;
		}
	}

	@Override
	public void changePosition(int position) {
		master = Master.None;
		changePositionFrom(Master.None, position);
	}
	
	private void changePositionFrom(Master from, int position) {
		changePositionFrom(from, position, true);
	}
	
	/**
	 * `currentPosition` is always updated, but only the master's changes reach the pagers. When
	 * the other pager moves, its own `onPageSelected` reports a different sender and is dropped,
	 * which prevents loops.
	 */
	private void changePositionFrom(Master from, int position, boolean smooth) {
		currentPosition = position;
		if (master == from) {
			if (from != Master.Date) {
				datePager.setCurrentItem(dateOffset + position, smooth);
			}
			if (from != Master.Day) {
				dayPager.setCurrentItem(position, smooth);
			}
		}
	}

}
