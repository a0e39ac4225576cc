/*
 * Tests how ProcessorFragment delivers processor results to its host activity through
 * onActivityResult. Local-first processors deliver twice, deliveries made while the host is paused
 * collapse to the latest one per request, and each failure shows its own toast. Recorder is a bare
 * host that logs every delivery. setUp attaches the fragment and idles so it is added before any
 * execute call.
 */
package com.bi.giantlm;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.bi.giantlm.activity.MainActivity;
import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.CityGetProcessor;
import com.bi.giantlm.content.LoginProcessor;
import com.bi.giantlm.content.PasswordSetProcessor;
import com.bi.giantlm.content.Processor;
import com.bi.giantlm.content.PromoGetProcessor;
import com.bi.giantlm.content.UserAddProcessor;
import com.bi.giantlm.content.UserGetProcessor;
import com.bi.giantlm.content.model.User;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProcessorFragmentTest {
	/** Records each delivery as "request:result:fromLocal". */
	public static class Recorder extends FragmentActivity implements ProcessorFragment.Adapter {
		final List<String> results = new ArrayList<>();

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			results.add(requestCode + ":" + resultCode + ":" + data.getBooleanExtra(ProcessorFragment.EXTRA_IS_FROM_LOCAL, false));
		}
	}

	private ActivityController<Recorder> controller;
	private Recorder a;

	@Before
	public void setUp() throws Exception {
		Host.start();
		controller = Robolectric.buildActivity(Recorder.class).setup();
		a = controller.get();
		ProcessorFragment.get(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs a processor as request 1, settles, and returns only the newest delivery.
	 */
	private String run(Processor p) throws Exception {
		ProcessorFragment.get(a).execute(1, p);
		Host.settle();
		return a.results.get(a.results.size() - 1);
	}

	@Test
	public void localFirstDeliversTwiceOthersOnce() throws Exception {
		// PromoGetProcessor delivers its stored result at once, before any settle, with result
		// code -1, which is RESULT_OK, and from-local true. Its server result follows later, while
		// CityGetProcessor delivers only once.
		ProcessorFragment.get(a).execute(1, new PromoGetProcessor(a, 3));
		assertEquals(Collections.singletonList("1:-1:true"), a.results);
		Host.settle();
		ProcessorFragment.get(a).execute(2, new CityGetProcessor(a));
		Host.settle();
		assertEquals(List.of("1:-1:true", "1:-1:false", "2:-1:false"), a.results);
	}

	@Test
	public void whilePausedOnlyTheLatestResultPerProcessorIsDeliveredOnResume() throws Exception {
		// Deliveries made while paused are held back. On resume each request gets a single
		// delivery from the server, and request 1's earlier local delivery is dropped.
		controller.pause();
		ProcessorFragment.get(a).execute(1, new PromoGetProcessor(a, 3));
		ProcessorFragment.get(a).execute(2, new CityGetProcessor(a));
		Host.settle();
		assertEquals(0, a.results.size());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("1:-1:false", "2:-1:false"), a.results);
	}

	@Test
	public void errorMessagesPerStatusAndProcessor() throws Exception {
		// Result code 2 comes with the login and registration refusals and the lost session; code
		// 1 comes with the failed reset and the connection failure.
		assertEquals("1:2:false", run(new LoginProcessor(a, "nobody", "x")));
		assertEquals("Username atau password yang Anda masukkan salah", ShadowToast.getTextOfLatestToast());
		HashMap<String, String> taken = new HashMap<>();
		taken.put("username", "taken" + System.nanoTime());
		// server.answer makes register.php refuse this username. The nanoTime suffix keeps the
		// name unique across tests that share the server.
		Host.server.answer("register.php", taken);
		User u = new User();
		u.setUsername(taken.get("username"));
		assertEquals("1:2:false", run(new UserAddProcessor(a, u, "x")));
		assertEquals("Username atau password tidak dapat digunakan", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		// any other 401: the session is gone, back to the main screen
		assertEquals("1:2:false", run(new UserGetProcessor(a)));
		assertEquals("Anda telah login pada device lain", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		assertEquals("1:1:false", run(new PasswordSetProcessor(a, "nobody@mail.example")));
		assertEquals("Gagal", ShadowToast.getTextOfLatestToast());
		run(new Processor(a, "POST", "no_such.php"));
		assertEquals("Gagal memproses data", ShadowToast.getTextOfLatestToast());
		// The anonymous subclass sets query in an instance initializer, sending a non-numeric
		// offset that produces the server-error toast.
		run(new Processor(a, "GET", 1, "news/extra") {{ query = Collections.singletonMap("offset", "x"); }});
		assertEquals("Terjadi kesalahan pada server, cobalah beberapa saat lagi", ShadowToast.getTextOfLatestToast());

		String root = Processor.SERVICE_ROOTS[0];
		// Binding to port 0 takes a free loopback port, and the socket closes when the try block
		// ends, so that address then refuses connections. The processor is built while root 0
		// points there, and root 0 is restored before running, so the test depends on the
		// processor keeping the address it read at construction.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Processor.SERVICE_ROOTS[0] = "http://" + s.getInetAddress().getHostAddress() + ":" + s.getLocalPort() + "/";
		}
		Processor down = new CityGetProcessor(a);
		Processor.SERVICE_ROOTS[0] = root;
		assertEquals("1:1:false", run(down));
		assertEquals("Gagal melakukan koneksi internet", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
