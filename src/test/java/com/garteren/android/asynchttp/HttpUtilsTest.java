package com.garteren.android.asynchttp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpUtilsTest {

	@Test
	public void encodesLikeJavaScript() {
		// reserved characters are escaped, the JavaScript "mark" characters are not
		assertEquals("a%20b%2Bc%26d%3De%3F%2F%23%7C%2C%3A%3B%40%24%25",
				HttpUtils.encodeURIComponent("a b+c&d=e?/#|,:;@$%"));
		assertEquals("-_.!~*'()", HttpUtils.encodeURIComponent("-_.!~*'()"));
		// umlauts and ß as UTF-8 bytes
		assertEquals("M%C3%BCnchen%20%C3%84%C3%B6%C3%9F", HttpUtils.encodeURIComponent("München Äöß"));
		assertEquals("", HttpUtils.encodeURIComponent(null));
	}

	@Test
	public void decodesUtf8AndKeepsPlus() {
		assertEquals("München a+b ~x", HttpUtils.decodeURIComponent("M%C3%BCnchen%20a+b%20%7Ex"));
		assertEquals("100% sicher", HttpUtils.decodeURIComponent("100% sicher"));
	}
}
