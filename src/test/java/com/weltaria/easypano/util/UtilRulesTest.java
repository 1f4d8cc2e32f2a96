/*
 * Checks two utilities. MemoryChannel writes an object into the DATA_CACHE preferences and reads
 * back its primitive fields. ReflectUtil sets a property from text, converting it to the setter's
 * parameter type: Integer, Double, float or Long.
 */
package com.weltaria.easypano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.weltaria.easypano.AppTestCase;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.MemoryChannel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Objects kept through SPUtil, and setter values read from text through ReflectUtil. */
public class UtilRulesTest extends AppTestCase {

	/** Kept as the app keeps its own com.weltaria objects. */
	public static class Kept {
		int count;
		long stamp;
		boolean on;
		float ratio;
		/**
		 * Only set through ReflectUtil; it is not part of the kept-object round trip.
		 */
		Long big;

		public void setRatio(float ratio) {
			this.ratio = ratio;
		}

		public void setBig(Long big) {
			this.big = big;
		}
	}

	@Test
	public void keptObjectReadsBackPrimitiveFields() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("DATA_CACHE", 0);
		Kept kept = new Kept();
		kept.count = 3;
		kept.stamp = 5L;
		kept.on = true;
		kept.ratio = 0.5f;
		new MemoryChannel(sp).put("KEPT", kept);
		// A fresh channel over the same preferences reads the object back.
		Kept back = (Kept) new MemoryChannel(sp).get("KEPT");
		assertEquals(3, back.count);
		assertEquals(5L, back.stamp);
		assertTrue(back.on);
		assertEquals(0.5f, back.ratio, 0f);
	}

	@Test
	public void setterValuesAreReadFromText() {
		User user = new User();
		ReflectUtil.invokeSetMethod(ReflectUtil.getSetMethod(User.class, "accountId"), user, "7");
		ReflectUtil.invokeSetMethod(ReflectUtil.getSetMethod(User.class, "gisX"), user, "1.5");
		assertEquals(Integer.valueOf(7), user.getAccountId());
		assertEquals(Double.valueOf(1.5), user.getGisX());
		Kept kept = new Kept();
		ReflectUtil.invokeSetMethod(ReflectUtil.getSetMethod(Kept.class, "ratio"), kept, "0.25");
		// 9000000000 is beyond the int range, so the text must be read as a long for the Long
		// setter.
		ReflectUtil.invokeSetMethod(ReflectUtil.getSetMethod(Kept.class, "big"), kept, "9000000000");
		assertEquals(0.25f, kept.ratio, 0f);
		assertEquals(Long.valueOf(9000000000L), kept.big);
		// getAttrValue converts text to the given class directly, without a setter.
		assertEquals(Long.valueOf(12L), ReflectUtil.getAttrValue(Long.class, "12"));
	}
}
