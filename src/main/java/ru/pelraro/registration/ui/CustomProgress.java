/*
 * A progress dialog whose single text line follows progress steps: the serializable Listener
 * weakly holds the dialog and passes each step's string resource, which the dialog posts to its
 * constructing thread and shows only while visible.
 */
package ru.pelraro.registration.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import ru.pelraro.resources.R;
import ru.pelraro.auth.request.ProgressStep;
import ru.pelraro.mailbox.cmd.ProgressObserver;

public class CustomProgress extends Dialog {

	private View mView;
	private TextView mText;
	private final Handler mHandler;

	public CustomProgress(Context context) {
		super(context, R.style.CustomProgressDialog);
		mView = ((LayoutInflater)getContext().getSystemService("layout_inflater")).inflate(R.layout.custom_progress, null);
		mText = (TextView)mView.findViewById(R.id.progress_text);
		setContentView(mView);
		// The Handler uses the constructing thread's Looper, so updates run there whichever thread
		// reports progress.
		mHandler = new Handler();
	}

	public TextView getTextView() {
		return mText;
	}

	void postUpdateText(final int msgId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Posted updates may run after dismissal; skipping them then leaves a hidden
				// dialog untouched.
				if (isShowing()) {
					getTextView().setText(msgId);
				}
			}
		});
	}

	public static class Listener implements Serializable, ProgressObserver<ProgressStep> {

		// The dialog itself is not serialized; it is only weakly referenced
		private transient WeakReference<CustomProgress> mDialogRef;

		private static final long serialVersionUID = -4256539216522042884L;

		public Listener(CustomProgress dialog) {
			mDialogRef = new WeakReference<CustomProgress>(dialog);
		}

		@Override
		public void updateProgress(ProgressStep step) {
			// After deserialization the transient reference is null, and a collected dialog yields
			// null too; either way the step is dropped.
			CustomProgress dialog = mDialogRef != null ? mDialogRef.get() : null;
			if (dialog != null) {
				dialog.postUpdateText(step.getStrRes());
			}
		}
	}
}
