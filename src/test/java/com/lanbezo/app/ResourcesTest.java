/*
 * Checks that each id constant in the app's R class and in the two library R classes resolves,
 * through the application's Resources, back to the type and entry name it was declared under.
 */
package com.lanbezo.app;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void everyCommittedIdResolvesToItsTypeAndName() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> r : new Class<?>[] { R.class, com.jaldatec.android.R.class, com.lanbezo.sdk.R.class }) {
			for (Class<?> type : r.getDeclaredClasses()) {
				// styleable holds arrays and indexes, not ids
				if (type.getSimpleName().equals("styleable"))
					continue;
				for (Field f : type.getFields()) {
					// The fields are static, so a null receiver reads them; a failure message
					// names the field as class.type.name.
					int id = f.getInt(null);
					String name = r.getName() + "." + type.getSimpleName() + "." + f.getName();
					assertEquals(name, type.getSimpleName(), res.getResourceTypeName(id));
					assertEquals(name, f.getName(), res.getResourceEntryName(id));
				}
			}
		}
	}
}
