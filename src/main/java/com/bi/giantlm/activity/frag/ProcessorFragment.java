/*
 * Runs Processor jobs one at a time on a shared single-thread TaskExecutor, turns each outcome
 * into a result code, and hands it to a target through onActivityResult. The target is a fragment
 * found by id, else by tag, else the host activity cast to Adapter. The fragment is retained, and
 * results that arrive while it is paused are queued (one per Processor) and flushed on resume.
 * Local-first processors get an early RESULT_OK flagged as local before the background run. Non-OK
 * results show a toast, and unauthorized ones also reopen MainActivity.
 */
package com.bi.giantlm.activity.frag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.bi.giantlm.activity.AbstractActivity;
import com.bi.giantlm.activity.MainActivity;
import com.bi.giantlm.content.LoginProcessor;
import com.bi.giantlm.content.PasswordSetProcessor;
import com.bi.giantlm.content.Processor;
import com.bi.giantlm.content.UserAddProcessor;
import com.bi.util.TaskExecutor;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executors;

public class ProcessorFragment extends Fragment
{
	/**
	 * Key put in the processor's result extras: true for the early local-first delivery, false for
	 * the background result.
	 */
	public static final String EXTRA_IS_FROM_LOCAL = ".ProcessorFragment.IS_FROM_LOCAL";
	
	public static final int RESULT_OK = Activity.RESULT_OK;
	/**
	 * Unknown error
	 */
	public static final int RESULT_OTHER_ERROR = 1;
	/**
	 * 401 error
	 */
	public static final int RESULT_UNAUTHORIZED = 2;

	public interface Adapter
	{
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Static and created lazily, so every instance shares one single-thread queue, and processors
	 * run one after another in submission order.
	 */
	private static TaskExecutor executor;

	private static final String DEFAULT_TAG = ProcessorFragment.class.getName();

	public static TaskExecutor getExecutor()
	{
		if (executor == null)
			executor = new TaskExecutor(Executors.newSingleThreadExecutor());
		
		return executor;
	}
	
	{
		// The instance initializer makes sure the static executor exists before execute() uses the
		// field directly.
		getExecutor();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps the ready flag and pending queue, so background jobs still
		// reach this same object after a configuration change.
		this.setRetainInstance(true);
	}

	/**
	 * True only between onResume and onPause; while false, results are queued instead of
	 * delivered.
	 */
	private boolean ready;
	private Queue<ResultWrapper> resultQueue = new LinkedList<ResultWrapper>();

	/**
	 * Looks first in the activity's cached reference, then the fragment manager by tag, and only
	 * then adds a new fragment. The transaction commit is scheduled rather than immediate, so the
	 * new fragment is also cached on AbstractActivity.
	 */
	public static ProcessorFragment get(FragmentActivity activity)
	{
		ProcessorFragment f = null;
		if (activity instanceof AbstractActivity)
		{
			f = ((AbstractActivity) activity).getProcessorFragment();
		}

		if (f == null)
		{
			f = (ProcessorFragment) activity.getSupportFragmentManager().findFragmentByTag(DEFAULT_TAG);

			if (f == null)
			{
				f = new ProcessorFragment();
				activity.getSupportFragmentManager().beginTransaction()
												    .add(f, DEFAULT_TAG)
												    .commit();
				if (activity instanceof AbstractActivity)
				{
					((AbstractActivity) activity).setProcessorFragment(f);
				}
			}
		}

		return f;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.ready = true;
		notifyResultsFromQueue();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		this.ready = false;
	}

	public void execute(final int requestCode, final Processor p)
	{
		execute(requestCode, p, 0, null);
	}

	public void execute(final int requestCode, final Processor p, final String fragmentTag)
	{
		execute(requestCode, p, 0, fragmentTag);
	}

	/**
	 * A nonzero fragmentId wins over fragmentTag; with id 0 and a null tag, the host activity must
	 * implement Adapter.
	 */
	public void execute(final int requestCode, final Processor p, final int fragmentId, final String fragmentTag)
	{
		// A local-first processor is reported as successful at once, then still runs in the
		// background and reports again.
		if (p.isUsingLocalFirst())
		{
			p.getResultExtra().putBoolean(EXTRA_IS_FROM_LOCAL, true);
			notifyResult(new ResultWrapper(requestCode, RESULT_OK, fragmentId, fragmentTag, p));
		}

		executor.execute(executor.new Process<Void, Boolean>()
		{
			@Override
			public Boolean getInBackground()
			{
				return p.execute();
			}

			@Override
			public void onProgressUpdate(Void unused)
			{
			}

			@Override
			public void onPostExecute(Boolean result)
			{
				// Map the outcome to a RESULT_ code
				int code = RESULT_OTHER_ERROR;
				if (result)
				{
					code = RESULT_OK;
				}
				else if (p.getResponseCode() == 401)
				{
					// 401 status
					code = RESULT_UNAUTHORIZED;
				}

				ResultWrapper wrapper = new ResultWrapper(requestCode, code, fragmentId, fragmentTag, p);
				// This is set before delivery, and notifyResultNow copies the extras into the
				// Intent then, so the receiver sees false.
				p.getResultExtra().putBoolean(EXTRA_IS_FROM_LOCAL, false);
				
				notifyResult(wrapper);
			}
		});
	}

	private void displayErrorMessage(Processor p)
	{
		final Exception error = p.getError();
		final int responseCode = p.getResponseCode();
		String text;
		
		// Network exceptions are checked before response codes, so they decide the message
		// whatever the code is.
		if (		error instanceof SocketException 
				||	error instanceof SocketTimeoutException
				||  error instanceof UnknownHostException)
		{
			text = "Gagal melakukan koneksi internet";
		}
		else if (responseCode == 401)
		{
			if (p instanceof LoginProcessor)
			{
				text = "Username atau password yang Anda masukkan salah";
			}
			else if (p instanceof UserAddProcessor)
			{
				text = "Username atau password tidak dapat digunakan";
			}
			else
			{
				text = "Anda telah login pada device lain";
			}
		}
		else if (responseCode == 500)
		{
			text = "Terjadi kesalahan pada server, cobalah beberapa saat lagi";
		}
		else if (responseCode == 404)
		{
			if (p instanceof PasswordSetProcessor)
			{
				text = "Gagal";
			}
			else
			{
				text = "Gagal memproses data";
			}
		}
		else
		{
			text = "Gagal memproses data";
		}
		
		Toast toast = Toast.makeText(this.getActivity(), text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void notifyResult(ResultWrapper wrapper)
	{
		// Matching is by Processor identity: a queued local-first result is dropped when its
		// background result arrives, and the newer one goes to the end of the queue.
		if (!ready)
		{
			// Keep only the latest pending result per processor
			Iterator<ResultWrapper> iter = resultQueue.iterator();

			while (iter.hasNext())
			{
				ResultWrapper wrap = iter.next();
				if (wrap.processor == wrapper.processor)
				{
					iter.remove();
					break;
				}
			}

			resultQueue.offer(wrapper);
			return;
		}

		notifyResultNow(wrapper);
	}

	private void notifyResultNow(ResultWrapper wrapper)
	{
		// Requires the fragment to be attached, since it uses getActivity() for lookup and for the
		// Adapter fallback.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Intent data = new Intent().putExtras(wrapper.processor.getResultExtra());
		
		if (wrapper.fragmentId != 0)
		{
			Fragment f = fm.findFragmentById(wrapper.fragmentId);
			if (f != null)
				f.onActivityResult(wrapper.requestCode, wrapper.resultCode, data);
			else 
			{
				Log.e(ProcessorFragment.class.getSimpleName(), "Could not find fragment whose ID " + wrapper.fragmentId);
			}
		}
		else if (wrapper.fragmentTag != null)
		{
			Fragment f = fm.findFragmentByTag(wrapper.fragmentTag);
			if (f != null)
				f.onActivityResult(wrapper.requestCode, wrapper.resultCode, data);
			else
			{
				Log.e(ProcessorFragment.class.getSimpleName(), "Could not find fragment whose tag " + wrapper.fragmentTag);
			}
		}
		else
		{
			((Adapter) this.getActivity()).onActivityResult(wrapper.requestCode, 
															  wrapper.resultCode, 
															  data);
		}
		
		// After the target is notified, an unauthorized result restarts MainActivity with
		// CLEAR_TOP unless the processor reports it has handled logout itself.
		if (wrapper.resultCode == RESULT_UNAUTHORIZED && !wrapper.processor.isLogoutHandled())
		{
			// Unauthorized: go back to the main screen
			startActivity(new Intent(this.getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		
		// Any non-OK code, including unauthorized, also shows an error toast.
		if (wrapper.resultCode != RESULT_OK)
		{
			displayErrorMessage(wrapper.processor);
		}
	}

	private void notifyResultsFromQueue()
	{
		// Drains every queued result in FIFO order on the UI thread.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				while (true)
				{
					ResultWrapper wrapper = resultQueue.poll();

					if (wrapper == null)
						break;
					
					notifyResultNow(wrapper);
				}
			}
		});
	}

	/**
	 * Immutable record of one pending delivery: its target, its codes and the processor whose
	 * extras become the Intent data.
	 */
	private static class ResultWrapper
	{
		private final int requestCode, resultCode;
		private final int fragmentId;
		private final String fragmentTag;
		private final Processor processor;
	
		public ResultWrapper(final int requestCode, final int resultCode, final int fragmentId, final String fragmentTag, final Processor processor)
		{
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.fragmentId = fragmentId;
			this.fragmentTag = fragmentTag;
			this.processor = processor;
		}
	}
}
