package com.quatezo.wmfp.portable;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quatezo.wmfp.portable.coship.CoshipPortableAPI_03;
import com.quatezo.wmfp.portable.coship.CoshipPortableAPI_04;
import com.quatezo.wmfp.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PortableAPISelectTest {

    private PortableAPI pickFor(String sn) throws Exception {
        Field instance = PortableAPI.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtils.getInstance(context).setTermSn(sn);
        return PortableAPI.getInstance(context);
    }

    @Test
    public void unknownBoardGetsDummyApiAndCoshipPrefixesGetCoship() throws Exception {
        assertEquals(DummyApi.class, pickFor("99000001").getClass());
        assertEquals(CoshipPortableAPI_03.class, pickFor("03000001").getClass());
        assertEquals(CoshipPortableAPI_04.class, pickFor("04000001").getClass());
    }
}
