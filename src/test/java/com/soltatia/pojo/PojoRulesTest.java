package com.soltatia.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.weltaria.easypano.entity.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Property paths written and read through the pojo helpers, as JsonResult.to does for a bean.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PojoRulesTest {

	public static class Album {
		private Map<String, Integer> counts;
		private Map extra;
		private List<User> users;
		private User owner;

		public Map<String, Integer> getCounts() { return counts; }
		public void setCounts(Map<String, Integer> counts) { this.counts = counts; }
		public Map getExtra() { return extra; }
		public void setExtra(Map extra) { this.extra = extra; }
		public List<User> getUsers() { return users; }
		public void setUsers(List<User> users) { this.users = users; }
		public User getOwner() { return owner; }
		public void setOwner(User owner) { this.owner = owner; }
	}

	private final IPojoHelper helper = PojoHelperPool.getInstance().getPojoHelper(Album.class);

	/** A typed map takes values of its value type; a raw map takes a string for a key with no type. */
	@Test
	public void mapWrites() {
		Album album = new Album();
		helper.setProperty(album, "counts.views", 3);
		helper.setProperty(album, "counts.likes", "4");
		helper.setProperty(album, "extra.note", "hi");
		assertEquals(Integer.valueOf(3), album.getCounts().get("views"));
		assertEquals(Integer.valueOf(4), album.getCounts().get("likes"));
		assertEquals("hi", album.getExtra().get("note"));
	}

	/** Camel-case paths, a nested property set to null, and a null list slot keep their place. */
	@Test
	public void pathWrites() {
		Album album = new Album();
		User owner = new User();
		owner.setNickName("ann");
		album.setOwner(owner);
		assertEquals("ann", helper.getProperty(album, "owner.nickName"));
		helper.setProperty(album, "owner.nickname", null);
		assertNull(owner.getNickName());
		album.setUsers(new ArrayList<User>(Arrays.asList(new User(), null, new User())));
		helper.setProperty(album, "users[1].nickname", null);
		assertEquals(3, album.getUsers().size());
	}
}
