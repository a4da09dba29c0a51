/*
 * Offers one mixer whose methods, and those of the lines it hands out, are answered by stub's
 * dynamic proxies according to the method name. The mixer reports support for source data lines
 * only, and each getLine call builds a new line proxy with its own format, buffer size and running
 * flag. Writes block for the playing time of their bytes and report all of them written, so a
 * synthesizer feeding the line keeps real time without sound hardware.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for the tests only: a mixer whose output line takes the sound at its
 * own pace and plays nothing, so that Java's MIDI synthesizer, and with it MicroEmulator's media
 * players, can start on a machine without sound hardware.
 */
public class NullAudio extends MixerProvider {

    /**
     * Mixer.Info's constructor is protected, so an empty anonymous subclass creates the info.
     */
    static final Mixer.Info INFO = new Mixer.Info("Null audio", "tests", "plays nothing", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) stub(Mixer.class);
    }

    /**
     * Each proxy gets a fresh handler, so the fields below belong to one mixer or one line.
     */
    static Object stub(final Class<?> type) {
        return Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            // These defaults hold until open sets a format: 44.1 kHz, 16-bit, stereo, signed,
            // little-endian, four bytes a frame, and a 4096-byte buffer.
            AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            int size = 4096;
            boolean running;

            public Object invoke(Object self, Method m, Object[] args) throws Throwable {
                String name = m.getName();
                Line.Info line = new DataLine.Info(SourceDataLine.class, format);
                if (name.equals("getMixerInfo")) {
                    return INFO;
                } else if (name.equals("getSourceLineInfo")) {
                    return new Line.Info[] { line };
                } else if (name.equals("isLineSupported")) {
                    return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
                } else if (name.equals("getLine")) {
                    return stub(SourceDataLine.class);
                } else if (name.equals("getLineInfo")) {
                    return line;
                } else if (name.equals("open") && args != null) {
                    format = (AudioFormat) args[0];
                    size = args.length > 1 ? (Integer) args[1] : size;
                } else if (name.equals("getFormat")) {
                    return format;
                } else if (name.equals("getBufferSize") || name.equals("available")) {
                    return size;
                } else if (name.equals("start") || name.equals("stop")) {
                    running = name.equals("start");
                } else if (name.equals("isRunning") || name.equals("isActive") || name.equals("isOpen")) {
                    // isOpen is always true, while isRunning and isActive follow the last start or
                    // stop.
                    return running || name.equals("isOpen");
                } else if (name.equals("write")) {
                    // Sleeps bytes / frame size * 1000 / frame rate ms: 4096 bytes at four bytes a
                    // frame are 1024 frames, and 1024000 / 44100 gives 23 ms.
                    Thread.sleep((long) ((Integer) args[2] / format.getFrameSize() * 1000 / format.getFrameRate()));
                    return args[2];
                } else if (name.equals("getControls")) {
                    return new Control[0];
                } else if (name.equals("getControl")) {
                    // No controls exist, matching the empty getControls; Line.getControl signals
                    // an unsupported control with IllegalArgumentException.
                    throw new IllegalArgumentException("no controls");
                } else if (name.equals("hashCode")) {
                    // Identity hashCode and equals keep the proxies usable as keys and in
                    // collections.
                    return System.identityHashCode(self);
                } else if (name.equals("equals")) {
                    return self == args[0];
                }
                // Any other method gets a zero-like value of its return type: false, 0, an empty
                // array, or null for objects and void.
                Class<?> r = m.getReturnType();
                return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                        : r == float.class ? (Object) 0f : r.isArray() ? java.lang.reflect.Array.newInstance(r.getComponentType(), 0) : null;
            }
        });
    }
}
