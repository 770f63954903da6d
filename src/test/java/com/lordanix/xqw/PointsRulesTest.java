/*
 * Checks the rules the app and server keep when points are spent, through the prize order screen,
 * the prize details screen and the phone credit screen. Each test signs a seeded user into the
 * server started in setUp and drives the screen with clicks and typed text. It then reads the
 * server's store to prove what was or wasn't changed. Checks the screen makes on its own come back
 * as toasts through submit; server refusals come as the dialog or toast that follows a request.
 */
package com.lordanix.xqw;

import static com.lordanix.xqw.PointsJobsTest.dialogMessage;
import static com.lordanix.xqw.PointsJobsTest.shown;
import static com.lordanix.xqw.PointsJobsTest.tapFaceValue;
import static com.lordanix.xqw.PointsJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The rules the points jobs rest on: the address checks of an order, and what the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class PointsRulesTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		// Pins the server's clock, because order passes server.now() to the screen as nowTime and
		// the order's time must be the same on every run.
		server.setNow("20261215093000");
	}

	@Test
	public void anOrderNeedsOneAddressFilledInWithinItsLimitsAndANewOneIsKept() {
		Backend.signIn(server, "1001");
		// User 1001 has saved addresses, so the screen starts with the new-address box unticked
		// and its form hidden; with nothing picked, the first complaint is about the address.
		PrizesSubmitOrdersActivity a = order("204", "笔记本", "50");
		ListView saved = a.findViewById(R.id.address_listView);
		CheckBox useNew = a.findViewById(R.id.add_address_checkbox);
		assertFalse(useNew.isChecked());
		assertFalse(shown(a, R.id.add_address_info_linearlayout));
		assertEquals("请选择寄送地址", submit(a));

		// Picking a saved row and then ticking the box switches the order to a new address, and
		// the form's fields are then checked in order: name, phone, address.
		saved.performItemClick(saved.getAdapter().getView(0, null, saved), 0, 0);
		useNew.setChecked(true);
		assertTrue(shown(a, R.id.add_address_info_linearlayout));
		assertEquals("请输入收件人姓名", submit(a));
		type(a, R.id.name_edittext, "王小明");
		assertEquals("请输入联系方式", submit(a));
		type(a, R.id.phone_edittext, "13700001111");
		assertEquals("请输入寄送地址", submit(a));
		type(a, R.id.address_edittext, "上海市浦东新区世纪大道100号");
		// Eleven characters (王小明 three times plus 王小) is one over the name limit of 10.
		type(a, R.id.name_edittext, "王小明王小明王小明王小");
		assertEquals("姓名10个字以内", submit(a));
		type(a, R.id.name_edittext, "王小明");
		// Sixteen digits, one over the phone limit of 15.
		type(a, R.id.phone_edittext, "1370000111122223");
		assertEquals("电话15个字以内", submit(a));
		type(a, R.id.phone_edittext, "13700001111");
		// Three copies of the 15-character address plus 上海市浦东新区 make 52 characters, over the limit
		// of 50.
		type(a, R.id.address_edittext, "上海市浦东新区世纪大道100号上海市浦东新区世纪大道100号上海市浦东新区世纪大道100号上海市浦东新区");
		assertEquals("地址50个字以内", submit(a));
		// Still the two exchanges the store began with, so none of the refused submits reached the
		// server.
		assertEquals(2, server.store.list("exchanges").size());

		type(a, R.id.address_edittext, "上海市浦东新区世纪大道100号");
		// Only now does a request go out, so the answer comes as a dialog rather than a toast and
		// has to be waited for.
		a.findViewById(R.id.submit_orders).performClick();
		Backend.waitFor("the answer", () -> dialogMessage() != null);
		assertEquals("兑换成功，扣除50积分，笔记本将寄往上海市浦东新区世纪大道100号", dialogMessage());
		// The 50-point price has come off the user's jf balance.
		assertEquals("450", user(server, "1001", "jf"));

		// Reopened, the list holds the address typed above as a second row, and because saved
		// addresses exist the box starts unticked again.
		PrizesSubmitOrdersActivity again = order("204", "笔记本", "50");
		ListView list = again.findViewById(R.id.address_listView);
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(((CheckBox) again.findViewById(R.id.add_address_checkbox)).isChecked());
	}

	@Test
	public void prizesNeedEnoughPointsAndStock() {
		Backend.signIn(server, "1002");
		// User 1002 has no saved address, so the new-address box starts ticked and the form is
		// shown.
		PrizesSubmitOrdersActivity a = order("204", "笔记本", "50");
		assertTrue(((CheckBox) a.findViewById(R.id.add_address_checkbox)).isChecked());
		assertTrue(shown(a, R.id.add_address_info_linearlayout));
		type(a, R.id.name_edittext, "李四");
		type(a, R.id.phone_edittext, "13987654321");
		type(a, R.id.address_edittext, "广州市天河区体育西路1号");
		a.findViewById(R.id.submit_orders).performClick();
		Backend.waitFor("the answer", () -> dialogMessage() != null);
		// Her 30 points are below the price of 50, so the server refuses and changes neither her
		// balance nor the stock of prize 204; the address she typed is not kept either, since
		// every stored address still belongs to 1001.
		assertEquals("您的积分不足，兑换失败", dialogMessage());
		assertEquals("30", user(server, "1002", "jf"));
		assertEquals("20", server.store.find("prizes", "id", "204").get("num").getAsString());
		for (JsonElement e : server.store.list("addresses"))
			assertEquals("1001", e.getAsJsonObject().get("userId").getAsString());

		// Prize 203 has no stock left, so its details screen shows it as sold out and disables
		// exchanging.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PrizeDetailsActivity.class)
				.putExtra("prizeId", "203").putExtra("user_integral", "30");
		PrizeDetailsActivity soldOut = Robolectric.buildActivity(PrizeDetailsActivity.class, i).setup().get();
		Backend.waitFor("the prize", () -> shown(soldOut, R.id.body));
		Button exchange = soldOut.findViewById(R.id.bill_exchange_btn);
		assertEquals("已兑完", exchange.getText().toString());
		assertFalse(exchange.isEnabled());
	}

	@Test
	public void phoneCreditNeedsEnoughCreditAndStock() {
		Backend.signIn(server, "1001");
		FeeExchangeActivity a = Robolectric.buildActivity(FeeExchangeActivity.class).setup().get();
		Backend.waitFor("the face values", () -> shown(a, R.id.body));
		// For 1001 the fourth face value is refused as sold out, and her calls balance stays 20.
		tapFaceValue(a, 3);
		Backend.waitFor("the answer", () -> "该面值话费已兑完".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("20", user(server, "1001", "calls"));

		Backend.signIn(server, "1002");
		FeeExchangeActivity poor = Robolectric.buildActivity(FeeExchangeActivity.class).setup().get();
		Backend.waitFor("the face values", () -> shown(poor, R.id.body));
		// 1002 has a calls balance of 0, so even the first face value is refused; feeAwards entry
		// 11 keeps lastprize at 100, and exchanges stays at the two it began with.
		tapFaceValue(poor, 0);
		Backend.waitFor("the answer", () -> "话费余额不足，兑换失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", user(server, "1002", "calls"));
		JsonObject twoYuan = server.store.find("feeAwards", "id", "11");
		assertEquals("100", twoYuan.get("lastprize").getAsString());
		assertEquals(2, server.store.list("exchanges").size());
	}

	/**
	 * Starts the order screen with the extras the details screen would pass, and waits for the
	 * body to be shown before the test touches the address list.
	 */
	private PrizesSubmitOrdersActivity order(String prizeId, String name, String price) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PrizesSubmitOrdersActivity.class)
				.putExtra("prizeId", prizeId).putExtra("name", name).putExtra("price", price)
				.putExtra("nowTime", server.now());
		PrizesSubmitOrdersActivity a = Robolectric.buildActivity(PrizesSubmitOrdersActivity.class, i).setup().get();
		Backend.waitFor("the addresses", () -> shown(a, R.id.body));
		return a;
	}

	private static void type(PrizesSubmitOrdersActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Submits the order and gives the screen's own complaint (no request goes out). */
	private static String submit(PrizesSubmitOrdersActivity a) {
		// Clears earlier toasts, so a click that shows none gives null instead of a stale message.
		ShadowToast.reset();
		a.findViewById(R.id.submit_orders).performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
