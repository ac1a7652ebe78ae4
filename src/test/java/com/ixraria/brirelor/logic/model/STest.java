package com.ixraria.brirelor.logic.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STest {

    static class Holder {
        public final String class_ = "class";
        public final String date = "date";
        public final Inner Inner = new Inner();
    }

    static class Inner {
        public final String value = "value";
        public final String long_ = "long";
    }

    static class Mistyped {
        public final Holder ok = new Holder();
        public final MistypedInner Inner = new MistypedInner();
    }

    static class MistypedInner {
        public final String user_id = "userid";
    }

    /**
     * The real key holders pass (the request service runs this in its constructor), and a key
     * that differs from its field name, also in a nested holder, is caught.
     */
    @Test
    public void keyHoldersMatchTheirFieldNames() {
        S.checkFields();
        assertTrue(S.checkFields(Holder.class, new Holder()));
        assertFalse(S.checkFields(Mistyped.class, new Mistyped()));
        assertFalse(S.checkFields(MistypedInner.class, new MistypedInner()));
    }
}
