package com.daltavex.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.daltavex.sns.activity.BrowingActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.db.ShangquanhistoryService;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Browsing history (BrowingActivity, XianBei mode), started by intent as the host would. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		// pointAt also clears the remark-name cache and starts tracking the top activity, so it
		// has to run before any activity starts.
		AppHost.pointAt(server.start());
	}

	/** A screen's background task still running would finish in the next test's looper, against this test's windows. */
	@After
	public void stopServer() throws Exception {
		// Settling comes before the server stops, so any request the app still makes reaches a
		// live server.
		AppHost.settle();
		server.stop();
	}

	/** Idles the main looper until the condition holds (fails after 15 s). */
	private static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			// The deadline is checked before each idle, so a condition that already holds never
			// fails, however late.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void browsingHistoryShowsViewedPosts() throws Exception {
		Activity login = AppHost.next(AppHost.launch(), 15000);
		((EditText) login.findViewById(R.id.account)).setText("13800000000");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		// Only waits until the login screen asks for its next screen; that screen is never
		// started, because the test opens the feed itself.
		until(() -> shadowOf(login).getNextStartedActivity() != null);

		// 商圈首页把第一页的前几条存进 shangquan 表
		final Activity feed = AppHost.start(new Intent(login, ShangquanActivity.class));
		// The feed has loaded once this post's summary is on screen.
		until(() -> AppHost.screen(feed).contains("新品发布会下周举行"));
		Map<String, String> viewed = null;
		// If several stored rows have this summary, the last one wins; if none does, viewed stays
		// null.
		for (Map<String, String> row : new ShangquanService(feed).getAllShangquan()) {
			if ("新品发布会下周举行".equals(row.get("summary"))) {
				viewed = row;
			}
		}
		// 点开一条时 ListViewAdapter 把这一行存进浏览记录
		Map map = JSON.parseObject(JSON.toJSONString(viewed), new TypeReference<Map>() {});
		// The row is saved as the raw Map that the fastjson round trip above produces.
		new ShangquanhistoryService(feed).saveShangquanhistory(map);

		final Activity history = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), BrowingActivity.class)
				.putExtra("fromVisitorLogsBtn", true));
		final LinearLayout rows = (LinearLayout) history.findViewById(R.id.content_lin);
		// One child means only the saved post was loaded; the feed's other stored posts were never
		// saved as viewed.
		until(() -> rows.getChildCount() == 1);
		String screen = AppHost.screen(history);
		assertTrue(screen, screen.contains("新品发布会下周举行") && screen.contains("演示科技有限公司"));
		assertFalse(screen, screen.contains("招聘销售经理"));

		rows.getChildAt(0).performClick();
		Intent opened = shadowOf(history).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());
		// The detail must open for the same message id as the row that was saved.
		assertEquals(viewed.get("msgId"), opened.getStringExtra("msgId"));
	}
}
