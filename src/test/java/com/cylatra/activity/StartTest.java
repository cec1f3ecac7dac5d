/*
 * Drives the app as a user would through AppHost: starting from SplashScreen or
 * ProtocolSetupActivity, typing into fields, pressing buttons and menu items, then checking the
 * saved profile, preferences and key holder. Covered are the first-run wizard reaching the main
 * screen, returning to an earlier step, refusing an empty login, asking for the master on a later
 * start, and editing then deleting an account. Every button press goes through click(), and find()
 * locates the first view of a class in a window.
 */
package com.cylatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.auth.AuthManager;
import com.cylatra.auth.KeyHolder;
import com.cylatra.kernel.Preferences;
import com.cylatra.profile.Section;
import com.cylatra.service.enums.Account;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.views.ProtocolView;
import com.cylatra.views.chat.FlingFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program from its launcher, SplashScreen, as a user goes through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private final Application app = Application.instance();

    @Test
    public void firstRunWalksTheWizardAndEndsOnTheMainScreen() throws Exception {
        AppHost host = new AppHost();
        Activity wizard = host.start(SplashScreen.class);
        assertTrue(wizard instanceof MasterPageActivity);
        // Wizard step one needs only a Next press; step two takes the alias and, with the password
        // toggle on, a master password.
        click(host, wizard, R.id.nextButton);

        ((EditText) wizard.findViewById(R.id.aliasField)).setText("Romeo");
        ((ToggleButton) wizard.findViewById(R.id.togglePassword)).setChecked(true);
        EditText password = (EditText) wizard.findViewById(R.id.passwordField);
        assertEquals("", password.getText().toString());
        password.setText("secret");
        click(host, wizard, R.id.nextButton);

        // The menu item adds a mock account; its editor takes the login "william", and the next
        // page lists it as a ProtocolView row.
        shadowOf(wizard).clickMenuItem(R.id.mockContainer);
        host.snap(host.settle());
        ((EditText) wizard.findViewById(R.id.loginEditText)).setText("william");
        click(host, wizard, R.id.nextButton);
        assertEquals("william", find(wizard.getWindow().getDecorView(), ProtocolView.class).getText().toString());
        click(host, wizard, R.id.nextButton);

        ((FlingFlipper) wizard.findViewById(R.id.flingFlipper)).snapToScreen(1);
        click(host, wizard, R.id.nextButton);
        assertTrue(host.settle() instanceof MainScreenActivity);

        Section account = app.getUserProfile().getSection("accounts").getSubsection("MOCK:william");
        assertEquals("william", account.get("login"));
        assertTrue(app.getAuthManager().testMaster(AuthManager.prepare("secret")));
        // The user's master is not stored: a later start asks for it.
        assertNull(app.getAuthManager().getKeyHolder().load(KeyHolder.Type.MASTER));
        assertTrue(Preferences.Booleans.MASTER_PASS_ASSIGNED.get(app, false));
        // NEW_MASTER must be gone once the wizard completes.
        assertFalse(Preferences.Strings.NEW_MASTER.contains(app));
        assertEquals("Romeo", Preferences.Strings.USER_ALIAS.get(app, null));
        assertEquals(1, Preferences.Integers.SKIN_ID.get(app, 0));
    }

    @Test
    public void earlierStepPickedWhileTheAccountEditorIsOpenGoesBackToIt() throws Exception {
        AppHost host = new AppHost();
        Activity wizard = host.start(SplashScreen.class);
        click(host, wizard, R.id.nextButton);
        click(host, wizard, R.id.nextButton);
        shadowOf(wizard).clickMenuItem(R.id.mockContainer);
        host.settle();
        ((ListView) wizard.findViewById(R.id.listView)).performItemClick(null, 1, 0);
        host.settle();
        assertTrue(wizard.findViewById(R.id.aliasField).isShown());
        assertEquals(1, Preferences.Integers.CURRENT_SETUP_STEP.get(app, 0));
    }

    @Test
    public void emptyLoginShowsItsErrorAndSavesNothing() throws Exception {
        AppHost host = new AppHost();
        Activity screen = host.start(ProtocolSetupActivity.class);
        shadowOf(screen).clickMenuItem(R.id.mockContainer);
        host.settle();
        // OK with the login left empty must show the field error and store no account in the
        // provider or the profile.
        click(host, screen, R.id.okButton);

        assertEquals("Error in field \"Login\"", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(host.binder.getImsDataProvider().enumImsInfo().isEmpty());
        assertTrue(app.getUserProfile().getSection("accounts").getSubsections().isEmpty());
    }

    @Test
    public void laterStartAsksForTheMasterRefusesAWrongOneAndLetsTheRightOneIn() throws Exception {
        // What the wizard and the last exit (Application.shutdown) left behind.
        new AuthManager().setupEnv(AuthManager.prepare("secret"));
        // Saving null clears any stored master key, so SplashScreen must ask for it.
        new AuthManager().getKeyHolder().save(KeyHolder.Type.MASTER, null);
        Preferences.Booleans.MASTER_PASS_ASSIGNED.set(app, true);
        Preferences.Booleans.SETUP_SUCCESS.set(app, true);
        Preferences.Integers.CURRENT_SETUP_STEP.set(app, 4);

        AppHost host = new AppHost();
        Activity screen = host.start(SplashScreen.class);
        assertTrue(screen instanceof InputMasterPasswordActivity);
        EditText password = (EditText) screen.findViewById(R.id.passwordField);
        password.setText("wrong");
        click(host, screen, R.id.okButton);
        // A wrong password sets an error on the field and leaves the app unsecured.
        assertEquals("Wrong password", password.getError().toString());
        assertFalse(app.isSecured());

        password.setText("secret");
        click(host, screen, R.id.okButton);
        // The right one opens the main screen, secures the app and still leaves no master stored.
        assertTrue(host.settle() instanceof MainScreenActivity);
        assertTrue(app.isSecured());
        assertNull(app.getAuthManager().getKeyHolder().load(KeyHolder.Type.MASTER));
    }

    @Test
    public void accountIsEditedAndDeletedFromProtocolSetupActivity() throws Exception {
        AppHost host = new AppHost();
        ImsDataProvider provider = host.binder.getImsDataProvider();
        Bundle params = new Bundle();
        params.putString("login", "william");
        // The account is created in the service before the screen opens so the screen lists it as
        // a row; its id is what the edit and deletion are checked against.
        int id = provider.obtainImsIdByToken(Account.MOCK, params, "MOCK:william");
        Activity screen = host.start(ProtocolSetupActivity.class);

        // Clicking the row opens its editor with the current login filled in.
        find(screen.getWindow().getDecorView(), ProtocolView.class).performClick();
        host.settle();
        EditText login = (EditText) screen.findViewById(R.id.loginEditText);
        assertEquals("william", login.getText().toString());
        login.setText("hamlet");
        click(host, screen, R.id.okButton);
        // Saving with OK changes the stored restore arguments and the row's text.
        assertEquals("hamlet", provider.getImsInfo(id).getRestoreArgs().getString("login"));
        ProtocolView row = find(screen.getWindow().getDecorView(), ProtocolView.class);
        assertEquals("hamlet", row.getText().toString());

        row.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the row's long-click menu is expected to delete the account, emptying the
        // provider and removing the row.
        shadowOf(menu).clickOnItem(1);
        host.settle();
        assertTrue(provider.enumImsInfo().isEmpty());
        assertNull(find(screen.getWindow().getDecorView(), ProtocolView.class));
    }

    private static void click(AppHost host, Activity screen, int id) throws Exception {
        // Each click is followed by settling the host and snapping the activity it returns.
        screen.findViewById(id).performClick();
        host.snap(host.settle());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Pre-order depth-first search: the view itself, then each child subtree in order; returns
        // the first match or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
