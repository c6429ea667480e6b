/*
 * Robolectric tests of LoginActivity: field checks shown before any request, each passport
 * answer's message, and a successful login or sign-up finishing with the user id as result.
 * click() fills both fields and taps a button; submit() also waits for a message and returns it.
 */
package com.valtatec.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Phone {
	/**
	 * JUnit makes a new instance per test method, so each test starts with its own LoginActivity.
	 */
	Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

	void click(int button, String user, String pwd) {
		((EditText) login.findViewById(R.id.txb_username)).setText(user);
		((EditText) login.findViewById(R.id.txb_psd)).setText(pwd);
		login.findViewById(button).performClick();
	}

	String submit(int button, String user, String pwd) throws Exception {
		click(button, user, pwd);
		// The message is set once the check or reply lands; await polls until it is non-empty.
		await(() -> text(login, R.id.text_msg).length() > 0);
		return text(login, R.id.text_msg);
	}

	@Test
	public void loginReturnsUserIdAndRemembersAccount() throws Exception {
		click(R.id.btn_login, "alice@example.com", "secret1");
		assertEquals("", text(login, R.id.text_msg)); // the passport is asked off the UI thread
		assertTrue(await(() -> login.isFinishing() && text(login, R.id.text_msg).length() > 0));
		assertEquals("登录成功，正在进行跳转。。。：", text(login, R.id.text_msg));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Login returns the user id "1" as its result, and a new screen refills both fields from
		// the remembered account.
		assertEquals("1", shadowOf(login).getResultIntent().getStringExtra("result"));
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("alice@example.com", ((EditText) login.findViewById(R.id.txb_username)).getText().toString());
		assertEquals("secret1", ((EditText) login.findViewById(R.id.txb_psd)).getText().toString());
	}

	@Test
	public void fieldsAreCheckedBeforeAnythingIsSent() throws Exception {
		// An empty account or password gives the empty-field message; an address without @, a
		// 36-character address, and passwords of 5 or 16 characters give the format message, while
		// 7- and 8-character passwords pass.
		assertEquals("账号或密码不能为空", submit(R.id.btn_login, "alice@example.com", ""));
		assertEquals("账号或密码不能为空", submit(R.id.btn_reg, "", "secret1"));
		assertEquals("账号不为邮箱或格式不正确", submit(R.id.btn_login, "alice", "secret1"));
		assertEquals("账号不为邮箱或格式不正确", submit(R.id.btn_login, "a-very-long-address-1234@example.com", "secret1"));
		assertEquals("账号不为邮箱或格式不正确", submit(R.id.btn_login, "alice@example.com", "12345"));
		assertEquals("账号不为邮箱或格式不正确", submit(R.id.btn_login, "alice@example.com", "1234567890123456"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void eachPassportAnswerShowsItsMessage() throws Exception {
		assertEquals("用户名无效", submit(R.id.btn_login, "nobody@example.com", "secret1"));
		assertEquals("密码错误！", submit(R.id.btn_login, "alice@example.com", "secret9"));
		assertEquals("该 Email 已经被注册", submit(R.id.btn_reg, "bob@example.com", "secret22"));
		assertFalse(login.isFinishing());
		// A nanoTime-based address is new on each run, so sign-up succeeds instead of reporting it
		// taken; the new id must exceed 2, above the ids 1 and 2 used elsewhere.
		click(R.id.btn_reg, "c" + System.nanoTime() % 1000000000 + "@example.com", "secret3");
		assertEquals("", text(login, R.id.text_msg)); // so is sign-up
		assertTrue(await(() -> login.isFinishing() && text(login, R.id.text_msg).length() > 0));
		assertEquals("注册成功，正在进行跳转。。。：", text(login, R.id.text_msg));
		assertTrue(Integer.parseInt(shadowOf(login).getResultIntent().getStringExtra("result")) > 2);
	}
}
