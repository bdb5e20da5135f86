/*
 * Checks EglConfigChooser's choice against a fake EGL10 with fixed config lists. For the first
 * spec, the chooser must pick a config with exact 8-bit red, green, blue and alpha and at least 16
 * depth bits, else the first config offered. When the first spec offers nothing, it retries with a
 * spec holding COVERAGE_BUFFERS_NV, and it throws IllegalArgumentException when that offers
 * nothing either. The fake answers only config choice and attribute queries; every other EGL call
 * throws, which would fail the test.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import org.junit.Test;

/** EglConfigChooser's rules, against a fake EGL10 that offers fixed configs. */
public class EglConfigChooserTest {
    /**
     * The value that marks the fallback spec; the fake switches lists when it finds this value
     * anywhere in the spec array.
     */
    private static final int COVERAGE_BUFFERS_NV = 0x30E0;

    /** A config with its red, green, blue, alpha, depth and stencil sizes. */
    private static final class Config extends EGLConfig {
        /**
         * Sizes keyed by EGL10 attribute, with stencil always 0. An attribute not in the map gives
         * null, which eglGetConfigAttrib unboxes into an int, so the query throws.
         */
        final Map<Integer, Integer> sizes;

        Config(int r, int g, int b, int a, int depth) {
            sizes = Map.of(EGL10.EGL_RED_SIZE, r, EGL10.EGL_GREEN_SIZE, g, EGL10.EGL_BLUE_SIZE, b,
                    EGL10.EGL_ALPHA_SIZE, a, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, 0);
        }
    }

    /**
     * Offers multisampled configs for the first spec, coverage-sampled ones for the fallback spec.
     * A class of its own, since a proxy would initialise EGL10 and with it the native EGL.
     */
    private static final class FakeEgl implements EGL10 {
        final List<Config> multisampled, coverage;

        FakeEgl(List<Config> multisampled, List<Config> coverage) {
            this.multisampled = multisampled;
            this.coverage = coverage;
        }

        @Override public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] count) {
            // Any spec that contains the coverage value gets the coverage list; every other spec
            // gets the multisampled list.
            List<Config> offered = Arrays.stream(spec).anyMatch(v -> v == COVERAGE_BUFFERS_NV) ? coverage : multisampled;
            // A null out array fills only count[0]. Otherwise up to size configs are copied, and
            // count[0] still reports the full list size.
            for (int i = 0; out != null && i < Math.min(size, offered.size()); i++)
                out[i] = offered.get(i);
            count[0] = offered.size();
            return true;
        }

        @Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            // Always reports success; the size comes from the config's own map.
            value[0] = ((Config) config).sizes.get(attribute);
            return true;
        }

        /**
         * Each call below is outside what the chooser is expected to use, so it throws at once.
         */
        @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw new UnsupportedOperationException(); }
        @Override public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { throw new UnsupportedOperationException(); }
        @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw new UnsupportedOperationException(); }
        @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw new UnsupportedOperationException(); }
        @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { throw new UnsupportedOperationException(); }
        @Override public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { throw new UnsupportedOperationException(); }
        @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
        @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] a) { throw new UnsupportedOperationException(); }
        @Override public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
        @Override public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
        @Override public EGLSurface eglGetCurrentSurface(int which) { throw new UnsupportedOperationException(); }
        @Override public EGLDisplay eglGetDisplay(Object d) { throw new UnsupportedOperationException(); }
        @Override public int eglGetError() { throw new UnsupportedOperationException(); }
        @Override public boolean eglInitialize(EGLDisplay d, int[] v) { throw new UnsupportedOperationException(); }
        @Override public boolean eglMakeCurrent(EGLDisplay d, EGLSurface a, EGLSurface b, EGLContext c) { throw new UnsupportedOperationException(); }
        @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw new UnsupportedOperationException(); }
        @Override public String eglQueryString(EGLDisplay d, int name) { throw new UnsupportedOperationException(); }
        @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw new UnsupportedOperationException(); }
        @Override public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
        @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
        @Override public boolean eglTerminate(EGLDisplay d) { throw new UnsupportedOperationException(); }
        @Override public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
        @Override public boolean eglWaitNative(int engine, Object b) { throw new UnsupportedOperationException(); }
    }

    private static EGLConfig choose(EGL10 egl) {
        // Builds a fresh chooser asking for 8-bit RGBA, depth 16 and stencil 0. The fake never
        // uses the null display.
        return new EglConfigChooser(8, 8, 8, 8, 16, 0, true).chooseConfig(egl, null);
    }

    @Test
    public void picksExactRgba8888WithDepthOfAtLeast16ElseTheFirstOffered() {
        // rgb565 fails the exact 8-bit colour rule and shallow fails depth (8 < 16), so deep wins
        // though it is offered last. With only rgb565 offered nothing matches, and the first
        // offered config is returned.
        Config rgb565 = new Config(5, 6, 5, 0, 16);
        Config shallow = new Config(8, 8, 8, 8, 8);
        Config deep = new Config(8, 8, 8, 8, 24);
        assertSame(deep, choose(new FakeEgl(List.of(rgb565, shallow, deep), List.of())));
        assertSame(rgb565, choose(new FakeEgl(List.of(rgb565), List.of())));
    }

    @Test
    public void fallsBackToCoverageSamplingThenThrows() {
        Config coverage = new Config(8, 8, 8, 8, 16);
        // An empty first list forces the coverage spec, whose only config is returned. With both
        // lists empty the chooser must throw.
        assertSame(coverage, choose(new FakeEgl(List.of(), List.of(coverage))));
        assertThrows(IllegalArgumentException.class, () -> choose(new FakeEgl(List.of(), List.of())));
    }
}
