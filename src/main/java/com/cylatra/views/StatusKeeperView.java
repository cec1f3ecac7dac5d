/*
 * Lets the user pick the status of one StateKeeper by dragging a slider between evenly spaced
 * stops, and edit the status message in a text field. The constructor registers the view as a
 * keeper listener and builds everything in a fixed order: stop positions, then drawables, then the
 * seek bar, which reads both. The slider position tracks the keeper's desired status, while the
 * thumb image shows its current status, and onCurrentStatusChange refreshes both. Each user change
 * goes back through keeper.setStatus, and detaching from the window removes the listener.
 */
package com.cylatra.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.cylatra.R;
import com.cylatra.kernel.StateKeeper;
import com.cylatra.kernel.StateKeeper.Listener;
import com.cylatra.kernel.Status;
import com.cylatra.kernel.Status.Type;
import com.cylatra.util.ResourceLocator;

public class StatusKeeperView extends LinearLayout implements Listener {


	private TextView textAway;
	private TextView textOnline;
	private TextView textOffline;
	private TextView textRTT;

	private CustomSeekBar seekBar;

	private StateKeeper keeper;

	/**
	 * Centre of each stop on the 0..seekBarSize scale, one per entry in statuses.
	 */
	private int[] progress;
	
	/**
	 * Thumb images, each switching between a pushed and an unpushed layer set while the thumb is
	 * pressed.
	 */
	private StateListDrawable toggleOn;
	private StateListDrawable toggleOff;
	private StateListDrawable toggleAway;
	private StateListDrawable toggleRTT;

	/**
	 * Unpushed toggle base with one status light on top; the pushed set below uses the pushed base
	 * with the same lights.
	 */
	private LayerDrawable noPushedOn;
	private LayerDrawable noPushedOff;
	private LayerDrawable noPushedAway;
	private LayerDrawable noPushedRTT;

	private LayerDrawable pushedOn;
	private LayerDrawable pushedOff;
	private LayerDrawable pushedAway;
	private LayerDrawable pushedRTT;

	private ImageButton editButton;
	private EditText editStatus;

	private int seekBarSize = 1000;
	/**
	 * Upper bound of each stop's band; a released slider snaps to the first stop whose bound is at
	 * least its value.
	 */
	private int[] intermediateProgress;
	/**
	 * Status for each stop, in the same order as the labels added to name_statuses.
	 */
	private Status.Type[] statuses;
	/**
	 * Last message shown or entered, sent along with every status this view sets.
	 */
	private String textStatus;

	/**
	 * Progress of the desired status; 0 means no stop has matched yet, since no stop centre is
	 * ever 0.
	 */
	private int desiredStatusProgress;


	public StatusKeeperView(Context context, StateKeeper keeper) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.status_keeper, this);
		this.keeper = keeper;
		// Paired with removeListener in onDetachedFromWindow.
		keeper.addListener(this);
		// Seeds the message from the desired status so the label and the first setStatus call keep
		// it.
		this.textStatus = keeper.getDesiredStatus().getExtStatusMessage();
		LinearLayout name_statuses = (LinearLayout) findViewById(R.id.name_statuses);
		String protocolName = keeper.getIms().getName().toString();
		initNameStatus();
		textOffline = new TextView(context);
		textOffline.setText(R.string.statsuOffline);
		textOffline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		textOffline.setGravity(Gravity.LEFT);
		// Zero width with weight 1.0 in the row gives every label an equal share, so the labels
		// line up with the evenly spaced stops.
		textOffline.setWidth(0);
		textOnline = new TextView(context);
		textOnline.setText(R.string.statusOnline);
		textOnline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		textOnline.setGravity(Gravity.LEFT);
		textOnline.setWidth(0);
		// The two protocol names checked here get a two-stop slider (offline, online), and every
		// other protocol gets four stops.
		if (protocolName.equals("Facebook") || protocolName.equals("Vkontakte")) {
			progress = new int[2];
			intermediateProgress = new int[2];
			statuses = new Status.Type[2];
			statuses[0] = Type.OFFLINE;
			name_statuses.addView(textOffline, new LayoutParams(
	        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
			statuses[1] = Type.ONLINE;
			name_statuses.addView(textOnline, new LayoutParams(
	        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f)); 
		} else {
			progress = new int[4];
			intermediateProgress = new int[4];
			statuses = new Status.Type[4];
			statuses[0] = Type.OFFLINE;
			statuses[1] = Type.AWAY;
			statuses[2] = Type.ONLINE;
			statuses[3] = Type.READY_TO_TALK;
			
			textAway = new TextView(context);
			textAway.setText(R.string.statsuAway);
			textAway.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			textAway.setGravity(Gravity.LEFT);
			textAway.setWidth(0);
			textRTT = new TextView(context);
			textRTT.setText(R.string.statusReadyToTalk);
			textRTT.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			textRTT.setGravity(Gravity.LEFT);
			textRTT.setWidth(0);
			textRTT.setEllipsize(TextUtils.TruncateAt.END);
			textRTT.setSingleLine(true);
			name_statuses.addView(textOffline, new LayoutParams(
	        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
	        name_statuses.addView(textAway, new LayoutParams(
	        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
	        name_statuses.addView(textOnline, new LayoutParams(
	        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
	        name_statuses.addView(textRTT, new LayoutParams(
	        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		}


		// With four stops the centres are 125, 375, 625 and 875 and the band bounds 250, 500, 750
		// and 1000. With two stops the centres are 250 and 750 and the bounds 500 and 1000.
		// Integer division runs left to right.
		int ts = progress.length;
        for (int i = 0; i < ts; i++) {
        	progress[i] = seekBarSize/ts/2+i*seekBarSize/ts;
        	intermediateProgress[i] = seekBarSize/ts*(i+1);
        }

		// Order matters: initToggleStateDrawables wraps the layers built just before it, and
		// initSeekBar needs both because setCurrentStatus picks a toggle state drawable.
		initImsIcon();
		initImsNick();
		initToggleDrawables();
		initToggleStateDrawables();
		setTextStatus(textStatus);
		initEditButton();
		initSeekBar();
		// Two-stop protocols swap the track picture: layer index 0 is given id 0 so that
		// setDrawableByLayerId can replace it.
		if (protocolName.equals("Facebook") || protocolName.equals("Vkontakte")){
			LayerDrawable l = (LayerDrawable) seekBar.getProgressDrawable();
			l.setId(0, 0);
			l.setDrawableByLayerId(0, getContext().getResources().getDrawable(R.drawable.status_bar_simple));
		 }

	}


	private void initNameStatus() {
	}

	private void initEditButton() {
		editButton = (ImageButton) findViewById(R.id.status_keeper_edit_button);
		editStatus = (EditText) findViewById(R.id.keeper_edit_status);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The button toggles the editor: opening loads the current message and focuses the
				// field, and closing hides the keyboard.
				if (!editStatus.isShown()) {
					editStatus.setVisibility(View.VISIBLE);
					editStatus.setText(textStatus);
					editStatus.requestFocus();
				} else {
					editStatus.setVisibility(View.GONE);
					hideKeyboard();
				}

			}
		});

		editStatus.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action commits: the label, textStatus and the keeper all take the new
				// message, and the field closes. Returning true marks the action as handled.
				editStatus.setVisibility(View.GONE);
				textStatus = editStatus.getText().toString();
				setTextStatus(textStatus);
				updateTextStatus(keeper, textStatus);
				 hideKeyboard();
				return true;
			}
		});

		editStatus.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the editor, so leaving the field without an editor action
				// drops the edit and the keeper is not updated.
				if (hasFocus && editStatus.equals(v)) {
					editStatus.setVisibility(View.VISIBLE);
				} else {
					editStatus.setVisibility(View.GONE);
				}
			}
		});

	}

	private void hideKeyboard() {
		InputMethodManager inputManager = 
			(InputMethodManager) getContext().
			getSystemService(Context.INPUT_METHOD_SERVICE); 
		// HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
		inputManager.hideSoftInputFromWindow(editStatus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	}

	private void initImsNick() {
		TextView nick = (TextView) findViewById(R.id.status_keeper_nick);
		nick.setText(keeper.getIms().getUserContact().getNick());
	}

	/**
	 * Updates the label and the cached message together, so the next status set from the slider
	 * carries this text.
	 */
	public void setTextStatus(String status) {
		TextView text = (TextView) findViewById(R.id.status_keeper_text);
		text.setText(status);
		textStatus = status;
	}

	private void initImsIcon() {
		ImageView imsIcon = (ImageView) findViewById(R.id.keeper_ims_icon);
		imsIcon.setImageDrawable(ResourceLocator.getImsIcon(keeper.getIms(),
				getResources(), true));

	}

	/**
	 * Builds each layer pair only once; the null checks keep a second call from replacing
	 * drawables already in use.
	 */
	private void initToggleDrawables() {
		
		Resources res = getContext().getResources();
		if (noPushedOn == null){
			noPushedOn = new LayerDrawable(new Drawable[] {res.getDrawable(R.drawable.togglenotpushed),
					res.getDrawable(R.drawable.lighton) });
		}
		if (noPushedOff == null){
			noPushedOff = new LayerDrawable(new Drawable[] {res.getDrawable(R.drawable.togglenotpushed),
					res.getDrawable(R.drawable.lightoff) });
		}
		if (noPushedAway == null){
			noPushedAway = new LayerDrawable(new Drawable[] {res.getDrawable(R.drawable.togglenotpushed),
					res.getDrawable(R.drawable.lightaway) });
		}
		if (noPushedRTT == null){
			noPushedRTT = new LayerDrawable(new Drawable[] {res.getDrawable(R.drawable.togglenotpushed),
					res.getDrawable(R.drawable.lightrtt) });
		}
		if (pushedOn == null){
			pushedOn = new LayerDrawable(new Drawable[] {res.getDrawable(R.drawable.togglepushed),
					res.getDrawable(R.drawable.lighton) });
		}
		if (pushedOff == null){
			pushedOff = new LayerDrawable(new Drawable[] {res.getDrawable(R.drawable.togglepushed),
					res.getDrawable(R.drawable.lightoff) });
		}
		if (pushedAway == null){
			pushedAway = new LayerDrawable(new Drawable[] {res.getDrawable(R.drawable.togglepushed),
					res.getDrawable(R.drawable.lightaway) });
		}
		if (pushedRTT == null){
			pushedRTT = new LayerDrawable(new Drawable[] {res.getDrawable(R.drawable.togglepushed),
					res.getDrawable(R.drawable.lightrtt) });
		}
	}

	private void initToggleStateDrawables() {
		if (toggleOn == null){
			toggleOn = new StateListDrawable();		
			// The negated attribute matches the unpressed state, and the pressed entry shows the
			// pushed base under the same light.
			toggleOn.addState(new int[] {-android.R.attr.state_pressed}, noPushedOn);
			toggleOn.addState(new int[] {android.R.attr.state_pressed}, pushedOn);
		}
		
		if (toggleOff == null){
			toggleOff = new StateListDrawable();
			toggleOff.addState(new int[] {-android.R.attr.state_pressed}, noPushedOff);
			toggleOff.addState(new int[] {android.R.attr.state_pressed}, pushedOff);
		}
		
		if (toggleAway == null){
			toggleAway = new StateListDrawable();
			toggleAway.addState(new int[] {-android.R.attr.state_pressed}, noPushedAway);
			toggleAway.addState(new int[] {android.R.attr.state_pressed}, pushedAway);
		}
		
		if (toggleRTT == null){
			toggleRTT = new StateListDrawable();
			toggleRTT.addState(new int[] {-android.R.attr.state_pressed}, noPushedRTT);
			toggleRTT.addState(new int[] {android.R.attr.state_pressed}, pushedRTT);
		}
	}

	private void initSeekBar() {
		seekBar = (CustomSeekBar) findViewById(R.id.keeper_seek_bar);
		Drawable sliderBar = seekBar.getProgressDrawable();		
		sliderBar.setBounds(new Rect(0, 0, sliderBar.getIntrinsicWidth(),
				sliderBar.getIntrinsicHeight()));
		
		// The desired status comes first because it fixes desiredStatusProgress, which
		// setCurrentStatus restores after swapping the thumb.
		initDesiredStatus();
		setCurrentStatus(keeper);
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// With four stops, a release at 600 fails 250 and 500 and matches 750 at index 2,
				// so the bar jumps to 625 and ONLINE is requested with the current message. A
				// release at 0 snaps to the first stop.
				int pr = seekBar.getProgress();
				for (int i = 0; i < progress.length; i++) {
					if (pr <= intermediateProgress[i]) {
						seekBar.setProgress(progress[i]);
						desiredStatusProgress = progress[i];
						keeper.setStatus(new Status(statuses[i], textStatus));
						break;
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}
	
	private void initDesiredStatus(){
		// If the desired type has no stop on this slider, for example AWAY with two stops, the
		// status falls back to OFFLINE and desiredStatusProgress becomes the first stop. The
		// result is written back to the keeper even when unchanged.
		Status.Type desiredStatusType = keeper.getDesiredStatus().getType();
		Status desiredStatus = new Status(Type.OFFLINE, textStatus);
		for (int i = 0; i < statuses.length; i++){
			if (desiredStatusType.equals(statuses[i])){
				desiredStatus.setType(statuses[i]);
				seekBar.setProgress(progress[i]);
				desiredStatusProgress = progress[i];
			}
		}
		// Zero here means no stop matched, since every stop centre is above 0.
		if (desiredStatusProgress == 0)
			desiredStatusProgress = progress[0];
		keeper.setStatus(desiredStatus);
	}

	private void setCurrentStatus(StateKeeper keeper) {
		// Stepping to 0 before restoring desiredStatusProgress makes the value change, so the bar
		// lays out the new thumb even when the position stays the same. Any other status type
		// leaves thumb and position as they were.
		switch (keeper.getCurrentStatus().getType()) {
		case ONLINE:
			seekBar.setProgress(0);
			toggleOn.setBounds(new Rect(0, 0, toggleOn
					.getIntrinsicWidth(), toggleOn.getIntrinsicHeight()));
			seekBar.setThumb(toggleOn);
			seekBar.setProgress(desiredStatusProgress);
			break;
		case OFFLINE:
			seekBar.setProgress(0);
			toggleOff.setBounds(new Rect(0, 0, toggleOff
					.getIntrinsicWidth(), toggleOff.getIntrinsicHeight()));
			seekBar.setThumb(toggleOff);
			seekBar.setProgress(desiredStatusProgress);
			break;
		case AWAY:
			seekBar.setProgress(0);
			toggleAway.setBounds(new Rect(0, 0, toggleAway
					.getIntrinsicWidth(), toggleAway.getIntrinsicHeight()));
			seekBar.setThumb(toggleAway);
			seekBar.setProgress(desiredStatusProgress);
			break;
		case READY_TO_TALK:
			seekBar.setProgress(0);
			toggleRTT.setBounds(new Rect(0, 0, toggleRTT
					.getIntrinsicWidth(), toggleRTT.getIntrinsicHeight()));
			seekBar.setThumb(toggleRTT);
			seekBar.setProgress(desiredStatusProgress);
			break;
		}
	}

	/**
	 * Keeps the desired type and replaces only the message.
	 */
	public void updateTextStatus(StateKeeper keeper, String textMessage) {
		keeper.setStatus(new Status(keeper.getDesiredStatus().getType(), textMessage));
	}

	@Override
	public void onCurrentStatusChange(StateKeeper keeper) {
		// Notifications for other keepers are ignored; this view mirrors only the keeper it was
		// built with.
		if (keeper.equals(this.keeper)) {
			setCurrentStatus(keeper);
			// The message comes from the desired status and replaces any text cached in
			// textStatus.
			setTextStatus(keeper.getDesiredStatus().getExtStatusMessage());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters before detaching finishes, so the keeper stops calling back into a view that
		// is off screen.
		keeper.removeListener(this);
		super.onDetachedFromWindow();
	}
}
