package org.selrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ChatServerStub;

@RunWith(RobolectricTestRunner.class)
public class MyHttpConnectionTest {

	static final String RES = "https://market.example:8080/YAChatManage/resources/";

	Context context = RuntimeEnvironment.getApplication();
	List<Bundle> answers = new ArrayList<>();
	Handler handler = new Handler(Looper.getMainLooper(), msg -> answers.add(msg.getData()));
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = ChatServerStub.start(8080);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	Bundle answer(long waitMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + waitMillis;
		shadowOf(Looper.getMainLooper()).idle();
		while (answers.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, answers.size());
		return answers.remove(0);
	}

	JSONObject okAnswer(int type) throws Exception {
		Bundle b = answer(30000);
		assertEquals(type, b.getInt("type"));
		assertEquals(MyHttpConnection.NET_RESULT_OK, b.getInt("state"));
		return new JSONObject(b.getString("content"));
	}

	@Test
	public void resourceUrls() {
		long today = MyUtil.getTodayTimestamp();
		assertEquals(RES + "uploads/user/group345/user12345/photo.png?ts=", MyHttpConnection.getPortraitURL(12345, 0, false, 0, 0));
		assertEquals(RES + "uploads/group7/group7.png?ts=" + today, MyHttpConnection.getPortraitURL(7, 1, true, 0, 0));
		assertEquals(RES + "uploads/user/group345/user12345/photo_raw.png?ts=" + today, MyHttpConnection.getLargePortraitURL(12345, 0, true, 0, 0));
		assertEquals(RES + "uploads/group7/group7.png?ts=", MyHttpConnection.getLargePortraitURL(7, 1, false, 0, 0));
		assertEquals(RES + "chat/a.jpg", MyHttpConnection.getPhotoURL("chat/a.jpg", 100, 100));
		assertEquals(RES + "chat/a_raw.jpg", MyHttpConnection.getPhotoURL("chat/a.jpg", 0, 0));
		assertEquals(RES + "voice/b.amr", MyHttpConnection.getMediaURL("voice/b.amr"));
		assertEquals(RES + "video/c.jpg", MyHttpConnection.getVideoThumbnailURL("video/c.mp4", 0, 0));
		assertEquals("", MyHttpConnection.getVideoThumbnailURL("noext", 0, 0));
		assertEquals("", MyHttpConnection.getRawImagePath("noext"));
		assertEquals("/sdcard/v.jpg", MyHttpConnection.getLocalVideoThumbnail("/sdcard/v.mp4"));
	}

	@Test
	public void postWithoutContextGivesContentError() throws Exception {
		new MyHttpConnection().post(null, MyHttpConnection.loginUser, null, handler);
		Bundle b = answer(0);
		assertEquals(MyHttpConnection.loginUser, b.getInt("type"));
		assertEquals(MyHttpConnection.NET_RESULT_ERROR_CONTENT, b.getInt("state"));
	}

	@Test
	public void postReachesEndpointOfType() throws Exception {
		RequestParams params = new RequestParams();
		params.put("userPhone", "13800000000");
		new MyHttpConnection().post(context, MyHttpConnection.loginUser, params, handler);
		JSONObject sent = okAnswer(MyHttpConnection.loginUser);
		assertEquals("loginUser", sent.getString("endpoint"));
		assertEquals("POST", sent.getString("method"));
		assertEquals("13800000000", sent.getJSONObject("fields").getString("userPhone"));

		new MyHttpConnection().post(context, MyHttpConnection.addGroupUser, new RequestParams("groupIdx", "9"), handler, "r5");
		Bundle b = answer(30000);
		assertEquals("r5", b.getString("relIdx"));
		assertEquals("addDelGroupUser", new JSONObject(b.getString("content")).getString("endpoint"));
	}

	@Test
	public void getAndGetWithHeaderReachEndpointOfType() throws Exception {
		new MyHttpConnection().get(context, MyHttpConnection.getFriendInfo, new RequestParams("friendIdx", "3"), handler);
		JSONObject sent = okAnswer(MyHttpConnection.getFriendInfo);
		assertEquals("getFriendInfo", sent.getString("endpoint"));
		assertEquals("GET", sent.getString("method"));
		assertEquals("3", sent.getJSONObject("fields").getString("friendIdx"));

		Header[] headers = { new BasicHeader("X-Token", "tok") };
		new MyHttpConnection().getWithHeader(context, MyHttpConnection.getFriendInfo, null, handler, headers);
		sent = okAnswer(MyHttpConnection.getFriendInfo);
		assertEquals("getFriendInfo", sent.getString("endpoint"));
		assertEquals("tok", sent.getJSONObject("headers").getString("X-token"));
	}

	JSONObject upload(int type, String path, String param2) throws Exception {
		MyHttpConnection con = new MyHttpConnection();
		con.param1 = path;
		con.param2 = param2;
		con.param3 = "image";
		con.param4 = "1";
		con.post(context, type, null, handler);
		return okAnswer(type);
	}

	@Test
	public void uploadsSendFileAndFields() throws Exception {
		File file = File.createTempFile("photo", ".png");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[1234]);
		}
		((MyGlobal) context).user = new User(77, "tok");
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("wsy_getui_cid", "cid9").commit();

		JSONObject sent = upload(MyHttpConnection.uploadMsgFile, file.getPath(), "new.png");
		assertEquals("uploadMsgFile", sent.getString("endpoint"));
		assertEquals("1234", sent.getJSONObject("files").getString("file"));
		JSONObject fields = sent.getJSONObject("fields");
		assertEquals("new.png", fields.getString("fileName"));
		assertEquals("image", fields.getString("fileType"));
		assertEquals("1", fields.getString("isGroup"));
		assertEquals("77", fields.getString("actionIndex"));

		sent = upload(MyHttpConnection.uploadUserImage, file.getPath(), "");
		assertEquals("uploadUserImage", sent.getString("endpoint"));
		assertEquals("1234", sent.getJSONObject("files").getString("file"));
		assertEquals("tok", sent.getJSONObject("fields").getString("userToken"));
		assertEquals("cid9", sent.getJSONObject("fields").getString("installId"));

		sent = upload(MyHttpConnection.uploadGroupIcon, file.getPath(), "42");
		assertEquals("uploadGroupIcon", sent.getString("endpoint"));
		assertEquals("1234", sent.getJSONObject("files").getString("file"));
		assertEquals("42", sent.getJSONObject("fields").getString("groupIdx"));
		assertEquals("tok", sent.getJSONObject("fields").getString("userToken"));
		assertEquals("cid9", sent.getJSONObject("fields").getString("installId"));
	}

	@Test
	public void uploadWithoutFileGivesContentErrorAndSendsNothing() throws Exception {
		for (String path : new String[] { "", "/no/such/photo.png" }) {
			MyHttpConnection con = new MyHttpConnection();
			con.param1 = path;
			con.post(context, MyHttpConnection.uploadUserImage, null, handler);
			assertEquals(MyHttpConnection.NET_RESULT_ERROR_CONTENT, answer(0).getInt("state"));
		}
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answers.isEmpty());
	}

	@Test
	public void unreachableServerGivesServerError() throws Exception {
		server.stop(0);
		new MyHttpConnection().post(context, MyHttpConnection.getFriendList, null, handler);
		Bundle b = answer(60000);
		assertEquals(MyHttpConnection.getFriendList, b.getInt("type"));
		assertEquals(MyHttpConnection.NET_RESULT_ERROR_SERVER, b.getInt("state"));
		assertEquals("", b.getString("content"));
	}
}
