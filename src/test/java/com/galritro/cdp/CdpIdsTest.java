/*
 * Under Robolectric, checks each public field of every nested class of R against the app's linked
 * resources. The field must resolve to an entry with the same name, and its type name must match
 * the nested class's simple name. Its id must equal the same-named field in ir.velvirex.R.dimen
 * for dimens, or in ir.velvirex.R.string for every other type.
 */
package com.galritro.cdp;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CdpIdsTest {

    /** Every id the committed R names is the linked resource of that type and name. */
    @Test
    public void committedIdsMatchTheLinkedResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), res.getResourceEntryName(id));
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(id, type == R.dimen.class ? ir.velvirex.R.dimen.class.getField(field.getName()).getInt(null)
                        : ir.velvirex.R.string.class.getField(field.getName()).getInt(null));
            }
        }
        // getDimension returns pixels, so this ordering holds at any screen density.
        assertTrue(res.getDimension(R.dimen._300cdp) > res.getDimension(R.dimen._10cdp));
    }
}
