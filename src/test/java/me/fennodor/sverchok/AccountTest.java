/*
 * Drives sign-up, sign-in, Google sign-in, password restore, the account screen and stored
 * sessions through the app's real screens. Each test begins with Device.start, so the server and
 * the app's static state are fresh. Results are read as a user would see them: dialogs found by
 * fragment tag and their text argument, activities recorded by the shadow, and the session flags
 * in class_parameters. Server replies arrive on other threads, so every check after a click goes
 * through Device.waitFor instead of a single looper idle.
 */
package me.fennodor.sverchok;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import me.fennodor.sverchok.activitys.account;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.activitys.signin;
import me.fennodor.sverchok.classes.class_parameters;
import me.fennodor.sverchok.fragments.fragment_signin;
import me.fennodor.sverchok.fragments.fragment_signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 8, 22 and 24: the account against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signUpRefusesAMismatchAndShortInputThenMainShowsSuccess() throws Exception {
        // The controller is kept so that main can be recreated at the end.
        ActivityController<main> controller = Device.start();
        main activity = controller.get();
        signin screen = Device.openSignin();
        View form = Device.page(screen, fragment_signup.class);

        Device.type(form, R.id.email, Device.EMAIL);
        Device.type(form, R.id.password, Device.PASSWORD);
        // A second password that differs from the first is refused, and the mismatch text appears
        // under the length-error tag.
        Device.type(form, R.id.password2, "secret2");
        form.findViewById(R.id.button_signup).performClick();
        Device.waitForDialog(screen, "error_lenth_email_password", screen.getString(R.string.error_password_missing));

        // Three matching characters pass the mismatch check but are too short, so the same tag now
        // carries the length message.
        Device.type(form, R.id.password, "abc");
        Device.type(form, R.id.password2, "abc");
        form.findViewById(R.id.button_signup).performClick();
        Device.waitForDialog(screen, "error_lenth_email_password", screen.getString(R.string.error_lenth_email_password));

        // The equals sign inside the password checks that the form encoding keeps it. OtherDriver
        // splits only at the first '=', so it later sends key password with value pass=word.
        Device.type(form, R.id.password, "pass=word");
        Device.type(form, R.id.password2, "pass=word");
        form.findViewById(R.id.button_signup).performClick();
        // Success is shown on main, while the signin screen finishes itself.
        Device.waitForDialog(activity, "auth_sucsess", activity.getString(R.string.success_signup));
        assertTrue(screen.isFinishing());
        // Signing up alone leaves the app signed out.
        assertFalse(class_parameters.is_authenticated);
        // A second client that signs in with the same value gets no Wrong reply, which proves the
        // server stored pass=word whole.
        assertFalse(new Device.OtherDriver().send("signin", "email=" + Device.EMAIL, "password=pass=word").contains("Wrong"));

        // The success dialog has no auto-close delay, so it stays when main is recreated.
        controller.recreate();
        // The real sleep plus the idle lets the recreated activity restore its fragments before
        // the dialog is looked up.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.success_signup), Device.dialogText(controller.get(), "auth_sucsess"));
    }

    @Test
    public void signInRefusesShortInputShowsAWrongPasswordThenSignsIn() throws Exception {
        main activity = Device.start().get();
        Device.signUp(activity);
        signin screen = Device.openSignin();
        View form = Device.page(screen, fragment_signin.class);

        // A three-character email is refused with the length dialog, whatever the password.
        Device.type(form, R.id.email, "a@b");
        Device.type(form, R.id.password, Device.PASSWORD);
        form.findViewById(R.id.button_signin).performClick();
        Device.waitForDialog(screen, "error_lenth_email_password", screen.getString(R.string.error_lenth_email_password));

        Device.type(form, R.id.email, Device.EMAIL);
        Device.type(form, R.id.password, "wrong-password");
        form.findViewById(R.id.button_signin).performClick();
        // The server's own error text is shown under the error_api tag, and the app stays signed
        // out.
        Device.waitForDialog(screen, "error_api", "Wrong email or password");
        assertFalse(class_parameters.is_authenticated);

        Device.type(form, R.id.password, Device.PASSWORD);
        form.findViewById(R.id.button_signin).performClick();
        Device.waitForDialog(activity, "auth_sucsess", activity.getString(R.string.success_signin));
        assertTrue(class_parameters.is_authenticated);
        // An email sign-in sets type_auth to 1; the Google flow below expects 2.
        assertEquals(1, class_parameters.type_auth);
        // The signed-in address is saved in main's preferences under accountName.
        assertEquals(Device.EMAIL, activity.get_pref().getString("accountName", ""));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void googleSignInTakesTheChosenAccountsTokenToSigninOauth() throws Exception {
        main activity = Device.start().get();
        Account google = new Account("driver@gmail.com", "com.google");
        AccountManager accounts = AccountManager.get(activity);
        // The account and a token for this exact scope string are placed in the shadow account
        // manager first. The test asserts that this token reaches the app, so the app must ask for
        // the same scope.
        shadowOf(accounts).addAccount(google);
        accounts.setAuthToken(google, "oauth2:https://www.googleapis.com/auth/plus.me "
                + "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email", "google-token-1");
        signin screen = Device.openSignin();

        Device.page(screen, fragment_signin.class).findViewById(R.id.signin_google).performClick();
        // The Google button starts a chooser for result with request code 2. The test answers it
        // as if the user had picked the account.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, google.name));

        Device.waitForDialog(activity, "auth_sucsess", activity.getString(R.string.success_signin));
        assertTrue(class_parameters.is_authenticated);
        assertEquals(2, class_parameters.type_auth);
        // The token obtained for the chosen account is kept in accountToken.
        assertEquals("google-token-1", class_parameters.accountToken);
        assertEquals(google.name, activity.get_pref().getString("accountName", ""));
    }

    @Test
    public void passwordRestoreTurnsShortInputRedAndSendsTheEmail() throws Exception {
        main activity = Device.start().get();
        Device.signUp(activity);
        signin screen = Device.openSignin();

        Device.page(screen, fragment_signin.class).findViewById(R.id.button_lost_password).performClick();
        Device.waitFor("the restore dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("restore_password") != null);
        View restore = screen.getSupportFragmentManager().findFragmentByTag("restore_password").getView();
        // This address is refused on the spot: the field text turns red.
        Device.type(restore, R.id.email, "a@b.c");
        restore.findViewById(R.id.button_send).performClick();
        assertEquals(screen.getResources().getColor(R.color.red), ((TextView) restore.findViewById(R.id.email)).getCurrentTextColor());

        Device.type(restore, R.id.email, "nobody@example.com");
        restore.findViewById(R.id.button_send).performClick();
        // An address with no account gets the server's error under error_api, and then the restore
        // dialog closes.
        Device.waitForDialog(screen, "error_api", "No account has this email");
        Device.waitFor("the restore dialog closed", () -> screen.getSupportFragmentManager().findFragmentByTag("restore_password") == null);

        Device.page(screen, fragment_signin.class).findViewById(R.id.button_lost_password).performClick();
        Device.waitFor("the restore dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("restore_password") != null);
        restore = screen.getSupportFragmentManager().findFragmentByTag("restore_password").getView();
        Device.type(restore, R.id.email, Device.EMAIL);
        restore.findViewById(R.id.button_send).performClick();
        Device.waitFor("the restore dialog closed", () -> screen.getSupportFragmentManager().findFragmentByTag("restore_password") == null);
        // After the known address is sent, half a second of real time plus an idle gives any late
        // reply time to land. Exactly one error_api fragment must remain.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream().filter(f -> f != null && "error_api".equals(f.getTag())).count());
    }

    @Test
    public void accountShowsTheNameAndSignOutClearsTheSession() throws Exception {
        main activity = Device.start().get();
        Device.signIn(activity);
        // The account button is on pager page 4.
        activity.get_pager().setCurrentItem(4);
        // Clearing earlier starts makes the next recorded activity the one this click opened.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.button_accaunt).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(account.class.getName(), opened.getComponent().getClassName());
        // Robolectric only records the started intent, so the account screen is built from that
        // recorded intent.
        account screen = Robolectric.buildActivity(account.class, opened).setup().get();
        assertEquals(Device.EMAIL, ((TextView) screen.findViewById(R.id.account)).getText().toString());
        // After an email sign-in the Google sign-in button is invisible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.signin_google).getVisibility());
        shadowOf(getMainLooper()).idle();
        screen.findViewById(R.id.signout).performClick();
        Device.waitFor("account closed", screen::isFinishing);
        assertFalse(class_parameters.is_authenticated);
        // Sign-out stores an empty cookie string instead of removing the key, so the null default
        // is never returned.
        assertEquals("", screen.getSharedPreferences("cookies", 0).getString("cookies", null));
    }

    @Test
    public void aStoredSessionIsSignedInAgainOrSignedOutByTheServer() throws Exception {
        main activity = Device.start().get();
        Device.signIn(activity);
        String session = activity.getSharedPreferences("cookies", 0).getString("cookies", "");
        // The server's session cookie is persisted in the cookies preferences, which relaunch
        // leaves in place.
        assertTrue(session.startsWith("PHPSESSID="));

        // relaunch resets static state but keeps files, so the stored cookie alone signs the app
        // back in.
        Device.relaunch();
        Device.waitFor("the session restored", () -> class_parameters.is_authenticated);

        // A fresh server knows no session, so on the next launch the stored cookie is refused and
        // the app empties it.
        Device.serve();
        main again = Device.relaunch().get();
        Device.waitFor("the session dropped", () -> "".equals(again.getSharedPreferences("cookies", 0).getString("cookies", null)));
        assertFalse(class_parameters.is_authenticated);
    }

    @Test
    public void serverErrorsShowTheirTextAndCode100SignsOut() throws Exception {
        main activity = Device.start().get();
        Device.signIn(activity);
        // This call goes straight to the API object, not through a screen, and its error appears
        // on main under the tag error.
        activity.get_myService().get_api_server().signin(Device.EMAIL, "wrong-password", "en");
        Device.waitForDialog(activity, "error", "Wrong email or password");

        // After the server restart the old session is unknown, so the next request comes back with
        // code 100, which signs the app out and empties account_PHPSESSID.
        Device.serve();
        activity.get_myService().get_api_server().get_thankings();
        Device.waitFor("signed out by code 100", () -> !class_parameters.is_authenticated);
        assertEquals("", class_parameters.account_PHPSESSID);
    }

    @Test
    public void theServersNewDeviceIdIsKept() throws Exception {
        main activity = Device.start().get();
        // The id is captured before the request, so a change proves the server's reply was stored.
        String first = class_parameters.device_id;
        activity.get_myService().get_api_server().get_new_device_id();
        Device.waitFor("a new device id", () -> !first.equals(class_parameters.device_id));
        assertNotEquals(null, class_parameters.device_id);
    }
}
