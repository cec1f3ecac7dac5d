/*
 * Runs the first-launch setup wizard as a sequence of page fragments, one per entry in steps,
 * swapped into a single container with Prev/Next buttons and a MasterProgressFragment list for
 * navigation. Pages report readiness through stateChanged, which gates the Next button and the
 * progress list. Moving forward calls the page's onNextButtonPress and then switchToPage; moving
 * back runs onBackPressed, which pops the fragment back stack. The current index is saved in
 * CURRENT_SETUP_STEP on every move, so a restarted wizard can rebuild its back stack. Past the
 * last page every step's onFinish runs and the splash screen opens; an open EditProtocolFragment
 * takes Prev/Next before the wizard does.
 */
package com.cylatra.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.cylatra.R;
import com.cylatra.activity.fragment.EditProtocolFragment;
import com.cylatra.app.Application;
import com.cylatra.auth.AuthManager;
import com.cylatra.kernel.MasterPageFragment;
import com.cylatra.kernel.Preferences;

import java.util.ArrayList;

public class MasterPageActivity extends BaseActivity implements View.OnClickListener,
																MasterPageFragment.ChangeFragmentStateListener,
																MasterProgressFragment.OnChangePositionListener,
																INavigateActivity {

	/**
	 * Index into steps of the page being shown. Each page shown adds one back-stack entry, so
	 * position n normally sits on n + 1 entries.
	 */
	private int currentPosition = 0;

	/**
	 * Page last swapped in or last reporting its state. It receives the
	 * onNextButtonPress/onPrevButtonPress notices and supplies readiness to the progress list.
	 */
	private MasterPageFragment currentFragment;

	private View nextButton;
	private View prevButton;

	/**
	 * Ordered wizard steps, where the list index is the step position; steps.size() is the
	 * position that means finished.
	 */
	private ArrayList<StepProvider> steps = new ArrayList<StepProvider>();

    /**
     * Taken from the layout and may be null, so every use is guarded.
     */
    private MasterProgressFragment progressFragment;

    {
        // The instance initializer fills steps before onCreate runs, so onCreate can already index
        // it when restoring state.
        steps.add(new StepProvider() {
            @Override
            MasterPageFragment createFragment(Context context) {
                return new MasterHelloPage();
            }

            @Override
            String getClassName() {
                return MasterHelloPage.class.getName();
            }
        });
        steps.add(new StepProvider() {
            @Override
            MasterPageFragment createFragment(Context context) {
                return new MasterAlias();
            }

            @Override
            String getClassName() {
                return MasterAlias.class.getName();
            }

            @Override
            void onFinish(Context context) {
                // Turns the password left by the alias page into the master key. With no stored
                // value (the default is empty), a key is generated and both user-defined flags are
                // set to false. Otherwise the text goes through AuthManager.prepare and both flags
                // are set to true.
                String newMasterString = Preferences.Strings.NEW_MASTER.get(context, "");

                AuthManager manager = Application.instance().getAuthManager();

                byte[] newMasterBytes;

                boolean autoMaster = "".equals(newMasterString);

                if(autoMaster) {
                    newMasterBytes = manager.getKeyGenerator().generate();
                } else {
                    newMasterBytes = AuthManager.prepare(newMasterString);
                }

                Preferences.Booleans.USER_DEFINED_MASTER.set(context, !autoMaster);
                // The flags that AccessController and SecureActivity read to lock the profile.
                Preferences.Booleans.MASTER_PASS_ASSIGNED.set(context, !autoMaster);
                Preferences.Booleans.SETUP_SUCCESS.set(context, true);
                // NEW_MASTER is removed only after setupEnv has been given the derived bytes.
                manager.setupEnv(newMasterBytes);
                Preferences.Strings.NEW_MASTER.remove(context);
            }
        });
        steps.add(new StepProvider() {
            @Override
            MasterPageFragment createFragment(Context context) {
                return new ProtocolSetupFragment();
            }

            @Override
            String getClassName() {
                return ProtocolSetupFragment.class.getName();
            }
        });
        steps.add(new StepProvider() {
            @Override
            MasterPageFragment createFragment(Context context) {
                return new SkinSelectFragment();
            }

            @Override
            String getClassName() {
                return SkinSelectFragment.class.getName();
            }
        });
    }

    /**
     * Bundle key that carries currentPosition across recreation.
     */
    private final String CURRENT_STEP = "currentStep";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.master_activity_host);

		prevButton = findViewById(R.id.prevButton);
		setUpListener(prevButton);

		nextButton = findViewById(R.id.nextButton);
		setUpListener(nextButton);

        // The progress fragment is declared in the layout, so it can be looked up once
        // setContentView has run.
        progressFragment = (MasterProgressFragment) getSupportFragmentManager()
                                                                    .findFragmentById(R.id.progressFragment);

        // After recreation the framework has already restored the back stack, so only the index
        // and the page reference are recovered. The fragment key is the class name written in
        // onSaveInstanceState, which matches steps.get(currentPosition).getClassName() because
        // each provider names the class of the page it creates.
        if(savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(CURRENT_STEP);
            currentFragment = (MasterPageFragment) getSupportFragmentManager()
                                                                .getFragment( savedInstanceState,
                                                                              steps.get(currentPosition)
                                                                             .getClassName()
                                                                            );
        } else {
            currentPosition = Preferences.Integers.CURRENT_SETUP_STEP.get(this, 0);

            // A resumed wizard replays pages 0..n so that Prev can walk back through them. For
            // example, a stored step 2 pushes the hello, alias and protocol setup pages, three
            // entries in all.
            if(currentPosition > 0) {
                switchToPageWithoutAnimation(currentPosition);
            } else {
                // Even the first page goes onto the back stack, so Prev from it runs onBackPressed
                // down to -1 and finishes.
                switchToPage(currentPosition, true);
            }
        }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_STEP, currentPosition);

        // Stores the shown page under its class name so onCreate can fetch it with the matching
        // provider's getClassName.
        getSupportFragmentManager().putFragment(outState,
                                                    currentFragment.getClass().getName(),
                                                    currentFragment
                                               );

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pushes the current index and readiness to the progress list on every resume.
        if( progressFragment != null) {
            progressFragment.setCurrentPosition(currentPosition);
            progressFragment.setNextReady(currentFragment.isReadyToSwitch());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.prevButton: {
                // An open protocol editor is closed first; only when there is none does Prev step
                // the wizard back.
                if(!deleteEditProtocolFragment()) {
                    onBackPressed();
                }
            }
            break;
            case R.id.nextButton: {
                EditProtocolFragment fragment
                        = (EditProtocolFragment) getSupportFragmentManager().findFragmentByTag(
                                                              EditProtocolFragment.class.getName());

                // Without an editor, the page is told Next was pressed and then the next step, or
                // the finish path, follows. With an editor, Next goes to it and the wizard stays
                // where it is.
                if(null == fragment) {
                    if(currentFragment != null)
                        currentFragment.onNextButtonPress();

                    switchToPage(currentPosition + 1, true);
                } else {
                    fragment.onNextButtonPress();
                }
            }
            break;
        }
    }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void stateChanged(MasterPageFragment pageFragment) {
		// Called by pages when their readiness changes. This is also where the reporting page
		// becomes currentFragment and where Prev is hidden on step 0.
		nextButton.setEnabled(pageFragment.isReadyToSwitch());

		if(currentPosition == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}

        currentFragment = pageFragment;

        if( progressFragment != null) {
            progressFragment.setNextReady(currentFragment.isReadyToSwitch());
        }
	}

    /**
     * Advances just as the Next button does, but without sending onNextButtonPress to the current
     * page.
     */
    public void switchToNextPage() {
        switchToPage(currentPosition + 1, true);
    }

	private void setUpListener(View view) {
		view.setOnClickListener(this);
	}

	/**
	 * Moves to nextPosition, or finishes when it equals steps.size(). For example, with four
	 * steps, Next on index 3 gives 4: this stores 4 in CURRENT_SETUP_STEP, runs onFinish on all
	 * four providers in list order, opens the splash screen and closes this activity.
	 */
	private void switchToPage(final int nextPosition, boolean addToBackStack) {
        if(nextPosition == steps.size()) {
            Preferences.Integers.CURRENT_SETUP_STEP.set(this, nextPosition);
            for(StepProvider provider : steps) {
                provider.onFinish(this);
            }
            startSplashScreen();
        } else {
            // Otherwise a fresh page is built and swapped in, and the index is saved before the
            // progress list is updated.
            MasterPageFragment fragment = steps.get(nextPosition).createFragment(this);
            startFragment(fragment, addToBackStack);

            currentPosition = nextPosition;

            Preferences.Integers.CURRENT_SETUP_STEP.set(this, currentPosition) ;

            if(progressFragment != null) {
                progressFragment.setCurrentPosition(currentPosition);
            }
        }
	}

    /**
     * Rebuilds the back stack from step 0 to newPosition inclusive, and the last page pushed
     * becomes currentFragment. It does not set currentPosition, so the caller must already have
     * set it, as onCreate does.
     */
    private void switchToPageWithoutAnimation(int newPosition) {
        for(int i = 0; i <= newPosition; i++) {
            startFragmentWithoutAnimation(steps.get(i).createFragment(this));
        }
    }

	private void startFragment(MasterPageFragment fragment, boolean addToBackStack) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Tagging by class name lets findFragmentByTag locate a page by its class.
		fragmentTransaction.replace(R.id.container, fragment, fragment.getClass().getName());
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		if(addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		}

		fragmentTransaction.commit();

		// currentFragment is set at once even though the commit runs later, so callers see the new
		// page right away.
		currentFragment = fragment;
	}

    /**
     * Like startFragment, but with no transition and always onto the back stack; used only to
     * replay steps.
     */
    private void startFragmentWithoutAnimation(MasterPageFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment, fragment.getClass().getName());
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();

        currentFragment = fragment;
    }

	@Override
	public void onBackPressed() {
        // The index drops by one; from 0 it reaches -1 and the activity finishes without popping.
        // Otherwise the saved step follows, Prev visibility is updated, the page being left gets
        // onPrevButtonPress, and super pops one entry to show the previous page.
        if(!deleteEditProtocolFragment()) {
            currentPosition -= 1;

            if(progressFragment != null) {
                progressFragment.setCurrentPosition(currentPosition);
            }

            if(currentPosition < 0) {
                finish();
            } else {
                Preferences.Integers.CURRENT_SETUP_STEP.set(this, currentPosition) ;

                if(currentPosition == 0) {
                    prevButton.setVisibility(View.INVISIBLE);
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                    prevButton.setEnabled(true);
                }

                if(currentFragment != null) {
                    currentFragment.onPrevButtonPress();
                }

                super.onBackPressed();
            }
        }
	}

    private void startSplashScreen() {
        Intent intent = new Intent();
        intent.setClass(this, SplashScreen.class);

        startActivity(intent);

        finish();
    }

    /**
     * Closes an open EditProtocolFragment: it notifies the fragment, pops its entry at once so the
     * page beneath is visible before the caller continues, and sets the button labels to the
     * prev/next strings. Returns true when it closed one, which tells callers to skip their own
     * Prev handling.
     */
    private boolean deleteEditProtocolFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag(EditProtocolFragment.class.getName());

        if(fragment != null) {
            EditProtocolFragment protocolFragment = (EditProtocolFragment) fragment;
            protocolFragment.onPrevButtonPress();

            fragmentManager.popBackStackImmediate();

            ((Button) prevButton).setText(R.string.prev);
            ((Button) nextButton).setText(R.string.next);

            return true;
        }

        return false;
    }

    @Override
    public void positionChange(int position) {
        // Handles taps on the progress list. Any editor is closed first; then a lower target takes
        // one back step and a higher one is switched to. MasterProgressFragment only reports
        // neighbours of the current step, so one back step is enough.
        deleteEditProtocolFragment();

        if( currentPosition > position ) {
            onBackPressed();
        }  else if ( currentPosition < position ) {
            if( currentFragment != null )
                currentFragment.onNextButtonPress();

            switchToPage( position, true);
        }
    }

    @Override
    public View getNextButton() {
        return nextButton;
    }

    @Override
    public View getPrevButton() {
        return prevButton;
    }

    @Override
    public View getNavigationPanel() {
        return findViewById(R.id.bar);
    }

    /**
     * One wizard step. createFragment returns a new page on each call, getClassName must name that
     * page's class for state restore, and onFinish runs once the last step is passed.
     */
    private static abstract class StepProvider {
        abstract MasterPageFragment createFragment(Context context);

        abstract String getClassName();

        void onFinish(Context context) {};
    }
}
