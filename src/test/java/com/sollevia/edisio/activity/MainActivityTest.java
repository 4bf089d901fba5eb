package com.sollevia.edisio.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;

import com.sollevia.edisio.TestSupport;
import com.st.edisio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		TestSupport.connect(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		TestSupport.serveStatusUpdateService();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		TestSupport.stopStandIns();
	}

	@Test
	public void theDrawerOpensEachSectionAndBackClosesItFirst() {
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.my_awesome_toolbar);
		// Before any section is picked, the title reads Home.
		assertEquals("Home", toolbar.getTitle());
		for (MainActivity.Section section : MainActivity.Section.values()) {
			openSection(section);
			assertEquals(section.toString(), toolbar.getTitle());
			// The container's fragment is tagged with the constant's name, whereas the title uses
			// its toString.
			assertEquals(section.name(), main.getSupportFragmentManager().findFragmentById(R.id.container).getTag());
			assertFalse(main.isDrawerOpen());
		}

		openDrawer();
		// With the drawer open, Back only closes it, so the activity must not be finishing.
		main.onBackPressed();
		frames();
		assertFalse(main.isDrawerOpen());
		assertFalse(main.isFinishing());
	}

	@Test
	public void infosShowsTheConnectedHubsDetails() {
		openSection(MainActivity.Section.INFOS);
		// The hub's info arrives asynchronously, so the test waits for HUB to appear before it
		// takes the dump.
		TestSupport.waitUntil(() -> TestSupport.screen(main).contains("HUB"));
		String screen = TestSupport.screen(main);
		// Name, API URL and MAC appear on consecutive lines, with the MAC shown without dashes,
		// e.g. 00-04-A3-12-AB-CD as 0004A312ABCD.
		assertTrue(screen, screen.contains("HomeHub\nhttp://" + TestSupport.HUB_ADDRESS + ":80/cgi-bin/api.cgi\n0004A312ABCD\n"));
		assertTrue(screen, screen.contains("Version\n1.0\nBuild date\n2015-01-01\nLanguage\nen\nMaximum rooms\n32\n"
				+ "Maximum cameras\n4\nMaximum devices\n128\nMaximum scenarios\n32"));
	}

	private void openDrawer() {
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.my_awesome_toolbar);
		// The navigation button has no id to look up, so every ImageButton child of the toolbar is
		// clicked.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		frames();
		assertTrue(main.isDrawerOpen());
	}

	private void openSection(MainActivity.Section section) {
		openDrawer();
		ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
		// Drawer rows follow Section order, so the row at ordinal n must read as that section.
		assertEquals(section.toString(), list.getItemAtPosition(section.ordinal()).toString());
		list.performItemClick(list.getChildAt(section.ordinal()), section.ordinal(), section.ordinal());
		frames();
	}

	/** Runs the drawer's slide: Robolectric draws no frames, so they are drawn here. */
	private void frames() {
		// Draws onto a 320x480 bitmap; 20 rounds of 50 ms give the slide 1 s of looper time to
		// finish.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			TestSupport.idle(50);
			main.getWindow().getDecorView().draw(canvas);
		}
	}
}
