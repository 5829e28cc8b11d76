/*
 * Tests three library helpers: XMPP nodeprep preparation, closing a resource while keeping an
 * earlier failure, and wrapping a view's context in a theme overlay. The Robolectric runner
 * supplies the application context and the attribute set that the theme test needs.
 */
package parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.imdev.balda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.theme.ThemeOverlays;
import util.io.IoUtils;
import xmpp.stringprep.StringPrepException;
import xmpp.stringprep.XmppStringPrep;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void nodeprepFoldsCaseAndRefusesForbiddenAndEmptyInput() throws Exception {
        assertEquals("user", XmppStringPrep.prepareNodeprep("User"));
        // Each input must throw StringPrepException: "a@b" holds a character nodeprep forbids, and
        // an empty node is refused too; fail(bad) names whichever input got through.
        for (String bad : new String[] {"a@b", ""}) {
            try {
                XmppStringPrep.prepareNodeprep(bad);
                fail(bad);
            } catch (StringPrepException expected) {
            }
        }
    }

    @Test
    public void closeFailureIsSuppressedIntoThePendingOneOrLetThrough() {
        final IllegalStateException closeFailure = new IllegalStateException("close");
        // close throws one shared instance every time, so assertSame can tell it apart from any
        // other exception.
        AutoCloseable failing = new AutoCloseable() {
            @Override
            public void close() {
                throw closeFailure;
            }
        };
        Exception pending = new Exception("pending");
        // When a failure is already pending, the close failure is attached to it as a suppressed
        // exception rather than thrown.
        IoUtils.closeAndSuppress(failing, pending);
        assertSame(closeFailure, pending.getSuppressed()[0]);
        try {
            // With no pending failure, the close failure itself propagates; reaching fail() means
            // it was swallowed.
            IoUtils.closeAndSuppress(failing, null);
            fail();
        } catch (IllegalStateException expected) {
            assertSame(closeFailure, expected);
        }
    }

    @Test
    public void wrapContextWrapsInTheOverlayThatTheViewNames() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.themeOverlay, "@style/ThemeOverlay.AppCompat.Dark").build();
        Context wrapped = ThemeOverlays.wrapContext(context, attrs, 0, 0);
        assertTrue(wrapped instanceof ContextThemeWrapper);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark,
                ((ContextThemeWrapper) wrapped).getThemeResId());
        // Wrapping a context that is already the wrapper hands it back unchanged, so a second
        // overlay is not stacked on it.
        assertSame(wrapped, ThemeOverlays.wrapContext(wrapped, attrs, 0, 0));
    }
}
