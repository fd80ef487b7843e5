// Stand-in for the device's HTTP client on one point: Android's HttpURLConnection accepts the PATCH method (Google
// Drive uploads use it), the JVM's refuses it with a ProtocolException. install() adds PATCH to the JVM's list.
package standin.host;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

public final class HostHttpPatch {
    private HostHttpPatch() {
    }

    public static synchronized void install() {
        try {
            Class.forName(HttpURLConnection.class.getName(), true, null); // its list is set up
            Field list = HttpURLConnection.class.getDeclaredField("methods");
            Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
            Object base = u.staticFieldBase(list);
            long offset = u.staticFieldOffset(list);
            String[] methods = (String[]) u.getObject(base, offset);
            if (Arrays.asList(methods).contains("PATCH")) return;
            String[] more = Arrays.copyOf(methods, methods.length + 1);
            more[methods.length] = "PATCH";
            u.putObject(base, offset, more);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
