/*
 * Base activity that the app's screens extend. onCreate sets a shared layout holding a title bar
 * and a content container, and fills the public fields the other helpers read, so subclasses must
 * call super.onCreate first. Subclasses then add their content with addView and configure the
 * title bar with setTitle, setBackButton and setFuncButton. Back presses and the default back
 * button both go through goBack, which consults an optional OnBackListener. The toast, alert,
 * confirm and loading-dialog helpers post their work to the UI thread, and the loading dialog is
 * kept in a field between setLoaddingOn and setLoaddingOff.
 */
package com.lanbezo.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbezo.app.Count;
import com.lanbezo.app.R;
import com.lanbezo.sdk.User;

import java.lang.reflect.Field;

public class Base extends Activity {
	/**
	 * These public fields are set in onCreate and every helper below reads them, so they are null
	 * until super.onCreate has run.
	 */
	public Context context;
	public Resources resources;
	public Handler handler;
	public Toast toast;
	/**
	 * By default this is the window decor view. The addView, setFuncButton and setTitle overloads
	 * that take no view search it, and setRootView replaces it.
	 */
	public View root;
	public LayoutInflater layoutInflater;
	/**
	 * When set, goBack asks this listener first and finishes only if it returns true.
	 */
	private OnBackListener onBackListener = null;
	/**
	 * Held between setLoaddingOn and setLoaddingOff. A second setLoaddingOn overwrites the
	 * reference, so setLoaddingOff then dismisses only the newer dialog.
	 */
	Dialog loaddingDialog = null;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared layout holding the title bar and the activity_base_root container is set
		// first, because addView, setTitle and setTranslucent look views up in it.
		super.setContentView(R.layout.activity_base);
		resources = getResources();
		this.context = this;
		this.handler = new Handler();
		// One Toast is created with empty text and reused by popToast, which only changes its text
		// before showing it.
		this.toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		root = this.getWindow().getDecorView();
		User.init(this, true);
		layoutInflater = LayoutInflater.from(this);
		// This runs after the content view is set, so the title bar exists when setTranslucent
		// moves it below the status bar.
		setTranslucent(true, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with Count.kitOnPause in onPause.
		Count.kitOnResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Count.kitOnPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onBackPressed() {
		// Routed through goBack so that an OnBackListener can veto the hardware back key as well
		// as the title-bar button.
		goBack();
	}

	// ---- root view ----//
	public void addView(int resID) {
		// This searches the current root, so an earlier setRootView changes where the content
		// goes.
		addView(root, resID);
	}

	public void addView(View view, int resID) {
		// Looks for the activity_base_root container inside view and falls back to view itself
		// when it is a ViewGroup. The view passed in must be one or the other, because vg is used
		// below without a null check.
		ViewGroup vg = (ViewGroup) view
				.findViewById(R.id.activity_base_root);
		if (vg == null && view instanceof ViewGroup) {
			vg = (ViewGroup) view;
		}
		View vw = View.inflate(this, resID, null);
		// The new child copies the container's own layout params, so it takes the container's
		// width and height settings.
		vg.addView(vw, new ViewGroup.LayoutParams(vg.getLayoutParams()));
	}

	// ---- user ----//
	public User getCurrentUser() {
		return User.getCurrentUser();
	}

	public void login(final OnUserListener listener) {
		// A null user from the SDK callback is mapped to listener.logout. Otherwise the listener
		// receives User.getCurrentUser() rather than the callback argument. The listener must not
		// be null.
		User.login(context,
				resources.getString(R.string.LANBEZO_APPKEY), new User.LoginListener() {
					@Override
					public void run(User user) {
						if (user == null) {
							listener.logout();
						} else {
							listener.login(User.getCurrentUser());
						}
					}
				});
	}

	// ---- Style ----//
	public void setTranslucent(boolean statusBar, boolean navigationBar) {
		// Translucent window flags only exist from KitKat on, so older devices keep the default
		// bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				Window window = getWindow();
				if (statusBar) {
					// status bar height is read from the internal framework resources
					Class<?> c = Class.forName("com.android.internal.R$dimen");
					Object obj = c.newInstance();
					Field field = c.getField("status_bar_height");
					// The reflected field holds a resource id, which is parsed as an int, and its
					// pixel size is the status bar height. If any reflective step throws, the
					// catch below skips everything after it, including both window flags.
					int h = getResources().getDimensionPixelSize(
							Integer.parseInt(field.get(obj).toString()));
					window.setFlags(
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					// With a translucent status bar the content draws beneath it, so the title bar
					// gets a top margin equal to the bar's height. The cast requires the title
					// bar's parent to be a LinearLayout.
					if (h > 0) {
						View top = findViewById(R.id.activity_base_titlebar);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) top
								.getLayoutParams();
						lp.topMargin = h;
						top.setLayoutParams(lp);
					}
				}
				if (navigationBar) {
					window.setFlags(
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				}
			} catch (Exception e) {

			}
		}
	}

	// ---- title & menu ---- //
	public void setRootView(View view) {
		// Only later lookups that use root are affected; views that were already added stay where
		// they are.
		root = view;
	}

	public void setBackButton(OnClickListener listener) {
		ImageButton button = (ImageButton) findViewById(R.id.activity_base_titlebar_back);
		button.setVisibility(View.VISIBLE);
		// A null listener selects the default action, which is goBack.
		button.setOnClickListener(listener != null ? listener
				: new OnClickListener() {
					@Override
					public void onClick(View v) {
						goBack();
					}
				});
	}

	public void setFuncButton(int resID, OnClickListener listener) {
		setFuncButton(root, resID, listener);
	}

	public void setFuncButton(View view, int resID, OnClickListener listener) {
		setFuncButton(view, resources.getDrawable(resID), listener);
	}

	public void setFuncButton(Drawable drawable, OnClickListener listener) {
		setFuncButton(root, drawable, listener);
	}

	public void setFuncButton(View view, Drawable drawable,
			OnClickListener listener) {
		ImageButton button = (ImageButton) view
				.findViewById(R.id.activity_base_titlebar_func_a);
		// There are two function slots. The first call fills func_a, and every later call fills
		// func_b, replacing its icon and listener each time.
		if (button.getVisibility() == View.VISIBLE) {
			button = (ImageButton) view
					.findViewById(R.id.activity_base_titlebar_func_b);
		}
		button.setOnClickListener(listener);
		button.setImageDrawable(drawable);
		button.setVisibility(View.VISIBLE);
	}

	public void setSearchButton() {
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Search.launch(context);
			}
		};

		setFuncButton(R.drawable.activity_base_titlebar_search, listener);
	}

	public void setTitle(String title) {
		this.setTitle(title, true);
	}

	public void setTitle(String title, boolean left) {
		this.setTitle(root, title, left);
	}

	public void setTitle(View view, String title, boolean left) {
		// Showing a title hides the tab strip in the title bar, so the title and the tabs are
		// never visible together.
		view.findViewById(R.id.activity_base_titlebar).setVisibility(
				View.VISIBLE);
		view.findViewById(R.id.activity_base_titlebar_tab).setVisibility(
				View.GONE);

		if (title == null) {
			title = "";
		}
		TextView leftview = (TextView) view
				.findViewById(R.id.activity_base_titlebar_title_left);
		TextView centerview = (TextView) view
				.findViewById(R.id.activity_base_titlebar_title_center);
		// If either text view is missing, the title bar stays visible but its text is left
		// unchanged.
		if (leftview == null || centerview == null) {
			return;
		}
		leftview.setVisibility(View.GONE);
		centerview.setVisibility(View.GONE);

		// Both views are hidden first, so exactly one of them, left or center, shows the title.
		TextView textview = left ? leftview : centerview;
		textview.setText(title);
		textview.setVisibility(View.VISIBLE);
	}

	/**
	 * Return true to let goBack finish the activity, or false to keep it open.
	 */
	public static interface OnBackListener {
		public boolean onBack(Base activity);
	}

	public void setOnBackListener(OnBackListener listener) {
		onBackListener = listener;
	}

	protected void goBack() {
		// With no listener the activity always finishes.
		if (onBackListener == null || onBackListener.onBack(this)) {
			finish();
			System.gc();
		}
	}

	// ---- alert or pop ---- //
	public void popToast(final String t) {
		// Posted to the UI thread so that worker threads can call this method.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toast.setText(t);
				toast.show();
			}
		});
	}

	public void popAlertDialog(final String title, final String message,
			final AlertDialogResult callback) {
		// An empty okBtn keeps the button text from the layout.
		popAlertDialog(title, message, "", callback);
	}

	public void popAlertDialog(final String title, final String message,
			final String okBtn, final AlertDialogResult callback) {

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final DialogView dialog = new DialogView(Base.this,
						R.style.dialog, R.layout.dialog_alert);
				// show() comes first because DialogView inflates its layout in onCreate, which
				// runs on the first show. Until then findViewById finds none of these views.
				dialog.show();
				dialog.setCancelable(false);
				TextView view = (TextView) dialog
						.findViewById(R.id.dialog_alert_title);
				view.setText(title);

				view = (TextView) dialog.findViewById(R.id.dialog_alert_message);
				view.setText(message);

				view = (TextView) dialog.findViewById(R.id.dialog_alert_ok);
				if (!okBtn.equals(""))
					view.setText(okBtn);

				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A callback that returns false keeps the dialog open. With a null
						// callback the button simply closes it.
						if (callback == null || callback.callback())
							dialog.dismiss();
					}
				});
			}
		});
	}

	public void popConfirmDialog(final String title, final String message,
			final ConfirmDialogResult callback) {
		// Empty button labels keep the texts from the layout.
		popConfirmDialog(title, message, "", "", callback);
	}

	public void popConfirmDialog(final String title, final String message,
			final String yesBtn, final String noBtn,
			final ConfirmDialogResult callback) {

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final DialogView dialog = new DialogView(Base.this,
						R.style.dialog, R.layout.dialog_confirm);
				dialog.show();
				dialog.setCancelable(false);

				TextView view = (TextView) dialog
						.findViewById(R.id.dialog_confirm_title);
				view.setText(title);

				view = (TextView) dialog.findViewById(R.id.dialog_confirm_message);
				view.setText(message);

				// Click handlers are attached only when a callback is given; without one, both
				// buttons are left with no click listener.
				if (callback != null) {

					view = (TextView) dialog.findViewById(R.id.dialog_confirm_yes);
					if (!yesBtn.equals(""))
						view.setText(yesBtn);
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The callback receives true for yes and false for no, and returning
							// false keeps the dialog open.
							if (callback == null || callback.callback(true))
								dialog.dismiss();
						}
					});

					view = (TextView) dialog.findViewById(R.id.dialog_confirm_no);
					if (!noBtn.equals(""))
						view.setText(noBtn);
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (callback == null || callback.callback(false))
								dialog.dismiss();
						}
					});
				}
			}
		});
	}

	/**
	 * A Dialog that inflates the given layout resource in onCreate, which runs on the first show,
	 * so callers must call show before looking up its views.
	 */
	class DialogView extends Dialog {
		Context context;
		int resID;

		@SuppressWarnings("unused")
		private DialogView(Context context) {
			super(context);
			this.context = context;
		}

		public DialogView(Context context, int theme, int resID) {
			super(context, theme);
			this.context = context;
			this.resID = resID;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(resID);
		}
	}

	public static interface AlertDialogResult {
		public boolean callback();
	}

	public static interface ConfirmDialogResult {
		public boolean callback(boolean ok);
	}

	public static interface OnLoaddingCancelListener {
		public void cancel();
	}

	public interface OnUserListener {
		void login(User user);

		void logout();
	}

	/**
	 * The dialog is cancellable, and when it is cancelled the optional listener's cancel is
	 * called. setLoaddingOff is the other way to close it.
	 */
	public void setLoaddingOn(final OnLoaddingCancelListener listener) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loaddingDialog = new DialogView(Base.this, R.style.dialog,
						R.layout.dialog_loadding);
				loaddingDialog.show();
				loaddingDialog.setCancelable(true);
				if (listener != null) {
					loaddingDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									listener.cancel();
								}
							});
				}
			}
		});
	}

	public void setLoaddingOff() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check makes repeated calls do nothing. Clearing the field means the
				// next setLoaddingOn starts with a fresh reference.
				if (loaddingDialog != null) {
					loaddingDialog.dismiss();
					loaddingDialog = null;
				}
			}
		});
	}
}
