package com.pelvitec.carserverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/**
 * The start: a new user's SplashScreen refreshes the local tables from the server and opens
 * Configurazione. Prints the screen the app reaches.
 */
public class StartTest extends AppTestBase {

	@Test
	public void newUserReachesConfigurazione() {
		SplashScreen splash = start(SplashScreen.class);
		Activity reached = open(next(splash));
		System.out.println(screen(reached));
		assertEquals(Configurazione.class, reached.getClass());
		DataBase db = new DataBase(context());
		db.open();
		assertTrue(db.selectFaq().getCount() > 1);
		db.close();
	}
}
