/*
 * Tests the forgotten-password and register flows reached from the newsstand's login dialog.
 * Before each test, billing is set up, the catalogue synced, a NewsStandActivity built and its
 * login dialog opened, and after each test LoginTest's settle runs. answer clears the alert-dialog
 * record, runs an action, waits for LoginTest.answered and returns the trimmed message of the
 * latest alert, which is how every service reply is read. register opens the register dialog from
 * the login one and waits until its three option spinners have adapters. type returns a field's
 * text as it stands after the form's input masks.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.maven.mavenflip.model.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Forgotten password and register, from the login dialog (LoginDialogNew, RegisterDialog). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/**
	 * Kept so a test can recreate the screen; ns must then be read again from it.
	 */
	private ActivityController<NewsStandActivity> screen;
	private NewsStandActivity ns;

	@BeforeClass
	public static void server() {
		AppRun.startServer();
	}

	@Before
	public void open() {
		AppRun.billing();
		AppRun.synced();
		screen = Robolectric.buildActivity(NewsStandActivity.class).setup();
		ns = screen.get();
		ns.openLogin((android.view.MenuItem) null);
	}

	@After
	public void settle() {
		new LoginTest().settle();
	}

	private String answer(Runnable action) {
		// Resetting first ensures the latest alert dialog read below comes from this action, not
		// an earlier one.
		ShadowAlertDialog.reset();
		action.run();
		AppRun.until(() -> LoginTest.answered(), 20000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim();
	}

	private String forget(String user) {
		Dialog login = LoginTest.dialog(ns, "login");
		((EditText) login.findViewById(R.id.editLogin)).setText(user);
		// The user name entered in the login field is what the forgotten-password request sends.
		return answer(() -> login.findViewById(R.id.txtForget).performClick());
	}

	@Test
	public void forgottenPasswordShowsTheServiceAnswer() {
		assertEquals(View.VISIBLE, LoginTest.dialog(ns, "login").findViewById(R.id.txtForget).getVisibility());
		// the device language (en) goes with the user name
		assertEquals("A new password was sent to the e-mail of user leitor.", forget("leitor@publisher.example"));
		assertEquals("User not found: ninguem", forget("ninguem"));
		// An empty name gets a message without a known user being named.
		assertEquals("Please enter the user name.", forget(""));
	}

	@Test
	public void forgetAndRegisterHiddenWhenNotAllowed() {
		// The allow flags take effect when the dialog is built, so the open login dialog is
		// dismissed and a new one opened after they are changed.
		LoginTest.dialog(ns, "login").dismiss();
		AppRun.app().allowForget = false;
		AppRun.app().allowRegister = false;
		ns.openLogin((android.view.MenuItem) null);
		Dialog login = LoginTest.dialog(ns, "login");
		// The links are INVISIBLE rather than GONE, so they keep their space in the layout.
		assertEquals(View.INVISIBLE, login.findViewById(R.id.txtForget).getVisibility());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.register).getVisibility());
	}

	private Dialog register() {
		LoginTest.dialog(ns, "login").findViewById(R.id.register).performClick();
		Dialog d = LoginTest.dialog(ns, "register");
		assertTrue(d.isShowing());
		// Each spinner's options load on their own, and each is awaited for up to 20 s.
		for (int id : new int[] { R.id.spinnerCountry, R.id.spinnerEducation, R.id.spinnerProfession })
			AppRun.until(() -> ((Spinner) d.findViewById(id)).getAdapter() != null, 20000);
		return d;
	}

	private static String type(Dialog d, int id, String text) {
		EditText e = (EditText) d.findViewById(id);
		e.setText(text);
		return e.getText().toString();
	}

	private static String names(Spinner s) {
		StringBuilder sb = new StringBuilder();
		// Starts at 1, leaving out item 0, in line with the count checks below that subtract one.
		for (int i = 1; i < s.getAdapter().getCount(); i++)
			sb.append(((Field) s.getAdapter().getItem(i)).getName()).append(';');
		return sb.toString();
	}

	@Test
	public void registerLoadsOptionsMasksPostsAndTheNewUserLogsIn() {
		Dialog d = register();
		// portrait: the theme's portrait background, as the login dialog and the screens have it
		assertNotNull(AppRun.app().background);
		// assertSame requires the very drawable instance the app holds, not an equal copy.
		assertSame(AppRun.app().background, ((ImageView) d.findViewById(R.id.fundo)).getDrawable());
		Spinner country = (Spinner) d.findViewById(R.id.spinnerCountry);
		assertEquals("Brasil;Espanha;United States;Portugal;", names(country));
		assertEquals(3, ((Spinner) d.findViewById(R.id.spinnerEducation)).getAdapter().getCount() - 1);
		assertEquals(4, ((Spinner) d.findViewById(R.id.spinnerProfession)).getAdapter().getCount() - 1);
		// the device language (en) picks United States: no CPF, state or city
		assertEquals("United States", ((Field) country.getSelectedItem()).getName());
		AppRun.idleFor(10);
		assertFalse(d.findViewById(R.id.editCpf).isShown());

		// Position 1 is Brasil, the first named country, whose selection shows the CPF field and
		// loads the region list.
		country.setSelection(1);
		Spinner region = (Spinner) d.findViewById(R.id.spinnerRegion);
		Spinner city = (Spinner) d.findViewById(R.id.spinnerCity);
		// A count of 4 is the three region names plus item 0.
		AppRun.until(() -> region.getAdapter() != null && region.getAdapter().getCount() == 4, 20000);
		// a selection the spinner reports twice loads twice: the later lists are in once the loads end
		settle();
		assertTrue(d.findViewById(R.id.editCpf).isShown());
		assertTrue(region.isShown() && city.isShown());
		assertEquals("São Paulo;Rio de Janeiro;Minas Gerais;", names(region));
		region.setSelection(1);
		AppRun.until(() -> city.getAdapter() != null && city.getAdapter().getCount() > 1, 20000);
		settle();
		city.setSelection(1);

		// The same field takes a mask from the digit count: 11 digits get the first format, 14
		// digits the other.
		assertEquals("123.456.789-01", type(d, R.id.editCpf, "12345678901"));
		assertEquals("12.345.678/0001-95", type(d, R.id.editCpf, "12345678000195"));
		assertEquals("(11)9876-54321", type(d, R.id.editPhone, "11987654321"));
		assertEquals("01/02/1990", type(d, R.id.editDateBorn, "01021990"));
		// nanoTime makes the address new on each run, so the service does not answer that it is
		// already registered.
		String email = "novo" + System.nanoTime() + "@publisher.example";
		type(d, R.id.editName, "Leitor Novo");
		type(d, R.id.editEmail, email);
		type(d, R.id.editPassword, "nova");
		assertEquals("Registration done. Log in with the e-mail " + email + ".",
				answer(() -> d.findViewById(R.id.btOk).performClick()));
		// Confirming the success alert closes the register form as well.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idleFor(10);
		assertFalse(d.isShowing());

		ns.openLogin((android.view.MenuItem) null);
		LoginTest.login(ns, email, "nova");
		AppRun.until(() -> AppRun.app().isLogin, 20000);
		// After login the stored USER config holds the registered address.
		assertEquals(email, LoginTest.db().getConfig("USER"));
	}

	/** Made again after a rotation, the form still registers, with the optional phone left empty. */
	@Test
	public void afterARotationTheFormRegistersWithoutAPhone() {
		register();
		// Recreate rebuilds the activity, so ns and the dialog are looked up again by their tags.
		screen.recreate();
		ns = screen.get();
		Dialog d = LoginTest.dialog(ns, "register");
		assertTrue(d.isShowing());
		AppRun.until(() -> ((Spinner) d.findViewById(R.id.spinnerCountry)).getAdapter() != null, 20000);
		String email = "sem.fone" + System.nanoTime() + "@publisher.example";
		type(d, R.id.editName, "Sem Fone");
		type(d, R.id.editEmail, email);
		type(d, R.id.editPassword, "nova");
		assertEquals("Registration done. Log in with the e-mail " + email + ".", answer(() -> d.findViewById(R.id.btOk).performClick()));
	}

	/** An empty field, a bad e-mail and a taken one: the service's ERRO answer, and the form stays open. */
	@Test
	public void registerErrorsAreShownAndTheFormStays() {
		Dialog d = register();
		type(d, R.id.editPhone, "11987654321");
		type(d, R.id.editEmail, "leitor@publisher.example");
		type(d, R.id.editPassword, "x");
		// Each case reuses the filled fields and changes only the name: an empty name, then a name
		// with an address already registered.
		String[][] cases = { { "", "Required fields missing: nome" }, { "Ana", "E-mail already registered." } };
		for (String[] c : cases) {
			type(d, R.id.editName, c[0]);
			assertEquals(c[1], answer(() -> d.findViewById(R.id.btOk).performClick()));
			// Closing the error alert must leave the register form showing.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRun.idleFor(10);
			assertTrue(d.isShowing());
		}
		// An address without "@" gets its own answer.
		type(d, R.id.editEmail, "sem-arroba");
		assertEquals("Invalid e-mail.", answer(() -> d.findViewById(R.id.btOk).performClick()));
	}
}
