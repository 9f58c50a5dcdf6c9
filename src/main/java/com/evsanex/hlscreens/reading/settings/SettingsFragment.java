/*
 * Shows reading settings (background, text color, text size, font, alignment, auto-rotate,
 * brightness) and edits a private SettingsState copy, not the SettingsManager directly. onAttach
 * gets the manager from the host activity, onCreate copies the manager's values into that state,
 * and onViewCreated wires each control to a listener that changes only the state and the selection
 * highlight. Nothing is written back until the toolbar OK button is pressed. Then the changed
 * fields are copied into the manager and the host is told through Callback.onSettingsSaved. The
 * fragment is retained, so pending edits survive activity recreation.
 */
package com.evsanex.hlscreens.reading.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.settings.SettingsManager;
import com.evsanex.settings.TextAlign;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends ToolbarFragment {
	public static final String SETTINGS_CHANGED_KEY = "SETTINGS_CHANGED_KEY";
	private Callback callback;
	/**
	 * Analytics labels for backgrounds, indexed by backgroundResIndex, so the four entries line up
	 * with the background buttons at indices 0 to 3.
	 */
	private static final String[] backgroundNames = {"sepia", "white", "sepiaflat", "whiteflat"};
	private SettingsManager settingsManager;
	private Button background0Button;
	private Button background1Button;
	private Button background2Button;
	private Button background3Button;
	private View[] backgroundButtons;
	/**
	 * Last background button clicked, and likewise for the color and font fields below. It starts
	 * null, so the first click always applies, even on the button already highlighted.
	 */
	private View checkedBackgroundButton;
	private TextView sampleTextView;
	private Button minusButton;
	private Button color0Button;
	private Button color1Button;
	private Button color2Button;
	private Button color3Button;
	private View[] textColorButtons;
	private View checkedColorButton;
	private Button plusButton;
	private SettingsState settingsState;
	private TextView georgiaButton;
	private TextView dejaVuButton;
	private TextView pfDinButton;
	private TextView ptSerif;
	private TextView segoeButton;
	/**
	 * Same order as fonts, so one index picks both the highlighted button and the font file name.
	 */
	private View[] fontsButtons;
	private View checkedFontButton;
	private Button autoRotateButton;
	private List<String> fonts;
	private SeekBar brightnessSeekBar;
	private Button textAlignLeft;
	private Button textAlignJustify;
	/**
	 * Indexed by TextAlign.ordinal(), so the order Left, Justify must follow the declaration order
	 * of TextAlign.
	 */
	private View[] textAlignButtons;

	/**
	 * Working copy of the settings edited on screen; OK compares it field by field with the
	 * manager.
	 */
	private static class SettingsState {
		int backgroundResIndex;
		int textColorIndex;
		int textSize;
		boolean autoRotate;
		float brightness;
		String textFont;
		TextAlign textAlign;
	}

	/**
	 * getCurrentSettingsManager supplies the manager during attach; onSettingsSaved is called once
	 * per OK press, with whether anything changed and whether brightness did.
	 */
	public interface Callback {
		SettingsManager getCurrentSettingsManager();
		void onSettingsSaved(boolean hasSetPropertyChanged, boolean brightnessChanged);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callback; any other activity makes this cast throw
		// ClassCastException.
		callback = (Callback) activity;
		// Fetched here because onAttach runs before onCreate, which reads every initial value from
		// this manager. After recreation it is fetched again from the new activity.
		settingsManager = callback.getCurrentSettingsManager();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment skips onCreate on recreation, so settingsState and unsaved edits
		// survive, while onAttach and onViewCreated run again and rebuild the views from that
		// state.
		setRetainInstance(true);
		// The order must match fontsButtons and the FontsButtonClickListener indices 0 to 4.
		fonts = Arrays.asList("Georgia.ttf", "DejaVuSerif.ttf", "PFDinTextPro-Regular.ttf", "PTF55F.ttf", "segoeui.ttf");
		settingsState = new SettingsState();
		settingsState.backgroundResIndex = settingsManager.getBackgroundResourceIndex();
		settingsState.textColorIndex = settingsManager.getTextColorIndex();
		settingsState.textSize = settingsManager.getTextSize();
		settingsState.textFont = settingsManager.getFontName();
		settingsState.autoRotate = settingsManager.isAutoRotate();
		settingsState.brightness = settingsManager.getBrightness();
		settingsState.textAlign = settingsManager.getTextAlign();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_evsanex_settings, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return true; // подавление событий касания
			}
		});
		textAlignLeft = findViewById(R.id.textAlignLeft);
		textAlignJustify = findViewById(R.id.textAlignJustify);
		textAlignJustify.setOnClickListener(new AlignButtonsClickListener(TextAlign.Justify));
		textAlignLeft.setOnClickListener(new AlignButtonsClickListener(TextAlign.Left));
		textAlignButtons = new View[] {textAlignLeft, textAlignJustify};
		// GONE rather than INVISIBLE, so the alignment row and its divider take no space when
		// alignment is unsupported.
		final int visibility = settingsManager.isTextAlignSupported() ? View.VISIBLE : View.GONE;
		findViewById(R.id.textAlignContainer).setVisibility(visibility);
		findViewById(R.id.textAlignLineDivider).setVisibility(visibility);
		// Layout ids are numbered from 1, while listener indices start at 0.
		background0Button = findViewById(R.id.buttonBackground1);
		background1Button = findViewById(R.id.buttonBackground2);
		background2Button = findViewById(R.id.buttonBackground3);
		background3Button = findViewById(R.id.buttonBackground4);
		background0Button.setOnClickListener(new BackgroundButtonsClickListener(0));
		background1Button.setOnClickListener(new BackgroundButtonsClickListener(1));
		background2Button.setOnClickListener(new BackgroundButtonsClickListener(2));
		background3Button.setOnClickListener(new BackgroundButtonsClickListener(3));
		backgroundButtons = new View[] {background0Button, background1Button, background2Button, background3Button};
		color0Button = findViewById(R.id.buttonFontColor1);
		color1Button = findViewById(R.id.buttonFontColor2);
		color2Button = findViewById(R.id.buttonFontColor3);
		color3Button = findViewById(R.id.buttonFontColor4);
		color0Button.setOnClickListener(new TextColorButtonsClickListener(0));
		color1Button.setOnClickListener(new TextColorButtonsClickListener(1));
		color2Button.setOnClickListener(new TextColorButtonsClickListener(2));
		color3Button.setOnClickListener(new TextColorButtonsClickListener(3));
		textColorButtons = new View[] {color0Button, color1Button, color2Button, color3Button};
		plusButton = findViewById(R.id.buttonFontSizePlus);
		sampleTextView = findViewById(R.id.textSample);
		sampleTextView.setTextSize(settingsState.textSize);
		minusButton = findViewById(R.id.buttonFontSizeMinus);
		// Each click moves the size by one step, and the listener then enables or disables both
		// buttons.
		minusButton.setOnClickListener(new TextSizeButtonClickListener(-1));
		plusButton.setOnClickListener(new TextSizeButtonClickListener(1));
		georgiaButton = findViewById(R.id.georgia);
		// Each font button is drawn in its own typeface as a preview.
		georgiaButton.setTypeface(settingsManager.getFont("Georgia.ttf"));
		dejaVuButton = findViewById(R.id.dejavu);
		dejaVuButton.setTypeface(settingsManager.getFont("DejaVuSerif.ttf"));
		pfDinButton = findViewById(R.id.pfDin);
		pfDinButton.setTypeface(settingsManager.getFont("PFDinTextPro-Regular.ttf"));
		ptSerif = findViewById(R.id.ptSerif);
		ptSerif.setTypeface(settingsManager.getFont("PTF55F.ttf"));
		segoeButton = findViewById(R.id.segoe);
		segoeButton.setTypeface(settingsManager.getFont("segoeui.ttf"));
		fontsButtons = new View[] { georgiaButton, dejaVuButton, pfDinButton, ptSerif, segoeButton };
		georgiaButton.setOnClickListener(new FontsButtonClickListener(0));
		dejaVuButton.setOnClickListener(new FontsButtonClickListener(1));
		pfDinButton.setOnClickListener(new FontsButtonClickListener(2));
		ptSerif.setOnClickListener(new FontsButtonClickListener(3));
		segoeButton.setOnClickListener(new FontsButtonClickListener(4));
		autoRotateButton = findViewById(R.id.autoRotate);
		autoRotateButton.setBackgroundResource(settingsState.autoRotate ? R.drawable.btel_chek_active : R.drawable.btel_chek_passive);
		autoRotateButton.setOnClickListener(new AutoRotateClickListener());
		brightnessSeekBar = findViewById(R.id.brightnessSeekBar);
		// The seek bar may be absent from the layout; without it brightness keeps its loaded
		// value.
		if (brightnessSeekBar != null) {
			// A max of 254 plus the offset of one maps progress 0 to 254 onto brightness 1/255 to
			// 1.0, so this bar never sets brightness to zero.
			brightnessSeekBar.setMax(254);
			// Inverse of the mapping in onStopTrackingTouch. Brightness 0.5 gives (int) 127.5 =
			// 127, minus 1, so progress is 126. Releasing there stores 127 / 255, about 0.498,
			// which OK then treats as a change.
			brightnessSeekBar.setProgress((int) (settingsState.brightness * 255) - 1);
			brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				private int progress;
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					this.progress = progress;
				}
				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
					// The value is committed only when a drag ends, using the bar's progress.
					// For example, progress 254 gives 255 / 255 = 1.0.
					final float brightness = (float) (seekBar.getProgress() + 1) / 255;
					settingsState.brightness = brightness;
				}
			});
		}
		// Highlights the loaded values; each index must fall within its array, or checkView
		// throws.
		checkView(backgroundButtons, settingsState.backgroundResIndex);
		checkView(textColorButtons, settingsState.textColorIndex);
		// indexOf gives the font's position in fonts, which is also its button's position.
		checkView(fontsButtons, fonts.indexOf(settingsState.textFont));
		checkView(textAlignButtons, settingsState.textAlign.ordinal());
		
		setTitle(getString(R.string.hl_settings));
		// Only this toolbar button saves; leaving by any other way keeps the manager unchanged.
		getToolbar().setButtonAction(new OkButtonClickListener(), R.drawable.button_hl_ok);
	}

	/**
	 * Clears every button and then selects one, so exactly one button in the group stays selected.
	 */
	private void checkView(final View[] buttons, final int index) {
		for (final View button : buttons) {
			button.setSelected(false);
		}
		buttons[index].setSelected(true);
	}

	private class OkButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// Each field is written only if it differs from the manager, and hasSetPropertyChanged
			// records whether any did. Brightness also sets its own flag, so the host can handle
			// it separately.
			boolean hasSetPropertyChanged = false;
			boolean brightnessChanged = false;
			if (settingsState.backgroundResIndex != settingsManager.getBackgroundResourceIndex()) {
				settingsManager.setBackgroundResourceIndex(settingsState.backgroundResIndex);
				// A background change also sends an analytics event labeled with the name at the
				// new index.
				HLApplication.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory("UI")
						.setAction("HL_Settings_Background_Change")
						.setLabel(backgroundNames[settingsState.backgroundResIndex])
						.build());
				hasSetPropertyChanged = true;
			}
			if (settingsState.textColorIndex != settingsManager.getTextColorIndex()) {
				settingsManager.setTextColorIndex(settingsState.textColorIndex);
				hasSetPropertyChanged = true;
			}
			if (settingsState.textSize != settingsManager.getTextSize()) {
				settingsManager.setTextSize(settingsState.textSize);
				hasSetPropertyChanged = true;
			}
			if (!settingsState.textFont.equals(settingsManager.getFontName())) {
				settingsManager.setFontName(settingsState.textFont);
				hasSetPropertyChanged = true;
			}
			if (settingsState.autoRotate != settingsManager.isAutoRotate()) {
				settingsManager.setAutoRotate(settingsState.autoRotate);
				hasSetPropertyChanged = true;
			}
			if (settingsState.brightness != settingsManager.getBrightness()) {
				settingsManager.setBrightness(settingsState.brightness);
				hasSetPropertyChanged = true;
				brightnessChanged = true;
			}
			if (settingsState.textAlign != settingsManager.getTextAlign()) {
				settingsManager.setTextAlign(settingsState.textAlign);
				hasSetPropertyChanged = true;
			}
			// Called even when nothing changed, with both flags false; what follows is up to the
			// host.
			callback.onSettingsSaved(hasSetPropertyChanged, brightnessChanged);
		}
	}

	private class AutoRotateClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// Only the state and the checkbox drawable change; the manager is updated on OK.
			settingsState.autoRotate = !settingsState.autoRotate;
			autoRotateButton.setBackgroundResource(settingsState.autoRotate ? R.drawable.btel_chek_active : R.drawable.btel_chek_passive);
		}
	}

	private class FontsButtonClickListener implements View.OnClickListener {
		private final int fontIndex;

		private FontsButtonClickListener(final int fontIndex) {this.fontIndex = fontIndex;}

		@Override
		public void onClick(final View v) {
			// A repeat click on the button already checked does nothing.
			if (v != checkedFontButton) {
				checkedFontButton = v;
				checkView(fontsButtons, fontIndex);
				settingsState.textFont = fonts.get(fontIndex);
			}
		}
	}

	private class AlignButtonsClickListener implements View.OnClickListener {
		private final TextAlign textAlign;

		private AlignButtonsClickListener(final TextAlign textAlign) {this.textAlign = textAlign;}

		@Override
		public void onClick(final View v) {
			// There is no repeat guard here; choosing the same alignment again just reapplies it.
			settingsState.textAlign = textAlign;
			checkView(textAlignButtons, settingsState.textAlign.ordinal());
		}
	}

	private class TextSizeButtonClickListener implements View.OnClickListener {
		private final int delta;

		private TextSizeButtonClickListener(final int delta) {this.delta = delta;}

		@Override
		public void onClick(final View v) {
			// Example: at MAX_FONT_SIZE - 1, plus raises the size to the maximum and disables
			// plus, so it can't be pressed past it. Minus works the same way against
			// MIN_FONT_SIZE.
			settingsState.textSize += delta;
			plusButton.setEnabled(settingsState.textSize < SettingsManager.MAX_FONT_SIZE);
			sampleTextView.setTextSize(settingsState.textSize);
			minusButton.setEnabled(settingsState.textSize > SettingsManager.MIN_FONT_SIZE);
		}
	}

	private class TextColorButtonsClickListener implements View.OnClickListener {
		private final int colorIndex;

		private TextColorButtonsClickListener(final int colorIndex) {this.colorIndex = colorIndex;}

		@Override
		public void onClick(final View v) {
			if (v != checkedColorButton) {
				checkedColorButton = v;
				checkView(textColorButtons, colorIndex);
				settingsState.textColorIndex = colorIndex;
			}
		}
	}

	private class BackgroundButtonsClickListener implements View.OnClickListener {
		private final int backgroundIndex;

		private BackgroundButtonsClickListener(final int backgroundIndex) {this.backgroundIndex = backgroundIndex;}

		@Override
		public void onClick(final View v) {
			if (v != checkedBackgroundButton) {
				checkedBackgroundButton = v;
				checkView(backgroundButtons, backgroundIndex);
				settingsState.backgroundResIndex = backgroundIndex;
			}
		}
	}
	
	/**
	 * Supplies the concrete fragment to the generic ToolbarFragment builder.
	 */
	public static class Builder extends ToolbarFragment.Builder<SettingsFragment> {

		@Override
		protected SettingsFragment createFragment() {
			return new SettingsFragment();
		}
	}
	

	/**
	 * Builds the settings screen with the toolbar back option enabled.
	 */
	public static SettingsFragment newInstance()
	{ 
		return new Builder()
				.withBack()
				.build();
	}
}
