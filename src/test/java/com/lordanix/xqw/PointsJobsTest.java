/*
 * Exercises the points and prizes screens against the server store, with the server's clock fixed
 * and user 1001 signed in before every test. Each test opens a screen, follows what it starts with
 * next, which consumes the started intent and builds that activity, and waits with Backend.waitFor
 * for the asynchronous loads. Views are then read through text, shown and the list helpers, and
 * the store through user. The package-visible static helpers are shared with other tests in the
 * package.
 */
package com.lordanix.xqw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

/** The points and prizes jobs, each from the personal centre (or the screen that opens it) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PointsJobsTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		// A fixed server clock makes the times written into records and orders predictable.
		server.setNow("20261215093000");
		Backend.signIn(server, "1001");
	}

	@Test
	public void aFaceValueTappedSpendsCreditAndShowsInTheExchangeRecords() {
		PersonalCenterActivity centre = centre();
		click(centre, "话费兑换");
		FeeExchangeActivity a = next(centre, FeeExchangeActivity.class);
		Backend.waitFor("the face values", () -> shown(a, R.id.body));
		assertEquals(4, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
		// Balances follow the face values in order: position 1 takes the calls balance from 20 to
		// 15, so it is 5.
		tapFaceValue(a, 1);
		Backend.waitFor("the exchange", () -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("15", user(server, "1001", "calls"));

		click(a, "兑换记录");
		CommonListActivity records = next(a, CommonListActivity.class);
		Backend.waitFor("the records", () -> !shown(records, R.id.wait));
		assertEquals("兑换记录", text(records, R.id.headpic));
		// The new exchange comes first, ahead of the records already in the store.
		assertEquals(3, rows(records));
		assertEquals("2026-12-15 09:30 兑换了 5元话费", row(records, 0));
	}

	@Test
	public void theFeeTabShowsTheNewBalanceAfterAnExchange() {
		PersonalCenterActivity centre = centre();
		click(centre, "积分兑奖");
		FeeIntegralExchangeActivity a = next(centre, FeeIntegralExchangeActivity.class);
		Backend.waitFor("the balances", () -> shown(a, R.id.fee_exchange_new_linearLayout));
		// The starting balances are 20 for calls and 500 points.
		assertEquals("20", text(a, R.id.fee_user_bill_info_name));
		assertEquals("500", text(a, R.id.fee_user_integral_info));
		tapFaceValue(a, 0);
		// Position 0 takes 2 from the balance: 20 - 2 = 18.
		Backend.waitFor("the new balance", () -> "18".equals(text(a, R.id.fee_user_bill_info_name)));
		assertTrue(shown(a, R.id.fee_exchange_new_linearLayout));
		assertEquals("18", user(server, "1001", "calls"));
	}

	@Test
	public void aPrizeOrderedForPointsGoesToASavedAddress() {
		// Built directly, without the personal centre, since the test starts on this screen.
		FeeIntegralExchangeActivity a = Robolectric.buildActivity(FeeIntegralExchangeActivity.class).setup().get();
		Backend.waitFor("the fee tab", () -> shown(a, R.id.fee_exchange_new_linearLayout));
		// Switches from the fee tab to the prize tab.
		a.findViewById(R.id.info_exchange_integral).performClick();
		Backend.waitFor("the prizes", () -> shown(a, R.id.integral_exchange_new_linearLayout));
		GridView grid = a.findViewById(R.id.album_gridView);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("500", text(a, R.id.integral_user_integral_info));
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

		PrizeDetailsActivity details = next(a, PrizeDetailsActivity.class);
		Backend.waitFor("the prize", () -> shown(details, R.id.body));
		assertEquals("保温杯", text(details, R.id.prize_name));
		assertEquals("200", text(details, R.id.prize_price));
		assertEquals("5", text(details, R.id.prize_number_info));
		assertEquals("500", text(details, R.id.user_bill_integral_info_name));
		details.findViewById(R.id.album_integral_info_pic).performClick();
		NewTouchPicActivity picture = next(details, NewTouchPicActivity.class);
		// The picture view gets the prize picture's full server URL as picurl.
		assertEquals(server.url("/pic/prize_cup.png"), picture.getIntent().getStringExtra("picurl"));
		details.findViewById(R.id.bill_exchange_btn).performClick();

		PrizesSubmitOrdersActivity order = next(details, PrizesSubmitOrdersActivity.class);
		Backend.waitFor("the addresses", () -> shown(order, R.id.body));
		assertEquals("保温杯", text(order, R.id.prize_name));
		assertEquals("200", text(order, R.id.deduction_integral));
		// The order shows the server's fixed clock exactly as the server sent it, unformatted.
		assertEquals("20261215093000", text(order, R.id.exchange_time));
		ListView addresses = order.findViewById(R.id.address_listView);
		assertEquals(1, addresses.getAdapter().getCount());
		View first = addresses.getAdapter().getView(0, null, addresses);
		assertEquals("北京市海淀区中关村大街1号\n张三(收)  电话：13812345678",
				((TextView) first.findViewById(R.id.old_address_textview)).getText().toString());
		// Picking the only saved address selects it for the order.
		addresses.performItemClick(first, 0, 0);
		order.findViewById(R.id.submit_orders).performClick();
		Backend.waitFor("the answer", () -> dialogMessage() != null);
		assertEquals("兑换成功，扣除200积分，保温杯将寄往北京市海淀区中关村大街1号", dialogMessage());
		// 500 points less the 200 price leave 300, and the prize's stock drops from 5 to 4.
		assertEquals("300", user(server, "1001", "jf"));
		assertEquals("4", server.store.find("prizes", "id", "201").get("num").getAsString());

		// The dialog's OK opens the exchange screen again, which reloads and shows the new points.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		FeeIntegralExchangeActivity back = next(order, FeeIntegralExchangeActivity.class);
		Backend.waitFor("the balances", () -> shown(back, R.id.fee_exchange_new_linearLayout));
		assertEquals("300", text(back, R.id.fee_user_integral_info));
	}

	@Test
	public void awardRecordsComeTenAPage() {
		PersonalCenterActivity centre = centre();
		click(centre, "中奖记录");
		CommonListActivity records = next(centre, CommonListActivity.class);
		Backend.waitFor("the records", () -> !shown(records, R.id.wait));
		assertEquals("中奖记录", text(records, R.id.headpic));
		assertEquals(10, rows(records));
		assertEquals("2026-12-11 09:30 参与了 \"" + title("105") + "\" 获得了 "
				+ server.store.find("subjects", "id", "105").get("jf").getAsString() + "积分", row(records, 0));
		ListView list = records.findViewById(R.id.commonlist);
		// Position 10 is just past the ten wrapped rows, so it is the footer view the list adds.
		View footer = list.getAdapter().getView(10, null, list);
		assertEquals("更多", ((TextView) footer.findViewById(R.id.foottext)).getText().toString());
		footer.performClick();
		// The second page adds three rows, 13 in all, and the footer then reports everything
		// loaded.
		Backend.waitFor("the second page", () -> rows(records) == 13);
		assertEquals("2026-11-01 08:11 参与了 \"摇一摇签到\" 获得了 5积分", row(records, 12));
		assertEquals("已全部加载", ((TextView) footer.findViewById(R.id.foottext)).getText().toString());
	}

	@Test
	public void theRulesOpenFromBothExchangeScreens() {
		FeeExchangeActivity fee = Robolectric.buildActivity(FeeExchangeActivity.class).setup().get();
		Backend.waitFor("the face values", () -> shown(fee, R.id.body));
		click(fee, "查看规则");
		assertTrue(text(next(fee, FeeExchangeRuleActivity.class), R.id.rule).contains("话费按 2元、5元、10元、20元 面值兑换"));

		FeeIntegralExchangeActivity both = Robolectric.buildActivity(FeeIntegralExchangeActivity.class).setup().get();
		Backend.waitFor("the fee tab", () -> shown(both, R.id.fee_exchange_new_linearLayout));
		both.findViewById(R.id.info_exchange_integral).performClick();
		Backend.waitFor("the prizes", () -> shown(both, R.id.integral_exchange_new_linearLayout));
		both.findViewById(R.id.integral_bill_exchange_btn).performClick();
		assertTrue(text(next(both, IntegralExchangeRuleActivity.class), R.id.rule).contains("积分不足或奖品已兑完时不能兑换"));
	}

	@Test
	public void aShakeChecksInOnceADay() {
		// The accelerometer is added before the screen is built so the screen finds one to listen
		// to.
		ShadowSensorManager sensors = shadowOf(
				(SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		PersonalCenterActivity centre = centre();
		centre.findViewById(R.id.activity_sign).performClick();
		YaoYaoActivity y = next(centre, YaoYaoActivity.class);
		Backend.waitFor("the check-in state", () -> !shown(y, R.id.wait));
		assertEquals("今日未签到", text(y, R.id.qd));
		assertEquals("500", text(y, R.id.jfen));

		// A single event with these values is what starts the check-in here.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 25, 15, 9.8f }).build());
		Backend.waitFor("the prize", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog prize = ShadowDialog.getLatestDialog();
		assertEquals("人品不错哦,获得5积分", ((TextView) prize.findViewById(R.id.title1)).getText().toString());
		// The shake adds 5 points to 500, both on screen and in the store.
		assertEquals("505", text(y, R.id.jfen));
		assertEquals("本月签到 1 天", text(y, R.id.qd));
		assertEquals("505", user(server, "1001", "jf"));

		prize.findViewById(R.id.cancelBtn).performClick();
		// Lets a second of posted work run before the second shake.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 25, 15, 9.8f }).build());
		// Waits for a new dialog, different from the prize dialog, so the second answer isn't
		// confused with the first.
		Backend.waitFor("the answer", () -> ShadowDialog.getLatestDialog() != prize && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("今日已签到！", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		// A second check-in on the same day changes neither the points nor the month count.
		assertEquals("505", user(server, "1001", "jf"));
		assertEquals("本月签到 1 天", text(y, R.id.qd));
	}

	// ---- helpers, also used by PointsRulesTest

	static PersonalCenterActivity centre() {
		return Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
	}

	/** The screen that the activity opened last, built and shown. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the intent, so calling this twice expects two started screens.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen opened", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks the view that shows the text, or the row around it that takes the click. */
	static void click(Activity a, String label) {
		View v = Backend.withText(a.getWindow().getDecorView(), label);
		assertNotNull(label, v);
		// Climbs to the first view with a click listener, unlike MoreActivityTest.clickText, which
		// stops at the first clickable one.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	/** Taps the page of the face value at the position in the exchange pager. */
	static void tapFaceValue(FragmentActivity a, int position) {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(position, false);
		// Idling the looper lets the pager create and attach the page's fragment before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The tag has the form FragmentPagerAdapter gives its pages, "android:switcher:" plus the
		// pager id and the position.
		Fragment page = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		((ViewGroup) page.getView()).getChildAt(0).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String user(StubServer server, String id, String field) {
		return server.store.find("users", "id", id).get(field).getAsString();
	}

	/** The message of the one-button dialog on screen, or null. */
	static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when there is no dialog, when it isn't showing, or when it has no dialog_message
		// view.
		TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.dialog_message);
		return message == null ? null : message.getText().toString();
	}

	private static int rows(CommonListActivity a) {
		// Counts only the wrapped rows, leaving out the header and footer that the
		// HeaderViewListAdapter adds.
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.commonlist)).getAdapter()).getWrappedAdapter().getCount();
	}

	private static String row(CommonListActivity a, int i) {
		ListView list = a.findViewById(R.id.commonlist);
		// Reads the desc text of the row at position i as the list would draw it.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.desc)).getText().toString();
	}

	private String title(String subjectId) {
		// The title lives in the nested survey object, not on the subject itself.
		return server.store.find("subjects", "id", subjectId).getAsJsonObject("survey").get("title").getAsString();
	}
}
