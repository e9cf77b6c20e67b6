/*
 * Base class for background tasks that belong to a mailbox fragment and can be detached from it
 * and attached again. The fragment field is transient, so serializing the task never carries the
 * fragment with it. Before the task runs, it registers itself with its fragment. When it finishes,
 * it passes the result to onComplete and unregisters, but only if a fragment is attached at that
 * moment.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailbox.content.Detachable;

public abstract class AsyncTaskDetachable<Params, Progress, Result, T extends BaseMailboxFragment> extends AsyncTask<Params, Progress, Result> implements Serializable, Detachable<T>
{
	private static final long serialVersionUID = 1230020622746984536L;
	private transient T attachedFragment;

	public AsyncTaskDetachable(T fragment)
	{
		onAttach(fragment);
	}

	@Override
	public void onAttach(T attachedFragment)
	{
		this.attachedFragment = attachedFragment;
	}

	@Override
	public void onDetach()
	{
		attachedFragment = null;
	}

	@Override
	protected void onPreExecute()
	{
		// A fragment must be attached when the task starts, because getFragment() is dereferenced
		// here without a null check.
		getFragment().addDetachable(this);
	}

	@Override
	protected final void onPostExecute(Result result)
	{
		// If the task was detached and never reattached, the result is dropped and onComplete is
		// not called.
		T fragment = getFragment();
		if(fragment != null)
		{
			onComplete(fragment, result);
			fragment.removeDetachable(this);
		}
	}

	protected abstract void onComplete(@NonNull T fragment, Result result);

	protected T getFragment()
	{
		return attachedFragment;
	}

	@Override
	public final boolean isEmpty()
	{
		return attachedFragment == null;
	}

}
